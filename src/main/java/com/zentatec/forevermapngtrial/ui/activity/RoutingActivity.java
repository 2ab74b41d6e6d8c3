/*
 * Lets the user choose a start point, a destination and a travel mode (car, bicycle or
 * pedestrian), then hands the route to MapWorkflowActivity. The chosen places, their routing
 * types, the active side (fma.isStartingPoint) and fma.currentResultType live on the application
 * object, so the picker activities and the map share them with this screen. Tapping the start or
 * destination row marks that side active and expands its selector panel. Each option in a panel
 * then uses the current position, returns to the map, or opens a picker for a result.
 * onActivityResult passes the returned Place to setLocationFromExternal, which stores it for the
 * active side and starts the map once both points are known. The travel mode is saved under the
 * "routingType" preference and restored when the views are built.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.util.NetworkUtils;

/**
 * Activity for point-to-point routing
 */
public class RoutingActivity extends DropdownActivity {

    /**
     * Types of routing points
     */
    public static final byte TYPE_CURRENT_POSITION = 0;

    /**
     * Each of these values is passed to selectPositionWorkflow as a button type, copied into
     * fma.currentResultType, and stored as the start or end routing type of the place it produced.
     */
    public static final byte TYPE_FAVORITE = 1;

    public static final byte TYPE_RECENT = 2;

    public static final byte TYPE_ADDRESS = 3;

    public static final byte TYPE_FROM_MAP = 4;

    /**
     * Local search is offered only while offline; showSelectPositionOptionsVisibilities hides it
     * when the app is online.
     */
    public static final byte TYPE_LOCAL_SEARCH = 5;

    public static final byte TYPE_CATEGORY_SEARCH = 6;

    /**
     * Foursquare and TripAdvisor both open OnlineSearchActivity and differ only in the
     * "onlineSearchActivity" extra.
     */
    public static final byte TYPE_FOURSQUARE_SEARCH = 7;

    public static final byte TYPE_TRIPADVISOR_SEARCH = 8;

    /** Routing types */
    public static final byte FAST_CAR_ROUTE_TYPE = 1;

    /**
     * The mode values are not contiguous (1, 3, 4). setRouteType ignores any other number, so a
     * stored "routingType" that matches none of them leaves the dropdown and currentRouteType
     * unchanged.
     */
    public static final byte PEDESTRIAN_ROUTE_TYPE = 3;

    public static final byte BICYCLE_ROUTE_TYPE = 4;

    /**
     * The application object that holds the shared routing state. It is assigned in
     * initializeViews, so it stays null when onCreate takes the forced-exit branch.
     */
    private ForeverMapApplication fma;

    /**
     * Assigned both in onResume and in initializeViews, so it is available before either the click
     * handlers or the configuration-change path use it.
     */
    private ApplicationPreferences applicationPreferences;

    /** text views showing the from and to positions for routing */
    private TextView start, dest, startAddress, destAddress;

    /** boolean for indicating if the start or destination point selectors are extended */
    private boolean startPointSelectorExtended, endPointSelectorExtended;

    /**
     * The mode last applied by setRouteType, written to the "routingType" preference. It keeps its
     * default of 0 until a value that setRouteType recognises is applied.
     */
    private int currentRouteType;

    /**
     * The expandable panel of position options for the start point. Like endpointSelector, it is
     * null until initializeViews runs, which is why onResume checks it before use.
     */
    private ViewGroup startpointSelector;

    /**
     * The panel for the destination. Its buttons share IDs with startpointSelector, so every
     * lookup is scoped to the panel it belongs to.
     */
    private ViewGroup endpointSelector;

