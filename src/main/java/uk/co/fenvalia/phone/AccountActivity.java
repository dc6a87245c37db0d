/*
 * Builds an account screen in code that signs the user in to Firebase Authentication through
 * Google, through a separate website sign-in activity, or by email and password, and signs them
 * out again. render() rebuilds the whole view tree on every call and picks the signed-in or
 * signed-out layout from the current Firebase user. Each sign-in path ends in authFinished or
 * onActivityResult, which call render() on success so the screen shows the new state. The email,
 * password and feedback views exist only in the signed-out layout.
 */
package uk.co.fenvalia.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

public class AccountActivity extends Activity {
    /**
     * Request code that onActivityResult uses to tell the Google result apart from the website
     * result, which uses 417.
     */
    private static final int GOOGLE_REQUEST = 416;
    private FirebaseAuth auth;
    private GoogleSignInClient google;
    /**
     * Container that button() appends to; render() replaces it on every call.
     */
    private LinearLayout root;
    private EditText email;
    private EditText password;
    /**
     * Message line for validation and sign-in errors; it stays null if only the signed-in layout
     * has been built.
     */
    private TextView feedback;

    /**
     * Converts dp to whole pixels, rounding to the nearest value by adding 0.5 before the cast
     * truncates; for example, 13 dp at density 1.5 gives 19.5 + 0.5 = 20 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * The corner radius r is given in dp and converted here.
     */
    private GradientDrawable shape(int c, int r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(c);
        d.setCornerRadius(dp(r));
        return d;
    }

    /**
     * setTextSize(float) reads sp as scaled pixels; passing a null typeface with BOLD applies bold
     * to the default font.
     */
    private TextView text(String s, int sp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(Color.WHITE);
        if (bold) t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(0xFF05070C);
        getWindow().setNavigationBarColor(0xFF100E18);
        auth = FirebaseAuth.getInstance();
        // The ID token requested with the web client id is what onActivityResult exchanges for a
        // Firebase credential; without it getIdToken() would be null and the code would report an
        // error.
        GoogleSignInOptions o = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        google = GoogleSignIn.getClient(this, o);
        render();
    }

    /**
     * Adds a full-width (-1 is MATCH_PARENT) 54 dp button to the current root, so it only works
     * after render() has set root.
     */
    private void button(String s, int bg, Runnable action) {
        TextView b = text(s, 16, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(shape(bg, 16));
        // The Google button's light styling depends on this exact label string.
        if (s.equals("Continue with Google")) {
            b.setText("G    " + s);
            b.setTextColor(0xFF182236);
        }
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(54));
        p.bottomMargin = dp(12);
        root.addView(b, p);
        b.setOnClickListener(v -> action.run());
    }

