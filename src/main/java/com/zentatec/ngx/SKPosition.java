package com.zentatec.ngx;

/**
 * A geographical position (latitude and longitude), with the heading, speed and accuracy of the
 * fix it comes from.
 */
public class SKPosition {

    /** The latitude of the position. */
    private double latitude;

    /** The longitude of the position. */
    private double longitude;

    /** The heading, in degrees. */
    private double heading;

    /** The speed, in meters per second. */
    private double speed;

    /** The accuracy, in meters. */
    private double accuracy;

    /**
     * Latitude comes first here, while the map methods take longitude first.
     */
    public SKPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getHeading() {
        return heading;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    /**
     * Two positions are equal when latitude and longitude are; heading, speed and accuracy do not
     * count, so a position works as a map key for the place it names.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SKPosition)) {
            return false;
        }
        SKPosition other = (SKPosition) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return "[latitude = " + latitude + ", longitude = " + longitude + "]";
    }
}
