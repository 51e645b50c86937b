/*
 * Entry point that runs a single pass of a torrent-fetching pipeline. It first requires
 * eztv-watching.txt to exist, then applies optional proxy settings from eztv-proxy.txt. It then
 * fetches listing rows through Extractor, keeps rows whose titles match the watch list with
 * Filter, and passes them to FilterDownload, which saves the torrent files.
 */
package pl.mirodor.eztv;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class App {

    private List<DownloadLink> links;

    /**
     * Reads the host from the first line and the port from the second, ignoring any extra lines.
     * With fewer than two lines no proxy is set. A non-numeric port throws NumberFormatException,
     * which the catch turns into the help text.
     */
    void confProxy(Extractor... extractors) {
        String PROXY_CONF_FILE = "eztv-proxy.txt";
        final String HELP = "configuration format of "+ PROXY_CONF_FILE + ": first line is a proxy host, second line is a proxy port";
        File file = new File(PROXY_CONF_FILE);
        try {
            if (!file.exists()) {

                System.out.println(HELP);
            } else {
                List<String> lines = Filter.load(file);
                if (lines.size()>=2) {
                    String proxyHost = lines.get(0);
                    String proxyPort = lines.get(1);
                    for (Extractor e : extractors) {
                        e.setProxy(proxyHost, Integer.parseInt(proxyPort));
                    }
                }


            }
        } catch (Exception ex) {
            System.out.println(HELP);
        }
    }

    void run() {
        
        // Exits the JVM when the watch file is missing, so nothing below runs without it.
        checkWatchingExists();        
        
        Extractor extractor = new Extractor();
        Filter filter = new Filter();
        FilterDownload download = new FilterDownload();
        Downloader downloader = new Downloader();
        // Must come before download.filter, which throws NullPointerException when no downloader
        // is set.
        download.setDownloader(downloader);
        // Downloader extends Extractor, so both get the same proxy before any request builds a
        // client.
        confProxy(extractor, downloader);
        links = extractor.fetch();
        links = filter.filter(links);
        // FilterDownload's predicate always returns false, so links ends up empty; the downloads
        // happen as side effects.
        links = download.filter(links);

    }

    public static void main(String[] args) {

        App app = new App();
        app.run();
    }

    /**
     * Prints usage and exits with status 1 when the file is missing. If resolving the canonical
     * path throws, the error is only logged and the run continues.
     */
    private void checkWatchingExists() {
        File file = new File("eztv-watching.txt");
        if (!file.exists()) {

            try {
                String BR = System.lineSeparator();
                StringBuilder h = new StringBuilder();
                h.append("eztv downloader").append(BR);
                h.append(BR).append("please create a file " + file.getCanonicalPath());
                h.append(BR).append("one line = one filter, e.g. \"how i\" will download torrent seeds for series with \"how i\" in the title");    
                h.append(BR).append("special formats:");
                h.append(BR).append("\t").append("_hoW - case sensitive, matches titles with \"hoW\"");
                h.append(BR).append("\t").append("%.*b??b.* - regexp, matches e.g. bang or baagxxx");
                System.out.println(h.toString());
                System.exit(1);

            } catch (IOException ex) {
                Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }



}
