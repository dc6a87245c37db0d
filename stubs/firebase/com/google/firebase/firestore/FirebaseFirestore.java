/*
 * Replacement for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here
 * serves: documents are kept in this process's memory by path, a read gives what was written, a
 * merge write adds or replaces the given fields, and FieldValue.serverTimestamp() becomes the
 * write's time. Only the members the app calls.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    final Map<String, Map<String, Object>> documents = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }
}
