// Stands in for the Firebase Realtime Database client's DatabaseError
// (com.google.firebase.database; the SDK is not served by any reachable registry). The in-memory
// tree never cancels a listener, so only FirebaseUI's own calls build or read one.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public static DatabaseError fromStatus(String status, String reason, String details) {
        return new DatabaseError(reason != null ? reason : status);
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
