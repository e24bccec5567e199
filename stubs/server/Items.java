// Part of the local replacement for the remote services: comments and related links, shared by
// library documents and blog entries (each keeps them in its own "Comments" and
// "RelatedLinks" lists).
package stubs.server;

import java.util.List;

import org.json.JSONObject;

final class Items {
    private Items() {
    }

    static JSONObject addComment(Call call, JSONObject parent) {
        JSONObject comment = new JSONObject()
                .put("CommentKey", Store.newKey())
                .put("Author", call.me)
                .put("CommentBody", Call.need(call.req.jsonObject(), "CommentBody"))
                .put("CreatedOn", Dates.now());
        Json.array(parent, "Comments").put(comment);
        return comment;
    }

    static JSONObject updateComment(Call call, List<JSONObject> parents, String key) {
        JSONObject comment = ownComment(call, parents, key);
        comment.put("CommentBody", Call.need(call.req.jsonObject(), "CommentBody"));
        return comment;
    }

    static void deleteComment(Call call, List<JSONObject> parents, String key) {
        ownComment(call, parents, key);
        for (JSONObject parent : parents) Json.removeWhere(Json.array(parent, "Comments"), "CommentKey", key);
    }

    static JSONObject addLink(Call call, JSONObject parent) {
        String url = Call.need(call.req.jsonObject(), "Url");
        if (!url.matches("(?i)https?://\\S+")) throw ApiException.badRequest("Url must be an http(s) address");
        JSONObject link = new JSONObject()
                .put("RelatedLinkKey", Store.newKey())
                .put("Url", url)
                .put("Contributor", call.me);
        Json.array(parent, "RelatedLinks").put(link);
        return link;
    }

    /** The contributor may delete a link, and so may the author of the item. */
    static void deleteLink(Call call, List<JSONObject> parents, String key) {
        for (JSONObject parent : parents) {
            JSONObject link = Json.find(Json.array(parent, "RelatedLinks"), "RelatedLinkKey", key);
            if (link == null) continue;
            String owner = parent.has("CreatedBy") ? parent.optString("CreatedBy") : parent.optString("Author");
            if (!link.optString("Contributor").equals(call.me) && !owner.equals(call.me)) {
                throw Call.forbidden("Only the contributor may remove this link");
            }
            Json.removeWhere(Json.array(parent, "RelatedLinks"), "RelatedLinkKey", key);
            return;
        }
        throw ApiException.notFound("Related link '" + key + "'");
    }

    private static JSONObject ownComment(Call call, List<JSONObject> parents, String key) {
        for (JSONObject parent : parents) {
            JSONObject comment = Json.find(Json.array(parent, "Comments"), "CommentKey", key);
            if (comment == null) continue;
            if (!comment.optString("Author").equals(call.me)) throw Call.forbidden("Only the author may change this comment");
            return comment;
        }
        throw ApiException.notFound("Comment '" + key + "'");
    }
}
