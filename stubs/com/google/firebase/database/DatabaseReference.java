/*
 * Working replacement of the Firebase Realtime Database (not served here), part of stubs/: a single
 * read opens the tree file, walks to this node and answers with it, or with onCancelled when the
 * file can't be read.
 */
package com.google.firebase.database;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object node;
        try {
            String file = System.getProperty("firebase.database.file", "database.json");
            node = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            listener.onCancelled(new DatabaseError());
            return;
        }
        String key = null;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            node = node instanceof JSONObject ? ((JSONObject) node).opt(part) : null;
            key = part;
        }
        listener.onDataChange(new DataSnapshot(key, node));
    }
}
