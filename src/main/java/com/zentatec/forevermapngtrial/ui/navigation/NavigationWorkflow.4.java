package com.zentatec.forevermapngtrial.ui.navigation;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.PreferencesDebugActivity;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.navigation.SKNavigationSettings;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import com.zentatec.ngx.routing.SKRouteInfo;
import com.zentatec.ngx.search.SKAddress;

import java.io.File;

/**
 * Class containing the navigation workflow
 */
@SuppressWarnings("deprecation")
public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

    /**
     * These flags are static, so every instance and every caller share one workflow state.
     */
    public static boolean AVOID_FERRIES_SETTINGS;
    public static boolean DRIVE_MODE_REQUESTED;
    public static boolean FERRIES_SCREEN;
    public static boolean FREE_DRIVE_MODE;
    public static boolean PRE_NAVIGATION_MODE;
    public static boolean ROAMING_SCREEN;
    public static boolean WAITING_FOR_GPS_MODE;

    /**
     * id of the route selected by the user
     */
    public static byte CLICKED_ROUTE_ID = 0;

    private TextView routeOverviewText;

    /**
     * view that shows the waiting for gps indicator or the navigation disclaimer
     */
    public ViewGroup noPositionAndNavigationDisclaimer;
    /**
     * view that shows the avoid ferries disclaimer
     */
    public ViewGroup avoidFerriesDisclaimer;
    /**
     * view that shows the roaming screen
     */
    public ViewGroup roamingDisclaimer;

    /**
     * destination place for navigation
     */
    public Place naviDestinationPlace;

    // UI elements
    private ViewGroup topBar;
    private ViewGroup menuOptions;
    private ViewGroup alternateRoutesCountdownBar;
    private CountDownTimer countDownTimer;
    private CountDownTimer countDownTimerForRoamingScreen;
    private CountDownTimer countDownTimerForAvoidFerriesScreen;
    private Resources res;
    private SKNavigationSettings naviSettings;
    private RelativeLayout loadingIndicator;
    // to signal that the navigation routes are all calculated
    private boolean allRoutesCalculated;
    private ApplicationPreferences preferences;

    /**
     * Sets navigation or free drive type based on the navigation type preference i.e simulation, real gps or file
     */

    public void setNavigationOrFreeDriveType() {

        final String navigationType = preferences.getStringPreference("navigationType");
        // Only the exact strings "Real" and "Simulation" are recognized; any other value takes the
        // file branch. A null preference throws here.
        final boolean simulationSelected = navigationType.equals("Simulation");
        final boolean realSelected = navigationType.equals("Real");
        if (realSelected) {
            // Real GPS and free-drive simulation both use type 0; route simulation uses 2 and the
            // file branch uses 1.
            naviSettings.setNavigationType(0);
            // Positions are recorded only in the Real branch. This folder path ends in "/", unlike
            // the one listed below.
            if (preferences.getBooleanPreference("recordNavigationPosition")) {
                naviSettings.setRecordNaviPositions(true);
                naviSettings.setPositionDebugFolderPath(Environment.getExternalStorageDirectory() +
                        "/ForeverMapTrial/NavigationLogs/");
            }
        } else if (simulationSelected) {
            if (FREE_DRIVE_MODE) {
                naviSettings.setNavigationType(0);
            } else {
                naviSettings.setNavigationType(2);
            }
        } else {
            naviSettings.setNavigationType(1);
            String positionDebugFilePath =
                    Environment.getExternalStorageDirectory() + "/ForeverMapTrial/NavigationLogs";
            File positionDebugFile = new File(positionDebugFilePath);
            // File.list returns null when the folder is missing or cannot be read; the null check
            // below covers that.
            String[] positionDebugFileNames = positionDebugFile.list();
            // check if the user has provided the navigation file path in the debug preferences and use the
            // file at that path
            if (PreferencesDebugActivity.navigationLogfilePath != null &&
                    !PreferencesDebugActivity.navigationLogfilePath.equals("")) {
                naviSettings.setFileNavigationPath(PreferencesDebugActivity.navigationLogfilePath);
            } else if (positionDebugFileNames != null && positionDebugFileNames.length > 0) {
                naviSettings.setFileNavigationPath(positionDebugFilePath + "/" +
                        positionDebugFileNames[positionDebugFileNames.length - 1]);
            }
        }
    }

    /**
     * Sets the text fields in the route overview for navigation
     */

    public void setTextFieldsForOverview() {
        if (routeOverviewText != null) {

            // naviDestinationPlace must be set before this is called; only a missing overview text
            // view makes the method a no-op.
            SKAddress address = naviDestinationPlace.getAddress();
            String streetText = null, cityText = null;
            if (address != null) {
                //add street and house number
                if (address.getStreet() != null) {
                    if (address.getNumber() != null) {
                        streetText = address.getStreet() + " " + address.getNumber();
                    } else {
                        streetText = address.getStreet();
                    }
                } else {
                    streetText = "";
                }

                //add city and state first, then country name
                String city = address.getCity() == null ? "" : address.getCity() + ", ";
                String state = address.getState() == null ? "" : address.getState() + ", ";
                String countryName = address.getCountryName() == null ? "" : address.getCountryName();
                cityText = city + state + countryName;
            } else {
                // Fallback for places without a structured address: two lines become street and
                // city, one line becomes the street only, and any other count leaves both unset.
                String[] parts = naviDestinationPlace.getFormattedAddress().split("\n");
                if (parts.length == 2) {
                    streetText = parts[0];
                    cityText = parts[1];
                } else if (parts.length == 1) {
                    streetText = parts[0];
                }
            }
            //set the text for overview, but avoid naming duplications
            if ((streetText + cityText).contains(naviDestinationPlace.getDisplayedName())) {
                routeOverviewText.setText(streetText + " " + cityText);
            } else {
                routeOverviewText.setText(naviDestinationPlace.getDisplayedName() + " " + streetText + " " + cityText);
            }
        }
    }

    /**
     * Sets the specified speed limits for the actual navigation
     */
    public void setSpeedLimits() {
        double speedLimitCity, speedLimitOutside;
        String[] overspeedSettingsValues = res.getStringArray(R.array.overspeed_warning_buffer_values);
        // The preference is an index into overspeed_warning_buffer_values. Indexes 0 and 1 map to
        // the fixed thresholds 500 and 0. Any higher index must name an integer string in that
        // array, which is then converted to meters per second. An index past the end of the array
        // throws.
        if (preferences.getIntPreference("inTown") == 0) {
            speedLimitCity = 500;
        } else if (preferences.getIntPreference("inTown") == 1) {
            speedLimitCity = 0;
        } else {
            speedLimitCity = (ComputingDistance.convertSpeedToMetersPerSecond(Integer.parseInt(
                    overspeedSettingsValues[preferences.getIntPreference("inTown")])));
        }
        naviSettings.setSpeedWarningThresholdInCity(speedLimitCity);
        // Same mapping as the in-town threshold, read from the same array.
        if (preferences.getIntPreference("outOfTown") == 0) {
            speedLimitOutside = 500;
        } else if (preferences.getIntPreference("outOfTown") == 1) {
            speedLimitOutside = 0;
        } else {
            speedLimitOutside = (ComputingDistance.convertSpeedToMetersPerSecond(Integer.parseInt(
                    overspeedSettingsValues[preferences.getIntPreference("outOfTown")])));
        }

        naviSettings.setSpeedWarningThresholdOutsideCity(speedLimitOutside);
    }

    /**
     * Starts the navigation/fdm while the user position is not yet known, showing the waiting for gps screen
     *
     * @param destinationPlace - the destination for navigation, null for fdm
     */
    public void startNaviOrFreeDriveWithoutUserPosition(Place destinationPlace) {
        // Must be set before initNoPositionAndNavigationDisclaimer, which reads this flag to
        // choose the waiting-for-GPS look over the disclaimer text.
        WAITING_FOR_GPS_MODE = true;
        naviDestinationPlace = destinationPlace;
        if (destinationPlace != null) {
            Logging.writeLog("NavigationWorkflow", "startNaviWithoutUserPosition",
                    0);
        } else {
            Logging.writeLog("NavigationWorkflow", "startFreeDriveWithoutUserPosition",
                    0);
        }
        BaseActivity.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initNoPositionAndNavigationDisclaimer();
    }

    /**
     * method that initiates the disclaimer shown before navigation/free drive start
     */
    private void initNoPositionAndNavigationDisclaimer() {
        // Inflated without a parent, so the MATCH_PARENT params are supplied when the view is
        // added to layout_root. Every call inflates and adds a new view.
        noPositionAndNavigationDisclaimer =
                (ViewGroup) BaseActivity.currentActivity.getLayoutInflater().inflate(R.layout.disclaimer_screen_first_start_activity,
                        null, false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout layoutRoot =
                (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.layout_root);
        layoutRoot.addView(noPositionAndNavigationDisclaimer, lp);
        String disclaimerTitle = null;
        // WAITING_FOR_GPS_MODE takes precedence; only without it does FREE_DRIVE_MODE pick between
        // the navigation and free-drive disclaimer texts.
        if (WAITING_FOR_GPS_MODE) {
            disclaimerTitle = res.getString(R.string.waiting_for_gps);
            noPositionAndNavigationDisclaimer.findViewById(R.id.disclaimer_image).setVisibility(View.VISIBLE);
            noPositionAndNavigationDisclaimer.setBackgroundColor(res.getColor(R.color.black));
            noPositionAndNavigationDisclaimer.findViewById(R.id.disclaimer_text).setVisibility(View.GONE);
            ((Button) noPositionAndNavigationDisclaimer.findViewById(R.id.ok_button)).setText(R.string.cancel_label);
        } else {
            noPositionAndNavigationDisclaimer.setBackgroundColor(res.getColor(R.color.navigation_disclaimer_background));
            if (!FREE_DRIVE_MODE) {
                disclaimerTitle = res.getString(R.string.navigation_disclaimer_title);
                ((TextView) noPositionAndNavigationDisclaimer.findViewById(R.id.disclaimer_text))
                        .setText(res.getString(R.string.navigation_disclaimer_message));

            } else {
                disclaimerTitle = res.getString(R.string.free_drive_disclaimer_title);
                ((TextView) noPositionAndNavigationDisclaimer.findViewById(R.id.disclaimer_text))
                        .setText(res.getString(R.string.free_drive_disclaimer_message));
            }
            ((TextView)
                    noPositionAndNavigationDisclaimer.findViewById(R.id.disclaimer_text)).setTextColor(
                    res.getColor(R.color.white));
        }

        ((TextView) noPositionAndNavigationDisclaimer.findViewById(R.id.disclaimer_title))
                .setText(disclaimerTitle);
        ((TextView) noPositionAndNavigationDisclaimer.findViewById(R.id.disclaimer_title))
                .setTextColor(res.getColor(R.color.white));
        noPositionAndNavigationDisclaimer.setVisibility(View.VISIBLE);
        // Brought to front so it covers the map and any views added to layout_root earlier.
        noPositionAndNavigationDisclaimer.bringToFront();
    }

    /**
     * inits the roaming screen
     *
     * @param countries - string containing the countries to go through
     */
    private void initRoamingScreen(String countries) {
        // Reuses the update screen layout. The fields below are hidden or retitled, and
        // wikitravel_text carries the countries string.
        roamingDisclaimer =
                (ViewGroup) BaseActivity.currentActivity.getLayoutInflater().inflate(R.layout.update_screen_activity,
                        null, false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout layoutRoot =
                (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.layout_root);
        layoutRoot.addView(roamingDisclaimer, lp);

        // hide what is not needed for the roaming screen

        roamingDisclaimer.findViewById(R.id.update_top_bar_layout).setVisibility(View.GONE);
        roamingDisclaimer.findViewById(R.id.update_scrollview).setVisibility(View.VISIBLE);
        roamingDisclaimer.findViewById(R.id.update_screen_main_layout).setVisibility(View.VISIBLE);
        ((TextView) roamingDisclaimer.findViewById(R.id.update_screen_title_textview))
                .setText(R.string.roaming_screen_title);
        roamingDisclaimer.findViewById(R.id.new_maps_title).setVisibility(View.INVISIBLE);
        ((TextView) roamingDisclaimer.findViewById(R.id.new_maps_text))
                .setText(R.string.roaming_screen_attention_label);
        roamingDisclaimer.findViewById(R.id.wikitravel_title).setVisibility(View.GONE);
        roamingDisclaimer.findViewById(R.id.ui_update_text).setVisibility(View.GONE);
        roamingDisclaimer.findViewById(R.id.ui_update_title).setVisibility(View.GONE);
        roamingDisclaimer.findViewById(R.id.stars_image).setVisibility(View.GONE);
        ((Button) roamingDisclaimer.findViewById(R.id.left_button)).setText(R.string.button_close_screen);
        ((Button) roamingDisclaimer.findViewById(R.id.right_button)).setText(R.string.downloads_upgrages_label);
        ((TextView) roamingDisclaimer.findViewById(R.id.wikitravel_text)).setText(countries);
        ((TextView) roamingDisclaimer.findViewById(R.id.update_rating_text))
                .setText(R.string.roaming_screen_attention_description);
        roamingDisclaimer.setVisibility(View.VISIBLE);
        roamingDisclaimer.bringToFront();
        // The screen closes itself after 7 seconds unless it is cancelled first.
        startCounterForRoamingScreen();
    }

    /**
     * Starts a 7 second countdown for automatic cancellation of roaming screen
     */
    public void startCounterForRoamingScreen() {
        // Ticks are ignored; only onFinish matters, 7000 ms after start.
        countDownTimerForRoamingScreen = new CountDownTimer(7000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // Clearing the field before cancelRoaming makes stopCounterForRoamingScreen skip
                // its body. A timeout therefore hides the screen and starts drive mode but never
                // runs updateUIAfterStoppingCounter; only a manual cancel resets the countdown
                // bar.
                countDownTimerForRoamingScreen = null;
                cancelRoaming(true);
            }
        }.start();
    }

    /**
     * stops the counter for the roaming screen
     */
    public void stopCounterForRoamingScreen() {
        if (countDownTimerForRoamingScreen != null) {
            countDownTimerForRoamingScreen.cancel();
            countDownTimerForRoamingScreen = null;
            // Reached only while the timer is still running, which is the case for a user cancel
            // but not for the timer's own finish.
            updateUIAfterStoppingCounter();
        }
    }

    /**
     * update the ui after stopping the counter
     */
    private void updateUIAfterStoppingCounter() {
        // Runs only in pre-navigation mode, where alternateRoutesCountdownBar and loadingIndicator
        // must already exist. The work is posted to the UI thread because the caller may not be on
        // it.
        if (PRE_NAVIGATION_MODE) {
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) alternateRoutesCountdownBar.findViewById(R.id.description))
                            .setText(BaseActivity.currentActivity.getResources().getString(R.string
                                    .start_navigation_label));
                    alternateRoutesCountdownBar.findViewById(R.id.time_measurement).setVisibility(View.GONE);
                    alternateRoutesCountdownBar.findViewById(R.id.remaining_time).setVisibility(View.GONE);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                            .WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Once the countdown text is gone, the loading indicator moves to the
                    // bottom-right corner.
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    loadingIndicator.setLayoutParams(lp);
                }
            });
        }
    }

    /**
     * method that hides the roaming screen
     *
     * @param isGoOnline - set to <b>true</b> to start the drive mode after hiding the roaming screen
     */
    public void cancelRoaming(boolean isGoOnline) {
        ROAMING_SCREEN = false;
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one. ROAMING_SCREEN is cleared at once, while the view stays visible for
        // another 1000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (roamingDisclaimer != null) {
                    roamingDisclaimer.setVisibility(View.GONE);
                }
            }
        }, 1000);
        stopCounterForRoamingScreen();
        // A timeout passes true, so drive mode starts even when the screen is not answered.
        if (isGoOnline) {
            startDriveMode();
        }
    }

    /**
     * method that initiates the avoid ferries disclaimer screen
     */
    private void initAvoidFerriesScreen() {
        // Set here as well as in showAvoidFerriesScreen, so the flag is true while the screen is
        // up; cancelAvoidFerriesScreen clears it.
        FERRIES_SCREEN = true;
        avoidFerriesDisclaimer =
                (ViewGroup) BaseActivity.currentActivity.getLayoutInflater().inflate(R.layout.update_screen_activity,
                        null, false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout layoutRoot =
                (RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.layout_root);
        layoutRoot.addView(avoidFerriesDisclaimer, lp);
        // hide what is not needed for the ferries screen
        avoidFerriesDisclaimer.findViewById(R.id.update_top_bar_layout).setVisibility(View.GONE);
        avoidFerriesDisclaimer.findViewById(R.id.update_scrollview).setVisibility(View.VISIBLE);
        avoidFerriesDisclaimer.findViewById(R.id.update_screen_main_layout).setVisibility(View.VISIBLE);
        ((TextView) avoidFerriesDisclaimer.findViewById(R.id.update_screen_title_textview))
                .setText(R.string.avoid_ferries_title);
        avoidFerriesDisclaimer.findViewById(R.id.new_maps_title).setVisibility(View.INVISIBLE);
        avoidFerriesDisclaimer.findViewById(R.id.new_maps_text).setVisibility(View.GONE);
        avoidFerriesDisclaimer.findViewById(R.id.wikitravel_title).setVisibility(View.GONE);
        avoidFerriesDisclaimer.findViewById(R.id.ui_update_text).setVisibility(View.GONE);
        avoidFerriesDisclaimer.findViewById(R.id.ui_update_title).setVisibility(View.GONE);
        avoidFerriesDisclaimer.findViewById(R.id.stars_image).setVisibility(View.GONE);
        avoidFerriesDisclaimer.findViewById(R.id.update_rating_text).setVisibility(View.GONE);
        ((Button) avoidFerriesDisclaimer.findViewById(R.id.left_button)).setText(R.string.button_close_screen);
        ((Button) avoidFerriesDisclaimer.findViewById(R.id.right_button)).setText(R.string.menu_bar_item_settings);
        ((TextView) avoidFerriesDisclaimer.findViewById(R.id.wikitravel_text))
                .setText(R.string.avoid_ferries_message);
        avoidFerriesDisclaimer.setVisibility(View.VISIBLE);
        avoidFerriesDisclaimer.bringToFront();
        startCounterForAvoidFerriesScreen();
    }

    /**
     * Starts a 7 second countdown for automatic cancellation of ferries screen
     */
    private void startCounterForAvoidFerriesScreen() {
        countDownTimerForAvoidFerriesScreen = new CountDownTimer(7000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // Nulled first so the stop call made from cancelAvoidFerriesScreen does not cancel
                // a timer that has already finished.
                countDownTimerForAvoidFerriesScreen = null;
                cancelAvoidFerriesScreen();
            }
        }.start();
    }

    /**
     * method that resumes navigation after showing the avoid ferries screen
     */
    public void cancelAvoidFerriesScreen() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (avoidFerriesDisclaimer != null) {
                    avoidFerriesDisclaimer.setVisibility(View.GONE);
                }
            }
        }, 1000);
        stopCounterForAvoidFerriesScreen();
        FERRIES_SCREEN = false;

        // A pending drive-mode request with AVOID_FERRIES_SETTINGS false goes through the roaming
        // screen when online with internet, otherwise straight to drive mode. Without such a
        // request, the navigation countdown restarts only once all routes are calculated;
        // otherwise nothing follows.
        if (DRIVE_MODE_REQUESTED && !AVOID_FERRIES_SETTINGS) {
            if (NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity) &&
                    NetworkUtils.isInternetAvailable(BaseActivity.currentActivity)) {
                showRoamingScreen(CLICKED_ROUTE_ID);
            } else {
                startDriveMode();
            }
        } else if (allRoutesCalculated) {
            startCounterForNavigationScreen((byte) 2);
        }
    }

    /**
     * stops the counter for the avoid ferries screen
     */
    private void stopCounterForAvoidFerriesScreen() {
        if (countDownTimerForAvoidFerriesScreen != null) {
            countDownTimerForAvoidFerriesScreen.cancel();
            countDownTimerForAvoidFerriesScreen = null;
        }
    }

    /**
     * checks if the avoid ferries screen should be shown before going on with navigation
     *
     * @param isAvoidFerryLines - if true, ferries should be avoided
     * @param routeId           - current route id
     * @return <b>true</b> if the route contains ferry lines and ferries should be avoided
     */
    private boolean showAvoidFerriesScreen(boolean isAvoidFerryLines, int routeId) {
        final SKRouteInfo routeInfo =
                ((BaseActivity) BaseActivity.currentActivity).getSkRouteManager().getRouteInfo(routeId);
        // Returns true only when avoidance is requested, route info exists for routeId and that
        // route has ferry lines. It sets FERRIES_SCREEN on both paths but does not show the screen
        // itself.
        if (isAvoidFerryLines && routeInfo != null) {
            if (routeInfo.isContainsFerryLines()) {
                // The main drive countdown is stopped so it cannot fire while the ferries screen
                // is pending.
                if (countDownTimer != null) {
                    stopCounterForMainDriveScreen();
                }
                FERRIES_SCREEN = true;
                return true;

            }
        }
        FERRIES_SCREEN = false;
        return false;
    }

    /**
     * Animates the tapping elements(top navigation bar) when user removes his/her finger from the map
     *
     * @param previousViewForList - the view to be hidden
     */
    public void animateDownTappingElements(final ViewGroup previousViewForList) {
        final int screenOrientation = ForeverMapUtils.getBasicScreenOrientation();
        boolean layoutAlreadyFree = (BaseActivity.currentActivity.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        // Orientation values other than 1, and extra-large screens, skip the slide and fade the
        // panels in directly.
        if (screenOrientation != 1 || layoutAlreadyFree) {
            showTappingPanels(previousViewForList);
        } else {
            Animation.AnimationListener listenerTopNavigationShow = new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When the slide ends, the top bar and menu are shown, and the previous view
                    // is placed below the top bar and hidden.
                    if (topBar != null) {
                        topBar.setVisibility(View.VISIBLE);
                    }
                    if (menuOptions != null) {
                        setMenuOptionsHeight();
                        menuOptions.setVisibility(View.VISIBLE);
                        menuOptions.bringToFront();
                    }
                    RelativeLayout.LayoutParams rlp =
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // topBar is not null here, because the slide that triggers this listener is
                    // only started when it is non-null.
                    rlp.addRule(RelativeLayout.BELOW, topBar.getId());

                    if (previousViewForList != null) {
                        previousViewForList.setLayoutParams(rlp);
                        previousViewForList.clearAnimation();
                        previousViewForList.setVisibility(View.GONE);
                    }
                }
            };
            // Sliding needs topBar, whose measured height sets the distance of the 150 ms slide.
            // Device types of 2 and above also use the fade.
            if (topBar != null && ForeverMapUtils.getDeviceType(BaseActivity.currentActivity)
                    < 2) {
                BaseActivity.slideAnimation(previousViewForList, 0, 0, 0, topBar.getMeasuredHeight(),
                        150, listenerTopNavigationShow);
            } else {
                showTappingPanels(previousViewForList);
            }
        }

    }

    /**
     * shows and hides the tapping panels
     *
     * @param previousViewForList - the view to be hidden
     */
    public void showTappingPanels(ViewGroup previousViewForList) {
        if (topBar != null) {
            fadeInWithoutListener(topBar);
        }
        if (menuOptions != null) {
            // Menu height is recomputed before each fade-in; bringToFront keeps the menu above its
            // siblings.
            setMenuOptionsHeight();
            fadeInWithoutListener(menuOptions);
            menuOptions.bringToFront();
        }
        if (previousViewForList != null) {
            fadeOutWithoutListener(previousViewForList);
        }
    }
}
