/*
 * Stand-in for the app's content/API server, which can't be reached from here.
 * Serves the files under a content folder (app setup, structure XML, handler feeds, images, media),
 * answers If-None-Match with 304 through ETags, and prints every upload (POST/PUT: metrics, device
 * status) and the headers of each request. A file "<path>.headers" beside a served path gives the
 * response's status on its first line and extra headers on the next ones (redirects, short links).
 * In served JSON and XML, and in sidecar headers, {{base}} stands for this server's own address as the request reached it.
 *
 * Run: java stubs/server/ContentServer.java [port] [content-folder]   (defaults: 8765, stubs/server/content)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class ContentServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/server/content").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, root);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("ContentServer on http://127.0.0.1:" + port + " serving " + root);
    }

    static void handle(HttpExchange exchange, Path root) throws Exception {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        StringBuilder log = new StringBuilder(method + " " + uri);
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            log.append("\n  ").append(header.getKey()).append(": ").append(String.join(", ", header.getValue()));
        }
        if (method.equals("POST") || method.equals("PUT")) {
            try (InputStream in = exchange.getRequestBody()) {
                log.append("\n  body: ").append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            System.out.println(log);
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        System.out.println(log);
        Path file = root.resolve(uri.getPath().substring(1)).normalize();
        if (Files.isDirectory(file)) {
            file = file.resolve("index.json");
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        Path headers = Paths.get(file + ".headers");
        int status = 200;
        if (file.startsWith(root) && Files.isRegularFile(headers)) {
            List<String> lines = Files.readAllLines(headers);
            status = Integer.parseInt(lines.get(0).trim());
            for (String line : lines.subList(1, lines.size())) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    exchange.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim().replace("{{base}}", base));
                }
            }
        }
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(status == 200 ? 404 : status, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String type = contentType(file.toString());
        if (type.startsWith("application/json") || type.startsWith("application/xml")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{{base}}", base).getBytes(StandardCharsets.UTF_8);
        }
        String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(body)) + "\"";
        exchange.getResponseHeaders().add("ETag", etag);
        exchange.getResponseHeaders().add("Content-Type", type);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        boolean head = method.equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".xml")) return "application/xml";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }
}
