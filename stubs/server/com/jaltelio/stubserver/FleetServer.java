/*
 * Stand-in for the fleet backend the driver app talks to: one HTTP server on 127.0.0.1 serving the
 * paths of all four Retrofit base URLs (api, login, order and /video/...) from the in-memory Store.
 * It parses query strings, form, JSON and multipart bodies, checks the `token` header, and wraps
 * each answer in the envelope of its base: api and login {code 9200, success, msg, data}, order
 * {code 1, message, msg, data or list}, video commands a JSON string literal holding the object
 * text, the video history query HistoryVideoModel. Answers are HTTP 200 JSON; failures carry
 * another code and a readable message. Uploaded and seeded files are served under /files/, the
 * video streams under /live/ and /history/.
 * Run: java -cp <classes>:<gson.jar> com.jaltelio.stubserver.FleetServer [port]   (default 8089)
 */
package com.jaltelio.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class FleetServer {

    enum Base { API, LOGIN, ORDER, VIDEO_CMD, VIDEO_QUERY }

    /** Thrown by a handler: answered as a failure of the route's base with this code and text. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A handler's result with its own success text. */
    static class Msg {
        final String msg;
        final Object data;

        Msg(String msg, Object data) {
            this.msg = msg;
            this.data = data;
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A path pattern ({name} = variable), its base, open = no token needed, empty = data sent on failure. */
    static class Route {
        final Base base;
        final String[] parts;
        final boolean open, listTop;
        final Object empty;
        final Handler handler;

        Route(Base base, String pattern, boolean open, boolean listTop, Object empty, Handler handler) {
            this.base = base;
            this.parts = pattern.substring(1).split("/");
            this.open = open;
            this.listTop = listTop;
            this.empty = empty;
            this.handler = handler;
        }
    }

    static class Part {
        String name, fileName, contentType;
        byte[] data;
    }

    /** One request: query/form params, path vars, JSON body, multipart parts, the token's account. */
    static class Req {
        final Map<String, String> params = new LinkedHashMap<String, String>(), vars = new LinkedHashMap<String, String>();
        final List<Part> parts = new ArrayList<Part>();
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        Store.Account user;

        /** A parameter (query, form or JSON body), trimmed; "" when absent. */
        String s(String name) {
            Object v = params.containsKey(name) ? params.get(name) : json.get(name);
            if (v instanceof Double && (Double) v == Math.rint((Double) v)) v = ((Double) v).longValue();
            return v == null ? "" : String.valueOf(v).trim();
        }

        String need(String name, String msg) {
            if (s(name).isEmpty()) throw new Fail(0, msg);
            return s(name);
        }

        int i(String name, int def) {
            try {
                return s(name).isEmpty() ? def : Integer.parseInt(s(name));
            } catch (NumberFormatException e) {
                throw new Fail(0, "参数" + name + "格式错误");
            }
        }

        Store.Account user() {
            if (user == null) throw new Fail(401, "token无效");
            return user;
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fleet-server");
        t.setDaemon(true);
        return t;
    });
    private final List<Route> routes = new ArrayList<Route>();

    private FleetServer(Store store, int port) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        store.baseUrl = url();
        new Api(store).register(this);
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free one) seeded from stubs/server/seed.json or -Dfleet.seed. */
    public static FleetServer start(int port) throws IOException {
        return start(port, Store.load());
    }

    public static FleetServer start(int port, Store store) throws IOException {
        FleetServer s = new FleetServer(store, port);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public Store store() {
        return store;
    }

    /** See Store.tick(). */
    public int tick() {
        return store.tick();
    }

    /** See Store.advanceClock(). */
    public void advanceClock(long millis) {
        store.advanceClock(millis);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        FleetServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("fleet server on " + s.url());
        Thread.currentThread().join();
    }

    void add(Base base, String pattern, Object empty, Handler h) {
        routes.add(new Route(base, pattern, false, false, empty, h));
    }

    void order(String pattern, Handler h) {
        routes.add(new Route(Base.ORDER, pattern, false, false, null, h));
    }

    void orderList(String pattern, Handler h) {
        routes.add(new Route(Base.ORDER, pattern, false, true, new ArrayList<Object>(), h));
    }

    void addOpen(Base base, String pattern, Handler h) {
        routes.add(new Route(base, pattern, true, false, null, h));
    }

    // ---- dispatch ----

    private void exchange(HttpExchange ex) throws IOException {
        String json;
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, decode(path.substring(7)));
                return;
            }
            if (path.matches("/(live|history)/0[^/]+-[^/]+")) {
                serveStream(ex, path.split("/")[1], path.substring(path.indexOf("/0", 1) + 2));
                return;
            }
            Req r = new Req();
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Route route = match(path, r.vars);
            json = route == null ? GSON.toJson(Api.m("code", 404, "success", false, "msg", "接口不存在: " + path, "message", "接口不存在: " + path))
                : answer(route, r, body, ct, ex.getRequestHeaders().getFirst("token"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            json = GSON.toJson(Api.m("code", 500, "success", false, "msg", "服务器内部错误", "message", "服务器内部错误"));
        }
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private String answer(Route route, Req r, byte[] body, String ct, String token) {
        try {
            String type = ct.toLowerCase();
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), r.params);
            } else if (type.startsWith("application/json") && body.length > 0) {
                Map<String, Object> j = GSON.fromJson(new String(body, StandardCharsets.UTF_8), new TypeToken<LinkedHashMap<String, Object>>() { }.getType());
                r.json = j != null ? j : r.json;
            } else if (type.startsWith("multipart/form-data")) {
                r.parts.addAll(multipart(body, ct));
            }
        } catch (RuntimeException e) {
            return envelope(route, false, 0, "请求格式错误", route.empty);
        }
        synchronized (store) {
            try {
                store.advance();
                r.user = store.accountByToken(token);
                if (!route.open && r.user == null) return envelope(route, false, 401, "token无效", route.empty);
                Object out = route.handler.handle(r);
                return out instanceof Msg ? envelope(route, true, 0, ((Msg) out).msg, ((Msg) out).data) : envelope(route, true, 0, "success", out);
            } catch (Fail f) {
                return envelope(route, false, f.code, f.getMessage(), route.empty);
            } catch (Exception e) {
                e.printStackTrace();
                return envelope(route, false, 500, "服务器内部错误: " + e, route.empty);
            }
        }
    }

    private String envelope(Route route, boolean ok, int code, String msg, Object data) {
        String c = ok ? "0" : String.valueOf(code);
        switch (route.base) {
            case API:
            case LOGIN:
                return GSON.toJson(Api.m("code", ok ? 9200 : code, "success", ok, "msg", msg, "data", data));
            case ORDER:
                return GSON.toJson(Api.m("code", ok ? 1 : code, "message", msg, "msg", msg, "success", ok, "statusCode", ok ? "200" : c,
                    route.listTop ? "list" : "data", data));
            case VIDEO_CMD:
                return GSON.toJson(GSON.toJson(Api.m("code", c, "msg", msg)));
            default:
                return GSON.toJson(Api.m("code", c, "msg", msg, "data",
                    GSON.toJson(data != null ? data : Api.m("itemCount", 0, "serialNo", 0, "items", new ArrayList<Object>()))));
        }
    }

    private Route match(String path, Map<String, String> vars) {
        String[] segs = path.replaceAll("/+", "/").replaceAll("^/|/$", "").split("/");
        for (Route r : routes) {
            Map<String, String> v = new LinkedHashMap<String, String>();
            boolean ok = r.parts.length == segs.length;
            for (int i = 0; ok && i < segs.length; i++) {
                if (r.parts[i].startsWith("{")) v.put(r.parts[i].substring(1, r.parts[i].length() - 1), decode(segs[i]));
                else ok = r.parts[i].equals(segs[i]);
            }
            if (ok) {
                vars.putAll(v);
                return r;
            }
        }
        return null;
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Store.FileEntry f;
        synchronized (store) {
            f = store.files.get(name);
        }
        byte[] b = f == null ? "not found".getBytes(StandardCharsets.UTF_8) : f.data;
        ex.getResponseHeaders().set("Content-Type", f == null ? "text/plain" : f.contentType);
        ex.sendResponseHeaders(f == null ? 404 : 200, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** A live or playback stream of "deviceNo-channel": answered while its session is on (video/start; avHisStart or avHisPlay). */
    private void serveStream(HttpExchange ex, String kind, String stream) throws IOException {
        String state;
        synchronized (store) {
            state = store.videoSessions.get(stream.substring(0, stream.lastIndexOf('-')) + "/" + stream.substring(stream.lastIndexOf('-') + 1));
        }
        boolean on = kind.equals("live") ? "live".equals(state) : "started".equals(state) || "playing".equals(state);
        byte[] b = on ? new byte[] {'F', 'L', 'V', 1, 1, 0, 0, 0, 9} : "not found".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", on ? "video/x-flv" : "text/plain");
        ex.sendResponseHeaders(on ? 200 : 404, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    // ---- parsing ----

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static void parseForm(String text, Map<String, String> into) {
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** Splits a multipart/form-data body into its parts (bytes kept exact through ISO-8859-1). */
    static List<Part> multipart(byte[] body, String contentType) {
        List<Part> out = new ArrayList<Part>();
        String boundary = attr(contentType, "boundary");
        for (String chunk : boundary == null ? new String[0] : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int head = chunk.indexOf("\r\n\r\n");
            if (head < 0 || !chunk.endsWith("\r\n")) continue;
            Part part = new Part();
            for (String h : new String(chunk.substring(0, head).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).split("\r\n")) {
                if (h.toLowerCase().startsWith("content-disposition:")) {
                    part.name = attr(h, "name");
                    part.fileName = attr(h, "filename");
                } else if (h.toLowerCase().startsWith("content-type:")) {
                    part.contentType = h.substring(13).trim();
                }
            }
            part.data = chunk.substring(head + 4, chunk.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            out.add(part);
        }
        return out;
    }

    /** The value of name=value (quotes dropped) in a header of ;-separated attributes. */
    private static String attr(String header, String name) {
        for (String p : header.split(";")) {
            if (p.trim().startsWith(name + "=")) return p.trim().substring(name.length() + 1).replace("\"", "");
        }
        return null;
    }
}
