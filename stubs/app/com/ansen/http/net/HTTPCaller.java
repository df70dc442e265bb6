// Stand-in for the unserved com.ansen.http library: GET/POST off the main thread with
// HttpURLConnection, the reply read as JSON into a class by Gson, the result (or null on any
// failure) handed back on the main thread.
package com.ansen.http.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ansen.http.entity.HttpConfig;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HTTPCaller {
    private static final HTTPCaller INSTANCE = new HTTPCaller();
    private HttpConfig config = new HttpConfig();
    private final Gson gson = new Gson();

    public static HTTPCaller getInstance() { return INSTANCE; }

    public void setHttpConfig(HttpConfig config) { this.config = config; }

    public <T> void get(Class<T> clazz, String url, Map<String, String> headers, RequestDataCallback<T> callback) {
        String query = form(new ArrayList<NameValuePair>());
        String full = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        send(clazz, full, headers, null, callback);
    }

    public <T> void post(Class<T> clazz, String url, Map<String, String> headers, List<NameValuePair> params,
                         RequestDataCallback<T> callback) {
        send(clazz, url, headers, form(params), callback);
    }

    /** The params plus the common fields, form-urlencoded in UTF-8. */
    private String form(List<NameValuePair> params) {
        List<NameValuePair> all = new ArrayList<>();
        if (params != null) all.addAll(params);
        for (Map.Entry<String, String> e : config.getCommonFields().entrySet())
            all.add(new NameValuePair(e.getKey(), e.getValue()));
        StringBuilder sb = new StringBuilder();
        try {
            for (NameValuePair p : all) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                  .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private <T> void send(final Class<T> clazz, final String url, final Map<String, String> headers,
                          final String body, final RequestDataCallback<T> callback) {
        final HttpConfig cfg = config;
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    String reply = request(cfg, url, headers, body);
                    result = gson.fromJson(reply, clazz);
                } catch (Exception e) {
                    if (cfg.isDebug()) Log.e(cfg.getTagName(), "request failed: " + url, e);
                }
                final T data = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() { callback.dataCallback(data); }
                });
            }
        }, cfg.getTagName()).start();
    }

    private static String request(HttpConfig cfg, String url, Map<String, String> headers, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            String agent = System.getProperty("http.agent");
            if (cfg.isAgent() && agent != null) conn.setRequestProperty("User-Agent", agent);
            if (headers != null)
                for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IllegalStateException("HTTP " + code);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            in.close();
            String reply = buf.toString("UTF-8");
            if (cfg.isDebug()) Log.d(cfg.getTagName(), url + " -> " + reply);
            return reply;
        } finally {
            conn.disconnect();
        }
    }
}
