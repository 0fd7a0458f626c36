package com.lorrolio.apps.igub2.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * One Volley request queue for the whole app, bound to the application context.
 */
public class VOLLEY {

    private static VOLLEY instance;
    private final RequestQueue requestQueue;

    private VOLLEY(Context context) {
        // Built by hand with the HttpURLConnection stack: Volley.newRequestQueue(Context) also
        // refers to the Apache HTTP client, which current platforms no longer ship.
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    public static synchronized VOLLEY getInstance(Context context) {
        if (instance == null) {
            instance = new VOLLEY(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        requestQueue.add(req);
    }
}
