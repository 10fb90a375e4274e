// Stands in for the online music API that can't be had here: a small server on 127.0.0.1 that
// answers the token URL, every method of XiamiRequestMethods, pictures, lyrics and listen files,
// all computed from catalogue.json beside this file. It checks the signature of every request
// (api_sig = md5 of the sorted key+value pairs and the app secret) and the access token.
package cn.dradaria.music.server;

import cn.dradaria.music.sdk.api.XiamiUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class MusicApiServer {
    private static final int TOKEN_LIFE_SECONDS = 3600;
    private static MusicApiServer sServer;

    private final HttpServer mHttp;
    private final String mBase;
    private final String mAppKey;
    private final String mSecret;
    private final JsonObject mCatalogue;
    private final Map<String, Long> mTokens = new HashMap<String, Long>();
    private final Map<String, Boolean> mRefreshTokens = new HashMap<String, Boolean>();
    private int mTokenCount;
    private final List<String> mListens = new ArrayList<String>();
    private volatile boolean mSlowListens;
    private volatile String mMissingListen;
    private volatile String mChunkedListen;

    /** Starts the server once (later calls return the same one) and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (sServer == null) {
            sServer = new MusicApiServer();
        }
        return sServer.mBase;
    }

    /** On: listen files are sent 4 KB every 50 ms, so a download can be caught half-way. */
    public static synchronized void slowListens(boolean slow) {
        sServer.mSlowListens = slow;
    }

    /** This listen path (say "/listen/1005.mp3") answers 404; null: none does. */
    public static synchronized void missingListen(String path) {
        sServer.mMissingListen = path;
    }

    /** This listen path is sent chunked, with no Content-Length header; null: none is. */
    public static synchronized void chunkedListen(String path) {
        sServer.mChunkedListen = path;
    }

    /** The listen requests so far, in order: the path, then the Range header if one was sent. */
    public static synchronized List<String> listens() {
        return new ArrayList<String>(sServer.mListens);
    }

    private MusicApiServer() throws IOException {
        mAppKey = appConstant("KEY");
        mSecret = appConstant("SECRET");
        mCatalogue = JsonParser.parseReader(new InputStreamReader(
                MusicApiServer.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8))
                .getAsJsonObject();
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mHttp.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "music-api");
            thread.setDaemon(true);
            return thread;
        }));
        mHttp.createContext("/", this::handle);
        mHttp.start();
        mBase = "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    /** The app's key and secret, as XiamiUtils hands them to the SDK. */
    private static String appConstant(String name) {
        try {
            Field field = XiamiUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            return (String) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            if (path.equals("/api/oauth2/token")) {
                body = envelope(token(params(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8))));
            } else if (path.equals("/api")) {
                body = envelope(api(params(exchange.getRequestURI().getRawQuery())));
            } else if (path.startsWith("/img/")) {
                body = placeholderImage();
                type = "image/png";
            } else if (path.startsWith("/lyric/")) {
                body = lyric(find("songs", "song_id", idIn(path))).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else if (path.equals(mMissingListen)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            } else if (path.startsWith("/listen/")) {
                body = mp3(find("songs", "song_id", idIn(path)));
                type = "audio/mpeg";
            } else {
                throw new ApiError(404, "no such path " + path);
            }
        } catch (ApiError | RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("state", e instanceof ApiError ? ((ApiError) e).mState : 500);
            error.addProperty("message", e.getMessage());
            error.add("data", null);
            body = error.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (path.startsWith("/listen/")) {
            synchronized (MusicApiServer.class) {
                mListens.add(range == null ? path : path + " " + range);
            }
        }
        if (path.startsWith("/listen/") && range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            body = Arrays.copyOfRange(body, from, body.length);
            exchange.sendResponseHeaders(206, body.length);
        } else {
            exchange.sendResponseHeaders(200, path.equals(mChunkedListen) ? 0 : body.length);
        }
        for (int off = 0; off < body.length; off += 4096) {
            if (mSlowListens && path.startsWith("/listen/")) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            exchange.getResponseBody().write(body, off, Math.min(4096, body.length - off));
            exchange.getResponseBody().flush();
        }
        exchange.close();
    }

    private static byte[] envelope(JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("state", 0);
        answer.addProperty("message", "ok");
        answer.add("data", data);
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static TreeMap<String, String> params(String query) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private void verify(TreeMap<String, String> params) throws ApiError {
        StringBuilder src = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!entry.getKey().equals("api_sig")) {
                src.append(entry.getKey()).append(entry.getValue());
            }
        }
        if (!mAppKey.equals(params.get("api_key")) || !md5(src + mSecret).equals(params.get("api_sig"))) {
            throw new ApiError(403, "bad signature");
        }
    }

    private synchronized JsonObject token(TreeMap<String, String> form) throws ApiError {
        verify(form);
        if ("refresh_token".equals(form.get("grant_type"))) {
            if (mRefreshTokens.remove(String.valueOf(form.get("refresh_token"))) == null) {
                throw new ApiError(401, "unknown refresh token");
            }
        } else if (!"client_credentials".equals(form.get("grant_type"))) {
            throw new ApiError(400, "unknown grant_type");
        }
        mTokenCount++;
        JsonObject token = new JsonObject();
        token.addProperty("access_token", "at" + mTokenCount);
        token.addProperty("refresh_token", "rt" + mTokenCount);
        token.addProperty("expires_in", TOKEN_LIFE_SECONDS);
        mTokens.put("at" + mTokenCount, System.currentTimeMillis() + TOKEN_LIFE_SECONDS * 1000L);
        mRefreshTokens.put("rt" + mTokenCount, true);
        return token;
    }

    private JsonObject api(TreeMap<String, String> p) throws ApiError {
        verify(p);
        synchronized (this) {
            Long expires = mTokens.get(p.get("access_token"));
            if (expires == null || expires < System.currentTimeMillis()) {
                throw new ApiError(401, "access token expired");
            }
        }
        String method = String.valueOf(p.get("method"));
        JsonObject data = new JsonObject();
        switch (method) {
            case "recommend.promotion-artists":
                return page(data, "artists", pick("artists", "artist_id", "promotion_artists"), num(p, "limit"), 1);
            case "rank.week-hot-albums":
                String category = required(p, "type");
                return page(data, "albums", filter("albums", a -> category.equals("all")
                        || category.equalsIgnoreCase(a.get("album_category").getAsString())), num(p, "limit"), num(p, "page"));
            case "rank.detail":
                JsonElement rank = mCatalogue.getAsJsonObject("ranks").get(required(p, "type"));
                if (rank == null) {
                    throw new ApiError(404, "no such rank");
                }
                data.addProperty("title", p.get("type"));
                data.addProperty("type", p.get("type"));
                data.addProperty("total", rank.getAsJsonArray().size());
                data.add("songs", pick("songs", "song_id", rank.getAsJsonArray()));
                return data;
            case "album.detail":
                JsonObject album = album(find("albums", "album_id", num(p, "album_id")));
                album.add("songs", filter("songs", s -> s.get("album_id").equals(album.get("album_id"))));
                return album;
            case "song.detail":
                return song(find("songs", "song_id", num(p, "song_id")));
            case "artist.detail":
                return artist(find("artists", "artist_id", num(p, "artist_id")));
            case "artist.albums":
                long albumsOf = num(p, "artist_id");
                return page(data, "albums", filter("albums", a -> a.get("artist_id").getAsLong() == albumsOf),
                        num(p, "limit"), num(p, "page"));
            case "artist.hot-songs":
                long artistId = find("artists", "artist_id", num(p, "artist_id")).get("artist_id").getAsLong();
                return page(data, "songs", filter("songs", s -> artistOf(s) == artistId), 50, 1);
            case "search.hot-words":
                JsonArray words = new JsonArray();
                for (JsonElement word : mCatalogue.getAsJsonArray("hot_words")) {
                    JsonObject hot = new JsonObject();
                    hot.add("word", word);
                    hot.addProperty("change", words.size());
                    words.add(hot);
                }
                data.add("search_words", page(new JsonObject(), "w", words, num(p, "limit"), 1).get("w"));
                data.add("star_words", new JsonArray());
                return data;
            case "search.albums":
            case "search.artists":
            case "search.songs":
                String kind = method.substring("search.".length());
                return page(data, kind, search(kind, required(p, "key")), num(p, "limit"), num(p, "page"));
            case "search.all":
                for (String all : new String[] { "songs", "albums", "artists", "collects" }) {
                    JsonArray found = search(all, required(p, "key"));
                    data.addProperty(all.substring(0, all.length() - 1) + "_count", found.size());
                    page(data, all, found, num(p, "limit"), 1);
                }
                return data;
            case "radio.categories":
                data.add("categories", mCatalogue.get("radio_categories"));
                return data;
            case "radio.list":
                long categoryId = num(p, "category_id");
                return page(data, "radios", filter("radios", r -> r.get("category_id").getAsLong() == categoryId),
                        50, 1);
            case "radio.detail":
                JsonObject radio = radio(find("radios", "radio_id", num(p, "id")));
                radio.add("logo", radio.remove("radio_logo"));
                JsonArray artists = radio.getAsJsonArray("artists");
                return page(radio, "songs", filter("songs", s -> artists.contains(new JsonPrimitive(artistOf(s)))),
                        num(p, "limit"), 1);
            case "mobile.sdk-image":
                JsonArray banners = new JsonArray();
                for (JsonElement url : mCatalogue.getAsJsonArray("banners")) {
                    JsonObject banner = new JsonObject();
                    banner.add("url", url);
                    banner.addProperty("pic_url_yasha", mBase + "/img/banner/" + url.getAsString().replace(':', '-') + ".png");
                    banners.add(banner);
                }
                data.add("imgs", banners);
                return data;
            case "collect.recommend":
                return recommendCollects(num(p, "page"), num(p, "limit"));
            case "collect.detail":
                JsonObject collect = collect(find("collects", "list_id", num(p, "list_id")));
                collect.add("songs", pick("songs", "song_id", find("collects", "list_id", num(p, "list_id")).getAsJsonArray("songs")));
                return collect;
            case "artist.wordbook":
                String region = required(p, "type");
                return page(data, "artists", filter("artists", a -> a.get("region").getAsString().equals(region)),
                        num(p, "limit"), num(p, "page"));
            case "recommend.hot-songs":
                page(data, "songs", pick("songs", "song_id", mCatalogue.getAsJsonArray("hot_songs")), num(p, "limit"), 1);
                data.addProperty("logo", mBase + "/img/hot-songs.png");
                return data;
            case "search.match-songs":
                JsonArray wanted = JsonParser.parseString(required(p, "song_list")).getAsJsonArray();
                return page(data, "songs", filter("songs", s -> {
                    for (JsonElement item : wanted) {
                        if (s.get("song_name").getAsString().equalsIgnoreCase(
                                item.getAsJsonObject().get("song_name").getAsString())) {
                            return true;
                        }
                    }
                    return false;
                }), 50, 1);
            default:
                throw new ApiError(404, "no such method " + method);
        }
    }

    /** Recommended collects run as an endless feed: page n starts at (n-1)*limit, wrapping round. */
    private JsonObject recommendCollects(long page, long limit) {
        JsonArray all = mCatalogue.getAsJsonArray("collects");
        JsonArray collects = new JsonArray();
        for (long i = Math.max(page - 1, 0) * limit; collects.size() < Math.min(limit, all.size()); i++) {
            collects.add(collect(all.get((int) (i % all.size())).getAsJsonObject()));
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", all.size());
        data.addProperty("more", true);
        data.add("collects", collects);
        return data;
    }

    private static JsonObject page(JsonObject data, String key, JsonArray items, long limit, long page) {
        long from = Math.max(page - 1, 0) * limit;
        JsonArray slice = new JsonArray();
        for (long i = from; i < items.size() && i < from + limit; i++) {
            slice.add(items.get((int) i));
        }
        data.addProperty("total", items.size());
        data.addProperty("more", from + limit < items.size());
        data.add(key, slice);
        return data;
    }

    private JsonArray search(String kind, String key) {
        String word = key.toLowerCase();
        String name = kind.equals("collects") ? "collect_name" : kind.substring(0, kind.length() - 1) + "_name";
        JsonArray found = new JsonArray();
        for (JsonElement item : filter(kind, e -> true)) {
            JsonObject o = item.getAsJsonObject();
            if (o.get(name).getAsString().toLowerCase().contains(word)
                    || (o.has("artist_name") && o.get("artist_name").getAsString().toLowerCase().contains(word))) {
                found.add(o);
            }
        }
        return found;
    }

    /** Every item of a catalogue list that passes the test, completed as the API sends it. */
    private JsonArray filter(String list, Predicate<JsonObject> test) {
        JsonArray result = new JsonArray();
        for (JsonElement item : mCatalogue.getAsJsonArray(list)) {
            if (test.test(item.getAsJsonObject())) {
                result.add(complete(list, item.getAsJsonObject()));
            }
        }
        return result;
    }

    private JsonArray pick(String list, String idKey, String idList) {
        return pick(list, idKey, mCatalogue.getAsJsonArray(idList));
    }

    private JsonArray pick(String list, String idKey, JsonArray ids) {
        JsonArray result = new JsonArray();
        for (JsonElement id : ids) {
            result.add(complete(list, findRaw(list, idKey, id.getAsLong())));
        }
        return result;
    }

    private JsonObject complete(String list, JsonObject raw) {
        switch (list) {
            case "songs": return song(raw);
            case "albums": return album(raw);
            case "artists": return artist(raw);
            case "collects": return collect(raw);
            default: return radio(raw);
        }
    }

    private JsonObject find(String list, String idKey, long id) throws ApiError {
        JsonObject found = findRaw(list, idKey, id);
        if (found == null) {
            throw new ApiError(404, "no " + idKey + " " + id);
        }
        return found;
    }

    private JsonObject findRaw(String list, String idKey, long id) {
        for (JsonElement item : mCatalogue.getAsJsonArray(list)) {
            if (item.getAsJsonObject().get(idKey).getAsLong() == id) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private long artistOf(JsonObject song) {
        return findRaw("albums", "album_id", song.get("album_id").getAsLong()).get("artist_id").getAsLong();
    }

    private JsonObject song(JsonObject raw) {
        JsonObject song = raw.deepCopy();
        JsonObject album = album(findRaw("albums", "album_id", raw.get("album_id").getAsLong()));
        for (String key : new String[] { "album_name", "album_logo", "artist_id", "artist_name", "artist_logo" }) {
            song.add(key, album.get(key));
        }
        song.add("singers", album.get("artist_name"));
        song.addProperty("cd_serial", 1);
        song.addProperty("listen_file", mBase + "/listen/" + raw.get("song_id") + ".mp3");
        song.addProperty("lyric", mBase + "/lyric/" + raw.get("song_id") + ".lrc");
        return song;
    }

    private JsonObject album(JsonObject raw) {
        JsonObject album = raw.deepCopy();
        JsonObject artist = findRaw("artists", "artist_id", raw.get("artist_id").getAsLong());
        album.add("artist_name", artist.get("artist_name"));
        album.addProperty("artist_logo", mBase + "/img/artist/" + raw.get("artist_id") + ".png");
        album.addProperty("album_logo", mBase + "/img/album/" + raw.get("album_id") + ".png");
        album.addProperty("cd_count", 1);
        int songs = 0;
        for (JsonElement song : mCatalogue.getAsJsonArray("songs")) {
            songs += song.getAsJsonObject().get("album_id").equals(raw.get("album_id")) ? 1 : 0;
        }
        album.addProperty("song_count", songs);
        return album;
    }

    private JsonObject artist(JsonObject raw) {
        JsonObject artist = raw.deepCopy();
        artist.addProperty("artist_logo", mBase + "/img/artist/" + raw.get("artist_id") + ".png");
        int albums = 0;
        int songs = 0;
        for (JsonElement album : mCatalogue.getAsJsonArray("albums")) {
            if (album.getAsJsonObject().get("artist_id").equals(raw.get("artist_id"))) {
                albums++;
                songs += album(album.getAsJsonObject()).get("song_count").getAsInt();
            }
        }
        artist.addProperty("album_count", albums);
        artist.addProperty("song_count", songs);
        return artist;
    }

    private JsonObject collect(JsonObject raw) {
        JsonObject collect = raw.deepCopy();
        collect.addProperty("song_count", raw.getAsJsonArray("songs").size());
        collect.remove("songs");
        collect.addProperty("collect_logo", mBase + "/img/collect/" + raw.get("list_id") + ".png");
        collect.addProperty("author_avatar", mBase + "/img/user/" + raw.get("user_id") + ".png");
        return collect;
    }

    private JsonObject radio(JsonObject raw) {
        JsonObject radio = raw.deepCopy();
        radio.addProperty("radio_logo", mBase + "/img/radio/" + raw.get("radio_id") + ".png");
        for (JsonElement category : mCatalogue.getAsJsonArray("radio_categories")) {
            if (category.getAsJsonObject().get("category_id").equals(raw.get("category_id"))) {
                radio.add("category_type", category.getAsJsonObject().get("category_type"));
            }
        }
        return radio;
    }

    private String lyric(JsonObject raw) {
        JsonObject song = song(raw);
        int half = song.get("length").getAsInt() / 2;
        return "[ti:" + song.get("song_name").getAsString() + "]\n[ar:" + song.get("artist_name").getAsString()
                + "]\n[al:" + song.get("album_name").getAsString() + "]\n[00:00.00]" + song.get("song_name").getAsString()
                + String.format("\n[00:%02d.00]", half) + song.get("artist_name").getAsString() + "\n";
    }

    /** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) as long as the song, after an ID3v2 tag. */
    private byte[] mp3(JsonObject raw) throws IOException {
        JsonObject song = song(raw);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(song.get("song_name").getAsString());
        tag.setArtist(song.get("artist_name").getAsString());
        tag.setAlbumArtist(song.get("artist_name").getAsString());
        tag.setAlbum(song.get("album_name").getAsString());
        tag.setTrack(song.get("track").getAsString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(tag.toBytes());
        } catch (com.mpatric.mp3agic.NotSupportedException e) {
            throw new IOException(e);
        }
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xc0;
        for (long i = song.get("length").getAsLong() * 44100 / 1152; i >= 0; i--) {
            out.write(frame);
        }
        return out.toByteArray();
    }

    private static byte[] placeholderImage() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, 0x8090a0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static long idIn(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return Long.parseLong(name.substring(0, name.indexOf('.')));
    }

    private static String required(Map<String, String> p, String key) throws ApiError {
        String value = p.get(key);
        if (value == null) {
            throw new ApiError(400, "missing " + key);
        }
        return value;
    }

    private static long num(Map<String, String> p, String key) throws ApiError {
        try {
            return Long.parseLong(required(p, key));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "bad " + key);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class ApiError extends Exception {
        final int mState;

        ApiError(int state, String message) {
            super(message);
            mState = state;
        }
    }
}
