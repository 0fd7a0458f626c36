// Stand-in for GoogleSignInResult of Google Sign-In (play-services-auth), which the registry does not
// serve. The app names it only as a parameter type of an abstract method, so it has no members.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
}
