/* Stand-in for Firebase Authentication's AuthCredential: a Google ID token for FirebaseAuth's stand-in. */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
