/*
 * Each instance swaps JVM-wide defaults, namely the proxy selector and HttpsURLConnection's socket
 * factory and hostname verifier, and puts the previous ones back in close, so it must be closed,
 * as the tests do with try-with-resources. Construction generates a key pair with the JDK's
 * keytool, then starts an accept loop on a loopback port that serves each proxy client on its own
 * thread. A test puts host answers into the map before the request is made, then reads the queue,
 * which fills as each tunnelled request is served.
 */
package net.cyravio.free.ui;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Test helper that stands in for the internet over loopback: while open, the JVM sends every host but
 * 127.0.0.1 through a proxy here. For a host in {@link #answers} the proxy opens the tunnel itself with a
 * throw-away certificate (which HttpsURLConnection is made to trust), records the request as
 * "METHOD host/path" plus a line with its body, and answers it with that host's text; other hosts are refused.
 */
public final class LoopbackInternet implements Closeable {
    /**
     * Maps a host name, without its port, to the text returned for any request to it; it is read
     * on every connection, so it can be changed between requests.
     */
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Holds one entry per served request: "METHOD host/path", a newline, then the body; a refused
     * host adds nothing.
     */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Port 0 lets the system pick a free port, bound to loopback only, with a backlog of 50.
     */
    private final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /**
     * The server side of each tunnel, holding the generated key; it is initialised in the
     * constructor.
     */
    private final SSLContext origin = SSLContext.getInstance("TLS");
    /**
     * These three are captured by the field initialisers, which run before the constructor
     * replaces the defaults, so close can put the earlier ones back.
     */
    private final ProxySelector selector = ProxySelector.getDefault();
    private final SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public LoopbackInternet() throws Exception {
        // The temp file is deleted so that keytool creates a fresh PKCS12 keystore at that path
        // instead of finding an empty file there.
        File store = File.createTempFile("origin", ".p12");
        store.delete();
        store.deleteOnExit();
        // Runs the JDK's keytool and waits for it to end before the keystore is loaded; the key is
        // valid for two days.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "origin", "-keyalg", "RSA",
                "-dname", "CN=origin", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret")
                .redirectErrorStream(true).start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        origin.init(keyManagers.getKeyManagers(), null, null);

        SSLContext trusting = SSLContext.getInstance("TLS");
        // Accepts any server chain, so clients take the proxy's self-made certificate for every
        // host.
        trusting.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting.getSocketFactory());
        // Any host name matches, because the certificate's CN is not one of the hosts requested.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        Proxy here = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY : here);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The accept loop runs on its own thread and ends when close() shuts the server socket,
        // which makes accept throw and isClosed return true.
        new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    /**
     * Handles one proxied connection: the first head is read as a CONNECT for host and port, and
     * for an answered host the proxy replies 200, speaks TLS as that host over the same socket,
     * reads one request and answers it.
     */
    private void serve(Socket client) {
        try (Socket ignored = client) {
            client.setSoTimeout(5000);
            String target = head(client.getInputStream()).split(" ")[1];
            // Strips the port: "CONNECT apps.localhost:443 HTTP/1.1" gives target
            // "apps.localhost:443" and host "apps.localhost".
            String host = target.substring(0, target.lastIndexOf(':'));
            String answer = answers.get(host);
            OutputStream out = client.getOutputStream();
            if (answer == null) {
                // Unanswered hosts get 403, and nothing is recorded for them.
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // Wraps the already connected socket with autoClose true, so closing tls also closes
            // the client; the proxy takes the server role in the handshake.
            SSLSocket tls = (SSLSocket) origin.getSocketFactory().createSocket(client, host, client.getPort(), true);
            tls.setUseClientMode(false);
            String request = head(tls.getInputStream());
            int length = 0;
            for (String line : request.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    // "content-length:" is 15 characters, so "Content-Length: 42" yields 42;
                    // without the header the body is read as empty.
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            // readNBytes waits for exactly that many bytes, or returns fewer at the end of the
            // stream.
            String body = new String(tls.getInputStream().readNBytes(length), StandardCharsets.UTF_8);
            String[] words = request.split(" ");
            // "POST /pkg/6.0.0/feedback.php HTTP/1.1" splits into method and path and is recorded
            // as "POST apps.localhost/pkg/6.0.0/feedback.php" followed by the body.
            requests.add(words[0] + " " + host + words[1] + "\n" + body);
            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            // Content-Length uses the UTF-8 byte count, and Connection: close keeps the client
            // from reusing the tunnel.
            tls.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + reply.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            tls.getOutputStream().write(reply);
            tls.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads one byte at a time up to the blank line that ends a head, so no byte after it is taken
     * from the stream; the body, or the TLS handshake that follows a CONNECT, stays unread for the
     * next reader. Returns what it has if the stream ends first.
     */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            head.write(b);
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    @Override
    public void close() throws IOException {
        // Closing the server socket stops the accept loop; connections already accepted keep their
        // own sockets.
        proxy.close();
        ProxySelector.setDefault(selector);
        HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        HttpsURLConnection.setDefaultHostnameVerifier(verifier);
    }
}
