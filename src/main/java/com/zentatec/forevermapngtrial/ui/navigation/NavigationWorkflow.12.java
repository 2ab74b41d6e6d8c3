package com.zentatec.forevermapngtrial.ui.navigation;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.audio.AndroidAudioPlayer;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;

/**
 * Handles the navigation screens: the tapping menu, the settings panel, the route info screen,
 * and how the layout reacts when the device orientation changes.
 */
public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

    /**
     * These mode flags are static, so every instance shares them and they outlive any one
     * instance.
     */
    public static boolean PANNING_MODE = false;

    public static boolean OVERVIEW_MODE = false;

    public static boolean SETTINGS_MODE = false;

    public static boolean TAPPING_MODE = false;

    public static boolean ROUTE_INFO_MODE = false;

    public static boolean ROADBLOCK_MODE = false;

    public static boolean MAIN_REPORT_MODE = false;

    public static boolean POST_NAVIGATION_SCREEN_VISIBLE = false;

    public static boolean NAVIGATION_DESTINATION_REACHED = false;

    public static boolean FREE_DRIVE_MODE = false;

    /**
     * When set, audio is treated as audible even while the device volume reads 0.
     */
    public static boolean volumeKeyPressed = false;

    public SKMapSurfaceView mapView;

    private ViewGroup topBar;

    private ViewGroup topNextNavigationPanel;

    private ViewGroup reRoutingPanel;

    private ViewGroup searchingForGPSPanel;

    private ViewGroup navigationSettings;

    private ViewGroup routeInfoScreen;

    private RelativeLayout postNavigationScreen;

    private ViewGroup menuOptions;

    private boolean reRoutingStarted;

    private ForeverMapApplication mapApp;

    private boolean speedCamsEnabled;

    private Place currentUserPlace;

    public Place naviDestinationPlace;

    private ViewSwitcher topSwitcher;

    private ViewSwitcher bottomSwitcher;

    private EditText editCurrentPosition;

    private TextView editDestinationPosition;

    private TextView currentCityAndCountry;

    private TextView currentAddress;

    private TextView destinationCityAndCountry;

    private TextView destinationAddress;

    private ImageView currentPositionFavIcon;

    private ImageView destinationPositionFavIcon;

    private TextView currentPositionFavText;

    private TextView destinationPositionFavTitle;

    private ImageView currentPositionEditIcon;

    private ImageView destinationPositionEditIcon;

    private Resources res;

    private byte mapMode;

    private boolean firstTime;

    private byte topSwitcherPosition;

    private byte bottomSwitcherPosition;

    private boolean shouldApplyTransformation;

    public void notifyOrientationChanged() {
        logToNaviFile("orientation changed");
        // Branches are tested in order, so the first true flag wins; for example ROUTE_INFO_MODE
        // beats SETTINGS_MODE. The last branch runs only when no earlier flag matched, so its
        // extra checks that matter are ROADBLOCK_MODE and MAIN_REPORT_MODE.
        if (ROUTE_INFO_MODE) {
            inflateRouteInfoScreen();
        } else if (POST_NAVIGATION_SCREEN_VISIBLE) {
            postNavigationScreen.bringToFront();
        } else if (SETTINGS_MODE) {
            inflateSettingsMode();
        } else if (TAPPING_MODE) {
            inflateTappingMode();
            setMenuOptionsHeight();
            ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).removeView(topNextNavigationPanel);
            setCurrentAndNextAdvicesHeight();
        } else if (PANNING_MODE) {
            setDebugOverlayPosition(R.id.top_bar);
        } else if (OVERVIEW_MODE) {
            // The transform is applied once per request: the flag is cleared so further
            // orientation changes in overview leave the map as it is.
            if (shouldApplyTransformation) {
                showDropShadow(false);
                mapView.transform(0, 70, 1, 0);
                mapView.requestRender();
                shouldApplyTransformation = false;
            }
        } else if (!SETTINGS_MODE && !PANNING_MODE && !TAPPING_MODE && !OVERVIEW_MODE
                && !ROUTE_INFO_MODE && !ROADBLOCK_MODE && !MAIN_REPORT_MODE) {
            // While rerouting, the navigation panels are not re-laid out; only the rerouting panel
            // is faded in again.
            if (!reRoutingStarted) {
                if (!FREE_DRIVE_MODE) {
                    ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).removeView(topNextNavigationPanel);
                    setCurrentAndNextAdvicesHeight();
                    showTopNavigationPanels();
                } else {
                    setFreeDrivePanelsParams();
                }
                // The debug overlay follows whichever panel is on top: the GPS panel while it is
                // visible, otherwise the advice panel or the free drive street panel.
                if (searchingForGPSPanel.getVisibility() == View.VISIBLE) {
                    setDebugOverlayPosition(R.id.navigation_gps_panel);
                } else {
                    if (!FREE_DRIVE_MODE) {
                        setDebugOverlayPosition(R.id.navigation_current_advice_panel);
                    } else {
                        setDebugOverlayPosition(R.id.free_drive_current_street_panel);
                    }
                }
            } else {
                fadeInWithoutListener(reRoutingPanel);
            }
        }
    }

    /**
     * re-inflates the tapping menu below the top bar, keeping its previous id
     */
    public void inflateTappingMode() {
        // The freshly inflated menu does not keep the old id. It is restored after adding, so
        // later lookups by that id, and rules elsewhere that refer to it, still find the menu.
        int oldId = menuOptions.getId();
        ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).removeView(menuOptions);
        // Inflated with no parent, so the root's layout attributes from the XML are dropped; the
        // params built below decide its size and place under the top bar.
        menuOptions = (ViewGroup)BaseActivity.currentActivity.getLayoutInflater()
                .inflate(R.layout.element_navigation_menu_options, null, false);
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backgroundParams.addRule(RelativeLayout.BELOW, topBar.getId());
        ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).addView(menuOptions, backgroundParams);
        menuOptions.setId(oldId);
        setNavigationMenuTextViews();
        fadeInWithoutListener(menuOptions);
    }

    public void inflateSettingsMode() {
        ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).removeView(navigationSettings);
        navigationSettings = (ViewGroup)BaseActivity.currentActivity.getLayoutInflater().inflate(
                R.layout.element_navigation_settings, null, false);
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backgroundParams.addRule(RelativeLayout.BELOW, topBar.getId());
        ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).addView(navigationSettings,
                backgroundParams);
        // Kept GONE while its buttons are filled from settings, then shown once at the end, so a
        // half-populated panel is never displayed.
        navigationSettings.setVisibility(View.GONE);
        // firstTime is raised again on every re-inflation, before initVolumeSeekBar runs.
        firstTime = true;
        initVolumeSeekBar();
        setAudioViewsFromSettings(AndroidAudioPlayer.getMaximAudioLevel(BaseActivity.currentActivity));
        setDayNightViewsFromSettings();
        setMapViewModesFromSettings(mapMode);
        setButtonsRelatedToFreeDriveOrNavigation();
        navigationSettings.setVisibility(View.VISIBLE);
    }

    public void inflateRouteInfoScreen() {
        boolean focusOnCurrentPosition = false;
        boolean focusOnDestinationPosition = false;
        String editCurrentText = null;
        String editDestinationText = null;
        // Focus and typed text are read before the old screen is removed, since the views below
        // are replaced and their state would otherwise be lost. The destination field is only
        // considered outside free drive.
        if (editCurrentPosition != null && editCurrentPosition.hasFocus()) {
            focusOnCurrentPosition = true;
            editCurrentText = editCurrentPosition.getText().toString();
        } else if (!FREE_DRIVE_MODE && editDestinationPosition != null && editDestinationPosition.hasFocus()) {
            focusOnDestinationPosition = true;
            editDestinationText = editDestinationPosition.getText().toString();
        }
        ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).removeView(routeInfoScreen);
        routeInfoScreen = (ViewGroup)BaseActivity.currentActivity.getLayoutInflater().inflate(
                R.layout.element_navigation_route_info, null, false);
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backgroundParams.addRule(RelativeLayout.BELOW, topBar.getId());
        ((RelativeLayout)BaseActivity.currentActivity.findViewById(R.id.layout_root)).addView(routeInfoScreen,
                backgroundParams);
        // Hidden while its fields and listeners are wired; fadeInWithoutListener brings it back
        // after.
        routeInfoScreen.setVisibility(View.GONE);
        topSwitcher = (ViewSwitcher)routeInfoScreen.findViewById(R.id.current_position_bottom_buttons);
        editCurrentPosition = (EditText)routeInfoScreen.findViewById(R.id.current_position_edit_name);
        currentCityAndCountry = (TextView)routeInfoScreen
                .findViewById(R.id.current_position_zipcode_and_state_textView);
        currentAddress = (TextView)routeInfoScreen.findViewById(R.id.current_position_address_textView);
        currentPositionFavIcon = (ImageView)routeInfoScreen.findViewById(R.id.current_position_fav_icon);
        currentPositionFavText = (TextView)routeInfoScreen.findViewById(R.id.current_position_fav_text);
        currentPositionEditIcon = (ImageView)routeInfoScreen.findViewById(R.id.current_position_edit_icon);
        // switches the current position buttons whenever the name field gains or loses focus
        editCurrentPosition.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // This toggles on every focus change, gaining or losing alike, so the switcher and
                // topSwitcherPosition must stay in step: 0 becomes 1 and clears the field, 1
                // becomes 0. Any other value leaves the position unchanged, but the switcher still
                // flips.
                topSwitcher.showNext();
                switch (topSwitcherPosition) {
                    case 0:
                        topSwitcherPosition = 1;
                        editCurrentPosition.setText("");
                        editCurrentPosition.setTextColor((res
                                .getColor(R.color.black_white_buttons)));
                        break;
                    case 1:
                        topSwitcherPosition = 0;
                        editCurrentPosition.setTextColor((res
                                .getColor(R.color.list_distance_text_color)));
                        break;
                    default:
                        break;
                }
            }
        });
        // true selects the current position fields, false the destination fields.
        setNameAndAddressFields(true, currentUserPlace);
        // it will be in destination mode
        if (!FREE_DRIVE_MODE) {
            bottomSwitcher = (ViewSwitcher)routeInfoScreen
                    .findViewById(R.id.destination_position_bottom_buttons);
            editDestinationPosition = (EditText)routeInfoScreen
                    .findViewById(R.id.destination_position_edit_name);
            destinationAddress = (TextView)routeInfoScreen
                    .findViewById(R.id.destination_position_address_textView);
            destinationCityAndCountry = (TextView)routeInfoScreen
                    .findViewById(R.id.destination_position_zipcode_and_state_textView);
            destinationPositionFavIcon = (ImageView)routeInfoScreen
                    .findViewById(R.id.destination_position_fav_icon);
            destinationPositionFavTitle = (TextView)routeInfoScreen
                    .findViewById(R.id.destination_position_fav_text);
            destinationPositionEditIcon = (ImageView)routeInfoScreen
                    .findViewById(R.id.destination_position_edit_icon);
            // switches the destination buttons whenever the name field gains or loses focus
            editDestinationPosition.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Same toggle as the current position field: every focus change flips
                    // bottomSwitcher, and bottomSwitcherPosition must stay in step with it.
                    bottomSwitcher.showNext();
                    switch (bottomSwitcherPosition) {
                        case 0:
                            bottomSwitcherPosition = 1;
                            editDestinationPosition.setText("");
                            editDestinationPosition.setTextColor((res
                                    .getColor(R.color.black_white_buttons)));
                            break;
                        case 1:
                            bottomSwitcherPosition = 0;
                            editDestinationPosition.setTextColor((res
                                    .getColor(R.color.list_distance_text_color)));
                            break;
                        default:
                            break;
                    }
                }
            });
            setNameAndAddressFields(false, naviDestinationPlace);
        } else {
            // In free drive there is no destination, so its section is hidden instead of wired.
            if (routeInfoScreen != null) {
                RelativeLayout destinationLayout = ((RelativeLayout)routeInfoScreen
                        .findViewById(R.id.route_info_destination_position_layout));
                if (destinationLayout != null) {
                    destinationLayout.setVisibility(View.GONE);
                }
            }
        }
        fadeInWithoutListener(routeInfoScreen);
        // Brought to the front so it draws above the panels already in layout_root.
        routeInfoScreen.bringToFront();
        // Text is restored only after requestFocus, because the focus listener clears the field
        // when its switcher position is 0 and would wipe the restored text.
        if (focusOnCurrentPosition) {
            editCurrentPosition.requestFocus();
            editCurrentPosition.setText(editCurrentText);
        } else if (!FREE_DRIVE_MODE && focusOnDestinationPosition) {
            editDestinationPosition.requestFocus();
            editDestinationPosition.setText(editDestinationText);
        } else {
            // When no field had focus, both switchers are reset; the destination one only outside
            // free drive, where it exists.
            resetTopSwitcherPosition();
            if (!FREE_DRIVE_MODE) {
                resetBottomSwitcherPosition();
            }
        }
    }

    /**
     * method which is updating the menu regarding the audio button
     *
     * @param newVolume
     *            the volume value
     */
    private void setAudioViewsFromSettings(int newVolume) {
        if (navigationSettings != null) {
            // newVolume is the maximum audio level. Audio counts as audible only when it is
            // nonzero and either the device volume is nonzero or a volume key was pressed. In that
            // case the button shows the "off" icon and label.
            if (newVolume != 0 && (AndroidAudioPlayer.getCurrentDeviceVolume(BaseActivity.currentActivity) != 0 || volumeKeyPressed)) {
                TextView audioText = (TextView)navigationSettings
                        .findViewById(R.id.navigation_settings_audio_text);
                audioText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_audio_off, 0,
                        0);
                // The tag records which icon is shown, so the current state can be read back from
                // the view.
                audioText.setTag(Integer.valueOf(R.drawable.ic_audio_off));
                audioText.setText(res.getString(R.string.navigate_settings_audio_off));
            } else {
                TextView audioText = (TextView)navigationSettings
                        .findViewById(R.id.navigation_settings_audio_text);
                audioText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_audio_on, 0, 0);
                audioText.setTag(Integer.valueOf(R.drawable.ic_audio_on));
                audioText.setText(res.getString(R.string.navigate_settings_audio_on));
            }
        }
    }

    /**
     * method which is updating the menu regarding the day/night button
     */
    public void setDayNightViewsFromSettings() {
        if (navigationSettings != null) {
            TextView dayNightText = (TextView)navigationSettings
                    .findViewById(R.id.navigation_settings_day_night_mode_text);
            // Any style that is not a day style counts as night. While the day style is on, the
            // button shows the night mode icon and label, and the reverse.
            boolean nightMode = !ForeverMapUtils.isMapUsingADayStyle(mapApp);
            if (!nightMode) {
                dayNightText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_nightmode, 0,
                        0);
                dayNightText.setText(res.getString(R.string.navigate_settings_nightmode));
            } else {
                dayNightText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_daymode, 0,
                        0);
                dayNightText.setText(res.getString(R.string.navigate_settings_daymode));
            }
        }
    }

    public void setMapViewModesFromSettings(byte mode) {
        if (navigationSettings != null) {
            TextView viewModeText = (TextView)navigationSettings
                    .findViewById(R.id.navigation_settings_view_mode_text);
            // Only mode 1 shows the 2D label; every other mode value, including 0, shows 3D.
            if (mode == 1) {
                // 2D VIEW
                viewModeText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_2d, 0, 0);
                viewModeText.setTag(Integer.valueOf(R.drawable.ic_2d));
                viewModeText.setText(res.getString(R.string.navigate_settings_2d_view));
            } else {
                // 3D VIEW
                viewModeText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_3d, 0, 0);
                viewModeText.setTag(Integer.valueOf(R.drawable.ic_3d));
                viewModeText.setText(res.getString(R.string.navigate_settings_3d_view));
            }
        }
    }

    /**
     * updates views that depends on free drive/navigation
     */
    public void setButtonsRelatedToFreeDriveOrNavigation() {
        // There is no null check here, unlike the sibling setters, so navigationSettings must
        // already be inflated.
        TextView panningOverviewButton = ((TextView)navigationSettings
                .findViewById(R.id.navigation_settings_panning_overview_text));
        TextView overviewUpdateMobileSpeedcamsButton = ((TextView)navigationSettings
                .findViewById(R.id.navigation_settings_overview_update_text));
        TextView roadBlockUpdateButtons = ((TextView)navigationSettings
                .findViewById(R.id.navigation_settings_roadblock_update_text));
        RelativeLayout roadBlockUpdateButtonsLayout = ((RelativeLayout)navigationSettings
                .findViewById(R.id.navigation_settings_roadblock_update_button));
        TextView reportButton = ((TextView)navigationSettings
                .findViewById(R.id.navigation_settings_report_text));
        RelativeLayout overviewUpdateMobileSpeedcamsButtonLayout = ((RelativeLayout)navigationSettings
                .findViewById(R.id.navigation_settings_overview_update_button));
        // The two orientation values lay out different buttons. Overview and update labels
        // therefore land on different views: the panning and roadblock buttons for 2, the
        // overview-update and report buttons otherwise.
        if (2 == ForeverMapUtils.getBasicScreenOrientation()) {
            if (!FREE_DRIVE_MODE) {
                // navigation
                panningOverviewButton.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_overview, 0, 0);
                panningOverviewButton.setText(R.string.overview_label);
            } else {
                // freeDrive
                panningOverviewButton.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_panning, 0, 0);
                panningOverviewButton.setText(R.string.navigate_settings_panning);
                if (speedCamsEnabled) {
                    roadBlockUpdateButtons.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_update_speedcams, 0, 0);
                } else {
                    // Disabled speedcam update: the button is made unclickable and its look is
                    // greyed. Re-enabling relies on the panel being inflated again.
                    roadBlockUpdateButtonsLayout.setClickable(false);
                    roadBlockUpdateButtonsLayout.setBackgroundResource(R.color.white);
                    roadBlockUpdateButtons.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_update_speedcams_inact, 0, 0);
                    roadBlockUpdateButtons.setTextColor(res
                            .getColor(R.color.navigate_unhighlighted_text));
                }
                roadBlockUpdateButtons.setText(R.string.update_label);
            }
        } else {
            if (!FREE_DRIVE_MODE) {
                // navigation
                overviewUpdateMobileSpeedcamsButton.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_overview, 0, 0);
                overviewUpdateMobileSpeedcamsButton.setText(R.string.overview_label);
            } else {
                // free Drive
                if (speedCamsEnabled) {
                    overviewUpdateMobileSpeedcamsButton.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_update_speedcams, 0, 0);
                } else {
                    overviewUpdateMobileSpeedcamsButtonLayout.setBackgroundResource(R.color.white);
                    overviewUpdateMobileSpeedcamsButtonLayout.setClickable(false);
                    overviewUpdateMobileSpeedcamsButton.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_update_speedcams_inact, 0, 0);
                    overviewUpdateMobileSpeedcamsButton.setTextColor(res
                            .getColor(R.color.navigate_unhighlighted_text));
                }
                reportButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speedcam, 0,
                        0);
                reportButton.setText(R.string.speedcams_label);
                overviewUpdateMobileSpeedcamsButton.setText(R.string.update_label);
            }
        }
        if (FREE_DRIVE_MODE) {
            ((TextView)navigationSettings.findViewById(R.id.navigation_settings_route_info_text))
                    .setText(res.getString(R.string.info_label));
        }
        // This runs after the orientation branches and overrides the roadblock button they may
        // have set. It only greys the button; nothing here restores clickability or colour. That
        // is why a freshly inflated panel is expected, as inflateSettingsMode provides.
        if (NAVIGATION_DESTINATION_REACHED) {
            roadBlockUpdateButtonsLayout.setClickable(false);
            roadBlockUpdateButtonsLayout.setBackgroundResource(R.color.white);
            roadBlockUpdateButtons.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_roadblock_inact, 0, 0);
            roadBlockUpdateButtons.setTextColor(res
                    .getColor(R.color.navigate_unhighlighted_text));
        }
        // This runs last, so in free drive with orientation 1 the roadblock button is relabelled
        // as a map bug. Any greying applied by the destination-reached block above is kept.
        if (FREE_DRIVE_MODE && 1 == ForeverMapUtils.getBasicScreenOrientation()) {
            roadBlockUpdateButtons.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bug, 0,
                    0);
            roadBlockUpdateButtons.setText(R.string.map_bug);
        }
    }

    /**
     * The heights below are in dp. Orientation 2 uses 60, or 80 on large and xlarge screens.
     * Otherwise the heights are 100 on xlarge, 150 on large and 130 on the rest. The (int) cast
     * drops any fraction of the pixel value.
     */
    public void setMenuOptionsHeight() {
        if (menuOptions != null) {
            RelativeLayout.LayoutParams params;
            if (2 == ForeverMapUtils.getBasicScreenOrientation()) {
                if ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE
                        && (BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    params = new RelativeLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, (int)ForeverMapUtils.dipToPix(
                                    60, BaseActivity.currentActivity));
                } else {
                    params = new RelativeLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, (int)ForeverMapUtils.dipToPix(
                                    80, BaseActivity.currentActivity));
                }
            } else {
                if ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    params = new RelativeLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, (int)ForeverMapUtils.dipToPix(
                                    100, BaseActivity.currentActivity));
                } else if ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    params = new RelativeLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, (int)ForeverMapUtils.dipToPix(
                                    150, BaseActivity.currentActivity));
                } else {
                    params = new RelativeLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, (int)ForeverMapUtils.dipToPix(
                                    130, BaseActivity.currentActivity));
                }
            }
            // New params replace the old ones, so the rule placing the menu below the top bar must
            // be added again.
            params.addRule(RelativeLayout.BELOW, topBar.getId());
            menuOptions.setLayoutParams(params);
        }
    }
}
