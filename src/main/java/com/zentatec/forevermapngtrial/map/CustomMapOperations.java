package com.zentatec.forevermapngtrial.map;

import android.content.Context;
import android.content.res.Configuration;

import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.model.RecentFavoriteItem;
import com.zentatec.forevermapngtrial.model.SpeedCam;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.GeneralListActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.map.SKMapCustomPOI;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKPOIData;
import com.zentatec.ngx.poitracker.SKTrackablePOI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Class used for operations with Custom POI's
 */
@SuppressWarnings("unused")
public class CustomMapOperations {

    private static final byte NAVIGATION_DESTINATION_FLAG_TYPE = 47;

    public static final int GENERIC_TYPE = 1210;

    public static byte GREY_PIN_TYPE = 32;
    public static byte BLUE_PIN_TYPE = 33;
    public static byte SEARCH_RESULT_ICON_TYPE = 31;
    public static byte RECENT_ICON_TYPE = 30;
    public static byte FAVORITES_ICON_TYPE = 29;
    public static byte START_PIN_TYPE = 38;
    public static byte DESTINATION_PIN_TYPE = 39;

    public static byte ZOOM_LEVEL_INDEPENDENT_MARKERS = 5;

    public static String WHITE_COLOR = "FFFFFFFF";
    public static String BLUE_COLOR = "33b5e5";

    public static byte GREEN_PIN_ICON_ID = 0;
    public static byte RED_PIN_ICON_ID = 1;
    public static byte BLUE_PIN_ICON_ID = 2;
    public static byte GREY_PIN_ICON_ID = 3;
    public static byte GPS_BLUE_POINT_ICON_ID = 4;

    public static byte FAVORITE_CLUSTER_TEXTURE_ID = 40;
    public static byte RECENT_CLUSTER_TEXTURE_ID = 41;
    public static byte SEARCH_RESULTS_CLUSTER_TEXTURE_ID = 43;

    public static final int SEARCH_RESULT_PRIORITY = 3;
    public static final int RECENT_PRIORITY = 2;
    public static final int FAVORITE_PRIORITY = 1;

    private static final String TAG = "CustomMapOperations";

    private static CustomMapOperations instance;

    private SKMapSurfaceView mapView;

    private Place temporaryPlace;

    //defines the map styles

    public static final byte DAY_STYLE = 0;
    public static final byte NIGHT_STYLE = 1;
    public static final byte OUTDOOR_STYLE = 2;
    public static final byte SIMPLE_STYLE = 3;


    /**
     * the listener for the map surface
     */
    private SKMapSurfaceListener mapSurfaceListener;

    /**
     * the application context
     */
    private ForeverMapApplication mapApp;

    public static final byte SPEEDCAM_STYLE_DAY = 8;
    public static final byte SPEEDCAM_STYLE_NIGHT = 9;

    /**
     * Static, so it guards every instance. It is set while speed cams are being drawn or cleared.
     */
    private static boolean clearSpeedCamsFromMapInProgress = false;

    /**
     * create custom poi
     *
     * @param point_id         - point unique id
     * @param mercator_x       - mercator x
     * @param mercator_y       - mercator y
     * @param texture_id       - default point icon id
     * @param maptextureid     - default poi icon id
     * @param cluster_texture  - cluster icon id
     * @param color            - marker color inside a cluster
     * @param layer
     * @param priority         - custom pois priority
     * @param zoom_level       - zoom level at which poi becomes interactive
     * @param xpixels          - position relative to the bottom left corner, in pixels
     * @param ypixels          - position relative to the bottom left corner, in pixels
     * @return - the custom poi object
     */
    public static SKMapCustomPOI createCustomPOI(final int point_id, final double mercator_x, final double mercator_y, final int texture_id, final int maptextureid, final int cluster_texture, final String color, final int layer,
                                                 final int priority, final int zoom_level, final int xpixels, final int ypixels) {
        final SKMapCustomPOI customPOI = new SKMapCustomPOI();
        customPOI.setUniqueID(point_id);
        customPOI.setMercatorX(mercator_x);
        customPOI.setMercatorY(mercator_y);
        customPOI.setTextureID(texture_id);
        customPOI.setMapTextureID(maptextureid);
        customPOI.setClusterTextureID(cluster_texture);
        customPOI.setColor(color);
        customPOI.setLayer(layer);
        customPOI.setPriority(priority);
        customPOI.setZoomLevel(zoom_level);
        customPOI.setxPixels(xpixels);
        customPOI.setyPixels(ypixels);
        return customPOI;
    }

