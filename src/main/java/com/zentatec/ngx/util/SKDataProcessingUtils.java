/*
 * Decodes binary route packets into lists of route advices or positions. Each method reads a
 * leading count from a DataInputStream over the array through SKStreamReader, then fixed-layout
 * records. Any IOException is logged and the method returns null instead of a partial list.
 */
package com.zentatec.ngx.util;

import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.routing.SKRouteAdvice;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for processing route related data
 * 
 * 
 */
public final class SKDataProcessingUtils {

    private SKDataProcessingUtils() {

    }

    private static final String TAG = "DataProcessingUtils";

    /**
     * Processes the packet containing the route advices
     * 
     * @param routeAdvices
     *            - byte array containing the route advices
     * @return - a list with the route advices
     */
    public static List<SKRouteAdvice> processRouteDirections(byte[] routeAdvices) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(routeAdvices));
        
        List<SKRouteAdvice> adviceList = new ArrayList<SKRouteAdvice>();
        try {
            // Record count; each record is two ignored ints, longitude and latitude doubles, then
            // a length-prefixed visual advice file name and a length-prefixed instruction.
            int counter = SKStreamReader.readInt(dis);

            for (int i = 0; i < counter; i++) {

                // two int fields that are skipped
                SKStreamReader.readInt(dis);
                SKStreamReader.readInt(dis);
                double longitude = SKStreamReader.readDouble(dis);

                double latitude = SKStreamReader.readDouble(dis);
                int charLength1 = SKStreamReader.readInt(dis);

                String visualAdviceFile = null;
                // A length of zero or less reads no bytes, leaving the file name null.
                if (charLength1 > 0) {
                    visualAdviceFile = SKStreamReader.readString(dis, charLength1);
                }
                
                int charLength2 = SKStreamReader.readInt(dis);
                // Records without an instruction are dropped, so the list can be shorter than the
                // count; since no bytes are read, the next record starts right after the length.
                if (charLength2 > 0) {
                    String adviceInstruction = SKStreamReader.readString(dis, charLength2);
                    // The stream gives longitude first, but SKPosition takes latitude first.
                    SKPosition coord = new SKPosition(latitude, longitude);
                    SKRouteAdvice advice = new SKRouteAdvice(coord, adviceInstruction);
                    advice.setVisualAdviceFile(visualAdviceFile);
                    adviceList.add(advice);
                    
                }
            }

        } catch (IOException e) {
            com.zentatec.ngx.util.SKLogging.writeLog(TAG, " AN ERROR HAS OCCURED WHILE READING THE ROUTE ADVICE POINTS  ", SKLogging.LOG_ERROR);
            // Advices parsed before the failure are discarded.
            adviceList = null;
        }

        return adviceList;
    }

    /**
     * Processes the packet containing the route points
     * 
     * @param pointsList
     *            - the byte array containing the points list
     * @return
     */
    public static List<SKPosition> processRoutePoints(byte[] pointsList) {

        List<SKPosition> coordinatesList = null;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(pointsList));

        try {
            // This counts doubles, not points: the loop steps by two and reads a pair each time,
            // so 6 yields three positions.
            int nrOfCoordinates = SKStreamReader.readInt(dis);
            com.zentatec.ngx.util.SKLogging.writeLog(TAG, "ROUTE POINTS COORDINATES NUMBER  " + nrOfCoordinates, SKLogging.LOG_DEBUG);

            coordinatesList = new ArrayList<SKPosition>();
            for (int i = 0; i < nrOfCoordinates; i += 2) {

                double longitude = SKStreamReader.readDouble(dis);
                double latitude = SKStreamReader.readDouble(dis);
                SKPosition coord = new SKPosition(latitude, longitude);
                coordinatesList.add(coord);

            }

        } catch (IOException e) {
            com.zentatec.ngx.util.SKLogging.writeLog(TAG, " AN ERROR HAS OCCURED WHILE READING THE ROUTE POINTS " + e.getMessage(), SKLogging.LOG_ERROR);
            // Null on any read failure, even if some points were already read.
            coordinatesList = null;
        }

        return coordinatesList;

    }

}
