/*
 * Tests Filter's watch-list matching on three titles, Filter.load reading a word file, and
 * FilterDownload failing when no downloader was added.
 */
package pl.mirodor.eztv;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class FilterTest {

    private static List<String> titlesPassing(String... words) {
        List<DownloadLink> links = new ArrayList<>();
        // Two titles differ only in case, which separates the case-insensitive plain words from
        // the underscore-prefixed ones.
        for (String title : new String[]{"How I Met 1x01", "how i met 1x02", "Bang 2x01"}) {
            DownloadLink link = new DownloadLink();
            link.setTitle(title);
            links.add(link);
        }
        List<String> titles = new ArrayList<>();
        for (DownloadLink link : new Filter().filter(links, Arrays.asList(words))) {
            titles.add(link.getTitle());
        }
        return titles;
    }

    @Test
    public void watchListRules() {
        // "HOW i" matches regardless of case; "_How I" matches only the exact-case title;
        // "%B.ng.*" is a regex; "%B.ng" matches nothing, so the regex is expected to cover the
        // whole title, and "zzz" matches no title.
        assertEquals(Arrays.asList("How I Met 1x01", "how i met 1x02"), titlesPassing("HOW i"));
        assertEquals(Arrays.asList("How I Met 1x01"), titlesPassing("_How I"));
        assertEquals(Arrays.asList("Bang 2x01"), titlesPassing("%B.ng.*"));
        assertEquals(Collections.emptyList(), titlesPassing("%B.ng", "zzz"));
    }

    @Test
    public void loadDropsBlankLinesAndGivesNullForMissingFile() throws Exception {
        File file = new File("filter-test.txt");
        // The empty middle line must be dropped by load.
        Files.write(file.toPath(), "a\n\nb\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("a", "b"), Filter.load(file));
        // A missing file gives null, not an empty list.
        assertNull(Filter.load(new File("no-such-file.txt")));
    }

    @Test
    public void filterDownloadWithoutDownloaderThrows() {
        try {
            // No downloader was added, so filter is expected to throw NullPointerException with
            // this message.
            new FilterDownload().filter(new ArrayList<DownloadLink>());
            fail();
        } catch (NullPointerException ex) {
            assertEquals("add a downloader to FilterDownload", ex.getMessage());
        }
    }
}
