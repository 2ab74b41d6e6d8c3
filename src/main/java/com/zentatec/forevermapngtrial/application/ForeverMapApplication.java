/*
 * Holds app-wide state that screens share for as long as the Android process lives: DAOs built on
 * one opened database, preferences, routing and navigation places, search and download lists, and
 * flags that one activity sets for another to read. onCreate runs initApplication, so the DAO and
 * preference getters return null until the application has been created. Favorites, recents and
 * search results live in three id-keyed maps. Each insert also records the place id in
 * customPoisForPosition, which keeps a sorted id list for each coordinate. Id ranges tell the
 * kinds apart: favorites count up from 7 and recents from 100000000, and the lookups treat
 * 50000000 up to but not including 100000000 as search results.
 */
package com.zentatec.forevermapngtrial.application;

import android.app.Application;
import android.graphics.Typeface;

import com.zentatec.forevermapngtrial.database.DAO;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.database.PlaceTypesDAO;
import com.zentatec.forevermapngtrial.database.RecentFavoriteDAO;
import com.zentatec.forevermapngtrial.database.SoundFilesGroupDAO;
import com.zentatec.forevermapngtrial.model.Continent;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.model.SpeedCam;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.StorageHandler;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKPOIData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Central place for getting different type of managers
 */
public class ForeverMapApplication extends Application {


    /**
     * Distinct byte codes for the route by which a screen hands control to the map, navigation or
     * free drive. The values do not follow declaration order, since 26 is declared last, so
     * compare them by constant rather than by position in this list.
     */
    public static final byte CONNECT_RECENT_FAVORITES_TO_MAP = 1;
    public static final byte CONNECT_SEARCH_TO_MAP = 2;
    public static final byte CONNECT_OFFLINE_SEARCH_TO_MAP = 3;
    public static final byte CONNECT_OFFLINE_SEARCH_MAP_BUTTON_TO_MAP = 4;
    public static final byte CONNECT_CONTACTS_TO_MAP = 5;
    public static final byte CONNECT_COORDINATES_TO_MAP = 6;
    public static final byte CONNECT_SEARCH_MAP_BUTTON_TO_MAP = 7;
    public static final byte CONNECT_ROUTE_TO_MAP = 8;
    public static final byte CONNECT_RECENT_FAVORITES_TO_NAVIGATION = 9;
    public static final byte CONNECT_POI_DETAILS_TO_NAVIGATION = 10;
    public static final byte CONNECT_GENERAL_LIST_ACTIVITY_TO_NAVIGATION = 11;
    public static final byte CONNECT_SWITCH_MAP_STYLE_TO_MAP = 12;
    public static final byte CONNECT_MENU_TO_FREE_DRIVE = 13;
    public static final byte CONNECT_LOCAL_SEARCH_TO_MAP = 14;
    public static final byte CONNECT_CATEGORY_SEARCH_TO_MAP = 15;
    public static final byte CONNECT_SHARE_TO_MAP = 16;
    public static final byte CONNECT_HOME_ADDRESS_TO_MAP = 17;
    public static final byte CONNECT_WORK_ADDRESS_TO_MAP = 18;
    public static final byte CONNECT_MAP_INTERNET_MODE_TO_MAP = 19;
    public static final byte CONNECT_MAP_ROTATE_MODE_TO_MAP = 20;
    public static final byte CONNECT_SHOW_STREET_NAMES_TO_MAP = 21;
    public static final byte CONNECT_MAP_LANGUAGE_SETTING_TO_MAP = 22;
    public static final byte CONNECT_MAP_CACHE_SETTING_TO_MAP = 23;
    public static final byte CONNECT_TRIP_ADVISOR_CENTER_SELECT_TO_MAP = 25;
    public static final byte CONNECT_FOURSQUARE_CENTER_SELECT_TO_MAP = 27;
    public static final byte CONNECT_TRIP_ADVISOR_SEARCH_TO_MAP = 28;
    public static final byte CONNECT_FOURSQUARE_SEARCH_TO_MAP=29;
    public static final byte CONNECT_POI_DETAILS_TO_MAP = 30;
    public static final byte CONNECT_SETTINGS_TO_NAVIGATION = 31;
    public static final byte CONNECT_UPGRADES_SCREEN_TO_NAVIGATION = 26;

