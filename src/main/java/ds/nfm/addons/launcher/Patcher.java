/*
 * Keeps the install settings in deployment.json in the working folder, and brings an install
 * folder up to date from the update server. A setup method or load must fill the settings before
 * start, because run reads the install folder and the runtime choice from them. run fetches
 * index.json and stops early for a launcher update or an unreachable server. Otherwise it lists
 * the missing bundle folders and the files whose size or CRC32 differ, then downloads both lists,
 * plus the bundled runtime when that is chosen. Each step and each download chunk is reported as a
 * PatchEvent, and a run ends with one of PATCH_READY, PATCH_ERROR, PATCH_OFFLINE, PATCH_NOT_READY
 * or UPDATE_RESTART.
 */
package ds.nfm.addons.launcher;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import ds.utils.JsonUtils;
import ds.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.zip.CRC32;

/**
 * Keeps the settings file beside the launcher and patches the install folder from the update
 * server on its own thread. Progress is reported through PatchEvents.
 */
public class Patcher extends EventSource implements Runnable {
    /**
     * Default folder of a managed install.
     */
    public static final Path HOME_DIR = Paths.get(System.getProperty("user.home"), "NfmM-DSaddons");
    
    /**
     * Base URL of the update server. Every download is this plus a path relative to it.
     */
    public static String SERVER = System.getProperty("launcher.server", "https://assets.example/launcher/");
    
    /**
     * run dereferences this without a check, so a setup or load must have set it before start.
     */
    PatcherSettings settings;
    
    /**
     * Tests poll this field to wait until a run has ended.
     */
    Thread patchThread;
    
    public Patcher() {
        
    }
    
    /**
     * Null until a setup or load.
     */
    public PatcherSettings getSettings() {
        return settings;
    }
    
    /**
     * Resolved on every call rather than cached, so each call sees the current result of
     * Utils.getWorkingDir.
     */
    private Path getSettingsFile() {
        return Utils.getWorkingDir().resolve("deployment.json");
    }
    
    /**
     * Only the presence of the file counts; its content is not read or checked here.
     */
    public boolean isInstalled() {
        return Files.exists(getSettingsFile());
    }
    
    /**
     * The game is installed in the launcher folder.
     */
    public void setupPortable(PatcherSettings settings) {
        settings.setInstMode(PatcherSettings.PORTABLE);
        // Stored as an absolute path string, which run turns back into a Path with Paths.get.
        settings.setInstDir(Utils.getWorkingDir().toAbsolutePath().toString());
        this.settings = settings;
        save();
    }
    
    /**
     * The game is installed in dir, which is created if missing.
     */
    public void setupManaged(Path dir, PatcherSettings settings) {
        try {
            // createDirectories also makes missing parents and does nothing for a folder that
            // already exists, so a new nested path or an existing install both work.
            Files.createDirectories(dir);
        } catch (IOException ex) {
            throw new PatchException("Unable to create the installation folder " + dir, ex);
        }
        // Mode and folder are set only after the folder exists, so a failed creation leaves the
        // caller's settings and this Patcher unchanged.
        settings.setInstMode(PatcherSettings.MANAGED);
        settings.setInstDir(dir.toAbsolutePath().toString());
        this.settings = settings;
        save();
    }
    
    /**
     * Java reads java.net.useSystemProxies once, so a change takes effect on the next start.
     */
    public void load() {
        try {
            // Replaces the settings object entirely, so any unsaved change to the earlier one is
            // dropped.
            settings = JsonUtils.load(getSettingsFile(), PatcherSettings.class);
        } catch (IOException ex) {
            throw new PatchException("Unable to read " + getSettingsFile(), ex);
        }
        System.setProperty("java.net.useSystemProxies", String.valueOf(settings.isUseProxies()));
    }
    
    public void save() {
        try {
            // A write failure becomes an unchecked PatchException naming the file; the setup
            // methods call this, so a setup is on disk as soon as it returns.
            JsonUtils.save(settings, PatcherSettings.class, getSettingsFile());
        } catch (IOException ex) {
            throw new PatchException("Unable to write " + getSettingsFile(), ex);
        }
    }
    
