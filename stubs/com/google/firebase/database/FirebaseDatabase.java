// Stand-in for the Firebase Realtime Database client. There is no server: the data is one
// in-memory tree shared by the whole process. Writes change it at once and fire the listeners
// whose view changed; listeners are called on the main thread, as the real client does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    // Inner nodes are TreeMaps in key order, leaves String/Long/Double/Boolean. A node is never
    // changed in place (a write copies the path to it), so snapshots can share it.
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    /** A listener attached to a query, with the view it was last told about. */
    private static class Registration {
        final Query query;
        final Object listener;
        Object last;
        boolean removed;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    static Object get(Object node, String[] path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        Map<String, Object> copy = new TreeMap<>(Values.KEYS);
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        Object child = put(copy.get(path[i]), path, i + 1, value);
        if (child == null) {
            copy.remove(path[i]);
        } else {
            copy.put(path[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** Sets each stored value (null removes) at its path, then fires the listeners once. */
    synchronized void write(List<String[]> paths, List<Object> values) {
        for (int i = 0; i < paths.size(); i++) {
            root = put(root, paths.get(i), 0, values.get(i));
        }
        for (Registration r : new ArrayList<>(registrations)) {
            Object view = r.query.view(root);
            if (r.listener instanceof ValueEventListener) {
                if (!Objects.equals(view, r.last)) {
                    postValue(r, view);
                }
            } else {
                postChildren(r, r.last, view);
            }
            r.last = view;
        }
    }

    synchronized void addValue(Query query, ValueEventListener listener, boolean once) {
        Registration r = new Registration(query, listener);
        r.last = query.view(root);
        if (!once) {
            registrations.add(r);
        }
        postValue(r, r.last);
    }

    synchronized void addChild(Query query, ChildEventListener listener) {
        Registration r = new Registration(query, listener);
        r.last = query.view(root);
        registrations.add(r);
        postChildren(r, null, r.last);
    }

    /** Detaches the listener from every query at the path, as removing it from the reference does. */
    synchronized void remove(String[] path, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && Arrays.equals(r.query.path, path)) {
                r.removed = true;
                registrations.remove(r);
            }
        }
    }

    private void postValue(final Registration r, Object view) {
        final DataSnapshot snapshot = new DataSnapshot(r.query.getKey(), view);
        post(r, new Runnable() {
            @Override
            public void run() {
                ((ValueEventListener) r.listener).onDataChange(snapshot);
            }
        });
    }

    /** Posts onChildRemoved, onChildAdded and onChildChanged for the children that differ. */
    private void postChildren(final Registration r, Object before, Object after) {
        final ChildEventListener listener = (ChildEventListener) r.listener;
        Map<String, Object> old = children(before);
        Map<String, Object> now = children(after);
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                post(r, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(snapshot);
                    }
                });
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            final DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
            final String prev = previous;
            if (!old.containsKey(e.getKey())) {
                post(r, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(snapshot, prev);
                    }
                });
            } else if (!old.get(e.getKey()).equals(e.getValue())) {
                post(r, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(snapshot, prev);
                    }
                });
            }
            previous = e.getKey();
        }
    }

    private static Map<String, Object> children(Object view) {
        return view instanceof Map ? (Map<String, Object>) view : Collections.<String, Object>emptyMap();
    }

    private static void post(final Registration r, final Runnable event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A listener removed after the write hears nothing more.
                if (!r.removed) {
                    event.run();
                }
            }
        });
    }
}
