/*
 * Runs one build at a time as a foreground service. onStartCommand records the id in the shared
 * static fields, posts the ongoing notification, takes a partial wake lock and hands the work to a
 * new thread. build unpacks the bundled compiler tree whenever the app's update time changes,
 * symlinks the bundled clang and lld, runs the recompiler on the game's dump while streaming its
 * output into progress, then copies the resulting library to files/code/<id>.so. The thread's
 * finally block always publishes the final message to FullDex3ds.note, clears running, releases
 * the lock and stops the service.
 */
package io.github.callatia.omeganx;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;

/**
 * Builds a game's native code on the phone with the bundled recompiler and
 * compilers, as a foreground service, one game at a time.
 */
public class BuildService extends Service
{
    /**
     * Set true before the worker starts and false only in its finally block; any start while it is
     * true is ignored, and FullDex3ds reads it to block other actions.
     */
    static volatile boolean running;
    /**
     * Title id of the game being built, shown by FullDex3ds.note() while running is true.
     */
    static volatile String building = "";
    /**
     * Status line rewritten by the worker as the build advances, finally holding its result or
     * failure message.
     */
    static volatile String progress = "";

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String id = intent == null ? null : intent.getStringExtra("id");
        // A start without an intent or id, or any start while a build runs, does nothing;
        // START_NOT_STICKY keeps the system from re-creating the service after it is killed.
        if (id == null || running) return START_NOT_STICKY;
        running = true;
        building = id;
        progress = "Starting";

        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("build", "Building the game",
            NotificationManager.IMPORTANCE_LOW));
        Notification note = new Notification.Builder(this, "build")
            .setContentTitle("Building the game for best performance")
            .setContentText("About 25 minutes on a fast phone. Keep it plugged in.")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true).build();
        // Runs as a dataSync foreground service.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            startForeground(1, note);

        // Keeps the CPU running with the screen off, for at most two hours.
        final PowerManager.WakeLock lock = ((PowerManager)getSystemService(
            POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "omeganx:build");
        // The timeout is 2 × 60 × 60 × 1000 = 7,200,000 ms; the lock expires on its own after that
        // even if the worker never releases it.
        lock.acquire(2 * 60 * 60 * 1000);

        new Thread(new Runnable() { @Override public void run()
        {
            try
            {
                // build returns a message for every outcome it handles, success or failure, so
                // only thrown exceptions reach the catch below.
                progress = build(id);
            }
            catch (Exception e)
            {
                progress = "The build stopped: " + e.getMessage();
            }
            finally
            {
                Log.i("omeganx-build", progress);
                // Hands the result to the menu, which shows it once after running turns false.
                FullDex3ds.note = progress;
                running = false;
                // The lock may already have expired after two hours, so it is released only while
                // still held.
                if (lock.isHeld()) lock.release();
                stopForeground(true);
                stopSelf();
            }
        }}).start();
        return START_NOT_STICKY;
    }

    /**
     * Returns a user-facing line for every outcome; only I/O errors and interruption are thrown.
     */
    private String build(String id) throws IOException, InterruptedException
    {
        File files = getFilesDir();
        String lib = getApplicationInfo().nativeLibraryDir;
        File cc = new File(files, "cc");
        File bin = new File(cc, "bin");
        File stamp = new File(cc, "version");

        // The compilers are unpacked again after every app update.
        String built = "unknown";
        // The stamp holds the package's lastUpdateTime as text, or "unknown" when the package
        // lookup fails.
        try
        { built = String.valueOf(getPackageManager()
            .getPackageInfo(getPackageName(), 0).lastUpdateTime); }
        catch (PackageManager.NameNotFoundException ignored) { }
        // Unpacks when the stamp is missing or differs; the stamp is written last, so a copy that
        // throws midway leaves no stamp and the next build unpacks again.
        if (!stamp.isFile() || !built.equals(read(stamp)))
        {
            progress = "Unpacking the compiler";
            deleteTree(cc);
            // Old build directories are removed together with the compiler that made them.
            deleteTree(new File(files, "build"));
            Oras.copyAssets(this, "cc", cc);
            write(stamp, built);
        }
        bin.mkdirs();
        // The links are recreated on every build so they always point into the current
        // nativeLibraryDir; CC and the linker flags below use these names.
        link(new File(lib, "libcc_clang.so"), new File(bin, "clang"));
        link(new File(lib, "libcc_lld.so"), new File(bin, "ld.lld"));

        File dump = Oras.dump(this, id);
        // Without a dump at folder/game.3ds the build ends here with a message rather than an
        // exception.
        if (!dump.isFile()) return "No game.3ds for " + id;

        File work = new File(files, "build/" + id);
        // Each build starts from an empty work directory.
        deleteTree(work);
        work.mkdirs();
        File overrides = new File(files, "titles/" + id + "/overrides");

        ProcessBuilder pb = new ProcessBuilder(new File(lib, "libcc_recomp.so").getPath(),
            "build", dump.getPath(), work.getPath());
        // Per-title overrides come from the titles assets that Oras.prepare copies into
        // files/titles.
        if (overrides.isDirectory())
        { pb.command().add("--overrides"); pb.command().add(overrides.getPath()); }
        Map<String, String> env = pb.environment();
        // The recompiler binary loads its libraries from the app's native library directory.
        env.put("LD_LIBRARY_PATH", lib);
        env.put("CC", new File(bin, "clang").getPath());
        env.put("RECOMP_CFLAGS", "--target=aarch64-linux-android30 -resource-dir "
            + cc + "/res -isystem " + cc + "/include/aarch64-linux-android -isystem " + cc + "/include");
        env.put("RECOMP_LDFLAGS", "--target=aarch64-linux-android30 --ld-path="
            + new File(bin, "ld.lld").getPath() + " -Wl,-z,max-page-size=16384");
        env.put("TMPDIR", getCacheDir().getPath());
        env.put("RAYON_NUM_THREADS", "4");
        env.put("RECOMP_JOBS", "4");
        env.put("RECOMP_RESUME", "1");
        // stderr is merged into stdout so one reader drains both and the process cannot stall on a
        // full error pipe.
        pb.redirectErrorStream(true);

        progress = "Translating the game's code";
        Process process = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder tail = new StringBuilder();
        String line, firstError = null;
        while ((line = out.readLine()) != null)
        {
            // A line such as "compiled 12 of 300" splits into four words and becomes "Compiling 12
            // of 300"; every compiled line, well formed or not, skips the logging and error
            // tracking below.
            if (line.startsWith("compiled "))
            {
                String[] w = line.split(" ");
                if (w.length >= 4) progress = "Compiling " + w[1] + " of " + w[3];
                continue;
            }
            Log.i("omeganx-build", line);
            // The first line containing "error:" is kept for the failure message.
            if (firstError == null && line.contains("error:")) firstError = line;
            // Only the last line is kept.
            tail.setLength(0);
            tail.append(line);
        }

        if (process.waitFor() != 0)
        {
            // Prefers the first error line over the last output line; a 450-character line is cut
            // to its first 300 characters plus "...".
            String blame = firstError != null ? firstError : tail.toString();
            if (blame.length() > 300) blame = blame.substring(0, 300) + "...";
            return "The build failed: " + blame;
        }

        // The recompiler's output is expected at work/<id>.so.
        File so = new File(work, id + ".so");
        if (!so.isFile())
        {
            // A single .so under another name means the dump is another game's.
            File[] others = work.listFiles(new FilenameFilter()
            { @Override public boolean accept(File dir, String name)
            { return name.endsWith(".so"); }});
            // replace removes every ".so" in the name, leaving the other game's id as the folder
            // name to use.
            if (others != null && others.length == 1)
                return "This game.3ds is the other game: put it in the "
                    + others[0].getName().replace(".so", "") + " folder";
            return "The build made no " + so.getName();
        }
        // Same path as Oras.code, which Oras.built checks to mark the game playable.
        File target = new File(files, "code/" + id + ".so");
        target.getParentFile().mkdirs();
        copy(new FileInputStream(so), new FileOutputStream(target));
        // The work directory is deleted only after a successful copy; on the failure paths it
        // stays until the next build of this id clears it.
        deleteTree(work);
        return "Built: the game now runs at its best";
    }

    /** Symlinks a bundled library under the name the tool is called by. */
    private static void link(File target, File name) throws IOException
    {
        // An existing file or link at the name is removed first, since symlink fails when the name
        // is taken.
        if (name.exists() || isLink(name)) name.delete();
        try { Os.symlink(target.getPath(), name.getPath()); }
        catch (ErrnoException e)
        { throw new IOException("could not link " + name.getName() + ": " + e.getMessage()); }
    }

    /**
     * Treats a file as a link when its canonical path differs from its absolute path; an I/O error
     * counts as not a link.
     */
    private static boolean isLink(File f)
    {
        try { return !f.getCanonicalPath().equals(f.getAbsolutePath()); }
        catch (IOException e) { return false; }
    }

    static void deleteTree(File f)
    {
        File[] kids = f.listFiles();
        // A link to a directory is deleted itself without descending, so the tree it points to is
        // left alone.
        if (kids != null && !isLink(f)) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private static String read(File f) throws IOException
    {
        // Sizes the buffer from the file length and decodes it as UTF-8, trimming whitespace
        // before it is compared with the update time.
        byte[] b = new byte[(int)f.length()];
        FileInputStream in = new FileInputStream(f);
        try { in.read(b); } finally { in.close(); }
        return new String(b, "UTF-8").trim();
    }

    private static void write(File f, String s) throws IOException
    {
        FileOutputStream out = new FileOutputStream(f);
        try { out.write(s.getBytes("UTF-8")); } finally { out.close(); }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            // Copies in 1 MiB chunks and closes both streams even when a read or write throws.
            byte[] b = new byte[1 << 20];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        }
        finally { in.close(); out.close(); }
    }
}
