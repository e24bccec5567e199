// Part of the local replacement for the remote services: api.portal.example, the login.
package stubs.server;

import org.json.JSONObject;

final class PortalApi {
    Response handle(Request req, Store store) {
        if (!req.path.equals("/api/v2.0/Authentication/Login")) throw ApiException.notFound("Path " + req.path);
        req.expect("POST");
        JSONObject body = req.jsonObject();
        Session session = store.login(req.header("HLIAMKey"), body.optString("Username").trim(), body.optString("Password"));
        if (session == null) throw new ApiException(401, "The user name or password is incorrect.");
        return Response.json(new JSONObject().put("Token", session.token));
    }
}
