// Backend stand-in: replaces the app's backend (not to be had here) with a small working server on
// the JDK's com.sun.net.httpserver and Gson. It serves the catalogue in stubs/server/data
// (catalogue.json + files/), pages and filters it, and keeps what clients send (sign-in tokens,
// collections per token, feedback, uploads, stats) in memory. Every reply is computed from the
// request and the data. Start: StubServer.start(port) / main(args) ; baseUrl() ; stop().
package com.belribex.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Requests enter through handle, which routes /files/, /share/ and /upload to methods that send
 * bytes or HTML, and every other path through api to an endpoint that returns a JSON envelope
 * built by ok or fail. The catalogue is read once in the constructor and replies copy from it
 * rather than change it; templatesById and musicById rebuild their maps from it on every call.
 * Client state sits in concurrent maps and lists shared by the pool's handler threads. Collections
 * exist only for tokens that socialToken has issued, so a client must sign in before collect or
 * collectList succeed. Catalogue file names are names under data/files that replies turn into URLs
 * and MD5 sums through fileUrl and fileMd5.
 */
public final class StubServer {
    /**
     * Number of entries per page for home and templateList, and for collectList when the request
     * gives no count.
     */
    public static final int PAGE_SIZE = 20;
    /**
     * Values of the reply's "code" field: ok sets 1 and fail sets 0; appUpdate overwrites 1 with
     * CODE_LATEST when the client's version is not older than the catalogue's.
     */
    static final int CODE_OK = 1;
    static final int CODE_FAIL = 0;
    static final int CODE_LATEST = 2;

    private final HttpServer server;
    private final File dataDir;
    /**
     * Parsed catalogue.json; endpoints read it or deep-copy parts of it and never change it after
     * construction.
     */
    private final JsonObject catalogue;
    private final Gson gson = new Gson();

    /** token -> "type:uid" of the identity it was given to. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** token -> collected template ids, newest first. */
    final Map<String, Set<String>> templateCollections = new ConcurrentHashMap<>();
    /**
     * token -> collected music ids, newest first, kept the same way as templateCollections.
     */
    final Map<String, Set<String>> musicCollections = new ConcurrentHashMap<>();
    /**
     * One map per accepted feedback request: all its parameters plus "kind".
     */
    final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
    /**
     * Each element of every metaJson array received, one entry per element rather than per
     * request.
     */
    final List<JsonElement> stats = new CopyOnWriteArrayList<>();
    /**
     * upload key -> uploaded bytes, served under files/uploads/<key> and checked by shareVideo; a
     * second upload with the same key replaces the first.
     */
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /**
     * Accepted video shares in arrival order; share page n shows entry n-1, so entries are never
     * removed or reordered.
     */
    final List<Map<String, String>> shares = new CopyOnWriteArrayList<>();

