package id.valbetec.android.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POST requests with a form body.
 */
public class HttpPostHandler {

    /**
     * Posts params (already in the form "a=1&b=2") to the url and returns the answer's body, or ""
     * when there is none or the status is not 2xx.
     */
    public String sendPOSTRequest(String params, String reqUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try {
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(params.getBytes(StandardCharsets.UTF_8));
                }
                if (conn.getResponseCode() / 100 != 2) {
                    return "";
                }
                return HttpGetHandler.readAll(conn.getInputStream());
            } finally {
                conn.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return "";
        }
    }
}
