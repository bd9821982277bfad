// Stand-in for Firebase Realtime Database's ValueEventListener: what DatabaseReference calls
// with the value read, or with the error.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
