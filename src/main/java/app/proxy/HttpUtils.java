/*
 * Performs blocking HTTP calls with HttpURLConnection and turns response bodies into text.
 * openGetConnection and request both set up a connection the same way: redirects followed,
 * 15-second connect and read timeouts, an optional User-Agent, and either a Cache-Control header
 * or headers parsed from a JSON object string. request can also send a form-encoded POST body
 * built by buildQuery. It reads accepted responses through readText, which decodes the body with
 * the charset taken from the Content-Type. No state is shared between calls.
 */
package app.proxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpUtils {
    public static String readText(InputStream input, String contentType) {
        String charset = "UTF-8";
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String param = part.trim();
                if (param.toLowerCase().startsWith("charset=")) {
                    // The 8 characters skipped are "charset=", so "text/html; charset=ISO-8859-1"
                    // yields "ISO-8859-1". A later charset parameter overrides an earlier one.
                    charset = param.substring(8);
                }
            }
        }
        StringBuilder str = new StringBuilder();
        try {
            // An unknown charset name makes the reader constructor throw, which the catch below
            // absorbs, so the result is an empty string.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, charset), 512)) {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // readLine drops "\n" and "\r\n" terminators alike, so every line ends in "\n"
                    // here.
                    str.append(line).append("\n");
                }
            }
        } catch (Exception | OutOfMemoryError e) {
        }
        // Whatever was read before an exception or OutOfMemoryError is still returned. The trim
        // removes the trailing "\n" added after the last line, as well as any leading whitespace.
        return str.toString().trim();
    }

    /**
     * Returns an open connection only on 200 or 206, which the caller must disconnect; any other
     * status or exception disconnects it and gives null.
     */
    public static HttpURLConnection openGetConnection(String urlString, String headers, String userAgent) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Redirects are followed automatically, so the status checked below normally comes
            // from the final hop.
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            if (userAgent != null && !userAgent.isEmpty()) {
                urlConnection.setRequestProperty("User-Agent", userAgent);
            }
            // Cache-Control is sent only when no custom headers are given. A non-empty headers
            // string replaces it entirely.
            if (headers == null || headers.isEmpty()) {
                urlConnection.setRequestProperty("Cache-Control", "no-cache");
            } else {
                try {
                    // If headers is not a valid JSON object, the constructor throws and no custom
                    // header is set. The GET is still made.
                    JSONObject json = new JSONObject(headers);
                    JSONArray keys = json.names();
                    // names() is null only for an empty object, whose length is 0, so the loop
                    // body never runs with null keys.
                    for (int i = 0; i < json.length(); i++) {
                        if (keys != null) {
                            // A range header always restarts from the first byte; user-agent is set above
                            if (keys.getString(i).equalsIgnoreCase("range")) {
                                urlConnection.setRequestProperty(keys.getString(i), "bytes=0-");
                            } else if (!keys.getString(i).equalsIgnoreCase("user-agent")) {
                                // Non-string JSON values are sent as their text, so {"X-Id": 5}
                                // sends "X-Id: 5".
                                urlConnection.setRequestProperty(keys.getString(i), json.get(keys.getString(i)).toString());
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
            urlConnection.setRequestMethod("GET");
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                return urlConnection;
            }
            urlConnection.disconnect();
            return null;
        } catch (Exception e2) {
            if (urlConnection != null) urlConnection.disconnect();
            return null;
        }
    }

    /**
     * Produces "k=v" pairs joined by "&", with both parts URL-encoded as UTF-8. For example, {"a
     * b": "c&d"} gives "a+b=c%26d". The pair order follows HashMap iteration, and an empty map
     * gives "".
     */
    public static String buildQuery(HashMap<String, String> postData) throws UnsupportedEncodingException {
        StringBuilder postDataBuilder = new StringBuilder();
        boolean fp = true;
        for (Map.Entry<String,String> var : postData.entrySet()) {
            if (fp) {
                fp = false;
            } else {
                postDataBuilder.append("&");
            }
            postDataBuilder.append(URLEncoder.encode(var.getKey(), "UTF-8"));
            postDataBuilder.append("=");
            postDataBuilder.append(URLEncoder.encode(var.getValue(), "UTF-8"));
        }
        return postDataBuilder.toString();
    }

    /**
     * Returns the decoded response body, or the literal "error" if the status is not accepted or
     * anything throws. Header handling matches openGetConnection.
     */
    public static String request(String urlString, HashMap<String, String> postData, String headers, String userAgent) {
        String result = "error";
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            if (userAgent != null && !userAgent.isEmpty()) {
                urlConnection.setRequestProperty("User-Agent", userAgent);
            }
            if (headers == null || headers.isEmpty()) {
                urlConnection.setRequestProperty("Cache-Control", "no-cache");
            } else {
                try {
                    JSONObject json = new JSONObject(headers);
                    JSONArray keys = json.names();
                    for (int i = 0; i < json.length(); i++) {
                        if (keys != null) {
                            if (keys.getString(i).equalsIgnoreCase("range")) {
                                urlConnection.setRequestProperty(keys.getString(i), "bytes=0-");
                            } else if (!keys.getString(i).equalsIgnoreCase("user-agent")) {
                                urlConnection.setRequestProperty(keys.getString(i), json.get(keys.getString(i)).toString());
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
            // A null or empty postData map means a plain GET. Otherwise the map becomes a
            // form-encoded POST body.
            if (postData == null || postData.isEmpty()) {
                urlConnection.setRequestMethod("GET");
            } else {
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // The body must be written and the stream closed before getResponseCode is called,
                // because that call sends the request.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(postData));
                writer.flush();
                writer.close();
                os.close();
            }
            int responseCode = urlConnection.getResponseCode();
            // Besides 200 and 206, the body is also read for 301 and 302. These statuses can still
            // arrive when HttpURLConnection declines to follow a redirect, such as one that
            // switches between http and https.
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_PARTIAL
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                InputStream in = urlConnection.getInputStream();
                result = readText(in, urlConnection.getContentType());
                in.close();
            }
        } catch (Exception | OutOfMemoryError e) {
        } finally {
            // The connection is released on every path, including after a caught exception.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }
}
