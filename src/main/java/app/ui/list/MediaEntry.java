/*
 * Carries one list item as strings, all final except position. LinkResolver reads openType,
 * patternText, linkIndex, headers and userAgent to resolve a link. PhonePlayer reads playerType,
 * playerControl and the media fields to launch playback.
 */
package app.ui.list;

/** A media item of a server's list, under the keys of the list's JSON form. */
public final class MediaEntry {
    public final String categoryId;
    public final String mediaId;
    public final String mediaName;
    public final String mediaDescription;
    public final String mediaLogo;
    public final String mediaUrl;
    public final String mediaType;
    public final String playerType;
    public final String playerControl;
    public final String openType;
    public final String patternText;
    public final String staticText;
    /**
     * findLink trims and parses this string and treats null or empty as 0. An index outside the
     * matches yields "notFound": "1" on a page with a single match gives notFound.
     */
    public final String linkIndex;
    public final String headers;
    public final String userAgent;
    /**
     * The only assignable field, so an entry's position can change without building a new object.
     */
    public int position;

    public MediaEntry(String categoryId, String mediaId, String mediaName, String mediaDescription, String mediaLogo, String mediaUrl, String mediaType, String playerType, String playerControl, String openType, String patternText, String staticText, String linkIndex, String headers, String userAgent, int position) {
        this.categoryId = categoryId;
        this.mediaId = mediaId;
        this.mediaName = mediaName;
        this.mediaDescription = mediaDescription;
        this.mediaLogo = mediaLogo;
        this.mediaUrl = mediaUrl;
        this.mediaType = mediaType;
        this.playerType = playerType;
        this.playerControl = playerControl;
        this.openType = openType;
        this.patternText = patternText;
        this.staticText = staticText;
        this.linkIndex = linkIndex;
        this.headers = headers;
        this.userAgent = userAgent;
        this.position = position;
    }
}
