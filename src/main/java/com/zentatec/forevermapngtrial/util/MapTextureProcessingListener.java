package com.zentatec.forevermapngtrial.util;

/**
 * Interface to be notified about the result after verifying the map style 
 * 
 */
public interface MapTextureProcessingListener {

    /**
     * Notifies the current classes that the map textures are verified and the result
     * @param wasUnzipSuccessful - true if all textures where successfully verified, false otherwise
     */
    public void notifyMapTextureFinished(boolean wasUnzipSuccessful);
}
