// Stand-in for Firebase's Query on the in-memory database: orderByChild, equalTo and
// limitToFirst over the children of one location.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase db;
    final String[] path;
    private final String orderBy;
    private final boolean hasEqual;
    private final Object equalValue;
    private final int limit;

    Query(FirebaseDatabase db, String[] path, String orderBy, boolean hasEqual, Object equalValue, int limit) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.hasEqual = hasEqual;
        this.equalValue = equalValue;
        this.limit = limit;
    }

    /**
     * A second call replaces the ordering; Firebase throws instead.
     */
    public Query orderByChild(String path) {
        return new Query(db, this.path, path, hasEqual, equalValue, limit);
    }

    /** Keeps the children whose ordered-by value has the same type and value. */
    public Query equalTo(String value) {
        return new Query(db, path, orderBy, true, value, limit);
    }

    /**
     * Zero or a negative limit means no limit here, where Firebase throws IllegalArgumentException
     * for any limit that is not positive.
     */
    public Query limitToFirst(int limit) {
        return new Query(db, path, orderBy, hasEqual, equalValue, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addValue(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addValue(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addChild(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.remove(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.remove(path, listener);
    }

    String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /** The data this query shows: the node itself, or its chosen children in query order. */
    Object view(Object root) {
        Object node = FirebaseDatabase.get(root, path);
        if (!(node instanceof Map) || orderBy == null && !hasEqual && limit == 0) {
            return node;
        }
        final String[] by = orderBy == null ? null : Values.split(orderBy);
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            if (!hasEqual || Values.compare(FirebaseDatabase.get(e.getValue(), by), equalValue) == 0) {
                list.add(e);
            }
        }
        if (by != null) {
            list.sort(new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = Values.compare(FirebaseDatabase.get(a.getValue(), by), FirebaseDatabase.get(b.getValue(), by));
                    return c != 0 ? c : Values.KEYS.compare(a.getKey(), b.getKey());
                }
            });
        }
        if (limit > 0 && list.size() > limit) {
            list = list.subList(0, limit);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : list) {
            result.put(e.getKey(), e.getValue());
        }
        return result.isEmpty() ? null : result;
    }
}
