// Stand-in for StorageReference of Cloud Storage for Firebase (firebase-storage), which the registry does not
// serve. Backed by https://firebase.example/storage/: GET list?prefix=<folder> lists a folder's files with
// their metadata, GET o/<path> gives an object's bytes (its download URL), PUT o/<path> stores them.
// Network work runs off the main thread; listeners run on the main thread.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StorageReference {

    static final String BASE = "https://firebase.example/storage/";

    static final Executor NETWORK = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "storage-standin");
        thread.setDaemon(true);
        return thread;
    });

    /** Path in the bucket, without a leading or trailing "/"; "" for the root. */
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String joined = path.isEmpty() ? childPath : path + "/" + childPath;
        StringBuilder normalized = new StringBuilder();
        for (String segment : joined.split("/")) {
            if (!segment.isEmpty()) {
                normalized.append(normalized.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(normalized.toString());
    }

    /** The last segment of the path. */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The files directly in this folder. */
    public Task<ListResult> listAll() {
        return Tasks.call(NETWORK, () -> {
            JSONArray entries = list(path);
            List<StorageReference> items = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                items.add(new StorageReference("").child(entries.getJSONObject(i).getString("path")));
            }
            return new ListResult(items);
        });
    }

    /** Found in the listing of the parent folder; fails when the object is not there. */
    public Task<StorageMetadata> getMetadata() {
        return Tasks.call(NETWORK, () -> {
            int slash = path.lastIndexOf('/');
            JSONArray entries = list(slash < 0 ? "" : path.substring(0, slash));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (new StorageReference("").child(entry.getString("path")).path.equals(path)) {
                    return new StorageMetadata(entry.getString("name"), entry.getString("contentType"),
                            entry.getLong("created"), entry.getLong("size"));
                }
            }
            throw new FileNotFoundException("Object does not exist: " + path);
        });
    }

    /** The object's URL; fails when the server has no such object. */
    public Task<Uri> getDownloadUrl() {
        return Tasks.call(NETWORK, () -> {
            String url = objectUrl();
            HttpURLConnection connection = open(url);
            try {
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new FileNotFoundException("Object does not exist: " + path);
                } else if (code >= 400) {
                    throw new IOException("HTTP " + code + " from " + url);
                }
            } finally {
                connection.disconnect();
            }
            return Uri.parse(url);
        });
    }

    /** Uploads the bytes of a local file or content Uri, with the metadata's content type. */
    public UploadTask putFile(Uri file, StorageMetadata metadata) {
        return new UploadTask(this, ActivityThread.currentApplication().getContentResolver(), file,
                metadata == null ? null : metadata.getContentType());
    }

    String objectUrl() {
        return BASE + "o/" + Uri.encode(path, "/");
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection;
    }

    private static JSONArray list(String folder) throws Exception {
        String url = BASE + "list?prefix=" + Uri.encode(folder, "/");
        HttpURLConnection connection = open(url);
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return new JSONArray(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
