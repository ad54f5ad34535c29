/*
 * Serves one HLS playlist as a single continuous MPEG-TS stream over a small HTTP endpoint for a
 * media renderer. A GET on /stream.mpeg calls fetchPlaylist, which may follow a master playlist to
 * its nested playlist. The handler then fetches each segment in order, decrypts AES-128 segments
 * when a key tag names a key URI, and writes the bytes out as HTTP chunks. Live playlists are
 * polled again about once per segment duration until an end tag appears, and a timer fills idle
 * gaps with MPEG-TS null packets. An ended playlist is sent once, from the segment holding the
 * requested start position. fetchPlaylist rewrites the shared sourceUrl, headerJson and live
 * fields, and the streaming loop reads them after each fetch.
 */
package app.proxy;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hls.PlaylistSegment;
import net.cyravio.free.cast.PlaybackService;
import okhttp3.CacheControl;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import util.CipherUtil;

import org.json.JSONObject;

/**
 * Extends HttpServer and overrides handleClient, which runs the whole exchange for one accepted
 * socket and closes that socket when it returns.
 */
public final class HlsProxyServer extends HttpServer {
   public final Context context;
   /**
    * Starts true; only fetchPlaylist changes it, setting it to false when it meets an
    * #EXT-X-ENDLIST tag, and nothing in this class sets it back to true.
    */
   public boolean live = true;
   /**
    * JSON object of extra request headers applied to playlist, key and segment requests;
    * fetchPlaylist may rewrite it without its cookie entry after a cross-origin redirect.
    */
   public String headerJson;
   /**
    * Captures the number after #EXTINF:, for example "6.006" from "#EXTINF:6.006,", so that
    * durations can be parsed as seconds.
    */
   public final Pattern extinfPattern;
   public final ProxyCallback listener;
   /**
    * Sent as User-Agent only when non-null and non-empty; any user-agent entry in headerJson is
    * always skipped, so this value is the only one sent.
    */
   public final String userAgent;
   /**
    * Starts as the play URL or a local file path; fetchPlaylist replaces it with the final URL
    * after redirects and with the nested playlist's URL, so relative segment and key URIs resolve
    * against the latest value.
    */
   public String sourceUrl;
   public final OkHttpClient httpClient;

