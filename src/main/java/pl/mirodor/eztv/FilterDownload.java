/*
 * Downloads torrents for links whose titles are not yet listed in eztv-downloaded.txt and records
 * those titles. It reuses Filter's list walk only to visit every link, since its predicate always
 * rejects. The updated title list is written back only after the whole pass, so an interrupted run
 * does not save titles recorded during it.
 */
package pl.mirodor.eztv;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FilterDownload extends Filter {

    private Downloader downloader;

    @Override
    public List<DownloadLink> filter(List<DownloadLink> links) {

        List<String> loaded = load(new File("eztv-downloaded.txt"));
        final List<String> seen = (loaded == null) ? new LinkedList<String>() : loaded;

        // Runs after the downloaded list is loaded, so a missing downloader fails before any
        // network access.
        if (null == downloader) {
            throw new NullPointerException("add a downloader to FilterDownload");
        }

        List<DownloadLink> result = filter(links, new Predicate<DownloadLink>() {

            @Override
            public boolean on(DownloadLink element) {
                // A title is compared exactly against the saved lines, so any change in spacing or
                // case counts as a new title.
                if (seen.indexOf(element.getTitle()) < 0) {
                    System.out.println("downloading " + element.getTitle() + "...");
                    for (String href : element.getHrefList()) {
                        try {
                            
                            // Only hrefs whose text ends in "torrent" are fetched. A relative href
                            // raises MalformedURLException, which is logged.
                            if(!href.endsWith("torrent")) {
                                System.out.println("this does not look like torrent file: "+href);
                                continue;
                            }
                            
                            // Every character outside A-Z, a-z and 0-9 becomes an underscore, so
                            // "How I Met S09E01" saves as How_I_Met_S09E01.torrent. Several hrefs
                            // for one title therefore write the same file, and the last one wins.
                            downloader.getContentToFile(new File(element.getTitle().replaceAll("[^A-Za-z0-9]", "_") + ".torrent"), new URL(href));
                        } catch (MalformedURLException ex) {
                            Logger.getLogger(FilterDownload.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IOException ex) {
                            Logger.getLogger(FilterDownload.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    // Recorded even when every href was skipped or failed, so that title is not
                    // retried on later runs.
                    seen.add(element.getTitle());
                } else {
                    System.out.println("already downloaded " + element.getTitle());
                }
                return false;
            }
        });
        
        
        // save current list to disk
        save(new File("eztv-downloaded.txt"), seen);
        return result;
    }

    public Downloader getDownloader() {
        return downloader;
    }

    public void setDownloader(Downloader downloader) {
        this.downloader = downloader;
    }
}