    /**
     * called on first creation or after destroyment
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.routing_activity);
        // On a forced exit no views are built: the activity finishes if the SD card dialog was
        // already shown, and otherwise shows that dialog.
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                this.finish();
            } else {
                showSDCardMountedDialog();
            }

        } else {
            currentActivity = this;
            addActivity(this, RoutingActivity.class);
            initializeViews();
            setActivityTitle(getResources().getString(R.string.route_label));

            // A caller may hand in a Place under "dataArray". If the pending result type is still
            // current position, it is recorded as TYPE_FROM_MAP before the place is stored for the
            // active side.
            if (getIntent().getParcelableExtra("dataArray") != null) {
                if (fma.currentResultType == TYPE_CURRENT_POSITION) {
                    fma.currentResultType = TYPE_FROM_MAP;
                }
                setLocationFromExternal((Place) getIntent().getParcelableExtra("dataArray"));
            }
            // With no start place, the start side is made active before geocodeCurrentPosition
            // runs, so that call happens while the start point is the selected side.
            if (fma.getStartRoutingPlace() == null) {
                fma.setIsStartingPoint(true);
                geocodeCurrentPosition();
            } else {
                start.setText(fma.getStartRoutingPlace().getDisplayedName());
                setAddressField(fma.getStartRoutingPlace(), startAddress);
            }

            if (fma.getDestinationRoutingPlace() != null) {
                dest.setText(fma.getDestinationRoutingPlace().getDisplayedName());

                setAddressField(fma.getDestinationRoutingPlace(), destAddress);
            } else {
                // With no destination, the row shows the select-position prompt and its address
                // line is hidden.
                dest.setText(getString(R.string.select_position_label));
                destAddress.setVisibility(View.GONE);
            }

            // Both panels start collapsed, and the two flags are reset to match that state.
            startpointSelector.setVisibility(View.GONE);
            endpointSelector.setVisibility(View.GONE);
            startPointSelectorExtended = false;
            endPointSelectorExtended = false;
        }
    }

    /**
     * called on resume
     */
    @Override
    protected void onResume() {

        super.onResume();
        // Keeps the soft keyboard hidden whenever the screen returns to the foreground.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        applicationPreferences = mapApp.getApplicationPreferences();
        // The "forcedExit" preference is read again on each resume, so an exit requested after
        // creation still closes this screen.
        mustCloseAllActivities = applicationPreferences.getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                this.finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        // startpointSelector is null when onCreate skipped initializeViews, so the option
        // visibilities are refreshed only when the views exist.
        if (startpointSelector != null) {
            showSelectPositionOptionsVisibilities();
        }
        startDownloadStatusesActivityWhenFromNotification();
        // The navigation stack is reset so that RoutingActivity is both its only entry and the
        // recorded starting workflow.
        openedActivitiesStack.clear();
        startingWorkflow = RoutingActivity.class;
        wentThroughMapWhileSelectingSearchCenter = false;
        openedActivitiesStack.push(RoutingActivity.class);
    }

