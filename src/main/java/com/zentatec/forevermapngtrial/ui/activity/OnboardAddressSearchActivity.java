/*
 * Runs a stepwise offline address search over the installed maps: state (US only), then city,
 * street and house number, with `currentList` holding the level from 1 to 4. Each keystroke in the
 * active field, and each drill-down pick from the list, calls `startMultiLineSearch`. That asks
 * `SKSearchManager` for up to 10 matches scoped by `parentCode` and `parentId`.
 * `onReceivedSearchResults` turns the matches into `Place` rows and shows them under a top row
 * (`topListElement`) that sums up the address chosen so far. Picking a row either moves down one
 * level, or finishes the search by returning the place, opening the previous screen, or handing it
 * to `MapWorkflowActivity`. Before the map opens, the level, top elements and field texts are
 * stored on the application object, and `onCreate` reads them back through `getLastStateSaved` so
 * the search resumes at the same level.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.adapter.GenericListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.adapter.SimpleListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.ngx.search.SKAddress;
import com.zentatec.ngx.search.SKPlace;
import com.zentatec.ngx.search.SKSearchListener;
import com.zentatec.ngx.search.SKSearchManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity that is also the `SKSearchListener` for every search it starts, so results come back to
 * `onReceivedSearchResults` on this instance.
 */
public class OnboardAddressSearchActivity extends AddressSearchBaseActivity implements SKSearchListener {

    /**
     * Result code set just before finishing when the user answers the no-map dialog with the
     * add-map action (action id 12) and is sent to `DownloadActivity`.
     */
    public static byte RESULT_WENT_TO_UPGRADES = 2;
    /** the top place of the auto complete list */
    public static Place topListElement;
    /** true once a city has been chosen */
    public static boolean isCityChosen;
    /**
     * Set to true whenever `showResultsOnTheMap` runs and reset to false in `onDestroy`; it is
     * public static, so it outlives the activity instance.
     */
    public static boolean comeFromList;
    /**
     * Parent id passed with each search; -1 means no parent, which is the value used at city
     * level. Otherwise it is taken from the last chosen or restored place via `getParentId`.
     */
    protected long parentId = -1;

    /** used to show the results on auto complete list after activity was started again and one field is already filled */
    private boolean activityStartedAgain;
    private ImageView cityDeleteButton;
    private ImageView streetDeleteButton;
    private ImageView houseDeleteButton;
    private ImageView stateDeleteButton;
    private ListView autoCompleteListView;
    private EditText cityEditText;
    private EditText streetEditText;
    private EditText houseEditText;
    private EditText stateEditText;
    /**
     * Results of the latest search, without the top row; null until the first results arrive.
     * `showResultsOnTheMap` and the map button use it to decide between showing every result and
     * showing one place.
     */
    private List<Place> currentPlaces;
    /**
     * Code of the chosen US state, kept so that clearing the city field can put it back into
     * `parentCode` while the state row is still shown.
     */
    private String stateCode;
    /**
     * Adapter behind the suggestion list; it can be null between levels, and
     * `onReceivedSearchResults` then builds a new one. At state level the same adapter is also
     * registered as the state field's `TextWatcher`.
     */
    private GenericListAdapter itemAdapter;
    /**
     * Adapter currently listening to the state field.
     */
    private TextWatcher stateFieldWatcher;

    /**
     * Recomputed by each field watcher from `currentList` and set to true when results arrive;
     * each watcher reads it only right after setting it.
     */
    private boolean canMakeSearch;
    /**
     * Code that scopes the search (country, state or city parent code); null means
     * `startMultiLineSearch` falls back to `country`.
     */
    private String parentCode;
    private ApplicationPreferences prefs;
    /**
     * Top row to show again at street level: the chosen city place, or row 0 of the street list.
     * The street delete button restores it as `topListElement`.
     */
    private Place streetTopListElement;
    /**
     * Street place chosen at level 3; at house-number level it supplies both the top row and the
     * parent id for the number search.
     */
    private Place houseNumberTopListElement;

    /*
     * resultsReadyToBeDisplayed is used only in order to avoid double click (because of thread that updates the
     * adapter in onReceivedSearchResults) At touch events we verify if the adapter was updated and we don't allow
     * double click until it finishes updating so we never find ourselves on the same list twice.
     */
    private boolean resultsReadyToBeDisplayed = true;

