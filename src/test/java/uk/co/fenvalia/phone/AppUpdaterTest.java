/*
 * Checks the update flow against a local HTTPS stub. A published manifest or release list is
 * fetched, a newer build is offered in a dialog, and the test carries out the system download
 * itself. The downloaded file must then pass its checks before an install intent is built.
 * offerAndDownload chains publish, launch, dialog and downloadManagerRuns, and the tests assert on
 * dialog titles, messages and toasts. The test reads the download id back from the updater's
 * preferences, so both must use the same file and key.
 */
package uk.co.fenvalia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * This is the base of the update site; publish places the manifest and each APK under it.
     */
    private static final String SITE = "https://updates.example/downloads/";
    /**
     * The release list is only reached once the manifest is emptied in
     * upToDateReleaseListAndUnreachableServer.
     */
    private static final String RELEASES = "https://api.github.com/repos/example-dev/example-app/releases";
    private LocalHttpsServer server;
    private MainActivity app;
    private byte[] update2;
    private byte[] other2;

    @Before
    public void startServer() throws Exception {
        // Each test starts the stub server afresh; one test stops it to reach the unreachable
        // case.
        server = LocalHttpsServer.start();
        // The two fixtures play different roles: update2 is accepted as a build 2 update, while
        // other2 is refused as the wrong package.
        update2 = resource("/update-2.apk");
        other2 = resource("/other-2.apk");
    }

    private byte[] resource(String name) throws Exception {
        try (InputStream in = getClass().getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        // b & 255 turns the signed byte into 0..255, so %02x prints exactly two lowercase hex
        // digits. For example, byte -1 prints as ff rather than as a sign-extended value.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    private void publish(int version, byte[] apk, String sha) {
        String url = SITE + "FenvaLiaPhone-" + version + ".apk";
        // The manifest gives the version, the APK url and the expected hash. Passing another
        // file's hash lets a test make the hash check fail.
        server.serve(SITE + "phone.json", String.format("{\"versionCode\":%d,\"url\":\"%s\",\"sha256\":\"%s\"}", version, url, sha).getBytes(StandardCharsets.UTF_8));
        server.serve(url, apk);
    }

    private void launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private AlertDialog dialog(String title) throws InterruptedException {
        // The wait requires a showing dialog with exactly this title, because a dialog from an
        // earlier step may still be the latest when this is called.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        // performClick runs the button's listener, and idling the main looper then runs whatever
        // that listener posted.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void toast(String start) throws InterruptedException {
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(start));
    }

    /** Plays the device's download manager: fetches the request's url into its destination and reports success. */
    private void downloadManagerRuns(int before) throws Exception {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // before is the request count taken before the offer was accepted, so this waits for the
        // new enqueue and not an older one.
        Host.waitFor(() -> downloads.getRequestCount() > before);
        // The updater stores the enqueued download id under the key id; the default -1 matches no
        // request.
        long id = app.getSharedPreferences("fenvalia-updates", Context.MODE_PRIVATE).getLong("id", -1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        String file = request.getDestination().getPath();
        // Fetches the request's url through the stub and writes it to the request's destination,
        // replacing any file a previous download left there.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
        }
        // Robolectric's package manager reads no certificates from an APK file: the host answers.
        File copy = File.createTempFile("download", ".apk");
        Files.copy(Paths.get(file), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The archive info is read from a temporary copy and then registered under the destination
        // path, so the updater's lookup of that path finds it.
        PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file, archive);
        // Marking the request successful is the change the updater is expected to notice before it
        // checks the file.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    private void offerAndDownload(int version, byte[] apk, String sha) throws Exception {
        publish(version, apk, sha);
        launch();
        // Counting before the button press lets downloadManagerRuns tell the new request apart
        // from those made earlier in the same test.
        int before = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
        press(dialog("FenvaLia update • Build " + version), AlertDialog.BUTTON_POSITIVE);
        downloadManagerRuns(before);
    }

    @Test
    public void startupCheckOffersTheNewerBuild() throws Exception {
        publish(2, update2, sha256(update2));
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog offer = dialog("FenvaLia update • Build 2");
        // The build installed in this environment is 1, so the message begins Version 1 → 2.
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("Version 1 → 2"));

        // The screen goes away (as on rotation) with the prompt still open: the next check prompts again.
        first.pause().stop().destroy();
        launch();
        // Waiting for a dialog other than the first offer shows that the relaunched screen
        // prompted again instead of leaving the old prompt.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        press(dialog("FenvaLia update • Build 2"), AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void downloadIsVerifiedAndHandedToTheInstaller() throws Exception {
        offerAndDownload(2, update2, sha256(update2));
        AlertDialog ready = dialog("Update downloaded ✓");
        // Without install permission the updater shows the Allow app updates dialog instead, as
        // the last test checks.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        press(ready, AlertDialog.BUTTON_POSITIVE);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK reaches the installer through a content URI from the app's file provider, not
        // through a file path.
        assertTrue(installer.getDataString().startsWith("content://uk.co.fenvalia.phone.fileprovider/"));
    }

    @Test
    public void upToDateReleaseListAndUnreachableServer() throws Exception {
        publish(1, update2, sha256(update2));
        launch();
        // Running about one real second gives a silent launch check time to finish, and the latest
        // toast must still be null afterwards.
        Host.runFor(1000);
        assertNull("an automatic check stays silent", ShadowToast.getTextOfLatestToast());
        Host.find(app, "Check for updates").performClick();
        toast("Build 1 is already up to date.");

        // Once the manifest is emptied, the next manual check has to use the release list.
        server.serve(SITE + "phone.json", "{}".getBytes(StandardCharsets.UTF_8));
        String download = "https://github.com/example-dev/example-app/releases/download/phone-build-";
        // The list holds builds 2, 9 and 3, and 9 is marked as a prerelease. The expected offer is
        // therefore build 3, the highest tag that is not a prerelease.
        server.serve(RELEASES, ("[{\"tag_name\":\"phone-build-2\",\"assets\":[{\"name\":\"FenvaLiaPhone.apk\",\"browser_download_url\":\"" + download + "2/FenvaLiaPhone.apk\"}]},"
                + "{\"tag_name\":\"phone-build-9\",\"prerelease\":true,\"assets\":[{\"name\":\"FenvaLiaPhone.apk\",\"browser_download_url\":\"" + download + "9/FenvaLiaPhone.apk\"}]},"
                + "{\"tag_name\":\"phone-build-3\",\"assets\":[{\"name\":\"FenvaLiaPhone.apk\",\"browser_download_url\":\"" + download + "3/FenvaLiaPhone.apk\"}]}]").getBytes(StandardCharsets.UTF_8));
        Host.find(app, "Check for updates").performClick();
        press(dialog("FenvaLia update • Build 3"), AlertDialog.BUTTON_NEGATIVE);

        // stop is static and ends the stub for the whole process, so the next manual check fails
        // and shows the error toast.
        LocalHttpsServer.stop();
        Host.find(app, "Check for updates").performClick();
        toast("Couldn't check updates: ");
    }

    @Test
    public void badDownloadsAreBlockedAndInstallsNeedPermission() throws Exception {
        // Each step republishes the update and relaunches. Here the update2 download meets
        // other2's hash, so the hash check fails.
        offerAndDownload(2, update2, sha256(other2));
        dialog("Update file didn't match");

        // This time the hash matches, but the file belongs to another package.
        offerAndDownload(2, other2, sha256(other2));
        assertTrue(shadowOf(dialog("Update blocked — details")).getMessage().toString().startsWith("Wrong app package!"));

        // The manifest claims build 3 while the APK is build 2, so the version check blocks it.
        offerAndDownload(3, update2, sha256(update2));
        assertTrue(shadowOf(dialog("Update blocked — details")).getMessage().toString().startsWith("Version mismatch."));

        offerAndDownload(2, update2, sha256(update2));
        press(dialog("Update downloaded ✓"), AlertDialog.BUTTON_POSITIVE);
        // Declining install permission leaves the download pending; the following offer must still
        // be polled and presented.
        press(dialog("Allow app updates"), AlertDialog.BUTTON_NEGATIVE);

        // A new download after "Not now" is still polled and presented.
        offerAndDownload(2, update2, sha256(update2));
        press(dialog("Update downloaded ✓"), AlertDialog.BUTTON_NEGATIVE);
    }
}
