// Stand-in for AdRequest of the Google Mobile Ads SDK (play-services-ads), which the registry does not serve.
// The app builds it with no targeting, and the stand-in serves no ads, so it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
