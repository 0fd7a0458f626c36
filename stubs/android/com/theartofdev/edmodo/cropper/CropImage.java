// Stand-in for CropImage of the android-image-cropper library (com.theartofdev.edmodo.cropper), written
// from this app's callers: a builder that starts CropImageActivity for a picture Uri, and the parsing of
// the activity's result.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Each builder option goes to CropImageActivity as its own Intent extra, and only a Uri and an
 * error come back; the library's ActivityResult also holds the original Uri, crop rectangle and
 * rotation.
 */
public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 0x4301;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 0x4302;

    static final String EXTRA_SOURCE = "com.theartofdev.edmodo.cropper.SOURCE";
    static final String EXTRA_GUIDELINES = "com.theartofdev.edmodo.cropper.GUIDELINES";
    static final String EXTRA_ASPECT_X = "com.theartofdev.edmodo.cropper.ASPECT_X";
    static final String EXTRA_ASPECT_Y = "com.theartofdev.edmodo.cropper.ASPECT_Y";
    static final String EXTRA_SCALE_TYPE = "com.theartofdev.edmodo.cropper.SCALE_TYPE";
    static final String EXTRA_BUTTON_TITLE = "com.theartofdev.edmodo.cropper.BUTTON_TITLE";
    static final String EXTRA_REQUESTED_WIDTH = "com.theartofdev.edmodo.cropper.REQUESTED_WIDTH";
    static final String EXTRA_REQUESTED_HEIGHT = "com.theartofdev.edmodo.cropper.REQUESTED_HEIGHT";
    static final String EXTRA_QUALITY = "com.theartofdev.edmodo.cropper.QUALITY";
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";
    static final String EXTRA_RESULT_ERROR = "com.theartofdev.edmodo.cropper.RESULT_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    /** The result the crop screen sent back, or null when it sent none (for instance when cancelled). */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getParcelableExtra(EXTRA_RESULT_URI);
        Exception error = (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR);
        return new ActivityResult(uri, error);
    }

    public static final class ActivityBuilder {

        private final Uri source;
        private CropImageView.Guidelines guidelines;
        private int aspectX;
        private int aspectY;
        private CropImageView.ScaleType scaleType;
        private String cropButtonTitle;
        private int requestedWidth;
        private int requestedHeight;
        private int quality = 90;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        /** Width to height ratio of the crop; the largest centred area of that shape is kept. */
        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            // The crop here is always the largest centred area of this ratio, whereas the library
            // lets the user move and resize a crop window held to it.
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            return this;
        }

        public ActivityBuilder setScaleType(CropImageView.ScaleType scaleType) {
            this.scaleType = scaleType;
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(String title) {
            this.cropButtonTitle = title;
            return this;
        }

        /** Size in pixels the cropped picture is scaled to. */
        public ActivityBuilder setRequestedSize(int width, int height) {
            // Here the picture is stretched to exactly this size, even upward, whereas the
            // library's default keeps the aspect ratio and only shrinks to fit inside it.
            this.requestedWidth = width;
            this.requestedHeight = height;
            return this;
        }

        /** JPEG quality, 0 to 100. */
        public ActivityBuilder setOutputCompressQuality(int quality) {
            this.quality = quality;
            return this;
        }

        /** Opens the crop screen; its result comes back to the fragment's onActivityResult. */
        public void start(Context context, Fragment fragment) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            intent.putExtra(EXTRA_GUIDELINES, guidelines);
            intent.putExtra(EXTRA_ASPECT_X, aspectX);
            intent.putExtra(EXTRA_ASPECT_Y, aspectY);
            intent.putExtra(EXTRA_SCALE_TYPE, scaleType);
            intent.putExtra(EXTRA_BUTTON_TITLE, cropButtonTitle);
            intent.putExtra(EXTRA_REQUESTED_WIDTH, requestedWidth);
            intent.putExtra(EXTRA_REQUESTED_HEIGHT, requestedHeight);
            intent.putExtra(EXTRA_QUALITY, quality);
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {

        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
