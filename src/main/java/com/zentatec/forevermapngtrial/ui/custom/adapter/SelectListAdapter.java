/*
 * Builds the rows of a single-choice list for one of eleven settings screens, chosen by the
 * adapter type passed to the constructor, and applies the user's choice when a row is tapped. The
 * constructor fills sourceList once with label strings, download resources or storage items.
 * getView then inflates a fresh row, checks the option that matches the stored preference or
 * static selection, and hands the row to setViewsClickable, which attaches the click handler for
 * that type. Handlers write ApplicationPreferences and push the change to the map framework when a
 * map view exists; otherwise they queue an action on
 * ForeverMapApplication.connectActivitiesToMapActions, and most end by finishing
 * BaseActivity.currentActivity. The row-view fields are shared between getView and
 * setViewsClickable, so they always refer to the row built most recently.
 */
package com.zentatec.forevermapngtrial.ui.custom.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.audio.AdvicePlayer;
import com.zentatec.forevermapngtrial.database.SoundFilesGroupDAO;
import com.zentatec.forevermapngtrial.http.sync.CheckBlogUpdatesTask;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.StorageItem;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.BlogActivity;
import com.zentatec.forevermapngtrial.ui.activity.CustomPreferenceListActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadStatusesActivity;
import com.zentatec.forevermapngtrial.ui.activity.LanguageChooseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.forevermapngtrial.util.StorageHandler;
import com.zentatec.forevermapngtrial.util.StringUtils;
import com.zentatec.ngx.SKMapsInitSettings;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.navigation.SKAdvisorSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Adapter for the selection lists used in the settings and language screens
 */
public class SelectListAdapter extends BaseAdapter {

    /**
     * List adapter type for road blocks
     */
    public static final byte LIST_ADAPTER_FOR_ROAD_BLOCKS = 1;

    /**
     * List adapter type for over speed buffers
     */
    public static final byte LIST_ADAPTER_FOR_OVERSPEED_BUFFERS = 2;

    /**
     * List adapter type for distance unit
     */
    public static final byte LIST_ADAPTER_FOR_DISTANCE_UNIT = 3;

    /**
     * List adapter type for route profile
     */
    public static final byte LIST_ADAPTER_FOR_ROUTE_PROFILE = 4;

    /**
     * List adapter type for map display
     */
    public static final byte LIST_ADAPTER_FOR_MAP_DISPLAY = 5;

    /**
     * List adapter type for clear MapMaxCache preference
     */
    public static final byte LIST_ADAPTER_FOR_DELETE_MAP_CACHE = 6;

    /**
     * List adapter type for MapMaxCache preference
     */
    public static final byte LIST_ADAPTER_FOR_MAX_MAP_CACHE = 7;

    /**
     * List adapter type for map storage path
     */
    public static final byte LIST_ADAPTER_FOR_STORAGE_SELECTION = 8;

    /**
     * List adapter type for map styles
     */
    public static final byte LIST_ADAPTER_FOR_MAP_STYLES = 9;

    /**
     * List adapter type for map naming
     */
    public static final byte LIST_ADAPTER_FOR_MAP_NAMING = 10;

    /**
     * List adapter type for Download Resources
     */
    public static final byte LIST_ADAPTER_FOR_DOWNLOAD_RESOURCES = 0;

    /**
     * Defines that only static speed cams are enabled
     */
    public static final byte STATIC_ONLY_ENABLED = 1;

    /**
     * Defines that all speed cams are enabled
     */
    public static final byte ALL_SPEEDCAMS_ENABLED = 0;

    /**
     * Defines that none of speed cams are enabled
     */
    public static final byte NONE_SPEEDCAMS_ENABLED = 2;

    /**
     * List holding the source information
     */
    private List<?> sourceList;

    /**
     * Holds the type of list adapter
     */
    private byte adapterType;

    /**
     * Instance of application context
     */
    private ForeverMapApplication mapApp;

    /**
     * List of existing maps directories
     */
    private String[] paths;

    /**
     * Log tag
     */
    private static final String TAG = "SelectListAdapter";

    /**
     * Radio button from the layout
     */
    private RadioButton checkedElement;

    /**
     * Application preferences
     */
    private ApplicationPreferences preferences;

    /**
     * Layout containing the language radio button
     */
    private RelativeLayout checkedLayout;

    /**
     * Button for deleting languages
     */
    private ImageButton languageListTrashButton;

    /**
     * Path for the selected storage
     */
    private StringBuilder mapsPath;

    /**
     * Layout element containing the map naming info (name and description)
     */
    private RelativeLayout mapNamingLayout;

    /**
     * Layout containing the language name text view
     */
    private RelativeLayout textViewLayout;

