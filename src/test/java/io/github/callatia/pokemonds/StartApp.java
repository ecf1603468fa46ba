/*
 * Launches the app once under Robolectric, plainly or with a VIEW intent for a ROM file named by a
 * system property, then prints the startup log and selected log lines for a person to read;
 * nothing is asserted.
 */
package io.github.callatia.pokemonds;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as the launcher does, or with -Drom=FILE as another app hands
 * a ROM over, and prints startup.log and the arguments the game got. Run by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppRun {
    @Test
    public void launch() throws Exception {
        String rom = System.getProperty("rom", "");
        // With -Drom unset the property defaults to empty, which gives the plain launcher start.
        GameActivity activity = rom.isEmpty() ? start()
                : start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(rom))));
        // startup.log lives in the app's external files dir; if it is missing, readAllBytes throws
        // and the run fails.
        System.out.print(new String(Files.readAllBytes(
                new File(activity.getExternalFilesDir(null), "startup.log").toPath())));
        // && binds tighter than ||, so every SDL line prints but PokemonDS lines print only when
        // they start with "Cannot".
        ShadowLog.getLogs().stream().filter(log -> log.tag.equals("SDL") || log.tag.equals("PokemonDS")
                && log.msg.startsWith("Cannot")).forEach(log -> System.out.println(log.msg));
    }
}
