/*
 * Switches the map between the stored day style and style 1 when an alarm broadcast arrives.
 * onReceive returns early when there is no current activity. It then records in the application
 * whether the map was on a day style, and calls computeMapStyle only when the autoNight preference
 * is on. computeMapStyle picks the style from ForeverMapUtils.isDaytime() and applies it to the
 * application's map view. In drive mode it also updates the shared NavigationWorkflow singleton:
 * map style, map type, panel colours and the fast switch style.
 */
package com.zentatec.forevermapngtrial.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.ngx.map.SKMapViewStyle;

public class ChangeMapStyleAutoReceiver extends BroadcastReceiver {

    private static final String TAG = "ChangeMapStyleAutoReceiver";

    /**
     * Public and static, so it can run outside onReceive; it reads BaseActivity.currentActivity
     * for the textures path, and only onReceive checks that for null.
     */
    @SuppressWarnings("deprecation")
    public static void computeMapStyle(Context context) {

        ForeverMapApplication ForeverMapApplication = (ForeverMapApplication) context.getApplicationContext();
        Logging.writeLog(TAG, "Update the map style after receiving the broadcast", Logging.LOG_DEBUG);
        // Daytime uses the user's mapStyles preference; otherwise style 1 is forced whatever that
        // preference holds.
        if (ForeverMapUtils.isDaytime()) {
            // The preference is stored as a string and parsed to a byte, so a non-numeric value
            // throws NumberFormatException.
            byte mapStyle = Byte.parseByte(ForeverMapApplication.getApplicationPreferences()
                    .getStringPreference("mapStyles"));
            ForeverMapApplication.getMapView().updateMapStyle(
                    new SKMapViewStyle(CustomMapOperations.getMapStyleFilesFolderPath(
                            ForeverMapUtils.getFullTexturesPath(BaseActivity.currentActivity), mapStyle),
                            CustomMapOperations.getStyleFileName(mapStyle)));
            // update the top panel background colour and textViews colour
            if (NavigationWorkflow.DRIVE_MODE) {
                NavigationWorkflow.getInstance().previousMapStyle = mapStyle;
                // When currentMapType is 1, it is kept and only previousMapType takes the new
                // type, and the panels are coloured from previousMapType; otherwise currentMapType
                // itself is replaced.
                if (NavigationWorkflow.getInstance().currentMapType == 1) {
                    // Style 1 maps to type 2 and every other style to type 0; for example,
                    // mapStyle 3 gives type 0 and mapStyle 1 gives type 2.
                    if (mapStyle == 0 || mapStyle > 1) {
                        NavigationWorkflow.getInstance().previousMapType = 0;
                    } else {
                        NavigationWorkflow.getInstance().previousMapType = 2;
                    }
                    NavigationWorkflow.getInstance().changePanelsBackgroundAndTextViewsColour(
                            NavigationWorkflow.getInstance().previousMapType);
                } else {
                    if (mapStyle == 0 || mapStyle > 1) {
                        NavigationWorkflow.getInstance().currentMapType = 0;
                    } else {
                        NavigationWorkflow.getInstance().currentMapType = 2;
                    }
                    NavigationWorkflow.getInstance().changePanelsBackgroundAndTextViewsColour(
                            NavigationWorkflow.getInstance().currentMapType);
                }
                // Both branches clear this flag and mapModeInSpeedCamStyle after restyling,
                // because the panels now carry the day or night colours.
                NavigationWorkflow.getInstance().isDefaultTopPanelBackgroundColor = false;

                /*
                 * Switch the map view to the day fast switch style
                 */
                NavigationWorkflow.getInstance().mapView.setFastSwitchStyle(0);
                NavigationWorkflow.getInstance().mapModeInSpeedCamStyle = false;
            }
        } else {
            ForeverMapApplication.getMapView().updateMapStyle(
                    new SKMapViewStyle(CustomMapOperations.getMapStyleFilesFolderPath(
                            ForeverMapUtils.getFullTexturesPath(BaseActivity.currentActivity),
                            (byte) 1), CustomMapOperations
                            .getStyleFileName((byte) 1)));
            // update the top panel background colour and textViews colour
            if (NavigationWorkflow.DRIVE_MODE) {
                // Mirrors the day branch with style 1 fixed, so the map type is always 2 and the
                // panels are coloured with 2 directly.
                NavigationWorkflow.getInstance().previousMapStyle = 1;
                if (NavigationWorkflow.getInstance().currentMapType == 1) {
                    NavigationWorkflow.getInstance().previousMapType = 2;
                } else {
                    NavigationWorkflow.getInstance().currentMapType = 2;
                }
                NavigationWorkflow.getInstance().changePanelsBackgroundAndTextViewsColour(2);
                NavigationWorkflow.getInstance().isDefaultTopPanelBackgroundColor = false;

                /* switch the map view to the night fast switch style */
                NavigationWorkflow.getInstance().mapView
                        .setFastSwitchStyle(1);
                NavigationWorkflow.getInstance().mapModeInSpeedCamStyle = false;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logging.writeLog(TAG, "Received Broadcast from alarm manager to change the map style", Logging.LOG_DEBUG);
        if (BaseActivity.currentActivity == null) {
            return;
        }
        ForeverMapApplication ForeverMapApplication = (ForeverMapApplication) context.getApplicationContext();
        // Recorded before any style change, so it reflects the style in use when the alarm
        // arrived, even when autoNight is off.
        ForeverMapApplication.wasDayStyleWhenReceivedAlarmBroadcast = ForeverMapUtils.isMapUsingADayStyle(context);
        boolean useAutomaticStyle = ForeverMapApplication.getApplicationPreferences().getBooleanPreference(
                "autoNight");
        if (useAutomaticStyle) {
            computeMapStyle(context);
        }
    }

}
