// Part of the local replacement for the remote services: one tenant's data, kept as the JSON
// records of the seed file and changed in place by what the app writes.
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Tenant {
    static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    final JSONObject data;
    final JSONObject catalog;
    final String code;
    final String iamKey;
    /** Discussion subscriptions by "contactKey|discussionKey". */
    final Map<String, JSONObject> subscriptions = new HashMap<>();

    Tenant(JSONObject data) {
        this.data = data;
        this.catalog = data.getJSONObject("Catalog");
        this.code = catalog.getString("TenantCode");
        this.iamKey = catalog.getString("HlIAMKey");
    }

    /** The live records of a list: changing one changes the store. */
    List<JSONObject> all(String list) {
        return Json.objects(data, list);
    }

    JSONArray array(String list) {
        return Json.array(data, list);
    }

    /** The record whose field equals key, or 404. */
    JSONObject get(String list, String field, String key) {
        JSONObject record = Json.find(array(list), field, key);
        if (record == null || key.isEmpty()) throw ApiException.notFound(field + " '" + key + "'");
        return record;
    }

    JSONObject contact(String key) {
        return get("Contacts", "ContactKey", key);
    }

    JSONObject user(String username) {
        for (JSONObject c : all("Contacts")) {
            if (!c.optString("Username").isEmpty() && c.optString("Username").equalsIgnoreCase(username)) {
                return c;
            }
        }
        return null;
    }

    // Friends: pairs of contact keys.

    List<String> friendsOf(String contactKey) {
        List<String> keys = new ArrayList<>();
        JSONArray pairs = array("Friendships");
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray pair = pairs.getJSONArray(i);
            if (pair.getString(0).equals(contactKey)) keys.add(pair.getString(1));
            if (pair.getString(1).equals(contactKey)) keys.add(pair.getString(0));
        }
        return keys;
    }

    boolean areFriends(String a, String b) {
        return friendsOf(a).contains(b);
    }

    void befriend(String a, String b) {
        if (!a.equals(b) && !areFriends(a, b)) array("Friendships").put(new JSONArray().put(a).put(b));
    }

    boolean unfriend(String a, String b) {
        JSONArray pairs = array("Friendships");
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray pair = pairs.getJSONArray(i);
            boolean match = pair.getString(0).equals(a) && pair.getString(1).equals(b)
                    || pair.getString(0).equals(b) && pair.getString(1).equals(a);
            if (match) {
                pairs.remove(i);
                return true;
            }
        }
        return false;
    }

    // Communities

    boolean isMember(JSONObject community, String contactKey) {
        return Json.contains(Json.array(community, "Members"), contactKey);
    }

    boolean canView(JSONObject community, String contactKey) {
        return community.optBoolean("Public") || isMember(community, contactKey);
    }

    List<JSONObject> myCommunities(String contactKey) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : all("Communities")) {
            if (isMember(c, contactKey)) list.add(c);
        }
        return list;
    }

    JSONObject communityOf(String field, String key) {
        if (key.isEmpty() || key.equals(EMPTY_GUID)) return null;
        return Json.find(array("Communities"), field, key);
    }

    /** A page of the tenant's web site, for the "open in browser" links of the data. */
    String link(String path) {
        return catalog.optString("CommunityUrl") + path;
    }
}