    /**
     * adds custom poi for favorite
     *
     * @param favoritePlace - favorite place
     * @return - the custom poi object for favorite
     */
    public static SKMapCustomPOI getFavoriteCustomPOI(final Place favoritePlace) {

        final SKMapCustomPOI customPoi = new SKMapCustomPOI();
        customPoi.setLatitude(favoritePlace.getLatitude());
        customPoi.setLongitude(favoritePlace.getLongitude());
        customPoi.setUniqueID(favoritePlace.getPlaceId());
        customPoi.setColor(WHITE_COLOR);
        customPoi.setxPixels(16);
        customPoi.setyPixels(16);
        customPoi.setTextureID(CustomMapOperations.FAVORITES_ICON_TYPE);
        customPoi.setClusterTextureID(CustomMapOperations.FAVORITE_CLUSTER_TEXTURE_ID);
        customPoi.setMercatorX(favoritePlace.getMercatorX());
        customPoi.setMercatorY(favoritePlace.getMercatorY());
        // Favorites never show a category texture on the map. This method is static and needs no
        // mapApp.
        customPoi.setMapTextureID(0);
        customPoi.setZoomLevel(ZOOM_LEVEL_INDEPENDENT_MARKERS);
        customPoi.setPriority(FAVORITE_PRIORITY);
        customPoi.setLayer(1);

        return customPoi;
    }
	
	/**
	 * method gets the single instance of CustomMapOperations object
	 * @return - the instance of CustomMapOperations
	 */
	public static CustomMapOperations getInstance() {
		// Created on first call. mapView and mapApp stay null until setMapView runs, so the
		// drawing methods need that call first.
		if(instance==null){
			instance = new CustomMapOperations();
	    }
	    return instance;
	}

    /**
     * method for getting the folder containing the definition files for particular style
     *
     * @param fileStoragePath - file storage path
     * @param mapStyle        - style to be used by the map
     * @return - string representing the path to the style folder
     */
    public static String getMapStyleFilesFolderPath(final String fileStoragePath, final byte mapStyle) {
        String path = null;

        // The folder name is appended directly to fileStoragePath with no separator, so the path
        // should end with one. Example: "maps/" with DAY_STYLE gives "maps/.DayStyle/". Style
        // bytes 4 to 7 and any other unlisted value give null.
        switch (mapStyle) {
            case DAY_STYLE:
                path = new StringBuilder(fileStoragePath).append(".DayStyle").append("/")
                        .toString();
                break;
            case NIGHT_STYLE:
                path = new StringBuilder(fileStoragePath).append(".NightStyle").append("/")
                        .toString();
                break;
            case OUTDOOR_STYLE:
                path = new StringBuilder(fileStoragePath).append(".OutdoorStyle").append("/")
                        .toString();
                break;
            case SIMPLE_STYLE:
                path = new StringBuilder(fileStoragePath).append(".GrayscaleStyle").append("/")
                        .toString();
                break;
            case SPEEDCAM_STYLE_DAY:
                path = new StringBuilder(fileStoragePath).append(".SpeedCamStyle").append("/")
                        .toString();
                break;
            case SPEEDCAM_STYLE_NIGHT:
                path = new StringBuilder(fileStoragePath).append(".NightSpeedCamStyle").append("/")
                        .toString();
                break;
            default:
                break;
        }
        return path;
    }
	
	/**
	 * method for getting the style file name, depending on the map style
	 * @param mapStyle - the map style
	 * @return - the name for the style file (null if does not exists)
	 */
	public static String getStyleFileName(final byte mapStyle) {
		String fileName = null;
        Logging.writeLog(TAG, " getStyleFileName "+mapStyle, Logging.LOG_DEBUG);

		// Unlisted styles, including 4 to 7, give null.
		switch (mapStyle) {
        case DAY_STYLE:
            fileName = "daystyle.json";
            break;
        case NIGHT_STYLE:
            fileName = "nightstyle.json";
            break;
        case OUTDOOR_STYLE:
            fileName = "outdoorstyle.json";
            break;
        case SIMPLE_STYLE:
            fileName = "grayscalestyle.json";
            break;
        case SPEEDCAM_STYLE_DAY:
            fileName = "speedcamstyle.json";
			break;
		case SPEEDCAM_STYLE_NIGHT:
			fileName = "nightspeedcamstyle.json";
			break;
		default:

		    break;
		}

		return fileName;
	}
	
	/**
	 * adds custom poi for recent place
	 * @param recentPlace - recent place
	 * @return - the custom poi object for recents
	 */
	public SKMapCustomPOI getRecentCustomPOI(final Place recentPlace) {

		final SKMapCustomPOI customPoi = new SKMapCustomPOI();
		customPoi.setLatitude(recentPlace.getLatitude());
		customPoi.setLongitude(recentPlace.getLongitude());
		customPoi.setUniqueID(recentPlace.getPlaceId());
		customPoi.setColor(BLUE_COLOR);
		customPoi.setxPixels(16);
		customPoi.setyPixels(16);
		customPoi.setTextureID(CustomMapOperations.RECENT_ICON_TYPE);
        customPoi.setClusterTextureID(CustomMapOperations.RECENT_CLUSTER_TEXTURE_ID);

		customPoi.setMercatorX(recentPlace.getMercatorX());
		customPoi.setMercatorY(recentPlace.getMercatorY());
		// Needs setMapView to have run, since mapApp is only set there. Unknown categories use
		// GENERIC_TYPE.
		final SKPOIData placeType = (SKPOIData) mapApp.getPOITypesMap().get(recentPlace.getCategoryID());
		customPoi.setZoomLevel(ZOOM_LEVEL_INDEPENDENT_MARKERS);
		if(placeType!=null){
			customPoi.setMapTextureID(placeType.getTextureId());
		} else {
			customPoi.setMapTextureID(GENERIC_TYPE);
		}
		customPoi.setPriority(RECENT_PRIORITY);
		// Recents and search results go on layer 0, favorites on layer 1.
		customPoi.setLayer(0);
		
		return customPoi;
	}



