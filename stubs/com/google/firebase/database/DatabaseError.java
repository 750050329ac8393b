/*
 * Working replacement of the Firebase Realtime Database (not served here), part of stubs/: a read
 * that failed.
 */
package com.google.firebase.database;

public class DatabaseError {
}
