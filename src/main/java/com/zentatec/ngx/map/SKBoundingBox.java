package com.zentatec.ngx.map;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.util.SKLogging;

/**
 * Represents a bounding box defined by top left and right bottom coordinates
 */

public class SKBoundingBox {

    /**
     * Log tag for the messages written by both constructors.
     */
    private static final String TAG = "SKBoundingBox";

    // latitude of the top left coordinate
    private double topLeftLatitude;

    // longitude of the top left coordinate
    private double topLeftLongitude;

    // latitude of the bottom right coordinate
    private double bottomRightLatitude;

    // longitude of the bottom right coordinate
    private double bottomRightLongitude;

    // mercator actual x of the top left coordinate
    private int mercatorTopLeftX;

    // mercator actual y of the top left coordinate
    private int mercatorTopLeftY;

    // mercator actual x of the bottom right coordinate
    private int mercatorRightBottomX;

    // mercator actual y of the bottom right coordinate
    private int mercatorRightBottomY;

    /**
     * constructs a bounding box from top left and right bottom coordinates; if native initializations are done, fills also the mercator coordinates known as "world" coordinates
     * 
     * @param topLeftLatitude
     *            - latitude of the top left coordinate
     * @param topLeftLongitude
     *            - longitude of the top left coordinate
     * @param bottomRightLatitude
     *            - latitude of the bottom right coordinate
     * @param bottomRightLongitude
     *            - longitude of the bottom right coordinate
     */

    public SKBoundingBox(double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude, double bottomRightLongitude) {
        // GPS values are stored exactly as passed. The mercator fields stay 0 when no MapRenderer
        // instance exists yet or a conversion returns null. So a box built before native
        // initialization reports all-zero mercator corners.
        SKLogging.writeLog(TAG, "Constructor using gps values ", SKLogging.LOG_DEBUG);
        this.topLeftLatitude = topLeftLatitude;
        this.topLeftLongitude = topLeftLongitude;
        this.bottomRightLatitude = bottomRightLatitude;
        this.bottomRightLongitude = bottomRightLongitude;
        MapRenderer mapRenderer = MapRenderer.getInstance();
        if (mapRenderer != null) {
            // gpstomercator takes longitude first, then latitude. In the result, index 0 is x and
            // index 1 is y.
            double[] mercatorCoordinates = mapRenderer.gpstomercator(topLeftLongitude, topLeftLatitude);
            if (mercatorCoordinates != null) {
                // The int cast drops the fractional part, e.g. 1234.9 becomes 1234, so converting
                // back to GPS may not give the exact input.
                mercatorTopLeftX = (int) mercatorCoordinates[0];
                mercatorTopLeftY = (int) mercatorCoordinates[1];
            }
            // Each corner is converted on its own. A null result for one corner leaves only that
            // corner's mercator values at 0.
            mercatorCoordinates = mapRenderer.gpstomercator(bottomRightLongitude, bottomRightLatitude);
            if (mercatorCoordinates != null) {
                mercatorRightBottomX = (int) mercatorCoordinates[0];
                mercatorRightBottomY = (int) mercatorCoordinates[1];
            }
        }
    }

    /**
     * constructs a bounding box from top left and right bottom mercator coordinates; if native initializations are done, fills also the gps coordinates
     * 
     * @param mercatorTopLeftX
     *            - representing the actual x position on the mercator map
     * @param mercatorTopLeftY
     *            - representing the actual y position on the mercator map
     * @param mercatorRightBottomX
     *            - representing the actual x position on the mercator map
     * @param mercatorRightBottomY
     *            - representing the actual y position on the mercator map
     */

    public SKBoundingBox(int mercatorTopLeftX, int mercatorTopLeftY, int mercatorRightBottomX, int mercatorRightBottomY) {
        // Mercator values are stored as passed. The GPS fields stay 0.0 when no MapRenderer
        // instance exists or a conversion returns null.
        SKLogging.writeLog(TAG, "Constructor using mercators ", SKLogging.LOG_DEBUG);
        this.mercatorTopLeftX = mercatorTopLeftX;
        this.mercatorTopLeftY = mercatorTopLeftY;
        this.mercatorRightBottomX = mercatorRightBottomX;
        this.mercatorRightBottomY = mercatorRightBottomY;
        MapRenderer mapRenderer = MapRenderer.getInstance();
        if (mapRenderer != null) {
            // mercatortogps returns longitude at index 0 and latitude at index 1, the reverse of
            // the argument order used by the other constructor.
            double[] gpsCoordinates = mapRenderer.mercatortogps(mercatorTopLeftX, mercatorTopLeftY);
            if (gpsCoordinates != null) {
                topLeftLongitude = gpsCoordinates[0];
                topLeftLatitude = gpsCoordinates[1];
            }
            gpsCoordinates = mapRenderer.mercatortogps(mercatorRightBottomX, mercatorRightBottomY);
            if (gpsCoordinates != null) {
                bottomRightLongitude = gpsCoordinates[0];
                bottomRightLatitude = gpsCoordinates[1];
            }
        }
    }

