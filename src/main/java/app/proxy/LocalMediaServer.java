/*
 * Serves files from device storage over HTTP on port 3489, one request per connection.
 * handleClient reads the request line and answers OPTIONS or rejects methods other than GET and
 * HEAD. It then maps the path to an absolute file and checks that it lies under an allowed storage
 * root. Next it parses headers for byte ranges and media-renderer extensions, writes the response
 * headers by hand and, for GET, streams the requested bytes. The socket is closed in every case.
 */
package app.proxy;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.CipherUtil;

public final class LocalMediaServer extends HttpServer {
    public final Context context;

    public LocalMediaServer(Context context) {
        // The port is fixed here, and the caption URL built in handleClient repeats 3489, so both
        // must change together.
        super(3489);
        this.context = context;
    }

    /**
     * Any exception ends handling silently, including a request line with no space that leaves
     * parts[1] out of range. The finally block still closes the socket.
     */
    @Override
    public final void handleClient(Socket clientSocket) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
             OutputStream out = clientSocket.getOutputStream()) {

            String requestLine = reader.readLine();
            // A null line means the stream ended before any request, and an empty line is treated
            // the same way, with 400.
            if (requestLine == null || requestLine.isEmpty()) {
                writeResponse(out, 400, new HashMap<>());
                return;
            }

            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String rawPath = parts[1];

            // This is a preflight answer for browser-based clients, and no path or file checks are
            // done for OPTIONS.
            if (method.equals("OPTIONS")) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Access-Control-Allow-Origin", "*");
                headers.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
                headers.put("Access-Control-Allow-Headers", "Content-Type, Range");
                headers.put("Access-Control-Max-Age", "3600");
                headers.put("Connection", "close");
                writeResponse(out, 204, headers);
                return;
            }

            if (!method.equals("GET") && !method.equals("HEAD")) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Allow", "GET, HEAD, OPTIONS");
                headers.put("Connection", "close");
                writeResponse(out, 405, headers);
                return;
            }

            // The leading slash is cut, the rest is percent-decoded and then resolved from the
            // root. A path such as /storage/emulated/0/Movies/a%20b.mp4 therefore names that
            // absolute file.
            String filePath = rawPath.substring(1);
            filePath = URLDecoder.decode(filePath, "UTF-8");
            File file = new File("/", filePath);

            // Only shared storage, a memory card and the app's own folder are served, never its
            // private data. A card's root lies above the app's Android/data folder on it.
            String canonicalPath = file.getCanonicalPath();
            // getCanonicalPath resolves .. and symbolic links before the prefix test. The appended
            // slash keeps a sibling such as /storage/emulated/0x from matching
            // /storage/emulated/0.
            boolean shared = canonicalPath.startsWith(Environment.getExternalStorageDirectory().getCanonicalPath() + "/") || canonicalPath.startsWith(new File(FileUtils.getAppDir(context)).getCanonicalPath() + "/");
            for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
                // Splitting at /Android/data/ turns each app-specific external folder into the
                // root of its volume. Null entries, which the API gives for unavailable storage,
                // are skipped.
                if (dir != null && canonicalPath.startsWith(dir.getCanonicalPath().split("/Android/data/")[0] + "/")) shared = true;
            }
            if (!shared) {
                writeResponse(out, 403, new HashMap<>());
                return;
            }

            if (!file.exists() || file.isDirectory()) {
                writeResponse(out, 404, new HashMap<>());
                return;
            }

            long fileLength = file.length();
            long rangeStart = 0;
            // The defaults cover the whole file. For an empty file rangeEnd is -1, so a plain
            // request sends Content-Length 0.
            long rangeEnd = fileLength - 1;
            boolean hasRange = false;
            String transferMode = null;
            boolean getCaptionInfoHeader = false;
            boolean getcontentFeaturesDlnaOrg = false;

            String line;
            // Headers are read up to the blank line that ends them. Only the four names below
            // matter, compared without case, and lines without a colon are skipped.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                String[] headerParts = line.split(":", 2);
                if (headerParts.length == 2) {
                    String key = headerParts[0].trim();
                    String value = headerParts[1].trim();

                    if (key.equalsIgnoreCase("getCaptionInfo.sec")) {
                        getCaptionInfoHeader = true;
                    } else if (key.equalsIgnoreCase("getcontentFeatures.dlna.org")) {
                        getcontentFeaturesDlnaOrg = true;
                    } else if (key.equalsIgnoreCase("Range")) {
                        // Only the bytes=start- and bytes=start-end forms match. A suffix form
                        // such as bytes=-500 fails, which leaves hasRange false, so the whole file
                        // is sent with 200.
                        Pattern pattern = Pattern.compile("bytes=(\\d+)-(\\d+)?");
                        Matcher matcher = pattern.matcher(value);
                        if (matcher.find()) {
                            String startStr = matcher.group(1);
                            if (startStr != null) {
                                try {
                                    rangeStart = Long.parseLong(startStr);
                                } catch (NumberFormatException e) {}
                            }
                            String endStr = matcher.group(2);
                            if (endStr != null) {
                                try {
                                    rangeEnd = Long.parseLong(endStr);
                                } catch (NumberFormatException e) {}
                            }
                            hasRange = true;
                        }
                    } else if (key.equalsIgnoreCase("transferMode.dlna.org")) {
                        transferMode = value;
                    }
                }
            }

            // A range reaching past the end is cut at the last byte.
            rangeEnd = Math.min(rangeEnd, fileLength - 1);
            // For a 1000-byte file, bytes=900-2000 becomes 900-999. bytes=1000- gives a start of
            // 1000 above the end of 999, so the answer is 416.
            if (hasRange && rangeStart > rangeEnd) {
                writeResponse(out, 416, new HashMap<>());
                return;
            }

            // Caption requests are answered with headers only
            if (getCaptionInfoHeader) {
                // Reaching this point still requires the requested file to exist, because the 404
                // check comes first.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Server", "ProxyMediaServer");
                headers.put("Date", dateFormat.format(new Date()));
                headers.put("Connection", "close");

                String dir = FileUtils.getAppDir(context);
                // When getAppDir returns "error", or subtitle.srt is absent, the CaptionInfo.sec
                // header is left out.
                if (!dir.equals("error")) {
                    File subtitleFile = new File(dir + "/subtitle.srt");
                    if (subtitleFile.exists()) {
                        // The subtitle is offered through this same server. The URL path is the
                        // file's absolute path, which the path mapping above turns back into the
                        // file, and the app folder passes the storage check.
                        String subtitleUrl = "http://" + MediaUtils.getLocalAddress() + ":3489" + subtitleFile.getAbsolutePath();
                        String encodedSubtitleUrl = MediaUtils.encodeUrl(subtitleUrl);
                        String captionInfoValue = encodedSubtitleUrl + "; Lang=en; mime-type=text/srt";
                        headers.put("CaptionInfo.sec", captionInfoValue);
                    }
                }

                writeResponse(out, 200, headers);
                return;
            }

            // The bounds are inclusive, hence the +1: bytes 100-999 of a 1000-byte file give 900.
            long contentLength = rangeEnd - rangeStart + 1;
            StringBuilder responseHeaders = new StringBuilder();
            // HEAD always reports 200, even when a range was asked for, while GET with a range
            // gets 206.
            responseHeaders.append((method.equals("HEAD") || !hasRange) ? "HTTP/1.1 200 OK\r\n" : "HTTP/1.1 206 Partial Content\r\n");
            responseHeaders.append("Content-Length: ").append(contentLength).append("\r\n");
            responseHeaders.append("Accept-Ranges: bytes\r\n");

            // This header is also sent for HEAD whenever a range was parsed, in the form bytes
            // 100-999/1000.
            if (hasRange) {
                responseHeaders.append("Content-Range: bytes ").append(rangeStart)
                    .append("-").append(rangeEnd)
                    .append("/").append(fileLength).append("\r\n");
            }

            String mimeType = MediaUtils.getMimeType(file.getName());
            responseHeaders.append("Content-Type: ").append(mimeType).append("\r\n");
            responseHeaders.append("Access-Control-Allow-Origin: *\r\n");
            responseHeaders.append("Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n");
            responseHeaders.append("Access-Control-Allow-Headers: Content-Type, Range\r\n");
            responseHeaders.append("Access-Control-Max-Age: 3600\r\n");
            SimpleDateFormat serverDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            serverDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            responseHeaders.append("Server: LocalMediaServer\r\n");
            responseHeaders.append("Date: ").append(serverDateFormat.format(new Date())).append("\r\n");
            responseHeaders.append("Connection: close\r\n");

            // The flags value comes from CipherUtil.dlnaFlags and is appended as given.
            if (getcontentFeaturesDlnaOrg) {
                String dlnaInfo = CipherUtil.dlnaFlags(true);
                responseHeaders.append("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=")
                    .append(dlnaInfo)
                    .append("\r\n");
            }

            // Any transferMode value is answered with Streaming, whatever it says.
            if (transferMode != null) {
                responseHeaders.append("TransferMode.DLNA.ORG: Streaming\r\n");
            }

            responseHeaders.append("\r\n");
            out.write(responseHeaders.toString().getBytes());
            out.flush();

            if (method.equals("GET")) {
                try (FileInputStream fis = new FileInputStream(file);
                     FileChannel channel = fis.getChannel()) {
                    // Positioning the channel moves the stream too, because both share one file
                    // position, so fis.read starts at rangeStart.
                    channel.position(rangeStart);

                    byte[] buffer = new byte[4096];
                    long remaining = contentLength;
                    int bytesRead;
                    // The copy ends when contentLength bytes are sent, when the inherited running
                    // flag clears, or at end of file. Each read asks for at most 4096 bytes and
                    // never more than remain, so the int cast cannot overflow.
                    while (remaining > 0 && running && (bytesRead = fis.read(buffer, 0, (int)Math.min(buffer.length, remaining))) != -1) {
                        out.write(buffer, 0, bytesRead);
                        remaining -= bytesRead;
                    }
                    out.flush();
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Closing here covers early returns and exceptions alike, and a failing close is
            // ignored.
            try {
                clientSocket.close();
            } catch (Exception e) {
            }
        }
    }
}