    /**
     * Handle the press of a button from the menu bar
     *
     * @param v
     *            the pressed button
     */
    @Override
    public void handleItemsClick(View v) {

        // The base class handles the shared menu-bar items first; this switch handles only the
        // routing screen's own IDs.
        super.handleItemsClick(v);

        switch (v.getId()) {
            // The option buttons in both panels share IDs, so the side they affect is decided by
            // fma.isStartingPoint, which the row taps set.
            case R.id.current_button:
                selectPositionWorkflow(TYPE_CURRENT_POSITION);
                break;
            case R.id.from_map_button:
                selectPositionWorkflow(TYPE_FROM_MAP);
                break;
            case R.id.address_button:
                selectPositionWorkflow(TYPE_ADDRESS);
                break;
            case R.id.local_search_button:
                selectPositionWorkflow(TYPE_LOCAL_SEARCH);
                break;
            case R.id.tripadvisor_search_button:
                selectPositionWorkflow(TYPE_TRIPADVISOR_SEARCH);
                break;
            case R.id.foursquare_search_button:
                selectPositionWorkflow(TYPE_FOURSQUARE_SEARCH);
                break;
            case R.id.category_search_button:
                selectPositionWorkflow(TYPE_CATEGORY_SEARCH);
                break;
            case R.id.recents_button:
                selectPositionWorkflow(TYPE_RECENT);
                break;
            case R.id.favorites_button:
                selectPositionWorkflow(TYPE_FAVORITE);
                break;
            // Tapping the start row toggles the start panel. If the destination panel was open,
            // the start panel is animated in and the destination panel is animated out as that
            // animation starts, so only one panel stays open.
            case R.id.selected_position_layout:
                if (startpointSelector.getVisibility() == View.GONE) {
                    showSelectPositionOptionsVisibilities();
                    if (endPointSelectorExtended) {
                        startpointSelector.setVisibility(View.VISIBLE);
                        Animation.AnimationListener animationListener = new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                                animateUpDownPositionSelector(false, endpointSelector, null);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                // Nothing to do
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                                // Nothing to do
                            }
                        };
                        animateUpDownPositionSelector(true, startpointSelector, animationListener);
                    } else {

                        animateUpDownPositionSelector(true, startpointSelector, null);
                    }
                    startPointSelectorExtended = true;
                    endPointSelectorExtended = false;
                } else {

                    animateUpDownPositionSelector(false, startpointSelector, null);
                    startPointSelectorExtended = false;
                }
                // The start side becomes active whether its panel was opened or closed.
                fma.setIsStartingPoint(true);
                break;
            // Each mode button applies the mode to the dropdown, closes it and saves the mode at
            // once.
            case R.id.route_type_car:
                setRouteType(FAST_CAR_ROUTE_TYPE);
                collapseDropdown();
                applicationPreferences.setPreference("routingType", currentRouteType);
                applicationPreferences.savePreferences();
                break;
            case R.id.route_type_bicycle:
                setRouteType(BICYCLE_ROUTE_TYPE);
                collapseDropdown();
                applicationPreferences.setPreference("routingType", currentRouteType);
                applicationPreferences.savePreferences();
                break;
            case R.id.route_type_pedestrian:
                setRouteType(PEDESTRIAN_ROUTE_TYPE);
                collapseDropdown();
                applicationPreferences.setPreference("routingType", currentRouteType);
                applicationPreferences.savePreferences();
                break;
            case R.id.endpoint_row:
                if (endpointSelector.getVisibility() == View.GONE) {
                    // The option visibilities are refreshed before expanding, so they reflect the
                    // connectivity at the moment of the tap.
                    showSelectPositionOptionsVisibilities();
                    if (startPointSelectorExtended) {
                        endpointSelector.setVisibility(View.VISIBLE);
                        Animation.AnimationListener listener = new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                                animateUpDownPositionSelector(false, startpointSelector, null);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                // Nothing to do

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                                // Nothing to do

                            }
                        };
                        animateUpDownPositionSelector(true, endpointSelector, listener);
                    } else {

                        animateUpDownPositionSelector(true, endpointSelector, null);
                    }
                    startPointSelectorExtended = false;
                    endPointSelectorExtended = true;
                } else {

                    animateUpDownPositionSelector(false, endpointSelector, null);
                    endPointSelectorExtended = false;

                }
                // The destination side becomes active whether its panel was opened or closed.
                fma.setIsStartingPoint(false);
                break;
            // A missing start is filled from the last known user position. Without a fix, a toast
            // is shown and the start stays null.
            case R.id.start_route:
                if (fma.getStartRoutingPlace() == null) {
                    Place p = new Place();
                    if (updatePlaceAsCurrentPosition(RoutingActivity.this, p)) {
                        fma.setStartRoutingPlace(p);
                    } else {
                        Toast.makeText(RoutingActivity.this, getResources().getString(R.string.no_position_found),
                                Toast.LENGTH_LONG).show();
                        fma.setStartRoutingPlace(null);
                    }

                }
                // A missing destination also falls back to the current position and gets the
                // TYPE_CURRENT_POSITION end type. No toast is shown if that fails.
                if (fma.getDestinationRoutingPlace() == null) {
                    Place currentPosPlace = new Place();
                    currentPosPlace.setCurrentPosition(true);

                    if (updatePlaceAsCurrentPosition(RoutingActivity.this, currentPosPlace)) {
                        fma.setDestinationRoutingPlace(currentPosPlace);
                        fma.setEndRoutingType(TYPE_CURRENT_POSITION);
                    }
                }
                // If the destination is still null, a hint toast is shown. The map is started only
                // when both places exist, so a missing start alone leaves the user on this screen
                // after the earlier toast.
                if (fma.getDestinationRoutingPlace() == null) {

                    Toast.makeText(RoutingActivity.this, getResources().getString(R.string.address_hint_label),
                            Toast.LENGTH_SHORT).show();
                } else if (fma.getStartRoutingPlace() != null) {
                    // This handoff (CONNECT_ROUTE_TO_MAP, notifyDrawRouteParam false, start
                    // MapWorkflowActivity, RESULT_OK, finish) also appears in
                    // selectPositionWorkflow and setLocationFromExternal.
                    ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_ROUTE_TO_MAP;
                    fma.notifyDrawRouteParam = false;
                    startActivity(new Intent(RoutingActivity.this, MapWorkflowActivity.class));
                    setResult(RESULT_OK);
                    finish();
                }

                // The mode is saved on every press of the start button, including presses that
                // start nothing.
                applicationPreferences.setPreference("routingType", currentRouteType);
                applicationPreferences.savePreferences();
                break;

        }

    }

    /**
     * make the selection for a current position type
     *
     * @param buttonType
     *            the position type
     */
    private void selectPositionWorkflow(int buttonType) {

        switch (buttonType) {
            case TYPE_CURRENT_POSITION:
                // check if location was found
                if (lastUserPosition != null) {
                    geocodeCurrentPosition();

                    // For the start side, the start panel is collapsed. If no destination exists
                    // yet, the destination becomes the active side and its flag is marked
                    // extended.
                    if (fma.isStartingPoint()) {
                        fma.setStartRoutingType(TYPE_CURRENT_POSITION);
                        animateUpDownPositionSelector(false, startpointSelector, null);
                        startPointSelectorExtended = false;

                        if (fma.getDestinationRoutingPlace() == null) {

                            endPointSelectorExtended = true;
                            fma.setIsStartingPoint(false);
                        }
                    } else {
                        fma.setEndRoutingType(TYPE_CURRENT_POSITION);
                        animateUpDownPositionSelector(false, endpointSelector, null);
                        endPointSelectorExtended = false;
                        // For the destination side, the map is started only if both places are set
                        // after geocodeCurrentPosition has been called.
                        if (fma.getStartRoutingPlace() != null && fma.getDestinationRoutingPlace() != null) {
                            ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_ROUTE_TO_MAP;
                            fma.notifyDrawRouteParam = false;
                            startActivity(new Intent(RoutingActivity.this, MapWorkflowActivity.class));
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                } else {
                    Toast.makeText(currentActivity, getResources().getString(R.string.no_position_found),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case TYPE_FAVORITE:
                // Each picker first records its type in fma.currentResultType.
                // setLocationFromExternal later stores that type with the returned place.
                fma.currentResultType = TYPE_FAVORITE;
                Intent nextIntent = new Intent(RoutingActivity.this, FavoritesActivity.class);
                // The picker gets the request code as an extra as well, and its result returns to
                // onActivityResult under REQUEST_CODE_SELECT_POSITION.
                nextIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                startActivityForResult(nextIntent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                break;
            case TYPE_RECENT:
                fma.currentResultType = TYPE_RECENT;
                nextIntent = new Intent(RoutingActivity.this, RecentsActivity.class);
                nextIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                startActivityForResult(nextIntent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                break;
            case TYPE_ADDRESS:
                fma.currentResultType = TYPE_ADDRESS;
                // When the app is in offline status or no internet is available, the onboard
                // address search is used; otherwise the online one is used.
                if (!NetworkUtils.isApplicationInOnlineStatus(RoutingActivity.this)
                        || !NetworkUtils.isInternetAvailable(this)) {
                    nextIntent = new Intent(RoutingActivity.this, OnboardAddressSearchActivity.class);
                } else {
                    nextIntent = new Intent(RoutingActivity.this, AddressSearchActivity.class);
                }
                nextIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                startActivityForResult(nextIntent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                break;
            case TYPE_FROM_MAP:
                // Picking from the map clears the active side's place and marks it TYPE_FROM_MAP.
                // The activity then finishes with RESULT_OK and notifyDrawRouteParam set to true,
                // without starting MapWorkflowActivity itself.
                undoChangesAfterChoosingCurrentPosition();
                ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_ROUTE_TO_MAP;
                fma.notifyDrawRouteParam = true;
                setResult(RESULT_OK);
                finish();
                break;
            case TYPE_LOCAL_SEARCH:
                fma.currentResultType = TYPE_LOCAL_SEARCH;
                nextIntent = new Intent(RoutingActivity.this, LocalSearchActivity.class);
                nextIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                startActivityForResult(nextIntent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                break;

            case TYPE_CATEGORY_SEARCH:
                fma.currentResultType = TYPE_CATEGORY_SEARCH;
                nextIntent = new Intent(RoutingActivity.this, CategorySearchActivity.class);
                nextIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                startActivityForResult(nextIntent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                break;
            case TYPE_FOURSQUARE_SEARCH:
                fma.currentResultType = TYPE_FOURSQUARE_SEARCH;
                nextIntent = new Intent(RoutingActivity.this, OnlineSearchActivity.class);
                Bundle extras = new Bundle();
                // The provider is chosen through the "onlineSearchActivity" extra, while the
                // result still arrives under REQUEST_CODE_SELECT_POSITION.
                extras.putInt("onlineSearchActivity", ActivitiesRequestCodes.REQUEST_CODE_FOURSQUARE_ACTIVITY);
                extras.putInt("requestCode", 6);
                nextIntent.putExtras(extras);
                startActivityForResult(nextIntent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                break;
            case TYPE_TRIPADVISOR_SEARCH:
                fma.currentResultType = TYPE_TRIPADVISOR_SEARCH;
                nextIntent = new Intent(RoutingActivity.this, OnlineSearchActivity.class);
                extras = new Bundle();
                extras.putInt("onlineSearchActivity", ActivitiesRequestCodes.REQUEST_CODE_TRIPADVISOR_ACTIVITY);
                extras.putInt("requestCode", 6);
                nextIntent.putExtras(extras);
                startActivityForResult(nextIntent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                break;
        }
    }

    /**
     * undo possible changes after choosing current position as point
     */
    private void undoChangesAfterChoosingCurrentPosition() {

        // Only the active side is reset; the other side's place and type are left as they are.
        if (fma.isStartingPoint()) {
            fma.setStartRoutingPlace(null);
            fma.setStartRoutingType(TYPE_FROM_MAP);
        } else {
            fma.setDestinationRoutingPlace(null);
            fma.setEndRoutingType(TYPE_FROM_MAP);
        }

    }

    /**
     * Sets the selected route type and shows the other route types in the drop-down menu
     */
    private void setRouteType(int routeType) {

        // Each branch sets the dropdown icon, hides the chosen mode's item and shows the other
        // two, then records the mode. For example, PEDESTRIAN_ROUTE_TYPE hides the pedestrian
        // item, shows car and bicycle, keeps the top separator and hides the bottom one.
        if (routeType == FAST_CAR_ROUTE_TYPE) {
            ((ImageButton) dropdownButton).setImageResource(R.drawable.icon_dropdownmenu_car);
            dropdownLayout.findViewById(R.id.route_type_car).setVisibility(View.GONE);
            dropdownLayout.findViewById(R.id.top_separator).setVisibility(View.VISIBLE);
            dropdownLayout.findViewById(R.id.bottom_separator).setVisibility(View.VISIBLE);

            dropdownLayout.findViewById(R.id.route_type_bicycle).setVisibility(View.VISIBLE);
            dropdownLayout.findViewById(R.id.route_type_pedestrian).setVisibility(View.VISIBLE);
            currentRouteType = FAST_CAR_ROUTE_TYPE;
        } else if (routeType == PEDESTRIAN_ROUTE_TYPE) {
            ((ImageButton) dropdownButton).setImageResource(R.drawable.icon_dropdownmenu_pedestrian);
            dropdownLayout.findViewById(R.id.route_type_pedestrian).setVisibility(View.GONE);
            dropdownLayout.findViewById(R.id.top_separator).setVisibility(View.VISIBLE);
            dropdownLayout.findViewById(R.id.bottom_separator).setVisibility(View.GONE);

            dropdownLayout.findViewById(R.id.route_type_car).setVisibility(View.VISIBLE);
            dropdownLayout.findViewById(R.id.route_type_bicycle).setVisibility(View.VISIBLE);
            currentRouteType = PEDESTRIAN_ROUTE_TYPE;

        } else if (routeType == BICYCLE_ROUTE_TYPE) {
            ((ImageButton) dropdownButton).setImageResource(R.drawable.icon_dropdownmenu_bike);
            dropdownLayout.findViewById(R.id.route_type_bicycle).setVisibility(View.GONE);
            dropdownLayout.findViewById(R.id.top_separator).setVisibility(View.GONE);
            dropdownLayout.findViewById(R.id.bottom_separator).setVisibility(View.VISIBLE);

            dropdownLayout.findViewById(R.id.route_type_car).setVisibility(View.VISIBLE);
            dropdownLayout.findViewById(R.id.route_type_pedestrian).setVisibility(View.VISIBLE);
            currentRouteType = BICYCLE_ROUTE_TYPE;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // currentActivity is pointed back at this screen before the returned place is handled,
        // since toasts elsewhere in this class use it.
        super.onActivityResult(requestCode, resultCode, data);
        currentActivity = RoutingActivity.this;
        switch (requestCode) {
            case ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION:

                // Only position-selection results are handled. A null data intent, such as from a
                // picker left without choosing, changes nothing.
                if (data != null) {

                    setLocationFromExternal((Place) data.getParcelableExtra("dataArray"));
                }
                break;

        }
    }

    /**
     * called on destroy
     */
    @Override
    protected void onDestroy() {

        // The activity is removed from the base class registry before the framework destroys it.
        BaseActivity.removeActivity(RoutingActivity.class);
        super.onDestroy();

    }

    /**
     * function called on configuration change
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The menu bar is initialised if needed so that its scroll offset can be read before the
        // layout is replaced.
        if (menuBarScrollView == null) {
            initializeMenuBar();
        }
        int menuBarLastPositionY = menuBarScrollView.getScrollY();
        super.onConfigurationChanged(newConfig);
        if (!mustCloseAllActivities) {
            // Setting the content view again discards every view reference, so initializeViews
            // re-fetches them and the row texts are rebuilt from the places held on fma.
            setContentView(R.layout.routing_activity);
            setActivityTitle(getResources().getString(R.string.route_label));
            initializeViews();
            adjustDropDownState();
            // A panel is reopened only when its flag is set and the other one is not, so at most
            // one panel is shown after rotation.
            if (startPointSelectorExtended && !endPointSelectorExtended) {
                this.startpointSelector.setVisibility(View.VISIBLE);
            } else {
                this.startpointSelector.setVisibility(View.GONE);
            }
            if (endPointSelectorExtended && !startPointSelectorExtended) {
                this.endpointSelector.setVisibility(View.VISIBLE);

            }

            if (fma.getStartRoutingPlace() != null) {
                start.setText(fma.getStartRoutingPlace().getDisplayedName());
                setAddressField(fma.getStartRoutingPlace(), startAddress);
            } else {
                // Unlike onCreate, a missing start place shows the select-position prompt here
                // instead of geocoding the current position.
                start.setText(getString(R.string.select_position_label));
                startAddress.setVisibility(View.GONE);
            }

            if (fma.getDestinationRoutingPlace() != null) {
                dest.setText(fma.getDestinationRoutingPlace().getDisplayedName());

                setAddressField(fma.getDestinationRoutingPlace(), destAddress);
            } else {
                dest.setText(getString(R.string.select_position_label));
                destAddress.setVisibility(View.GONE);
            }

            // Restores the menu bar to the scroll offset saved before the layout was replaced.
            reinitializeTheMenuAfterConfigurationChanged(menuBarLastPositionY);
        }
    }

    /**
     * Initialize routing activity's views
     */
    private void initializeViews() {

        // fma and the preferences are fetched here, so this must run before any code that reads
        // the routing state.
        fma = (ForeverMapApplication) getApplication();
        applicationPreferences = fma.getApplicationPreferences();
        // The dropdown items must exist before setRouteType, because setRouteType changes
        // dropdownButton and the items in dropdownLayout.
        initializeDropdownItems();
        setRouteType(applicationPreferences.getIntPreference("routingType"));
        start = (TextView) findViewById(R.id.selected_position_text_view);
        dest = (TextView) findViewById(R.id.end_position_textview);

        startAddress = (TextView) findViewById(R.id.selected_position_address);

        destAddress = (TextView) findViewById(R.id.end_position_address);
        startpointSelector = (ViewGroup) findViewById(R.id.position_select_workflow);
        endpointSelector = (ViewGroup) findViewById(R.id.routing_position_select_expanded);
        // These three options are forced visible in both panels.
        // showSelectPositionOptionsVisibilities may hide local search again when the app is
        // online.
        startpointSelector.findViewById(R.id.from_map_button).setVisibility(View.VISIBLE);
        endpointSelector.findViewById(R.id.from_map_button).setVisibility(View.VISIBLE);
        startpointSelector.findViewById(R.id.local_search_button).setVisibility(View.VISIBLE);
        endpointSelector.findViewById(R.id.local_search_button).setVisibility(View.VISIBLE);
        startpointSelector.findViewById(R.id.category_search_button).setVisibility(View.VISIBLE);
        endpointSelector.findViewById(R.id.category_search_button).setVisibility(View.VISIBLE);

        // set the font type
        start.setTypeface(fma.getTypeFace());
        dest.setTypeface(fma.getTypeFace());
        startAddress.setTypeface(fma.getTypeFace());
        destAddress.setTypeface(fma.getTypeFace());
    }

    /**
     * Set the location from an external activity
     *
     * @param p
     *            the received place
     */
    private void setLocationFromExternal(Place p) {

        // The active side decides where the place goes. A destination is stored with the pending
        // result type, its panel is collapsed, and the map starts straight away if a start place
        // already exists.
        if (!fma.isStartingPoint()) {

            fma.setEndRoutingType(fma.currentResultType);
            fma.setDestinationRoutingPlace(p);
            dest.setText(p.getDisplayedName());
            endpointSelector.setVisibility(View.GONE);
            endPointSelectorExtended = false;
            setAddressField(p, destAddress);
            if (fma.getStartRoutingPlace() != null) {
                ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_ROUTE_TO_MAP;
                fma.notifyDrawRouteParam = false;
                startActivity(new Intent(RoutingActivity.this, MapWorkflowActivity.class));
                setResult(RESULT_OK);
                finish();
            }

        } else {
            // For the start side, the place and its type are stored, the row is updated and the
            // start panel is collapsed.
            setAddressField(p, startAddress);
            fma.setStartRoutingType(fma.currentResultType);
            fma.setStartRoutingPlace(p);
            start.setText(p.getDisplayedName());
            startpointSelector.setVisibility(View.GONE);
            startPointSelectorExtended = false;

        }
        // While no destination exists, the destination panel is opened and made the active side.
        // Choosing a start therefore leads directly to choosing the destination.
        if (fma.getDestinationRoutingPlace() == null) {
            endpointSelector.setVisibility(View.VISIBLE);
            endPointSelectorExtended = true;
            fma.setIsStartingPoint(false);
        }

    }

    /**
     * set the start point fields with the position found or set from external
     */
    protected void setStartingPointFields() {

        // The update is posted to the UI thread, so this method may be called from a background
        // thread. A null start shows the current-position label and a no-position toast.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (fma.getStartRoutingPlace() != null) {

                    start.setText(fma.getStartRoutingPlace().getDisplayedName());
                    setAddressField(fma.getStartRoutingPlace(), startAddress);

                } else {
                    start.setText(getString(R.string.current_position_label));
                    startAddress.setVisibility(View.GONE);
                    Toast.makeText(currentActivity, getResources().getString(R.string.no_position_found),
                            Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * set the destination point fields with the position found or set from external
     */
    protected void setDestinationPointFields() {

        // This mirrors setStartingPointFields for the destination row and posts its update to the
        // UI thread in the same way.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (fma.getDestinationRoutingPlace() != null) {

                    dest.setText(fma.getDestinationRoutingPlace().getDisplayedName());
                    setAddressField(fma.getDestinationRoutingPlace(), destAddress);

                } else {
                    dest.setText(getString(R.string.current_position_label));
                    destAddress.setVisibility(View.GONE);
                    Toast.makeText(currentActivity, getResources().getString(R.string.no_position_found),
                            Toast.LENGTH_LONG).show();

                }

            }
        });

    }

    /**
     * Set the visibilities of the select position options: local search when offline, TripAdvisor and Foursquare
     * search when online
     */
    private void showSelectPositionOptionsVisibilities() {

        // The app counts as offline if it is not in online status or no internet is available.
        // Offline shows local search and hides the TripAdvisor and Foursquare options in both
        // panels; online does the reverse.
        boolean offline = false;
        if (!NetworkUtils.isApplicationInOnlineStatus(this) || !NetworkUtils.isInternetAvailable(this)) {
            offline = true;
        }
        if (offline) {
            this.startpointSelector.findViewById(R.id.local_search_button).setVisibility(View.VISIBLE);
            this.startpointSelector.findViewById(R.id.tripadvisor_search_button).setVisibility(View.GONE);
            this.startpointSelector.findViewById(R.id.foursquare_search_button).setVisibility(View.GONE);
            this.endpointSelector.findViewById(R.id.local_search_button).setVisibility(View.VISIBLE);
            this.endpointSelector.findViewById(R.id.tripadvisor_search_button).setVisibility(View.GONE);
            this.endpointSelector.findViewById(R.id.foursquare_search_button).setVisibility(View.GONE);
        } else {
            this.startpointSelector.findViewById(R.id.local_search_button).setVisibility(View.GONE);
            this.startpointSelector.findViewById(R.id.tripadvisor_search_button).setVisibility(View.VISIBLE);
            this.startpointSelector.findViewById(R.id.foursquare_search_button).setVisibility(View.VISIBLE);
            this.endpointSelector.findViewById(R.id.local_search_button).setVisibility(View.GONE);
            this.endpointSelector.findViewById(R.id.tripadvisor_search_button).setVisibility(View.VISIBLE);
            this.endpointSelector.findViewById(R.id.foursquare_search_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the current user position as place
     *
     * @param context
     *            Activity context
     * @param place
     *            the place to set to current user position
     */
    public static boolean updatePlaceAsCurrentPosition(Activity context, Place place) {

        // The place is flagged as the current position even when the method returns false. The
        // return value is false only when lastUserPosition is null.
        boolean placeIsCurrentPosition = true;

        place.setCurrentPosition(true);

        ForeverMapApplication mapApp = (ForeverMapApplication) context.getApplicationContext();

        // Latitude and longitude are copied from the shared lastUserPosition, and the Mercator
        // coordinates are then derived using the application object.
        if (lastUserPosition != null) {
            place.setLatitude(lastUserPosition.getLatitude());
            place.setLongitude(lastUserPosition.getLongitude());
            place.addMercatorCoordinates(mapApp);

        } else {

            placeIsCurrentPosition = false;
        }

        return placeIsCurrentPosition;
    }

}