   public HlsProxyServer(Context context, String playUrl, String headerJson, String userAgent, ProxyCallback listener) {
      super(3491);
      this.context = context;
      this.sourceUrl = playUrl;
      this.headerJson = headerJson;
      this.userAgent = userAgent;
      this.listener = listener;
      // OkHttp treats a zero read or write timeout as no timeout, so long segment bodies are never
      // cut off by a timer; redirects are followed, which is why fetchPlaylist reads the final URL
      // back from the response.
      this.httpClient = new OkHttpClient.Builder()
            .addInterceptor(new HttpServer.RequestInterceptor())
            .connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES))
            .connectTimeout(15L, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .readTimeout(0L, TimeUnit.SECONDS)
            .writeTimeout(0L, TimeUnit.SECONDS)
            .build();
      this.extinfPattern = Pattern.compile("#EXTINF:([0-9.]+)");
   }

   /**
    * Parses the request line and headers, then answers OPTIONS with a 204 CORS reply, other
    * non-GET/HEAD methods with 405, unknown paths with 404, and a caption query with headers only.
    * Otherwise it writes chunked stream headers and, for GET, runs the poll-and-stream loop until
    * the playlist ends, the server stops or streaming fails. Every exception is swallowed, and the
    * finally block always closes the socket.
    */
   @Override
   public final void handleClient(final Socket socket) {
      try (final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
         try (final OutputStream out = socket.getOutputStream()) {
            // A null line means the client closed the connection before sending anything, and it
            // gets the same 400 answer as an empty line.
            String requestLine = reader.readLine();
            if (requestLine == null || requestLine.isEmpty()) {
               writeResponse(out, 400, new HashMap<>());
               return;
            }

            // For "GET /stream.mpeg?startPosition=30 HTTP/1.1" this gives method "GET" and path
            // "/stream.mpeg?startPosition=30"; a line without a space makes parts[1] throw, which
            // the outer catch absorbs, and the socket is closed without a response.
            final String[] parts = requestLine.split(" ");
            final String method = parts[0];
            final String path = parts[1];
            if (!method.equals("OPTIONS")) {

               if (method.equals("GET") || method.equals("HEAD")) {

                  if (path.startsWith("/stream.mpeg")) {
                     // Seconds into the playlist; it is used only when the playlist has ended, to
                     // choose the first segment and the reported position.
                     double startPosition = parseStartPosition(path);

                     String getCaptionWanted = null;
                     String transferModeReq = null;
                     String contentFeatureHdr = null;

                     // Read HTTP Request Headers until the double CRLF (reader.readLine() returns null or empty line when done)
                     for (String line; (line = reader.readLine()) != null && !line.isEmpty(); ) {
                        // Splitting at the first colon keeps values that contain colons whole;
                        // lines without a colon are ignored, and header names are matched
                        // case-insensitively.
                        final String[] line_parts = line.split(":", 2);
                        if (line_parts.length == 2) {
                           final String headerName = line_parts[0].trim();
                           final String headerValue = line_parts[1].trim();

                           // Any value for this header, even an empty one, switches the reply to
                           // the caption-only branch, because only null is checked.
                           if (headerName.equalsIgnoreCase("getCaptionInfo.sec")) {
                              getCaptionWanted = headerValue;
                           } else if (headerName.equalsIgnoreCase("getcontentFeatures.dlna.org")) {
                              contentFeatureHdr = headerValue;
                           } else if (headerName.equalsIgnoreCase("transferMode.dlna.org")) {
                              transferModeReq = headerValue;
                           }
                        }
                     }
                     // Caption info request: answer with headers only
                     if (getCaptionWanted != null) {
                        // HTTP-date format in GMT; Locale.US keeps the day and month names in
                        // English on any device locale.
                        final DateFormat gmt = new SimpleDateFormat(
                              "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));

                        String dateStr = gmt.format(new Date());
                        final HashMap<String, String> headers = new HashMap<>();
                        headers.put("Server", "ProxyMediaServer");
                        headers.put("Date", dateStr);
                        headers.put("Connection", "close");

                        // The string "error" is the failure value this code checks for; in that
                        // case no CaptionInfo.sec header is added and the 200 reply is still sent.
                        final String appDir = FileUtils.getAppDir(context);

                        if (!appDir.equals("error")) {
                           final File subtitleSelected = new File(appDir + "/subtitle.srt");
                           if (subtitleSelected.exists()) {
                              // The caption URL points at port 3489 on the device's local address,
                              // with the subtitle file's absolute path as the URL path.
                              final String captionUrl = MediaUtils.encodeUrl("http://" + MediaUtils.getLocalAddress() + ":3489" + subtitleSelected.getAbsolutePath());
                              final String captionHeader = captionUrl + "; Lang=en; mime-type=text/srt";
                              headers.put("CaptionInfo.sec", captionHeader);
                           }
                        }

                        writeResponse(out, 200, headers);
                        return;
                     }

                     // DLNA headers are only sent when the client asked for them
                     boolean allowContentFeature = contentFeatureHdr != null;
                     // The client's value is not inspected; any transferMode.dlna.org request
                     // header is answered with Streaming.
                     String transferMode = (transferModeReq != null) ? "Streaming" : null;

                     StringBuilder sb = new StringBuilder();
                     // The headers are built by hand instead of through writeResponse because a
                     // chunked body is streamed after them on the same connection.
                     sb.append("HTTP/1.1 200 OK\r\n");
                     sb.append("Transfer-Encoding: chunked\r\n");
                     sb.append("Accept-Ranges: none\r\n");          // live chunked stream — no seeking
                     sb.append("Content-Type: video/mpeg\r\n");
                     sb.append("Access-Control-Allow-Origin: *\r\n");
                     sb.append("Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n");
                     sb.append("Access-Control-Allow-Headers: Content-Type\r\n");
                     sb.append("Access-Control-Max-Age: 3600\r\n");

                     final DateFormat gmt = new SimpleDateFormat(
                           "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                     gmt.setTimeZone(TimeZone.getTimeZone("GMT"));

                     sb.append("Server: TranscodeServer\r\n");
                     sb.append("Date: ").append(gmt.format(new Date())).append("\r\n");
                     sb.append("Connection: close\r\n");
                     // DLNA.ORG_OP=00 advertises neither time nor byte seeking, which agrees with
                     // Accept-Ranges: none above.
                     if (allowContentFeature) {
                        sb.append("contentFeatures.dlna.org: "
                              + "DLNA.ORG_OP=00;"
                              + "DLNA.ORG_CI=0;"
                              + "DLNA.ORG_FLAGS="
                              + CipherUtil.dlnaFlags(false)
                              + "\r\n");
                     }
                     if (transferMode != null) {
                        sb.append("TransferMode.DLNA.ORG: ").append(transferMode).append("\r\n");
                     }

                     sb.append("\r\n");                // end of headers

                     // getBytes uses the platform default charset, which is enough because every
                     // header here is plain ASCII.
                     out.write(sb.toString().getBytes());
                     out.flush();

                     if (!method.equals("GET")) {
                        // HEAD → headers only
                        return;
                     }

                     // Starts false, so no null packets are sent before the first segment
                     // finishes; each segment sets it false while streaming and true when done.
                     final AtomicBoolean idle = new AtomicBoolean(false);
                     final Timer[] timerArr = new Timer[1];
                     // The one-element array gives the TimerTask a handle to cancel its own timer
                     // once the socket is closed; the first run comes after one second and then
                     // once every second.
                     final Timer timer = timerArr[0] = new Timer();
                     // While idle between segments, send an MPEG-TS null packet every second
                     timer.schedule(
                           new TimerTask() {
                              // MPEG-TS continuity counter for the null packets, cycling through
                              // 0..15.
                              private final AtomicInteger counter = new AtomicInteger(0);
                              @Override
                              public final void run() {
                                 if (socket.isClosed()) {
                                    timerArr[0].cancel();
                                    timerArr[0].purge();
                                    return;
                                 } else {
                                    try {
                                       if (idle.get()) {
                                          final AtomicInteger i = this.counter;
                                          int j;
                                          // The compare-and-set loop advances the counter modulo
                                          // 16 and uses the value read before the increment, so
                                          // the packets carry 0, 1, …, 15, 0, ….
                                          do {
                                             j = i.get();
                                          } while (!i.compareAndSet(j, (j + 1) % 16));
                                          final int cc = j;
                                          byte[] pkt = new byte[188];
                                          // 0x47 is the TS sync byte, and the PID bits of bytes 1
                                          // and 2 make 0x1FFF; in byte 3, 0x10 sets adaptation
                                          // control to payload only and the low nibble holds the
                                          // continuity counter. The 184 payload bytes are filled
                                          // with 0xFF.
                                          pkt[0] = 0x47;
                                          pkt[1] = 0x1F;  // PID 0x1FFF (null packet)
                                          pkt[2] = (byte) 0xFF;
                                          pkt[3] = (byte) (0x10 | cc); // payload only
                                          for (int k = 4; k < 188; k++) pkt[k] = (byte)0xFF;
                                          // Streaming clears idle under the same lock, so a null
                                          // packet never lands inside a segment's chunks.
                                          synchronized (out) {
                                             if (idle.get()) writeChunk(out, pkt, 188);
                                          }
                                       }
                                    } catch (final Exception ignored) {
                                    }
                                 }
                              }
                           },
                           1000L,
                           1000L);
                     // Zero makes the first pass fetch the playlist at once, because now minus
                     // zero is never below the 1000 ms starting interval.
                     double lastSegTimer = 0;
                     double pollInterval = 1000;
                     // Counts consecutive fetches that returned no segments: each empty fetch
                     // bumps it, a fetch with segments resets it to zero, and the eleventh empty
                     // fetch in a row ends the stream.
                     int repeat = 0;
                     // Holds every segment URL already handled on this connection, so the
                     // overlapping windows of successive live polls never send a segment twice.
                     final List<String> sentUrls = new ArrayList<>();
                     do {
                        if (socket.isClosed()) {
                           break;
                        }

                        final double now = System.currentTimeMillis();
                        // The playlist is polled again only after pollInterval ms have passed since the
                        // last poll. Otherwise the thread sleeps for the rest of that time.
                        if (!(now - lastSegTimer < pollInterval)) {
                           // May change live, sourceUrl and headerJson as side effects, so those
                           // fields are read only after this call.
                           final List<PlaylistSegment> segments = this.fetchPlaylist();
                           int count = segments.size();

                           if (count == 0) {
                              if (repeat == 10) {
                                 break;
                              }
                              ++repeat;
                              // Resetting the timer spaces the next empty-playlist retry one
                              // pollInterval after this one.
                              lastSegTimer = now;
                           } else {
                              final int firstIndex;
                              // live is read after fetchPlaylist, so an end tag found in this
                              // fetch already selects the ended-playlist branch.
                              if (this.live) {
                                 // Live playback starts up to five segments from the end; with 8
                                 // segments it starts at index 3, and with 3 segments at index 0.
                                 firstIndex = Math.max(0, count - 5);
                                 double streamDuration = -1.0;

                                 PlaybackService.streamDuration = streamDuration; // Not a timed playlist, so there is no duration
                                 PlaybackService.streamPosition = 0.0;
                              } else {
                                 // For an ended playlist, play starts at the segment holding
                                 // startPosition. Clamping to count - 1 makes sure at least the last
                                 // segment is sent even if the position is past the end.
                                 firstIndex = Math.min(
                                       this.segmentCountUpTo(segments, startPosition), count - 1);
                                 // Sums every EXTINF duration, because the MAX_VALUE limit is
                                 // never passed.
                                 double streamDuration = this.totalDuration(segments);

                                 PlaybackService.streamDuration = streamDuration;
                                 // Reports where playback really begins, not the requested time:
                                 // with segments of 4 s each and startPosition 10, this sums 4 + 4
                                 // = 8, and segmentCountUpTo above returns 2, so play starts at
                                 // the segment covering 8–12 s.
                                 PlaybackService.streamPosition = this.durationUpTo(segments, startPosition);
                              }
                              // The key cache lives for one pass over the playlist and is rebuilt
                              // on the next poll.
                              String lastKeyTag = null;
                              byte[] lastKey = null;
                              byte[] lastIv = null;

                              for (int index = firstIndex; index < count; ++index) {
                                 // The inherited running flag is checked before each segment so a
                                 // stopped server ends the stream at a segment boundary.
                                 if (!this.running) {
                                    break;
                                 }
                                 final PlaylistSegment seg = segments.get(index);
                                 String segmentUrl = seg.url;
                                 if (sentUrls.contains(segmentUrl)) {
                                    continue;
                                 }
                                 // Recording the URL before the fetch means each segment URL is
                                 // tried at most once per connection, whatever the outcome of its
                                 // transfer.
                                 sentUrls.add(segmentUrl);
                                 // For "#EXTINF:6.0," this gives 6000 ms, so the next poll waits
                                 // 6000 ms; a missing or unparsable duration gives -1, and the max
                                 // below raises it to 1000 ms.
                                 double duration = this
                                       .segmentDurationMillis(seg);
                                 pollInterval = Math.max(duration, 1000.0);

                                 // Only http and https addresses are fetched over the network; any
                                 // other value is treated as a local file path in the else branch.
                                 if (segmentUrl.startsWith("http://")
                                       || segmentUrl.startsWith("https://")) {
                                    byte[] keyData = null;
                                    byte[] iv = null;

                                    final String keyInfo = seg.keyTag;
                                    if (keyInfo != null) {
                                       // The key is fetched only when the key tag text changes.
                                       // Segments that share a tag reuse the cached key and IV;
                                       // without an IV attribute each segment's IV is its own
                                       // sequence number.
                                       if (!keyInfo.equals(lastKeyTag)) {
                                          // Captures an attribute value with or without quotes,
                                          // stopping at whitespace, a quote or a comma, so
                                          // METHOD=AES-128 and METHOD="AES-128" both give AES-128.
                                          final Matcher matcherMethod = Pattern.compile("METHOD=\"?([^\\s\",]*)\"?").matcher(keyInfo);
                                          String keyMethod = matcherMethod.find() ? matcherMethod.group(1) : null;

                                          // For any other METHOD, such as NONE, iv and keyData
                                          // both stay null and the segment is streamed as it is.
                                          if ("AES-128".equals(keyMethod)) {
                                             final Matcher ivMatcher = Pattern.compile("IV=\"?([^\\s\",]*)\"?").matcher(keyInfo);
                                             final String ivString = ivMatcher.find() ? ivMatcher.group(1) : null;
                                             // An explicit IV is hex-decoded after removing a
                                             // leading 0x; otherwise the media sequence number is
                                             // zero-padded to 32 hex digits, so sequence 7 gives
                                             // fifteen zero bytes followed by 0x07. With no
                                             // sequence number, sixteen zero bytes are used.
                                             iv = (ivString != null) ? CipherUtil.hexToBytes(ivString.replaceAll("^0x", "")) : ((seg.sequence != null) ? CipherUtil.hexToBytes(String.format("%032x", seg.sequence)) : new byte[16]);

                                             final Matcher uriMatcher = Pattern.compile("URI=\"?([^\\s\",]*)\"?").matcher(keyInfo);
                                             final String keyUriCandidate = uriMatcher.find() ? uriMatcher.group(1) : null;
                                             if (keyUriCandidate != null) {
                                                try {
                                                   // A relative key URI is resolved against the current
                                                   // playlist URL; "error" marks a failed resolution,
                                                   // and then the key stays null.
                                                   final String keyUrl = MediaUtils.resolveUrl(this.sourceUrl, keyUriCandidate);
                                                   if (!keyUrl.equals("error")) {

                                                      // FORCE_NETWORK makes OkHttp skip any response cache
                                                      // and always ask the server.
                                                      Request.Builder requestBuilder = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(keyUrl);
                                                      final List<String> excludedKeys = Arrays.asList("range", "user-agent");
                                                      final List<String> skippedHeaders = new ArrayList<>(excludedKeys);
                                                      try {
                                                         // Cookies from headerJson are sent only when the key
                                                         // has the same origin as the playlist; range and
                                                         // user-agent entries are always left out.
                                                         if (HttpServer.isDifferentOrigin(new URL(
                                                                     this.sourceUrl),
                                                               new URL(
                                                                     keyUrl))) {
                                                            skippedHeaders.add("cookie");
                                                         }
                                                         HttpServer.putJsonEntries(requestBuilder, this.headerJson, skippedHeaders);
                                                      } catch (final Exception ignored1) {
                                                      }

                                                      if (userAgent != null && !userAgent.isEmpty()) requestBuilder.addHeader("User-Agent", userAgent);

                                                      try (final Response response = this.httpClient.newCall(requestBuilder.build()).execute()) {
                                                         final ResponseBody responseBody = response.body();
                                                         // A failed status or a missing body leaves keyData
                                                         // null, which makes the check below skip this
                                                         // segment.
                                                         keyData = (response.isSuccessful() && responseBody != null) ? responseBody.bytes() : null;
                                                      } catch (final Exception ignored5) {
                                                      }
                                                   }
                                                } catch (final Exception ignored6) {
                                                }
                                             }
                                          }
                                          // When the key fetch fails, keyData stays null and the
                                          // segment is skipped below rather than sent encrypted;
                                          // the next segment fetches the key again.
                                          lastKey = keyData;
                                          lastIv = iv;
                                       } else {
                                          // On a repeated tag the IV is recomputed from this
                                          // segment's sequence number when the tag has no IV
                                          // attribute; otherwise the cached IV is reused as it is.
                                          iv = !keyInfo.contains("IV=") && lastIv != null && seg.sequence != null ? CipherUtil.hexToBytes(String.format("%032x", seg.sequence)) : lastIv;
                                          keyData = lastKey;  // last key still good
                                       }
                                       // Remembering the tag text lets the next segment with
                                       // identical text skip the key request.
                                       lastKeyTag = keyInfo;
                                    }
                                    // This case is only reached for an AES-128 tag whose key could
                                    // not be fetched; clearing lastKeyTag forces the next segment
                                    // to request the key again.
                                    if (iv != null && keyData == null) {
                                       lastKeyTag = null;
                                       continue;
                                    }
                                    Request.Builder requestBuilder = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(segmentUrl);
                                    try {
                                       final List<String> excludedKeys = Arrays.asList("range", "user-agent");
                                       final List<String> skippedHeaders = new ArrayList<>(excludedKeys);
                                       // The same origin rule as for keys: cookies go only to
                                       // segments on the playlist's origin.
                                       if (HttpServer.isDifferentOrigin(new URL(this.sourceUrl), new URL(segmentUrl))) {
                                          skippedHeaders.add("cookie");
                                       }
                                       HttpServer.putJsonEntries(requestBuilder, this.headerJson, skippedHeaders);
                                    } catch (final Exception ignored1) {
                                    }

                                    if (userAgent != null && !userAgent.isEmpty()) {
                                       requestBuilder.addHeader("User-Agent", userAgent);
                                    }
                                    // Set only when reading the body or writing to the client
                                    // fails; a failed request or a non-success status just moves
                                    // on to the next segment.
                                    boolean streamFailed = false;
                                    try (final Response response = this.httpClient.newCall(requestBuilder.build()).execute()) {
                                       if (response.isSuccessful() && response.body() != null) {
                                          try (final InputStream byteStreams = response.body().byteStream()) {
                                             final byte[] buff = new byte[4096];
                                             // Holds ciphertext bytes left over from the previous
                                             // read that did not fill a whole 16-byte AES block.
                                             ByteBuffer fileBuf = ByteBuffer.allocate(0);
                                             long bytesRead = 0L;
                                             // OkHttp reports -1 for an unknown length; bytesRead
                                             // then never equals it, so every block is decrypted
                                             // with NOPADDING.
                                             long end = response.body().contentLength();
                                             // Clearing idle under the lock on out waits for any
                                             // null packet that the timer is writing to finish
                                             // before the segment's first chunk.
                                             synchronized (out) {
                                                idle.set(false);
                                             }
                                             int len;
                                             while ((len = byteStreams.read(buff)) != -1 && running) {
                                                bytesRead += len;

                                                // Without a key the bytes are forwarded exactly as
                                                // read, one HTTP chunk per read.
                                                if (keyData == null) {
                                                   writeChunk(out, buff, len);
                                                } else {
                                                   // Append new data to fileBuf
                                                   ByteBuffer combined = ByteBuffer.allocate(fileBuf.remaining() + len);
                                                   combined.put(fileBuf);
                                                   combined.put(buff, 0, len);
                                                   ((Buffer) combined).flip();

                                                   // How many bytes are leftover that don't make a full block?
                                                   int leftover = combined.remaining() % 16;

                                                   // Example: with no carried bytes, a read of 1000
                                                   // bytes leaves 1000 % 16 = 8, so 992 bytes are
                                                   // decrypted and 8 are kept; a following read of 4096
                                                   // gives 4104 bytes, so 4096 are decrypted and 8 are
                                                   // kept again.
                                                   if (leftover > 0) {
                                                      // Save them for the next read iteration
                                                      ByteBuffer temp = combined.duplicate();
                                                      ((Buffer) temp).limit(combined.limit() - leftover);
                                                      fileBuf = ByteBuffer.allocate(leftover);
                                                      // combined was allocated on the heap and flipped, so
                                                      // its backing array starts at position 0 and the
                                                      // tail begins at index limit minus leftover.
                                                      fileBuf.put(combined.array(), combined.limit() - leftover, leftover);
                                                      ((Buffer) fileBuf).flip();
                                                      combined = temp;
                                                   } else {
                                                      fileBuf = ByteBuffer.allocate(0);
                                                   }

                                                   // Decrypt only if there is at least one full block
                                                   if (combined.remaining() >= 16) {
                                                      // Every byte left in combined is decrypted at once;
                                                      // the earlier trimming keeps this count a multiple
                                                      // of 16.
                                                      final int decryptLen = combined.remaining();
                                                      byte[] decryptBuff = new byte[decryptLen];
                                                      combined.get(decryptBuff);

                                                      // Padding is removed only when this read reached the
                                                      // reported content length, which is the segment's
                                                      // final ciphertext.
                                                      byte[] decrypted =
                                                            (bytesRead != end)
                                                                  ? CipherUtil.decrypt(keyData, iv, decryptBuff, "AES/CBC/NOPADDING")   // not done yet
                                                                  : CipherUtil.decrypt(keyData, iv, decryptBuff, "AES/CBC/PKCS5PADDING"); // last chunk

                                                      if (decrypted != null) {
                                                         // In CBC mode the last ciphertext block of this
                                                         // batch is the IV for the next batch. Because
                                                         // decrypted chunks are written only when decryption
                                                         // returns non-null, a batch that fails to decrypt is
                                                         // dropped and the IV stays unchanged.
                                                         iv = Arrays.copyOfRange(decryptBuff, decryptLen - 16, decryptLen);    // next IV
                                                         writeChunk(out, decrypted, decrypted.length);
                                                      }
                                                   }
                                                }
                                             }

                                             // Marks the gap until the next segment so the timer
                                             // starts sending null packets again.
                                             idle.set(true);
                                          } catch (final Exception ignored8) {
                                             streamFailed = true;
                                          }
                                       }
                                    } catch (final Exception ignored7) {
                                    }
                                    // A failed transfer leaves the rest of this playlist pass; the
                                    // outer loop still runs again while the playlist is live and
                                    // the server is running.
                                    if (streamFailed) {
                                       break;
                                    }
                                 } else {
                                    // Local segments are sent only when they are existing regular
                                    // files that lie inside the playlist's own folder.
                                    final File segmentFile = new File(segmentUrl);
                                    if (!segmentFile.exists() || segmentFile.isDirectory()) continue;
                                    if (!this.isInPlaylistFolder(segmentFile)) continue;

                                    try (FileInputStream fis = new FileInputStream(segmentFile)) {
                                       byte[] buf = new byte[4096];
                                       int read;

                                       // The same lock as for network segments keeps a null packet
                                       // from landing inside this file's chunks.
                                       synchronized (out) {
                                          idle.set(false);
                                       }

                                       while ((read = fis.read(buf)) != -1 && running) {
                                          writeChunk(out, buf, read);
                                       }

                                       idle.set(true);
                                    } catch (Exception ignored) {
                                       // A read or write error here ends the pass over the
                                       // segments, as streamFailed does for network segments.
                                       break;
                                    }
                                 }
                              }

                              // The timer is set after streaming, from the now taken before the
                              // fetch, so the time spent streaming counts toward the wait for the
                              // next poll.
                              lastSegTimer = now;
                              repeat = 0;
                           }
                        } else {
                           // Sleeps for the rest of the interval: with pollInterval 6000 and 2500
                           // ms since the last poll, it sleeps 3500 ms.
                           TimeUnit.MILLISECONDS.sleep((int) (pollInterval - (now - lastSegTimer)));
                        }
                     } while (this.live && this.running);
                     // The timer is stopped before the final chunk so no null packet can follow
                     // the end of the body.
                     timerArr[0].cancel();
                     timerArr[0].purge();
                     // A zero-length chunk ends the chunked body announced in the headers; idle is
                     // cleared first, under the same lock, to block a late null packet.
                     synchronized (out) {
                        idle.set(false);
                        writeChunk(out, new byte[0], 0);
                     }
                     out.flush();
                  } else {
                     // Only paths that start with /stream.mpeg are served; every other path gets a
                     // 404.
                     writeResponse(out, 404, new HashMap<>());
                  }
               } else {
                  // A 405 reply lists the three methods this handler accepts.
                  final HashMap<String, String> allowedJson = new HashMap<>();
                  allowedJson.put("Allow", "GET, HEAD, OPTIONS");
                  allowedJson.put("Connection", "close");
                  writeResponse(out, 405, allowedJson);
               }
            } else {
               // Preflight reply for browsers, with no body; it repeats the CORS values that the
               // stream response sends.
               final HashMap<String, String> allowedJson = new HashMap<>();
               allowedJson.put("Access-Control-Allow-Origin", "*");
               allowedJson.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
               allowedJson.put("Access-Control-Allow-Headers", "Content-Type");
               allowedJson.put("Access-Control-Max-Age", "3600");
               allowedJson.put("Connection", "close");
               writeResponse(out, 204, allowedJson);
            }
         }
      } catch (final Exception ignored) {
      } finally {
         // Runs on every path, including early returns and swallowed exceptions, so each socket is
         // closed exactly once by this handler.
         try {
            socket.close();
         } catch (final Exception ignored) {
         }
      }
   }

   /**
    * Returns false for network playlists and for any error. Otherwise the playlist's parent folder
    * must prefix the segment's canonical path. The added trailing separator keeps "/data/v" from
    * matching "/data/video/a.ts". Canonical paths resolve "..", so "/data/v/../w/a.ts" becomes
    * "/data/w/a.ts" and is rejected.
    */
   private boolean isInPlaylistFolder(final File segmentFile) {
      if (this.sourceUrl.startsWith("http://") || this.sourceUrl.startsWith("https://")) {
         return false;
      }
      try {
         final File baseDir = new File(this.sourceUrl).getCanonicalFile().getParentFile();
         if (baseDir == null) {
            return false;
         }
         String basePath = baseDir.getPath();
         if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
         }
         return segmentFile.getCanonicalPath().startsWith(basePath);
      } catch (final Exception e) {
         return false;
      }
   }

   /**
    * Reads whole seconds from a startPosition query value; a missing value, an empty value or
    * digits that overflow an int all give 0.
    */
   public static double parseStartPosition(final String path) {
   final Matcher m = Pattern
         .compile("startPosition=(\\d*)")
         .matcher(path);

         int startPosition = 0;

         if (m.find()) {
            final String posStr = m.group(1);
            if (posStr != null) {
               try {
                  startPosition = Integer.parseInt(posStr);
               } catch (final Exception ignored3) {
               }
            }
         }
         return startPosition;}
   /**
    * Passing MAX_VALUE means the limit check never stops the sum, so every parsable segment
    * counts.
    */
   public final double totalDuration(final List<PlaylistSegment> segments) {
      return this.sumDurationUpTo(segments, Double.MAX_VALUE);
   }

   /**
    * Used as the reported start position, so it lands on a segment boundary at or before upTo.
    */
   public final double durationUpTo(final List<PlaylistSegment> segments, final double upTo) {
      return this.sumDurationUpTo(segments, upTo);
   }

   /**
    * Sums EXTINF durations until {@code upTo} seconds have elapsed.
    * Pass {@link Double#MAX_VALUE} to sum the entire playlist.
    */
   public final double sumDurationUpTo(final List<PlaylistSegment> segments, final double upTo) {
      // Segments whose EXTINF has no parsable number are skipped and add nothing.
      double total = 0.0;
      for (final PlaylistSegment seg : segments) {
         final Matcher m = this.extinfPattern.matcher(seg.extinf);
         if (!m.find()) continue;
         final String val = m.group(1);
         if (val == null) continue;
         try {
            final double segDuration = Double.parseDouble(val);
            // Stops before the first segment that would pass the limit: for durations 4, 4, 4 and
            // upTo 10 the sum is 8, because adding the third would make 12.
            if (total + segDuration > upTo) break;
            total += segDuration;
         } catch (final Exception ignored) {

         }
      }
      return total;
   }

   /**
    * Returns how many segments from the top of the playlist account
    * for the first {@code upTo} seconds — used to resume a VOD stream.
    */
   public final int segmentCountUpTo(final List<PlaylistSegment> segments, final double upTo) {
      // Counts only segments with a parsable duration, so an index into the full list can be off
      // when some EXTINF lines cannot be parsed.
      double total = 0.0;
      int count = 0;
      for (final PlaylistSegment seg : segments) {
         final Matcher m = this.extinfPattern.matcher(seg.extinf);
         if (!m.find()) continue;
         final String val = m.group(1);
         if (val == null) continue;
         try {
            total += Double.parseDouble(val);
         } catch (final Exception ignored) {
            continue;
         }
         // The segment whose running total first exceeds upTo is the one that holds upTo, and its
         // index equals count: for 4, 4, 4 and upTo 10, count is 2.
         if (total > upTo) break;
         count++;
      }
      return count;
   }


/**
 * Loads the playlist at {@code sourceUrl}, either from a local file or via an
 * HTTP GET, and returns its media segments.
 *
 * <p>After an HTTP load {@code sourceUrl} is set to the URL of the response; if
 * that URL has a different origin, the cookie entry is removed from the header JSON.
 *
 * <ul>
 *   <li>If an {@code #EXT-X-STREAM-INF} tag is found, the next non-comment line
 *       is taken as the URL of a nested playlist; {@code sourceUrl} is switched to
 *       it and its segments are returned by a recursive call.</li>
 *   <li>Otherwise every non-comment line after an {@code #EXTINF} tag becomes a
 *       segment carrying the last {@code #EXT-X-KEY} tag and its media sequence number.</li>
 *   <li>If an {@code #EXT-X-ENDLIST} tag is found the playlist is marked as
 *       complete ({@code this.live = false}).</li>
 * </ul>
 */
   public final List<PlaylistSegment> fetchPlaylist() {
         final List<PlaylistSegment> segments = new ArrayList<>();
         String listText;
         // Any value that is not an http or https URL is read as a local file path.
         if (!this.sourceUrl.startsWith("http://") && !this.sourceUrl.startsWith("https://")) {
            listText = FileUtils.readFile(this.sourceUrl);
         } else {
            final Request.Builder requestBuilder = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(this.sourceUrl);
            final List<String> excludedKeys = Arrays.asList("range", "user-agent");
            final List<String> skippedHeaders = new ArrayList<>(excludedKeys);
            // The first request sends cookies from headerJson; they are removed only after a
            // redirect to another origin is seen below.
            HttpServer.putJsonEntries(requestBuilder, headerJson, skippedHeaders);
            if (userAgent != null && !userAgent.isEmpty()) {
               requestBuilder.addHeader("User-Agent", userAgent);
            }
            // "error" contains no tags and no lines that can follow an #EXTINF, so a failed
            // request yields an empty segment list and the caller's retry count goes up.
            listText = "error";
            try (final Response response = this.httpClient.newCall(requestBuilder.build()).execute()) {
               if (response.isSuccessful() && response.body() != null) {
                  listText = response.body().string();
                  try {
                     // Compares the requested URL with the final URL after OkHttp followed
                     // redirects.
                     if (HttpServer.isDifferentOrigin(new URL(this.sourceUrl), new URL(response.request().url().toString()))) {
                         try {
                             final JSONObject object = new JSONObject(headerJson);
                             // Iterate over all keys
                             for (final Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                                 final String key = keys.next();
                                 if (key.equalsIgnoreCase("cookie")) { // case-insensitive check
                                     object.remove(key);
                                     break; // Once removed, break
                                 }
                             }
                             // The rewritten JSON is kept in the field, so later playlist, key and
                             // segment requests also go without the cookie.
                             headerJson = object.toString();
                         } catch (final Exception ignored7) {
                         }
                     }
                     // Later relative URIs and later polls use the address after the redirect.
                     this.sourceUrl = response.request().url().toString();
                  } catch (final Exception ignored2) {
                  }
               } else {
                  listText = "error";
               }
            } catch (final Exception ignored3) {
            }
         }

         // The first segment gets this number and each later segment gets the next one; with no
         // tag, numbering starts at 0.
         final Matcher seqMatcher = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:\\s*(\\d+)").matcher(listText);
         int mediaSequence = 0;
         if (seqMatcher.find()) {
           final String seqStr = seqMatcher.group(1);
           if (seqStr != null) {
              mediaSequence = Integer.parseInt(seqStr);
           }
         }

         // \R matches any line break, so CRLF and LF playlists split the same way.
         final String[] lines = listText.split("\\R");
         // keyTag carries over from segment to segment until another #EXT-X-KEY line replaces it.
         String keyTag = null;
         String extinfLine = null;
         String nestedRef = null;

         for (final String raw : lines) {
               String line = raw.trim();

               if (line.startsWith("#EXT-X-KEY:")) {
                  keyTag = line;
               } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                  nestedRef = line;
               } else if (line.startsWith("#EXTINF:")) {
                  extinfLine = line;
               } else if (!line.startsWith("#")) {

                  // The first non-comment line after an #EXT-X-STREAM-INF tag selects the nested
                  // playlist; whatever the helper picks from all lines takes its place when it is
                  // not empty.
                  if (nestedRef != null) {
                     final String nestedUrl = MediaUtils.parseHlsStreamUrl(lines);

                     if (!nestedUrl.isEmpty()) {
                        line = nestedUrl;
                     }

                     final String nestedFinalUrl;
                     // For a local path the text up to the last slash is the folder:
                     // "/sdcard/v/master.m3u8" and "low/index.m3u8" give
                     // "/sdcard/v/low/index.m3u8".
                     if (!this.sourceUrl.startsWith("http://") && !this.sourceUrl.startsWith("https://")) {
                        nestedFinalUrl = this.sourceUrl
                              .substring(0, this.sourceUrl.lastIndexOf("/") + 1) + line;
                     } else {
                        nestedFinalUrl = MediaUtils.resolveUrl(this.sourceUrl, line);
                     }

                     if (!nestedFinalUrl.equals("error")) {
                        this.sourceUrl = nestedFinalUrl;
                        // sourceUrl stays pointing at the nested playlist, so later polls fetch it
                        // directly instead of the master playlist.
                        return this.fetchPlaylist();
                     }
                  } else if (extinfLine != null && !extinfLine.isEmpty()) {

                     // Built the same way as the nested URL: relative to the playlist's folder for
                     // local files, or resolved against sourceUrl for network playlists.
                     final String segmentUrl;
                     if (!this.sourceUrl.startsWith("http://") && !this.sourceUrl.startsWith("https://")) {
                        segmentUrl = this.sourceUrl
                              .substring(0, this.sourceUrl.lastIndexOf("/") + 1) + line;
                     } else {
                        segmentUrl = MediaUtils.resolveUrl(this.sourceUrl, line);
                     }

                     if (!segmentUrl.equals("error")) {
                        // Clearing extinfLine makes a URI line count as a segment only when a
                        // fresh #EXTINF came before it.
                        segments.add(new PlaylistSegment(keyTag, extinfLine, segmentUrl, mediaSequence++));
                        extinfLine = null;
                    }
                 }
              } else if (line.startsWith("#EXT-X-ENDLIST")) {
                  // This runs during the same fetch, so the caller sees the change as soon as this
                  // method returns.
                  this.live = false; // playlist is complete
               }
         }
         return segments;
      }

      /**
       * Converts the EXTINF seconds to milliseconds, for example 4.5 to 4500; -1 signals a missing
       * or unparsable duration.
       */
      public final double segmentDurationMillis(final PlaylistSegment seg) {
         final Matcher m = this.extinfPattern.matcher(seg.extinf);
         if (!m.find()) return -1;
         final String val = m.group(1);
         if (val == null) return -1;
         try {
            return Double.parseDouble(val) * 1000.0;
         } catch (final Exception ignored) {
         return -1;
         }
      }


   public interface ProxyCallback {
   }
}
