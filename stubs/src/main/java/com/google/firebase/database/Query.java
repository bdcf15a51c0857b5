// Stands in for the Firebase Realtime Database client's Query (com.google.firebase.database; the
// SDK is not served by any reachable registry): a location plus an optional orderByChild path.
// Listeners are kept by FirebaseDatabase, the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final List<String> path;
    /** Child path the children are ordered by; null orders them by key. */
    final List<String> orderBy;

    Query(List<String> path, List<String> orderBy) {
        this.path = path;
        this.orderBy = orderBy;
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return List.copyOf(out);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public Query orderByChild(String childPath) {
        // Firebase throws IllegalArgumentException on a second orderBy call; here the new order
        // replaces the old.
        return new Query(path, split(childPath));
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().register(this, listener, false, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().register(this, listener, false, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().register(this, listener, true, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unregister(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().unregister(this, listener);
    }

    boolean sameSpec(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy);
    }

    /** The children of {@code node} in this query's order (ties on the ordering value by key). */
    @SuppressWarnings("unchecked")
    List<Map.Entry<String, Object>> ordered(Object node) {
        if (!(node instanceof Map)) return List.of();
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (orderBy != null) {
            children.sort((a, b) -> {
                int c = Values.compare(Values.at(a.getValue(), orderBy, 0), Values.at(b.getValue(), orderBy, 0));
                return c != 0 ? c : Values.KEY_ORDER.compare(a.getKey(), b.getKey());
            });
        }
        return children;
    }
}
