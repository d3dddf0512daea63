/*
 * Runs Patcher against a TestServer on a local port, with user.dir pointed at a temporary launcher
 * folder so that the settings file and the portable install both land there. setUp publishes one
 * file and one zipped bundle, writes the index for them and saves a portable setup. patch()
 * repeats the load, listen and start sequence and collects the event types of one run, so each
 * test can compare whole event sequences and the server's request log.
 */
package ds.nfm.addons.launcher;

import static ds.nfm.addons.launcher.PatchEvent.*;
import static org.junit.Assert.*;

import ds.utils.ZipUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String userDir = System.getProperty("user.dir");
    Path launcherDir;
    TestServer server;
    Patcher patcher = new Patcher();
    PatchEvent last;

    @Before
    public void setUp() throws Exception {
        launcherDir = tmp.newFolder("launcher").toPath();
        // Set before the setup so the settings file is written in the temporary folder; tearDown
        // puts the old value back for other tests.
        System.setProperty("user.dir", launcherDir.toString());
        server = new TestServer(tmp.newFolder("server").toPath());
        server.put("app/appcore.jar", "game v1");
        // The bundle data/music is served as data/music.zip, which Patcher unpacks into
        // data/music.
        ZipUtils.makeZip(server.put("data/music.zip", ""), "track".getBytes());
        server.index(null, Arrays.asList("data/music"), "app/appcore.jar");
        // Portable mode makes the launcher folder the install folder, and the assertions below
        // read from there.
        patcher.setupPortable(new PatcherSettings());
    }

    @After
    public void tearDown() {
        server.close();
        System.setProperty("user.dir", userDir);
    }

    /**
     * Loads the settings and runs the patch as GameUpdater does; returns the event types up to
     * the one that ends the run.
     */
    List<Integer> patch() throws InterruptedException {
        LinkedBlockingQueue<PatchEvent> queue = new LinkedBlockingQueue<>();
        // Reads the settings back from disk, so a test that changes them must save first, as the
        // runtime test does.
        patcher.load();
        patcher.dispatchEventsTo(queue::add);
        patcher.start();
        List<Integer> types = new ArrayList<>();
        List<Integer> ends = Arrays.asList(PATCH_ERROR, PATCH_READY, PATCH_OFFLINE, PATCH_NOT_READY, UPDATE_RESTART);
        do {
            // If nothing arrives for 10 seconds, last is null and the test fails at getType.
            last = queue.poll(10, TimeUnit.SECONDS);
            types.add(last.getType());
        } while (!ends.contains(last.getType()));
        // How reads split the data decides the number of progress events, so they are dropped to
        // keep the expected lists exact.
        types.removeIf(type -> type == DOWNLOAD_PROGRESS);
        // start does nothing while the field is set, so without this wait the next patch() call
        // could get no run.
        TestServer.waitFor(() -> patcher.patchThread == null);
        return types;
    }

    @Test
    public void freshInstallDownloadsBundlesAndFilesOnceAndChangedFilesAgain() throws Exception {
        // First run: one missing bundle and one missing file, so there is one DOWNLOAD_FILE in
        // each section.
        assertEquals(Arrays.asList(GET_INDEX, CHECK_FILES, INSTALL_BUNDLES, DOWNLOAD_FILE, PATCH_FILES, DOWNLOAD_FILE, PATCH_READY), patch());
        assertEquals("game v1", new String(Files.readAllBytes(launcherDir.resolve("app/appcore.jar"))));
        assertEquals("track", new String(Files.readAllBytes(launcherDir.resolve("data/music/music"))));

        server.requests.clear();
        // Second run: everything matches, so only the index is fetched.
        assertEquals(Arrays.asList(GET_INDEX, CHECK_FILES, INSTALL_BUNDLES, PATCH_FILES, PATCH_READY), patch());
        assertEquals(Arrays.asList("index.json"), server.requests);

        // Same size, other content: only the CRC tells.
        server.put("app/appcore.jar", "game v2");
        // The index is rewritten because it carries the size and CRC computed when it was written.
        server.index(null, Arrays.asList("data/music"), "app/appcore.jar");
        server.requests.clear();
        assertEquals(Arrays.asList(GET_INDEX, CHECK_FILES, INSTALL_BUNDLES, PATCH_FILES, DOWNLOAD_FILE, PATCH_READY), patch());
        assertEquals(Arrays.asList("index.json", "app/appcore.jar"), server.requests);
        assertEquals("game v2", new String(Files.readAllBytes(launcherDir.resolve("app/appcore.jar"))));
    }

    @Test
    public void unreachableServerIsOfflineWithTheGameAndNotReadyWithout() throws Exception {
        server.close();
        // With the server closed the index download fails, and with no appcore.jar the game is not
        // ready.
        assertEquals(Arrays.asList(GET_INDEX, PATCH_NOT_READY), patch());
        Files.createDirectories(launcherDir.resolve("app"));
        // A one-byte file is enough, because the offline check only asks whether the file exists.
        Files.write(launcherDir.resolve("app/appcore.jar"), new byte[1]);
        assertEquals(Arrays.asList(GET_INDEX, PATCH_OFFLINE), patch());
    }

    @Test
    public void anotherLauncherVersionDownloadsTheUpdater() throws Exception {
        server.put("UpdateKit.jar", "updater");
        // Any version string other than Launcher.VERSION starts the update.
        server.index("9.9", Collections.emptyList());
        assertEquals(Arrays.asList(GET_INDEX, DOWNLOAD_LAUNCHER, UPDATE_RESTART), patch());
        assertEquals("updater", new String(Files.readAllBytes(launcherDir.resolve("UpdateKit.jar"))));
    }

    @Test
    public void bundledRuntimeIsUnpackedWithAnExecutableJava() throws Exception {
        Path runtime = tmp.newFolder("runtime").toPath();
        Files.createDirectories(runtime.resolve("bin"));
        Files.write(runtime.resolve("bin/java"), "#!/bin/sh".getBytes());
        Files.createDirectories(server.root.resolve("runtime"));
        // The runtime zip goes where Patcher looks for it, runtime/<platform>.zip, with bin/java
        // inside.
        ZipUtils.packZip(runtime, server.root.resolve("runtime/" + Utils.getCompatiblePlatform() + ".zip"));
        patcher.getSettings().setJreTarget(PatcherSettings.BUNDLED_JRE);
        patcher.save();

        List<Integer> types = patch();
        // Only the tail is checked; the earlier events are the usual patching of the files from
        // setUp.
        assertEquals(Arrays.asList(CHECK_JRE, DOWNLOAD_JRE, PATCH_READY), types.subList(types.size() - 3, types.size()));
        Launcher launcher = new Launcher();
        launcher.setSettings(patcher.getSettings());
        // The unpacked java is executable only because Patcher sets the flag after unpacking.
        assertTrue(Files.isExecutable(launcher.getJavaExec()));
    }

    @Test
    public void fileMissingOnTheServerEndsInAPatchErrorNamingIt() throws Exception {
        // The index is written while the file still exists, because index reads it for size and
        // CRC; deleting it afterwards makes the server answer 404.
        server.index(null, Collections.emptyList(), "app/appcore.jar");
        Files.delete(server.root.resolve("app/appcore.jar"));
        patch();
        assertEquals(PATCH_ERROR, last.getType());
        assertTrue(last.getError() instanceof PatchException);
        assertTrue(last.getError().getMessage().contains("app/appcore.jar"));
    }

    @Test
    public void setupsAreSavedAndLoadedBack() throws Exception {
        // The portable setup in setUp has already written the settings file.
        assertTrue(patcher.isInstalled());
        // A second Patcher reads the same file, which shows the settings outlast the object that
        // saved them.
        Patcher other = new Patcher();
        other.load();
        assertEquals(PatcherSettings.PORTABLE, other.getSettings().getInstMode());
        assertEquals(launcherDir.toString(), other.getSettings().getInstDir());

        Path dir = tmp.getRoot().toPath().resolve("managed/game");
        PatcherSettings settings = new PatcherSettings();
        settings.setAutoStart(true);
        // The managed folder is two levels deep and missing, so setupManaged has to create its
        // parents.
        patcher.setupManaged(dir, settings);
        other.load();
        assertTrue(Files.isDirectory(dir));
        assertEquals(PatcherSettings.MANAGED, other.getSettings().getInstMode());
        assertEquals(dir.toString(), other.getSettings().getInstDir());
        assertTrue(other.getSettings().isAutoStart());
    }
}
