package com.zentatec.forevermapngtrial.ui.navigation;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.audio.AndroidAudioPlayer;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.custom.view.HoloCircularProgressBar;
import com.zentatec.forevermapngtrial.ui.custom.view.VerticalSeekBar;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;

/**
 * Listens to navigation and POI tracker events and owns the navigation panel views. Static mode
 * flags are shared by every instance and decide which panels get recoloured.
 */
public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

    /**
     * Set while the speed cam progress ring is animating. SpeedCamConfirmationThread cancels and
     * clears it when its wait ends.
     */
    private SpeedCamConfirmationProgressThread progressConfirmationThread;

    //navigation panels
    private ViewGroup topCurrentNavigationPanel;

    private ViewGroup arrivingTimePanel;

    private TextView arrivingTimeText;

    private ViewGroup estimatedTimePanel;

    private TextView estimatedTimeText;

    private ViewGroup routeOverviewPanel;

    private TextView routeOverviewText;

    private ViewGroup routeDistancePanel;

    private TextView routeDistanceText;

    private TextView routeDistanceTextValue;

    private ViewGroup navigationSettings;

    private ViewGroup speedLimitPanel;

    private ViewGroup speedCamPanel;

    private ViewGroup searchingForGPSPanel;

    private ViewGroup currentSpeedPanel;

    private TextView currentSpeedText;

    private TextView currentSpeedTextValue;

    private HoloCircularProgressBar speedCamProgressBar;

    private ViewGroup speedCamConfirmationPanel;

    private ImageView speedAlertImage;

    private ImageView speedLimitImage;

    private TextView speedLimitText;

    private ImageView topBarDropShadow;


    private boolean isNextAdviceVisible;

    private boolean speedCamAvailable;

    private boolean speedLimitAvailable;

    /**
     * While panning, settings, route info, roadblock or report-map-bug mode is set,
     * setCurrentSpeedPanelBackgroundAndTextsColor leaves the speed panel untouched.
     */
    public static boolean PANNING_MODE = false;

    public static boolean ROUTE_INFO_MODE = false;

    public static boolean ROADBLOCK_MODE = false;

    public static boolean FREE_DRIVE_MODE = false;

    public static boolean SETTINGS_MODE = false;

    public static boolean OVERVIEW_MODE = false;

    public static boolean REPORT_MAP_BUG_MODE = false;

    public boolean firstSpeedCamAdviceReceived;

    public byte currentMapType;

    public byte previousMapType;

    private Resources res;

    private boolean mayShowMobileSpeedCamConfirmationPanels;

    private boolean reRoutingStarted;

    /**
     * Volatile so that a write from another thread is seen when showDropShadow reads it.
     */
    private volatile boolean gpsIsWorking;

    private boolean isUS;

    private boolean speedCamConfirmation;

    /**
     * Styles 0 and 2 select the day and night colours in setPanelBackgroundAndTextColour. The GPS
     * panel below treats every style other than 0 as night. The current speed panel ignores this
     * parameter and uses currentMapType and previousMapType.
     */
    public void changePanelsBackgroundAndTextViewsColour(int currentMapStyle) {
        // These panels are not recoloured in free drive mode.
        if (!FREE_DRIVE_MODE) {
            setPanelBackgroundAndTextColour(arrivingTimePanel, arrivingTimeText, false, false, currentMapStyle,
                                            true);

            // A null panel with onlyText set colours only this label. Its parent panel was
            // coloured by the previous call.
            setPanelBackgroundAndTextColour(null,
                                            (TextView) arrivingTimePanel
                                                    .findViewById(R.id.arriving_time_text_ampm),
                                            true, false, currentMapStyle, true);

            setPanelBackgroundAndTextColour(estimatedTimePanel, estimatedTimeText, false, false, currentMapStyle,
                                            true);

            setPanelBackgroundAndTextColour(null, (TextView) estimatedTimePanel
                                                .findViewById(R.id.estimated_navigation_time_text_value), true,
                                            false, currentMapStyle, true);

            setPanelBackgroundAndTextColour(routeDistancePanel, routeDistanceText, false, false, currentMapStyle,
                                            true);

            setPanelBackgroundAndTextColour(null, routeDistanceTextValue, true, false, currentMapStyle,
                                            true);

            setPanelBackgroundAndTextColour(routeOverviewPanel, routeOverviewText, false, false, currentMapStyle,
                                            true);

            setPanelBackgroundAndTextColour(null, (TextView) routeOverviewPanel
                    .findViewById(R.id.navigation_route_overview_destination_label), true, false,
                                            currentMapStyle, true);
        }

        // Colour here depends on whether a speed limit, a speed camera or a camera confirmation is
        // showing, not only on the map style.
        setCurrentSpeedPanelBackgroundAndTextsColor();

        setPanelBackgroundAndTextColour(speedLimitPanel, null, false, true, currentMapStyle, false);

        setPanelBackgroundAndTextColour(speedCamPanel, null, false, true, currentMapStyle, false);

        // findViewById is called on searchingForGPSPanel before any null check, so this panel must
        // be non-null at this point.
        setPanelBackgroundAndTextColour(searchingForGPSPanel, (TextView) searchingForGPSPanel
                .findViewById(R.id.navigation_searching_for_gps_text), false, false, currentMapStyle, true);

        // Overrides the colours just set for the GPS panel. The text view is looked up in
        // BaseActivity.currentActivity, so that activity must contain it.
        if (currentMapStyle == 0) {
            if (searchingForGPSPanel != null) {
                searchingForGPSPanel.setBackgroundResource(R.color.speedcam_progress);

                ((TextView) BaseActivity.currentActivity
                        .findViewById(R.id.navigation_searching_for_gps_text))
                        .setTextColor(res
                                              .getColor(R.color.black_white_buttons));
            }

        } else {
            if (searchingForGPSPanel != null) {
                searchingForGPSPanel
                        .setBackgroundResource(R.color.red_panel_night_background);

                ((TextView) BaseActivity.currentActivity
                        .findViewById(R.id.navigation_searching_for_gps_text))
                        .setTextColor(res
                                              .getColor(R.color.red_panel_night_text));
            }
        }
    }

    /**
     * forBottomOrTopPanels picks the navigation_bottom_bar backgrounds; otherwise the white
     * default panel backgrounds are used. onlyText colours just the text, onlyPanel just the
     * panel, and neither colours both. Text colour is the same in both families. Null views are
     * skipped, and styles other than 0 and 2 change nothing.
     */
    private void setPanelBackgroundAndTextColour(ViewGroup panel, TextView textView,
                                                 boolean onlyText, boolean onlyPanel, int currentMapStyle, boolean forBottomOrTopPanels) {

        if (forBottomOrTopPanels) {
            if (currentMapStyle == 0) {
                if (onlyText) {
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.black_white_buttons));
                    }
                } else if (onlyPanel) {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.navigation_bottom_bar_day);
                    }
                } else {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.navigation_bottom_bar_day);
                    }
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.black_white_buttons));
                    }
                }
            } else if (currentMapStyle == 2) {
                if (onlyText) {
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                    }
                } else if (onlyPanel) {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.navigation_bottom_bar_night);
                    }
                } else {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.navigation_bottom_bar_night);
                    }
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                    }
                }
            }
        } else {
            if (currentMapStyle == 0) {
                if (onlyText) {
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.black_white_buttons));
                    }
                } else if (onlyPanel) {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.walkthrough_bottom_bg_color);
                    }
                } else {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.walkthrough_bottom_bg_color);
                    }
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.black_white_buttons));
                    }
                }
            } else if (currentMapStyle == 2) {
                if (onlyText) {
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                    }
                } else if (onlyPanel) {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.white_default_panel_night_background);
                    }
                } else {
                    if (panel != null) {
                        panel.setBackgroundResource(R.color.white_default_panel_night_background);
                    }
                    if (textView != null) {
                        textView.setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                    }
                }
            }
        }
    }

    /**
     * Colours the current speed panel in one of three schemes: plain bottom bar, speed cam
     * confirmation, or the white panel used when a limit or camera is shown.
     */
    public void setCurrentSpeedPanelBackgroundAndTextsColor() {
        if (!PANNING_MODE && !SETTINGS_MODE && !ROUTE_INFO_MODE && !ROADBLOCK_MODE && !REPORT_MAP_BUG_MODE) {
            int currentMapStyle;

            // Map type 1 borrows the style of previousMapType. For example, previousMapType 2
            // gives night colours.
            if (currentMapType == 1) {
                currentMapStyle = previousMapType;
            } else {
                currentMapStyle = currentMapType;
            }
            // && binds tighter than ||, so overview mode always takes the plain bottom-bar
            // colours, even when a limit or camera is showing.
            if (!speedLimitAvailable && !speedCamAvailable && !speedCamConfirmation || OVERVIEW_MODE) {
                if (currentMapStyle == 0) {

                    if (currentSpeedPanel != null) {
                        currentSpeedPanel.setBackgroundResource(R.color.navigation_bottom_bar_day);
                    }

                    if (currentSpeedText != null) {
                        currentSpeedText.setTextColor(res.getColor(R.color.black_white_buttons));
                    }

                    if (currentSpeedTextValue != null) {
                        currentSpeedTextValue
                                .setTextColor(res.getColor(R.color.black_white_buttons));
                    }

                } else if (currentMapStyle == 2) {

                    if (currentSpeedPanel != null) {
                        currentSpeedPanel.setBackgroundResource(R.color.navigation_bottom_bar_night);
                    }

                    if (currentSpeedText != null) {
                        currentSpeedText.setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                    }

                    if (currentSpeedTextValue != null) {
                        currentSpeedTextValue
                                .setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                    }
                }
            } else {
                // Confirmation colours ignore the day or night style.
                if (speedCamConfirmation && !OVERVIEW_MODE) {

                    if (currentSpeedPanel != null) {
                        currentSpeedPanel.setBackgroundResource(R.color.speedcam_background);
                    }

                    if (currentSpeedText != null) {
                        currentSpeedText.setTextColor(res.getColor(R.color.white));
                    }

                    if (currentSpeedTextValue != null) {
                        currentSpeedTextValue.setTextColor(res.getColor(R.color.white));
                    }


                } else {
                    if (currentMapStyle == 0) {
                        if (currentSpeedPanel != null) {
                            currentSpeedPanel.setBackgroundResource(R.color.walkthrough_bottom_bg_color);
                        }

                        if (currentSpeedText != null) {
                            currentSpeedText.setTextColor(res.getColor(R.color.black_white_buttons));
                        }

                        if (currentSpeedTextValue != null) {
                            currentSpeedTextValue
                                    .setTextColor(res.getColor(R.color.black_white_buttons));
                        }

                    } else if (currentMapStyle == 2) {
                        if (currentSpeedPanel != null) {
                            currentSpeedPanel
                                    .setBackgroundResource(R.color.white_default_panel_night_background);
                        }

                        if (currentSpeedText != null) {
                            currentSpeedText.setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                        }

                        if (currentSpeedTextValue != null) {
                            currentSpeedTextValue
                                    .setTextColor(res.getColor(R.color.walkthrough_bottom_bg_color));
                        }
                    }
                }
            }
        }
    }

    /**
     * Places a 3dp full-width shadow either below the top bar or below the first bottom-side panel
     * that applies, checked in this order: rerouting, GPS search, next advice, current advice or
     * free drive street.
     */
    public void showDropShadow(boolean forTopBar) {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) ForeverMapUtils.dipToPix(3, BaseActivity.currentActivity));

        if (!forTopBar) {
            if (reRoutingStarted) {
                params.addRule(RelativeLayout.BELOW, R.id.navigation_rerouting_panel);
            } else {
                if (!gpsIsWorking) {
                    params.addRule(RelativeLayout.BELOW, R.id.navigation_gps_panel);
                } else {
                    if (isNextAdviceVisible) {
                        // measure(0, 0) uses UNSPECIFIED on both axes, so getMeasuredHeight gives
                        // the panel's wrapped height even before a layout pass.
                        topCurrentNavigationPanel.measure(0, 0);

                        int topMargin;

                        // For orientation value 2 on a small or normal screen, the margin is the
                        // panel height alone. Otherwise 60dp is added. For example, a 90px panel
                        // at density 2 gives 90 + 120 = 210px.
                        if (2 == ForeverMapUtils.getBasicScreenOrientation() && ((BaseActivity.currentActivity
                                .getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL || (BaseActivity.currentActivity
                                .getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
                            topMargin = topCurrentNavigationPanel
                                    .getMeasuredHeight();
                        } else {
                            topMargin = topCurrentNavigationPanel
                                    .getMeasuredHeight()
                                    + (int) ForeverMapUtils
                                    .dipToPix(
                                            60,
                                            BaseActivity.currentActivity);
                        }

                        // A top margin rather than a BELOW rule, so the offset counts from the
                        // parent's top edge.
                        params.setMargins(0, topMargin, 0, 0);
                    } else {
                        if (!FREE_DRIVE_MODE) {
                            params.addRule(RelativeLayout.BELOW, R.id.navigation_current_advice_panel);
                        } else {
                            params.addRule(RelativeLayout.BELOW, R.id.free_drive_current_street_panel);
                        }
                    }
                }
            }
        } else {
            params.addRule(RelativeLayout.BELOW, R.id.top_bar);
        }
        topBarDropShadow.setLayoutParams(params);
        topBarDropShadow.setVisibility(View.VISIBLE);
    }

    /**
     * Progress speed cam Confirmation Thread
     */
    private class SpeedCamConfirmationProgressThread extends Thread {
        private boolean notCanceled = true;

        private boolean longConfirmation;

        public SpeedCamConfirmationProgressThread(boolean longConfirmation) {
            this.longConfirmation = longConfirmation;
        }

        /**
         * Every 100 ms, posts one progress step to the UI thread. Long steps are 0.014 and short
         * steps 0.033, so the ring passes 1 after about 72 steps (about 7 s) or 31 steps (about 3
         * s). These match the 7000 and 3000 ms waits in SpeedCamConfirmationThread.
         */
        public void run() {
            while (notCanceled) {
                BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Checked again on the UI thread because cancel may run between posting
                        // and running. Once progress passes 1 the ring stops growing, but the loop
                        // keeps going until cancelled.
                        if (notCanceled
                                && (speedCamProgressBar != null)
                                && (speedCamProgressBar.getProgress() <= 1)) {
                            if (longConfirmation) {
                                speedCamProgressBar.setProgress(
                                        speedCamProgressBar.getProgress() + 0.014f);
                            } else {
                                speedCamProgressBar.setProgress(
                                        speedCamProgressBar.getProgress() + 0.033f);
                            }
                        }
                    }
                });

                synchronized (this) {
                    try {
                        // Nothing notifies this monitor, so this acts as a 100 ms sleep. An
                        // interrupt is printed and the loop continues.
                        wait(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Request this thread to stop
         */
        public void cancel() {
            // The loop ends at its next check. On the UI thread the shown bar is hidden and
            // dropped. The bar is then looked up again in speedCamPanel and reset to 0, so the
            // next confirmation starts from empty.
            notCanceled = false;
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (speedCamProgressBar != null) {
                        speedCamProgressBar.setVisibility(View.GONE);
                        speedCamProgressBar = null;
                    }
                    if (speedCamPanel != null) {
                        speedCamProgressBar = (HoloCircularProgressBar) speedCamPanel
                                .findViewById(R.id.speedcam_progressBar);
                        speedCamProgressBar.setProgress(0f);
                    }
                    logToNaviFile("cancel speed cam progress confirmation");
                }
            });
        }

    }

    /**
     * Speed cam Confirmation Thread
     */
    private class SpeedCamConfirmationThread extends Thread {
        private boolean shouldHideThePanels = true;

        private boolean longConfirmation;

        public SpeedCamConfirmationThread(boolean longConfirmation) {
            this.longConfirmation = longConfirmation;
        }

        /**
         * UI changes are posted first. This thread then waits 7 or 3 seconds and finishes the
         * confirmation from the background thread.
         */
        public void run() {

            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    speedCamAvailable = false;
                    speedCamConfirmation = true;
                    firstSpeedCamAdviceReceived = false;
                    // The speed-exceeded blinking is stopped before the bottom views change, so it
                    // cannot overwrite them.
                    cancelSpeedLimitExceededThred();
                    changeBottomLeftViews();
                    animateSpeedCamConfirmationProgress(longConfirmation);
                    removeBottomPanels();

                    if (!PANNING_MODE && !OVERVIEW_MODE) {
                        fadeInWithoutListener(speedCamConfirmationPanel);
                    }

                }

            });

            synchronized (this) {
                try {
                    if (longConfirmation) {
                        wait(7000);
                    } else {
                        wait(3000);
                    }

                    // Reached only after the full wait. An interrupt skips everything down to the
                    // catch.
                    mayShowMobileSpeedCamConfirmationPanels = false;

                    if (progressConfirmationThread != null
                            && progressConfirmationThread.isAlive()) {
                        progressConfirmationThread.cancel();
                        progressConfirmationThread = null;
                    }

                    // When cancel() was called, the panels stay as they are, but the progress
                    // thread is still stopped above.
                    if (shouldHideThePanels) {
                        changeUIAfterSpeedCamConfirmation();
                    }
                    logToNaviFile("cancel speed cam confirmation thread");

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Request this thread to stop
         */
        public void cancel() {
            // Does not end the wait. It only suppresses changeUIAfterSpeedCamConfirmation when the
            // wait finishes.
            shouldHideThePanels = false;
        }

    }

    /**
     * Keeps the settings volume control in step with the device volume while settings are shown.
     * Orientation value 1 uses the horizontal SeekBar; any other value uses the VerticalSeekBar,
     * each under its own view id.
     */
    class SettingsContentObserver extends ContentObserver {
        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (SETTINGS_MODE && navigationSettings != null) {
                if (ForeverMapUtils.getBasicScreenOrientation() == 1) {
                    SeekBar volumeBar = (SeekBar) navigationSettings
                            .findViewById(R.id.navigation_settings_volume);

                    volumeBar.setProgress(
                            AndroidAudioPlayer.getCurrentDeviceVolume(BaseActivity.currentActivity));
                } else {
                    VerticalSeekBar volumeBar = (VerticalSeekBar) navigationSettings
                            .findViewById(R.id.navigation_settings_volume_vertical);

                    volumeBar.setProgressAndThumb(
                            AndroidAudioPlayer.getCurrentDeviceVolume(BaseActivity.currentActivity));
                }

            }
        }
    }

    /**
     * Alternates the alert sign for 1 s and the speed sign for 2 s, a 3 s cycle. The exit
     * conditions are checked only at the start of a cycle, so after cancel() or a confirmation, up
     * to one more cycle can run. Each UI step checks speedCamConfirmation again so that it does
     * not draw over the confirmation.
     */
    private class SpeedExceededThread extends Thread {
        private boolean speedExceeded;

        public SpeedExceededThread(boolean speedExceeded) {
            this.speedExceeded = speedExceeded;
        }

        public void run() {
            while (speedExceeded && !speedCamConfirmation) {
                BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!speedCamConfirmation) {
                            if (speedLimitText != null) {
                                speedLimitText.setVisibility(View.GONE);
                            }
                            if (speedAlertImage != null) {
                                speedAlertImage
                                        .setImageResource(R.drawable.ic_alert_exclamationmark);
                                speedAlertImage.setVisibility(View.VISIBLE);
                            }
                            if (speedLimitImage != null) {
                                if (isUS) {
                                    speedLimitImage
                                            .setImageResource(R.drawable.background_alert_sign_us);
                                } else {
                                    speedLimitImage
                                            .setImageResource(R.drawable.background_alert_sign);
                                }

                                speedLimitImage
                                        .setBackgroundDrawable(null);

                                Animation fadeOut = new AlphaAnimation(1, 0);
                                fadeOut.setInterpolator(new AccelerateInterpolator());
                                fadeOut.setDuration(800);

                                speedLimitImage.setAnimation(fadeOut);
                                speedLimitImage.clearAnimation();
                            }
                        }
                    }
                });

                // Nothing notifies this monitor, so these waits act as plain sleeps. An interrupt
                // only shortens the current pause.
                synchronized (this) {
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!speedCamConfirmation) {
                            if (speedLimitImage != null) {
                                if (isUS) {
                                    speedLimitImage
                                            .setImageResource(R.drawable.background_speed_sign_us);
                                } else {
                                    speedLimitImage
                                            .setImageResource(R.drawable.background_speed_sign);
                                }

                                Animation fadeIn = new AlphaAnimation(0, 1);
                                fadeIn.setInterpolator(new DecelerateInterpolator());
                                fadeIn.setDuration(800);

                                speedLimitImage.setAnimation(fadeIn);
                                speedLimitImage.clearAnimation();
                            }
                            if (speedAlertImage != null) {
                                speedAlertImage.setVisibility(View.GONE);
                            }
                            if (speedLimitText != null) {
                                speedLimitText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                synchronized (this) {
                    try {
                        wait(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Takes effect at the next loop check, not immediately.
         */
        public void cancel() {
            speedExceeded = false;
        }

    }

}