    /**
     * @return the latitude of the bottom right coordinate
     */

    public double getBottomRightLatitude() {
        return bottomRightLatitude;
    }

    /**
     * @return the longitude of the bottom right coordinate
     */
    public double getBottomRightLongitude() {
        return bottomRightLongitude;
    }

    /**
     * @return mercator actual x of the bottom right coordinate
     */

    public int getMercatorRightBottomX() {
        return mercatorRightBottomX;
    }

    /**
     * @return mercator actual y of the bottom right coordinate
     */

    public int getMercatorRightBottomY() {
        return mercatorRightBottomY;
    }

    /**
     * @return mercator actual x of the top left coordinate
     */
    public int getMercatorTopLeftX() {
        return mercatorTopLeftX;
    }

    /**
     * @return mercator actual y of the top left coordinate
     */
    public int getMercatorTopLeftY() {
        return mercatorTopLeftY;
    }

    /**
     * @return the latitude of the top left coordinate
     */

    public double getTopLeftLatitude() {
        return topLeftLatitude;
    }

    /**
     * @return the longitude of the top left coordinate
     */
    public double getTopLeftLongitude() {
        return topLeftLongitude;
    }

    /**
     * @param bottomRightLatitude
     *            the latitude of the bottom right coordinate
     */

    public void setBottomRightLatitude(double bottomRightLatitude) {
        // Setters change one field only and never recompute the other representation, so GPS and
        // mercator values can stop describing the same box.
        this.bottomRightLatitude = bottomRightLatitude;
    }

    /**
     * @param bottomRightLongitude
     *            the longitude of the bottom right coordinate
     */

    public void setBottomRightLongitude(double bottomRightLongitude) {
        this.bottomRightLongitude = bottomRightLongitude;
    }

    /**
     * @param mercatorRightBottomX
     *            - mercator actual x of the bottom right coordinate, to be set
     */
    public void setMercatorRightBottomX(int mercatorRightBottomX) {
        this.mercatorRightBottomX = mercatorRightBottomX;
    }

    /**
     * @param mercatorRightBottomY
     *            - mercator actual y of the bottom right coordinate, to be set
     */
    public void setMercatorRightBottomY(int mercatorRightBottomY) {
        this.mercatorRightBottomY = mercatorRightBottomY;
    }

    /**
     * @param mercatorTopLeftX
     *            - mercator actual x of the top left coordinate, to be set
     */
    public void setMercatorTopLeftX(int mercatorTopLeftX) {
        this.mercatorTopLeftX = mercatorTopLeftX;
    }

    /**
     * @param mercatorTopLeftY
     *            - mercator actual y of the top left coordinate, to be set
     */

    public void setMercatorTopLeftY(int mercatorTopLeftY) {
        this.mercatorTopLeftY = mercatorTopLeftY;
    }

    /**
     * @param topLeftLatitude
     *            the latitude of the top left coordinate
     */
    public void setTopLeftLatitude(double topLeftLatitude) {
        this.topLeftLatitude = topLeftLatitude;
    }

    /**
     * @param topLeftLongitude
     *            the longitude of the top left coordinate
     */
    public void setTopLeftLongitude(double topLeftLongitude) {
        this.topLeftLongitude = topLeftLongitude;
    }

    /**
     * @return custom {@link String} containing the properties of this object
     */

    @Override
    public String toString() {
        // Only the mercator corners are printed. A box built from GPS values before the renderer
        // exists prints [0,0,0,0].
        return "[" + mercatorTopLeftX + "," + mercatorTopLeftY + "," + mercatorRightBottomX + "," + mercatorRightBottomY + "]";
    }
}
