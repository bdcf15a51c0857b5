// Stands in for the Firebase Realtime Database client's ValueEventListener
// (com.google.firebase.database; the SDK is not served by any reachable registry).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