    //These can be used in order to recognize the activity that calls a new one (e.g. for conditional behavior on the called one)
    public static byte connectActivitiesToMapAction;
    /**
     * Static, so it outlives every activity instance; it is not created in this class and stays
     * null until other code assigns a list.
     */
    public static List<Byte> connectActivitiesToMapActions;
    public boolean notifyDrawRouteParam = false;
    public boolean mapRecreatedBecauseOfOption = false;
    public List<Place> connectActivitiesToMap;
    /**
     * Reset to 0 by initApplication; nothing in this class increments it.
     */
    public int numberOfMapActivityCreations;
    public byte currentResultType;
    /**
     * Codes stored through setResultsSource to record which kind of search produced the current
     * results; getResultsSource returns them widened to int.
     */
    public static final byte SOURCE_LOCAL_SEARCH = 0;
    public static final byte SOURCE_ADDRESS_SEARCH = 1;
    public static final byte SOURCE_CATEGORY_SEARCH = 2;
    public static final byte SOURCE_ONBOARD_ADDRESS_SEARCH = 3;
    public static final byte SOURCE_TRIPADVISOR_SEARCH = 4;
    public static final byte SOURCE_FOURSQUARE_SEARCH =5;
    public static boolean isCrashlyticsInitialized = false;
    public static boolean isDestroyActivitySettingOn = false;
    /**
     * Boxed Boolean so that null can mean nothing was recorded yet, which is distinct from true
     * and false.
     */
    public Boolean wasDayStyleWhenReceivedAlarmBroadcast = null;
    public Boolean wasDayTimeWhenPausedTheMapScreen = null;

    public boolean connectSearchMapButtonToMapDrawTempPlaceFlag;

    private List<Continent> continents;
    private ApplicationPreferences applicationPreferences;
    private RecentFavoriteDAO recentFavoriteDAO;
    private MapDAO mapDAO;
    private SoundFilesGroupDAO soundFilesGroupDao;
    private String attributions;
    private Place startRoutingPlace;
    private Place destinationRoutingPlace;
    private Place destinationNavigationPlace;
    private SKMapSurfaceView mapView;

    private byte startRoutingType;
    private byte endRoutingType;
    /**
     * Favorites keyed by the id that putInFavorites assigns; getFavorites returns this same live
     * map, and changes made through it do not update customPoisForPosition.
     */
    private final Map<Integer, RecentFavoriteItem> favoritesMap = new HashMap<Integer, RecentFavoriteItem>();
    /**
     * Recents keyed by the id that putInRecents assigns; like favoritesMap it is handed out live
     * by getRecents.
     */
    private final Map<Integer, RecentFavoriteItem> recentsMap = new HashMap<Integer, RecentFavoriteItem>();
    /**
     * List containing the search results after a local search.
     */
    private final TreeMap<Integer /*POI id*/, Place /*POI*/> searchResultsMap = new TreeMap<Integer, Place>();
    /**
     * keeps track of what is drawn currently in the SDK, as sorted lists of poi ids per each position
     */
    private final Map<SKPosition, List<Integer>> customPoisForPosition = new HashMap<SKPosition, List<Integer>>();
    /**
     * Replaced as a whole by setPOITypesMap rather than filled in place, so holders of the old map
     * keep the old contents.
     */
    private Map<Integer /*POI category id*/, SKPOIData /*category data*/> poiTypesMap = new HashMap<Integer, SKPOIData>();
    private int lastStateSaved;
    private PlaceTypesDAO poiTypesDAO;
    /**
     * Place received from a zentatec URL
     */
    private Place zentatecUrlPlace;
    private boolean receivedPlaceFromUrl;
    private boolean isInOnboardAddressBrowserMode;
    private boolean receivedLocalSearchGeocoderResults;
    private List<DownloadResource> fullFilterList;
    private List<DownloadResource> countriesList;
    private List<DownloadResource> citiesList;

    private boolean localSearchPerforming;
    private boolean firstTimeNavigation = true;
    private boolean comingFromNavigation = false;
    private boolean firstTimeFreeDrive = true;
    private byte currentMapMode;
    private Typeface typeFace;
    private Typeface typeFaceBold;
    /**
     * This field will contain all search results by category.
     */
    private Map<Integer, HashMap<Integer, List<Place>>> categorySearchResults = new HashMap<Integer, HashMap<Integer, List<Place>>>();
    private String selectedLanguage;

