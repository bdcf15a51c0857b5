// Stands in for Firebase Storage's StorageReference (com.google.firebase.storage), a file server
// no one can reach from here: a path under FirebaseStorage's local folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** {@code pathString} may hold several segments; extra slashes are dropped. */
    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String s : pathString.split("/")) {
            if (!s.isEmpty()) p.append(p.length() == 0 ? "" : "/").append(s);
        }
        return new StorageReference(p.toString());
    }

    /** Copies the Uri's bytes here; the task completes on the main looper. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        return new UploadTask(file(), uri, metadata);
    }

    public Task<Void> delete() {
        File file = file();
        if (file.isFile() && file.delete()) return Tasks.forResult(null);
        // Fails with FileNotFoundException here; Firebase Storage fails with a StorageException
        // instead.
        return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
    }

    private File file() {
        return new File(FirebaseStorage.folder(), path);
    }
}