    /**
     * adds custom poi for a search result
     *
     * @param searchedPlace - search place
     * @return - the custom poi object for search result
     */
    public SKMapCustomPOI getSearchResultCustomPOI(final Place searchedPlace) {

        final SKMapCustomPOI customPoi = new SKMapCustomPOI();
        customPoi.setLatitude(searchedPlace.getLatitude());
        customPoi.setLongitude(searchedPlace.getLongitude());
        customPoi.setUniqueID(searchedPlace.getPlaceId());
        customPoi.setColor(WHITE_COLOR);
        customPoi.setxPixels(16);
        customPoi.setyPixels(16);
        // TripAdvisor info is checked first for the icon textures, while the generic map texture
        // below checks Foursquare first. A place with both gets TripAdvisor icons and the
        // Foursquare map texture.
        if (searchedPlace.getTripAdvisorExtraInfo() != null) {
            customPoi.setClusterTextureID(86);
            customPoi.setTextureID(83);
        } else if ((searchedPlace.getFoursquareExtraInfo()) != null) {
            customPoi.setClusterTextureID(101);
            customPoi.setTextureID(100);
        } else {
            customPoi.setTextureID(CustomMapOperations.SEARCH_RESULT_ICON_TYPE);
            customPoi.setClusterTextureID(CustomMapOperations.SEARCH_RESULTS_CLUSTER_TEXTURE_ID);

        }
        customPoi.setMercatorX(searchedPlace.getMercatorX());
        customPoi.setMercatorY(searchedPlace.getMercatorY());
        final SKPOIData placeType = (SKPOIData) mapApp.getPOITypesMap().get(searchedPlace.getCategoryID());
        // A category missing from the POI types map falls back to GENERIC_TYPE. A category whose
        // own texture equals GENERIC_TYPE is then handled the same way.
        customPoi.setMapTextureID(placeType == null ? GENERIC_TYPE : placeType.getTextureId());
        if (customPoi.getMapTextureID() == GENERIC_TYPE) {
            if (searchedPlace.getFoursquareExtraInfo() != null) {
                customPoi.setMapTextureID(1003);
            } else if (searchedPlace.getTripAdvisorExtraInfo() != null) {
                customPoi.setMapTextureID(2053);
            }
        }
        customPoi.setZoomLevel(ZOOM_LEVEL_INDEPENDENT_MARKERS);
        // Search results get priority 3, against 2 for recents and 1 for favorites, and go on
        // layer 0.
        customPoi.setPriority(SEARCH_RESULT_PRIORITY);
        customPoi.setLayer(0);
        return customPoi;
    }
	
	/**
	 * temporary place getter
	 * @return - the temporary place
	 */
	public Place getTemporaryPlace() {
		return temporaryPlace;
	}
	
	/**
	 * temporary place setter
	 * @param temporaryPlace - the temporary place
	 */
	public void setTemporaryPlace(final Place temporaryPlace) {
		this.temporaryPlace = temporaryPlace;
	}
	
	/**
	 * sets the map view object
	 * @param mapView - the mapView
	 */
	public void setMapView(final SKMapSurfaceView mapView) {
		this.mapView = mapView;
		// mapView must be non-null. mapApp is taken from its context and backs every lookup of
		// places and POI types.
		mapApp = (ForeverMapApplication) mapView.getContext().getApplicationContext();
	}
	
	/**
	 * method used to delete a vector of custom pois
	 * @param poiIds - the ids of the pois to be deleted
	 */
	public void deleteCustomPOIs(final int[] poiIds){
		mapView.deleteCustomPois(poiIds);
		// In pre-navigation or drive mode no replacement is drawn, so hiding markers for
		// navigation does not bring others back at the same spot.
		if(!NavigationWorkflow.PRE_NAVIGATION_MODE && !NavigationWorkflow.DRIVE_MODE){
			for (final int poiId : poiIds) {
				drawBackStrongestPoiAtSamePosition(poiId);	
			}
		}
	}
	
	/**
	 * method used to delete a poi
	 * @param poiId - the id of the poi do be deleted
	 */
	public void deleteCustomPOI(final int poiId){
		mapView.deleteCustomPoi(poiId);
		if(!NavigationWorkflow.PRE_NAVIGATION_MODE && !NavigationWorkflow.DRIVE_MODE){
			drawBackStrongestPoiAtSamePosition(poiId);
		}
	}

