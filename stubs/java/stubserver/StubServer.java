/*
 * Stand-in for the outside servers that the app talks to (configurations, images, and the
 * endpoints that later routes add). It runs on loopback with the JDK's HTTP server, answers from
 * the files under stubs/data, and records every request it is sent.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** The port that the bundled configuration's URLs name. */
    public static final int PORT = 18089;

    /** Where the answers come from; run from the project's root. */
    public static final File DATA = new File(System.getProperty("stub.data", "stubs/data"));

    /** One request as the server saw it. */
    public static class Recorded {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Recorded(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    /** What a route answers: the status and the body. */
    public static class Answer {
        final int status;
        final byte[] body;
        final String type;

        public Answer(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        public static Answer text(int status, String body, String type) {
            return new Answer(status, body.getBytes(StandardCharsets.UTF_8), type);
        }
    }

    public interface Route {
        Answer answer(Recorded request) throws IOException;
    }

    private static HttpServer server;
    private static final List<Recorded> requests = Collections.synchronizedList(new ArrayList<Recorded>());

    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        route("/files/", StubServer::file);
        route("/notifications/", StubServer::notifications);
        route("/ecommerce/", StubServer::ecommerce);
        route("/values/", StubServer::values);
        route("/mall/", StubServer::mall);
        route("/selbelixAnalytics", request -> Answer.text(200, "{}", "application/json"));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The requests sent so far whose path starts with the prefix. */
    public static List<Recorded> requests(String pathPrefix) {
        List<Recorded> found = new ArrayList<Recorded>();
        synchronized (requests) {
            for (Recorded r : requests) {
                if (r.path.startsWith(pathPrefix)) found.add(r);
            }
        }
        return found;
    }

    public static void clearRequests() {
        requests.clear();
    }

    static void route(String prefix, Route route) {
        server.createContext(prefix, new Handler(route));
    }

    /** A file under stubs/data/files, by the path after /files/. */
    static Answer file(Recorded request) throws IOException {
        File f = new File(DATA, request.path.substring(1));
        if (!f.isFile() || !f.getCanonicalPath().startsWith(DATA.getCanonicalPath())) {
            return Answer.text(404, "not found", "text/plain");
        }
        String name = f.getName();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".plist") ? "application/xml" : "application/octet-stream";
        return new Answer(200, Files.readAllBytes(f.toPath()), type);
    }

    /** The notifications endpoint's installations: each id that it made, with the registration id it was sent. */
    public static final Map<String, String> installations = new ConcurrentHashMap<String, String>();
    /** The topics ("apps", a JSON array) that each installation posted last. */
    public static final Map<String, String> topics = new ConcurrentHashMap<String, String>();

    /**
     * POST .../registrations?app-instance-id=..: {"registrationId": ..} gets an installation id (the
     * same one again for a known registration id); POST .../topics: {"installationId": .., "apps": [..]}
     * keeps the topics of a known installation.
     */
    static Answer notifications(Recorded request) {
        Matcher installation = Pattern.compile("\"installationId\"\\s*:\\s*\"([^\"]+)\"").matcher(request.body);
        Matcher apps = Pattern.compile("\"apps\"\\s*:\\s*(\\[[^\\]]*\\])").matcher(request.body);
        Matcher registration = Pattern.compile("\"registrationId\"\\s*:\\s*\"([^\"]+)\"").matcher(request.body);
        if (!"POST".equals(request.method)) {
            return Answer.text(405, "{\"error\":\"POST only\"}", "application/json");
        }
        if (request.path.endsWith("/registrations") && registration.find() && request.query != null
                && request.query.contains("app-instance-id=")) {
            String id = null;
            for (Map.Entry<String, String> e : installations.entrySet()) {
                if (e.getValue().equals(registration.group(1))) id = e.getKey();
            }
            if (id == null) {
                id = UUID.randomUUID().toString();
                installations.put(id, registration.group(1));
            }
            return Answer.text(200, "{\"installationId\":\"" + id + "\"}", "application/json");
        }
        if (request.path.endsWith("/topics") && installation.find() && apps.find()) {
            if (!installations.containsKey(installation.group(1))) {
                return Answer.text(404, "{\"error\":\"unknown installation\"}", "application/json");
            }
            topics.put(installation.group(1), apps.group(1));
            return Answer.text(200, "{\"installationId\":\"" + installation.group(1) + "\",\"apps\":" + apps.group(1) + "}", "application/json");
        }
        return Answer.text(400, "{\"error\":\"bad request\"}", "application/json");
    }

    /** A form's ValuesUrl list: /values/NAME answers stubs/data/values/NAME.plist. */
    static Answer values(Recorded request) throws IOException {
        return file(new Recorded(request.method, request.path + ".plist", request.query, request.body));
    }

    /**
     * The mall catalogue, from stubs/data/mall/apps.tsv (id, key, name, section, store url a line).
     * GET /mall/search?query=..: {"sections": [{"title", "apps": [{"id", "name", "key", "iconUrl",
     * "storeUrl"}]}]} with the apps whose name holds the query, any case; GET /mall/apps/ID: {"appId",
     * "screenshotUrl"}; GET /mall/apps/ID/config: the app's configuration, mall/ID.plist.
     */
    static Answer mall(Recorded request) throws IOException {
        String base = "http://localhost:" + PORT + "/files/mall/";
        Map<String, StringBuilder> sections = new LinkedHashMap<String, StringBuilder>();
        String query = request.query == null ? "" : URLDecoder.decode(request.query.replaceFirst("^query=", ""), "UTF-8").toLowerCase();
        for (String line : Files.readAllLines(new File(DATA, "mall/apps.tsv").toPath())) {
            String[] app = line.split("\t");
            if (request.path.equals("/mall/apps/" + app[0])) {
                return Answer.text(200, "{\"appId\":\"" + app[0] + "\",\"screenshotUrl\":\"" + base + app[1] + "-screenshot.png\"}", "application/json");
            }
            if (request.path.equals("/mall/apps/" + app[0] + "/config")) {
                return file(new Recorded("GET", "/mall/" + app[0] + ".plist", null, ""));
            }
            if (request.path.equals("/mall/search") && app[2].toLowerCase().contains(query)) {
                StringBuilder apps = sections.computeIfAbsent(app[3], k -> new StringBuilder());
                apps.append(apps.length() == 0 ? "" : ",").append("{\"id\":\"" + app[0] + "\",\"key\":\"" + app[1] + "\",\"name\":\""
                        + app[2] + "\",\"iconUrl\":\"" + base + app[1] + "-icon.png\",\"storeUrl\":\"" + app[4] + "\"}");
            }
        }
        if (!request.path.equals("/mall/search")) {
            return Answer.text(404, "{\"error\":\"not found\"}", "application/json");
        }
        StringBuilder answer = new StringBuilder();
        for (Map.Entry<String, StringBuilder> section : sections.entrySet()) {
            answer.append(answer.length() == 0 ? "" : ",").append("{\"title\":\"" + section.getKey() + "\",\"apps\":[" + section.getValue() + "]}");
        }
        return Answer.text(200, "{\"sections\":[" + answer + "]}", "application/json");
    }

    /**
     * GET .../categories?limit=N: the categories of stubs/data/ecommerce/categories.txt (a line
     * each: id, tab, title), the first N of them, as {"categories": [{"Id": .., "Title": ..}], "more": bool}.
     */
    static Answer ecommerce(Recorded request) throws IOException {
        if (!request.path.endsWith("/categories")) {
            return Answer.text(404, "{\"error\":\"not found\"}", "application/json");
        }
        List<String> lines = Files.readAllLines(new File(DATA, "ecommerce/categories.txt").toPath(), StandardCharsets.UTF_8);
        Matcher limit = Pattern.compile("(?:^|&)limit=(\\d+)").matcher(request.query == null ? "" : request.query);
        int count = limit.find() ? Math.min(lines.size(), Integer.parseInt(limit.group(1))) : lines.size();
        StringBuilder json = new StringBuilder("{\"categories\":[");
        for (int i = 0; i < count; i++) {
            String[] category = lines.get(i).split("\t", 2);
            json.append(i == 0 ? "" : ",").append("{\"Id\":\"").append(category[0]).append("\",\"Title\":\"").append(category[1]).append("\"}");
        }
        return Answer.text(200, json.append("],\"more\":").append(count < lines.size()).append("}").toString(), "application/json");
    }

    private static class Handler implements HttpHandler {
        final Route route;

        Handler(Route route) {
            this.route = route;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            Recorded request = new Recorded(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body.toString(StandardCharsets.UTF_8));
            requests.add(request);
            Answer answer;
            try {
                answer = route.answer(request);
            } catch (RuntimeException e) {
                answer = Answer.text(500, String.valueOf(e), "text/plain");
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        }
    }
}
