package uk.co.fenvalia.phone;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** What the tests and the start command need of the device: its clock, and reading its screen. */
final class Host {
    private Host() {
    }

    /** Runs the device's clock, 100 ms at a time, until the condition holds (15 s of real time at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is in real time, so a device clock that makes no progress still fails after
        // 15 s.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (System.nanoTime() < end) {
            if (condition.getAsBoolean()) return;
            // Each pass moves the device clock 100 ms for roughly 10 ms of real sleep, which lets
            // background threads such as the server reply in between.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // fail throws, so a timeout never returns normally.
        fail("Timed out waiting");
    }

    /** Runs the device for the given real time (its own clock runs about ten times faster). */
    static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Goes through waitFor and so shares its 15 s cap: asking for more than 15000 ms fails.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Depth-first and parent before children. Tests pick views by position in this list, so
     * changing the layout shifts their indexes.
     */
    static List<TextView> labels(View view) {
        List<TextView> out = new ArrayList<>();
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(labels(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The shown view whose text is the given text, else the first that contains it, or null. */
    static TextView find(Activity activity, String text) {
        TextView partial = null;
        for (TextView view : labels(activity.getWindow().getDecorView())) {
            // Hidden views count as empty text, so they never match a non-empty search.
            String shown = view.isShown() ? view.getText().toString() : "";
            if (shown.equals(text)) return view;
            // Keeps the first partial match, but an exact match later in the tree still wins.
            if (partial == null && shown.contains(text)) partial = view;
        }
        return partial;
    }
}
