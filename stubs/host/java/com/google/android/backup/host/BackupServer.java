// Stand-in for the backup server: keeps key/value settings and full backups per device and app, on
// free loopback ports (HTTP for backup requests and uploads, HTTPS for full-backup downloads).
package com.google.android.backup.host;

import com.google.android.backup.proto.BackupMessageTypes;
import com.google.common.io.protocol.ProtoBuf;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackupServer {
    private static class Device {
        boolean initialized;
        final Map<String, TreeMap<String, byte[]>> settings = new HashMap<>();
        final Map<String, byte[]> fullBackups = new HashMap<>();

        boolean holdsData() {
            for (TreeMap<String, byte[]> app : settings.values()) {
                if (!app.isEmpty()) return true;
            }
            return !fullBackups.isEmpty();
        }
    }

    private final long mQuota;
    private final Set<String> mTokens;
    private final Map<Long, Device> mDevices = new HashMap<>();
    /** The changes of each running backup pass, by device and pass time, as APPLICATION groups. */
    private final Map<String, List<ProtoBuf>> mPasses = new HashMap<>();
    private boolean mUnavailable = false;
    private String mRetryAfter = null;
    private HttpServer mHttp;
    private HttpsServer mHttps;

    /** An app may store up to quota bytes; only the given auth tokens are accepted. */
    public BackupServer(long quota, String... tokens) {
        mQuota = quota;
        mTokens = new HashSet<>(Arrays.asList(tokens));
    }

    public void start() throws Exception {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHttp.createContext("/backup", exchange -> handle(exchange, this::backup));
        mHttp.createContext("/upload", exchange -> handle(exchange, this::upload));
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttp.start();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mHttps.createContext("/full/", exchange -> handle(exchange, this::download));
        mHttps.setExecutor(Executors.newCachedThreadPool());
        mHttps.start();
    }

    public void stop() {
        mHttp.stop(0);
        mHttps.stop(0);
    }

    public String backupUrl() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/backup";
    }

    public String uploadUrl() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/upload";
    }

    /** While set, every request is answered 503, with this Retry-After value unless it is null. */
    public synchronized void setUnavailable(boolean unavailable, String retryAfter) {
        mUnavailable = unavailable;
        mRetryAfter = retryAfter;
    }

    /** The stored value of a key, or null. */
    public synchronized byte[] getValue(long androidId, String packageName, String key) {
        Map<String, byte[]> app = device(androidId).settings.get(packageName);
        return app == null ? null : app.get(key);
    }

    private interface Handler {
        /** Answers a request: the status, and the body in out. */
        int answer(HttpExchange exchange, byte[] body, OutputStream out) throws IOException;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status;
        synchronized (this) {
            if (mUnavailable) {
                if (mRetryAfter != null) {
                    exchange.getResponseHeaders().set("Retry-After", mRetryAfter);
                }
                status = 503;
            } else {
                status = handler.answer(exchange, body, out);
            }
        }
        exchange.sendResponseHeaders(status, out.size() == 0 ? -1 : out.size());
        exchange.getResponseBody().write(out.toByteArray());
        exchange.close();
    }

    private Device device(long androidId) {
        return mDevices.computeIfAbsent(androidId, id -> new Device());
    }

    private int backup(HttpExchange exchange, byte[] body, OutputStream out) throws IOException {
        ProtoBuf request = new ProtoBuf(BackupMessageTypes.BACKUP_REQUEST).parse(body);
        ProtoBuf response = new ProtoBuf(BackupMessageTypes.BACKUP_RESPONSE);
        boolean accepted = mTokens.contains(request.getString(14));
        response.setInt(11, accepted ? 0 : 1);
        long androidId = request.getLong(1);
        Device device = device(androidId);
        String pass = androidId + "/" + (request.has(16) ? request.getLong(16) : 0);
        if (!accepted) {
            out.write(response.toByteArray());
            return 200;
        }
        if (request.has(13)) {
            for (Map.Entry<Long, Device> entry : mDevices.entrySet()) {
                if (entry.getValue().holdsData()) {
                    response.addNewProtoBuf(7).setLong(8, entry.getKey());
                }
            }
        } else if (request.getInt(19) == 2) {
            mPasses.remove(pass);
        } else {
            if (request.has(17)) {
                device.settings.clear();
                device.fullBackups.clear();
                device.initialized = true;
            }
            List<ProtoBuf> changes = mPasses.computeIfAbsent(pass, p -> new ArrayList<>());
            boolean refused = false;
            for (int i = 0; i < request.getCount(2); i++) {
                ProtoBuf app = request.getProtoBuf(2, i);
                String packageName = app.getString(3);
                ProtoBuf answer = response.addNewProtoBuf(2).setString(3, packageName);
                if (app.has(4)) {
                    restorePage(androidId, app, request.getInt(15), answer);
                    continue;
                }
                int status = 0;
                if (!device.initialized) {
                    status = 2;
                } else {
                    changes.add(app);
                    TreeMap<String, byte[]> stored = new TreeMap<>(
                            device.settings.getOrDefault(packageName, new TreeMap<>()));
                    apply(stored, changes, packageName);
                    long size = 0;
                    for (byte[] value : stored.values()) size += value.length;
                    if (size > mQuota) status = 3;
                }
                refused |= status != 0;
                answer.setInt(5, status);
            }
            if (request.has(22) && request.getBool(22) && !refused) {
                for (ProtoBuf app : changes) {
                    String packageName = app.getString(3);
                    apply(device.settings.computeIfAbsent(packageName, p -> new TreeMap<>()),
                            changes, packageName);
                }
                mPasses.remove(pass);
            }
        }
        out.write(response.toByteArray());
        return 200;
    }

    /** Applies a pass's changes to one app's settings: its deletions first, then its settings. */
    private static void apply(TreeMap<String, byte[]> settings, List<ProtoBuf> changes,
            String packageName) {
        for (ProtoBuf app : changes) {
            if (!app.getString(3).equals(packageName)) continue;
            for (int d = 0; d < app.getCount(10); d++) {
                ProtoBuf delete = app.getProtoBuf(10, d);
                for (int k = 0; k < delete.getCount(11); k++) {
                    settings.remove(delete.getString(11, k));
                }
                if (delete.has(12)) {
                    String prefix = delete.getString(12);
                    settings.keySet().removeIf(key -> key.startsWith(prefix));
                }
            }
        }
        for (ProtoBuf app : changes) {
            if (!app.getString(3).equals(packageName)) continue;
            for (int s = 0; s < app.getCount(6); s++) {
                ProtoBuf setting = app.getProtoBuf(6, s);
                settings.put(setting.getString(1), setting.getBytes(2));
            }
        }
    }

    /** Answers one page of an app's settings after the last key received, up to maxSize bytes. */
    private void restorePage(long androidId, ProtoBuf app, int maxSize, ProtoBuf answer) {
        Device device = device(androidId);
        String packageName = app.getString(3);
        ProtoBuf getSettings = app.getProtoBuf(4);
        TreeMap<String, byte[]> settings = device.settings.getOrDefault(packageName, new TreeMap<>());
        Map<String, byte[]> rest = getSettings.has(5)
                ? settings.tailMap(getSettings.getString(5), false) : settings;
        int size = 0;
        int status = 0;
        for (Map.Entry<String, byte[]> entry : rest.entrySet()) {
            if (size > 0 && size + entry.getValue().length > maxSize) {
                status = 1;
                break;
            }
            size += entry.getValue().length;
            answer.addNewProtoBuf(4).setString(1, entry.getKey()).setBytes(2, entry.getValue());
        }
        answer.setInt(5, status);
        if (device.fullBackups.containsKey(packageName)) {
            answer.setString(18, "https://127.0.0.1:" + mHttps.getAddress().getPort()
                    + "/full/" + androidId + "/" + packageName);
        }
    }

    private int upload(HttpExchange exchange, byte[] body, OutputStream out) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !mTokens.contains(auth.replaceFirst("^GoogleLogin auth=", ""))) {
            return 401;
        }
        if (body.length > mQuota) {
            return 413;
        }
        ProtoBuf request = new ProtoBuf(BackupMessageTypes.BACKUP_REQUEST).parse(Base64.getDecoder()
                .decode(exchange.getRequestHeaders().getFirst("X-Upload-Metadata")));
        device(request.getLong(1)).fullBackups.put(request.getProtoBuf(2).getString(3), body);
        return 200;
    }

    private int download(HttpExchange exchange, byte[] body, OutputStream out) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !mTokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            return 401;
        }
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] data = device(Long.parseLong(path[2])).fullBackups.get(path[3]);
        if (data == null) {
            return 404;
        }
        out.write(data);
        return 200;
    }
}