    /**
     * Only one run at a time. run clears the thread field when it ends, so start works again
     * afterwards.
     */
    public void start() {
        // A call made while a run is in progress returns without doing anything, and the caller is
        // not told.
        if (patchThread == null) {
            patchThread = new Thread(this, "Patcher");
            patchThread.start();
        }
    }
    
    @Override
    public void run() {
        try {
            // Every local path below is resolved against this folder, including the launcher
            // updater and the runtime.
            Path dir = Paths.get(settings.getInstDir());
            System.out.println("Fetching patch info from " + SERVER);
            notify(new PatchEvent(PatchEvent.GET_INDEX));
            
            byte[] data;
            try {
                // Any failure reading the index, an HTTP error status included, arrives here as a
                // PatchException from download.
                data = download("index.json");
            } catch (PatchException ex) {
                // Server unreachable: the game can still be played if it was installed before.
                System.out.println(ex.getMessage());
                // Playability is judged from app/appcore.jar alone; other files may still be
                // missing or stale.
                boolean installed = Files.isRegularFile(dir.resolve(Paths.get("app", "appcore.jar")));
                notify(new PatchEvent(installed ? PatchEvent.PATCH_OFFLINE : PatchEvent.PATCH_NOT_READY));
                return;
            }
            // A body that is not a JSON object fails here with an unchecked exception, and the
            // outer catch turns it into PATCH_ERROR.
            JsonObject index = Json.parse(new String(data, StandardCharsets.UTF_8)).asObject();
            
            JsonValue version = index.get("launcher");
            // A missing launcher key skips the check. The comparison is plain equality, so any
            // string other than Launcher.VERSION, older or newer, starts the update.
            if (version != null && !Launcher.VERSION.equals(version.asString())) {
                System.out.println("Downloading launcher " + version.asString());
                notify(new PatchEvent(PatchEvent.DOWNLOAD_LAUNCHER));
                // The updater jar is written into the install folder, and the run returns before
                // any game file is checked or downloaded.
                Files.write(dir.resolve("UpdateKit.jar"), download("UpdateKit.jar"));
                notify(new PatchEvent(PatchEvent.UPDATE_RESTART));
                return;
            }
            
            System.out.println("Writing download list...");
            notify(new PatchEvent(PatchEvent.CHECK_FILES));
            LinkedList<String> bundles = new LinkedList<>();
            // A bundle counts as installed when a folder of its name exists; its contents are not
            // compared.
            for (JsonValue bundle : getArray(index, "bundles")) {
                if (!Files.isDirectory(dir.resolve(bundle.asString())))
                    bundles.add(bundle.asString());
            }
            // Both lists are built before any download, so each DOWNLOAD_FILE event can carry the
            // total count.
            LinkedList<String> files = new LinkedList<>();
            for (JsonValue value : getArray(index, "files")) {
                JsonObject file = value.asObject();
                String path = file.getString("path", null);
                Path local = dir.resolve(path);
                // The cheapest checks run first: a missing file or a wrong size short-circuits
                // before the file is read for its CRC32. A missing size or crc key reads as -1,
                // which never equals a real size or a CRC32 value (0 to 2^32-1), so such an entry
                // is always downloaded.
                if (!Files.isRegularFile(local) || Files.size(local) != file.getLong("size", -1)
                        || crc(Files.readAllBytes(local)) != file.getLong("crc", -1))
                    files.add(path);
            }
            
            notify(new PatchEvent(PatchEvent.INSTALL_BUNDLES));
            // The counter is 1-based: with two bundles the events carry (name, 1, 2), then (name,
            // 2, 2).
            int i = 1;
            for (String bundle : bundles) {
                System.out.println("-> " + bundle);
                notify(new PatchEvent(PatchEvent.DOWNLOAD_FILE, bundle, i++, bundles.size()));
                // The server zip is the bundle name plus .zip, unpacked into the folder of the
                // same name; data/music is fetched as data/music.zip and unpacked into
                // dir/data/music.
                ZipUtils.unpackZip(download(bundle + ".zip"), dir.resolve(bundle));
            }
            
            notify(new PatchEvent(PatchEvent.PATCH_FILES));
            i = 1;
            for (String file : files) {
                System.out.println("-> " + file);
                notify(new PatchEvent(PatchEvent.DOWNLOAD_FILE, file, i++, files.size()));
                Path local = dir.resolve(file);
                // The whole file is held in memory before writing, so a failed download leaves the
                // old local file as it was.
                data = download(file);
                // Index paths may name folders that do not exist yet, such as app on a fresh
                // install.
                Files.createDirectories(local.getParent());
                Files.write(local, data);
            }
            
            // The other runtime targets need nothing from the server.
            if (settings.getJreTarget() == PatcherSettings.BUNDLED_JRE) {
                notify(new PatchEvent(PatchEvent.CHECK_JRE));
                // The launcher looks for the bundled java under this same runtime/<platform>
                // folder.
                String runtime = "runtime/" + Utils.getCompatiblePlatform();
                Path jre = dir.resolve(runtime);
                // As with bundles, an existing runtime folder is taken as complete.
                if (!Files.isDirectory(jre)) {
                    System.out.println("-> " + runtime + ".zip");
                    notify(new PatchEvent(PatchEvent.DOWNLOAD_JRE, runtime + ".zip"));
                    ZipUtils.unpackZip(download(runtime + ".zip"), jre);
                    // Zip entries keep no file modes, and Launcher runs this file directly.
                    Utils.jreToJavaExec(jre).toFile().setExecutable(true);
                }
            }
            
            notify(new PatchEvent(PatchEvent.PATCH_READY));
            System.out.println("Patch completed");
            
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            notify(new PatchEvent(PatchEvent.PATCH_ERROR, ex));
        } finally {
            // Runs on every exit, the early returns for offline and for a launcher update
            // included, so a later start can begin a new run.
            patchThread = null;
        }
    }
    
