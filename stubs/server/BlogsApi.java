// Part of the local replacement for the remote services: Blogs/* (lists, create, update,
// publish, delete, recommendations, comments, related links).
package stubs.server;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class BlogsApi implements Area {
    @Override
    public Response handle(String route, Call call) {
        // Each case checks the HTTP method with call.req.expect before it reads the body or
        // touches any entry.
        switch (route) {
            case "Blogs/GetBlogEntriesByGrouping":
                call.req.expect("GET");
                return Response.json(byGrouping(call));
            case "Blogs/GetLatestEntries":
                call.req.expect("POST");
                return Response.json(latest(call, call.req.jsonObject()));
            case "Blogs/RecommendBlog":
                call.req.expect("POST");
                // blog() checks visibility first, so recommending an entry the caller cannot see
                // answers 404, the same as an unknown key.
                Json.add(Json.array(blog(call, call.need("blogKey")), "Recommenders"), call.me);
                return Response.done();
            case "Blogs/DeleteBlogRecommendation":
                call.req.expect("DELETE");
                Json.remove(Json.array(blog(call, call.need("blogKey")), "Recommenders"), call.me);
                return Response.done();
            case "Blogs/CreateBlog":
                call.req.expect("POST");
                return Response.json(view(call, create(call, call.req.jsonObject())));
            case "Blogs/UpdateBlog":
                call.req.expect("POST");
                edit(call, own(call, call.need("blogKey")), call.req.jsonObject());
                return Response.done();
            case "Blogs/PublishBlog":
                call.req.expect("POST");
                // Publishing also sets CreatedOn to now, so a draft published today sorts as
                // newest and falls inside latest's MaxDaysOld window.
                own(call, call.need("blogKey")).put("IsPublished", true).put("CreatedOn", Dates.now());
                return Response.done();
            case "Blogs/DeleteBlog":
                call.req.expect("DELETE");
                // own runs before the removal, so an unseen or foreign entry fails and nothing is
                // deleted.
                Json.removeWhere(call.tenant.array("Blogs"), "BlogKey", own(call, call.need("blogKey")).getString("BlogKey"));
                return Response.done();
            default:
                return handleItems(route, call);
        }
    }

    /** Comments and related links. */
    private Response handleItems(String route, Call call) {
        switch (route) {
            case "Blogs/AddComment": {
                call.req.expect("POST");
                JSONObject blog = blog(call, call.need("blogKey"));
                // Any permission value beginning with "No Comments" closes comments; every other
                // value, including an empty one, allows them.
                if (blog.optString("CommentPermission").startsWith("No Comments")) {
                    throw Call.forbidden("Comments are closed on this entry");
                }
                return Response.json(Views.comment(call.tenant, Items.addComment(call, blog)));
            }
            case "Blogs/UpdateComment":
                call.req.expect("POST");
                // Comment update and delete find the comment by its key across all blogs, so these
                // routes take no blogKey.
                return Response.json(Views.comment(call.tenant,
                        Items.updateComment(call, call.tenant.all("Blogs"), call.need("blogCommentKey"))));
            case "Blogs/DeleteComment":
                call.req.expect("DELETE");
                Items.deleteComment(call, call.tenant.all("Blogs"), call.need("blogCommentKey"));
                return Response.done();
            case "Blogs/AddRelatedLink": {
                call.req.expect("POST");
                JSONObject blog = blog(call, call.need("blogKey"));
                return Response.json(Views.link(Items.addLink(call, blog), blog.getString("BlogKey")));
            }
            case "Blogs/DeleteRelatedLink":
                call.req.expect("DELETE");
                Items.deleteLink(call, call.tenant.all("Blogs"), call.need("relatedResourceKey"));
                return Response.done();
            default:
                return null;
        }
    }

    private JSONArray byGrouping(Call call) {
        String grouping = call.need("groupingType");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject b : visible(call)) {
            boolean mine = b.optString("Author").equals(call.me);
            boolean published = b.optBoolean("IsPublished");
            // unpublished keeps the caller's drafts and my_blogs the caller's published entries.
            // Every other grouping keeps all visible published entries; an unknown grouping is
            // rejected only afterwards, in the switch below.
            boolean include = grouping.equals("unpublished") ? mine && !published
                    : grouping.equals("my_blogs") ? mine && published
                    : published;
            if (include) found.add(b);
        }
        switch (grouping) {
            case "unpublished":
            case "my_blogs":
            case "most_recent":
                break;
            case "top_rated":
                // List.sort is stable, so entries with equal counts keep the newest-first order
                // from visible. For example, two entries with 3 recommenders each stay newest
                // first.
                found.sort(Comparator.comparing((JSONObject b) -> Json.array(b, "Recommenders").length()).reversed());
                break;
            case "most_read":
                found.sort(Comparator.comparing((JSONObject b) -> b.optInt("ViewCount")).reversed());
                break;
            default:
                throw ApiException.badRequest("Unknown groupingType '" + grouping + "'");
        }
        return views(call, Json.first(found, Json.parseInt(call.param("maxRecords"), 0)));
    }

    private JSONArray latest(Call call, JSONObject body) {
        String communityKey = body.optString("CommunityKeyFilter");
        // A missing MaxDaysOld defaults to 9999 days, which admits almost any date. With
        // MaxDaysOld 7, since is now minus 7 days, so an entry created 8 days ago is left out.
        Instant since = Instant.now().minus(Duration.ofDays(body.optInt("MaxDaysOld", 9999)));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject b : visible(call)) {
            // A missing or empty CommunityKeyFilter gives "" from optString and matches every
            // community.
            boolean inCommunity = communityKey.isEmpty() || b.optString("CommunityKey").equals(communityKey);
            if (b.optBoolean("IsPublished") && inCommunity && Dates.parse(b.getString("CreatedOn")).isAfter(since)) {
                found.add(b);
            }
        }
        return views(call, Json.first(found, body.optInt("MaxRecords", 0)));
    }

    private JSONObject create(Call call, JSONObject body) {
        // New entries start as Public, with Anyone may comment and zero counts, and edit may
        // override the permissions. When PublishImmediately is false or absent, the entry is
        // stored as a draft.
        JSONObject blog = new JSONObject()
                .put("BlogKey", Store.newKey())
                .put("Author", call.me)
                .put("CreatedOn", Dates.now())
                .put("IsPublished", body.optBoolean("PublishImmediately"))
                .put("ViewPermission", "Public")
                .put("CommentPermission", "Anyone")
                .put("ViewCount", 0)
                .put("RatingCount", 0);
        // edit runs before the entry joins the array, so a missing Title or Body, or a forbidden
        // community, throws and nothing is stored.
        edit(call, blog, body);
        call.tenant.array("Blogs").put(blog);
        return blog;
    }

    /** Applies Title, Body, CommunityKey, ViewPermissions and CommentPermissions. */
    private void edit(Call call, JSONObject blog, JSONObject body) {
        blog.put("BlogTitle", Call.need(body, "Title")).put("BlogText", Call.need(body, "Body"));
        String communityKey = body.optString("CommunityKey");
        // When the lookup gives null, the entry is stored with an empty CommunityKey, so an
        // unknown key becomes no community rather than an error. Membership is checked only for a
        // community that is found.
        JSONObject community = call.tenant.communityOf("CommunityKey", communityKey);
        if (community != null && !call.tenant.isMember(community, call.me)) {
            throw Call.forbidden("Only members may blog in this community");
        }
        blog.put("CommunityKey", community == null ? "" : communityKey);
        // An empty or missing permission field leaves the current value as it is, which on create
        // is the default set there.
        if (!body.optString("ViewPermissions").isEmpty()) blog.put("ViewPermission", body.getString("ViewPermissions"));
        if (!body.optString("CommentPermissions").isEmpty()) {
            blog.put("CommentPermission", body.getString("CommentPermissions"));
        }
    }

    /** Published entries in public or joined communities, and the caller's own; newest first. */
    private List<JSONObject> visible(Call call) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject b : call.tenant.all("Blogs")) {
            if (canSee(call, b)) found.add(b);
        }
        // Sorting once here gives most_recent and latest their newest-first order without a sort
        // of their own.
        found.sort(Views.NEWEST_FIRST);
        return found;
    }

    private boolean canSee(Call call, JSONObject blog) {
        // Authors always see their own entries, drafts and any community included.
        if (blog.optString("Author").equals(call.me)) return true;
        JSONObject c = call.tenant.communityOf("CommunityKey", blog.optString("CommunityKey"));
        // For anyone else, an entry must be published and either belong to no found community or
        // to one the caller can view.
        return blog.optBoolean("IsPublished") && (c == null || call.tenant.canView(c, call.me));
    }

    private JSONObject blog(Call call, String key) {
        JSONObject blog = call.tenant.get("Blogs", "BlogKey", key);
        // A hidden entry answers 404, so its existence is not revealed.
        if (!canSee(call, blog)) throw ApiException.notFound("Blog '" + key + "'");
        return blog;
    }

    private JSONObject own(Call call, String key) {
        JSONObject blog = blog(call, key);
        // Visibility is checked before authorship. Another member's draft therefore gives 404,
        // while their published entry gives forbidden.
        if (!blog.optString("Author").equals(call.me)) throw Call.forbidden("Only the author may change this entry");
        return blog;
    }

    private JSONArray views(Call call, List<JSONObject> blogs) {
        JSONArray out = new JSONArray();
        for (JSONObject b : blogs) out.put(view(call, b));
        return out;
    }

    private JSONObject view(Call call, JSONObject b) {
        String key = b.getString("BlogKey");
        JSONArray recommenders = Json.array(b, "Recommenders");
        // CommentCount is the length of the stored Comments array, and ContactsWhoRecommend is
        // built from the same Recommenders list as AuthenticatedUserRecommends.
        JSONObject o = new JSONObject()
                .put("BlogKey", key)
                .put("BlogTitle", b.optString("BlogTitle"))
                .put("BlogText", b.optString("BlogText"))
                .put("CreatedOn", b.getString("CreatedOn"))
                .put("IsPublished", b.optBoolean("IsPublished"))
                .put("ViewPermission", b.optString("ViewPermission"))
                .put("CommentPermission", b.optString("CommentPermission"))
                .put("LinkToReadBlog", call.tenant.link("/blogs/blog-viewer?BlogKey=" + key))
                .put("AuthenticatedUserRecommends", Json.contains(recommenders, call.me))
                .put("RatingCount", b.optInt("RatingCount"))
                .put("ViewCount", b.optInt("ViewCount"))
                .put("CommentCount", Json.array(b, "Comments").length())
                .put("ContactsWhoRecommend", Views.contactKeys(call.tenant, recommenders))
                .put("Author", Views.ref(call.tenant, b.getString("Author")))
                .put("Comments", Views.comments(call.tenant, b))
                .put("RelatedLinks", Views.links(b, key));
        // An entry outside any community names the empty key, which the app reads as none.
        String communityKey = b.optString("CommunityKey");
        return o.put("Community", Views.communityRef(call.tenant, communityKey.isEmpty() ? Tenant.EMPTY_GUID : communityKey));
    }
}
