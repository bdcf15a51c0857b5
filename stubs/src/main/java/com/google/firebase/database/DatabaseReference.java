// Stands in for the Firebase Realtime Database client's DatabaseReference
// (com.google.firebase.database; the SDK is not served by any reachable registry): a location in
// FirebaseDatabase's in-memory tree. Writes apply at once; the returned Tasks are already complete.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null);
    }

    /**
     * Firebase throws DatabaseException on '.', '#', '$', '[' or ']' in a path; this stub accepts
     * them.
     */
    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(split(pathString));
        return new DatabaseReference(List.copyOf(p));
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.getInstance().pushKey());
    }

    /** The last path segment; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Stores the value (a POJO by its fields, maps, lists, leaves); null removes the location. */
    public Task<Void> setValue(Object value) {
        FirebaseDatabase.getInstance().write(path, Values.fromJava(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** References to the same location are equal, as the real ones are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
