/*
 * Base for Robolectric tests that run the launcher GameActivity. Before each test it registers
 * Docs under the external-storage documents authority and adds a primary external folder; after
 * each test it resets the launcher orientation and tears the activity down. document() writes a
 * file and returns the matching document URI that Docs then serves. await() lets background work
 * finish by idling the main looper between polls.
 */
package io.github.callatia.pokemonds;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the app as the launcher does, with a documents provider over external storage. */
public abstract class AppRun {
    public static final String DOCS = "com.android.externalstorage.documents";
    protected ActivityController<GameActivity> app;

    @Before
    public void provider() {
        Robolectric.setupContentProvider(Docs.class, DOCS);
        ShadowEnvironment.addExternalDir("emulated"); // a phone's primary external storage
    }

    @After
    public void stop() {
        // The orientation state is static in GameActivity; resetting it stops a game shown in one
        // test from making the next test's intents be refused.
        GameActivity.showLauncherOrientation();
        if (app != null) app.pause().stop().destroy();
    }

    protected GameActivity start(Intent intent) {
        app = Robolectric.buildActivity(GameActivity.class, intent).setup();
        return app.get();
    }

    protected GameActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds 10 ms apart, about ten seconds of sleeping, before the wait fails.
        for (int i = 0; i < 1000; i++) {
            // Idling runs the tasks that other threads have posted to the main looper before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** A file under external storage, with a document link to it. */
    public static Uri document(String path, byte[] content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        // The id is "primary:" followed by the relative path, the form that Docs.file parses back.
        return DocumentsContract.buildDocumentUri(DOCS, "primary:" + path);
    }

    /** Lists and opens files under external storage by "primary:path" document ids. */
    public static class Docs extends ContentProvider {
        static File file(String id) {
            // Everything up to the first colon is dropped, so "primary:Roms/a.nds" maps to
            // Roms/a.nds under external storage.
            return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String id = DocumentsContract.getDocumentId(uri);
            // A children query lists the folder's entries; any other query describes the document
            // itself.
            boolean children = uri.getPath().endsWith("/children");
            // MatrixCursor drops any column added by name that the caller did not ask for.
            MatrixCursor rows = new MatrixCursor(projection);
            for (File file : children ? file(id).listFiles() : new File[]{file(id)}) {
                String name = file.getName();
                // Child ids append the name, with no slash straight after the volume colon:
                // "primary:" gives "primary:a.nds", and "primary:Roms" gives "primary:Roms/a.nds".
                rows.newRow().add(Document.COLUMN_DOCUMENT_ID, children ? id + (id.endsWith(":") ? "" : "/") + name : id)
                        .add(OpenableColumns.DISPLAY_NAME, name)
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            }
            return rows;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Files open read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
