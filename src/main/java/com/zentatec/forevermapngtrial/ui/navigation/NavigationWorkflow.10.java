package com.zentatec.forevermapngtrial.ui.navigation;
import android.content.res.Configuration;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.forevermapngtrial.util.StringUtils;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

    /**
     * These mode flags are static, so they are shared by all instances and read by the show and
     * hide methods to suppress panel changes.
     */
    public static boolean PANNING_MODE;
    public static boolean OVERVIEW_MODE;
    public static boolean MAP_BUG_FEEDBACK_MODE;
    public static boolean REPORT_MAP_BUG_MODE;
    public static boolean MAIN_REPORT_MODE;
    public static boolean ROUTE_INFO_MODE;
    public static boolean ROADBLOCK_MODE;
    public static boolean SETTINGS_MODE;
    public static boolean TAPPING_MODE;
    public static boolean MOBILE_SPEEDCAM_REPORT_MODE;
    public static boolean STATIC_SPEEDCAM_REPORT_MODE;
    public static boolean MAP_BUG_SPEED_LIMIT_REPORT;
    public static boolean SPEEDCAM_TYPE_SPEED_REPORT_MODE;
    public static boolean POST_NAVIGATION_SCREEN_VISIBLE;
    // time bar displays the arriving time or the estimated time to destination
    private ViewGroup arrivingTimePanel;
    // panel displayed above the time bar;
    // contains the current road and range to next turn information
    private ViewGroup topCurrentNavigationPanel;
    // panel displayed above the current advice panel;
    // contains the next road and next advice information
    private ViewGroup topNextNavigationPanel;
    // panel displayed below the search panel when there is no position or navigation is being started for the
    // first time
    public ViewGroup noPositionAndNavigationDisclaimer;
    // the top bar
    private ViewGroup topBar;
    // the drop shadow below the top bar
    private ImageView topBarDropShadow;
    // the speed exceeded thread
    private SpeedExceededThread speedExceededThread;
    // the post navigation 'screen'
    private RelativeLayout postNavigationScreen;
    // the RatingBar from the post navigation screen
    private RatingBar navigationRatingBar;
    // the image view placed on the top bar that displays the current speed limit set
    private ImageView speedLimitImage;
    // the TextView which presents the speed limit value
    private TextView speedLimitText;
    // the text view that displays the time to reach the destination
    private TextView arrivingTimeText;
    // the TextView which presents the elapsed time (in the rating screen)
    private TextView elapsedTimeTextValueRatingScreen;
    // the resource id of the background image for the next advice panel
    private int nextAdviceBackgroundDrawableId;
    // the resource id of the background image for the current advice panel
    private int currentAdviceBackgroundDrawableId;
    // the color used for the text of the next advice panel
    private int nextAdviceTextColor;
    // the element which indicates the time left until the destination will be reached
    private ViewGroup estimatedTimePanel;
    // the element which indicates the total distance (in the rating screen)
    private TextView totalDistanceTextValueRatingScreen;
    // the number of route recalculations
    private int routeRecalculations;
    private TextView routeRecalculationsTextValueRatingScreen;
    private ForeverMapApplication mapApp;
    // the map view used for displaying the navigation route
    public SKMapSurfaceView mapView;
    // start timestamp for a navigation
    private long navigationStartTime;
    // end timestamp for a navigation
    private long navigationEndTime;
    // navigation total distance
    private long navigationTotalDistance;
    // positional information recorded during the navigation, keyed by the time of the record
    public LinkedHashMap<Long, String> bugReportNavPositionsRecord;
    // the remaining navigation time
    private int timeToDestination;
    // variable marking that it is displaying the "speed cam" alert, so the arriving time can be disabled
    private boolean speedCamConfirmation;
    /**
     * This is volatile so a finish set from another thread is seen by showNextAdvice.
     */
    private volatile boolean navigationFinished;
    /**
     * This is passed to cancelSettingsMode when the post navigation screen closes settings mode.
     */
    public boolean fromPanning;
    private Location gpsPosition;
    private ApplicationPreferences preferences;
    /**
     * This selects the US speed sign background when the sign is restored.
     */
    private boolean isUS;

    public void showArrivingTime() {
        Calendar currentTime = Calendar.getInstance();
        Calendar arrivingTime = (Calendar) currentTime.clone();

        // timeToDestination is in seconds and leftover seconds are dropped. For example, 5430 s
        // gives hours = 1 and minutes = 30.
        int hours = timeToDestination / 3600;
        int minutes = timeToDestination % 3600 / 60;
        // Minutes are added here for both formats. Hours are added inside each format branch, so
        // they are only applied when arrivingTimeText exists.
        arrivingTime.add(Calendar.MINUTE, minutes);

        // arrivingTimePanel is dereferenced without a check, so it must be set before this is
        // called.
        TextView arrivingTimeAMPM = (TextView) arrivingTimePanel.findViewById(R.id.arriving_time_text_ampm);
        SimpleDateFormat simpleDateFormat;
        if (arrivingTimeText != null) {
            // A true "timeFormat" preference selects the 24-hour clock.
            if (preferences.getBooleanPreference("timeFormat")) {
                // 24 hours format
                simpleDateFormat = new SimpleDateFormat("HH:mm");
                arrivingTime.add(Calendar.HOUR_OF_DAY, hours);
                // clear AM PM text view
                arrivingTimeAMPM.setText("");
                arrivingTimeText.setText(simpleDateFormat.format(arrivingTime.getTime()));
            } else {
                // 12 hours format
                simpleDateFormat = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
                arrivingTime.add(Calendar.HOUR, hours);
                String[] arrivingTimeSplit = simpleDateFormat.format(arrivingTime.getTime()).split(" ");
                arrivingTimeText.setText(arrivingTimeSplit[0]);
                arrivingTimeAMPM.setText(arrivingTimeSplit[1]);
            }
        }

        // check to hide estimated time panel or not
        fadeOutWithoutListener(estimatedTimePanel);
        if (!speedCamConfirmation) {
            fadeInWithoutListener(arrivingTimePanel);
        }
    }

    /**
     * display the obtained navigation advice
     */
    public void showNextAdvice() {
        logToNaviFile("show next advice");
        // Advice is not shown while panning or tapping, once navigation has finished, or before
        // both top panels exist.
        if (!PANNING_MODE && !TAPPING_MODE && topNextNavigationPanel != null && topCurrentNavigationPanel != null && !navigationFinished) {
            // Landscape on small or normal screens places the next advice as a 90dp square on the
            // right. All other cases use a 60dp full-width strip below the current advice.
            if (Configuration.ORIENTATION_LANDSCAPE == ForeverMapUtils.getBasicScreenOrientation() && ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL || (BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
                // Device types below 2 get a 150 ms slide; the others switch visibility at once.
                if (ForeverMapUtils.getDeviceType(BaseActivity.currentActivity) < 2) {
                    LayoutParams paramsNextAdvice = new LayoutParams((int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity), (int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity));
                    paramsNextAdvice.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    topNextNavigationPanel.setLayoutParams(paramsNextAdvice);
                    // The panel is measured before layout so its width is known as the slide start
                    // offset.
                    topNextNavigationPanel.measure(0, 0);

                    // listener for the top next navigation panel
                    final Animation.AnimationListener listenerTopNavigationShow = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // show next navigation panel
                            topNextNavigationPanel.setVisibility(View.VISIBLE);
                            // bring top next panel to front
                            topNextNavigationPanel.bringToFront();
                            // On the first navigation the disclaimer is raised again so the advice
                            // panel does not cover it.
                            if (mapApp.isNavigationFirstTime() && noPositionAndNavigationDisclaimer != null) {
                                noPositionAndNavigationDisclaimer.bringToFront();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // update next panel layout params
                            LayoutParams paramsNextAdvice = new LayoutParams((int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity), (int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity));
                            paramsNextAdvice.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            topNextNavigationPanel.setLayoutParams(paramsNextAdvice);
                            topNextNavigationPanel.clearAnimation();
                            // check if panning mode is started
                            if (!PANNING_MODE) {
                                showDropShadow(false);
                            }
                            setDebugOverlayPosition(R.id.navigation_current_advice_panel);
                        }
                    };

                    // This slides in from one panel width to the right of its final place.
                    BaseActivity.slideAnimation(topNextNavigationPanel, topNextNavigationPanel.getMeasuredWidth(), 0, 0, 0, 150, listenerTopNavigationShow);
                } else {
                    LayoutParams params = new LayoutParams((int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity), (int) ForeverMapUtils.dipToPix(90, BaseActivity.currentActivity));
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    topNextNavigationPanel.setLayoutParams(params);
                    topNextNavigationPanel.bringToFront();
                    topNextNavigationPanel.setVisibility(View.VISIBLE);
                    showDropShadow(false);
                    setDebugOverlayPosition(R.id.navigation_next_advice_panel);
                }
            } else {
                if (ForeverMapUtils.getDeviceType(BaseActivity.currentActivity) < 2) {
                    // The current panel is measured before the next panel is placed below it.
                    topCurrentNavigationPanel.measure(0, 0);

                    LayoutParams paramsNextAdvice = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) ForeverMapUtils.dipToPix(60, BaseActivity.currentActivity));
                    paramsNextAdvice.addRule(RelativeLayout.BELOW, R.id.navigation_current_advice_panel);
                    topNextNavigationPanel.setLayoutParams(paramsNextAdvice);
                    topNextNavigationPanel.measure(0, 0);

                    // listener for the top next navigation panel
                    final Animation.AnimationListener listenerTopNavigationShow = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // show next navigation panel
                            topNextNavigationPanel.setVisibility(View.VISIBLE);
                            // bring top current panel to front
                            topCurrentNavigationPanel.bringToFront();
                            if (mapApp.isNavigationFirstTime() && noPositionAndNavigationDisclaimer != null) {
                                noPositionAndNavigationDisclaimer.bringToFront();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // update next panel layout params
                            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) ForeverMapUtils
                                    .dipToPix(60, BaseActivity.currentActivity));
                            params.addRule(RelativeLayout.BELOW, R.id.navigation_current_advice_panel);
                            topNextNavigationPanel.setLayoutParams(params);
                            topNextNavigationPanel.clearAnimation();
                            // check if panning mode is started
                            if (!PANNING_MODE) {
                                showDropShadow(false);
                            }
                            setDebugOverlayPosition(R.id.navigation_next_advice_panel);
                        }
                    };

                    // This slides down from one panel height above its final place.
                    BaseActivity.slideAnimation(topNextNavigationPanel, 0, 0, -topNextNavigationPanel.getMeasuredHeight(), 0,
                            150, listenerTopNavigationShow);
                } else {
                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) ForeverMapUtils
                            .dipToPix(60, BaseActivity.currentActivity));
                    params.addRule(RelativeLayout.BELOW, R.id.navigation_current_advice_panel);
                    topNextNavigationPanel.setLayoutParams(params);
                    topNextNavigationPanel.setVisibility(View.VISIBLE);
                    showDropShadow(false);
                    setDebugOverlayPosition(R.id.navigation_next_advice_panel);

                }
            }
            // The top panels take the next advice style once the next advice is shown.
            setTopPanelsStyle(nextAdviceBackgroundDrawableId, nextAdviceTextColor, false);
            setNextAdviceOverlayVisibility();
        }
    }

    public void setNextAdviceOverlayVisibility() {
        // The overlay is shown only when current and next advice share a background drawable.
        // topNextNavigationPanel must be non-null here.
        if (currentAdviceBackgroundDrawableId == nextAdviceBackgroundDrawableId) {
            topNextNavigationPanel.findViewById(R.id.navigation_next_advice_overlay_background).setVisibility(View.VISIBLE);
        } else {
            topNextNavigationPanel.findViewById(R.id.navigation_next_advice_overlay_background).setVisibility(View.GONE);
        }

    }

    /**
     * hide the next advice
     */
    public void hideNextAdvice() {
        // This mirrors showNextAdvice. In the animated branches the panel becomes GONE only when
        // the slide ends, so it stays visible while moving.
        if (topNextNavigationPanel != null && topCurrentNavigationPanel != null) {
            if (Configuration.ORIENTATION_LANDSCAPE == ForeverMapUtils.getBasicScreenOrientation() && ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL || (BaseActivity.currentActivity
                    .getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
                if (ForeverMapUtils.getDeviceType(BaseActivity.currentActivity) < 2) {
                    topNextNavigationPanel.measure(0, 0);
                    // listener for the top next navigation panel
                    final Animation.AnimationListener listenerTopNavigationShow = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            showDropShadow(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // hide next navigation panel
                            topNextNavigationPanel.setVisibility(View.GONE);
                            topNextNavigationPanel.clearAnimation();
                            setDebugOverlayPosition(R.id.navigation_current_advice_panel);
                        }
                    };

                    // This slides out to the right by the panel's own width.
                    BaseActivity.slideAnimation(topNextNavigationPanel, 0, topNextNavigationPanel.getMeasuredWidth(), 0, 0,
                            150, listenerTopNavigationShow);
                } else {
                    topNextNavigationPanel.setVisibility(View.GONE);
                    showDropShadow(false);
                    setDebugOverlayPosition(R.id.navigation_next_advice_panel);
                }
            } else {
                if (ForeverMapUtils.getDeviceType(BaseActivity.currentActivity) < 2) {
                    topNextNavigationPanel.measure(0, 0);
                    topCurrentNavigationPanel.measure(0, 0);
                    // listener for the top next navigation panel
                    final Animation.AnimationListener listenerHideNextAdvice = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            showDropShadow(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // hide next navigation panel
                            topNextNavigationPanel.setVisibility(View.GONE);
                            topNextNavigationPanel.clearAnimation();
                            setDebugOverlayPosition(R.id.navigation_current_advice_panel);
                        }
                    };

                    // This slides up out of view by the panel's own height.
                    BaseActivity.slideAnimation(topNextNavigationPanel, 0, 0, 0, -topNextNavigationPanel.getMeasuredHeight(),
                            150, listenerHideNextAdvice);
                } else {
                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) ForeverMapUtils
                            .dipToPix(60, BaseActivity.currentActivity));
                    params.addRule(RelativeLayout.BELOW, R.id.navigation_current_advice_panel);
                    topNextNavigationPanel.setLayoutParams(params);
                    topNextNavigationPanel.setVisibility(View.GONE);
                    showDropShadow(false);
                    setDebugOverlayPosition(R.id.navigation_current_advice_panel);
                }
            }
        }
    }

    /**
     * make the view fade in with a listener specified
     *
     * @param listener  , listener for the animation
     * @param viewGroup
     */
    private void fadeInWithListener(final Animation.AnimationListener listener, ViewGroup viewGroup) {
        // The fade runs alpha 0 to 1 over 150 ms, easing out.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(150L);
        fadeIn.setAnimationListener(listener);
        viewGroup.setAnimation(fadeIn);
    }

    /**
     * make the view fade in
     *
     * @param viewGroup
     */
    private void fadeInWithoutListener(ViewGroup viewGroup) {
        // This acts only on a GONE view, so repeat calls on a visible view do nothing.
        if (viewGroup != null && viewGroup.getVisibility() == View.GONE) {
            if (ForeverMapUtils.getDeviceType(BaseActivity.currentActivity) < 2) {
                fadeInWithListener(null, viewGroup);
                viewGroup.setVisibility(View.VISIBLE);
                viewGroup.clearAnimation();
            } else {
                viewGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * make the view fade out with a listener specified
     *
     * @param listener  , listener for the animation
     * @param viewGroup
     */
    private void fadeOutWithListener(final Animation.AnimationListener listener, ViewGroup viewGroup) {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(150L);
        fadeOut.setAnimationListener(listener);
        viewGroup.setAnimation(fadeOut);
    }

    /**
     * make the view fade out
     *
     * @param viewGroup
     */
    private void fadeOutWithoutListener(ViewGroup viewGroup) {
        // This acts only on a VISIBLE view, so repeat calls on a hidden view do nothing.
        if (viewGroup != null && viewGroup.getVisibility() == View.VISIBLE) {
            if (ForeverMapUtils.getDeviceType(BaseActivity.currentActivity) < 2) {
                fadeOutWithListener(null, viewGroup);
                viewGroup.setVisibility(View.GONE);
                viewGroup.clearAnimation();
            } else {
                viewGroup.setVisibility(View.GONE);
            }
        }
    }

    public void setMapView(SKMapSurfaceView mapView) {
        this.mapView = mapView;
    }

    /**
     * Alter the visibility of the navigate icon
     *
     * @param visibility - the new visibility state
     */
    private void setNavigateIconVisibility(int visibility) {
        // fall back to the activity's view if the top bar lookup fails

        try {
            // Any exception here, including topBar being null, falls through to the activity-wide
            // lookup. That lookup is not guarded.
            topBar.findViewById(R.id.navigate_icon)
                    .setVisibility(visibility);
        } catch (Exception e) {
            BaseActivity.currentActivity.findViewById(R.id.navigate_icon).setVisibility(visibility);

        }
    }

    /**
     * method used to update the map that stores the navigation positions recorded during the last minute
     */
    private void updateBugReportNavPositionsMap(String[] adviceList) {
        // Entries are put with the current time as key, so the LinkedHashMap's insertion order is
        // also time order. The scan can therefore stop at the first entry no older than 60 s. For
        // example, at 100000 ms with keys 30000, 39000 and 45000, the first two (ages 70000 and
        // 61000) are dropped and 45000 (age 55000) is kept.
        long currentTime = System.currentTimeMillis();
        ArrayList<Long> keysToRem = new ArrayList<>();
        Iterator<Long> keyIterator = bugReportNavPositionsRecord.keySet()
                .iterator();
        while (keyIterator.hasNext()) {
            long key = keyIterator.next();
            // An entry exactly 60000 ms old is still kept; only strictly older ones are removed.
            if (currentTime - key <= 60000) {
                break;
            }
            keysToRem.add(key);
        }
        // Keys are removed in a second pass because removing from the map while its key-set
        // iterator is open would throw ConcurrentModificationException.
        keyIterator = keysToRem.iterator();
        while (keyIterator.hasNext()) {
            long key = keyIterator.next();
            bugReportNavPositionsRecord.remove(key);
        }
        StringBuilder bugReportNavPositions = new StringBuilder();
        int noReroutesId;
        // This field is 1 if the route was recalculated at least once, else 0; the exact count
        // follows it.
        if (routeRecalculations > 0) {
            noReroutesId = 1;
        } else {
            noReroutesId = 0;
        }
        float accuracy;
        // With no GPS fix the accuracy is written as 0.
        if (gpsPosition != null) {
            accuracy = gpsPosition.getAccuracy();
        } else {
            accuracy = 0;
        }
        // Without a last user position the record begins with a comma followed by the advices.
        // Otherwise it reads "lon,lat,accuracy,rerouted,recalculations,advice...", e.g.
        // "13.4,52.5,8.0,1,3,adv1,adv2".
        if (BaseActivity.lastUserPosition != null) {
            bugReportNavPositions.append(BaseActivity.lastUserPosition.getLongitude()).append(",")
                    .append(BaseActivity.lastUserPosition.getLatitude()).append(",").append(accuracy)
                    .append(",").append(noReroutesId).append(",").append(routeRecalculations);
        }

        for (String s : adviceList) {
            // Underscores inside each advice become '+'; the advices themselves are joined by
            // commas.
            String advice = s.replace("_", "+");
            bugReportNavPositions.append(",").append(advice);
        }
        // The key comes from a second clock read, so it can be a few milliseconds later than
        // currentTime. Two records in the same millisecond share a key, and the later one replaces
        // the earlier value.
        bugReportNavPositionsRecord.put(System.currentTimeMillis(), bugReportNavPositions.toString());
    }

    /**
     * method for changing the speed limit image when exceeding the speed limit
     */
    public void changeSpeedSigns(boolean speedExceeded) {
        if (speedExceeded) {
            // A new blinking thread starts only if none is running, so repeated "exceeded" calls
            // do not stack threads.
            if (speedExceededThread == null || !speedExceededThread.isAlive()) {
                speedExceededThread = new SpeedExceededThread(true);
                speedExceededThread.start();
            }
        } else if (speedExceededThread != null) {
            if (speedLimitImage != null) {
                // The US and non-US sign backgrounds differ, so the restored image must follow
                // isUS.
                if (isUS) {
                    speedLimitImage.setImageResource(R.drawable.background_speed_sign_us);
                } else {
                    speedLimitImage.setImageResource(R.drawable.background_speed_sign);
                }
            }

            if (speedLimitText != null) {
                speedLimitText.setVisibility(View.VISIBLE);
            }
            speedExceededThread.cancel();
            speedExceededThread = null;
        }
    }

    /**
     * method for starting the post navigation screen
     */
    public void startPostNavigationScreen() {

        // The flag is set even if the screen view does not exist.
        POST_NAVIGATION_SCREEN_VISIBLE = true;
        if (postNavigationScreen != null) {
            // make it visible
            postNavigationScreen.setVisibility(View.VISIBLE);
            // Other modes are cancelled only outside route info and roadblock modes. In those two
            // modes only the top bar is raised.
            if (!ROUTE_INFO_MODE && !ROADBLOCK_MODE) {
                // check if we need to disable any modes
                if (OVERVIEW_MODE) {
                    cancelOverviewMode();
                } else if (PANNING_MODE) {
                    cancelPanningMode();
                }

                if (MAP_BUG_FEEDBACK_MODE) {
                    cancelMapBugFeedbackMode();
                }

                if (MAP_BUG_SPEED_LIMIT_REPORT) {
                    cancelMapBugSpeedLimitReportMode();
                }

                if (SPEEDCAM_TYPE_SPEED_REPORT_MODE) {
                    cancelSpeedcamTypeSpeedReportMode();
                }

                if (MOBILE_SPEEDCAM_REPORT_MODE) {
                    cancelReportSpeedcamMode(false);
                }

                if (STATIC_SPEEDCAM_REPORT_MODE) {
                    cancelReportSpeedcamMode(true);
                }

                if (REPORT_MAP_BUG_MODE) {
                    cancelReportMapBugMode();
                }

                if (MAIN_REPORT_MODE) {
                    cancelMainReportMode();
                }

                if (SETTINGS_MODE) {
                    // Whether settings were opened from panning decides how settings mode is
                    // closed.
                    if (fromPanning) {
                        cancelSettingsMode(true);
                    } else {
                        cancelSettingsMode(false);

                    }
                }

                if (TAPPING_MODE) {
                    cancelTappingMode();
                }

                // The screen is raised only after the modes are cancelled, so it ends on top.
                postNavigationScreen.bringToFront();
                topBarDropShadow.setVisibility(View.GONE);
            } else {
                topBar.bringToFront();
            }
        }

        // update the elapsed time
        if (elapsedTimeTextValueRatingScreen != null) {
            long elapsedTime = navigationEndTime - navigationStartTime;
            // A zero or negative elapsed time leaves the previous text unchanged.
            if (elapsedTime > 0) {
                // format elapsed time string and update into element
                elapsedTimeTextValueRatingScreen.setText(StringUtils.getElapsedTimeHMinSString(BaseActivity.currentActivity, elapsedTime));
            }
        }

        if (routeRecalculationsTextValueRatingScreen != null) {
            // update route recalculations into element
            routeRecalculationsTextValueRatingScreen.setText(Integer.toString(routeRecalculations));
        }

        if (totalDistanceTextValueRatingScreen != null) {
            // A zero distance hides both the label and the value. This relies on
            // postNavigationScreen being set.
            if (navigationTotalDistance > 0) {
                // format/divide and update into element
                String totalDistance = ComputingDistance.convertAndformatDistance(navigationTotalDistance, BaseActivity.currentActivity);
                totalDistanceTextValueRatingScreen.setText(totalDistance);
            } else {
                // need to hide total distance info
                postNavigationScreen.findViewById(R.id.total_distance_text_rating_screen).setVisibility(View.GONE);
                totalDistanceTextValueRatingScreen.setVisibility(View.GONE);
            }
        }

        // make rating bar visible and ask user for rating only if the application is online and has an internet connection
        if (navigationRatingBar == null) {
            navigationRatingBar = (RatingBar) BaseActivity.currentActivity.findViewById(R.id.navigation_rating_bar);
        }

        // Rating is offered only when the app is in online status and an internet connection is
        // available.
        if ((NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity)) && NetworkUtils.isInternetAvailable(BaseActivity.currentActivity)) {
            if (navigationRatingBar != null) {
                navigationRatingBar.setVisibility(View.VISIBLE);
                BaseActivity.currentActivity.findViewById(R.id.please_rate_message).setVisibility(View.VISIBLE);
            }
        } else {
            // hide rating bar and related elements
            if (navigationRatingBar != null) {
                navigationRatingBar.setVisibility(View.GONE);
                BaseActivity.currentActivity.findViewById(R.id.please_rate_message).setVisibility(View.GONE);
            }
        }

    }
}
