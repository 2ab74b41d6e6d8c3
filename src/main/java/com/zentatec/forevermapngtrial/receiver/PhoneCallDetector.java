package com.zentatec.forevermapngtrial.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.audio.AndroidAudioPlayer;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;

/**
 * This broadcast receiver will receive all states changes about the phone call action
 */
public class PhoneCallDetector extends BroadcastReceiver {

    // the single instance of this class
    private static PhoneCallDetector instance;

    /**
     * Private constructor
     */
    private PhoneCallDetector() {
	
    }

    // creates the singleton instance of this class
    public static PhoneCallDetector getInstance() {
	// The single instance is created on first use and then reused.
	if (instance == null) {
	    instance = new PhoneCallDetector();
	}
	return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	Bundle bundle = intent.getExtras();
	if (bundle != null) {
	    // This needs BaseActivity.currentActivity to be set whenever the broadcast carries extras.
	    ForeverMapApplication ForeverMapApplication = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
	    String stateString = bundle.getString(TelephonyManager.EXTRA_STATE);
	    // Ringing and off-hook both enter the call state, so voice audio stops while the phone is
	    // still ringing. Only idle leaves it. Any other state changes nothing.
	    if (stateString.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING) || stateString.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
		// put the application in the phone call state, inside the navigation workflow
		ForeverMapApplication.setPhoneCallInNavigation(true);
		// stop all audio files regarding to the voice navigation
		AndroidAudioPlayer.getInstance().stop();
	    } else if (stateString.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
		// exit the phone call state inside the navigation workflow
		ForeverMapApplication.setPhoneCallInNavigation(false);
	    }
	}
    }
}
