// Stands in for Firebase Storage (com.google.firebase.storage), a file server no one can reach
// from here: objects are kept as files under one local folder, the system property
// `cleardata.storage.dir` (default: <java.io.tmpdir>/cleardata-storage), at their storage path.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() { }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File folder() {
        return new File(System.getProperty("cleardata.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "cleardata-storage").getPath()));
    }
}
