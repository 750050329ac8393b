/*
 * Working replacement of Cloud Firestore (not served here), part of stubs/: set writes the
 * document's fields as one JSON object to its file.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class DocumentReference {
    private final File file;

    DocumentReference(File file) {
        this.file = file;
    }

    public Task<Void> set(Map<String, Object> data) {
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), new JSONObject(data).toString().getBytes(StandardCharsets.UTF_8));
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
