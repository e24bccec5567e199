// Part of the local replacement for the remote services: Friends/* (pending requests both ways,
// accept, reject, request, unfriend).
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class FriendsApi implements Area {
    @Override
    public Response handle(String route, Call call) {
        switch (route) {
            case "Friends/GetPendingReceivedFriendRequests":
                call.req.expect("GET");
                return Response.json(pending(call, "To"));
            case "Friends/GetPendingSentFriendRequests":
                call.req.expect("GET");
                return Response.json(pending(call, "From"));
            case "Friends/AcceptFriendRequest": {
                call.req.expect("POST");
                JSONObject request = request(call, call.need("friendRequestRecordKey"), false);
                call.tenant.befriend(request.getString("From"), request.getString("To"));
                remove(call, request);
                return Response.done();
            }
            case "Friends/RejectFriendRequest":
                call.req.expect("POST");
                remove(call, request(call, call.need("friendRequestRecordKey"), true));
                return Response.done();
            case "Friends/PostFriendRequest":
                call.req.expect("POST");
                return post(call, call.tenant.contact(call.need("contactKey")).getString("ContactKey"));
            case "Friends/UnFriend":
                call.req.expect("POST");
                if (!call.tenant.unfriend(call.me, call.need("contactKey"))) {
                    throw ApiException.notFound("Friend '" + call.param("contactKey") + "'");
                }
                return Response.done();
            default:
                return null;
        }
    }

    /** Requests sent to the caller (side "To") or by the caller (side "From"), newest first. */
    private JSONArray pending(Call call, String side) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : call.tenant.all("FriendRequests")) {
            if (r.optString(side).equals(call.me)) found.add(r);
        }
        found.sort(Comparator.comparing((JSONObject r) -> r.optString("InvitedOn")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject r : found) {
            JSONObject other = call.tenant.contact(r.getString(side.equals("To") ? "From" : "To"));
            out.put(new JSONObject()
                    .put("FriendRequestRecordKey", r.getString("FriendRequestRecordKey"))
                    .put("RequestorContactKey", r.getString("From"))
                    .put("RequesteeContactKey", r.getString("To"))
                    .put("RequestedByContactKey", r.getString("From"))
                    .put("InvitedOn", r.getString("InvitedOn"))
                    .put("RequestedDate", r.getString("InvitedOn"))
                    .put("IsActive", false)  // pending; the app offers Confirm/Reject while not active
                    .put("ContactKey", other.getString("ContactKey"))
                    .put("FirstName", other.optString("FirstName"))
                    .put("LastName", other.optString("LastName"))
                    .put("DisplayName", other.optString("DisplayName"))
                    .put("LinkToProfile", MessagingApi.profileLink(call.tenant, other))
                    .put("LinkToSmallImage", other.optString("PictureUrl"))
                    .put("LinkToLargeImage", other.optString("PictureUrl"))
                    .put("IsCompany", other.optBoolean("IsCompany")));
        }
        return out;
    }

    /** A request to the caller; with eitherSide, also one the caller sent (to withdraw it). */
    private JSONObject request(Call call, String key, boolean eitherSide) {
        JSONObject r = call.tenant.get("FriendRequests", "FriendRequestRecordKey", key);
        boolean mine = r.optString("To").equals(call.me) || eitherSide && r.optString("From").equals(call.me);
        if (!mine) throw ApiException.notFound("Friend request '" + key + "'");
        return r;
    }

    private void remove(Call call, JSONObject request) {
        Json.removeWhere(call.tenant.array("FriendRequests"), "FriendRequestRecordKey",
                request.getString("FriendRequestRecordKey"));
    }

    /** A new pending request; nothing changes when one is pending already or they are friends. */
    private Response post(Call call, String to) {
        if (to.equals(call.me)) throw ApiException.badRequest("A contact cannot befriend itself");
        if (call.tenant.areFriends(call.me, to)) return Response.done();
        for (JSONObject r : call.tenant.all("FriendRequests")) {
            boolean same = r.optString("From").equals(call.me) && r.optString("To").equals(to)
                    || r.optString("From").equals(to) && r.optString("To").equals(call.me);
            if (same) return Response.done();
        }
        call.tenant.array("FriendRequests").put(new JSONObject()
                .put("FriendRequestRecordKey", Store.newKey())
                .put("From", call.me)
                .put("To", to)
                .put("InvitedOn", Dates.now()));
        return Response.done();
    }
}
