/*
 * Tests signing this device in through a website code, with the stub server playing the website
 * and its code store. A code appears as two groups of three digits. The test plays the browser by
 * fetching the page the screen opens. The screen must then finish with RESULT_OK once approval is
 * reported. It also covers an unreachable server, an expired code, and an old code replaced by a
 * new one.
 */
package uk.co.fenvalia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class WebsiteSignInActivityTest {
    private WebsiteSignInActivity pairing;

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
    }

    private String code() {
        // This relies on view order: the fourth text view in the tree is taken as the code label.
        return Host.labels(pairing.getWindow().getDecorView()).get(3).getText().toString();
    }

    private void waitForStatus(String status) throws InterruptedException {
        Host.waitFor(() -> Host.find(pairing, status) != null);
    }

    /** Plays the browser's part: "Open website to approve", and the signed-in user confirms there. */
    private void approveOnWebsite() throws Exception {
        Host.find(pairing, "Open website to approve").performClick();
        Intent browser = shadowOf(pairing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://pairsite.example/tv-login.html?pair="));
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Fetching the page is how approval is given here; the screen must then notice the
        // approval on its own.
        assertEquals(200, page.getResponseCode());
    }

    @Test
    public void websiteApprovalSignsInAndReturnsToTheAccountScreen() throws Exception {
        // A five-minute lifetime keeps the code valid for the whole test.
        LocalHttpsServer.start().pairLifetimeMs = 5 * 60 * 1000;
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Host.find(account, "Sign in through StreamNest website").performClick();
        ShadowActivity.IntentForResult started = shadowOf(account).getNextStartedActivityForResult();
        // 417 is the request code the account screen is expected to use for website sign-in.
        assertEquals(417, started.requestCode);
        pairing = Robolectric.buildActivity(WebsiteSignInActivity.class, started.intent).setup().get();
        Host.waitFor(() -> code().matches("\\d{3} \\d{3}"));
        approveOnWebsite();
        Host.waitFor(pairing::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pairing).getResultCode());
        // The result is delivered by hand, because the pairing screen was built separately rather
        // than started by the account screen.
        shadowOf(account).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertNotNull(Host.find(account, "Signed in as"));
    }

    @Test
    public void serverDownExpiredCodeAndNewCode() throws Exception {
        // Stopping the stub before the screen opens makes the first code request fail, and the
        // screen must show that on screen.
        LocalHttpsServer.stop();
        pairing = Robolectric.buildActivity(WebsiteSignInActivity.class).setup().get();
        waitForStatus("Website sign-in unavailable: ");

        LocalHttpsServer server = LocalHttpsServer.start();
        // A lifetime of 0 makes each new code expire at once.
        server.pairLifetimeMs = 0;
        Host.find(pairing, "Get a new code").performClick();
        waitForStatus("Code expired. Tap Get a new code.");

        // A new code replaces the old one: the old code's approval no longer signs this device in.
        server.pairLifetimeMs = 5 * 60 * 1000;
        Host.find(pairing, "Get a new code").performClick();
        Host.waitFor(() -> code().matches("\\d{3} \\d{3}"));
        String first = code();
        approveOnWebsite();
        // A new code requested after the first was approved must replace it. For two real seconds
        // afterwards the screen stays open, nobody is signed in, and the status still reads
        // waiting.
        Host.find(pairing, "Get a new code").performClick();
        Host.waitFor(() -> code().matches("\\d{3} \\d{3}") && !code().equals(first));
        Host.runFor(2000);
        assertFalse(pairing.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNotNull(Host.find(pairing, "Waiting for website approval"));
        assertNotEquals(first, code());
    }
}
