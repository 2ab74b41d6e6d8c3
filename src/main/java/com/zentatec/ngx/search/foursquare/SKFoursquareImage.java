package com.zentatec.ngx.search.foursquare;

/**
 * An image of a foursquare result.
 */
public class SKFoursquareImage {

    /** The address of the image. */
    private String url;

    public SKFoursquareImage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
