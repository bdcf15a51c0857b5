// Stands in for the Firebase Realtime Database client's ChildEventListener
// (com.google.firebase.database; the SDK is not served by any reachable registry). The key passed
// with a child is that of the child before it in the query's order (null for the first).
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
