// Part of the local replacement for the remote services: gateway.example (analytics and ad
// logging, push devices, discussion push subscriptions; feeds and images in FeedApi).
package stubs.server;

import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class GatewayApi {
    private static final Set<String> OPTIONS = Set.of("all", "mine", "none");
    private final FeedApi feeds = new FeedApi();

    Response handle(Request req, Store store) {
        String path = req.path;
        if (path.startsWith("/Analytics/")) return analytics(req, store, path.substring("/Analytics/".length()));
        switch (path) {
            case "/Device/Register":
                req.expect("POST");
                return register(Call.authenticate(req, store), req.jsonObject());
            case "/Device/Remove":
                req.expect("POST");
                return remove(Call.authenticate(req, store));
            case "/Subscription":
            case "/Subscription/":
                req.expect("GET", "POST");
                return subscription(Call.authenticate(req, store));
            default:
                return feeds.handle(req, store);
        }
    }

    private Response analytics(Request req, Store store, String action) {
        // Like the catalog, these come as POST from a device and as GET from a desktop JVM.
        req.expect("GET", "POST");
        if (req.header("AnalyticsToken").isEmpty()) throw new ApiException(401, "AnalyticsToken is required");
        switch (action) {
            case "StartSession":
            case "EndSession": {
                JSONObject body = req.jsonObject();
                String id = Call.need(body, "SessionId");
                JSONObject session = store.analyticsSessions.computeIfAbsent(id, k -> new JSONObject());
                for (String key : body.keySet()) session.put(key, body.get(key));
                String status = action.equals("StartSession") ? "Started" : "Ended";
                session.put("Status", status);
                return Response.json(new JSONObject().put("SessionId", id).put("Status", status));
            }
            case "AdImpression":
            case "AdClickthrough": {
                String adId = req.param("adId");
                if (adId.isEmpty()) throw ApiException.badRequest("adId is required");
                int count = store.adEvents.merge(action + "|" + adId, 1, Integer::sum);
                return Response.json(new JSONObject().put("AdId", Json.parseInt(adId, 0))
                        .put("Event", action).put("Count", count));
            }
            default:
                throw ApiException.notFound("Path " + req.path);
        }
    }

    private Response register(Call call, JSONObject body) {
        String deviceToken = body.optString("deviceToken");
        if (deviceToken.isEmpty() || deviceToken.equals("null")) {
            return Response.json(400, new JSONObject().put("success", 0).put("status code", 400)
                    .put("error", "deviceToken is required"));
        }
        JSONObject device = new JSONObject(body.toString()).put("contactKey", call.me).put("tenantCode", call.tenant.code);
        call.store.devices.put(call.session.token, device);
        return Response.json(new JSONObject().put("success", 1).put("status code", 200)
                .put("deviceIdentifier", body.optString("deviceIdentifier")));
    }

    private Response remove(Call call) {
        if (call.store.devices.remove(call.session.token) == null) {
            return Response.json(404, new JSONObject().put("success", 0).put("status code", 404)
                    .put("error", "No device is registered for this session"));
        }
        return Response.json(new JSONObject().put("success", 1).put("status code", 200));
    }

    /** POST stores the caller's option for a discussion; GET reads it ("none" when unset). */
    private Response subscription(Call call) {
        boolean update = call.req.isMethod("POST");
        JSONObject body = update ? call.req.jsonObject() : new JSONObject();
        String contactKey = update ? body.optString("ContactKey") : call.param("ContactKey");
        String discussionKey = update ? Call.need(body, "DiscussionKey") : call.need("DiscussionKey");
        if (!contactKey.isEmpty() && !contactKey.equals(call.me)) throw Call.forbidden("ContactKey is not the caller");
        if (call.tenant.communityOf("DiscussionKey", discussionKey) == null) {
            throw ApiException.notFound("Discussion '" + discussionKey + "'");
        }
        String key = call.me + "|" + discussionKey;
        if (update) {
            String option = Call.need(body, "SubscriptionOption").toLowerCase(Locale.ROOT);
            if (!OPTIONS.contains(option)) throw ApiException.badRequest("SubscriptionOption must be all, mine or none");
            call.tenant.subscriptions.computeIfAbsent(key, k -> new JSONObject()).put("SubscriptionOption", option);
        }
        JSONObject sub = call.tenant.subscriptions.get(key);
        String option = sub == null ? "none" : sub.optString("SubscriptionOption", "none");
        JSONObject out = new JSONObject().put("ContactKey", call.me).put("DiscussionKey", discussionKey)
                .put("SubscriptionOption", option);
        return Response.json(update ? out.put("Status", "Success") : out);
    }
}
