// Stand-in for GetTokenResult of Firebase Authentication (firebase-auth), which the registry does not serve.
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
