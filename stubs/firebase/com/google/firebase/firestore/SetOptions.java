/* Part of the Cloud Firestore replacement (see FirebaseFirestore): the merge option of a write. */
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    public static SetOptions merge() {
        return MERGE;
    }
}
