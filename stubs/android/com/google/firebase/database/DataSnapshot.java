// Stand-in for the Firebase Realtime Database SDK's DataSnapshot: an immutable view of an in-memory tree node.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) { this.key = key; this.value = value; }

    public String getKey() { return key; }

    public Object getValue() { return MemoryTree.copyOut(value); }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) { return (T) MemoryTree.convert(value, type); }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) list.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        }
        return list;
    }

    public long getChildrenCount() { return value instanceof Map ? ((Map<?, ?>) value).size() : 0; }

    public DataSnapshot child(String path) {
        String[] p = MemoryTree.split(path);
        return new DataSnapshot(p.length == 0 ? key : p[p.length - 1], MemoryTree.at(value, p));
    }

    public boolean exists() { return value != null; }
}
