/*
 * Serves files from root over HTTP and writes index.json in the form Patcher reads, so tests can
 * change what the server holds between runs. The constructor points the static Patcher.SERVER at
 * the new server, so every Patcher in the JVM uses the most recently built TestServer.
 */
package ds.nfm.addons.launcher;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

/**
 * Update server for the tests: serves the files of a folder on a free port of 127.0.0.1, with
 * Patcher.SERVER pointed at it, and records the paths asked for.
 */
public class TestServer implements AutoCloseable {
    public final Path root;
    /**
     * Synchronized because the handler adds to it from a server thread while tests read and clear
     * it.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final HttpServer server;

    public TestServer(Path root) throws IOException {
        this.root = root;
        // Port 0 lets the system pick a free port, and the real one is read back for
        // Patcher.SERVER; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash so /app/appcore.jar maps to app/appcore.jar, the same
            // relative form that put and index use.
            String path = exchange.getRequestURI().getPath().substring(1);
            // Every request is recorded before the lookup, ones that end in 404 included.
            requests.add(path);
            Path file = root.resolve(path);
            if (Files.isRegularFile(file)) {
                byte[] data = Files.readAllBytes(file);
                // Sending the exact length lets Patcher see it as the content length in its
                // progress events.
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
            } else {
                // -1 means no body; Patcher's read of a 404 fails, which the missing-file test
                // expects.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        Patcher.SERVER = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Path put(String path, String text) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes index.json naming the launcher version (left out when null), the bundles, and the
     * files already put with their size and CRC32.
     */
    public void index(String launcher, List<String> bundles, String... files) throws IOException {
        List<String> entries = new ArrayList<>();
        for (String file : files) {
            byte[] data = Files.readAllBytes(root.resolve(file));
            CRC32 crc = new CRC32();
            crc.update(data, 0, data.length);
            entries.add("{\"path\":\"" + file + "\",\"size\":" + data.length + ",\"crc\":" + crc.getValue() + "}");
        }
        // An empty list gives [] rather than [""], and a list of a and b gives "a","b".
        String bundleList = bundles.isEmpty() ? "" : "\"" + String.join("\",\"", bundles) + "\"";
        put("index.json", "{" + (launcher == null ? "" : "\"launcher\":\"" + launcher + "\",")
                + "\"bundles\":[" + bundleList + "],\"files\":[" + String.join(",", entries) + "]}");
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 checks 50 ms apart, about 10 seconds in all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        // Checking once more after the loop lets a condition met during the last sleep pass.
        if (!condition.getAsBoolean())
            throw new AssertionError("condition not met within 10 s");
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges; later connections are refused, which
        // the unreachable-server test relies on.
        server.stop(0);
    }
}
