/*
 * Starts child Java processes from the paths in a PatcherSettings: the game, run as class Madness
 * with the game jar and every jar under app/addons on its classpath, or the updater jar.
 * setSettings must come first, since every path getter reads the install directory from it. Each
 * child runs in the install directory with stderr merged into stdout, and a daemon thread forwards
 * that output to this process's console. Any failure surfaces as a PatchException.
 */
package ds.nfm.addons.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Launcher
{
    public static final String VERSION = "2.0.1";
    PatcherSettings settings;

    public void setSettings(PatcherSettings settings) {
        this.settings = settings;
    }
    
    public void launchGame()
    {
        try {
            System.out.println("Starting game...");
            String pathSep = File.pathSeparator;
            String slash = File.separator;
            String classpath = getGameJar().toString() + pathSep + getLibFolder().toString() + slash + "*";
            String jreExec = getJavaExec().toString();
            
            
            Process process = new ProcessBuilder(jreExec,"-Xms256M","-Dhttp.agent=Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2","-cp",classpath,"Madness")
                    .directory(getWorkDirectory().toFile())
                    .redirectErrorStream(true)
                    .start();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
    
            // Give the game a moment to report a startup error
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {}

            // Blocks until the game prints its first line or closes its output; a first line
            // starting with error:, in any case, marks the launch as failed after the rest of the
            // output has been handed to drain.
            String readLine = in.readLine();
            System.out.println(readLine);
            drain(in);
            if (readLine != null && readLine.toLowerCase().startsWith("error:"))
                throw new PatchException(readLine);

        } catch (Throwable ex) {
            // The PatchException thrown above is caught here too, so callers always get one whose
            // message begins with Cause:.
            ex.printStackTrace(System.out);
            throw new PatchException("Cause: " + ex.toString(),ex);
        }
    }

    public void launchUpdater() {
        try {
            System.out.println("New launcher downloaded. Restarting...");
            String jarpath = getUpdaterJar().toString();
            String jreExec = getJavaExec().toString();
    
            Process process = new ProcessBuilder(jreExec,"-jar",jarpath)
                    .directory(getWorkDirectory().toFile())
                    .redirectErrorStream(true)
                    .start();
            
            drain(new BufferedReader(new InputStreamReader(process.getInputStream())));
            
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {}
        }
        
        catch (Throwable ex) {
            ex.printStackTrace(System.out);
            throw new PatchException("Cause: " + ex.toString(),ex);
        }
    }
    
    /**
     * Passes the rest of a child's output on to this launcher's output, then closes it, so the
     * child never blocks on a full pipe.
     */
    private static void drain(BufferedReader in) {
        // Daemon, so forwarding never keeps this JVM alive; the try-with-resources closes the
        // reader at end of stream, and a read error just stops forwarding.
        Thread drain = new Thread(() -> {
            try (BufferedReader reader = in) {
                for (String line; (line = reader.readLine()) != null; )
                    System.out.println(line);
            } catch (IOException ex) {}
        }, "Output drain");
        drain.setDaemon(true);
        drain.start();
    }

    public Path getGameJar() {
        return Paths.get(settings.getInstDir(),"app","appcore.jar").toAbsolutePath();
    }

    public Path getLibFolder() {
        return Paths.get(settings.getInstDir(),"app","addons").toAbsolutePath();
    }
    
    public Path getWorkDirectory() {
        return Paths.get(settings.getInstDir()).toAbsolutePath();
    }
    
    public Path getUpdaterJar() {
        return Paths.get(settings.getInstDir(),"UpdateKit.jar").toAbsolutePath();
    }

    public Path getJavaExec() {
        Path path;
        // SYSTEM_JRE leaves a bare java for the operating system to find on its search path;
        // BUNDLED_JRE and CUSTOM_JRE append bin/java to a folder; INHERIT_JRE and any unknown code
        // use the JVM running this launcher.
        switch (settings.getJreTarget()) {
            case PatcherSettings.SYSTEM_JRE:
                path = Paths.get("java");
                break;
                
            case PatcherSettings.BUNDLED_JRE:
                path = Paths.get(settings.getInstDir())
                        .resolve(Paths.get("runtime", Utils.getCompatiblePlatform(), "bin", "java"));
                break;
    
            case PatcherSettings.CUSTOM_JRE:
                path = Paths.get(settings.getJreDir())
                        .resolve(Paths.get("bin","java"));
                break;
                
            case PatcherSettings.INHERIT_JRE:
            default:
                path = Paths.get(
                        System.getProperty("java.home"))
                        .resolve(Paths.get("bin","java"))
                        .toAbsolutePath();
                break;
        }
        
        return path;
    }
}
