// Stand-in for DefaultCallback of the EasyImage library (pl.aprilapps.easyphotopicker), written from this
// app's callers: what EasyImage.handleActivityResult reports.
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback {

    public abstract void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source);

    public abstract void onImagePickerError(Throwable error, MediaSource source);

    public abstract void onCanceled(MediaSource source);
}
