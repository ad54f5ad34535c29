/*
 * Accepts regular files whose names end with an entry of the pipe-separated extensions, ".srt" or
 * ".vtt". Matching is case-sensitive, so "A.SRT" is rejected; folders never pass.
 */
package app.proxy;

import java.io.File;
import java.io.FileFilter;

public final class SubtitleFileFilter implements FileFilter {
    public final String extensions = ".srt|.vtt";

    @Override
    public final boolean accept(final File pathname) {
        boolean result = true;
        if (!extensions.equals("*")) {
            result = false;
            for (final String extension : extensions.split("\\|")) {
                if (pathname.getName().endsWith(extension)) {
                    result = true;
                    break;
                }
            }
        }
        return pathname.isFile() && result;
    }
}
