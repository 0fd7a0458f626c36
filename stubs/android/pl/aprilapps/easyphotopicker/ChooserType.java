// Stand-in for ChooserType of the EasyImage library (pl.aprilapps.easyphotopicker), written from this
// app's callers: which sources EasyImage.openChooser offers.
package pl.aprilapps.easyphotopicker;

public enum ChooserType {
    /** The gallery (any app that hands out a picture) and the camera. */
    CAMERA_AND_GALLERY
}
