/*
 * Robolectric tests for the threeDs calls of the launcher's static GameActivity: adding a dump,
 * building game code through BuildService, importing prebuilt code, playing and restarting, header
 * identification, and the renderer choice. Each test starts the app with a temporary
 * native-library folder that holds an empty engine library and an executable recompiler script.
 * Work that runs off the main thread is awaited through AppRun.await, and results come back as a
 * one-shot note that is read after the busy flag clears.
 */
package io.github.callatia.omeganx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;

import io.github.callatia.pokemonds.AppRun;
import io.github.callatia.pokemonds.GameActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ThreeDsTest extends AppRun {
    /**
     * Program ids in the form that folder and file names use; RUBY is the id the first tests add
     * and build, and X is the other id named in the messages.
     */
    static final String RUBY = "000400000011C400", X = "0004000000055D00";
    /**
     * Bytes that are accepted as built game code; refusesWhatIsNoAarch64SharedObject changes byte
     * 4 of a copy to get a file that is refused.
     */
    static final byte[] ELF = {0x7F, 'E', 'L', 'F', 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, (byte) 0xB7, 0};
    Activity activity;
    File lib;

    /** A dump's NCCH header: the program id at 0x1118 and the product code at 0x1150. */
    static byte[] dump(long programId, String product) {
        // allocate zero-fills, so everything except the two fields is zero; putLong writes at an
        // absolute offset in little-endian order.
        ByteBuffer dump = ByteBuffer.allocate(0x1200).order(ByteOrder.LITTLE_ENDIAN).putLong(0x1118, programId);
        dump.position(0x1150);
        return dump.put(product.getBytes()).array();
    }

    static File file(String name, byte[] content) throws Exception {
        // A fresh temporary folder for each call lets two files share a name.
        File file = new File(Files.createTempDirectory("picked").toFile(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** What a phone's install puts in nativeLibraryDir: the engine and the recompiler. */
    @Before
    public void install() throws Exception {
        activity = start();
        lib = Files.createTempDirectory("lib").toFile();
        activity.getApplicationInfo().nativeLibraryDir = lib.getPath();
        new File(lib, "libpocketnative.so").createNewFile();
        File recompiler = new File(lib, "libcc_recomp.so");
        // The recompiler is the copied shell script, made executable so that the build can run it.
        Files.copy(Paths.get("stubs/cc_recomp.sh"), recompiler.toPath());
        recompiler.setExecutable(true);
    }

    static String note() throws Exception {
        // The wait for the busy flag comes before reading the note, because the work runs off the
        // main thread.
        await(() -> !GameActivity.threeDsBusy());
        return GameActivity.threeDsNote();
    }

    @Test
    public void addsADump() throws Exception {
        assertTrue(GameActivity.threeDsAvailable());
        GameActivity.threeDsAdd(file("ruby.3ds", dump(0x000400000011C400L, "CTR-P-ECRA")).getPath());
        assertEquals("POKEMON OMEGA RUBY IS IN FULLDEX: CHOOSE IT TO PLAY", note());
        // The stored dump keeps all 0x1200 bytes of the picked file.
        assertEquals(0x1200, Oras.dump(activity, RUBY).length());
        // An unknown program id together with an unknown product code is refused.
        GameActivity.threeDsAdd(file("other.3ds", dump(1, "CTR-P-ZZZZ")).getPath());
        assertEquals("THAT FILE IS NOT A 3DS GAME FULLDEX PLAYS", note());
    }

    private String build(String id, byte[] dump) throws Exception {
        return build(id, dump, new BuildService());
    }

    private String build(String id, byte[] dump, BuildService service) throws Exception {
        if (dump != null) {
            // A null dump leaves in place whatever file an earlier build wrote.
            Oras.dump(activity, id).getParentFile().mkdirs();
            Files.write(Oras.dump(activity, id).toPath(), dump);
        }
        GameActivity.threeDsBuild(id);
        // threeDsBuild only starts the service; the test then drives the started intent through
        // the given BuildService instance, so a subclass can replace its assets.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController.of(service, started).create().startCommand(0, 1);
        String note = note();
        // A note is handed out once: after it has been read, threeDsNote returns an empty string.
        assertEquals("", GameActivity.threeDsNote());
        return note;
    }

    @Test
    public void buildsAGame() throws Exception {
        assertFalse(GameActivity.threeDsBuilt(RUBY));
        assertEquals("Built: the game now runs at its best", build(RUBY, dump(0x000400000011C400L, "CTR-P-ECRA")));
        assertTrue(GameActivity.threeDsBuilt(RUBY));
    }

    @Test
    public void unpacksTheCompilerAgainAfterAFailedCopy() throws Exception {
        AssetManager assets = mock(AssetManager.class);
        // The asset folder cc lists one entry whose own listing is empty, so that entry is copied
        // as a file, and every read of it fails.
        when(assets.list("cc")).thenReturn(new String[] {"README.txt"});
        when(assets.list("cc/README.txt")).thenReturn(new String[0]);
        when(assets.open("cc/README.txt")).thenReturn(new InputStream() {
            @Override public int read() throws IOException { throw new IOException("No space left on device"); }
        });
        assertEquals("The build stopped: No space left on device", build(RUBY, dump(0x000400000011C400L, "CTR-P-ECRA"),
                new BuildService() {
                    @Override public AssetManager getAssets() { return assets; }
                }));
        // The second build uses the real assets and the dump left by the first build; the copied
        // file shows the compiler folder was unpacked again rather than skipped after the failed
        // attempt.
        assertEquals("Built: the game now runs at its best", build(RUBY, null));
        assertTrue(new File(activity.getFilesDir(), "cc/README.txt").isFile());
    }

    @Test
    public void saysWhyABuildFailed() throws Exception {
        // X's header placed in RUBY's folder is recognised as the other game.
        assertEquals("This game.3ds is the other game: put it in the " + X + " folder",
                build(RUBY, dump(0x0004000000055D00L, "CTR-P-EKJA")));
        // Sixteen zero bytes go to the recompiler, and its error text follows the prefix.
        assertTrue(build(RUBY, new byte[16]).startsWith("The build failed: error: "));
        assertEquals("No game.3ds for " + X, build(X, null));
    }

    @Test
    public void importsBuiltCode() throws Exception {
        // threeDsImportFile takes the id and a file path on two lines.
        GameActivity.threeDsImportFile(RUBY + "\n" + file(RUBY + ".so", ELF).getPath());
        assertEquals("POKEMON OMEGA RUBY: GAME CODE FROM PC ADDED", note());
        assertTrue(Oras.code(activity, RUBY).isFile());

        GameActivity.threeDsImport(X);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The picked file holds valid code but is named for RUBY, so importing it as X is refused
        // and nothing is written.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(document("Download/" + RUBY + ".so", ELF)));
        assertEquals("THAT IS POKEMON OMEGA RUBY'S GAME CODE: PICK " + X + ".SO", note());
        assertFalse(Oras.code(activity, X).exists());
    }

    @Test
    public void refusesWhatIsNoAarch64SharedObject() throws Exception {
        byte[] arm32 = ELF.clone();
        // Only byte 4 differs from ELF; importCode returns the refusal text instead of throwing.
        arm32[4] = 1;
        assertEquals("That file isn't the Android game code. Pick the " + X + ".so the FullDex Builder made.",
                Oras.importCode(activity, X, Uri.fromFile(file(X + ".so", arm32))));
        assertFalse(Oras.code(activity, X).exists());
    }

    @Test
    public void playsAGameAgainOnRestart() throws Exception {
        File folder = Oras.folder(activity, RUBY);
        folder.mkdirs();
        Files.write(new File(folder, "title.so").toPath(), ELF);
        // threeDsPlay works off the main thread, so the test waits for the launched activity.
        GameActivity.threeDsPlay(RUBY);
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult play = shadowOf(activity).getNextStartedActivityForResult();
        // The game runs in this package's GameActivity, not in the launcher class that has the
        // same simple name.
        assertEquals(GameActivity.class.getName().replace("pokemonds", "omeganx"), play.intent.getComponent().getClassName());
        assertEquals(folder.getAbsolutePath(), play.intent.getStringExtra("game"));
        // After play starts, Oras.code for RUBY exists, although only title.so was written to the
        // folder.
        assertTrue(Oras.code(activity, RUBY).isFile());

        Robolectric.buildActivity(io.github.callatia.omeganx.GameActivity.class, play.intent).setup();
        // The last SDL log line shows that getArguments passed on the folder from the "game"
        // extra.
        assertEquals("Game arguments: [" + folder.getAbsolutePath() + "]", ShadowLog.getLogsForTag("SDL").stream()
                .reduce((first, last) -> last).get().msg);
        // A RESTART result makes the launcher start the game again.
        shadowOf(activity).receiveResult(play.intent, Oras.RESTART, null);
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    }

    @Test
    public void identifiesOnlyWholeHeadersOfKnownGames() throws Exception {
        // 0x1159 bytes stop nine bytes after the product-code offset, short of a full
        // ten-character code, so identify returns null.
        assertNull(Oras.identify(new ByteArrayInputStream(new byte[0x1159])));
        assertNull(Oras.identify(new ByteArrayInputStream(dump(1, "CTR-P-ZZZZ"))));
    }

    @Test
    public void usesVulkanOnlyWhenInstalledAskedForAndNotFailed() throws Exception {
        File game = Oras.folder(activity, RUBY);
        // settings.toml asks for a renderer; that choice also needs the engine library variant and
        // no newer failure marker.
        File settings = new File(activity.getFilesDir(), "config/settings.toml");
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), "graphics = \"vulkan\"\n".getBytes());
        assertFalse(Oras.vulkan(activity, game));
        // Once the variant library is installed, the request is honoured.
        new File(lib, "libpocketnative_vk.so").createNewFile();
        assertTrue(Oras.vulkan(activity, game));
        File failed = new File(game, "data/vulkan-failed.txt");
        failed.getParentFile().mkdirs();
        failed.createNewFile();
        // Setting the time one second later than the settings makes the failure marker newer,
        // which turns the request down.
        failed.setLastModified(settings.lastModified() + 1000);
        assertFalse(Oras.vulkan(activity, game));
        Files.write(settings.toPath(), "graphics = \"opengl\"\n".getBytes());
        // Asking for the other renderer is refused as well.
        assertFalse(Oras.vulkan(activity, game));
    }
}