	/**
	 * method used to draw the strongest poi that exists in application at the same position
	 * with a deleted one
	 * @param poiId - the id of the poi at same position
	 */
	private void drawBackStrongestPoiAtSamePosition(final int poiId){
		// Only favorite and search-result ids (7 up to 99,999,999) bring back another marker.
		// Deleting a recent or a pin id never does. mapApp must still resolve poiId to a place,
		// because that place's coordinates are read directly.
		if(poiId >= 7 && poiId < 100*1000*1000){
			
			/*get all pois ids at the same position with the specified one*/
			final Place deletedPlace = mapApp.getPlaceForId(poiId);
			final List<Integer> poisIdsAtSamePosition = mapApp.getCustomPoiIdsForPosition(deletedPlace.getLatitude(),deletedPlace.getLongitude());
			
			/*if there are pois at same position as the one just deleted*/
			if(poisIdsAtSamePosition != null && !poisIdsAtSamePosition.isEmpty()){		
				// The first id of the position list is treated as the one to show. If that is the
				// deleted id, the second id is drawn instead. Otherwise the first id is redrawn.
				if(poiId == poisIdsAtSamePosition.get(0)){
					if(poisIdsAtSamePosition.size()>1){
						drawPlaceWithId(poisIdsAtSamePosition.get(1));
					}
				}
				else{
					drawPlaceWithId(poisIdsAtSamePosition.get(0));
				}
			}
		}
	}
	
	/**
	 * method used to draw place to the map with a specified id
	 * @param placeId - the place id
	 */
	public void drawPlaceWithId(final int placeId){
		// Unknown ids and ids below 7 draw nothing. The id ranges from prepareCustomPOIs pick the
		// marker kind, and no strength check is made here.
		if(mapApp.getPlaceForId(placeId)!=null){
			final Place placeToDraw = mapApp.getPlaceForId(placeId);
			if(placeId >= 7 && placeId < 50000000){
				mapView.addCustomPOI(getFavoriteCustomPOI(placeToDraw));
			} 
			else if(placeId >= 50000000 && placeId < 100*1000*1000){
				mapView.addCustomPOI(getSearchResultCustomPOI(placeToDraw));
			} 
			else if(placeId >= 100*1000*1000){
				mapView.addCustomPOI(getRecentCustomPOI(placeToDraw));
			}
		}
	}
	
	/**
	 * method used to draw all the favorites on the screen
	 */
	public void drawAllFavorites() {
		
		/*create a list with all favorites as places*/
		final List<Place> favoritesAsList = new ArrayList<Place>();
		for(Map.Entry<Integer, RecentFavoriteItem> entry : mapApp.getFavorites().entrySet()){
			favoritesAsList.add(entry.getValue().getPlace());
		}
		mapView.addCustomPOIs(prepareCustomPOIs(favoritesAsList));
	}
	/**
	 * method used to draw all the recent results on the screen
	 */
	public void drawAllRecents() {
		/*create a list with all recent results as places*/
		final List<Place> recentsAsList = new ArrayList<Place>();
		for(Map.Entry<Integer, RecentFavoriteItem> entry : mapApp.getRecents().entrySet()){
			recentsAsList.add(entry.getValue().getPlace());
		}
		mapView.addCustomPOIs(prepareCustomPOIs(recentsAsList));
	}
	
	
	/**
	 * method used to draw all the results on the screen
	 */
	public void drawSearchResultsOnMap() {
		final Collection<Place> searchResults = mapApp.getSearchResults().values();
		mapView.addCustomPOIs(prepareCustomPOIs(searchResults));		
	}
	
	
	/**
	 * Builds the markers for a batch of places without adding them. The place id decides the
	 * marker kind and its strength: 7 up to 49,999,999 are favorites, 50,000,000 up to 99,999,999
	 * are search results, and 100,000,000 and above are recents. A lower id beats a higher one at
	 * the same position.
	 */
	private List<SKMapCustomPOI> prepareCustomPOIs(final Collection<Place> initialPlaces){
		
		final List<SKMapCustomPOI> poisToBeDrawn = new ArrayList<SKMapCustomPOI>();
		
		/*each place is verified in order to see if there are other custom pois
		at the same position*/
		for(final Place place:initialPlaces){
			final Place drawnStrongestPOIAtSamePos = mapApp.getStrongestCustomPoiDrawnAt(
					place.getLatitude(),place.getLongitude());
			
			// A place is drawn when nothing is drawn at its position, when its id is lower than or
			// equal to the strongest id drawn there, or when both are search results. Example:
			// favorite 10 over a drawn recent 100,000,005 is drawn. That recent over a drawn
			// favorite 10 is skipped. Search results 50,000,001 and 50,000,002 are both drawn, in
			// either order.
			boolean canBeDrawn = false;
			
			final int newPlaceId = place.getPlaceId();
			
			/*if a custom poi already exists at same position*/
			if(drawnStrongestPOIAtSamePos != null){
				
				/*test if both places are search results*/
				final boolean bothSearchResults = ((newPlaceId >= 50*1000*1000 && newPlaceId < 100*1000*1000) 
									  && (drawnStrongestPOIAtSamePos.getPlaceId() >= 50*1000*1000 && drawnStrongestPOIAtSamePos.getPlaceId() < 100*1000*1000)); 
				
				/*in this case, can be drawn*/
				if(place.getPlaceId() <= drawnStrongestPOIAtSamePos.getPlaceId() || bothSearchResults){
					canBeDrawn = true;
				}
			}
			
			/*if no poi at same position, result can be considered*/
			else{
				canBeDrawn = true;
			}
			
			// Ids below 7 pass the strength test but match no range, so no marker is built for
			// them. The deletion at their position still runs.
			if(canBeDrawn){
				if(newPlaceId >= 7 && newPlaceId < 50000000){
					poisToBeDrawn.add(getFavoriteCustomPOI(place));
				} 
				else if(newPlaceId >= 50000000 && newPlaceId < 100*1000*1000){
					poisToBeDrawn.add(getSearchResultCustomPOI(place));
				} 
				else if(newPlaceId >= 100*1000*1000){
					poisToBeDrawn.add(getRecentCustomPOI(place));
				}
				
				/*delete other pois at same position*/
				deleteWeakerCustomPoisAtPosition(place.getPlaceId(),place.getLatitude(),place.getLongitude());
			}
		}
		// The list is returned rather than added here, so every deletion made in the loop runs
		// before any of these markers reach the map.
		return poisToBeDrawn;
	}

