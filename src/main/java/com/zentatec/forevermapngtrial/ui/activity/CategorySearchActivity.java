/*
 * Shows the points of interest found around a chosen search center, grouped by ten main categories
 * and their subcategories, and lets the user pick the center from the current position, the map,
 * an address search, recents or favorites. Startup, a geocoded position and a newly chosen place
 * all lead to startNewSearch. It either takes over a non-empty results map held by the application
 * object or starts an asynchronous nearby search whose places onReceivedSearchResults groups into
 * searchResultsMap on the UI thread before updateWithSearchResults refreshes the subcategory list.
 * The waitingForResults flag blocks overlapping searches and decides whether arriving results
 * still update the screen. The selected main category id, 1 to 10, indexes mainCategoryNames at id
 * minus one, is kept in preferences, and a tapped subcategory sends its distance-sorted places to
 * the results list screen. Navigation is tracked on the static class stack shared through
 * BaseActivity.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Category;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.adapter.CategoryItemAdapter;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKPOIData;
import com.zentatec.ngx.search.SKPlace;
import com.zentatec.ngx.search.SKSearchListener;
import com.zentatec.ngx.search.SKSearchManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity which shows the results of searching after a POI category
 * It uses a {@link SKSearchListener} as the callback for asynchronous search operations
 */
public class CategorySearchActivity extends SearchActivity implements SKSearchListener {

    /**
     * Upper limit on places requested from startNearbySearch; all grouping, counting and sorting
     * then happen locally on whatever the search returns.
     */
    private static final int MAX_CATEGORY_SEARCH_RESULTS = 65000;

    /**
     * Main category names ordered by category id: id n sits at index n - 1, so "food" is id 1 and
     * "wiki" id 10. They also build view ids such as "category_food" and "category_food_textview"
     * and key mainCategories, so adding or reordering entries must match the layout ids, the icon
     * array and the switch cases in handleItemsClick and getSelectedCategoryNameId.
     */
    private final static String[] mainCategoryNames = {
            "food", "health", "leisure", "nightlife", "public", "service", "shopping", "sleeping", "transport", "wiki"
    };
    /**
     * Built from the static name array, which is already set when instance fields are initialized;
     * maps each main category name to the number used in its "icon_cat_<number>" drawable name.
     */
    private final HashMap<String, Integer> mainCategories = buildMainCategoryIcons(mainCategoryNames);
    /**
     * Grouped results: main category id, then subcategory id (the place's category id), then the
     * places of that subcategory. Every inner list holds at least one place, since
     * rebuildSearchResultsMap creates a list only when adding to it, and getTopSubcategories
     * relies on this.
     */
    private final Map<Integer, HashMap<Integer, List<Place>>> searchResultsMap = new HashMap<Integer, HashMap<Integer, List<Place>>>();
    /**
     * True from the start of a nearby search until its results are applied or it fails; it blocks
     * a second search in startNewSearch, keeps the no-results text hidden, and decides whether
     * onReceivedSearchResults refreshes the list.
     */
    private boolean waitingForResults;
    /**
     * Overlay shown behind the open position selector; initialize makes it swallow every touch so
     * the views beneath cannot be tapped while it is visible.
     */
    private View semiTrasnparentBackground;
    /**
     * Set when the address button opens an address search and cleared in onActivityResult for
     * REQUEST_CODE_SELECT_POSITION, so repeated taps open only one search screen.
     */
    private boolean addressSearchSelected;
    private CategoryItemAdapter itemAdapter;
    /**
     * Backing list of itemAdapter, refilled in place by updateSubcategoryList; the same instance
     * must be kept because the adapter was built on it.
     */
    private List<Category> subCategoryItems;
    private ListView listView;
    /**
     * Currently selected main category id, 1 to 10, read from and written to the
     * "searchCategorySelectedCategory" preference.
     */
    private int selectedCategoryId;
    /**
     * The highlighted main category button, remembered by setItemBackgroundAndHintText and
     * replayed through handleItemsClick after an orientation change.
     */
    private View categorySelectedItem;
    private ProgressBar loadingIndicator;