    /**
     * Sets up the screen unless a forced exit is pending, then either restores a search saved
     * before the map was opened or starts a new one from the selected or first installed country.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_search_offline_activity);

        // A pending forced exit skips all setup: the activity finishes if the SD card dialog was
        // already shown, otherwise it shows that dialog.
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {

            addActivity(this, OnboardAddressSearchActivity.class);

            // Without a map view on the application nothing can be searched, so the activity
            // closes at once.
            if (((ForeverMapApplication) getApplication()).getMapView() == null) {

                finish();
            } else {
                // Pushes this class only if it is not already on top of the shared stack, so a
                // restart after the map does not stack it twice. If the stack was empty, this
                // screen becomes the start of the workflow, which later decides how back and
                // selection leave the screen.
                if (openedActivitiesStack.isEmpty() || (!openedActivitiesStack.isEmpty() && !(openedActivitiesStack.peek() == OnboardAddressSearchActivity.class))) {
                    if (openedActivitiesStack.isEmpty()) {
                        startingWorkflow = OnboardAddressSearchActivity.class;
                    }

                    openedActivitiesStack.push(OnboardAddressSearchActivity.class);
                }

                initViews();

                setActivityTitle(getResources().getString(R.string.address_title));

                // Clears the stored state, city, street and number selections each time the screen
                // is created; `savePreferences` makes the cleared values persist.
                prefs = ((ForeverMapApplication) getApplication()).getApplicationPreferences();
                prefs.setPreference("usState", "");
                prefs.setPreference("selectedCity", "");
                prefs.setPreference("selectedStreet", "");
                prefs.setPreference("selectedStreetNo", "");
                prefs.savePreferences();

                // A "flag" extra of -1 or the select-position request code means the caller
                // expects to be returned to, so the back button is shown.
                if (getIntent().getIntExtra("flag", 0) == -1 || requestCode == ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION) {
                    showBackButton(true);
                }

                isCityChosen = false;
                CustomMapOperations.getInstance().clearSearchResults(true);

                // The search needs at least one installed map; with none, the no-map dialog below
                // is shown instead of any search.
                List<DownloadResource> installedMaps = mapDao.getAllInstalledMaps();

                if (installedMaps != null && installedMaps.size() != 0) {

                    // Watchers are attached before the restore code calls `setText`, so restored
                    // text can start a search whenever `currentList` already matches the field's
                    // level.
                    addTextChangeListeneres();

                    // A value above zero is the level saved by `showResultsOnTheMap` before
                    // opening the map; it is cleared again below so that later starts begin fresh.
                    int currentListSaved = mapApp.getLastStateSaved();
                    if (currentListSaved > 0) {
                        // `makeRequest` false runs only the base country change, leaving the
                        // fields for the restore code to fill instead of resetting them.
                        selectTheAppropriateCountry(installedMaps.get(0), false);
                        String currentHouseNumber = null;
                        // Place confirmed on another screen and passed back under "address"; at
                        // level 3 it becomes the stored street element, and at level 4 its name is
                        // the house number.
                        Place selectionConfirmedPlace = getIntent().getParcelableExtra("address");

                        if (selectionConfirmedPlace != null) {
                            if (currentListSaved == 3) {
                                mapApp.setOnboardAddSearchTopStreetElement(selectionConfirmedPlace);
                            } else if (currentListSaved == 4) {
                                currentHouseNumber = selectionConfirmedPlace.getName();
                            }
                            // A confirmed place equal to the stored top element is not a new
                            // choice, so it is dropped and the stored top element is used instead.
                            if (selectionConfirmedPlace.equals(mapApp.getOnboardAddSearchTopElement())) {
                                selectionConfirmedPlace = null;
                            }
                        } else {
                            if (currentListSaved == 4) {
                                currentHouseNumber = mapApp.getOnboardAddressSearchNumber();
                            }
                        }

                        String searchText = mapApp.getOnboardAddressSearchState();
                        String currentSelected = preferences.getStringPreference("selectedCountry");
                        parentCode = mapApp.getOnboardAddressSearchParentCode();

                        // The state text is put back only for a selected country whose code
                        // contains "US" and when a state was saved.
                        if (currentSelected.contains("US") && searchText != null) {
                            setStateFieldValue(searchText);
                        }
                        boolean onlySuggestionPoi = false;

                        // At level 2, a confirmed city is written into the locked city field and
                        // the level moves to 3, so the next search lists its streets. Without one,
                        // the typed city text is put back.
                        if (currentListSaved == 2) {
                            if (selectionConfirmedPlace != null) {
                                setCityFieldValue(selectionConfirmedPlace.getName());
                                parentCode = selectionConfirmedPlace.getParentCode();
                                currentListSaved++;
                            } else {
                                searchText = mapApp.getOnboardAddressSearchCity();
                                cityEditText.setText(searchText);
                            }
                        } else if (currentListSaved == 3) {
                            if (selectionConfirmedPlace != null) {
                                setCityFieldValue(mapApp.getOnboardAddressSearchCity());
                                parentCode = selectionConfirmedPlace.getParentCode();
                                setStreetFieldValue(selectionConfirmedPlace.getName());
                                if (selectionConfirmedPlace.getCategoryID() == 0) {
                                    currentListSaved++;
                                    houseRow.setVisibility(View.VISIBLE);
                                } else {
                                    onlySuggestionPoi = true;
                                }
                            } else {
                                setCityFieldValue(mapApp.getOnboardAddressSearchCity());
                                searchText = mapApp.getOnboardAddressSearchStreet();
                                streetEditText.setText(searchText);
                            }
                        } else if (currentListSaved == 4) {
                            setCityFieldValue(mapApp.getOnboardAddressSearchCity());
                            setStreetFieldValue(mapApp.getOnboardAddressSearchStreet());
                            houseRow.setVisibility(View.VISIBLE);
                            mapApp.setOnboardAddressSearchNumber(currentHouseNumber);
                            searchText = currentHouseNumber;
                            houseEditText.setText(searchText);
                        }

                        // The restored level is applied only after the fields are filled, so the
                        // `setText` calls above do not run searches for the wrong level.
                        currentList = currentListSaved;

                        if (selectionConfirmedPlace != null) {
                            topListElement = selectionConfirmedPlace;
                        } else {
                            topListElement = mapApp.getOnboardAddSearchTopElement();
                        }

                        // The top row is renamed from the current field texts, and its parent id
                        // scopes the search that follows.
                        if (topListElement != null) {
                            topListElement.setName(getTopListElementName());
                            parentId = topListElement.getParentId();
                        }

                        streetTopListElement = mapApp.getOnboardAddSearchPreviousTopElement();
                        houseNumberTopListElement = mapApp.getOnboardAddSearchTopStreetElement();

                        // Clears the saved level so that the next creation of this screen does not
                        // restore again.
                        mapApp.setLastStateSaved(-1);

                        // A point of interest has no deeper level, so the list shows only that
                        // place and no search is made.
                        if (onlySuggestionPoi) {
                            if (topListElement != null) {
                                List<Place> newPlaces = new ArrayList<Place>();
                                newPlaces.add(topListElement);
                                itemAdapter = new SimpleListAdapter(this, 2, newPlaces);
                                autoCompleteListView.setAdapter(itemAdapter);
                                autoCompleteListView.setFocusable(false);
                            }
                        } else {
                            // A null restored text becomes "", which searches all children of
                            // `parentId` at the current level.
                            if (searchText == null) {
                                searchText = "";
                            }
                            startMultiLineSearch(parentId, searchText);
                        }
                    } else {
                        // Fresh start: `makeRequest` true resets the fields and, for the US,
                        // builds the state list.
                        selectTheAppropriateCountry(installedMaps.get(0), true);
                    }
                } else {
                    // No installed map: a dialog offers cancel or add map, and either answer
                    // leaves this screen.
                    dialogView.createDialog(this, (byte) 6, getResources().getString(R.string.no_map_dialog_title), getResources()
                            .getString(R.string.no_map_dialog_message), new DialogHandler() {

                        @Override
                        public void handleDialog(byte dialogType, byte actionID, int... data) {

                            // Removes this screen from the stack; if the workflow started here,
                            // the workflow markers are reset as well.
                            openedActivitiesStack.pop();
                            if (startingWorkflow == OnboardAddressSearchActivity.class) {
                                startingWorkflow = null;
                                wentThroughMapWhileSelectingSearchCenter = false;
                            }
                            // Action 12 opens `DownloadActivity`, pops one more stack entry if
                            // there is one, and reports `RESULT_WENT_TO_UPGRADES` to the caller.
                            if (actionID == 12) {
                                mapApp.setDownloadEntryPoint(UPGRADES_POINT);
                                startActivity(new Intent(OnboardAddressSearchActivity.this, DownloadActivity.class));
                                if (!openedActivitiesStack.isEmpty()) {
                                    openedActivitiesStack.pop();
                                }
                                setResult(RESULT_WENT_TO_UPGRADES);
                                finish();
                            } else {
                                // On cancel, the screen reopens the previous stacked activity if
                                // the user came through the map, or opens `UnifiedSearchActivity`
                                // when the stack is now empty.
                                finish();
                                if (wentThroughMapWhileSelectingSearchCenter && !openedActivitiesStack.isEmpty()) {
                                    startActivity(new Intent(OnboardAddressSearchActivity.this, openedActivitiesStack.peek()));
                                } else if (openedActivitiesStack.isEmpty()) {
                                    startActivity(new Intent(OnboardAddressSearchActivity.this, UnifiedSearchActivity.class));
                                }
                            }

                        }
                    }, null, null, false, getResources().getString(R.string.cancel_label), getResources().getString(R.string.add_map_label));
                }

                // The back button is also shown when this screen did not start the workflow, or
                // when it was started without expecting a result.
                if (startingWorkflow != OnboardAddressSearchActivity.class) {
                    showBackButton(true);
                }

                if (getCallingActivity() == null) {
                    showBackButton(true);
                }
            }

        }
    }

    /**
     * Re-reads the forced-exit flag on every resume, so an exit requested while the screen was in
     * the background also closes it here.
     */
    @Override
    protected void onResume() {

        super.onResume();

        mapApp = (ForeverMapApplication) getApplicationContext();

        prefs = mapApp.getApplicationPreferences();
        mustCloseAllActivities = prefs.getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            // Marks this instance as the current activity only when no forced exit is pending.
            currentActivity = this;
        }

