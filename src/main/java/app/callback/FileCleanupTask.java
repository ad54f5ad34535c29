/*
 * Deletes on the calling thread, meant for a background Thread: mode 0 removes the file or folder
 * itself, and any other mode removes its parent folder, both through FileUtils.deleteRecursive.
 */
package app.callback;

import java.io.File;

import app.proxy.FileUtils;

public final class FileCleanupTask implements Runnable {
    public final File file;
    public final int mode;

    public FileCleanupTask(File file, int mode) {
        this.mode = mode;
        this.file = file;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                FileUtils.deleteRecursive(file.getAbsolutePath());
                break;
            }

            default: {
                FileUtils.deleteRecursive(file.getParent());
            }
        }
    }
}
