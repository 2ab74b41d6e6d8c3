package com.zentatec.forevermapngtrial.util;

import com.zentatec.forevermapngtrial.model.Place;

/**
 * The Interface GeocoderListener.
 */
public interface GeocoderListener {
	
	/**
	 * On no result found.
	 */
	public void onNoResultFound();

	/**
	 * On error occured.
	 */
	public void onErrorOccured();

	/**
	 * On geo coder result.
	 *
	 * @param places the places
	 */
	public void onGeoCoderResult(Place... places);
}
