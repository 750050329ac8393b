/*
 * Working replacement of Cloud Firestore (not served here), part of stubs/: documents are JSON files
 * under the folder named by the system property "firestore.dir" (default: <tmp>/firestore), one
 * folder per collection.
 */
package com.google.firebase.firestore;

import java.io.File;

public class FirebaseFirestore {
    private final File dir;

    private FirebaseFirestore(File dir) {
        this.dir = dir;
    }

    public static FirebaseFirestore getInstance() {
        return new FirebaseFirestore(new File(System.getProperty("firestore.dir",
                new File(System.getProperty("java.io.tmpdir"), "firestore").getPath())));
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(new File(dir, collectionPath));
    }
}
