/*
 * Downloads the listing page with HtmlUnit and turns each matching table row into a DownloadLink
 * holding the row's title text and the hrefs of its links. fetch tries the primary address first
 * and the fallback only if that attempt fails. Every request builds a fresh WebClient from the
 * proxy fields, so setProxy affects only requests made after it.
 */
package pl.mirodor.eztv;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.DomNode;
import com.gargoylesoftware.htmlunit.html.DomNodeList;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlTableRow;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Extractor {

    /**
     * Null means a direct connection; proxyPort is read only when a host is set.
     */
    private String proxyHost;
    private int proxyPort;

    private static final String EZTV = "http://eztv.it";
    private static final String EZTV_FALLBACK = "https://eztv-proxy.net";
    private static final String EZTV_XPATH = "//table[@class='forum_header_border']//tr[@class='forum_header_border']";

    /**
     * Scripts, applets and CSS are turned off, so only the static HTML is parsed. Failing status
     * codes do not throw, which means an error page comes back as an ordinary page.
     */
    WebClient createWebClient() {
        WebClient webClient;

        if (proxyHost == null) {
            webClient = new WebClient(BrowserVersion.getDefault());
        } else {

            webClient = new WebClient(BrowserVersion.getDefault(), proxyHost, proxyPort);

        }

        webClient.getOptions().setJavaScriptEnabled(false);
        webClient.getOptions().setAppletEnabled(false);
        webClient.getOptions().setCssEnabled(false);
        webClient.getOptions().setDoNotTrackEnabled(true);
        webClient.getOptions().setGeolocationEnabled(false);
        webClient.getOptions().setPrintContentOnFailingStatusCode(true);
        webClient.getOptions().setRedirectEnabled(true);
        webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
        webClient.getOptions().setThrowExceptionOnScriptError(false);
        webClient.getOptions().setUseInsecureSSL(false);
        // Value is in milliseconds, so a request that takes longer than one second fails with an
        // IOException.
        webClient.getOptions().setTimeout(1000);
        return webClient;
    }

    /**
     * Windows are closed once the page is loaded, and the returned Page is still used afterwards
     * for its content.
     */
    Page createPage(URL url) throws FailingHttpStatusCodeException, IOException {
        WebClient webClient = createWebClient();

        Page page = webClient.getPage(url);
        webClient.closeAllWindows();
        return page;
    }

    /**
     * Returns null when the response is not HTML, for example a plain-text or binary body.
     */
    HtmlPage createHtmlPage(URL url) throws FailingHttpStatusCodeException, IOException {
        Page page = createPage(url);

        if (page instanceof HtmlPage) {
            return (HtmlPage) page;
        }

        return null;
    }

    public void setProxy(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * Returns null only if the fixed address fails to parse; network and HTTP failures propagate
     * to the caller.
     */
    HtmlPage fetchPage() throws FailingHttpStatusCodeException, IOException {
        try {
            return createHtmlPage(new URL(EZTV));
        } catch (MalformedURLException ex) {
        }
        return null;
    }

    /**
     * Each selected row must have at least three child nodes. The second child is taken as the
     * title cell and the third as the links cell. Non-row matches are skipped.
     */
    List<DownloadLink> extractFromPage(HtmlPage page) {

        List<DownloadLink> result = new LinkedList<>();

        List<?> rows = page.getByXPath(EZTV_XPATH);
        for (Object rowObject : rows) {
            if (rowObject instanceof HtmlTableRow) {
                HtmlTableRow row = (HtmlTableRow) rowObject;

                DomNodeList<DomNode> list = row.getChildNodes();

                DomNode titleCell = list.get(1);

                DomNode linksCell = list.get(2);

                DownloadLink dl = new DownloadLink();
                dl.setTitle(titleCell.asText());
                // Only anchors that are direct children of the cell are collected. Their href
                // attributes are stored as written, so relative links stay relative.
                for (DomNode e : linksCell.getChildren()) {
                    if (e instanceof HtmlAnchor) {
                        HtmlAnchor anchor = (HtmlAnchor) e;
                        dl.getHrefList().add(anchor.getHrefAttribute());

                    }
                }
                result.add(dl);
            }
        }

        return result;
    }

    /**
     * Adds rows only after the whole page is extracted, so a failed attempt adds nothing. An empty
     * page still returns true; a response that is not HTML returns false.
     */
    private boolean tryFetch(String url, List<DownloadLink> result) {

        boolean success = false;
        HtmlPage page = null;
        try {

            page = createHtmlPage(new URL(url));
            if (page != null) {
                result.addAll(extractFromPage(page));

                success = true;
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(Extractor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FailingHttpStatusCodeException ex) {
            Logger.getLogger(Extractor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Extractor.class.getName()).log(Level.SEVERE, null, ex);
        }

        return success;

    }

    /**
     * If both attempts fail, the list is empty. The fallback is tried only after the primary
     * address either throws one of the caught exceptions or returns a non-HTML response.
     */
    public List<DownloadLink> fetch() {

        List<DownloadLink> result = new ArrayList<>();

        if (!tryFetch(EZTV, result)) { // try the default one
            Logger.getLogger(Extractor.class.getName()).log(Level.INFO, "extracting from fallback url");
            tryFetch(EZTV_FALLBACK, result); // if failed, try the fallback one
        }

        return result;
    }

}
