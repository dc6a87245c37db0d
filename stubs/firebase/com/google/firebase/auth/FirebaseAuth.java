/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry
 * here serves. It keeps this process's accounts in memory: email accounts checked by password,
 * and users signed in from a Google ID token (claim "sub") or a custom token (claim "uid"), both
 * read as JWTs without checking their signature. Only the members the app calls.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser current;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    public void signOut() {
        current = null;
    }

    /**
     * Any password is accepted and failures are plain Exceptions, unlike Firebase, which rejects
     * passwords under six characters and throws FirebaseAuthException subclasses.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) return fail("The email address is already in use by another account.");
        accounts.put(email, new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email));
        passwords.put(email, password);
        return signIn(accounts.get(email));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!accounts.containsKey(email)) return fail("There is no user record corresponding to this email.");
        if (!passwords.get(email).equals(password)) return fail("The password is invalid.");
        return signIn(accounts.get(email));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return signInWithToken(credential.idToken, "sub");
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        return signInWithToken(token, "uid");
    }

    private Task<AuthResult> signInWithToken(String token, String idClaim) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            JSONObject claims = new JSONObject(payload);
            return signIn(new FirebaseUser(claims.getString(idClaim), claims.has("email") ? claims.getString("email") : null));
        } catch (Exception e) {
            return fail("The supplied auth credential is malformed.");
        }
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        current = user;
        return Tasks.forResult(() -> user);
    }

    private static Task<AuthResult> fail(String message) {
        return Tasks.forException(new Exception(message));
    }
}
