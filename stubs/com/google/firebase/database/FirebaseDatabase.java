/*
 * Working replacement of the Firebase Realtime Database (not served here), part of stubs/: the
 * database tree is the JSON file named by the system property "firebase.database.file".
 */
package com.google.firebase.database;

public class FirebaseDatabase {
    public static FirebaseDatabase getInstance(String url) {
        return new FirebaseDatabase();
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
