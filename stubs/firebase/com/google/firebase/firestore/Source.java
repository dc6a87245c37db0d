/* Part of the Cloud Firestore replacement (see FirebaseFirestore): where a read comes from. */
package com.google.firebase.firestore;

public enum Source {
    SERVER
}
