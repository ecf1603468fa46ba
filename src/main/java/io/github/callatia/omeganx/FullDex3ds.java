/*
 * Menu-facing entry points that start background work and report through one shared message. add,
 * importCode and play each set busy, run on a new thread and clear busy when done, so only one of
 * them runs at a time. build defers to BuildService instead, and busy() also counts that service's
 * running flag. Results land in note, which BuildService also writes when a build ends, and note()
 * shows either live build progress or that message once.
 */
package io.github.callatia.omeganx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.Locale;

/**
 * The FullDex 3DS menu entries: adding a dump, building it, importing
 * built code and playing.
 */
public final class FullDex3ds
{
    private FullDex3ds() { }

    /**
     * Guards add, importCode and play; it is set before each worker thread starts and cleared when
     * that thread finishes.
     */
    private static volatile boolean busy;
    /**
     * Last result line for the menu; note() empties it after returning it.
     */
    static volatile String note = "";

    /** True when the native engine library is installed. */
    public static boolean available(Context context)
    {
        // Only checks that the library file exists in the app's native library directory; nothing
        // is loaded.
        return new File(context.getApplicationInfo().nativeLibraryDir,
            "libpocketnative.so").isFile();
    }

    public static String folder(Context context, String id)
    {
        return Oras.folder(context, id).getAbsolutePath();
    }

    public static boolean built(Context context, String id)
    {
        return Oras.built(context, id);
    }

    /** Shown on the menu screen: the build's progress, or else the last
     *  message, which is cleared once read. */
    public static String note()
    {
        // While a build runs, the live progress is shown and note is left untouched; BuildService
        // overwrites note with its result when it finishes.
        if (BuildService.running) return "BUILDING "
            + Oras.name(BuildService.building).toUpperCase() + ": " + BuildService.progress;
        String n = note;
        note = "";
        return n;
    }

    public static boolean busy() { return busy || BuildService.running; }

    /** Picks the dump off the phone: identifies it, stores it where the
     *  builder will find it, and nothing else. */
    public static void add(final Context context, final String path)
    {
        if (busy) return;
        busy = true;
        new Thread(() ->
        {
            try
            {
                // The path is wrapped as a file uri so Oras.addDump can read it through the
                // content resolver.
                String id = Oras.addDump(context, Uri.fromFile(new File(path)));
                // A null id means the header matched none of Oras.GAMES.
                note = id == null ? "THAT FILE IS NOT A 3DS GAME FULLDEX PLAYS"
                    : Oras.name(id).toUpperCase() + " IS IN FULLDEX: CHOOSE IT TO PLAY";
            }
            catch (Exception e) { note = "COULD NOT ADD THE GAME: " + e.getMessage(); }
            busy = false;
        }).start();
    }

    /** Starts the build on the phone, run by the build service. */
    public static void build(Context context, String id)
    {
        // Refuses while any worker or a build is running; the service also ignores a second start
        // on its own.
        if (busy()) return;
        Oras.build(context, id);
        // While the build runs, note() shows progress instead of this, and the service replaces it
        // with its result at the end.
        note = "BUILDING " + Oras.name(id).toUpperCase()
            + ": STARTING (ABOUT 25 MINUTES, KEEP THE PHONE PLUGGED IN)";
    }

    /** Installs a built game's code picked by the user. A file whose name
     *  starts with another game's id is refused before it is copied. */
    public static void importCode(Context context, String id, Uri file)
    {
        if (busy) return;
        busy = true;
        new Thread(() ->
        {
            // Upper-cased with Locale.ROOT to match the upper-case ids; an unnamed file gives an
            // empty string, which matches no id.
            String name = displayName(context, file).toUpperCase(Locale.ROOT);
            // A name starting with the chosen game's own id, or with no listed id at all, passes
            // on to the ELF check in Oras.importCode.
            for (String[] game : Oras.GAMES)
                if (!game[0].equals(id) && name.startsWith(game[0]))
                {
                    note = "THAT IS " + Oras.name(game[0]).toUpperCase()
                        + "'S GAME CODE: PICK " + id + ".SO";
                    // busy is cleared here too because this path returns before the end of the
                    // thread.
                    busy = false;
                    return;
                }
            String error = Oras.importCode(context, id, file);
            note = error == null ? Oras.name(id).toUpperCase() + ": GAME CODE FROM PC ADDED"
                : error.toUpperCase();
            busy = false;
        }).start();
    }

    /** The file's display name, or else the last segment of its uri. */
    private static String displayName(Context context, Uri file)
    {
        try
        {
            Cursor cursor = context.getContentResolver().query(file,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            try
            { if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                return cursor.getString(0); }
            finally
            { if (cursor != null) cursor.close(); }
        }
        catch (Exception ignored) { }
        // Falls back when the query throws, returns no row or gives a null name; the text after
        // the last '/' is kept, and a missing segment gives an empty string.
        String path = file.getLastPathSegment();
        return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Prepares the game and launches it; blocks while it extracts the code,
     *  so it runs off the UI thread. */
    public static void play(final Activity activity, final String id, final int requestCode)
    {
        if (busy) return;
        busy = true;
        new Thread(() ->
        {
            try
            {
                // Oras.prepare copies assets and possibly the game's library, which is why it runs
                // on this thread.
                final Intent intent = Oras.prepare(activity, id);
                // startActivityForResult is posted back to the UI thread.
                activity.runOnUiThread(() -> activity.startActivityForResult(intent, requestCode));
            }
            catch (Exception e) { note = "COULD NOT START THE GAME: " + e.getMessage(); }
            busy = false;
        }).start();
    }

    public static int restartCode()
    {
        return Oras.RESTART;
    }
}