    /**
     * A missing key gives an empty array, so there is nothing to do for it.
     */
    private static JsonArray getArray(JsonObject index, String key) {
        JsonValue value = index.get(key);
        // asArray throws for a value that is not an array, and run turns that into PATCH_ERROR.
        return value == null ? new JsonArray() : value.asArray();
    }
    
    /**
     * Computes the same CRC32 that TestServer.index writes, as an unsigned 32-bit value in a long,
     * so it compares directly with the index's crc number.
     */
    private static long crc(byte[] data) {
        CRC32 check = new CRC32();
        check.update(data, 0, data.length);
        return check.getValue();
    }
    
    /**
     * Reads SERVER + path, sending DOWNLOAD_PROGRESS as it goes. A failure names the path.
     */
    private byte[] download(String path) {
        try {
            // openConnection does not yet contact the server; the request goes out when the length
            // or the stream is first asked for.
            URLConnection conn = new URL(SERVER + path).openConnection();
            // The value is -1 when the server sends no length, and it is passed on as the event
            // total unchanged.
            int total = conn.getContentLength();
            try (InputStream in = conn.getInputStream()) {
                // Sized to the announced length, with 8192 as the floor, so a -1 or a tiny length
                // still gives a usable buffer.
                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(total, 8192));
                byte[] buf = new byte[8192];
                int length, done = 0;
                while ((length = in.read(buf)) >= 0) {
                    out.write(buf, 0, length);
                    done += length;
                    // One event per read, carrying the running byte count: a 20000-byte file read
                    // in full 8192-byte chunks gives 8192, 16384 and 20000 against a total of
                    // 20000.
                    notify(new PatchEvent(PatchEvent.DOWNLOAD_PROGRESS, done, total));
                }
                return out.toByteArray();
            }
        } catch (IOException ex) {
            // The IOException text is appended, so the message shows both the path and the cause,
            // such as a 404 or a refused connection.
            throw new PatchException("Unable to download " + path + " (" + ex + ")", ex);
        }
    }
}
