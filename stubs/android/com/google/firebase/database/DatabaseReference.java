// Stand-in for the Firebase Realtime Database SDK's DatabaseReference: a path into the in-memory tree.
package com.google.firebase.database;

import java.util.Arrays;

public class DatabaseReference extends Query {
    DatabaseReference(MemoryTree tree, String[] path) { super(tree, path, false, null, 0); }

    public DatabaseReference child(String childPath) {
        String[] extra = MemoryTree.split(childPath);
        String[] p = Arrays.copyOf(path, path.length + extra.length);
        System.arraycopy(extra, 0, p, path.length, extra.length);
        return new DatabaseReference(tree, p);
    }

    public DatabaseReference push() { return child(tree.pushId()); }

    /**
     * Runs listeners at once on the caller's thread and returns nothing; Firebase returns a Task
     * and notifies asynchronously.
     */
    public void setValue(Object value) { tree.set(path, MemoryTree.toData(value)); }

    public void removeValue() { tree.set(path, null); }

    public String getKey() { return key(); }
}