	/**
	 * method used to add a grey pin on map at specified mercator coords
	 * @param mercatorX - the mercator x coordinate of the pin
	 * @param mercatorY - the mercator y coordinate of the pin
	 */
	public void drawGreyPinOnMap(double mercatorX ,double mercatorY) {
		// The unique id is GREY_PIN_ICON_ID (3), below the place id range, so it never matches a
		// place. hideCustomPois removes the pin by this id.
		final SKMapCustomPOI customPOI = createCustomPOI(
					GREY_PIN_ICON_ID,
					mercatorX,
					mercatorY,
					GREY_PIN_TYPE,
					0,
					0, 
					BLUE_COLOR,
					1, 
					4, 
					ZOOM_LEVEL_INDEPENDENT_MARKERS, 
					32, 
					48
				);
		mapView.addCustomPOI(customPOI);
	}
	
	/**
	 * method used to add a start point pin on map at specified mercator coords
	 * @param mercatorX - the mercator x coordinate of the pin
	 * @param mercatorY - the mercator y coordinate of the pin
	 */
	public void drawStartPoint(double mercatorX ,double mercatorY) {
		final SKMapCustomPOI customPOI = createCustomPOI(
				GREEN_PIN_ICON_ID,
				mercatorX,
				mercatorY,
				START_PIN_TYPE,
				0,
				0, 
				BLUE_COLOR,
				1, 
				4, 
				ZOOM_LEVEL_INDEPENDENT_MARKERS, 
				32, 
				48
			);
		mapView.addCustomPOI(customPOI);
	}
	
	/**
	 * method used to add a destination point pin on map at specified mercator coords
	 * @param mercatorX - the mercator x coordinate of the pin
	 * @param mercatorY - the mercator y coordinate of the pin
	 */
	public void drawDestinationPoint(double mercatorX ,double mercatorY) {
		final SKMapCustomPOI customPOI = createCustomPOI(
				RED_PIN_ICON_ID,
				mercatorX,
				mercatorY,
				DESTINATION_PIN_TYPE,
				0,
				0, 
				BLUE_COLOR,
				1, 
				4, 
				ZOOM_LEVEL_INDEPENDENT_MARKERS, 
				32, 
				48
			);
		mapView.addCustomPOI(customPOI);
	}
	
	/**
	 * method used to add a destination navigation flag on map at specified mercator coords
	 * @param mercatorX - the mercator x coordinate of the flag
	 * @param mercatorY - the mercator y coordinate of the flag
	 */
	public void drawDestinationNavigationFlag(double mercatorX ,double mercatorY) {
		// Shares unique id RED_PIN_ICON_ID with the pin from drawDestinationPoint. Its pixel
		// offsets are 8 and 49 instead of 32 and 48.
		final SKMapCustomPOI customPOI = createCustomPOI(
				RED_PIN_ICON_ID,
				mercatorX,
				mercatorY,
				NAVIGATION_DESTINATION_FLAG_TYPE,
				0,
				0, 
				BLUE_COLOR,
				1, 
				4, 
				ZOOM_LEVEL_INDEPENDENT_MARKERS, 
				8, 
				49
			);
		mapView.addCustomPOI(customPOI);
	}
	
	/**
	 * method used to add a favorite on the map
	 * @param favoritePlace - the favorite place to be drawn on map
	 */
	public void drawFavoriteOnMap(final Place favoritePlace) {
		
		/*delete other pois at same position*/
		deleteWeakerCustomPoisAtPosition(favoritePlace.getPlaceId(),favoritePlace.getLatitude(),favoritePlace.getLongitude());
		
		// The deletion above runs first, so it cannot remove the favorite added here. No strength
		// check is made, since favorites hold the lowest place ids.
		final SKMapCustomPOI generatedFavoriteCustomPOI = getFavoriteCustomPOI(favoritePlace);
		mapView.addCustomPOI(generatedFavoriteCustomPOI);
		
	}
	
