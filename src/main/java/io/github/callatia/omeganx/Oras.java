/*
 * Resolves where each listed game's folder, dump and installed library live, and moves files into
 * those places. addDump identifies a picked file by its header before storing it as game.3ds,
 * build hands the id to BuildService, and importCode checks an ELF header before installing a
 * picked library. prepare copies the title assets, installs a changed title.so from the game
 * folder, and picks the GL or Vulkan activity through vulkan. addDump and importCode write to a
 * .part name and rename it into place.
 */
package io.github.callatia.omeganx;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The 3DS games that run from built native code: where their dumps and code
 * live, how a dump is identified, and how a game is prepared for launch.
 */
public final class Oras
{
    private Oras() { }

    public static final int RESTART = 3;

    /** Title id, name and product code of each game. */
    public static final String[][] GAMES =
    {
        { "0004000000055D00", "Pokemon X", "CTR-P-EKJA" },
        { "0004000000055E00", "Pokemon Y", "CTR-P-EK2A" },
        { "000400000011C400", "Pokemon Omega Ruby", "CTR-P-ECRA" },
        { "000400000011C500", "Pokemon Alpha Sapphire", "CTR-P-ECLA" },
        { "00040000001B5000", "Pokemon Ultra Sun", "CTR-P-A2AA" },
        { "00040000001B5100", "Pokemon Ultra Moon", "CTR-P-A2BA" },
    };

    /** Standalone, each game has its own folder at the top; otherwise the
     *  folders live under 3ds/. */
    public static boolean standalone(Context context)
    {
        // Compares the running package name with a fixed one, so an app under any other package id
        // uses the 3ds/ layout.
        return context.getPackageName().equals("io.github.callatia.omeganx");
    }

    public static File folder(Context context, String id)
    {
        // getExternalFilesDir needs no storage permission.
        File root = context.getExternalFilesDir(null);
        // For id X this gives <external files>/X when standalone and <external files>/3ds/X
        // otherwise.
        return standalone(context) ? new File(root, id) : new File(new File(root, "3ds"), id);
    }

    public static File dump(Context context, String id)
    {
        return new File(folder(context, id), "game.3ds");
    }

    /** Where a game's built code is installed, in the app's private files. */
    public static File code(Context context, String id)
    {
        return new File(new File(context.getFilesDir(), "code"), id + ".so");
    }

    public static String name(String id)
    {
        for (String[] g : GAMES) if (g[0].equals(id)) return g[1];
        // An id not in GAMES is returned unchanged, so messages still show something.
        return id;
    }

    /** Playable once built: installed code, or a title.so in the game's
     *  folder. */
    public static boolean built(Context context, String id)
    {
        // A title.so alone counts as built, because prepare installs it as the code on launch.
        return code(context, id).isFile()
            || new File(folder(context, id), "title.so").isFile();
    }

    /**
     * Identifies the game of a dump from the product code in its header.
     * Returns the title id, or null when the stream is too short or the
     * product code is none of GAMES. Closes the stream.
     */
    public static String identify(InputStream input) throws IOException
    {
        try
        {
            // Exactly 0x115A bytes are needed, which is 0x1150 plus the ten bytes compared below.
            byte[] header = new byte[0x115A];
            int seen = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full or the
            // stream ends.
            while (seen < header.length)
            {
                int got = input.read(header, seen, header.length - seen);
                if (got <= 0) break;
                seen += got;
            }
            if (seen < header.length) return null;
            // Compared as ten ASCII bytes against the third column of each row; the first match
            // wins.
            String serial = new String(header, 0x1150, 10, "US-ASCII");
            for (String[] g : GAMES) if (g[2].equals(serial)) return g[0];
            return null;
        }
        finally { input.close(); }
    }

    /** Validates a user-picked dump and stores it where the builder will
     *  look; returns the game's title id, or null when the file is not
     *  one of GAMES. */
    public static String addDump(Context context, Uri dump) throws IOException
    {
        // identify closes this stream, so the copy below opens the uri a second time.
        String id = identify(context.getContentResolver().openInputStream(dump));
        if (id == null) return null;

        File target = dump(context, id);
        target.getParentFile().mkdirs();
        // The copy goes to game.3ds.part and is renamed into place, so the builder never finds a
        // half-written game.3ds.
        File partial = new File(target.getPath() + ".part");
        copy(context.getContentResolver().openInputStream(dump),
            new FileOutputStream(partial));
        if (!partial.renameTo(target))
            throw new IOException("could not save " + target);
        return id;
    }

    /** Starts the build service for a game whose dump is stored, and
     *  returns at once. */
    public static void build(Context context, String id)
    {
        context.startForegroundService(new Intent(context, BuildService.class)
            .putExtra("id", id));
    }

