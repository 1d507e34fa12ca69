/* Stand-in for the Amazon Appstore IAP FulfillmentResult: how a consumable purchase was handed out. */
package com.amazon.device.iap.model;

/**
 * Only FULFILLED here; the real enum also has UNAVAILABLE.
 */
public enum FulfillmentResult { FULFILLED }
