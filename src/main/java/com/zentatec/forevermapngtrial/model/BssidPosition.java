package com.zentatec.forevermapngtrial.model;

import com.zentatec.ngx.SKPosition;

/**
 * Class encapsulating the bssid value, ssid value and the latitude/longitude coordinates associated to that bssid
 */
public class BssidPosition extends SKPosition {

    /**
     * the bssid value
     */
    private String bssid;

    /**
     * the ssid value
     */
    private String ssid;
    
    /**
     * the signal level
     */
    private int signalLevel;

    /**
     * Custom constructor with parameters to initialize the latitude/longitude members and the bssid/ssid values
     * 
     * @param bssid
     * @param ssid
     * @param latitude
     * @param longitude
     */
    public BssidPosition(String bssid, String ssid, double latitude, double longitude) {
        // With this constructor signalLevel stays 0.
        super(latitude, longitude);
        this.bssid = bssid;
        this.ssid = ssid;
    }
    
    /**
     * Custom constructor with parameters to initialize the bssid/ssid values and signal level
     * 
     * @param bssid
     * @param ssid
     * @param signalLevel
     */
    public BssidPosition(String bssid, String ssid, int signalLevel) {
        // Both coordinates are set to 1000. This lies outside the valid latitude (-90..90) and
        // longitude (-180..180) ranges.
        super(1000, 1000);
        this.bssid = bssid;
        this.ssid = ssid;
        this.signalLevel = signalLevel;
    }

    /**
     * Gets bssid value
     * 
     * @return
     */
    public String getBssid() {
        return bssid;
    }

    /**
     * Sets bssidvalue
     * 
     * @param bssid
     */
    public void setBssid(String bssid) {
        // Only bssid can change after construction. ssid and signalLevel have no setters.
        this.bssid = bssid;
    }

    /**
     * Gets ssid
     * 
     * @return
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * Gets signal level
     * 
     * @return
     */
    public int getSignalLevel(){
        return signalLevel;
    }
    
}
