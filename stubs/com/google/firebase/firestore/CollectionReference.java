/*
 * Working replacement of Cloud Firestore (not served here), part of stubs/: a collection is a
 * folder.
 */
package com.google.firebase.firestore;

import java.io.File;

public class CollectionReference {
    private final File dir;

    CollectionReference(File dir) {
        this.dir = dir;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(new File(dir, documentPath + ".json"));
    }
}
