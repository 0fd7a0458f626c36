// Stand-in for UploadTask of Cloud Storage for Firebase (firebase-storage), which the registry does not
// serve. A Task of the upload that StorageReference.putFile starts: the Uri's bytes are sent off the main
// thread with PUT https://firebase.example/storage/o/<path>; progress, success and failure listeners run on
// the main thread. The Task work is done by a TaskCompletionSource of play-services-tasks.
package com.google.firebase.storage;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Each instance starts its upload at once on the shared network pool. The whole Uri is read into
 * memory and sent with PUT in 16 KiB chunks, and the outcome completes an inner Task that every
 * overridden Task method forwards to. Progress goes through its own listener list, posted to the
 * main thread. Unlike the library's UploadTask, this one has no pause, resume or cancel, and the
 * Task methods it does not override, such as addOnCompleteListener or continueWith, keep Task's
 * defaults, which throw UnsupportedOperationException.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    private static final int CHUNK = 16 * 1024;

    private final Task<TaskSnapshot> task;
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    UploadTask(StorageReference reference, ContentResolver resolver, Uri file, String contentType) {
        TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
        task = source.getTask();
        StorageReference.NETWORK.execute(() -> {
            try {
                source.setResult(upload(reference, resolver, file, contentType));
            } catch (Exception e) {
                source.setException(e);
            }
        });
    }

    private TaskSnapshot upload(StorageReference reference, ContentResolver resolver, Uri file, String contentType)
            throws IOException {
        byte[] bytes = read(resolver, file);
        String url = reference.objectUrl();
        HttpURLConnection connection = StorageReference.open(url);
        try {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    contentType == null ? "application/octet-stream" : contentType);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                for (int sent = 0; sent < bytes.length; ) {
                    int n = Math.min(CHUNK, bytes.length - sent);
                    out.write(bytes, sent, n);
                    sent += n;
                    TaskSnapshot snapshot = new TaskSnapshot(reference, sent, bytes.length);
                    mainThread.post(() -> {
                        for (OnProgressListener<? super TaskSnapshot> listener : progressListeners) {
                            listener.onProgress(snapshot);
                        }
                    });
                }
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + url);
            }
        } finally {
            connection.disconnect();
        }
        return new TaskSnapshot(reference, bytes.length, bytes.length);
    }

    private static byte[] read(ContentResolver resolver, Uri file) throws IOException {
        InputStream in = resolver.openInputStream(file);
        if (in == null) {
            throw new FileNotFoundException("Cannot read " + file);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Told, on the main thread, each time a part of the bytes has been sent. */
    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        // Only this plain form exists here, and its listeners always run on the main thread; the
        // library also offers Activity and Executor forms and removeOnProgressListener.
        progressListeners.add(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    /** The state of the upload: bytes sent so far, of how many, to which object. */
    public static class TaskSnapshot {

        private final StorageReference storage;
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(StorageReference storage, long bytesTransferred, long totalByteCount) {
            this.storage = storage;
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        public StorageReference getStorage() {
            return storage;
        }
    }
}
