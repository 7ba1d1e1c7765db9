/*
 * Sends HTTP requests to the chosen server and returns the reply text. GET passes a null body and
 * POST passes a form-encoded one, and request picks the method from whether the body is null.
 * App.sServer is read on every call, so changing it redirects later requests. Each step that can
 * fail is inside a catch, so callers see only text and must treat "" as failure.
 */
package com.zalmelix.eschoolforteachers;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Talks to the school's server: the page is appended to App.sServer, or to App.API_SERVER while no
 * server is chosen. Each call returns the reply body, or "" when the request fails.
 */
public class API {

    /**
     * A null body makes request leave the method as GET and send no body.
     */
    public static String GET(String page) {
        return request(page, null);
    }

    /**
     * Each entry becomes key=value joined by '&', with both sides URL-encoded as UTF-8; for
     * example {Name: "A B", Id: 3} gives "Name=A+B&Id=3", in valueSet's order. A null value is
     * sent as the text "null", and an encoding failure returns "" before any connection is opened.
     */
    public static String POST(String page, ContentValues values) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                // '&' goes only between pairs, so an empty map gives "", which still goes out as a
                // POST because it is not null.
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (Exception e) {
            return "";
        }
        return request(page, body.toString());
    }

    public static String request(String page, String body) {
        HttpURLConnection connection = null;
        try {
            String server = App.sServer.equalsIgnoreCase("") ? App.API_SERVER : App.sServer;
            connection = (HttpURLConnection) new URL(server + page).openConnection();
            // Connecting may take up to 15 s and each read up to 60 s; a timeout throws and ends
            // as "".
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The body is written and its stream closed before the reply is read, so the whole
                // form reaches the server first.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // HttpURLConnection throws here for error statuses such as 404 or 500, so their reply
            // bodies also come back as "".
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
                return reply.toString("UTF-8");
            }
        } catch (Exception e) {
            return "";
        } finally {
            // Runs after the return value is built, on success and failure alike, releasing the
            // connection.
            if (connection != null) connection.disconnect();
        }
    }
}
