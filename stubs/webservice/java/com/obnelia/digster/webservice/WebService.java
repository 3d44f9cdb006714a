// Stand-in for the music web service the SDK talks to (not reachable here): an HTTPS server on loopback serving the endpoints of res/raw/sw_config.json, computed from stubs/webservice/catalog.json.
package com.obnelia.digster.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.imageio.ImageIO;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Access tokens are "header.payload.signature": the payload is standard Base64 JSON with id, login, exp (epoch
 * seconds), subscription and a unique jti, signed with a key made at start. Refresh tokens are opaque and used
 * once. Times are the wall clock, as in the app's own checks.
 */
public class WebService {
    public static final String DIR = "stubs/webservice/";
    private static final char[] PASSWORD = "webservice".toCharArray();

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JSONObject catalog;
    private final byte[] signingKey = new byte[32];
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
    private final List<JSONObject> stats = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private int nextTracklistId = 900;

    /** Reads the catalogue and listens on the loopback address at the given port (0: any free port). */
    public static WebService start(int port) throws Exception {
        return new WebService(port);
    }

    private WebService(int port) throws Exception {
        catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "catalog.json")), StandardCharsets.UTF_8));
        new SecureRandom().nextBytes(signingKey);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to hand to SDKModule.initSdk, e.g. https://127.0.0.1:8443/ */
    public String baseUrl() {
        return "https://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The play statistics received so far, each with the "user" id who sent it. */
    public List<JSONObject> stats() {
        synchronized (stats) {
            return new ArrayList<>(stats);
        }
    }

    /** The requests received so far, as "METHOD /path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        String location;

        Reply(Object json) {
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        }

        Reply(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int number = requests.size() + 1;
        String uri = exchange.getRequestURI().getRawPath() + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
        requests.add(exchange.getRequestMethod() + " " + uri);
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange);
            }
        } catch (Failure f) {
            reply = error(f.status, f.getMessage(), number);
        } catch (JSONException | NumberFormatException e) {
            reply = error(400, "Bad request: " + e.getMessage(), number);
        } catch (RuntimeException e) {
            reply = error(500, e.toString(), number);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply error(int status, String message, int number) {
        Map<String, Object> error = new HashMap<>();
        error.put("errorMessage", message);
        error.put("guruMeditation", String.format("WS-%06d-%d", number, status));
        Reply reply = new Reply(new JSONObject(Collections.singletonMap("error", new JSONObject(error))));
        reply.status = status;
        return reply;
    }

    private Reply route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            // '+' is kept: tokens are sent in the query without encoding
            query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1].replace("+", "%2B"), "UTF-8"));
        }
        byte[] raw = exchange.getRequestBody().readAllBytes();
        JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.toLowerCase().startsWith("bearer ") ? auth.substring(7).trim() : null;
        // numeric segments (ids, comma-separated id lists) become '#' in the route key and are kept in order
        List<String> ids = new ArrayList<>();
        StringBuilder key = new StringBuilder(exchange.getRequestMethod());
        for (String segment : path.split("/")) {
            boolean id = segment.matches("\\d+(,\\d+)*");
            if (id) ids.add(segment);
            key.append(key.indexOf(" ") < 0 ? " " : "/").append(id ? "#" : segment);
        }
        switch (key.toString()) {
            case "POST me/login":
            case "POST projects/#/login":
                return login(findUser("login", body.getString("login"), body.optString("password")), ids.isEmpty() ? null : ids.get(0));
            case "POST me/simpleauth":
            case "POST projects/#/simpleauth":
                return login(findUser("iccid", body.getString("iccid"), null), ids.isEmpty() ? null : ids.get(0));
            case "GET projects/#/token":
                return refresh(bearer, ids.get(0));
            case "POST stats":
                return recordStats(user(bearer), body.getJSONArray("items"));
            case "GET stats":
                return items(statsOf(user(bearer)));
            case "GET tracks/#":
                return new Reply(track(id(ids, 0)));
            case "GET tracks/#/play":
                return play(user(bearer), id(ids, 0));
            case "GET tracks/#/stream":
            case "GET tracks/#/preview":
            case "GET tracks/#/download":
                return audio(user(query.get("authorization")), id(ids, 0), path.substring(path.lastIndexOf('/') + 1), query.get("format"));
            case "GET albums/#":
                return new Reply(album(id(ids, 0)));
            case "GET albums/#/tracks":
                return items(album(id(ids, 0)).getJSONObject("tracks").getJSONArray("items"));
            case "GET albums/#/cover": {
                // an album's cover is sent from the image host
                Reply moved = new Reply("text/plain", new byte[0]);
                moved.status = 302;
                moved.location = baseUrl() + "images/albums/" + find("albums", id(ids, 0)).get("id") + (query.containsKey("width") ? "?width=" + query.get("width") : "");
                return moved;
            }
            case "GET images/albums/#":
                return cover(find("albums", id(ids, 0)), query.get("width"));
            case "GET artists/#":
                return new Reply(artist(id(ids, 0)));
            case "GET artists/#/albums":
                return items(albumsOf(id(ids, 0)));
            case "GET artists/#/similars":
                return similars(id(ids, 0));
            case "GET artists/#/cover":
                return cover(find("artists", id(ids, 0)), query.get("width"));
            case "GET tracklists":
                return publicTracklists();
            case "GET tracklists/#":
                return new Reply(tracklist(publicTracklist(id(ids, 0))));
            case "GET tracklists/#/tracks":
                return items(tracksOf(publicTracklist(id(ids, 0))));
            case "GET tracklists/#/cover":
                return cover(find("tracklists", id(ids, 0)), query.get("width"));
            case "GET me/tracklists":
                return myTracklists(user(bearer));
            case "POST me/tracklists":
                return createTracklist(user(bearer), body);
            case "GET me/tracklists/#":
                return new Reply(tracklist(myTracklist(user(bearer), id(ids, 0))));
            case "DELETE me/tracklists/#":
                return deleteTracklist(user(bearer), id(ids, 0));
            case "GET me/tracklists/#/tracks":
                return items(tracksOf(myTracklist(user(bearer), id(ids, 0))));
            case "POST me/tracklists/#/tracks":
                return addTracks(myTracklist(user(bearer), id(ids, 0)).getJSONArray("tracks"), body.getJSONArray("items"));
            case "DELETE me/tracklists/#/tracks/#":
                return removeTracks(myTracklist(user(bearer), id(ids, 0)).getJSONArray("tracks"), ids.get(1));
            case "POST me/tracklists/#/albums/#":
                return addTracks(myTracklist(user(bearer), id(ids, 0)).getJSONArray("tracks"), trackIds(find("albums", id(ids, 1)).getJSONArray("tracks")));
            case "POST me/tracklists/#/tracklists/#":
                return addTracks(myTracklist(user(bearer), id(ids, 0)).getJSONArray("tracks"), visibleTracklist(user(bearer), id(ids, 1)).getJSONArray("tracks"));
            case "GET me/favorites/tracks":
                return items(tracks(favorites(user(bearer))));
            case "POST me/favorites/tracks":
                return addTracks(favorites(user(bearer)), body.getJSONArray("items"));
            case "DELETE me/favorites/tracks/#":
                return removeTracks(favorites(user(bearer)), ids.get(0));
            case "GET top/tracks":
                JSONArray top = catalog.getJSONObject("top").optJSONArray(query.getOrDefault("project_id", ""));
                if (top == null) throw new Failure(404, "Unknown project " + query.get("project_id"));
                return items(tracks(top));
            default:
                throw new Failure(404, "No such resource: " + exchange.getRequestMethod() + " /" + path);
        }
    }

    // ---- users and tokens

    private JSONObject findUser(String field, String value, String password) throws JSONException {
        for (JSONObject user : list("users")) {
            if (value.equals(user.optString(field, null))) {
                if (password != null && !password.equals(user.getString("password"))) break;
                return user;
            }
        }
        throw new Failure(401, password != null ? "Wrong login or password" : "Unknown ICCID " + value);
    }

    private Reply login(JSONObject user, String project) throws JSONException {
        if (project != null && !contains(user.getJSONArray("projects"), Long.parseLong(project)))
            throw new Failure(403, "User " + user.getString("login") + " has no access to project " + project);
        return new Reply(tokens(user, project).put("id", user.getString("id")).put("login", user.getString("login"))
                .put("subscription", user.getJSONObject("subscription")));
    }

    private JSONObject tokens(JSONObject user, String project) throws JSONException {
        String setting = System.getenv("WEBSERVICE_TOKEN_LIFETIME");
        long lifetime = setting != null ? Long.parseLong(setting) : catalog.getLong("tokenLifetimeSeconds");
        JSONObject payload = new JSONObject().put("id", user.getString("id")).put("login", user.getString("login"))
                .put("exp", System.currentTimeMillis() / 1000 + lifetime).put("subscription", user.getJSONObject("subscription"))
                .put("jti", UUID.randomUUID().toString());
        String unsigned = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + base64(payload.toString());
        String refresh = UUID.randomUUID().toString().replace("-", "");
        refreshTokens.put(refresh, new String[] {user.getString("id"), String.valueOf(project)});
        return new JSONObject().put("token_type", "bearer").put("expires_in", lifetime)
                .put("access_token", unsigned + "." + sign(unsigned)).put("refresh_token", refresh);
    }

    private Reply refresh(String refreshToken, String project) throws JSONException {
        String[] owner = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (owner == null) throw new Failure(401, "Unknown refresh token");
        if (!owner[1].equals("null") && !owner[1].equals(project)) throw new Failure(401, "Refresh token of another project");
        JSONObject user = find("users", owner[0]);
        if (subscriptionEnded(user)) throw new Failure(403, "Subscription expired");
        return new Reply(tokens(user, project));
    }

    /** The user of a valid, unexpired access token. */
    private JSONObject user(String token) throws JSONException {
        if (token == null || token.isEmpty()) throw new Failure(401, "Missing token");
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2])) throw new Failure(401, "Invalid token");
        JSONObject payload = new JSONObject(new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        if (payload.getLong("exp") <= System.currentTimeMillis() / 1000) throw new Failure(401, "Token expired");
        return find("users", payload.getString("id"));
    }

    private boolean subscriptionEnded(JSONObject user) throws JSONException {
        return Instant.parse(user.getJSONObject("subscription").getString("expiryDate")).toEpochMilli() <= System.currentTimeMillis();
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- stats

    private Reply recordStats(JSONObject user, JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            stats.add(new JSONObject(items.getJSONObject(i).toString()).put("user", user.getString("id")));
        }
        return new Reply(new JSONObject().put("count", items.length()));
    }

    private JSONArray statsOf(JSONObject user) throws JSONException {
        JSONArray mine = new JSONArray();
        for (JSONObject stat : stats()) {
            if (stat.getString("user").equals(user.getString("id"))) mine.put(stat);
        }
        return mine;
    }

    // ---- catalogue

    private List<JSONObject> list(String name) throws JSONException {
        JSONArray array = catalog.getJSONArray(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private JSONObject find(String name, Object id) throws JSONException {
        for (JSONObject item : list(name)) {
            if (item.get("id").toString().equals(id.toString())) return item;
        }
        throw new Failure(404, "Unknown " + name.replaceAll("s$", "") + " " + id);
    }

    private static long id(List<String> ids, int index) {
        return Long.parseLong(ids.get(index));
    }

    private static boolean contains(JSONArray array, long value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getLong(i) == value) return true;
        }
        return false;
    }

    private String coverUrl(String kind, long id, int width) {
        return baseUrl() + kind + "/" + id + "/cover?width=" + width;
    }

    private JSONObject album(long id) throws JSONException {
        JSONObject album = find("albums", id);
        JSONArray tracks = new JSONArray();
        int duration = 0;
        for (int i = 0; i < album.getJSONArray("tracks").length(); i++) {
            JSONObject track = track(album.getJSONArray("tracks").getJSONObject(i).getLong("id"));
            duration += track.getInt("duration");
            tracks.put(track);
        }
        JSONObject covers = new JSONObject();
        String[] sizes = {"small", "medium", "large", "extralarge"};
        for (int i = 0; i < sizes.length; i++) covers.put(sizes[i], coverUrl("albums", id, 200 * (i + 1)));
        JSONObject json = new JSONObject();
        for (String field : new String[] {"id", "title", "subtitle", "icpn", "type", "release_date", "rights", "label", "genre", "artists"}) {
            json.put(field, album.get(field));
        }
        return json.put("duration", duration).put("nb_tracks", tracks.length()).put("covers", covers)
                .put("tracks", new JSONObject().put("items", tracks));
    }

    /** The albums of an artist (one of the album's artists), listed without their tracks. */
    private JSONArray albumsOf(long artist) throws JSONException {
        find("artists", artist);
        JSONArray albums = new JSONArray();
        for (JSONObject album : list("albums")) {
            JSONArray artists = album.getJSONArray("artists");
            for (int i = 0; i < artists.length(); i++) {
                if (artists.getJSONObject(i).getLong("id") == artist) {
                    JSONObject json = album(album.getLong("id"));
                    json.remove("tracks");
                    albums.put(json);
                }
            }
        }
        return albums;
    }

    /** An artist with the albums it is an artist of, the last released one as last_album. */
    private JSONObject artist(long id) throws JSONException {
        JSONObject artist = find("artists", id);
        JSONArray albums = albumsOf(id);
        JSONObject last = null;
        for (int i = 0; i < albums.length(); i++) {
            JSONObject album = albums.getJSONObject(i);
            if (last == null || album.getString("release_date").compareTo(last.getString("release_date")) > 0) last = album;
        }
        JSONObject pictures = new JSONObject();
        String[] sizes = {"small", "medium", "large", "extralarge", "mega"};
        for (int i = 0; i < sizes.length; i++) pictures.put(sizes[i], coverUrl("artists", id, 160 * (i + 1)));
        return new JSONObject().put("id", id).put("name", artist.getString("name")).put("pictures", pictures)
                .put("nb_albums", albums.length()).put("albums", albums).put("last_album", last == null ? JSONObject.NULL : last);
    }

    private Reply similars(long id) throws JSONException {
        JSONArray ids = find("artists", id).getJSONArray("similars");
        JSONArray similars = new JSONArray();
        for (int i = 0; i < ids.length(); i++) similars.put(artist(ids.getLong(i)));
        return new Reply(new JSONObject().put("similars", similars));
    }

    /** A track as the SDK reads it: its own fields over those of its album. */
    private JSONObject track(long id) throws JSONException {
        for (JSONObject album : list("albums")) {
            JSONArray tracks = album.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                if (track.getLong("id") != id) continue;
                JSONObject json = new JSONObject().put("id", id).put("id_album", album.getLong("id")).put("pos", i + 1).put("volume", 1);
                for (String field : new String[] {"title", "subtitle", "isrc", "duration", "release_date", "p_line", "rights", "artists", "genre", "label"}) {
                    json.put(field, track.has(field) ? track.get(field) : album.opt(field));
                }
                return json.put("subtitle", track.optString("subtitle"));
            }
        }
        throw new Failure(404, "Unknown track " + id);
    }

    private JSONArray tracks(JSONArray ids) throws JSONException {
        JSONArray tracks = new JSONArray();
        for (int i = 0; i < ids.length(); i++) tracks.put(track(ids.getLong(i)));
        return tracks;
    }

    private static JSONArray trackIds(JSONArray tracks) throws JSONException {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < tracks.length(); i++) ids.put(tracks.getJSONObject(i).getLong("id"));
        return ids;
    }

    private JSONArray tracksOf(JSONObject tracklist) throws JSONException {
        return tracks(tracklist.getJSONArray("tracks"));
    }

    private static Reply items(JSONArray items) throws JSONException {
        return new Reply(new JSONObject().put("count_item", items.length()).put("items", items));
    }

    private JSONObject publicTracklist(long id) throws JSONException {
        JSONObject tracklist = find("tracklists", id);
        if (!tracklist.optBoolean("public")) throw new Failure(404, "Unknown tracklist " + id);
        return tracklist;
    }

    private JSONObject myTracklist(JSONObject user, long id) throws JSONException {
        JSONObject tracklist = find("tracklists", id);
        if (!user.getString("id").equals(tracklist.optString("user"))) throw new Failure(404, "Unknown tracklist " + id);
        return tracklist;
    }

    private JSONObject visibleTracklist(JSONObject user, long id) throws JSONException {
        JSONObject tracklist = find("tracklists", id);
        return tracklist.optBoolean("public") ? tracklist : myTracklist(user, id);
    }

    private JSONObject tracklist(JSONObject tracklist) throws JSONException {
        JSONObject json = new JSONObject().put("id", tracklist.getLong("id")).put("public", tracklist.optBoolean("public"))
                .put("metadata", new JSONObject().put("title", tracklist.getString("title")))
                .put("id_user", tracklist.optString("user")).put("nb_tracks", tracklist.getJSONArray("tracks").length())
                .put("start_date", tracklist.optString("start_date")).put("end_date", tracklist.optString("end_date"))
                .put("tracks", new JSONObject().put("items", tracksOf(tracklist)));
        if (tracklist.has("type")) json.put("type", tracklist.get("type"));
        JSONArray lists = tracklist.optJSONArray("lists");
        if (lists != null) {
            JSONArray items = new JSONArray();
            for (int i = 0; i < lists.length(); i++) items.put(tracklist(publicTracklist(lists.getLong(i))).put("tracks", new JSONObject().put("items", new JSONArray())));
            json.put("lists", new JSONObject().put("items", items));
        }
        return json;
    }

    /** The public tracklists, listed without their tracks. */
    private Reply publicTracklists() throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject tracklist : list("tracklists")) {
            if (tracklist.optBoolean("public")) items.put(tracklist(tracklist).put("tracks", new JSONObject().put("items", new JSONArray())));
        }
        return items(items);
    }

    private Reply myTracklists(JSONObject user) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject tracklist : list("tracklists")) {
            if (user.getString("id").equals(tracklist.optString("user"))) items.put(tracklist(tracklist));
        }
        return items(items);
    }

    private Reply createTracklist(JSONObject user, JSONObject body) throws JSONException {
        JSONObject tracklist = new JSONObject().put("id", ++nextTracklistId).put("title", body.getString("title"))
                .put("public", body.optBoolean("public")).put("user", user.getString("id")).put("tracks", new JSONArray());
        catalog.getJSONArray("tracklists").put(tracklist);
        Reply reply = new Reply(tracklist(tracklist));
        reply.status = 201;
        return reply;
    }

    private Reply deleteTracklist(JSONObject user, long id) throws JSONException {
        JSONObject tracklist = myTracklist(user, id);
        JSONArray all = catalog.getJSONArray("tracklists");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i) == tracklist) all.remove(i);
        }
        return new Reply(new JSONObject().put("id", id).put("deleted", true));
    }

    private JSONArray favorites(JSONObject user) throws JSONException {
        JSONObject favorites = catalog.getJSONObject("favorites");
        if (!favorites.has(user.getString("id"))) favorites.put(user.getString("id"), new JSONArray());
        return favorites.getJSONArray(user.getString("id"));
    }

    private Reply addTracks(JSONArray target, JSONArray ids) throws JSONException {
        tracks(ids); // every id must be a known track
        for (int i = 0; i < ids.length(); i++) {
            if (!contains(target, ids.getLong(i))) target.put(ids.getLong(i));
        }
        return new Reply(new JSONObject().put("nb_tracks", target.length()));
    }

    private Reply removeTracks(JSONArray target, String ids) throws JSONException {
        for (String id : ids.split(",")) {
            for (int i = target.length() - 1; i >= 0; i--) {
                if (target.getLong(i) == Long.parseLong(id)) target.remove(i);
            }
        }
        return new Reply(new JSONObject().put("nb_tracks", target.length()));
    }

    // ---- media

    private Reply play(JSONObject user, long id) throws JSONException {
        JSONObject track = track(id);
        if (!track.getJSONObject("rights").optBoolean("stream")) throw new Failure(403, "Track " + id + " cannot be streamed");
        return new Reply(track);
    }

    /** A WAV tone of the track's length (a third of it for a preview), 8-bit mono, 8 kHz ("high": 16 kHz). */
    private Reply audio(JSONObject user, long id, String kind, String format) throws JSONException {
        JSONObject track = track(id);
        boolean preview = kind.equals("preview");
        String right = kind.equals("download") ? "offline" : "stream";
        if (!preview && subscriptionEnded(user)) throw new Failure(403, "Subscription expired");
        if (!preview && !track.getJSONObject("rights").optBoolean(right)) throw new Failure(403, "Track " + id + " has no " + right + " right");
        int rate = "high".equals(format) ? 16000 : 8000;
        int samples = rate * Math.max(1, preview ? track.getInt("duration") / 3 : track.getInt("duration"));
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        // The tone depends only on the track id, so the file never carries a recording. The pitch
        // is 220 Hz plus 20 Hz for each step of the id mod 24. For example, id 30 gives 30 % 24 =
        // 6, so 220 + 6 × 20 = 340 Hz.
        double hertz = 220 + (id % 24) * 20;
        for (int i = 0; i < samples; i++) wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * hertz * i / rate)));
        return new Reply("audio/wav", wav.array());
    }

    /** A square PNG of the requested width (16 to 800, default 400), in a colour made from the id. */
    private Reply cover(JSONObject item, String width) throws IOException, JSONException {
        int size = Math.max(16, Math.min(800, width == null || width.isEmpty() ? 400 : Integer.parseInt(width)));
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = item.get("id").hashCode() * 0x9E3779B1;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply("image/png", png.toByteArray());
    }
}