    /**
     * The catalogue is parsed before the socket is bound, so a missing or malformed catalogue.json
     * fails the start without leaving a server listening. Binding to the loopback address makes
     * the server reachable only from this machine.
     */
    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        try (Reader reader = Files.newBufferedReader(new File(dataDir, "catalogue.json").toPath(), StandardCharsets.UTF_8)) {
            catalogue = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A cached pool lets several exchanges run at once, which is why all client state uses
        // concurrent collections.
        server.setExecutor(Executors.newCachedThreadPool());
        // One context for "/" sends every path to handle, which does all routing itself.
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port (0 = a free one) with the data folder stubs/server/data, or the system property belribex.server.data. */
    public static StubServer start(int port) {
        // An IOException, for example a port already in use, is rethrown unchecked so callers need
        // no throws clause.
        try {
            return new StubServer(port, findDataDir());
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        // The first argument wins over the system property, which wins over 8080; a value that is
        // not a number ends start with NumberFormatException.
        String port = args.length > 0 ? args[0] : System.getProperty("belribex.server.port", "8080");
        StubServer server = start(Integer.parseInt(port));
        System.out.println("Backend stand-in at " + server.baseUrl());
        // The main thread waits for itself to end, which never happens, so the process keeps
        // serving until killed.
        Thread.currentThread().join();
    }

    /**
     * The system property is taken as given, even if that folder lacks catalogue.json; otherwise
     * the search walks from the working directory up to the root and takes the first
     * stubs/server/data holding that file.
     */
    private static File findDataDir() {
        String property = System.getProperty("belribex.server.data");
        if (property != null) {
            return new File(property);
        }
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File data = new File(dir, "stubs/server/data");
            if (new File(data, "catalogue.json").isFile()) {
                return data;
            }
        }
        throw new IllegalStateException("stubs/server/data not found");
    }

    public String baseUrl() {
        // Uses the port actually bound, so after start(0) the URL carries the port the system
        // chose; every URL the server hands out starts with this.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        // A delay of 0 closes at once without waiting for exchanges in progress.
        server.stop(0);
    }

    /** The stats entries received so far, as JSON. */
    public List<String> stats() {
        // Builds a snapshot, so entries received later do not appear in the returned list.
        List<String> list = new ArrayList<>();
        for (JsonElement e : stats) {
            list.add(e.toString());
        }
        return list;
    }

    /** The feedback received so far: the request's fields plus "kind" (feedback or template). */
    public List<Map<String, String>> feedback() {
        // The list is a copy, but its maps are the same objects the server keeps.
        return new ArrayList<>(feedback);
    }

    // ---- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            // Query parameters go into a mutable copy so a form body can add to them; a form field
            // with the same name as a query parameter overrides it.
            Map<String, String> params = new HashMap<>(parseQuery(exchange.getRequestURI().getRawQuery()));
            // These three paths are served before any body is read and without checking the
            // method.
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            if (path.startsWith("/share/")) {
                serveSharePage(exchange, path.substring("/share/".length()));
                return;
            }
            if ("/upload".equals(path)) {
                upload(exchange);
                return;
            }
            // Only a url-encoded POST body is parsed; a JSON or other body is ignored and the
            // endpoint sees only query parameters.
            if ("POST".equals(exchange.getRequestMethod())) {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    params.putAll(parseQuery(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
                }
            }
            // api returns null for an unknown path, which becomes a 404.
            JsonObject reply = api(path, params);
            if (reply == null) {
                send(exchange, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            // Runtime failures in an endpoint, such as malformed metaJson, a version with a
            // non-numeric part or a catalogue entry lacking a field, become a 500 carrying the
            // exception text; an IOException is not caught here and goes to the HttpServer.
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closing in finally ends every exchange, even when sending the error reply itself
            // throws.
            exchange.close();
        }
    }

    private JsonObject api(String path, Map<String, String> p) {
        // Paths must match exactly, so a trailing slash falls to default and a 404; the method is
        // never checked, so GET and POST reach the same endpoint.
        switch (path) {
            case "/api/config": return config();
            case "/api/home": return home(p);
            case "/api/template/list": return templateList(p);
            case "/api/template/status": return templateStatus(p);
            case "/api/template/collect/list": return collectList(p);
            // The known-id set lets collect refuse ids that are not in the catalogue.
            case "/api/template/collect": return collect(p, "templateId", templateCollections, templatesById().keySet());
            case "/api/music/collect": return collect(p, "musicId", musicCollections, musicById().keySet());
            case "/api/social/token": return socialToken(p);
            case "/api/app/update": return appUpdate(p);
            case "/api/feedback": return keepFeedback(p, "feedback");
            case "/api/feedback/template": return keepFeedback(p, "template");
            case "/api/share/video": return shareVideo(p);
            case "/api/stats": return keepStats(p);
            case "/api/filter": return ok(filters());
            case "/api/textstyle": return ok(textStyles());
            case "/api/music": return ok(music(p));
            case "/api/sticker": return ok(stickers());
            default: return null;
        }
    }

    // ---- endpoints

    private JsonObject config() {
        JsonObject c = catalogue.getAsJsonObject("config");
        JsonObject data = new JsonObject();
        // The catalogue holds paths relative to the server, joined here to baseUrl.
        data.addProperty("shareUrl", baseUrl() + c.get("shareUrl").getAsString());
        data.addProperty("helpUrl", baseUrl() + c.get("helpUrl").getAsString());
        // Same version that appUpdate compares against, so the two endpoints agree on the latest
        // version.
        data.addProperty("latestAppVer", catalogue.getAsJsonObject("app").get("version").getAsString());
        data.add("canFeedbackTemplate", c.get("canFeedbackTemplate"));
        data.add("canShareTemplate", c.get("canShareTemplate"));
        data.add("appCheck", c.get("appCheck"));
        data.addProperty("nowTs", System.currentTimeMillis());
        data.add("adSwitch", c.get("adSwitch"));
        return ok(data);
    }

    private JsonObject home(Map<String, String> p) {
        String recId = catalogue.get("recCategoryId").getAsString();
        JsonObject rec = new JsonObject();
        rec.addProperty("categoryId", recId);
        // The recommended list honours the page parameter but always uses PAGE_SIZE; the token
        // only sets each entry's isCollect.
        rec.add("templateList", page(templatesOf(recId, p.get("token")), intParam(p, "page", 1), PAGE_SIZE));
        JsonArray categories = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("categories")) {
            // Deep copy so replacing preview with its URL leaves the catalogue's file name in
            // place for the next request.
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("preview", fileUrl(c.get("preview").getAsString()));
            categories.add(c);
        }
        JsonObject data = new JsonObject();
        data.add("recList", rec);
        data.add("categoryList", categories);
        return ok(data);
    }

    private JsonObject templateList(Map<String, String> p) {
        String categoryId = p.get("categoryId");
        if (categoryId == null) {
            // A missing categoryId fails, while an unknown one gives an ok reply with an empty
            // list.
            return fail("categoryId missing");
        }
        return ok(page(templatesOf(categoryId, p.get("token")), intParam(p, "page", 1), PAGE_SIZE));
    }

    private JsonObject templateStatus(Map<String, String> p) {
        // A missing templateId looks up null, finds nothing and fails with "no template null".
        JsonObject t = templatesById().get(p.get("templateId"));
        if (t == null) {
            return fail("no template " + p.get("templateId"));
        }
        JsonObject data = new JsonObject();
        data.add("enable", t.get("enable"));
        return ok(data);
    }

    private JsonObject collectList(Map<String, String> p) {
        String token = p.get("token");
        // String.valueOf turns a missing token into the text "null", since a ConcurrentHashMap
        // lookup of null would throw NullPointerException.
        if (!tokens.containsKey(String.valueOf(token))) {
            return fail("not signed in");
        }
        Map<String, JsonObject> byId = templatesById();
        JsonArray all = new JsonArray();
        // Ids come only from collect, which checks them against the catalogue, so each one finds
        // its template.
        for (String id : collection(templateCollections, token)) {
            all.add(templateReply(byId.get(id), token));
        }
        JsonObject data = new JsonObject();
        // This endpoint pages by index and count instead of page: index 2 with count 20 gives
        // entries 20 to 39.
        data.add("templateList", page(all, intParam(p, "index", 1), intParam(p, "count", PAGE_SIZE)));
        // The total counts the whole collection, not just the page returned.
        data.addProperty("collectionTotalNum", all.size());
        return ok(data);
    }

    /**
     * Needs a signed-in token and an id the catalogue knows; optype 1 puts the id first, optype 2
     * removes it, and removing an id that was never collected still answers ok.
     */
    private JsonObject collect(Map<String, String> p, String idKey, Map<String, Set<String>> collections, Set<String> known) {
        String token = p.get("token");
        String id = p.get(idKey);
        if (!tokens.containsKey(String.valueOf(token))) {
            return fail("not signed in");
        }
        if (!known.contains(id)) {
            return fail("no such " + idKey + " " + id);
        }
        Set<String> set = collection(collections, token);
        // Locks the synchronized set's own monitor, the same one music holds while listing, so a
        // reader never sees the set half rebuilt.
        synchronized (set) {
            if ("1".equals(p.get("optype"))) {
                // A LinkedHashSet keeps only insertion order, so moving an id to the front means
                // rebuilding: set [a, b, c] with b collected again becomes list [b, a, c] and is
                // refilled in that order.
                set.remove(id);
                List<String> list = new ArrayList<>(set);
                list.add(0, id);
                set.clear();
                set.addAll(list);
            } else if ("2".equals(p.get("optype"))) {
                set.remove(id);
            } else {
                // An unknown optype fails only after the token and id checks, and leaves the set
                // as it was.
                return fail("optype must be 1 or 2");
            }
        }
        return ok(null);
    }

    private JsonObject socialToken(Map<String, String> p) {
        String type = p.get("type");
        String uid = p.get("uid");
        if (type == null || uid == null || uid.isEmpty()) {
            return fail("type and uid needed");
        }
        String identity = type + ":" + uid;
        // The token is the MD5 hex of "type:uid", so the same identity always gets the same token
        // and therefore the same collections, while the same uid under another type gets a
        // different token.
        String token = md5(identity.getBytes(StandardCharsets.UTF_8));
        tokens.put(token, identity);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        return ok(data);
    }

    private JsonObject appUpdate(Map<String, String> p) {
        JsonObject app = catalogue.getAsJsonObject("app");
        String latest = app.get("version").getAsString();
        JsonObject data = new JsonObject();
        data.addProperty("version", latest);
        data.add("description", app.get("description"));
        data.addProperty("url", fileUrl(app.get("file").getAsString()));
        // fileMd5 reads the whole app file on every update check.
        data.addProperty("md5", fileMd5(app.get("file").getAsString()));
        data.add("forceUpdate", app.get("forceUpdate"));
        // The version is checked only after the data is built; a missing one still ends in fail
        // with no data.
        String version = p.get("version");
        if (version == null) {
            return fail("version missing");
        }
        JsonObject reply = ok(data);
        // Equal or newer client versions keep the data but get code 2: client "1.2" against latest
        // "1.2.0" compares equal, and "1.10" against "1.9" is newer.
        if (compareVersions(version, latest) >= 0) {
            reply.addProperty("code", CODE_LATEST);
        }
        return reply;
    }

    private JsonObject keepFeedback(Map<String, String> p, String kind) {
        String content = p.get("content");
        // Content made only of whitespace counts as missing.
        if (content == null || content.trim().isEmpty()) {
            return fail("content missing");
        }
        // Every parameter is kept, token included; a parameter named kind is overwritten by the
        // endpoint's kind.
        Map<String, String> entry = new LinkedHashMap<>(p);
        entry.put("kind", kind);
        feedback.add(entry);
        return ok(null);
    }

    private JsonObject shareVideo(Map<String, String> p) {
        String url = p.get("url");
        // Only URLs that /upload handed out on this server's base URL are accepted; any other URL
        // maps to the empty key.
        if (url == null || !uploads.containsKey(uploadKey(url))) {
            return fail("video not uploaded");
        }
        shares.add(new LinkedHashMap<>(p));
        JsonObject data = new JsonObject();
        // The page number is the list size right after adding, i.e. the share's 1-based position:
        // the third accepted share gets share/3, which serveSharePage reads as index 2.
        data.addProperty("shareUrl", baseUrl() + "share/" + shares.size());
        return ok(data);
    }

    private JsonObject keepStats(Map<String, String> p) {
        String meta = p.get("metaJson");
        if (meta == null) {
            return fail("metaJson missing");
        }
        // Text that is not JSON throws here and reaches the client as a 500 rather than a fail
        // reply.
        JsonElement list = JsonParser.parseString(meta);
        if (!list.isJsonArray()) {
            return fail("metaJson must be a list");
        }
        for (JsonElement e : list.getAsJsonArray()) {
            stats.add(e);
        }
        return ok(null);
    }

    private JsonArray filters() {
        JsonArray categories = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("filters")) {
            // Categories and their filters are both deep-copied before file names are swapped for
            // URLs.
            JsonObject c = e.getAsJsonObject().deepCopy();
            JsonArray list = new JsonArray();
            for (JsonElement f : c.getAsJsonArray("filterList")) {
                JsonObject filter = f.getAsJsonObject().deepCopy();
                withFile(filter, "preview", null);
                // A filter's file becomes wfUrl and wfMd5, while its preview stays under the same
                // key as a URL.
                withFile(filter, "file", "wf");
                list.add(filter);
            }
            c.add("filterList", list);
            categories.add(c);
        }
        return categories;
    }

