// Stand-in for AuthCredential of Firebase Authentication (firebase-auth), which the registry does not
// serve. It carries the Google ID token that FirebaseAuth.signInWithCredential reads.
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
