package pl.mirodor.eztv;

import java.util.LinkedList;
import java.util.List;

/**
 * One listing row: its title and the hrefs of its links.
 */
public class DownloadLink {

    private String title;
    private final List<String> hrefList = new LinkedList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getHrefList() {
        return hrefList;
    }
}
