package app.ui.list;

/** A row of the file chooser; type is "up", "directory" or "file". */
public final class FileEntry {
    /**
     * Stored as given, with no checks. path is kept separately from the shown name.
     */
    public final String name;
    public final String path;
    public final String type;

    public FileEntry(String name, String path, String type) {
        this.name = name;
        this.path = path;
        this.type = type;
    }
}
