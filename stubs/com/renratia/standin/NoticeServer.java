/*
 * Stand-in for the ad layer's notice server (celb.work.FakeManager asks it), which can't be had
 * here: a small HTTP server on 127.0.0.1. GET /fa/<app_id>.json?app_id=..&channel_id=..&version=..&nonce=..
 * answers {"code":0,"msg":"ok","ext":<the app's notice>} from its data (app id -> notice JSON, e.g.
 * {"status":0,"msg":"...","url":"..."}); an app without a notice gets code 1, a request whose
 * app_id does not match its path 400. Point FakeManager at it with the system property
 * celb.notice.server = url().
 */
package com.renratia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoticeServer {
    private static final Pattern PATH = Pattern.compile("/fa/([^/]+)\\.json");

    private final Map<String, String> notices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public NoticeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fa/", this::handle);
        server.start();
    }

    /** The server's address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Sets (or, with null, removes) the notice of an app. */
    public void setNotice(String appId, String noticeJson) {
        if (noticeJson == null) {
            notices.remove(appId);
        } else {
            notices.put(appId, noticeJson);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body;
        int status = 200;
        if (!"GET".equals(exchange.getRequestMethod()) || !path.matches() || !path.group(1).equals(query.get("app_id"))) {
            status = 400;
            body = "{\"code\":400,\"msg\":\"bad request\"}";
        } else if (notices.containsKey(path.group(1))) {
            body = "{\"code\":0,\"msg\":\"ok\",\"ext\":" + notices.get(path.group(1)) + "}";
        } else {
            body = "{\"code\":1,\"msg\":\"no notice\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }
}