    /**
     * Instantiates the adapter.
     * 
     * @param applicationContext Context containing the information
     * @param adapterType the adapter type
     */
    public SelectListAdapter(Context applicationContext, byte adapterType) {
        // The application object and preferences come from BaseActivity.currentActivity, not from
        // the context argument, so an activity must already be registered there before the adapter
        // is built. The context argument is used only to reach the sound files DAO.
        mapApp = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication());
        preferences = mapApp.getApplicationPreferences();
        // The type is kept in a field because getView, setViewsClickable and getItem all branch on
        // it again after construction.
        this.adapterType = adapterType;
        // values is shared by the distance unit, map style and map naming branches. Each branch
        // fills it with localized labels whose order is the index those screens store and compare
        // against.
        String[] values;
        switch (adapterType) {
            // Rows are every sound files group the DAO returns, in DAO order. getView reads their
            // language name, code and state.
            case LIST_ADAPTER_FOR_DOWNLOAD_RESOURCES:
                sourceList = new ArrayList<DownloadResource>();
                SoundFilesGroupDAO soundFilesGroupDAO = ((ForeverMapApplication) applicationContext.getApplicationContext()).getSoundFilesGroupDAO();
                ((ArrayList<DownloadResource>) sourceList).addAll(soundFilesGroupDAO
                        .getAllSoundFilesGroups());
                break;

            case LIST_ADAPTER_FOR_ROAD_BLOCKS:
                // setRoadBlocksOptions appends to sourceList, so the empty list has to be assigned
                // before the call.
                sourceList = new ArrayList<String>();
                setRoadBlocksOptions();
                break;

            case LIST_ADAPTER_FOR_OVERSPEED_BUFFERS:
                // setOverspeedBufferValues appends to this list, so it must exist first; the
                // stored preference is the row index, not the label text.
                sourceList = new ArrayList<String>();
                setOverspeedBufferValues();
                break;

            // The three labels go in this order because the distanceUnit preference stores the
            // index of the chosen label, e.g. picking the second row stores "1".
            case LIST_ADAPTER_FOR_DISTANCE_UNIT:
                sourceList = new ArrayList<String>();
                values = new String[] { mapApp.getResources().getString(R.string.km_m_label),
                        mapApp.getResources().getString(R.string.mi_ft_label),
                        mapApp.getResources().getString(R.string.mi_yd_label) };
                for (String currentElement : values) {
                    ((ArrayList<String>) sourceList).add(currentElement);
                }
                break;

            case LIST_ADAPTER_FOR_ROUTE_PROFILE:
                // The route profile rows follow the resource array order, and the routeProfile
                // preference stores the tapped index as a string.
                sourceList = new ArrayList<String>();
                setItemsValues(R.array.route_profile_list);
                break;

            case LIST_ADAPTER_FOR_MAP_DISPLAY:
                // The map display rows keep the resource labels, and the matching preference
                // stores the label text itself rather than an index.
                sourceList = new ArrayList<String>();
                setItemsValues(R.array.map_display_list);
                break;

            case LIST_ADAPTER_FOR_DELETE_MAP_CACHE:
                // The delete map cache rows are actions only; the tapped index is passed to the
                // cache deletion.
                sourceList = new ArrayList<String>();
                setItemsValues(R.array.clear_mapcache_array);
                break;

            case LIST_ADAPTER_FOR_MAX_MAP_CACHE:
                // The max map cache rows are built from an integer array, and the mapMaxCacheSize
                // preference stores the row index.
                sourceList = new ArrayList<String>();
                setMaxMapCacheListValues();
                break;

            case LIST_ADAPTER_FOR_STORAGE_SELECTION:
                // The empty mapsPath builder is passed to StorageHandler.getAvailableStorages
                // together with the detected paths. paths is kept in a field because the storage
                // click handler later indexes paths[0] and paths[2].
                mapsPath = new StringBuilder();
                paths = ForeverMapUtils.availableStorageChecking();
                sourceList = StorageHandler.getAvailableStorages(paths, mapsPath, false, null,
                        false);
                // This loop finds the list index of the first storage whose type equals
                // StorageHandler.selectedStorageType and stores it in
                // StorageHandler.selectedStorageIndex, which getView uses to check the row. For
                // example, items of types 1 and 3 with selected type 3 give index 1. If no item
                // matches, the static index keeps its previous value.
                int index = 0;
                for (StorageItem currentStorageItem : (List<StorageItem>) sourceList) {
                    if (currentStorageItem.getStorageType() == StorageHandler.selectedStorageType) {
                        StorageHandler.selectedStorageIndex = index;
                        break;
                    }
                    index++;
                }
                break;

            case LIST_ADAPTER_FOR_MAP_STYLES:
                // The four style labels are in the order whose index is saved under mapStyles,
                // e.g. the third row stores "2".
                sourceList = new ArrayList<String>();
                values = new String[] { mapApp.getResources().getString(R.string.map_mode_day),
                        mapApp.getResources().getString(R.string.map_mode_night),
                        mapApp.getResources().getString(R.string.map_mode_outdoor),
                        mapApp.getResources().getString(R.string.map_mode_simple)
                };
                for (String currentElement : values) {
                    ((ArrayList<String>) sourceList).add(currentElement);
                }
                break;

            case LIST_ADAPTER_FOR_MAP_NAMING:
                // The naming rows are indexed from zero here, but the mapNaming preference is
                // one-based, so row 0 is stored and matched as 1.
                sourceList = new ArrayList<String>();
                values = new String[] { mapApp.getResources().getString(R.string.local_naming_label),
                        mapApp.getResources().getString(R.string.transliteration_only_label),
                        mapApp.getResources().getString(R.string.no_transliteration_label),
                        mapApp.getResources().getString(R.string.international_and_localized_label),
                        mapApp.getResources().getString(R.string.transliteration_and_international_label),
                };
                for (String currentElement : values) {
                    ((ArrayList<String>) sourceList).add(currentElement);
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so each row starts
        // from the layout's default radio state. Most branches below only set the checked state;
        // the download and overspeed branches set both states.
        LayoutInflater inflater = (LayoutInflater)
                BaseActivity.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View elementLayout;
        TextView languageListTextView = null;
        // Map naming rows use their own layout with a type label and a description. Every other
        // type shares the language row layout, whose text view and trash button are filled only
        // for download resources.
        if (adapterType == LIST_ADAPTER_FOR_MAP_NAMING) {
            elementLayout = inflater.inflate(R.layout.element_map_naming_list, null);
            mapNamingLayout = (RelativeLayout) elementLayout.findViewById(R.id.map_naming_element_layout);
            checkedElement = (RadioButton) elementLayout.findViewById(R.id.map_naming_radio_button);
            TextView mapNamingType = (TextView) elementLayout.findViewById(R.id.map_naming_type);
            mapNamingType.setText((String) sourceList.get(position));

            TextView mapNamingDescription = (TextView) elementLayout.findViewById(R.id.map_naming_description);
            // Descriptions are matched to rows by index. If the resource array is shorter than the
            // list, the row keeps the layout's default description instead of throwing.
            String[] mapNamingTypesDescriptions = mapApp.getResources().getStringArray(R.array.mapNamingTypesDescriptions);
            if (mapNamingTypesDescriptions != null && mapNamingTypesDescriptions.length > position) {
                mapNamingDescription.setText(mapNamingTypesDescriptions[position]);
            }
        } else {
            elementLayout = inflater.inflate(R.layout.element_language_listview_icon, null);
            checkedElement = (RadioButton) elementLayout.findViewById(R.id.lang_radio_button);
            checkedLayout = (RelativeLayout) elementLayout.findViewById(R.id.lang_choose_layout);
            languageListTextView = (TextView) elementLayout.findViewById(R.id.lang_delete);
            textViewLayout = (RelativeLayout) elementLayout.findViewById(R.id.row_layout);
            languageListTrashButton = (ImageButton) elementLayout.findViewById(R.id.lang_trash_image);
        }
        ViewGroup titleLayout = (ViewGroup) inflater.inflate(R.layout.language_chooser_activity, null);

        // The same language name goes into both the text view and the radio button, because
        // updateUIAccordingToLayoutState shows only one of the two layouts.
        if (adapterType == LIST_ADAPTER_FOR_DOWNLOAD_RESOURCES) {
            languageListTextView.setText(((DownloadResource) sourceList.get(position)).getLanguageName());
            checkedElement.setText(((DownloadResource) sourceList.get(position)).getLanguageName());
            // The row is checked only when its code equals the selectedLanguage preference, and is
            // explicitly unchecked otherwise.
            if (((DownloadResource) sourceList.get(position)).getCode().equals(
                    preferences.getStringPreference("selectedLanguage"))) {
                checkedElement.setChecked(true);
            } else {
                checkedElement.setChecked(false);
            }
            // Only resources whose state equals 3 show the trash button. INVISIBLE rather than
            // GONE keeps the button's space in the row, so rows line up either way.
            if (((DownloadResource) sourceList.get(position)).getState() == 3) {
                languageListTrashButton.setVisibility(View.VISIBLE);
            } else {
                languageListTrashButton.setVisibility(View.INVISIBLE);
            }
            // This call comes last so that it works on the checkedLayout and textViewLayout just
            // assigned for this row.
            updateUIAccordingToLayoutState();
        } else if (adapterType == LIST_ADAPTER_FOR_ROAD_BLOCKS) {
            checkedElement.setText((String) sourceList.get(position));
        } else if (adapterType == LIST_ADAPTER_FOR_OVERSPEED_BUFFERS) {
            // CustomPreferenceListActivity.inTown picks which stored buffer index, "inTown" or
            // "outOfTown", is shown. The click handler uses the same flag to pick the key it
            // writes.
            checkedElement.setText((String) sourceList.get(position));
            //setting the checked element in the overspeed buffers list
            int prefIndex = mapApp.getApplicationPreferences().getIntPreference(
                    CustomPreferenceListActivity.inTown ? "inTown"
                            : "outOfTown");
            checkedElement.setChecked(prefIndex == position);
        } else if (adapterType == LIST_ADAPTER_FOR_ROUTE_PROFILE) {
            checkedElement.setText((String) sourceList.get(position));
            // routeProfile is stored as a string and parsed here, so a stored value that is not an
            // integer makes getView throw NumberFormatException.
            if (position == Integer.parseInt(preferences.getStringPreference("routeProfile"))) {
                checkedElement.setChecked(true);
            }
        } else if (adapterType == LIST_ADAPTER_FOR_MAP_DISPLAY) {
            checkedElement.setText((String) sourceList.get(position));
            // Unlike the index-based lists, map display matches on the label text itself, which is
            // what its click handler stores.
            if (sourceList.get(position).toString().equals(
                    preferences.getStringPreference("mapDisplayInNavigation"))) {
                checkedElement.setChecked(true);
            }
        } else if (adapterType == LIST_ADAPTER_FOR_DISTANCE_UNIT) {
            checkedElement.setText((String) sourceList.get(position));
            // distanceUnit holds the row index as a string; e.g. "2" checks the third row (miles
            // and yards).
            if (String.valueOf(position).equals(preferences.getStringPreference("distanceUnit"))) {
                checkedElement.setChecked(true);
            }
        } else if (adapterType == LIST_ADAPTER_FOR_MAP_STYLES) {
            checkedElement.setText((String) sourceList.get(position));
            // mapStyles is compared the same way as distanceUnit: the row index rendered as a
            // string.
            if (String.valueOf(position).equals(preferences.getStringPreference("mapStyles"))) {
                checkedElement.setChecked(true);
            }
        } else if (adapterType == LIST_ADAPTER_FOR_MAP_NAMING) {
            // The radio button is made unclickable so that taps reach mapNamingLayout, which
            // carries this type's listener. Because the preference is one-based, a stored value of
            // 1 checks position 0.
            checkedElement.setClickable(false);
            if (preferences.getIntPreference("mapNaming") == position + 1) {
                checkedElement.setChecked(true);
            }
        } else if (adapterType == LIST_ADAPTER_FOR_DELETE_MAP_CACHE) {
            // Delete cache rows never show a checked state; each tap starts a deletion for that
            // index.
            checkedElement.setText((String) sourceList.get(position));
        } else if (adapterType == LIST_ADAPTER_FOR_MAX_MAP_CACHE) {
            checkedElement.setText((String) sourceList.get(position));
            // mapMaxCacheSize is read as an int and compared with the row index directly.
            if (position == preferences.getIntPreference("mapMaxCacheSize")) {
                checkedElement.setChecked(true);
            }
        } else if (adapterType == LIST_ADAPTER_FOR_STORAGE_SELECTION) {
            checkedElement.setText(((StorageItem) sourceList.get(position)).getStorageName());
            // The checked storage row comes from the static index computed in the constructor or
            // set by the last storage tap, not from a preference.
            if (position == StorageHandler.selectedStorageIndex) {
                checkedElement.setChecked(true);
            }
        }

        // This must run after the branches above, because it attaches listeners to checkedElement,
        // mapNamingLayout and languageListTrashButton as they were assigned for this row.
        setViewsClickable(position, elementLayout, titleLayout);

        return elementLayout;
    }

    /**
     * Updates the UI accordingly to the layout state.
     */
    private void updateUIAccordingToLayoutState() {
        // A currentLanguageView value of 0 shows the radio-button layout for choosing a language.
        // Any other value shows the text layout that carries the trash button.
        if (LanguageChooseActivity.currentLanguageView == 0) {
            checkedLayout.setVisibility(View.VISIBLE);
            textViewLayout.setVisibility(View.GONE);
        } else {
            textViewLayout.setVisibility(View.VISIBLE);
            checkedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the options for road blocking depending on the selected distance unit and current distance.
     */
    private void setRoadBlocksOptions() {
        String[] arrayOfRoadBlocks;
        List<String> listOfRoadBlocks = new LinkedList<String>();
        // The distanceUnit index picks the array: 0 meters, 1 feet, 2 yards. Any other value falls
        // back to meters.
        int distanceType = Integer.parseInt(preferences.getStringPreference("distanceUnit"));
        switch (distanceType) {
            case 0:
                arrayOfRoadBlocks = BaseActivity.currentActivity.getResources().getStringArray(R.array.road_blocks_in_meters);
                break;
            case 1:
                arrayOfRoadBlocks = BaseActivity.currentActivity.getResources().getStringArray(R.array.road_blocks_in_feet);
                break;
            case 2:
                arrayOfRoadBlocks = BaseActivity.currentActivity.getResources().getStringArray(R.array.road_blocks_in_yards);
                break;
            default:
                arrayOfRoadBlocks = BaseActivity.currentActivity.getResources().getStringArray(R.array.road_blocks_in_meters);
                break;
        }
        // The array is copied into a list so that subList can take a prefix of it.
        Collections.addAll(listOfRoadBlocks, arrayOfRoadBlocks);
        // The number of entries offered grows with the current navigation distance. Below 500 the
        // first two are offered, below 2000 three, below 5000 four, below 10000 five, below 150000
        // six, and otherwise the whole array. For example, a distance of 1200 fails the first
        // test, passes the second, and adds three entries.
        long distance = NavigationWorkflow.getInstance().getNavigationCurrentDistance();
        // here display the first two values out of the list if we are not too far away from the destination, if we are then present all the values
        if (distance < 500) {
            ((List<String>) sourceList).addAll(listOfRoadBlocks.subList(0, 2));
        } else if (distance < 2000) {
            ((List<String>) sourceList).addAll(listOfRoadBlocks.subList(0, 3));
        } else if (distance < 5000) {
            ((List<String>) sourceList).addAll(listOfRoadBlocks.subList(0, 4));
        } else if (distance < 10000) {
            ((List<String>) sourceList).addAll(listOfRoadBlocks.subList(0, 5));
        } else if (distance < 150000) {
            ((List<String>) sourceList).addAll(listOfRoadBlocks.subList(0, 6));
        } else {
            ((List<String>) sourceList).addAll(listOfRoadBlocks);
        }
        // When no road is currently blocked, the first entry is dropped, so in the 1200 example
        // only two entries remain. The click handler treats the unblock_all label differently from
        // the distance labels.
        if (!NavigationWorkflow.isRoadBlocked) {
            sourceList.remove(0);
        }
    }

    /**
     * Adds the over speed values for warning buffer depending on the selected distance unit
     */
    private void setOverspeedBufferValues() {
        String speedUnitString;
        // Each entry of the buffer array becomes one row, in array order, and the row index is
        // what the click handler saves.
        String[] stringBufferValuesArray = mapApp.getResources().getStringArray(R.array.overspeed_warning_buffer_values);
        // The distanceUnit preference is compared against the first entry of distance_unit_list to
        // choose kilometers per hour; any other value gives miles per hour.
        if (preferences.getStringPreference("distanceUnit").equals(
                mapApp.getResources().getStringArray(R.array.distance_unit_list)[0])) {
            speedUnitString = mapApp.getResources()
                    .getString(R.string.kilometers_per_hour);
        } else {
            speedUnitString = mapApp.getResources()
                    .getString(R.string.miles_per_hour);
        }
        for (String currentValue : stringBufferValuesArray) {
            // Integer entries become a label made of the value, the speed unit and the over-limit
            // text, joined by spaces. Non-integer entries are added unchanged.
            if (StringUtils.isInteger(currentValue)) {
                ((List<String>) sourceList).add(currentValue + " " + speedUnitString + " " +
                        mapApp.getResources()
                                .getString(R.string.over_limit_label));
            } else {
                ((List<String>) sourceList).add(currentValue);
            }
        }
    }

    /**
     * Adds the values of the given string array resource to the list.
     *
     * @param arrayID the string array resource id
     */
    public void setItemsValues(int arrayID) {
        // Values are appended in resource order rather than replacing the list, so the caller must
        // supply an empty sourceList; calling this twice duplicates the entries.
        String[] distanceUnitValuesArray = mapApp.getResources().getStringArray(arrayID);
        for (String currentValue : distanceUnitValuesArray) {
            ((List<String>) sourceList).add(currentValue);
        }
    }

    /**
     * Adds the all values to max map cache list.
     */
    public void setMaxMapCacheListValues() {
        // Each integer becomes a row made of the value, a space and the MB label. The click
        // handler rereads the same array and uses the position to recover the number.
        int[] distanceUnitValuesArray = mapApp.getResources().getIntArray(R.array.max_mapcache_array);
        for (int currentValue : distanceUnitValuesArray) {
            ((List<String>) sourceList).add(currentValue + " "
                    + mapApp.getResources().getString(R.string.mb_label));
        }
    }

    /**
     * Sets the buttons clickable and onClick method.
     *
     * @param position the position
     * @param elementLayout the element layout
     * @param titleLayout the title layout
     */
    public void setViewsClickable(final int position, View elementLayout, View titleLayout) {
        // Map naming keeps its radio button unclickable, as set in getView, because its listener
        // sits on the whole naming layout.
        if (adapterType != LIST_ADAPTER_FOR_MAP_NAMING) {
            checkedElement.setClickable(true);
        }
        if (adapterType == LIST_ADAPTER_FOR_DOWNLOAD_RESOURCES) {
            languageListTrashButton.setClickable(true);
            // Deleting the language that is currently selected is refused with a toast; any other
            // row opens the deletion dialog for that row's resource.
            languageListTrashButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (((DownloadResource) sourceList.get(position)).getCode().equals(
                            preferences.getStringPreference("selectedLanguage"))) {
                        Toast.makeText(BaseActivity.currentActivity, R.string.cannot_delete_language_toast, Toast.LENGTH_LONG).show();
                    } else {
                        showSoundFileDeletionDialog((DownloadResource) sourceList.get(position));
                    }
                }
            });

            checkedElement.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    DownloadResource currentSoundFile = (DownloadResource) sourceList.get(position);
                    // Nothing happens when the tapped language is already the selected one.
                    if (currentSoundFile != null) {
                        if (!preferences.getStringPreference("selectedLanguage").equals(
                                currentSoundFile.getCode())) {

                            // A resource in state 3 has its language switched at once and the
                            // voice advisor pointed at the advisor folder. Otherwise the list is
                            // refreshed and a confirmation dialog offers the download.
                            if (currentSoundFile.getState() == 3) {

                                changeApplicationLanguage(currentSoundFile);

                                // The advisor settings are applied directly only when the
                                // destroy-activity setting is off and a map view exists. Otherwise
                                // CONNECT_MAP_LANGUAGE_SETTING_TO_MAP is queued for later.
                                if (!ForeverMapUtils.isDestroyActivitySettingOn(mapApp.getApplicationContext()) &&
                                        mapApp.getMapView() != null) {
                                    SKAdvisorSettings advisorSettings = new SKAdvisorSettings();
                                    advisorSettings.setResourcePath(ForeverMapUtils.getAdvisorFolderPath(BaseActivity.currentActivity));
                                    if (mapApp.getFrameworkMapObject() != null) {
                                        // Only a cause naming SKMapsInitializationException leads
                                        // to reinitialization and a single retry; any other
                                        // RuntimeException is only logged.
                                        try {
                                            mapApp.getFrameworkMapObject().setAudioAdvisorSettings(advisorSettings);
                                        } catch (RuntimeException ex) {
                                            Logging.writeLog(TAG, "Exception when executing framework operations = " + ex.getMessage(), Logging.LOG_DEBUG);
                                            if (ex.getCause() != null && ex.getCause().toString() != null &&
                                                    ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
                                                ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                                                if (mapApp.getFrameworkMapObject() != null) {
                                                    mapApp.getFrameworkMapObject().setAudioAdvisorSettings(advisorSettings);
                                                }
                                            }
                                        }
                                    } else {
                                        // When there is no framework object yet, map data is
                                        // initialized first, and the settings are applied only if
                                        // that produced one.
                                        ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                                        if (mapApp.getFrameworkMapObject() != null) {
                                            mapApp.getFrameworkMapObject().setAudioAdvisorSettings(advisorSettings);
                                        }
                                    }
                                } else {
                                    // The shared action list is created lazily, and the contains
                                    // check keeps each action in it at most once.
                                    if (ForeverMapApplication.connectActivitiesToMapActions == null) {
                                        ForeverMapApplication.connectActivitiesToMapActions = new ArrayList<Byte>();
                                    }
                                    if (!ForeverMapApplication.connectActivitiesToMapActions.contains(ForeverMapApplication.CONNECT_MAP_LANGUAGE_SETTING_TO_MAP)) {
                                        ForeverMapApplication.connectActivitiesToMapActions.add(ForeverMapApplication.CONNECT_MAP_LANGUAGE_SETTING_TO_MAP);
                                    }
                                }
                                // The advice player instance is cleared after the advisor settings
                                // change. Then the confirmation toast is shown and the activities
                                // are torn down through destroysActivities(false).
                                AdvicePlayer.clearAdvicePlayerInstance();
                                Toast.makeText(BaseActivity.currentActivity,
                                        BaseActivity.currentActivity.getString(R.string.language_changed), Toast.LENGTH_LONG).show();
                                BaseActivity.destroysActivities(false);
                            } else {
                                // notifyDataSetChanged redraws the rows before the dialog opens.
                                // The dialog method itself switches the language before the user
                                // answers.
                                notifyDataSetChanged();
                                showLanguageChangeConfirmationDialog(currentSoundFile);
                            }
                        }
                    }
                }
            });
        } else if (adapterType == LIST_ADAPTER_FOR_ROAD_BLOCKS) {
            checkedElement.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The row text is compared with the unblock_all string. A match unblocks every
                    // road, but only when a map view exists, and clears
                    // NavigationWorkflow.isRoadBlocked, which setRoadBlocksOptions reads the next
                    // time the list is built.
                    if (sourceList.get(position).equals(BaseActivity.currentActivity.getResources().getString(R.string.unblock_all))) {
                        if (mapApp.getMapView() != null) {
                            NavigationWorkflow.getInstance().navigationManager.unblockAllRoads();
                        }
                        NavigationWorkflow.isRoadBlocked = false;
                    } else {
                        // Other rows are split on spaces into a number and a unit. For example,
                        // "500 ft" gives distance 500 and type 0, while yd, mi and km give 1, 2
                        // and 3.
                        String[] blockedDistance = ((String) sourceList.get(position)).split(" ");
                        int distance = -1;
                        // If the number fails to parse, distance stays -1; an unrecognized unit
                        // leaves type at -1. Both values are passed on unchanged to
                        // ComputingDistance.distanceInMeters.
                        try {
                            distance = Integer.parseInt(blockedDistance[0]);
                        } catch (NumberFormatException e) {}
                        int type = -1;
                        if ("ft".equals(blockedDistance[1])) {
                            type = 0;
                        } else if ("yd".equals(blockedDistance[1])) {
                            type = 1;
                        } else if ("mi".equals(blockedDistance[1])) {
                            type = 2;
                        } else if ("km".equals(blockedDistance[1])) {
                            type = 3;
                        }
                        // The block is sent to the navigation manager only when a map view exists,
                        // but isRoadBlocked is set to true either way.
                        if (mapApp.getMapView() != null) {
                            NavigationWorkflow.getInstance().navigationManager.blockRoad(ComputingDistance
                                    .distanceInMeters(distance, type));
                        }
                        NavigationWorkflow.isRoadBlocked = true;
                    }
                    // Both branches end by returning to the map instead of finishing the activity.
                    NavigationWorkflow.getInstance().goBackToMapFromRoadBlockScreen();
                }
            });
        } else if (adapterType == LIST_ADAPTER_FOR_OVERSPEED_BUFFERS) {
            checkedElement.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The row index is stored under the key chosen by inTown and saved, and then
                    // the screen closes.
                    preferences.setPreference(CustomPreferenceListActivity.inTown ? "inTown"
                            : "outOfTown", position);
                    preferences.savePreferences();
                    BaseActivity.currentActivity.finish();
                }
            });
        } else if (adapterType == LIST_ADAPTER_FOR_ROUTE_PROFILE) {
            checkedElement.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The index is saved as a string because getView parses routeProfile with
                    // Integer.parseInt.
                    preferences.setPreference("routeProfile", Integer.toString(position));
                    preferences.savePreferences();
                    BaseActivity.currentActivity.finish();
                }
            });
        } else if (adapterType == LIST_ADAPTER_FOR_MAP_DISPLAY) {
            checkedElement.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The label text is stored, matching the text comparison in getView.
                    preferences.setPreference("mapDisplayInNavigation", sourceList.get(position).toString());
                    preferences.savePreferences();
                    BaseActivity.currentActivity.finish();
                }
            });
        } else if (adapterType == LIST_ADAPTER_FOR_DISTANCE_UNIT) {
            checkedElement.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The new unit changes which road block array and which speed unit label are
                    // used the next time those lists are built.
                    preferences.setPreference("distanceUnit", String.valueOf(position));
                    preferences.savePreferences();
                    BaseActivity.currentActivity.finish();
                }
            });
        } else if (adapterType == LIST_ADAPTER_FOR_MAP_STYLES) {
            checkedElement.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The preference is saved first. The map is restyled only when autoNight is
                    // off or ForeverMapUtils reports daytime, so with autoNight on at night the
                    // new style is stored but not applied.
                    preferences.setPreference("mapStyles", String.valueOf(position));
                    preferences.savePreferences();
                    if (!preferences.getBooleanPreference("autoNight") || ForeverMapUtils.isDaytime()) {
                        // The style is applied immediately only when the destroy-activity setting
                        // is off and a map view exists. Otherwise CONNECT_SWITCH_MAP_STYLE_TO_MAP
                        // is queued once.
                        if (!ForeverMapUtils.isDestroyActivitySettingOn(mapApp.getApplicationContext()) &&
                                mapApp.getMapView() != null) {
                            // getMapStyle(preferences, false) turns the saved preference into the
                            // style byte. That byte selects both the style folder under the
                            // textures path and the style file name.
                            byte mapStyle = ForeverMapUtils.getMapStyle(preferences, false);
                            mapApp.getMapView().updateMapStyle(new SKMapViewStyle(CustomMapOperations.getMapStyleFilesFolderPath(
                                    ForeverMapUtils.getFullTexturesPath(BaseActivity.currentActivity), mapStyle), CustomMapOperations.getStyleFileName(mapStyle)));
                        } else {
                            if (ForeverMapApplication.connectActivitiesToMapActions == null) {
                                ForeverMapApplication.connectActivitiesToMapActions = new ArrayList<Byte>();
                            }
                            if (!ForeverMapApplication.connectActivitiesToMapActions.contains(ForeverMapApplication.CONNECT_SWITCH_MAP_STYLE_TO_MAP)) {
                                ForeverMapApplication.connectActivitiesToMapActions.add(ForeverMapApplication.CONNECT_SWITCH_MAP_STYLE_TO_MAP);
                            }
                        }
                    }
                    BaseActivity.currentActivity.finish();
                }
            });
        } else if (adapterType == LIST_ADAPTER_FOR_MAP_NAMING) {
            mapNamingLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The previous value is captured before the new one-based value, position + 1,
                    // is saved, so that it can be restored.
                    int previousMapNamingType = preferences.getIntPreference("mapNaming");
                    boolean newMapNamingTypeSet = false;
                    preferences.setPreference("mapNaming", position + 1);
                    preferences.savePreferences();
                    // newMapNamingTypeSet becomes true only when a setMapInternationalization call
                    // returns normally. With a framework object, a RuntimeException whose cause
                    // text starts with SKMapsInitializationException triggers one reinitialization
                    // and retry; any other exception is only logged.
                    if (mapApp.getFrameworkMapObject() != null) {
                        try {
                            ForeverMapUtils.setMapInternationalization(BaseActivity.currentActivity, mapApp.getFrameworkMapObject());
                            newMapNamingTypeSet = true;
                        } catch (RuntimeException ex) {
                            Logging.writeLog(TAG, "Exception when executing framework operations = " + ex.getMessage(), Logging.LOG_DEBUG);
                            //reset the map engine when we have an SKMapsInitializationException
                            if (ex.getCause() != null && ex.getCause().toString() != null &&
                                    ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
                                ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                                if (mapApp.getFrameworkMapObject() != null) {
                                    ForeverMapUtils.setMapInternationalization(BaseActivity.currentActivity, mapApp.getFrameworkMapObject());
                                    newMapNamingTypeSet = true;
                                }
                            }
                        }
                    } else {
                        // Without a framework object, map data is initialized first, and naming is
                        // applied only if that produced an object.
                        ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                        if (mapApp.getFrameworkMapObject() != null) {
                            ForeverMapUtils.setMapInternationalization(BaseActivity.currentActivity, mapApp.getFrameworkMapObject());
                            newMapNamingTypeSet = true;
                        }
                    }
                    // If no attempt succeeded, the stored value is rolled back to the previous
                    // one, so the preference does not hold a naming type the map never received.
                    if (!newMapNamingTypeSet) {
                        Logging.writeLog(TAG, "Framework operation (map naming type) couldn't be executed !!!", Logging.LOG_DEBUG);
                        preferences.setPreference("mapNaming", previousMapNamingType);
                        preferences.savePreferences();
                    }
                    BaseActivity.currentActivity.finish();
                }
            });
        } else if (adapterType == LIST_ADAPTER_FOR_DELETE_MAP_CACHE) {
            checkedElement.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Deletion runs on an AsyncTask, off the UI thread. The screen is finished
                    // right after execute, without waiting for the result.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // clearMapCache is written with the row index only if deleteCacheFiles
                            // reports success.
                            boolean deleted = ForeverMapUtils.deleteCacheFiles(position, mapApp);
                            if (deleted) {
                                preferences.setPreference("clearMapCache", position);
                                preferences.savePreferences();
                            }
                            return null;
                        }
                    }.execute(new Void[0]);
                    BaseActivity.currentActivity.finish();
                }
            });
        } else if (adapterType == LIST_ADAPTER_FOR_MAX_MAP_CACHE) {
            checkedElement.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The array is reread here so that the row index maps back to its megabyte
                    // number.
                    final int[] chacheValues = mapApp.getResources().getIntArray(R.array.max_mapcache_array);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // This check runs on the background thread. The limit is applied
                            // immediately only when the destroy-activity setting is off and a map
                            // view exists; otherwise CONNECT_MAP_CACHE_SETTING_TO_MAP is queued
                            // once.
                            if (!ForeverMapUtils.isDestroyActivitySettingOn(mapApp.getApplicationContext()) &&
                                    mapApp.getMapView() != null) {
                                SKMapsInitSettings skMapsInitSettings = new SKMapsInitSettings();
                                // The megabyte count is converted to bytes with long arithmetic;
                                // e.g. 100 gives 1024 * 1024 * 100 = 104857600. Starting from
                                // 1024L keeps the product from overflowing int for counts of 2048
                                // and above.
                                skMapsInitSettings.setCacheLimit(1024L * 1024 * chacheValues[position]);
                                mapApp.getFrameworkMapObject().setCacheSizeLimit(skMapsInitSettings.getCacheLimit());
                            } else {
                                if (ForeverMapApplication.connectActivitiesToMapActions == null) {
                                    ForeverMapApplication.connectActivitiesToMapActions = new ArrayList<Byte>();
                                }
                                if (!ForeverMapApplication.connectActivitiesToMapActions.contains(ForeverMapApplication.CONNECT_MAP_CACHE_SETTING_TO_MAP)) {
                                    ForeverMapApplication.connectActivitiesToMapActions.add(ForeverMapApplication.CONNECT_MAP_CACHE_SETTING_TO_MAP);
                                }
                            }
                            return null;
                        }
                    }.execute(new Void[0]);
                    // The index is saved on the UI thread right after execute, independently of
                    // the background work.
                    preferences.setPreference("mapMaxCacheSize", position);
                    preferences.savePreferences();
                    BaseActivity.currentActivity.finish();
                }
            });
        } else if (adapterType == LIST_ADAPTER_FOR_STORAGE_SELECTION) {
            checkedElement.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tapped index becomes the static selection at once, before the path is
                    // resolved.
                    StorageHandler.selectedStorageIndex = position;
                    StorageItem currentStorage = (StorageItem) sourceList.get(position);
                    // storage types: 1 = internal memory, 2 = internal SD card, 3 = external SD card
                    if (currentStorage.getStorageType() == 1) {
                        // Type 1 uses the app's files directory and type 2 uses paths[0]. Type 3
                        // prefers paths[2] and falls back to paths[0] when it is null.
                        mapsPath = StorageHandler.chooseMapsPath(BaseActivity.currentActivity.getFilesDir().getPath());
                        StorageHandler.selectedStorageType = 1;
                    } else if (currentStorage.getStorageType() == 2) {
                        mapsPath = StorageHandler.chooseMapsPath(paths[0]);
                        StorageHandler.selectedStorageType = 2;
                    } else if (currentStorage.getStorageType() == 3) {
                        if (paths[2] != null) {
                            mapsPath = StorageHandler.chooseMapsPath(paths[2]);
                        } else {
                            mapsPath = StorageHandler.chooseMapsPath(paths[0]);
                        }
                        StorageHandler.selectedStorageType = 3;
                    }
                    // For any other storage type, mapsPath keeps its previous value.
                    // newSelectedStoragePath is updated only when the chosen path is not null.
                    if (mapsPath != null) {
                        StorageHandler.newSelectedStoragePath = mapsPath.toString();
                    }
                    BaseActivity.currentActivity.finish();
                }
            });
        }
    }

    /**
     * Changes the application language when downloading a new audio/voice Navigation files
     *
     * @param currentSoundFile current audio/voice Navigation files
     */
    private void changeApplicationLanguage(DownloadResource currentSoundFile) {
        // The new code is saved before any map update runs, and it is saved whether or not the map
        // step below succeeds.
        preferences.setPreference("selectedLanguage", currentSoundFile.getCode());
        preferences.savePreferences();

        // The map step follows the same pattern as the other handlers. With a live map view and
        // the destroy-activity setting off, internationalization is applied, with one
        // reinitialize-and-retry on an SKMapsInitializationException cause. Otherwise
        // CONNECT_MAP_LANGUAGE_SETTING_TO_MAP is queued once.
        if (!ForeverMapUtils.isDestroyActivitySettingOn(mapApp.getApplicationContext()) &&
                mapApp.getMapView() != null) {
            if (mapApp.getFrameworkMapObject() != null) {
                try {
                    ForeverMapUtils.setMapInternationalization(BaseActivity.currentActivity, mapApp.getFrameworkMapObject());
                } catch (RuntimeException ex) {
                    Logging.writeLog(TAG, "Exception when executing framework operations = " + ex.getMessage(), Logging.LOG_DEBUG);
                    //reset the map engine when we have an SKMapsInitializationException
                    if (ex.getCause() != null && ex.getCause().toString() != null &&
                            ex.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
                        ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                        if (mapApp.getFrameworkMapObject() != null) {
                            ForeverMapUtils.setMapInternationalization(BaseActivity.currentActivity, mapApp.getFrameworkMapObject());
                        }
                    }
                }
            } else {
                ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                if (mapApp.getFrameworkMapObject() != null) {
                    ForeverMapUtils.setMapInternationalization(BaseActivity.currentActivity, mapApp.getFrameworkMapObject());
                }
            }
        } else {
            if (ForeverMapApplication.connectActivitiesToMapActions == null) {
                ForeverMapApplication.connectActivitiesToMapActions = new ArrayList<Byte>();
            }
            if (!ForeverMapApplication.connectActivitiesToMapActions.contains(ForeverMapApplication.CONNECT_MAP_LANGUAGE_SETTING_TO_MAP)) {
                ForeverMapApplication.connectActivitiesToMapActions.add(ForeverMapApplication.CONNECT_MAP_LANGUAGE_SETTING_TO_MAP);
            }
        }
        // After the map step, the application's language, the current activity's locale and the
        // menu bar are updated, and the map screen is flagged to reload its text. The cast to
        // LanguageChooseActivity means this method expects that screen to be current.
        mapApp.setSelectedLanguage(currentSoundFile.getCode());
        ((BaseActivity) BaseActivity.currentActivity).setLocale();
        MapWorkflowActivity.mustReloadAllTextLayout = true;
        ((LanguageChooseActivity) BaseActivity.currentActivity).initializeMenuBar();
        // Blog updates are checked only when the app has internet access and BlogActivity supports
        // the new language code.
        if (((BaseActivity) BaseActivity.currentActivity).hasAppAccesToInternet()
                && BlogActivity.isLanguageSupported(currentSoundFile.getCode())) {
            new CheckBlogUpdatesTask(false).execute();
        }
    }

    /**
     * Shows a language change confirmation dialog when the user selects a language that it not downloaded
     *
     * @param currentSoundFile the sound file corresponding to the language that the user has selected
     */
    private void showLanguageChangeConfirmationDialog(final DownloadResource currentSoundFile) {
        // The language is switched before the dialog appears, so declining the download keeps the
        // new language without its sound files.
        changeApplicationLanguage(currentSoundFile);
        final DialogView dialogView = new DialogView();
        dialogView.createDialog(BaseActivity.currentActivity, (byte) 6,
                BaseActivity.currentActivity.getString(R.string.download_soundfiles_title),
                BaseActivity.currentActivity.getString(R.string.soundfiles_download_confirmation_dialog),
                new DialogHandler() {

                    @Override
                    public void handleDialog(byte dialogType, byte actionType, int... params) {
                        switch (actionType) {
                            // Action 11 dismisses the dialog, warns that the language has no sound
                            // files, flags the language screen for reload and redraws the list.
                            case 11:
                                dialogView.dismiss();
                                Toast.makeText(BaseActivity.currentActivity, R.string.no_sound_files_for_selected_language,
                                        Toast.LENGTH_LONG).show();
                                LanguageChooseActivity.mustReloadAllTextLayout = true;
                                notifyDataSetChanged();
                                break;
                            case 12:
                                dialogView.dismiss();
                                // Action 12 queues the resource for download under the
                                // selectedResources lock. A resource in state 0 is moved to state
                                // 1, and that state is persisted through the DAO when one exists.
                                // The contains check keeps the resource from being queued twice.
                                synchronized (DownloadActivity.selectedResources) {
                                    // newly downloaded audio/voice navigation is automatically selected for download
                                    if (!DownloadActivity.selectedResources.contains(currentSoundFile)) {
                                        // change the resource state
                                        if (currentSoundFile.getState() == 0) {
                                            currentSoundFile.setState((byte) 1);
                                            SoundFilesGroupDAO soundFilesGroupDAO = mapApp.getSoundFilesGroupDAO();
                                            if (soundFilesGroupDAO != null) {
                                                soundFilesGroupDAO.updateSoundFilesGroupState(currentSoundFile);
                                            }
                                        }

                                        DownloadActivity.selectedResources.add(currentSoundFile);
                                    }
                                }
                                // Without internet, the list is redrawn and the no-connection
                                // dialog is shown. With internet, networkConnectivityStatusEnabled
                                // decides between two paths: opening DownloadStatusesActivity,
                                // flagged to finish when all sound files are downloaded, or
                                // showing the offline-mode dialog.
                                if (!NetworkUtils.isInternetAvailable(BaseActivity.currentActivity)) {
                                    LanguageChooseActivity.mustReloadAllTextLayout = true;
                                    notifyDataSetChanged();
                                    ((BaseActivity) BaseActivity.currentActivity).createNoInternetConnectionDialog(true, false);
                                } else {
                                    if (preferences.getBooleanPreference("networkConnectivityStatusEnabled")) {
                                        BaseActivity.destroysActivities(false);
                                        Intent intent = new Intent(BaseActivity.currentActivity, DownloadStatusesActivity.class);
                                        intent.putExtra(DownloadStatusesActivity.MUST_FINISH_WHEN_ALL_SOUND_FILES_ARE_DOWNLOADED, true);
                                        BaseActivity.currentActivity.startActivity(intent);
                                    } else {
                                        LanguageChooseActivity.mustReloadAllTextLayout = true;
                                        notifyDataSetChanged();
                                        ((BaseActivity) BaseActivity.currentActivity).showOfflineModeDialog(true, false, false);
                                    }
                                }
                                break;
                        }
                    }
                }, null, null, false,
                BaseActivity.currentActivity.getString(R.string.no_label),
                BaseActivity.currentActivity.getString(R.string.yes_label));

    }

    /**
     * Shows a dialog that asks if user wants to delete the selected sound file
     *
     * @param selectedSoundFile the selected sound file
     */
    private void showSoundFileDeletionDialog(final DownloadResource selectedSoundFile) {
        final DialogView dialogView = new DialogView();
        Resources currentResources = BaseActivity.currentActivity.getResources();
        dialogView.createDialog(BaseActivity.currentActivity, (byte) 6,
                currentResources.getString(R.string.delete_label) + " " + selectedSoundFile.getLanguageName(),
                currentResources.getString(R.string.delete_soundfile_label),
                new DialogHandler() {

                    @Override
                    public void handleDialog(byte dialogType, byte actionType, int... params) {
                        // Only action 12 deletes; action 11 just dismisses the dialog.
                        if (actionType == 12) {
                            SoundFilesGroupDAO soundFilesGroupDAO = mapApp.getSoundFilesGroupDAO();
                            // try to delete the files if the are exatracted in their installation folder

                            String deletionPath = new StringBuilder(
                                    ForeverMapUtils.getAdvisorFolderPath(BaseActivity.currentActivity.getApplicationContext())).append(
                                    selectedSoundFile.getCode()).toString();
                            // The target is the advisor folder path with the language code
                            // appended directly, and removal is attempted only when that combined
                            // path exists.
                            File file = new File(deletionPath);
                            if (file != null && file.exists()) {
                                Logging.writeLog("LanguageChooseActivity", "Try to delete the file " + file.getAbsolutePath(), Logging.LOG_DEBUG);
                                // deletion can be performed
                                String deleteCmd = "rm -r " + deletionPath;
                                // The folder is removed recursively by an rm -r process. An
                                // IOException from starting or closing it is only logged, and the
                                // data cleanup below still runs.
                                Runtime runtime = Runtime.getRuntime();
                                try {
                                    // The command is waited for and its streams closed before the
                                    // following log line is written.
                                    Process process = runtime.exec(deleteCmd);
                                    try {
                                        process.waitFor();
                                    } catch (InterruptedException e) {
                                        // The interrupt flag is restored so that code further up
                                        // the thread can still see the interruption.
                                        Thread.currentThread().interrupt();
                                    } finally {
                                        process.getOutputStream().close();
                                        process.getInputStream().close();
                                        process.getErrorStream().close();
                                    }
                                    Logging.writeLog("LanguageChooseActivity", "The sound file for " + selectedSoundFile.getCode()
                                            + " was deleted from its current installation folder", Logging.LOG_DEBUG);
                                } catch (IOException e2) {
                                    Logging.writeLog("LanguageChooseActivity", "The sound file for " + selectedSoundFile.getCode()
                                            + " couldn't be deleted !!!", Logging.LOG_DEBUG);
                                }
                            }
                            // The resource data is cleared and its DAO clear status and state are
                            // updated whether or not a folder was found on disk.
                            selectedSoundFile.clearResourceData(true);
                            if (soundFilesGroupDAO != null) {
                                soundFilesGroupDAO.updateSoundFilesGroupClearStatus(selectedSoundFile.getCode(), false);
                                soundFilesGroupDAO.updateSoundFilesGroupState(selectedSoundFile);
                            }
                            // The resource is removed from the download queue under the same lock
                            // that the confirmation dialog holds when adding to it.
                            synchronized (DownloadActivity.selectedResources) {
                                // selected sound file must be deleted the lists
                                DownloadActivity.selectedResources.remove(selectedSoundFile);
                            }
                            // Redrawing after the state change lets getView recompute the trash
                            // button visibility and checked state for this row.
                            notifyDataSetChanged();
                        } else if (actionType == 11) {
                            dialogView.dismiss();
                        }
                    }
                }, null, null, true,
                currentResources.getString(R.string.cancel_label), currentResources.getString(R.string.delete_label));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        // The count comes from the list built in the constructor. That list is never rebuilt, so
        // notifyDataSetChanged redraws rows from the same elements.
        return sourceList.size();
    }

    /**
     * {@inheritDoc}
     * @return object class depending on what the parent sends
     */
    @Override
    public Object getItem(int index) {
        Object stringObject;
        // Download resources, road blocks, overspeed buffers and storages return the stored
        // element, while the label types return its toString. LIST_ADAPTER_FOR_MAX_MAP_CACHE has
        // no case, so it returns null.
        switch (adapterType) {
            case LIST_ADAPTER_FOR_DOWNLOAD_RESOURCES:
            case LIST_ADAPTER_FOR_ROAD_BLOCKS:
            case LIST_ADAPTER_FOR_OVERSPEED_BUFFERS:
            case LIST_ADAPTER_FOR_STORAGE_SELECTION:
                stringObject = sourceList.get(index);
                break;

            case LIST_ADAPTER_FOR_DISTANCE_UNIT:
            case LIST_ADAPTER_FOR_DELETE_MAP_CACHE:
            case LIST_ADAPTER_FOR_MAP_STYLES:
            case LIST_ADAPTER_FOR_MAP_NAMING:
            case LIST_ADAPTER_FOR_ROUTE_PROFILE:
            case LIST_ADAPTER_FOR_MAP_DISPLAY:
                stringObject = sourceList.get(index).toString();
                break;

            default:
                stringObject = null;
                break;
        }
        return stringObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int index) {
        // Every item reports id 0; the click handlers identify rows by position instead.
        return 0;
    }
}
