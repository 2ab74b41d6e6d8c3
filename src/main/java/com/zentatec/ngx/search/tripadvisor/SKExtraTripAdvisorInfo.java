package com.zentatec.ngx.search.tripadvisor;

import com.zentatec.ngx.util.SKLibUtils;

/**
 * Holds the TripAdvisor details of one result. Numbers stay 0 and strings stay null until their
 * setters are called.
 */
public class SKExtraTripAdvisorInfo {
	/**
	 * The distance from current position to the result.
	 */
	private int distance;

	/**
	 * The number of reviews received by the result .
	 */
	private int reviewCount;

	/**
	 * The rating of the result .
	 */
	private float rating;

	/**
	 * The rating of the result without applying any kind of sorting.
	 */
	private float rawRanking;

	/**
	 * The hotelClass of the result.
	 */
	private int hotelClass;

	/**
	 * The ranking of the result.
	 */
	private String ranking;

	/**
	 * The price range of the result.
	 */
	private String price;

	/**
	 * The main image of the result.
	 */
	private String imageUrl;

	/**
	 * The address of the result on one line.
	 */
	private String oneLineAddress;

	/**
	 * The url to the result's trip advisor page.
	 */
	private String url;

	/**
	 * @return the distance
	 */
	public int getDistance() {
		return distance;
	}

	/**
	 * @return the hotelClass
	 */
	public int getHotelClass() {
		return hotelClass;
	}

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @return the oneLineAddress
	 */
	public String getOneLineAddress() {
		return oneLineAddress;
	}

	/**
	 * @return the price
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * @return the ranking
	 */
	public String getRanking() {
		return ranking;
	}

	/**
	 * @return the rating
	 */
	public float getRating() {
		return rating;
	}

	/**
	 * @return the rawRanking
	 */
	public float getRawRanking() {
		return rawRanking;
	}

	/**
	 * @return the reviewCount
	 */
	public int getReviewCount() {
		return reviewCount;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param distance the distance to set
	 */
	public void setDistance(int distance) {
		this.distance = distance;
	}

	/**
	 * @param hotelClass the hotelClass to set
	 */
	public void setHotelClass(int hotelClass) {
		this.hotelClass = hotelClass;
	}

	/**
	 * @param imageUrl the imageUrl to set
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * @param oneLineAddress the oneLineAddress to set
	 */
	public void setOneLineAddress(String oneLineAddress) {
		// A null address keeps the previous value rather than clearing it. A non-null one goes
		// through SKLibUtils.replaceUnicodes before it is stored, so the getter returns the
		// converted text, not the raw input.
		if (oneLineAddress != null) {
			oneLineAddress = SKLibUtils.replaceUnicodes(oneLineAddress);
			this.oneLineAddress = oneLineAddress;
		}
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * @param ranking the ranking to set
	 */
	public void setRanking(String ranking) {
		// Ranking is kept as text with no numeric check. rawRanking is a separate float that is
		// set independently.
		this.ranking = ranking;
	}

	/**
	 * @param rating the rating to set
	 */
	public void setRating(float rating) {
		this.rating = rating;
	}

	/**
	 * @param rawRanking the rawRanking to set
	 */
	public void setRawRanking(float rawRanking) {
		this.rawRanking = rawRanking;
	}

	/**
	 * @param reviewCount the reviewCount to set
	 */
	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * {@inheritDoc}
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The address appears as stored, that is, after the unicode replacement done in its
		// setter.
		return "SKExtraTripAdvisorInfo [distance=" + distance + ", reviewCount=" + reviewCount + ", rating=" + rating
				+ ", rawRanking=" + rawRanking + ", hotelClass=" + hotelClass + ", ranking=" + ranking + ", price="
				+ price + ", imageUrl=" + imageUrl + ", url=" + url + ", oneLineAddress=" + oneLineAddress + "]";
	}
}
