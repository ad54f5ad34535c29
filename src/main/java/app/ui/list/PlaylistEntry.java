package app.ui.list;

/** A server: a playlist URL or file, under the user's name for it. */
public final class PlaylistEntry {
    public String id;
    public String name;
    public String description;
    /**
     * All fields are mutable, so an entry can be edited in place.
     */
    public int order;
    public String url;

    public PlaylistEntry(String id, String name, String description, int order, String url) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.order = order;
        this.url = url;
    }
}
