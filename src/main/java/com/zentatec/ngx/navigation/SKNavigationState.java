package com.zentatec.ngx.navigation;

import java.util.Arrays;

/**
 * Provides a description of the navigation state at a given time
 */
public class SKNavigationState {

    /** two-letters country code */
    private String countryCode;

    /** current navigation advice audio files to be played */
    private String[] currentAdviceAudioAdvices;

    /** current OSM street type where the user is located at the moment */
    private int currentAdviceCurrentOsmStreetType;

    /** current street name where the user is located at the moment */
    private String currentAdviceCurrentStreetName;

    /** aerial distance to the current navigation advice (in meters) */
    private int currentAdviceDistanceToAdvice;

    /** aerial distance to the final destination (in meters) */
    private int currentAdviceDistanceToDestination;

    /** next OSM street type after the next advice is fired */
    private int currentAdviceNextOsmStreetType;

    /** next street name after the next advice is fired */
    private String currentAdviceNextStreetName;

    /** time to the final destination (in seconds) */
    private int currentAdviceTimeToDestination;

    /** current advice visual file to be displayed */
    private String currentAdviceVisualAdviceFile;


    /** current speed of the user */
    private double currentSpeed;

    /** current speed limit */
    private double currentSpeedLimit;

    /** crossing data for the nearest crossing */
    private SKCrossingDescriptor firstCrossingDescriptor;

    /** information regarding last navigation advice */
    private boolean lastAdvice;

    /** OSM street type after the advice for which next data applies is fired */
    private int nextAdviceCurrentOsmStreetType;

    /** street name after the advice for which next data applies is fired */
    private String nextAdviceCurrentStreetName;

    /** aerial distance to the next navigation advice (in meters) - value of the distance to advice for the current advice */
    private int nextAdviceDistanceToAdvice;

    /** next OSM street type after the second next advice is fired; this type is encountered first after the current advice */
    private int nextAdviceNextOsmStreetType;

    /** next street name after the second next advice is fired; this street name is encountered first after the current advice */
    private String nextAdviceNextStreetName;

    /** next advice visual file to be displayed */
    private String nextAdviceVisualAdviceFile;

    /** crossing data for the second crossing */
    private SKCrossingDescriptor secondCrossingDescriptor;

    /** information about showing road sign post */
    private boolean showSignPost;

    /**
     * Null until set. The setter stores any string as given and does not check the two-letter
     * form.
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Returns the stored array itself, so changes made through it alter this state. It is null
     * until a non-null array has been set.
     */
    public String[] getCurrentAdviceAudioAdvices() {
        return currentAdviceAudioAdvices;
    }

    public int getCurrentAdviceCurrentOsmStreetType() {
        return currentAdviceCurrentOsmStreetType;
    }

    public String getCurrentAdviceCurrentStreetName() {
        return currentAdviceCurrentStreetName;
    }

    /**
     * Stored exactly as set. Negative or zero values are kept as they are, and no check ties this
     * value to the distance to the destination.
     */
    public int getCurrentAdviceDistanceToAdvice() {
        return currentAdviceDistanceToAdvice;
    }

    public int getCurrentAdviceDistanceToDestination() {
        return currentAdviceDistanceToDestination;
    }

    public int getCurrentAdviceNextOsmStreetType() {
        return currentAdviceNextOsmStreetType;
    }

    public String getCurrentAdviceNextStreetName() {
        return currentAdviceNextStreetName;
    }

    /**
     * Seconds, as set by the caller. No check links this value to the distance or the speed.
     */
    public int getCurrentAdviceTimeToDestination() {
        return currentAdviceTimeToDestination;
    }

    public String getCurrentAdviceVisualAdviceFile() {
        return currentAdviceVisualAdviceFile;
    }

    /**
     * Stored as given, with no check against the speed limit and no range check.
     */
    public double getCurrentSpeed() {
        return currentSpeed;
    }

    public double getCurrentSpeedLimit() {
        return currentSpeedLimit;
    }

    /**
     * Returned by reference and null until set, so callers must check before reading crossing
     * data.
     */
    public SKCrossingDescriptor getFirstCrossingDescriptor() {
        return firstCrossingDescriptor;
    }

    public int getNextAdviceCurrentOsmStreetType() {
        return nextAdviceCurrentOsmStreetType;
    }

    public String getNextAdviceCurrentStreetName() {
        return nextAdviceCurrentStreetName;
    }

    /**
     * Not derived from the current-advice distance. Whoever fills this state must set both values.
     */
    public int getNextAdviceDistanceToAdvice() {
        return nextAdviceDistanceToAdvice;
    }

    public int getNextAdviceNextOsmStreetType() {
        return nextAdviceNextOsmStreetType;
    }

    public String getNextAdviceNextStreetName() {
        return nextAdviceNextStreetName;
    }

