// Stand-in for LoadAdError of the Google Mobile Ads SDK (play-services-ads), which the registry does not
// serve. The stand-ins give only code 3, no ad to show.
package com.google.android.gms.ads;

public class LoadAdError {

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + "}";
    }
}
