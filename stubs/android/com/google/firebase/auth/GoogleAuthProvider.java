// Stand-in for GoogleAuthProvider of Firebase Authentication (firebase-auth), which the registry does not
// serve.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    /** A credential from a Google ID token; the app passes no access token. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
