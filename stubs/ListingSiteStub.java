/*
 * Stand-in for the TV torrent listing site, which can't be reached from here. It is an HTTP proxy
 * on 127.0.0.1: a proxied "GET http://HOST/PATH" is answered with the file SITE/HOST/PATH ("/"
 * gives index.html), or 404. It serves no https, so the program's https fallback gets no answer.
 *
 * Start: java stubs/ListingSiteStub.java <site folder> <port>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ListingSiteStub {

    public static void main(String[] args) throws IOException {
        Path site = Paths.get(args[0]);
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(site, exchange));
        server.start();
        System.out.println("listing site stand-in on 127.0.0.1:" + port + ", serving " + site.toAbsolutePath());
    }

    private static void answer(Path site, HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = "/".equals(uri.getPath()) ? "/index.html" : uri.getPath();
        Path file = site.resolve(uri.getHost() + path);
        if (!"GET".equals(exchange.getRequestMethod()) || !Files.isRegularFile(file)) {
            System.out.println(exchange.getRequestMethod() + " " + uri + " -> 404");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".html") ? "text/html" : "application/x-bittorrent");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println("GET " + uri + " -> " + file);
    }
}
