/*
 * Checks GitHub's release list for a newer build of this app's APK, verifies the download against
 * the release's SHA-256 checksum file and installs it through the platform package installer.
 * check runs on a worker thread. It fetches the release list, picks the newest usable release with
 * newest, reads that release's checksum file for the expected hash and build time, then decides
 * whether the release is newer and shows a dialog on the UI thread. install downloads into the
 * cache while hashing, backs up the running APK, records pending_sha and calls hand, which streams
 * the file into an installer session whose result comes back as a broadcast. A later check
 * confirms pending_sha by hashing the running APK and storing it as installed_sha.
 */
package io.github.callatia.pokemonds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets new versions from GitHub.
 */
final class Updates {
  /**
   * Shared tag for every log line written here.
   */
  private static final String TAG = "PokemonDS";

  private static final String TITLE = "Pokémon Fulldex updates";
  private static final String PAGE = "https://github.com/exampledev/fulldex/releases";
  private static final String RELEASES = "https://api.github.com/repos/exampledev/fulldex/releases?per_page=30";
  /**
   * On the real release list, every accepted asset URL must start with this prefix; newest skips
   * any other asset.
   */
  private static final String DOWNLOADS = "https://github.com/exampledev/fulldex/releases/download/";
  private static final String ASSET = "pokemon-ds-wide-android.apk";
  /**
   * Action of the broadcast that the installer session's commit sends back; the receiver
   * registered in hand filters on it.
   */
  private static final String INSTALLED = "io.github.exampledev.pokemonds.UPDATE_INSTALLED";

  /** This APK's own build time in milliseconds. */
  private static final long BUILT = BuildInfo.BUILT_AT;

  /**
   * newest fills url, sumsUrl, page and updated, and check adds built from the checksum file;
   * updated and built are both milliseconds since the epoch, so they compare directly with BUILT.
   */
  private static final class Release {
    String url;
    String sumsUrl;
    String page;
    long updated;
    long built;
  }

  /**
   * Read and written only inside synchronized (Updates.class) in hand, so the receiver is
   * registered at most once per process; it is never unregistered.
   */
  private static boolean receiverRegistered;

  /** The activity that started the latest install, told when the installer reports a failure. */
  private static volatile WeakReference<Activity> installing;

  private Updates() {
  }

  /** A local test server may replace GitHub only through this file. */
  private static String releasesUrl(Context context) {
    // The file is read up to 4096 bytes; a longer file makes read throw, which is logged, and the
    // real list is used.
    File test = new File(context.getExternalFilesDir(null), "update-test-url.txt");
    if (test.isFile()) {
      try {
        String url = new String(read(new FileInputStream(test), 4096), "UTF-8").trim();
        // Only a plain-http loopback URL is accepted; any other content falls back to RELEASES.
        if (url.startsWith("http://127.0.0.1:")) {
          return url;
        }
      } catch (IOException exception) {
        Log.e(TAG, "update-test-url.txt", exception);
      }
    }
    return RELEASES;
  }

  /** A local test server serves its downloads on the host of the release list. */
  private static String downloadPrefix(String releasesUrl) {
    if (releasesUrl.equals(RELEASES)) {
      return DOWNLOADS;
    }
    // "http://127.0.0.1:3000/api/releases?per_page=30" -> "http://127.0.0.1:3000/".
    int scheme = releasesUrl.indexOf("://");
    // The first slash after "://" starts the path; substring keeps scheme, host and port plus that
    // slash. If there is no such slash, the whole URL is returned unchanged.
    int slash = scheme < 0 ? -1 : releasesUrl.indexOf('/', scheme + 3);
    return slash < 0 ? releasesUrl : releasesUrl.substring(0, slash + 1);
  }

