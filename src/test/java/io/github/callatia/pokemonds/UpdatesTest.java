/*
 * Drives the app's update check and install flow against a loopback HTTP server that the test runs
 * itself. Each test fills the served map with a release list and downloads, which the server's
 * handler reads on every request. It then calls GameActivity's check methods and reads the
 * resulting AlertDialogs, started activities and shared preferences. Each check first resets the
 * recorded dialogs, so latest() only sees dialogs from the current check. The install test walks
 * the flow in its order: permission, checksum, saving the running APK, an installer session, then
 * the installer's status broadcast.
 */
package io.github.callatia.pokemonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Updates against a release server of the test's own on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest extends AppRun {
    /**
     * Release times. The sums file is always marked OLD, while the APK asset gets OLD or NEW
     * depending on the test.
     */
    static final String ASSET = "pokemon-ds-wide-android.apk", OLD = "2020-01-01T00:00:00Z", NEW = "2030-01-01T00:00:00Z";
    /**
     * This body is served as the download, so a sums line must carry its SHA-256 for an install to
     * pass verification.
     */
    static final byte[] APK = "a newer apk".getBytes();
    /**
     * Maps a request path to its body and is read by the server thread on each request, so a test
     * changes replies just by editing it; a path not in it gets a 500.
     */
    final Map<String, byte[]> served = new HashMap<>();
    HttpServer server;
    String prefix;
    GameActivity activity;

    @Before
    public void serve() throws Exception {
        // Port 0 takes a free port; the real one is read back into prefix, which every served URL
        // is built from.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer that no body follows, matching the 500 with nothing
            // written.
            exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        prefix = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activity = start();
        // The tests below expect the app to fetch its release list from the URL in this file,
        // which points at this server.
        Files.write(new File(activity.getExternalFilesDir(null), "update-test-url.txt").toPath(), (prefix + "releases").getBytes());
        // The APK is served at /d/ASSET throughout; release() only points assets at it.
        served.put("/d/" + ASSET, APK);
    }

    @After
    public void close() {
        server.stop(0);
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte give 64 characters; checksForUpdates upper-cases the
        // result to check that an upper-case sum is still accepted.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static String asset(String name, String url, String updated) {
        // size is always 1; only the name, URL and updated_at vary.
        return "{\"name\":\"" + name + "\",\"size\":1,\"browser_download_url\":\"" + url + "\",\"updated_at\":\"" + updated + "\"}";
    }

    /** A release list whose one release holds the APK, updated at the given time, and, given sums, SHA256SUMS.txt. */
    void release(String updated, String sums) {
        served.put("/releases", ("[{\"html_url\":\"page\",\"assets\":[" + asset(ASSET, prefix + "d/" + ASSET, updated)
                + (sums == null ? "" : "," + asset("SHA256SUMS.txt", prefix + "d/sums", OLD)) + "]}]").getBytes());
        if (sums != null) served.put("/d/sums", sums.getBytes());
    }

    /** A quiet check may show nothing: it is done once it has logged, and what it posted has run. */
    AlertDialog check(boolean quiet) throws Exception {
        // Clears earlier dialogs so that a null from latest() means this check showed nothing.
        ShadowAlertDialog.reset();
        int logs = ShadowLog.getLogsForTag("PokemonDS").size();
        if (quiet) {
            GameActivity.checkUpdatesQuiet();
            // The log count taken before the call is the baseline, so only a line logged by this
            // check ends the wait.
            await(() -> ShadowLog.getLogsForTag("PokemonDS").size() > logs);
            Thread.sleep(100);
        } else {
            GameActivity.checkUpdates();
        }
        await(() -> quiet || ShadowAlertDialog.getLatestAlertDialog() != null);
        return latest();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void click(AlertDialog dialog) throws Exception {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
    }

    SharedPreferences prefs() {
        return activity.getSharedPreferences("update", 0);
    }

    @Test
    public void checksForUpdates() throws Exception {
        // The sums text holds the APK's sum in upper case with the "*" marker, a malformed line
        // that must be skipped, and a build-time line naming the asset, to which each call below
        // appends seconds.
        String sums = sha256(APK).toUpperCase() + " *" + ASSET + "\nshort line\n# fulldex-build " + ASSET + " ";
        // The build time equals this build's BUILT_AT in seconds, so the app is up to date: the
        // loud check says so and the quiet one shows nothing.
        release(OLD, sums + BuildInfo.BUILT_AT / 1000);
        assertEquals("You have the newest version.", message(check(false)));
        assertNull(check(true));
        // One second later than this build counts as newer, so even the quiet check offers the
        // install.
        release(OLD, sums + (BuildInfo.BUILT_AT / 1000 + 1));
        assertTrue(message(check(true)).startsWith("A new version is available. Install it now?"));
        // With no sums file, the offer is to open the download rather than install it.
        release(NEW, null);
        assertEquals("A new version is available. Open its download?", message(check(false)));
        served.put("/releases", "[{\"assets\":[]}]".getBytes());
        assertEquals("No Android APK was found in the latest releases.", message(check(false)));
        // An unknown path gets a 500; a loud check reports it and a quiet one stays silent.
        served.remove("/releases");
        assertEquals("Could not check GitHub. Check your connection and try again later.", message(check(false)));
        assertNull(check(true));
    }

    @Test
    public void choosesTheNewestPublishedReleaseOnItsOwnServer() throws Exception {
        // Five releases: a draft, a prerelease, one whose APK is on another host, one updated
        // before NEW, and the one that must be chosen.
        served.put("/releases", ("[{\"draft\":true,\"assets\":[" + asset(ASSET, prefix + "draft", NEW) + "]},"
                + "{\"prerelease\":true,\"assets\":[" + asset(ASSET, prefix + "pre", NEW) + "]},"
                + "{\"assets\":[" + asset(ASSET, "http://elsewhere/" + ASSET, NEW) + "]},"
                + "{\"assets\":[" + asset(ASSET, prefix + "older", "2029-01-01T00:00:00Z") + "]},"
                + "{\"assets\":[" + asset(ASSET, prefix + "newest", NEW) + "]}]").getBytes());
        // With no sums file, the positive button opens the chosen download URL.
        click(check(false));
        assertEquals(prefix + "newest", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Offers the APK with the given sum and presses Install; gives the last dialog once the download is over. */
    AlertDialog install(String sum) throws Exception {
        release(NEW, sum + " *" + ASSET);
        click(check(false));
        // Done once the dialog closes or stops showing a Downloading message.
        await(() -> !latest().isShowing() || !message(latest()).startsWith("Downloading"));
        return latest();
    }

    @Test
    public void installsAVerifiedUpdate() throws Exception {
        // Installs are not yet permitted, so the flow first asks for that permission.
        AlertDialog asks = install(sha256(APK));
        assertTrue(message(asks).startsWith("Android needs your permission"));
        click(asks);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // A mismatched sum must fail before previous.apk is saved or an installer session is
        // opened.
        assertTrue(message(install(sha256("other".getBytes()))).startsWith("The download was damaged"));
        assertFalse(new File(activity.getExternalFilesDir(null), "update/previous.apk").exists());
        assertEquals(0, installer.getAllSessions().size());

        release(NEW, sha256(APK) + " *" + ASSET);
        click(check(false));
        AlertDialog downloading = latest();
        // The main looper is left alone meanwhile, so no answer from the installer comes in yet.
        for (int i = 0; i < 1000 && installer.getAllSessions().isEmpty(); i++) Thread.sleep(10);
        assertEquals(sha256(APK), prefs().getString("pending_sha", null));
        // previous.apk must be a copy of the running APK, compared here by length.
        assertEquals(new File(activity.getApplicationInfo().sourceDir).length(),
                new File(activity.getExternalFilesDir(null), "update/previous.apk").length());

        // Sends the installer's status broadcast with STATUS_FAILURE_CONFLICT, whose message must
        // show in the failure dialog.
        activity.sendBroadcast(new Intent("io.github.exampledev.pokemonds.UPDATE_INSTALLED").setPackage(activity.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"));
        await(() -> !downloading.isShowing() && ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof AlertDialog
                && message((AlertDialog) shown).startsWith("Android did not install the update: conflict")));
        // A failed install clears pending_sha.
        assertNull(prefs().getString("pending_sha", null));

        String running = sha256(Files.readAllBytes(new File(activity.getApplicationInfo().sourceDir).toPath()));
        // When pending_sha equals the running APK's sum, a quiet check records that sum as
        // installed_sha.
        prefs().edit().putString("pending_sha", running).commit();
        check(true);
        assertEquals(running, prefs().getString("installed_sha", null));
    }
}
