// Stand-in for UserProfileChangeRequest of Firebase Authentication (firebase-auth), which the registry does
// not serve. FirebaseUser.updateProfile applies the fields that were set.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Records which of name and photo were set, null included; unlike Firebase's class, it has no
 * public getters.
 */
public class UserProfileChangeRequest {

    final boolean displayNameSet;
    final String displayName;
    final boolean photoUriSet;
    final Uri photoUri;

    private UserProfileChangeRequest(Builder builder) {
        displayNameSet = builder.displayNameSet;
        displayName = builder.displayName;
        photoUriSet = builder.photoUriSet;
        photoUri = builder.photoUri;
    }

    public static class Builder {

        private boolean displayNameSet;
        private String displayName;
        private boolean photoUriSet;
        private Uri photoUri;

        public Builder() {
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            displayNameSet = true;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            this.photoUri = photoUri;
            photoUriSet = true;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(this);
        }
    }
}
