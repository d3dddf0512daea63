/*
 * Tests ZipUtils on throwaway folders from the TemporaryFolder rule. A packZip and unpackZip round
 * trip must keep a nested file's content and modification time. unpackZip must also write only the
 * entries whose names stay inside the target folder.
 */
package ds.utils;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void packAndUnpackKeepNestedPathsAndTimes() throws Exception {
        Path src = tmp.newFolder("src").toPath();
        Files.createDirectories(src.resolve("bin/lib"));
        Path file = Files.write(src.resolve("bin/lib/rt.jar"), "classes".getBytes());
        // 1500000000000 ms is exactly 1500000000 s, an even count. That fits the two-second DOS
        // time field of zip entries, so the time can compare equal after the round trip.
        FileTime time = FileTime.fromMillis(1500000000000L);
        Files.setLastModifiedTime(file, time);

        ZipUtils.packZip(src, src.resolve("src.zip"));
        // dst does not exist yet, so unpackZip is expected to create it and the nested bin/lib
        // folders.
        Path dst = tmp.getRoot().toPath().resolve("dst");
        ZipUtils.unpackZip(src.resolve("src.zip"), dst);

        assertEquals("classes", new String(Files.readAllBytes(dst.resolve("bin/lib/rt.jar"))));
        assertEquals(time, Files.getLastModifiedTime(dst.resolve("bin/lib/rt.jar")));
        assertFalse(Files.exists(dst.resolve("src.zip")));
    }

    @Test
    public void unpackSkipsEntriesOutsideTheTarget() throws Exception {
        Path zip = tmp.getRoot().toPath().resolve("evil.zip");
        Path absolute = tmp.getRoot().toPath().resolve("absolute.txt");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Entry names go into the archive as given: one climbs out with "..", one is an
            // absolute path under the temp root, and one is a plain name.
            for (String name : new String[] {"../parent.txt", absolute.toString(), "inside.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
                out.closeEntry();
            }
        }
        Path target = tmp.getRoot().toPath().resolve("target");
        ZipUtils.unpackZip(zip, target);
        assertTrue(Files.exists(target.resolve("inside.txt")));
        // "../parent.txt" resolved against target would land in the temp root, so its absence
        // there shows the entry was skipped.
        assertFalse(Files.exists(tmp.getRoot().toPath().resolve("parent.txt")));
        assertFalse(Files.exists(absolute));
    }
}
