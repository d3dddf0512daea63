package ds.nfm.addons.launcher.gui;

import static ds.nfm.addons.launcher.TestServer.waitFor;
import static org.junit.Assert.*;

import ds.nfm.addons.launcher.MigratorTest;
import ds.nfm.addons.launcher.PatchEvent;
import ds.nfm.addons.launcher.PatchException;
import ds.nfm.addons.launcher.PatcherSettings;
import ds.nfm.addons.launcher.TestServer;
import ds.utils.JsonUtils;

import java.awt.EventQueue;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs through the launcher window. Its launch target is replaced by a counter, since the
 * real one ends in System.exit.
 */
public class GameUpdaterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String userDir = System.getProperty("user.dir");
    Path launcherDir;
    TestServer server;
    GameUpdater updater;
    AtomicInteger launches = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        launcherDir = tmp.newFolder("launcher").toPath();
        System.setProperty("user.dir", launcherDir.toString());
        server = new TestServer(tmp.newFolder("server").toPath());
        server.put("app/appcore.jar", "game");
        server.put("banner.png", "");
        server.index(null, Collections.emptyList(), "app/appcore.jar");
        updater = new GameUpdater();
        updater.launcherPanel.onLaunch(launches::incrementAndGet);
    }

    @After
    public void tearDown() {
        updater.launcherPanel.stopTimer();
        updater.dispose();
        server.close();
        System.setProperty("user.dir", userDir);
    }

    PatcherSettings deployment() throws Exception {
        return JsonUtils.load(launcherDir.resolve("deployment.json"), PatcherSettings.class);
    }

    /**
     * Until the patch is ready, its thread has ended and the panel shows it.
     */
    void waitForReady() throws Exception {
        waitFor(() -> updater.launcherPanel.getState() == 2);
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Patcher")));
        EventQueue.invokeAndWait(() -> { });
    }

    @Test
    public void portableSetupInstallsTheGameInTheLauncherFolder() throws Exception {
        updater.settingsChanged(new PatcherSettings());
        waitForReady();
        assertEquals(launcherDir.toString(), deployment().getInstDir());
        assertEquals("game", new String(Files.readAllBytes(launcherDir.resolve("app/appcore.jar"))));
        assertTrue(updater.launcherPanel.btnStart.isEnabled());
    }

    @Test
    public void managedSetupMigratesTheOldDataThenPatches() throws Exception {
        Path inst = tmp.getRoot().toPath().resolve("managed");
        updater.setupPanel.chkMigration.setValue(true);
        updater.setupPanel.migrPicker.setPath(MigratorTest.oldLayout(tmp.newFolder("old").toPath()));
        PatcherSettings settings = new PatcherSettings();
        settings.setInstMode(PatcherSettings.MANAGED);
        settings.setInstDir(inst.toString());
        updater.settingsChanged(settings);

        waitFor(() -> updater.migrPanel.btnOK.isEnabled());
        assertEquals(inst.toString(), deployment().getInstDir());
        assertTrue(Files.exists(inst.resolve("data/config/controls.cfg")));
        assertTrue(Files.exists(inst.resolve("data/mycars/a/b.rad")));

        updater.migrPanel.btnOK.doClick();
        waitForReady();
        assertTrue(Files.exists(inst.resolve("app/appcore.jar")));
    }

    @Test
    public void openInAnOldLayoutUpgradesItInPlace() throws Exception {
        MigratorTest.oldLayout(launcherDir);
        updater.open();
        waitFor(() -> updater.migrPanel.btnOK.isEnabled());
        assertTrue(Files.exists(launcherDir.resolve("ds-addons.old.zip")));
        assertTrue(Files.exists(launcherDir.resolve("data/config/controls.cfg")));
        assertTrue(Files.exists(launcherDir.resolve("data/mycars/a/b.rad")));
        assertFalse(Files.exists(launcherDir.resolve("data/appcore.jar")));
        assertFalse(Files.exists(launcherDir.resolve("mycars")));
        assertEquals(launcherDir.toString(), deployment().getInstDir());
    }

    @Test
    public void newsBannerComesFromTheUpdateServer() throws Exception {
        updater.launcherPanel.panel.fetch();
        waitFor(() -> updater.launcherPanel.panel.imgReady);
        assertTrue(server.requests.contains("banner.png"));
    }

    @Test
    public void changedSettingsAreSavedAndPatchAgain() throws Exception {
        updater.settingsChanged(new PatcherSettings());
        waitForReady();
        updater.openSettings();
        EventQueue.invokeAndWait(() -> {
            updater.setupPanel.chkAutoStart.doClick();
            updater.setupPanel.jrePicker.btnNext.doClick();
            updater.setupPanel.btnOK.doClick();
        });
        waitFor(() -> Collections.frequency(server.requests, "index.json") == 2);
        waitForReady();
        assertTrue(deployment().isAutoStart());
        assertEquals(PatcherSettings.SYSTEM_JRE, deployment().getJreTarget());
    }

    @Test
    public void autoStartLaunchesAfterTheCountdownUnlessSettingsIsPressed() throws Exception {
        PatcherSettings settings = new PatcherSettings();
        settings.setAutoStart(true);
        updater.patcher.setupPortable(settings);

        updater.handlePatchEvent(new PatchEvent(PatchEvent.PATCH_READY));
        Thread.sleep(4000);
        assertEquals(0, launches.get());
        waitFor(() -> launches.get() == 1);

        waitFor(() -> updater.launcherPanel.autostartTimer == null);
        updater.handlePatchEvent(new PatchEvent(PatchEvent.PATCH_READY));
        waitFor(() -> "4".equals(updater.launcherPanel.btnStart.getText()));
        EventQueue.invokeAndWait(() -> updater.launcherPanel.btnOptions.doClick());
        Thread.sleep(5000);
        assertEquals(1, launches.get());
        assertSame(updater.setupPanel, updater.getContentPane());
    }

    @Test
    public void patchErrorIsAppendedToTheErrorLog() throws Exception {
        updater.handlePatchEvent(new PatchEvent(PatchEvent.PATCH_ERROR, new PatchException("Unable to download app/x")));
        Path log = launcherDir.resolve("log_error.txt");
        waitFor(() -> Files.exists(log));
        waitFor(() -> new String(readAll(log), StandardCharsets.UTF_8).contains("PatchException: Unable to download app/x\n\tat "));
    }

    static byte[] readAll(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
