/*
 * Checks that Migrator copies user data from an old layout into the new one and reports how it
 * went through events. Migrator runs on the calling thread here, so all its events are in the list
 * when migrate returns, and the last one tells how the run ended.
 */
package ds.nfm.addons.launcher;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MigratorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    List<PatchEvent> events = new ArrayList<>();

    /**
     * An old layout holding a config file, a nested car and a replay, and no screenshots.
     */
    public static Path oldLayout(Path dir) throws Exception {
        // Each file holds its own old relative path as content, so a copied file shows where it
        // came from.
        for (String folder : new String[] {"data", "music", "stages", "mycars/a", "replays"})
            Files.createDirectories(dir.resolve(folder));
        for (String file : new String[] {"data/appcore.jar", "data/images.zip", "data/models.zip", "data/controls.cfg", "mycars/a/b.rad", "replays/r.rep"})
            Files.write(dir.resolve(file), file.getBytes());
        return dir;
    }

    /**
     * from, to and dispatchEventsTo configure the Migrator before run, which then does all the
     * work on this thread.
     */
    Migrator migrate(Path source, Path destination) {
        Migrator migrator = new Migrator().from(source).to(destination);
        migrator.dispatchEventsTo(events::add);
        migrator.run();
        return migrator;
    }

    @Test
    public void mapRowsCopyFilesAndNestedFoldersAndSkipMissingSources() throws Exception {
        Path dst = tmp.newFolder("new").toPath();
        migrate(oldLayout(tmp.newFolder("old").toPath()), dst);
        assertEquals(PatchEvent.PATCH_READY, events.get(events.size() - 1).getType());
        // controls.cfg moves from data to data/config with its content unchanged.
        assertEquals("data/controls.cfg", new String(Files.readAllBytes(dst.resolve("data/config/controls.cfg"))));
        assertTrue(Files.exists(dst.resolve("data/mycars/a/b.rad")));
        assertTrue(Files.exists(dst.resolve("data/replays/r.rep")));
        // The source has no screenshots folder, so none may appear in the destination.
        assertFalse(Files.exists(dst.resolve("data/screenshots")));
        assertFalse(Files.exists(dst.resolve("data/config/prefs.data")));
        assertFalse(Files.exists(dst.resolve("data/appcore.jar")));
    }

    @Test
    public void inPlaceUpgradeFailsWhenTheStagingFolderExists() throws Exception {
        Path dir = oldLayout(tmp.getRoot().toPath());
        // Migrating a folder onto itself goes through ds-addons.new, so an existing one must stop
        // the run with PATCH_ERROR and leave the old files in place.
        Files.createDirectory(dir.resolve("ds-addons.new"));
        migrate(dir, dir);
        assertEquals(PatchEvent.PATCH_ERROR, events.get(events.size() - 1).getType());
        assertTrue(Files.exists(dir.resolve("mycars/a/b.rad")));
    }
}
