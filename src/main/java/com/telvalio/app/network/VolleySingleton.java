/*
 * Builds, on the first getInstance call, one Volley request queue on the application Context and
 * one ImageLoader that fetches through it and caches bitmaps by URL. Every later call returns the
 * same object, so all screens share the queue and the cache.
 */
package com.telvalio.app.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.telvalio.app.App;

/**
 * One Volley request queue and image loader for the whole app, on the application's Context.
 */
public class VolleySingleton {

    private static VolleySingleton sInstance;
    private final ImageLoader mImageLoader;

    private VolleySingleton() {
        RequestQueue queue = Volley.newRequestQueue(App.getInstance());
        mImageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            // Keeps the 20 most recent pictures in memory.
            private final LruCache<String, Bitmap> mCache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                // A miss returns null, which makes the ImageLoader fetch the URL.
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so that two threads calling first at the same moment cannot each build a queue.
     */
    public static synchronized VolleySingleton getInstance() {
        if (sInstance == null)
            sInstance = new VolleySingleton();
        return sInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
