/* Stand-in for the Amazon Appstore IAP ProductDataResponse: the products found for asked skus. */
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    /**
     * Unlike the Amazon library, this stub's statuses lack NOT_SUPPORTED.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestId getRequestId() { return requestId; }

    public RequestStatus getRequestStatus() { return requestStatus; }

    public Map<String, Product> getProductData() { return productData; }
}
