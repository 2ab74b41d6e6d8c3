/*
 * Shows the details of the place last tapped on the map, which is read from
 * MapWorkflowActivity.poiTapped, and offers route, navigate, favourite and share actions for it.
 * onCreate reads that place and the "distance" intent extra, then initialize() binds the views,
 * icons and favourite state and fills them through setDistanceField and setAddressFields.
 * handleItemsClick writes start and destination places into the shared ForeverMapApplication and
 * sets the static connectActivitiesToMapAction before finishing, so the map screen can act on the
 * request. RoutingActivity is opened when an endpoint is still missing, and an OK result from it
 * is passed back to this screen's caller. onResume refreshes the favourite state, and
 * onConfigurationChanged re-inflates the layout and runs initialize() again.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.util.ComputingDistance;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.ngx.map.SKPOIData;

import java.util.ArrayList;

/**
 * This class is used as an activity for displaying details about a POI
 * 
 */
public class PoiDetailsActivity extends BaseActivity {

    /**
     * Distance passed in the "distance" extra; the value -1 means no distance is known and hides
     * the distance views.
     */
    private double distance;
    /**
     * Cached result of mapApp.isFavorite(poi), refreshed in initialize, onResume and on each
     * favourite toggle; it also picks routing type 1 (favourite) or 2 (other place).
     */
    private boolean isFavorite;
    private ImageView favouritesIndicator;
    /**
     * Place shown on this screen; a favourite toggle can replace it with the custom POI drawn at
     * the same coordinates.
     */
    private Place poi;
    private TextView distanceText;
    private TextView distanceMeasurement;
    private ImageView favButton;
    private ForeverMapApplication mapApp;
    private TextView address;
    private TextView city;
    private TextView country;
    private ApplicationPreferences preferences;
    /**
     * Looked up only when needed, so it can still be null when onResume or a click handler runs.
     */
    private RelativeLayout startRouteHere;

