/*
 * Robolectric tests of the launcher GameActivity as seen from outside: the startup log and SDL
 * arguments, ROMs handed over by VIEW intents, pinned shortcuts, folder picking with and without
 * all-files access, orientation and cutout rules, and restart. Most checks read the last "Game
 * arguments" SDL log line or the latest toast. Launching while a game is shown is refused;
 * showGameOrientation puts the app in that state, and AppRun.stop resets it after each test.
 */
package io.github.callatia.pokemonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppRun {
    private static String gameArguments() {
        // Only the last matching line counts, because a test may start the activity more than
        // once.
        return ShadowLog.getLogsForTag("SDL").stream().filter(log -> log.msg.startsWith("Game arguments"))
                .reduce((first, last) -> last).get().msg;
    }

    @Test
    public void startsAndWritesItsLog() throws Exception {
        GameActivity activity = start();
        String log = new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "startup.log").toPath()));
        // The log is written to startup.log in the app's external files folder.
        assertTrue(log, log.startsWith("Starting Android 35") && log.contains("Activity created"));
        // A plain launcher start passes no arguments to the engine.
        assertEquals("Game arguments: []", gameArguments());
    }

    @Test
    public void opensARomHandedOverAtStart() throws Exception {
        Uri link = document("Download/game.nds", new byte[600]);
        GameActivity activity = start(new Intent(Intent.ACTION_VIEW, link));
        // A handed-over document is copied under roms/imported, into a folder named by
        // RomImport.key of the URI, keeping its file name.
        File copy = new File(activity.getExternalFilesDir(null), "roms/imported/" + RomImport.key(link.toString()) + "/game.nds");
        assertEquals("Game arguments: [--rom, " + copy.getPath() + "]", gameArguments());
        assertEquals(600, copy.length());

        // A document that is not .nds starts the engine without arguments, and a toast explains
        // why.
        start(new Intent(Intent.ACTION_VIEW, document("Download/notes.txt", new byte[600])));
        assertEquals("Game arguments: []", gameArguments());
        assertEquals("Cannot open ROM: Choose a Nintendo DS ROM (.nds)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensARomHandedOverWhileRunning() throws Exception {
        start();
        File rom = new File(Files.createTempDirectory("roms").toFile(), "game.nds");
        Files.write(rom.toPath(), new byte[512]);
        // A running app gets the file through newIntent, and the path is then queued for the
        // engine to collect.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom)));
        String[] taken = {""};
        // takeLaunchRom empties the slot, so the loop keeps the first non-empty answer, and a
        // second call gives an empty string.
        await(() -> !(taken[0] = GameActivity.takeLaunchRom()).isEmpty());
        assertEquals(rom.getCanonicalPath(), taken[0]);
        assertEquals("", GameActivity.takeLaunchRom());

        // With a game shown, a new ROM is refused rather than queued.
        GameActivity.showGameOrientation();
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom)));
        assertEquals("Quit the current game before opening another ROM.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinsAGameAndStartsItFromTheHomeScreen() throws Exception {
        GameActivity activity = start();
        File icon = File.createTempFile("icon", ".bin");
        // Two little-endian ints give a 2-by-1 size, followed by one ARGB int per pixel;
        // getPixel(1, 0) below checks the second pixel.
        Files.write(icon.toPath(), ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(2).putInt(1).putInt(0xFF0000FF).putInt(0xFFFF0000).array());
        assertTrue(GameActivity.pinShortcut("ruby", "Pokemon Omega Ruby", icon.getPath()));
        // The shortcut's intent carries the game id in EXTRA_GAME.
        ShortcutInfo pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("ruby", pinned.getIntent().getStringExtra(GameActivity.EXTRA_GAME));
        assertEquals(0xFFFF0000, pinned.getIcon().getBitmap().getPixel(1, 0));

        // Opening the shortcut while the launcher runs restarts the app through Restart, passing
        // its pid and the game id.
        app.newIntent(pinned.getIntent());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(Restart.class.getName(), restart.getComponent().getClassName());
        assertEquals(Process.myPid(), restart.getIntExtra("pid", 0));
        assertEquals("ruby", restart.getStringExtra(GameActivity.EXTRA_GAME));
        // Once a game is shown, the shortcut is refused with a toast.
        GameActivity.showGameOrientation();
        app.newIntent(pinned.getIntent());
        assertEquals("Quit the current game before starting another.", ShadowToast.getTextOfLatestToast());

        // A cold start from the shortcut passes the id to the engine as --game.
        start(pinned.getIntent());
        assertEquals("Game arguments: [--game, ruby]", gameArguments());
    }

    /** All-files access, as the settings screen grants or denies it. */
    private static void access(int mode) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid and package, which decides
        // whether a picked folder is used in place or copied.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private IntentForResult picker(GameActivity activity) {
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        return picker;
    }

    @Test
    public void choosesTheRomFolder() throws Exception {
        access(AppOpsManager.MODE_ERRORED);
        GameActivity activity = start();
        document("Roms/a.nds", new byte[512]);
        document("Roms/sub/b.gba", new byte[192]);
        Intent tree = new Intent().setData(DocumentsContract.buildTreeDocumentUri(DOCS, "primary:Roms"));
        GameActivity.chooseFolder();
        // Without all-files access, chooseFolder first opens the settings screen for it.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        // Returning from that screen, by a pause and then a resume, is followed by the folder
        // picker.
        app.pause().resume();
        shadowOf(activity).receiveResult(picker(activity).intent, Activity.RESULT_OK, tree);
        // The picked folder is copied off the main thread; both a.nds and sub/b.gba are counted,
        // so subfolders and .gba files are imported too.
        await(() -> !GameActivity.picking()
                && "Imported 2 ROMs. Source files and saves were not changed.".equals(ShadowToast.getTextOfLatestToast()));
        // The ROM folder is then the copy under roms/folder-imports.
        assertTrue(new File(GameActivity.romFolder()).getPath().startsWith(activity.getExternalFilesDir(null) + "/roms/folder-imports/"));
        assertTrue(GameActivity.canUseFiles());

        access(AppOpsManager.MODE_ALLOWED);
        GameActivity.chooseFolder();
        shadowOf(activity).receiveResult(picker(activity).intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick keeps the earlier folder.
        assertTrue(GameActivity.romFolder().contains("/roms/folder-imports/"));
        GameActivity.chooseFolder();
        shadowOf(activity).receiveResult(picker(activity).intent, Activity.RESULT_OK, tree);
        // With access, the picked folder is used in place at its canonical path.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Roms").getCanonicalPath(), GameActivity.romFolder());
        assertTrue(GameActivity.canUseFiles());
    }

    @Test
    public void choosesAFolderForAnotherPurpose() throws Exception {
        access(AppOpsManager.MODE_ERRORED);
        GameActivity activity = start();
        document("Saves/x", new byte[1]);
        Intent tree = new Intent().setData(DocumentsContract.buildTreeDocumentUri(DOCS, "primary:Saves"));
        GameActivity.chooseFolderFor("saves");
        app.pause().resume();
        shadowOf(activity).receiveResult(picker(activity).intent, Activity.RESULT_OK, tree);
        // Without access the answer for this purpose is "!", and takePicked hands each answer out
        // only once.
        assertEquals("!", GameActivity.takePicked("saves"));
        assertEquals("", GameActivity.takePicked("saves"));

        access(AppOpsManager.MODE_ALLOWED);
        GameActivity.chooseFolderFor("saves");
        shadowOf(activity).receiveResult(picker(activity).intent, Activity.RESULT_OK, tree);
        // With access the answer is the folder's canonical path, and a cancel gives "-".
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Saves").getCanonicalPath(), GameActivity.takePicked("saves"));
        GameActivity.chooseFolderFor("saves");
        shadowOf(activity).receiveResult(picker(activity).intent, Activity.RESULT_CANCELED, null);
        assertEquals("-", GameActivity.takePicked("saves"));
        assertFalse(GameActivity.picking());
    }

    @Test
    public void followsTheScreenRules() throws Exception {
        GameActivity activity = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // Auto-rotate is switched on before the launcher orientation is asked for.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        GameActivity.showLauncherOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
        GameActivity.showPageOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        GameActivity.showPortraitGameOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // An orientation request from SDL does not override the portrait game orientation.
        activity.setOrientationBis(640, 480, false, "LandscapeLeft");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        GameActivity.showGameOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        GameActivity.showLauncherOrientation();
        // Turning cutout avoidance off lets the launcher use the short edges as well.
        GameActivity.setAvoidCutout(false);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        GameActivity.setAvoidCutout(true);

        // Going fullscreen and then regaining focus writes the restore line to startup.log once
        // the main looper has run.
        org.libsdl.app.SDLActivity.setWindowStyle(true);
        app.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        String log = new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "startup.log").toPath()));
        assertTrue(log, log.contains("[window] fullscreen restored (focus)"));
    }

    @Test
    public void restartsTheApp() {
        GameActivity activity = start();
        // restart() starts the Restart activity with this process's pid.
        GameActivity.restart();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(Restart.class.getName(), restart.getComponent().getClassName());
        assertEquals(Process.myPid(), restart.getIntExtra("pid", 0));
    }
}
