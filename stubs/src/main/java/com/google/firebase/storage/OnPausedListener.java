// Stands in for Firebase Storage's OnPausedListener (com.google.firebase.storage), a file server no
// one can reach from here. Local copies are never paused, so it is never called.
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT> {
    void onPaused(ProgressT snapshot);
}
