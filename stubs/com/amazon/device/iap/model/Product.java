/* Stand-in for the Amazon Appstore IAP Product: one sku's title, description and price. */
package com.amazon.device.iap.model;

public final class Product {
    private final String sku, title, description;
    private final Price price;

    public Product(String sku, String title, String description, Price price) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getSku() { return sku; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public Price getPrice() { return price; }
}
