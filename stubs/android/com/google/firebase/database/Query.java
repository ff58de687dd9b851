// Stand-in for the Firebase Realtime Database SDK's Query: key-ordered views of the in-memory tree.
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class Query {
    final MemoryTree tree;
    final String[] path;
    final boolean byKey;
    final String endAt;
    final int limit; // 0 = no limit

    Query(MemoryTree tree, String[] path, boolean byKey, String endAt, int limit) {
        this.tree = tree; this.path = path; this.byKey = byKey; this.endAt = endAt; this.limit = limit;
    }

    public Query orderByKey() { return new Query(tree, path, true, endAt, limit); }

    public Query endAt(String key) { return new Query(tree, path, byKey, key, limit); }

    public Query limitToLast(int n) { return new Query(tree, path, byKey, endAt, n); }

    public ValueEventListener addValueEventListener(ValueEventListener l) { tree.attach(this, l); return l; }

    public ChildEventListener addChildEventListener(ChildEventListener l) { tree.attach(this, l); return l; }

    public void removeEventListener(ValueEventListener l) { tree.detach(path, l); }

    public void removeEventListener(ChildEventListener l) { tree.detach(path, l); }

    String key() { return path.length == 0 ? null : path[path.length - 1]; }

    // The part of a stored node this query sees (null when nothing).
    @SuppressWarnings("unchecked")
    Object view(Object node) {
        if (!(node instanceof Map) || (endAt == null && limit <= 0)) return node;
        TreeMap<String, Object> m = new TreeMap<>(MemoryTree.KEY_ORDER);
        m.putAll((Map<String, Object>) node);
        // endAt and limitToLast always cut by key here, even without orderByKey, and byKey is
        // never read; Firebase orders by priority unless an order method is called.
        if (endAt != null) m = new TreeMap<>(m.headMap(endAt, true));
        while (limit > 0 && m.size() > limit) m.pollFirstEntry();
        return m.isEmpty() ? null : m;
    }
}