    public String getNextAdviceVisualAdviceFile() {
        return nextAdviceVisualAdviceFile;
    }

    /**
     * Like the first crossing, this is shared rather than copied and is null until set.
     */
    public SKCrossingDescriptor getSecondCrossingDescriptor() {
        return secondCrossingDescriptor;
    }

    /**
     * False until set, as is the sign post flag.
     */
    public boolean isLastAdvice() {
        return lastAdvice;
    }

    public boolean isShowSignPost() {
        return showSignPost;
    }

    /**
     * Accepts null, unlike the audio advices setter.
     */
    public void setCountryCode(final String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * A null argument is ignored and the previous array is kept, so this setter cannot clear the
     * advices back to null.
     */
    public void setCurrentAdviceAudioAdvices(final String[] currentAdviceAudioAdvices) {
        if (null != currentAdviceAudioAdvices) {
            // The array is copied so later writes to the caller's array do not reach this state.
            // The copy is shallow, which is enough because the String elements cannot be changed.
            this.currentAdviceAudioAdvices = Arrays.copyOf(currentAdviceAudioAdvices, currentAdviceAudioAdvices.length);
        }
    }

    public void setCurrentAdviceCurrentOsmStreetType(final int currentAdviceCurrentOsmStreetType) {
        this.currentAdviceCurrentOsmStreetType = currentAdviceCurrentOsmStreetType;
    }

    public void setCurrentAdviceCurrentStreetName(final String currentAdviceCurrentStreetName) {
        this.currentAdviceCurrentStreetName = currentAdviceCurrentStreetName;
    }

    public void setCurrentAdviceDistanceToAdvice(final int currentAdviceDistanceToAdvice) {
        this.currentAdviceDistanceToAdvice = currentAdviceDistanceToAdvice;
    }

    public void setCurrentAdviceDistanceToDestination(final int currentAdviceDistanceToDestination) {
        this.currentAdviceDistanceToDestination = currentAdviceDistanceToDestination;
    }

    public void setCurrentAdviceNextOsmStreetType(final int currentAdviceNextOsmStreetType) {
        this.currentAdviceNextOsmStreetType = currentAdviceNextOsmStreetType;
    }

    public void setCurrentAdviceNextStreetName(final String currentAdviceNextStreetName) {
        this.currentAdviceNextStreetName = currentAdviceNextStreetName;
    }

    public void setCurrentAdviceTimeToDestination(final int currentAdviceTimeToDestination) {
        this.currentAdviceTimeToDestination = currentAdviceTimeToDestination;
    }

    public void setCurrentAdviceVisualAdviceFile(final String currentAdviceVisualAdviceFile) {
        this.currentAdviceVisualAdviceFile = currentAdviceVisualAdviceFile;
    }

    public void setCurrentSpeed(final double currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    public void setCurrentSpeedLimit(final double currentSpeedLimit) {
        this.currentSpeedLimit = currentSpeedLimit;
    }

    /**
     * Stores the reference. Later changes to the descriptor remain visible through this state.
     */
    public void setFirstCrossingDescriptor(final SKCrossingDescriptor firstCrossingDescriptor) {
        this.firstCrossingDescriptor = firstCrossingDescriptor;
    }

    public void setLastAdvice(final boolean lastAdvice) {
        this.lastAdvice = lastAdvice;
    }

    public void setNextAdviceCurrentOsmStreetType(final int nextAdviceCurrentOsmStreetType) {
        this.nextAdviceCurrentOsmStreetType = nextAdviceCurrentOsmStreetType;
    }

    public void setNextAdviceCurrentStreetName(final String nextAdviceCurrentStreetName) {
        this.nextAdviceCurrentStreetName = nextAdviceCurrentStreetName;
    }

    public void setNextAdviceDistanceToAdvice(final int nextAdviceDistanceToAdvice) {
        this.nextAdviceDistanceToAdvice = nextAdviceDistanceToAdvice;
    }

    public void setNextAdviceNextOsmStreetType(final int nextAdviceNextOsmStreetType) {
        this.nextAdviceNextOsmStreetType = nextAdviceNextOsmStreetType;
    }

    public void setNextAdviceNextStreetName(final String nextAdviceNextStreetName) {
        this.nextAdviceNextStreetName = nextAdviceNextStreetName;
    }

    public void setNextAdviceVisualAdviceFile(final String nextAdviceVisualAdviceFile) {
        this.nextAdviceVisualAdviceFile = nextAdviceVisualAdviceFile;
    }

    public void setSecondCrossingDescriptor(final SKCrossingDescriptor secondCrossingDescriptor) {
        this.secondCrossingDescriptor = secondCrossingDescriptor;
    }

    public void setShowSignPost(final boolean showSignPost) {
        this.showSignPost = showSignPost;
    }

}