    private byte downloadEntryPoint;

    private int lastSelectedMenuItemId;

    /**
     * Created as a LinkedHashMap in initApplication, so getStorageID scans storages in the order
     * they were added; it is null before onCreate has run.
     */
    private Map<Integer /*the storage index*/, Byte /*type*/> existingNGStorages;
    private String mobileSpeedCamsPrice;
    private byte resultsSource;
    private List<SpeedCam> mobileSpeedCamsList;
    private List<SpeedCam> fixedSpeedCamsList;
    private boolean phoneCallInNavigation;
    private String onboardAddressSearchState;
    private String onboardAddressSearchCity;
    private String onboardAddressSearchStreet;
    private String onboardAddressSearchNumber;
    private String onboardAddressSearchParentCode;
    private boolean selectHomeAddressFromAnotherWorkflow;
    private boolean selectWorkAddressFromAnotherWorkflow;
    private SKMaps frameworkMapObject;
    private boolean isStartingPoint;

    /**
     * Public and only ever set back to 0 by resetHangingCounter; any counting happens in other
     * classes.
     */
    public int hangingCounter;

    private Place onboardAddSearchTopElement;
    private Place onboardAddSearchPreviousTopElement;
    private Place onboardAddSearchTopStreetElement;


    /**
     * Application.onCreate runs before any activity of the process is created, so the DAOs and
     * preferences are ready by the time screens ask for them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initApplication();
    }

    /**
     * Keeps an existing ApplicationPreferences by rebinding its context instead of replacing it.
     * It then opens the shared database once, wraps it in four DAOs, reads the stored language,
     * and resets the storage registry and the creation counter.
     */
    private void initApplication() {

        if (applicationPreferences == null) {
            applicationPreferences = new ApplicationPreferences(this);
        } else {
            applicationPreferences.setContext(this);
        }
        // define the variables from shared prefs
        this.isDestroyActivitySettingOn = ForeverMapUtils.isDestroyActivitySettingOn(getApplicationContext());
        // The database is opened before the wrappers are built, so all four DAOs work on the one
        // DAO instance returned by getInstance.
        DAO dao = DAO.getInstance(this);
        dao.openDatabase();

        recentFavoriteDAO = new RecentFavoriteDAO(dao);
        mapDAO = new MapDAO(dao);
        soundFilesGroupDao = new SoundFilesGroupDAO(dao);
        poiTypesDAO = new PlaceTypesDAO(dao);

        // Read once at start-up; setSelectedLanguage only changes this in-memory copy and does not
        // write it back to preferences.
        selectedLanguage = applicationPreferences.getStringPreference("selectedLanguage");

        existingNGStorages = new LinkedHashMap<Integer, Byte>();
        numberOfMapActivityCreations = 0;

    }

    public ApplicationPreferences getApplicationPreferences() {
        return applicationPreferences;
    }

    public RecentFavoriteDAO getRecentFavoriteDAO() {
        return recentFavoriteDAO;
    }

    public MapDAO getMapDAO() {
        return mapDAO;
    }

    public SoundFilesGroupDAO getSoundFilesGroupDAO () {
        return soundFilesGroupDao;
    }

    public Place getStartRoutingPlace() {
        return startRoutingPlace;
    }

    public void setStartRoutingPlace(Place startRoutingPlace) {
        this.startRoutingPlace = startRoutingPlace;
    }

    public Place getDestinationRoutingPlace() {
        return destinationRoutingPlace;
    }

    public void setDestinationRoutingPlace(Place destinationRoutingPlace) {
        this.destinationRoutingPlace = destinationRoutingPlace;
    }

    public Place getDestinationNavigationPlace() {
        return destinationNavigationPlace;
    }

    public void setDestinationNavigationPlace(Place destinationNavigationPlace) {
        this.destinationNavigationPlace = destinationNavigationPlace;
    }

    public SKMapSurfaceView getMapView() {
        return mapView;
    }

    public void setMapView(SKMapSurfaceView mapView) {
        this.mapView = mapView;
    }

    public byte getStartRoutingType() {
        return startRoutingType;
    }

    public void setStartRoutingType(byte startRoutingType) {
        this.startRoutingType = startRoutingType;
    }

    public byte getEndRoutingType() {
        return endRoutingType;
    }

