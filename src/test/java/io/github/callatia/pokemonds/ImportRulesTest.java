/*
 * Robolectric tests of the refusals in RomImport, RomTreeImport and GameActivity.pathOf. Each
 * refusal is checked by its exception message, taken through refusal(). RomTreeImport is driven
 * through walk(), which builds a provider from a function of the parent id, so each test describes
 * a whole tree in one lambda.
 */
package io.github.callatia.pokemonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportRulesTest {
    private static String refusal(Class<? extends Throwable> type, org.junit.function.ThrowingRunnable call) {
        return assertThrows(type, call).getMessage();
    }

    @Test
    public void romImportRefusesBadNamesShortCopiesAndEmptyReads() throws Exception {
        File root = Files.createTempDirectory("roms").toFile();
        assertEquals("Choose a Nintendo DS ROM (.nds)", refusal(IOException.class, () -> RomImport.name("game.gba")));
        // A name with a folder part gets the same refusal as a wrong extension.
        assertEquals("Choose a Nintendo DS ROM (.nds)", refusal(IOException.class, () -> RomImport.romName("a/game.nds")));
        assertEquals("Invalid ROM filename", refusal(IOException.class, () -> RomImport.romName("game\t.nds")));
        // 511 bytes is too short, and the copy leaves the key folder empty instead of keeping a
        // partial file.
        assertEquals("ROM is too small or incomplete", refusal(IOException.class,
                () -> RomImport.copy(new ByteArrayInputStream(new byte[511]), "link", "game.nds", root)));
        assertEquals(0, new File(root, RomImport.key("link")).list().length);
        // read() reports end of stream, but the array read returns 0 forever; the copy must report
        // that no data came instead of looping.
        InputStream stalled = new InputStream() {
            @Override public int read() { return -1; }
            @Override public int read(byte[] buffer) { return 0; }
        };
        assertEquals("ROM provider returned no data", refusal(IOException.class,
                () -> RomImport.copy(stalled, "link", "game.nds", root)));
    }

    /** A provider whose folders list what the function gives for their id. */
    private static RomTreeImport.Result walk(Function<String, List<RomTreeImport.Entry>> children) throws IOException {
        return RomTreeImport.copy(new RomTreeImport.Provider() {
            @Override public List<RomTreeImport.Entry> children(String parent) { return children.apply(parent); }
            // Every file opens as 512 zero bytes, which is enough to pass the size check seen
            // above.
            @Override public InputStream open(String id) { return new ByteArrayInputStream(new byte[512]); }
        }, "tree", "root", Files.createTempDirectory("imports").toFile());
    }

    private static List<RomTreeImport.Entry> entries(int count, String name, boolean directory) {
        List<RomTreeImport.Entry> entries = new ArrayList<>();
        // Ids run e0, e1 and so on, and each name is the index followed by the suffix, such as
        // 0.txt.
        for (int i = 0; i < count; i++) entries.add(new RomTreeImport.Entry("e" + i, i + name, directory));
        return entries;
    }

    @Test
    public void romTreeImportKeepsToItsLimits() throws Exception {
        // Every folder holds one more folder, so the walk only ends at the depth limit.
        assertEquals("ROM folder nesting is too deep; choose a smaller folder", refusal(IOException.class,
                () -> walk(parent -> List.of(new RomTreeImport.Entry(parent + "/d", "d", true)))));
        // 4097 plain files in every folder trip the file limit.
        assertEquals("Too many files; choose a smaller ROM folder", refusal(IOException.class,
                () -> walk(parent -> entries(4097, ".txt", false))));
        // 257 ROMs in the root, with empty subfolders, trip the ROM limit.
        assertEquals("Too many ROMs; choose a smaller folder", refusal(IOException.class,
                () -> walk(parent -> parent.equals("root") ? entries(257, ".nds", false) : List.of())));
        // The root lists the same folder e0 twice, and that folder holds one ROM; count is 1, so a
        // repeated entry is walked only once.
        assertEquals(1, walk(parent -> parent.equals("root") ? entries(1, "", true).subList(0, 1).stream()
                .flatMap(folder -> List.of(folder, folder).stream()).toList()
                : List.of(new RomTreeImport.Entry("rom", "a.nds", false))).count);
    }

    @Test
    public void pathOfMapsOnlyFoldersInsideTheVolume() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "Roms").mkdirs();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Roms").getCanonicalPath(), GameActivity.pathOf(
                DocumentsContract.buildTreeDocumentUri(AppRun.DOCS, "primary:Roms")));
        // Dot-dot segments that climb out of the volume map to null.
        assertNull(GameActivity.pathOf(DocumentsContract.buildTreeDocumentUri(AppRun.DOCS, "primary:Roms/../..")));
        // A tree from any other documents authority maps to null.
        assertNull(GameActivity.pathOf(DocumentsContract.buildTreeDocumentUri("other.documents", "primary:Roms")));
    }
}
