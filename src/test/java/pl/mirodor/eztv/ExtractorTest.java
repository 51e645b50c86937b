package pl.mirodor.eztv;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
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
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        final List<String> logged = new ArrayList<>();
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
        Logger logger = Logger.getLogger(Extractor.class.getName());
        logger.addHandler(handler);
        Extractor extractor = new Extractor();
        extractor.setProxy("127.0.0.1", closedPort);
        try {
            assertTrue(extractor.fetch().isEmpty());
        } finally {
            logger.removeHandler(handler);
        }
        assertTrue(logged.contains("extracting from fallback url"));
    }
}
