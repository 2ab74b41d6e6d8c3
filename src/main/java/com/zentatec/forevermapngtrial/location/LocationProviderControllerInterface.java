package com.zentatec.forevermapngtrial.location;

import android.location.Location;

/**
 * 
 * Interface for controlling the location service and its updates.
 * 
 */
interface LocationProviderControllerInterface {
	
	/**
	 * Connects to the location service.
	 * 
	 * @param gps
	 */
    void connectLocationService(boolean gps);
    /**
     * Counterpart of connectLocationService(boolean); unlike it, this takes no gps flag.
     */
    void disconnectLocationService();
    void startPeriodicUpdates();
    void stopPeriodicUpdates();
    Location getLastLocation();
    void requestUpdateFromLastPosition();

}
