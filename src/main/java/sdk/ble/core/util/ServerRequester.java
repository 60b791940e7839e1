package sdk.ble.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Synchronous HTTP calls to the SDK's server. The server's base URL is a setting: while it is unset
 * every request throws, and the callers' own failure paths run. Responses are returned as the raw
 * (encrypted) body text.
 */
public class ServerRequester {

    /**
     * Used for both connect and read, so one call can block about 20 s. On Android a call on the
     * main thread throws NetworkOnMainThreadException.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * volatile, so a URL set on one thread is seen by the threads making requests.
     */
    private static volatile String baseUrl;

    private ServerRequester() {
    }

    /**
     * Sets the server's base URL, e.g. "https://example.com/api". Null turns requests off.
     */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * Fetches the device info file for an app id.
     */
    public static String request(String appId) throws IOException {
        // The app id is URL-encoded, so "&" or spaces can't split the query. Null is sent as
        // empty.
        return get("/device-info?appId=" + encode(appId));
    }

    /**
     * Registers one device with the server.
     */
    public static String registerDevice(String appId, String mac, String sign) throws IOException {
        // Each value is encoded on its own. A null mac or sign is sent as an empty field.
        String body = "appId=" + encode(appId) + "&mac=" + encode(mac) + "&sign=" + encode(sign);
        return post("/register-device", body);
    }

    private static String get(String path) throws IOException {
        HttpURLConnection connection = open(path);
        try {
            connection.setRequestMethod("GET");
            return readResponse(connection);
        } finally {
            // Disconnected in finally, on error paths as well.
            connection.disconnect();
        }
    }

    private static String post(String path, String formBody) throws IOException {
        HttpURLConnection connection = open(path);
        try {
            connection.setRequestMethod("POST");
            // Needed before getOutputStream, or the connection refuses a body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(formBody.getBytes(StandardCharsets.UTF_8));
            } finally {
                // The body stream is closed before the response is read.
                out.close();
            }
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String path) throws IOException {
        // Read once into a local, so a concurrent setBaseUrl can't change it between the check and
        // the use.
        String base = baseUrl;
        if (base == null || base.isEmpty()) {
            throw new IOException("server base URL is not set");
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static String readResponse(HttpURLConnection connection) throws IOException {
        // Any non-2xx code throws with the code, so callers handle it like a network failure. The
        // error body is not read.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code);
        }
        InputStream in = connection.getInputStream();
        try {
            return FileStorage.readAll(in);
        } finally {
            in.close();
        }
    }

    private static String encode(String value) throws IOException {
        // The "UTF-8" overload declares UnsupportedEncodingException, which is an IOException.
        // Spaces become "+".
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