    private void render() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF05070C);
        // Setting a new content view drops the previous tree, so calling render() again leaves no
        // stale views on screen.
        setContentView(scroll);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(32), dp(24), dp(28));
        scroll.addView(root);
        TextView top = text("STREAMNEST", 15, true);
        top.setTextColor(0xFFFF538C);
        root.addView(top);
        TextView title = text("Your account", 32, true);
        title.setPadding(0, dp(16), 0, dp(10));
        root.addView(title);
        TextView sub = text("Sign in to sync your watch history and account. Watching videos never requires an account.", 14, false);
        sub.setTextColor(0xFFC5B7CF);
        sub.setPadding(0, 0, 0, dp(26));
        root.addView(sub);
        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            TextView who = text("Signed in as\n" + (user.getEmail() != null ? user.getEmail() : "Google account"), 18, true);
            who.setPadding(dp(16), dp(18), dp(16), dp(22));
            who.setBackground(shape(0xFF171B2B, 18));
            root.addView(who);
            // The listener passed here is replaced just below; the code finds the button as root's
            // last child because button() appends it.
            button("Sign out", 0xFF603450, () -> auth.signOut());
            // The sign-out button also clears the Google session and redraws the screen.
            root.getChildAt(root.getChildCount() - 1).setOnClickListener(v -> {
                auth.signOut();
                google.signOut();
                render();
            });
            // Returning here skips building the email, password and feedback views for the
            // signed-in layout.
            return;
        }
        // Signing out of Google first clears the cached Google account, and the sign-in intent
        // starts only after that sign-out completes.
        button("Continue with Google", 0xFFF8F9FF, () -> google.signOut().addOnCompleteListener(t -> startActivityForResult(google.getSignInIntent(), GOOGLE_REQUEST)));
        // The result comes back under WEBSITE_REQUEST in onActivityResult.
        button("Sign in through StreamNest website", 0xFF302541, () -> startActivityForResult(new Intent(this, WebsiteSignInActivity.class), WEBSITE_REQUEST));
        TextView alternative = text("If Android Google sign-in fails, use the same Google account on our website to link this app securely.", 12, false);
        alternative.setTextColor(0xFFB6BFD0);
        alternative.setPadding(0, dp(2), 0, dp(20));
        root.addView(alternative);
        TextView secondary = text("or sign in with email", 13, false);
        secondary.setGravity(Gravity.CENTER);
        secondary.setTextColor(0xFFB5A3BB);
        secondary.setPadding(0, dp(8), 0, dp(18));
        root.addView(secondary);
        email = new EditText(this);
        email.setTextColor(Color.WHITE);
        email.setHintTextColor(0xFFA9A0AF);
        email.setSingleLine();
        email.setHint("Email address");
        email.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setBackground(shape(0xFF171B2B, 14));
        email.setPadding(dp(14), dp(10), dp(14), dp(10));
        root.addView(email, new LinearLayout.LayoutParams(-1, dp(56)));
        password = new EditText(this);
        password.setTextColor(Color.WHITE);
        password.setHintTextColor(0xFFA9A0AF);
        password.setSingleLine();
        password.setHint("Password");
        password.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setBackground(shape(0xFF2A2236, 14));
        password.setPadding(dp(14), dp(10), dp(14), dp(10));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, dp(56));
        pp.topMargin = dp(12);
        root.addView(password, pp);
        // Starts empty; emailAuth, authFinished and onActivityResult write their messages here.
        feedback = text("", 13, false);
        feedback.setTextColor(0xFFFFB2CC);
        feedback.setPadding(0, dp(8), 0, dp(10));
        root.addView(feedback);
        button("Sign in", 0xFFE83E78, () -> emailAuth(false));
        button("Create account", 0xFF44314F, () -> emailAuth(true));
    }

    /**
     * Validates the input, then creates an account or signs in, depending on create. Both calls
     * report to authFinished.
     */
    private void emailAuth(boolean create) {
        String e = email.getText().toString().trim();
        String p = password.getText().toString();
        // The email is trimmed but the password is not; for example, an email of "  " trims to
        // empty, and "abc12" has length 5, so either one is rejected before any network call.
        if (e.isEmpty() || p.length() < 6) {
            feedback.setText("Enter your email and a password of at least 6 characters.");
            return;
        }
        feedback.setText("Signing in…");
        // The listener is tied to this activity, so Task delivers the result only while the
        // activity is active.
        if (create) auth.createUserWithEmailAndPassword(e, p).addOnCompleteListener(this, t -> authFinished(t));
        else auth.signInWithEmailAndPassword(e, p).addOnCompleteListener(this, t -> authFinished(t));
    }

    /**
     * Request code for WebsiteSignInActivity.
     */
    private static final int WEBSITE_REQUEST = 417;

    /**
     * Reads the installed versionName, which the DEVELOPER_ERROR message includes.
     */
    private String appVersion() {
        try {
            // A lookup failure is turned into "unknown" so the error message can still be built.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Shared completion handler for the email, create-account and Google credential tasks. On
     * success it redraws into the signed-in layout. On failure it shows the exception's message,
     * or a generic prompt when there is no exception.
     */
    private void authFinished(Task<?> t) {
        if (t.isSuccessful()) render();
        else if (feedback != null) feedback.setText("Sign-in failed: " + (t.getException() != null ? t.getException().getLocalizedMessage() : "Please try again."));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A website result redraws only if it returned OK and Firebase now holds a user; any other
        // outcome leaves the screen unchanged.
        if (requestCode == WEBSITE_REQUEST) {
            if (resultCode == RESULT_OK && auth.getCurrentUser() != null) render();
            return;
        }
        // Request codes other than the two above are ignored.
        if (requestCode != GOOGLE_REQUEST) return;
        try {
            // getResult(ApiException.class) rethrows a failed Google sign-in as ApiException,
            // which the catch below handles.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            // A missing account or token is thrown as a plain Exception so that the same catch
            // block reports it.
            if (account == null || account.getIdToken() == null) throw new Exception("Google did not return a sign-in token.");
            // Only the ID token is used; the access-token argument is null.
            auth.signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null)).addOnCompleteListener(this, t -> authFinished(t));
        } catch (Exception e) {
            if (feedback != null) {
                // DEVELOPER_ERROR is handled apart from other failures so the user is pointed to
                // the website sign-in instead of seeing only the raw exception message.
                if (e instanceof ApiException && ((ApiException) e).getStatusCode() == CommonStatusCodes.DEVELOPER_ERROR) {
                    feedback.setText("Android Google sign-in returned error 10 (DEVELOPER_ERROR). The SHA-1 is already registered in Firebase, so please try the website sign-in option above. App build: " + appVersion() + "; web OAuth configuration or Google Play services may still require checking.");
                } else {
                    // Every other failure, including the missing-token case, shows its raw
                    // message.
                    feedback.setText("Google sign-in unavailable: " + e.getMessage());
                }
            }
        }
    }
}
