// Stand-in for the app's card server, which can't be had here. It serves a folder laid out as
// categories/<cid>/<image>: /api.php?all lists the image files it finds there as
// {"response":[{"image":"<file>","cid":"<category>"}, ...]}, and /categories/<cid>/<image> serves each file.
// Start: java stubs/cardserver/CardServer.java <folder> <port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CardServer {

    public static HttpServer start(Path folder, int port) throws IOException {
        Path categories = folder.resolve("categories").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api.php", exchange -> send(exchange, 200, "application/json", list(categories)));
        server.createContext("/categories/", exchange -> {
            Path file = categories.resolve(exchange.getRequestURI().getPath().substring("/categories/".length())).normalize();
            if (file.startsWith(categories) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.probeContentType(file), Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    // Every image file under categories/<cid>/, as the app's list
    private static byte[] list(Path categories) throws IOException {
        List<String> items;
        try (Stream<Path> files = Files.exists(categories) ? Files.walk(categories, 2) : Stream.empty()) {
            items = files.filter(Files::isRegularFile)
                    .filter(file -> categories.relativize(file).getNameCount() == 2)
                    .sorted()
                    .map(file -> "{\"image\":\"" + json(file.getFileName()) + "\",\"cid\":\"" + json(file.getParent().getFileName()) + "\"}")
                    .collect(Collectors.toList());
        }
        return ("{\"response\":[" + String.join(",", items) + "]}").getBytes(StandardCharsets.UTF_8);
    }

    private static String json(Path name) {
        return name.toString().replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Card server stand-in serving " + args[0] + " on 127.0.0.1:" + args[1]);
    }
}
