package com.dorlenex.inspot.main.control.network.rest;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue and the image loader that uses it.
 */
public class RestController {

    /**
     * Number of decoded images kept in memory.
     */
    private static final int IMAGE_CACHE_SIZE = 20;

    public static final String SERVER_PROPERTY = "inspot.server";

    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    public RestController(Context context) {
        requestQueue = Volley.newRequestQueue(context, createHttpStack());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<>(IMAGE_CACHE_SIZE);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    private BaseHttpStack createHttpStack() {
        return new HurlStack(RestController::rewrite);
    }

    /**
     * With the system property inspot.server set (for example http://127.0.0.1:8089), a URL keeps
     * its path and query and goes to that host; unset, the URL stays as it is.
     */
    public static String rewrite(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null ? url : server + url.replaceFirst("^[a-zA-Z]+://[^/]*", "");
    }

    /**
     * A null request is skipped: REST clients return null when there is nothing to send, for
     * example a statistics cache hit or a body that failed to serialize.
     */
    public <T> void addToRequestQueue(Request<T> req, Object tag) {
        if (req != null) {
            req.setTag(tag);
            requestQueue.add(req);
        }
    }

    public void cancelPendingRequests(Object tag) {
        requestQueue.cancelAll(tag);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
