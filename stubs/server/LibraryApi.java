// Part of the local replacement for the remote services: ResourceLibrary/* (libraries,
// documents, favourites, recommendations, comments, related links).
package stubs.server;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryApi implements Area {
    @Override
    public Response handle(String route, Call call) {
        switch (route) {
            case "ResourceLibrary/GetLibraryList":
                call.req.expect("GET");
                return Response.json(libraries(call));
            case "ResourceLibrary/GetLibraryDocuments":
                call.req.expect("POST");
                return Response.json(documents(call, call.req.jsonObject()));
            case "ResourceLibrary/GetMyLibraryDocuments":
                call.req.expect("GET");
                return Response.json(filtered(call, "CreatedBy", Json.parseInt(call.param("maxRecords"), 0)));
            case "ResourceLibrary/GetFavorites":
                call.req.expect("POST");
                return Response.json(filtered(call, "FavoritedBy", 0));
            case "ResourceLibrary/AddToFavorites":
                call.req.expect("POST");
                return toggle(call, "FavoritedBy", true);
            case "ResourceLibrary/RemoveFromFavorites":
                call.req.expect("DELETE");
                return toggle(call, "FavoritedBy", false);
            case "ResourceLibrary/RecommendDocument":
                call.req.expect("POST");
                return toggle(call, "Recommenders", true);
            case "ResourceLibrary/DeleteDocumentRecommendation":
                call.req.expect("DELETE");
                return toggle(call, "Recommenders", false);
            default:
                return handleItems(route, call);
        }
    }

    /** Comments and related links. */
    private Response handleItems(String route, Call call) {
        switch (route) {
            case "ResourceLibrary/AddComment": {
                call.req.expect("POST");
                JSONObject doc = document(call, call.need("documentKey"));
                return Response.json(Views.comment(call.tenant, Items.addComment(call, doc)));
            }
            case "ResourceLibrary/UpdateComment":
                call.req.expect("POST");
                return Response.json(Views.comment(call.tenant,
                        Items.updateComment(call, call.tenant.all("Documents"), call.need("documentCommentKey"))));
            case "ResourceLibrary/DeleteComment":
                call.req.expect("DELETE");
                Items.deleteComment(call, call.tenant.all("Documents"), call.need("documentCommentKey"));
                return Response.done();
            case "ResourceLibrary/AddRelatedLink": {
                call.req.expect("POST");
                JSONObject doc = document(call, call.need("documentKey"));
                return Response.json(Views.link(Items.addLink(call, doc), doc.getString("DocumentKey")));
            }
            case "ResourceLibrary/DeleteRelatedLink":
                call.req.expect("DELETE");
                Items.deleteLink(call, call.tenant.all("Documents"), call.need("relatedLinkKey"));
                return Response.done();
            default:
                return null;
        }
    }

    private JSONArray libraries(Call call) {
        JSONArray out = new JSONArray();
        for (JSONObject c : call.tenant.all("Communities")) {
            String key = c.optString("LibraryKey");
            if (call.tenant.communityOf("LibraryKey", key) == null) continue;
            out.put(new JSONObject()
                    .put("LibraryKey", key)
                    .put("LibraryName", c.optString("LibraryName"))
                    .put("LibraryDescription", c.optString("LibraryDescription"))
                    .put("LibraryUrl", call.tenant.link("/communities/library?LibraryKey=" + key))
                    .put("EntryCount", Views.count(call.tenant, "Documents", "LibraryKey", key))
                    .put("CanPost", call.tenant.isMember(c, call.me))
                    .put("CanView", call.tenant.canView(c, call.me))
                    .put("Community", Views.communityRef(call.tenant, c.getString("CommunityKey"))));
        }
        return out;
    }

    private JSONArray documents(Call call, JSONObject body) {
        String libraryKey = body.optString("LibraryKey");
        if (!libraryKey.isEmpty()) library(call, libraryKey);
        Instant since = Instant.now().minus(Duration.ofDays(body.optInt("DaysBack", 9999)));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject d : viewable(call)) {
            boolean inLibrary = libraryKey.isEmpty() || d.optString("LibraryKey").equals(libraryKey);
            if (inLibrary && Dates.parse(d.getString("CreatedOn")).isAfter(since)) found.add(d);
        }
        return views(call, Json.first(found, body.optInt("MaxRecords", 0)));
    }

    /** Viewable documents whose list field (CreatedBy or FavoritedBy) names the caller. */
    private JSONArray filtered(Call call, String field, int max) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject d : viewable(call)) {
            Object value = d.opt(field);
            boolean mine = value instanceof JSONArray ? Json.contains((JSONArray) value, call.me) : call.me.equals(value);
            if (mine) found.add(d);
        }
        return views(call, Json.first(found, max));
    }

    private Response toggle(Call call, String field, boolean on) {
        JSONArray list = Json.array(document(call, call.need("documentKey")), field);
        if (on) {
            Json.add(list, call.me);
        } else {
            Json.remove(list, call.me);
        }
        return Response.done();
    }

    /** Viewable documents, newest first. */
    private List<JSONObject> viewable(Call call) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject d : call.tenant.all("Documents")) {
            JSONObject c = call.tenant.communityOf("LibraryKey", d.optString("LibraryKey"));
            if (c != null && call.tenant.canView(c, call.me)) found.add(d);
        }
        found.sort(Views.NEWEST_FIRST);
        return found;
    }

    private JSONObject library(Call call, String libraryKey) {
        JSONObject c = call.tenant.communityOf("LibraryKey", libraryKey);
        if (c == null) throw ApiException.notFound("Library '" + libraryKey + "'");
        if (!call.tenant.canView(c, call.me)) throw Call.forbidden("This library is private");
        return c;
    }

    private JSONObject document(Call call, String key) {
        JSONObject doc = call.tenant.get("Documents", "DocumentKey", key);
        library(call, doc.optString("LibraryKey"));
        return doc;
    }

    private JSONArray views(Call call, List<JSONObject> docs) {
        JSONArray out = new JSONArray();
        for (JSONObject d : docs) out.put(view(call, d));
        return out;
    }

    private JSONObject view(Call call, JSONObject d) {
        String key = d.getString("DocumentKey");
        JSONArray attachments = new JSONArray();
        for (JSONObject a : Json.objects(d, "Attachments")) {
            attachments.put(new JSONObject()
                    .put("DocumentAttachmentKey", a.getString("DocumentAttachmentKey"))
                    .put("DocumentKey", key)
                    .put("FileName", a.optString("FileName"))
                    .put("FileExtension", a.optString("FileExtension"))
                    .put("FileSizeInBytes", a.optLong("FileSizeInBytes"))
                    .put("DownloadUrl", a.optString("DownloadUrl"))
                    .put("IconUrl", a.optString("IconUrl"))
                    .put("UploadedByContact", new JSONObject().put("ContactKey", d.optString("CreatedBy"))));
        }
        JSONObject library = call.tenant.communityOf("LibraryKey", d.optString("LibraryKey"));
        return new JSONObject()
                .put("DocumentKey", key)
                .put("DocumentTitle", d.optString("DocumentTitle"))
                .put("Description", d.optString("Description"))
                .put("LibraryKey", d.optString("LibraryKey"))
                .put("LibraryName", library.optString("LibraryName"))
                .put("CreatedOn", d.getString("CreatedOn"))
                .put("AuthenticatedUserFavorite", Json.contains(Json.array(d, "FavoritedBy"), call.me))
                .put("AuthenticatedUserRecommends", Json.contains(Json.array(d, "Recommenders"), call.me))
                .put("ContactsWhoRecommend", Views.contactKeys(call.tenant, Json.array(d, "Recommenders")))
                .put("CreatedByContact", Views.ref(call.tenant, d.getString("CreatedBy")))
                .put("Comments", Views.comments(call.tenant, d))
                .put("Attachments", attachments)
                .put("RelatedLinks", Views.links(d, key));
    }
}
