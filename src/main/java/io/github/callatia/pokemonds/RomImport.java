/*
 * Validates ROM file names and copies a stream into root/<SHA-256 hex of the selection
 * URI>/<name>. The data goes first to a temporary .part file in that folder and is renamed into
 * place only after the size checks and a sync. name accepts only .nds, while romName and copy also
 * accept .gba. The same selection URI always maps to the same folder.
 */
package io.github.callatia.pokemonds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Copies picker-selected ROMs into a private folder keyed by the selection. */
final class RomImport {
    static boolean isDs(String name) {
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".nds");
    }

    /**
     * Produces 64 lowercase hex characters. Any failure becomes an unchecked
     * IllegalStateException.
     */
    static String key(String selectionUri) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(selectionUri.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static boolean isRom(String name) {
        return isDs(name) || name != null && name.toLowerCase(Locale.ROOT).endsWith(".gba");
    }

    static String name(String queriedName) throws IOException {
        if (!isDs(queriedName)) throw new IOException("Choose a Nintendo DS ROM (.nds)");
        return romName(queriedName);
    }

    static String romName(String queriedName) throws IOException {
        // Rejects names over 200 characters and names containing either slash, so the name stays a
        // single entry inside the import folder.
        if (!isRom(queriedName)
                || queriedName.length() > 200
                || queriedName.indexOf('/') >= 0
                || queriedName.indexOf('\\') >= 0) {
            throw new IOException("Choose a Nintendo DS ROM (.nds)");
        }
        // Control characters below 32, such as newlines, are also rejected.
        for (int i = 0; i < queriedName.length(); i++) {
            if (queriedName.charAt(i) < 32) throw new IOException("Invalid ROM filename");
        }
        return queriedName;
    }

    static File copy(InputStream input, String selectionUri, String queriedName, File root)
            throws IOException {
        String name = romName(queriedName);
        File directory = new File(root, key(selectionUri));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create ROM import folder");
        }
        File target = new File(directory, name);
        File temporary = File.createTempFile("rom-", ".part", directory);
        try {
            byte[] buffer = new byte[1 << 20];
            long copied = 0;
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                for (int n; (n = input.read(buffer)) != -1;) {
                    // A zero-length read is treated as a failure rather than retried, so a stalled
                    // provider cannot loop forever.
                    if (n == 0) throw new IOException("ROM provider returned no data");
                    copied += n;
                    // The cap is 1 GiB for .nds and 64 MiB for .gba. It is checked before the
                    // chunk is written, so an oversize chunk never reaches the file.
                    if (copied > (isDs(name) ? 1L << 30 : 64L << 20)) {
                        throw new IOException("ROM exceeds the import size limit");
                    }
                    output.write(buffer, 0, n);
                }
                // The minimum is 512 bytes for .nds and 192 for .gba.
                if (copied < (isDs(name) ? 512 : 192)) {
                    throw new IOException("ROM is too small or incomplete");
                }
                // Syncs to disk before the rename, so the final name only ever points at fully
                // written data.
                output.getFD().sync();
            }
            if (!temporary.renameTo(target)) {
                throw new IOException("Cannot finish ROM import");
            }
            return target;
        } catch (Throwable error) {
            temporary.delete();
            throw error;
        }
    }
}
