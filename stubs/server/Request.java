// Part of the local replacement for the remote services: one parsed HTTP request.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Request {
    final String method;
    final String host;
    final String path;
    final Map<String, String> query;
    final String body;
    private final HttpExchange exchange;

    private Request(HttpExchange exchange, String body) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        this.host = hostOf(exchange.getRequestHeaders().getFirst("Host"));
        this.path = exchange.getRequestURI().getRawPath();
        this.query = parseQuery(exchange.getRequestURI().getRawQuery());
        this.body = body;
    }

    static Request from(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        return new Request(exchange, new String(bytes, StandardCharsets.UTF_8));
    }

    String header(String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    /** A query parameter, or "" when it is absent. Names match case-insensitively. */
    String param(String name) {
        String value = query.get(name.toLowerCase(Locale.ROOT));
        return value == null ? "" : value;
    }

    JSONObject jsonObject() {
        try {
            return body.isBlank() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            throw ApiException.badRequest("A JSON object body is required");
        }
    }

    JSONArray jsonArray() {
        try {
            return new JSONArray(body);
        } catch (JSONException e) {
            throw ApiException.badRequest("A JSON array body is required");
        }
    }

    boolean isMethod(String... methods) {
        for (String m : methods) {
            if (m.equals(method)) return true;
        }
        return false;
    }

    void expect(String... methods) {
        if (!isMethod(methods)) throw new ApiException(405, "Method " + method + " not allowed");
    }

    private static String hostOf(String header) {
        if (header == null) return "";
        String host = header.trim().toLowerCase(Locale.ROOT);
        int colon = host.lastIndexOf(':');
        return colon > 0 && !host.endsWith("]") ? host.substring(0, colon) : host;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(name).toLowerCase(Locale.ROOT), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
