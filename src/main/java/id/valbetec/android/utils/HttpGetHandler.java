package id.valbetec.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET requests whose answer is a JSON object.
 */
public class HttpGetHandler {

    /**
     * Returns the answer of the url as a JSON object, or null when there is no answer, the status
     * is not 2xx or the body is not a JSON object.
     */
    public JSONObject makeServiceCall(String reqUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try {
                if (conn.getResponseCode() / 100 != 2) {
                    return null;
                }
                return new JSONObject(readAll(conn.getInputStream()));
            } finally {
                conn.disconnect();
            }
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
