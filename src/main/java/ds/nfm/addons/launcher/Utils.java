package ds.nfm.addons.launcher;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Static helpers for file checks, JRE lookup, platform detection, recursive deletion and stream
 * reading.
 */
public class Utils {

	/**
	 * Always run the runnable in the EDT.
	 *
	 * @param runnable the runnable to be executed.
	 */
	public static void runInAWT(Runnable runnable) {
		try {
			// Blocks the caller until the runnable has finished on the event dispatch thread.
			// Exceptions it throws (wrapped as InvocationTargetException) and interrupts are
			// swallowed.
			EventQueue.invokeAndWait(runnable);
		}catch(Exception ex){}
	}

	/**
	 * Tests whether can write into a folder. An exception means it can't.
	 *
	 * @param path the path
	 * @return true, if successful
	 */
	public static boolean canWriteInto(Path path) {
		try {
			// Both a file and a directory must be creatable and deletable. If an entry named
			// "dummy" already exists, creation fails and the result is false.
			Path test = path.resolve("dummy");
			Files.createFile(test);
			Files.delete(test);
			Files.createDirectory(test);
			Files.delete(test);
			return true;
		}catch(Exception ex) {
			return false;
		}
	}

	/**
	 * Converts a folder containing a JRE into an executable argument for ProcessBuilder.<br>
	 * Simply put, it gives the path to the java binary.
	 *
	 * @param jre   the path pointing to a JRE's folder
	 * @return      the path pointing to the java executable
	 */
	public static Path jreToJavaExec(Path jre) {
        // Windows binaries need the .exe suffix to be found by ProcessBuilder.
        String exec = System.getProperty("os.name").toLowerCase().startsWith("windows")? "java.exe" : "java";
		return jre.resolve(Paths.get("bin", exec));
	}
	/**
	 * Reads the output of a java program run with the -version flag.<br>
	 * It returns the version as a string.
	 *
	 * @param java the path pointing to a java executable
	 * @return the java version
	 * @throws IOException if something went wrong
	 */
	public static String getJavaVersion(Path java) throws IOException {
		String version = null;
		// `java -version` prints to stderr, so stderr is merged into stdout. Only the first output
		// line is read.
		Process proc = new ProcessBuilder().command(java.toAbsolutePath().toString(), "-version").redirectErrorStream(true).start();
		try(BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()))){
			String line;
			// Example: `java version "1.8.0_292"` becomes `1.8.0_292` between the quotes, and
			// cutting at the last dot gives "1.8". `"17.0.2"` gives "17.0", and `"21"` stays "21".
			if((line = in.readLine()) != null){
				String key = "version";
				int idx = line.indexOf(key);
				if(idx != -1){
					line = line.substring(idx + key.length()).trim();
					if((idx = line.indexOf("\"")) != -1){
						line = line.substring(idx + 1).split("\"")[0];
						idx = line.lastIndexOf('.');
						version = idx == -1 ? line : line.substring(0, idx);
					}
				}
			}
		}
		// Null when the first line has no "version" key or no quote.
		return version;
	}

	/**
	 * Checks whether a path contains legacy addon chapters.
	 *
	 * @param path   the target folder
	 * @return      true if that folder contains valid addons
	 */
	public static boolean hasLegacyDsAddons(Path path) {
		try {
			// All five entries must exist. Any exception while resolving counts as false.
			return Files.isRegularFile(path.resolve(Paths.get("data", "appcore.jar"))) &&
					Files.isRegularFile(path.resolve(Paths.get("data", "images.zip"))) &&
					Files.isRegularFile(path.resolve(Paths.get("data", "models.zip"))) &&
					Files.isDirectory(path.resolve(Paths.get("music"))) &&
					Files.isDirectory(path.resolve(Paths.get("stages")));
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Gets the working directory as a path.
	 *
	 * @return the working directory
	 */
	public static Path getWorkingDir() {
		return Paths.get(System.getProperty("user.dir"));
	}

	/**
	 * Checks if the current JRE is compatible with version 1.8
	 *
	 * @return true, if is current jre 8
	 */
	public static boolean isCurrentJre8() {
		// java.home is the runtime running this launcher.
		Path jre = Paths.get(System.getProperty("java.home"));
		String exec = System.getProperty("os.name").toLowerCase().startsWith("windows")? "java.exe" : "java";
		Path javaExec = jre.resolve(Paths.get("bin", exec));
		try {
			String version = getJavaVersion(javaExec);
			// Only an exact "1.8" counts as Java 8.
			return "1.8".equals(version);
		}catch(Exception ex) {
			// Assume it's 1.8
			return true;
		}
	}

	/**
	 * Determines which platform is the current system.
	 *
	 * @return the compatible platform
	 */
	public static String getCompatiblePlatform() {
		// Result is OS prefix plus bitness, e.g. "win64", "linux32" or "other64".
		String os, arch = null;

		// Workout OS

		String n = System.getProperty("os.name").toLowerCase();

		if (n.startsWith("windows"))
			os = "win";
		else if (n.startsWith("mac"))
			os = "mac";
		else if (n.contains("linux"))
			os = "linux";
		else
			os = "other";

		// Workout arch

		n = System.getProperty("sun.arch.data.model", "");
		// sun.arch.data.model gives the JVM's bitness. os.arch is only consulted when it is
		// missing or not 32/64.
		switch (n) {
			case "32":
			case "64":
				arch = n;
		}
		if (arch == null) {
			n = System.getProperty("os.arch", "");
			switch (n) {
				case "x86":
				case "i386":
				case "i486":
				case "i586":
				case "i686":
					arch = "32";
					break;
				case "x86_64":
				case "amd64":
					arch = "64";
					break;
				default:
					// I don't know, just guess
					arch = n.contains("64")? "64" : "32";
			}

		}

		return os + arch;
	}

	/**
	 * Deletes all files and folders in the path.
	 *
	 * @param path   the path to delete
	 * @throws IOException if something goes wrong
	 */
	public static void deleteFully(Path path) throws IOException {
		// NOFOLLOW_LINKS means a symlink to a directory is deleted as a link and its target is
		// left untouched.
		if(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
			try (Stream<Path> stream = Files.list(path)) {
				// The listing is collected first, so entries are removed after enumeration rather
				// than during it.
				for(Path entry : stream.collect(Collectors.toList())) {
					deleteFully(entry);
				}
			}
		}
		Files.deleteIfExists(path);
	}

	/**
	 * Deletes everything inside the folder except the files given (using its name).
	 *
	 * @param path   the target folder
	 * @param exclude the files to not delete
	 * @throws IOException if something goes wrong
	 */
	public static int deleteExcept(Path path, String ... exclude) throws IOException {
		// Names are resolved against path so they compare equal to the entries Files.list
		// produces.
		Path[] abs = new Path[exclude.length];
		for(int i = abs.length - 1; i >= 0; i--) {
			abs[i] = path.resolve(exclude[i]);
		}
		return deleteExcept(path, abs);
	}

	/**
	 * Deletes everything inside the folder except the files given (as absolute paths).
	 *
	 * @param path   the target folder
	 * @param exclude the files to not delete
	 * @return the number of children kept
	 * @throws IOException if something goes wrong
	 */
	public static int deleteExcept(Path path, Path ... exclude) throws IOException {
		// Path.equals compares paths, not files, so exclusions must be built from the same base as
		// path. Returns the number of kept entries at any depth.
		int excluded = 0;
		if(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
			try (Stream<Path> stream = Files.list(path)) {
				for(Path entry : stream.collect(Collectors.toList())) {
					boolean keep = false;
					for(Path excl : exclude) {
						if(excl.equals(entry)) {
							keep = true;
							break;
						}
					}
					if(keep) {
						excluded++;
					}else {
						excluded += deleteExcept(entry, exclude);
					}
				}
			}
			// A directory is removed only when nothing beneath it was kept. This includes path
			// itself.
			if(excluded == 0) {
				Files.delete(path);
			}

		}else {
			// Files and symlinks are deleted directly; a missing entry is not an error.
			Files.deleteIfExists(path);
		}
		return excluded;
	}

	/**
	 * Checks whether the array contains the element.
	 *
	 * @param <E> the element type
	 * @param array the array to search in
	 * @param element the element to find
	 * @return true, if successful
	 */
	public static <E> boolean arrayContains(E[] array, E element) {
		for(E entry : array) {
			// Array entries must be non-null.
			if(entry.equals(element))
				return true;
		}
		return false;
	}

	private static final int BUFFER_SIZE = 8192;
	/**
	 * Some JVMs reserve header words in arrays, so sizes near Integer.MAX_VALUE can fail.
	 */
	private static final int MAX_BUFFER_SIZE = Integer.MAX_VALUE - 8;

	/**
	 * Reads all bytes from the stream.
	 *
	 * @param source the source
	 * @param initialSize the initial size
	 * @return the byte[]
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static byte[] readBytes(InputStream source, int initialSize) throws IOException {
		// initialSize must be non-negative. With 0, the first read-ahead grows the buffer to
		// BUFFER_SIZE.
		int capacity = initialSize;
		byte[] buf = new byte[capacity];
		int nread = 0;
		int n;
		for (;;) {
			// read to EOF which may read more or less than initialSize (eg: file
			// is truncated while we are reading)
			while ((n = source.read(buf, nread, capacity - nread)) > 0)
				nread += n;

			// if the last call to read returned -1 or the buffer was filled,
			// read ahead one byte to check for EOF
			if (n < 0 || (n = source.read()) < 0)
				break;

			// need to allocate a larger buffer
			if (capacity <= MAX_BUFFER_SIZE - capacity) {
				// The check above keeps doubling from overflowing. Example: 100 grows to 8192, and
				// 8192 grows to 16384.
				capacity = Math.max(capacity << 1, BUFFER_SIZE);
			} else {
				if (capacity == MAX_BUFFER_SIZE)
					throw new OutOfMemoryError("Required array size too large");
				capacity = MAX_BUFFER_SIZE;
			}
			buf = Arrays.copyOf(buf, capacity);

			// store the byte that was read ahead
			buf[nread++] = (byte) n;
		}
		// An exactly filled buffer is returned without copying.
		return (capacity == nread) ? buf : Arrays.copyOf(buf, nread);
	}
}