	/**
	 * method used to add a recent on the map
	 * @param recentPlace - the recent to be drawn on map
	 */
	public void drawRecentOnMap(final Place recentPlace) {
		final Place drawnStrongestPOIAtSamePos = mapApp.getStrongestCustomPoiDrawnAt(recentPlace.getLatitude(),recentPlace.getLongitude());
		
		// A recent is skipped only when a place with a lower id is already drawn at its position.
		// Nothing else at that position is deleted.
		if(!(drawnStrongestPOIAtSamePos!=null &&
    			recentPlace.getPlaceId() > drawnStrongestPOIAtSamePos.getPlaceId())){

			final SKMapCustomPOI generatedRecentCustomPOI = getRecentCustomPOI(recentPlace);
			mapView.addCustomPOI(generatedRecentCustomPOI);
		}
	}
	
	/**
	 * method used to delete all the poi's that are drawn at a certain position
	 * @param customPoiId - the id of the custom poi 
	 * @param customPoiLatitude - the latitude of the custom poi
	 * @param customPoiLongitude - the longitude of the custom poi
	 */
	private void deleteWeakerCustomPoisAtPosition(final int customPoiId,
			final double customPoiLatitude, final double customPoiLongitude) {
		// Deletes every id recorded at the position, not only weaker ones, and includes the
		// caller's own id if it is listed. Each id goes through deleteCustomPOI, so outside
		// pre-navigation and drive mode each deletion can redraw another place there. Callers add
		// their own marker only after this. A null list means there is nothing to delete.
		final List<Integer> poisIdsAtSamePosition = mapApp.getCustomPoiIdsForPosition(customPoiLatitude,customPoiLongitude);
		if(poisIdsAtSamePosition !=null ) {
		for(final Integer pid:poisIdsAtSamePosition){
			deleteCustomPOI(pid);
		}
		}
	}

	/**
	 * method used to remove previous search results from map
	 * @param clearSearchInCategory - if true is given, the search results in category are also cleared
	 */
	public void clearSearchResults(boolean clearSearchInCategory) {
		if(mapApp != null && mapApp.getSearchResults() != null){
			/*create an array with pois ids of the previous search*/
			final int ids[] = new int[mapApp.getSearchResults().size()];
			int index= 0;
			for(final Integer key:mapApp.getSearchResults().keySet()){
				ids[index++] = key;
			}
			mapApp.clearSearchResultsFromCustomPois();
			
			/*clear from map*/
			deleteCustomPOIs(ids);
			
			/*clear results from memory*/
            if(clearSearchInCategory) {
                mapApp.getCategorySearchResults().clear();
            }
			mapApp.getSearchResults().clear();
			
			/*clear the list from GeneralListActivity that shows all search results*/
			if(GeneralListActivity.limitationWasNeeded){
				GeneralListActivity.limitationWasNeeded = false;
			} else {
				GeneralListActivity.allSearchResults.clear();
			}
		}
			
	}

	/**
	 * method used to hide custom pois from map view when pre navigation starts
	 */
	public void hideCustomPois() {

		// The grey pin is removed only while a temporary place exists.
		if(temporaryPlace!=null){
			temporaryPlace = null;
			mapView.deleteCustomPoi(CustomMapOperations.GREY_PIN_ICON_ID);
		}
		
		int index = 0;
		int[] currentPoiIds = new int[mapApp.getRecents().size()];
		// Empty recents or favorites skip the deletion. Search results are not removed here.
		if(currentPoiIds.length > 0){
			for(final Integer key:mapApp.getRecents().keySet()){
				currentPoiIds[index++] = key;
			}
			deleteCustomPOIs(currentPoiIds);
		}
		
		index = 0;
		currentPoiIds = new int[mapApp.getFavorites().size()];
		if(currentPoiIds.length > 0){
			for(final Integer key:mapApp.getFavorites().keySet()){
				currentPoiIds[index++] = key;
			}
			deleteCustomPOIs(currentPoiIds);
		}
    }
	
	/**
	 * method used to show custom pois from map view when pre navigation ends
	 */
	public void showCustomPois() {
		// Recents are drawn first. Favorites, prepared afterwards, delete whatever is recorded at
		// their positions.
		drawAllRecents();
		drawAllFavorites();
	}

	/**
	 * updates the map after a place was reverse geocoded
	 * @param pickedPlace    - the the temporary place added on map
	 * @param context        - the context used to obtain the current application instance 
	 */
	public void updateAfterReverseGeocoding(final Place pickedPlace, final Context context) {
		final ForeverMapApplication mapApp = (ForeverMapApplication) context.getApplicationContext();
		temporaryPlace = pickedPlace;
		// Mercator coordinates are filled in before the pin is drawn from them, using the
		// application of the given context.
		temporaryPlace.addMercatorCoordinates(mapApp);
		temporaryPlace.setZoomLevel(CustomMapOperations.ZOOM_LEVEL_INDEPENDENT_MARKERS);		
		
		drawGreyPinOnMap(temporaryPlace.getMercatorX(),temporaryPlace.getMercatorY());
		// Asks the view to render so the new pin appears.
		mapView.requestRender();
		if(mapApp.isInOnboardAddressBrowserMode() && !mapApp.getSearchResults().values().contains(temporaryPlace)){
		}
	}

