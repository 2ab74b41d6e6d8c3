package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.search.SKPlace;

/**
 * Common superclass of all search activities
 */
public class SearchActivity extends DropdownActivity {

    /**
     * Holds the available radius values for the dropdown element choices
     */
    protected static byte[] distanceLabels = {2, 5, 20};

    /**
     * Meters per mile, used by getRadius to turn a mile label into meters: 5 mi gives round(5 *
     * 1609.344) = 8047 m.
     */
    protected static float MI_UNIT = 1609.344f;

    protected ApplicationPreferences appPrefs;

    /**
     * The application instance
     */
    protected ForeverMapApplication mapApp;

    /**
     * Layout containing the current position meta information
     */
    protected RelativeLayout selectedPosLayout;

    /**
     * Label for the distance dropdown view elements, expressed in a measure unit
     */
    private String distanceUnit;

    /**
     * View containing workflow for selecting the position as current or other place
     */
    protected LinearLayout positionSelector;

    /**
     * Text view containing the selected position name
     */
    protected TextView currentPosTextView;

    /**
     * Text view containing the selected position address
     */
    protected TextView currentPosAddress;

    /**
     * Class of the activity that should be called when the workflow finishes
     */
    protected Class calledActivity;

    /**
     * Activity's flag used to check whether the dropdown is extended or not
     */
    protected boolean isDistanceDropdownExtended;

    /**
     * Flag that signals if the category search should start after a distance/search radius change
     */
    protected boolean shouldStartCategorySearch;

