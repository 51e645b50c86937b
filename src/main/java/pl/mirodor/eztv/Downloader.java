/*
 * Fetches a URL through the inherited client setup, so it honours the same proxy and options, then
 * streams the response body into a local file, overwriting any existing one.
 */
package pl.mirodor.eztv;

import com.gargoylesoftware.htmlunit.Page;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Downloader extends Extractor {

    /**
     * Goes through createPage, so redirects are followed and a failing HTTP status yields its
     * error body rather than an exception.
     */
    public InputStream getContentAsStream(URL url) throws IOException {
 
        System.out.println("getting content of "+url );
        Page page = createPage(url);
        return page.getWebResponse().getContentAsStream();

    }

    /**
     * Copies in 16 KiB chunks until read returns -1. Both streams are closed in finally, so the
     * caller's stream is consumed and closed here even on failure.
     */
    private void toFile(File file, InputStream input) throws IOException {

        BufferedOutputStream output = null;
        byte[] data = new byte[16*1024];
        try {
            int nRead;
            
            output = new BufferedOutputStream(new FileOutputStream(file));

            while ((nRead = input.read(data, 0, data.length)) != -1) {
                output.write(data, 0, nRead);
            }
        } finally {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
        }
    }

    public void getContentToFile(File file, URL url) throws IOException {
        System.out.println("saving to "+file.getCanonicalPath()+" from "+url);
        InputStream in = getContentAsStream(url);
        toFile(file, in);
        System.out.println("saved to "+file.getCanonicalPath());
    }

}
