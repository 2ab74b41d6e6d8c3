/*
 * Logs the outcome of the Skyhook user registration that SkyhookLocationThread starts in its
 * static initializer.
 */
package com.zentatec.forevermapngtrial.location;

import com.zentatec.forevermapngtrial.util.Logging;
import com.skyhookwireless.wps.RegistrationCallback;
import com.skyhookwireless.wps.WPSContinuation;
import com.skyhookwireless.wps.WPSReturnCode;

/**
 * Registration callback
 * 
 */

class MyRegistrationCallback implements RegistrationCallback {

	@Override
	public void done() {
	}

	@Override
	public void handleSuccess() {
		Logging.writeLog("SkyhookLocationThread", "Registration to Skyhook was successfull => stop !", 3);
	}

	@Override
	public WPSContinuation handleError(WPSReturnCode error) {

		Logging.writeLog("SkyhookLocationThread", "Registration to Skyhook was not successfull => try again !"
				.toString(), 3);

		// WPS_CONTINUE tells the library to carry on with the registration after an error instead
		// of stopping.
		return WPSContinuation.WPS_CONTINUE;
	}
}
