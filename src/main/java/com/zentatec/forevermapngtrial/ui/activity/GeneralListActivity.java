/*
 * Runs one list screen that serves several workflows; the request code in the intent and the
 * results source stored on the application object decide what it shows. It can show results
 * already stored by the application, start an address search or a nearby search, list countries to
 * pick from, or show places passed in the intent. It also pages through Foursquare or TripAdvisor
 * results by asking again for a larger count each time the user scrolls to the end. Provider
 * answers reach listener classes that switch to the UI thread, and they are dropped once the
 * static backWasPressed flag is set. The shared openedActivitiesStack and startingWorkflow decide
 * where a tapped row or the back action leads, and the tapped place reaches the map through fields
 * on the application object. Showing a spinner through startStopAnimation schedules a delayed
 * check that cancels a search still loading and offers a retry.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.DownloadItem;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.adapter.ContactsListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.adapter.DownloadListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.adapter.GenericListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.adapter.OnlineSearchListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.adapter.SimpleListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.search.SKAddress;
import com.zentatec.ngx.search.SKPlace;
import com.zentatec.ngx.search.SKSearchListener;
import com.zentatec.ngx.search.SKSearchManager;
import com.zentatec.ngx.search.foursquare.SKFoursquareSearchManager;
import com.zentatec.ngx.search.tripadvisor.SKTripAdvisorSearchManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * this Activity
 * is responsible of: 1) displaying the search results 2) deciding the next activity starting from the
 * current workflow
 */
public class GeneralListActivity extends DropdownActivity {

    /**
     * Passed, with FOURSQUARE_IMAGE_WIDTH, as the requested image size in each of the four
     * Foursquare startLocalSearch calls in this class.
     */
    public static final int FOURSQUARE_IMAGE_HEIGHT = 200;

