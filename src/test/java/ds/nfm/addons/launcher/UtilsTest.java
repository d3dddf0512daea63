/*
 * Checks three Utils helpers: reading a Java version from a runtime's first output line, deleting
 * everything but named entries, and spotting the legacy layout.
 */
package ds.nfm.addons.launcher;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds an executable shell script that prints the given line to standard error, where java
     * prints its version, so getJavaVersion can run it like a runtime.
     */
    Path script(String firstLine) throws Exception {
        Path java = tmp.newFile().toPath();
        Files.write(java, ("#!/bin/sh\necho '" + firstLine + "' >&2\n").getBytes());
        java.toFile().setExecutable(true);
        return java;
    }

    @Test
    public void javaVersionIsReadFromTheFirstLine() throws Exception {
        // The expected values keep two parts of a dotted version: 1.8.0_292 gives 1.8 and 17.0.2
        // gives 17.0, a bare 21 stays 21, and a line without a version gives null.
        assertEquals("1.8", Utils.getJavaVersion(script("java version \"1.8.0_292\"")));
        assertEquals("17.0", Utils.getJavaVersion(script("openjdk version \"17.0.2\" 2022-01-18")));
        assertEquals("21", Utils.getJavaVersion(script("openjdk version \"21\" 2023-09-19")));
        assertNull(Utils.getJavaVersion(script("not a runtime")));
    }

    @Test
    public void deleteExceptKeepsTheNamedEntriesAndTheirParents() throws Exception {
        Path root = tmp.getRoot().toPath();
        Files.createDirectories(root.resolve("a/b"));
        Files.createDirectories(root.resolve("c"));
        for (String file : new String[] {"a/b/keep", "a/b/drop", "a/drop", "c/drop", "top", "drop"})
            Files.write(root.resolve(file), new byte[0]);

        // The two named files survive; a and a/b stay as their parents, while c goes because
        // nothing kept is inside it.
        assertEquals(2, Utils.deleteExcept(root, "a/b/keep", "top"));
        assertTrue(Files.exists(root.resolve("a/b/keep")));
        assertTrue(Files.exists(root.resolve("top")));
        for (String gone : new String[] {"a/b/drop", "a/drop", "c", "drop"})
            assertFalse(gone, Files.exists(root.resolve(gone)));
    }

    @Test
    public void legacyLayoutNeedsAllFiveEntries() throws Exception {
        Path dir = MigratorTest.oldLayout(tmp.getRoot().toPath());
        assertTrue(Utils.hasLegacyDsAddons(dir));
        // Removing one of them, data/models.zip, is enough to make the check fail.
        Files.delete(dir.resolve("data/models.zip"));
        assertFalse(Utils.hasLegacyDsAddons(dir));
    }
}
