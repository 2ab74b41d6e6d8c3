package com.zentatec.ngx.tileaccess;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.map.SKMapSurfaceView;

import java.util.Arrays;
import java.util.List;

/**
 * Offers access to tile information inside the renderer, such as percentage of downloaded and non-existing tiles,
 * getting a specific tile, downloading tiles and getting tiles in a bounding box.
 */
public class SKTileManager {

    /**
     * Flag for all tile types (poi, road, shape and text).
     */
    public static final int TILE_TYPE_ALL = 0xF;
    /**
     * Flag for POI tile.
     */
    public static final int TILE_TYPE_POI = 1;
    /**
     * Flag for road tile.
     */
    public static final int TILE_TYPE_ROAD = 2;
    /**
     * Flag for SHAPE tile.
     */
    public static final int TILE_TYPE_SHAPE = 4;
    /**
     * Flag for TEXT tile.
     */
    public static final int TILE_TYPE_TEXT = 8;

    private static final String TAG = "SKTileManager";

    /**
     * MapRenderer instance used for tile manager's calls.
     */
    private MapRenderer mapRenderer;

    /**
     * Creates the SKTileManager.
     *
     * @param renderer the map view (not used)
     */
    public SKTileManager(SKMapSurfaceView renderer) {
        // The view argument is ignored. Every call goes to the renderer from
        // MapRenderer.getInstance().
        mapRenderer = MapRenderer.getInstance();
    }

    /**
     * Returns the percentage of tiles that do not exist locally, meaning that they need to be downloaded.
     *
     * @param latitude  -- the latitude for which the percentage is requested
     * @param longitude -- the longitude for which the percentage is requested
     * @param size      -- the size of the square centered at latitude and longitude, in metres. If <= 0, current
     *                  screen's size is taken for the size of the square.
     * @param type      -- the tile type for which the percentage is requested
     */
    public float getExistingTilePercentage(double latitude, double longitude, int size, int type) {
        // The type flags are bits 1, 2, 4 and 8, combined with |. TILE_TYPE_ALL is 0xF = 15, and
        // POI|ROAD is 3, so the short cast keeps them intact. The coordinates are narrowed to
        // float: near latitude 46 the step is about 4e-6 degrees.
        return mapRenderer.existingtilespercentage((float) latitude, (float) longitude, size, (short) type);
    }

    /**
     * Gets a specific tile from any map text, shape, road or poi tile. If the tile doesn't exist, it can be
     * downloaded.
     *
     * @param column           -- the column of the tile
     * @param row              -- the row of the tile
     * @param zoom             -- the zoom of the tile
     * @param type             -- the tile type (poi, text, shape, road)
     * @param downloadIfNeeded -- download (if tile doesn't exist locally) or not the tile
     */
    public SKTileContent getSpecificTile(int column, int row, int zoom, int type, boolean downloadIfNeeded) {
        // Unlike getExistingTilePercentage, the type is passed as an int without narrowing. With
        // downloadIfNeeded false, only a locally present tile can be returned.
        return mapRenderer.getspecifictile(column, row, zoom, type, downloadIfNeeded);
    }

    /**
     * Gets the tiles inside a bounding box.
     *
     * @param topLeftLatitude      -- the latitude for the top-left corner
     * @param topLeftLongitude     -- the longitude for the top-left corner
     * @param bottomBottomLatitude -- the latitude for the bottom-right corner
     * @param bottomRightLongitude -- the longitude for the bottom-right corner
     * @param zoom                 --the tiles zoom
     * @param typeFlag             -- the tile types for which the percentage is requested
     * @param downloadIfNeeded     -- download(if tile doesn't exist locally) or not the tile
     * @param tilesOnly            -- return names of tiles or only the tile ids (for roads only)
     */
    public List<String> getTilesInBoundingBox(int topLeftLatitude, int topLeftLongitude, int bottomBottomLatitude, int bottomRightLongitude, int zoom, int typeFlag, int downloadIfNeeded, byte tilesOnly) {
        // Arrays.asList wraps the returned array. The list is fixed-size: add and remove throw
        // UnsupportedOperationException, while set writes into the array. A null array from the
        // renderer makes this throw NullPointerException. The corners are ints here, not the
        // double coordinates used elsewhere.
        return Arrays.asList(mapRenderer.gettilesinboundingbox(topLeftLatitude, topLeftLongitude, bottomBottomLatitude, bottomRightLongitude, zoom, typeFlag, downloadIfNeeded, tilesOnly));
    }

}
