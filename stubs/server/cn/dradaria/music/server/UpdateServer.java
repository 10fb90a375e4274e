/*
 * Replacement for the app-update server (the apkupdate actions and the APK download), which can't
 * be reached here. It answers on 127.0.0.1 the way the update client asks and reads, from the
 * release in update-release.properties beside this file. The APK it serves is a small zip it
 * builds, with its MD5 computed from the bytes served; no patches are offered, so clients take
 * the whole APK.
 */
package cn.dradaria.music.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    private static final String RELEASE_FILE = "stubs/server/cn/dradaria/music/server/update-release.properties";

    private static String sBaseUrl;

    private final String mBaseUrl;
    private final Properties mRelease;
    private final byte[] mApk;
    private final String mApkMd5;

    private UpdateServer(String baseUrl, Properties release) throws IOException {
        mBaseUrl = baseUrl;
        mRelease = release;
        mApk = buildApk(release);
        mApkMd5 = md5(mApk);
    }

    /**
     * Starts the server once for this JVM on an ephemeral loopback port and returns its base URL,
     * e.g. "http://127.0.0.1:40123", the value for the music.upgrade.server property.
     */
    public static synchronized String start() throws IOException {
        if (sBaseUrl != null) {
            return sBaseUrl;
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        final UpdateServer server = new UpdateServer(baseUrl, loadRelease());
        http.createContext("/apkupdate/get_version.action", exchange -> server.version(exchange));
        http.createContext("/apkupdate/has_newversion.action", exchange -> server.version(exchange));
        http.createContext("/apkupdate/get_force_upgrade_vers.action", exchange -> server.forceList(exchange));
        http.createContext("/apkupdate/finish_updateload.action", exchange -> server.finish(exchange));
        http.createContext("/apk/", exchange -> server.apk(exchange));
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "update-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        sBaseUrl = baseUrl;
        return baseUrl;
    }

    /** Whether a newer build of the asking package is out; then where it is and its checksum. */
    private void version(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        int clientCode = parseInt(query.get("version_code"));
        int releaseCode = parseInt(mRelease.getProperty("version_code"));
        boolean updated = mRelease.getProperty("package").equals(query.get("package"))
                && clientCode < releaseCode
                && !mApkMd5.equalsIgnoreCase(String.valueOf(query.get("check_sum")));
        JsonObject answer = new JsonObject();
        answer.addProperty("updated", updated);
        if (updated) {
            answer.addProperty("version", mRelease.getProperty("version_name"));
            answer.addProperty("history", mRelease.getProperty("notes"));
            answer.addProperty("apk_url", mBaseUrl + "/apk/" + mRelease.getProperty("apk"));
            answer.addProperty("checksum_new", mApkMd5);
            answer.addProperty("update_uid", query.get("package") + ":" + clientCode + "-" + releaseCode);
            answer.addProperty("from_version_code", clientCode);
            answer.addProperty("to_version_code", releaseCode);
        }
        sendJson(exchange, answer);
    }

    /** The installed versions of the package that must update. */
    private void forceList(HttpExchange exchange) throws IOException {
        JsonArray versions = new JsonArray();
        if (mRelease.getProperty("package").equals(query(exchange).get("package"))) {
            for (String code : mRelease.getProperty("force", "").split(",")) {
                if (!code.trim().isEmpty()) {
                    JsonObject version = new JsonObject();
                    version.addProperty("version_code", parseInt(code));
                    versions.add(version);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("sucess", true);
        answer.add("vers", versions);
        sendJson(exchange, answer);
    }

    private void finish(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "0");
        answer.addProperty("update_id", query(exchange).get("update_id"));
        sendJson(exchange, answer);
    }

    /** The APK, whole or from the byte a "Range: bytes=N-" header asks for. */
    private void apk(HttpExchange exchange) throws IOException {
        drain(exchange);
        if (!exchange.getRequestURI().getPath().equals("/apk/" + mRelease.getProperty("apk"))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = parseInt(range.substring("bytes=".length(), range.length() - 1));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from >= mApk.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + mApk.length);
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (mApk.length - 1) + "/" + mApk.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, mApk.length - from);
        OutputStream out = exchange.getResponseBody();
        out.write(mApk, from, mApk.length - from);
        out.close();
    }

    private static void sendJson(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The query string's parameters; the client sends them there, with an empty POST body. */
    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        drain(exchange);
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void drain(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        while (in.read() != -1) {
        }
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Properties loadRelease() throws IOException {
        Properties release = new Properties();
        Reader reader = new InputStreamReader(new FileInputStream(new File(RELEASE_FILE)), StandardCharsets.UTF_8);
        try {
            release.load(reader);
        } finally {
            reader.close();
        }
        return release;
    }

    /** A zip holding the release's name and code: enough of an APK for a download and checksum. */
    private static byte[] buildApk(Properties release) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        ZipEntry entry = new ZipEntry("release.txt");
        entry.setTime(0);
        zip.putNextEntry(entry);
        zip.write((release.getProperty("version_name") + " (" + release.getProperty("version_code") + ")\n")
                .getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
