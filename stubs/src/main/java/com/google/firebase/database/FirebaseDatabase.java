// Stands in for the Firebase Realtime Database client (com.google.firebase.database; the SDK is not
// served by any reachable registry): one in-memory JSON tree per process. Writes replace the nodes
// along their path (published nodes are never mutated), then every listener whose location changed
// gets its events, posted to the main looper as the real client delivers them.
// Beyond the real API: reset(), which drops all data, listeners and undelivered callbacks.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private Handler handler;
    private long lastPushTime;
    private long pushCounter;

    private FirebaseDatabase() { }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(List.of());
    }

    /** The location is the URL's path; the host is ignored (there is one tree). */
    public DatabaseReference getReferenceFromUrl(String url) {
        // Firebase throws DatabaseException when the URL's host is not its database's; here the
        // host is never checked.
        String rest = url.substring(url.indexOf("://") + 3);
        String path = rest.indexOf('/') < 0 ? "" : rest.substring(rest.indexOf('/') + 1);
        if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
        return new DatabaseReference(Query.split(URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8)));
    }

    /** Not in the real API: empties the tree and drops every listener and undelivered callback. */
    public synchronized void reset() {
        root = null;
        for (Registration r : registrations) r.active = false;
        registrations.clear();
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    // ---- used by Query / DatabaseReference ----

    /** Push ids: 8 characters of time then 12 of a counter, so later ids sort after earlier ones. */
    synchronized String pushKey() {
        // Firebase fills the last 12 characters randomly and raises them by one only within the
        // same millisecond; this counter never resets.
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime);
        return encode(lastPushTime, 8) + encode(pushCounter++, 12);
    }

    private static String encode(long v, int length) {
        char[] out = new char[length];
        for (int i = length - 1; i >= 0; i--, v >>>= 6) out[i] = PUSH_CHARS.charAt((int) (v & 63));
        return new String(out);
    }

    void write(List<String> path, Object node) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            Object before = root;
            root = Values.put(root, path, 0, node);
            for (int pass = 0; pass < 2; pass++) {       // child events before value events
                for (Registration r : registrations) {
                    if (r.once || r.child != (pass == 0)) continue;
                    Object was = Values.at(before, r.query.path, 0), now = Values.at(root, r.query.path, 0);
                    if (Objects.equals(was, now)) continue;
                    if (r.child) r.childEvents(r.query.ordered(was), r.query.ordered(now), events);
                    else r.valueEvent(now, events);
                }
            }
            for (Runnable event : events) post(event);  // inside the lock: writes stay in order
        }
    }

    synchronized void register(Query query, Object listener, boolean child, boolean once) {
        Registration r = new Registration(query, listener, child, once);
        List<Runnable> events = new ArrayList<>();
        Object now = Values.at(root, query.path, 0);
        if (child) r.childEvents(List.of(), query.ordered(now), events);
        else r.valueEvent(now, events);
        registrations.add(r);
        for (Runnable event : events) post(event);
    }

    synchronized void unregister(Query query, Object listener) {
        registrations.removeIf(r -> {
            boolean match = r.listener == listener && r.query.sameSpec(query);
            if (match) r.active = false;
            return match;
        });
    }

    private synchronized void post(Runnable event) {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) handler = new Handler(Looper.getMainLooper());
        handler.post(event);
    }

    private final class Registration {
        final Query query;
        final Object listener;
        final boolean child;
        final boolean once;
        volatile boolean active = true;

        Registration(Query query, Object listener, boolean child, boolean once) {
            this.query = query;
            this.listener = listener;
            this.child = child;
            this.once = once;
        }

        private void add(List<Runnable> events, Runnable call) {
            events.add(() -> {
                if (!active) return;
                if (once) unregister(query, listener);
                call.run();
            });
        }

        void valueEvent(Object node, List<Runnable> events) {
            DataSnapshot snapshot = new DataSnapshot(query.getRef(), node);
            add(events, () -> ((ValueEventListener) listener).onDataChange(snapshot));
        }

        /**
         * Events that turn the listener's list {@code before} into {@code after}, each applicable in
         * turn with its previous-sibling key: removals, then the new order walked from the top.
         * Children outside the longest run that kept its relative order are moved.
         */
        void childEvents(List<Map.Entry<String, Object>> before, List<Map.Entry<String, Object>> after, List<Runnable> events) {
            ChildEventListener l = (ChildEventListener) listener;
            Map<String, Integer> newIndex = new HashMap<>();
            for (int i = 0; i < after.size(); i++) newIndex.put(after.get(i).getKey(), i);
            Map<String, Object> old = new HashMap<>();
            List<Integer> kept = new ArrayList<>();
            for (Map.Entry<String, Object> e : before) {
                old.put(e.getKey(), e.getValue());
                Integer at = newIndex.get(e.getKey());
                if (at != null) kept.add(at);
                else {
                    DataSnapshot s = snapshot(e);
                    add(events, () -> l.onChildRemoved(s));
                }
            }
            Set<Integer> stay = longestIncreasing(kept);
            String prev = null;
            for (int i = 0; i < after.size(); i++) {
                Map.Entry<String, Object> e = after.get(i);
                DataSnapshot s = snapshot(e);
                String p = prev;
                if (!old.containsKey(e.getKey())) {
                    add(events, () -> l.onChildAdded(s, p));
                } else {
                    if (!stay.contains(i)) add(events, () -> l.onChildMoved(s, p));
                    if (!Objects.equals(old.get(e.getKey()), e.getValue())) add(events, () -> l.onChildChanged(s, p));
                }
                prev = e.getKey();
            }
        }

        private DataSnapshot snapshot(Map.Entry<String, Object> e) {
            return new DataSnapshot(query.getRef().child(e.getKey()), e.getValue());
        }
    }

    private static Set<Integer> longestIncreasing(List<Integer> seq) {
        int n = seq.size(), length = 0;
        int[] tails = new int[n], back = new int[n];
        for (int i = 0; i < n; i++) {
            int lo = 0, hi = length;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (seq.get(tails[mid]) < seq.get(i)) lo = mid + 1; else hi = mid;
            }
            back[i] = lo > 0 ? tails[lo - 1] : -1;
            tails[lo] = i;
            if (lo == length) length++;
        }
        Set<Integer> result = new HashSet<>();
        for (int i = length > 0 ? tails[length - 1] : -1; i >= 0; i = back[i]) result.add(seq.get(i));
        return result;
    }
}
