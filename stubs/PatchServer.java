/*
 * Stand-in for the launcher's update server (not part of the launcher). Serves the files under
 * ROOT over HTTP on 127.0.0.1 and computes index.json from them at each request.
 *
 * Run: java stubs/PatchServer.java ROOT PORT [LAUNCHER_VERSION]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

public class PatchServer {
    static Path root;
    static String launcherVersion;

    public static void main(String[] args) throws IOException {
        root = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = Integer.parseInt(args[1]);
        launcherVersion = args.length > 2 ? args[2] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PatchServer::handle);
        server.start();
        System.out.println("Serving " + root + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        System.out.println(exchange.getRequestMethod() + " /" + path);
        byte[] body;
        if (path.equals("index.json")) {
            body = index().getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = root.resolve(path).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String index() throws IOException {
        List<String> bundles = new ArrayList<>();
        List<String> files = new ArrayList<>();
        for (String top : new String[] {"app", "data"}) {
            if (!Files.isDirectory(root.resolve(top)))
                continue;
            List<Path> found;
            try (Stream<Path> walk = Files.walk(root.resolve(top))) {
                found = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path file : found) {
                String name = root.relativize(file).toString().replace('\\', '/');
                if (name.endsWith(".zip")) {
                    bundles.add(quote(name.substring(0, name.length() - 4)));
                } else {
                    byte[] data = Files.readAllBytes(file);
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    files.add("{\"path\": " + quote(name) + ", \"size\": " + data.length + ", \"crc\": " + crc.getValue() + "}");
                }
            }
        }
        return "{" + (launcherVersion != null ? "\"launcher\": " + quote(launcherVersion) + ", " : "")
                + "\"bundles\": [" + String.join(", ", bundles) + "], "
                + "\"files\": [" + String.join(", ", files) + "]}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
