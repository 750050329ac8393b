/*
 * Holds the display data for one watch-list row: an image address, title, price text and rating,
 * set once in the constructor and read through getters by the list adapter.
 */
package com.dalvatia.walmartscanner;

public class RowItem {
    private final String imageId;
    private final String title;
    private String price;
    private final Float rating;

    public RowItem(String imageId, String title, String price, Float rating) {
        this.imageId = imageId;
        this.title = title;
        this.price = price;
        this.rating = rating;
    }

    public String getImageId() {
        return imageId;
    }

    public String getPrice() {
        return price;
    }

    public Float getRating() {
        return rating;
    }

    public String getTitle() {
        return title;
    }

}