        startDownloadStatusesActivityWhenFromNotification();

    }

    /**
     * Removes the previous watcher before adding the new one, so only the latest state adapter
     * filters on the state field's text.
     */
    private void setStateFieldWatcher(TextWatcher watcher) {
        if (stateFieldWatcher != null) {
            stateEditText.removeTextChangedListener(stateFieldWatcher);
        }
        stateFieldWatcher = watcher;
        stateEditText.addTextChangedListener(watcher);
    }

    /**
     * Shows a finished street: row visible, text set, field locked, white background and edit
     * icon. The locked state is what the delete handler checks to choose between edit and clear.
     */
    private void setStreetFieldValue(String street) {
        streetRow.setVisibility(View.VISIBLE);
        streetEditText.setText(street);
        streetEditText.setFocusable(false);
        streetRow.setBackgroundResource(R.drawable.field_white);
        streetDeleteButton.setImageResource(R.drawable.icon_edit);
    }

    /**
     * Same locking as for the street, and it also marks a city as chosen through the static
     * `isCityChosen`.
     */
    private void setCityFieldValue(String city) {
        isCityChosen = true;
        cityRow.setVisibility(View.VISIBLE);
        cityEditText.setText(city);
        cityEditText.setFocusable(false);
        cityComponent.setBackgroundResource(R.drawable.field_white);
        cityDeleteButton.setImageResource(R.drawable.icon_edit);
    }

    /**
     * Locks the state field the same way; `setText` also reaches the state watcher if one is
     * registered.
     */
    private void setStateFieldValue(String state) {
        stateRow.setVisibility(View.VISIBLE);
        stateEditText.setText(state);
        stateEditText.setFocusable(false);
        stateComponent.setBackgroundResource(R.drawable.field_white);
        stateDeleteButton.setImageResource(R.drawable.icon_edit);
    }

    /**
     * Adds one watcher per field. Each one searches only when `currentList` equals its own level
     * (city 2, street 3, house 4), so setting text on other fields does not start a search.
     */
    private void addTextChangeListeneres() {
        cityEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                canMakeSearch = currentList == 2;
                if (canMakeSearch) {
                    // City searches always use parent id -1; only `parentCode` (the country or the
                    // chosen state) limits them.
                    startMultiLineSearch(-1L, s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        streetEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                canMakeSearch = currentList == 3;
                if (canMakeSearch) {
                    startMultiLineSearch(parentId, s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        houseEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                canMakeSearch = currentList == 4;
                if (canMakeSearch) {
                    // With a chosen street, the number search runs under the street's parent id.
                    // The street becomes the top row again, with its stored number and number text
                    // cleared. Its name is rebuilt as country code, city and street, for example
                    // "US, Austin, Main St".
                    if (houseNumberTopListElement != null) {
                        startMultiLineSearch(houseNumberTopListElement.getParentId(), s.toString());
                        OnboardAddressSearchActivity.topListElement = houseNumberTopListElement;
                        mapApp.setOnboardAddressSearchNumber(null);
                        OnboardAddressSearchActivity.topListElement.getAddress().setNumber("");
                        OnboardAddressSearchActivity.topListElement.setName(OnboardAddressSearchActivity.topListElement.getAddress().getCountryCode() + ", "
                                + OnboardAddressSearchActivity.topListElement.getAddress().getCity() + ", " + OnboardAddressSearchActivity.topListElement.getAddress().getStreet());
                    } else {
                        // Without a street from this session, the parent id comes from the street
                        // element stored on the application object.
                        startMultiLineSearch(mapApp.getOnboardAddSearchTopStreetElement().getParentId(), s.toString());
                    }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Adds the inflated search fields as the list header, so they scroll with the suggestions, and
     * looks up the fields, delete buttons and font.
     */
    @Override
    protected void initViews() {

        autoCompleteListView = (ListView) findViewById(R.id.listView);
        autoCompleteListView.setVerticalFadingEdgeEnabled(true);
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.element_offline_search_field_container, autoCompleteListView, false);
        autoCompleteListView.addHeaderView(header, null, true);
        // Any change in scroll state hides the soft keyboard for the focused view, if one has
        // focus.
        autoCompleteListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                runOnUiThread(new Runnable() {

                    public void run() {
                        if (getCurrentFocus() != null) {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(findViewById(getCurrentFocus().getId()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                });
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        super.initViews();
        cityEditText = (EditText) findViewById(R.id.edittext_city);
        cityEditText.setTypeface(mapApp.getTypeFace());
        streetEditText = (EditText) findViewById(R.id.edittext_street);
        streetEditText.setTypeface(mapApp.getTypeFace());
        houseEditText = (EditText) findViewById(R.id.edittext_house_number);
        houseEditText.setTypeface(mapApp.getTypeFace());
        // Plain text input allows house numbers with letters.
        houseEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        cityDeleteButton = (ImageView) findViewById(R.id.delete_button_city);
        streetDeleteButton = (ImageView) findViewById(R.id.delete_button_street);
        houseDeleteButton = (ImageView) findViewById(R.id.delete_button_house_number);
        stateDeleteButton = (ImageView) findViewById(R.id.delete_button_state);

        stateEditText = (EditText) findViewById(R.id.edittext_state);
        stateEditText.setTypeface(mapApp.getTypeFace());

        // Shows the list half of the list/map switch as pressed.
        findViewById(R.id.button_list).setBackgroundResource(R.drawable.button_subbar_switch_left_selector_pressed);

    }

    /**
     * After the base class records the country, the US moves to state selection. Other countries
     * go back to city level with state, street, house and no-house rows hidden and cleared, and
     * the top row and adapter dropped.
     */
    @Override
    public void handleCountryChange(String country, String name) {

        super.handleCountryChange(country, name);
        // Null makes the next search use the new country code as its parent code.
        parentCode = null;
        if (this.country.equals("US")) {
            handleUSSelection();
        } else {
            currentList = 2;
            if (stateRow != null && stateRow.getVisibility() == View.VISIBLE) {
                stateRow.setVisibility(View.GONE);
                stateEditText.setText("");

            }
            if (streetRow != null && streetRow.getVisibility() == View.VISIBLE) {
                streetRow.setVisibility(View.GONE);
                streetEditText.setText("");
            }
            if (houseRow != null && houseRow.getVisibility() == View.VISIBLE) {
                houseRow.setVisibility(View.GONE);
                houseEditText.setText("");
            }
            if (noHouseRow != null && noHouseRow.getVisibility() == View.VISIBLE) {
                noHouseRow.setVisibility(View.GONE);
            }

            /**
             * following code is used in activity setting current list to city level
             */
            topListElement = null;
            if (itemAdapter != null) {
                itemAdapter.clear();
                itemAdapter = null;
            }

            if (cityRow != null) {
                findViewById(R.id.divider_one).setVisibility(View.GONE);
                cityRow.setVisibility(View.VISIBLE);
                cityComponent.setBackgroundResource(R.drawable.field_white_act);

                parentId = -1L;
                // A locked city field is unlocked and cleared by `changeBackground`; an editable
                // one is only cleared. Either way the text change, with `currentList` already 2,
                // fires the city watcher, which searches with an empty string.
                if (cityEditText != null && !cityEditText.isFocusable()) {
                    changeBackground(cityComponent, cityEditText, cityDeleteButton, true);
                    findViewById(R.id.divider_two).setVisibility(View.GONE);
                    findViewById(R.id.divider_three).setVisibility(View.GONE);
                    cityEditText.setFocusable(true);
                    cityEditText.setFocusableInTouchMode(true);
                    cityEditText.requestFocus();
                } else {
                    cityEditText.setText("");
                }

            }
        }
    }

    /**
     * Sets level 1 and hides city, street, house and no-house rows. States are not searched: the
     * list is built from installed state maps and filtered by the adapter acting as the state
     * field's watcher.
     */
    @Override
    public void handleUSSelection() {

        super.handleUSSelection();
        currentList = 1;
        if (cityRow != null && cityRow.getVisibility() == View.VISIBLE) {
            cityRow.setVisibility(View.GONE);
            cityEditText.setText("");
        }
        if (streetRow != null && streetRow.getVisibility() == View.VISIBLE) {
            streetRow.setVisibility(View.GONE);
            streetEditText.setText("");
        }
        if (houseRow != null && houseRow.getVisibility() == View.VISIBLE) {
            houseRow.setVisibility(View.GONE);
            houseEditText.setText("");
        }
        if (noHouseRow != null && noHouseRow.getVisibility() == View.VISIBLE) {
            noHouseRow.setVisibility(View.GONE);
        }

        if (stateRow != null) {
            findViewById(R.id.divider_one).setVisibility(View.GONE);
            stateRow.setVisibility(View.VISIBLE);
            stateComponent.setBackgroundResource(R.drawable.field_white_act);

            // Clears and unlocks the state field only if a state had been chosen and locked; an
            // editable field keeps its text.
            if (stateEditText != null && !stateEditText.isFocusable()) {
                stateEditText.setText("");
                stateEditText.setFocusable(true);
                stateEditText.setFocusableInTouchMode(true);
                stateEditText.requestFocus();
            }
        }

        topListElement = null;
        if (itemAdapter != null) {
            itemAdapter.clear();
        }

        itemAdapter = new SimpleListAdapter(this, 6, getInstalledStates());
        setStateFieldWatcher(itemAdapter);
        autoCompleteListView.setAdapter(itemAdapter);
        autoCompleteListView.setVisibility(View.VISIBLE);
        autoCompleteListView.setFocusable(false);

    }

    /**
     * A country pick with `RESULT_OK` and data applies the new country code and name. Any other
     * request code closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case ActivitiesRequestCodes.REQUEST_CODE_COUNTRY_SELECT:
            if (resultCode == RESULT_OK && data != null) {
                handleCountryChange(data.getStringExtra("countryCode"), data.getStringExtra("countryName"));
            }
            break;
        default:
            finish();
        }
    }

    /**
     * Called after each batch of results. It shows and focuses the field of the current level and
     * then re-enables list clicks.
     */
    private void showAutoCompleteList() {
        switch (currentList) {
        case 1:
            stateRow.setVisibility(View.VISIBLE);
            stateEditText.setFocusable(true);
            stateEditText.setFocusableInTouchMode(true);

            // On the first display of state or city after the screen starts, focus is cleared
            // rather than requested; later displays request focus.
            if (!activityStartedAgain) {
                activityStartedAgain = true;
                stateEditText.clearFocus();
            } else {
                stateEditText.requestFocus();
            }

            break;

        case 2:
            cityRow.setVisibility(View.VISIBLE);
            cityEditText.setFocusable(true);
            cityEditText.setFocusableInTouchMode(true);

            if (!activityStartedAgain) {
                activityStartedAgain = true;
                cityEditText.clearFocus();
            } else {
                cityEditText.requestFocus();
            }

            break;
        case 3:
            streetRow.setVisibility(View.VISIBLE);
            streetEditText.setFocusable(true);
            streetEditText.setFocusableInTouchMode(true);
            streetEditText.requestFocus();
            break;
        case 4:
            // At level 4, no results with an empty house field mean the street has no house
            // numbers: the no-house row replaces the house row and the keyboard is hidden.
            if (currentList == 4 && currentPlaces.size() == 0 && houseEditText.getText().toString().equals("")) {
                houseRow.setVisibility(View.GONE);
                noHouseRow.setVisibility(View.VISIBLE);
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(houseEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                noHouseRow.setVisibility(View.GONE);
                houseRow.setVisibility(View.VISIBLE);
                houseEditText.setFocusable(true);
                houseEditText.setFocusableInTouchMode(true);
                houseEditText.requestFocus();
            }
            break;
        default:
            break;
        }
        // Re-enables `onItemClick`, which blocks repeated taps while results are pending.
        resultsReadyToBeDisplayed = true;
    }

    /**
     * Creates a new search manager for each call, with this activity as listener. It passes the
     * level as a short and asks for at most 10 results. A null `parentCode` is replaced by
     * `country` and stays set for later calls.
     */
    private void startMultiLineSearch(long parentId, String text) {
        if (parentCode == null) {
            parentCode = country;
        }
        SKSearchManager skSearchManager = new SKSearchManager(this);
        skSearchManager.startMultiStepSearch(parentCode, parentId, text, (short) currentList, 10);

    }

    /**
     * Turns a house-number row into a full address: marks it as not a point of interest, gives it
     * `topListElement`'s address, and sets the number from the row name (row "12" gives number
     * 12).
     */
    private Place getSelectedHouseNumberPlace(int index) {
        Place selectedPlace = (Place) itemAdapter.getItem(index);
        selectedPlace.setIsPoi(false);
        selectedPlace.setAddress(topListElement.getAddress());
        selectedPlace.getAddress().setNumber(selectedPlace.getName());
        return selectedPlace;
    }

    /**
     * Ignored while a previous click is still waiting for results. A drill-down click locks the
     * current field and moves down one level, then searches with "". A finishing click returns the
     * place, opens the previous screen, or shows it on the map.
     */
    public void onItemClick(int index) {
        if (resultsReadyToBeDisplayed) {
            resultsReadyToBeDisplayed = false;
            EditText currentFocusedEditText = null;
            EditText nextFocusedEditText = null;
            boolean startSearch = true;
            // Parsed as (index != 0 && currentList != 4) || topListElement == null. A non-top row
            // at levels 1 to 3 drills down, and so does any row when there is no top row. Row 0
            // with a top row, or any row at level 4 with a top row, finishes the search.
            if (index != 0 && currentList != 4 || topListElement == null) {
                topListElement = (Place) itemAdapter.getItem(index);
                boolean onlySuggestionPoi = false;
                switch (currentList) {
                // State chosen: its code (kept in info) becomes `parentCode` and `stateCode`. The
                // top row is dropped, and city becomes the active level.
                case 1:
                    currentFocusedEditText = stateEditText;
                    stateComponent.setBackgroundResource(R.drawable.field_white);
                    stateDeleteButton.setImageResource(R.drawable.icon_edit);
                    nextFocusedEditText = cityEditText;
                    parentCode = ((Place) itemAdapter.getItem(index)).getInfo();
                    stateCode = parentCode;
                    topListElement = null;
                    changeBackground(cityComponent, cityEditText, cityDeleteButton, true);
                    currentList = 2;
                    break;
                // City chosen: it is remembered as the street-level top row, and its parent code
                // scopes the street search.
                case 2:
                    streetTopListElement = topListElement;
                    parentCode = ((Place) itemAdapter.getItem(index)).getParentCode();
                    cityRow.setVisibility(View.VISIBLE);
                    currentFocusedEditText = cityEditText;
                    nextFocusedEditText = streetEditText;
                    cityComponent.setBackgroundResource(R.drawable.field_white);
                    cityDeleteButton.setImageResource(R.drawable.icon_edit);
                    changeBackground(streetRow, streetEditText, streetDeleteButton, true);
                    currentList = 3;
                    break;
                // Street level: row 0 (the current top row) is kept for the street delete button,
                // and the chosen place becomes the house-number parent. Category 0 opens the house
                // field; anything else is treated as a point of interest.
                case 3:
                    streetTopListElement = (Place) itemAdapter.getItem(0);
                    houseNumberTopListElement = topListElement;
                    streetRow.setVisibility(View.VISIBLE);
                    currentFocusedEditText = streetEditText;
                    streetRow.setBackgroundResource(R.drawable.field_white);
                    streetDeleteButton.setImageResource(R.drawable.icon_edit);

                    if (topListElement != null) {
                        if (topListElement.getCategoryID() == 0) {
                            nextFocusedEditText = houseEditText;
                            changeBackground(houseRow, houseEditText, houseDeleteButton, true);

                        } else {
                            onlySuggestionPoi = true;
                        }
                    } else {
                        onlySuggestionPoi = true;
                    }

                    currentList = 4;
                    break;
                // Reached only when there is no top row at level 4. Every current result goes to
                // the map, and no new search is made.
                case 4:
                    streetTopListElement = houseNumberTopListElement;
                    houseRow.setVisibility(View.VISIBLE);
                    currentFocusedEditText = houseEditText;
                    houseRow.setBackgroundResource(R.drawable.field_white);
                    houseDeleteButton.setImageResource(R.drawable.icon_edit);
                    if (topListElement != null) {
                        if (topListElement.getCategoryID() != 0) {
                            onlySuggestionPoi = true;
                        }
                    } else {
                        onlySuggestionPoi = true;
                    }

                    currentList = 4;
                    nextFocusedEditText = null;
                    showResultsOnTheMap(null);
                    startSearch = false;
                    break;
                default:
                    break;
                }
                // Writes the chosen name into the finished field and locks it.
                if (currentFocusedEditText != null) {
                    currentFocusedEditText.setFocusable(false);
                    currentFocusedEditText.setText(((Place) itemAdapter.getItem(index)).getName());
                }
                // The chosen row's parent id scopes the next level's search.
                parentId = ((Place) itemAdapter.getItem(index)).getParentId();

                if (topListElement != null) {
                    topListElement.setName(getTopListElementName());
                }

                // A point of interest has no house numbers. The level returns to 3, the list and
                // `currentPlaces` are reduced to that one place, and clicks are re-enabled at once
                // because no search will follow.
                if (onlySuggestionPoi) {
                    startSearch = false;
                    nextFocusedEditText = null;
                    currentList = 3;

                    if (itemAdapter != null) {
                        itemAdapter.clear();
                        if (topListElement != null) {
                            List<Place> newPlaces = new ArrayList<Place>();
                            newPlaces.add(topListElement);
                            currentPlaces.clear();
                            itemAdapter.setNewSourceList(newPlaces);
                        }
                    }
                    resultsReadyToBeDisplayed = true;
                }
                if (nextFocusedEditText != null) {
                    nextFocusedEditText.setFocusableInTouchMode(true);
                    nextFocusedEditText.setFocusable(true);
                    nextFocusedEditText.requestFocus();
                }
                // After a state is chosen the adapter is dropped, so the city results build a new
                // one.
                if (currentList == 2 && itemAdapter != null) {
                    itemAdapter.clear();
                    itemAdapter = null;
                }

                // An empty text lists every child of the chosen parent at the new level.
                if (startSearch) {
                    startMultiLineSearch(parentId, "");
                }
            } else {
                // Finishing click. There are three routes: return a result for a select-position
                // request not made through the map; reopen the previous workflow screen after a
                // trip through the map; or show the place on the map.
                byte soundFilesStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
                if (requestCode == ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION && !wentThroughMapWhileSelectingSearchCenter) {
                    // A point of interest picked at level 3 is passed on as a plain place.
                    // Otherwise the top row is renamed from the fields, and at level 4 a non-top
                    // row becomes the full house address.
                    if (currentList == 3 && topListElement.isPoi()) {
                        topListElement.setIsPoi(false);
                    } else {
                        topListElement.setName(getTopListElementName());
                    }
                    if (currentList == 4 && index != 0) {
                        topListElement = getSelectedHouseNumberPlace(index);
                    }

                    // Removes this screen and looks at the one below it. Below `NavigateActivity`,
                    // unless the sound-file status is 3, this screen is pushed back and the
                    // sound-file handling takes over.
                    openedActivitiesStack.pop();
                    if (openedActivitiesStack.peek() == NavigateActivity.class && (soundFilesStatus != 3)) {
                        resultsReadyToBeDisplayed = true;
                        openedActivitiesStack.push(OnboardAddressSearchActivity.class);
                        createDownloadSoundFilesDialogOrStartDownloadStatusActivity(topListElement, soundFilesStatus, false);
                    } else {
                        // Returns the chosen place under "dataArray" to the class now on top of
                        // the stack.
                        Intent i = new Intent(this, openedActivitiesStack.peek());
                        i.putExtra("dataArray", topListElement);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                } else if (wentThroughMapWhileSelectingSearchCenter && !(startingWorkflow == OnboardAddressSearchActivity.class)) {

                    // At level 4, a number row becomes the full house address and row 0 sends the
                    // street itself; at level 3, a point of interest is passed on as a plain
                    // place.
                    if (currentList == 4) {
                        if (index != 0) {
                            topListElement = getSelectedHouseNumberPlace(index);
                        } else {
                            topListElement.setIsPoi(false);
                        }
                    } else if (currentList == 3 && topListElement.isPoi()) {
                        topListElement.setIsPoi(false);
                    }

                    openedActivitiesStack.pop();
                    if (openedActivitiesStack.peek() == NavigateActivity.class && (soundFilesStatus != 3)) {
                        resultsReadyToBeDisplayed = true;
                        openedActivitiesStack.push(OnboardAddressSearchActivity.class);
                        createDownloadSoundFilesDialogOrStartDownloadStatusActivity(topListElement, soundFilesStatus, false);
                    } else {
                        // Below `NavigateActivity` with sound-file status 3, the place goes
                        // straight to `MapWorkflowActivity` as "placeToNavigate".
                        if (openedActivitiesStack.peek() == NavigateActivity.class && (soundFilesStatus == 3)) {
                            Intent i = new Intent(this, MapWorkflowActivity.class);
                            i.putExtra("placeToNavigate", topListElement);
                            MapWorkflowActivity.setMapIntentData(i);
                            startActivity(i);

                            finish();
                        } else {

                            // Otherwise the previous stacked screen is started with the place. For
                            // `ShareActivity`, a request code says whether it is the home or the
                            // work address.
                            Intent i = new Intent(this, openedActivitiesStack.peek());
                            i.putExtra("dataArray", topListElement);
                            // pass the request code telling the share screen whether this address is for home or work
                            if (openedActivitiesStack.peek() == ShareActivity.class && mapApp.isSelectHomeAddressFromAnotherWorkflow()) {
                                i.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE);

                            } else if (openedActivitiesStack.peek() == ShareActivity.class && mapApp.isSelectWorkAddressFromAnotherWorkflow()) {
                                i.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE);

                            }
                            startActivity(i);
                            finish();
                        }
                    }
                } else {
                    // Default route: the clicked row, made into a full house address at level 4
                    // and marked as a destination point, is shown alone on the map.
                    Place item = (Place) itemAdapter.getItem(index);
                    if (currentList == 4) {
                        if (index != 0) {
                            houseEditText.setText(item.getName());
                            item = getSelectedHouseNumberPlace(index);
                            item.setDestinationIsPoint(true);
                        } else {
                            topListElement.setIsPoi(false);
                        }
                    }
                    if (currentList == 3) {
                        topListElement.setIsPoi(false);
                    }
                    showResultsOnTheMap(item);
                }
            }
        }
    }

    /**
     * With `item` null and results present, every current result goes to the map; with an `item`,
     * only that place. Both store the search state on the application object so `onCreate` can
     * resume it, then finish before starting `MapWorkflowActivity`. With neither, only a toast is
     * shown.
     */
    private void showResultsOnTheMap(Place item) {
        comeFromList = true;
        // Result names are collected so that the house number is stored only if it matches a
        // result. With results "10" and "12", a field holding "12" is stored, but "13" is not.
        List<String> numbers = new ArrayList<String>();
        if (currentPlaces != null) {
            for (Place p : currentPlaces) {
                numbers.add(p.getName());
            }
        }
        if (currentPlaces != null && currentPlaces.size() > 0 && item == null) {
            // Marks the route through the map, which later decides how selection and back leave
            // this screen.
            wentThroughMapWhileSelectingSearchCenter = true;
            ((ForeverMapApplication) getApplication()).setLastStateSaved(currentList);
            mapApp.setOnboardAddSearchTopElement(topListElement);
            mapApp.setOnboardAddSearchPreviousTopElement(streetTopListElement);
            mapApp.setOnboardAddSearchTopStreetElement(houseNumberTopListElement);
            if (stateEditText != null) {
                mapApp.setOnboardAddressSearchState(stateEditText.getText().toString());
            }

            mapApp.setOnboardAddressSearchParentCode(parentCode);

            if (cityEditText != null) {
                mapApp.setOnboardAddressSearchCity(cityEditText.getText().toString());
            }
            if (streetEditText != null) {
                mapApp.setOnboardAddressSearchStreet(streetEditText.getText().toString());
            }
            if (houseEditText != null) {
                String houseNumber = houseEditText.getText().toString();
                if (numbers.contains(houseNumber)) {
                    mapApp.setOnboardAddressSearchNumber(houseNumber);
                }
            }

            // The map screen reads the places to show and the action constant from the application
            // object.
            mapApp.connectActivitiesToMap = new ArrayList<Place>();
            mapApp.connectActivitiesToMap.addAll(currentPlaces);
            ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_OFFLINE_SEARCH_MAP_BUTTON_TO_MAP;

            finish();
            Intent intent = new Intent(this, MapWorkflowActivity.class);
            startActivity(intent);

        } else {
            // Before it is handed over, a single place gets the city, street and (when matched)
            // number texts from the fields written into its address.
            if (item != null) {
                ArrayList<Place> searchResults = new ArrayList<Place>();
                searchResults.add(item);
                buildSearchResultsMap(searchResults);

                ((ForeverMapApplication) getApplication()).setLastStateSaved(currentList);
                mapApp.setOnboardAddSearchTopElement(item);
                mapApp.setOnboardAddSearchPreviousTopElement(streetTopListElement);
                mapApp.setOnboardAddSearchTopStreetElement(houseNumberTopListElement);
                if (stateEditText != null) {
                    mapApp.setOnboardAddressSearchState(stateEditText.getText().toString());
                }

                mapApp.setOnboardAddressSearchParentCode(parentCode);

                if (cityEditText != null) {
                    mapApp.setOnboardAddressSearchCity(cityEditText.getText().toString());
                    item.getAddress().setCity(cityEditText.getText().toString());
                }
                if (streetEditText != null) {
                    mapApp.setOnboardAddressSearchStreet(streetEditText.getText().toString());
                    item.getAddress().setStreet(streetEditText.getText().toString());
                }
                if (houseEditText != null) {
                    if (numbers.contains(houseEditText.getText().toString())) {
                        mapApp.setOnboardAddressSearchNumber(houseEditText.getText().toString());
                        item.getAddress().setNumber(houseEditText.getText().toString());
                    }
                }

                mapApp.connectActivitiesToMap = new ArrayList<Place>();
                mapApp.connectActivitiesToMap.add(item);
                ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_OFFLINE_SEARCH_TO_MAP;

                finish();
                Intent intent = new Intent(this, MapWorkflowActivity.class);
                startActivity(intent);

            } else {
                Toast.makeText(this, getString(R.string.no_address_to_be_displayed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the top row's label from `country` and each non-empty field, joined with ", ", and
     * gives `topListElement` a matching new `SKAddress`. The street is added only at level 4, or
     * at level 3 for a point of interest. For example "US", "Texas", "Austin" at level 3 gives
     * "US, Texas, Austin". `topListElement` must be non-null.
     */
    private String getTopListElementName() {
        SKAddress topAddress = new SKAddress();
        topAddress.setCountryCode(country);

        StringBuilder topListElementName = new StringBuilder();
        topListElementName.append(country);
        if (stateEditText != null && stateEditText.getText().toString().length() > 0) {
            topAddress.setState(stateEditText.getText().toString());
            topListElementName.append(", ").append(stateEditText.getText().toString());
        }
        if (cityEditText != null && cityEditText.getText().toString().length() > 0) {
            topListElementName.append(", ").append(cityEditText.getText().toString());
            topAddress.setCity(cityEditText.getText().toString());

        }
        if (streetEditText != null && streetEditText.getText().toString().length() > 0) {
            if (currentList == 4 || (currentList == 3 && topListElement.isPoi())) {
                topListElementName.append(", ").append(streetEditText.getText().toString());
                topAddress.setStreet(streetEditText.getText().toString());

            }
        }
        if (houseEditText != null && houseEditText.getText().toString().length() > 0) {
            topListElementName.append(", ").append(houseEditText.getText().toString());
            topAddress.setNumber(houseEditText.getText().toString());

        }
        topListElement.setAddress(topAddress);
        return topListElementName.toString();
    }

    /**
     * Each field's button clears the field while it is editable. While the field is locked, it
     * reopens that level and hides and resets every level below it.
     */
    @Override
    public void handleItemsClick(View v) {
        super.handleItemsClick(v);
        switch (v.getId()) {

        // Reopening the state level resets all lower rows and saved elements and rebuilds the
        // installed-state list as the new adapter and state watcher.
        case R.id.delete_button_state:
            parentCode = null;
            currentList = 1;
            isCityChosen = false;

            if (!stateEditText.isFocusable()) {
                changeBackground(houseRow, houseEditText, houseDeleteButton, true);
                houseRow.setVisibility(View.GONE);
                noHouseRow.setVisibility(View.GONE);
                changeBackground(streetRow, streetEditText, streetDeleteButton, true);
                streetRow.setVisibility(View.GONE);
                changeBackground(cityComponent, cityEditText, cityDeleteButton, true);
                cityRow.setVisibility(View.GONE);
                changeBackground(stateComponent, stateEditText, stateDeleteButton, true);

                findViewById(R.id.divider_one).setVisibility(View.GONE);
                findViewById(R.id.divider_two).setVisibility(View.GONE);
                findViewById(R.id.divider_three).setVisibility(View.GONE);
                stateEditText.setFocusable(true);
                stateEditText.setFocusableInTouchMode(true);
                stateEditText.requestFocus();
                currentList = 1;
                if (itemAdapter != null) {
                    itemAdapter.clear();
                }
                topListElement = null;
                streetTopListElement = null;
                houseNumberTopListElement = null;
                parentId = -1L;
                itemAdapter = new SimpleListAdapter(this, 6, getInstalledStates());
                setStateFieldWatcher(itemAdapter);
                autoCompleteListView.setAdapter(itemAdapter);
                autoCompleteListView.setFocusable(false);
            } else {
                // An editable state field is only cleared; the adapter registered as its watcher
                // filters on the new text.
                stateEditText.setText(null);
            }

            break;

        case R.id.delete_button_city:
            if (itemAdapter != null) {
                itemAdapter.clear();
            }
            isCityChosen = false;
            topListElement = null;
            streetTopListElement = null;
            houseNumberTopListElement = null;
            currentList = 2;
            parentId = -1L;
            // Parsed as (stateRow != null && gone) || stateRow == null: without a visible state
            // row the search falls back to the country, otherwise the city search stays under the
            // chosen state.
            if (stateRow != null && stateRow.getVisibility() == View.GONE || stateRow == null) {
                parentCode = null;
            } else {
                parentCode = stateCode;
            }
            if (!cityEditText.isFocusable()) {
                changeBackground(houseRow, houseEditText, houseDeleteButton, true);
                houseRow.setVisibility(View.GONE);
                noHouseRow.setVisibility(View.GONE);
                changeBackground(streetRow, streetEditText, streetDeleteButton, true);
                streetRow.setVisibility(View.GONE);
                noHouseRow.setVisibility(View.GONE);
                changeBackground(cityComponent, cityEditText, cityDeleteButton, true);
                findViewById(R.id.divider_two).setVisibility(View.GONE);
                findViewById(R.id.divider_three).setVisibility(View.GONE);
                cityEditText.setFocusable(true);
                cityEditText.setFocusableInTouchMode(true);
                cityEditText.requestFocus();
            } else {
                cityEditText.setText(null);
            }

            break;

        case R.id.delete_button_street:

            // The street level gets back its own top row and parent id. The text cleared below,
            // with `currentList` 3, fires the street watcher, which lists every street.
            topListElement = streetTopListElement;
            currentList = 3;
            if (topListElement != null) {
                parentId = topListElement.getParentId();
            }
            if (!streetEditText.isFocusable()) {
                changeBackground(houseRow, houseEditText, houseDeleteButton, true);
                houseRow.setVisibility(View.GONE);
                noHouseRow.setVisibility(View.GONE);
                changeBackground(streetRow, streetEditText, streetDeleteButton, true);
                findViewById(R.id.divider_three).setVisibility(View.GONE);
                streetEditText.setFocusable(true);
                streetEditText.setFocusableInTouchMode(true);
                streetEditText.requestFocus();
                streetEditText.setText("");

            } else {
                streetEditText.setText(null);
            }
            break;

        case R.id.delete_button_house_number:
            // The house level goes back to the chosen street as top row and parent.
            topListElement = houseNumberTopListElement;
            currentList = 4;
            if (topListElement != null) {
                parentId = topListElement.getParentId();
            }
            if (!houseEditText.isFocusable()) {
                changeBackground(houseRow, houseEditText, houseDeleteButton, true);
                houseEditText.setFocusable(true);
                houseEditText.setFocusableInTouchMode(true);
                houseEditText.requestFocus();
                houseEditText.setText("");
            } else {
                houseEditText.setText(null);
                mapApp.setOnboardAddressSearchNumber("");
            }

            // Rebuilds the top row label without the cleared number.
            topListElement.setName(getTopListElementName());
            break;
        // Map button: with an empty result list, only the top row is shown. Otherwise all results
        // are shown, and a null result list ends in the "no address" toast.
        case R.id.button_map:

            if (currentPlaces != null && currentPlaces.size() == 0) {
                showResultsOnTheMap(topListElement);
            } else {
                showResultsOnTheMap(null);
            }
            break;
        }

    }

    /**
     * `state` true gives an editable field: active background, text cleared (which fires its
     * watcher) and a delete icon. `state` false gives a locked field with an edit icon.
     */
    private void changeBackground(RelativeLayout row, TextView field, ImageView button, boolean state) {
        if (state) {
            row.setBackgroundResource(R.drawable.field_white_act);
            field.setFocusable(true);
            field.setText(null);
            button.setImageResource(R.drawable.icon_delete);
        } else {
            row.setBackgroundResource(R.drawable.field_white);
            field.setFocusable(false);
            button.setImageResource(R.drawable.icon_edit);
        }
    }

    @Override
    protected void onDestroy() {
        removeActivity(OnboardAddressSearchActivity.class);
        // The static flag outlives this instance, so it is reset here.
        comeFromList = false;
        super.onDestroy();
    }

    /**
     * Adds a place at the begining of a list
     */
    private List<Place> addToBeginingOfList(Place p, List<Place> list) {
        // Returns a new list with `p` first and `list` after it, leaving `list` unchanged; for
        // example, top row T and results [A, B] give [T, A, B].
        List<Place> result = new ArrayList<Place>();
        result.add(p);
        result.addAll(list);
        return result;
    }

    /**
     * selects the appropriate country
     */
    private void selectTheAppropriateCountry(DownloadResource firstMap, boolean makeRequest) {
        // Prefers the saved country when its map is in state 3, or has a child in state 3.
        // Otherwise it uses the first installed map: a code containing "US" selects "US", a city
        // map selects its parent code, and anything else selects its own code. `makeRequest`
        // chooses this class's full country change over the base class's.
        String currentSelected = preferences.getStringPreference("selectedCountry");
        DownloadResource currentMap = null;
        boolean isAlreadySelected = false;
        if (currentSelected != null) {
            currentMap = mapDao.getMapByCode(currentSelected);
        }
        if (currentMap != null
                && (currentMap.getState() == 3 || mapDao.hasCurrentMapAnyChildrenOfACertainState(currentSelected, 3))) {
            // Level 1 is set before the country change, so a restored US search starts at state
            // level.
            if (currentSelected.contains("US")) {
                currentList = 1;
            }
            if (makeRequest) {
                handleCountryChange(currentSelected, "");
            } else {
                super.handleCountryChange(currentSelected, "");
            }
            isAlreadySelected = true;
        }
        if (!isAlreadySelected) {
            if (firstMap.getCode().contains("US")) {
                currentList = 1;
                if (makeRequest) {
                    handleCountryChange("US", "");
                } else {
                    super.handleCountryChange("US", "");
                }
            } else if (firstMap.getType().equals("city")) {
                if (makeRequest) {
                    handleCountryChange(firstMap.getParentCode(), "");
                } else {
                    super.handleCountryChange(firstMap.getParentCode(), "");
                }
            } else {
                if (makeRequest) {
                    handleCountryChange(firstMap.getCode(), "");
                } else {
                    super.handleCountryChange(firstMap.getCode(), "");
                }
            }
        }
    }

    /**
     * Searches for all installed states
     */
    private List<Place> getInstalledStates() {
        // Merges state-type parents that have children in state 3 with state maps that are
        // themselves in state 3. `contains` skips a state already taken from the parents. Each
        // state becomes a `Place` with its name and its code in info, sorted by `Place`'s natural
        // order.
        List<DownloadResource> installedStates = mapDao.getAvailableMapsForACertainType("state");
        List<DownloadResource> parentMaps = mapDao.getParentsOFChildren((byte) 3);
        List<DownloadResource> neededStates = new ArrayList<DownloadResource>();
        for (DownloadResource map : parentMaps) {
            if (map.getType().equals("state")) {
                neededStates.add(map);
            }
        }
        for (DownloadResource map : installedStates) {
            if (map.getState() == 3) {
                if (!neededStates.contains(map)) {
                    neededStates.add(map);
                }
            }
        }
        List<Place> availabelStates = new ArrayList<Place>();

        for (DownloadResource map : neededStates) {
            Place temp = new Place();
            temp.setName(map.getName());
            temp.setInfo(map.getCode());
            availabelStates.add(temp);
        }

        Collections.sort(availabelStates);
        return availabelStates;
    }

    @Override
    public void backButtonHandler(View v) {
        // Without a calling activity there is no caller to return to, so the unified search screen
        // is opened; otherwise this screen is popped from the stack and `handleBackAction`
        // decides.
        if (getCallingActivity() == null) {
            finish();
            startActivity(new Intent(this, UnifiedSearchActivity.class));
        } else {
            if (!openedActivitiesStack.isEmpty()) {
                openedActivitiesStack.pop();
            }
            handleBackAction();
        }
    }

    @Override
    public void onBackPressed() {
        backButtonHandler(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back always counts as handled: it first closes a visible menu bar, then a visible search
        // dialog, and only then acts as the back button. Other keys go to the base class.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
                scrollY = menuBarScrollView.getScrollY();
                handleMenuAnimation(false);
            } else {
                if (searchDialog != null && searchDialog.getVisibility() == View.VISIBLE) {
                    dismissSearchDialog();
                } else {
                    backButtonHandler(null);
                }
            }

        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void handleBackAction() {
        // After a trip through the map, back restarts the stacked screen below this one, with the
        // same home or work request code for `ShareActivity`. Otherwise it simply finishes.
        if (!openedActivitiesStack.isEmpty() && openedActivitiesStack.peek() != OnboardAddressSearchActivity.class && wentThroughMapWhileSelectingSearchCenter) {
            finish();
            Intent intent = new Intent(this, openedActivitiesStack.peek());
            if (openedActivitiesStack.peek() == ShareActivity.class && mapApp.isSelectHomeAddressFromAnotherWorkflow()) {
                intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE);

            } else if (openedActivitiesStack.peek() == ShareActivity.class && mapApp.isSelectWorkAddressFromAnotherWorkflow()) {
                intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE);

            }
            startActivity(intent);
        } else {
            finish();
        }
    }

    @Override
    public void onReceivedSearchResults(final List<SKPlace> places) {
        // The search callback posts its work to the UI thread, since it changes the adapter and
        // views.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Converts each result to a `Place`. Results are shown below the top row when
                // there is one, reusing the existing adapter or building a new one.
                currentPlaces = new ArrayList<Place>();
                for (SKPlace place : places) {
                    currentPlaces.add(ForeverMapUtils.convertToPlace(place));
                }
                canMakeSearch = true;
                if (itemAdapter == null) {
                    if (topListElement != null) {
                        itemAdapter = new SimpleListAdapter(OnboardAddressSearchActivity.this, 2, addToBeginingOfList(topListElement, currentPlaces));
                    } else {
                        itemAdapter = new SimpleListAdapter(OnboardAddressSearchActivity.this, 2, currentPlaces);
                    }
                } else {
                    itemAdapter.clear();
                    if (topListElement != null) {
                        itemAdapter.setNewSourceList(addToBeginingOfList(topListElement, currentPlaces));
                    } else {
                        itemAdapter.setNewSourceList(currentPlaces);
                    }
                }
                // Each result's address gets the current country code, which later naming and map
                // hand-off read from it.
                for (Place place : currentPlaces) {
                    place.getAddress().setCountryCode(country);

                }
                autoCompleteListView.setAdapter(itemAdapter);
                autoCompleteListView.setFocusable(false);
                // Shows and focuses the field of the current level and re-enables clicks after the
                // new rows are in place.
                showAutoCompleteList();
            }
        });
    }
}
