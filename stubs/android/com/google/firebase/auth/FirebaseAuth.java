// Stand-in for FirebaseAuth of Firebase Authentication (firebase-auth), which the registry does not serve.
// signInWithCredential signs in the user that the Google ID token's claims describe (uid = "sub"); that
// user stays the current user, also across app restarts (SharedPreferences of the application), until
// signOut().
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Keeps one signed-in user in memory and in the application's SharedPreferences until signOut.
 * Unlike Firebase, which checks a credential with its servers, signInWithCredential here reads the
 * user straight from the ID token's payload claims and completes its task at once.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final Application application;
    private FirebaseUser currentUser;

    private FirebaseAuth(Application application) {
        this.application = application;
        SharedPreferences prefs = prefs();
        String uid = prefs.getString("uid", null);
        if (uid != null) {
            currentUser = new FirebaseUser(this, uid, prefs.getString("email", null),
                    prefs.getString("displayName", null), prefs.getString("photoUrl", null));
        }
    }

    /** One instance per application: a new process starts from what was kept. */
    public static synchronized FirebaseAuth getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseAuth(application);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        try {
            String[] parts = credential.idToken.split("\\.");
            JSONObject claims = new JSONObject(new String(
                    Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                    StandardCharsets.UTF_8));
            FirebaseUser user = new FirebaseUser(this, claims.getString("sub"), claims.optString("email", null),
                    claims.optString("name", null), claims.optString("picture", null));
            currentUser = user;
            save(user);
            source.setResult(new AuthResult(user));
        } catch (JSONException | RuntimeException e) {
            source.setException(new Exception("The Google ID token cannot be read", e));
        }
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
        prefs().edit().clear().apply();
    }

    void save(FirebaseUser user) {
        if (user != currentUser) {
            return;
        }
        prefs().edit()
                .putString("uid", user.getUid())
                .putString("email", user.getEmail())
                .putString("displayName", user.getDisplayName())
                .putString("photoUrl", user.getPhotoUrl() == null ? null : user.getPhotoUrl().toString())
                .apply();
    }

    private SharedPreferences prefs() {
        return application.getSharedPreferences("firebase_auth_standin", Context.MODE_PRIVATE);
    }
}
