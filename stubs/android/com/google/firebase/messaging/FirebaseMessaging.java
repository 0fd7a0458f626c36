// Stand-in for FirebaseMessaging of Firebase Cloud Messaging (firebase-messaging), which needs Google's
// servers. The token is made once for this install and kept in SharedPreferences of the application.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final Application application;

    private FirebaseMessaging(Application application) {
        this.application = application;
    }

    /** One instance per application. */
    public static synchronized FirebaseMessaging getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseMessaging(application);
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        SharedPreferences prefs = application.getSharedPreferences("firebase_messaging_standin",
                Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
