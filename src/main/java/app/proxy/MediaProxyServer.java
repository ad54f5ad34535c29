/*
 * Runs a local HTTP proxy that handles OPTIONS preflights and DLNA caption-info requests itself,
 * and forwards GET and HEAD requests to an upstream origin. handleClient reads one request line
 * and its headers. It then takes the upstream URL, key tag and media sequence from playlistCache,
 * or resolves the path against baseUrl when the path is not cached. It fetches the URL through
 * httpClient with the stored cookies and user agent. AES-128 segments are decrypted block by block
 * while being streamed out as chunks. HLS playlists are buffered whole, rewritten so their entries
 * point back at this proxy, and each entry is recorded in playlistCache for later requests. The
 * socket is closed after one response.
 */
package app.proxy;

import android.content.Context;

import util.CipherUtil;
import hls.PlaylistSegment;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * playlistCache is the only state shared between requests: a playlist response writes to it and
 * later segment requests read from it. A ConcurrentHashMap keeps get and putIfAbsent consistent if
 * handleClient runs on more than one thread.
 */
public final class MediaProxyServer extends HttpServer {
    public final Context context;
    public final String baseUrl;
    public final String cookies;
    public final String userAgent;
    /**
     * Keys are a request path plus query, as a player sends it after a playlist rewrite. Values
     * give the upstream URL, the active key tag and the media sequence number for that entry.
     * Entries are only added with putIfAbsent and never removed here, so the first playlist that
     * lists a path decides its mapping.
     */
    public final ConcurrentHashMap<String, PlaylistSegment> playlistCache;
    /**
     * One client serves both key fetches and media fetches, so both share the same interceptors,
     * connection pool and timeouts.
     */
    public final OkHttpClient httpClient;

