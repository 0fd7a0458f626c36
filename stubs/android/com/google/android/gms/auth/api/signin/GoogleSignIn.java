// Stand-in for GoogleSignIn of Google Sign-In (play-services-auth), which the registry does not serve.
// GoogleSignInOptions and GoogleSignInAccount are the real classes of play-services-base; the account
// is built with that class's package constructor. The chosen account comes back in the extras "id",
// "email", "displayName" and "photoUrl" of the sign-in screen's result Intent (see GoogleSignInClient)
// and is kept in SharedPreferences until GoogleSignInClient.signOut().
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleSignIn {

    static final String PREFS = "google_sign_in_standin";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity.getApplicationContext());
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            return null;
        }
        return account(id, prefs.getString("email", null), prefs.getString("displayName", null),
                prefs.getString("photoUrl", null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        String id = data == null ? null : data.getStringExtra("id");
        if (TextUtils.isEmpty(id)) {
            // Cancelled, or the screen gave no account.
            source.setException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
            return source.getTask();
        }
        String email = data.getStringExtra("email");
        String displayName = data.getStringExtra("displayName");
        String photoUrl = data.getStringExtra("photoUrl");
        ActivityThread.currentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("id", id)
                .putString("email", email)
                .putString("displayName", displayName)
                .putString("photoUrl", photoUrl)
                .apply();
        source.setResult(account(id, email, displayName, photoUrl));
        return source.getTask();
    }

    private static GoogleSignInAccount account(String id, String email, String displayName, String photoUrl) {
        String idToken = unsignedJwt("sub", id, "email", email, "name", displayName, "picture", photoUrl);
        Uri photo = photoUrl == null ? null : Uri.parse(photoUrl);
        return new GoogleSignInAccount(3, id, idToken, email, displayName, photo, null, 0L, id,
                new ArrayList<>(), null, null);
    }

    /**
     * base64url(header) + "." + base64url(payload) + "." with no padding and an empty signature.
     * The payload holds the given name/value pairs whose value is not null.
     */
    private static String unsignedJwt(String... claims) {
        Map<String, String> payload = new LinkedHashMap<>();
        for (int i = 0; i < claims.length; i += 2) {
            if (claims[i + 1] != null) {
                payload.put(claims[i], claims[i + 1]);
            }
        }
        Map<String, String> header = new LinkedHashMap<>();
        header.put("alg", "none");
        header.put("typ", "JWT");
        return base64Url(new JSONObject(header)) + "." + base64Url(new JSONObject(payload)) + ".";
    }

    private static String base64Url(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
