/*
 * Drives the documents list through a full download cycle under Robolectric: a user is granted a
 * module, the list shows each document's name, date and size, and one document is downloaded,
 * opened and deleted through the list's dialogs. SystemDownloads replaces the download manager and
 * keeps each enqueued request in a static field. completeDownload fetches that request's URI to
 * its destination, marks it successful and broadcasts completion, which is how the test moves a
 * download past pending. The status helper reads a row's status text and treats a hidden view as
 * empty.
 */
package com.lorrolio.apps.igub2.fragments;

import static com.lorrolio.apps.igub2.TestSupport.*;
import static com.lorrolio.apps.igub2.fragments.ListsTest.*;
import static org.junit.Assert.*;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.activities.MainActivity;
import com.lorrolio.apps.igub2.objects.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DocumentsTest.SystemDownloads.class)
public class DocumentsTest {

    /**
     * Robolectric's download manager, answering a new request as the system does: pending, with an
     * id from 1 on (Robolectric counts from 0, which the app reads as no download).
     */
    @Implements(DownloadManager.class)
    public static class SystemDownloads extends ShadowDownloadManager {
        /**
         * The request from the latest enqueue, which completeDownload acts on, so one download has
         * to be finished before another is started.
         */
        static DownloadManager.Request last;

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            // A zero id is discarded by enqueuing the same request again, which takes the next id.
            if (id == 0) {
                id = super.enqueue(request);
            }
            ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_PENDING);
            last = request;
            return id;
        }
    }

    /** Plays the system's download service: fetches the file, marks it done and says so. */
    private static void completeDownload() throws Exception {
        // The request's shadow holds the URI and destination the app set on it.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(SystemDownloads.last);
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            // REPLACE_EXISTING lets the copy overwrite a file already at the destination instead
            // of throwing.
            Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Set before the broadcast, so a receiver that queries the id on arrival already finds it
        // successful.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The extra carries the request's id, which lets the app match the broadcast to the
        // download it started.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
    }

    private static String status(FRAG_LIST docs, String name) {
        // The row is found by the title's position among the rows on screen; a name not on screen
        // gives index -1, getChildAt returns null and the lookup fails.
        TextView status = list(docs).getChildAt(column(docs, R.id.title).indexOf(name)).findViewById(R.id.status);
        // A hidden status reads as empty, so waiting for an empty string also covers a row whose
        // status view was hidden after deletion.
        return status.isShown() ? status.getText().toString() : "";
    }

    @Test
    public void documentsDownloadOpenAndDeleteForAUserWhoBoughtAModule() throws Exception {
        MainActivity main = enterAs("docs-buyer");
        backend().grantModule("docs-buyer", 1, 12);
        // Opening My modules loads the new grant, so the user counts as a buyer before the
        // documents list is opened.
        open(main, R.id.main_my_modules, 6);
        assertTrue(User.getInstance().algunComprat());

        FRAG_LIST docs = open(main, R.id.main_documents, 28);
        // Name, then date and size from the stored metadata.
        List<String> names = column(docs, R.id.title);
        assertTrue(names.containsAll(List.of("calendario.pdf", "guia-de-estudio.txt")));
        // The date column's text ends with the size; the row is picked by its title's position.
        assertTrue(column(docs, R.id.date).get(names.indexOf("calendario.pdf")).endsWith(" · 636 B"));

        tap(docs, R.id.title, "calendario.pdf");
        // On a file not yet on the device, the tap raises dialog 8510, whose positive button
        // starts the download.
        press(dialog(docs, 8510), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> status(docs, "calendario.pdf").equals("Downloading…"));
        completeDownload();
        waitFor(() -> status(docs, "calendario.pdf").equals("Downloaded"));
        // The app saves into its external Documents directory under the document's own name.
        File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "calendario.pdf");
        assertTrue(file.length() > 0);

        tap(docs, R.id.title, "calendario.pdf");
        // Once the file is downloaded, the same tap raises dialog 8500 instead; its positive
        // button starts a chooser that wraps the view intent.
        Intent chooser = nextStarted(main, () -> press(dialog(docs, 8500), DialogInterface.BUTTON_POSITIVE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is shared through a content URI of the file provider rather than its path,
        // typed from its extension.
        assertEquals("content://com.lorrolio.apps.iopos.icnp.fileprovider/documents/calendario.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());

        tap(docs, R.id.title, "calendario.pdf");
        // The negative button of the same dialog deletes the local copy, after which the row's
        // status is hidden or blank.
        press(dialog(docs, 8500), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> status(docs, "calendario.pdf").isEmpty());
        assertFalse(file.exists());
    }
}
