/*
 * GiphyStub: a stand-in for the part of Giphy's API that the app calls, not the real service.
 * It serves the GIF files of a folder, gifs/ and stickers/ below it:
 *   GET /v1/{gifs|stickers}/trending?api_key=K&offset=O&limit=L
 *   GET /v1/{gifs|stickers}/search?api_key=K&q=WORDS&offset=O&limit=L
 * answer in Giphy's JSON shape as far as the app reads it (data[], each with
 * images.downsized.url and images.fixed_width_downsampled.url), and GET /media/{category}/{file}
 * serves the files those URLs name. Search keeps the files whose names hold every word; a request
 * without api_key is refused.
 *
 * Start: java stubs/giphy/GiphyStub.java FOLDER [PORT]
 * Point the app at it with the system property gifwidget.giphy.url=http://127.0.0.1:PORT/v1
 */
package giphy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GiphyStub {
    private GiphyStub() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Giphy stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    /** Serves the folder on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", exchange -> answer(exchange, api(root, exchange)));
        server.createContext("/media/", exchange -> answer(exchange, media(root, exchange)));
        server.start();
        return server;
    }

    private static Reply api(File root, HttpExchange exchange) {
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        String[] path = exchange.getRequestURI().getPath().split("/");
        // Any non-empty api_key is accepted here, whereas Giphy checks that the key is valid.
        if (query.getOrDefault("api_key", "").isEmpty()) {
            return Reply.json(403, "{\"message\":\"No API key found in request.\"}");
        }
        if (path.length != 4 || !(path[2].equals("gifs") || path[2].equals("stickers"))
                || !(path[3].equals("trending") || path[3].equals("search"))) {
            return Reply.json(404, "{\"message\":\"Not found\"}");
        }
        List<String> names = gifNames(new File(root, path[2]));
        if (path[3].equals("search")) {
            // Search only matches every query word against file names, unlike Giphy, which
            // searches its own index of content.
            String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            names.removeIf(name -> !Arrays.stream(words).allMatch(name.toLowerCase(Locale.ROOT)::contains));
        }
        int offset = Math.min(names.size(), Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0"))));
        int limit = Math.max(0, Integer.parseInt(query.getOrDefault("limit", "25")));
        List<String> page = names.subList(offset, Math.min(names.size(), offset + limit));
        // Media URLs point back at this server's Host header, while Giphy serves media from its
        // own separate hosts.
        String media = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/" + path[2] + "/";
        StringBuilder json = new StringBuilder("{\"data\":[");
        // Each entry has only a type and two renditions that share one file URL, where Giphy
        // returns many more fields and renditions of different sizes.
        for (String name : page) {
            String url = "\"" + media + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20") + "\"";
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"type\":\"gif\",\"images\":{\"downsized\":{\"url\":").append(url)
                    .append("},\"fixed_width_downsampled\":{\"url\":").append(url).append("}}}");
        }
        json.append("],\"pagination\":{\"total_count\":").append(names.size())
                .append(",\"count\":").append(page.size()).append(",\"offset\":").append(offset).append("}}");
        return Reply.json(200, json.toString());
    }

    private static Reply media(File root, HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length == 4 && (path[2].equals("gifs") || path[2].equals("stickers"))
                && gifNames(new File(root, path[2])).contains(path[3])) {
            return new Reply(200, "image/gif", Files.readAllBytes(new File(new File(root, path[2]), path[3]).toPath()));
        }
        return Reply.json(404, "{\"message\":\"Not found\"}");
    }

    private static List<String> gifNames(File dir) {
        String[] names = dir.list((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".gif"));
        List<String> sorted = new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
        sorted.sort(null);
        return sorted;
    }

    private static Map<String, String> parameters(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void answer(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, String json) {
            return new Reply(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
