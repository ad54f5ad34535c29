/*
 * Accepts only directories; showFileChooser passes it to listFiles to collect subfolders.
 */
package app.proxy;

import java.io.File;
import java.io.FileFilter;

public final class DirectoryFilter implements FileFilter {
    @Override
    public final boolean accept(final File file) {
        return file.isDirectory();
    }
}
