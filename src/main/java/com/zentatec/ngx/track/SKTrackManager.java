package com.zentatec.ngx.track;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.SKPosition;

import java.util.Arrays;
import java.util.List;

/**
 * Offers access for loading tracks from specific files in GPX format or for
 * setting tracks manually. It also offers access for showing multiple <code>loaded</code> tracks.
 */
public final class SKTrackManager {

    /**
     * Flag defining that the collection type is GPX route.
     */
    public static final byte GPX_COLLECTION_TYPE_ROUTE = 0;

    /**
     * Flag defining that the collection type is GPX track.
     */
    public static final byte GPX_COLLECTION_TYPE_TRACK = 1;

    /**
     * Flag defining that the collection type is GPX waypoint.
     */
    public static final byte GPX_COLLECTION_TYPE_WAYPOINT = 0;

    /**
     * Flag defining that loaded file is GPX.
     */
    public static final byte TRACK_FILE_TYPE_GPX = 0;

    /**
     * Flag defining that loaded file is KML.
     */
    public static final byte TRACK_FILE_TYPE_KML = 1;

    /**
     * MapRenderer instance used for track manager's calls.
     */
    private MapRenderer mapRenderer;

    /**
     * Creates the SKTrackManager.
     */
    public SKTrackManager() {
        mapRenderer = MapRenderer.getInstance();
    }

    /**
     * Clears all tracks. Loaded manually at runtime or from files.
     */
    public void clearTracks() {
        // Removes both tracks set through setTrackPoints and tracks loaded from files.
        mapRenderer.cleartracks();
    }

    /**
     * Fits all the current tracks in view.
     *
     * @param animated -- flag defining if the fit in view is made with an animation (
     *                 <code>true</code>) or not (<code>false</code>)
     */
    public void fitTrackInView(boolean animated) {
        mapRenderer.fittrackinview(animated);
    }

    /**
     * Gets a list with the tracks' types and names.
     *
     * @param tracksCount -- number of current tracks
     */
    public List<SKPointTypeName> getCurrentTrackTypesAndNames(int tracksCount) {
        // tracksCount is handed to the renderer as given. The result is a fixed-size list backed
        // by the returned array, and a null array throws NullPointerException.
        return Arrays.asList(mapRenderer.getcurrenttracktypesandnames(tracksCount));
    }

    /**
     * Gets the points of a track name. If the track has more than one collection, then empty points are added.
     *
     * @param typeAndName -- the track type and name
     */
    public List<SKPosition> getTrackPoints(SKPointTypeName typeAndName) {
        // typeAndName must not be null, because its type and name are read directly. Per the doc,
        // a track with several collections comes back with empty points separating them.
        return Arrays.asList(mapRenderer.gettrackpoints(typeAndName.getType(), typeAndName.getName()));
    }

    /**
     * Loads tracks from a specific GPX or KML file.
     *
     * @param fileName -- the path to the source file
     * @param type     -- the type of the specified file (GPX or KML)
     */
    public boolean loadTracksFromFile(String fileName, int type) {
        // Expected types are TRACK_FILE_TYPE_GPX (0) and TRACK_FILE_TYPE_KML (1). The byte
        // constants widen to this int parameter.
        return mapRenderer.loadtracksfromfile(fileName, type);
    }

    /**
     * Sets the points for a track.
     * Setting is less suitable for setting tracks than <code>loadTracksFromFile</code>.
     * Invoking the method on the same track type and name multiple times invokes a replacement of the old points with those being set.
     *
     * @param points      -- the list of points representing the track
     * @param typeAndName -- the track type and name
     * @param colorFlag   -- the color index of the track (0 : standard, RED,
     *                    BLUE, GREEN, YELLOW, CYAN, MAGENTA, BLACK, 8 : red+blue, 9 : red+green,
     *                    10 : blue+green, 11 : red+blue+green)
     */
    public void setTrackPoints(List<SKPosition> points, SKPointTypeName typeAndName, int colorFlag) {
        // A null list does nothing, so any points already set for this track stay. An empty list
        // sends two zero-length arrays.
        if (points != null) {
            // The points are split into parallel arrays that share one index. For example, a point
            // at latitude 52.5, longitude 13.4 becomes latitudes[0] = 52.5 and longitudes[0] =
            // 13.4.
            double[] longitudes = new double[points.size()];
            double[] latitudes = new double[points.size()];
            int index = 0;
            for (SKPosition point : points) {
                longitudes[index] = point.getLongitude();
                // The index advances only after both arrays are written for a point, keeping them
                // aligned.
                latitudes[index++] = point.getLatitude();
            }
            // Longitudes come before latitudes in this call. typeAndName is read only when points
            // is non-null, and it must then not be null.
            mapRenderer.settrackpoints(longitudes, latitudes, typeAndName.getType(), typeAndName.getName(), colorFlag);
        }
    }

    /**
     * Shows an already loaded track.
     *
     * @param index       -- the index of a current track (if greater than the number of
     *                    tracks, track is ignored)
     * @param typeAndName -- the track type and name
     * @param addToCache  -- if the tile corresponding to the track's bounding box center should be
     *                    added to cache
     * @param fitInView   -- if the track should be fit in view instead of showing tile where the
     *                    track's bounding box center is located
     * @return <code>true</code> if a valid track could be found
     */
    public boolean showLoadedTrack(int index, SKPointTypeName typeAndName, boolean addToCache, boolean fitInView) {
        // typeAndName must not be null, because its type and name are read before the call.
        return mapRenderer.showloadedtrack(index, typeAndName.getType(), typeAndName.getName(), addToCache, fitInView);
    }

    /**
     * Shows already loaded tracks.
     *
     * @param index         -- the index of the first track (i.e. tracks are shown sequentially,
     *                      starting from <code>index</code>). If <code>index</code> is greater than the
     *                      number of tracks, track is ignored.
     * @param typeAndNames  -- the list of track types and names
     * @param addToCache    -- if the tile corresponding to the track's bounding box center should be
     *                      added to cache
     * @param fitInView     -- if the track should be fit in view instead of showing tile where the
     *                      track's bounding box center is located
     * @return <code>true</code> if the first loaded track could be found
     */
    public boolean showLoadedTracks(int index, List<SKPointTypeName> typeAndNames, boolean addToCache, boolean fitInView) {
        // typeAndNames must not be null. An empty list sends zero-length arrays. types[i] and
        // names[i] always describe the same entry.
        String types[] = new String[typeAndNames.size()];
        String names[] = new String[typeAndNames.size()];
        int i = 0;
        for (SKPointTypeName typeAndName : typeAndNames) {
            types[i] = typeAndName.getType();
            // Post-increment keeps names aligned with the type written just above.
            names[i++] = typeAndName.getName();
        }
        return mapRenderer.showloadedtracks(index, types, names, addToCache, fitInView);
    }

    /**
     * @param showDistanceMarkers -- if the flags indicating first point, last point and intermediate
     *                            <code>1km</code> points are rendered on the track
     */
    public void showTrackFlags(boolean showDistanceMarkers) {
        // This one flag switches the first-point, last-point and 1 km markers together.
        mapRenderer.showtrackflags(showDistanceMarkers);
    }

}