    public MediaProxyServer(Context context, String baseUrl, String cookies, String userAgent) {
        super(3490);
        this.context = context;
        this.baseUrl = baseUrl;
        this.cookies = cookies;
        this.userAgent = userAgent;
        this.playlistCache = new ConcurrentHashMap<>();

        // OkHttp treats a read or write timeout of zero as no timeout, so long live streams are
        // not cut off mid-transfer. Connecting still fails after 15 seconds. The pool keeps up to
        // 5 idle connections for 10 minutes. Interceptors run in the order they are added.
        this.httpClient = new OkHttpClient.Builder()
                .addInterceptor(new RetryInterceptor())
                .addInterceptor(new RequestInterceptor())
                .connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES))
                .connectTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .readTimeout(0, TimeUnit.SECONDS)
                .writeTimeout(0, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public final void handleClient(Socket socket) {
        // The reader and output stream are closed by try-with-resources, and the outer finally
        // closes the socket as well. Every path therefore ends the connection after one response.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
             OutputStream out = socket.getOutputStream()) {
            // A request line looks like "GET /path HTTP/1.1". A null or empty line means the
            // client sent nothing usable, so it gets a 400.
            String requestLine = reader.readLine();
            if (requestLine == null || requestLine.isEmpty()) {
                writeResponse(out, 400, new HashMap<>());
                return;
            }
            // Splitting on single spaces puts the method at index 0 and the request target at
            // index 1.
            String[] requestParts = requestLine.split(" ");
            String method = requestParts[0];
            // Every "-virtualFileName.<ext>" marker for the listed extensions is removed before
            // lookup and resolution. For example, "/movie-virtualFileName.mp4?x=1" becomes
            // "/movie?x=1".
            String path = requestParts[1].replaceAll("-virtualFileName\\.(avi|m3u8|mkv|mp4|ts|wmv)", "");
            boolean captionInfoHeaderRequested = false, contentFeaturesRequested = false;
            String headerRangeValue = null, headerTransferModeValue = null;

            // A CORS preflight is answered locally with 204 and never reaches upstream.
            if (method.equals("OPTIONS")) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Access-Control-Allow-Origin", "*");
                headers.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
                headers.put("Access-Control-Allow-Headers", "Content-Type, Range");
                headers.put("Access-Control-Max-Age", "3600");
                headers.put("Connection", "close");
                writeResponse(out, 204, headers);
                return;
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Allow", "GET, HEAD, OPTIONS");
                headers.put("Connection", "close");
                writeResponse(out, 405, headers);
                return;
            }

            String line;
            // Headers are read up to the blank line that ends them. Only four names are acted on
            // and none of the client's headers are forwarded as-is. The split limit of 2 keeps
            // values that contain colons in one piece.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                String[] headerParts = line.split(":", 2);
                if (headerParts.length == 2) {
                    String headerName = headerParts[0].trim(), headerValue = headerParts[1].trim();
                    // Only the presence of getCaptionInfo.sec matters; its value is ignored.
                    if (headerName.equalsIgnoreCase("getCaptionInfo.sec")) {
                        captionInfoHeaderRequested = true;
                        continue;
                    } else if (headerName.equalsIgnoreCase("getcontentFeatures.dlna.org")) {
                        contentFeaturesRequested = true;
                        continue;
                    } else if (headerName.equalsIgnoreCase("Range")) {
                        headerRangeValue = headerValue;
                        continue;
                    } else if (headerName.equalsIgnoreCase("transferMode.dlna.org")) {
                        headerTransferModeValue = headerValue;
                    }
                }
            }

            // A caption-info request is answered locally and never contacts upstream.
            // CaptionInfo.sec is added only when the app directory lookup does not return "error"
            // and a subtitle.srt file exists in that directory.
            if (captionInfoHeaderRequested) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Server", "ProxyMediaServer");
                headers.put("Date", dateFormat.format(new Date()));
                headers.put("Connection", "close");
                String appDir = FileUtils.getAppDir(context);
                if (!appDir.equals("error")) {
                    File subtitleFile = new File(appDir + "/subtitle.srt");
                    if (subtitleFile.exists()) {
                        String localAddress = MediaUtils.getLocalAddress();
                        // The caption URL combines the local address, port 3489 and the file's
                        // absolute path, and the whole string is passed through encodeUrl.
                        headers.put("CaptionInfo.sec", MediaUtils.encodeUrl("http://" + localAddress + ":3489" + subtitleFile.getAbsolutePath()) + "; Lang=en; mime-type=text/srt");
                    }
                }
                writeResponse(out, 200, headers);
                return;
            }

            // Paths that an earlier playlist rewrite recorded are found here with their real
            // upstream URL.
            PlaylistSegment playlistSegment = playlistCache.get(path);
            String url, streamUrl, keyTag = null, playlist, sequenceStr;
            Integer mediaSequence;
            byte[] key, iv;

            // A cached entry supplies the key tag and sequence number that the decryption step
            // below needs.
            if (playlistSegment != null) {
                keyTag = playlistSegment.keyTag;
                url = playlistSegment.url;
                mediaSequence = playlistSegment.sequence;
            } else {
                // An uncached path is resolved against baseUrl with no key tag, so it is never
                // decrypted. Its sequence number is 0.
                url = MediaUtils.resolveUrl(this.baseUrl, path);
                mediaSequence = 0;
                // When isDifferentOrigin reports that the resolved URL leaves baseUrl's origin,
                // the request is refused with 403 before anything is fetched.
                if (!url.equals("error") && isDifferentOrigin(new URL(this.baseUrl), new URL(url))) {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Connection", "close");
                    writeResponse(out, 403, headers);
                    return;
                }
            }

            if (keyTag != null) {
                // The value may be quoted and ends at whitespace, a quote or a comma. For example,
                // METHOD=AES-128,URI="k.key" yields "AES-128". Any other method leaves key and iv
                // null, so the segment is passed through unchanged.
                Pattern methodPattern = Pattern.compile("METHOD=\"?([^\\s\",]*)\"?");
                Matcher methodMatcher = methodPattern.matcher(keyTag);
                String keyMethod = methodMatcher.find() ? methodMatcher.group(1) : null;
                if (!"AES-128".equals(keyMethod)) {
                    key = null;
                    iv = null;
                } else {
                    Pattern ivPattern = Pattern.compile("IV=\"?([^\\s\",]*)\"?");
                    Matcher ivMatcher = ivPattern.matcher(keyTag);
                    String ivString = ivMatcher.find() ? ivMatcher.group(1) : null;
                    if (ivString != null) {
                        // A leading "0x" is stripped so that hexToBytes receives bare hex digits,
                        // which should be 32 of them for a 16-byte IV.
                        ivString = ivString.replaceAll("^0x", "");
                        iv = CipherUtil.hexToBytes(ivString);
                    } else if (mediaSequence != null) {
                        // Without an explicit IV, the media sequence number is used as a 128-bit big-endian IV
                        String hexSeq = Integer.toHexString(mediaSequence);
                        // The hex sequence is left-padded to 32 digits, which is 16 bytes. For
                        // example, sequence 26 gives "1a" and 30 zeros in front, so only the last
                        // IV byte is 0x1a.
                        int padding = 32 - hexSeq.length();
                        StringBuilder ivStringBuilder = new StringBuilder(32);
                        for (int i = 0; i < padding; i++) {
                            ivStringBuilder.append("0");
                        }
                        ivStringBuilder.append(hexSeq);
                        iv = CipherUtil.hexToBytes(ivStringBuilder.toString());
                    } else {
                        // A zero IV is used only when no IV attribute is present and no sequence
                        // number is available.
                        iv = new byte[16];
                    }
                    // The URI attribute is matched with the same value rules as METHOD and IV.
                    Pattern uriPattern = Pattern.compile("URI=\"?([^\\s\",]*)\"?");
                    Matcher uriMatcher = uriPattern.matcher(keyTag);
                    String keyUri = uriMatcher.find() ? uriMatcher.group(1) : null;
                    if (keyUri != null) {
                        try {
                            // The key URI is resolved against the segment's own URL, not baseUrl,
                            // so a relative key path follows the segment's directory.
                            String keyUrl = MediaUtils.resolveUrl(url, keyUri);
                            if (!keyUrl.equals("error")) {
                                Request.Builder keyRequestBuilder = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(keyUrl);
                                try {
                                    // These header names are passed with this.cookies to
                                    // putJsonEntries, and "cookie" is added only for a URL on a
                                    // different origin. Any failure there is swallowed, so the key
                                    // request still goes out without those headers.
                                    ArrayList<String> passedHeaders = new ArrayList<>(Arrays.asList("range", "user-agent"));
                                    if (isDifferentOrigin(new URL(this.baseUrl), new URL(keyUrl))) {
                                        passedHeaders.add("cookie");
                                    }
                                    putJsonEntries(keyRequestBuilder, this.cookies, passedHeaders);
                                } catch (Exception ignored) {
                                }
                                if (this.userAgent != null && !this.userAgent.isEmpty()) {
                                    keyRequestBuilder.addHeader("User-Agent", this.userAgent);
                                }
                                try (Response keyResponse = httpClient.newCall(keyRequestBuilder.build()).execute()) {
                                    // The whole body is taken as the key. A failed status or a
                                    // missing body leaves key null, which together with a non-null
                                    // iv produces the 502 below.
                                    key = keyResponse.isSuccessful() && keyResponse.body() != null ? keyResponse.body().bytes() : null;
                                }
                            } else {
                                key = null;
                            }
                        } catch (Exception e) {
                            // Any exception while resolving or fetching the key also leaves key
                            // null.
                            key = null;
                        }
                    } else {
                        key = null;
                    }
                }
            } else {
                key = null;
                iv = null;
            }
            // An AES-128 segment whose key could not be fetched is refused rather than sent encrypted.
            if (iv != null && key == null) {
                writeResponse(out, 502, new HashMap<>());
                return;
            }

            // FORCE_NETWORK makes OkHttp skip any response cache, so each request reaches
            // upstream.
            Request.Builder requestBuilder = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(url);
            // Forwarding the client's Range lets seeking happen upstream; the Content-Range that
            // comes back is relayed only when the response is not live.
            if (headerRangeValue != null) {
                requestBuilder.addHeader("Range", headerRangeValue);
            }

            try {
                // These are the same header rules as for the key request, applied to the media
                // URL.
                ArrayList<String> passedHeaders = new ArrayList<>(Arrays.asList("range", "user-agent"));
                if (isDifferentOrigin(new URL(this.baseUrl), new URL(url))) {
                    passedHeaders.add("cookie");
                }
                putJsonEntries(requestBuilder, this.cookies, passedHeaders);
            } catch (Exception ignored) {
            }

            if (this.userAgent != null && !this.userAgent.isEmpty()) {
                requestBuilder.addHeader("User-Agent", this.userAgent);
            }

            // Exceptions from the call itself reach the outer catch and produce a 500.
            try (Response response = httpClient.newCall(requestBuilder.build()).execute()) {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    // A successful response without a body is answered with the upstream status
                    // code only.
                    if (body == null) {
                        writeResponse(out, response.code(), new HashMap<>());
                        return;
                    }
                    // This is the final URL after redirects. Relative playlist entries are
                    // resolved against it, not against the requested URL.
                    streamUrl = response.request().url().toString();
                    try (InputStream in = body.byteStream()) {
                        String contentEncoding = response.header("Content-Encoding");
                        String contentLengthStr = response.header("Content-Length");
                        String contentRangeHeader = response.header("Content-Range");
                        String contentTypeHeader = response.header("Content-Type");
                        StringBuilder responseHeaders = new StringBuilder();
                        // The response counts as live when upstream sends no Content-Length, or
                        // when the body is decrypted. Removing padding can change the decrypted
                        // length, so no fixed length is announced in either case and the body is
                        // sent chunked.
                        boolean isLiveStream = contentLengthStr == null || key != null;
                        // A 206 is sent only when the client asked for a range, upstream returned
                        // Content-Range and the body has a fixed length; a HEAD request still gets
                        // 200.
                        if (contentRangeHeader != null && headerRangeValue != null && !isLiveStream) {
                            responseHeaders.append(method.equals("HEAD") ? "HTTP/1.1 200 OK\r\n" : "HTTP/1.1 206 Partial Content\r\n");
                        } else {
                            responseHeaders.append("HTTP/1.1 200 OK\r\n");
                        }
                        if (isLiveStream) {
                            responseHeaders.append("Transfer-Encoding: chunked\r\n");
                            responseHeaders.append("Accept-Ranges: none\r\n");
                        } else {
                            // The upstream Content-Length is relayed unchanged; the playlist
                            // branch below pads its output to match it.
                            responseHeaders.append("Content-Length")
                                    .append(": ")
                                    .append(contentLengthStr)
                                    .append("\r\n");
                            responseHeaders.append("Accept-Ranges: bytes\r\n");
                            if (contentRangeHeader != null && headerRangeValue != null) {
                                responseHeaders.append("Content-Range")
                                        .append(": ")
                                        .append(contentRangeHeader)
                                        .append("\r\n");
                            }
                        }
                        if (contentEncoding != null) {
                            responseHeaders.append("Content-Encoding")
                                    .append(": ")
                                    .append(contentEncoding)
                                    .append("\r\n");
                        }
                        if (contentTypeHeader != null) {
                            responseHeaders.append("Content-Type")
                                    .append(": ")
                                    .append(contentTypeHeader)
                                    .append("\r\n");
                        }
                        responseHeaders.append("Access-Control-Allow-Origin").append(": ").append("*").append("\r\n");
                        responseHeaders.append("Access-Control-Allow-Methods").append(": ").append("GET, HEAD, OPTIONS").append("\r\n");
                        // Range is advertised as an allowed CORS header only when byte ranges are
                        // actually served.
                        responseHeaders.append("Access-Control-Allow-Headers").append(": ").append(isLiveStream ? "Content-Type" : "Content-Type, Range").append("\r\n");
                        responseHeaders.append("Access-Control-Max-Age: 3600\r\n");
                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        responseHeaders.append("Server")
                                .append(": ProxyMediaServer\r\n");
                        responseHeaders.append("Date")
                                .append(": ")
                                .append(dateFormat.format(new Date()))
                                .append("\r\n");
                        responseHeaders.append("Connection: close\r\n");
                        // DLNA.ORG_OP=00 marks a live or decrypted stream and 01 a fixed-length
                        // one, each with the flag string from CipherUtil.dlnaFlags.
                        if (contentFeaturesRequested) {
                            if (isLiveStream) {
                                responseHeaders.append("contentFeatures.dlna.org")
                                        .append(": ")
                                        .append("DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=")
                                        .append(CipherUtil.dlnaFlags(false));
                            } else {
                                responseHeaders.append("contentFeatures.dlna.org")
                                        .append(": ")
                                        .append("DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=")
                                        .append(CipherUtil.dlnaFlags(true));
                            }
                            responseHeaders.append("\r\n");
                        }
                        if (headerTransferModeValue != null) {
                            responseHeaders.append("TransferMode.DLNA.ORG: Streaming\r\n");
                        }
                        // The blank line closes the header block, and the headers are flushed
                        // before any body byte is written.
                        responseHeaders.append("\r\n");
                        out.write(responseHeaders.toString().getBytes());
                        out.flush();
                        // A HEAD request ends after the headers; only GET streams a body.
                        if (method.equals("GET")) {
                            int offset;
                            int bytesRead;
                            byte[] tmp = new byte[4096];
                            // pendingData holds ciphertext bytes that do not yet fill a whole
                            // 16-byte block. It starts empty.
                            ByteBuffer pendingData = ByteBuffer.allocate(0);
                            // OkHttp reports -1 for an unknown length. bytesReceived is compared
                            // against contentLength to spot the final read.
                            long contentLength = body.contentLength(), bytesReceived = 0;
                            ByteArrayOutputStream m3u8Buffer = new ByteArrayOutputStream();
                            boolean isM3u8Playlist = false;
                            // Reading stops at end of stream or when running turns false; the
                            // terminating chunk is still written afterwards.
                            while ((bytesRead = in.read(tmp)) != -1 && running) {
                                bytesReceived += bytesRead;
                                if (key != null) {
                                    // Decrypt only whole AES blocks; the remainder is carried over to the next read
                                    ByteBuffer combinedBuffer = ByteBuffer.allocate(pendingData.remaining() + bytesRead);
                                    combinedBuffer.put(pendingData);
                                    combinedBuffer.put(tmp, 0, bytesRead);
                                    ((Buffer) combinedBuffer).flip();
                                    // For example, 5 carried bytes plus 4096 new bytes make 4101;
                                    // 4101 % 16 is 5, so 4096 bytes are decrypted now and 5 are
                                    // carried forward.
                                    offset = combinedBuffer.remaining() % 16;
                                    if (offset > 0) {
                                        ByteBuffer dataBuffer = combinedBuffer.duplicate();
                                        ((Buffer) dataBuffer).limit(combinedBuffer.limit() - offset);
                                        pendingData = ByteBuffer.allocate(offset);
                                        // The tail is read straight from the backing array. This
                                        // works because combinedBuffer was freshly allocated, so
                                        // array index and buffer position coincide.
                                        pendingData.put(combinedBuffer.array(), combinedBuffer.limit() - offset, offset);
                                        ((Buffer) pendingData).flip();
                                        combinedBuffer = dataBuffer;
                                    } else {
                                        pendingData = ByteBuffer.allocate(0);
                                    }
                                    if (combinedBuffer.remaining() >= 16) {
                                        byte[] encryptedData = new byte[combinedBuffer.remaining()];
                                        combinedBuffer.get(encryptedData);
                                        // PKCS5 padding is stripped only on the read that
                                        // completes a known-length body. Earlier parts use no
                                        // padding so that no bytes are dropped mid-stream. With a
                                        // length of -1 the comparison never matches.
                                        byte[] decryptedData = CipherUtil.decrypt(key, iv, encryptedData, contentLength == bytesReceived ? "AES/CBC/PKCS5PADDING" : "AES/CBC/NOPADDING");
                                        // A null from decrypt ends the loop; output then ends with
                                        // the terminating chunk.
                                        if (decryptedData == null) break;
                                        // CBC chaining: the last ciphertext block is the IV for the next part
                                        iv = Arrays.copyOfRange(encryptedData, encryptedData.length - 16, encryptedData.length);
                                        HttpServer.writeChunk(out, decryptedData, decryptedData.length);
                                    }
                                } else {
                                    // Once the body is recognised as a playlist, all further reads
                                    // are only buffered. Nothing is written until the rewrite
                                    // below.
                                    if (isM3u8Playlist) {
                                        m3u8Buffer.write(tmp, 0, bytesRead);
                                        continue;
                                    } else if (m3u8Buffer.size() == 0) {
                                        m3u8Buffer.write(tmp, 0, bytesRead);
                                        isM3u8Playlist = m3u8Buffer.toString("US-ASCII").trim().toLowerCase().startsWith("#extm3u");
                                        if (isM3u8Playlist) continue;
                                    }
                                    // Live bodies go out as chunks; others are written raw to
                                    // match the relayed Content-Length.
                                    if (isLiveStream) {
                                        HttpServer.writeChunk(out, tmp, bytesRead);
                                        continue;
                                    }
                                    out.write(tmp, 0, bytesRead);
                                }
                            }
                            if (isM3u8Playlist) {
                                // Rewrite the playlist so that its entries are served through this proxy
                                playlist = m3u8Buffer.toString("US-ASCII").trim();
                                StringBuilder result = new StringBuilder();
                                // Segments are numbered upward from EXT-X-MEDIA-SEQUENCE, or from
                                // 0 when the tag is absent. These numbers become the default IVs
                                // used when the segments are requested.
                                Matcher mediaSequenceMatcher = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:\\s*(\\d+)").matcher(playlist);
                                int segmentSequence = mediaSequenceMatcher.find() && (sequenceStr = mediaSequenceMatcher.group(1)) != null ? Integer.parseInt(sequenceStr) : 0;
                                // The rewritten playlist keeps the input's line-ending style.
                                // "\r\n" is tested first because it also contains "\n".
                                String newLine = playlist.contains("\r\n") ? "\r\n" : playlist.contains("\n") ? "\n" : "\r";
                                String streamInfTag = null;
                                String segmentInfo = null;
                                String playlistKeyTag = null;
                                String entry;
                                // The \R pattern splits on any line break, including CRLF, LF and
                                // CR.
                                for (String rawEntry : playlist.split("\\R")) {
                                    entry = rawEntry.trim();
                                    // Key tags are remembered for the segments that follow and are
                                    // left out of the output, because this proxy decrypts those
                                    // segments itself.
                                    if (entry.startsWith("#EXT-X-KEY:")) {
                                        playlistKeyTag = entry;
                                    } else {
                                        // A stream-inf tag marks the next URI line as a variant
                                        // playlist, and an EXTINF tag marks it as a media segment.
                                        if (entry.startsWith("#EXT-X-STREAM-INF:")) {
                                            streamInfTag = entry;
                                        } else if (entry.startsWith("#EXTINF:")) {
                                            segmentInfo = entry;
                                        } else if (!entry.startsWith("#")) {
                                            String entryUrl = MediaUtils.resolveUrl(streamUrl, entry);
                                            if (!entryUrl.equals("error")) {
                                                // Absolute entry URLs are cut to path and query so
                                                // the player requests them from this proxy. Relative
                                                // entries are left as written.
                                                if (entry.startsWith("http://") || entry.startsWith("https://")) {
                                                    entry = HttpServer.pathWithQuery(entry);
                                                }
                                                if (streamInfTag != null && !streamInfTag.isEmpty()) {
                                                    // The cache key is the entry resolved against the
                                                    // current request path on a fixed host, keeping only
                                                    // path and query. For example, path
                                                    // "/hls/master.m3u8" with entry "low/index.m3u8"
                                                    // gives "/hls/low/index.m3u8". Variant playlists are
                                                    // stored with no key tag and sequence 0.
                                                    this.playlistCache.putIfAbsent(HttpServer.pathWithQuery(MediaUtils.resolveUrl("http://example.com" + path, entry)), new PlaylistSegment(null, null, entryUrl, 0));
                                                    streamInfTag = null;
                                                } else if (segmentInfo != null && !segmentInfo.isEmpty()) {
                                                    // A segment is stored with the latest key tag and
                                                    // its running sequence number, which the IV
                                                    // derivation uses when the segment is requested
                                                    // later.
                                                    this.playlistCache.putIfAbsent(HttpServer.pathWithQuery(MediaUtils.resolveUrl("http://example.com" + path, entry)), new PlaylistSegment(playlistKeyTag, segmentInfo, entryUrl, segmentSequence));
                                                    segmentSequence++;
                                                    segmentInfo = null;
                                                }
                                            }
                                        }
                                        // Tag lines other than key tags, and every URI line in its
                                        // possibly shortened form, are copied in their original
                                        // order.
                                        result.append(entry).append(newLine);
                                    }
                                }
                                // AUDIO, CODECS and SUBTITLES attributes are removed together with
                                // one adjacent comma. For example,
                                // BANDWIDTH=800000,CODECS="avc1",RESOLUTION=640x360 becomes
                                // BANDWIDTH=800000,RESOLUTION=640x360.
                                byte[] rawByte = result.toString()
                                        .replaceAll("(AUDIO=\"(.*?)\",)|,(AUDIO=\"(.*?)\")", "")
                                        .replaceAll("(CODECS=\"(.*?)\",)|,(CODECS=\"(.*?)\")", "")
                                        .replaceAll("(SUBTITLES=\"(.*?)\",)|,(SUBTITLES=\"(.*?)\")", "")
                                        .getBytes();
                                if (isLiveStream) {
                                    HttpServer.writeChunk(out, rawByte, rawByte.length);
                                } else {
                                    out.write(rawByte, 0, rawByte.length);
                                    // Pad to the announced Content-Length
                                    long remaining = contentLength - rawByte.length;
                                    if (remaining > 0) {
                                        if (remaining >= newLine.length()) {
                                            out.write(newLine.getBytes());
                                            remaining -= newLine.length();
                                        }
                                        if (remaining > 0) {
                                            byte[] finalPad = new byte[(int) remaining];
                                            Arrays.fill(finalPad, (byte) ' ');
                                            out.write(finalPad);
                                        }
                                    }
                                }
                            }
                            // The zero-length chunk ends a chunked body, including after an early
                            // stop.
                            if (isLiveStream) {
                                HttpServer.writeChunk(out, new byte[0], 0);
                            }
                            out.flush();
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    // An unsuccessful upstream status code is relayed with no body headers.
                    writeResponse(out, response.code(), new HashMap<>());
                }
            } catch (Exception e) {
                // This 500 is written when the upstream call fails, unless an exception is raised
                // while streaming the body, which is swallowed by the inner catch.
                writeResponse(out, 500, new HashMap<>());
            }
        } catch (Exception ignored) {
        } finally {
            try {
                // Closing the socket here runs on every path, including after an exception, and
                // close failures are ignored.
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
