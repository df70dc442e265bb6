// Stand-in for the hosts the app talks to and that these machines lack: the quiz site
// (wap.quizsite.example, HTTP on 127.0.0.1:80) and WeChat's sign-in API (api.weixin.qq.com,
// HTTPS on 127.0.0.1:443). State comes from stubs/server/site.json and is kept in memory;
// tests read or change it through data().
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    private static final String BASE = System.getProperty("basedir", ".");
    private static final Map<String, String> TOKENS = new HashMap<>(); // access token -> openid
    private static JsonObject data;
    private static boolean started;

    private StandIns() {}

    /** Starts both servers once; a port already bound (an earlier start) is left as it is. */
    public static synchronized void start() throws Exception {
        if (started) return;
        reload();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        List<HttpServer> servers = new ArrayList<>();
        try {
            HttpServer site = HttpServer.create(new InetSocketAddress(lo, 80), 0);
            site.createContext("/app/", StandIns::site);
            site.setExecutor(pool);
            servers.add(site);
        } catch (BindException e) {
            System.err.println("standin: port 80 already bound, left as it is");
        }
        try {
            HttpsServer wx = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
            wx.setHttpsConfigurator(new HttpsConfigurator(tls()));
            wx.createContext("/", StandIns::wechat);
            wx.setExecutor(pool);
            servers.add(wx);
        } catch (BindException e) {
            System.err.println("standin: port 443 already bound, left as it is");
        }
        // Started from a daemon thread so the servers' own threads are daemons too and never
        // hold a JVM open.
        Thread starter = new Thread(() -> servers.forEach(HttpServer::start));
        starter.setDaemon(true);
        starter.start();
        starter.join();
        started = true;
    }

    /** The live state (app, accounts, shops, wechat); change it under synchronized (data()). */
    public static synchronized JsonObject data() {
        return data;
    }

    /** Throws away run-time changes: reads site.json again. */
    public static synchronized void reload() throws Exception {
        try (InputStreamReader in = new InputStreamReader(
                new FileInputStream(new File(BASE, "stubs/server/site.json")), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        synchronized (TOKENS) {
            TOKENS.clear();
        }
    }

    private static SSLContext tls() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(BASE, "target/tls/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- quiz site ----

    private static void site(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String reply;
        if (data().has("down")) { // "down": true in the data makes the site fail like a dead server
            ex.close();
            return;
        }
        try {
            JsonObject d = data();
            synchronized (d) {
                if (path.equals("/app/dl.jsp")) {
                    String[] f = pipe(URLDecoder.decode(body, "UTF-8"));
                    reply = login(d, f[0], f.length > 1 ? f[1] : null);
                } else if (path.equals("/app/msg.jsp")) {
                    reply = msg(d, pipe(URLDecoder.decode(body, "UTF-8"))[0]);
                } else if (path.equals("/app/up.jsp")) {
                    reply = upload(d, pipe(URLDecoder.decode(body, "UTF-8")));
                } else if (path.equals("/app/dlz.jsp")) {
                    reply = wxLogin(d, pipe(URLDecoder.decode(form(body).get("pe"), "UTF-8")));
                } else if (path.equals("/app/checkorder.jsp")) {
                    String[] f = pipe(form(body).get("pe"));
                    JsonElement n = d.getAsJsonObject("shops").get(f.length > 1 ? f[1] : "");
                    reply = datastr(n == null ? "0" : n.getAsString());
                } else {
                    send(ex, 404, "text/plain", "no such page");
                    return;
                }
            }
        } catch (Exception e) {
            send(ex, 400, "text/plain", "bad request: " + e);
            return;
        }
        send(ex, 200, reply.startsWith("{") ? "application/json" : "text/html", reply);
    }

    private static String[] pipe(String s) {
        return s.split("\\|", -1);
    }

    private static String datastr(String s) {
        JsonObject o = new JsonObject();
        o.addProperty("datastr", s);
        return o.toString();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The dl reply: "0" unless the account exists and the password matches. */
    private static String login(JsonObject d, String account, String password) throws Exception {
        JsonObject a = d.getAsJsonObject("accounts").getAsJsonObject(account);
        if (a == null || !str(a, "password").equals(password)) return "0";
        String avatar = str(a, "avatar");
        return String.join("|", "ok", str(a, "type"), URLEncoder.encode(str(a, "name"), "UTF-8"),
                str(a, "phone"), str(a, "weixin"), str(a, "qq"), str(a, "email"), str(a, "yn"),
                avatar.isEmpty() ? "1" : avatar, str(a, "jgtime"), str(a, "jgtimex"), account,
                str(a, "password"), str(a, "orderSeconds"), str(a, "shopId"));
    }

    private static String msg(JsonObject d, String account) {
        JsonObject app = d.getAsJsonObject("app");
        JsonObject a = d.getAsJsonObject("accounts").getAsJsonObject(account);
        JsonArray n = a == null ? null : a.getAsJsonArray("unread");
        return String.join("|", str(app, "version"), str(app, "apkName"), str(app, "apkUrl"),
                app.get("urgent").getAsBoolean() ? "2" : "1",
                n == null ? "0" : n.get(0).getAsString(), n == null ? "0" : n.get(1).getAsString(),
                n == null ? "0" : n.get(2).getAsString(), str(app, "phone"));
    }

    private static String upload(JsonObject d, String[] f) {
        JsonObject a = d.getAsJsonObject("accounts").getAsJsonObject(f[0]);
        if (f.length < 3 || a == null || !str(a, "password").equals(f[1])) return "0";
        a.addProperty("avatar", f[2].replaceAll("\\s", ""));
        return "ok";
    }

    /** pe = unionid|openid|nickname|province|city|headimgurl|||version */
    private static String wxLogin(JsonObject d, String[] f) throws Exception {
        JsonObject accounts = d.getAsJsonObject("accounts");
        String found = null;
        for (Map.Entry<String, JsonElement> e : accounts.entrySet())
            if (!f[0].isEmpty() && f[0].equals(str(e.getValue().getAsJsonObject(), "unionid"))) found = e.getKey();
        if (found == null) {
            found = "wx_" + f[1];
            JsonObject a = new JsonObject();
            a.addProperty("password", UUID.randomUUID().toString().substring(0, 8));
            a.addProperty("type", "1");
            a.addProperty("name", URLDecoder.decode(f[2], "UTF-8"));
            for (String k : new String[] {"phone", "weixin", "qq", "email", "avatar"}) a.addProperty(k, "");
            a.addProperty("yn", "1");
            a.addProperty("jgtime", "60");
            a.addProperty("jgtimex", "300");
            a.addProperty("orderSeconds", "0");
            a.addProperty("shopId", "0");
            a.add("unread", new Gson().toJsonTree(new int[3]));
            a.addProperty("unionid", f[0]);
            accounts.add(found, a);
        }
        return datastr(login(d, found, str(accounts.getAsJsonObject(found), "password")));
    }

    // ---- WeChat ----

    private static void wechat(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        JsonObject wx = data().getAsJsonObject("wechat");
        JsonObject users = wx.getAsJsonObject("users");
        JsonObject out = new JsonObject();
        synchronized (data()) {
            // Only the code query parameter is read; the appid, secret and grant_type that
            // WeChat's real token endpoint requires are ignored here, and a code listed under
            // wechat.codes can be exchanged any number of times, whereas WeChat accepts each code
            // only once.
            if (path.equals("/sns/oauth2/access_token")) {
                JsonElement openid = wx.getAsJsonObject("codes").get(String.valueOf(q.get("code")));
                if (openid == null) {
                    out.addProperty("errcode", 40029);
                    out.addProperty("errmsg", "invalid code");
                } else {
                    String token = "at-" + UUID.randomUUID();
                    synchronized (TOKENS) {
                        TOKENS.put(token, openid.getAsString());
                    }
                    out.addProperty("access_token", token);
                    // The 7200 is only reported: a token issued here stays valid in TOKENS until
                    // reload() clears it, unlike WeChat, where an access token lapses after that
                    // many seconds.
                    out.addProperty("expires_in", 7200);
                    // The refresh token is never recorded, and no refresh path is served here, so
                    // a refresh request falls through to the 404 branch below, unlike WeChat,
                    // which serves a refresh endpoint.
                    out.addProperty("refresh_token", "rt-" + UUID.randomUUID());
                    out.addProperty("openid", openid.getAsString());
                    out.addProperty("scope", "snsapi_userinfo");
                    out.addProperty("unionid", str(users.getAsJsonObject(openid.getAsString()), "unionid"));
                }
            } else if (path.equals("/sns/userinfo")) {
                String openid;
                synchronized (TOKENS) {
                    openid = TOKENS.get(q.get("access_token"));
                }
                JsonObject u = openid == null || !openid.equals(q.get("openid")) ? null : users.getAsJsonObject(openid);
                if (u == null) {
                    out.addProperty("errcode", 40001);
                    out.addProperty("errmsg", "invalid credential");
                } else {
                    out.addProperty("openid", openid);
                    for (Map.Entry<String, JsonElement> e : u.entrySet()) out.add(e.getKey(), e.getValue());
                    out.addProperty("headimgurl", "https://api.weixin.qq.com/head/" + openid + ".png");
                    out.add("privilege", new JsonArray());
                }
            } else if (path.startsWith("/head/") && path.endsWith(".png")
                    && users.has(path.substring(6, path.length() - 4))) {
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                Color c = new Color(path.hashCode() & 0xffffff);
                for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                send(ex, 200, "image/png", png.toByteArray());
                return;
            } else {
                send(ex, 404, "text/plain", "not found");
                return;
            }
        }
        send(ex, 200, "application/json", out.toString());
    }

    // ---- plumbing ----

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        try {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws java.io.IOException {
        send(ex, code, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
