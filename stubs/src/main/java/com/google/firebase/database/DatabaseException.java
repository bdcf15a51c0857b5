// Stands in for the Firebase Realtime Database client's DatabaseException
// (com.google.firebase.database; the SDK is not served by any reachable registry).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
