/*
 * Drives the account screen under Robolectric, starting from a signed-out state. It covers
 * creating an email account, signing out and signing in again, a Google sign-in whose result the
 * test supplies itself, and the texts shown for a short password, a wrong password and two Google
 * failure codes. Each step taps a view found by its label and idles the main looper, so the
 * screen's callbacks have run before anything is asserted.
 */
package uk.co.fenvalia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    private AccountActivity screen;

    @Before
    public void openSignedOut() {
        // Signing out before the screen is built means every test starts with no current user,
        // whatever an earlier test left behind.
        FirebaseAuth.getInstance().signOut();
        screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    private void tap(String label) {
        // Host.find returns null when no shown view carries the label, so a missing button fails
        // here with a NullPointerException.
        Host.find(screen, label).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void fill(String email, String password) {
        // This relies on view order: the first EditText in the tree is taken as the email field
        // and the second as the password field.
        List<TextView> fields = Host.labels(screen.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof EditText).collect(Collectors.toList());
        fields.get(0).setText(email);
        fields.get(1).setText(password);
    }

    /** Plays Google's part: "Continue with Google", then the sign-in screen's result. */
    private void googleReturns(GoogleSignInAccount account, Status status) throws InterruptedException {
        tap("Continue with Google");
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // The sign-in intent may be started after a background step, so the clock runs until a
        // started-for-result intent appears. The one-element array lets the lambda hand that
        // intent out.
        Host.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);
        ShadowActivity.IntentForResult started = next[0];
        // 416 is the request code the account screen is expected to use for Google sign-in.
        assertEquals(416, started.requestCode);
        assertTrue(started.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        // The result always carries the status, while the account extra is added only when one is
        // given; the failure cases pass null.
        Intent result = new Intent().putExtra("googleSignInStatus", status);
        if (account != null) result.putExtra("googleSignInAccount", account);
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void emailAccountIsCreatedSignedOutAndSignedInAgain() {
        fill("ann@example.com", "secret1");
        tap("Create account");
        assertNotNull(Host.find(screen, "Signed in as\nann@example.com"));
        tap("Sign out");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        fill("ann@example.com", "secret1");
        tap("Sign in");
        assertNotNull(Host.find(screen, "Signed in as\nann@example.com"));
    }

    @Test
    public void googleIdTokenSignsInToFirebase() throws InterruptedException {
        String claims = "{\"sub\":\"g-1234\",\"email\":\"kim@example.com\"}";
        // Builds a three-part token whose middle part is the claims JSON, base64url-encoded
        // without padding. The test then expects the Firebase user's uid to equal the sub claim,
        // g-1234.
        String token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-1234", token, "kim@example.com", "Kim", null, null, null, 4102444800L, "g-1234", new java.util.HashSet<>());
        googleReturns(account, Status.RESULT_SUCCESS);
        assertEquals("g-1234", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertNotNull(Host.find(screen, "Signed in as\nkim@example.com"));
    }

    @Test
    public void failuresAreExplainedOnTheForm() throws InterruptedException {
        // With both fields still empty, Sign in must show the validation message rather than
        // attempt a sign-in.
        tap("Sign in");
        assertNotNull(Host.find(screen, "Enter your email and a password of at least 6 characters."));

        // The account is created directly and signed out again, so the wrong-password attempt is
        // made against an existing user and must leave nobody signed in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("lee@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        fill("lee@example.com", "wrong-password");
        tap("Sign in");
        assertNotNull(Host.find(screen, "Sign-in failed: The password is invalid."));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Status code 10 is expected to produce a message that names DEVELOPER_ERROR and shows the
        // app build, while code 8 gets the shorter unavailable message.
        googleReturns(null, new Status(10));
        assertNotNull(Host.find(screen, "error 10 (DEVELOPER_ERROR)"));
        assertNotNull(Host.find(screen, "App build: 1.0;"));

        googleReturns(null, new Status(8));
        assertNotNull(Host.find(screen, "Google sign-in unavailable: 8"));
    }
}
