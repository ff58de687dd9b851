// Stand-in for the Firebase Realtime Database SDK's ValueEventListener (in-memory database stand-in).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
