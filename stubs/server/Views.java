// Part of the local replacement for the remote services: the reply shapes shared by several
// areas (people, communities, comments, related links).
package stubs.server;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

final class Views {
    /** Library documents and blog entries, newest first. */
    static final Comparator<JSONObject> NEWEST_FIRST =
            Comparator.comparing((JSONObject o) -> o.optString("CreatedOn")).reversed();

    private Views() {
    }

    /** A person sub-object. */
    static JSONObject ref(JSONObject c) {
        return new JSONObject()
                .put("ContactKey", c.getString("ContactKey"))
                .put("FirstName", c.optString("FirstName"))
                .put("LastName", c.optString("LastName"))
                .put("DisplayName", c.optString("DisplayName"))
                .put("PictureUrl", c.optString("PictureUrl"))
                .put("LargePictureUrl", c.optString("PictureUrl"))
                .put("IsCompany", c.optBoolean("IsCompany"))
                .put("CompanyName", c.optString("CompanyName"))
                .put("CompanyTitle", c.optString("CompanyTitle"));
    }

    static JSONObject ref(Tenant tenant, String contactKey) {
        return ref(tenant.contact(contactKey));
    }

    /** A contact in lists: the person sub-object plus e-mail and work history. */
    static JSONObject contact(JSONObject c) {
        JSONArray work = new JSONArray();
        if (!c.optString("CompanyName").isEmpty()) {
            work.put(new JSONObject().put("OrganizationName", c.optString("CompanyName"))
                    .put("Title", c.optString("CompanyTitle")));
        }
        return ref(c).put("EmailAddress", c.optString("EmailAddress")).put("WorkHistory", work);
    }

    /** A community as CommunitiesParser reads it. */
    static JSONObject community(Tenant tenant, JSONObject c, String me) {
        String discussionKey = c.optString("DiscussionKey", Tenant.EMPTY_GUID);
        return new JSONObject()
                .put("CommunityKey", c.getString("CommunityKey"))
                .put("CommunityName", c.optString("CommunityName"))
                .put("Description", c.optString("Description"))
                .put("DiscussionKey", discussionKey)
                .put("DiscussionName", c.optString("DiscussionName"))
                .put("LibraryKey", c.optString("LibraryKey", Tenant.EMPTY_GUID))
                .put("LibraryName", c.optString("LibraryName"))
                .put("IsSubscribedToDiscussion", isSubscribed(tenant, me, discussionKey))
                .put("MemberCount", Json.array(c, "Members").length())
                .put("DiscussionCount", count(tenant, "Threads", "DiscussionKey", discussionKey))
                .put("DocumentCount", count(tenant, "Documents", "LibraryKey", c.optString("LibraryKey")))
                .put("BlogCount", publishedBlogs(tenant, c.getString("CommunityKey")));
    }

    static JSONObject communityRef(Tenant tenant, String communityKey) {
        JSONObject c = tenant.communityOf("CommunityKey", communityKey);
        return new JSONObject().put("CommunityKey", communityKey)
                .put("CommunityName", c == null ? "" : c.optString("CommunityName"));
    }

    /** A comment. */
    static JSONObject comment(Tenant tenant, JSONObject comment) {
        return new JSONObject()
                .put("CommentKey", comment.getString("CommentKey"))
                .put("CommentBody", comment.optString("CommentBody"))
                .put("CreatedOn", comment.optString("CreatedOn"))
                .put("CommentAuthor", ref(tenant, comment.getString("Author")));
    }

    /** A related link; itemKey is the document or blog it belongs to. */
    static JSONObject link(JSONObject link, String itemKey) {
        return new JSONObject()
                .put("RelatedLinkKey", link.getString("RelatedLinkKey"))
                .put("ItemKey", itemKey)
                .put("Url", link.optString("Url"))
                .put("Contributor", new JSONObject().put("ContactKey", link.optString("Contributor")));
    }

    static JSONArray comments(Tenant tenant, JSONObject parent) {
        JSONArray out = new JSONArray();
        for (JSONObject c : Json.objects(parent, "Comments")) out.put(comment(tenant, c));
        return out;
    }

    static JSONArray links(JSONObject parent, String itemKey) {
        JSONArray out = new JSONArray();
        for (JSONObject l : Json.objects(parent, "RelatedLinks")) out.put(link(l, itemKey));
        return out;
    }

    /** [{ContactKey, DisplayName}] for a list of contact keys. */
    static JSONArray contactKeys(Tenant tenant, JSONArray keys) {
        JSONArray out = new JSONArray();
        for (String key : Json.strings(keys)) {
            out.put(new JSONObject().put("ContactKey", key)
                    .put("DisplayName", tenant.contact(key).optString("DisplayName")));
        }
        return out;
    }

    /** Text of an HTML fragment. */
    static String plain(String html) {
        return html.replaceAll("<[^>]*>", " ").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
    }

    /** Subscribed through Discussions/UpdateSubscription (push options are kept apart). */
    private static boolean isSubscribed(Tenant tenant, String me, String discussionKey) {
        JSONObject sub = tenant.subscriptions.get(me + "|" + discussionKey);
        return sub != null && sub.has("SubscriptionType");
    }

    static int count(Tenant tenant, String list, String field, String key) {
        int n = 0;
        for (JSONObject o : tenant.all(list)) {
            if (o.optString(field).equals(key)) n++;
        }
        return n;
    }

    private static int publishedBlogs(Tenant tenant, String communityKey) {
        int n = 0;
        for (JSONObject b : tenant.all("Blogs")) {
            if (b.optBoolean("IsPublished") && b.optString("CommunityKey").equals(communityKey)) n++;
        }
        return n;
    }
}
