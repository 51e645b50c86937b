/*
 * Checks that Extractor.fetch, when its request through a proxy fails, logs "extracting from
 * fallback url" and returns an empty list. Two failures are covered: nothing listening on the
 * proxy port, and a proxy answering 503 with plain text. Both share one helper that captures
 * Extractor's log messages and sets the proxy to 127.0.0.1.
 */
package pl.mirodor.eztv;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertTrue;

public class ExtractorTest {

    @Test
    public void fetchTriesFallbackAndReturnsEmptyWhenProxyIsClosed() throws Exception {
        int closedPort;
        // Binding port 0 yields a free port; closing the socket right away leaves that port with
        // no listener, so the proxy connection fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertFetchFallsBackToEmpty(closedPort);
    }

    @Test
    public void fetchTriesFallbackWhenPrimaryAnswersPlainText() throws Exception {
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] body = "error".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // Both a failing status and a non-HTML content type are sent.
            exchange.sendResponseHeaders(503, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        proxy.start();
        try {
            assertFetchFallsBackToEmpty(proxy.getAddress().getPort());
        } finally {
            proxy.stop(0);
        }
    }

    private static void assertFetchFallsBackToEmpty(int proxyPort) {
        final List<String> logged = new ArrayList<>();
        // Records each log message so the fallback message can be checked.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The test expects Extractor to log under its class name, so this handler sees its
        // records.
        Logger logger = Logger.getLogger(Extractor.class.getName());
        logger.addHandler(handler);
        Extractor extractor = new Extractor();
        extractor.setProxy("127.0.0.1", proxyPort);
        try {
            assertTrue(extractor.fetch().isEmpty());
        } finally {
            // Removed in finally because the named logger is shared across tests and would
            // otherwise keep collecting handlers.
            logger.removeHandler(handler);
        }
        assertTrue(logged.contains("extracting from fallback url"));
    }
}
