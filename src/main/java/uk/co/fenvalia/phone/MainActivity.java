/*
 * Builds the home screen entirely in code, as a dark vertical column of full-width rounded
 * buttons. One button opens the account screen and the other runs a manual update check. Creating
 * the screen also starts a check with false where the button passes true, and each resume hands
 * the activity to AppUpdater.onResume. The root field is the only shared state: button appends to
 * it, so it must be assigned before any button call.
 */
package uk.co.fenvalia.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
    private LinearLayout root;

    /**
     * Converts dp to pixels by adding .5 before truncating, which rounds to the nearest pixel. For
     * example, 16 at density 2.75 gives 44 + .5 = 44.5, which becomes 44.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + .5f);
    }

    private void button(String s, int bg, Runnable action) {
        TextView b = new TextView(this);
        b.setText(s);
        b.setTextSize(16);
        b.setTextColor(Color.WHITE);
        b.setTypeface(null, Typeface.BOLD);
        b.setGravity(Gravity.CENTER);
        GradientDrawable d = new GradientDrawable();
        d.setColor(bg);
        d.setCornerRadius(dp(16));
        b.setBackground(d);
        // -1 is MATCH_PARENT, so each button fills the padded width at a fixed 54 dp height.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(54));
        p.bottomMargin = dp(12);
        root.addView(b, p);
        b.setOnClickListener(v -> action.run());
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(dp(24), dp(32), dp(24), dp(28));
        root.setBackgroundColor(0xFF05070C);
        setContentView(root);
        button("Your account", 0xFFE83E78, () -> startActivity(new Intent(this, AccountActivity.class)));
        button("Check for updates", 0xFF44314F, () -> AppUpdater.check(this, true));
        AppUpdater.check(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUpdater.onResume(this);
    }
}
