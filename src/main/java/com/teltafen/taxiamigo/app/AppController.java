/*
 * An Application subclass that stores itself in a static field when created and lazily builds one
 * Volley RequestQueue and, on top of it, one ImageLoader. getInstance returns null until onCreate
 * has run.
 */
package com.teltafen.taxiamigo.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's Application: one Volley queue and an ImageLoader with an in-memory cache.
 */
public class AppController extends Application {

    private static AppController _Instance;

    private RequestQueue _RequestQueue;
    private ImageLoader _ImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so that getInstance works from anywhere once the application has been created.
        _Instance = this;
    }

    public static synchronized AppController getInstance() {
        return _Instance;
    }

    public RequestQueue getRequestQueue() {
        // Created on first use with the application context, so the queue holds no activity.
        if (_RequestQueue == null) {
            _RequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return _RequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (_ImageLoader == null) {
            // sizeOf is not overridden, so this LruCache counts entries and not bytes: it keeps up
            // to 20 bitmaps, keyed by URL, and evicts the least recently used one.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
            _ImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String p_Url) {
                    return cache.get(p_Url);
                }

                @Override
                public void putBitmap(String p_Url, Bitmap p_Bitmap) {
                    cache.put(p_Url, p_Bitmap);
                }
            });
        }
        return _ImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> p_Request) {
        getRequestQueue().add(p_Request);
    }
}
