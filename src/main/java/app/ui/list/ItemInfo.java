/*
 * Holds one record's fields as read from its info.txt. Only name and playlistUrl can be reassigned
 * after construction; the other fields are final.
 */
package app.ui.list;

/** A record, as its folder's info.txt describes it. */
public final class ItemInfo {
    public final String id;
    public String name;
    public final String description;
    public final String date;
    public final String thumbPath;
    public String playlistUrl;

    public ItemInfo(String id, String name, String description, String date, String thumbPath, String playlistUrl) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.date = date;
        this.thumbPath = thumbPath;
        this.playlistUrl = playlistUrl;
    }
}