  /** Aborts instead of growing forever when a server never stops sending. */
  private static byte[] read(InputStream stream, int limit) throws IOException {
    // The try-with-resources closes the caller's stream even when the size check throws.
    try (InputStream in = stream) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        // The check runs before writing, so the buffer never exceeds limit; a body of exactly
        // limit bytes is still accepted.
        if (out.size() + count > limit) {
          throw new IOException("response too large");
        }
        out.write(buffer, 0, count);
      }
      return out.toByteArray();
    }
  }

  private static HttpURLConnection open(String request) throws IOException {
    HttpURLConnection http = (HttpURLConnection) new URL(request).openConnection();
    // 15 s to connect and 30 s for each read; redirects are followed, so the status tested below
    // is the final one.
    http.setConnectTimeout(15000);
    http.setReadTimeout(30000);
    http.setInstanceFollowRedirects(true);
    http.setRequestProperty("Accept", "application/vnd.github+json");
    http.setRequestProperty("User-Agent", "PokemonFulldex-Android");
    // getResponseCode sends the request; any status other than 200 disconnects and throws, so
    // callers only ever get an open 200 connection.
    if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
      int status = http.getResponseCode();
      http.disconnect();
      throw new IOException("HTTP " + status + " from " + request);
    }
    return http;
  }

  private static String get(String request, int limit) throws IOException {
    // The connection is disconnected in finally whether or not reading succeeds.
    HttpURLConnection http = open(request);
    try {
      return new String(read(http.getInputStream(), limit), "UTF-8");
    } finally {
      http.disconnect();
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) {
      // b & 0xff makes the byte unsigned, so -1 prints as ff rather than a long negative value; a
      // 32-byte SHA-256 gives 64 lowercase characters.
      text.append(String.format("%02x", b & 0xff));
    }
    return text.toString();
  }

  /**
   * Streams in 64 KiB chunks, so memory use does not grow with the APK size.
   */
  private static String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      int count;
      while ((count = in.read(buffer)) != -1) {
        digest.update(buffer, 0, count);
      }
    }
    return hex(digest.digest());
  }

  /** Lines of "<sha256> *<apk>", as sha256sum writes them. */
  private static Map<String, String> parseSums(String text) {
    Map<String, String> sums = new HashMap<>();
    for (String line : text.split("\n")) {
      line = line.trim();
      // 66 is 64 hex digits plus at least a separator and one name character; lines such as the "#
      // fulldex-build" comment are skipped here.
      if (line.length() < 66 || !line.substring(0, 64).matches("[0-9a-fA-F]{64}")) {
        continue;
      }
      // A leading "*" (binary-mode marker) is dropped; if a name appears twice, the later line
      // wins. The hash is lowercased so it compares equal to hex output.
      String name = line.substring(64).trim();
      if (name.startsWith("*")) {
        name = name.substring(1);
      }
      sums.put(name, line.substring(0, 64).toLowerCase(Locale.US));
    }
    return sums;
  }

  /** The APK's build time in milliseconds, or 0 when there is no valid "# fulldex-build" line. */
  private static long buildTime(String text) {
    for (String line : text.split("\n")) {
      // A line must be exactly four tokens: "#", "fulldex-build", the asset name and a time in
      // seconds, e.g. 1700000000 gives 1700000000000 ms. The first matching line decides, even
      // when its number is invalid.
      String[] parts = line.trim().split("\\s+");
      if (parts.length == 4 && parts[0].equals("#")
          && parts[1].equals("fulldex-build") && parts[2].equals(ASSET)) {
        try {
          // A malformed release must not turn an update check into a crash.
          return Math.max(0, Math.multiplyExact(Long.parseLong(parts[3]), 1000));
        } catch (ArithmeticException | NumberFormatException exception) {
          return 0;
        }
      }
    }
    return 0;
  }

  private static Release newest(String json, String prefix) throws Exception {
    JSONArray releases = new JSONArray(json);
    // GitHub timestamps are UTC in this pattern; the formatter is created per call.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    Release newest = null;
    // Only releases in the fetched page are considered.
    for (int index = 0; index < releases.length(); index++) {
      JSONObject release = releases.getJSONObject(index);
      if (release.optBoolean("draft") || release.optBoolean("prerelease")) {
        continue; // Drafts and prereleases are skipped.
      }
      JSONArray assets = release.optJSONArray("assets");
      if (assets == null) {
        continue;
      }
      Release candidate = new Release();
      for (int i = 0; i < assets.length(); i++) {
        JSONObject asset = assets.getJSONObject(i);
        String url = asset.optString("browser_download_url");
        // Only assets under the expected download prefix are taken.
        if (!url.startsWith(prefix)) {
          continue;
        }
        String named = asset.optString("name");
        // Assets of size 0 are ignored. A missing or unparseable updated_at throws out of newest
        // and fails the whole check.
        if (ASSET.equals(named) && asset.optLong("size") > 0) {
          candidate.url = url;
          candidate.updated = format.parse(asset.getString("updated_at")).getTime();
        } else if ("SHA256SUMS.txt".equals(named)) {
          candidate.sumsUrl = url;
        }
      }
      if (candidate.url == null) {
        continue;
      }
      // The choice is by the APK asset's update time, not list order; on a tie the earlier release
      // in the list is kept.
      if (newest == null || candidate.updated > newest.updated) {
        // html_url is read only for the current best candidate, falling back to the releases page.
        candidate.page = release.optString("html_url", PAGE);
        newest = candidate;
      }
    }
    return newest;
  }

  private static SharedPreferences prefs(Context context) {
    // One private preferences file holds both pending_sha and installed_sha.
    return context.getSharedPreferences("update", Context.MODE_PRIVATE);
  }

  private static void say(Activity activity, String message) {
    // say may be called from any thread; it posts to the UI thread and skips the dialog if the
    // activity is going away.
    activity.runOnUiThread(() -> {
      if (!activity.isFinishing() && !activity.isDestroyed()) {
        new AlertDialog.Builder(activity)
            .setTitle(TITLE)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show();
      }
    });
  }

  private static void open(Activity activity, String url) {
    try {
      // Failures such as no app handling the URL are only logged.
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (Exception exception) {
      Log.e(TAG, "Cannot open " + url, exception);
    }
  }

  /**
   * Manual check: a dialog is shown whatever the outcome, including errors.
   */
  static void check(Activity activity) {
    check(activity, false);
  }

  /**
   * With automatic set, a dialog appears only when a newer release is found, and failures stay
   * silent apart from the log.
   */
  static void check(Activity activity, boolean automatic) {
    new Thread(() -> {
      try {
        String request = releasesUrl(activity);
        // The release list is capped at 4 MiB (4 << 20); the checksum file is capped at 1 MiB
        // below.
        Release release = newest(get(request, 4 << 20), downloadPrefix(request));
        String expected = null;
        // Failing to fetch the checksum file is not fatal: expected stays null and built stays 0,
        // so Install is not offered and the decision falls through.
        if (release != null && release.sumsUrl != null) {
          try {
            String sums = get(release.sumsUrl, 1 << 20);
            expected = parseSums(sums).get(ASSET);
            release.built = buildTime(sums);
          } catch (IOException exception) {
            Log.e(TAG, "SHA256SUMS.txt", exception);
          }
        }

        SharedPreferences prefs = prefs(activity);
        // A pending install finishes when the first start with its APK succeeds.
        String pending = prefs.getString("pending_sha", null);
        if (pending != null) {
          // Hashes the APK this process runs from; a match means the previous install took effect.
          if (pending.equals(sha256(new File(activity.getApplicationInfo().sourceDir)))) {
            prefs.edit().putString("installed_sha", pending).apply();
          }
          // Removed whether or not it matched, so only one start decides the pending install.
          prefs.edit().remove("pending_sha").apply();
        }

        String installed = prefs.getString("installed_sha", null);
        boolean newer;
        // Order of evidence: build time from the checksum file first, then the checksum against
        // installed_sha, then the asset's upload time against BUILT.
        if (release == null) {
          newer = false;
        } else if (release.built > 0) {
          newer = release.built > BUILT;
        } else if (installed != null && expected != null) {
          // Without a build time, a checksum other than the installed one counts as newer.
          newer = !expected.equals(installed);
        } else {
          // Fallback, e.g. an asset uploaded at 1700000000000 ms against a BUILT of 1690000000000
          // ms counts as newer.
          newer = release.updated > BUILT;
        }

        Log.i(TAG, "update check: " + (release == null ? "no APK"
            : release.url + " sha256 " + expected + (newer ? " (newer)" : " (installed)")));
        // expected is reassigned above, so the lambda needs this final copy.
        final String sha = expected;
        activity.runOnUiThread(() -> {
          if (activity.isFinishing() || activity.isDestroyed()) {
            return;
          }
          if (automatic && (release == null || !newer)) {
            return;
          }
          AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
              .setTitle(TITLE)
              .setNegativeButton(automatic ? "Later" : "Close", null);
          if (release == null) {
            dialog.setMessage("No Android APK was found in the latest releases.");
          } else if (newer && sha != null) {
            dialog.setMessage("A new version is available. Install it now?\n\n"
                + "It is checked against the release's SHA256SUMS.txt first, and the version "
                + "you have is kept. Your ROMs, saves and settings stay.")
                .setPositiveButton("Install", (d, w) -> install(activity, release, sha))
                .setNeutralButton("Open page", (d, w) -> open(activity, release.page));
          } else if (newer) {
            // Without a checksum, only the browser download is offered.
            dialog.setMessage("A new version is available. Open its download?")
                .setPositiveButton("Open download", (d, w) -> open(activity, release.url));
          } else {
            dialog.setMessage("You have the newest version.");
          }
          dialog.show();
        });
      } catch (Exception exception) {
        Log.e(TAG, "Update check failed", exception);
        if (!automatic) {
          say(activity, "Could not check GitHub. Check your connection and try again later.");
        }
      }
    }, "Fulldex-update-check").start();
  }

  private static void install(Activity activity, Release release, String expected) {
    // From API 26 each app needs the user's permission to install packages; without it no download
    // happens and the user must start the check again after allowing it.
    if (Build.VERSION.SDK_INT >= 26
        && !activity.getPackageManager().canRequestPackageInstalls()) {
      new AlertDialog.Builder(activity)
          .setTitle(TITLE)
          .setMessage("Android needs your permission for Pokémon Fulldex to install its update. "
              + "Turn on \"Allow from this source\" on the next page, then choose CHECK FOR "
              + "UPDATES again.")
          .setPositiveButton("OK", (d, w) -> {
            try {
              activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception exception) {
              Log.e(TAG, "unknown sources settings", exception);
            }
          })
          .setNegativeButton("Cancel", null)
          .show();
      return;
    }
    // Not cancelable; it stays until the worker posts dismiss.
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(TITLE)
        .setMessage("Downloading the new version...")
        .setCancelable(false)
        .show();
    new Thread(() -> {
      File file = new File(activity.getCacheDir(), "update.apk");
      String problem = null;
      try {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HttpURLConnection http = open(release.url);
        try (InputStream in = http.getInputStream();
            OutputStream out = new FileOutputStream(file)) {
          byte[] buffer = new byte[65536];
          long total = 0;
          int count;
          while ((count = in.read(buffer)) != -1) {
            total += count;
            // Caps the download at 512 MiB (512L << 20).
            if (total > 512L << 20) {
              throw new IOException("download too large");
            }
            // The hash covers exactly the bytes written, so the file never has to be read back.
            digest.update(buffer, 0, count);
            out.write(buffer, 0, count);
          }
        } finally {
          http.disconnect();
        }
        String actual = hex(digest.digest());
        // Both sides are lowercase hex: hex produces lowercase and parseSums lowercases.
        if (!actual.equals(expected)) {
          Log.e(TAG, "update checksum " + actual + ", the release says " + expected);
          problem = "The download was damaged (its checksum does not match the release's). "
              + "Nothing was changed.";
        } else {
          // Keep this version on the device before replacing it.
          File updates = new File(activity.getExternalFilesDir(null), "update");
          if (!updates.isDirectory() && !updates.mkdirs()) {
            throw new IOException("cannot make " + updates);
          }
          copy(new File(activity.getApplicationInfo().sourceDir), new File(updates, "previous.apk"));
          // Set before handing off: the next check confirms it, or the receiver removes it when
          // the install fails.
          prefs(activity).edit().putString("pending_sha", expected).apply();
          // By the time hand returns, the APK has been streamed into the installer session.
          hand(activity, file);
        }
      } catch (Exception exception) {
        Log.e(TAG, "Update failed", exception);
        problem = "The update could not be downloaded. Nothing was changed. "
            + "(" + exception.getMessage() + ")";
      } finally {
        // Runs on success and on every failure; a checksum mismatch also leaves no file behind.
        file.delete(); // The installer session holds its own copy.
      }
      final String message = problem;
      // On success message is null, so only the dialog is dismissed and the installer's own
      // screens follow.
      activity.runOnUiThread(() -> {
        dialog.dismiss();
        if (message != null) {
          say(activity, message);
        }
      });
    }, "Fulldex-update-install").start();
  }

  private static void copy(File from, File to) throws IOException {
    // Writes to a ".part" file and then renames it, so previous.apk is never left half-written; if
    // the rename fails, the old target is deleted and the rename is tried once more.
    File part = new File(to.getPath() + ".part");
    try (InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(part)) {
      byte[] buffer = new byte[65536];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    }
    if (!part.renameTo(to)) {
      to.delete();
      if (!part.renameTo(to)) {
        throw new IOException("cannot write " + to);
      }
    }
  }

  /**
   * Hands the downloaded APK to the platform installer as an update of this package.
   */
  private static void hand(Activity activity, File file) throws IOException {
    Context context = activity.getApplicationContext();
    // Replaced on each install, so failures are reported to the latest activity; the weak
    // reference does not keep a finished activity alive.
    installing = new WeakReference<>(activity);
    synchronized (Updates.class) {
      // Registered on the application context so it outlives the activity that started the
      // install.
      if (!receiverRegistered) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context receiverContext, Intent intent) {
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
            Log.i(TAG, "installer: status " + status + " "
                + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            // The installer supplies a confirmation intent; it is started with NEW_TASK because
            // the receiver's context is not an activity.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
              @SuppressWarnings("deprecation")
              Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
              if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                receiverContext.startActivity(confirm);
              }
            } else if (status != PackageInstaller.STATUS_SUCCESS) {
              // A failed install must not be confirmed on a later start.
              prefs(receiverContext).edit().remove("pending_sha").apply();
              // installing is always set before the receiver is registered, so get() is called on
              // a non-null reference.
              Activity current = installing.get();
              // STATUS_FAILURE_ABORTED is the status for an install the user cancelled.
              if (status != PackageInstaller.STATUS_FAILURE_ABORTED // An abort shows no message.
                  && current != null) {
                say(current, "Android did not install the update: "
                    + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    + "\n\nThe version you have is unchanged.");
              }
            }
          }
        };
        IntentFilter filter = new IntentFilter(INSTALLED);
        if (Build.VERSION.SDK_INT >= 33) {
          // From API 33 dynamic receivers must declare whether they are exported; this one is not.
          context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
          context.registerReceiver(receiver, filter);
        }
        receiverRegistered = true;
      }
    }

    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    // Restricts the session to an APK for this same package.
    params.setAppPackageName(context.getPackageName());
    int session = installer.createSession(params);
    try (PackageInstaller.Session open = installer.openSession(session)) {
      try (InputStream in = new FileInputStream(file);
          OutputStream out = open.openWrite("base.apk", 0, file.length())) {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
        // Flushes the written bytes to disk before commit.
        open.fsync(out);
      }
      // Using the session id as request code gives each commit its own PendingIntent; setPackage
      // makes the broadcast explicit to this app, and FLAG_MUTABLE from API 31 lets the installer
      // add its status extras.
      open.commit(PendingIntent.getBroadcast(context, session,
          new Intent(INSTALLED).setPackage(context.getPackageName()),
          PendingIntent.FLAG_UPDATE_CURRENT
              | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
    }
  }
}
