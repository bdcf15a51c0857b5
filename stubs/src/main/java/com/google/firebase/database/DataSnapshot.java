// Stands in for the Firebase Realtime Database client's DataSnapshot (com.google.firebase.database;
// the SDK is not served by any reachable registry): an immutable node of the in-memory tree and
// the location it was read from.
package com.google.firebase.database;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    public DataSnapshot child(String path) {
        DatabaseReference child = ref.child(path);
        return new DataSnapshot(child, Values.at(node, child.path, ref.path.size()));
    }

    /** Null, a Long, Double, String or Boolean, or a Map<String, Object> of those (a fresh copy). */
    public Object getValue() {
        return Values.toPlain(node);
    }

    /** The value converted to {@code valueType} by its fields (Gson); null when there is none. */
    public <T> T getValue(Class<T> valueType) {
        return Values.toClass(node, valueType);
    }
}
