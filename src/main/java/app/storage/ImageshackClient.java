/*
 * Plain HTTP and JSON helpers for the Imageshack API. fetch does a GET and returns the whole body
 * as bytes, download turns those bytes into UTF-8 text, and parsePhotos turns an album answer into
 * PhotoRecord objects. Every failure becomes null or an empty list rather than an exception, so
 * callers only have to test for those.
 */
package app.storage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ImageshackClient {

    /**
     * The body of an HTTP GET of url as text, or null when the request fails or the answer is
     * not 200.
     */
    public static String download(String url) {
        byte[] body = fetch(url);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The body of an HTTP GET of url, or null when the request fails or the answer is not 200.
     */
    public static byte[] fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 gives null without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads 8 KB at a time until read returns -1, so a body of any length is
                // collected; an empty body gives a zero-length array.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                return out.toByteArray();
            } finally {
                // Runs on every path, including the early null return and an IOException thrown
                // while reading.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * One PhotoRecord per entry of result.images in an Imageshack API v2 album answer; an empty
     * list for text that is not such an answer.
     */
    public static List parsePhotos(String json) {
        List photos = new ArrayList();
        try {
            // id, server, bucket and filename are required, and a missing one throws.
            // original_filename is optional and becomes an empty string when it is absent.
            JSONArray images = new JSONObject(json).getJSONObject("result").getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                photos.add(new PhotoRecord(image.getString("id"), image.getString("server"),
                        image.getString("bucket"), image.getString("filename"),
                        image.optString("original_filename")));
            }
        } catch (Exception e) {
            // Clearing also drops the records already added, so a partly bad answer gives nothing
            // rather than a partial list. Non-JSON text and answers without result or images land
            // here too.
            photos.clear();
        }
        return photos;
    }
}
