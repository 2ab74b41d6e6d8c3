package com.zentatec.forevermapngtrial.location;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;

/**
 * Class responsible for showing proper dialog of location services
 */
public class LocationSettingsHandler {

    /**
     * state variables for each notification
     */
    private boolean gpsWasShown;

    /**
     * Both flags are per instance, so "shown once" holds only while the same handler object is
     * reused.
     */
    private boolean wifiWasShown;

    /**
     * Method used to verify the location providers: shows, if necessary for each provider(base on its preference) proper dialog
     * @param showTheDialogs - if true the dialog will be shown if the gps is disabled or network is disabled (the network
     * dialog only if the user has not disabled this type of dialog); if false each dialog is shown only once
     */
    public void verifySystemSettings(boolean showTheDialogs) {
        // Needs BaseActivity.currentActivity to be non-null; it supplies resources, preferences
        // and the dialog host.
        final Resources res = BaseActivity.currentActivity.getResources();
        final DialogView dialogView = new DialogView();
        final ApplicationPreferences applicationPreferences = ((ForeverMapApplication) BaseActivity.currentActivity
                .getApplicationContext()).getApplicationPreferences();

        // One handler serves both dialogs, types 6 and 3, and always dismisses the dialog after
        // handling any action.
        DialogHandler dialogHandler = new DialogHandler() {
            @Override
            public void handleDialog(byte notificationType, byte actionId, int... checkboxSelectedItems) {

                // handle the case when the notification is the one related to the location provider ; also refresh
                // the values of the preferences
                if (notificationType == 3) {
                    // For the type 3 dialog, checkboxSelectedItems must hold at least one value. A
                    // value of 1 stores false and turns the network warning off; any other value
                    // stores true.
                    boolean isChecked = !(checkboxSelectedItems[0] == 1);
                    applicationPreferences.setPreference("wirelessLocationWarning", isChecked);
                    applicationPreferences.savePreferences();
                }

                // start the intent related to location services systems settings
                if (12 == actionId) {
                    // Action 12 opens the system location settings from either dialog.
                    BaseActivity.currentActivity.startActivity(new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    BaseActivity.currentActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }

                // dismiss the notification
                dialogView.dismiss();
            }
        };

        // GPS takes precedence, so at most one dialog appears per call and the network dialog is
        // only considered while GPS is enabled.
        if (!isGpsEnabled()) {

            // gps location settings
            // check if allowed to show
            if (showTheDialogs || !gpsWasShown) {
                // set flag
                gpsWasShown = true;
                String title = res.getString(R.string.location_settings_popup_title);
                String message = res.getString(R.string.location_settings_popup_message, res.getString(R.string.app_name));
                String[] buttons = res.getStringArray(R.array.location_settings_buttons);
                dialogView.createDialog(BaseActivity.currentActivity, (byte) 6, title, message,
                        dialogHandler, null, null, false, buttons);
            }
        } else if (!isNetworkProviderEnabled() && (showTheDialogs || !wifiWasShown)) {
            // check if enabled to show
            boolean toShow = applicationPreferences.getBooleanPreference("wirelessLocationWarning");
            // show only if the preference allows it
            if (toShow) {
                // set flag
                wifiWasShown = true;
                // The flag is set only when the preference allows the dialog. While the warning is
                // turned off, the flag stays false and the preference is read again on each call.
                String title = res.getString(R.string.checkbox_dialog_title);
                String message = res.getString(R.string.checkbox_dialog_message);
                String[] buttons = res.getStringArray(R.array.checkbox_dialog_buttons);
                dialogView.createDialog(BaseActivity.currentActivity, (byte) 3, title,
                        message, dialogHandler, null, null, false, buttons);
            }
        }
    }

    /**
     * Check the current state of gps
     *
     * @return true in case gps is enabled, false otherwise
     */
    public boolean isGpsEnabled() {
        return ((LocationManager) BaseActivity.currentActivity.getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Check the current state of the network provider (wireless - wifi or cell)
     *
     * @return true in case network provider is enabled, false otherwise
     */
    public boolean isNetworkProviderEnabled() {
        return ((LocationManager) BaseActivity.currentActivity.getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
