package com.zentatec.forevermapngtrial.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Memory cache of the images loaded by Volley, sized in kilobytes
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageCache {

    /**
     * @return an eighth of the memory the application may use, in kilobytes
     */
    public static int getDefaultLruCacheSize() {
        return (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
    }

    /**
     * @param maxSize
     *            the size of the cache in kilobytes
     */
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
