package uk.co.fenvalia.phone;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.LocalHttpsServer;

/**
 * The start command (README): launches the app as Android would, under Robolectric, with the
 * outside servers replaced by stubs/, runs it for a few seconds, prints the texts on its screen
 * and saves target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Started before launch so the startup update check reaches the stubs.
        LocalHttpsServer.start();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds of real time lets the startup check and any prompt appear before the
        // screen is read.
        Host.runFor(3000);
        View screen = app.getWindow().getDecorView();
        for (TextView label : Host.labels(screen)) {
            if (label.isShown()) System.out.println("[screen] " + label.getText());
        }
        // Drawing real pixels needs the NATIVE graphics mode. The target directory must already
        // exist, because FileOutputStream creates no directories.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screen] saved target/screen.png");
    }
}
