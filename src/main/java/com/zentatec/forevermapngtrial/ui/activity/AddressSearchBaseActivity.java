package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;

/**
 * Base activity for the address search module
 */
public class AddressSearchBaseActivity extends BaseActivity {

    /**
     * The components of the activity.
     */
    protected RelativeLayout cityComponent, stateComponent;
    /**
     * The rows of the widget
     */
    protected RelativeLayout cityRow, stateRow, streetRow, houseRow;
    /**
     * No house number row.
     */
    protected LinearLayout noHouseRow;
    /**
     * The country image
     */
    protected ImageView flag;
    /**
     * The id of the current list
     */
    protected int currentList;
    /**
     * The current activity request code.
     */
    protected int requestCode;
    /**
     * The key for states
     */
    protected static final int US_STATE_KEY = 1;
    /**
     * The key for cities
     */
    protected static final int CITY_KEY = 2;
    /**
     * The key for streets
     */
    protected static final int STREET_KEY = 3;
    /**
     * The key for house
     */
    protected static final int HOUSE_NUMBER_KEY = 4;
    /**
     * The current country
     */
    protected String country;
    /**
     * The maximum number of results for the address search.
     */
    protected static final int MAX_ADDRESS_SEARCH_RESULTS = 10;
    /**
     * The prefix of the big flag icon.
     */
    private static final String FLAG_BIG_ICON_PREFIX = "icon_flag_big_";
    /**
     * The map DAO object
     */
    protected MapDAO mapDao;

    /**
     * Map application reference
     */
    protected ForeverMapApplication mapApp;

    /**
     * Preferences
     */
    protected ApplicationPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Defaults to 0 when the starting intent has no KEY_REQUEST_CODE extra; 0 matches none of
        // the REQUEST_CODE values.
        requestCode = getIntent().getIntExtra(ActivitiesRequestCodes.KEY_REQUEST_CODE, 0);
        // mapApp, preferences and mapDao are assigned here, so subclasses must call super.onCreate
        // before using them.
        mapApp = (ForeverMapApplication) getApplication();
        preferences = mapApp.getApplicationPreferences();
        mapDao = mapApp.getMapDAO();
        ((ForeverMapApplication) this.getApplication()).setAttributions(null);
    }

    /**
     * Handles on click event for the flags.
     *
     * @param view the clicked view.
     */
    public void handleItemsClick(View view) {
        closeMenuIfOpen(view);
        switch (view.getId()) {
            case R.id.flag_us:
            case R.id.flag_other:
                // Both flag views open the country list. The choice comes back in onActivityResult
                // with REQUEST_CODE_COUNTRY_SELECT, and the same code is also passed as the
                // KEY_REQUEST_CODE extra.
                Intent switchActivityIntent = new Intent(this, GeneralListActivity.class);
                switchActivityIntent.putExtra(ActivitiesRequestCodes.KEY_REQUEST_CODE, ActivitiesRequestCodes.REQUEST_CODE_COUNTRY_SELECT);
                switchActivityIntent.putExtra(ActivitiesRequestCodes.KEY_ACTIVITY_TITLE, getResources().getString(R.string.select_country));
                startActivityForResult(switchActivityIntent, ActivitiesRequestCodes.REQUEST_CODE_COUNTRY_SELECT);
                break;
        }
    }

    /**
     * Gets current country/
     *
     * @return the country string.
     */
    public String getCountry() {
        return country;
    }

    /**
     * Handles the change of country in the list.
     *
     * @param countryCode the country code name.
     * @param countryName the country name.
     */
    public void handleCountryChange(String countryCode, String countryName) {
        // The views are updated first, then the code is persisted. An empty countryName skips only
        // the toast; the code is still applied and saved.
        changeCountryButton(countryCode);
        if (!countryName.equals("")) {
            Toast.makeText(this, countryName + " " + getResources().getString(R.string.selected_label), Toast.LENGTH_SHORT).show();
        }
        saveChangedCountry(countryCode);
    }

    /**
     * Changes country name from the button and the image.
     *
     * @param countryCode the country code.
     */
    public void changeCountryButton(String countryCode) {
        // Layouts come in two forms: with city_row_container, flag_other is looked up inside the
        // container, otherwise inside city_row. This local shadows the cityRow field and is looked
        // up on each call, so initViews need not have run.
        RelativeLayout cityRow;
        if (findViewById(R.id.city_row_container) != null) {
            cityRow = (RelativeLayout) findViewById(R.id.city_row_container);
        } else {
            cityRow = (RelativeLayout) findViewById(R.id.city_row);
        }
        // Only the exact upper-case "US" selects the US flag view and hides flag_other; any other
        // code, including "us", shows flag_other.
        if (countryCode.equals("US")) {
            flag = (ImageView) findViewById(R.id.flag_us);
            cityRow.findViewById(R.id.flag_other).setVisibility(View.GONE);
        } else {
            flag = (ImageView) findViewById(R.id.flag_other);
            cityRow.findViewById(R.id.flag_other).setVisibility(View.VISIBLE);
        }
        // The drawable name is the prefix plus the lower-cased code, e.g. "DE" gives
        // icon_flag_big_de. getIdentifier returns 0 when no such drawable exists.
        flag.setImageResource(getResources().getIdentifier(FLAG_BIG_ICON_PREFIX + countryCode.toLowerCase(), "drawable",
                getPackageName()));
        // In this class country is assigned only here, so getCountry returns null until a country
        // has been applied.
        country = countryCode;
    }

    /**
     * Handles US selection.
     */
    public void handleUSSelection() {
        // stateRow is assigned in initViews, which must have run first.
        stateRow.setVisibility(View.VISIBLE);
    }

    /**
     * Saves the changed country in the preferences.
     *
     * @param countryCode the country code name.
     */
    public void saveChangedCountry(String countryCode) {
        preferences.setPreference("selectedCountry", countryCode);
        preferences.savePreferences();
    }

    /**
     * Initializes the elements.
     */
    protected void initViews() {
        // In the container layout the container views act as the rows, and the inner city_row and
        // us_state_row become the components. Otherwise cityComponent and stateComponent are left
        // unassigned here.
        if (findViewById(R.id.city_row_container) != null) {
            cityComponent = (RelativeLayout) findViewById(R.id.city_row);
            stateComponent = (RelativeLayout) findViewById(R.id.us_state_row);
            cityRow = (RelativeLayout) findViewById(R.id.city_row_container);
            stateRow = (RelativeLayout) findViewById(R.id.us_state_row_container);
        } else {
            cityRow = (RelativeLayout) findViewById(R.id.city_row);
            stateRow = (RelativeLayout) findViewById(R.id.us_state_row);
        }
        streetRow = (RelativeLayout) findViewById(R.id.street_row);
        houseRow = (RelativeLayout) findViewById(R.id.house_row);
        noHouseRow = (LinearLayout) findViewById(R.id.no_house_number);
        // Starts on the US flag view; changeCountryButton replaces it according to the country.
        flag = (ImageView) findViewById(R.id.flag_us);
    }
}
