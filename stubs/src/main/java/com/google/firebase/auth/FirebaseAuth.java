// Stands in for Firebase Authentication (com.google.firebase.auth), a sign-in service no one can
// reach from here. Plain stand-in: any non-empty email with any non-empty password signs in (an
// empty one fails with a message); the uid is derived from the email, and id tokens are opaque
// random strings. Tasks are the real play-services-tasks ones.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() { }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // Firebase throws on this at once; here the task fails instead.
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The email address and the password must not be empty."));
        }
        currentUser = new FirebaseUser(email.trim());
        return Tasks.forResult(new AuthResult() { });
    }

    /** The user of the last successful sign-in; null before any. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
