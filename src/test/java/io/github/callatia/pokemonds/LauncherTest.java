package io.github.callatia.pokemonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppRun {
    private static String gameArguments() {
        return ShadowLog.getLogsForTag("SDL").stream().filter(log -> log.msg.startsWith("Game arguments"))
                .reduce((first, last) -> last).get().msg;
    }

    @Test
    public void startsAndWritesItsLog() throws Exception {
        GameActivity activity = start();
        String log = new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "startup.log").toPath()));
        assertTrue(log, log.startsWith("Starting Android 35") && log.contains("Activity created"));
        assertEquals("Game arguments: []", gameArguments());
    }

    @Test
    public void opensARomHandedOverAtStart() throws Exception {
        Uri link = document("Download/game.nds", new byte[600]);
        GameActivity activity = start(new Intent(Intent.ACTION_VIEW, link));
        File copy = new File(activity.getExternalFilesDir(null), "roms/imported/" + RomImport.key(link.toString()) + "/game.nds");
        assertEquals("Game arguments: [--rom, " + copy.getPath() + "]", gameArguments());
        assertEquals(600, copy.length());

        start(new Intent(Intent.ACTION_VIEW, document("Download/notes.txt", new byte[600])));
        assertEquals("Game arguments: []", gameArguments());
        assertEquals("Cannot open ROM: Choose a Nintendo DS ROM (.nds)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensARomHandedOverWhileRunning() throws Exception {
        start();
        File rom = new File(Files.createTempDirectory("roms").toFile(), "game.nds");
        Files.write(rom.toPath(), new byte[512]);
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom)));
        String[] taken = {""};
        await(() -> !(taken[0] = GameActivity.takeLaunchRom()).isEmpty());
        assertEquals(rom.getCanonicalPath(), taken[0]);
        assertEquals("", GameActivity.takeLaunchRom());

        GameActivity.showGameOrientation();
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom)));
        assertEquals("Quit the current game before opening another ROM.", ShadowToast.getTextOfLatestToast());
    }
}
