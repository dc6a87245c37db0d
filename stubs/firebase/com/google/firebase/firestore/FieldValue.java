/* Part of the Cloud Firestore replacement (see FirebaseFirestore): the server-timestamp marker. */
package com.google.firebase.firestore;

public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