    /**
     * Flag used only in the current implementation in order to know if the user opened the GeneralListActivity
     * through the MapWorkflow activity
     */
    private static boolean wentThroughMapBeforeDisplayingResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_search_activity);
        // When every activity must close, the activity finishes if the SD card dialog was already
        // shown and otherwise shows it; no other setup happens in that case.
        if (BaseActivity.mustCloseAllActivities) {
            if (BaseActivity.sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            currentActivity = this;
            BaseActivity.addActivity(this, CategorySearchActivity.class);
            showBackButton(true);

            // Pushes this class only when it is not already on top, so recreating the activity
            // does not stack duplicate entries. When the stack was empty this activity becomes the
            // starting workflow, which later picks the request code in displayResults and the
            // map-return flag in handleItemsClick.
            if (BaseActivity.openedActivitiesStack.isEmpty() ||
                    (!BaseActivity.openedActivitiesStack.isEmpty() && (BaseActivity.openedActivitiesStack.peek()
                            != CategorySearchActivity.class))) {
                if (BaseActivity.openedActivitiesStack.isEmpty()) {
                    BaseActivity.startingWorkflow = CategorySearchActivity.class;
                }
                BaseActivity.openedActivitiesStack.push(CategorySearchActivity.class);
            }
            // it means we have to close the app
            if (mapApp.getMapView() == null) {
                finish();
            } else {
                setActivityTitle(getResources().getString(R.string.category_search_label));
                // Read before initialize, because setItemBackgroundAndHintText indexes
                // mainCategoryNames with this id minus one and needs a value from 1 to 10.
                selectedCategoryId = mapApp.getApplicationPreferences().getIntPreference(
                        "searchCategorySelectedCategory");

                listView = (ListView) findViewById(R.id.category_list);
                listView.setVerticalFadingEdgeEnabled(true);

                // set the item click listener for the list view.
                setListItemClickListener();
                // The list and its adapter exist before setSearchLocation, because that call
                // starts the search whose results refill this list.
                subCategoryItems = new ArrayList<Category>();
                itemAdapter = new CategoryItemAdapter(this, subCategoryItems);
                listView.setAdapter(itemAdapter);

                // initialize must run before setSearchLocation: startNewSearch uses
                // loadingIndicator, which initialize looks up.
                initialize(false);
                setSearchLocation();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // keep the virtual keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        // Re-reads the forced-exit preference each time the activity comes to the foreground, so a
        // request to close the app raised elsewhere is honoured here too.
        mustCloseAllActivities = mapApp.getApplicationPreferences().getBooleanPreference(
                "forcedExit");
        if (mustCloseAllActivities) {
            if (BaseActivity.sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        startDownloadStatusesActivityWhenFromNotification();
    }

    /**
     * Configure the looks of the activity according to the current data
     *
     * @param afterOrientationChanges flag set to true when called after changing device orientation
     */
    @Override
    public void initialize(boolean afterOrientationChanges) {
        // The argument is not used here; the base class always receives false.
        super.initialize(false);
        loadingIndicator = (ProgressBar) findViewById(R.id.background_loading_indicator);

        /* highlight the selected category */
        setItemBackgroundAndHintText(getResources().getString(getSelectedCategoryNameId()));
        View positionCurrentSelector = findViewById(R.id.position_select_subworkflow);
        positionCurrentSelector.bringToFront();

        // On small and normal screens in landscape the current position layout is also raised
        // above its siblings; the layout may lack that view, hence the null check.
        if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_SMALL
                || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_NORMAL) && (ForeverMapUtils.getBasicScreenOrientation() ==
                Configuration.ORIENTATION_LANDSCAPE)) {
            View categoryCurrentPositionLayout = findViewById(R.id.category_current_position_layout);
            if (categoryCurrentPositionLayout != null) {
                categoryCurrentPositionLayout.bringToFront();
            }
        }

        // the semi-transparent background consumes all touches
        semiTrasnparentBackground = findViewById(R.id.current_position_transparent_background);
        semiTrasnparentBackground.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true marks the touch as consumed, so it never reaches the views
                // underneath.
                return true;
            }
        });
    }

    /**
     * Callback for when the orientation of the device changes
     *
     * @param newConfig the new configuration object
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is rebuilt only when activities are not being closed; otherwise just the base
        // handling runs.
        if (!mustCloseAllActivities) {
            // Visibility states and the menu scroll offset are read before setContentView replaces
            // the views, then reapplied to the new ones below.
            int posVisibility = positionSelector.getVisibility();

            if (null == menuBarScrollView) {
                initializeMenuBar();
            }
            int menuBarLastPositionY = menuBarScrollView.getScrollY();
            int semiTransparentBackgroundVisibility = semiTrasnparentBackground.getVisibility();
            super.onConfigurationChanged(newConfig);

            setContentView(R.layout.category_search_activity);
            setActivityTitle(getResources().getString(R.string.category_search_label));

            listView = (ListView) findViewById(R.id.category_list);
            listView.setVerticalFadingEdgeEnabled(true);
            setListItemClickListener();

            // The adapter and its data survive the layout swap; only the new ListView needs the
            // adapter attached and its click listener set again.
            itemAdapter.notifyDataSetChanged();
            listView.setAdapter(itemAdapter);
            listView.requestFocus();

            // categorySelectedItem still holds the old button, whose id matches the selected
            // category, so the category branch leaves the selection as is and only the common
            // steps at the top of handleItemsClick run.
            handleItemsClick(categorySelectedItem);

            initialize(false);
            // initialize looked up the overlay again in the new layout, so its saved visibility is
            // restored right after.
            semiTrasnparentBackground.setVisibility(semiTransparentBackgroundVisibility);

            showBackButton(isBackButtonShowing());

            if (posVisibility == View.VISIBLE) {
                positionSelector.bringToFront();
                positionSelector.setVisibility(View.VISIBLE);
            } else {
                positionSelector.setVisibility(View.GONE);
            }

            // Refills the list from searchResultsMap, which the layout change did not touch, so no
            // new search is started.
            updateSubcategoryList(selectedCategoryId);

            // reinitialize the menu bar after configuration changed
            reinitializeTheMenuAfterConfigurationChanged(menuBarLastPositionY);

            initDistanceButton();
            adjustDropDownState();
            // Shows the chosen place's name and address, or the current position label and no
            // address when no place was chosen.
            if (selectedPlace != null) {
                currentPosTextView.setText(selectedPlace.getDisplayedName());
                setAddressField(selectedPlace, currentPosAddress);
                currentPosTextView.setSelected(true);
            } else {
                currentPosTextView.setText(getString(R.string.current_position_label));
                currentPosAddress.setVisibility(View.GONE);
            }
            currentPosTextView.setTypeface(mapApp.getTypeFace());
            currentPosAddress.setTypeface(mapApp.getTypeFace());
            currentPosTextView.setSelected(true);
        } else {
            super.onConfigurationChanged(newConfig);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleItemsClick(final View v) {
        super.handleItemsClicked(v);
        // Clears any pending link to the map before handling the click; the from-map branch sets
        // the action again.
        mapApp.connectActivitiesToMap = null;
        mapApp.connectActivitiesToMapAction = 0;
        // Only the category branches set this; it triggers saving the preference after the switch.
        boolean categoryChanged = false;
        switch (v.getId()) {
            case R.id.category_food:
                // Each category branch acts only when the id differs from the current one, so
                // tapping the selected category rebuilds and saves nothing. The id assigned is
                // always the index of that name in mainCategoryNames plus one.
                if (selectedCategoryId != 1) {
                    selectedCategoryId = 1;
                    categoryChanged = true;
                    setItemBackgroundAndHintText(getResources().getString(R.string.category_food_type));
                    updateSubcategoryList(selectedCategoryId);
                }
                break;
            case R.id.category_health:
                if (selectedCategoryId != 2) {
                    selectedCategoryId = 2;
                    categoryChanged = true;
                    setItemBackgroundAndHintText(getResources().getString(R.string.category_health_type));
                    updateSubcategoryList(selectedCategoryId);
                }
                break;
            case R.id.category_leisure:
                if (selectedCategoryId != 3) {
                    selectedCategoryId = 3;
                    categoryChanged = true;
                    setItemBackgroundAndHintText(getResources().getString(R.string.category_leisure_type));
                    updateSubcategoryList(selectedCategoryId);
                }
                break;
            case R.id.category_nightlife:
                if (selectedCategoryId != 4) {
                    selectedCategoryId = 4;
                    categoryChanged = true;
                    setItemBackgroundAndHintText(getResources().getString(R.string.category_nightlife_type));
                    updateSubcategoryList(selectedCategoryId);
                }
                break;
            case R.id.category_public:
                if (selectedCategoryId != 5) {
                    selectedCategoryId = 5;
                    categoryChanged = true;
                    setItemBackgroundAndHintText(getResources().getString(R.string.category_public_type));
                    updateSubcategoryList(selectedCategoryId);
                }
                break;
            case R.id.category_service:
                if (selectedCategoryId != 6) {
                    selectedCategoryId = 6;
                    categoryChanged = true;
                    setItemBackgroundAndHintText(getResources().getString(R.string.category_service_type));
                    updateSubcategoryList(selectedCategoryId);
                }
                break;
            case R.id.category_shopping:
                if (selectedCategoryId != 7) {
                    selectedCategoryId = 7;
                    categoryChanged = true;
                    setItemBackgroundAndHintText(getResources().getString(R.string.category_shopping_type));
                    updateSubcategoryList(selectedCategoryId);
                }
                break;
            case R.id.category_sleeping:
                if (selectedCategoryId != 8) {
                    selectedCategoryId = 8;
                    categoryChanged = true;
                    setItemBackgroundAndHintText(getResources().getString(R.string.category_sleeping_type));
                    updateSubcategoryList(selectedCategoryId);
                }
                break;
            case R.id.category_transport:
                if (selectedCategoryId != 9) {
                    selectedCategoryId = 9;
                    categoryChanged = true;
                    setItemBackgroundAndHintText(getResources().getString(R.string.category_transport_type));
                    updateSubcategoryList(selectedCategoryId);
                }
                break;
            case R.id.category_wiki:
                if (selectedCategoryId != 10) {
                    selectedCategoryId = 10;
                    categoryChanged = true;
                    setItemBackgroundAndHintText(getResources().getString(R.string.category_wiki_type));
                    updateSubcategoryList(selectedCategoryId);
                }
                break;
            case R.id.current_button:
                // Closes the selector and clears waitingForResults before geocoding, so
                // handleGeocodingResultReceived can start a new search even while one was pending.
                semiTrasnparentBackground.setVisibility(View.GONE);
                animateUpDownPositionSelector(false, positionSelector, null);
                waitingForResults = false;
                geocodeCurrentPosition();
                break;
            case R.id.from_map_button:
                // The map-return flag is set only when this activity did not start the workflow;
                // displayResults later saves it into wentThroughMapBeforeDisplayingResults.
                if (startingWorkflow != CategorySearchActivity.class) {
                    wentThroughMapWhileSelectingSearchCenter = true;
                }
                // Tells the map screen it was opened to pick a center for the category search.
                mapApp.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_CATEGORY_SEARCH_TO_MAP;
                calledActivity = MapWorkflowActivity.class;
                startActivity(new Intent(this, calledActivity));
                break;
            case R.id.address_button:
                if (!addressSearchSelected) {
                    addressSearchSelected = true;
                    // Online mode with a working connection opens the online address search;
                    // otherwise the onboard one.
                    if (NetworkUtils.isApplicationInOnlineStatus(this) && NetworkUtils.isInternetAvailable(this)) {
                        calledActivity = AddressSearchActivity.class;
                    } else {
                        calledActivity = OnboardAddressSearchActivity.class;
                    }
                    goToNextIntent();
                }
                break;
            case R.id.recents_button:
                calledActivity = RecentsActivity.class;
                goToNextIntent();
                break;
            case R.id.favorites_button:
                calledActivity = FavoritesActivity.class;
                goToNextIntent();
                break;
            case R.id.selected_position_layout:
                // Toggles the position selector: opening slides it in and shows the overlay once
                // the animation starts, closing slides it away and hides the overlay at once.
                if (positionSelector.getVisibility() == View.GONE) {
                    positionSelector.setVisibility(View.VISIBLE);
                    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            semiTrasnparentBackground.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    };
                    animateUpDownPositionSelector(true, positionSelector, animationListener);
                } else {
                    animateUpDownPositionSelector(false, positionSelector, null);
                    semiTrasnparentBackground.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        // Persists the new category so onCreate and getSelectedCategoryNameId restore it next
        // time.
        if (categoryChanged) {
            ApplicationPreferences prefs = mapApp.getApplicationPreferences();
            prefs.setPreference("searchCategorySelectedCategory", selectedCategoryId);
            prefs.savePreferences();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDropdownItems(int position) {
        super.setDropdownItems(position);
        // When the base class leaves shouldStartCategorySearch set after handling the dropdown
        // choice, a new search runs; startNewSearch clears the flag again.
        if (shouldStartCategorySearch) {
            startNewSearch();
        }
    }

    /**
     * Highlights the button whose name is at selectedCategoryId - 1 and resets the other nine,
     * finding each button and its text view by built names, e.g. "category_health" and
     * "category_health_textview" for id 2. Only the selected label scrolls as a marquee, with
     * repeat limit -1 repeating without end; the rest are cut with an ellipsis. item must be
     * non-empty, since its first character is upper-cased for the hint, e.g. "food" becomes
     * "Food".
     */
    private void setItemBackgroundAndHintText(String item) {
        String itemCategory = mainCategoryNames[selectedCategoryId - 1];
        for (int i = 0; i < mainCategoryNames.length; i++) {
            int resId = getResources().getIdentifier("category_" + mainCategoryNames[i], "id",
                    getPackageName());
            int textViewId = getResources().getIdentifier("category_" + mainCategoryNames[i] + "_textview",
                    "id", getPackageName());
            final TextView categoryTextView = (TextView) findViewById(textViewId);
            if (itemCategory.toLowerCase().equals(mainCategoryNames[i])) {
                categorySelectedItem = findViewById(resId);
                findViewById(resId).setBackgroundResource(R.drawable.select_country_button);
                categoryTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                categoryTextView.setMarqueeRepeatLimit(-1);
                categoryTextView.setSelected(true);

            } else {
                findViewById(resId).setBackgroundResource(R.drawable.category_button_background);
                categoryTextView.setEllipsize(TextUtils.TruncateAt.END);
                categoryTextView.setSelected(false);
            }
        }
        ((TextView) findViewById(R.id.subcategory_hint_text)).setText(getString(R.string.choose_from,
                Character.toUpperCase(item.charAt(0)) + item.substring(1)) + " " + getString(R.string.sub_categories));
    }

    /**
     * Starts the GeneralListActivity in order to show the found results for the selected category and subcategory
     *
     * @param categoryId    the main category id which was selected
     * @param subcategoryId the selected subcategory id, or -1 if none is selected
     */
    private void displayResults(int categoryId, int subcategoryId) {
        // For subcategory -1 this is a new merged list; otherwise it is the list stored in
        // searchResultsMap, so the sort below reorders that stored list in place. The cast holds
        // because both come as ArrayList.
        ArrayList<Place> data = (ArrayList<Place>) getResultsForSelection(categoryId, subcategoryId);
        // Nearest first, by the distance rebuildSearchResultsMap set on each place.
        Collections.sort(data, Place.DISTANCE_COMPARATOR);
        mapApp.setResultsSource(ForeverMapApplication.SOURCE_CATEGORY_SEARCH);
        buildSearchResultsMap(data);
        mapApp.setCategorySearchResults(searchResultsMap);
        // Saves the map-return flag across the results screen and clears the live one;
        // onActivityResult restores it when the results screen returns RESULT_OK.
        wentThroughMapBeforeDisplayingResults = wentThroughMapWhileSelectingSearchCenter;
        wentThroughMapWhileSelectingSearchCenter = false;
        Intent intent = new Intent(this, GeneralListActivity.class);
        intent.putExtra("activityTitleKey", getResources().getString(R.string.search_result_label));
        intent.putExtra("callingActivity", 5);
        // The request code sent as an extra depends on how the workflow started, while the
        // activity itself is always started with REQUEST_CODE_DISPLAY_RESULTS, so onActivityResult
        // takes that branch when it returns.
        intent.putExtra("requestCode", startingWorkflow != UnifiedSearchActivity.class ? ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION : ActivitiesRequestCodes.REQUEST_CODE_DISPLAY_RESULTS);
        startActivityForResult(intent, ActivitiesRequestCodes.REQUEST_CODE_DISPLAY_RESULTS);
    }

    /**
     * Pairs names and icon numbers by index; the loop runs over the icon array, so the name array
     * needs at least as many entries, ten in both today.
     */
    private HashMap<String, Integer> buildMainCategoryIcons(String[] mainCategoryNames) {
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        int[] icons = new int[] {
                20, 33, 53, 162, 67, 94, 132, 97, 123, 1
        };
        for (int i = 0; i < icons.length; i++) {
            result.put(mainCategoryNames[i], icons[i]);
        }
        return result;
    }

    /**
     * Callback for the activity launched via startActivityForResults()
     *
     * @param requestCode the request code which launched the activity
     * @param resultCode  the result code
     * @param data        received intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        currentActivity = this;
        // Whatever the request was, the distance button is set up again and its dropdown is marked
        // closed.
        initDistanceButton();
        isDistanceDropdownExtended = false;
        switch (requestCode) {
            case ActivitiesRequestCodes.REQUEST_CODE_DISPLAY_RESULTS:
                if (resultCode == Activity.RESULT_OK) {
                    // On a confirmed selection the map flag saved by displayResults comes back,
                    // the stack entry is popped and this screen finishes with the same result
                    // data, passing the choice on to whoever started it.
                    wentThroughMapWhileSelectingSearchCenter = wentThroughMapBeforeDisplayingResults;
                    semiTrasnparentBackground.setVisibility(View.GONE);
                    if (BaseActivity.openedActivitiesStack.peek() != null) {
                        BaseActivity.openedActivitiesStack.pop();
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                }
                break;
            case ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION: {
                addressSearchSelected = false;
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data != null) {
                            // The chosen place arrives in the "dataArray" extra and becomes the
                            // new search center; clearing the application's results map and
                            // waitingForResults lets startNewSearch search afresh around it.
                            selectedPlace = (Place) data.getParcelableExtra("dataArray");
                            setSearchLocation(2);
                            semiTrasnparentBackground.setVisibility(View.GONE);
                            if (selectedPlace != null) {
                                currentPosTextView.setText(selectedPlace.getDisplayedName());
                                setAddressField(selectedPlace, currentPosAddress);
                                currentPosTextView.setSelected(true);
                            } else {
                                currentPosTextView.setText(getString(R.string.current_position_label));
                                currentPosAddress.setVisibility(View.GONE);
                            }
                            waitingForResults = false;
                            mapApp.getCategorySearchResults().clear();
                            startNewSearch();
                        }
                        positionSelector.setVisibility(View.GONE);
                    }
                    break;
                }
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes this class from the base activity registry before the base teardown.
        BaseActivity.removeActivity(CategorySearchActivity.class);
        super.onDestroy();
    }

    /**
     * Looks up the string named "category_<placeType>", e.g. "category_7" for type 7; if no such
     * string exists, getIdentifier returns 0 and getString throws Resources.NotFoundException.
     */
    private String getSubCategoryLabel(int placeType) {
        int resID = getResources().getIdentifier("category_" + placeType, "string", getPackageName());
        return getResources().getString(resID);
    }

    /**
     * Method called on the UI thread when the search finishes execution and a result is available
     */
    private void updateWithSearchResults(boolean noResultsAvailable, boolean wasSuccessful, boolean isCanceled) {
        // Posted to the UI thread because search outcomes reach it from callbacks as well as from
        // UI code. When a search was pending, updateSubcategoryList runs before waitingForResults
        // is cleared, so the no-results text stays hidden in this refresh and an empty,
        // successful, uncanceled search is reported by a toast instead.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateSubcategoryList(selectedCategoryId);
                waitingForResults = false;
                loadingIndicator.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                if (noResultsAvailable && wasSuccessful && !isCanceled) {
                    showEmptyResultMessageToast();
                }
            }
        });
    }

    /**
     * Method which displays a message for when no results are available for the searched location
     * after the results arrive on the UI thread
     */
    private void updateNoResultsText() {
        TextView noResultsView = (TextView) findViewById(R.id.no_results_text);
        // The text appears only when the selected category has no places and no search is pending;
        // it is hidden as soon as places exist.
        if (searchResultsMap.get(selectedCategoryId) == null || searchResultsMap.get(selectedCategoryId).isEmpty()) {
            if (!waitingForResults) {
                noResultsView.setVisibility(View.VISIBLE);
            }
        } else {
            noResultsView.setVisibility(View.GONE);
        }
        // The layout may lack the separator, hence the null check before raising it.
        ImageView separator = (ImageView) findViewById(R.id.right_separator);
        if (separator != null) {
            separator.bringToFront();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void handleGeocodingResultReceived(boolean isRouteStartingPoint, Place receivedData) {
        super.handleGeocodingResultReceived(isRouteStartingPoint, receivedData);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Clears the application's results map so startNewSearch runs a fresh search
                // around the geocoded position instead of taking over the old one.
                mapApp.getCategorySearchResults().clear();
                startNewSearch();
            }
        });
    }

    /**
     * Method which starts the search for results after the search location is known
     * and sends the request to the SearchManager
     * If a series of search results already exists for the current search location, it is used
     */
    private void startNewSearch() {
        // Null when no position is known; handled in the last branch below.
        SKPosition searchCenter = getSearchCenterPosition();
        shouldStartCategorySearch = false;
        // A non-empty results map on the application object is taken over in place of a new search
        // and then cleared, so it is used once.
        if (!mapApp.getCategorySearchResults().isEmpty()) {
            searchResultsMap.clear();
            searchResultsMap.putAll(mapApp.getCategorySearchResults());
            mapApp.getCategorySearchResults().clear();
            updateWithSearchResults(false, true, false);
        } else {
            // A search starts only with a known center and none pending; with a center and a
            // pending search, the call does nothing.
            if (searchCenter != null && !waitingForResults) {
                waitingForResults = true;
                loadingIndicator.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.no_results_text)).setVisibility(View.GONE);

                // Decides both how the search runs and which message a no-map-data answer shows.
                boolean online = NetworkUtils.isApplicationInOnlineStatus(currentActivity)
                        && NetworkUtils.isInternetAvailable(currentActivity);
                SKSearchManager skSearchManager = new SKSearchManager(this);
                skSearchManager.cancelSearch();
                int searchResultStatus = skSearchManager.startNearbySearch ("",
                                                                            searchCenter.getLongitude(),
                                                                            searchCenter.getLatitude(),
                                                                            getRadius(),
                                                                            1,
                                                                            1,
                                                                            MAX_CATEGORY_SEARCH_RESULTS,
                                                                            online,
                                                                            null);

                // For status 0 nothing more happens here and the list stays hidden until
                // onReceivedSearchResults. NO_MAP_DATA_RESPONSE and every other nonzero status end
                // the search at once with an empty map and the list shown again.
                if (searchResultStatus == NO_MAP_DATA_RESPONSE){
                    waitingForResults = false;
                    loadingIndicator.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    rebuildSearchResultsMap(new ArrayList<SKPlace>());
                    // No map data is not passed as a successful search, so no empty-result toast
                    // appears; online users get a short toast, offline users the no-map-data
                    // popup.
                    if (online) {
                        updateWithSearchResults(true, false, false);
                        Toast.makeText(currentActivity, getString(R.string.no_map_data_for_category_search), Toast
                                .LENGTH_SHORT).show();
                    } else {
                        updateWithSearchResults(true, false, false);
                        openNoMapDataPopup();
                    }
                } else if (searchResultStatus != 0) {
                    waitingForResults = false;
                    loadingIndicator.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    rebuildSearchResultsMap(new ArrayList<SKPlace>());
                    updateWithSearchResults(true, true, false);
                }
            } else if (searchCenter == null) {
                Toast.makeText(this, R.string.no_position_found, Toast.LENGTH_SHORT).show();
                rebuildSearchResultsMap(new ArrayList<SKPlace>());
                updateWithSearchResults(true, false, false);
            }
        }
    }

    /**
     * Method which receives the search results and groups them by the
     * (main_category_id, subcategory_id) key
     * @param places list with the found places
     */
    private void rebuildSearchResultsMap(List<SKPlace> places) {
        // Read once; every kept place's distance is measured from this center.
        SKPosition searchCenter = getSearchCenterPosition();
        // The previous grouping is dropped, so each call reflects only the given places.
        searchResultsMap.clear();
        for (SKPlace searchResult : places) {
            if (searchResult != null) {
                Place currentSearchResult = getPlaceFromSKPlace(searchResult);
                int subcategoryId = currentSearchResult.getCategoryID();
                // Null entries and places whose category id has no entry in the application's POI
                // type map are skipped.
                SKPOIData placeType = mapApp.getPOITypesMap().get(subcategoryId);
                if (placeType != null) {
                    // Each kept place gets a fixed zoom level and its distance from the search
                    // center, which displayResults later sorts by.
                    currentSearchResult.setZoomLevel(CustomMapOperations.ZOOM_LEVEL_INDEPENDENT_MARKERS);
                    currentSearchResult.setDistance(ComputingDistance
                            .distanceBetween(currentSearchResult.getLongitude(), currentSearchResult.getLatitude(),
                                    searchCenter.getLongitude(), searchCenter.getLatitude()));
                    // The POI type supplies the main category; e.g. a place of subcategory 7 whose
                    // type belongs to main category 2 lands in searchResultsMap.get(2).get(7).
                    int categoryId = placeType.getCategoryId();
                    HashMap<Integer, List<Place>> categoryMap = searchResultsMap.get(categoryId);
                    if (categoryMap == null) {
                        categoryMap = new HashMap<Integer, List<Place>>();
                        searchResultsMap.put(categoryId, categoryMap);
                    }
                    List<Place> subcategoryList = categoryMap.get(subcategoryId);
                    if (subcategoryList == null) {
                        subcategoryList = new ArrayList<Place>();
                        categoryMap.put(subcategoryId, subcategoryList);
                    }
                    subcategoryList.add(currentSearchResult);
                }
            }
        }
    }

    /**
     * Method called to rebuild the subcategories list when a new main category is selected
     *
     * @param categoryId main category id
     */
    private void updateSubcategoryList(int categoryId) {
        // Row order: a "show all" row with id -1 and the category total, up to three busiest
        // subcategories, then every subcategory of the category alphabetically, including those
        // already in the top rows. The first two kinds pass true to Category, the alphabetical
        // rows false. An empty category leaves the list empty.
        subCategoryItems.clear();
        int nbPlacesForCategory = getSizeForCategory(categoryId);
        if (nbPlacesForCategory > 0) {
            // e.g. category 3 gives mainCategoryNames[2] "leisure", whose mainCategories value 53
            // names the drawable "icon_cat_53".
            int iconId = getResources().getIdentifier(
                    "icon_cat_" + Integer.toString(mainCategories.get(mainCategoryNames[categoryId - 1]).intValue()),
                    "drawable", getPackageName());
            Category showAllItem = new Category(-1, iconId, getResources().getString(R.string.show_all_label),
                    getSizeForCategory(categoryId), true);
            subCategoryItems.add(showAllItem);
            List<Integer> topSubcategoryIds = getTopSubcategories(categoryId, 3);
            for (int subcatId : topSubcategoryIds) {
                iconId = Place.getImageResourceId(subcatId, this, false, true, false);
                Category topItem = new Category(subcatId, iconId, getSubCategoryLabel(subcatId),
                        getResultsForSelection(categoryId, subcatId).size(), true);
                subCategoryItems.add(topItem);
            }
            List<Category> otherItems = new ArrayList<Category>();
            // The entry is non-null here, because the count above is positive only when the
            // category is in the map.
            for (int subcatId : searchResultsMap.get(categoryId).keySet()) {
                iconId = Place.getImageResourceId(subcatId, this, false, true, false);
                Category item = new Category(subcatId, iconId, getSubCategoryLabel(subcatId),
                        getResultsForSelection(categoryId, subcatId).size(), false);
                otherItems.add(item);
            }
            Collections.sort(otherItems, Category.ALPHABETICAL_COMPARATOR);
            subCategoryItems.addAll(otherItems);
        } else {
            updateNoResultsText();
        }
        // updateNoResultsText hides the text when places exist and, for an empty category, shows
        // it only when no search is pending.
        if (!waitingForResults) {
            updateNoResultsText();
        }
        itemAdapter.notifyDataSetChanged();
        // Scrolls back to the first row after each rebuild.
        listView.setSelection(0);
    }

    /**
     * Method which returns the list of results for a selected
     * (main_category_id, subcategory_id) key
     * @param categoryId main category id
     * @param subCategoryId subcategory id
     * @return list of places which meet the search criteria
     */
    private List<Place> getResultsForSelection(int categoryId, int subCategoryId) {
        // With -1 a new list joins every subcategory of the category; otherwise the stored list
        // itself is returned, so callers that change it change searchResultsMap. A missing entry
        // gives an empty new list.
        List<Place> result = new ArrayList<Place>();
        if (subCategoryId == -1) {
            if (searchResultsMap.get(categoryId) != null) {
                for (int subcatId : searchResultsMap.get(categoryId).keySet()) {
                    result.addAll(searchResultsMap.get(categoryId).get(subcatId));
                }
            }
        } else {
            if (searchResultsMap.get(categoryId) != null && searchResultsMap.get(categoryId).get(subCategoryId) != null) {
               result = searchResultsMap.get(categoryId).get(subCategoryId);
            }
        }
        return result;
    }

    /**
     * Returns the total number of places which meet the search criteria in the given category
     * @param categoryId main category id
     * @return total number of results within the main category
     */
    private int getSizeForCategory(int categoryId) {
        // Sums the lengths of all subcategory lists; a category absent from the map counts 0.
        int numberOfResults = 0;
        if (searchResultsMap.get(categoryId) == null) {
            numberOfResults = 0;
        } else {
            HashMap<Integer, List<Place>> categoryMap = searchResultsMap.get(categoryId);
            for (List<Place> listOfResults : categoryMap.values()) {
                numberOfResults += listOfResults.size();
            }
        }
        return numberOfResults;
    }

    /**
     * Retrieves the top subcategories, based on the numbers of items found in each of these subcategories
     * @param categoryId main category id
     * @param numberOfItemsInTop the desired size of the returned list
     * @return sorted list of subcategories, starting with the subcategory that has the most found places
     */
    private List<Integer> getTopSubcategories(int categoryId, int numberOfItemsInTop) {
        List<Integer> topList = new ArrayList<Integer>();
        HashMap<Integer, List<Place>> categoryMap = searchResultsMap.get(categoryId);
        if (categoryMap != null) {
            List<List<Place>> lists = new ArrayList<List<Place>>() {
            };
            lists.addAll(categoryMap.values());
            // Orders lists by size, largest first; e.g. sizes 5, 12, 2 and 8 become 12, 8, 5, 2,
            // and with three requested the subcategories of the first three are returned.
            // Collections.sort is stable, so ties keep the HashMap iteration order.
            Comparator<List<Place>> listComparator = new Comparator<List<Place>>() {

                @Override
                public int compare(List<Place> lhs, List<Place> rhs) {
                    return lhs.size() > rhs.size() ? -1 : (lhs.size() == rhs.size()) ? 0 : 1;
                }
            };
            Collections.sort(lists, listComparator);
            // Fewer lists than requested returns them all, e.g. two subcategories with a top of
            // three gives two ids.
            int i = (lists.size() < numberOfItemsInTop) ? lists.size() : numberOfItemsInTop;
            for (int j = 0; j < i; j++) {
                // Every list is non-empty and all its places share the subcategory id, so the
                // first place's category id names the subcategory.
                int subcategoryId = lists.get(j).get(0).getCategoryID();
                topList.add(subcategoryId);
            }
        }
        return topList;
    }

    /**
     * specify the action that will be performed when an item of the list is clicked.
     */
    private void setListItemClickListener() {
        AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // The row's id is -1 for "show all" or a subcategory id, which displayResults uses
                // directly.
                Category item = subCategoryItems.get(index);
                displayResults(selectedCategoryId, item.getId());
            }
        };
        listView.setOnItemClickListener(listItemClickListener);
    }

    /**
     * Called at activity startup to initialize the search position
     */
    protected void setSearchLocation() {
        // Lets the base class set up the starting center, then immediately searches around it or
        // reports the missing position.
        setSearchLocationStartup(2);
        startNewSearch();
    }

    /**
     * Gets the selected category from the application preferences
     *
     * @return the name id of the selected category from the resources
     */
    private int getSelectedCategoryNameId() {
        // Reads the preference again rather than the field; any value outside 1 to 10 falls back
        // to the food name.
        int selectedCategoryId = mapApp.getApplicationPreferences().getIntPreference(
                "searchCategorySelectedCategory");
        int selectedCategoryNameId;
        switch (selectedCategoryId) {
            case 1:
                selectedCategoryNameId = R.string.category_food_type;
                break;
            case 2:
                selectedCategoryNameId = R.string.category_health_type;
                break;
            case 3:
                selectedCategoryNameId = R.string.category_leisure_type;
                break;
            case 4:
                selectedCategoryNameId = R.string.category_nightlife_type;
                break;
            case 5:
                selectedCategoryNameId = R.string.category_public_type;
                break;
            case 6:
                selectedCategoryNameId = R.string.category_service_type;
                break;
            case 7:
                selectedCategoryNameId = R.string.category_shopping_type;
                break;
            case 8:
                selectedCategoryNameId = R.string.category_sleeping_type;
                break;
            case 9:
                selectedCategoryNameId = R.string.category_transport_type;
                break;
            case 10:
                selectedCategoryNameId = R.string.category_wiki_type;
                break;
            default:
                selectedCategoryNameId = R.string.category_food_type;
                break;
        }
        return selectedCategoryNameId;
    }

    /**
     * Sets the selected place
     *
     * @param selectedPlace the place to use
     */
    public void setSelectedPlace(Place selectedPlace) {
        this.selectedPlace = selectedPlace;
    }

    @Override
    public void onBackPressed() {
        // With entries on the shared stack, the top is popped unless it is the last one, this
        // activity finishes and the new top is started; e.g. with two entries the earlier one
        // opens, with one entry that same class is started again. With an empty stack and no
        // caller, unified search opens; with a caller, the base behaviour applies.
        if (!BaseActivity.openedActivitiesStack.isEmpty()) {
            if (BaseActivity.openedActivitiesStack.size() > 1) {
                BaseActivity.openedActivitiesStack.pop();
            }
            finish();
            startActivity(new Intent(this, BaseActivity.openedActivitiesStack.peek()));
        } else if (getCallingActivity() == null) {
            finish();
            startActivity(new Intent(this, UnifiedSearchActivity.class));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called when any of the application back buttons is pressed
     *
     * @param v clicked button view
     */
    @Override
    public void backButtonHandler(View v) {
        // Same navigation rules as onBackPressed, for the on-screen back buttons.
        if (!BaseActivity.openedActivitiesStack.isEmpty()) {
            if (BaseActivity.openedActivitiesStack.size() > 1) {
                BaseActivity.openedActivitiesStack.pop();
            }
            finish();
            startActivity(new Intent(this, BaseActivity.openedActivitiesStack.peek()));
        } else if (getCallingActivity() == null) {
            finish();
            startActivity(new Intent(this, UnifiedSearchActivity.class));
        } else {
            super.backButtonHandler(v);
        }
    }

    /**
     * Method implemented in order to catch back button action
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumeEvent = true;
        // The back key first closes the menu bar, keeping its scroll offset, then the search
        // dialog, and only then navigates back; after navigating, false is returned so the event
        // is not marked consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != menuBar && menuBar.getVisibility() == View.VISIBLE) {
                scrollY = menuBarScrollView.getScrollY();
                handleMenuAnimation(false);
            } else {
                if (null != searchDialog && searchDialog.getVisibility() == View.VISIBLE) {
                    dismissSearchDialog();
                } else {
                    onBackPressed();
                    consumeEvent = false;
                }
            }
        } else {
            // All other keys use the base handling and its return value.
            consumeEvent = super.onKeyDown(keyCode, event);
        }
        return consumeEvent;
    }

    @Override
    public void onReceivedSearchResults(List<SKPlace> places) {
        Log.e("mytag", "received SR");
        // Grouping and the UI update are both posted to the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                rebuildSearchResultsMap(places);
                Log.e("mytag", "finished grouping SR");
                // The map is always regrouped, but the list is only refreshed while a
                // search is still awaited. Results that arrive after waitingForResults was reset
                // do not update the UI.
                if (waitingForResults) {
                    // The empty check picks between the empty-result toast and a filled list;
                    // updateWithSearchResults also clears waitingForResults.
                    updateWithSearchResults(places.isEmpty(), true, false);
                }
            }
        });
    }
}
