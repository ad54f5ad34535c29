/*
 * Static helpers for local files. getAppDir picks a storage volume and prepares an app-named
 * working folder. showFileChooser fills a dialog with a parent row, sorted subfolders and sorted
 * .srt/.vtt files of one folder, and passes the callback to the listeners it installs.
 * detectCharset yields a charset name that readFileWithCharset accepts. The methods share no
 * state, and most failures come back as "error", false or a fallback value, or are swallowed,
 * rather than thrown.
 */
package app.proxy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import androidx.media3.common.util.LocalSubtitleCallback;

import app.ui.list.FileEntry;
import app.ui.list.FileListAdapter;
import org.mozilla.universalchardet.UniversalDetector;

import net.cyravio.free.R;

public final class FileUtils {

    // get working dir, error = no usable storage
    public static String getAppDir(Context context) {
        try {
            boolean useExternalStorage = context.getSharedPreferences("DB", Activity.MODE_PRIVATE).getBoolean("useExternalStorage", false);
            File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
            File dir;
            // The base is the second app-specific external folder when the "useExternalStorage"
            // preference is set and a second volume is reported, else the shared storage root on
            // API level 29 and below, else the first app-specific external folder.
            if (dirs.length > 1 && useExternalStorage) {
                dir = dirs[1];
            } else if (Build.VERSION.SDK_INT <= 29) {
                dir = Environment.getExternalStorageDirectory();
            } else {
                dir = dirs[0];
            }
            // Entries from getExternalFilesDirs can be null for a volume that is not available, so
            // null is checked before the base must also exist and be readable and writable.
            if (dir != null && dir.exists() && dir.canRead() && dir.canWrite()) {
                dir = new File(dir.getAbsolutePath() + "/" + context.getString(R.string.app_name));
                // An existing folder is reused, and mkdirs also creates missing parents; any
                // failed step yields the literal "error", which callers must test for instead of a
                // path.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return "error";
                } else {
                    // The empty .nomedia file tells the Android media scanner to skip this folder;
                    // if it cannot be created the whole call fails.
                    File file = new File(dir.getAbsolutePath() + "/.nomedia");
                    if (!file.exists() && !file.createNewFile()) {
                        return "error";
                    } else {
                        return dir.getAbsolutePath();
                    }
                }
            } else {
                return "error";
            }
        } catch (Exception e) {
            return "error";
        }
    }

    // delete recursive
    public static boolean deleteRecursive(String rootPath) {
        // Returns whether rootPath itself was removed, so a path that does not exist gives false.
        // A file child that cannot be deleted stops the walk at once with false, leaving later
        // children in place. Results of recursive calls on subfolders are not checked; a subfolder
        // that keeps content only shows up as its parent's final delete failing.
        File file = new File(rootPath);
        if (file.exists()) {
            // listFiles returns null for a path that is not a directory or cannot be read; that
            // path is deleted as it is.
            File[] files = file.listFiles();
            if (files == null) {
                return file.delete();
            }
            for (File child : files) {
                if (child.isDirectory()) {
                    deleteRecursive(child.getAbsolutePath());
                } else {
                    if (!child.delete()) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    //  detect charset
    public static String detectCharset(String path) {
        // UTF-8 is returned whenever the file cannot be opened or read, or the detector reaches no
        // verdict.
        String charset = "UTF-8";
        try (InputStream input = new FileInputStream(path)) {
            UniversalDetector detector = new UniversalDetector(null);
            byte[] buffer = new byte[4096];
            int read;
            // Feeding stops at end of file or once the detector has decided, so a long file is
            // read only as far as needed; each chunk passes only the bytes actually read.
            while ((read = input.read(buffer)) != -1 && !detector.isDone()) {
                detector.handleData(buffer, 0, read);
            }
            // finish detection: the library keeps a guess only if its best prober is confident
            // enough, leaving the UTF-8 fallback otherwise.
            detector.dataEnd();
            String guess = detector.getDetectedCharset();
            if (guess != null) {
                charset = guess;
            }
            detector.reset();
        } catch (Exception ignore) {
        }
        return charset;
    }

    // file chooser
    public static void showFileChooser(Activity activity, String dir, final LocalSubtitleCallback Handler) {
        // selected file
        final String selectedFile = null;
        // Without storage permission no dialog appears and the callback at once gets a message
        // whose "filePath" is null.
        if (MediaUtils.hasStoragePermission(activity)) {
            // create dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Back presses and outside touches do not close the dialog; the Cancel button is its
            // built-in way out.
            builder.setCancelable(false);
            builder.setView(R.layout.ahemv);
            builder.setNegativeButton(android.R.string.cancel, null);

            AlertDialog dialog = builder.create();
            // The layout's views are looked up after show(), once the dialog has installed its
            // content.
            dialog.show();

            // buttons
            Button sdcardInternalBtn = dialog.findViewById(R.id.sdcard_internal);
            Button sdcardExternalBtn = dialog.findViewById(R.id.sdcard_external);
            final ListView listView = dialog.findViewById(R.id.fileList);
            final TextView pathText = dialog.findViewById(R.id.filePath);

            // If the layout lacks any of these views the method returns with the dialog already
            // showing and only Cancel wired.
            if (listView == null || pathText == null || sdcardInternalBtn == null || sdcardExternalBtn == null) {
                return;
            }

            pathText.setText(dir);

            // sdcard internal
            InternalStorageClickListener sdcardInternalClickListener = new InternalStorageClickListener(dialog, activity, Handler);
            sdcardInternalBtn.setOnClickListener(sdcardInternalClickListener);

            // sdcard external
            String sdcardExternalPath = System.getenv("SECONDARY_STORAGE");
            // The second button is shown only when the SECONDARY_STORAGE environment variable is
            // set, and its listener is given that value.
            if (sdcardExternalPath != null) {
                sdcardExternalBtn.setOnClickListener(new ExternalStorageClickListener(dialog, activity, sdcardExternalPath, Handler));
            } else {
                sdcardExternalBtn.setVisibility(View.GONE);
            }

            // list
            ArrayList<FileEntry> currentList = new ArrayList<>();
            // The first row points to the parent, with "/" appended unless the parent is the root:
            // "/sdcard/Movies" gets "/sdcard/", "/a" gets "/". At the root getParent is null and
            // no such row is added.
            File rootFile = new File(dir);
            // if not root "/"
            if (rootFile.getParent() != null) {
                String p = rootFile.getParent();
                if (!p.equals("/")) {
                    p += "/";
                }
                FileEntry fileEntry = new FileEntry(activity.getString(R.string.filemanager_parentDirectory), p, "up");
                currentList.add(fileEntry);
            }

            // Folders come before files, and each group is sorted by File.compareTo, which
            // compares whole paths case-sensitively on Android, so "Z" sorts before "a". A null
            // from listFiles, as for an unreadable folder, leaves that group empty.
            File[] directories = rootFile.listFiles(new DirectoryFilter());
            if (directories != null) {
                Arrays.sort(directories);
                for (File file : directories) {
                    // Folder paths end with "/" like the parent row and file paths do not; the
                    // third argument tags each row as "up", "directory" or "file".
                    FileEntry fileEntry = new FileEntry(file.getName(), file.getAbsolutePath() + "/", "directory");
                    currentList.add(fileEntry);
                }
            }

            File[] files = rootFile.listFiles(new SubtitleFileFilter());
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    FileEntry fileEntry = new FileEntry(file.getName(), file.getAbsolutePath(), "file");
                    currentList.add(fileEntry);
                }
            }

            // The item listener receives the same list object the adapter shows.
            FileListAdapter fileListAdapter = new FileListAdapter(activity, currentList);
            listView.setAdapter(fileListAdapter);
            listView.setDivider(new ColorDrawable(Color.GRAY));
            listView.setDividerHeight(1);
            listView.setOnItemClickListener(new FileItemClickListener(currentList, dialog, activity, Handler));
        } else {
            // give message
            Bundle data = new Bundle();
            data.putString("filePath", selectedFile);
            Message msg = new Message();
            msg.setData(data);
            Handler.handleMessage(msg);
        }
    }

    // create directory within an existing directory
    public static String createSubDir(String rootPath, String subDirName) {
        // An existing folder is returned as is; otherwise mkdirs creates it and any missing
        // parents, and failure gives "error".
        try {
            File file = new File(rootPath + "/" + subDirName);
            if (!file.isDirectory() && !file.mkdirs()) {
                return "error";
            } else {
                return file.getAbsolutePath();
            }
        } catch (Exception e) {
            return "error";
        }
    }

    // move file
    public static boolean moveFile(String inputPath, String outputPath) {
        // Moves by copying and then deleting the source. It refuses when the source is missing or
        // the target already exists, and returns true only if the copy succeeded and the source
        // was then deleted; if that delete fails, both files remain and the result is false.
        File inputFile = new File(inputPath);
        File outputFile = new File(outputPath);
        if (inputFile.exists() && !outputFile.exists()) {
            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;
            FileChannel inputChannel = null;
            FileChannel outputChannel = null;
            boolean result = true;
            try {
                // createNewFile returning false means the target appeared after the check above;
                // the thrown IOException sends the call down the failure path.
                if (!outputFile.createNewFile()) {
                    throw new IOException();
                }
                inputStream = new FileInputStream(inputFile);
                outputStream = new FileOutputStream(outputFile);
                inputChannel = inputStream.getChannel();
                outputChannel = outputStream.getChannel();
                // One transferFrom call asks for the source's full size, written from position 0
                // of the new file.
                outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            } catch (Exception e) {
                result = false;
            }
            // Each channel and stream is closed in its own try, so one failing close neither keeps
            // the others open nor changes the result.
            try {
                if (inputChannel != null && inputChannel.isOpen()) {
                    inputChannel.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (outputChannel != null && outputChannel.isOpen()) {
                    outputChannel.close();
                }
            } catch (Exception ignore) {
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignore) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignore) {
                }
            }
            if (result) {
                return inputFile.delete();
            }
            // A failed copy leaves no partial target behind.
            outputFile.delete();
        }
        return false;
    }

    // file size
    public static String formatSize(long size) {
        // Zero and negative sizes give a plain "0" with no unit, which also keeps log10 away from
        // non-positive values.
        if (size <= 0) {
            return "0";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB", "PB", "HB"};
        // digitGroups is the whole number of powers of 1024 in size, and the value is scaled by
        // that power with at most one decimal. 1536 gives 1.058, so group 1 and "1.5 KB"; 500
        // gives group 0 and "500 B"; 1,572,864 gives group 2 and "1.5 MB". A long reaches at most
        // group 6, so units never runs out.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    // finalize m3u8 playlist
    public static void finalizePlaylist(String savePath) {
        // Appends a "#EXT-X-ENDLIST" line by reading every line and rewriting the file with "\n"
        // endings, so CRLF becomes LF. A missing file is created holding only the tag, and all
        // errors are swallowed.
        try {
            File playlistFile = new File(savePath);
            if (playlistFile.exists()) {
                Reader reader;
                BufferedReader br;
                String line;
                ArrayList<String> lines = new ArrayList<>();
                reader = new FileReader(playlistFile);
                br = new BufferedReader(reader);
                while ((line = br.readLine()) != null) {
                    lines.add(line);
                }
                br.close();
                reader.close();
                // The file is fully read and its reader closed before this stream opens, because
                // opening a FileOutputStream truncates the file to zero length.
                FileOutputStream stream = new FileOutputStream(playlistFile);
                OutputStreamWriter writer = new OutputStreamWriter(stream);
                int s = lines.size();
                for (int i = 0; i < s; i++) {
                    writer.append(lines.get(i));
                    writer.append("\n");
                }
                writer.append("#EXT-X-ENDLIST");
                writer.append("\n");
                writer.close();
                stream.close();
            } else {
                if (!playlistFile.createNewFile()) {
                    return;
                }
                FileOutputStream stream = new FileOutputStream(playlistFile);
                OutputStreamWriter writer = new OutputStreamWriter(stream);
                writer.append("#EXT-X-ENDLIST");
                writer.append("\n");
                writer.close();
                stream.close();
            }
        } catch (Exception ignore) {
        }
    }

    // read file as string
    public static String readFile(String path) {
        // Lines are joined with "\n", which also turns CRLF into LF, then trimmed at both ends,
        // dropping the final newline; an unreadable file yields the literal "error".
        try {
            StringBuilder builder = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(path));
            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            br.close();
            return builder.toString().trim();
        } catch (Exception e) {
            return "error";
        }
    }

    // read file with selected charset
    public static String readFileWithCharset(String path, String charset) {
        // Unlike readFile the text is not trimmed and keeps a "\n" after the last line. An unknown
        // charset name makes InputStreamReader throw, which also yields "error".
        try (FileInputStream input = new FileInputStream(path)) {
            StringBuilder builder = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(input, charset));
            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            br.close();
            return builder.toString();
        } catch (Exception e) {
            return "error";
        }
    }

    // write file
    public static void writeFile(String path, String data) {
        // Creates the file if needed, then overwrites it fully, since append is false, in the
        // platform default charset. A missing parent folder or any write error is swallowed, so
        // the caller cannot tell whether the data landed.
        try {
            File file = new File(path);
            if (!file.exists() && !file.createNewFile()) {
                return;
            }
            FileWriter fileWriter = new FileWriter(file, false);
            BufferedWriter writer = new BufferedWriter(fileWriter);
            writer.write(data);
            writer.close();
        } catch (Exception ignore) {
        }
    }

}
