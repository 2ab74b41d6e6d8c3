package com.zentatec.fcd;

import android.content.Context;

import java.util.UUID;

/**
 * Records floating car data (FCD) trips while the user navigates. Each recording gets its own
 * trip id, which the route rating sends along once the trip has finished.
 */
public class FCDTripRecorder {

    /**
     * The id of the trip that finished last; set by the caller when it stops a trip.
     */
    public static String lastFinishedTripId;

    private static FCDTripRecorder instance;

    /** The id of the trip being recorded; null while no trip is recorded. */
    private String currentTripId;

    /** Whether the recorder works offline, without sending the recorded data. */
    private boolean onboardMode;

    private FCDTripRecorder() {
    }

    public static FCDTripRecorder getInstance() {
        if (instance == null) {
            instance = new FCDTripRecorder();
        }
        return instance;
    }

    /**
     * Tells whether getInstance has created the recorder yet.
     */
    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Starts recording a new trip; a trip already being recorded goes on under its id.
     */
    public void startFCD(Context context) {
        if (currentTripId == null) {
            currentTripId = UUID.randomUUID().toString();
        }
    }

    /**
     * Stops recording the current trip.
     */
    public void stopFCD() {
        currentTripId = null;
    }

    /**
     * @return the id of the trip being recorded, or null when none is
     */
    public String getCurrentFCDTripId() {
        return currentTripId;
    }

    public void setonboardmode(boolean onboardMode) {
        this.onboardMode = onboardMode;
    }
}
