/*
 * Checks how Launcher starts the game and picks its java. The install folder is a temporary
 * folder, and the game is a tiny Madness class compiled while the tests run. Each test gets fresh
 * settings whose install folder is that temporary folder, handed to the Launcher in setUp.
 */
package ds.nfm.addons.launcher;

import static ds.nfm.addons.launcher.TestServer.waitFor;
import static org.junit.Assert.*;

import ds.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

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
     * Writes app/appcore.jar with a Madness class that writes its http.agent property to "started"
     * in its working folder, prints line, then filler lines of 100 dots and "bye".
     */
    void installGame(String line, int filler) throws Exception {
        // The JDK's system compiler does the compiling, and a plain JRE has none, so these tests
        // need a JDK; a return code of 0 means the class compiled.
        Path src = tmp.newFolder().toPath();
        Files.write(src.resolve("Madness.java"), ("public class Madness { public static void main(String[] a) throws Exception {"
                + " java.nio.file.Files.write(java.nio.file.Paths.get(\"started\"), String.valueOf(System.getProperty(\"http.agent\")).getBytes());"
                + " System.out.println(\"" + line + "\");"
                + " for (int i = 0; i < " + filler + "; i++) System.out.println(\"" + String.join("", Collections.nCopies(100, ".")) + "\");"
                + " System.out.println(\"bye\"); } }").getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.resolve("Madness.java").toString()));
        // Only Madness.class is left, so packZip puts just the compiled class into the jar.
        Files.delete(src.resolve("Madness.java"));
        Files.createDirectories(inst.resolve("app"));
        ZipUtils.packZip(src, inst.resolve("app/appcore.jar"));
    }

    @Test
    public void launchGameStartsMadnessInTheInstallFolder() throws Exception {
        // 2000 filler lines of 100 dots, each with a line end, come to about 202,000 bytes of
        // output.
        installGame("ready", 2000);
        // System.out is swapped for a buffer so the test can read what the launcher passes through
        // from the game. It is put back in finally so later tests print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true));
        try {
            launcher.launchGame();
            // The started file lands in inst, which shows the game ran with the install folder as
            // its working folder and got an http.agent value beginning with Mozilla/5.0.
            assertTrue(new String(Files.readAllBytes(inst.resolve("started"))).startsWith("Mozilla/5.0 ("));
            // 200 KB of output, more than a pipe holds, reaches the launcher's output to the end.
            waitFor(() -> shown.toString().contains("bye"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void errorLineFromTheGameFailsTheLaunch() throws Exception {
        installGame("error: no display", 0);
        try {
            launcher.launchGame();
            // Reached only if launchGame returned normally.
            fail();
        } catch (PatchException ex) {
            assertTrue(ex.getMessage().contains("error: no display"));
        }
    }

    @Test
    public void javaExecFollowsTheRuntimeChoice() {
        // With no target set, the java of the JVM running the tests is used.
        assertEquals(Paths.get(System.getProperty("java.home"), "bin", "java"), launcher.getJavaExec());
        settings.setJreTarget(PatcherSettings.SYSTEM_JRE);
        assertEquals(Paths.get("java"), launcher.getJavaExec());
        settings.setJreTarget(PatcherSettings.BUNDLED_JRE);
        // Bundled points at runtime/<platform>/bin/java in the install folder, where Patcher
        // unpacks the runtime.
        assertEquals(inst.resolve(Paths.get("runtime", Utils.getCompatiblePlatform(), "bin", "java")), launcher.getJavaExec());
        settings.setJreTarget(PatcherSettings.CUSTOM_JRE);
        // The custom folder is used as given, with bin/java appended.
        settings.setJreDir("/opt/jre8");
        assertEquals(Paths.get("/opt/jre8", "bin", "java"), launcher.getJavaExec());
    }
}
