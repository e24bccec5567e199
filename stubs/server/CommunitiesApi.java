// Part of the local replacement for the remote services: Communities/* (lists, members,
// invitations, join and leave).
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class CommunitiesApi implements Area {
    @Override
    public Response handle(String route, Call call) {
        switch (route) {
            case "Communities/GetMyCommunities":
            case "Communities/GetCommunitiesICanJoin":
            case "Communities/GetViewableCommunities":
                call.req.expect("GET");
                return Response.json(list(call, route.substring(route.indexOf('/') + 1)));
            case "Communities/GetCommunityMembers":
                call.req.expect("POST");
                return Response.json(members(call));
            case "Communities/GetMyCommunityInvitations":
                call.req.expect("GET");
                return Response.json(invitations(call));
            case "Communities/AcceptInvitation":
                call.req.expect("POST");
                return accept(call, Call.need(call.req.jsonObject(), "CommunityInvitationKey"));
            case "Communities/RejectInvitation":
                call.req.expect("DELETE");
                String key = invitation(call, call.need("communityInvitationKey")).getString("CommunityInvitationKey");
                Json.removeWhere(call.tenant.array("Invitations"), "CommunityInvitationKey", key);
                return Response.done();
            case "Communities/JoinCommunity":
                call.req.expect("POST");
                return Response.json(join(call, call.tenant.get("Communities", "CommunityKey", call.need("communityKey"))));
            case "Communities/LeaveCommunity":
                call.req.expect("DELETE");
                JSONObject community = call.tenant.get("Communities", "CommunityKey", call.need("communityKey"));
                boolean left = Json.remove(Json.array(community, "Members"), call.me);
                return Response.json(new JSONArray().put(left));
            default:
                return null;
        }
    }

    private JSONArray list(Call call, String which) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : call.tenant.all("Communities")) {
            boolean member = call.tenant.isMember(c, call.me);
            boolean include = which.equals("GetMyCommunities") ? member
                    : which.equals("GetCommunitiesICanJoin") ? !member && c.optBoolean("Public")
                    : call.tenant.canView(c, call.me);
            if (include) found.add(c);
        }
        found.sort(Comparator.comparing(c -> c.optString("CommunityName").toLowerCase(Locale.ROOT)));
        JSONArray out = new JSONArray();
        for (JSONObject c : found) out.put(Views.community(call.tenant, c, call.me));
        return out;
    }

    private JSONArray members(Call call) {
        JSONObject body = call.req.jsonObject();
        JSONObject community = call.tenant.get("Communities", "CommunityKey", Call.need(body, "CommunityKey"));
        if (!call.tenant.canView(community, call.me)) throw Call.forbidden("Not a member of this community");
        List<JSONObject> people = new ArrayList<>();
        for (String key : Json.strings(Json.array(community, "Members"))) people.add(call.tenant.contact(key));
        people.sort(ContactsApi.BY_NAME);
        int start = Math.max(1, body.optInt("StartRecord", 1));
        int end = body.optInt("EndRecord", 0) > 0 ? Math.min(body.optInt("EndRecord"), people.size()) : people.size();
        JSONArray out = new JSONArray();
        for (int i = start - 1; i < end; i++) out.put(Views.ref(people.get(i)));
        return out;
    }

    private JSONArray invitations(Call call) {
        JSONArray out = new JSONArray();
        for (JSONObject inv : call.tenant.all("Invitations")) {
            if (!inv.optString("ContactKey").equals(call.me)) continue;
            JSONObject community = call.tenant.get("Communities", "CommunityKey", inv.getString("CommunityKey"));
            JSONObject inviter = call.tenant.contact(inv.getString("InvitedBy"));
            JSONObject invitee = call.self();
            out.put(new JSONObject()
                    .put("CommunityInvitationKey", inv.getString("CommunityInvitationKey"))
                    .put("ContactKey", call.me)
                    .put("CommunityKey", community.getString("CommunityKey"))
                    .put("CommunityName", community.optString("CommunityName"))
                    .put("InvitedByContactKey", inviter.getString("ContactKey"))
                    .put("InvitedByDisplayName", inviter.optString("DisplayName"))
                    .put("InvitationText", inv.optString("InvitationText"))
                    .put("ContactFirstLast", invitee.optString("FirstName") + " " + invitee.optString("LastName"))
                    .put("ContactName", invitee.optString("DisplayName"))
                    .put("Comment", inv.optString("Comment"))
                    .put("LinkToInvitedBySmallImage", inviter.optString("PictureUrl"))
                    .put("LinkToInvitedByLargeImage", inviter.optString("PictureUrl"))
                    .put("InvitedOn", inv.optString("InvitedOn"))
                    .put("EndDate", inv.optString("EndDate"))
                    .put("isActive", false)  // pending; the app offers Confirm/Reject while not active
                    .put("InvitedByContact", Views.ref(inviter)));
        }
        return out;
    }

    private JSONObject invitation(Call call, String key) {
        JSONObject inv = call.tenant.get("Invitations", "CommunityInvitationKey", key);
        if (!inv.optString("ContactKey").equals(call.me)) throw ApiException.notFound("Invitation '" + key + "'");
        return inv;
    }

    private Response accept(Call call, String key) {
        JSONObject inv = invitation(call, key);
        join(call, call.tenant.get("Communities", "CommunityKey", inv.getString("CommunityKey")));
        return Response.done();
    }

    /** Adds the caller to the community (public, or invited) and drops their invitations to it. */
    private JSONObject join(Call call, JSONObject community) {
        if (!call.tenant.isMember(community, call.me) && !canJoin(call, community)) {
            throw Call.forbidden("This community is private");
        }
        Json.add(Json.array(community, "Members"), call.me);
        String communityKey = community.getString("CommunityKey");
        JSONArray invitations = call.tenant.array("Invitations");
        for (int i = invitations.length() - 1; i >= 0; i--) {
            JSONObject inv = invitations.getJSONObject(i);
            if (inv.optString("ContactKey").equals(call.me) && inv.optString("CommunityKey").equals(communityKey)) {
                invitations.remove(i);
            }
        }
        return Views.community(call.tenant, community, call.me);
    }

    private boolean canJoin(Call call, JSONObject community) {
        if (community.optBoolean("Public")) return true;
        for (JSONObject inv : call.tenant.all("Invitations")) {
            if (inv.optString("ContactKey").equals(call.me)
                    && inv.optString("CommunityKey").equals(community.getString("CommunityKey"))) {
                return true;
            }
        }
        return false;
    }
}
