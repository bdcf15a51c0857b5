// Stands in for Firebase Storage's UploadTask (com.google.firebase.storage), a file server no one
// can reach from here: copies a file: or content: Uri (read through the app's ContentResolver)
// into the local storage folder in a job posted to the main looper, reports progress once when
// the bytes are in, then completes. Success and failure listeners are the real
// play-services-tasks ones (called on the main thread).
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.client.clearplan.cleardata.CleardataApplication;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> task = source.getTask();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    UploadTask(File target, Uri uri, StorageMetadata metadata) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                    : CleardataApplication.applicationContext.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new FileNotFoundException("Cannot read " + uri);
                target.getParentFile().mkdirs();
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                TaskSnapshot snapshot = new TaskSnapshot(Uri.fromFile(target), metadata);
                // Progress is reported once, after the whole copy, where Firebase Storage reports
                // it repeatedly as bytes are sent. A progress listener added after this job has
                // run is never called.
                for (OnProgressListener<? super TaskSnapshot> l : progressListeners) l.onProgress(snapshot);
                source.setResult(snapshot);
            } catch (Exception e) {
                source.setException(e);
            }
        });
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    /**
     * The listener is dropped, where Firebase Storage's UploadTask calls it each time the upload
     * pauses.
     */
    public UploadTask addOnPausedListener(OnPausedListener<? super TaskSnapshot> listener) {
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
    public Exception getException() {
        return task.getException();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X {
        return task.getResult(type);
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

    public class TaskSnapshot {
        private final Uri downloadUrl;
        private final StorageMetadata metadata;

        TaskSnapshot(Uri downloadUrl, StorageMetadata metadata) {
            this.downloadUrl = downloadUrl;
            this.metadata = metadata;
        }

        /** A file:// Uri of the stored copy. */
        public Uri getDownloadUrl() {
            return downloadUrl;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
