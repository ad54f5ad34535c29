package model;

/** A subtitle that the playing media offers: its name, URL and the headers to fetch it with. */
public final class SubtitleEntry {
    public final String name;
    public final String url;
    public final String headers;
    public final String userAgent;

    public SubtitleEntry(String name, String url, String headers, String userAgent) {
        this.name = name;
        this.url = url;
        this.headers = headers;
        this.userAgent = userAgent;
    }
}