    /**
     * The currently selected place as search center
     */
    protected Place selectedPlace;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapApp = (ForeverMapApplication) getApplication();
        appPrefs = mapApp.getApplicationPreferences();
        mapApp.setAttributions(null);
        this.isDistanceDropdownExtended = false;
    }

    /**
     * Initializes the elements and listeners
     * 
     * @param afterOrientationChanged
     *            - <code>true</code> if the applications is in an orientation change
     */
    protected void initialize(boolean afterOrientationChanged) {
        positionSelector = (LinearLayout) findViewById(R.id.position_select_workflow);
        selectedPosLayout = (RelativeLayout) findViewById(R.id.selected_position_layout);
        currentPosTextView = (TextView) findViewById(R.id.selected_position_text_view);
        currentPosAddress = (TextView) findViewById(R.id.selected_position_address);
        currentPosTextView.setTypeface(mapApp.getTypeFace());
        currentPosTextView.setSelected(true);
        currentPosAddress.setTypeface(mapApp.getTypeFace());

        CustomMapOperations.getInstance().clearSearchResults(false);

        initDistanceButton();

    }

    @Override
    protected void onResume() {
        super.onResume();
        startDownloadStatusesActivityWhenFromNotification();

    }

    /**
     * Initiates the distance button dropdown
     */
    protected void initDistanceButton() {
        initializeDropdownItems();
        // Only the first entry of distance_unit_list means kilometers; any other stored value is
        // treated as miles. getRadius makes the same test, so the labels and the radius always
        // agree.
        if (appPrefs.getStringPreference("distanceUnit").equals(
                getResources().getStringArray(R.array.distance_unit_list)[0])) {
            distanceUnit = getString(R.string.km_label);
        } else {
            distanceUnit = getString(R.string.mi_label);
        }

        ((Button) dropdownLayout.findViewById(R.id.top_element)).setText(Integer.toString(distanceLabels[0]) + " " + distanceUnit);
        ((Button) dropdownLayout.findViewById(R.id.middle_element)).setText(Integer.toString(distanceLabels[1]) + " " + distanceUnit);
        ((Button) dropdownLayout.findViewById(R.id.bottom_element)).setText(Integer.toString(distanceLabels[2]) + " " + distanceUnit);
        // Local and category search keep their selected index under separate keys. Other
        // subclasses restore neither, so their dropdown keeps its layout defaults.
        if (currentActivity instanceof LocalSearchActivity) {
            setDropdownItems(appPrefs.getIntPreference("localSearchDistance"));
        } else if (currentActivity instanceof CategorySearchActivity) {
            setDropdownItems(appPrefs.getIntPreference("category"));
        }
    }

    /**
     * Returns the size of the area in which the search will be done
     * 
     * @return the radius in meters
     */
    protected int getRadius() {
        // This index defaults to 0 (the smallest distance) for activities that are neither local
        // nor category search.
        int index = 0;
        if (currentActivity instanceof LocalSearchActivity) {
            index = appPrefs.getIntPreference("localSearchDistance");
        } else if (currentActivity instanceof CategorySearchActivity) {
            index = appPrefs.getIntPreference("category");
        }
        int radius;
        if (appPrefs.getStringPreference("distanceUnit").equals(
                getResources().getStringArray(R.array.distance_unit_list)[0])) {
            // Kilometer labels become whole meters, e.g. 20 km gives 20000.
            radius = distanceLabels[index] * 1000;

        } else {
            radius = Math.round(distanceLabels[index] * MI_UNIT);
        }
        return radius;
    }

    /**
     * Selects the indexed radius values to be assigned to the visible dropdown elements
     * 
     * @param index
     *            - the index of the proposed distance
     */
    public void setDropdownItems(int index) {
        // The element for the chosen distance is hidden, so the open list offers only the other
        // two. For index 1 and 2 one separator is hidden along with it. Any other index changes no
        // view but is still saved below.
        if (index == 0) {
            ((Button) dropdownButton).setText(Integer.toString(distanceLabels[0]) + " " + distanceUnit);
            dropdownLayout.findViewById(R.id.top_element).setVisibility(View.GONE);
            dropdownLayout.findViewById(R.id.top_separator).setVisibility(View.VISIBLE);
            dropdownLayout.findViewById(R.id.bottom_separator).setVisibility(View.VISIBLE);
            dropdownLayout.findViewById(R.id.middle_element).setVisibility(View.VISIBLE);
            dropdownLayout.findViewById(R.id.bottom_element).setVisibility(View.VISIBLE);
        } else if (index == 1) {
            ((Button) dropdownButton).setText(Integer.toString(distanceLabels[1]) + " " + distanceUnit);
            dropdownLayout.findViewById(R.id.top_element).setVisibility(View.VISIBLE);
            dropdownLayout.findViewById(R.id.top_separator).setVisibility(View.GONE);
            dropdownLayout.findViewById(R.id.bottom_separator).setVisibility(View.VISIBLE);
            dropdownLayout.findViewById(R.id.middle_element).setVisibility(View.GONE);
            dropdownLayout.findViewById(R.id.bottom_element).setVisibility(View.VISIBLE);
        } else if (index == 2) {
            ((Button) dropdownButton).setText(Integer.toString(distanceLabels[2]) + " " + distanceUnit);
            dropdownLayout.findViewById(R.id.top_element).setVisibility(View.VISIBLE);
            dropdownLayout.findViewById(R.id.top_separator).setVisibility(View.VISIBLE);
            dropdownLayout.findViewById(R.id.bottom_separator).setVisibility(View.GONE);
            dropdownLayout.findViewById(R.id.middle_element).setVisibility(View.VISIBLE);
            dropdownLayout.findViewById(R.id.bottom_element).setVisibility(View.GONE);
        }
        // The index is persisted on every call, including the restore in initDistanceButton. This
        // is the value getRadius reads back.
        if (currentActivity instanceof LocalSearchActivity) {
            appPrefs.setPreference("localSearchDistance", index);
        } else if (currentActivity instanceof CategorySearchActivity) {
            appPrefs.setPreference("category", index);
        }
        appPrefs.savePreferences();
    }

    /**
     * Applies the clicked distance and collapses the dropdown
     * 
     * @param v
     *            the clicked {@link View}
     */
    public void handleItemsClicked(View v) {
        // A new radius invalidates the cached category results. They are cleared so the search
        // flagged by shouldStartCategorySearch does not reuse hits found with the old radius.
        boolean isCategorySearch = currentActivity instanceof CategorySearchActivity;
        super.handleItemsClick(v);

        switch (v.getId()) {
        case R.id.top_element:
            shouldStartCategorySearch = true;
            if (isCategorySearch) {
                mapApp.getCategorySearchResults().clear();
            }
            // The index is applied and saved before collapsing, so getRadius already sees the new
            // distance.
            setDropdownItems(0);
            collapseDropdown();
            isDistanceDropdownExtended = false;
            break;
        case R.id.middle_element:
            shouldStartCategorySearch = true;
            if (isCategorySearch) {
                mapApp.getCategorySearchResults().clear();
            }
            setDropdownItems(1);
            collapseDropdown();
            isDistanceDropdownExtended = false;
            break;
        case R.id.bottom_element:
            shouldStartCategorySearch = true;
            if (isCategorySearch) {
                mapApp.getCategorySearchResults().clear();
            }
            setDropdownItems(2);
            collapseDropdown();
            isDistanceDropdownExtended = false;
            break;
        default:
            break;
        }
    }

    /**
     * Opens a popup (change search center / add map) when no map data is available for the search area
     */
    protected void openNoMapDataPopup() {
        dialogView.createDialog(this, (byte) 6, getResources()
                .getString(R.string.no_map_data_title_offline_search), getResources().getString(
                R.string.no_map_data_message_local_search), new DialogHandler() {

            /**
             * @param dialogType
             *            the type of dialog currently open
             * @param actionType
             *            the type of action
             * @param listIndices
             *            optional index params(value of the selected items)
             */
            @Override
            public void handleDialog(byte dialogType, byte actionType, int... listIndices) {
                // Action 12 leads to the download screen. Every other action, including dismissal,
                // shows the search-center selector instead.
                if (actionType == 12) {
                    // go to the download activity
                    BaseActivity.openedActivitiesStack.pop();
                    // The starting workflow is reset only when this same kind of search activity
                    // started it.
                    if ((BaseActivity.currentActivity instanceof LocalSearchActivity && BaseActivity.startingWorkflow == LocalSearchActivity.class)
                    || (BaseActivity.currentActivity instanceof CategorySearchActivity && BaseActivity.startingWorkflow == CategorySearchActivity.class)) {
                        BaseActivity.startingWorkflow = null;
                        BaseActivity.wentThroughMapWhileSelectingSearchCenter = false;
                    }

                    mapApp.setDownloadEntryPoint(UPGRADES_POINT);
                    startActivity(new Intent(SearchActivity.this, DownloadActivity.class));
                    SearchActivity.this.finish();
                } else {
                    // show the workflow for selecting a different search center
                    findViewById(R.id.position_select_workflow).setVisibility(View.VISIBLE);
                    if (BaseActivity.currentActivity instanceof CategorySearchActivity) {
                        // Only category search also shows the transparent background behind the
                        // selector.
                        findViewById(R.id.current_position_transparent_background).setVisibility(View.VISIBLE);
                    }
                }
            }
        }, null, null, true, getString(R.string.change_search_center_button_label), getString(R.string.add_map_label));
    }

    /**
     * Converts a SKPlace to a Place
     */
    protected Place getPlaceFromSKPlace(SKPlace skPlace){
        // Search results are always marked as POIs with a point destination, whatever the
        // conversion set.
        Place place = ForeverMapUtils.convertToPlace(skPlace);
        place.setIsPoi(true);
        place.setDestinationIsPoint(true);
        return place;
    }

    /**
     * Opens the search activity that should run after the current one
     */
    protected void goToNextIntent() {
        Intent intent = new Intent(this, calledActivity);
        // The same request code is sent as an extra and used for the result, so both the called
        // activity and onActivityResult can recognize it.
        intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
        startActivityForResult(intent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
    }

    /**
     * Returns the position to be used as center for the search area
     * @return the selected place's position, or the last user position if no place is selected
     */
    protected SKPosition getSearchCenterPosition() {
        return selectedPlace != null ? new SKPosition(selectedPlace.getLatitude(), selectedPlace.getLongitude())
                : lastUserPosition;
    }

    /**
     * Sets the center of the search area at startup.
     * Takes it from the intent or from user preferences; if no center is
     * available, it will geocode and set the current position as the center
     * @param searchType the type of search
     */
    protected void setSearchLocationStartup(int searchType) {
        // A place passed in the intent takes precedence over the stored center for this search
        // type.
        if (getIntent().getParcelableExtra("dataArray") != null) {
            selectedPlace = getIntent().getParcelableExtra("dataArray");
            // Category results are cleared whenever the center changes: here and when falling back
            // to the current position. They are not cleared when the stored center is restored.
            if (searchType == 2) {
                mapApp.getCategorySearchResults().clear();
            }
            setSearchLocation(searchType);
        } else {
            // Each search type (0, 2, 3, 4) has its own stored center. These keys must match the
            // ones written in setSearchLocation. Other types leave selectedPlace as it was.
            switch (searchType) {
            case 0:
                selectedPlace = Place.getFromPreferenceString(appPrefs.getStringPreference("searchCenter"));
                break;
            case 4:
                selectedPlace = Place.getFromPreferenceString(appPrefs.getStringPreference("searchFoursquareCenter"));
                break;
            case 3:
                selectedPlace = Place.getFromPreferenceString(appPrefs.getStringPreference("searchTripAdvisorCenter"));
                break;
            case 2:
                selectedPlace = Place.getFromPreferenceString(appPrefs.getStringPreference("searchCategoryCenter"));
                break;
            default:
                break;
            }

            if (selectedPlace == null) {
                if (searchType == 2) {
                    mapApp.getCategorySearchResults().clear();
                }

                // With no stored center, the current position is geocoded and used instead.
                geocodeCurrentPosition();
            } else {
                setSearchLocation(searchType);
            }

        }
    }

    /**
     * Sets the position to be used as search location picked by the user
     * and refreshes the UI accordingly
     */
    protected void setSearchLocation(final int searchType){
        // Posted to the UI thread so this can be called from a worker thread. The views below may
        // only be touched there.
        runOnUiThread(new Runnable() {
            public void run() {
                selectedPosLayout.setVisibility(View.VISIBLE);
                if (selectedPlace != null) {
                    switch (searchType) {
                    case 0:
                        // Stored under the key setSearchLocationStartup reads for the same search
                        // type, so the center survives a restart.
                        appPrefs.setPreference("searchCenter", selectedPlace.toPreferenceString());
                        break;
                    case 4:
                        appPrefs.setPreference("searchFoursquareCenter", selectedPlace.toPreferenceString());
                        break;
                    case 3:
                        appPrefs.setPreference("searchTripAdvisorCenter", selectedPlace.toPreferenceString());
                        break;
                    case 2:
                        appPrefs.setPreference("searchCategoryCenter", selectedPlace.toPreferenceString());
                        break;
                    default:
                        break;
                    }
                    appPrefs.savePreferences();
                    currentPosTextView.setText(selectedPlace.getDisplayedName());
                    setAddressField(selectedPlace, currentPosAddress);
                } else {
                    currentPosTextView.setText(getString(R.string.current_position_label));
                    currentPosAddress.setVisibility(View.GONE);
                }
            }
        });

    }

}
