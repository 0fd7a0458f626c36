// Stand-in for MediaSource of the EasyImage library (pl.aprilapps.easyphotopicker), written from this
// app's callers: where a picked picture came from.
package pl.aprilapps.easyphotopicker;

public enum MediaSource {
    /** The chooser, when no picture came back from it. */
    CHOOSER,
    /** A picture an app handed out as a content or file Uri. */
    GALLERY,
    /** A picture just taken with the camera. */
    CAMERA
}
