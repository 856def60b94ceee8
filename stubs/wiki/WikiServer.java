/*
 * Stand-in for the wiki that the app asks for monster pictures (a MediaWiki api.php), since no
 * wiki can be reached here. It answers the page-image query the app sends,
 *   /api.php?action=query&format=json&prop=pageimages&piprop=original&titles=NAME
 * by looking NAME up among the image files of a folder, and serves those files under /images/.
 *
 * Run: java stubs/wiki/WikiServer.java [port] [folder]   (defaults: 8089 stubs/wiki/images)
 * then point the app's wiki address setting at http://127.0.0.1:PORT/api.php
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WikiServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File folder = new File(args.length > 1 ? args[1] : "stubs/wiki/images");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api.php", exchange -> {
            String title = param(exchange.getRequestURI().getRawQuery(), "titles");
            File image = find(folder, title);
            String page = image == null
                    ? "\"-1\":{\"title\":" + quote(title) + ",\"missing\":\"\"}"
                    : "\"1\":{\"pageid\":1,\"title\":" + quote(title) + ",\"original\":{\"source\":"
                    + quote("http://127.0.0.1:" + port + "/images/" + image.getName()) + "}}";
            send(exchange, 200, "application/json", ("{\"query\":{\"pages\":{" + page + "}}}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/images/", exchange -> {
            File image = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (image.isFile()) {
                send(exchange, 200, Files.probeContentType(image.toPath()), Files.readAllBytes(image.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Wiki stand-in on http://127.0.0.1:" + port + "/api.php serving " + folder);
    }

    /** The image whose name, without extension, is the title; spaces and underscores alike. */
    static File find(File folder, String title) {
        File[] files = folder.listFiles();
        if (title == null || files == null) return null;
        String wanted = title.trim().replace('_', ' ');
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (dot > 0 && name.substring(0, dot).replace('_', ' ').equalsIgnoreCase(wanted)) return file;
        }
        return null;
    }

    static String param(String query, String key) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static String quote(String text) {
        return "\"" + (text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
