// Part of the local replacement for the remote services: an authenticated request, with the
// tenant and contact its token stands for.
package stubs.server;

import org.json.JSONObject;

final class Call {
    final Request req;
    final Store store;
    final Session session;
    final Tenant tenant;
    /** The caller's contact key. */
    final String me;

    private Call(Request req, Store store, Session session) {
        this.req = req;
        this.store = store;
        this.session = session;
        this.tenant = session.tenant;
        this.me = session.contactKey;
    }

    /** Checks HLAuthToken and HLIAMKey: 401 unless the token was issued here for that key. */
    static Call authenticate(Request req, Store store) {
        Session session = store.session(req.header("HLAuthToken"), req.header("HLIAMKey"));
        if (session == null) throw new ApiException(401, "Authorization has been denied for this request.");
        return new Call(req, store, session);
    }

    JSONObject self() {
        return tenant.contact(me);
    }

    String param(String name) {
        return req.param(name);
    }

    /** A query parameter that must be present (400 otherwise; "null" counts as absent). */
    String need(String name) {
        String value = req.param(name);
        if (value.isEmpty() || value.equals("null")) throw ApiException.badRequest(name + " is required");
        return value;
    }

    static String need(JSONObject body, String name) {
        String value = body.optString(name).trim();
        if (value.isEmpty() || value.equals("null")) throw ApiException.badRequest(name + " is required");
        return value;
    }

    static ApiException forbidden(String message) {
        return new ApiException(403, message);
    }
}
