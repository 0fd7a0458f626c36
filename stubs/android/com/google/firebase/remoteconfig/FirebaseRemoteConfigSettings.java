// Stand-in for FirebaseRemoteConfigSettings of Firebase Remote Config (firebase-config), which the registry
// does not serve. The app asks for a one-second minimum fetch interval; FirebaseRemoteConfig fetches on
// every call, so the interval is not kept.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {

        public Builder() {
        }

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
