/*
 * Copies the files and folders listed in the map table from one install folder into another, each
 * to its new relative place. Call from and to, then start; run works on its own thread in two
 * passes, first collecting source and target pairs into files, then copying them. It reports
 * progress through PatchEvents: CHECK_FILES, PATCH_FILES, one DOWNLOAD_FILE per copy, then
 * PATCH_READY, or PATCH_ERROR on any exception. When both folders are the same, it stages the
 * copies in ds-addons.new and rebuilds the folder from them.
 */
package ds.nfm.addons.launcher;

import ds.utils.ZipUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Migrator extends EventSource implements Runnable {
    Path source;
    Path destination;
    
    Thread mgrThread;
    /**
     * Each row is kind, source path, target path, both relative to their folders; any kind but
     * folder is handled as a single file, and folder rows copy recursively, so mycars/a/b becomes
     * data/mycars/a/b.
     */
    String[][] map = new String[][] {
            {"file", "data/controls.cfg", "data/config/controls.cfg"},
            {"file", "data/full_screen.data", "data/config/full_screen.data"},
            {"file", "data/prefs.data", "data/config/prefs.data"},
            {"file", "data/user.data", "data/config/user.data"},
            {"folder", "data/presets", "data/presets"},
            {"folder", "mycars", "data/mycars"},
            {"folder", "mystages", "data/mystages"},
            {"folder", "replays", "data/replays"},
            {"folder", "screenshots", "data/screenshots"}
    };
    
    LinkedList<Path[]> files;
    
    public Migrator() {
        
    }
    
    public Path getSource() {
        return source;
    }
    
    public Migrator from(Path source) {
        this.source = source.toAbsolutePath();
        return this;
    }
    
    public Path getDestination() {
        return destination;
    }
    
    public Migrator to(Path destination) {
        this.destination = destination.toAbsolutePath();
        return this;
    }
    
    /**
     * mgrThread is cleared in run's finally block, so a second call starts nothing while a
     * migration runs but can start a new one afterwards.
     */
    public void start() {
        if (mgrThread == null) {
            mgrThread = new Thread(this,"Migrator");
            mgrThread.start();
        }
    }
    
    @Override
    public void run() {
        try {
            System.out.println("Starting migration...");
            files = new LinkedList<>();
    
            System.out.println("- Source: " + source.toString());
            System.out.println("- Destination: " + destination.toString());
    
            System.out.println("Searching for files...");
            notify(new PatchEvent(PatchEvent.CHECK_FILES));
            
            boolean upgrade = false;
            // Unless the two paths are equal, isSameFile reads both, so a missing source or
            // destination ends the run with PATCH_ERROR.
            if (Files.isSameFile(source,destination)) {
                upgrade = true;
                // Upgrade mode: the old folder is zipped as a backup first, and copies go into
                // ds-addons.new, which must not exist yet or createDirectory throws.
                ZipUtils.packZip(source,source.resolve("ds-addons.old.zip"));
                destination = source.resolve("ds-addons.new");
                Files.createDirectory(destination);
            }
            
            for (String[] entry : map) {
                switch (entry[0]) {
                    case "folder":
                        Path src = source.resolve(entry[1]);
                        if (Files.isDirectory(src))
                            addFilesFrom(src, entry);
                        break;
                        
                    default:
                    case "file":
                        src = source.resolve(entry[1]);
                        if (Files.isRegularFile(src)) {
                            Path dst = destination.resolve(entry[2]);
                            addFile(src, dst);
                        }
                        break;
                }
            }
            
            System.out.println("Copying files...");
            notify(new PatchEvent(PatchEvent.PATCH_FILES));
            int i = 1;
            
            for (Path[] entry : files) {
                System.out.println("-> " + source.relativize(entry[0]).toString());
                // done counts from 1, so three files report 1/3, 2/3 and 3/3.
                notify(new PatchEvent(PatchEvent.DOWNLOAD_FILE, source.relativize(entry[0]).toString(), i++,files.size()));
                
                Files.createDirectories(entry[1].getParent());
                // NOFOLLOW_LINKS copies a symbolic link as a link; timestamps are set after the
                // copy because writing the content would overwrite them.
                Files.copy(entry[0], entry[1], StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
    
                // Copy timestamps
                BasicFileAttributes attrib = Files.getFileAttributeView(entry[0], BasicFileAttributeView.class).readAttributes();
                Files.getFileAttributeView(entry[1], BasicFileAttributeView.class).setTimes(attrib.lastModifiedTime(), attrib.lastAccessTime(), attrib.creationTime());
            }

            if (upgrade) {
                // Rebuilds the folder: the staged tree is zipped, the folder is cleared except the
                // listed names, the zip is unpacked into it and deleted, and destination points
                // back at the source folder.
                ZipUtils.packZip(destination,source.resolve("ds-addons.new.zip"));
                Utils.deleteExcept(source,"ds-addons.old.zip","ds-addons.new.zip","deployment.json","NfmM-DSaddons.jar");
                ZipUtils.unpackZip(source.resolve("ds-addons.new.zip"),source);
                Files.delete(source.resolve("ds-addons.new.zip"));
                destination = destination.getParent();
            }
            
            notify(new PatchEvent(PatchEvent.PATCH_READY));
            System.out.println("Migration completed");
            
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            notify(new PatchEvent(PatchEvent.PATCH_ERROR, ex));
        } finally {
            mgrThread = null;
        }
    }
    
    private void addFilesFrom(Path folder, String[] entry) throws IOException {
        try (Stream<Path> stream = Files.list(folder)) {
            List<Path> list = stream.collect(Collectors.toList());
            
            for (Path item : list) {
                if (Files.isRegularFile(item)) {
                    // Relative to the mapping's root, not the current folder, so nested folders
                    // keep their depth through the recursion.
                    Path rel = source.resolve(entry[1]).relativize(item);
                    Path dst = destination.resolve(entry[2]).resolve(rel);
                    
                    addFile(item,dst);
                    
                    continue;
                }
                
                if (Files.isDirectory(item))
                    addFilesFrom(item, entry);
            }
        }
    }
    
    private void addFile(Path src, Path dst) {
        System.out.println("- \"" + src.toString() + "\" -> \"" + dst.toString() + "\"");
        files.add(new Path[] {src,dst});
    }
}
