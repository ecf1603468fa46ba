/*
 * Hosts the SDL game inside an Android activity and gives native code a set of static entry points
 * to call back into Java. The live instance is kept in the static self field, which static entry
 * points check before use; onDestroy clears it only if it still points at the same instance. The
 * first game or ROM comes from the launch intent and is turned into arguments in getArguments.
 * Later view intents are prepared on a worker thread and handed over through pendingRom, which
 * takeLaunchRom consumes. Volatile flags set from native code decide orientation and cutout mode,
 * and folder picking moves through a permission step, a document-tree picker, and then either a
 * direct path or an import copy.
 */
package io.github.callatia.pokemonds;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.system.OsConstants;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
    private static final String TAG = "PokemonDS";
    
    /**
     * Request codes 4201 to 4204 are distinct, so onActivityResult and onRequestPermissionsResult
     * can tell which flow a result belongs to.
     */
    private static final int PICK_FOLDER = 4201;
    /**
     * Written in onCreate and cleared in onDestroy; volatile because native and worker threads
     * read it.
     */
    private static volatile GameActivity self;
    /**
     * True from chooseFolder or chooseFolderFor until the picker result, a missing picker, or the
     * end of an import clears it; while true, further folder requests are ignored.
     */
    private static volatile boolean picking;
    /**
     * When non-null, onActivityResult stores the picked folder under this purpose instead of
     * setting the ROM folder; it is cleared as soon as that result is read.
     */
    private static volatile String pickPurpose;
    /**
     * Used only for the runtime storage permission request made on API levels below 30.
     */
    private static final int ASK_FILES = 4202;

    private static final int PICK_3DS_CODE = 4203;

    private static final int PLAY_3DS = 4204;
    /**
     * Id passed to importCode when the document picker for a game code returns.
     */
    private static volatile String codeFor = "";
    /**
     * Id that is replayed through threeDsPlay when the PLAY_3DS result equals the helper's restart
     * code.
     */
    private static volatile String playing3ds = "";
    static final String EXTRA_GAME = "io.github.callatia.pokemonds.GAME";
    /**
     * Read once by getArguments and then set to null, so a later argument request does not launch
     * the same game again.
     */
    private String startupGame;
    /**
     * Copy of the launching view intent, consumed once by getArguments.
     */
    private Intent startupRomIntent;
    /**
     * True while a ROM is being prepared; compareAndSet in onNewIntent lets only one preparation
     * run at a time.
     */
    private static final AtomicBoolean openingRom = new AtomicBoolean();
    private static volatile boolean playingGame;
    private static volatile boolean portraitGame;
    /**
     * Path of a prepared ROM waiting for takeLaunchRom; the empty string means none is waiting.
     */
    private static volatile String pendingRom = "";
    /**
     * Generation counter; a worker keeps its result only if no newer open request has started
     * since it was launched.
     */
    private static final AtomicInteger openRequest = new AtomicInteger();
    /**
     * Set by showPageOrientation and cleared only by showLauncherOrientation; while set, the
     * launcher screens do not follow auto-rotate.
     */
    private static volatile boolean landscapeOnly;
    private static volatile boolean avoidCutout = true;
    private SecondScreen secondScreen;

    /**
     * waitingForAccess is true after the user is sent to a permission screen, so onResume or the
     * permission result re-enters nextStep; resumed follows onResume and onPause.
     */
    private boolean waitingForAccess, resumed;
    private final Handler fullscreenHandler = new Handler(Looper.getMainLooper());
    /**
     * Label written to the startup trace, naming what triggered the most recent restore request.
     */
    private String fullscreenReason = "resume";
    private final Runnable restoreFullscreen = () -> {
        // Posted runs can arrive after pause, focus loss or replacement of the activity, so each
        // run checks first and does nothing in those states.
        if (self != this || !resumed || isFinishing() || isDestroyed() || !hasWindowFocus()) {
            return;
        }
        try {
            boolean multiWindow = isInMultiWindowMode();
            // A false result means FullscreenRestore changed nothing, so only the current state is
            // logged and the cutout mode is left alone.
            if (!FullscreenRestore.apply(getWindow(), mFullscreenModeActive, mScreenKeyboardShown,
                    multiWindow)) {
                startupTrace("[window] fullscreen restore skipped (" + fullscreenReason
                        + ") full=" + mFullscreenModeActive
                        + " keyboard=" + mScreenKeyboardShown
                        + " multi=" + multiWindow, true);
                return;
            }
            // The cutout mode is set again after the window flags have been restored.
            applyCutoutMode();
            android.view.View decor = getWindow().getDecorView();
            startupTrace("[window] fullscreen restored (" + fullscreenReason
                    + ") api=" + Build.VERSION.SDK_INT
                    + " decor=" + decor.getWidth() + "x" + decor.getHeight()
                    + " surface=" + (mSurface == null ? "none" :
                    mSurface.getWidth() + "x" + mSurface.getHeight())
                    + " insets=" + decor.getRootWindowInsets(), true);
        } catch (RuntimeException failure) {
            Log.w(TAG, "Fullscreen restore failed", failure);
        }
    };
    // Re-applies the requested orientation when the system auto-rotate setting changes.
    private final ContentObserver rotationObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            applyScreenOrientation();
        }
    };
    
    /**
     * One call produces two attempts: one immediately and one 250 ms later. Removing earlier
     * callbacks first stops repeated calls from stacking extra runs.
     */
    private void requestFullscreenRestore(String reason) {
        fullscreenReason = reason;
        fullscreenHandler.removeCallbacks(restoreFullscreen);
        fullscreenHandler.post(restoreFullscreen);
        fullscreenHandler.postDelayed(restoreFullscreen, 250);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so that static entry points reached during SDL startup find
        // this instance.
        self = this;
        startupTrace("Starting Android " + Build.VERSION.SDK_INT
                + " ABI " + java.util.Arrays.toString(Build.SUPPORTED_ABIS), false);
        // The page size is only traced, so a failure to read it is ignored.
        try {
            long pageSize = android.system.Os.sysconf(OsConstants._SC_PAGESIZE);
            startupTrace("Memory page size " + pageSize, true);
        } catch (Exception ignored) {}
        if (getIntent() != null && getIntent().hasExtra(EXTRA_GAME)) {
            startupGame = getIntent().getStringExtra(EXTRA_GAME);
        }
        // The view intent is copied into startupRomIntent and its data is removed from the
        // activity's own intent, so only getArguments prepares that ROM.
        if (isRomIntent(getIntent())) {
            startupRomIntent = new Intent(getIntent());
            Intent cleaned = new Intent(getIntent());
            cleaned.setData(null);
            setIntent(cleaned);
        }
        super.onCreate(savedInstanceState);
        // The window style is set only when SDL reports that its native libraries loaded.
        if (!mBrokenLibraries) {
            SDLActivity.setWindowStyle(true);
        }
        startupTrace("Activity created", true);
        // Watches the system auto-rotate setting; onDestroy unregisters it.
        getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false, rotationObserver);
        secondScreen = new SecondScreen(this);
        applyScreenOrientation();
    }

    /**
     * Only ACTION_VIEW intents that carry a data URI count as ROM requests.
     */
    private static boolean isRomIntent(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null;
    }

    /**
     * Logs the message and shows it as a toast on the UI thread, so worker threads can call it
     * too.
     */
    private void romMessage(String text) {
        Log.w(TAG, text);
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    /**
     * Returns a readable local path for the intent's URI. A file URI is resolved to its canonical
     * path and used where it is. A content URI is copied under roms/imported in external app
     * storage, or in internal storage if that is missing. Any other scheme throws. The name goes
     * through RomImport.name in both supported cases.
     */
    private String prepareRom(Intent intent) throws Exception {
        Uri uri = intent.getData();
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            File file = new File(uri.getPath()).getCanonicalFile();
            RomImport.name(file.getName());
            if (!file.isFile() || !file.canRead()) {
                throw new IOException("ROM file cannot be read");
            }
            return file.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            throw new IOException("Unsupported ROM link");
        }
        // Stays null if the provider returns no row, and null is what RomImport.name and
        // RomImport.copy then receive.
        String name = null;
        try (android.database.Cursor cursor = getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        RomImport.name(name);
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            dir = getFilesDir();
        }
        File root = new File(dir, "roms/imported");
        try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("ROM provider could not open the file");
            }
            return RomImport.copy(in, uri.toString(), name, root).getPath();
        }
    }

    /**
     * A launch game extra takes priority over a ROM intent. Both fields are cleared before use, so
     * each is consumed once. If preparing the ROM fails, the user sees a toast and SDL's default
     * arguments are used.
     */
    @Override
    protected String[] getArguments() {
        String requestedGame = startupGame;
        startupGame = null;
        if (requestedGame != null && !requestedGame.isEmpty()) {
            return new String[] { "--game", requestedGame };
        }
        Intent requestedRom = startupRomIntent;
        startupRomIntent = null;
        if (requestedRom != null) {
            // Holding openingRom during preparation makes any onNewIntent that arrives meanwhile
            // refuse with "already being opened".
            openingRom.set(true);
            try {
                return new String[] { "--rom", prepareRom(requestedRom) };
            } catch (Exception failure) {
                romMessage("Cannot open ROM: " + failure.getMessage());
            } finally {
                openingRom.set(false);
            }
        }
        return super.getArguments();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_GAME)) {
            if (playingGame) {
                romMessage("Quit the current game before starting another.");
                return;
            }
            // Launch the requested game through a process restart.
            Intent restart = new Intent(this, Restart.class);
            restart.putExtra("pid", Process.myPid());
            restart.putExtra(EXTRA_GAME, intent.getStringExtra(EXTRA_GAME));
            restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(restart);
            return;
        }
        // The data is removed before super and setIntent, but the original intent is still used
        // below to prepare the ROM.
        Intent clean = new Intent(intent);
        clean.setData(null);
        super.onNewIntent(clean);
        setIntent(clean);
        if (!isRomIntent(intent)) {
            return;
        }
        if (playingGame) {
            romMessage("Quit the current game before opening another ROM.");
            return;
        }
        // Claims the single preparation slot; it fails if getArguments or an earlier worker still
        // holds it.
        if (!openingRom.compareAndSet(false, true)) {
            romMessage("A ROM is already being opened.");
            return;
        }
        int generation = openRequest.incrementAndGet();
        new Thread(() -> {
            try {
                String path = prepareRom(intent);
                // The path is dropped if this activity was replaced or a newer open request began.
                // A game that started during the copy gets a message instead.
                if (self == this && generation == openRequest.get()) {
                    if (playingGame) {
                        romMessage("Quit the current game before opening another ROM.");
                    } else {
                        // Locks the same class monitor that the static synchronized takeLaunchRom
                        // uses, so the hand-off and the take cannot interleave.
                        synchronized (GameActivity.class) {
                            pendingRom = path;
                        }
                    }
                }
            } catch (Exception failure) {
                romMessage("Cannot open ROM: " + failure.getMessage());
            } finally {
                // Released in finally, so a failed copy does not block later ROM intents.
                openingRom.set(false);
            }
        }, "FullDex-open-ROM").start();
    }

    /**
     * Hands the pending path to the caller once and resets it to the empty string; callers get the
     * empty string when nothing is waiting.
     */
    public static synchronized String takeLaunchRom() {
        String path = pendingRom;
        pendingRom = "";
        return path;
    }

    /**
     * Each line goes to logcat and to startup.log in app storage. With append false, as in the
     * first onCreate line, the file is truncated so every start begins a fresh log.
     */
    private void startupTrace(String line, boolean append) {
        Log.i(TAG, line);
        try {
            File dir = getExternalFilesDir(null);
            if (dir == null) {
                dir = getFilesDir();
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, "startup.log"),
                    append)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception failure) {
            Log.w(TAG, "Could not write startup.log", failure);
        }
    }

    @Override
    public void loadLibraries() {
        startupTrace("Loading native libraries", true);
        try {
            super.loadLibraries();
            startupTrace("Native libraries loaded", true);
        } catch (UnsatisfiedLinkError | RuntimeException failure) {
            startupTrace("Native load failed: " + failure.getMessage(), true);
            throw failure;
        }
    }

    /**
     * Does nothing below API 28. Short-edges mode is used while a game plays or when cutout
     * avoidance is off, and never-mode otherwise. For example, on the launcher with avoidCutout
     * true the mode is NEVER. Attributes are written only when the mode actually changes.
     */
    private void applyCutoutMode() {
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        runOnUiThread(() -> {
            try {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                int mode = playingGame || !avoidCutout
                        ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                        : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                if (params.layoutInDisplayCutoutMode != mode) {
                    params.layoutInDisplayCutoutMode = mode;
                    getWindow().setAttributes(params);
                }
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On focus loss, pending restores are cancelled because the runnable would skip anyway.
        if (hasFocus) {
            applyCutoutMode();
            requestFullscreenRestore("focus");
        } else {
            fullscreenHandler.removeCallbacks(restoreFullscreen);
        }
    }

    /**
     * Portrait games get USER_PORTRAIT. Outside a game, with landscapeOnly false and auto-rotate
     * on, FULL_USER is used. Every other case gets SENSOR_LANDSCAPE, for example a landscape game
     * or the launcher with auto-rotate off.
     */
    private void applyScreenOrientation() {
        applyCutoutMode();
        runOnUiThread(() -> {
            boolean autoRotate = Settings.System.getInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
            setRequestedOrientation(playingGame && portraitGame
                    ? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                    : (!playingGame && !landscapeOnly && autoRotate
                            ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));
        });
    }

    /**
     * Resets every orientation flag and marks the second screen as not running.
     */
    public static void showLauncherOrientation() {
        playingGame = false;
        portraitGame = false;
        landscapeOnly = false;
        setDsRunning(false);
        if (self != null) {
            self.applyScreenOrientation();
        }
    }

    public static void showGameOrientation() {
        playingGame = true;
        portraitGame = false;
        if (self != null) {
            self.applyScreenOrientation();
        }
    }

    public static void showPortraitGameOrientation() {
        playingGame = true;
        portraitGame = true;
        if (self != null) {
            self.applyScreenOrientation();
        }
    }

    /**
     * landscapeOnly stays set after this; portraitGame is left as it was but has no effect while
     * playingGame is false.
     */
    public static void showPageOrientation() {
        playingGame = false;
        landscapeOnly = true;
        if (self != null) {
            self.applyScreenOrientation();
        }
    }

    public static void setAvoidCutout(boolean avoid) {
        avoidCutout = avoid;
        if (self != null) {
            self.applyCutoutMode();
        }
    }

    // SDL's orientation request is ignored; the app's own state decides it.
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        applyScreenOrientation();
    }

    
    /**
     * Both update checks do nothing when no activity is live.
     */
    public static void checkUpdates() {
        if (self != null) {
            Updates.check(self);
        }
    }

    public static void checkUpdatesQuiet() {
        if (self != null) {
            Updates.check(self, true);
        }
    }

    
    /**
     * Dereferences self without a check, so callers must make sure an instance exists.
     */
    private static SharedPreferences prefs() {
        return self.getSharedPreferences("settings", MODE_PRIVATE);
    }

    /**
     * Returns the empty string when no folder is stored or no activity is live.
     */
    public static String romFolder() {
        return self != null ? prefs().getString("roms", "") : "";
    }

    /**
     * From API 30 this means all-files access; below that it means the write-storage permission
     * was granted.
     */
    private static boolean broadFileAccess() {
        if (self == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        return self.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Without broad access, the stored folder counts only if it is a readable directory equal to
     * or inside the app's own files directory. Canonical paths are compared and a separator is
     * appended first, so /x/files/roms passes but a sibling such as /x/files2 does not.
     */
    public static boolean canUseFiles() {
        if (self == null) {
            return false;
        }
        if (broadFileAccess()) {
            return true;
        }
        String configured = romFolder();
        if (configured.isEmpty()) {
            return false;
        }
        try {
            File app = self.getExternalFilesDir(null);
            if (app == null) {
                app = self.getFilesDir();
            }
            File safe = app.getCanonicalFile();
            File picked = new File(configured).getCanonicalFile();
            return picked.isDirectory()
                    && picked.canRead()
                    && (picked.equals(safe)
                            || picked.getPath().startsWith(safe.getPath()
                                    + File.separator));
        } catch (IOException ignored) {
            return false;
        }
    }

    public static boolean picking() {
        return picking;
    }

    /**
     * Ignored while another pick is running; the result arrives later through takePicked.
     */
    public static void chooseFolderFor(String purpose) {
        if (self != null && !picking) {
            pickPurpose = purpose;
            picking = true;
            self.runOnUiThread(() -> self.nextStep());
        }
    }

    /**
     * The stored value is a path, "!" when a folder was picked but gave no usable path, or "-"
     * when the pick was cancelled. The empty string means no result yet. A non-empty value is
     * removed once it is read.
     */
    public static String takePicked(String purpose) {
        if (self == null) {
            return "";
        }
        String result = prefs().getString("picked_" + purpose, "");
        if (!result.isEmpty()) {
            prefs().edit().remove("picked_" + purpose).apply();
        }
        return result;
    }

    public static void chooseFolder() {
        if (self != null && !picking) {
            picking = true;
            self.runOnUiThread(() -> self.nextStep());
        }
    }

    /**
     * The first call without broad access opens a permission screen and returns. onResume or the
     * permission result then calls again with waitingForAccess true, which goes on to the picker
     * even if access is still denied. If the permission screen cannot open at all, it falls
     * through to the picker right away.
     */
    private void nextStep() {
        if (!broadFileAccess() && !waitingForAccess) {
            waitingForAccess = true;
            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    try {
                        Intent grant = new Intent(
                                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(grant);
                    } catch (Exception ignored) {
                        startActivity(new Intent(
                                Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                    }
                } else {
                    requestPermissions(new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, ASK_FILES);
                }
                return;
            } catch (Exception permissionScreenUnavailable) {
                Log.w(TAG, "File permission settings unavailable; using document picker",
                        permissionScreenUnavailable);
            }
        }
        waitingForAccess = false;
        Intent folder = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        folder.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        folder.putExtra("android.content.extra.SHOW_ADVANCED", true);
        try {
            startActivityForResult(folder, PICK_FOLDER);
        } catch (Exception noPicker) {
            romMessage("No folder picker is available.");
            picking = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (secondScreen != null) {
            secondScreen.resumed(true);
        }
        applyScreenOrientation();
        requestFullscreenRestore("resume");
        // Coming back from the settings screen continues the folder flow.
        if (picking && waitingForAccess) {
            nextStep();
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration config) {
        super.onConfigurationChanged(config);
        requestFullscreenRestore("configuration");
        if (secondScreen != null) {
            secondScreen.refresh();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        fullscreenHandler.removeCallbacks(restoreFullscreen);
        if (secondScreen != null) {
            secondScreen.resumed(false);
        }
        super.onPause();
    }

    /**
     * The state is 0 when there is no activity or no second screen.
     */
    public static long secondScreenState() {
        return self != null && self.secondScreen != null ? self.secondScreen.state() : 0L;
    }

    /**
     * Text that is not a number is ignored and leaves the mode unchanged.
     */
    public static void setSecondScreenModeText(String value) {
        try {
            setSecondScreenMode(Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
        }
    }

    public static void setSecondScreenMode(int value) {
        if (self != null && self.secondScreen != null) {
            self.secondScreen.setMode(value);
        }
    }

    public static void setDsRunning(boolean running) {
        if (self != null && self.secondScreen != null) {
            self.secondScreen.running(running);
        }
    }

    public static void submitDsFrame(int[] pixels, int width, int height) {
        if (self != null && self.secondScreen != null) {
            self.secondScreen.submit(pixels, width, height);
        }
    }

    public static Object secondScreenSurface() {
        return self != null && self.secondScreen != null ? self.secondScreen.surface() : null;
    }

    public static int secondScreenSurfaceSerial() {
        return self != null && self.secondScreen != null ? self.secondScreen.surfaceSerial() : 0;
    }

    public static void secondScreenShown(int w, int h, int layout) {
        if (self != null && self.secondScreen != null) {
            self.secondScreen.shown(w, h, layout);
        }
    }

    @Override
    protected void onDestroy() {
        resumed = false;
        fullscreenHandler.removeCallbacks(restoreFullscreen);
        if (secondScreen != null) {
            secondScreen.close();
        }
        getContentResolver().unregisterContentObserver(rotationObserver);
        // A newer instance may already have set self, so it is cleared only if it still points at
        // this one.
        if (self == this) {
            self = null;
        }
        super.onDestroy();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grants) {
        // The flow continues whether or not permission was granted, because nextStep checks access
        // again.
        if (requestCode == ASK_FILES) {
            if (picking && waitingForAccess) {
                nextStep();
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grants);
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_3DS_CODE) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                call3ds("importCode", new Class<?>[]{Context.class, String.class, Uri.class},
                        this, codeFor, data.getData());
            }
            return;
        }
        if (requestCode == PLAY_3DS) {
            // The helper supplies the result code that means "play again"; a missing helper gives
            // null, and then nothing is replayed.
            Object code = call3ds("restartCode", new Class<?>[0]);
            if (code != null && resultCode == (Integer) code) {
                threeDsPlay(playing3ds);
            }
            return;
        }
        if (requestCode == PICK_FOLDER && pickPurpose != null) {
            String purpose = pickPurpose;
            pickPurpose = null;
            // A path is stored only with broad access. Otherwise the value is "!" for a successful
            // pick without a usable path, or "-" for a cancel, as takePicked expects.
            String path = resultCode == RESULT_OK && data != null && data.getData() != null
                    ? pathOf(data.getData()) : null;
            prefs().edit().putString("picked_" + purpose,
                            path != null && broadFileAccess() ? path
                                    : resultCode == RESULT_OK ? "!" : "-")
                    .apply();
            picking = false;
            return;
        }
        if (requestCode == PICK_FOLDER) {
            if (resultCode != RESULT_OK || data == null || data.getData() == null) {
                picking = false;
                return;
            }
            Uri tree = data.getData();
            String path = pathOf(tree);
            // A folder that maps to a real path is used directly under broad access; any other
            // folder is copied in by importTree, and picking is cleared when that import ends.
            if (path != null && broadFileAccess()) {
                prefs().edit().putString("roms", path).apply();
                picking = false;
                Log.i(TAG, "ROM folder: " + path);
            } else {
                importTree(tree);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on a worker thread and copies ROMs from the picked tree into roms/folder-imports
     * through DocumentsContract queries. The stored ROM folder changes only if at least one ROM
     * was copied.
     */
    private void importTree(Uri tree) {
        romMessage("Importing ROM copies into FullDex. Existing saves stay in place.");
        new Thread(() -> {
            try {
                File root = getExternalFilesDir(null);
                if (root == null) {
                    root = getFilesDir();
                }
                RomTreeImport.Result result = RomTreeImport.copy(new RomTreeImport.Provider() {
                    @Override
                    public List<RomTreeImport.Entry> children(String parent)
                            throws IOException {
                        List<RomTreeImport.Entry> result = new ArrayList<>();
                        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                                tree, parent);
                        try (android.database.Cursor cursor = getContentResolver().query(
                                childrenUri, new String[]{
                                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                        DocumentsContract.Document.COLUMN_MIME_TYPE},
                                null, null, null)) {
                            if (cursor == null) {
                                throw new IOException("ROM folder cannot be listed");
                            }
                            while (cursor.moveToNext()) {
                                // The cap applies to each directory listing, because result is
                                // created fresh for every children call.
                                if (result.size() >= 4096) {
                                    throw new IOException(
                                            "Too many files; choose a smaller folder");
                                }
                                // Each entry holds the document id and display name, and counts as
                                // a directory when its MIME type is the directory type.
                                result.add(new RomTreeImport.Entry(cursor.getString(0),
                                        cursor.getString(1), DocumentsContract.Document
                                                .MIME_TYPE_DIR.equals(cursor.getString(2))));
                            }
                        } catch (RuntimeException failure) {
                            throw new IOException("ROM folder could not be read", failure);
                        }
                        return result;
                    }

                    @Override
                    public java.io.InputStream open(String id) throws IOException {
                        Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, id);
                        return getContentResolver().openInputStream(document);
                    }
                }, tree.toString(), DocumentsContract.getTreeDocumentId(tree),
                        new File(root, "roms/folder-imports"));
                // If the activity was replaced during the copy, no setting is written and no
                // message is shown.
                if (self != this) {
                    return;
                }
                if (result.count == 0) {
                    romMessage("No .nds or .gba ROMs found in that folder. " +
                            "Your previous folder is unchanged.");
                } else {
                    prefs().edit().putString("roms", result.folder.getPath()).apply();
                    romMessage("Imported " + result.count +
                            " ROMs. Source files and saves were not changed.");
                }
            } catch (Exception failure) {
                romMessage("ROM folder import failed: " + failure.getMessage());
            } finally {
                picking = false;
            }
        }, "FullDex-import-folder").start();
    }

    /**
     * Only handles trees from the external storage provider, whose ids take the form
     * volume:relative. For example, "primary:Roms" maps to the external storage directory plus
     * Roms, and "ABCD-1234:" maps to /storage/ABCD-1234. The result must stay inside that root
     * after canonicalisation and be a readable directory; otherwise the method returns null.
     */
    static String pathOf(Uri tree) {
        if (!"com.android.externalstorage.documents".equals(tree.getAuthority())) {
            return null;
        }
        String id;
        try {
            id = DocumentsContract.getTreeDocumentId(tree);
        } catch (Exception ignored) {
            return null;
        }
        try {
            int colon = id.indexOf(':');
            String volume = colon < 0 ? id : id.substring(0, colon);
            String relative = colon < 0 ? "" : id.substring(colon + 1);
            File root = new File(volume.equalsIgnoreCase("primary")
                        ? Environment.getExternalStorageDirectory().getPath()
                        : "/storage/" + volume).getCanonicalFile();
            File folder = new File(root, relative).getCanonicalFile();
            boolean inside = folder.equals(root)
                    || folder.getPath().startsWith(root.getPath() + "/");
            return inside && folder.isDirectory() && folder.canRead()
                    ? folder.getPath() : null;
        } catch (IOException ignored) {
            return null;
        }
    }
    

    /**
     * Returns false when the helper is absent or reports anything other than TRUE.
     */
    public static boolean threeDsAvailable() {
        return self != null && Boolean.TRUE.equals(call3ds("available",
                        new Class<?>[]{Context.class}, self));
    }

    /**
     * Returns the empty string when the helper is absent.
     */
    public static String threeDsNote() {
        Object value = call3ds("note", new Class<?>[0]);
        return value == null ? "" : (String) value;
    }

    public static boolean threeDsBusy() {
        return Boolean.TRUE.equals(call3ds("busy", new Class<?>[0]));
    }

    public static boolean threeDsBuilt(String entry) {
        return self != null && Boolean.TRUE.equals(call3ds("built",
                new Class<?>[]{Context.class, String.class}, self, entry));
    }

    public static void threeDsAdd(String path) {
        if (self != null) {
            call3ds("add", new Class<?>[]{Context.class, String.class},
                    self.getApplicationContext(), path);
        }
    }

    public static void threeDsBuild(String entry) {
        if (self != null) {
            call3ds("build", new Class<?>[]{Context.class, String.class},
                    self.getApplicationContext(), entry);
        }
    }

    /**
     * The spec is an id and a file path separated by a newline. For example, "a\n/b/c" imports
     * /b/c for id a. A spec without a newline does nothing.
     */
    public static void threeDsImportFile(String spec) {
        int newline = spec.indexOf('\n');
        if (self != null && newline >= 0) {
            call3ds("importCode",
                    new Class<?>[]{Context.class, String.class, Uri.class},
                    self.getApplicationContext(), spec.substring(0, newline),
                    Uri.fromFile(new File(spec.substring(newline + 1))));
        }
    }

    public static void threeDsImport(String id) {
        if (self == null) {
            return;
        }
        // Stored before the picker opens, so onActivityResult knows which id the chosen file
        // belongs to.
        codeFor = id;
        self.runOnUiThread(() -> {
            Intent file = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            file.addCategory(Intent.CATEGORY_OPENABLE);
            file.setType("*/*");
            try {
                self.startActivityForResult(file, PICK_3DS_CODE);
            } catch (Exception noPicker) {
                Log.w(TAG, "No file picker for the game code", noPicker);
            }
        });
    }
    
    /**
     * Needs API 26 or later and a launcher that supports pinning. The shortcut id combines the
     * entry with the label's hash, so the same entry with a new label gets a separate shortcut.
     * The short label is cut to 24 characters. Any failure returns false.
     */
    public static boolean pinShortcut(String entry, String label, String iconFile) {
        if (self == null || Build.VERSION.SDK_INT < 26) {
            return false;
        }
        try {
            android.content.pm.ShortcutManager shortcuts =
                    (android.content.pm.ShortcutManager)
                            self.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcuts == null || !shortcuts.isRequestPinShortcutSupported()) {
                return false;
            }
            Intent launch = new Intent(self, GameActivity.class);
            launch.setAction(Intent.ACTION_MAIN);
            launch.putExtra(EXTRA_GAME, entry);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String name = label.length() > 24 ? label.substring(0, 24) : label;
            android.content.pm.ShortcutInfo.Builder shortcut =
                    new android.content.pm.ShortcutInfo.Builder(self, "game-" + entry
                            + "-" + label.hashCode())
                            .setShortLabel(name).setLongLabel(label).setIntent(launch);
            android.graphics.Bitmap icon = readIcon(iconFile);
            if (icon != null) {
                shortcut.setIcon(android.graphics.drawable.Icon.createWithBitmap(icon));
            }
            return shortcuts.requestPinShortcut(shortcut.build(), null);
        } catch (Exception failure) {
            Log.w(TAG, "Could not add the shortcut", failure);
            return false;
        }
    }

    /**
     * The file holds width, height and then width times height ARGB ints, all little-endian, so
     * each big-endian readInt is byte-reversed. Sizes outside 1 to 1024, or a file too short for
     * its pixels, give null.
     */
    private static android.graphics.Bitmap readIcon(String path) {
        try (java.io.DataInputStream input = new java.io.DataInputStream(
                new java.io.FileInputStream(path))) {
            int w = Integer.reverseBytes(input.readInt());
            int h = Integer.reverseBytes(input.readInt());
            if (w <= 0 || h <= 0 || w > 1024 || h > 1024) {
                return null;
            }
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = Integer.reverseBytes(input.readInt());
            }
            return android.graphics.Bitmap.createBitmap(pixels, w, h,
                    android.graphics.Bitmap.Config.ARGB_8888);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void threeDsPlay(String id) {
        if (self == null) {
            return;
        }
        // Remembered so that a PLAY_3DS result equal to the restart code can start the same id
        // again.
        playing3ds = id;
        call3ds("play", new Class<?>[]{Activity.class, String.class, int.class},
                self, id, PLAY_3DS);
    }

    /**
     * Calls a static method on the named helper class by name and exact parameter types. Any
     * Throwable, including a missing class, gives null, which callers treat as unavailable.
     */
    private static Object call3ds(String method, Class<?>[] types, Object... args) {
        try {
            return Class.forName("io.github.callatia.omeganx.FullDex3ds")
                    .getMethod(method, types)
                    .invoke(null, args);
        } catch (Throwable unavailable) {
            return null;
        }
    }
    
    
    /**
     * Passes this process id to Restart without a game extra; nothing happens if no activity is
     * live.
     */
    public static void restart() {
        if (self == null) {
            return;
        }
        Intent i = new Intent(self, Restart.class);
        i.putExtra("pid", Process.myPid());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        self.startActivity(i);
    }
}
