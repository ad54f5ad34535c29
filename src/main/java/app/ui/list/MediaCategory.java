/*
 * Immutable category of id, name and icon URL; the constructor always sets description to an empty
 * string.
 */
package app.ui.list;

public final class MediaCategory {
    public final String id;
    public final String name;
    public final String description;
    public final String iconUrl;

    public MediaCategory(String id, String name, String icon) {
        this.id = id;
        this.name = name;
        this.description = "";
        this.iconUrl = icon;
    }
}