    /**
	 * Called when the activity is first created.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // The place comes from a static field rather than the intent, so a null there means the
	    // screen has nothing to show.
	    poi = MapWorkflowActivity.poiTapped;
        if (poi == null) {
            // no point to stay here
            finish();
        } else {
            setContentView(R.layout.poi_details_activity);
            // On a forced exit the screen is not registered or filled: it either closes, if the SD
            // card dialog was already shown, or shows that dialog.
            if (mustCloseAllActivities) {
                if (sdCardDialogAlreadyShown) {
                    finish();
                } else {
                    showSDCardMountedDialog();
                }
            } else {
                // Cleared on entry; the route buttons set it back to this place before returning
                // to the map.
                MapWorkflowActivity.routeMarginPlace = null;
                currentActivity = PoiDetailsActivity.this;
                addActivity(this, PoiDetailsActivity.class);
                // getExtras() must not be null here; when the key is missing, Bundle.getDouble
                // returns 0.0, which setDistanceField treats as a very short distance.
                distance = getIntent().getExtras().getDouble("distance");
                mapApp = (ForeverMapApplication) getApplicationContext();
                preferences = mapApp.getApplicationPreferences();
                // Must run after mapApp is assigned, because initialize reads the POI type map,
                // fonts and routing places from it.
                initialize();
            }
	    }
    }

    private void initialize() {
        // inflates the view with the right items, depending on what is the app flavor
       
        ImageView routeButton = (ImageView) findViewById(R.id.show_route_button_icon);
        // Category info is looked up by the place's category ID and may be null, which selects the
        // generic icon further down.
        SKPOIData placeTypeInfo = (SKPOIData) mapApp.getPOITypesMap().get(poi.getCategoryID());
        if (!"google".equals("google")) {
            if (poi.isInSameLocation(mapApp.getStartRoutingPlace())) {
                startRouteHere = (RelativeLayout) findViewById(R.id.start_route_here_button);
                startRouteHere.setBackgroundColor(getResources().getColor(R.color.navigate_blue_button));
            }
        }
        // When the place is already the route start or destination, the same button clears the
        // route instead of showing one.
        if (!poi.isInSameLocation(mapApp.getDestinationRoutingPlace()) && !poi.isInSameLocation(mapApp.getStartRoutingPlace())) {
            routeButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_poidetails_route));
            ((TextView) findViewById(R.id.show_route_text)).setText(getResources().getString(R.string.show_route));
        } else {
            routeButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu_route));
            ((TextView) findViewById(R.id.show_route_text)).setText(getResources().getString(R.string.clear_route));
        }

        TextView takeMeThereText = (TextView) findViewById(R.id.take_me_there_text);
        takeMeThereText.setTypeface(mapApp.getTypeFace());

        ImageView poiIcon = (ImageView) findViewById(R.id.poi_type_image);
        address = (TextView) findViewById(R.id.poi_details_address_textView);
        address.setTypeface(mapApp.getTypeFaceBold());

        city = (TextView) findViewById(R.id.poi_details_town_textView);
        city.setTypeface(mapApp.getTypeFaceBold());

        country = (TextView) findViewById(R.id.poi_details_country_textView);
        country.setTypeface(mapApp.getTypeFace());

        distanceMeasurement = (TextView) findViewById(R.id.poi_details_distance_measurement);
        distanceMeasurement.setTypeface(mapApp.getTypeFace());

        distanceText = (TextView) findViewById(R.id.poi_details_distance_text);
        distanceText.setTypeface(mapApp.getTypeFace());

        TextView poiName = (TextView) findViewById(R.id.poi_name);
        poiName.setTypeface(mapApp.getTypeFaceBold());

        TextView poiCategory = (TextView) findViewById(R.id.category_name);
        poiCategory.setTypeface(mapApp.getTypeFace());

        // Both the icon and the category label fall back to icon_cat_210 with a hidden label. If
        // no string category_<id> exists, getIdentifier returns 0 and setText(0) throws
        // Resources.NotFoundException, which the catch handles.
        if (placeTypeInfo != null) {
            try {
                poiIcon.setImageResource(Place
                        .retrunPlaceImageIdentifier(placeTypeInfo.getTextureId(), PoiDetailsActivity.this, false,
                                true, false));
                poiCategory.setText(getResources().getIdentifier(
                        "category_" + Integer.toString(poi.getCategoryID()), "string", getPackageName()));
            } catch (Resources.NotFoundException e) {
                poiIcon.setImageResource(R.drawable.icon_cat_210);
                poiCategory.setVisibility(View.GONE);
            }
        } else {
            poiIcon.setImageResource(R.drawable.icon_cat_210);
            poiCategory.setVisibility(View.GONE);
        }

        // setDistanceField and setAddressFields write into the TextView fields assigned above, so
        // they must stay after those lookups.
        poiName.setText(poi.getDisplayedName());
        setDistanceField();
        setAddressFields();
        showBackButton(true);

        favouritesIndicator = (ImageView) findViewById(R.id.favorit_indicator);

        // Tapping the favourite marker opens FavoritesActivity with this place in the
        // "favoritePlace" extra; onResume then re-reads the favourite state and name in case they
        // changed there.
        favouritesIndicator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent favIntent = new Intent(PoiDetailsActivity.this, FavoritesActivity.class);
                favIntent.putExtra("favoritePlace", poi);
                startActivity(favIntent);

            }
        });
        // The favourite icon and the marker's visibility always follow this flag; onResume and the
        // favourite toggle repeat the same mapping.
        isFavorite = mapApp.isFavorite(poi);
        favButton = (ImageView) findViewById(R.id.poi_details_favourite_button_icon);
        if (isFavorite) {
            favButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu_favorites));
            favouritesIndicator.setVisibility(View.VISIBLE);
        } else {
            favButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_poidetails_favorite));
            favouritesIndicator.setVisibility(View.GONE);
        }
        // check if are some fields that needs font style update

        if (!"google".equals("google")) {
            ((TextView) findViewById(R.id.start_route_text)).setTypeface(mapApp.getTypeFace());

            ((TextView) findViewById(R.id.end_route_text)).setTypeface(mapApp.getTypeFace());
        }
        ((TextView) findViewById(R.id.fav_text)).setTypeface(mapApp.getTypeFace());
        
        ((TextView) findViewById(R.id.share_text)).setTypeface(mapApp.getTypeFace());
        
        ((TextView) findViewById(R.id.show_route_text)).setTypeface(mapApp.getTypeFace());
        
    }

    /**
     * Handles the buttons actions
     */
    public void handleItemsClick(View view) {

        // Every action button is dispatched here by view id; the route branches set
        // routeMarginPlace to this place before acting.
        switch (view.getId()) {

        // If this place is already the route start, the start is cleared and the button's
        // highlight reset to white. Otherwise the place becomes the start and the user either
        // picks a destination or returns to the map to draw the route.
        case R.id.start_route_here_button:
            MapWorkflowActivity.routeMarginPlace = poi;
            if (poi.isInSameLocation(mapApp.getStartRoutingPlace())) {
               
                if (startRouteHere == null) {
                    startRouteHere = (RelativeLayout) findViewById(R.id.start_route_here_button);
                }
                startRouteHere.setBackgroundColor(getResources().getColor(R.color.white));
                mapApp.setStartRoutingPlace(null);
            } else {
                mapApp.setStartRoutingType((byte) 2);
                // Start routing type is 1 for a favourite and 2 for any other place.
                if (isFavorite) {
                    mapApp.setStartRoutingType((byte) 1);
                } else {
                    mapApp.setStartRoutingType((byte) 2);
                }
                mapApp.setStartRoutingPlace(poi);
                // With no destination yet, RoutingActivity is opened; an OK result from it closes
                // this screen in onActivityResult.
                if (mapApp.getDestinationRoutingPlace() == null) {
                    Intent intent = new Intent(PoiDetailsActivity.this, RoutingActivity.class);
                    startActivityForResult(intent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                } else {
                    // The map reads this static action after this screen finishes;
                    // notifyDrawRouteParam is set to false together with it in every route branch.
                    ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_ROUTE_TO_MAP;
                    mapApp.notifyDrawRouteParam = false;
                    finish();
                }
            }
            break;

        // If the place is already an endpoint, the existing route is shown by passing the
        // destination navigation place to the map. Otherwise the place becomes the destination and
        // a start point is found for it.
        case R.id.show_route_button:
            MapWorkflowActivity.routeMarginPlace = poi;
            if (poi.isInSameLocation(mapApp.getDestinationRoutingPlace())
                    || poi.isInSameLocation(mapApp.getStartRoutingPlace())) {
                // open route
                
                ForeverMapApplication mapApp = (ForeverMapApplication) this.getApplication();
                mapApp.connectActivitiesToMap = new ArrayList<Place>();
                mapApp.connectActivitiesToMap.add(mapApp.getDestinationNavigationPlace());
                ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_POI_DETAILS_TO_MAP;
                finish();
            } else {
                // plan route
                if (isFavorite) {
                    // End routing type uses the same encoding as the start: 1 for a favourite, 2
                    // otherwise.
                    mapApp.setEndRoutingType((byte) 1);
                } else {
                    mapApp.setEndRoutingType((byte) 2);
                }

                mapApp.setDestinationRoutingPlace(poi);
                // Without a start point, the last known user position is turned into a start Place
                // with Mercator coordinates and the current-position flag. Only when no position
                // is known does the user pick a start in RoutingActivity.
                if (mapApp.getStartRoutingPlace() == null) {
                    if (lastUserPosition != null) {
                        Place positionPlace = new Place();
                        positionPlace.setLatitude(lastUserPosition.getLatitude());
                        positionPlace.setLongitude(lastUserPosition.getLongitude());
                        positionPlace.addMercatorCoordinates(((ForeverMapApplication) getApplication()));
                        positionPlace.setCurrentPosition(true);
                        mapApp.setStartRoutingPlace(positionPlace);
                        // put message to draw the route start calculate off route
                        ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_ROUTE_TO_MAP;
                        mapApp.notifyDrawRouteParam = false;
                        finish();
                    } else {
                        Intent intent = new Intent(PoiDetailsActivity.this, RoutingActivity.class);
                        startActivityForResult(intent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                    }
                } else {
                    ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_ROUTE_TO_MAP;
                    mapApp.notifyDrawRouteParam = false;
                    finish();
                }
            }
          
            break;

        // Only sound file status 3 goes straight to navigation; any other status is passed on
        // together with the place to show a dialog or open the download status screen.
        case R.id.take_me_there_button:
            byte downloadStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
            if (downloadStatus == 3) {
                ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_POI_DETAILS_TO_NAVIGATION;
                finish();
            } else {
                // create dialog or start activity
                createDownloadSoundFilesDialogOrStartDownloadStatusActivity(poi, downloadStatus, false);
            }
            break;

        case R.id.poi_details_favourite_button:
            // addRemoveFavorites returns true when it removed the place, so the favourite flag is
            // the inverse of that result.
            boolean wasPlaceRemoved = addRemoveFavorites(poi);
            isFavorite = !wasPlaceRemoved;
            if (wasPlaceRemoved) {
                favButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_poidetails_favorite));
                favouritesIndicator.setVisibility(View.GONE);
            } else {
                favButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu_favorites));
                favouritesIndicator.setVisibility(View.VISIBLE);
            }
            // After the toggle, poi is replaced by the custom POI drawn at the same coordinates,
            // if any, so later actions and getPoi() use that object.
            Place customPoi = mapApp.getStrongestCustomPoiDrawnAt(poi.getLatitude(), poi.getLongitude());
            if (customPoi != null) {
                poi = customPoi;
            }
            break;