    /**
     * Installs game code the user picked, after checking that it is an
     * Android arm64 shared library.
     *
     * Returns null on success, otherwise a line that belongs on the screen.
     */
    public static String importCode(Context context, String id, Uri source)
    {
        File target = code(context, id);
        // The file is copied to <id>.so.part and checked there, so a rejected file never replaces
        // the installed code.
        File partial = new File(target.getPath() + ".part");
        try
        {
            target.getParentFile().mkdirs();
            copy(context.getContentResolver().openInputStream(source),
                new FileOutputStream(partial));

            // ELF magic, 64-bit class, shared object type, AArch64 machine.
            byte[] elf = new byte[0x14];
            FileInputStream in = new FileInputStream(partial);
            // Only the first 0x14 = 20 bytes are read; a read of fewer than 20 bytes fails the
            // check below.
            int got = in.read(elf);
            in.close();
            if (got >= elf.length && elf[0] == 0x7F
                && elf[1] == 'E' && elf[2] == 'L' && elf[3] == 'F'
                && elf[4] == 2 && elf[16] == 3
                && elf[18] == (byte)0xB7)
            {
                if (!partial.renameTo(target)) return "Could not save the game code.";
                return null;
            }
            // Rejected files are deleted, as are partial copies after an I/O error.
            partial.delete();
            return "That file isn't the Android game code. Pick the "
                + id + ".so the FullDex Builder made.";
        }
        catch (IOException e)
        {
            partial.delete();
            return "Could not copy the file: " + e.getMessage();
        }
    }

    /**
     * Makes the game runnable and returns the intent to launch it, with the
     * Vulkan activity when vulkan() allows it.
     */
    public static Intent prepare(Context context, String id) throws IOException
    {
        // Title assets are copied again on every launch, overwriting files/titles, which
        // BuildService reads overrides from.
        Oras.copyAssets(context, "titles", new File(context.getFilesDir(), "titles"));
        File folder = folder(context, id);

        // A title.so in the game's folder is installed as its code when it
        // differs in size or is newer.
        File installed = code(context, id);
        File transplant = new File(folder, "title.so");
        // A missing installed file has length 0, so any existing title.so is copied; for example,
        // a 5 MB title.so with no installed code is copied.
        if (transplant.isFile() && (transplant.length() != installed.length()
            || transplant.lastModified() > installed.lastModified()))
        {
            installed.getParentFile().mkdirs();
            copy(new FileInputStream(transplant), new FileOutputStream(installed));
            // Copying the time means the next launch sees equal size and time and skips the copy.
            installed.setLastModified(transplant.lastModified());
        }

        // The folder path goes with the intent as the "game" extra for whichever activity is
        // chosen.
        Class<?> activity = vulkan(context, folder)
            ? GameActivityVk.class : GameActivity.class;
        return new Intent(context, activity).putExtra("game", folder.getAbsolutePath());
    }

    /** Vulkan only if this phone ships the Vulkan library, the settings ask
     *  for it and the game has not failed on it since. */
    static boolean vulkan(Context context, File gameDir)
    {
        // Without the Vulkan engine library there is nothing to choose.
        if (!new File(context.getApplicationInfo().nativeLibraryDir,
            "libpocketnative_vk.so").isFile()) return false;

        File settings = new File(new File(context.getFilesDir(), "config"), "settings.toml");
        boolean wantsVulkan = false;
        // A missing or unreadable settings file means OpenGL.
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(settings));
            try
            {
                String line;
                while ((line = in.readLine()) != null)
                {
                    String key = line.trim();
                    // Any trimmed line starting with graphics and holding '=' after its first
                    // character counts; quotes are dropped and the last such line wins, so
                    // graphics = "Vulkan" selects Vulkan.
                    if (key.startsWith("graphics") && key.indexOf('=') > 0)
                        wantsVulkan = key.substring(key.indexOf('=') + 1).trim()
                            .replace("\"", "").equalsIgnoreCase("vulkan");
                }
            }
            finally { in.close(); }
        }
        catch (IOException ignored) { return false; }
        if (!wantsVulkan) return false;

        // A game that already failed on Vulkan goes to OpenGL until the
        // settings are saved again after the failure.
        File failure = new File(new File(gameDir, "data"), "vulkan-failed.txt");
        // A failure file written after the last settings save means OpenGL; saving the settings
        // afterwards makes them newer, and Vulkan is tried again.
        return !failure.isFile() || failure.lastModified() < settings.lastModified();
    }

    /** Copies an asset file or folder tree to target; an asset that is not there is skipped. */
    public static void copyAssets(Context context, String asset, File target) throws IOException
    {
        // An asset file, like a missing path, lists no children, so both go to open, which tells
        // them apart by FileNotFoundException.
        String[] children = context.getAssets().list(asset);
        if (children == null || children.length == 0)
        {
            InputStream in;
            try { in = context.getAssets().open(asset); }
            catch (FileNotFoundException missing) { return; }
            target.getParentFile().mkdirs();
            copy(in, new FileOutputStream(target));
            return;
        }
        target.mkdirs();
        // Recurses with the same relative path in both trees.
        for (String child : children) copyAssets(context, asset + "/" + child, new File(target, child));
    }

    static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            // Same 1 MiB copy as BuildService.copy, closing both streams on success and on
            // failure.
            byte[] buffer = new byte[1 << 20];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        finally { in.close(); out.close(); }
    }
}
