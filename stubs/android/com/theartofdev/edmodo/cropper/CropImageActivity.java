// Stand-in for the crop screen of the android-image-cropper library (com.theartofdev.edmodo.cropper),
// written from this app's callers. It keeps the largest centred area of the asked aspect ratio, scales
// it to the requested size and shows it; its button (android.R.id.button1, titled as asked) writes the
// picture as a JPEG of the asked quality into the app's cache and returns its file Uri. Back cancels.
// A picture that cannot be read or written returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private Bitmap cropped;
    private int quality;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        int requestedWidth = intent.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
        int requestedHeight = intent.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
        quality = intent.getIntExtra(CropImage.EXTRA_QUALITY, 90);

        try {
            cropped = crop(source, aspectX, aspectY, requestedWidth, requestedHeight);
        } catch (IOException e) {
            finishWithError(e);
            return;
        }

        CropImageView imageView = new CropImageView(this);
        imageView.setGuidelines((CropImageView.Guidelines) intent.getSerializableExtra(CropImage.EXTRA_GUIDELINES));
        CropImageView.ScaleType scaleType = (CropImageView.ScaleType) intent.getSerializableExtra(CropImage.EXTRA_SCALE_TYPE);
        if (scaleType != null) {
            imageView.setScaleType(scaleType.imageScaleType);
        }
        imageView.setImageBitmap(cropped);

        Button cropButton = new Button(this);
        cropButton.setId(android.R.id.button1);
        String title = intent.getStringExtra(CropImage.EXTRA_BUTTON_TITLE);
        cropButton.setText(title != null ? title : "OK");
        cropButton.setOnClickListener(v -> save());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(cropButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    /**
     * Reads the picture, keeps the largest centred area of aspectX:aspectY (the whole picture when no
     * ratio is given) and scales that to the requested size (kept as it is when none is given).
     */
    private Bitmap crop(Uri source, int aspectX, int aspectY, int requestedWidth, int requestedHeight) throws IOException {
        if (source == null) {
            throw new IOException("No picture to crop");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not a picture: " + source);
        }

        // Reads a smaller copy when the crop would still be at least the requested size.
        int[] area = centredArea(bounds.outWidth, bounds.outHeight, aspectX, aspectY);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (requestedWidth > 0 && requestedHeight > 0) {
            while (area[2] / (options.inSampleSize * 2) >= requestedWidth
                    && area[3] / (options.inSampleSize * 2) >= requestedHeight) {
                options.inSampleSize *= 2;
            }
        }
        Bitmap picture;
        try (InputStream in = open(source)) {
            picture = BitmapFactory.decodeStream(in, null, options);
        }
        if (picture == null) {
            throw new IOException("Cannot read the picture: " + source);
        }

        area = centredArea(picture.getWidth(), picture.getHeight(), aspectX, aspectY);
        Bitmap result = Bitmap.createBitmap(picture, area[0], area[1], area[2], area[3]);
        if (requestedWidth > 0 && requestedHeight > 0
                && (result.getWidth() != requestedWidth || result.getHeight() != requestedHeight)) {
            result = Bitmap.createScaledBitmap(result, requestedWidth, requestedHeight, true);
        }
        return result;
    }

    /** {left, top, width, height} of the largest centred area of aspectX:aspectY inside width x height. */
    private static int[] centredArea(int width, int height, int aspectX, int aspectY) {
        int areaWidth = width;
        int areaHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                areaWidth = Math.max(1, (int) ((long) height * aspectX / aspectY));
            } else {
                areaHeight = Math.max(1, (int) ((long) width * aspectY / aspectX));
            }
        }
        return new int[] {(width - areaWidth) / 2, (height - areaHeight) / 2, areaWidth, areaHeight};
    }

    private InputStream open(Uri source) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("Cannot open " + source);
        }
        return in;
    }

    private void save() {
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("Cannot write " + file);
            }
        } catch (IOException e) {
            finishWithError(e);
            return;
        }
        Intent data = new Intent();
        data.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file));
        setResult(RESULT_OK, data);
        finish();
    }

    private void finishWithError(Exception error) {
        Intent data = new Intent();
        data.putExtra(CropImage.EXTRA_RESULT_ERROR, error);
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        finish();
    }
}
