/*
 * Runs a place search against one of two online providers, TripAdvisor or Foursquare, chosen by
 * the static currentSearchType. The layout, title, category labels and icons, and a per-provider
 * distance preference are rebuilt from that type. Choosing a category, or submitting a Foursquare
 * term, sends the search center and category to GeneralListActivity, but only when a position is
 * selected and the device is online. Back navigation and result forwarding rely on the shared
 * openedActivitiesStack and startingWorkflow. Map-round-trip flags are saved before showing
 * results and restored once they come back.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.util.NetworkUtils;

public class OnlineSearchActivity extends SearchActivity {

    /**
     * Holds the term typed into the search bar when a Foursquare search is launched; it is reset
     * to empty before each Foursquare launch.
     */
    public static String foursquareSearchTerm = "";

    /**
     * Result code that a position-selection screen returns when a final place was picked rather
     * than a new search center; it is handled apart from Activity.RESULT_OK in onActivityResult.
     */
    public static final int RESULT_OK_PLACE_SELECTED = 2;

    /**
     * Set to false whenever the Foursquare layout is built, and to true only after a non-empty
     * term is submitted from the keyboard search action.
     */
    public static boolean withFoursquareSearchTerm = false;

    public static final int TYPE_TRIP_ADVISOR = 0;

    public static final int TYPE_FOURSQUARE = 1;

    /**
     * Static, so the provider chosen by one launch stays in effect for later instances until an
     * intent sets it again.
     */
    public static int currentSearchType = TYPE_TRIP_ADVISOR;

    /**
     * Zero-based index of the chosen category option, 0 to 6, matching the order of
     * optionsRelativeLayouts; sent with the results intent.
     */
    public static int selectedCategoryIndex = 0;

    /**
     * Snapshot of wentThroughMapWhileSelectingSearchCenter taken at creation, so later changes to
     * the shared flag do not change how a returned place is forwarded.
     */
    private boolean cameBackFromMap;

    /**
     * The three option arrays are parallel and always hold seven entries, index i of each
     * belonging to the same category option.
     */
    private TextView optionsTextViews[];

    private ImageView optionsImageViews[];

    private RelativeLayout optionsRelativeLayouts[];

    private ImageButton deleteButton;

    private EditText searchBar;

    /**
     * Keeps the map-round-trip flag across the results screen, because displayResults clears the
     * shared flag before launching it.
     */
    private static boolean wentThroughMapBeforeDisplayingResults;

    protected static final int SEARCH_CATEGORY_RESTAURANT = 0xB3;

    protected static final int SEARCH_CATEGORY_NIGHTLIFE = 0x94;

    protected static final int SEARCH_CATEGORY_COFFEE = 0x38;

    protected static final int SEARCH_CATEGORY_SHOPPING = 0x57;

    protected static final int SEARCH_CATEGORY_ARTS = 0xCF;

    protected static final int SEARCH_CATEGORY_ATTRACTION = 0x27;

    protected static final int SEARCH_CATEGORY_HOTEL = 0x7E;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When a forced exit is pending, the activity either finishes at once or first shows the
        // SD card dialog if that dialog has not yet been shown.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_search_activity);
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            currentActivity = this;
            BaseActivity.addActivity(this, OnlineSearchActivity.class);
            // Must be read before displayResults or treatNoWifiCase change the shared flag.
            cameBackFromMap = wentThroughMapWhileSelectingSearchCenter;
            showBackButton(true);
            if (startingWorkflow == null) {
                startingWorkflow = UnifiedSearchActivity.class;
            }
            // The activity pushes itself only when the stack already has entries and its top is a
            // different class, so recreating this screen does not stack duplicates.
            if ( !openedActivitiesStack.isEmpty() && openedActivitiesStack.peek() != OnlineSearchActivity.class) {
                openedActivitiesStack.push(OnlineSearchActivity.class);
            }
            if (getIntent().getExtras() != null) {
                // A zero or missing extra leaves currentSearchType as it was, and so does any
                // other nonzero code; only the two provider request codes switch the provider.
                if (getIntent().getExtras().getInt("onlineSearchActivity") != 0) {
                    final int requestCode = getIntent().getExtras().getInt("onlineSearchActivity", -1);
                    if (requestCode == ActivitiesRequestCodes.REQUEST_CODE_FOURSQUARE_ACTIVITY) {
                        currentSearchType = TYPE_FOURSQUARE;
                    } else if (requestCode == ActivitiesRequestCodes.REQUEST_CODE_TRIPADVISOR_ACTIVITY) {
                        currentSearchType = TYPE_TRIP_ADVISOR;
                    }
                }
            }
            initialize(false);
        }

    }

    @Override
    protected void initDistanceButton() {
        super.initDistanceButton();
        if (currentSearchType == TYPE_TRIP_ADVISOR) {
            setDropdownItems(appPrefs.getIntPreference("tripAdvisorDistance"));
        } else if (currentSearchType == TYPE_FOURSQUARE) {
            setDropdownItems(appPrefs.getIntPreference("foursquareDistance"));
        }
    }

    @Override
    public void setDropdownItems(int position) {
        super.setDropdownItems(position);
        if (currentSearchType == TYPE_FOURSQUARE) {
            appPrefs.setPreference("foursquareDistance", position);
        } else if (currentSearchType == TYPE_TRIP_ADVISOR) {
            appPrefs.setPreference("tripAdvisorDistance", position);
        }
        appPrefs.savePreferences();
    }

    @Override
    protected void initialize(boolean calledFromConfigurationChange) {
        super.initialize(false);
        if (getCallingActivity() == null) {
            showBackButton(true);
        }
        initLayoutByRequestCode(calledFromConfigurationChange);
        adjustDropDownState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only large and extra-large screens rebuild the layout here. Other sizes just defer to
        // the parent.
        final int screenLayout = BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE
                || screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            if ( !mustCloseAllActivities) {
                // The menu bar must exist before its scroll offset can be read.
                if (menuBarScrollView == null) {
                    initializeMenuBar();
                }

                // Scroll position and selector visibility are read before setContentView, because
                // the new layout replaces these views and would lose the state.
                final int menuBarLastPositionY = menuBarScrollView.getScrollY();
                final int posVisibility = positionSelector.getVisibility();
                super.onConfigurationChanged(newConfig);
                setContentView(R.layout.online_search_activity);
                reinitializeTheMenuAfterConfigurationChanged(menuBarLastPositionY);
                initialize(true);
                // reset the selected position
                if (selectedPlace != null) {
                    currentPosTextView.setText(selectedPlace.getDisplayedName());
                    setAddressField(selectedPlace, currentPosAddress);
                    currentPosTextView.setSelected(true);
                } else {
                    currentPosTextView.setText(getString(R.string.current_position_label));
                    currentPosAddress.setVisibility(View.GONE);
                }

                // reset the details visibility (the position selector panel and search layout)
                final View categoriesLayout = findViewById(R.id.categories_layout);
                final View searchTopicLayout = findViewById(R.id.search_topic_layout);
                // A hidden position selector means the category area was showing. The topic row
                // reappears only for Foursquare, since TripAdvisor has no search term.
                if (posVisibility == View.GONE) {
                    positionSelector.setVisibility(View.GONE);
                    if (categoriesLayout != null) {
                        categoriesLayout.setVisibility(View.VISIBLE);
                    }
                    if (currentSearchType == TYPE_FOURSQUARE && searchTopicLayout != null) {
                        searchTopicLayout.setVisibility(View.VISIBLE);
                    } else if (searchTopicLayout != null) {
                        searchTopicLayout.setVisibility(View.GONE);
                    }
                } else {
                    positionSelector.setVisibility(View.VISIBLE);
                    if (categoriesLayout != null) {
                        categoriesLayout.setVisibility(View.GONE);
                    }
                    if (searchTopicLayout != null) {
                        searchTopicLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                super.onConfigurationChanged(newConfig);
            }
        } else {
            super.onConfigurationChanged(newConfig);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The forced-exit flag is re-read from preferences each time the activity resumes, so an
        // exit requested elsewhere takes effect on return.
        mustCloseAllActivities = appPrefs.getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        // The layout is rebuilt on every resume so that a provider change made while away is
        // applied.
        initLayoutByRequestCode(false);
        startDownloadStatusesActivityWhenFromNotification();
    }

    @Override
    public void onBackPressed() {
        if ( !openedActivitiesStack.isEmpty()) {
            Class<?> activityToView = openedActivitiesStack.peek();
            if (openedActivitiesStack.size() > 1) {
                openedActivitiesStack.pop();
            }
            if (activityToView == OnlineSearchActivity.class) {
                if ( !openedActivitiesStack.isEmpty()) {
                    activityToView = openedActivitiesStack.peek();
                } else {
                    activityToView = startingWorkflow;
                }
            }
            finish();
            startActivity(new Intent(this, activityToView));
        } else if (getCallingActivity() == null) {
            finish();
            startActivity(new Intent(this, UnifiedSearchActivity.class));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void backButtonHandler(View view) {
        if ( !openedActivitiesStack.isEmpty()) {
            Class<?> activityToView = openedActivitiesStack.peek();
            if (openedActivitiesStack.size() > 1) {
                openedActivitiesStack.pop();
            }
            if (activityToView == OnlineSearchActivity.class) {
                if ( !openedActivitiesStack.isEmpty()) {
                    activityToView = openedActivitiesStack.peek();
                } else {
                    activityToView = startingWorkflow;
                }
            }
            finish();
            startActivity(new Intent(this, activityToView));
        } else if (getCallingActivity() == null) {
            finish();
            startActivity(new Intent(this, UnifiedSearchActivity.class));
        } else {
            super.backButtonHandler(view);
        }
    }

    @Override
    public void handleItemsClick(View view) {
        if ( !handleOfflineClickCase(view)) {
            super.handleItemsClicked(view);
            // Any pending map link is cleared so a stale action does not fire when the map opens
            // for another reason.
            mapApp.connectActivitiesToMap = null;
            ForeverMapApplication.connectActivitiesToMapAction = 0;
            boolean isDefaultCategory = false;
            final View categoriesLayout = findViewById(R.id.categories_layout);
            final View searchTopicLayout = findViewById(R.id.search_topic_layout);
            switch (view.getId()) {
                case R.id.from_map_button:
                    // Marks the trip through the map so the place that comes back is forwarded by
                    // workflow, not returned as a result.
                    wentThroughMapWhileSelectingSearchCenter = true;
                    if (currentSearchType == TYPE_FOURSQUARE) {
                        ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_FOURSQUARE_CENTER_SELECT_TO_MAP;
                    } else if (currentSearchType == TYPE_TRIP_ADVISOR) {
                        ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_TRIP_ADVISOR_CENTER_SELECT_TO_MAP;
                    }
                    calledActivity = MapWorkflowActivity.class;
                    startActivity(new Intent(this, calledActivity));
                    finish();
                    break;
                case R.id.address_button:
                    // The online address search needs both the app's online mode and a live
                    // connection; otherwise the onboard search is used.
                    if (NetworkUtils.isApplicationInOnlineStatus(this) && NetworkUtils.isInternetAvailable(this)) {
                        calledActivity = AddressSearchActivity.class;
                    } else {
                        calledActivity = OnboardAddressSearchActivity.class;
                    }
                    goToNextIntent();
                    break;
                case R.id.favorites_button:
                    calledActivity = FavoritesActivity.class;
                    goToNextIntent();
                    break;
                case R.id.recents_button:
                    calledActivity = RecentsActivity.class;
                    goToNextIntent();
                    break;
                case R.id.current_button:
                    // Uses the device position as search center. The selector slides away, and the
                    // category area is shown only after the animation ends, so the two panels
                    // never appear together.
                    calledActivity = BaseActivity.class;
                    final Animation.AnimationListener currentPosListener = new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            positionSelector.setVisibility(View.GONE);
                            if (categoriesLayout != null) {
                                categoriesLayout.setVisibility(View.VISIBLE);
                            }
                            if (currentSearchType == TYPE_FOURSQUARE && searchTopicLayout != null) {
                                searchTopicLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    };
                    animateUpDownPositionSelector(false, positionSelector, currentPosListener);
                    geocodeCurrentPosition();
                    break;
                case R.id.selected_position_layout:
                    // Toggles the position selector. Opening it hides the category and topic areas
                    // at once, while closing it restores them in the animation end callback.
                    if (positionSelector.getVisibility() == View.GONE) {
                        // hide the search topics layouts
                        if (categoriesLayout != null) {
                            categoriesLayout.setVisibility(View.GONE);
                        }
                        if (currentSearchType == TYPE_FOURSQUARE && searchTopicLayout != null) {
                            searchTopicLayout.setVisibility(View.GONE);
                        }
                        animateUpDownPositionSelector(true, positionSelector, null);
                    } else {
                        final Animation.AnimationListener layoutAnimationListener = new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                positionSelector.setVisibility(View.GONE);
                                if (categoriesLayout != null) {
                                    categoriesLayout.setVisibility(View.VISIBLE);
                                }
                                if (currentSearchType == TYPE_FOURSQUARE && searchTopicLayout != null) {
                                    searchTopicLayout.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                        };
                        animateUpDownPositionSelector(false, positionSelector, layoutAnimationListener);
                    }
                    break;
                // The option cases fall through on purpose. Only the case matching the clicked
                // view sets the index, and isDefaultCategory stops later cases from overwriting
                // it. Example: a click on third_option enters at that label, sets index 2, then
                // passes the fourth to seventh guards unchanged and reaches the shared launch
                // code.
                case R.id.first_option:
                    isDefaultCategory = true;
                    selectedCategoryIndex = 0;
                case R.id.second_option:
                    if ( !isDefaultCategory) {
                        isDefaultCategory = true;
                        selectedCategoryIndex = 1;
                    }
                case R.id.third_option:
                    if ( !isDefaultCategory) {
                        isDefaultCategory = true;
                        selectedCategoryIndex = 2;
                    }
                case R.id.fourth_option:
                    if ( !isDefaultCategory) {
                        isDefaultCategory = true;
                        selectedCategoryIndex = 3;
                    }
                case R.id.fifth_option:
                    if ( !isDefaultCategory) {
                        isDefaultCategory = true;
                        selectedCategoryIndex = 4;
                    }
                case R.id.sixth_option:
                    if ( !isDefaultCategory) {
                        isDefaultCategory = true;
                        selectedCategoryIndex = 5;
                    }
                case R.id.seventh_option:
                    if ( !isDefaultCategory) {
                        isDefaultCategory = true;
                        selectedCategoryIndex = 6;
                    }
                    // The typed term is cleared so a category search is not mixed with a
                    // Foursquare free-text term.
                    searchBar.setText("");
                    handlePressedOption();
                    break;

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((menuBar != null) && (menuBar.getVisibility() == View.VISIBLE)) {
                scrollY = menuBarScrollView.getScrollY();
                handleMenuAnimation(false);
            } else if ((searchDialog != null) && (searchDialog.getVisibility() == View.VISIBLE)) {
                dismissSearchDialog();
            } else {
                onBackPressed();
                handled = false;
            }
        } else {
            handled = super.onKeyDown(keyCode, keyEvent);
        }
        return handled;
    }

    /**
     * Builds the results request. The request code is REQUEST_CODE_SELECT_POSITION when the
     * workflow started from a screen that needs a position back, and REQUEST_CODE_DISPLAY_RESULTS
     * otherwise.
     */
    private void displayResults() {
        final Intent resultsIntent = new Intent(OnlineSearchActivity.this, GeneralListActivity.class);
        // The flag is moved into wentThroughMapBeforeDisplayingResults and cleared.
        // onActivityResult restores it on a successful return.
        wentThroughMapBeforeDisplayingResults = wentThroughMapWhileSelectingSearchCenter;
        wentThroughMapWhileSelectingSearchCenter = false;
        resultsIntent.putExtra("activityTitleKey",
                getResources().getString(R.string.search_result_label));

        int requestCode;
        if (startingWorkflow == NavigateActivity.class || startingWorkflow == RoutingActivity.class
                || startingWorkflow == FavoritesActivity.class || startingWorkflow == ShareActivity.class
                || startingWorkflow == PreferencesActivity.class) {
            requestCode = ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION;
        } else {
            requestCode = ActivitiesRequestCodes.REQUEST_CODE_DISPLAY_RESULTS;
        }
        // The search center travels under "dataArray". handlePressedOption calls this method only
        // when selectedPlace is not null.
        resultsIntent.putExtra("dataArray", selectedPlace);
        resultsIntent.putExtra("requestCode", requestCode);

        if (currentSearchType == TYPE_FOURSQUARE) {
            foursquareSearchTerm = "";
            // The term is read only if the search bar and its text exist; otherwise the empty
            // string set above stays.
            if ((searchBar != null) && (searchBar.getText() != null)) {
                foursquareSearchTerm = searchBar.getText().toString();
            }
            final Bundle bundle = new Bundle();
            bundle.putInt("callingActivity", 15);
            resultsIntent.putExtras(bundle);
            mapApp.setResultsSource(ForeverMapApplication.SOURCE_FOURSQUARE_SEARCH);
        } else if (currentSearchType == TYPE_TRIP_ADVISOR) {
            resultsIntent.putExtra("callingActivity", 14);
            mapApp.setResultsSource(ForeverMapApplication.SOURCE_TRIPADVISOR_SEARCH);
        }

        // The category index is sent under this key for both providers.
        resultsIntent.putExtra("tripAdvisorCategoryName", selectedCategoryIndex);
        startActivityForResult(resultsIntent, requestCode);
    }

    public void handlePressedOption() {
        // The order of checks is: no position shows a toast, offline shows the retry dialog, and
        // only then are results shown. closeAllActivitiesExceptMap runs after every branch.
        mapApp.connectActivitiesToMap = null;
        ForeverMapApplication.connectActivitiesToMapAction = 0;
        hideKeyboard();
        final boolean isApplicationOffline =
                !NetworkUtils.isApplicationInOnlineStatus(this) || !NetworkUtils.isInternetAvailable(this);
        if (selectedPlace == null)
            Toast.makeText(this, getResources().getString(R.string.no_position_found), Toast.LENGTH_LONG).show();
        else if (isApplicationOffline) {
            // Passing true makes the dialog's retry repeat this whole method, including the
            // position check.
            treatNoWifiCase(true);
        } else {
            displayResults();
        }
        closeAllActivitiesExceptMap(this);
    }

    /**
     * Checks if an option was pressed while the application was offline or
     * without internet access. If so, a dialog is shown to inform the user
     * that the search needs an internet connection.
     * 
     * @param view
     *            - the view on which the click event was triggered
     * @return true if the application was in offline mode and a dialog was displayed,
     *         false otherwise
     */
    public boolean handleOfflineClickCase(View view) {
        boolean handleOfflineCase = false;
        // A null view means a retry from the dialog, so the connectivity check runs again in that
        // case too.
        if (view == null || view.getId() != R.id.dropdown_button) {

            if ( !NetworkUtils.isApplicationInOnlineStatus(this) || !NetworkUtils.isInternetAvailable(this)) {
                treatNoWifiCase(false);
                handleOfflineCase = true;
            }
        }
        return handleOfflineCase;
    }

    /**
     * Displays a dialog informing the user that an internet connection is needed, offering to retry
     * or to continue with the offline search.
     */
    private void treatNoWifiCase(final boolean handlePressedOption) {
        // Button 11 retries the action that failed. Button 12 switches to local search.
        final DialogHandler dialogHandler = new DialogHandler() {

            @Override
            public void handleDialog(byte dialogType, byte button, int... optionalParameters) {
                if (button == 11) {
                    if (handlePressedOption) {
                        handlePressedOption();
                    } else {
                        handleOfflineClickCase(null);
                    }
                } else if (button == 12) {
                    // Resets the navigation stack to the unified search root before leaving, so
                    // back from local search returns there instead of to this screen.
                    wentThroughMapWhileSelectingSearchCenter = true;
                    openedActivitiesStack.clear();
                    startingWorkflow = UnifiedSearchActivity.class;
                    openedActivitiesStack.push(UnifiedSearchActivity.class);
                    finish();
                    Intent activityIntent = new Intent(OnlineSearchActivity.this, LocalSearchActivity.class);
                    // When this activity was started with requestCode extra 6, local search is
                    // started for a position result. Otherwise it is simply opened.
                    if (getIntent().getIntExtra("requestCode", 0) == 6) {
                        activityIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                        startActivityForResult(activityIntent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                    } else {
                        startActivity(activityIntent);
                    }
                }
            }
        };
        dialogView.createDialog(this, (byte) 6,
                getResources().getString(R.string.geocoder_dialog_title),
                getResources().getString(R.string.geocoder_dialog_message), dialogHandler, null, null, true,
                getResources().getString(R.string.retry_label),
                getResources().getString(R.string.geocoder_dialog_offline_mode));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The layout and distance dropdown are rebuilt before the result is handled, since the
        // provider or preferences may have changed while another screen was shown.
        initLayoutByRequestCode(false);
        currentActivity = this;
        isDistanceDropdownExtended = false;
        initDistanceButton();
        switch (requestCode) {
            case ActivitiesRequestCodes.REQUEST_CODE_DISPLAY_RESULTS:
                if (resultCode == Activity.RESULT_OK) {
                    // Restores the map-round-trip flag saved in displayResults, because the
                    // results screen finished successfully.
                    wentThroughMapWhileSelectingSearchCenter = wentThroughMapBeforeDisplayingResults;
                    if (openedActivitiesStack.peek() != null) {
                        openedActivitiesStack.pop();
                        // When ShareActivity is next and a home or work address is being chosen
                        // for another workflow, the picked place goes straight to ShareActivity
                        // with the matching request code. The break skips returning a result to
                        // the caller.
                        if (openedActivitiesStack.peek() == ShareActivity.class
                                && (mapApp.isSelectHomeAddressFromAnotherWorkflow()
                                || mapApp.isSelectWorkAddressFromAnotherWorkflow())) {
                            Intent shareIntent = new Intent(this, openedActivitiesStack.peek());
                            shareIntent.putExtra("dataArray", (Parcelable) data.getParcelableExtra("dataArray"));
                            if (mapApp.isSelectHomeAddressFromAnotherWorkflow()) {
                                shareIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE);
                            } else {
                                shareIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE);
                            }
                            startActivity(shareIntent);
                            finish();
                            break;
                        }
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                }
                break;
            case ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION:
                switch (resultCode) {
                    case Activity.RESULT_OK:// address selected
                        if (data != null) {
                            // A returned place becomes the new search center. The location codes 4
                            // and 3 are the same ones passed to setSearchLocationStartup for each
                            // provider, and the category area is shown again.
                            selectedPlace = data.getParcelableExtra("dataArray");
                            if (currentSearchType == TYPE_FOURSQUARE) {
                                setSearchLocation(4);
                            } else if (currentSearchType == TYPE_TRIP_ADVISOR) {
                                setSearchLocation(3);
                            }
                            final View categoriesLayout = findViewById(R.id.categories_layout);
                            final View searchTopicLayout = findViewById(R.id.search_topic_layout);

                            positionSelector.setVisibility(View.GONE);
                            if (categoriesLayout != null) {
                                categoriesLayout.setVisibility(View.VISIBLE);
                            }
                            if (currentSearchType == TYPE_FOURSQUARE && searchTopicLayout != null) {
                                searchTopicLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case RESULT_OK_PLACE_SELECTED:
                        // Removes this activity's stack entry before forwarding the picked place.
                        openedActivitiesStack.pop();
                        Place returnedPlace = data.getParcelableExtra("dataArray");

                        // After a map round trip there is no caller to return to, so the place is
                        // delivered by startingWorkflow. Navigation goes to the map, and routing,
                        // favorites or share go to the next stack entry. Preferences gets that
                        // entry plus a home or work request code taken from
                        // ShareActivity.activityType.
                        if (cameBackFromMap) {
                            if (startingWorkflow == NavigateActivity.class) {
                                Intent mapWorkflowIntent = new Intent(this, MapWorkflowActivity.class);
                                mapWorkflowIntent.putExtra("placeToNavigate", returnedPlace);
                                MapWorkflowActivity.setMapIntentData(mapWorkflowIntent);
                                startActivity(mapWorkflowIntent);
                            } else if (startingWorkflow == RoutingActivity.class
                                    || startingWorkflow == FavoritesActivity.class
                                    || startingWorkflow == ShareActivity.class) {
                                Intent returnResultIntent = new Intent(OnlineSearchActivity.this, openedActivitiesStack.pop());
                                returnResultIntent.putExtra("dataArray", returnedPlace);
                                startActivity(returnResultIntent);
                            } else if (startingWorkflow == PreferencesActivity.class) {
                                Intent previeousActIntent = new Intent(this, openedActivitiesStack.pop());
                                if (ShareActivity.activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE) {
                                    previeousActIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE);
                                } else if (ShareActivity.activityType == ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE) {
                                    previeousActIntent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE);
                                }
                                previeousActIntent.putExtra("dataArray", returnedPlace);
                                startActivity(previeousActIntent);
                            }
                        } else {
                            // Without a map round trip, the place is returned to the calling
                            // activity as RESULT_OK.
                            Intent resultsIntent = new Intent();
                            resultsIntent.putExtra("dataArray", returnedPlace);
                            setResult(Activity.RESULT_OK, resultsIntent);
                        }

                        finish();
                        break;
                    default:
                        // A cancelled selection with no search center clears calledActivity, so no
                        // follow-up screen is pending.
                        if (selectedPlace == null) {
                            calledActivity = null;
                        }
                        break;
                }
                break;
            default:
                // Results for any other request code close this screen.
                finish();
        }
    }

    public void setSelectedPlace(Place place) {
        selectedPlace = place;
    }

    private void initViews() {
        // Looks up the seven options and the search widgets again each time, because
        // setContentView during a configuration change replaces all views.
        optionsTextViews = new TextView[7];
        optionsImageViews = new ImageView[7];
        optionsRelativeLayouts = new RelativeLayout[7];
        optionsTextViews[0] = (TextView) findViewById(R.id.first_option_textview);
        optionsTextViews[1] = (TextView) findViewById(R.id.second_option_textview);
        optionsTextViews[2] = (TextView) findViewById(R.id.third_option_textview);
        optionsTextViews[3] = (TextView) findViewById(R.id.fourth_option_textview);
        optionsTextViews[4] = (TextView) findViewById(R.id.fifth_option_textview);
        optionsTextViews[5] = (TextView) findViewById(R.id.sixth_option_textview);
        optionsTextViews[6] = (TextView) findViewById(R.id.seventh_option_textview);

        optionsImageViews[0] = (ImageView) findViewById(R.id.first_option_image);
        optionsImageViews[1] = (ImageView) findViewById(R.id.second_option_image);
        optionsImageViews[2] = (ImageView) findViewById(R.id.third_option_image);
        optionsImageViews[3] = (ImageView) findViewById(R.id.fourth_option_image);
        optionsImageViews[4] = (ImageView) findViewById(R.id.fifth_option_image);
        optionsImageViews[5] = (ImageView) findViewById(R.id.sixth_option_image);
        optionsImageViews[6] = (ImageView) findViewById(R.id.seventh_option_image);

        optionsRelativeLayouts[0] = (RelativeLayout) findViewById(R.id.first_option);
        optionsRelativeLayouts[1] = (RelativeLayout) findViewById(R.id.second_option);
        optionsRelativeLayouts[2] = (RelativeLayout) findViewById(R.id.third_option);
        optionsRelativeLayouts[3] = (RelativeLayout) findViewById(R.id.fourth_option);
        optionsRelativeLayouts[4] = (RelativeLayout) findViewById(R.id.fifth_option);
        optionsRelativeLayouts[5] = (RelativeLayout) findViewById(R.id.sixth_option);
        optionsRelativeLayouts[6] = (RelativeLayout) findViewById(R.id.seventh_option);
        deleteButton = (ImageButton) findViewById(R.id.delete_button_right);
        searchBar = (EditText) findViewById(R.id.txt_query_appdata);
    }

    private void setDrawables() {
        // TripAdvisor sets icons only for the first three options, the only ones it leaves
        // visible.
        if (currentSearchType == TYPE_TRIP_ADVISOR) {
            optionsImageViews[0].setImageResource(R.drawable.icon_cat_98);
            optionsImageViews[1].setImageResource(R.drawable.icon_cat_20);
            optionsImageViews[2].setImageResource(R.drawable.icon_cat_53);
        } else if (currentSearchType == TYPE_FOURSQUARE) {
            optionsImageViews[0].setImageResource(R.drawable.icon_cat_20);
            optionsImageViews[1].setImageResource(R.drawable.icon_cat_161);
            optionsImageViews[2].setImageResource(R.drawable.icon_cat_17);
            optionsImageViews[3].setImageResource(R.drawable.icon_cat_234);
            optionsImageViews[4].setImageResource(R.drawable.icon_cat_233);
            optionsImageViews[5].setImageResource(R.drawable.icon_cat_230);
            optionsImageViews[6].setImageResource(R.drawable.icon_cat_03);
        }

    }

    /**
     * Configures the screen for the active provider. The category array for that provider must
     * have at most seven entries, since entry i labels option i.
     */
    private void initLayoutByRequestCode(boolean calledFromConfigurationChange) {
        initViews();

        String categories[] = null;
        if (currentSearchType == TYPE_TRIP_ADVISOR) {
            setActivityTitle(getResources().getString(R.string.tripadvisor_label));
            categories = getResources().getStringArray(R.array.tripadvisorCategoryNames);
            // On a configuration change, the search location and search-bar visibility are left as
            // they were before the rebuild.
            if ( !calledFromConfigurationChange) {
                setSearchLocationStartup(3);
                findViewById(R.id.search_bar).setVisibility(View.GONE);
                findViewById(R.id.search_topic_textview).setVisibility(View.GONE);
            }
            ((ImageView) findViewById(R.id.powered_by_icon)).setImageResource(R.drawable.powered_by_tripadvisor);

            // TripAdvisor shows only options 0 to 2. Foursquare makes all seven visible again.
            for (int i = 3; i < 7; ++i) {
                optionsRelativeLayouts[i].setVisibility(View.GONE);
            }
        } else {
            withFoursquareSearchTerm = false;
            setActivityTitle(getResources().getString(R.string.foursquare_label));
            categories = getResources().getStringArray(R.array.foursquareCategoryNames);
            if ( !calledFromConfigurationChange) {
                setSearchLocationStartup(4);
                findViewById(R.id.search_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.search_topic_textview).setVisibility(View.VISIBLE);
            }
            ((ImageView) findViewById(R.id.powered_by_icon)).setImageResource(R.drawable.powered_by_foursquare);

            for (int i = 0; i < 7; ++i) {
                optionsRelativeLayouts[i].setVisibility(View.VISIBLE);
            }

            searchBar.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchBar.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    boolean isEmpty;
                    if (searchBar.length() == 0) {
                        isEmpty = true;
                    } else {
                        isEmpty = false;
                    }
                    // Reacts only while the bar has focus. Any typed text greys out and disables
                    // the category options, so a term search and a category search cannot be
                    // started together; clearing the text enables them again.
                    if (searchBar.hasFocus() == true) {
                        deleteButton.setImageResource((s.length() == 0) ? R.drawable.icon_delete_inact
                                : R.drawable.icon_delete);
                        if (isEmpty) {
                            disableCategoryButtons(false);
                        } else {
                            disableCategoryButtons(true);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {}
            });

            searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    boolean isEmpty;
                    // The rotation and icon swap run only when the bar is empty, because a
                    // non-empty bar already shows the delete icon from the text watcher.
                    if (((EditText) v).length() == 0) {
                        isEmpty = true;
                    } else {
                        isEmpty = false;
                    }

                    int animationRes;
                    if (hasFocus) {
                        animationRes = R.anim.add_remove_icon_rotation;
                    } else {
                        animationRes = R.anim.add_remove_icon_rotation_back;
                    }

                    final int image = hasFocus ? R.drawable.icon_delete_inact : R.drawable.icon_add;

                    final Animation rotationAnimation =
                            AnimationUtils.loadAnimation(OnlineSearchActivity.this, animationRes);
                    if (isEmpty) {
                        deleteButton.startAnimation(rotationAnimation);
                        deleteButton.setImageResource(image);
                    }
                    final InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The soft keyboard is toggled on every focus change, gained or lost.
                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                }
            });

            searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean result = false;
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_SEARCH:
                            result = true;
                            // Only a non-empty term starts a search. It resets the Foursquare sort
                            // preference to 0 and saves it first, and withFoursquareSearchTerm is
                            // set only after handlePressedOption has run.
                            if (searchBar.getText().toString() != null && !searchBar.getText().toString().equals("")) {
                                mapApp.getApplicationPreferences().setPreference("foursquareSortOrder",
                                        0);
                                mapApp.getApplicationPreferences().savePreferences();
                                handlePressedOption();
                                withFoursquareSearchTerm = true;
                            } else {
                                Toast.makeText(OnlineSearchActivity.this,
                                        getResources().getString(R.string.empty_search_center), Toast.LENGTH_LONG)
                                        .show();
                            }
                            break;
                    }
                    return result;
                }
            });
        }

        for (int i = 0; i < categories.length; ++i) {
            optionsTextViews[i].setText(categories[i]);
        }
        setDrawables();
    }

    private void disableCategoryButtons(boolean disable) {
        // Enabling sets white and then replaces the background with the white-blue drawable.
        // Disabling sets the gray color and makes each option unclickable.
        for (int i = 0; i < optionsRelativeLayouts.length; ++i) {
            if (disable) {
                optionsRelativeLayouts[i].setBackgroundColor(getResources().getColor(R.color.foursquare_gray_background));
                optionsRelativeLayouts[i].setClickable(false);
            } else {
                optionsRelativeLayouts[i].setBackgroundColor(getResources().getColor(R.color.white));
                optionsRelativeLayouts[i].setClickable(true);
                optionsRelativeLayouts[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.navigate_button_white_blue_background));
            }
        }
    }
}
