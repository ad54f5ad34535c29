/*
 * Base for a small socket server plus helpers for proxying over OkHttp. start binds the listening
 * socket on a background thread and hands each accepted connection to a fixed pool that calls the
 * subclass's handleClient; stop clears the running flag, shuts the pool down and closes the
 * socket, which ends the accept loop. The static writers emit a raw HTTP/1.1 status line, headers
 * and chunked body pieces, and the other static helpers copy headers from JSON onto an OkHttp
 * request, extract a URL's path and query, and compare origins. Two OkHttp interceptors retry on
 * IOException and ask the origin for an unencoded body.
 */
package app.proxy;

import androidx.annotation.NonNull;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class HttpServer {
    /**
     * Fixed at construction; the socket binds to it when the accept thread runs.
     */
    public final int port;
    /**
     * Written by the accept thread and closed by stop from another thread, hence volatile; null
     * until that thread has run.
     */
    public volatile ServerSocket serverSocket;
    /**
     * Null until start creates the pool that runs handleClient.
     */
    public ExecutorService executor;
    /**
     * Shared between the accept thread and callers of start and stop; once false, an accept
     * failure is read as shutdown rather than an error.
     */
    public volatile boolean running;

    public HttpServer(int port) {
        this.port = port;
    }

    /**
     * Sets one header per JSON key, skipping keys whose lower-case form is in skipEntries, so that
     * list must hold lower-case names; header replaces an earlier value of the same name. A null
     * or empty string does nothing, and an exception, such as bad JSON or a value OkHttp rejects,
     * ends the loop silently with earlier headers kept.
     */
    public static void putJsonEntries(Request.Builder requestBuilder, String string, List<String> skipEntries) {
        if (string == null || string.isEmpty()) return;
        try {
            JSONObject entries = new JSONObject(string);
            Iterator<String> iterator = entries.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!skipEntries.contains(key.toLowerCase(Locale.ENGLISH))) {
                    String value = entries.getString(key);
                    requestBuilder.header(key, value);
                }
            }
        } catch (Exception ignore) {
        }
    }

    public static String pathWithQuery(String url) {
        try {
            URL parsed = new URL(url);
            StringBuilder path = new StringBuilder(parsed.getPath());
            String query = parsed.getQuery();
            if (query != null) {
                path.append("?").append(query);
            }
            return path.toString();
        } catch (Exception e) {
            return "error";
        }
    }

    public static boolean isDifferentOrigin(URL self, URL target) {
        String selfDomain = self.getProtocol() + "://" + self.getHost();
        String targetDomain = target.getProtocol() + "://" + target.getHost();
        return !selfDomain.equals(targetDomain);
    }

    // Write chunk of data to the output stream
    public static void writeChunk(OutputStream output, byte[] buffer, int size) throws IOException {
        // Frames one piece of a chunked body as hex size, CRLF, the bytes, CRLF. A 4096-byte piece
        // starts with "1000"; size 0 writes "0\r\n\r\n", the terminating chunk, so that call ends
        // the body. Nothing is flushed here.
        output.write(Integer.toHexString(size).getBytes());
        output.write("\r\n".getBytes());
        output.write(buffer, 0, size);
        output.write("\r\n".getBytes());
    }

    // Write status line and headers
    public static void writeResponse(OutputStream output, int responseCode, HashMap<String, String> headers) throws IOException {
        // Get HTTP status message
        String statusMessage;
        switch (responseCode) {
            // Informational
            case 100:
                statusMessage = "Continue";
                break;
            case 101:
                statusMessage = "Switching Protocols";
                break;
            case 102:
                statusMessage = "Processing";
                break;
            case 103:
                statusMessage = "Early Hints";
                break;

            // Success
            case 200:
                statusMessage = "OK";
                break;
            case 201:
                statusMessage = "Created";
                break;
            case 202:
                statusMessage = "Accepted";
                break;
            case 203:
                statusMessage = "Non-Authoritative Information";
                break;
            case 204:
                statusMessage = "No Content";
                break;
            case 205:
                statusMessage = "Reset Content";
                break;
            case 206:
                statusMessage = "Partial Content";
                break;
            case 207:
                statusMessage = "Multi-Status";
                break;
            case 208:
                statusMessage = "Already Reported";
                break;
            case 226:
                statusMessage = "IM Used";
                break;

            // Redirection
            case 300:
                statusMessage = "Multiple Choices";
                break;
            case 301:
                statusMessage = "Moved Permanently";
                break;
            case 302:
                statusMessage = "Found";
                break;
            case 303:
                statusMessage = "See Other";
                break;
            case 304:
                statusMessage = "Not Modified";
                break;
            case 305:
                statusMessage = "Use Proxy";
                break;
            case 307:
                statusMessage = "Temporary Redirect";
                break;
            case 308:
                statusMessage = "Permanent Redirect";
                break;

            // Client Error
            case 400:
                statusMessage = "Bad Request";
                break;
            case 401:
                statusMessage = "Unauthorized";
                break;
            case 402:
                statusMessage = "Payment Required";
                break;
            case 403:
                statusMessage = "Forbidden";
                break;
            case 404:
                statusMessage = "Not Found";
                break;
            case 405:
                statusMessage = "Method Not Allowed";
                break;
            case 406:
                statusMessage = "Not Acceptable";
                break;
            case 407:
                statusMessage = "Proxy Authentication Required";
                break;
            case 408:
                statusMessage = "Request Timeout";
                break;
            case 409:
                statusMessage = "Conflict";
                break;
            case 410:
                statusMessage = "Gone";
                break;
            case 411:
                statusMessage = "Length Required";
                break;
            case 412:
                statusMessage = "Precondition Failed";
                break;
            case 413:
                statusMessage = "Payload Too Large";
                break;
            case 414:
                statusMessage = "URI Too Long";
                break;
            case 415:
                statusMessage = "Unsupported Media Type";
                break;
            case 416:
                statusMessage = "Range Not Satisfiable";
                break;
            case 417:
                statusMessage = "Expectation Failed";
                break;
            case 418:
                statusMessage = "I'm a teapot";
                break;
            case 421:
                statusMessage = "Misdirected Request";
                break;
            case 422:
                statusMessage = "Unprocessable Entity";
                break;
            case 423:
                statusMessage = "Locked";
                break;
            case 424:
                statusMessage = "Failed Dependency";
                break;
            case 425:
                statusMessage = "Too Early";
                break;
            case 426:
                statusMessage = "Upgrade Required";
                break;
            case 428:
                statusMessage = "Precondition Required";
                break;
            case 429:
                statusMessage = "Too Many Requests";
                break;
            case 431:
                statusMessage = "Request Header Fields Too Large";
                break;
            case 451:
                statusMessage = "Unavailable For Legal Reasons";
                break;

            // Server Error
            case 500:
                statusMessage = "Internal Server Error";
                break;
            case 501:
                statusMessage = "Not Implemented";
                break;
            case 502:
                statusMessage = "Bad Gateway";
                break;
            case 503:
                statusMessage = "Service Unavailable";
                break;
            case 504:
                statusMessage = "Gateway Timeout";
                break;
            case 505:
                statusMessage = "HTTP Version Not Supported";
                break;
            case 506:
                statusMessage = "Variant Also Negotiates";
                break;
            case 507:
                statusMessage = "Insufficient Storage";
                break;
            case 508:
                statusMessage = "Loop Detected";
                break;
            case 510:
                statusMessage = "Not Extended";
                break;
            case 511:
                statusMessage = "Network Authentication Required";
                break;

            // Non-Standard
            case 520:
                statusMessage = "Unknown Error";
                break;
            case 521:
                statusMessage = "Web Server Is Down";
                break;
            case 522:
                statusMessage = "Connection Timed Out";
                break;
            case 523:
                statusMessage = "Origin Is Unreachable";
                break;
            case 524:
                statusMessage = "A Timeout Occurred";
                break;
            case 525:
                statusMessage = "SSL Handshake Failed";
                break;
            case 526:
                statusMessage = "Invalid SSL Certificate";
                break;
            case 527:
                statusMessage = "Railgun Error";
                break;

            // Codes not listed are still written with their number, with "Unknown Status" as the
            // phrase.
            default:
                statusMessage = "Unknown Status";
                break;
        }

        // Write status line
        output.write(("HTTP/1.1 " + responseCode + " " + statusMessage + "\r\n").getBytes());

        // Write headers
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Headers go out in HashMap iteration order, which is unspecified, each as "Name:
            // value" with no validation, so values must not contain CR or LF.
            output.write((header.getKey() + ": " + header.getValue() + "\r\n").getBytes());
        }

        // End headers section
        output.write("\r\n".getBytes());
        // The flush after the blank line sends the head to the client before any body is written.
        output.flush();
    }

    public final void start() {
        // Set before the accept thread starts, so a stop that follows at once is still seen by the
        // loop.
        running = true;

        int cores = Runtime.getRuntime().availableProcessors();
        // Five threads per core, e.g. 20 on four cores; further connections wait in the pool's
        // queue, each holding its open socket.
        executor = Executors.newFixedThreadPool(cores * 5);

        new Thread(() -> {
            try {
                // The socket is bound on the background thread, so start returns before binding,
                // and a bind failure such as a port in use is only printed.
                serverSocket = new ServerSocket(port);
                // A stop() that came before the socket was set could not close it.
                if (!running) serverSocket.close();

                while (running) {
                    try {
                        Socket client = serverSocket.accept();
                        // The base class never closes client; that is left to handleClient on its
                        // pool thread.
                        executor.submit(() -> handleClient(client));
                    } catch (Exception e) {
                        // After stop, the closed socket makes accept throw and a submit to the
                        // shut-down pool is rejected; with running false these fall through and
                        // the loop exits. The same failures while running are printed and end the
                        // loop, though running stays true.
                        if (running) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    // Handled by subclasses
    public abstract void handleClient(Socket client);

    /**
     * Clears running before closing the socket so the resulting accept failure is read as
     * shutdown. shutdownNow interrupts handlers already running. executor is null if start was
     * never called, and then there is nothing to shut down.
     */
    public final void stop() {
        running = false;
        if (executor != null) executor.shutdownNow();
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Calls chain.proceed for the same request up to maxAttempts times and returns the first
     * response obtained.
     */
    public static final class RetryInterceptor implements Interceptor {
        public final int maxAttempts;

        public RetryInterceptor() {
            // Three attempts in total, so at most two retries.
            this.maxAttempts = 3;
        }

        @NonNull
        @Override
        public final Response intercept(@NonNull Chain chain) throws IOException {
            IOException lastException = null;

            // Retry logic: Try the request up to maxAttempts times
            for (int attempt = 1; attempt <= maxAttempts; attempt++) {
                // Any response, whatever its status code, ends the loop; only a thrown exception
                // leads to another pass, with no delay between passes.
                try {
                    // Attempt to proceed with the request
                    return chain.proceed(chain.request()); // Return the response if successful
                } catch (Exception e) {
                    // Only an IOException is retried
                    if (!(e instanceof IOException)) {
                        throw e;
                    }
                    // Kept as the cause of the final exception; with three attempts it is always
                    // set by the time the loop ends.
                    lastException = (IOException) e;
                }
            }

            // If all attempts fail, throw the last exception
            throw new IOException("All retry attempts failed. Last exception: " +
                    (lastException != null ? lastException.getMessage() : "Initial placeholder exception"), lastException);
        }
    }

    /**
     * Asks the origin for the body as stored. Without an Accept-Encoding OkHttp asks for gzip and
     * unpacks it, dropping the Content-Length and Content-Encoding that the proxies pass on.
     */
    public static final class RequestInterceptor implements Interceptor {
        @NonNull
        @Override
        public final Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request();
            // A request that already names an encoding is sent unchanged; otherwise "identity" is
            // set on a rebuilt copy.
            if (request.header("Accept-Encoding") != null) return chain.proceed(request);
            return chain.proceed(request.newBuilder().header("Accept-Encoding", "identity").build());
        }
    }
}
