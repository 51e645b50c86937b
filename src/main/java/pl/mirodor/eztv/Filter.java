/*
 * Selects listing rows by title against a user-edited word list and provides the line-based load
 * and save used for the text files. A generic filter copies the elements accepted by a Predicate
 * into a new list, keeping their order and leaving the source untouched. The word matcher accepts
 * a title when any single word matches it. The no-argument entry point reads its words from
 * eztv-watching.txt.
 */
package pl.mirodor.eztv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Filter {

    /**
     * Builds a new LinkedList, so the caller's list is never modified. An empty source gives an
     * empty result.
     */
    public static <T> List<T> filter(List<T> source, Predicate<T> test) {
        List<T> result = new LinkedList<>();

        for (T element : source) {
            if (test.on(element)) {
                result.add(element);
            }
        }

        return result;
    }

    /**
     * The prefix selects the mode. For the title "How I Met S09E01", the word "how i" matches
     * case-insensitively, "_How" matches case-sensitively while "_how" does not, and "%.*S09.*"
     * matches as a regex.
     */
    protected List<DownloadLink> filter(List<DownloadLink> links, final List<String> words) {

        return filter(links, new Predicate<DownloadLink>() {

            @Override
            public boolean on(DownloadLink element) {
                String title = element.getTitle();
                boolean matchAtLeastOne = false;
                for (String word : words) {
                    
                    if (word.startsWith("_")) { // if there is an underscore in front, check case sensitive
                        if (title.contains(word.substring(1))) {
                            matchAtLeastOne = true;
                        }
                    } else if (word.startsWith("%")) { // percent - check regexp
                        // String.matches needs the pattern to cover the whole title, so "%S09"
                        // alone fails on that title. An invalid pattern throws
                        // PatternSyntaxException out of the filter.
                        if (title.matches(word.substring(1))) {
                            matchAtLeastOne = true;
                        }
                    } else {
                        if (title.toLowerCase().contains(word.toLowerCase())) {
                            matchAtLeastOne = true;
                        }
                    }
                }

                return matchAtLeastOne;

            }
        });
    }

    /**
     * Returns null only when the file does not exist. A read error is logged and yields the lines
     * read so far. Empty lines are dropped, but whitespace-only lines are kept as words.
     */
    public static List<String> load(File file) {
        List<String> lines = new LinkedList<>();
        BufferedReader in = null;
        try {

            if (!file.exists()) {
                System.out.println("not found "+file.getCanonicalPath());
                return null;
            } else {
                System.out.println("loading from "+file.getCanonicalPath());
                in = new BufferedReader(new FileReader(file));
                String line;

                while ((line = in.readLine()) != null) {
                    if (!line.isEmpty()) {
                        lines.add(line);
                    }
                }
                System.out.println("loaded from "+file.getCanonicalPath());
            }
        } catch (IOException ex) {
            Logger.getLogger(Filter.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    Logger.getLogger(Filter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return lines;

    }
    
    
    /**
     * Rewrites the whole file, one entry per line. PrintWriter reports no write errors, so only a
     * failure to open the file is logged.
     */
    public static void save(File file,List<String> lines) {
        PrintWriter out = null;
        try {
            System.out.println("saving to "+file.getCanonicalPath());
            out = new PrintWriter(new FileWriter(file));

            for (String line:lines) {
                out.println(line);
            }
            System.out.println("saved to "+file.getCanonicalPath());

        } catch (IOException ex) {
            Logger.getLogger(Filter.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (out != null) {
                out.close();
            }
        }

    }

    /**
     * With no watch file, the single empty word is used, and since every title contains "", all
     * links pass.
     */
    public List<DownloadLink> filter(List<DownloadLink> links) {        
        List<String> words = Arrays.asList("");
        List<String> loaded = load(new File("eztv-watching.txt"));
        if (loaded != null) {
            words = loaded;
        }
        System.out.println(words);

        return filter(links, words);
    }

    public static interface Predicate<T> {

        public boolean on(T element);
    }

}
