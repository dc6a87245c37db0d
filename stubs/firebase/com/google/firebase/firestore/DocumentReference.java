/* Part of the Cloud Firestore replacement (see FirebaseFirestore): a document path, read and merge-written. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public CollectionReference collection(String id) {
        return new CollectionReference(store, path + "/" + id);
    }

    public Task<DocumentSnapshot> get(Source source) {
        synchronized (store) {
            Map<String, Object> data = store.documents.get(path);
            return Tasks.forResult(new DocumentSnapshot(data == null ? null : new HashMap<>(data)));
        }
    }

    /**
     * Options are ignored, so each write merges, whereas Firestore replaces the whole document
     * when no merge option is given.
     */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        Date now = new Date();
        synchronized (store) {
            Map<String, Object> fields = store.documents.computeIfAbsent(path, k -> new HashMap<>());
            data.forEach((k, v) -> fields.put(k, v instanceof FieldValue ? now : v));
        }
        return Tasks.forResult(null);
    }
}
