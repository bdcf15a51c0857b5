// Stands in for Firebase Storage's OnProgressListener (com.google.firebase.storage), a file server
// no one can reach from here.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
