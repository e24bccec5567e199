// Part of the local replacement for the remote services: Contacts/* (profile, contacts,
// directory, mentions, code of conduct acceptance).
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContactsApi implements Area {
    static final Comparator<JSONObject> BY_NAME = Comparator
            .comparing((JSONObject c) -> c.optString("LastName").toLowerCase(Locale.ROOT))
            .thenComparing(c -> c.optString("FirstName").toLowerCase(Locale.ROOT));

    @Override
    public Response handle(String route, Call call) {
        switch (route) {
            case "Contacts/GetWhoAmI":
                call.req.expect("GET");
                return Response.json(whoAmI(call));
            case "Contacts/GetContact":
                call.req.expect("GET");
                return Response.json(getContact(call));
            case "Contacts/GetMyContacts":
                call.req.expect("GET");
                return Response.json(myContacts(call));
            case "Contacts/SearchContacts":
                call.req.expect("GET");
                return Response.json(search(call));
            case "Contacts/SearchContactsForMentions":
                call.req.expect("POST");
                return Response.json(mentions(call));
            case "Contacts/AcceptCodeOfConduct":
                call.req.expect("POST");
                call.self().put("AgreedToTermsDateTime", Dates.now());
                return Response.done();
            default:
                return null;
        }
    }

    private JSONObject whoAmI(Call call) {
        JSONObject me = call.self();
        return Views.contact(me)
                .put("AgreedToTermsDateTime", me.optString("AgreedToTermsDateTime"))
                .put("IsMember", me.optBoolean("IsMember"))
                .put("UnreadMessageCount", MessagingApi.unreadCount(call.tenant, call.me));
    }

    private JSONObject getContact(Call call) {
        return Views.contact(call.tenant.contact(call.need("contactKey")));
    }

    private JSONArray myContacts(Call call) {
        List<JSONObject> friends = new ArrayList<>();
        for (String key : call.tenant.friendsOf(call.me)) friends.add(call.tenant.contact(key));
        friends.sort(BY_NAME);
        JSONArray out = new JSONArray();
        for (JSONObject c : friends) out.put(Views.contact(c));
        return out;
    }

    private JSONArray search(Call call) {
        String terms = call.param("searchTerms").toLowerCase(Locale.ROOT).trim();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : call.tenant.all("Contacts")) {
            if (matchesAll(c, terms)) found.add(c);
        }
        found.sort(BY_NAME);
        JSONArray out = new JSONArray();
        for (JSONObject c : found) out.put(Views.contact(c));
        return out;
    }

    private JSONArray mentions(Call call) {
        String text = call.param("searchText").toLowerCase(Locale.ROOT).trim();
        JSONArray out = new JSONArray();
        for (JSONObject c : call.tenant.all("Contacts")) {
            if (c.getString("ContactKey").equals(call.me) || !matchesAll(c, text)) continue;
            String name = c.optString("DisplayName");
            out.put(new JSONObject()
                    .put("ContactKey", c.getString("ContactKey"))
                    .put("DisplayName", name)
                    .put("EmailAddress", c.optString("EmailAddress"))
                    .put("PictureUrl", c.optString("PictureUrl"))
                    .put("IsMentionable", c.optBoolean("Mentionable", true))
                    .put("ContactMentionMarkup", "@[" + name + "](" + c.getString("ContactKey") + ")"));
        }
        return out;
    }

    /** Every word of terms occurs in the contact's names, e-mail or company. */
    private static boolean matchesAll(JSONObject c, String terms) {
        String text = String.join(" ", c.optString("FirstName"), c.optString("LastName"),
                c.optString("DisplayName"), c.optString("EmailAddress"), c.optString("CompanyName"))
                .toLowerCase(Locale.ROOT);
        for (String word : terms.split("\\s+")) {
            if (!word.isEmpty() && !text.contains(word)) return false;
        }
        return true;
    }
}