    public static final int FOURSQUARE_IMAGE_WIDTH = 200;
    /** The time (in seconds) in which the search flows must return results. */
    public static final int SEARCH_FLOWS_TIMEOUT = 15;
    /** The time (in seconds) in which the online search (tripadvisor, foursquare) flows must return results. */
    public static final int ONLINE_SEARCH_RESULTS_TIMEOUT = 20;
    /**
     * Page size for online results. The first request and a retry ask for this many places. Each
     * scroll to the end asks for data.size() plus this many, so 20 shown rows lead to a request
     * for 40.
     */
    public static final int RESULTS_TO_LOAD = 20;
    /**
     * All the search results, kept when the number of drawn results is limited
     */
    public static List<Place> allSearchResults = new ArrayList<Place>();
    /**
     * Static, so it is shared by every instance. onPause and handleBackAction set it and onResume
     * clears it. While it is true, all four search listeners drop their results and the scroll
     * listener does not page.
     */
    public static boolean backWasPressed;
    /**
     * Set to true by limitNumberOfDrawnSearchResults when the list was longer than the device cap.
     * Nothing in this class sets it back to false.
     */
    public static boolean limitationWasNeeded;
    /**
     * Appended after each code in handleCallType's StringBuilder of added codes, so two added maps
     * give text of the form AB|CD|.
     */
    private static final String codeDelimeter = "|";
    /**
     * Created only for SOURCE_ADDRESS_SEARCH in initialize. stopSpinner cancels it only when the
     * source is that same value.
     */
    public SKSearchManager addressSearchManager;
    /**
     * Created for SOURCE_LOCAL_SEARCH in initialize; its results arrive in LocalSearchListener.
     */
    public SKSearchManager localSearchManager;
    /**
     * Created in setFoursquareListScreen and again in onResume with a new listener. onPause,
     * handleBackAction and the timeout paths cancel it.
     */
    public SKFoursquareSearchManager foursquareSearchManager;
    /**
     * TripAdvisor counterpart of foursquareSearchManager, with the same life cycle; its results
     * arrive in TripAdvisorSearchListener.
     */
    public SKTripAdvisorSearchManager tripAdvisorSearchManager;
    /**
     * Application object cached in onCreate. It holds the results source, the stored search
     * results and the preferences read throughout this class.
     */
    private ForeverMapApplication mapApp;
    /** This variable indicates what action is currently making the call to the GeneralListActivity. */
    private int requestCode;
    /**
     * Intent that started the screen. Callbacks read it again later for the requestCode extra and
     * the activityTitleKey title.
     */
    private Intent callingIntent;
    /************************************** booleans ***********************************************/
    private boolean mustOrderFoursquareData;
    /**
     * TripAdvisor counterpart of mustOrderFoursquareData.
     */
    private boolean mustOrderTripAdvisorData;
    /**
     * Guards paging so only one next-page request runs at a time. It is set when a page request
     * starts and cleared when results or the timeout arrive, in onResume and at the end of
     * initialize. stopSpinner also reads it to choose the longer timeout.
     */
    private boolean onlineSearchRequestIsPerforming;
    /** The search center used by the online searches. */
    private Place selectedPlace;
    /**
     * Distance each place had before limitNumberOfDrawnSearchResults replaced it with the distance
     * to the tapped place. setInitialDistances writes these values back.
     */
    private Map<Place, Double> initialDistances = new HashMap<Place, Double>();
    /************************************** foursquare **********************************************/
    private String foursquareCategory;
    /**
     * List of places for which geocoding is needed. This list is passed to the geocoder.
     */
    private List<Place> placesForGeocoding = new ArrayList<Place>();
    /**
     * The layout for sort buttons and the list view.
     */
    private View listContainer;
    /**
     * Indicates that all the results have been already loaded.
     */
    private boolean allResultsLoaded = false;
    /** The number of times TripAdvisor results were loaded, after hitting the bottom of the page. */
    private int timesTripadvisorResultsLoaded = 0;
    /** The number of times Foursquare results were loaded, after hitting the bottom of the page. */
    private int timesFoursquareResultsLoaded = 0;
    /** The adapter responsible of list rendering. */
    private GenericListAdapter adapter;
    /** The button that shows the results on the map. */
    private ImageButton mapButton;
    /** The list view that displays the generic results. */
    private ListView listView;
    /**
     * Header row that holds the provider icon. initialize hides it, and only
     * setLayoutsForOnlineSearchResultsList shows it again.
     */
    private RelativeLayout poweredByLayout;
    /**
     * Set to the Foursquare or TripAdvisor image by the matching set...ListScreen method.
     */
    private ImageView poweredByIcon;
    /**
     * The scroll listener that loads more online results when the end of the list is reached.
     */
    private AbsListView.OnScrollListener onlineSearchListScrollListener = new AbsListView.OnScrollListener() {

        // Last values reported by onScroll, read when scrolling comes to rest.
        private int currentFirstVisibleItem;

        int currentVisibleItemCount;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Paging is checked only when scrolling stops, the screen is not being left and at
            // least one row is visible.
            if (!backWasPressed && currentVisibleItemCount > 0) {
                // Index of the last visible row. For example, first visible 12 and 9 visible give
                // 20; with 20 data rows that equals data.size(), so the first footer after the
                // data rows is in view.
                int currentLastVisibleItem = ((currentFirstVisibleItem + currentVisibleItemCount) - 1);
                // No request is made while one is pending or after a page added nothing new.
                if (currentLastVisibleItem == data.size() &&
                        !allResultsLoaded && !onlineSearchRequestIsPerforming) {
                    boolean online = NetworkUtils.isInternetAvailable(GeneralListActivity.this);
                    // Without a connection, a dialog offers a retry, which replays this method, or
                    // the offline workflow.
                    if(!online){
                        treatNoWifiCase((byte) 10, false);
                    } else {
                        // Set before the request starts so that later scroll stops cannot start a
                        // second one.
                        onlineSearchRequestIsPerforming = true;
                        // Keeps the last data row in view while the next page loads.
                        listView.setSelection(data.size() - 1);
                        startStopAnimation(true, R.id.loading_bar_progress_indicator);
                        setNewlyAddedOnlineSearchResults();
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            currentFirstVisibleItem = firstVisibleItem;
            currentVisibleItemCount = visibleItemCount;
        }
    };
    private List<Place> data;
    /** The thread in which the reverse geocoding is done. */
    private ReverseGeocodingThread reverseGeocodingThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result_activity);
        mapApp = (ForeverMapApplication) getApplication();
        // A pending forced exit skips all setup: the screen closes, or first shows the SD card
        // dialog if that dialog has not been shown yet.
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            // data must exist before initialize, which fills it from stored results or from search
            // callbacks.
            data = new ArrayList<Place>();
            currentActivity = GeneralListActivity.this;
            addActivity(GeneralListActivity.this, GeneralListActivity.class);
            // Pushes this class only when it is not already on top of the stack, so rebuilding the
            // screen does not add a duplicate entry. An empty stack also makes this class the
            // starting workflow.
            if (openedActivitiesStack.isEmpty() ||
                    !openedActivitiesStack.isEmpty()
                            && openedActivitiesStack.peek() != GeneralListActivity.class) {
                if (openedActivitiesStack.isEmpty()) {
                    startingWorkflow = GeneralListActivity.class;
                }
                openedActivitiesStack.push(GeneralListActivity.class);
            }
            callingIntent = getIntent();

            // Defaults to 0 when the intent carries no requestCode extra.
            requestCode = callingIntent.getIntExtra("requestCode", 0);
            initialize();
        }
    }

    /**
     * Initialize the controls of the Activity
     */
    private void initialize() {
        initializeDropdownItems();
        mapButton = (ImageButton) findViewById(R.id.map_button);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setVerticalFadingEdgeEnabled(true);
        // Title from the intent. It is replaced by a result count only when it equals the
        // search_result_label string.
        String title = callingIntent.getStringExtra("activityTitleKey");
        // A free-text Foursquare search sends an empty category. Otherwise the category comes from
        // foursquareSearchItems at the index chosen in OnlineSearchActivity.
        if (OnlineSearchActivity.withFoursquareSearchTerm) {
            foursquareCategory = "";
        } else {
            foursquareCategory = getResources().getStringArray(R.array.foursquareSearchItems)[OnlineSearchActivity.selectedCategoryIndex];
        }
        // The attributions footer is added as a non-selectable row. It is added before any spinner
        // footer from setLayoutsForOnlineSearchResultsList, so it comes first below the data.
        if (mapApp.getAttributions() != null) {
            View footerView = getLayoutInflater().inflate(R.layout.element_results_info, null);
            listView.addFooterView(footerView, null, false);
        }
        poweredByLayout = (RelativeLayout) findViewById(R.id.top_row_container);
        poweredByLayout.setVisibility(View.GONE);
        boolean mustHideActivityTitle = false;
        // Country selection and request code 9 are built by handleCallType. Every other request
        // code shows search results.
        if (requestCode != ActivitiesRequestCodes.REQUEST_CODE_COUNTRY_SELECT && requestCode != 9) {
            // When the application already holds results from an earlier search, they are shown
            // again and no new search starts.
            if (!mapApp.getSearchResults().isEmpty()) {
                showBackButton(true);
                // When the user is choosing a position, the map button stays invisible but keeps
                // its space.
                if (requestCode == ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION) {
                    findViewById(R.id.map_button).setVisibility(View.INVISIBLE);
                }
                // After limitNumberOfDrawnSearchResults has run, the application's stored results
                // hold only the nearest places. allSearchResults still holds the full list, so it
                // is used first.
                if (allSearchResults.isEmpty()) {
                    data.addAll(mapApp.getSearchResults().values());
                } else {
                    data.addAll(allSearchResults);
                }
                // Offline results start sorted by distance. Saving sort order 1 keeps the dropdown
                // highlight consistent with that sort.
                if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_LOCAL_SEARCH ||
                        mapApp.getResultsSource() == ForeverMapApplication.SOURCE_CATEGORY_SEARCH) {
                    Collections.sort(data, Place.DISTANCE_COMPARATOR);
                    mapApp.getApplicationPreferences().setPreference("categoryLocalSearchSortOrder", 1);
                    mapApp.getApplicationPreferences().savePreferences();
                    // The dropdown offers the top element (order 0, by name) and the middle
                    // element (order 1, by distance). The bottom element is hidden for these
                    // sources.
                    dropdownButton.setVisibility(View.VISIBLE);
                    Button middleElement = (Button) findViewById(R.id.middle_element);
                    middleElement.setText(R.string.sort_by_distance);
                    middleElement.setHorizontallyScrolling(true);
                    Button bottomElement = (Button) findViewById(R.id.bottom_element);
                    bottomElement.setVisibility(View.GONE);
                    findViewById(R.id.first_separator).setVisibility(View.VISIBLE);
                    setDropdownSeparators();
                    // The map button and its separator are hidden when the workflow started in
                    // NavigateActivity, FavoritesActivity or RoutingActivity.
                    if (startingWorkflow == NavigateActivity.class ||
                            startingWorkflow == FavoritesActivity.class ||
                            startingWorkflow == RoutingActivity.class) {
                        mapButton.setVisibility(View.GONE);
                        findViewById(R.id.first_separator).setVisibility(View.GONE);
                    } else {
                        mapButton.setVisibility(View.VISIBLE);
                    }
                    adapter = new SimpleListAdapter(GeneralListActivity.this, 0, data);
                } else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_TRIPADVISOR_SEARCH) {
                    mustHideActivityTitle = true;
                    // With stored results present, setTripAdvisorListScreen shows them through
                    // updateWithOnlineSearchResults and does not search. stopSpinner still
                    // schedules the timeout check.
                    setTripAdvisorListScreen();
                    stopSpinner(R.id.background_loading_indicator);
                } else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_FOURSQUARE_SEARCH) {
                    mustHideActivityTitle = true;
                    setFoursquareListScreen();
                    stopSpinner(R.id.background_loading_indicator);
                } else {
                    if (startingWorkflow == NavigateActivity.class ||
                            startingWorkflow == FavoritesActivity.class || startingWorkflow == RoutingActivity.class) {
                        mapButton.setVisibility(View.GONE);
                        findViewById(R.id.first_separator).setVisibility(View.GONE);
                    } else {
                        mapButton.setVisibility(View.VISIBLE);
                    }
                    adapter = new SimpleListAdapter(GeneralListActivity.this, 1, data);
                }
                listView.setAdapter(adapter);
            } else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_TRIPADVISOR_SEARCH) {
                // No stored results: the spinner is shown and the matching set...ListScreen method
                // starts the first provider request.
                mustHideActivityTitle = true;
                // sort by popularity and category search
                startStopAnimation(true, R.id.background_loading_indicator);
                setTripAdvisorListScreen();
            } else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_FOURSQUARE_SEARCH) {
                mustHideActivityTitle = true;
                // sort by popularity and category search
                startStopAnimation(true, R.id.background_loading_indicator);
                setFoursquareListScreen();
            } else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_ADDRESS_SEARCH) {
                showBackButton(true);
                startStopAnimation(true, R.id.background_loading_indicator);
                // The listener must exist before startSearch, which reports back through
                // AddressSearchListener.
                addressSearchManager = new SKSearchManager(new AddressSearchListener());
                // The address to search arrives as a parcelable extra under dataArray.
                final SKAddress address = getIntent().getParcelableExtra("dataArray");
                if (mapApp.getSearchResults().isEmpty()) {
                    startSearch(address);
                } else {
                    updateWithOnlineSearchResults(data, (byte) 15);
                }
            } else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_LOCAL_SEARCH) {
                showBackButton(true);
                startStopAnimation(true, R.id.background_loading_indicator);
                localSearchManager = new SKSearchManager(new LocalSearchListener());
                Bundle b = getIntent().getBundleExtra("dataArray");
                // Nearby search around the bundle's coordinates and radius; longitude comes before
                // latitude in this call. Any status other than 0 ends here with a dialog or a
                // toast. On 0, results come later to LocalSearchListener.
                int searchResultStatus = localSearchManager.startNearbySearch(
                        b.getString("searchTerm"),
                        b.getDouble("longitude"),
                        b.getDouble("latitude"),
                        b.getInt("searchRadius"),
                        1,
                        1,
                        21, false, null);
                // Without map data, action 12 resets the workflow state and opens the download
                // screen from the upgrades entry point. Any other action only closes this screen.
                if (searchResultStatus == NO_MAP_DATA_RESPONSE) {
                    dialogView.createDialog(
                            GeneralListActivity.this,
                            (byte) 6,
                            getResources().getString(R.string.no_map_data_title_offline_search),
                            getResources().getString(R.string.no_map_data_message_local_search),
                            new DialogHandler() {
                                @Override
                                public void handleDialog(byte dialogType, byte actionType, int... itemIndex) {
                                    if (actionType == 12) {
                                        // Removes this screen's stack entry before leaving for the
                                        // download screen.
                                        openedActivitiesStack.pop();
                                        startingWorkflow = null;
                                        wentThroughMapWhileSelectingSearchCenter = false;
                                        mapApp.setDownloadEntryPoint(UPGRADES_POINT);
                                        startActivity(new Intent(GeneralListActivity.this, DownloadActivity.class));
                                        finish();
                                    } else {
                                        finish();
                                    }
                                }
                            }, null, null, true, getString(R.string.change_search_center_button_label),
                            getString(R.string.add_map_label));
                } else if (searchResultStatus != 0) {
                    Toast.makeText(BaseActivity.currentActivity,
                            BaseActivity.currentActivity.getResources().getString(R.string.empty_result_message),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            handleCallType();
        }
        // Online sources set their own title once results arrive, so this block only runs for the
        // other sources.
        if (!mustHideActivityTitle) {
            if (data != null && getResources().getString(R.string.search_result_label).equals(title)) {
                // One row gives "1 " plus result_label; five rows give "5 " plus
                // search_result_label.
                if (data.size() == 1) {
                    title = data.size() + " " + getResources().getString(R.string.result_label);
                } else {
                    title = data.size() + " " + getResources().getString(R.string.search_result_label);
                }
            }
            setActivityTitle(title);
        }
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Bolds the dropdown element that matches the saved sort order for the current source.
        setSortOrderLayoutSelected();
        // Resets paging so the first scroll to the end may request a page.
        onlineSearchRequestIsPerforming = false;
    }

    /**
     * Starts the address search.
     */
    private void startSearch(final SKAddress address) {
        int searchResultStatus;
        // The flag passed to startAddressSearch is true only when the application is in online
        // status and the internet is reachable.
        if (NetworkUtils.isApplicationInOnlineStatus(GeneralListActivity.this) &&
                NetworkUtils.isInternetAvailable(this)) {
            searchResultStatus = addressSearchManager.startAddressSearch(address, true);
        } else {
            searchResultStatus = addressSearchManager.startAddressSearch(address, false);
        }
        // A non-zero status means the search did not start. The spinner stops, and the dialog
        // appears only while isAddressSeachActivityOpened returns true.
        if (searchResultStatus != 0) {
            startStopAnimation(false, R.id.background_loading_indicator);
            if (isAddressSeachActivityOpened()) {
                dialogView.createDialog(
                        GeneralListActivity.this,
                        (byte) 6,
                        getResources().getString(R.string.geocoder_dialog_title),
                        getResources().getString(R.string.geocoder_dialog_message),
                        new DialogHandler() {
                            @Override
                            public void handleDialog(byte dialogType, byte actionType, int... itemIndex) {
                                // Action 11 retries the same address, which can bring up this
                                // dialog again if it fails once more.
                                if (actionType == 11) {
                                    startSearch(address);
                                } else if (actionType == 12) {
                                    // Action 12 restarts the workflow at
                                    // OnboardAddressSearchActivity with a fresh stack. It keeps
                                    // the select-position request code when this screen was opened
                                    // with it.
                                    wentThroughMapWhileSelectingSearchCenter = true;
                                    openedActivitiesStack.clear();
                                    startingWorkflow = OnboardAddressSearchActivity.class;
                                    openedActivitiesStack.push(OnboardAddressSearchActivity.class);
                                    finish();
                                    Intent i = new Intent(GeneralListActivity.this, OnboardAddressSearchActivity.class);
                                    if (requestCode == ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION) {
                                        i.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                                        startActivityForResult(i, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                                    } else {
                                        startActivity(i);
                                    }
                                }
                            }
                        }, null, null, true,
                        getResources().getString(R.string.retry_label),
                        getResources().getString(R.string.geocoder_dialog_offline_mode));
            }
        }
    }

    /**
     * Handles the online data received from the callback functions for Trip Advisor and Foursquare sources.
     *
     * @param skPlaces      the places received from the server
     * @param timesLoaded   for tripadvisor and foursquare sources: if this is the first trial loading result
     * @param mustOrderData whether the list is reloaded after a sort order change
     * @param itemType      the item type (TripAdvisor results, Foursquare results, TripAdvisor results by category,
     *                      etc)
     */
    private void handleOnlineDataFromCallbacks(List<SKPlace> skPlaces, int timesLoaded,
                                               boolean mustOrderData, int itemType) {
        // An empty answer matters only on the first load: the user sees a toast and the screen
        // goes back. An empty later page changes nothing here.
        if (skPlaces.size() > 0) {
            // convertToPlaces receives the search center chosen by getSearchCenterPosition.
            ArrayList<Place> placesToBeDisplayed = ForeverMapUtils.convertToPlaces(skPlaces,
                    GeneralListActivity.this, getSearchCenterPosition());
            // On the first page (counter 0) or after a re-sort, the converted list replaces data
            // and gets a new adapter. A re-sort asks again for data.size() places, so the new list
            // already has the same length.
            if (timesLoaded == 0 || mustOrderData) {
                data = placesToBeDisplayed;
                adapter = new OnlineSearchListAdapter(GeneralListActivity.this, itemType,
                        data, selectedPlace);
                listView.setAdapter(adapter);
                timesLoaded++;
                // Item types 15 and 17 come from FoursquareSearchListener, and 14 and 16 from
                // TripAdvisorSearchListener, so only the answering provider's re-sort flag is
                // cleared.
                if (itemType == 15 || itemType == 17) {
                    mustOrderFoursquareData = false;
                } else if (itemType == 14 || itemType == 16) {
                    mustOrderTripAdvisorData = false;
                }
            } else {
                // Each page request asks for the whole list up to data.size() plus
                // RESULTS_TO_LOAD. If the answer is no longer than what is shown, nothing new
                // exists. For example, 40 rows, 60 asked for and 40 returned set allResultsLoaded,
                // and paging stops.
                if (data != null && data.size() == skPlaces.size()) {
                    allResultsLoaded = true;
                } else {
                    // Otherwise only places not already in data, as judged by Place.equals, are
                    // appended. The provider repeats the head of the list, and this keeps it from
                    // being shown twice.
                    for (Place place : placesToBeDisplayed) {
                        if (!data.contains(place)) {
                            data.add(place);
                        }
                    }
                    refreshData();
                }
                // The paging spinner hides after both outcomes of a later page.
                startStopAnimation(false, R.id.loading_bar_progress_indicator);
            }
            // Category ids and the stored results are built from the places just received, not
            // from the whole of data.
            setCategoryToEachPlace(placesToBeDisplayed);
            buildSearchResultsMap(placesToBeDisplayed);
            String title = callingIntent.getStringExtra("activityTitleKey");
            if (data != null && getResources().getString(R.string.search_result_label).equals(title)) {
                if (data.size() == 1) {
                    title = data.size() + " " + getResources().getString(R.string.result_label);
                } else {
                    title = data.size() + " " + getResources().getString(R.string.search_result_label);
                }
            }
            setActivityTitle(title);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            startStopAnimation(false, R.id.background_loading_indicator);
            // Shows the list again; a re-sort hides it while the request runs.
            listContainer.setVisibility(View.VISIBLE);
            // Frees paging so the next scroll to the end can request a page.
            onlineSearchRequestIsPerforming = false;
        } else {
            if (timesLoaded == 0) {
                startStopAnimation(false, R.id.background_loading_indicator);
                Toast.makeText(BaseActivity.currentActivity,
                        BaseActivity.currentActivity.getResources().getString(R.string.empty_result_message),
                        Toast.LENGTH_SHORT).show();
                handleBackAction();
                onlineSearchRequestIsPerforming = false;
            }
        }
    }

    /**
     * Sets the category id for each place.
     * Used for displaying the corresponding icon for the online results list.
     */
    private void setCategoryToEachPlace(List<Place> places) {
        // Each provider maps the category index chosen in OnlineSearchActivity to a category id in
        // its own way. Indices without a case leave the place's category as it was.
        for (Place place : places) {
            if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_TRIPADVISOR_SEARCH) {
                switch (OnlineSearchActivity.selectedCategoryIndex) {
                    case 0:
                        place.setCategoryID(OnlineSearchActivity.SEARCH_CATEGORY_HOTEL);
                        break;
                    case 1:
                        place.setCategoryID(OnlineSearchActivity.SEARCH_CATEGORY_RESTAURANT);
                        break;
                    default:
                        break;
                }
            } else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_FOURSQUARE_SEARCH) {
                switch (OnlineSearchActivity.selectedCategoryIndex) {
                    case 0:
                        place.setCategoryID(OnlineSearchActivity.SEARCH_CATEGORY_RESTAURANT);
                        break;
                    case 1:
                        place.setCategoryID(OnlineSearchActivity.SEARCH_CATEGORY_NIGHTLIFE);
                        break;
                    case 2:
                        place.setCategoryID(OnlineSearchActivity.SEARCH_CATEGORY_COFFEE);
                        break;
                    case 3:
                        place.setCategoryID(OnlineSearchActivity.SEARCH_CATEGORY_SHOPPING);
                        break;
                    case 4:
                        place.setCategoryID(39);
                        break;
                    case 5:
                        place.setCategoryID(207);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets custom layout parameters for online search results list.
     */
    private void setLayoutsForOnlineSearchResultsList() {
        // Must run before listContainer or poweredByIcon is used; both set...ListScreen methods
        // call it first.
        listContainer = findViewById(R.id.list_container);
        showBackButton(true);
        poweredByIcon = (ImageView) findViewById(R.id.powered_by_icon);
        poweredByLayout.setVisibility(View.VISIBLE);
        dropdownButton.setVisibility(View.VISIBLE);
        // Online lists offer only the top element (popularity) and the bottom element; the middle
        // element is hidden.
        findViewById(R.id.middle_element).setVisibility(View.GONE);
        findViewById(R.id.bottom_separator).setVisibility(View.GONE);
        ((Button) findViewById(R.id.top_element)).setText(R.string.sort_by_popularity);
        ((Button) findViewById(R.id.middle_element)).setText(R.string.sort_by_distance);
        setDropdownSeparators();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Footer shown below the rows with 10 pixels of padding above and below. The scroll
        // listener registered next requests more results when the row after the data comes into
        // view.
        View footerView = layoutInflater.inflate(R.layout.element_spinner, null, false);
        footerView.setPadding(0, 10, 0, 10);
        listView.setClipToPadding(false);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(onlineSearchListScrollListener);
    }

    /**
     * Sets and performs the Foursquare online search.
     */
    private void setFoursquareListScreen() {
        setLayoutsForOnlineSearchResultsList();
        poweredByIcon.setImageResource(R.drawable.powered_by_foursquare);
        // Clears any leftover re-sort state so the first callback counts as a fresh load.
        mustOrderFoursquareData = false;
        foursquareSearchManager = new SKFoursquareSearchManager(new FoursquareSearchListener());
        // The search center comes from the searchFoursquareCenter preference. It is kept in
        // selectedPlace for later pages, re-sorts and retries.
        selectedPlace = Place.getFromPreferenceString(mapApp.getApplicationPreferences()
                .getStringPreference("searchFoursquareCenter"));
        // A request starts only when no results are stored; otherwise the existing rows are shown
        // with item type 15.
        if (mapApp.getSearchResults().isEmpty()) {
            // The saved sort order is sent as the comparator, and the first request asks for
            // RESULTS_TO_LOAD places.
            byte comparator = (byte) mapApp.getApplicationPreferences().getIntPreference("foursquareSortOrder");
            foursquareSearchManager.startLocalSearch(selectedPlace.getLongitude(), selectedPlace.getLatitude(),
                    foursquareCategory, getRadius(0), 1, RESULTS_TO_LOAD,
                    OnlineSearchActivity.foursquareSearchTerm, comparator, FOURSQUARE_IMAGE_HEIGHT, FOURSQUARE_IMAGE_WIDTH);
        } else {
            updateWithOnlineSearchResults(data, (byte) 15);
        }
    }

    /**
     * Sets and performs the Trip Advisor online search.
     */
    private void setTripAdvisorListScreen() {
        setLayoutsForOnlineSearchResultsList();
        poweredByIcon.setImageResource(R.drawable.powered_by_tripadvisor);
        mustOrderTripAdvisorData = false;
        tripAdvisorSearchManager = new SKTripAdvisorSearchManager(new TripAdvisorSearchListener());
        // The TripAdvisor center comes from the searchTripAdvisorCenter preference and is kept in
        // selectedPlace for paging, re-sorts and retries.
        selectedPlace = Place.getFromPreferenceString(mapApp.getApplicationPreferences()
                .getStringPreference("searchTripAdvisorCenter"));
        // A request starts only when no results are stored. It asks for RESULTS_TO_LOAD places in
        // the saved tripAdvisorSortOrder, using the tripadvisorSearchItems entry at the chosen
        // category index.
        if (mapApp.getSearchResults().isEmpty()) {
            int comparator = mapApp.getApplicationPreferences().getIntPreference("tripAdvisorSortOrder");
            tripAdvisorSearchManager.startLocalSearch(selectedPlace.getLongitude(),
                    selectedPlace.getLatitude(), getRadius(0),
                    getResources().getStringArray(R.array.tripadvisorSearchItems)[OnlineSearchActivity.selectedCategoryIndex],
                    1, RESULTS_TO_LOAD, comparator);
        } else {
            updateWithOnlineSearchResults(data, (byte) 14);
        }
    }

    /**
     * After processing the search results (TripAdvisor or Foursquare), this method will load the list with
     * results.
     *
     * @param searchResults the list of found places
     * @param sortType      the sorting type
     */
    private void updateWithOnlineSearchResults(List<Place> searchResults, byte sortType) {
        // Only swaps the adapter and the title; no request is made and the paging counters are
        // left unchanged. The title counts data, which every caller in this class passes as
        // searchResults.
        adapter = new OnlineSearchListAdapter(GeneralListActivity.this, sortType, searchResults, selectedPlace);
        listView.setAdapter(adapter);
        String title = callingIntent.getStringExtra("activityTitleKey");
        if (data != null && getResources().getString(R.string.search_result_label).equals(title)) {
            if (data.size() == 1) {
                title = data.size() + " " + getResources().getString(R.string.result_label);
            } else {
                title = data.size() + " " + getResources().getString(R.string.search_result_label);
            }
        }
        setActivityTitle(title);
    }

    @Override
    protected void onResume() {
        // Cleared before super so callbacks arriving from now on are handled again.
        backWasPressed = false;
        super.onResume();
        // A forced exit requested elsewhere is read from the forcedExit preference each time the
        // screen returns.
        mustCloseAllActivities = mapApp.getApplicationPreferences().getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        startDownloadStatusesActivityWhenFromNotification();
        // onPause cancelled any page request, so the flag and the paging spinner are reset to let
        // scrolling request again.
        if (onlineSearchRequestIsPerforming) {
            onlineSearchRequestIsPerforming = false;
            startStopAnimation(false, R.id.loading_bar_progress_indicator);
        }
        // New managers with new listeners replace the ones cancelled in onPause. Paging, re-sorts
        // and retries use these fields.
        if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_TRIPADVISOR_SEARCH) {
            tripAdvisorSearchManager =
                    new SKTripAdvisorSearchManager(new TripAdvisorSearchListener());
        } else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_FOURSQUARE_SEARCH) {
            foursquareSearchManager =
                    new SKFoursquareSearchManager(new FoursquareSearchListener());
        }
        // Schedules the timeout check for the background spinner in case a search is still
        // loading.
        stopSpinner(R.id.background_loading_indicator);
    }

    /**
     * Handles the call type in order to display the corresponding UI elements.
     */
    private void handleCallType() {
        final ImageButton button = (ImageButton) findViewById(R.id.map_button);
        switch (requestCode) {
            case ActivitiesRequestCodes.REQUEST_CODE_COUNTRY_SELECT: {
                // online decides whether the full country list or a list built from installed maps
                // is offered.
                boolean online;
                if (getCallingActivity() != null) {
                    // Only a call for a result from AddressSearchActivity reuses that activity's
                    // already loaded list of maps.
                    online = getCallingActivity().getClassName().equals(AddressSearchActivity.class.getName());
                } else {
                    online = false;
                }
                List<DownloadResource> availableMaps = null;
                if (online) {
                    availableMaps = AddressSearchActivity.listOfAllMaps;
                }
                if (getCallingActivity() != null
                        && getCallingActivity().getClassName().equals(InitialSetupActivity.class.getName())) {
                    // the initial setup always shows the online maps list
                    online = true;
                }
                // Without a reused list, maps come from the database: every country map when
                // online, or a list derived from installed maps when offline.
                if (availableMaps == null) {
                    MapDAO mapDao = ((ForeverMapApplication) getApplicationContext()).getMapDAO();
                    if (online) {
                        availableMaps = mapDao.getAvailableMapsForACertainType("country");
                    } else {
                        availableMaps = new ArrayList<DownloadResource>();
                        StringBuilder codesAdded = new StringBuilder();
                        boolean foundState = false;
                        List<DownloadResource> allMapsInstalled = mapDao.getAllInstalledMaps();
                        if (allMapsInstalled != null) {
                            // An installed country map is added directly. A city map adds its
                            // parent country, looked up by the first two characters of its code,
                            // unless that parent was already added or has state 3. Any other type
                            // only records that such a map was found.
                            for (DownloadResource map : allMapsInstalled) {
                                if (map.getType().equals("country")) {
                                    availableMaps.add(map);
                                    codesAdded.append(map.getCode()).append(codeDelimeter);
                                } else if (map.getType().equals("city")) {
                                    // For example, a city code that starts with AB looks up the
                                    // map with code AB.
                                    DownloadResource cityMap = mapDao.getMapByCode(map.getCode().substring(0, 2));
                                    // The check searches the delimited text of codes, so AB is
                                    // skipped once AB| is in it.
                                    if (!codesAdded.toString().contains(map.getCode().substring(0, 2)) &&
                                            cityMap.getState() != 3) {
                                        availableMaps.add(cityMap);
                                        codesAdded.append(cityMap.getCode()).append(codeDelimeter);
                                    }
                                } else {
                                    if (!foundState) {
                                        foundState = true;
                                    }
                                }
                            }
                        }
                        // If a map of another type was installed and US is not among the added
                        // codes, the US map is added as well.
                        if (foundState && !codesAdded.toString().contains("US")) {
                            DownloadResource usMap = mapDao.getMapByCode("US");
                            availableMaps.add(usMap);
                        }
                    }
                    if (availableMaps != null) {
                        // Sorted by the natural order of DownloadResource.
                        Collections.sort(availableMaps);
                    }
                }
                adapter = new DownloadListAdapter(GeneralListActivity.this,
                        createaCountrySelectDownloadItems(availableMaps));
                listView.setAdapter(adapter);
                // The search box sits in a ViewStub that is inflated only once. After inflation
                // the stub id no longer finds a view, so this step is skipped.
                if (findViewById(R.id.search_stub) != null) {
                    ((ViewStub) findViewById(R.id.search_stub)).inflate();
                }
                EditText searchBox = (EditText) findViewById(R.id.txt_query_appdata);
                // The adapter is registered as the box's text watcher, so it sees every edit.
                searchBox.addTextChangedListener(adapter);
                searchBox.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean consumed = false;
                        // Enter closes the keyboard and moves focus to the list, and the key is
                        // consumed. Other keys pass through.
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            hideKeyboard();
                            listView.requestFocus();
                            consumed = true;
                        }
                        return consumed;
                    }
                });
                searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        ImageButton deleteIcon = ((ImageButton) findViewById(R.id.delete_button_right));
                        // A focus change swaps the delete icon and shows or hides the soft
                        // keyboard.
                        deleteIcon.setImageResource(focused ? R.drawable.icon_delete_inact : R.drawable.icon_delete);
                        // try to display soft keyboard at the beginning
                        InputMethodManager imm = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (focused) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        } else {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                });
                showBackButton(true);
                break;
            }
            // Request code 9 shows the places in the intent's dataArray extra through
            // ContactsListAdapter.
            case 9:
                showBackButton(true);
                data = new ArrayList<Place>();
                if (getIntent() != null) {
                    data = getIntent().getParcelableArrayListExtra("dataArray");
                }
                adapter = new ContactsListAdapter(GeneralListActivity.this, 12, data);
                listView.setAdapter(adapter);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // In country selection the menu key returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (requestCode == ActivitiesRequestCodes.REQUEST_CODE_COUNTRY_SELECT) {
                return handled;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes an open menu bar first, keeping its scroll position, then an open search
            // dialog. Only after that does it leave the screen.
            if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
                scrollY = menuBarScrollView.getScrollY();
                handleMenuAnimation(false);
                return true;
            } else if (searchDialog != null && searchDialog.getVisibility() == View.VISIBLE) {
                dismissSearchDialog();
                return true;
            } else if ((openedActivitiesStack.contains(OnlineSearchActivity.class) ||
                    openedActivitiesStack.contains(InitialSetupActivity.class))) {
                // When the stack contains OnlineSearchActivity or InitialSetupActivity, leaving
                // goes through handleBackAction, which updates the stack and cancels the searches.
                handleBackAction();
                return handled;
            }
        }
        handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    /**
     * Handles the item click from the MenuList.
     */
    public void onItemClick(final int position) {
        // Pops this screen's entry first. The branches that keep the screen open or send the place
        // on push an entry again.
        if (!openedActivitiesStack.isEmpty()) {
            openedActivitiesStack.pop();
        }
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplication();
        byte soundFilesStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
        // Request code 9 sends the tapped place to the map. It goes as a navigation target when
        // the workflow started in NavigateActivity, and through the contacts action otherwise.
        if (requestCode == 9) {
            if (startingWorkflow == NavigateActivity.class) {
                mapApp.connectActivitiesToMap = new ArrayList<Place>();
                mapApp.connectActivitiesToMap.add(data.get(position));
                ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_GENERAL_LIST_ACTIVITY_TO_NAVIGATION;
            } else {
                mapApp.connectActivitiesToMap = new ArrayList<Place>();
                mapApp.connectActivitiesToMap.add(data.get(position));
                ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_CONTACTS_TO_MAP;
            }
            Intent i = new Intent(GeneralListActivity.this, MapWorkflowActivity.class);
            startActivity(i);
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == ActivitiesRequestCodes.REQUEST_CODE_COUNTRY_SELECT) {
            Intent result = new Intent();
            result.putExtra("countryCode", ((DownloadResource) ((DownloadItem) adapter.getItem(position)).getObject()).getCode());
            result.putExtra("countryName", ((DownloadResource) ((DownloadItem) adapter.getItem(position)).getObject()).getName());
            setResult(RESULT_OK, result);
            finish();
        } else if (requestCode == ActivitiesRequestCodes.REQUEST_CODE_DISPLAY_RESULTS && !wentThroughMapWhileSelectingSearchCenter) {
            if (!openedActivitiesStack.isEmpty() && openedActivitiesStack.peek() == NavigateActivity.class) {
                // Under navigation, sound-file status 3 returns the place to the caller and clears
                // the drawn results. Any other status restores the stack entry and goes through
                // the sound-files dialog or the download status screen.
                if (soundFilesStatus == 3) {
                    Intent result = new Intent();
                    result.putExtra("dataArray", data.get(position));
                    // clear the search results from the map
                    CustomMapOperations.getInstance().clearSearchResults(false);
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    openedActivitiesStack.push(GeneralListActivity.class);
                    createDownloadSoundFilesDialogOrStartDownloadStatusActivity(data.get(position),
                            soundFilesStatus, false);
                }
            } else {
                // Elsewhere the place is shown on the map, which is brought to the front while
                // this list stays open underneath.
                openedActivitiesStack.push(GeneralListActivity.class);
                mapApp.connectActivitiesToMap = new ArrayList<Place>();
                mapApp.connectActivitiesToMap.add(data.get(position));
                ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_SEARCH_TO_MAP;
                // When there are too many results, only those nearest the tapped place are drawn.
                // The saved distances are then restored, so the rows keep their earlier values.
                boolean appliedLimitation = limitNumberOfDrawnSearchResults(
                        mapApp.connectActivitiesToMap.get(0));
                if (appliedLimitation) {
                    setInitialDistances();
                }
                Intent i = new Intent(GeneralListActivity.this, MapWorkflowActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                setResult(RESULT_OK);
            }
        } else if (requestCode == ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION && !wentThroughMapWhileSelectingSearchCenter) {
            if (openedActivitiesStack.size() > 0 && openedActivitiesStack.peek() == NavigateActivity.class
                    || openedActivitiesStack.size() == 2 && startingWorkflow == NavigateActivity.class
                    && soundFilesStatus != 3) {
                openedActivitiesStack.push(OnboardAddressSearchActivity.class);
                createDownloadSoundFilesDialogOrStartDownloadStatusActivity(data.get(position),
                        soundFilesStatus, false);
            } else {
                Intent intent = new Intent();
                intent.putExtra("dataArray", data.get(position));
                // clear the search results from the map
                CustomMapOperations.getInstance().clearSearchResults(false);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            // For other request codes with navigation on top, the sound-file status decides the
            // path. Any other top of the stack receives the place as dataArray.
            if (openedActivitiesStack.size() > 0 && openedActivitiesStack.peek() == NavigateActivity.class
                    && soundFilesStatus != 3) {
                openedActivitiesStack.push(GeneralListActivity.class);
                createDownloadSoundFilesDialogOrStartDownloadStatusActivity(data.get(position),
                        soundFilesStatus, false);
            } else if (openedActivitiesStack.peek() == NavigateActivity.class &&
                    soundFilesStatus == 3) {
                // Status 3 under navigation opens the map with the place to navigate to.
                Intent i = new Intent(GeneralListActivity.this, MapWorkflowActivity.class);
                i.putExtra("placeToNavigate", data.get(position));
                MapWorkflowActivity.setMapIntentData(i);
                startActivity(i);
                finish();
            } else {
                // After the pop above, the new top of the stack is the screen that receives the
                // place.
                Intent i = new Intent(GeneralListActivity.this, openedActivitiesStack.peek());
                i.putExtra("dataArray", data.get(position));
                if (openedActivitiesStack.peek() == ShareActivity.class
                        && (mapApp.isSelectHomeAddressFromAnotherWorkflow())) {
                    // ShareActivity also receives a request code when home or work selection
                    // started in another workflow.
                    i.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE);
                } else if (openedActivitiesStack.peek() == ShareActivity.class
                        && (mapApp.isSelectWorkAddressFromAnotherWorkflow())) {
                    i.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE);
                }
                startActivity(i);
                finish();
            }
        }
    }

    /**
     * Performs the navigation action to the selected item from the list.
     */
    public void navigateToItem(final int position) {
        byte soundFilesStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
        // Status 3 hands the place to the map as a navigation target and closes. Any other status
        // goes to the sound-files dialog or the download status screen.
        if (soundFilesStatus == 3) {
            ForeverMapApplication mapApp = (ForeverMapApplication) getApplication();
            mapApp.connectActivitiesToMap = new ArrayList<Place>();
            mapApp.connectActivitiesToMap.add(data.get(position));
            ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_GENERAL_LIST_ACTIVITY_TO_NAVIGATION;
            setResult(RESULT_OK);
            finish();
        } else {
            createDownloadSoundFilesDialogOrStartDownloadStatusActivity(data.get(position),
                    soundFilesStatus, false);
        }
    }

    /**
     * Limits the number of displayed search results, based on distance to the last tapped place.
     *
     * @param tappedPlace the last tapped place
     */
    private boolean limitNumberOfDrawnSearchResults(Place tappedPlace) {
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplication();
        // The chosen style file name sets the cap: 100 for low, 200 for medium and 450 for high.
        // Any other value means no limit.
        String deviceType = mapApp.getApplicationPreferences().getStringPreference("deviceTypeChoosen");
        int limit = -1;
        if (deviceType.equals("stylesnglow.json")) {
            limit = 100;
        } else if (deviceType.equals("stylesngmedium.json")) {
            limit = 200;
        } else if (deviceType.equals("stylesnghigh.json")) {
            limit = 450;
        }
        // return true if the limit has been applied, false otherwise
        boolean limitApplied;
        // For example, medium with 350 results saves each place's distance and replaces it with
        // the distance to the tapped place. data is then sorted by that distance, allSearchResults
        // keeps all 350, and only the nearest 200 reach buildSearchResultsMap.
        if (limit != -1 && data.size() > limit) {
            limitationWasNeeded = true;
            for (Place place : data) {
                initialDistances.put(place, place.getDistance());
                place.setDistance(ComputingDistance.distanceBetween(tappedPlace.getLongitude(),
                        tappedPlace.getLatitude(), place.getLongitude(), place.getLatitude()));
            }
            Collections.sort(data, Place.DISTANCE_COMPARATOR);
            // clearing search results map, map objects, and cache, add only the remaining results
            mapApp.clearSearchResultsFromCustomPois();
            mapApp.getSearchResults().clear();
            // The full list goes to allSearchResults, which initialize uses first when it rebuilds
            // the list.
            allSearchResults.clear();
            allSearchResults.addAll(data);
            buildSearchResultsMap(data.subList(0, limit));
            limitApplied = true;
        } else {
            limitApplied = false;
        }
        return limitApplied;
    }

    /**
     * Sets the initial distances that were modifyed from the application.
     */
    private void setInitialDistances() {
        // Restores the saved distance of every kept place. The order from the limit step, nearest
        // the tapped place first, stays as it is.
        for (Place place : allSearchResults) {
            place.setDistance(initialDistances.get(place));
        }
    }

    /**
     * Handles clicks inside the menu.
     */
    @Override
    public void handleItemsClick(View v) {
        super.handleItemsClick(v);
        switch (v.getId()) {
            // Top element: Foursquare order 0, TripAdvisor order 1, or sort by name for offline
            // lists. The bottom element uses the other provider order. setSortOrderLayoutSelected
            // highlights with the same mapping, so both must change together.
            case R.id.top_element:
                if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_FOURSQUARE_SEARCH) {
                    sortFoursquareList((byte) 0);
                } else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_TRIPADVISOR_SEARCH) {
                    sortTripAdvisorList((byte) 1);
                } else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_LOCAL_SEARCH ||
                        mapApp.getResultsSource() == ForeverMapApplication.SOURCE_CATEGORY_SEARCH) {
                    sortCategoryLocalResultsList(0);
                }
                break;
            // The middle element sorts offline lists by distance (order 1); online lists hide it.
            case R.id.middle_element:
                if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_LOCAL_SEARCH ||
                        mapApp.getResultsSource() == ForeverMapApplication.SOURCE_CATEGORY_SEARCH) {
                    sortCategoryLocalResultsList(1);
                }
                break;
            case R.id.bottom_element:
                if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_FOURSQUARE_SEARCH) {
                    sortFoursquareList((byte) 1);
                } else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_TRIPADVISOR_SEARCH) {
                    sortTripAdvisorList((byte) 0);
                }
                break;
            // map button functionality
            case R.id.map_button:
                // The first row is handed to the map with the map-button action.
                if (data != null) {
                    ForeverMapApplication mapApp = (ForeverMapApplication) getApplication();
                    mapApp.connectActivitiesToMap = new ArrayList<Place>();
                    mapApp.connectActivitiesToMap.add(data.get(0));
                    ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_SEARCH_MAP_BUTTON_TO_MAP;
                    mapApp.connectSearchMapButtonToMapDrawTempPlaceFlag = false;
                    // For any request code other than 9, the stored results are limited around the
                    // first row and drawn before the map opens. For 9, only
                    // connectSearchMapButtonToMapDrawTempPlaceFlag is set.
                    if (requestCode != 9) {
                        boolean appliedLimitation = limitNumberOfDrawnSearchResults(
                                mapApp.connectActivitiesToMap.get(0));
                        CustomMapOperations.getInstance().drawSearchResultsOnMap();
                        if (appliedLimitation) {
                            setInitialDistances();
                        }
                    } else {
                        mapApp.connectSearchMapButtonToMapDrawTempPlaceFlag = true;
                    }
                }
                // The map opens even when data is null. FLAG_ACTIVITY_REORDER_TO_FRONT brings a
                // running map screen to the front instead of creating another.
                Intent i = new Intent(GeneralListActivity.this, MapWorkflowActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                setResult(RESULT_OK);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful child result closes this screen and passes RESULT_OK to its own caller.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Handles back button click.
     */
    @Override
    public void backButtonHandler(View v) {
        handleBackAction();
    }

    @Override
    public void onBackPressed() {
        handleBackAction();
    }

    /**
     * Handles the "back" action.
     */
    private void handleBackAction() {
        // For example, with stack [A, this], the top is this class; it is popped and the new top,
        // A, is started when the screen was not opened for a result. A stack with one entry is not
        // popped.
        if (!openedActivitiesStack.empty()) {
            Class<? extends Activity> stackPeek = openedActivitiesStack.peek();
            if (openedActivitiesStack.size() > 1) {
                openedActivitiesStack.pop();
            }
            if (getCallingActivity() == null) {
                if (stackPeek == GeneralListActivity.class) {
                    stackPeek = openedActivitiesStack.peek();
                }
                startActivity(new Intent(GeneralListActivity.this, stackPeek));
            }
        }
        // Unless the requestCode extra is 5, pending online searches are cancelled and the results
        // are cleared from the map.
        if (callingIntent.getIntExtra("requestCode", 0) != 5) {
            if (tripAdvisorSearchManager != null) {
                tripAdvisorSearchManager.cancelSearch();
            }
            if (foursquareSearchManager != null) {
                foursquareSearchManager.cancelSearch();
            }
            CustomMapOperations.getInstance().clearSearchResults(false);
        }
        setResult(RESULT_CANCELED);
        // Set before finish so that late callbacks and the scroll listener ignore this screen.
        backWasPressed = true;
        finish();
    }

    /**
     * Handles selection on the side menu.
     */
    @Override
    public void handleMenuItemsClick(View v) {
        // Choosing the map from the side menu clears the results with true; the other clears in
        // this class pass false.
        if (v.getId() == R.id.menu_bar_item_map) {
            CustomMapOperations.getInstance().clearSearchResults(true);
        }
        super.handleMenuItemsClick(v);
    }

    /**
     * Handles click on the Map icon, just like it was handleMenyItemClick.
     */
    @Override
    public void handleMapButtonClick(View v) {
        // always delete the results from the map
        CustomMapOperations.getInstance().clearSearchResults(false);
        super.handleMapButtonClick(v);
    }

    /**
     * Creates the the list of items to be displayed by the download list adapter.
     *
     * @param maps the list of {@link DownloadResource }
     * @return the downloadable items
     */
    private List<DownloadItem> createaCountrySelectDownloadItems(List<DownloadResource> maps) {
        // Wraps each map in a DownloadItem with byte 0. A null list gives an empty result, so the
        // adapter always receives a list.
        List<DownloadItem> result = new ArrayList<DownloadItem>();
        if (maps != null) {
            int size = maps.size();
            for (int i = 0; i < size; i++) {
                DownloadItem item = new DownloadItem(maps.get(i), (byte) 0);
                result.add(item);
            }
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Counterpart of addActivity in onCreate.
        removeActivity(GeneralListActivity.class);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set so results arriving while the screen is hidden are dropped; onResume clears it and
        // creates new managers.
        backWasPressed = true;
        if (tripAdvisorSearchManager != null) {
            tripAdvisorSearchManager.cancelSearch();
        }
        if (foursquareSearchManager != null) {
            foursquareSearchManager.cancelSearch();
        }
        // stop reverse geocoding thread
        if (reverseGeocodingThread != null && reverseGeocodingThread.isAlive()) {
            // finish only clears the loop flag, so the thread stops after the place it is
            // currently geocoding.
            reverseGeocodingThread.finish();
        }
    }

    @Override
    public void liteDialogNegativeAction() {
        super.liteDialogNegativeAction();
        finish();
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Refresh list adapter
     */
    private void refreshData() {
        // Does nothing until an adapter has been set.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Add place for geocoding to the reverse geocoding thread
     *
     * @param place place to be geocoded
     */
    public void addPlaceForGeocoding(Place place) {
        boolean currentActivityJustStarted = false;
        // The first call creates the thread and marks it as just created, so addPlaceForGeocoding
        // starts that thread instead of replacing it.
        if (reverseGeocodingThread == null) {
            reverseGeocodingThread = new ReverseGeocodingThread();
            currentActivityJustStarted = true;
        }
        reverseGeocodingThread.addPlaceForGeocoding(place, currentActivityJustStarted);
    }

    /**
     * Returns the position of the current search center.
     *
     * @return the current position based on the active workflow.
     */
    private SKPosition getSearchCenterPosition() {
        SKPosition position;
        // Order of choice: the online search center, then the last user position, then the stored
        // searchCenter preference. SKPosition takes latitude first here.
        if (selectedPlace != null) {
            position = new SKPosition(selectedPlace.getLatitude(), selectedPlace.getLongitude());
        } else if (lastUserPosition != null) {
            position = lastUserPosition;
        } else {
            SKPlace place = Place.getFromPreferenceString(mapApp.getApplicationPreferences()
                    .getStringPreference("searchCenter"));
            position = new SKPosition(place.getLatitude(), place.getLongitude());
        }
        return position;
    }

    /**
     * Returns the distance radius to be applied, based on the last used distance index.
     *
     * @param whatSearch the type of search to perform
     * @return the selected radius
     */
    private int getRadius(int whatSearch) {
        int radius;
        ApplicationPreferences appPrefs = mapApp.getApplicationPreferences();
        int index = 0;
        // The preference stores an index into distanceLabels, not a distance.
        int[] distanceLabels = getResources().getIntArray(R.array.distanceLabels);
        // Every call in this class passes 0, so both online providers read the tripAdvisorDistance
        // index. Unknown values keep index 0.
        switch (whatSearch) {
            case 0:
                index = appPrefs.getIntPreference("tripAdvisorDistance");
                break;
            case 1:
                index = appPrefs.getIntPreference("localSearchDistance");
                break;
            case 2:
                index = appPrefs.getIntPreference("category");
                break;
            case 3:
                index = appPrefs.getIntPreference("foursquareDistance");
                break;
            default:
                break;
        }
        // With the first unit of distance_unit_list, the label is multiplied by 1000, so label 5
        // gives 5000. Other units multiply by SearchActivity.MI_UNIT and round.
        if (appPrefs.getStringPreference("distanceUnit").
                equals(getResources().getStringArray(R.array.distance_unit_list)[0])) {
            radius = distanceLabels[index] * 1000;
        } else {
            radius = Math.round((distanceLabels[index] * SearchActivity.MI_UNIT));
        }
        return radius;
    }

    /**
     * Sorts the TripAdvisor list.
     *
     * @param newOrder the new sorting order
     */
    private void sortTripAdvisorList(final byte newOrder) {
        // Without a connection, the dialog can retry this sort or switch to the offline workflow.
        boolean online = NetworkUtils.isInternetAvailable(this);
        if (!online) {
            treatNoWifiCase(newOrder, true);
        } else {
            int tripadvisorComparator =
                    mapApp.getApplicationPreferences().getIntPreference("tripAdvisorSortOrder");
            // Choosing the current order does nothing except close the dropdown.
            if (tripadvisorComparator != newOrder) {
                // The list hides and the counter returns to 0, so the callback treats the answer
                // as a first load and replaces data.
                listContainer.setVisibility(View.GONE);
                mustOrderTripAdvisorData = true;
                timesTripadvisorResultsLoaded = 0;
                startStopAnimation(true, R.id.background_loading_indicator);
                // The pending request is cancelled first, so the re-sort is the only request
                // running.
                tripAdvisorSearchManager.cancelSearch();
                // Asks again for as many places as are shown, so 40 rows give a request for 40 and
                // the list keeps its length in the new order.
                tripAdvisorSearchManager.startLocalSearch(selectedPlace.getLongitude(),
                        selectedPlace.getLatitude(), getRadius(0),
                        getResources().getStringArray(R.array.tripadvisorSearchItems)
                                [OnlineSearchActivity.selectedCategoryIndex], 1, data.size(), newOrder);
                // Saved before the answer arrives, so setSortOrderLayoutSelected highlights the
                // new order right away.
                mapApp.getApplicationPreferences().setPreference("tripAdvisorSortOrder", newOrder);
                mapApp.getApplicationPreferences().savePreferences();
                setSortOrderLayoutSelected();
                refreshData();
            }
        }
        collapseDropdown();
    }

    /**
     * Sorts the Foursquare list.
     *
     * @param newOrder the new sorting order
     */
    private void sortFoursquareList(byte newOrder) {
        boolean online = NetworkUtils.isInternetAvailable(this);
        if (!online) {
            treatNoWifiCase(newOrder, true);
        } else {
            byte foursquareComparator =
                    (byte) mapApp.getApplicationPreferences().getIntPreference("foursquareSortOrder");
            // Same steps as sortTripAdvisorList: hide the list, reset the counter, cancel, then
            // ask again for data.size() places in the new order.
            if (foursquareComparator != newOrder) {
                listContainer.setVisibility(View.GONE);
                mustOrderFoursquareData = true;
                timesFoursquareResultsLoaded = 0;
                startStopAnimation(true, R.id.background_loading_indicator);
                foursquareSearchManager.cancelSearch();
                foursquareSearchManager.startLocalSearch(selectedPlace.getLongitude(),
                        selectedPlace.getLatitude(), foursquareCategory,
                        getRadius(0), 1, data.size(),
                        OnlineSearchActivity.foursquareSearchTerm, newOrder, FOURSQUARE_IMAGE_HEIGHT, FOURSQUARE_IMAGE_WIDTH);
                mapApp.getApplicationPreferences().setPreference("foursquareSortOrder", newOrder);
                mapApp.getApplicationPreferences().savePreferences();
                setSortOrderLayoutSelected();
                refreshData();
            }
        }
        collapseDropdown();
    }

    /**
     * Sorts the category search results list.
     *
     * @param newOrder the new sorting order.
     */
    private void sortCategoryLocalResultsList(int newOrder) {
        int comparator = mapApp.getApplicationPreferences().getIntPreference("categoryLocalSearchSortOrder");
        // Offline lists are re-sorted in place by the adapter, with no request: 0 by name, 1 by
        // distance. Other values only save the preference.
        if (comparator != newOrder) {
            switch (newOrder) {
                case 0:
                    ((SimpleListAdapter) adapter).sortByName();
                    break;
                case 1:
                    ((SimpleListAdapter) adapter).sortByDistance();
                    break;
                default:
                    break;
            }
            mapApp.getApplicationPreferences().setPreference("categoryLocalSearchSortOrder", newOrder);
            mapApp.getApplicationPreferences().savePreferences();
            setSortOrderLayoutSelected();
            refreshData();
        }
        collapseDropdown();
    }

    /**
     * Gets the newly added Foursquare or TripAdvisor results.
     */
    private void setNewlyAddedOnlineSearchResults() {
        // Called by the scroll listener after onlineSearchRequestIsPerforming is set. Raising the
        // counter makes the callback append to the list instead of replacing it.
        if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_FOURSQUARE_SEARCH) {
            timesFoursquareResultsLoaded++;
            byte foursquareComparator =
                    (byte) mapApp.getApplicationPreferences().getIntPreference("foursquareSortOrder");
            // Asks for data.size() plus RESULTS_TO_LOAD places in the saved sort order, so 20 rows
            // give a request for 40.
            foursquareSearchManager.startLocalSearch(selectedPlace.getLongitude(),
                    selectedPlace.getLatitude(), foursquareCategory,
                    getRadius(0), 1, data.size() + RESULTS_TO_LOAD,
                    OnlineSearchActivity.foursquareSearchTerm, foursquareComparator, FOURSQUARE_IMAGE_HEIGHT, FOURSQUARE_IMAGE_WIDTH);
        } else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_TRIPADVISOR_SEARCH) {
            timesTripadvisorResultsLoaded++;
            int tripadvisorComparator =
                    mapApp.getApplicationPreferences().getIntPreference("tripAdvisorSortOrder");
            // TripAdvisor request with the same growing count and its saved sort order.
            tripAdvisorSearchManager.startLocalSearch(selectedPlace.getLongitude(),
                    selectedPlace.getLatitude(), getRadius(0),
                    getResources().getStringArray(R.array.tripadvisorSearchItems)
                            [OnlineSearchActivity.selectedCategoryIndex], 1, data.size() + RESULTS_TO_LOAD, tripadvisorComparator);
        }
    }

    /**
     * Starts or stops the layout loading animation.
     *
     * @param start     should start or stop the spinner animation
     * @param imageId   the image identifier
     */
    public void startStopAnimation(boolean start, int imageId) {
        // Showing an indicator always schedules the stopSpinner check for it. Hiding does not
        // cancel earlier checks; they look at visibility again when they run.
        ProgressBar loadingIndicator = (ProgressBar) findViewById(imageId);
        if (!start) {
            loadingIndicator.setVisibility(View.GONE);
        } else {
            loadingIndicator.setVisibility(View.VISIBLE);
            stopSpinner(imageId);
        }
    }

    protected void setSortOrderLayoutSelected() {
        ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
        // Foursquare: order 1 bolds the bottom element and order 0 the top. TripAdvisor is the
        // reverse (0 bottom, 1 top), matching handleItemsClick. Offline lists bold the top element
        // for 0 and the middle for 1.
        if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_FOURSQUARE_SEARCH) {
            byte order = (byte) mapApp.getApplicationPreferences().getIntPreference("foursquareSortOrder");
            if (order == 1) {
                ((Button) findViewById(R.id.bottom_element)).setTypeface(null, Typeface.BOLD);
                ((Button) findViewById(R.id.top_element)).setTypeface(null, Typeface.NORMAL);
            } else if (order == 0) {
                ((Button) findViewById(R.id.bottom_element)).setTypeface(null, Typeface.NORMAL);
                ((Button) findViewById(R.id.top_element)).setTypeface(null, Typeface.BOLD);
            }
        } else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_TRIPADVISOR_SEARCH) {
            byte order = (byte) mapApp.getApplicationPreferences().getIntPreference("tripAdvisorSortOrder");
            if (order == 0) {
                ((Button) findViewById(R.id.bottom_element)).setTypeface(null, Typeface.BOLD);
                ((Button) findViewById(R.id.top_element)).setTypeface(null, Typeface.NORMAL);
            } else if (order == 1) {
                ((Button) findViewById(R.id.bottom_element)).setTypeface(null, Typeface.NORMAL);
                ((Button) findViewById(R.id.top_element)).setTypeface(null, Typeface.BOLD);
            }
        } else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_CATEGORY_SEARCH ||
                mapApp.getResultsSource() == ForeverMapApplication.SOURCE_LOCAL_SEARCH) {
            byte order = (byte) mapApp.getApplicationPreferences().getIntPreference("categoryLocalSearchSortOrder");
            if (order == 0) {
                ((Button) findViewById(R.id.top_element)).setTypeface(null, Typeface.BOLD);
                ((Button) findViewById(R.id.middle_element)).setTypeface(null, Typeface.NORMAL);
            } else if (order == 1) {
                ((Button) findViewById(R.id.top_element)).setTypeface(null, Typeface.NORMAL);
                ((Button) findViewById(R.id.middle_element)).setTypeface(null, Typeface.BOLD);
            }
        }
    }

    /**
     * Handles the case when there is no wifi connection, on sort and next page dialog.
     *
     * @param newOrder the new sort order
     * @param sortList if the click is for sort the list, if false just load next page of results
     */
    private void treatNoWifiCase(final byte newOrder, final boolean sortList) {
        // Action 11 retries. A sort runs again and checks the connection again, while a page load
        // replays the scroll listener with state 0 so its checks run once more. Action 12 leaves
        // for the offline workflow.
        DialogHandler handler = new DialogHandler() {
            @Override
            public void handleDialog(byte dialogType, byte actionType, int... itemIndex) {
                if (actionType == 11) {
                    if (sortList) {
                        if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_FOURSQUARE_SEARCH) {
                            sortFoursquareList(newOrder);
                        } else if (mapApp.getResultsSource() == ForeverMapApplication.SOURCE_TRIPADVISOR_SEARCH) {
                            sortTripAdvisorList(newOrder);
                        }
                    } else {
                        onlineSearchListScrollListener.onScrollStateChanged(listView, 0);
                    }
                } else if (actionType == 12) {
                    startOfflineWorkflow();
                }
            }
        };
        // If a dialog is already shown, nothing happens, so only one dialog appears at a time.
        if (!dialogView.isShown()) {
            dialogView.createDialog(
                    GeneralListActivity.this,
                    (byte) 6,
                    getResources().getString(R.string.geocoder_dialog_title),
                    getResources().getString(R.string.geocoder_dialog_message),
                    handler, null, null, true,
                    getResources().getString(R.string.retry_label),
                    getResources().getString(R.string.geocoder_dialog_offline_mode));
        }
    }

    /**
     * Starts the offline workflow to address search.
     */
    private void startOfflineWorkflow() {
        // Resets the shared stack so UnifiedSearchActivity starts the new workflow, then opens
        // LocalSearchActivity.
        wentThroughMapWhileSelectingSearchCenter = true;
        openedActivitiesStack.clear();
        startingWorkflow = UnifiedSearchActivity.class;
        openedActivitiesStack.push(UnifiedSearchActivity.class);
        finish();
        Intent i = new Intent(GeneralListActivity.this, LocalSearchActivity.class);
        // A requestCode extra of 6 opens LocalSearchActivity for a result with
        // REQUEST_CODE_SELECT_POSITION.
        if (getIntent().getIntExtra("requestCode", 0) == 6) {
            i.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
            startActivityForResult(i, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
        } else {
            startActivity(i);
        }
    }

    /**
     * Stops loading spinner if no results are loaded.
     *
     * @param imageId   the image identifier
     */
    private void stopSpinner(final int imageId) {
        new Timer();
        // Waits 20 seconds while a page request runs and 15 otherwise; for example, 15 * 1000
        // gives 15000 ms before the check.
        int delayInSeconds = onlineSearchRequestIsPerforming ? ONLINE_SEARCH_RESULTS_TIMEOUT : SEARCH_FLOWS_TIMEOUT;
        // The Handler uses the calling thread's looper, and the check itself still runs through
        // runOnUiThread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                            // different behavior if the search request was performing
                        if (onlineSearchRequestIsPerforming) {
                            // A page that has not arrived by now is cancelled and reported.
                            stopOnlineSearchIfNoResultsAreLoaded(imageId);
                        }
                        // If the background spinner is still showing after the delay, the current
                        // source's search never answered. It is cancelled and the no-connection
                        // popup is offered.
                        if (findViewById(R.id.background_loading_indicator).isShown()) {
                            // Only address, TripAdvisor and Foursquare searches have a case here;
                            // other sources only get the popup.
                            switch (mapApp.getResultsSource()) {
                                case ForeverMapApplication.SOURCE_ADDRESS_SEARCH:
                                    addressSearchManager.cancelSearch();
                                    break;
                                case ForeverMapApplication.SOURCE_TRIPADVISOR_SEARCH:
                                    tripAdvisorSearchManager.cancelSearch();
                                    break;
                                case ForeverMapApplication.SOURCE_FOURSQUARE_SEARCH:
                                    foursquareSearchManager.cancelSearch();
                                    break;
                                default:
                                    break;
                            }
                            displayNoOnlineConnectionFoundPopup();
                        }
                    }
                });
            }
        }, 1000 * delayInSeconds);
    }

    /**
     * Display no online connection found popup.
     */
    private void displayNoOnlineConnectionFoundPopup() {
        // Connectivity is read when the popup is built, and that value decides what the retry
        // action does later.
        final boolean isInternetAvailable = NetworkUtils.isInternetAvailable(this);
        // Shown only when no other dialog is up and the background spinner is still visible.
        boolean positiveActionNeeded = !dialogView.isShown() &&
                findViewById(R.id.background_loading_indicator).isShown();
        if (positiveActionNeeded) {
            GeneralListActivity.this.startStopAnimation(false, R.id.background_loading_indicator);
            dialogView.createDialog(
                    GeneralListActivity.this,
                    (byte) 6,
                    getString(R.string.no_online_connection),
                    getString(R.string.no_connection_screen_message),
                    new DialogHandler() {
                        @Override
                        public void handleDialog(byte dialogType, byte actionType, int... itemIndex) {
                            // Action 11 leaves the screen. Action 12 restarts the spinner and the
                            // search if the internet was reachable, and otherwise shows the
                            // no-internet dialog.
                            switch (actionType) {
                                case 11:
                                    handleBackAction();
                                    break;
                                case 12:
                                    if (isInternetAvailable) {
                                        startStopAnimation(true, R.id.background_loading_indicator);
                                        hideKeyboard();
                                        startSearchesAgainAfterRetryPressed();
                                    } else {
                                        createNoInternetConnectionDialog(false, false);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }, null, null, true, getString(R.string.cancel_label), getString(R.string.retry_label));
            // Cancelling the dialog also leaves the screen.
            dialogView.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    handleBackAction();
                }
            });
        }
    }

    /**
     * Starts the searches again after retry in no Wi-Fi case is pressed.
     */
    private void startSearchesAgainAfterRetryPressed() {
        // Repeats the first request for the current source: the same address, or RESULTS_TO_LOAD
        // places in the saved order. Other sources do nothing.
        switch (mapApp.getResultsSource()) {
            case ForeverMapApplication.SOURCE_ADDRESS_SEARCH:
                SKAddress address = getIntent().getParcelableExtra("dataArray");
                startSearch(address);
                break;
            case ForeverMapApplication.SOURCE_TRIPADVISOR_SEARCH:
                int tripadvisorComparator = mapApp.getApplicationPreferences().getIntPreference("tripAdvisorSortOrder");
                tripAdvisorSearchManager.startLocalSearch(selectedPlace.getLongitude(),
                        selectedPlace.getLatitude(), getRadius(0),
                        getResources().getStringArray(R.array.tripadvisorSearchItems)
                                [OnlineSearchActivity.selectedCategoryIndex], 1, RESULTS_TO_LOAD, tripadvisorComparator);
                break;
            case ForeverMapApplication.SOURCE_FOURSQUARE_SEARCH:
                byte foursquareComparator =
                        (byte) mapApp.getApplicationPreferences().getIntPreference("foursquareSortOrder");
                foursquareSearchManager.startLocalSearch(selectedPlace.getLongitude(),
                        selectedPlace.getLatitude(), foursquareCategory,
                        getRadius(0), 1, RESULTS_TO_LOAD, OnlineSearchActivity.foursquareSearchTerm,
                        foursquareComparator, FOURSQUARE_IMAGE_HEIGHT, FOURSQUARE_IMAGE_WIDTH);
                break;
            default:
                break;
        }
    }

    /**
     * Stops online search, if no results are loaded in {@link #ONLINE_SEARCH_RESULTS_TIMEOUT} seconds.
     *
     * @param imageId   the image that is shown
     */
    private void stopOnlineSearchIfNoResultsAreLoaded(int imageId) {
        // Cancels both online managers, whichever one is active. It clears the paging flag so
        // scrolling may try again and hides the given indicator.
        if (tripAdvisorSearchManager != null) {
            tripAdvisorSearchManager.cancelSearch();
        }
        if (foursquareSearchManager != null) {
            foursquareSearchManager.cancelSearch();
        }
        onlineSearchRequestIsPerforming = false;
        startStopAnimation(false, imageId);
        // if current activity is not the GeneralListActivity, don't display this message
        if (BaseActivity.currentActivity instanceof GeneralListActivity) {
            Toast.makeText(BaseActivity.currentActivity,
                    BaseActivity.currentActivity.getResources().getString(R.string.could_not_load_results),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The internal thread that reverse geocodes places to receive their street names.
     */
    private class ReverseGeocodingThread extends Thread {

        /**
         * Volatile so that a finish call from the UI thread is seen by the loop.
         */
        private volatile boolean mustRun = true;

        @Override
        public void run() {

            // Each round takes the newest queued place at index 0. An empty queue or a null
            // current activity ends the thread, and addPlaceForGeocoding starts a new one later.
            while (mustRun) {
                Place currentPlace = null;
                synchronized (placesForGeocoding) {
                    if (placesForGeocoding.size() > 0) {
                        currentPlace = placesForGeocoding.get(0);
                    }
                }
                if (BaseActivity.currentActivity == null || currentPlace == null) {
                    mustRun = false;
                } else {
                    ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplication();
                    // reverseGeocodePosition receives float coordinates, longitude first.
                    SKPlace revGeocodedPlace = mapApp.getMapView()
                            .reverseGeocodePosition((float) currentPlace.getLongitude(),
                                    (float) currentPlace.getLatitude());
                    // A place leaves the queue once it has been tried, whether or not an address
                    // was obtained for it.
                    synchronized (placesForGeocoding) {
                        placesForGeocoding.remove(currentPlace);
                    }
                    // Only a result with an address changes the place. The list is then refreshed
                    // on the UI thread if a GeneralListActivity is in front at that moment.
                    if (revGeocodedPlace != null && revGeocodedPlace.getAddress() != null) {
                        currentPlace.setAddress(revGeocodedPlace.getAddress());
                        // update ui
                        BaseActivity.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (BaseActivity.currentActivity instanceof GeneralListActivity) {
                                    ((GeneralListActivity) BaseActivity.currentActivity).refreshData();
                                }
                            }
                        });
                    }
                }
            }
        }

        /**
         * Add new place for geocoding.
         *
         * @param place the new place to geocode
         * @param currentActivityJustStarted if the current activity just started (then the thread will stop
         *            working)
         */
        public void addPlaceForGeocoding(Place place, boolean currentActivityJustStarted) {
            // A new thread must start when the queue is empty, because the loop ends on an empty
            // queue, or after finish has been called. On the very first call the thread just
            // created is started instead of a replacement.
            boolean mustStartThread = false;
            /* if there are no pending places or the thread has stopped */
            if (placesForGeocoding.size() == 0 || !mustRun) {
                if (!currentActivityJustStarted) {
                    // Replaces the outer thread field; the new thread works on the same shared
                    // queue.
                    reverseGeocodingThread = new ReverseGeocodingThread();
                }
                mustStartThread = true;
            }
            synchronized (placesForGeocoding) {
                // New places go to the front and duplicates are not added. With more than 10
                // queued, the last and oldest one is dropped, so an 11th place pushes out the
                // earliest one still waiting.
                if (!placesForGeocoding.contains(place)) {
                    placesForGeocoding.add(0, place);
                }
                // limit the list size to ten elements
                if (placesForGeocoding.size() > 10) {
                    placesForGeocoding.remove(placesForGeocoding.size() - 1);
                }
            }
            if (mustStartThread) {
                reverseGeocodingThread.start();
            }
        }

        /**
         * Terminate the thread.
         */
        public void finish() {
            mustRun = false;
        }
    }

    /**
     * The TripAdvisor online search listener.
     */
    private class TripAdvisorSearchListener implements SKSearchListener {
        @Override
        public void onReceivedSearchResults(final List<SKPlace> skPlaces) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Results that arrive after the screen was left are dropped.
                    if (!backWasPressed) {
                        int requestCode = callingIntent.getIntExtra("requestCode", 0);
                        // Item type 16 when choosing a position, 14 otherwise. The page counter
                        // and the re-sort flag tell the handler whether to replace or append.
                        handleOnlineDataFromCallbacks(skPlaces, timesTripadvisorResultsLoaded, mustOrderTripAdvisorData,
                                requestCode == ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION ? 16 : 14);
                    }
                }
            });
        }
    }

    /**
     * The Foursquare online search listener.
     */
    private class FoursquareSearchListener implements SKSearchListener {
        @Override
        public void onReceivedSearchResults(final List<SKPlace> skPlaces) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!backWasPressed) {
                        int requestCode = callingIntent.getIntExtra("requestCode", 0);
                        // Item type 17 when choosing a position, 15 otherwise, with the Foursquare
                        // counter and re-sort flag.
                        handleOnlineDataFromCallbacks(skPlaces, timesFoursquareResultsLoaded, mustOrderFoursquareData,
                                requestCode == ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION ? 17 : 15);
                    }
                }
            });
        }
    }

    /**
     * The address search listener.
     */
    private class AddressSearchListener implements SKSearchListener {
        @Override
        public void onReceivedSearchResults(final List<SKPlace> places) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!backWasPressed) {
                        startStopAnimation(false, R.id.background_loading_indicator);
                        ArrayList<Place> receivedPlaces = new ArrayList<Place>();
                        for (SKPlace place : places) {
                            // Null entries are skipped. Each place is marked as a point
                            // destination and given mercator coordinates and the
                            // ZOOM_LEVEL_INDEPENDENT_MARKERS zoom level.
                            if (place != null) {
                                Place currentPlace = ForeverMapUtils.convertToPlace(place);
                                currentPlace.setDestinationIsPoint(true);
                                // add mercator coordinates and set zoom level
                                currentPlace.addMercatorCoordinates(mapApp);
                                currentPlace.setZoomLevel(CustomMapOperations.ZOOM_LEVEL_INDEPENDENT_MARKERS);
                                receivedPlaces.add(currentPlace);
                            }
                        }
                        // The stored results are rebuilt even when the answer is empty.
                        buildSearchResultsMap(receivedPlaces);
                        // Results are appended to data, and the title counts the whole list.
                        if (places != null && places.size() > 0) {
                            data.addAll(receivedPlaces);
                            String title;
                            if (data.size() == 1) {
                                title = data.size() + " " + getResources().getString(R.string.result_label);
                            } else {
                                title = data.size() + " " + getResources().getString(R.string.search_result_label);
                            }
                            setActivityTitle(title);
                            // hide the map button for these workflows
                            if (startingWorkflow == NavigateActivity.class
                                    || startingWorkflow == FavoritesActivity.class
                                    || startingWorkflow == ShareActivity.class
                                    || startingWorkflow == RoutingActivity.class
                                    || openedActivitiesStack.elementAt(1) == CategorySearchActivity.class
                                    || openedActivitiesStack.elementAt(1) == OnlineSearchActivity.class
                                    || openedActivitiesStack.elementAt(1) == LocalSearchActivity.class) {
                                // The map button is hidden for these workflows, and also when the
                                // second stack entry is the category, online or local search
                                // screen.
                                mapButton.setVisibility(View.GONE);
                                findViewById(R.id.first_separator).setVisibility(View.GONE);
                            } else {
                                mapButton.setVisibility(View.VISIBLE);
                            }
                            // Adapter mode 1, as initialize uses for stored results from sources
                            // other than local and category search.
                            adapter = new SimpleListAdapter(GeneralListActivity.this, 1, data);
                            listView.setAdapter(adapter);
                        } else {
                            Toast.makeText(BaseActivity.currentActivity,
                                    BaseActivity.currentActivity.getResources().getString(R.string.empty_result_message),
                                    Toast.LENGTH_SHORT).show();
                            // With no results, the user sees a toast and the screen goes back.
                            handleBackAction();
                        }
                    }
                }
            });
        }
    }

    /**
     * The local search listener.
     */
    private class LocalSearchListener implements SKSearchListener {
        @Override
        public void onReceivedSearchResults(final List<SKPlace> places) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!backWasPressed) {
                        startStopAnimation(false, R.id.background_loading_indicator);
                        // An empty answer only shows a toast; the screen stays open.
                        if (places.size() > 0) {
                            String title;
                            if (places.size() == 1) {
                                title = places.size() + " " + getResources().getString(R.string.result_label);
                            } else {
                                title = places.size() + " " +
                                        getResources().getString(R.string.search_result_label);
                            }
                            setActivityTitle(title);
                            ArrayList<Place> receivedPlaces = ForeverMapUtils.convertToPlaces(places,
                                    GeneralListActivity.this,
                                    getSearchCenterPosition());
                            // The rows are sorted after the new places are appended. The
                            // title is built from the received count.
                            buildSearchResultsMap(receivedPlaces);
                            data.addAll(receivedPlaces);
                            Collections.sort(data, Place.DISTANCE_COMPARATOR);
                            // Sort order 1 is saved and the middle element is bolded, matching the
                            // distance sort just applied.
                            mapApp.getApplicationPreferences().setPreference("categoryLocalSearchSortOrder", 1);
                            mapApp.getApplicationPreferences().savePreferences();
                            dropdownButton.setVisibility(View.VISIBLE);
                            ((Button) findViewById(R.id.top_element)).setTypeface(null, Typeface.NORMAL);
                            Button middleElement = (Button) findViewById(R.id.middle_element);
                            middleElement.setText(R.string.sort_by_distance);
                            middleElement.setTypeface(null, Typeface.BOLD);
                            middleElement.setHorizontallyScrolling(true);
                            Button bottomElement = (Button) findViewById(R.id.bottom_element);
                            bottomElement.setVisibility(View.GONE);
                            findViewById(R.id.first_separator).setVisibility(View.VISIBLE);
                            setDropdownSeparators();
                            // Here the map button is hidden only for the navigation and favourites
                            // workflows.
                            if (startingWorkflow == NavigateActivity.class
                                    || startingWorkflow == FavoritesActivity.class) {
                                mapButton.setVisibility(View.GONE);
                                findViewById(R.id.first_separator).setVisibility(View.GONE);
                            } else {
                                mapButton.setVisibility(View.VISIBLE);
                            }
                            // Adapter mode 0, as initialize uses for stored local and category
                            // results.
                            adapter = new SimpleListAdapter(GeneralListActivity.this, 0, data);
                            listView.setAdapter(adapter);
                        } else {
                            Toast.makeText(BaseActivity.currentActivity,
                                    BaseActivity.currentActivity.getResources()
                                            .getString(R.string.empty_result_message),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }
}
