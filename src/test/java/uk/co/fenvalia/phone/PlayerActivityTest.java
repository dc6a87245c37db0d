/*
 * Tests the player screen against a stub HTTPS host that serves one 30 s clip. It covers streaming
 * and offline playback, the on-screen controls, the season and episode picker, and handing over to
 * the next episode. It also covers resuming from a local cache for guests and from a Firestore
 * document for a signed-in user. play builds a screen from an intent and waits until it is ready.
 * elapsedSeconds reads the first mm:ss label, so most assertions rely on the elapsed clock coming
 * before the duration in the view tree.
 */
package uk.co.fenvalia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Every streamed url uses this host, but only the two paths served in setup return data.
     */
    private static final String SITE = "https://video.cartoonstream.example";
    /**
     * Season 2's entries are listed with episode 2 first. The picker test expects Episode 1 Again
     * as the first item, so the picker must sort episodes by number.
     */
    private static final String LIBRARY = "[{\"season\":1,\"episode\":1,\"title\":\"Pilot\",\"path\":\"/video/show/s1e1.mp4\"},"
            + "{\"season\":1,\"episode\":2,\"title\":\"Second\",\"path\":\"/video/show/s1e2.mp4\"},"
            + "{\"season\":2,\"episode\":2,\"title\":\"Return\",\"path\":\"/video/show/s2e2.mp4\"},"
            + "{\"season\":2,\"episode\":1,\"title\":\"Again\",\"path\":\"/video/show/s2e1.mp4\"}]";
    private byte[] clip;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity player;

    @Before
    public void serveEpisodes() throws Exception {
        FirebaseAuth.getInstance().signOut();
        try (InputStream in = getClass().getResourceAsStream("/clip.mp4")) {
            clip = in.readAllBytes();
        }
        LocalHttpsServer server = LocalHttpsServer.start();
        // Only these two paths have content. Urls such as s1e2 are never fetched, because those
        // tests only inspect the intent that would be started.
        for (String path : new String[] {"/video/show/s1e1.mp4", "/video/anime/moon-cat/e3.mp4"}) server.serve(SITE + path, clip);
    }

    private static Intent episode(String path, String cloudKey) {
        // cloudKey names where progress is kept: guest:s1e1 in the local cache and document s1e1
        // in Firestore, as later tests show.
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("url", SITE + path).putExtra("title", "Pilot").putExtra("season", 1).putExtra("episode", 1)
                .putExtra("cloudKey", cloudKey);
    }

    /** Starts the player and waits until it is ready: the 30 s clip's length is shown. */
    private void play(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = controller.get();
        // The screen counts as ready when the 00:30 duration is shown and neither loading nor
        // buffering text is. Another 60 ms of real time then lets the clock move.
        Host.waitFor(() -> Host.find(player, "00:30") != null && Host.find(player, "Loading video…") == null
                && Host.find(player, "Buffering…") == null);
        Host.runFor(60);
    }

    private long elapsedSeconds() {
        String[] clock = Host.labels(player.getWindow().getDecorView()).stream()
                .filter(v -> v.getText().toString().matches("\\d\\d:\\d\\d")).findFirst().get().getText().toString().split(":");
        return Long.parseLong(clock[0]) * 60 + Long.parseLong(clock[1]);
    }

    private Intent started() {
        return shadowOf(player).getNextStartedActivity();
    }

    @Test
    public void streamsFromTheVideoHostAndPlaysOfflineFiles() throws Exception {
        play(episode("/video/show/s1e1.mp4", "s1e1"));
        // A served https url on the video host keeps the screen open, unlike the http url at the
        // end of the controls test.
        assertFalse(player.isFinishing());

        File offline = new File(player.getCacheDir(), "offline-playback-7.mp4");
        Files.write(offline.toPath(), clip);
        // A file in the cache dir is played and then deleted once the screen is destroyed.
        play(new Intent(player, PlayerActivity.class).putExtra("offlinePath", offline.getAbsolutePath()));
        controller.pause().stop().destroy();
        assertFalse(offline.exists());

        // A file outside the cache dir is not played, and is left alone.
        File kept = new File(player.getFilesDir(), "offline-playback-8.mp4");
        Files.write(kept.toPath(), clip);
        // A path in the files dir is refused: the screen finishes at once and the file stays.
        controller = Robolectric.buildActivity(PlayerActivity.class, new Intent(player, PlayerActivity.class).putExtra("offlinePath", kept.getAbsolutePath())).setup();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertTrue(kept.exists());
    }

    @Test
    public void controlsPlayPauseSkipLockAndHide() throws Exception {
        play(episode("/video/show/s1e1.mp4", "s1e1"));
        // Skipping back from near zero stops at the start, so the clock reads at most 1 s.
        Host.find(player, "↶ 10").performClick();
        Host.runFor(60);
        assertTrue(elapsedSeconds() <= 1);
        // Ⅱ pauses playback, so skipping forward 10 s must land between 10 and 12 s, allowing for
        // the little that had already played.
        Host.find(player, "Ⅱ").performClick();
        Host.runFor(60);
        Host.find(player, "10 ↷").performClick();
        Host.runFor(60);
        assertTrue(elapsedSeconds() >= 10 && elapsedSeconds() <= 12);

        // While locked, the episode button and the skip buttons are hidden until Unlock is tapped.
        Host.find(player, "🔒 Lock").performClick();
        assertNull(Host.find(player, "☷  Episodes"));
        assertNull(Host.find(player, "10 ↷"));
        Host.find(player, "🔓 Unlock").performClick();
        assertNotNull(Host.find(player, "☷  Episodes"));

        Host.find(player, "▶").performClick();
        // 700 ms of real time is about seven device seconds. That must be long enough to hide the
        // controls while playing and to move the clock past 12 s.
        Host.runFor(700);
        assertNull("controls hide while playing", Host.find(player, "10 ↷"));
        assertTrue(elapsedSeconds() > 12);

        // A plain http url makes the player finish straight away.
        controller = Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("url", "http://video.cartoonstream.example/a.mp4")).setup();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void episodePickerAndNextEpisodeOpenTheChosenEpisode() throws Exception {
        play(episode("/video/show/s1e1.mp4", "s1e1").putExtra("episodeLibrary", LIBRARY)
                .putExtra("nextUrl", SITE + "/video/show/s1e2.mp4").putExtra("nextTitle", "Second"));
        Host.find(player, "☷  Episodes").performClick();
        ShadowAlertDialog seasons = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 1 is Season 2, so seasons are listed in ascending order after Season 1.
        assertEquals("Season 2", seasons.getItems()[1]);
        seasons.clickOnItem(1);
        ShadowAlertDialog episodes = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Season 2 • Episodes", episodes.getTitle());
        assertEquals("Episode 1  •  Again", episodes.getItems()[0]);
        episodes.clickOnItem(0);
        Intent chosen = started();
        // Picking season 2 episode 1 opens its url with cloudKey s2e1 and sets the next url to
        // season 2 episode 2. The current screen then finishes.
        assertEquals(SITE + "/video/show/s2e1.mp4", chosen.getStringExtra("url"));
        assertEquals("s2e1", chosen.getStringExtra("cloudKey"));
        assertEquals(SITE + "/video/show/s2e2.mp4", chosen.getStringExtra("nextUrl"));
        assertTrue(player.isFinishing());

        play(episode("/video/show/s1e1.mp4", "s1e1").putExtra("episodeLibrary", LIBRARY)
                .putExtra("nextUrl", SITE + "/video/show/s1e2.mp4").putExtra("nextTitle", "Second"));
        Host.find(player, "Next episode").performClick();
        Intent next = started();
        assertEquals(SITE + "/video/show/s1e2.mp4", next.getStringExtra("url"));
        assertEquals("s1e2", next.getStringExtra("cloudKey"));
        // The library is passed on unchanged, so the next screen can offer the picker too.
        assertEquals(LIBRARY, next.getStringExtra("episodeLibrary"));

        play(episode("/video/anime/moon-cat/e3.mp4", "anime-moon-cat-e3").putExtra("episode", 3)
                .putExtra("nextUrl", SITE + "/video/anime/moon-cat/e4.mp4"));
        Host.find(player, "Next episode").performClick();
        // For a path outside the season layout the key is expected to join the path segments:
        // /video/anime/moon-cat/e4.mp4 gives anime-moon-cat-e4.
        assertEquals("anime-moon-cat-e4", started().getStringExtra("cloudKey"));

        play(episode("/video/show/s1e1.mp4", "s1e1"));
        Host.find(player, "☷  Episodes").performClick();
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        // Without an episodeLibrary extra, the picker shows a message instead of a list.
        assertEquals("Episode list unavailable for this video.", shadowOf(none).getMessage());
    }

    @Test
    public void guestResumesFromTheLocalCache() throws Exception {
        // A stored guest position of 5000 ms must make playback start at 5 s or later, and pausing
        // must write back a position no lower than that.
        RuntimeEnvironment.getApplication().getSharedPreferences("mh-playback-cache", Context.MODE_PRIVATE)
                .edit().putLong("guest:s1e1", 5000).commit();
        play(episode("/video/show/s1e1.mp4", "s1e1"));
        assertTrue(elapsedSeconds() >= 5);
        controller.pause();
        long saved = player.getSharedPreferences("mh-playback-cache", Context.MODE_PRIVATE).getLong("guest:s1e1", 0);
        assertTrue(saved >= 5000);
    }

    @Test
    public void signedInUserResumesFromFirestoreAndSyncsBack() throws Exception {
        // Creating the user also signs them in, so the player must read and write the Firestore
        // document rather than the guest cache.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("viewer@example.com", "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DocumentReference doc = FirebaseFirestore.getInstance().collection("users").document(uid).collection("playback").document("s1e1");
        Map<String, Object> stored = new HashMap<>();
        stored.put("position", 5.0);
        // The test expects the device field still to read tv after the player has written its
        // progress.
        stored.put("device", "tv");
        doc.set(stored, null);
        play(episode("/video/show/s1e1.mp4", "s1e1"));
        assertTrue(elapsedSeconds() >= 5);
        controller.pause().stop().destroy();
        Map<String, Object> saved = new HashMap<>();
        for (String field : new String[] {"position", "duration", "progress", "type", "title", "season", "episode", "updatedAt", "device"}) {
            // Each field is read from the server copy, so the check sees the write the player made
            // while the screen was paused, stopped and destroyed.
            saved.put(field, doc.get(Source.SERVER).getResult().get(field));
        }
        assertTrue((Double) saved.get("position") >= 5.0);
        assertEquals(30.0, (Double) saved.get("duration"), 0.01);
        assertEquals("episode", saved.get("type"));
        assertEquals("Pilot", saved.get("title"));
        assertTrue(saved.get("updatedAt") instanceof Date);
        assertEquals("tv", saved.get("device"));

        // A position within 4 s of the end is not resumed.
        stored.put("position", 27.0);
        // 27 s is within 4 s of the 30 s end, so playback must restart from the beginning and the
        // clock must read under 4 s.
        doc.set(stored, null);
        play(episode("/video/show/s1e1.mp4", "s1e1"));
        assertTrue(elapsedSeconds() < 4);
    }
}
