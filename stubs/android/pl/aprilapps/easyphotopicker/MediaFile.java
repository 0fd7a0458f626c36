// Stand-in for MediaFile of the EasyImage library (pl.aprilapps.easyphotopicker), written from this
// app's callers: a picked picture, copied into a file of the app's own.
package pl.aprilapps.easyphotopicker;

import java.io.File;

public class MediaFile {

    private final File file;

    MediaFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
