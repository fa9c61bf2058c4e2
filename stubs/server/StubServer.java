/*
 * Server replacement for the three servers the app calls by name, which can't be had here:
 * the portal (https://portal.example/api/identity/*), the push server (https://api.example/rest/v3/*.jsp)
 * and its notify service (http://notify.example/service/apps/get_identify.jsp).
 * One process on 127.0.0.1, port 443 with TLS (keystore given as the first argument) and port 80 without;
 * stubs/hosts points the names here. State is kept in memory. -Dcountry sets the country the portal hands out (KR).
 * Run: java stubs/server/StubServer.java stubs/keystore.p12
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

    /** A device registered with the push server. */
    static final class Device {
        String idx, appid;
        final Map<String, String> fields = new HashMap<>();
        final Set<String> tags = new LinkedHashSet<>();
        final List<String> opened = new ArrayList<>();
        boolean push = true, adPush = true;
        String identity = "";
    }

    private final String country = System.getProperty("country", "KR");
    private final Set<String> issued = new HashSet<>();
    private final Set<String> registered = new HashSet<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Integer> installs = new HashMap<>();
    private int nextIdx = 1;

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        StubServer handler = new StubServer();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", handler);
        http.start();
        System.out.println("stub server: portal, push and notify on 127.0.0.1:443 and :80");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String body = null;
        synchronized (this) {
            if (path.startsWith("/api/identity/")) {
                body = portal(path.substring("/api/identity/".length()), params);
            } else if (path.startsWith("/rest/v3/")) {
                body = push(path.substring("/rest/v3/".length()), params);
            } else if (path.equals("/service/apps/get_identify.jsp")) {
                int count = 0;
                for (Device device : devices.values()) {
                    if (device.appid.equals(params.get("appId")) && device.identity.equals(params.get("identify"))) count++;
                }
                body = String.valueOf(count);
            }
        }
        int status = body == null ? 404 : 200;
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path
                + " -> " + status + (body == null ? "" : " " + body));
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body != null && body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The portal: hands out identities and registers them. */
    private String portal(String page, Map<String, String> params) {
        if (page.equals("get")) {
            String identity = UUID.randomUUID().toString();
            issued.add(identity);
            return json("identity", identity, "country", country);
        }
        if (!page.equals("register")) return null;
        String identity = params.get("identity");
        if (blank(identity) || blank(params.get("country")) || blank(params.get("os"))) return json("returnCode", "404");
        if (!issued.contains(identity)) return json("returnCode", "403");
        if (!registered.add(identity)) return json("returnCode", "405");
        return json("returnCode", "200");
    }

    /** The push server's pages. */
    private String push(String page, Map<String, String> params) {
        String appid = params.get("appid");
        if (blank(appid) || blank(params.get("appkey"))) return json("code", "403", "message", "appid and appkey are required");
        if (page.equals("setDevice.jsp")) {
            for (Device device : devices.values()) {
                if (device.appid.equals(appid) && java.util.Objects.equals(device.fields.get("device"), params.get("device"))) {
                    return json("code", "504", "message", "already registered", "idx", device.idx);
                }
            }
            Device device = new Device();
            device.idx = String.valueOf(nextIdx++);
            device.appid = appid;
            device.fields.putAll(params);
            devices.put(device.idx, device);
            return json("code", "200", "message", "registered", "idx", device.idx);
        }
        if (page.equals("setInstallApp.jsp")) {
            installs.merge(appid, 1, Integer::sum);
            return json("code", "200", "message", "install " + installs.get(appid));
        }
        Device device = devices.get(params.get("token_idx"));
        if (device == null || !device.appid.equals(appid)) return json("code", "404", "message", "unknown device");
        switch (page) {
            case "chgDeviceToken.jsp":
                device.fields.putAll(params);
                return json("code", "200", "message", "updated", "idx", device.idx);
            case "beConnected.jsp":
                device.fields.put("connected", String.valueOf(System.currentTimeMillis()));
                return json("code", "200", "message", "connected");
            case "setBePush.jsp":
                device.push = "A".equals(params.get("active"));
                return json("code", "200", "message", "push " + (device.push ? "on" : "off"));
            case "setBeAdPush.jsp":
                device.adPush = "A".equals(params.get("active"));
                return json("code", "200", "message", "ad push " + (device.adPush ? "on" : "off"));
            case "setIdentity.jsp":
                device.identity = params.getOrDefault("identity", "");
                return json("code", "200", "message", "identity set");
            case "setTag.jsp":
                if (blank(params.get("tag"))) return json("code", "404", "message", "tag is required");
                device.tags.add(params.get("tag"));
                return json("code", "200", "message", "tag set");
            case "getTagList.jsp":
                StringBuilder tags = new StringBuilder();
                for (String tag : device.tags) tags.append(tags.length() == 0 ? "" : ",").append(quote(tag));
                return json("code", "200", "message", "tags").replaceFirst("}$", ",\"tags\":[" + tags + "]}");
            case "getDeviceInfo.jsp":
                return json("code", "200", "message", "device", "idx", device.idx, "device", device.fields.get("device"),
                        "appver", device.fields.get("appver"), "osver", device.fields.get("osver"), "identity", device.identity,
                        "push", device.push ? "Y" : "N", "ad_push", device.adPush ? "Y" : "N",
                        "connected", device.fields.get("connected"), "opened", String.join(",", device.opened));
            case "checkPush.jsp":
                if (blank(params.get("msgTag"))) return json("code", "404", "message", "msgTag is required");
                device.opened.add(params.get("msgTag"));
                return json("code", "200", "message", "opened " + device.opened.size());
            default:
                return null;
        }
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String json(String... keyValues) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            out.append(i == 0 ? "" : ",").append(quote(keyValues[i])).append(':').append(quote(keyValues[i + 1]));
        }
        return out.append('}').toString();
    }

    private static String quote(String value) {
        if (value == null) return "null";
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
