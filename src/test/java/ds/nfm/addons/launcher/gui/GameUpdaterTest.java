/*
 * Drives GameUpdater through setup, migration, patching, auto start, runtime picking and error
 * logging against a TestServer, with user.dir moved to a temporary launcher folder. Patch and
 * migration work runs on other threads while the window updates on the event thread, so most
 * checks wait by polling. Settings are read back from deployment.json to see what was saved rather
 * than what the window holds. Each test builds a fresh window and tears it down afterwards, along
 * with the server and the user.dir change.
 */
package ds.nfm.addons.launcher.gui;

import static ds.nfm.addons.launcher.TestServer.waitFor;
import static org.junit.Assert.*;

import ds.gui.xt.xtProgressBar;
import ds.nfm.addons.launcher.MigratorTest;
import ds.nfm.addons.launcher.PatchEvent;
import ds.nfm.addons.launcher.PatchException;
import ds.nfm.addons.launcher.PatcherSettings;
import ds.nfm.addons.launcher.TestServer;
import ds.utils.JsonUtils;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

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
        // The news banner is fetched from the server as banner.png, so an image from the
        // launcher's resources is published under that name.
        Files.copy(GameUpdater.class.getResourceAsStream("assets/workflow.png"), server.root.resolve("banner.png"));
        server.index(null, Collections.emptyList(), "app/appcore.jar");
        updater = new GameUpdater();
        updater.launcherPanel.onLaunch(launches::incrementAndGet);
    }

    @After
    public void tearDown() {
        // Stops any auto-start countdown before the window goes, so it cannot fire during a later
        // test.
        updater.launcherPanel.stopTimer();
        updater.dispose();
        server.close();
        System.setProperty("user.dir", userDir);
    }

    PatcherSettings deployment() throws Exception {
        // Reads the saved file directly, apart from the window's own Patcher.
        return JsonUtils.load(launcherDir.resolve("deployment.json"), PatcherSettings.class);
    }

    /**
     * Until the patch is ready, its thread has ended and the panel shows it.
     */
    void waitForReady() throws Exception {
        waitFor(() -> updater.launcherPanel.getState() == 2);
        // Patcher names its thread Patcher, so no thread of that name means the run has finished.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Patcher")));
        // An empty task queued behind the pending ones returns only after the window has handled
        // everything posted before it.
        EventQueue.invokeAndWait(() -> { });
    }

    @Test
    public void portableSetupInstallsTheGameInTheLauncherFolder() throws Exception {
        // Default settings give a portable install in the launcher folder.
        updater.settingsChanged(new PatcherSettings());
        waitForReady();
        assertEquals(launcherDir.toString(), deployment().getInstDir());
        assertEquals("game", new String(Files.readAllBytes(launcherDir.resolve("app/appcore.jar"))));
        assertTrue(updater.launcherPanel.btnStart.isEnabled());
    }

    @Test
    public void managedSetupMigratesTheOldDataThenPatches() throws Exception {
        Path inst = tmp.getRoot().toPath().resolve("managed");
        // Migration from an old layout is switched on before the settings are applied.
        updater.setupPanel.chkMigration.setValue(true);
        updater.setupPanel.migrPicker.setPath(MigratorTest.oldLayout(tmp.newFolder("old").toPath()));
        PatcherSettings settings = new PatcherSettings();
        settings.setInstMode(PatcherSettings.MANAGED);
        settings.setInstDir(inst.toString());
        updater.settingsChanged(settings);

        // The enabled OK button shows the migration is done.
        waitFor(() -> updater.migrPanel.btnOK.isEnabled());
        assertEquals(inst.toString(), deployment().getInstDir());
        assertTrue(Files.exists(inst.resolve("data/config/controls.cfg")));
        assertTrue(Files.exists(inst.resolve("data/mycars/a/b.rad")));

        // Clicking OK moves on to patching, which waitForReady then waits out.
        updater.migrPanel.btnOK.doClick();
        waitForReady();
        assertTrue(Files.exists(inst.resolve("app/appcore.jar")));
    }

    @Test
    public void openInAnOldLayoutUpgradesItInPlace() throws Exception {
        // The old layout is built in the launcher folder itself, so open finds it there.
        MigratorTest.oldLayout(launcherDir);
        updater.open();
        waitFor(() -> updater.migrPanel.btnOK.isEnabled());
        // The old layout is kept as ds-addons.old.zip, and old entries such as data/appcore.jar
        // and mycars are gone after the upgrade.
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
        // The request log shows the image came from the update server.
        assertTrue(server.requests.contains("banner.png"));
    }

    @Test
    public void changedSettingsAreSavedAndPatchAgain() throws Exception {
        updater.settingsChanged(new PatcherSettings());
        waitForReady();
        updater.openSettings();
        // All clicks run on the event thread: auto start is toggled, the runtime picker moves one
        // choice on and OK applies the settings.
        EventQueue.invokeAndWait(() -> {
            updater.setupPanel.chkAutoStart.doClick();
            updater.setupPanel.jrePicker.btnNext.doClick();
            updater.setupPanel.btnOK.doClick();
        });
        // A second index request shows a new patch run started after the settings were applied.
        waitFor(() -> Collections.frequency(server.requests, "index.json") == 2);
        waitForReady();
        assertTrue(deployment().isAutoStart());
        // One step on from the default runtime choice lands on SYSTEM_JRE.
        assertEquals(PatcherSettings.SYSTEM_JRE, deployment().getJreTarget());
    }

    @Test
    public void autoStartLaunchesAfterTheCountdownUnlessSettingsIsPressed() throws Exception {
        PatcherSettings settings = new PatcherSettings();
        settings.setAutoStart(true);
        // Auto start is saved before the ready event is fed in.
        updater.patcher.setupPortable(settings);

        // The ready event is fed in directly, so no patch run is needed.
        updater.handlePatchEvent(new PatchEvent(PatchEvent.PATCH_READY));
        // No launch may happen in the first 4 seconds of the countdown, but one must follow.
        Thread.sleep(4000);
        assertEquals(0, launches.get());
        waitFor(() -> launches.get() == 1);

        // The timer field is cleared once the countdown has launched, before a second countdown is
        // started.
        waitFor(() -> updater.launcherPanel.autostartTimer == null);
        updater.handlePatchEvent(new PatchEvent(PatchEvent.PATCH_READY));
        // The button shows the seconds left, so the second countdown is running.
        waitFor(() -> "4".equals(updater.launcherPanel.btnStart.getText()));
        // Restarted while the stopped countdown still winds down; Settings must stop the new one.
        EventQueue.invokeAndWait(() -> {
            updater.launcherPanel.stopTimer();
            updater.launcherPanel.startTimer();
        });
        Thread.sleep(500);
        // Pressing Settings must stop the restarted countdown as well.
        EventQueue.invokeAndWait(() -> updater.launcherPanel.btnOptions.doClick());
        Thread.sleep(5000);
        // A countdown left running would have launched by now and raised the count to 2.
        assertEquals(1, launches.get());
        // After Settings the setup panel is the window's content.
        assertSame(updater.setupPanel, updater.getContentPane());
    }

    @Test
    public void customRuntimeIsPickedAndCheckedOnTheEventThread() throws Exception {
        // A runtime folder whose bin/java prints a Java 8 version line, so the picker's version
        // check has something to read.
        Path jre = tmp.newFolder("jre8").toPath();
        Path java = Files.createDirectories(jre.resolve("bin")).resolve("java");
        Files.write(java, "#!/bin/sh\necho 'java version \"1.8.0_292\"' >&2\n".getBytes());
        java.toFile().setExecutable(true);
        JrePicker picker = updater.setupPanel.jrePicker;
        List<Boolean> onEventThread = Collections.synchronizedList(new ArrayList<>());
        // The chooser is replaced so no dialog opens; it records the thread it is called on and
        // returns the runtime folder.
        picker.chooser = new JFileChooser() {
            @Override
            public int showOpenDialog(Component parent) {
                onEventThread.add(EventQueue.isDispatchThread());
                setSelectedFile(jre.toFile());
                return APPROVE_OPTION;
            }
        };
        // The path label's text change is the second recorded entry, also expected on the event
        // thread.
        picker.lblPath.addPropertyChangeListener("text", e -> onEventThread.add(EventQueue.isDispatchThread()));

        EventQueue.invokeAndWait(() -> picker.btnBrowse.doClick());
        // Two entries show that both the dialog call and the label update happened.
        waitFor(() -> onEventThread.size() == 2);
        assertEquals(Arrays.asList(true, true), onEventThread);
        assertEquals(jre, picker.getJrePath());
    }

    @Test
    public void progressBarBorderIsDrawnWhereverTheBarIsPlaced() throws Exception {
        int[][] shown = new int[2][];
        EventQueue.invokeAndWait(() -> {
            // The same bar is rendered at two places in its parent; equal pixels show its border
            // depends only on its size.
            xtProgressBar bar = updater.launcherPanel.taskProg;
            bar.setBounds(10, 40, 200, 30);
            shown[0] = pixels(bar);
            bar.setLocation(0, 0);
            shown[1] = pixels(bar);
        });
        assertArrayEquals(shown[1], shown[0]);
    }

    static int[] pixels(JComponent component) {
        // Paints the component into an off-screen RGB image of its size and returns the pixels row
        // by row.
        BufferedImage img = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        component.paint(g);
        g.dispose();
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    @Test
    public void patchErrorIsAppendedToTheErrorLog() throws Exception {
        // The error is fed in as an event, without a real patch.
        updater.handlePatchEvent(new PatchEvent(PatchEvent.PATCH_ERROR, new PatchException("Unable to download app/x")));
        Path log = launcherDir.resolve("log_error.txt");
        waitFor(() -> Files.exists(log));
        // The log holds the stack trace in printStackTrace form: class name and message, then
        // indented at lines.
        waitFor(() -> new String(readAll(log), StandardCharsets.UTF_8).contains("PatchException: Unable to download app/x\n\tat "));
    }

    /**
     * Wraps the checked exception so the read can be used inside a BooleanSupplier lambda.
     */
    static byte[] readAll(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
