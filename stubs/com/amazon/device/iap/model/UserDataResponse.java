/* Stand-in for the Amazon Appstore IAP UserDataResponse: the answer to a user data request, which
   this store never sends. */
package com.amazon.device.iap.model;

public final class UserDataResponse {
}
