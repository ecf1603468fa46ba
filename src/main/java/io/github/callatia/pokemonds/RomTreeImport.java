/*
 * Walks a provider's folder tree breadth-first from rootId and copies each .nds or .gba file with
 * RomImport.copy into a folder under root named by hashing the selection key. Each ROM's key is
 * selectionKey plus "\n" plus its entry id, so it gets its own subfolder, and same-named ROMs from
 * different folders don't collide. Exceeding any limit throws and stops the walk, and ROMs already
 * copied are left in place.
 */
package io.github.callatia.pokemonds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Imports ROMs from a provider folder tree, with depth, file count and size limits. */
final class RomTreeImport {
    static final class Entry {
        final String id;
        final String name;
        final boolean directory;
        Entry(String id, String name, boolean directory) {
            this.id = id;
            this.name = name;
            this.directory = directory;
        }
    }

    interface Provider {
        List<Entry> children(String parentId) throws IOException;
        /**
         * A null stream from open is treated as a failed import.
         */
        InputStream open(String fileId) throws IOException;
    }

    static final class Result {
        final File folder;
        /**
         * Number of ROMs copied, not the number of entries seen.
         */
        final int count;
        Result(File folder, int count) {
            this.folder = folder;
            this.count = count;
        }
    }

    static final class Node {
        final String id;
        final int depth;
        Node(String id, int depth) {
            this.id = id;
            this.depth = depth;
        }
    }

    static Result copy(Provider provider, String selectionKey, String rootId, File root)
            throws IOException {
        File folder = new File(root, RomImport.key(selectionKey));
        Set<String> visited = new HashSet<>();
        ArrayDeque<Node> queue = new ArrayDeque<>();
        queue.add(new Node(rootId, 0));
        int files = 0, imported = 0;
        long bytes = 0;
        while (!queue.isEmpty()) {
            Node node = queue.removeFirst();
            // Ids already seen are skipped, so a folder listed twice or reachable through a cycle
            // is read only once.
            if (!visited.add(node.id)) continue;
            // Checked when a folder is dequeued: the root is depth 0, so folders down to depth 16
            // are listed and depth 17 throws.
            if (node.depth > 16) throw new IOException("ROM folder nesting is too deep; choose a smaller folder");
            for (Entry entry : provider.children(node.id)) {
                // Counts every listed entry across the whole walk, including directories and
                // non-ROM files.
                if (++files > 4096) throw new IOException("Too many files; choose a smaller ROM folder");
                if (entry.directory) queue.add(new Node(entry.id, node.depth + 1));
                else if (RomImport.isRom(entry.name)) {
                    if (imported >= 256) throw new IOException("Too many ROMs; choose a smaller folder");
                    try (InputStream input = provider.open(entry.id)) {
                        if (input == null) throw new IOException("A ROM could not be opened by its provider");
                        bytes += RomImport.copy(input, selectionKey + "\n" + entry.id,
                                entry.name, folder).length();
                        // The 8 GiB total is checked after each copy, so the file that crosses the
                        // limit is already written when the error is thrown.
                        if (bytes > 8L << 30) {
                            throw new IOException("ROM folder exceeds 8 GB; choose a smaller folder");
                        }
                        ++imported;
                    }
                }
            }
        }
        return new Result(folder, imported);
    }
}