        // Sharing needs both a network connection and the app's online status; each missing
        // condition shows its own dialog.
        case R.id.poi_details_share_button:
            // check if internet is available
            if (!NetworkUtils.isInternetAvailable(this)) {
                createNoInternetConnectionDialog(false, false);
            } else {
                if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                    ((BaseActivity) currentActivity).showOfflineModeDialog(false, false, false);
                } else {
                    sharePlace(poi);
                }
            }
        
            break;
        default:
            break;
        }
    }

    /**
     * Sets the distance field, based on app settings
     */
    private void setDistanceField() {
        double temporaryDistance = distance;
        // The formatted text is set before the checks below, so it stays in the view even when
        // those checks hide it.
        distanceMeasurement.setText(ComputingDistance.convertAndformatDistance(temporaryDistance, this));
        // For example, distance -1 hides both views. A distance under 30 feet, or under 15 while
        // the unit label is meters, shows "you are here" with no number; any other value shows the
        // formatted distance.
        if (temporaryDistance == -1) {
            // no distance available
            distanceMeasurement.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
        } else if (ComputingDistance.distanceInFeet(distance) < 30
                || (distance < 15 && ComputingDistance.getUnitByDistance(distance, this).equals(
                        getString(R.string.meters_label)))) {
            distanceText.setText(getString(R.string.you_are_here));
            distanceMeasurement.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the address fields, based on the place data available
     */
    private void setAddressFields() {
        // The lines of the formatted address fill the fields. With 2 lines they go to address and
        // city and the country name to country; with 1 line the country name moves up into city.
        // String.split returns length 0 only when the text holds nothing but newlines, and with 3
        // or more lines all three fields keep the text from the layout.
        String[] addressLines = poi.getFormattedAddress().split("\n");
        String countryName = "";
        if (poi.getAddress() != null && poi.getAddress().getCountryName() != null) {
            countryName = poi.getAddress().getCountryName();
        }
        if (addressLines.length == 2) {
            address.setText(addressLines[0]);
            city.setText(addressLines[1]);
            country.setText(countryName);
        } else if (addressLines.length == 1) {
            address.setText(addressLines[0]);
            city.setText(countryName);
        } else if (addressLines.length == 0) {
            address.setText(countryName);
        }
    }

    /**
     * Returns the selected place
     */
    public Place getPoi() {
        // May differ from the tapped place after a favourite toggle replaced it.
        return poi;
    }

    @Override
    public void backButtonHandler(View view) {
        // The back button only closes this screen and sets no result or map action.
        finish();
    }

    /**
     * Overrides the OnActivityResult method
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A position chosen in RoutingActivity closes this screen with RESULT_OK as well; a
        // cancelled pick leaves it open.
        switch (requestCode) {
        case ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION:
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Overrides the onResume method
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The application and the "forcedExit" preference are read again on each resume, because
        // another screen may have requested a forced exit meanwhile.
        mapApp = (ForeverMapApplication) getApplicationContext();
        preferences = mapApp.getApplicationPreferences();
        mustCloseAllActivities = preferences.getBooleanPreference("forcedExit");
        
        if (!mustCloseAllActivities) {
            currentActivity = this;
            // favButton is non-null only after initialize ran, so this skips screens that were
            // closed or halted in onCreate.
            if (poi != null && favButton != null) {
                ((TextView) findViewById(R.id.poi_name)).setText(poi.getDisplayedName());
                // set the favorite icon(if the place it is or not a favourite)
                isFavorite = mapApp.isFavorite(poi);
                if (isFavorite) {
                    favButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu_favorites));
                    favouritesIndicator.setVisibility(View.VISIBLE);
                } else {
                    favButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_poidetails_favorite));
                    favouritesIndicator.setVisibility(View.GONE);
                }
                // The start button is highlighted only if it was already looked up, and only while
                // this place is the route start.
                if (startRouteHere != null) {
                    if (poi.isInSameLocation(mapApp.getStartRoutingPlace())) {
                        startRouteHere = (RelativeLayout) findViewById(R.id.start_route_here_button);
                        startRouteHere.setBackgroundColor(getResources().getColor(R.color.navigate_blue_button));
                    }
                }
            }
        } else {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        // Runs on every resume, whether or not a forced exit is pending.
        startDownloadStatusesActivityWhenFromNotification();
    }

    @Override
    protected void onDestroy() {
        // Counterpart of addActivity in onCreate, done before the framework teardown.
        removeActivity(PoiDetailsActivity.class);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The menu bar's scroll position is read before the layout is replaced and restored after
        // the new layout is set.
        if (menuBarScrollView == null) {
            initializeMenuBar();
        }
        int menuBarLastPositionY = menuBarScrollView.getScrollY();
        super.onConfigurationChanged(newConfig);
        if (!mustCloseAllActivities) {
            // The new layout discards the old views, so initialize must bind them again, including
            // fonts, icons and listeners; the poi and distance fields keep their values.
            setContentView(R.layout.poi_details_activity);
            reinitializeTheMenuAfterConfigurationChanged(menuBarLastPositionY);
            initialize();
        }
    }
    
}
