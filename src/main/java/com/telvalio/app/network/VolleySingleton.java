package com.telvalio.app.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.telvalio.app.App;

import java.io.File;

/**
 * One Volley request queue and image loader for the whole app, on the application's Context.
 */
public class VolleySingleton {

    private static VolleySingleton sInstance;
    private final ImageLoader mImageLoader;

    private VolleySingleton() {
        // Built from its parts: Volley.newRequestQueue also names the legacy Apache HTTP client.
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(App.getInstance().getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        queue.start();
        mImageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            // Keeps the 20 most recent pictures in memory.
            private final LruCache<String, Bitmap> mCache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    public static synchronized VolleySingleton getInstance() {
        if (sInstance == null)
            sInstance = new VolleySingleton();
        return sInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
