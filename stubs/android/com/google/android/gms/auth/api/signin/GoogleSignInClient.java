// Stand-in for GoogleSignInClient of Google Sign-In (play-services-auth), which the registry does not
// serve. getSignInIntent() gives an Intent with the action "com.google.android.gms.auth.api.signin.SIGN_IN"
// that no activity answers in the app: the one who plays the sign-in screen answers it with RESULT_OK and
// a result Intent whose String extras "id", "email", "displayName" and "photoUrl" are the chosen account,
// or with RESULT_CANCELED and no data (see GoogleSignIn.getSignedInAccountFromIntent).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.api.signin.SIGN_IN");
    }

    /** Forgets the signed-in account, so GoogleSignIn.getLastSignedInAccount gives null. */
    public Task<Void> signOut() {
        context.getSharedPreferences(GoogleSignIn.PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        return Tasks.forResult(null);
    }
}