	/**
	 * map surface listener getter
	 * @return the surface listener
	 */
	public SKMapSurfaceListener getMapSurfaceListener() {
		return mapSurfaceListener;
	}

	/**
	 * map surface listener setter
	 * @param mapSurfaceListener the surface listener
	 */
	public void setMapSurfaceListener(SKMapSurfaceListener mapSurfaceListener) {
		this.mapSurfaceListener = mapSurfaceListener; 
	}

	public void setPanning(boolean shoudNotFollow, byte mode){
		if(shoudNotFollow){
			// When not following, the map is centred on the current position and turned to the GPS
			// heading before the follower mode is set. That mode is 3 in this case and 6
			// otherwise.
			mapView.centerMapOnCurrentPosition();
			SKPosition position = mapView.getCurrentGPSPosition(true);
			if (position != null) {
				mapView.setMapAngle((float) position.getHeading());
			}

		}
			mapView.setMapFollowerMode(shoudNotFollow ? (byte) 3 : (byte) 6);

		// Only mode 1 passes true to switchMode. Speed cams are then redrawn to match the new
		// mode.
		final boolean switchModeCorrect = (mode == 1);
		mapView.switchMode(switchModeCorrect);

        NavigationWorkflow navigationWorkflow = NavigationWorkflow.getInstance();
        navigationWorkflow.redrawSpeedCams(switchModeCorrect, shoudNotFollow);
		mapView.requestRender();
	}

	public void switchToOverViewMode(int progress) {
		// Overview always leaves follow mode with mode 0 before zooming to the route.
		setPanning(false, (byte) 0);
		zoomToRoute(progress);

	}