    public void setEndRoutingType(byte endRouteingType) {
        this.endRoutingType = endRouteingType;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<Integer, RecentFavoriteItem> getFavorites() {
        return favoritesMap;
    }

    /**
     * Gets all the places in the search results collection
     */
    public Map<Integer, Place> getSearchResults() {
        return searchResultsMap;
    }

    /**
     * Gets all the places in the recents collection
     */
    public Map<Integer, RecentFavoriteItem> getRecents() {
        return recentsMap;
    }

    public int getLastStateSaved() {
        return lastStateSaved;
    }

    public void setLastStateSaved(int lastStateSaved) {
        this.lastStateSaved = lastStateSaved;
    }

    public PlaceTypesDAO getPlaceTypesDAO() {
        return poiTypesDAO;
    }

    public Map<Integer, SKPOIData> getPOITypesMap() {
        return poiTypesMap;
    }

    public void setPOITypesMap(Map<Integer, SKPOIData> poiTypesMap) {
        this.poiTypesMap = poiTypesMap;
    }

    /**
     * Add new element in favorites set. As Favorite, a place will have the a key in the ID range it is assigned.
     *
     * @return the id assigned to the new favorite
     */
    public int putInFavorites(RecentFavoriteItem favorite) {
        // Ids continue from the current highest key, so a removed favorite whose id was below the
        // maximum does not get its id reused. An empty map gives 7, and keys {7, 9} give 10.
        int favoriteId = 7;
        if (!favoritesMap.isEmpty()) {
            favoriteId = Collections.max(favoritesMap.keySet()) + 1;
        }
        favoritesMap.put(favoriteId, favorite);

        // add custom poi to map
        favorite.getPlace().setPlaceId(favoriteId);
        // The place object itself is changed: its id becomes the map key and priority 1 marks it
        // as a favorite before it is added to the per-position cache.
        favorite.getPlace().setPriority(1);
        addCustomPoiToMap(favorite.getPlace());

        return favoriteId;
    }

    /**
     * Method that will put the new recent element into the recents map.
     *
     * @return the id assigned to the new recent
     */
    public int putInRecents(RecentFavoriteItem recent) {
        // Recents count from 100000000 upward so that isRecent can tell them apart by size. An
        // empty map gives 100000000, and keys {100000000, 100000003} give 100000004.
        int recentId = 100000000;
        if (!recentsMap.isEmpty()) {
            recentId = Collections.max(recentsMap.keySet()) + 1;
        }
        recentsMap.put(recentId, recent);

        // add custom poi to map
        recent.getPlace().setPlaceId(recentId);
        // Priority 2 marks the place as a recent; as with favorites, the caller's Place object is
        // changed in place.
        recent.getPlace().setPriority(2);
        addCustomPoiToMap(recent.getPlace());

        return recentId;
    }

    /**
     * The caller chooses the key. A key already present replaces the old entry in the TreeMap, but
     * addCustomPoiToMap still appends the id again to its position list. isFavorite, isRecent and
     * getSearchResultOnSamePosition only treat the id as a search result when it lies between
     * 50000000 and 99999999.
     */
    public void putInSearchResults(Place place, int key) {
        searchResultsMap.put(key, place);

        // add custom poi to map
        place.setPlaceId(key);
        // Priority 3 marks a search result; the id is set before caching because addCustomPoiToMap
        // reads getPlaceId.
        place.setPriority(3);
        addCustomPoiToMap(place);
    }

    public Place getPlace() {
        return zentatecUrlPlace;
    }

    public void setPlace(Place place) {
        this.zentatecUrlPlace = place;
    }

    public boolean getReceivedPlaceFromUrl() {
        return receivedPlaceFromUrl;
    }

    public void setReceivedPlaceFromUrl(boolean receivedPlace) {
        this.receivedPlaceFromUrl = receivedPlace;
    }


    public String getAttributions() {
        return attributions;
    }

    public void setAttributions(String attributions) {
        this.attributions = attributions;
    }

    /**
     * @return the receivedLocalSearchGeocoderResults
     */
    public boolean isReceivedLocalSearchGeocoderResults() {
        return receivedLocalSearchGeocoderResults;
    }

    /**
     * @param receivedLocalSearchGeocoderResults the receivedLocalSearchGeocoderResults to set
     */
    public void setReceivedLocalSearchGeocoderResults(boolean receivedLocalSearchGeocoderResults) {
        this.receivedLocalSearchGeocoderResults = receivedLocalSearchGeocoderResults;
    }

    public List<DownloadResource> getFullFilterList() {
        return fullFilterList;
    }

    public void setFullFilterList(List<DownloadResource> fullFilterList) {
        this.fullFilterList = fullFilterList;
    }

    public List<DownloadResource> getCountriesList() {
        return countriesList;
    }

    public void setCountriesList(List<DownloadResource> countriesList) {
        this.countriesList = countriesList;
    }

    public List<DownloadResource> getCitiesList() {
        return citiesList;
    }

    public void setCitiesList(List<DownloadResource> citiesList) {
        this.citiesList = citiesList;
    }

    public boolean isLocalSearchPerforming() {
        return localSearchPerforming;
    }

    public void setLocalSearchPerforming(boolean localSearchPerforming) {
        this.localSearchPerforming = localSearchPerforming;
    }

    public List<Continent> getContinents() {
        return continents;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach this field; passing null
     * clears it.
     */
    public void setContinents(List<Continent> continents) {
        if (continents == null) {
            this.continents = null;
        } else {
            this.continents = new ArrayList<Continent>(continents);
        }
    }



    public Place getOnboardAddSearchTopElement() {
        return onboardAddSearchTopElement;
    }

    public void setOnboardAddSearchTopElement(Place onboardAddSearchTopElement) {
        this.onboardAddSearchTopElement = onboardAddSearchTopElement;
    }

    public Place getOnboardAddSearchPreviousTopElement() {
        return onboardAddSearchPreviousTopElement;
    }

    public void setOnboardAddSearchPreviousTopElement(Place onboardAddSearchPreviousTopElement) {
        this.onboardAddSearchPreviousTopElement = onboardAddSearchPreviousTopElement;
    }

    public Place getOnboardAddSearchTopStreetElement() {
        return onboardAddSearchTopStreetElement;
    }

    public void setOnboardAddSearchTopStreetElement(Place onboardAddSearchTopStreetElement) {
        this.onboardAddSearchTopStreetElement = onboardAddSearchTopStreetElement;
    }

    public boolean isStartingPoint() {
        return isStartingPoint;
    }


    public void setIsStartingPoint(boolean isStartingPoint) {
        this.isStartingPoint = isStartingPoint;
    }


    /**
     * The stored byte is widened to int, so for example SOURCE_FOURSQUARE_SEARCH comes back as 5.
     */
    public int getResultsSource() {
        return resultsSource;
    }

    public void setResultsSource(byte result_source) {
        this.resultsSource = result_source;
    }

    /**
     * Return the custom poi ids drawn at this position.
     */
    public List<Integer> getCustomPoiIdsForPosition(double lat, double lon) {
        SKPosition position = new SKPosition(lat, lon);
        return this.customPoisForPosition.get(position);

    }

    /**
     * Checks favorites first, then recents, then search results, and returns null when no map
     * holds the id.
     */
    public Place getPlaceForId(int placeId) {
        if (favoritesMap.get(placeId) != null) {
            return favoritesMap.get(placeId).getPlace();
        }
        if (recentsMap.get(placeId) != null) {
            return recentsMap.get(placeId).getPlace();
        }
        return searchResultsMap.get(placeId);
    }

    /**
     * Records the id of the given place in the list of custom pois drawn at its position.
     */
    public void addCustomPoiToMap(Place poi) {
        // The list for a position is created the first time an id lands there, and it is sorted
        // after every add. isFavorite reads its first element and isRecent its last, so both rely
        // on the ascending order. For example, [7, 100000000] plus 50000001 gives [7, 50000001,
        // 100000000]. Adding the same id twice stores it twice.
        SKPosition position = new SKPosition(poi.getLatitude(), poi.getLongitude());
        if (customPoisForPosition.get(position) == null) {
            customPoisForPosition.put(position, new ArrayList<Integer>());
        }
        // insert the new id in a sorted manner
        customPoisForPosition.get(position).add(poi.getPlaceId());
        Collections.sort(customPoisForPosition.get(position));

    }

    /**
     * The lowest id at the position wins, and by their ranges favorites come before search results
     * and search results before recents. For [7, 50000001, 100000000] it returns favorite 7. It
     * returns null when nothing is recorded at the position.
     */
    public Place getStrongestCustomPoiDrawnAt(double latitude, double longitude) {
        SKPosition position = new SKPosition(latitude, longitude);
        if (customPoisForPosition.get(position) == null) {
            return null;
        }
        // Safe from an empty list as long as the removal methods are the only code that empties
        // lists, because they drop a position once its list becomes empty.
        int minimumId = Collections.min(customPoisForPosition.get(position));
        if (favoritesMap.get(minimumId) != null) {
            return favoritesMap.get(minimumId).getPlace();
        }
        if (recentsMap.get(minimumId) != null) {
            return recentsMap.get(minimumId).getPlace();
        }
        return searchResultsMap.get(minimumId);

    }

    /**
     * The place is removed from the corresponding map via it's id and from the customPoisForPosition cache map
     */
    public void removePlaceWithId(int placeId) {

        // Only the first map that holds the id is changed, checked in the order favorites,
        // recents, search results. An id found in none of them leaves everything unchanged.
        Place poi = null;
        if (favoritesMap.get(placeId) != null) {
            poi = favoritesMap.get(placeId).getPlace();
            this.favoritesMap.remove(placeId);
        } else if (recentsMap.get(placeId) != null) {
            poi = recentsMap.get(placeId).getPlace();
            this.recentsMap.remove(placeId);
        } else if (searchResultsMap.get(placeId) != null) {
            poi = searchResultsMap.get(placeId);
            this.searchResultsMap.remove(placeId);
        }

        if (poi != null) {
            // delete the element with placeId from the customPoisForPosition cache array
            SKPosition position = new SKPosition(poi.getLatitude(), poi.getLongitude());
            if (customPoisForPosition.get(position) != null) {
                List<Integer> remainingIdsArray = this.customPoisForPosition.get(position);
                // The cast to Integer makes List.remove take the value rather than an index, and
                // it removes only the first occurrence if the id was added twice.
                remainingIdsArray.remove((Integer) placeId);
                // Empty lists are dropped so that a present entry always has at least one id for
                // Collections.min in getStrongestCustomPoiDrawnAt.
                if (remainingIdsArray.isEmpty()) {
                    this.customPoisForPosition.remove(position);
                }
            }

        }

    }

    /**
     * Remove all results from search from the custom pois cache.
     */
    public void clearSearchResultsFromCustomPois() {
        // Only the per-position cache is updated; the places stay in searchResultsMap and are
        // still returned by getPlaceForId and getSearchResults.
        for (Place poi : searchResultsMap.values()) {
            SKPosition searchResultPosition = new SKPosition(poi.getLatitude(), poi.getLongitude());
            if (customPoisForPosition.get(searchResultPosition) != null) {
                List<Integer> searchResult = customPoisForPosition.get(searchResultPosition);
                searchResult.remove((Integer) poi.getPlaceId());
                if (searchResult.isEmpty()) {
                    this.customPoisForPosition.remove(searchResultPosition);
                }
            }
        }
    }

    /**
     * Same as clearSearchResultsFromCustomPois but for recents: ids leave the cache while the
     * entries stay in recentsMap.
     */
    public void clearRecentsFromCustomPois() {
        for (RecentFavoriteItem recentItem : recentsMap.values()) {
            Place recentPlace = recentItem.getPlace();
            SKPosition recentPosition = new SKPosition(recentPlace.getLatitude(), recentPlace.getLongitude());
            if (customPoisForPosition.get(recentPosition) != null) {
                List<Integer> place = customPoisForPosition.get(recentPosition);
                place.remove((Integer) recentPlace.getPlaceId());
                if (place.isEmpty()) {
                    this.customPoisForPosition.remove(recentPosition);
                }
            }
        }
    }

    /**
     * Reads the largest id at the position, since the list is ascending. [7, 100000000] returns
     * true even though a favorite shares the spot, and an empty or missing list returns false.
     */
    public boolean isRecent(Place poi) {

        List<Integer> poiIdArray = customPoisForPosition.get(new SKPosition(poi.getLatitude(), poi.getLongitude()));
        if (poiIdArray == null || poiIdArray.size() <= 0) {
            return false;
        }
        int maxPoiId = poiIdArray.get(poiIdArray.size() - 1);

        if (maxPoiId >= 100000000) {
            return true;
        }
        return false;
    }

    /**
     * Reads the smallest id at the position despite the variable name. [7, 100000000] returns
     * true, so isFavorite and isRecent can both be true for the same coordinates. For [50000001]
     * the result is false.
     */
    public boolean isFavorite(Place poi) {

        List<Integer> poiIdArray = customPoisForPosition.get(new SKPosition(poi.getLatitude(), poi.getLongitude()));
        if (poiIdArray == null || poiIdArray.size() <= 0) {
            return false;
        }
        int maxPoiId = poiIdArray.get(0);
        if (maxPoiId >= 7 && maxPoiId < 50000000) {
            return true;
        }
        return false;
    }

    /**
     * Returns the place itself when its id is a search-result key. Otherwise it scans the
     * ascending id list at the same coordinates and returns the first id in the search range, for
     * example 50000001 from [7, 50000001, 100000000], or null when none is found.
     */
    public Place getSearchResultOnSamePosition(Place poi) {
        // the given place is itself a search result
        if (searchResultsMap.keySet().contains(poi.getPlaceId())) {
            return poi;
        }
        List<Integer> listCustomPoiIds = this.customPoisForPosition.get(new SKPosition(poi.getLatitude(), poi.getLongitude()));
        if (listCustomPoiIds != null) {
            for (int customPoiId : listCustomPoiIds) {
                if (customPoiId >= 50000000 && customPoiId < 100000000) {
                        return searchResultsMap.get(customPoiId);

                }
            }
        }
        return null;
    }

    public Typeface getTypeFace() {
        return typeFace;
    }

    public void setTypeFace(Typeface typeFace) {
        this.typeFace = typeFace;
    }

    public Typeface getTypeFaceBold() {
        return typeFaceBold;
    }

    public void setTypeFaceBold(Typeface typeFaceBold) {
        this.typeFaceBold = typeFaceBold;
    }

    public void setIsInOnboardAddressBrowserMode(boolean isInOnboardAddressBrowserMode) {
        this.isInOnboardAddressBrowserMode = isInOnboardAddressBrowserMode;
    }

    public boolean isInOnboardAddressBrowserMode() {
        return isInOnboardAddressBrowserMode;
    }



    public byte getMapMode() {
        return currentMapMode;
    }

    public void setMapMode(byte mapMode) {
        this.currentMapMode = mapMode;
    }

    public Map<Integer, HashMap<Integer, List<Place>>> getCategorySearchResults() {
        return categorySearchResults;
    }

    public void setCategorySearchResults(Map<Integer, HashMap<Integer, List<Place>>> categorySearchResults) {
        this.categorySearchResults = categorySearchResults;
    }

    public String getSelectedLanguage() {
        return selectedLanguage;
    }

    public void setSelectedLanguage(String selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
    }

    public byte getDownloadEntryPoint() {
        return downloadEntryPoint;
    }

    public void setDownloadEntryPoint(byte downloadEntryPoint) {
        this.downloadEntryPoint = downloadEntryPoint;
    }

    /**
     * Once cleared, the first-time flags stay false for the rest of the process, because nothing
     * in this class sets them back to true.
     */
    public void setNavgationFirstTimePassed() {
        firstTimeNavigation = false;
    }

    public boolean isNavigationFirstTime() {
        return firstTimeNavigation;
    }

    public void setFreeDriveFirstTimePassed() {
        firstTimeFreeDrive = false;
    }

    public boolean isFreeDriveFirstTime() {
        return firstTimeFreeDrive;
    }

    public boolean isComingFromNavigation() {
        return comingFromNavigation;
    }

    public void setComingFromNavigation(boolean comingFromNavigation) {
        this.comingFromNavigation = comingFromNavigation;
    }

    public int getLastSelectedMenuItemId() {
        return lastSelectedMenuItemId;
    }

    public void setLastSelectedMenuItemId(int lastSelectedMenuItemId) {
        this.lastSelectedMenuItemId = lastSelectedMenuItemId;
    }

    public int getExistingStoragesSize() {
        return existingNGStorages.size();
    }

    /**
     * Registering an ID that is already present replaces its type without moving its place in the
     * insertion order.
     */
    public void addNGStorage(int ID, byte type) {
        this.existingNGStorages.put(ID, type);
    }

    public void removeNGStorage(int ID) {
        this.existingNGStorages.remove(ID);
    }

    /**
     * True when any registered storage has the type currently held in
     * StorageHandler.selectedStorageType.
     */
    public boolean containsCurrentNGStorage() {
        if(this.existingNGStorages.containsValue(StorageHandler.selectedStorageType)){
            return true;
        }
        return false;
    }

    /**
     * Returns the key of the first storage with the given type, in insertion order, or -1 when
     * none matches; each stored Byte is unboxed before it is compared.
     */
    public int getStorageID(byte type) {
        for (Map.Entry<Integer, Byte> currentEntry : existingNGStorages.entrySet()) {
            if (currentEntry.getValue() == type) {
                return currentEntry.getKey();
            }
        }
        return -1;
    }

    public String getMobileSpeedCamsPrice() {
        return mobileSpeedCamsPrice;
    }

    public void setMobileSpeedCamsPrice(String mobileSpeedCamsPrice) {
        this.mobileSpeedCamsPrice = mobileSpeedCamsPrice;
    }

    public List<SpeedCam> getMobileSpeedCamsList() {
        return mobileSpeedCamsList;
    }

    public void setMobileSpeedCamsList(List<SpeedCam> mobileSpeedCamsList) {
        this.mobileSpeedCamsList = mobileSpeedCamsList;
    }

    public List<SpeedCam> getFixedSpeedCamsList() {
        return fixedSpeedCamsList;
    }

    public void setFixedSpeedCamsList(List<SpeedCam> fixedSpeedCamsList) {
        this.fixedSpeedCamsList = fixedSpeedCamsList;
    }

    public void setPhoneCallInNavigation(boolean phoneCallInNavigation) {
        this.phoneCallInNavigation = phoneCallInNavigation;
    }

    public boolean isInPhoneCallWhileNavigating() {
        return phoneCallInNavigation;
    }

    public String getOnboardAddressSearchState() {
        return onboardAddressSearchState;
    }

    public void setOnboardAddressSearchState(String onboardAddressSearchState) {
        this.onboardAddressSearchState = onboardAddressSearchState;
    }

    public String getOnboardAddressSearchCity() {
        return onboardAddressSearchCity;
    }

    public void setOnboardAddressSearchCity(String onboardAddressSearchCity) {
        this.onboardAddressSearchCity = onboardAddressSearchCity;
    }


    public String getOnboardAddressSearchStreet() {
        return onboardAddressSearchStreet;
    }

    public void setOnboardAddressSearchStreet(String onboardAddressSearchStreet) {
        this.onboardAddressSearchStreet = onboardAddressSearchStreet;
    }

    public String getOnboardAddressSearchNumber() {
        return onboardAddressSearchNumber;
    }

    public void setOnboardAddressSearchNumber(String onboardAddressSearchNumber) {
        this.onboardAddressSearchNumber = onboardAddressSearchNumber;
    }

    public String getOnboardAddressSearchParentCode() {
        return onboardAddressSearchParentCode;
    }

    public void setOnboardAddressSearchParentCode(String onboardAddressSearchParentCode) {
        this.onboardAddressSearchParentCode = onboardAddressSearchParentCode;
    }

    public boolean isSelectHomeAddressFromAnotherWorkflow() {
        return selectHomeAddressFromAnotherWorkflow;
    }

    public void setSelectHomeAddressFromAnotherWorkflow(boolean selectHomeAddressFromAnotherWorflow) {
        this.selectHomeAddressFromAnotherWorkflow = selectHomeAddressFromAnotherWorflow;
    }

    public boolean isSelectWorkAddressFromAnotherWorkflow() {
        return selectWorkAddressFromAnotherWorkflow;
    }

    public void setSelectWorkAddressFromAnotherWorkflow(boolean selectWorkAddressFromAnotherWorflow) {
        this.selectWorkAddressFromAnotherWorkflow = selectWorkAddressFromAnotherWorflow;
    }

    /**
     * Sets the public hangingCounter back to zero.
     */
    public void resetHangingCounter(){
        hangingCounter = 0;
    }



    public SKMaps getFrameworkMapObject() {
        return frameworkMapObject;
    }

    public void setFrameworkMapObject(SKMaps frameworkMapObject) {
        this.frameworkMapObject = frameworkMapObject;
    }
}
