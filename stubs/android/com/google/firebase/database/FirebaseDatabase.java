// Stand-in for the Firebase Realtime Database SDK: an in-memory tree, written for this app's tests and runs.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    final MemoryTree tree = new MemoryTree();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() { return INSTANCE; }

    public DatabaseReference getReference() { return new DatabaseReference(tree, new String[0]); }
}
