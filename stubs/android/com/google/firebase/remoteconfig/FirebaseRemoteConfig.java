// Stand-in for FirebaseRemoteConfig of Firebase Remote Config (firebase-config), which the registry does
// not serve. fetchAndActivate() reads the JSON object of https://firebase.example/remoteconfig off the main
// thread and makes its values the active ones. Every fetch goes to the server: the app asks for a minimum
// fetch interval of one second, and no throttling is done.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseRemoteConfig {

    private static final String URL = "https://firebase.example/remoteconfig";

    private static final Executor NETWORK = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "remoteconfig-standin");
        thread.setDaemon(true);
        return thread;
    });

    private static FirebaseRemoteConfig instance;

    private final Application application;
    private volatile Map<String, String> active = Collections.emptyMap();

    private FirebaseRemoteConfig(Application application) {
        this.application = application;
    }

    /** One instance per application: a new process starts with no active values. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseRemoteConfig(application);
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Succeeds with true when the fetched values differ from the active ones they replace. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.call(NETWORK, () -> {
            JSONObject json = new JSONObject(get(URL));
            Map<String, String> fetched = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, json.getString(key));
            }
            boolean changed = !fetched.equals(active);
            active = Collections.unmodifiableMap(fetched);
            return changed;
        });
    }

    /** The active value, or "" when the key has none. */
    public String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    /** True for an active value "true" or "1" (in any case); false otherwise, also for no value. */
    public boolean getBoolean(String key) {
        String value = active.get(key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
