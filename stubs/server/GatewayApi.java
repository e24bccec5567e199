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
        if (path.startsWith("/Analytics/")) return analytics(req, path.substring("/Analytics/".length()));
        switch (path) {
            case "/Device/Register":
                req.expect("POST");
                return register(Call.authenticate(req, store), req.jsonObject());
            case "/Device/Remove":
                req.expect("POST");
                return remove(Call.authenticate(req, store), req.jsonObject());
            case "/Subscription":
            case "/Subscription/":
                req.expect("GET", "POST");
                return subscription(Call.authenticate(req, store));
            default:
                return feeds.handle(req, store);
        }
    }

    private Response analytics(Request req, String action) {
        // Like the catalog, these come as POST from a device and as GET from a desktop JVM.
        req.expect("GET", "POST");
        switch (action) {
            case "StartSession":
            case "EndSession":
                Call.need(req.jsonObject(), "SessionId");
                return Response.done();
            case "AdImpression":
            case "AdClickthrough":
                if (req.param("adId").isEmpty()) throw ApiException.badRequest("adId is required");
                return Response.done();
            default:
                throw ApiException.notFound("Path " + req.path);
        }
    }

    private Response register(Call call, JSONObject body) {
        call.store.devices.put(call.tenant.code + "|" + body.optString("deviceToken"), call.me);
        return Response.json(new JSONObject().put("success", 1).put("status code", 200));
    }

    private Response remove(Call call, JSONObject body) {
        if (call.store.devices.remove(call.tenant.code + "|" + body.optString("deviceToken")) == null) {
            return Response.json(404, new JSONObject().put("success", 0).put("status code", 404)
                    .put("error", "No device is registered with this token"));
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