	public void zoomToRoute(int seekBarProgress) {
		// BaseActivity.currentActivity must be a MapWorkflowActivity. The second argument is 1.5
		// on large and extra-large screens, 2.5 on displays under 3.85 inches, and 2.2 otherwise.
		// All other arguments are the same in every case.
		if ((( BaseActivity.currentActivity .getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
				|| (( BaseActivity.currentActivity.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
			((MapWorkflowActivity)BaseActivity.currentActivity).getSkRouteManager().zoomToRoute(1.3f,1.5f,seekBarProgress,10,5,5);
		} else {
			if (ForeverMapUtils.getDisplaySizeInches(BaseActivity.currentActivity) <3.85) {
				((MapWorkflowActivity)BaseActivity.currentActivity).getSkRouteManager().zoomToRoute(1.3f,2.5f,seekBarProgress,10,5,5);
			} else {
				((MapWorkflowActivity)BaseActivity.currentActivity).getSkRouteManager().zoomToRoute(1.3f,2.2f,seekBarProgress,10,5,5);
			}
		}
	}

    public void drawMobileSpeedCams(final int id, final double mercatorX, final double mercatorY,
                                    final boolean in3dMode, final boolean illegalInCountry, final boolean isMatchedSpeedCam) {
        //remove custom POI representing the speed cam since point may be added at the same coordinates
        mapView.deleteCustomPoi(id);
        // Each array holds, in order, the texture and cluster texture for 3D mode, then the
        // texture and cluster texture for 2D mode. Example: an unmatched cam that is legal in its
        // country, drawn in 2D, gets texture 69 and cluster texture 68.
        int[] mobileCamValues = new int[]{78, 79, 77, 76};
        int[] effectivelyMobileCamValues = new int[]{70, 71, 69, 68};
        int[] mobileCamIllegalMatchedValues = new int[]{93, 97, 99, 97};
        int[] mobileCamLegalMatchedValues = new int[]{71, 94, 95, 94};
        // The four branches cover every flag combination. The initial value equals the last
        // branch.
        int[] camAttributes = effectivelyMobileCamValues;
        if (isMatchedSpeedCam && illegalInCountry) {
            camAttributes = mobileCamIllegalMatchedValues;
        } else if (isMatchedSpeedCam && !illegalInCountry) {
            camAttributes = mobileCamLegalMatchedValues;
        } else if (!isMatchedSpeedCam && illegalInCountry) {
            camAttributes = mobileCamValues;
        } else if (!isMatchedSpeedCam && !illegalInCountry) {
            camAttributes = effectivelyMobileCamValues;
        }

        int texture = in3dMode ? camAttributes[0] : camAttributes[2];
        int clusterTexture = in3dMode ? camAttributes[1] : camAttributes[3];
        SKMapCustomPOI startPOI = CustomMapOperations.createCustomPOI(
                id,
                mercatorX,
                mercatorY,
                texture,
                0,
                clusterTexture,
                BLUE_COLOR,
                1,
                4,
                ZOOM_LEVEL_INDEPENDENT_MARKERS,
                16,
                16
        );
        mapView.addCustomPOI(startPOI);
    }
	
	public void drawFixedSpeedCams(final int id, final double mercatorX, final double mercatorY,
                                   final boolean in3dMode, final boolean illegalInCountry, final boolean isMatchedSpeedCam) {
		//remove custom POI representing the speed cam since point may be added at the same coordinates
		mapView.deleteCustomPoi(id);
        // Same layout as the mobile arrays. The unmatched-illegal and matched-illegal values are
        // the same as the mobile ones. Example: unmatched, legal, 2D gives texture 67 and cluster
        // texture 66.
        int[] fixedCamValues = new int[]{78, 79, 77, 76};
        int[] effectivelyFixedCamValues = new int[]{72, 73, 67, 66};
        int[] fixedCamIllegalMatchedValues = new int[] {93, 97, 99, 97};
        int[] fixedCamLegalMatchedValues = new int[] {92, 96, 98, 96};
        int[] camAttributes = effectivelyFixedCamValues;
        if (isMatchedSpeedCam && illegalInCountry) {
            camAttributes = fixedCamIllegalMatchedValues;
        } else if (isMatchedSpeedCam && !illegalInCountry) {
            camAttributes = fixedCamLegalMatchedValues;
        } else if (!isMatchedSpeedCam && illegalInCountry) {
            camAttributes = fixedCamValues;
        } else if (!isMatchedSpeedCam && !illegalInCountry) {
            camAttributes = effectivelyFixedCamValues;
        }

		int texture = in3dMode ? camAttributes[0] : camAttributes[2];
		int clusterTexture = in3dMode ? camAttributes[1] : camAttributes[3];
		SKMapCustomPOI startPOI = CustomMapOperations.createCustomPOI(
				id,
				mercatorX,
				mercatorY,
				texture,
				0,
				clusterTexture,
				BLUE_COLOR,
				1,
				4,
				ZOOM_LEVEL_INDEPENDENT_MARKERS,
				16,
				16
			);
		mapView.addCustomPOI(startPOI);	
	}

    public void drawRetrievedSpeedCamsInMapView(Map<Integer,SKTrackablePOI> retrievedSpeedCams) {
        // The shared flag stops a draw or a clear from starting while another is running. Below
        // zoom 13.98 nothing is drawn or recorded.
        if (clearSpeedCamsFromMapInProgress || mapView.getZoomLevel() < 13.98f) {
            return;
        }
        clearSpeedCamsFromMapInProgress = true;
        if (retrievedSpeedCams != null) {
            for (SKTrackablePOI tempTrackedObject : retrievedSpeedCams.values()) {
                int tempTrackedId = tempTrackedObject.getId();
                if (MapWorkflowActivity.drawnSpeedCamsInMapView == null) {
                    MapWorkflowActivity.drawnSpeedCamsInMapView = new ArrayList<Integer>();
                }
                // Every id is recorded, including types other than 0 and 1, which are recorded but
                // not drawn. clearSpeedCamsInMapView later deletes by this list.
                MapWorkflowActivity.drawnSpeedCamsInMapView.add(tempTrackedId);
                // gpsToMercator takes longitude before latitude. Index 0 of the result is mercator
                // x and index 1 is mercator y.
                final double[] tempPOIAlternateMercatorCoordinates = mapView.gpsToMercator(
                        tempTrackedObject.getLongitude(), tempTrackedObject.getLatitude());


                // A missing country code leaves the cam treated as legal.
                boolean isSpeedCamIllegalInCurrentCountry = false;
                // Every tracked object here must be a SpeedCam, or this cast throws.
                String currentCountryCode = ((SpeedCam)tempTrackedObject).getCountryCode();

                // the country code may be missing
                if (currentCountryCode != null) {
                    isSpeedCamIllegalInCurrentCountry = Arrays.asList(NavigationWorkflow.speedCamCountryExceptions).
                            contains(currentCountryCode);
                }

                //draw fixed (type 0) or mobile (type 1) speed cam
                if (tempTrackedObject.getType() == 0) {

                    // Retrieved cams are always drawn in 2D and as unmatched.
                    CustomMapOperations.getInstance().drawFixedSpeedCams(tempTrackedId, tempPOIAlternateMercatorCoordinates[0], tempPOIAlternateMercatorCoordinates[1],false,
                            isSpeedCamIllegalInCurrentCountry,
                            false);
                } else if (tempTrackedObject.getType() == 1) {

                    CustomMapOperations.getInstance().drawMobileSpeedCams(tempTrackedId, tempPOIAlternateMercatorCoordinates[0], tempPOIAlternateMercatorCoordinates[1],false,
                            isSpeedCamIllegalInCurrentCountry,
                            false);
                }
            }
        }
        clearSpeedCamsFromMapInProgress = false;
    }

    public void clearSpeedCamsInMapView() {
        // Nothing is cleared in drive mode. The recorded id list itself is kept after clearing.
        if (clearSpeedCamsFromMapInProgress || NavigationWorkflow.DRIVE_MODE) {
            return;
        }
        clearSpeedCamsFromMapInProgress = true;
        if (MapWorkflowActivity.drawnSpeedCamsInMapView != null) {
            for (Integer drawnSpeedCamIntex : MapWorkflowActivity.drawnSpeedCamsInMapView) {
                mapView.deleteCustomPoi(drawnSpeedCamIntex);
            }
        }
        clearSpeedCamsFromMapInProgress = false;
    }
	
}
