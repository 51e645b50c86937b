/*
 * Tests App end to end, with a local HttpServer standing in as the HTTP proxy that App is told to
 * use through eztv-proxy.txt. The first test writes a watch list and proxy file, runs App twice,
 * and checks the saved torrent, the downloaded-titles file and the exact URLs requested. The
 * second test gives a non-numeric port and checks the printed help and that neither client gets a
 * proxy host. Files sit in the working directory and are deleted before each test.
 */
package pl.mirodor.eztv;

import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AppTest {

    /**
     * Only the first row's title matches the watch word; that row has a .torrent link and an .html
     * link, and the test expects just the .torrent to be fetched.
     */
    private static final String LISTING = "<html><body><table class='forum_header_border'>"
            + "<tr class='forum_header_border'><td>1</td><td>Show A 1x01</td><td>"
            + "<a href='http://eztv.it/a.torrent'>t</a><a href='http://eztv.it/a.html'>page</a></td></tr>"
            + "<tr class='forum_header_border'><td>2</td><td>Other 1x01</td><td>"
            + "<a href='http://eztv.it/other.torrent'>t</a></td></tr>"
            + "</table></body></html>";

    /**
     * Synchronized because the server's handler threads append while the test thread reads.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer proxy;

    @Before
    public void clean() {
        // Deleting leftovers first means an old eztv-downloaded.txt can't make the first run skip
        // the download.
        for (String name : new String[]{"eztv-watching.txt", "eztv-proxy.txt", "eztv-downloaded.txt", "Show_A_1x01.torrent"}) {
            new File(name).delete();
        }
    }

    @After
    public void stop() {
        // The second test never starts a server, so proxy stays null there.
        if (proxy != null) {
            proxy.stop(0);
        }
    }

    private static void write(String name, String text) throws IOException {
        Files.write(Paths.get(name), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void runDownloadsNewMatchingTorrentsOnce() throws Exception {
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            boolean listing = uri.equals("http://eztv.it/");
            byte[] body = (listing ? LISTING : "bytes of " + uri).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", listing ? "text/html" : "application/x-bittorrent");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        proxy.start();
        write("eztv-watching.txt", "show a\n");
        // Host on the first line, port on the second.
        write("eztv-proxy.txt", "127.0.0.1\n" + proxy.getAddress().getPort() + "\n");

        new App().run();
        // The title "Show A 1x01" is expected to be saved as Show_A_1x01.torrent, spaces turned to
        // underscores.
        assertEquals("bytes of http://eztv.it/a.torrent",
                new String(Files.readAllBytes(Paths.get("Show_A_1x01.torrent")), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("Show A 1x01"), Files.readAllLines(Paths.get("eztv-downloaded.txt")));
        assertEquals(Arrays.asList("http://eztv.it/", "http://eztv.it/a.torrent"), requests);

        // Only the torrent is deleted; eztv-downloaded.txt still lists the title, so the second
        // run should fetch the listing but not the torrent again.
        new File("Show_A_1x01.torrent").delete();
        new App().run();
        assertFalse(new File("Show_A_1x01.torrent").exists());
        assertEquals(Arrays.asList("http://eztv.it/", "http://eztv.it/a.torrent", "http://eztv.it/"), requests);
    }

    @Test
    public void nonNumericProxyPortPrintsHelpAndSetsNoProxy() throws Exception {
        write("eztv-proxy.txt", "127.0.0.1\nport\n");
        Extractor extractor = new Extractor();
        Downloader downloader = new Downloader();
        // System.out is swapped to capture the help text and restored in finally so a failure
        // doesn't leave it redirected.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new App().confProxy(extractor, downloader);
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().contains("first line is a proxy host, second line is a proxy port"));
        // A null proxy host shows confProxy configured no proxy after the bad port.
        assertNull(extractor.createWebClient().getOptions().getProxyConfig().getProxyHost());
        assertNull(downloader.createWebClient().getOptions().getProxyConfig().getProxyHost());
    }
}
