/*
 * Runs a phone-to-website sign-in: it asks the server for a pairing, shows a six-digit code and an
 * approval link, then polls the server until the website approves and returns a Firebase custom
 * token. Network calls run on background threads through api(), and their results are posted back
 * to the main-thread Handler, where all fields and views are changed. startPair() begins or
 * restarts a pairing and schedules the first check. poll() reschedules itself while the status is
 * pending, and onResume() and onDestroy() resume or stop that loop.
 */
package uk.co.fenvalia.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class WebsiteSignInActivity extends Activity {
    private static final String SERVER = "https://upload.pairsite.example";
    /**
     * A valid approval link is exactly this prefix followed by the pair id; startPair() requires
     * that equality and the click handler checks the prefix again before launching it.
     */
    private static final String TRUSTED_SITE = "https://pairsite.example/tv-login.html?pair=";
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView code, status, open;
    /**
     * Empty strings mean no accepted pairing yet; poll() and onResume() test pair.isEmpty() before
     * doing any work.
     */
    private String pair = "", deviceSecret = "", approvalUrl = "";
    /**
     * Compared with System.currentTimeMillis(), so it is read as epoch milliseconds.
     */
    private long expiresAt = 0;
    /**
     * closed stops posted callbacks from touching views after onDestroy; busy keeps a second
     * status request from starting while one is in flight.
     */
    private boolean closed = false, busy = false;

    /**
     * The same Runnable instance is always posted, so one removeCallbacks(check) cancels every
     * pending poll.
     */
    private final Runnable check = new Runnable() {
        @Override public void run() { poll(); }
    };

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.0, dp(16) gives 16 × 2 + 0.5 = 32.5,
        // truncated to 32.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(16));
        return drawable;
    }

    private TextView label(String text, int sizeSp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(sizeSp);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(50), dp(24), dp(26));
        root.setBackgroundColor(0xFF090B13);
        setContentView(root);

        TextView eyebrow = label("PAIRSITE • SECURE SIGN-IN", 13, true);
        eyebrow.setTextColor(0xFFFF79A7);
        root.addView(eyebrow);

        TextView title = label("Continue with your website account", 28, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(20);
        root.addView(title, titleParams);

        TextView body = label("Your website's Google sign-in already works. Open Pairsite in your browser, confirm the matching code, then come back here.", 16, false);
        body.setTextColor(0xFFBEC6D7);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
        bodyParams.topMargin = dp(18);
        root.addView(body, bodyParams);

        code = label("··· ···", 35, true);
        code.setLetterSpacing(0.15f);
        code.setGravity(Gravity.CENTER);
        code.setBackground(rounded(0xFF20283C));
        code.setPadding(0, dp(24), 0, dp(24));
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(-1, -2);
        codeParams.topMargin = dp(28);
        root.addView(code, codeParams);

        status = label("Creating a secure code…", 14, false);
        status.setTextColor(0xFFFFACC6);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = dp(18);
        root.addView(status, statusParams);

        open = label("Open website to approve", 17, true);
        open.setGravity(Gravity.CENTER);
        open.setBackground(rounded(0xFFFF3671));
        open.setPadding(dp(12), dp(19), dp(12), dp(19));
        LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(-1, -2);
        openParams.topMargin = dp(24);
        root.addView(open, openParams);
        // The approve button stays disabled and dimmed until startPair() accepts a server
        // response.
        open.setEnabled(false);
        open.setAlpha(0.5f);
        open.setOnClickListener(v -> {
            // Only ever open the expected approval page
            if (approvalUrl.startsWith(TRUSTED_SITE)) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(approvalUrl))); }
                catch (Exception e) { status.setText("Couldn't open the browser: " + e.getMessage()); }
            }
        });

        TextView refresh = label("Get a new code", 16, true);
        refresh.setGravity(Gravity.CENTER);
        refresh.setPadding(0, dp(24), 0, dp(20));
        root.addView(refresh);
        // Restarting discards the current pair, so results of its in-flight checks are ignored.
        refresh.setOnClickListener(v -> startPair());

        TextView privacy = label("Only approve the code displayed on this phone. Codes expire after 5 minutes and cannot be used again.", 12, false);
        privacy.setTextColor(0xFF9CA8BC);
        root.addView(privacy);

        startPair();
    }

    /**
     * Sends the JSON body with a POST and returns the parsed reply, throwing on a transport error,
     * an oversized reply, or a non-2xx status.
     */
    private JSONObject api(String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(9000);
        conn.setReadTimeout(9000);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        byte[] outbound = body.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = conn.getOutputStream()) { out.write(outbound); }
        int responseCode = conn.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Error statuses have their body on the error stream, which may be null; in that case
        // nothing is read.
        try (InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            if (in != null) {
                byte[] buffer = new byte[4096];
                int read;
                // Cap the response size to guard against oversized replies
                while ((read = in.read(buffer)) != -1) {
                    // With 4096-byte reads, four full reads total 16384 bytes, and a fifth would
                    // reach 20480, which exceeds the 20000 limit and aborts.
                    if (bytes.size() + read > 20000) throw new IOException("Response too large");
                    bytes.write(buffer, 0, read);
                }
            }
        } finally { conn.disconnect(); }
        // The body is parsed before the status check so that a server "error" field becomes the
        // exception message.
        JSONObject parsed = new JSONObject(bytes.toString("UTF-8"));
        if (responseCode < 200 || responseCode >= 300) throw new IOException(parsed.optString("error", "Server returned " + responseCode));
        return parsed;
    }

    private void startPair() {
        main.removeCallbacks(check);
        busy = false;
        // Clearing pair makes any in-flight poll result fail the currentPair comparison and be
        // dropped.
        pair = ""; deviceSecret = ""; approvalUrl = ""; expiresAt = 0;
        code.setText("··· ···");
        status.setText("Creating a secure code…");
        open.setEnabled(false); open.setAlpha(0.5f);
        new Thread(() -> {
            try {
                JSONObject response = api("/tv-pair/start", new JSONObject());
                String newPair = response.getString("pair");
                String newSecret = response.getString("deviceSecret");
                String newCode = response.getString("code");
                String url = response.getString("url");
                // The pair must be 32 hex chars, the secret 64 hex chars and the code 6 digits,
                // and the URL must equal the prefix plus this pair; otherwise the error path shows
                // the message.
                if (!newPair.matches("[0-9a-f]{32}") || !newSecret.matches("[0-9a-f]{64}") ||
                    !newCode.matches("[0-9]{6}") || !url.equals(TRUSTED_SITE + newPair))
                    throw new SecurityException("Unexpected pairing response");
                main.post(() -> {
                    // The activity may have been destroyed while the request ran.
                    if (closed) return;
                    pair = newPair;
                    deviceSecret = newSecret;
                    approvalUrl = url;
                    // optLong gives 0 when expiresAt is absent, so the first poll would then
                    // report the code as expired.
                    expiresAt = response.optLong("expiresAt");
                    // For example, "482913" is shown as "482 913".
                    code.setText(newCode.substring(0, 3) + " " + newCode.substring(3));
                    status.setText("Waiting for website approval • This code expires in five minutes");
                    open.setEnabled(true); open.setAlpha(1f);
                    // The first status check runs 2.6 seconds after the code appears.
                    main.postDelayed(check, 2600);
                });
            } catch (Exception e) {
                main.post(() -> { if (!closed) status.setText("Website sign-in unavailable: " + e.getMessage()); });
            }
        }).start();
    }

    private void poll() {
        // Skips the check when the activity is gone, a request is already running, or no pairing
        // is active.
        if (closed || busy || pair.isEmpty()) return;
        if (System.currentTimeMillis() >= expiresAt) { status.setText("Code expired. Tap Get a new code."); return; }
        busy = true;
        // Captured here so the background thread sends the values that were active at the moment
        // of the check.
        String currentPair = pair, currentSecret = deviceSecret;
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject();
                request.put("pair", currentPair);
                request.put("deviceSecret", currentSecret);
                JSONObject response = api("/tv-pair/status", request);
                main.post(() -> {
                    // busy is cleared before the stale-result test so later polls can run even
                    // when this reply is discarded.
                    busy = false;
                    // The reply belongs to a pairing that startPair() has since replaced.
                    if (closed || !currentPair.equals(pair)) return;
                    if ("approved".equals(response.optString("status"))) {
                        String token = response.optString("customToken");
                        if (token.isEmpty()) {
                            status.setText("Approval received but no sign-in token was returned.");
                            return;
                        }
                        status.setText("Approved! Signing into Firebase…");
                        // The listener is registered with this activity as its scope, so it is
                        // tied to the activity's lifecycle.
                        FirebaseAuth.getInstance().signInWithCustomToken(token)
                            .addOnCompleteListener(this, task -> {
                                if (task.isSuccessful()) {
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    status.setText("Firebase couldn't finish sign-in: " +
                                        (task.getException() == null ? "Unknown error" : task.getException().getLocalizedMessage()));
                                }
                            });
                        return;
                    }
                    // Only "pending" keeps polling, every 2.8 seconds; any other status ends the
                    // loop until the user asks for a new code.
                    if ("pending".equals(response.optString("status"))) main.postDelayed(check, 2800);
                    else status.setText("Pairing expired. Tap Get a new code.");
                });
            } catch (Exception e) {
                main.post(() -> {
                    busy = false;
                    if (closed || !currentPair.equals(pair)) return;
                    // A failed request is retried after 4.5 seconds unless the code's expiry time
                    // has passed.
                    if (System.currentTimeMillis() >= expiresAt) status.setText("Code expired. Tap Get a new code.");
                    else { status.setText("Waiting for approval…"); main.postDelayed(check, 4500); }
                });
            }
        }).start();
    }

    @Override protected void onResume() {
        super.onResume();
        // Restarts polling on return from the browser so approval is noticed without waiting for
        // the scheduled delay; busy prevents overlapping requests.
        if (!pair.isEmpty() && System.currentTimeMillis() < expiresAt) main.post(check);
    }

    @Override protected void onDestroy() {
        // Set before removing callbacks so that posts still arriving from background threads
        // return without touching views.
        closed = true;
        main.removeCallbacks(check);
        super.onDestroy();
    }
}
