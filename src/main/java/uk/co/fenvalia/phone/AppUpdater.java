/*
 * Checks for a newer build of this app, offers it to the user, downloads the APK through Android's
 * DownloadManager, checks the file's SHA-256 and package metadata, and then hands it to the system
 * installer. A release is read from the site's JSON manifest when that manifest is well formed,
 * and otherwise from the GitHub release list. check leads to startDownload, which saves the
 * download state in the PREFS SharedPreferences file and calls onResume. onResume starts the poll
 * loop, poll hands a finished download to verifyAndPresent on a worker thread, and that dialog
 * leads to install. The host activity must call onResume on every resume, because that call
 * resumes polling and picks up the flow after the user returns from the install-permission
 * settings screen.
 */
package uk.co.fenvalia.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUpdater {
	private static final String SITE = "https://updates.example";
	private static final String TYPE = "phone";
	private static final String ASSET = "FenvaLiaPhone.apk";
	private static final String RELEASES = "https://api.github.com/repos/example-dev/example-app/releases?per_page=60";
	private static final String PREFS = "fenvalia-updates";
	/**
	 * Posting to this main-thread handler lets worker threads show toasts and dialogs. It also
	 * means prompting is only read and written on the main thread.
	 */
	private static final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * True while a background check is running, so that overlapping calls to check return at once
	 * instead of starting a second network fetch.
	 */
	private static final AtomicBoolean checking = new AtomicBoolean(false);
	/**
	 * True from the moment the update prompt is shown until one of its buttons or its cancel
	 * handler runs.
	 */
	private static boolean prompting = false;
	// The activity that shows the prompt: once it is destroyed (e.g. rotated) with the dialog still
	// open, no button or cancel handler runs, so its prompt no longer blocks a new one.
	private static WeakReference<Activity> promptOwner = new WeakReference<>(null);

	private AppUpdater() {
	}

	/**
	 * Posts the dialog to the main thread, so it is safe to call from the verification worker. It
	 * drops the dialog if the activity has already gone away. The neutral button puts the full
	 * details text on the clipboard.
	 */
	private static void showIssue(final Activity activity, final String title, final String details) {
		main.post(() -> {
			if (activity.isFinishing() || activity.isDestroyed()) return;
			new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(details)
					.setPositiveButton("OK", (dialog, which) -> {})
					.setNeutralButton("Copy details", (dialog, which) -> {
						ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
						if (clipboard != null)
							clipboard.setPrimaryClip(ClipData.newPlainText("FenvaLia update diagnostic", details));
					})
					.show();
		});
	}

	/**
	 * Hashes the encoded certificate bytes with SHA-256 and returns them as uppercase hex, which
	 * is 64 characters for the 32-byte digest.
	 */
	private static String certDigest(final Signature signature) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] value = digest.digest(signature.toByteArray());
		StringBuilder out = new StringBuilder();
		for (byte b : value) out.append(String.format(Locale.US, "%02X", b & 255));
		return out.toString();
	}

	/**
	 * Only the first signer is shown, cut to its first 16 hex characters plus an ellipsis. A
	 * missing signer or a hashing failure becomes a readable placeholder rather than an exception.
	 */
	private static String fingerprint(final Signature[] signatures) {
		if (signatures == null || signatures.length == 0) return "Not available";
		try {
			String value = certDigest(signatures[0]);
			return value.substring(0, 16) + "…";
		} catch (Exception ignored) {
			return "Cannot read certificate";
		}
	}

	/**
	 * The toast is posted to the main thread so it can be called from background threads. It is
	 * skipped once the activity is finishing or destroyed.
	 */
	private static void notify(final Activity context, final String message) {
		main.post(() -> {
			if (!context.isFinishing() && !context.isDestroyed())
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		});
	}

	private static int installedVersion(final Activity activity) throws Exception {
		PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		// On API 28 and later, the long version code is cast to int, which keeps only its low 32
		// bits. Older releases read the int versionCode field directly.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
	}

	/**
	 * Performs a GET that disables caching and accepts only HTTP 200. Any other status throws an
	 * exception like "HTTP 404". The body is buffered and decoded as UTF-8.
	 */
	private static String read(final String endpoint, final int max) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
		connection.setConnectTimeout(8000);
		connection.setReadTimeout(10000);
		connection.setUseCaches(false);
		connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("User-Agent", "FenvaLia-Updater");
		if (connection.getResponseCode() != 200) {
			int status = connection.getResponseCode();
			connection.disconnect();
			throw new IOException("HTTP " + status);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream stream = connection.getInputStream()) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = stream.read(buffer)) != -1) {
				// The size limit is checked before each write, so a body even one byte over max
				// fails. For example, with max 15000, a second full 8192-byte read reaches 16384
				// and throws.
				if (out.size() + n > max) throw new IOException("Update metadata too large");
				out.write(buffer, 0, n);
			}
		} finally {
			connection.disconnect();
		}
		return out.toString("UTF-8");
	}

	/**
	 * Returns the newest release that can be installed. Any exception on the manifest path, such
	 * as a network error or bad JSON, falls through to the GitHub list.
	 */
	private static Release latest() throws Exception {
		// Prefer the site's manifest; fall back to the GitHub release list.
		try {
			// Adding the current time as a query parameter gives every request a distinct URL, so
			// a cached copy of an older manifest is not reused.
			String manifestUrl = SITE + "/downloads/" + TYPE + ".json?cacheBust=" + System.currentTimeMillis();
			JSONObject site = new JSONObject(read(manifestUrl, 15000));
			String url = site.optString("url");
			int version = site.optInt("versionCode");
			String sha = site.optString("sha256");
				// The manifest is only accepted when its URL is the version-specific name, e.g.
				// version 512 must point to SITE/downloads/FenvaLiaPhone-512.apk; any other
				// URL or a malformed hash falls through to the GitHub list.
				String versioned = SITE + "/downloads/" + ASSET.substring(0, ASSET.length() - 4) + "-" + version + ".apk";
				if (version > 0 && url.equals(versioned) && sha.matches("[a-fA-F0-9]{64}"))
					return new Release(version, url, sha);
			} catch (Exception ignored) {
			}
		// The GitHub list is capped at 60 releases and 250000 bytes. Failures on this path
		// propagate to the caller of latest.
		JSONArray releases = new JSONArray(read(RELEASES, 250000));
		Release best = null;
		for (int i = 0; i < releases.length(); i++) {
			JSONObject item = releases.optJSONObject(i);
			// Drafts and prereleases are skipped, as is any tag that is not exactly "phone-build-"
			// followed by digits.
			if (item == null || item.optBoolean("draft") || item.optBoolean("prerelease")) continue;
			String tag = item.optString("tag_name");
			if (!tag.matches("phone-build-[0-9]+")) continue;
			// A tag whose digits exceed the int range makes parseInt throw, and that ends the
			// whole lookup.
			int version = Integer.parseInt(tag.substring("phone-build-".length()));
			JSONArray assets = item.optJSONArray("assets");
			if (assets == null) continue;
			for (int j = 0; j < assets.length(); j++) {
				JSONObject asset = assets.optJSONObject(j);
				if (asset == null || !ASSET.equals(asset.optString("name"))) continue;
				String url = asset.optString("browser_download_url");
				String digest = asset.optString("digest");
				// Only download URLs under this repository's release path are accepted. Assets
				// hosted anywhere else are ignored.
				if (!url.startsWith("https://github.com/example-dev/example-app/releases/download/")) continue;
				// A digest such as "sha256:ab12…" gives "ab12…". Any other form gives an empty
				// hash, and verifyAndPresent then skips the file-hash comparison for it.
				String hash = digest.startsWith("sha256:") ? digest.substring(7) : "";
				// The highest build number wins. On a tie, the first asset seen is kept, because
				// the comparison is strict.
				if (best == null || version > best.version) best = new Release(version, url, hash);
			}
		}
		if (best == null) throw new IOException("No APK release found");
		return best;
	}

	/**
	 * Runs the lookup on a new thread. When manual is true, the user is also told when the app is
	 * up to date or when the check fails.
	 */
	public static void check(final Activity activity, final boolean manual) {
		if (!checking.compareAndSet(false, true)) return;
		new Thread(() -> {
			try {
				Release release = latest();
				int current = installedVersion(activity);
					// Returning here still runs the finally block, so the checking flag is
					// released.
					if (release.version <= current) {
						if (manual) notify(activity, "Build " + current + " is already up to date.");
						return;
					}
				main.post(() -> {
					Activity owner = promptOwner.get();
					// The prompt is skipped if this activity is going away, or if another prompt
					// is still open in an activity that has not been destroyed.
					if (activity.isFinishing() || activity.isDestroyed()
							|| prompting && owner != null && !owner.isDestroyed()) return;
					prompting = true;
					promptOwner = new WeakReference<>(activity);
					new AlertDialog.Builder(activity)
							.setTitle("FenvaLia update • Build " + release.version)
							.setMessage("Version " + current + " → " + release.version
									+ "\n\nDownload and prepare this update inside the app? The installer should offer Update without clearing your account or watch history. Android will ask you to confirm installation.")
								.setNegativeButton("Later", (dialog, which) -> prompting = false)
								.setOnCancelListener(dialog -> prompting = false)
							.setPositiveButton("Download update", (dialog, which) -> {
								prompting = false;
								startDownload(activity, release);
							})
							.show();
					});
			} catch (Exception error) {
				// Automatic checks fail silently; only manual checks report the error message.
				if (manual) notify(activity, "Couldn't check updates: " + error.getMessage());
			} finally {
				// This is reset as soon as the worker finishes, which can be before the posted
				// prompt appears. A new check may therefore start while the prompt is still
				// pending.
				checking.set(false);
			}
		}).start();
	}

	/**
	 * Each build gets its own file name in the app's external Downloads folder, for example
	 * "FenvaLia-phone-512.apk" for build 512.
	 */
	private static File target(final Activity activity, final int version) {
		return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FenvaLia-phone-" + version + ".apk");
	}

	private static void startDownload(final Activity activity, final Release release) {
		try {
			// getExternalFilesDir returns null when shared storage is unavailable. The code checks
			// this before building the target path.
			File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (directory == null) throw new IllegalStateException("Download storage unavailable");
			File file = target(activity, release.version);
			// A leftover file from an earlier attempt at the same build is removed first. If it
			// cannot be deleted, the download is not started.
			if (file.exists() && !file.delete()) throw new IOException("Couldn't replace old update file");
			DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
			if (manager == null) throw new IllegalStateException("Android Download Manager unavailable");
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.url));
			request.setTitle("FenvaLia phone update " + release.version);
			request.setDescription("Downloading an update ready to install");
			request.setMimeType("application/vnd.android.package-archive");
			request.addRequestHeader("Cache-Control", "no-cache");
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setAllowedOverMetered(true);
			request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, file.getName());
			long downloadId = manager.enqueue(request);
			// This overwrites the previous download's state. Resetting staged and the permission
			// flag makes poll verify the new file once it completes.
			activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
					.putLong("id", downloadId)
					.putInt("version", release.version)
					.putString("sha256", release.hash)
					.putString("file", file.getAbsolutePath())
				.putBoolean("staged", false)
					.putBoolean("waitingForInstallPermission", false)
				.apply();
			notify(activity, "Downloading update in the background…");
			// Calling onResume here starts the poll loop straight away instead of waiting for the
			// next resume.
			AppUpdater.onResume(activity);
		} catch (Exception error) {
			notify(activity, "Download couldn't start: " + error.getMessage());
		}
	}

	/**
	 * Removes every key, including id. That ends any poll loop still running, because poll checks
	 * the id on each pass.
	 */
	private static void clear(final Activity activity) {
		activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
	}

	/**
	 * Continues a pending update each time the host activity resumes. With no saved id, it returns
	 * at once.
	 */
	public static void onResume(final Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		long id = settings.getLong("id", -1);
		if (id < 0) return;
		try {
			int target = settings.getInt("version", 0);
			// If the installed build has already reached the target, the update is done and its
			// state is removed. Errors reading the version are ignored and the flow carries on.
			if (target > 0 && installedVersion(activity) >= target) {
				clear(activity);
				return;
			}
		} catch (Exception ignored) {
		}
		// After the user returns from the install-source settings, verification is run again only
		// if permission is now granted. While it is still missing, the waiting flag stays set for
		// the next resume.
		if (settings.getBoolean("waitingForInstallPermission", false)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) return;
			settings.edit().putBoolean("waitingForInstallPermission", false).apply();
			String stagedFile = settings.getString("file", "");
			if (!stagedFile.isEmpty()) {
				new Thread(() -> verifyAndPresent(activity, id)).start();
			}
			return;
		}
		// Resetting staged here lets every resume re-run verification for a completed download
		// that was not installed, unless its preflight blocked it.
		if (settings.getBoolean("staged", false) && settings.getLong("blocked", -1) != id)
			settings.edit().putBoolean("staged", false).apply();
		// The first status query happens 900 ms after the resume.
		main.postDelayed(() -> poll(activity, id), 900);
	}

	/**
	 * Checks the DownloadManager status of the given id and repeats while the download is in
	 * progress. Verification is started at most once for each time staged is false.
	 */
	private static void poll(final Activity activity, final long id) {
		if (activity.isFinishing() || activity.isDestroyed()) return;
		SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A chain started for an older or cleared download stops here.
		if (settings.getLong("id", -1) != id) return;
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		if (manager == null) return;
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
		try (Cursor cursor = manager.query(query)) {
			// A download that DownloadManager no longer knows about clears all saved state.
			if (cursor == null || !cursor.moveToFirst()) {
				clear(activity);
				return;
			}
			int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
			// Pending, running and paused downloads are checked again every 2.5 seconds.
			if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
					|| status == DownloadManager.STATUS_PAUSED) {
				main.postDelayed(() -> poll(activity, id), 2500);
				return;
			}
			// Any status other than the in-progress ones and success counts as failed, and the
			// state is cleared.
			if (status != DownloadManager.STATUS_SUCCESSFUL) {
				clear(activity);
				notify(activity, "Update download failed. Please try again.");
				return;
			}
		} catch (Exception error) {
			notify(activity, "Couldn't read update status.");
			return;
		}
		// The staged flag makes sure one completed download is verified only once, even if several
		// poll chains reach this point.
		if (settings.getBoolean("staged", false)) return;
		settings.edit().putBoolean("staged", true).apply();
		// Hashing and package parsing run on a worker thread to keep the main thread free.
		new Thread(() -> verifyAndPresent(activity, id)).start();
	}

	/**
	 * Returns lowercase hex. This matches the lowercasing in Release and the lowercase-only
	 * pattern in verifyAndPresent.
	 */
	private static String sha256(final File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (FileInputStream input = new FileInputStream(file)) {
			byte[] bytes = new byte[65536];
			int n;
			while ((n = input.read(bytes)) != -1) digest.update(bytes, 0, n);
		}
		StringBuilder out = new StringBuilder();
		for (byte b : digest.digest()) out.append(String.format(Locale.US, "%02x", b & 255));
		return out.toString();
	}

	/**
	 * On API 28 and later, the signers come from signingInfo. Otherwise, and when signingInfo is
	 * null, the older signatures array is used. A null PackageInfo gives null.
	 */
	private static Signature[] signers(final PackageInfo info) {
		if (info == null) return null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
			return info.signingInfo.getApkContentsSigners();
		}
		return info.signatures;
	}

	/**
	 * Compares the downloaded archive with the installed app. It returns whether installing may
	 * proceed and a message for the user; the reads below can still throw.
	 */
	private static CheckResult examinePackage(final Activity activity, final File file, final int expectedVersion)
			throws Exception {
		PackageManager manager = activity.getPackageManager();
		int flags;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			flags = PackageManager.GET_SIGNING_CERTIFICATES;
		} else {
			@SuppressWarnings("deprecation")
			int legacySigningFlag = PackageManager.GET_SIGNATURES;
			flags = legacySigningFlag;
		}
		PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
		// Uses the same flags as the archive read, so both PackageInfo objects carry their signing
		// data.
		PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
		if (archive == null) {
			return new CheckResult(false, false,
					"Android couldn't read the downloaded APK metadata. Try downloading it again."
							+ "\n\nFile: " + file.getName());
		}
		if (!activity.getPackageName().equals(archive.packageName)) {
			return new CheckResult(false, false,
					"Wrong app package!\nInstalled: " + activity.getPackageName()
							+ "\nDownloaded: " + archive.packageName);
		}
		long downloaded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				? archive.getLongVersionCode() : archive.versionCode;
		long current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				? installed.getLongVersionCode() : installed.versionCode;
		// The archive must be exactly the expected build and newer than the installed one. For
		// example, with expected 512 and installed 511, build 512 passes, while 513 or 511 is
		// blocked.
		if (downloaded <= current || downloaded != expectedVersion) {
			return new CheckResult(false, false,
					"Version mismatch.\nInstalled build: " + current
							+ "\nDownloaded build: " + downloaded
							+ "\nExpected build: " + expectedVersion
							+ "\nPlease try checking for updates again.");
		}
		Signature[] downloadedSigners = signers(archive);
		Signature[] installedSigners = signers(installed);
		if (downloadedSigners == null || downloadedSigners.length == 0
				|| installedSigners == null || installedSigners.length == 0) {
			// If either side's certificates cannot be read, the install is still allowed. The
			// message is then added to the install prompt, because installerMustVerify is true.
			return new CheckResult(true, true,
					"Android's package inspector didn't return both certificates."
							+ "\nInstalled cert: " + fingerprint(installedSigners)
							+ "\nDownloaded cert: " + fingerprint(downloadedSigners)
							+ "\n\nAndroid's system installer will verify the signature before installing.");
		}
		// Arrays.equals compares the signers element by element, so the count and order must match
		// as well as each certificate.
		if (!Arrays.equals(downloadedSigners, installedSigners)) {
			return new CheckResult(false, false,
					"The downloaded APK is signed with a different certificate."
							+ "\n\nInstalled build: " + current
							+ "  •  Certificate: " + fingerprint(installedSigners)
							+ "\nDownloaded build: " + downloaded
							+ "  •  Certificate: " + fingerprint(downloadedSigners)
								+ "\n\nAndroid will not replace an app signed by a different key. Do not uninstall until your account and watch progress are synced. Send a screenshot of this message so we can investigate the installed build.");
			}
			return new CheckResult(true, false,
					"Signing certificates match."
							+ "\nInstalled build: " + current
							+ "\nDownloaded build: " + downloaded
							+ "\nCertificate: " + fingerprint(installedSigners));
		}

	/**
	 * Runs on a worker thread. It reads the saved target, checks the file and its hash, runs
	 * examinePackage, and then shows either an install prompt or a dialog explaining the problem.
	 */
	private static void verifyAndPresent(final Activity activity, final long id) {
		try {
			SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			File file = new File(settings.getString("file", ""));
			String expected = settings.getString("sha256", "");
			int targetVersion = settings.getInt("version", 0);
			// The app may already have been updated, for example by an earlier install from this
			// same file. In that case the state is cleared and no prompt is shown.
			if (targetVersion > 0 && installedVersion(activity) >= targetVersion) {
				clear(activity);
				return;
			}
			// A file smaller than 10000 bytes is treated as missing or incomplete.
			if (!file.isFile() || file.length() < 10000) throw new IOException("APK missing or incomplete");
			// The comparison runs only when the saved hash is exactly 64 lowercase hex characters.
			// An empty hash skips straight to the package checks.
			if (expected.matches("[a-f0-9]{64}")) {
					String actual = sha256(file);
					// MessageDigest.isEqual compares the two ASCII strings byte by byte.
					if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
								actual.getBytes(StandardCharsets.US_ASCII))) {
						// Clearing the state removes the id, which stops polling for this
						// download. The user has to run a new check to try again.
						clear(activity);
						showIssue(activity, "Update file didn't match",
								"The download failed its security check, so it was not installed."
									+ "\n\nBuild: " + targetVersion
									+ "\nExpected SHA-256: " + expected
									+ "\nReceived SHA-256: " + actual
									+ "\n\nThis can happen when an older APK is served from a cache. Please check for updates again. Future builds use version-specific APK links.");
						return;
					}
			}
			CheckResult preflight = examinePackage(activity, file, targetVersion);
			if (!preflight.permitted) {
				showIssue(activity, "Update blocked — details", preflight.message);
				// Setting staged and recording the blocked id after a blocked preflight keeps poll
				// and onResume from re-verifying and re-showing this dialog for the same download.
				settings.edit().putBoolean("staged", true).putLong("blocked", id).apply();
				return;
			}
			// The Later button resets staged, so a later resume or poll can verify this download
			// again and offer it once more.
			main.post(() -> {
				if (activity.isFinishing() || activity.isDestroyed()) return;
				new AlertDialog.Builder(activity)
						.setTitle("Update downloaded ✓")
						.setMessage("Build " + targetVersion
								+ " is downloaded and verified. Install it over your current app? Android will ask for confirmation."
								+ (preflight.installerMustVerify ? "\n\n" + preflight.message : ""))
							.setNegativeButton("Later", (dialog, which) -> activity
									.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
									.edit().putBoolean("staged", false).apply())
						.setPositiveButton("Install update", (dialog, which) -> install(activity, file))
						.show();
				});
		} catch (Exception error) {
			// The saved state is kept after an error, so a later resume can retry the same
			// download.
			showIssue(activity, "Update couldn't be prepared",
					"Reason: " + error.getMessage()
							+ "\n\nThe current app is still installed and your data hasn't been changed.");
		}
	}

	/**
	 * Called from the install prompt's button on the main thread. On API 26 and later, the system
	 * installer cannot be opened without the per-app install permission.
	 */
	private static void install(final Activity activity, final File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
			// This flag tells onResume to verify the file again, instead of polling, when the user
			// comes back from settings.
			activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
					.putBoolean("waitingForInstallPermission", true)
					.apply();
			new AlertDialog.Builder(activity)
					.setTitle("Allow app updates")
						.setMessage("Android requires permission to install an APK from FenvaLia. Enable 'Allow from this source', then return here to install the verified update. No uninstall is necessary.")
						.setNegativeButton("Not now", null)
					.setPositiveButton("Open settings", (dialog, which) -> {
						try {
							// Opens the unknown-sources settings screen for this package. If that
							// fails, the user is told how to find it manually.
							Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
									Uri.parse("package:" + activity.getPackageName()));
							activity.startActivity(intent);
						} catch (Exception error) {
							notify(activity, "Open Android settings to allow APK installs for this app.");
						}
					})
					.show();
			return;
		}
		try {
			// getUriForFile needs a FileProvider declared with this authority that covers the
			// download folder. If it is missing, the exception is caught below.
			Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
			Intent intent = new Intent(Intent.ACTION_VIEW)
					.setDataAndType(uri, "application/vnd.android.package-archive")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		} catch (Exception error) {
			notify(activity, "Couldn't open Android installer: " + error.getMessage());
		}
	}

	/**
	 * The verdict from examinePackage. permitted allows the install prompt. installerMustVerify
	 * marks that the certificates could not be compared here, so the message must be shown to the
	 * user.
	 */
	private static class CheckResult {
		final boolean permitted;
		final boolean installerMustVerify;
		final String message;

		CheckResult(final boolean permitted, final boolean installerMustVerify, final String message) {
			this.permitted = permitted;
			this.installerMustVerify = installerMustVerify;
			this.message = message;
		}
	}

	/**
	 * A candidate build from the manifest or from GitHub: its version code, its download URL and
	 * its expected SHA-256.
	 */
	private static class Release {
		final int version;
		final String url;
		final String hash;

		Release(final int version, final String url, final String hash) {
			this.version = version;
			this.url = url;
			// The hash is lowercased so it matches sha256's output and verifyAndPresent's pattern.
			// A null hash becomes empty, and that skips the hash comparison.
			this.hash = hash == null ? "" : hash.toLowerCase(Locale.US);
		}
	}
}
