/* Stand-in for the Amazon Appstore IAP UserData: the store user and marketplace. */
package com.amazon.device.iap.model;

public final class UserData {
    private final String userId, marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() { return userId; }

    public String getMarketplace() { return marketplace; }
}
