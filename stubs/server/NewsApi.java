// Part of the local replacement for the remote services: Announcements/GetAnnouncements,
// Events/GetUpcoming and System/GetCodeOfConduct.
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NewsApi implements Area {
    @Override
    public Response handle(String route, Call call) {
        switch (route) {
            case "Announcements/GetAnnouncements":
                call.req.expect("GET");
                return Response.json(announcements(call));
            case "Events/GetUpcoming":
                call.req.expect("GET");
                return Response.json(events(call));
            case "System/GetCodeOfConduct":
                call.req.expect("GET");
                return Response.json(call.tenant.array("CodeOfConduct"));
            default:
                return null;
        }
    }

    private JSONArray announcements(Call call) {
        String filter = call.param("announcementTypeFilter");
        List<String> types = filter.isEmpty() ? List.of() : Arrays.asList(filter.split("\\s*,\\s*"));
        boolean includeUntyped = !call.param("includeAnnouncementsWithNoType").equalsIgnoreCase("false");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject a : call.tenant.all("Announcements")) {
            String type = a.optString("TypeKey");
            boolean typeOk = type.isEmpty() ? includeUntyped : types.isEmpty() || types.contains(type);
            if (typeOk && inScope(call, a.optString("CommunityKey"))) found.add(a);
        }
        found.sort(Comparator.comparing((JSONObject a) -> a.optString("CreatedOn")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject a : Json.first(found, Json.parseInt(call.param("maxResults"), 0))) {
            out.put(new JSONObject()
                    .put("AnnouncementKey", a.getString("AnnouncementKey"))
                    .put("AnnouncementTitle", a.optString("AnnouncementTitle"))
                    .put("AnnouncementText", a.optString("AnnouncementText"))
                    .put("LinkUrl", a.optString("LinkUrl"))
                    .put("LinkText", a.optString("LinkText"))
                    .put("CreatedOn", a.getString("CreatedOn"))
                    .put("Community", Views.communityRef(call.tenant, a.optString("CommunityKey"))));
        }
        return out;
    }

    /** Tenant-wide announcements and those of my communities. */
    private boolean inScope(Call call, String ownKey) {
        if (ownKey.isEmpty()) return true;
        JSONObject c = call.tenant.communityOf("CommunityKey", ownKey);
        return c != null && call.tenant.isMember(c, call.me);
    }

    private JSONArray events(Call call) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : call.tenant.all("Events")) {
            if (!Dates.isPast(e.getString("EndDateTimeUTC"))) found.add(e);
        }
        found.sort(Comparator.comparing(e -> e.getString("StartDateTimeUTC")));
        JSONArray out = new JSONArray();
        for (JSONObject e : found) {
            out.put(new JSONObject()
                    .put("EventKey", e.getString("EventKey"))
                    .put("EventTitle", e.optString("EventTitle"))
                    .put("EventDescription", e.optString("EventDescription"))
                    .put("Address", new JSONObject().put("FormattedAddressOneLine", e.optString("Location")))
                    .put("StartDateTimeUTC", e.getString("StartDateTimeUTC"))
                    .put("EndDateTimeUTC", e.getString("EndDateTimeUTC"))
                    .put("PictureUrl", e.optString("PictureUrl"))
                    .put("LargePictureUrl", e.optString("PictureUrl"))
                    .put("LinkToEventDetails", call.tenant.link("/events/eventdescription?EventKey=" + e.getString("EventKey")))
                    .put("RegRedirectURL", e.optBoolean("Registration")
                            ? call.tenant.link("/events/register?EventKey=" + e.getString("EventKey")) : ""));
        }
        return out;
    }
}