    private JsonArray textStyles() {
        JsonArray list = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("textStyles")) {
            JsonObject style = e.getAsJsonObject().deepCopy();
            withFile(style, "preview", null);
            withFile(style, "file", "wf");
            // A style's font file becomes fontUrl and fontMd5 next to the wf pair.
            withFile(style, "font", "font");
            list.add(style);
        }
        return list;
    }

    /** The catalogue's categories after a first one listing what the token collected, newest first. */
    private JsonArray music(Map<String, String> p) {
        // A token that is missing or not signed in gets an empty set, so the collected category is
        // empty and every entry has isCollect 0.
        Set<String> collected = collection(musicCollections, p.get("token"));
        Map<String, JsonObject> byId = musicById();
        // The catalogue's musicCollected object supplies the first category's own fields; only its
        // musicList is built here.
        JsonObject own = catalogue.getAsJsonObject("musicCollected").deepCopy();
        JsonArray ownList = new JsonArray();
        // Same lock as collect, so a concurrent reorder cannot change the set while it is listed.
        synchronized (collected) {
            for (String id : collected) {
                ownList.add(musicReply(byId.get(id), collected));
            }
        }
        own.add("musicList", ownList);
        JsonArray categories = new JsonArray();
        categories.add(own);
        for (JsonElement e : catalogue.getAsJsonArray("music")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            JsonArray list = new JsonArray();
            for (JsonElement m : c.getAsJsonArray("musicList")) {
                // Music in the catalogue categories is marked with isCollect as well, so a
                // collected track shows as collected in both places.
                list.add(musicReply(m.getAsJsonObject(), collected));
            }
            c.add("musicList", list);
            categories.add(c);
        }
        return categories;
    }

    private JsonArray stickers() {
        JsonArray list = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("stickers")) {
            JsonObject sticker = e.getAsJsonObject().deepCopy();
            withFile(sticker, "preview", null);
            withFile(sticker, "file", "wf");
            list.add(sticker);
        }
        return list;
    }

    // ---- files and uploads

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        // Uploads are looked up before the disk, so uploads/ names never reach data/files; the key
        // after the prefix is used as given.
        if (name.startsWith("uploads/")) {
            byte[] data = uploads.get(name.substring("uploads/".length()));
            if (data == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/octet-stream", data);
            }
            return;
        }
        // dataFile rejects names outside data/files, such as ../catalogue.json, and directories,
        // both ending as 404.
        File file = dataFile(name);
        if (file == null) {
            send(exchange, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The whole file is read into memory before sending.
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private void serveSharePage(HttpExchange exchange, String id) throws IOException {
        if (id.startsWith("template/")) {
            JsonObject t = templatesById().get(id.substring("template/".length()));
            if (t == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                String html = "<html><body><h1>" + t.get("name").getAsString() + "</h1><img src=\""
                        + fileUrl(t.get("cover").getAsString()) + "\"></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        int index;
        try {
            // Share pages are numbered from 1: "3" reads shares.get(2), and "0", negative numbers
            // and non-numbers all end as 404.
            index = Integer.parseInt(id) - 1;
        } catch (NumberFormatException e) {
            index = -1;
        }
        if (index < 0 || index >= shares.size()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> share = shares.get(index);
        String html = "<html><body><video src=\"" + share.get("url") + "\" poster=\"" + share.get("image")
                + "\" controls></video></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Multipart form with a "key" field (category/name) and a "file" part. */
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        // b is the index of "boundary=" in the content type, or -1 when there is no header or no
        // boundary.
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || b < 0) {
            send(exchange, 400, "text/plain", "multipart POST expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, byte[]> parts = parseMultipart(readAll(exchange.getRequestBody()),
                ("--" + type.substring(b + "boundary=".length()).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1));
        byte[] key = parts.get("key");
        byte[] data = parts.get("file");
        if (key == null || data == null) {
            send(exchange, 400, "text/plain", "key and file needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The key is decoded as UTF-8 and used as both the map key and the end of the download
        // URL; a repeated key replaces the earlier upload.
        String name = new String(key, StandardCharsets.UTF_8);
        uploads.put(name, data);
        JsonObject reply = new JsonObject();
        reply.addProperty("key", name);
        reply.addProperty("url", baseUrl() + "files/uploads/" + name);
        reply.addProperty("size", data.length);
        // The MD5 lets the client compare the stored bytes with what it sent.
        reply.addProperty("md5", md5(data));
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private String uploadKey(String url) {
        String prefix = baseUrl() + "files/uploads/";
        // Strips this server's own upload prefix; a URL on another host or port maps to the empty
        // key.
        return url.startsWith(prefix) ? url.substring(prefix.length()) : "";
    }

    // ---- catalogue helpers

    private Map<String, JsonObject> templatesById() {
        // Rebuilt from the catalogue on every call, in catalogue order; a duplicated templateId
        // keeps its first position but maps to the later object.
        Map<String, JsonObject> map = new LinkedHashMap<>();
        for (JsonElement e : catalogue.getAsJsonArray("templates")) {
            map.put(e.getAsJsonObject().get("templateId").getAsString(), e.getAsJsonObject());
        }
        return map;
    }

    private Map<String, JsonObject> musicById() {
        Map<String, JsonObject> map = new LinkedHashMap<>();
        // Gathers music across all categories; a musicId present in two categories maps to the
        // object in the later one.
        for (JsonElement c : catalogue.getAsJsonArray("music")) {
            for (JsonElement m : c.getAsJsonObject().getAsJsonArray("musicList")) {
                map.put(m.getAsJsonObject().get("musicId").getAsString(), m.getAsJsonObject());
            }
        }
        return map;
    }

    private JsonArray templatesOf(String categoryId, String token) {
        JsonArray list = new JsonArray();
        for (JsonObject t : templatesById().values()) {
            for (JsonElement c : t.getAsJsonArray("categories")) {
                // The break adds each template at most once even when it lists the category twice;
                // templates keep catalogue order.
                if (c.getAsString().equals(categoryId)) {
                    list.add(templateReply(t, token));
                    break;
                }
            }
        }
        return list;
    }

    private JsonObject templateReply(JsonObject t, String token) {
        JsonObject reply = new JsonObject();
        String id = t.get("templateId").getAsString();
        // These fields are copied as they stand in the catalogue; file fields are turned into URLs
        // and checksums below.
        for (String key : new String[]{"templateId", "name", "desc", "coverWidth", "coverHeight", "previewVideoWidth", "previewVideoHeight",
                "frames", "musicId", "enable"}) {
            reply.add(key, t.get(key));
        }
        reply.addProperty("cover", fileUrl(t.get("cover").getAsString()));
        reply.addProperty("previewVideo", fileUrl(t.get("previewVideo").getAsString()));
        reply.addProperty("wfUrl", fileUrl(t.get("wf").getAsString()));
        reply.addProperty("wfMd5", fileMd5(t.get("wf").getAsString()));
        reply.addProperty("musicUrl", fileUrl(t.get("music").getAsString()));
        reply.addProperty("musicMd5", fileMd5(t.get("music").getAsString()));
        JsonArray fonts = new JsonArray();
        // Font names are matched by JSON value against the catalogue's fonts: a name with no match
        // is dropped, and a name matching two entries adds both.
        for (JsonElement name : t.getAsJsonArray("fonts")) {
            for (JsonElement f : catalogue.getAsJsonArray("fonts")) {
                if (f.getAsJsonObject().get("fontName").equals(name)) {
                    JsonObject font = f.getAsJsonObject().deepCopy();
                    withFile(font, "file", "font");
                    fonts.add(font);
                }
            }
        }
        reply.add("fontList", fonts);
        // Built as <base><config shareUrl>/template/<id>; serveSharePage answers it only when the
        // config's shareUrl is "share".
        reply.addProperty("shareUrl", baseUrl() + catalogue.getAsJsonObject("config").get("shareUrl").getAsString() + "/template/" + id);
        // A token that is missing or not signed in sees an empty collection, so isCollect is 0.
        reply.addProperty("isCollect", collection(templateCollections, token).contains(id) ? 1 : 0);
        return reply;
    }

    private JsonObject musicReply(JsonObject m, Set<String> collected) {
        JsonObject reply = m.deepCopy();
        withFile(reply, "preview", null);
        // Unlike withFile, the file becomes musicUrl and a bare md5 field, the names the music
        // lists use.
        reply.remove("file");
        reply.addProperty("musicUrl", fileUrl(m.get("file").getAsString()));
        reply.addProperty("md5", fileMd5(m.get("file").getAsString()));
        reply.addProperty("isCollect", collected.contains(m.get("musicId").getAsString()) ? 1 : 0);
        return reply;
    }

    /** Replaces the file name under key by prefix+"Url" and prefix+"Md5", or by its URL when prefix is null. */
    private void withFile(JsonObject o, String key, String prefix) {
        // Removing first means the original key is gone whenever prefix is given; a missing or
        // JSON-null key leaves the object unchanged. Example: {"file":"a.wf"} with prefix wf
        // becomes wfUrl .../files/a.wf and wfMd5.
        JsonElement name = o.remove(key);
        if (name == null || name.isJsonNull()) {
            return;
        }
        if (prefix == null) {
            o.addProperty(key, fileUrl(name.getAsString()));
        } else {
            o.addProperty(prefix + "Url", fileUrl(name.getAsString()));
            o.addProperty(prefix + "Md5", fileMd5(name.getAsString()));
        }
    }

    private Set<String> collection(Map<String, Set<String>> collections, String token) {
        // Unknown or null tokens get an immutable empty set, so reads find nothing and nothing is
        // stored for them.
        if (token == null || !tokens.containsKey(token)) {
            return Collections.emptySet();
        }
        // computeIfAbsent on the concurrent map is atomic, so two threads signing in at once share
        // one set; the synchronized wrapper's monitor is what collect and music lock.
        return collections.computeIfAbsent(token, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    private static JsonArray page(JsonArray all, int page, int count) {
        JsonArray list = new JsonArray();
        // Pages are 1-based, and page 0 or below starts at 0 like page 1. Example: 45 items, count
        // 20, page 3 gives from 40 to min(45, 60) = 45, five items; page 4 starts at 60 and is
        // empty.
        int from = Math.max(0, (page - 1) * count);
        for (int i = from; i < Math.min(all.size(), from + count); i++) {
            list.add(all.get(i));
        }
        return list;
    }

    private String fileUrl(String name) {
        // Names are appended without checking that the file exists.
        return baseUrl() + "files/" + name;
    }

    private String fileMd5(String name) {
        File file = dataFile(name);
        try {
            // A name outside data/files or not a regular file gives an empty checksum; read errors
            // become IllegalStateException and so a 500.
            return file == null ? "" : md5(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private File dataFile(String name) {
        File files = new File(dataDir, "files");
        File file = new File(files, name);
        try {
            // Comparing canonical paths with a trailing separator resolves ../ and links, and
            // stops a sibling folder such as files2 from passing as inside.
            boolean inside = file.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator);
            return inside && file.isFile() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---- plumbing

    private static JsonObject ok(JsonElement data) {
        // The envelope every JSON endpoint uses: code 1, msg "ok" and the data, which callers may
        // pass as null.
        JsonObject reply = new JsonObject();
        reply.addProperty("code", CODE_OK);
        reply.addProperty("msg", "ok");
        reply.add("data", data);
        return reply;
    }

    private static JsonObject fail(String message) {
        // Failures carry no data field, only code 0 and the message.
        JsonObject reply = new JsonObject();
        reply.addProperty("code", CODE_FAIL);
        reply.addProperty("msg", message);
        return reply;
    }

    private static int intParam(Map<String, String> p, String key, int fallback) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so a missing or
            // non-numeric parameter falls back the same way.
            return Integer.parseInt(p.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static int compareVersions(String a, String b) {
        // Each dot-separated segment is compared as a number, and missing trailing segments count
        // as 0; a non-numeric or empty segment throws NumberFormatException.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i].trim()) : 0,
                    i < y.length ? Integer.parseInt(y[i].trim()) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without '=' keeps its whole text as key with an empty value; later duplicates
            // overwrite earlier ones.
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                // URLDecoder turns '+' into a space; a malformed % escape throws
                // IllegalArgumentException, which reaches the client as a 500.
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    private static Map<String, byte[]> parseMultipart(byte[] body, byte[] boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            // Headers start after the delimiter and its CRLF and end at the blank line. The
            // closing --boundary-- has no later delimiter, so the search for next fails and the
            // loop ends.
            int headerStart = start + boundary.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, boundary, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                // Parts without name=" are skipped, and a repeated name keeps the last part.
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                int from = headerEnd + 4;
                // Data runs from after the blank line to two bytes before the next delimiter,
                // dropping the CRLF that precedes it. Example: "--b\r\nContent-Disposition:
                // form-data; name=\"key\"\r\n\r\nv/a\r\n--b--" gives key = "v/a".
                int to = next - 2;
                byte[] data = new byte[Math.max(0, to - from)];
                System.arraycopy(body, from, data, 0, data.length);
                parts.put(name, data);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The whole body is buffered in memory, so uploads are limited by heap size.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer no body follows, so empty bodies such as the bare 404s
        // send headers only.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // Masking with 0xff gives each byte as 0 to 255, so the result is 32 lowercase hex
                // digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
