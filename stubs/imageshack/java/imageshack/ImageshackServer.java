/*
 * Stand-in for Imageshack (api.imageshack.us and imagizer.imageshack.us): not the real service.
 * A small HTTP server on a free loopback port that answers from a folder of albums, one
 * subfolder of image files each. The app reaches it through the JVM's http.proxyHost and
 * http.proxyPort pointed at it (useAsProxy), so the app's URLs stay as they are.
 */
package imageshack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageshackServer {
    /** An album's server number is this plus its place among the albums. */
    private static final int FIRST_SERVER = 100;
    private final File albums;
    private final HttpServer server;
    /** How many album lists were asked for. */
    public final AtomicInteger albumRequests = new AtomicInteger();

    public ImageshackServer(File albums) throws IOException {
        this.albums = albums;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/albums/", this::album);
        server.createContext("/a/", this::image);
        server.start();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private static File[] sorted(File[] files) {
        Arrays.sort(files);
        return files;
    }

    /** GET /v2/albums/<id>?limit=n: the album's images, as the v2 API lists them. */
    private void album(HttpExchange exchange) throws IOException {
        albumRequests.incrementAndGet();
        String id = exchange.getRequestURI().getPath().substring("/v2/albums/".length());
        String query = exchange.getRequestURI().getQuery();
        int limit = query != null && query.startsWith("limit=") ? Integer.parseInt(query.substring(6)) : Integer.MAX_VALUE;
        File[] folders = sorted(albums.listFiles(File::isDirectory));
        try {
            for (int a = 0; a < folders.length; a++) {
                if (folders[a].getName().equals(id)) {
                    File[] files = sorted(folders[a].listFiles(File::isFile));
                    JSONArray images = new JSONArray();
                    for (int b = 0; b < files.length && b < limit; b++) {
                        images.put(new JSONObject().put("id", id + "-" + b).put("server", FIRST_SERVER + a)
                                .put("bucket", b).put("filename", files[b].getName())
                                .put("original_filename", files[b].getName()));
                    }
                    JSONObject result = new JSONObject().put("total", files.length).put("images", images);
                    send(exchange, 200, "application/json", new JSONObject().put("success", true).put("result", result).toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            JSONObject error = new JSONObject().put("error_code", 404).put("error_message", "album not found: " + id);
            send(exchange, 404, "application/json", new JSONObject().put("success", false).put("error", error).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** GET /a/img<server>/<bucket>/<filename>: the bytes of an image that an album lists. */
    private void image(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        try {
            File album = sorted(albums.listFiles(File::isDirectory))[Integer.parseInt(parts[2].substring(3)) - FIRST_SERVER];
            File file = sorted(album.listFiles(File::isFile))[Integer.parseInt(parts[3])];
            if (parts.length == 5 && file.getName().equals(parts[4])) {
                send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
                return;
            }
        } catch (RuntimeException e) {
            // a path that names no listed image
        }
        send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
