// Part of the local replacement for the remote services: one HTTP reply.
package stubs.server;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class Response {
    final int status;
    final String contentType;
    final byte[] body;

    Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** 200 with a JSON object or array. */
    static Response json(Object value) {
        return json(200, value);
    }

    static Response json(int status, Object value) {
        return new Response(status, "application/json; charset=utf-8",
                value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The reply of an action that worked: [true]. */
    static Response done() {
        return json(new JSONArray().put(true));
    }

    static Response error(int status, String message) {
        return json(status, new JSONObject().put("Message", message));
    }

    static Response text(String contentType, String text) {
        return new Response(200, contentType, text.getBytes(StandardCharsets.UTF_8));
    }
}
