/*
 * Serves files under root over HTTP on localhost port 9000 from construction until stop; a path
 * that is not a file gets a plain-text 404.
 */
package de.velvalio.tablano.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's local web server: serves the files under the app's www copy on
 * http://localhost:9000/, where getAttachment's serve mode 0 points (/attachments/FILE).
 */
public final class LocalWebServer {
    public static final int PORT = 9000;

    private final HttpServer server;

    public LocalWebServer(File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "Not found".getBytes(StandardCharsets.UTF_8);
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type == null || !file.isFile() ? "text/plain" : type);
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
