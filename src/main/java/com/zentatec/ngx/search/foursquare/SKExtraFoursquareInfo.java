package com.zentatec.ngx.search.foursquare;

import java.util.Arrays;

/**
 * Represents a foursquare based result.
 */
public class SKExtraFoursquareInfo {

    /**
     * The result identifier
     */
    private String resultId;

    /**
     * The distance from current position to the result.
     */
    private int distance;

    /**
     * The rating of result.
     */
    private float rating;

    /**
     * The phone number of result.
     */
    private String phoneNumber;

    /**
     * The number of tips that users posted about result.
     */
    private int tipCount;

    /**
     * The number of checkins of result.
     */
    private int checkinCount;

    /**
     * The number of people here now, at result
     */
    private int hereNowCount;

    /**
     * The url to result's website.
     */
    private String websiteUrl;

    /**
     * The url to result's official foursquare page.
     */
    private String foursquareUrl;

    /**
     * The result's images.
     */
    private SKFoursquareImage[] images;

    /**
     * The cathegories that the result falls under.
     */
    private String[] tags;

    /**
     * @return the checkinCount
     */
    public int getCheckinCount() {
        return checkinCount;
    }

    /**
     * @return the distance
     */
    public int getDistance() {
        return distance;
    }

    /**
     * @return the foursquareUrl
     */
    public String getFoursquareUrl() {
        return foursquareUrl;
    }

    /**
     * @return the hereNowCount
     */
    public int getHereNowCount() {
        return hereNowCount;
    }

    /**
     * @return the images
     */
    public SKFoursquareImage[] getImages() {
        // Returns the array held by this object, so changes to its elements are visible here.
        return images;
    }

    /**
     * @return the phoneNumber
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * @return the rating
     */
    public float getRating() {
        return rating;
    }

    /**
     * @return the resultId
     */
    public String getResultId() {
        return resultId;
    }

    /**
     * @return the tags
     */
    public String[] getTags() {
        return tags;
    }

    /**
     * @return the tipCount
     */
    public int getTipCount() {
        return tipCount;
    }

    /**
     * @return the websiteUrl
     */
    public String getWebsiteUrl() {
        return websiteUrl;
    }

    /**
     * @param checkinCount
     *            the checkinCount to set
     */
    public void setCheckinCount(int checkinCount) {
        this.checkinCount = checkinCount;
    }

    /**
     * @param distance
     *            the distance to set
     */
    public void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * @param foursquareUrl
     *            the foursquareUrl to set
     */
    public void setFoursquareUrl(String foursquareUrl) {
        this.foursquareUrl = foursquareUrl;
    }

    /**
     * @param hereNowCount
     *            the hereNowCount to set
     */
    public void setHereNowCount(int hereNowCount) {
        this.hereNowCount = hereNowCount;
    }

    /**
     * @param images
     *            the images to set
     */
    public void setImages(SKFoursquareImage[] images) {
        // A null argument leaves the previously stored images in place instead of clearing them. A
        // non-null array is copied, so later changes to the caller's array do not reach this
        // object, but the image objects themselves are shared.
        if (images != null)
            this.images = Arrays.copyOf(images, images.length);
    }

    /**
     * @param phoneNumber
     *            the phoneNumber to set
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * @param rating
     *            the rating to set
     */
    public void setRating(float rating) {
        this.rating = rating;
    }

    /**
     * @param resultId
     *            the resultId to set
     */
    public void setResultId(String resultId) {
        this.resultId = resultId;
    }

    /**
     * @param tags
     *            the tags to set
     */
    public void setTags(String[] tags) {
        // As with images, null keeps the previous tags, and a non-null array is copied. For
        // example, changing the caller's array after setting it does not change the stored tags.
        if (tags != null)
            this.tags = Arrays.copyOf(tags, tags.length);
    }

    /**
     * @param tipCount
     *            the tipCount to set
     */
    public void setTipCount(int tipCount) {
        this.tipCount = tipCount;
    }

    /**
     * @param websiteUrl
     *            the websiteUrl to set
     */
    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Arrays.toString prints "null" for an array that was never set, so this never throws when
        // images or tags are missing. Counts and distance show 0 until they are set.
        return "SKExtraFoursquareInfo = [resultId=" + resultId + ", distance=" + distance + ", rating=" + rating + ", phone="
                + phoneNumber + ", tipCount=" + tipCount + ", checkinCount=" + checkinCount + ", hereNowCount=" + hereNowCount
                + ", websiteUrl = " + websiteUrl + ", foursuqareUrl=" + foursquareUrl + ", images=" + Arrays.toString(images)
                + ", tags=" + Arrays.toString(tags) + "]";
    }
}
