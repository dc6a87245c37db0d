/* Stand-in for Firebase Authentication's AuthResult: what a sign-in task of FirebaseAuth's stand-in gives. */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
