// Stand-in for FirebaseUser of Firebase Authentication (firebase-auth), which the registry does not serve.
// getIdToken gives an unsigned JWT whose payload holds user_id and sub (the uid), email, name and picture.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String displayName, String photoUrl) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /** A new token is made on every call, so forceRefresh changes nothing. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("user_id", uid);
        payload.put("sub", uid);
        if (email != null) {
            payload.put("email", email);
        }
        if (displayName != null) {
            payload.put("name", displayName);
        }
        if (photoUrl != null) {
            payload.put("picture", photoUrl.toString());
        }
        Map<String, String> header = new LinkedHashMap<>();
        header.put("alg", "none");
        header.put("typ", "JWT");
        String token = base64Url(new JSONObject(header)) + "." + base64Url(new JSONObject(payload)) + ".";
        return Tasks.forResult(new GetTokenResult(token));
    }

    /** Sets the display name and/or photo the request carries and keeps them. */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayNameSet) {
            displayName = request.displayName;
        }
        if (request.photoUriSet) {
            photoUrl = request.photoUri;
        }
        auth.save(this);
        return Tasks.forResult(null);
    }

    private static String base64Url(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
