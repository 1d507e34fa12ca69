/* Stand-in for the Amazon Appstore IAP PurchaseUpdatesResponse: one page of the user's receipts. */
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Unlike Amazon's class, this stub carries no user data.
 */
public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;
    private final boolean hasMore;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, List<Receipt> receipts, boolean hasMore) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    public RequestId getRequestId() { return requestId; }

    public RequestStatus getRequestStatus() { return requestStatus; }

    public List<Receipt> getReceipts() { return receipts; }

    public boolean hasMore() { return hasMore; }
}
