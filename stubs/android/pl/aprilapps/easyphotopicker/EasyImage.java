// Stand-in for the EasyImage library (pl.aprilapps.easyphotopicker), written from this app's callers.
// openChooser asks the system for a picture (ACTION_GET_CONTENT for images, offered in a chooser together
// with the camera); handleActivityResult copies what came back into <cache>/<folder name>/ and reports
// the files. The camera is asked without an output file, so it hands back its small preview picture.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class EasyImage {

    static final int REQUEST_CODE_CHOOSER = 0x4201;

    private final Context context;
    private final ChooserType chooserType;
    private final String folderName;
    private final boolean allowMultiple;

    private EasyImage(Builder builder) {
        this.context = builder.context;
        this.chooserType = builder.chooserType;
        this.folderName = builder.folderName;
        this.allowMultiple = builder.allowMultiple;
    }

    public void openChooser(Fragment fragment) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        if (allowMultiple) {
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent chooser = Intent.createChooser(pick, null);
        if (chooserType == ChooserType.CAMERA_AND_GALLERY) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        }
        fragment.startActivityForResult(chooser, REQUEST_CODE_CHOOSER);
    }

    /** Handles the chooser's result; results of other requests are left alone. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        if (requestCode != REQUEST_CODE_CHOOSER) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onCanceled(MediaSource.CHOOSER);
            return;
        }
        Context ctx = activity != null ? activity : context;
        MediaSource source = MediaSource.CHOOSER;
        try {
            if (data == null) {
                throw new IOException("The chooser returned no picture");
            }
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (allowMultiple && clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    if (clip.getItemAt(i).getUri() != null) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            } else if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getUri() != null) {
                uris.add(clip.getItemAt(0).getUri());
            }

            List<MediaFile> files = new ArrayList<>();
            if (!uris.isEmpty()) {
                source = MediaSource.GALLERY;
                for (Uri uri : uris) {
                    files.add(new MediaFile(copy(ctx, uri)));
                }
            } else if (data.getParcelableExtra("data") instanceof Bitmap) {
                source = MediaSource.CAMERA;
                // The photo saved here is the camera's small preview from the "data" extra, scaled
                // down from what the sensor took. EasyImage itself gives the camera an output file
                // to write into, and so returns the full-size photo.
                files.add(new MediaFile(save(ctx, (Bitmap) data.getParcelableExtra("data"))));
            } else {
                throw new IOException("The chooser returned no picture");
            }
            callback.onMediaFilesPicked(files.toArray(new MediaFile[0]), source);
        } catch (IOException | SecurityException e) {
            callback.onImagePickerError(e, source);
        }
    }

    private File folder(Context ctx) throws IOException {
        File folder = new File(ctx.getCacheDir(), folderName);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot make " + folder);
        }
        return folder;
    }

    private File copy(Context ctx, Uri uri) throws IOException {
        String extension = null;
        String type = ctx.getContentResolver().getType(uri);
        if (type != null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        }
        if (extension == null) {
            extension = "jpg";
        }
        File file = File.createTempFile("picked_", "." + extension, folder(ctx));
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private File save(Context ctx, Bitmap bitmap) throws IOException {
        File file = File.createTempFile("camera_", ".jpg", folder(ctx));
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("Cannot write " + file);
            }
        }
        return file;
    }

    public static class Builder {

        private final Context context;
        private ChooserType chooserType = ChooserType.CAMERA_AND_GALLERY;
        private String folderName = "picked";
        private boolean allowMultiple;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Whether picked pictures should also be copied to the public gallery. This stand-in keeps them
         * in the app's cache only, which is what the app asks for (false).
         */
        public Builder setCopyImagesToPublicGalleryFolder(boolean copy) {
            return this;
        }

        public Builder setChooserType(ChooserType chooserType) {
            this.chooserType = chooserType;
            return this;
        }

        /** Name of the folder, under the app's cache, that picked pictures are copied into. */
        public Builder setFolderName(String folderName) {
            this.folderName = folderName;
            return this;
        }

        public Builder allowMultiple(boolean allowMultiple) {
            this.allowMultiple = allowMultiple;
            return this;
        }

        public EasyImage build() {
            return new EasyImage(this);
        }
    }
}
