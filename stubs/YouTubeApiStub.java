// Stand-in for the YouTube Data API's videos call (part=snippet) and its thumbnail host, for runs
// and tests on a machine with no network. Plain JDK, bound to 127.0.0.1:
//   java stubs/YouTubeApiStub.java PORT DATAFILE
// DATAFILE has one video a line: id, publishedAt, title, tab-separated.
//   GET /youtube/v3/videos?part=snippet&id=ID&key=K  -> {"items":[{"id","snippet":{...}}]}, or
//                                                       {"items":[]} for an id not in DATAFILE
//   GET /thumbnails/ID/SIZE.jpg                       -> a JPEG of that size in one plain colour
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class YouTubeApiStub {
    static final Map<String, int[]> SIZES = new LinkedHashMap<>();
    static {
        SIZES.put("default", new int[] {120, 90});
        SIZES.put("medium", new int[] {320, 180});
        SIZES.put("high", new int[] {480, 360});
        SIZES.put("standard", new int[] {640, 480});
        SIZES.put("maxres", new int[] {1280, 720});
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Map<String, String[]> videos = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length == 3) {
                videos.put(fields[0], fields);
            }
        }
        String base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Reads only id: part and key are ignored, where the real API refuses a request without
        // part or with an invalid key; the snippet here carries only publishedAt, title and
        // thumbnails.
        server.createContext("/youtube/v3/videos", exchange -> {
            String id = query(exchange).getOrDefault("id", "");
            String[] video = videos.get(id);
            StringBuilder json = new StringBuilder("{\"items\":[");
            if (video != null) {
                json.append("{\"id\":").append(quote(id)).append(",\"snippet\":{\"publishedAt\":")
                        .append(quote(video[1])).append(",\"title\":").append(quote(video[2]))
                        .append(",\"thumbnails\":{");
                String separator = "";
                // Every video gets all five sizes, whereas the real API lists standard and maxres
                // only for some videos.
                for (Map.Entry<String, int[]> size : SIZES.entrySet()) {
                    json.append(separator).append(quote(size.getKey())).append(":{\"url\":")
                            .append(quote(base + "/thumbnails/" + id + "/" + size.getKey() + ".jpg"))
                            .append(",\"width\":").append(size.getValue()[0])
                            .append(",\"height\":").append(size.getValue()[1]).append('}');
                    separator = ",";
                }
                json.append("}}}");
            }
            json.append("]}");
            send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/thumbnails/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            int[] size = parts.length == 4 ? SIZES.get(parts[3].replace(".jpg", "")) : null;
            if (size == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(parts[2].hashCode() & 0xffffff));
            graphics.fillRect(0, 0, size[0], size[1]);
            graphics.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            send(exchange, 200, "image/jpeg", jpeg.toByteArray());
        });
        server.start();
        System.out.println("YouTube API stand-in on " + base);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
