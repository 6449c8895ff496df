// Stand-in for Tiknet's API server and its test-account (gift) socket.io server, which can't be had here.
// It signs accounts in from accounts.json beside it (and those it creates), answers with the Services
// catalog, the User and the Settings encrypted as the app's HttpService.EncryptionInterceptor reads them,
// serves the OpenVPN profiles the catalog names, and hands out one test account per device.
// Everything listens on 127.0.0.1. Run alone: its main() starts it and prints the URLs.
package com.mellavo.backend;

import com.android.utils.Message;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, JSONObject> mAccounts = new LinkedHashMap<>();
    private final Set<String> mGiftedIds = new HashSet<>();
    /** OpenVPN profile texts by name, served at /profiles/<name>.ovpn. */
    public final Map<String, String> profiles = new HashMap<>();
    public final JSONObject settings = new JSONObject();
    public final JSONObject services = new JSONObject();
    /** When set, the API answers this text (encrypted as usual) instead of its JSON. */
    public volatile String apiBody;
    private HttpServer mHttp;
    private SocketIOServer mGift;

    public Backend() throws Exception {
        JSONArray accounts = new JSONArray(read(Backend.class.getResourceAsStream("/accounts.json")));
        for (int i = 0; i < accounts.length(); i++)
            mAccounts.put(accounts.getJSONObject(i).getString("Username"), accounts.getJSONObject(i));
    }

    public void start() throws Exception {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHttp.createContext("/", this::handle);
        mHttp.start();
        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(freePort());
        mGift = new SocketIOServer(configuration);
        mGift.addEventListener("request", String.class, (client, data, ack) -> client.sendEvent("response", gift(data)));
        mGift.start();
        String site = "http://127.0.0.1:" + port();
        for (String name : new String[]{"Recharge", "ShopUrl", "ForgotPasswordUrl", "SecurityLocked", "ChangePasswordUrl",
                "Website", "Support", "Telegram", "Instagram", "MessageURL", "AppUrl"})
            settings.put(name, site + "/" + name.toLowerCase(Locale.ROOT));
        settings.put("AppVersion", "122").put("ForceUpdate", "false").put("ShowMessage", "false")
                .put("MessageVersion", "1").put("MessageTitle", "پیام").put("MessageText", "سرورهای جدید اضافه شد")
                .put("MessageAction", "مشاهده").put("MessageCancellable", "true")
                .put("ShouldAuth", "true").put("SharedUsername", "shared").put("SharedPassword", "shared-pass")
                .put("GiftBackend", "http://127.0.0.1:" + configuration.getPort()).put("DailyDigest", "digest-" + mRandom.nextInt(1000000));
        catalog(site);
    }

    public void stop() {
        if (mGift != null) mGift.stop();
        if (mHttp != null) mHttp.stop(0);
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    /** The URL template of HttpService.API_URL for this server. */
    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/api/android?username=%s&password=%s&device_id=%s&version=%d";
    }

    /** The same server under another host spelling, as the backup URL (isFailSafe compares hosts). */
    public String backupApiUrl() {
        return apiUrl().replace("127.0.0.1", "localhost");
    }

    /** The catalog: the eight service kinds, countries by two-letter code, every server on this machine. */
    private void catalog(String site) throws Exception {
        String wg = Base64.getEncoder().encodeToString(("[Interface]\nPrivateKey = " + key() + "\nAddress = 10.8.0.2/32\n\n"
                + "[Peer]\nPublicKey = " + key() + "\nEndpoint = 127.0.0.1:51820\nAllowedIPs = 0.0.0.0/0\n").getBytes(StandardCharsets.UTF_8));
        JSONObject ss = server("Address", "127.0.0.1", "Port", 8388, "Encryption", "aes-256-gcm", "Password", "ss-secret",
                "Obfs", "plain", "ObfsParams", "", "Protocol", "origin", "ProtocolParams", "");
        for (String name : new String[]{"nl-1", "nl-2", "de-1"})
            profiles.put(name, "client\ndev tun\nproto tcp\nremote 127.0.0.1 " + port() + "\nauth-user-pass\n");
        services.put("Cisco", new JSONObject().put("de", new JSONArray().put(server("ServerName", "Frankfurt", "Address", "127.0.0.1:" + port()))))
                .put("OpenVPN", new JSONObject()
                        .put("nl", new JSONArray().put(server("ServerName", "Amsterdam 1", "ProfileUrl", site + "/profiles/nl-1.ovpn"))
                                .put(server("ServerName", "Amsterdam 2", "ProfileUrl", site + "/profiles/nl-2.ovpn")))
                        .put("de", new JSONArray().put(server("ServerName", "Berlin", "ProfileUrl", site + "/profiles/de-1.ovpn"))))
                .put("TikPlus", new JSONObject().put("fr", new JSONArray().put(ss)).put("gb", new JSONArray().put(ss)))
                .put("SuperSocks", new JSONObject().put("de", new JSONArray().put(server("Address", "127.0.0.1", "Port", 9443,
                        "SharedUsername", "shared", "SharedPassword", "shared-pass"))))
                .put("Stunnel", new JSONObject().put("tr", new JSONArray().put(server("Address", "127.0.0.1", "Port", 8443, "Mode", 0))))
                .put("Socks5", new JSONObject().put("fi", new JSONArray().put(ss)))
                .put("IKEv2", new JSONObject().put("se", new JSONArray().put(server("Address", "127.0.0.1", "ShouldAuth", "true"))))
                .put("WireGuard", new JSONObject().put("ch", new JSONArray().put(server("Config", wg))));
    }

    private static JSONObject server(Object... fields) throws Exception {
        JSONObject server = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) server.put((String) fields[i], fields[i + 1]);
        return server;
    }

    private String key() {
        byte[] key = new byte[32];
        mRandom.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            if (path.equals("/api/android")) {
                String body = apiBody != null ? apiBody : new JSONObject().put("Services", services)
                        .put("User", signIn(query.get("username"), query.get("password"))).put("Settings", settings).toString();
                reply(exchange, 200, encrypt(body.getBytes(StandardCharsets.UTF_8)));
            } else if (path.startsWith("/profiles/") && profiles.containsKey(path.substring(10).replace(".ovpn", ""))) {
                reply(exchange, 200, profiles.get(path.substring(10).replace(".ovpn", "")).getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ex) {
            try {
                reply(exchange, 500, String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    private synchronized JSONObject signIn(String username, String password) throws Exception {
        JSONObject account = username == null ? null : mAccounts.get(username);
        if (account == null || !account.getString("Password").equals(password))
            return new JSONObject().put("Status", "Wrong");
        String status = "OK";
        if (account.getBoolean("Locked")) status = "Locked";
        else if (DATE.parse(account.getString("ExpiryDate")).before(new Date())) status = "Expired";
        else if (account.isNull("FirstLogin")) {
            status = "FirstUse";
            account.put("FirstLogin", DATE.format(new Date()));
        }
        return new JSONObject().put("Status", status).put("ExpiryDate", account.getString("ExpiryDate"))
                .put("FirstLogin", account.getString("FirstLogin"));
    }

    /** The gift protocol: Base64 of IV | AES/CBC/PKCS5 data, keyed by Message.g(DailyDigest). */
    private synchronized Map<String, Object> gift(String payload) {
        Map<String, Object> answer = new LinkedHashMap<>();
        Set<String> ids = new HashSet<>();
        try {
            byte[] bytes = Base64.getDecoder().decode(payload);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Message.g(settings.getString("DailyDigest")), "AES"),
                    new IvParameterSpec(bytes, 0, 16));
            JSONObject request = new JSONObject(new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8));
            ids.add("device:" + request.optString("id"));
            JSONArray hw = request.getJSONArray("hw");
            for (int i = 0; i < hw.length(); i++) ids.add("hw:" + hw.getJSONObject(i).getString("id"));
        } catch (Exception ex) {
            answer.put("Status", "Error");
            answer.put("Message", "Unreadable request: " + ex.getMessage());
            return answer;
        }
        for (String id : ids)
            if (mGiftedIds.contains(id)) {
                answer.put("Status", "Error");
                answer.put("Message", "Already Used");
                return answer;
            }
        mGiftedIds.addAll(ids);
        String username = "test" + (mAccounts.size() + 1);
        String password = Long.toHexString(mRandom.nextLong());
        try {
            mAccounts.put(username, new JSONObject().put("Username", username).put("Password", password)
                    .put("ExpiryDate", DATE.format(new Date(System.currentTimeMillis() + 86400000L)))
                    .put("FirstLogin", DATE.format(new Date())).put("Locked", false));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        answer.put("Status", "Success");
        answer.put("Username", username);
        answer.put("Password", password);
        return answer;
    }

    /** Base64 of a fresh IV | AES/CBC/PKCS5 data | a fresh key. */
    private byte[] encrypt(byte[] data) throws Exception {
        byte[] iv = new byte[16];
        byte[] key = new byte[16];
        mRandom.nextBytes(iv);
        mRandom.nextBytes(key);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] all = Arrays.copyOf(iv, 32 + encrypted.length);
        System.arraycopy(encrypted, 0, all, 16, encrypted.length);
        System.arraycopy(key, 0, all, 16 + encrypted.length, 16);
        return Base64.getEncoder().encode(all);
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws Exception {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend();
        backend.start();
        System.out.println("API_URL        " + backend.apiUrl());
        System.out.println("API_URL_BACKUP " + backend.backupApiUrl());
        System.out.println("GiftBackend    " + backend.settings.getString("GiftBackend"));
    }
}
