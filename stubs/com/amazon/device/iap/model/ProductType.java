/* Stand-in for the Amazon Appstore IAP ProductType: the kinds of product a receipt can be for. */
package com.amazon.device.iap.model;

public enum ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }
