package ds.nfm.addons.launcher;

import static org.junit.Assert.*;

import ds.utils.ZipUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Path inst;
    PatcherSettings settings = new PatcherSettings();
    Launcher launcher = new Launcher();

    @Before
    public void setUp() throws Exception {
        inst = tmp.newFolder("inst").toPath();
        settings.setInstDir(inst.toString());
        launcher.setSettings(settings);
    }

    /**
     * Writes app/appcore.jar with a Madness class that marks its working folder and prints line.
     */
    void installGame(String line) throws Exception {
        Path src = tmp.newFolder().toPath();
        Files.write(src.resolve("Madness.java"), ("public class Madness { public static void main(String[] a) throws Exception {"
                + " java.nio.file.Files.write(java.nio.file.Paths.get(\"started\"), new byte[0]);"
                + " System.out.println(\"" + line + "\"); } }").getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.resolve("Madness.java").toString()));
        Files.delete(src.resolve("Madness.java"));
        Files.createDirectories(inst.resolve("app"));
        ZipUtils.packZip(src, inst.resolve("app/appcore.jar"));
    }

    @Test
    public void launchGameStartsMadnessInTheInstallFolder() throws Exception {
        installGame("ready");
        launcher.launchGame();
        assertTrue(Files.exists(inst.resolve("started")));
    }

    @Test
    public void errorLineFromTheGameFailsTheLaunch() throws Exception {
        installGame("error: no display");
        try {
            launcher.launchGame();
            fail();
        } catch (PatchException ex) {
            assertTrue(ex.getMessage().contains("error: no display"));
        }
    }

    @Test
    public void javaExecFollowsTheRuntimeChoice() {
        assertEquals(Paths.get(System.getProperty("java.home"), "bin", "java"), launcher.getJavaExec());
        settings.setJreTarget(PatcherSettings.SYSTEM_JRE);
        assertEquals(Paths.get("java"), launcher.getJavaExec());
        settings.setJreTarget(PatcherSettings.BUNDLED_JRE);
        assertEquals(inst.resolve(Paths.get("runtime", Utils.getCompatiblePlatform(), "bin", "java")), launcher.getJavaExec());
        settings.setJreTarget(PatcherSettings.CUSTOM_JRE);
        settings.setJreDir("/opt/jre8");
        assertEquals(Paths.get("/opt/jre8", "bin", "java"), launcher.getJavaExec());
    }
}
