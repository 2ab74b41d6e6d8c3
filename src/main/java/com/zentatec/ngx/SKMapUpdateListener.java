package com.zentatec.ngx;

/**
 * Defines map version update listener methods
 */
public interface SKMapUpdateListener {

	/**
	 * Notifies when a designated new map version is set after a map data version check request has been made.
	 */
	public void onMapVersionSet();
	
	/**
	 * Notifies that a new map version is present on the server after a map data version check request has been made.
	 * 
	 * @param newVersion the new map version that was discovered on the server
	 */
	public void onNewVersionDetected(int newVersion);
	
	/**
	 * Notifies that no new designated map version is on the server, is older than the installed one or no switch to a 
	 * newer designated version was made after a map data version check request has been made. This includes cases when
	 * no map data version file was found.
	 */
	public void onNoNewVersionDetected();
	
	/**
	 * Notifies that the timeout limit for checking the map data version file elapsed.
	 */
	public void onVersionFileDownloadTimeout();

}
