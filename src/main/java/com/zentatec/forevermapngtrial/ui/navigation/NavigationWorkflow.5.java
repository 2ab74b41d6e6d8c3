package com.zentatec.forevermapngtrial.ui.navigation;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;

/**
 * Listens to navigation and POI tracker events and switches the top panels and menu options in and
 * out of tapping mode.
 */
public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

    private boolean isNextAdviceVisible;

    private boolean firstAdviceReceived;


    private ViewGroup topCurrentNavigationPanel;

    private ViewGroup freeDriveCurrentStreetPanel;

    private ViewGroup topNextNavigationPanel;

    private ViewGroup topBar;

    private ViewGroup searchingForGPSPanel;

    private ViewGroup reRoutingPanel;

    private ViewGroup estimatedTimePanel;

    private ViewGroup arrivingTimePanel;

    private ViewGroup routeDistancePanel;

    /**
     * map surface used to display the map and overlays
     */
    public SKMapSurfaceView mapView;

    private ViewGroup menuOptions;

    private RelativeLayout postNavigationScreen;

    private float zoomLevelBeforeOverview;

    private int nextAdviceBackgroundDrawableId;

    private int nextAdviceTextColor;

    private String currentStreetNameFreeDriveMode;

    /**
     * A value of 1 makes cancelTappingMode call switchMode(true); any other value calls
     * switchMode(false).
     */
    private byte mapMode;

    private boolean reRoutingStarted;

    private boolean fromTapping;

    public ViewGroup noPositionAndNavigationDisclaimer;
    //dialog shown on exit navigation
    private DialogView dialogView;
    private ImageView topBarDropShadow;
    /**
     * Indicates if the gps is working or not.
     */
    private volatile boolean gpsIsWorking;
    /**
     * flag to show the estimated time panel during navigation (if false the arriving time panel is shown)
     */
    public static boolean ESTIMATED_TIME_PANEL = true;
    /**
     * flag used to set the application in FreeDrive mode
     */
    public static boolean FREE_DRIVE_MODE;

    /**
     * Static, so the value is shared by all instances and checked by both tapping mode methods.
     */
    public static boolean NAVIGATION_DESTINATION_REACHED;

    /**
     * Flag to show if the map is in tapping mode or not
     */
    public static boolean TAPPING_MODE;

    /**
     * Method called when the user taps on buttons or on the map during the main drive screen
     */
    public void startTappingMode() {
        // The flag is set before the UI work is posted, so it already reads true while the panels
        // are still changing on the UI thread.
        TAPPING_MODE = true;
        logToNaviFile("start tapping");
        zoomLevelBeforeOverview = 0;
        zoomLevelBeforeOverview = mapView.getZoomLevel();
        // The panel changes run only when no disclaimer is visible; otherwise only the flag and
        // the starting zoom level are recorded.
        if ((noPositionAndNavigationDisclaimer == null) || (noPositionAndNavigationDisclaimer != null && noPositionAndNavigationDisclaimer
                .getVisibility() != View.VISIBLE)) {
            // start tapping mode
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((MapWorkflowActivity) BaseActivity.currentActivity).numberOfTappingOptionsPressed = 0;
                    if (!NAVIGATION_DESTINATION_REACHED) {
                        // replace the menu options with a freshly inflated view that keeps the old id
                        int oldId = menuOptions.getId();
                        LayoutInflater inflater = BaseActivity.currentActivity.getLayoutInflater();
                        menuOptions = (ViewGroup) inflater.inflate(R.layout.element_navigation_menu_options, null, false);
                        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        ((RelativeLayout) BaseActivity.currentActivity.findViewById(R.id.layout_root)).addView(menuOptions,
                                backgroundParams);
                        // The new view takes the old id only after it is added to the layout, so
                        // setDebugOverlayPosition(menuOptions.getId()) below still places the
                        // overlay against the same id.
                        menuOptions.setId(oldId);
                        // Starts hidden so that it shows only through the fade in
                        // handleMiscUiElements.
                        menuOptions.setVisibility(View.GONE);
                        setNavigationMenuTextViews();
                        // The panel to hide is chosen by priority: rerouting first, then the GPS
                        // state, then free drive or route navigation.
                        if (!reRoutingStarted) {
                            if (gpsIsWorking) {
                                if (!FREE_DRIVE_MODE) {
                                    topNextNavigationPanel.setVisibility(View.GONE);
                                    // With the next advice showing, both advice panels are hidden
                                    // at once instead of being animated down.
                                    if (isNextAdviceVisible) {
                                        handleMiscUiElements();
                                        if (topCurrentNavigationPanel != null) {
                                            topCurrentNavigationPanel.setVisibility(View.GONE);
                                        }
                                    } else {
                                        animateDownTappingElements(topCurrentNavigationPanel);
                                    }
                                } else {
                                    // Free drive has no street to show before the first advice or
                                    // without a street name, so only the top bar and menu options
                                    // fade in.
                                    if (!firstAdviceReceived || currentStreetNameFreeDriveMode == null) {
                                        handleMiscUiElements();
                                    } else {
                                        animateDownTappingElements(freeDriveCurrentStreetPanel);
                                    }

                                }
                            } else {
                                animateDownTappingElements(searchingForGPSPanel);
                            }
                        } else {
                            fadeOutWithoutListener(reRoutingPanel);
                            handleMiscUiElements();
                        }
                    } else {
                        if (searchingForGPSPanel != null && searchingForGPSPanel.getVisibility() == View.VISIBLE) {
                            animateDownTappingElements(searchingForGPSPanel);
                        } else {
                            handleMiscUiElements();
                        }
                    }
                    // The counter starts in every branch, including after the destination is
                    // reached; cancelTappingMode stops it.
                    startCounterForNavigationScreen((byte) 1);
                    // Tapping always switches with false; cancelTappingMode restores the mode from
                    // mapMode.
                    mapView.switchMode(false);
                    setDebugOverlayPosition(menuOptions.getId());
                    topBarDropShadow.setVisibility(View.GONE);
                }

                // Sets the menu height before it fades in, and brings the menu to the front so it
                // is drawn over the panels.
                private void handleMiscUiElements() {
                    if (topBar != null) {
                        fadeInWithoutListener(topBar);
                    }
                    if (menuOptions != null) {
                        setMenuOptionsHeight();
                        fadeInWithoutListener(menuOptions);
                        menuOptions.bringToFront();
                    }
                }
            });
        }
    }
    /**
     * Method used to show the given panel again and hide the menu options when the tapping mode is cancelled
     *
     * @param panelToAnimate The panel that has to be animated
     */
    public void animateUpTappingPanels(final ViewGroup panelToAnimate) {
        // The slide animation is used only when the basic orientation value is 1 and the screen is
        // not xlarge; every other case falls back to fades.
        if (1 == ForeverMapUtils.getBasicScreenOrientation()
                && (BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            AnimationListener listenerTopNavigationShow = new AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {
                    // The top bar stays visible while the post navigation screen is shown.
                    if (topBar != null && (postNavigationScreen.getVisibility() != View.VISIBLE)) {
                        topBar.setVisibility(View.GONE);
                    }
                    if (menuOptions != null) {
                        menuOptions.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    if (panelToAnimate != null) {
                        panelToAnimate.clearAnimation();
                    }
                    showDropShadow(false);
                }
            };

            // The slide needs topBar's measured height, so topBar must be non-null. The panel is
            // made visible before the slide starts.
            if (topBar != null && ForeverMapUtils.getDeviceType(BaseActivity.currentActivity) < 2) {
                panelToAnimate.setVisibility(View.VISIBLE);
                BaseActivity.slideAnimation(panelToAnimate, 0, 0, topBar.getMeasuredHeight(), 0, 150,
                        listenerTopNavigationShow);
            } else {
                hideTappingPanels(panelToAnimate);
            }
        } else {
            hideTappingPanels(panelToAnimate);
        }
    }

    /**
     * Method used to show the specified panel when the tapping mode is active and the panel has no animation
     *
     * @param panel The panel to be shown
     */
    public void hideTappingPanels(final ViewGroup panel) {
        // The menu options and top bar fade out and the given panel fades in. A null argument is
        // skipped.
        if (menuOptions != null) {
            fadeOutWithoutListener(menuOptions);
        }
        if (topBar != null) {
            fadeOutWithoutListener(topBar);
        }
        if (panel != null) {
            fadeInWithoutListener(panel);
        }
    }

    /**
     * Method used to cancel the current option from the tapping mode
     */
    public void cancelTappingMode() {
        // Cleared before the UI work is posted, as in startTappingMode.
        TAPPING_MODE = false;
        logToNaviFile("cancel tapping");
        BaseActivity.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fromTapping = false;
                if (!NAVIGATION_DESTINATION_REACHED) {
                    if (!reRoutingStarted) {
                        if (gpsIsWorking) {

                            if (!FREE_DRIVE_MODE) {
                                setCurrentAndNextAdvicesHeight();

                                // With the next advice showing, both advice panels fade back in
                                // directly rather than sliding.
                                if (isNextAdviceVisible) {
                                    handleNonNavigationUiElementsOnAnimStart();

                                    handleNonNavigationUiElementsOnAnimEnd();

                                    fadeInWithoutListener(topCurrentNavigationPanel);
                                    fadeInWithoutListener(topNextNavigationPanel);
                                    showDropShadow(false);

                                    // On normal or small screens with orientation value 2, the
                                    // next advice panel is drawn on top; in every other case the
                                    // current advice panel is.
                                    if (((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout
                                            & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration
                                            .SCREENLAYOUT_SIZE_NORMAL
                                            || (BaseActivity.currentActivity.getResources().getConfiguration().screenLayout
                                            & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration
                                            .SCREENLAYOUT_SIZE_SMALL) &&
                                            2 == ForeverMapUtils.getBasicScreenOrientation()) {
                                        topNextNavigationPanel.bringToFront();
                                    } else {
                                        topCurrentNavigationPanel.bringToFront();
                                    }

                                    setTopPanelsStyle(nextAdviceBackgroundDrawableId, nextAdviceTextColor, false);
                                    setNextAdviceOverlayVisibility();
                                    setDebugOverlayPosition(R.id.navigation_next_advice_panel);

                                } else {
                                    animateUpTappingPanels(topCurrentNavigationPanel);
                                    setDebugOverlayPosition(R.id.navigation_current_advice_panel);
                                }
                            } else {
                                if (firstAdviceReceived && currentStreetNameFreeDriveMode != null) {
                                    setFreeDrivePanelsParams();
                                    animateUpTappingPanels(freeDriveCurrentStreetPanel);

                                    showDropShadow(false);
                                    setDebugOverlayPosition(R.id.free_drive_current_street_panel);
                                } else {
                                    // Free drive without street info has no panel to restore, so
                                    // only the menu options and top bar fade out.
                                    if (menuOptions != null) {
                                        fadeOutWithoutListener(menuOptions);
                                    }
                                    if (topBar != null) {
                                        fadeOutWithoutListener(topBar);
                                    }
                                }
                            }
                        } else {
                            // Without GPS the time and distance panels fade out.
                            // ESTIMATED_TIME_PANEL decides whether that is the estimated time
                            // panel or the arriving time panel.
                            if (!FREE_DRIVE_MODE) {
                                setCurrentAndNextAdvicesHeight();
                                if (ESTIMATED_TIME_PANEL) {
                                    fadeOutWithoutListener(estimatedTimePanel);
                                } else {
                                    fadeOutWithoutListener(arrivingTimePanel);
                                }
                                fadeOutWithoutListener(routeDistancePanel);
                            } else {
                                setFreeDrivePanelsParams();
                            }
                            animateUpTappingPanels(searchingForGPSPanel);
                        }
                    } else {
                        fadeInWithoutListener(reRoutingPanel);
                        handleNonNavigationUiElementsOnAnimStart();
                        handleNonNavigationUiElementsOnAnimEnd();
                    }
                } else {
                    if (searchingForGPSPanel != null && searchingForGPSPanel.getVisibility() == View.VISIBLE) {
                        animateUpTappingPanels(searchingForGPSPanel);
                    } else {
                        handleNonNavigationUiElementsOnAnimStart();
                        handleNonNavigationUiElementsOnAnimEnd();
                    }
                }
                stopCounterForMainDriveScreen();
                // Restores the map mode changed in startTappingMode; switchMode(true) is used only
                // when mapMode is 1.
                mapView.switchMode(mapMode != 1 ? false : true);
                // A visible GPS panel sets the debug overlay position last, overriding any
                // position set above.
                if (searchingForGPSPanel != null && searchingForGPSPanel.getVisibility()
                        == View.VISIBLE) {
                    setDebugOverlayPosition(R.id.navigation_gps_panel);
                }
            }

            /**
             * Method used to hide the menu options when the tapping mode is cancelled.
             */
            public void handleNonNavigationUiElementsOnAnimStart() {
                if (menuOptions != null) {
                    fadeOutWithoutListener(menuOptions);
                }
            }

            /**
             * Method used to hide the top bar when the tapping mode is cancelled outside free drive
             */
            public void handleNonNavigationUiElementsOnAnimEnd() {
                // The top bar is left visible in free drive, while the post navigation screen is
                // shown, or when that screen is null.
                if (!FREE_DRIVE_MODE && postNavigationScreen != null && postNavigationScreen
                        .getVisibility() != View.VISIBLE) {
                    fadeOutWithoutListener(topBar);
                }
            }
        });
    }

    /**
     * Method used to show the exit navigation dialog
     *
     */
    public void showExitNavigationDialog() {
        Logging.writeLog("NavigationWorkflow", "showExitNavigationDialog FREE_DRIVE_MODE= " + FREE_DRIVE_MODE, 0);
        // In free drive no dialog is shown; free drive is cancelled at once.
        if (!FREE_DRIVE_MODE) {
            // A new dialog replaces the field on each call, so case 11 dismisses the most recent
            // one.
            dialogView = new DialogView();
            dialogView.createDialog(BaseActivity.currentActivity, (byte) 6, BaseActivity.currentActivity
                    .getString(R.string.exit_app_dialog_title), BaseActivity.currentActivity.getString(R.string
                    .exit_navigation_dialog_message), new DialogHandler() {
                @Override
                public void handleDialog(final byte dialogType, final byte actionType, final int... itemIndex) {
                    switch (actionType) {
                        case 12:

                            // navigate to contacts activity
                            exitNavigationWhenNotificationsFinish();
                            ((MapWorkflowActivity) BaseActivity.currentActivity).startContactsActivity();
                            break;
                        // Resets both option press counters before dismissing.
                        case 11:
                            ((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed = 0;
                            ((MapWorkflowActivity) BaseActivity.currentActivity).numberOfTappingOptionsPressed = 0;
                            dialogView.dismiss();
                            break;
                        // Any other action type is ignored.
                        default:
                            break;
                    }
                }
            }, null, null, true, BaseActivity.currentActivity.getString(R.string.cancel_label), BaseActivity
                    .currentActivity.getString(R.string.yes_label));
        } else {
            cancelFreeDriveMode();
        }
    }
}
