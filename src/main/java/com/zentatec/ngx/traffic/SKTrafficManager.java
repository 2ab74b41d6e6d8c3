/*
 * Converts traffic segments into the flat parallel arrays the shared MapRenderer expects, and
 * hands them over on a background thread. The constructor attaches the given listener to the
 * renderer. addTrafficInfo flattens each segment's fields and its sub-segments, then passes them
 * with the bounding box corners. clearTrafficInfo asks the renderer to remove what was added.
 */
package com.zentatec.ngx.traffic;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.map.SKBoundingBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for managing the traffic features 
 *
 */
public class SKTrafficManager {

    private static final String TAG = "SKTrafficManager";
    /**
     * Obtained from MapRenderer.getInstance(), so every call here acts on that one renderer.
     */
    private MapRenderer mapRenderer;

    public SKTrafficManager(SKTrafficListener trafficListener) {
        mapRenderer = MapRenderer.getInstance();
        mapRenderer.setTrafficListener(trafficListener);

    }

    /**
     * Add traffic info at runtime
     *
     */
    public void addTrafficInfo(final List<SKTrafficSegment> trafficInfoList, final SKBoundingBox bbox) {
        // Each call starts its own unjoined thread and returns at once, so two quick calls may
        // reach the renderer in either order.
        Thread trafficThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // With a null list or box the thread just ends; nothing reaches the renderer and
                // the caller is not told.
                if (trafficInfoList == null || bbox == null) {
                    return;
                }
                int nrcsegs = trafficInfoList.size();
                int[] cseg = new int[nrcsegs];
                boolean[] closed = new boolean[nrcsegs];
                int[] speedbucket = new int[nrcsegs];
                int[] currentspeed = new int[nrcsegs];
                int[] referencespeed = new int[nrcsegs];
                // Holds where segment i's sub-segments start in the flattened arrays; with 2, null
                // and 3 sub-segments this becomes [0, 2, 2] with counts [2, 0, 3] and five
                // flattened entries.
                int[] nrOfSubCsegOffsets_partialsum = new int[nrcsegs];
                int[] nrOfSubCsegOffsets = new int[nrcsegs];

                List<Integer> offset1FinalList = new ArrayList<Integer>();
                List<Integer> offset2FinalList = new ArrayList<Integer>();
                List<Integer> speed1FinalList = new ArrayList<Integer>();
                int sum = 0;
                for (int i = 0; i < nrcsegs; i++) {
                    SKTrafficSegment trafficSegment = trafficInfoList.get(i);

                    cseg[i] = trafficSegment.getCseg();
                    closed[i] = trafficSegment.isClosed();
                    speedbucket[i] = trafficSegment.getSpeedBucket();
                    currentspeed[i] = trafficSegment.getCurrentSpeed();
                    referencespeed[i] = trafficSegment.getReferenceSpeed();
                    List<SKTrafficSubSegment> trafficSubInfoList = trafficSegment.getSubTrafficInfoList();

                    // A null sub-list counts as zero sub-segments but still records the current
                    // start, so every segment index keeps a valid entry.
                    if (trafficSubInfoList != null) {

                        int nrOfSubSegments = trafficSubInfoList.size();
                        nrOfSubCsegOffsets_partialsum[i] = sum;
                        nrOfSubCsegOffsets[i] = nrOfSubSegments;
                        if (nrOfSubSegments > 0) {
                            sum += nrOfSubSegments;
                        }
                        // Appended in segment order, so each segment's values sit contiguously at
                        // its recorded start index.
                        for (SKTrafficSubSegment trafficSubSegment : trafficSubInfoList) {
                            offset1FinalList.add(trafficSubSegment.getOffset1());
                            offset2FinalList.add(trafficSubSegment.getOffset2());
                            speed1FinalList.add(trafficSubSegment.getSpeed());
                        }

                    } else {
                        nrOfSubCsegOffsets_partialsum[i] = sum;
                        nrOfSubCsegOffsets[i] = 0;
                    }
                }

                int[] speed1 = new int[speed1FinalList.size()];
                for (int ii = 0; ii < speed1FinalList.size(); ++ii) {
                    speed1[ii] = speed1FinalList.get(ii);
                }
                int[] offset1 = new int[offset1FinalList.size()];
                for (int ii = 0; ii < offset1FinalList.size(); ++ii) {
                    offset1[ii] = offset1FinalList.get(ii);
                }
                int[] offset2 = new int[offset2FinalList.size()];
                for (int ii = 0; ii < offset2FinalList.size(); ++ii) {
                    offset2[ii] = offset2FinalList.get(ii);
                }

                // All per-segment arrays share one index order, and the box is passed as Mercator
                // top-left then right-bottom coordinates.
                mapRenderer.setinrixtrafficinfo(closed, cseg, speedbucket, currentspeed, referencespeed,
                        nrOfSubCsegOffsets_partialsum, nrOfSubCsegOffsets, offset1, offset2, speed1, bbox.getMercatorTopLeftX(),
                        bbox.getMercatorTopLeftY(), bbox.getMercatorRightBottomX(), bbox.getMercatorRightBottomY());

            }
        });
        trafficThread.start();
    }

    /**
     * clears the traffic added on the map
     */
    public void clearTrafficInfo() {
        mapRenderer.clearinrixtrafficinfo();
    }
}
