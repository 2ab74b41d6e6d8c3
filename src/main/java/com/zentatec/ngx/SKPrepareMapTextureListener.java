package com.zentatec.ngx;

/**
 * Listener used to send a confirmation when the
 * {@link SKMaps#prepareMapTexture(String, android.content.Context, String)} method result is obtained.
 *
 */
public interface SKPrepareMapTextureListener {

    /**
     * Method called when {@link SKMaps#prepareMapTexture(String, android.content.Context, String)} method obtained its result
     *
     * @param isRead - true - if the map textures were prepared, false otherwise.
     */
    void onMapTexturesPrepared(boolean isRead);
}
