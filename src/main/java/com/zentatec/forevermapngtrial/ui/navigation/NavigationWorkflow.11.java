package com.zentatec.forevermapngtrial.ui.navigation;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import com.zentatec.fcd.FCDTripRecorder;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.audio.AdvicePlayer;
import com.zentatec.forevermapngtrial.audio.AndroidAudioPlayer;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.custom.view.VerticalSeekBar;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.navigation.SKNavigationManager;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import java.io.IOException;

/**
 * Drives the navigation and free drive screens from navigation and POI tracker callbacks. The mode
 * flags below are static, so every instance and every other class reading them shares one state.
 */
public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

    public static boolean DRIVE_MODE;
    public static boolean FREE_DRIVE_MODE;
    public static boolean MAIN_REPORT_MODE;
    public static boolean NAVIGATION_DESTINATION_REACHED;
    public static boolean NAVIGATION_DRIVE_MODE;
    public static boolean OVERVIEW_MODE;
    public static boolean PANNING_MODE;
    public static boolean POST_NAVIGATION_SCREEN_VISIBLE;
    public static boolean ROADBLOCK_MODE;
    public static boolean ROUTE_INFO_MODE;
    public static boolean SETTINGS_MODE;
    public static boolean TAPPING_MODE;
    public static boolean WAITING_FOR_GPS_MODE;
    public static boolean volumeKeyPressed;
    private int currentAdviceBackgroundDrawableId;
    private TextView currentAdviceDistance;
    private TextView currentAdviceName;
    public byte currentMapType;
    private ViewGroup currentSpeedPanel;
    private String currentStreetNameFreeDriveMode;
    private TextView debugFCDTripIdText;
    private boolean firstAdviceReceived;
    private boolean firstTime;
    private ViewGroup freeDriveCurrentStreetPanel;
    private TextView freeDriveCurrentStreetText;
    private volatile boolean gpsIsWorking;
    private Location gpsPosition;
    private volatile boolean gpsThreadCondition;
    private Thread gpsTimeOutThread;
    private boolean isNextAdviceVisible;
    private String[] lastAudioAdvices;
    private volatile long lastGpsUpdateTime;
    private double lastSpeedCamsRetrievalLatitude;
    private double lastSpeedCamsRetrievalLongitude;
    private RelativeLayout loadingIndicator;
    public SKMapSurfaceView mapView;
    public Place naviDestinationPlace;
    public SKNavigationManager navigationManager;
    private ViewGroup navigationSettings;
    private volatile boolean navigationUILoaded;
    private int nextAdviceBackgroundDrawableId;
    private TextView nextAdviceDistanceTextView;
    private ImageView nextAdviceImageView;
    private TextView nextAdviceStreetNameTextView;
    private int nextAdviceTextColor;
    private int nextVisualAdviceDistance;
    private String nextVisualAdviceImage;
    private String nextVisualAdviceStreetName;
    private int numberOfBadPositions;
    private RelativeLayout postNavigationScreen;
    private ViewGroup searchingForGPSPanel;
    private boolean speedCamConfirmation;
    private ViewGroup topBar;
    private ViewGroup topCurrentNavigationPanel;
    private ViewGroup topNextNavigationPanel;
    private boolean reRoutingStarted;
    private ForeverMapApplication mapApp;
    private ApplicationPreferences preferences;
    private Resources res;

    // hides the post navigation screen and either exits navigation or continues in free drive mode
    public void removePostNavigationScreen(final boolean exitNavigation) {
        // The flag is cleared at once on the calling thread, while the view changes are posted to
        // the UI thread and run later.
        POST_NAVIGATION_SCREEN_VISIBLE = false;
        logToNaviFile("remove post navigation screen, exit navigation = " + exitNavigation);
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                destinationReachedUiUpdate();
                if (postNavigationScreen != null) {
                    postNavigationScreen.setVisibility(View.GONE);
                }
                if (exitNavigation) {
                    exitNavigationWhenNotificationsFinish();
                } else {
                    NAVIGATION_DESTINATION_REACHED = false;
                    if (!PANNING_MODE) {
                        fadeOutWithoutListener(topBar);
                    }
                    // This is marked before free drive starts, so startFreeDriveMode can tell it
                    // was entered from navigation.
                    mapApp.setComingFromNavigation(true);
                    startFreeDriveMode(false);
                }
            }
        });
    }

    /**
     * The simulation speed changes by a step of 3 in either direction.
     */
    public void changeSimulationSpeed(boolean increaseSpeed) {
        if (increaseSpeed) {
            navigationManager.increaseSimulationSpeed(3);
        } else {
            navigationManager.decreaseSimulationSpeed(3);
        }
    }

    /**
     * used to initialize the volume seek bar
     */

    private void initVolumeSeekBar() {
        int currentDeviceVolume;

        volumeKeyPressed = false;
        currentDeviceVolume = AndroidAudioPlayer.getCurrentDeviceVolume(BaseActivity.currentActivity);
        int max = AndroidAudioPlayer.getMaximAudioLevel(BaseActivity.currentActivity);
        if (ForeverMapUtils.getBasicScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            SeekBar volumeSeekBar = (SeekBar) navigationSettings.findViewById(R.id.navigation_settings_volume);
            // The max is set before the progress so the device volume is not clamped to the old
            // maximum. The listener is attached afterwards, so this setup does not change the
            // stream volume.
            volumeSeekBar.setMax(max);
            volumeSeekBar.setProgress(currentDeviceVolume);
            volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean pressedByUser) {
                    // When a hardware volume key moved the bar, the stream volume has already
                    // changed. Only the views are updated, and the flag is consumed by this one
                    // change.
                    if (!volumeKeyPressed) {

                        AudioManager audioManager = (AudioManager) BaseActivity.currentActivity.getSystemService(Context.AUDIO_SERVICE);
                        // Flag 1 is AudioManager.FLAG_SHOW_UI, so the system volume indicator is
                        // shown. A progress of 0 also mutes the advice player.
                        audioManager.setStreamVolume(AndroidAudioPlayer.getCurrentAudioStream(BaseActivity.currentActivity), progress, 1);
                        setAudioViewsFromSettings(progress);
                        AndroidAudioPlayer.getInstance().setMute(progress == 0);
                    } else {
                        setAudioViewsFromSettings(progress);
                        volumeKeyPressed = false;
                    }

                }
            });
        } else {
            VerticalSeekBar volumeSeekBar = (VerticalSeekBar) navigationSettings.findViewById(R.id.navigation_settings_volume_vertical);
            volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean pressedByUser) {
                    // the first progress change comes from the initial setup and is ignored
                    if (!firstTime) {
                        if (!volumeKeyPressed) {

                            AudioManager audioManager = (AudioManager) BaseActivity.currentActivity.getSystemService(Context.AUDIO_SERVICE);
                            audioManager.setStreamVolume(AndroidAudioPlayer.getCurrentAudioStream(BaseActivity.currentActivity), progress, 1);
                            setAudioViewsFromSettings(progress);
                            AndroidAudioPlayer.getInstance().setMute(progress == 0);
                        } else {
                            setAudioViewsFromSettings(progress);
                            volumeKeyPressed = false;
                        }
                    } else {
                        firstTime = false;
                    }

                }
            });
            // Here the listener is attached before the progress is set, so this setup reaches
            // onProgressChanged and is skipped through firstTime.
            volumeSeekBar.setMax(max);
            volumeSeekBar.setProgressAndThumb(currentDeviceVolume);
        }
    }

    // chooses the top panel colors from the street type, the country and the current map type
    private void verifyStreetType(int StreetType, String countryCode, boolean forCurrent) {
        if (StreetType != 9 && StreetType != 10) {
            if (StreetType != 13 && StreetType != 14) {
                if (StreetType != 24 && StreetType != 25) {
                    if (currentMapType == 0) {
                        setTopPanelsStyle(R.color.white, R.color.black_white_buttons, forCurrent);
                    } else if (currentMapType == 2) {
                        setTopPanelsStyle(R.color.white_default_panel_night_background,
                                R.color.walkthrough_bottom_bg_color, forCurrent);
                    } else {
                        setTopPanelsStyle(R.color.red_panel_night_background, R.color.red_panel_night_text, forCurrent);
                    }
                } else if (countryCode.equals("GB") || countryCode.equals("US")) {
                    if (currentMapType == 0) {
                        setTopPanelsStyle(R.color.green_panel_day_background, R.color.white, forCurrent);
                    } else if (currentMapType == 2) {
                        setTopPanelsStyle(R.color.green_panel_night_background, R.color.green_panel_night_text,
                                forCurrent);
                    } else {
                        setTopPanelsStyle(R.color.red_panel_night_background, R.color.red_panel_night_text, forCurrent);
                    }
                }
            } else if (countryCode.equals("CH")) {
                if (currentMapType == 0) {
                    setTopPanelsStyle(R.color.blue_panel_day_background, R.color.white, forCurrent);
                } else if (currentMapType == 2) {
                    setTopPanelsStyle(R.color.blue_panel_night_background, R.color.blue_panel_night_text, forCurrent);
                } else {
                    setTopPanelsStyle(R.color.red_panel_night_background, R.color.red_panel_night_text, forCurrent);
                }
            } else if (countryCode.equals("US")) {
                if (currentMapType == 0) {
                    setTopPanelsStyle(R.color.green_panel_day_background, R.color.white, forCurrent);
                } else if (currentMapType == 2) {
                    setTopPanelsStyle(R.color.green_panel_night_background, R.color.green_panel_night_text, forCurrent);
                } else {
                    setTopPanelsStyle(R.color.red_panel_night_background, R.color.red_panel_night_text, forCurrent);
                }
            } else if (currentMapType == 0) {
                setTopPanelsStyle(R.color.yellow_panel_day_background, R.color.black_white_buttons, forCurrent);
            } else if (currentMapType == 2) {
                setTopPanelsStyle(R.color.yellow_panel_night_background, R.color.yellow_panel_night_text, forCurrent);
            } else {
                setTopPanelsStyle(R.color.red_panel_night_background, R.color.red_panel_night_text, forCurrent);
            }
        } else if (!countryCode.equals("CH") && !countryCode.equals("US")) {
            if (currentMapType == 0) {
                setTopPanelsStyle(R.color.blue_panel_day_background, R.color.white, forCurrent);
            } else if (currentMapType == 2) {
                setTopPanelsStyle(R.color.blue_panel_night_background, R.color.blue_panel_night_text, forCurrent);
            } else {
                setTopPanelsStyle(R.color.red_panel_night_background, R.color.red_panel_night_text, forCurrent);
            }
        } else if (currentMapType == 0) {
            setTopPanelsStyle(R.color.green_panel_day_background, R.color.white, forCurrent);
        } else if (currentMapType == 2) {
            setTopPanelsStyle(R.color.green_panel_night_background, R.color.green_panel_night_text, forCurrent);
        } else {
            setTopPanelsStyle(R.color.red_panel_night_background, R.color.red_panel_night_text, forCurrent);
        }
    }

    private void setTopPanelsStyle(int drawableId, int textColor, boolean forCurrent) {
        // In free drive mode only the current street panel is styled and forCurrent is ignored.
        if (!FREE_DRIVE_MODE) {
            if (forCurrent) {
                if (topCurrentNavigationPanel != null) {
                    topCurrentNavigationPanel.setBackgroundResource(drawableId);
                }
                if (currentAdviceDistance != null) {
                    currentAdviceDistance.setTextColor(res.getColor(textColor));
                }
                if (currentAdviceName != null) {
                    currentAdviceName.setTextColor(res.getColor(textColor));
                }
                // The drawable id is stored before the advice image is refreshed, so the refresh
                // sees the new background.
                currentAdviceBackgroundDrawableId = drawableId;
                setCurrentVisualAdviceImage();
            } else {
                if (topNextNavigationPanel != null) {
                    topNextNavigationPanel.setBackgroundResource(drawableId);
                }
                if (nextAdviceDistanceTextView != null) {
                    nextAdviceDistanceTextView.setTextColor(res.getColor(textColor));
                }
                if (nextAdviceStreetNameTextView != null) {
                    nextAdviceStreetNameTextView.setTextColor(res.getColor(textColor));
                }
                nextAdviceBackgroundDrawableId = drawableId;
                // This keeps the colour resource id, not the resolved colour value.
                nextAdviceTextColor = textColor;
                setNextVisualAdviceImage();
            }
        } else {
            if (freeDriveCurrentStreetPanel != null) {
                freeDriveCurrentStreetPanel.setBackgroundResource(drawableId);
            }
            if (freeDriveCurrentStreetText != null) {
                freeDriveCurrentStreetText.setTextColor(res.getColor(textColor));
            }
        }
    }

    public void setNextAdviceFields() {
        // Without an image path the view is hidden rather than left showing the previous advice
        // image.
        if (nextAdviceImageView != null && nextVisualAdviceImage != null) {
            nextAdviceImageView.setImageBitmap(BitmapFactory.decodeFile(nextVisualAdviceImage));
            nextAdviceImageView.setVisibility(View.VISIBLE);
        } else if (nextAdviceImageView != null) {
            nextAdviceImageView.setVisibility(View.GONE);
        }
        if (nextAdviceDistanceTextView != null) {
            nextAdviceDistanceTextView.setText(formatDistance(nextVisualAdviceDistance));
        }
        if (nextAdviceStreetNameTextView != null) {
            nextAdviceStreetNameTextView.setText(nextVisualAdviceStreetName);
        }
    }

    public void updateLocation(Location location, boolean isNewPosition) {
        // Because && binds tighter than ||, a "File" navigation type takes this branch even in
        // free drive mode, while "Simulation" takes it only outside free drive. In this branch the
        // fix is not processed at all: no position is stored and nothing is reported to the map.
        if (!FREE_DRIVE_MODE && preferences.getStringPreference("navigationType").equals("Simulation")
                || preferences.getStringPreference("navigationType").equals("File")) {
            gpsIsWorking = true;
        } else {
            lastGpsUpdateTime = System.currentTimeMillis();
            gpsPosition = location;
            if (isNewPosition) {
                BaseActivity.lastUserPositionTime = lastGpsUpdateTime;
            }
            if (WAITING_FOR_GPS_MODE) {
                // Strictly below 150 is needed to leave the waiting state. A fix of exactly 150
                // does not end the wait here, yet the check further down counts it as good.
                if (location.getAccuracy() < 150.0F) {
                    cancelNoPositionAndNavigationDisclaimer();
                    BaseActivity.lastUserPosition = new SKPosition(gpsPosition.getLatitude(),
                            gpsPosition.getLongitude());
                    if (naviDestinationPlace != null) {
                        startPreNavigation(naviDestinationPlace);
                    } else {
                        startFreeDriveMode(true);
                    }
                }
            } else if (!navigationUILoaded && NAVIGATION_DRIVE_MODE) {
                Logging.writeLog("NavigationWorkflow",
                        "Receive location update before loading the entire navigation UI => return", 0);
            } else {
                // The timeout thread is created and started once, on the first processed fix. The
                // condition flag must be true before start so the thread's loop runs.
                if (gpsTimeOutThread == null) {
                    gpsThreadCondition = true;
                    initializeGPSThread();
                    gpsTimeOutThread.start();
                }
                // positions less accurate than 150 m count as bad
                if (gpsPosition.getAccuracy() > 150.0F) {
                    numberOfBadPositions++;
                } else {
                    BaseActivity.lastUserPosition = new SKPosition(gpsPosition.getLatitude(),
                            gpsPosition.getLongitude());
                    numberOfBadPositions = 0;
                }
                // The searching panel appears only on the third bad fix in a row. For example,
                // bad, bad, good, bad leaves the counter at 1 and the panel hidden.
                if (gpsPosition.getAccuracy() > 150.0F && numberOfBadPositions >= 3) {
                    gpsIsWorking = false;
                    // While any overlay mode or rerouting is active, the panels are left as they
                    // are. Only gpsIsWorking records the loss.
                    if (!SETTINGS_MODE && !PANNING_MODE && !TAPPING_MODE && !OVERVIEW_MODE && !ROUTE_INFO_MODE
                            && !ROADBLOCK_MODE && !MAIN_REPORT_MODE && !reRoutingStarted) {
                        if (!FREE_DRIVE_MODE) {
                            removeTopPanels();
                            removeBottomPanels();
                            setCurrentAndNextAdvicesHeight();
                        } else {
                            fadeOutWithoutListener(freeDriveCurrentStreetPanel);
                            setFreeDrivePanelsParams();
                        }
                        removeBottomAndLeftPanels();
                        fadeInWithoutListener(searchingForGPSPanel);
                        setLoadingIndicatorBottomOrAboveETAPossition();
                        setDebugOverlayPosition(R.id.navigation_gps_panel);
                        if (!mapApp.isFreeDriveFirstTime() || !mapApp.isNavigationFirstTime()) {
                            searchingForGPSPanel.bringToFront();
                        }
                        showDropShadow(false);
                    }
                } else {
                    // The panels are restored only on the transition from not working to working.
                    // Because gpsIsWorking is set true just below in every case, later good fixes
                    // skip this block.
                    if (!gpsIsWorking && !SETTINGS_MODE && !PANNING_MODE && !TAPPING_MODE && !OVERVIEW_MODE
                            && !ROUTE_INFO_MODE && !ROADBLOCK_MODE && !MAIN_REPORT_MODE && !reRoutingStarted
                            && DRIVE_MODE) {
                        logToNaviFile("update location old location was bad");
                        logToFile("remove searching for gps signal panel");
                        gpsIsWorking = true;
                        fadeOutWithoutListener(searchingForGPSPanel);
                        setLoadingIndicatorBottomOrAboveETAPossition();
                        if (firstAdviceReceived) {
                            fadeInWithoutListener(currentSpeedPanel);
                        }
                        setCurrentSpeedPanelBackgroundAndTextsColor();
                        if (!FREE_DRIVE_MODE) {
                            if (!NAVIGATION_DESTINATION_REACHED && firstAdviceReceived) {
                                setCurrentAndNextAdvicesHeight();
                                showTopNavigationPanels();
                                if (isNextAdviceVisible) {
                                    setDebugOverlayPosition(R.id.navigation_next_advice_panel);
                                } else {
                                    setDebugOverlayPosition(R.id.navigation_current_advice_panel);
                                }
                                showBottomNavigationPanels();
                            }
                        } else if (firstAdviceReceived && currentStreetNameFreeDriveMode != null) {
                            fadeInWithoutListener(freeDriveCurrentStreetPanel);
                            setDebugOverlayPosition(R.id.free_drive_current_street_panel);
                        }
                        showBottomAndLeftNavigationFreeDrivePanels();
                    }
                    // This is set even when an overlay mode blocked the restore above, so the
                    // panels stay hidden until something else shows them again.
                    gpsIsWorking = true;
                }
                if (ForeverMapUtils.isAppInDebugMode()) {
                    logToFile("REPORTED NAVI: Long --" + gpsPosition.getLongitude() + "-- Lat --"
                            + gpsPosition.getLatitude() + "-- Acc --" + gpsPosition.getAccuracy() + "-- Provide: --"
                            + gpsPosition.getProvider() + "-- Timestamp --"
                            + DateFormat.format("dd-MM hh:mm:ss", System.currentTimeMillis()) + "-- Location Time: --"
                            + DateFormat.format("dd-MM hh:mm:ss", gpsPosition.getTime()));
                }
                // Every processed fix is reported to the map, including inaccurate ones, along
                // with its bearing, speed and accuracy.
                SKPosition reportPosition = new SKPosition(gpsPosition.getLatitude(), gpsPosition.getLongitude());
                reportPosition.setHeading(gpsPosition.getBearing());
                reportPosition.setSpeed(gpsPosition.getSpeed());
                reportPosition.setAccuracy(gpsPosition.getAccuracy());
                mapView.reportNewGPSPosition(reportPosition);
                // retrieve the speed cams again once the user moved far enough from the last retrieval
                if (lastSpeedCamsRetrievalLongitude != 0.0
                        && ComputingDistance.distanceBetween(lastSpeedCamsRetrievalLongitude,
                        lastSpeedCamsRetrievalLatitude, reportPosition.getLongitude(), reportPosition.getLatitude())
                        > 9000.0) {
                    retrieveSpeedCams();
                }
            }
        }
    }

    public void setLoadingIndicatorBottomOrAboveETAPossition() {
        // The params are built fresh on each call, so the ABOVE rule from an earlier call does not
        // linger once the indicator moves to the bottom.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (!FREE_DRIVE_MODE && !speedCamConfirmation) {
            params.addRule(RelativeLayout.ABOVE, R.id.eta_arriving_group_panels);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        loadingIndicator.setLayoutParams(params);
    }

    public void updateFCDTripIdField() {
        // The text is refreshed only while the debug field is visible.
        if (debugFCDTripIdText != null && debugFCDTripIdText.getVisibility() == View.VISIBLE) {
            debugFCDTripIdText.setText("FCD trip: " + FCDTripRecorder.getInstance().getCurrentFCDTripId());
        }
    }

    public void playLastAdvice() {
        ((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed = 0;
        try {
            // The stored advices are replayed from index 0. An IOException is only printed and not
            // rethrown.
            AdvicePlayer.getInstance().playAdvice(lastAudioAdvices, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
