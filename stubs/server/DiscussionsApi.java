// Part of the local replacement for the remote services: Discussions/* (threads, posts, search,
// new posts and replies, recommendations, best answer, subscriptions).
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiscussionsApi implements Area {
    private static final Comparator<JSONObject> NEWEST_FIRST =
            Comparator.comparing((JSONObject p) -> p.optString("DatePosted")).reversed();

    @Override
    public Response handle(String route, Call call) {
        switch (route) {
            case "Discussions/UpdateSubscription":
                call.req.expect("POST");
                return subscribe(call);
            case "Discussions/GetRecentThreads":
                call.req.expect("GET");
                return Response.json(recentThreads(call));
            case "Discussions/GetDiscussionPosts":
                call.req.expect("GET");
                return Response.json(threadPosts(call));
            case "Discussions/SearchDiscussionPosts":
                call.req.expect("POST");
                return Response.json(search(call));
            case "Discussions/PostToDiscussion":
                call.req.expect("POST");
                return newThread(call);
            case "Discussions/ReplyToDiscussion":
                call.req.expect("POST");
                return reply(call);
            case "Discussions/SendMessageToDiscussionPostAuthor":
                call.req.expect("POST");
                return messageAuthor(call);
            case "Discussions/RecommendDiscussionPost":
                call.req.expect("POST");
                Json.add(Json.array(post(call, call.need("discussionPostKey")), "Recommenders"), call.me);
                return Response.done();
            case "Discussions/DeleteDiscussionPostRecommendation":
                call.req.expect("DELETE");
                Json.remove(Json.array(post(call, call.need("discussionPostKey")), "Recommenders"), call.me);
                return Response.done();
            case "Discussions/ToggleBestAnswer":
                call.req.expect("POST");
                return toggleBestAnswer(call);
            default:
                return null;
        }
    }

    private Response subscribe(Call call) {
        JSONObject body = call.req.jsonObject();
        String discussionKey = Call.need(body, "DiscussionKey");
        community(call, discussionKey);
        JSONObject sub = call.tenant.subscriptions.computeIfAbsent(call.me + "|" + discussionKey, k -> new JSONObject());
        sub.put("SubscriptionType", body.optString("SubscriptionType"));
        return Response.done();
    }

    private JSONArray recentThreads(Call call) {
        String discussionKey = call.param("discussionKey");
        List<String> discussions = new ArrayList<>();
        if (discussionKey.isEmpty() || discussionKey.equals("null")) {
            for (JSONObject c : call.tenant.myCommunities(call.me)) discussions.add(c.optString("DiscussionKey"));
        } else {
            community(call, discussionKey);
            discussions.add(discussionKey);
        }
        List<JSONObject> threads = new ArrayList<>();
        for (JSONObject t : call.tenant.all("Threads")) {
            if (discussions.contains(t.optString("DiscussionKey")) && !postsOf(call, t).isEmpty()) {
                threads.add(threadView(call, t));
            }
        }
        threads.sort(Comparator.comparing((JSONObject t) -> t.optString("LastPostDate")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject t : Json.first(threads, Json.parseInt(call.param("maxToRetrieve"), 0))) out.put(t);
        return out;
    }

    private JSONArray threadPosts(Call call) {
        JSONObject thread = call.tenant.get("Threads", "DiscussionThreadKey", call.need("discussionThreadKey"));
        community(call, thread.optString("DiscussionKey"));
        List<JSONObject> posts = postsOf(call, thread);
        posts.sort(NEWEST_FIRST.reversed());
        return postViews(call, posts);
    }

    private JSONArray search(Call call) {
        JSONObject body = call.req.jsonObject();
        String text = body.optString("SearchString").toLowerCase(Locale.ROOT).trim();
        String discussionKey = body.optString("DiscussionKey");
        if (!discussionKey.isEmpty()) community(call, discussionKey);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : call.tenant.all("Posts")) {
            String postDiscussion = thread(call, p).optString("DiscussionKey");
            JSONObject c = call.tenant.communityOf("DiscussionKey", postDiscussion);
            boolean inScope = discussionKey.isEmpty() ? c != null && call.tenant.canView(c, call.me)
                    : postDiscussion.equals(discussionKey);
            String haystack = (p.optString("Subject") + " " + Views.plain(p.optString("Body"))).toLowerCase(Locale.ROOT);
            if (inScope && haystack.contains(text)) found.add(p);
        }
        found.sort(NEWEST_FIRST);
        return postViews(call, Json.first(found, body.optInt("MaxToRetrieve", 0)));
    }

    private Response newThread(Call call) {
        JSONObject body = call.req.jsonObject();
        String discussionKey = Call.need(body, "DiscussionKey");
        requireMember(call, community(call, discussionKey));
        JSONObject thread = new JSONObject().put("DiscussionThreadKey", Store.newKey())
                .put("DiscussionKey", discussionKey).put("Subject", Call.need(body, "Subject"));
        call.tenant.array("Threads").put(thread);
        addPost(call, thread, body.getString("Subject"), Call.need(body, "Body"));
        return Response.done();
    }

    private Response reply(Call call) {
        JSONObject body = call.req.jsonObject();
        JSONObject parent = post(call, Call.need(body, "DiscussionPostKey"));
        JSONObject thread = thread(call, parent);
        requireMember(call, community(call, thread.optString("DiscussionKey")));
        addPost(call, thread, Call.need(body, "Subject"), Call.need(body, "Body"));
        return Response.done();
    }

    private Response messageAuthor(Call call) {
        JSONObject body = call.req.jsonObject();
        JSONObject parent = post(call, Call.need(body, "DiscussionPostKey"));
        MessagingApi.send(call, parent.getString("Author"), Call.need(body, "Subject"), Call.need(body, "Body"));
        return Response.done();
    }

    private Response toggleBestAnswer(Call call) {
        JSONObject post = post(call, call.need("discussionPostKey"));
        boolean answer = !post.optBoolean("IsAnswer");
        if (answer) {
            for (JSONObject other : postsOf(call, thread(call, post))) other.put("IsAnswer", false);
        }
        post.put("IsAnswer", answer);
        return Response.done();
    }

    private void addPost(Call call, JSONObject thread, String subject, String body) {
        call.tenant.array("Posts").put(new JSONObject()
                .put("DiscussionPostKey", Store.newKey())
                .put("DiscussionThreadKey", thread.getString("DiscussionThreadKey"))
                .put("Author", call.me)
                .put("Subject", subject)
                .put("Body", body)
                .put("DatePosted", Dates.now()));
    }

    private JSONObject threadView(Call call, JSONObject thread) {
        List<JSONObject> posts = postsOf(call, thread);
        posts.sort(NEWEST_FIRST);
        JSONObject last = posts.get(0);
        JSONObject community = community(call, thread.optString("DiscussionKey"));
        return new JSONObject()
                .put("DiscussionThreadKey", thread.getString("DiscussionThreadKey"))
                .put("DiscussionKey", thread.optString("DiscussionKey"))
                .put("DiscussionName", community.optString("DiscussionName"))
                .put("CommunityKey", community.getString("CommunityKey"))
                .put("CommunityName", community.optString("CommunityName"))
                .put("Subject", thread.optString("Subject"))
                .put("LastPostDate", last.optString("DatePosted"))
                .put("MessageCount", posts.size())
                .put("LastPostAuthor", Views.ref(call.tenant, last.getString("Author")));
    }

    private JSONArray postViews(Call call, List<JSONObject> posts) {
        JSONArray out = new JSONArray();
        for (JSONObject p : posts) out.put(postView(call, p));
        return out;
    }

    private JSONObject postView(Call call, JSONObject p) {
        JSONObject thread = thread(call, p);
        JSONObject community = community(call, thread.optString("DiscussionKey"));
        JSONArray recommenders = Json.array(p, "Recommenders");
        JSONArray attachments = new JSONArray();
        for (JSONObject a : Json.objects(p, "Attachments")) {
            attachments.put(new JSONObject().put("FileName", a.optString("FileName"))
                    .put("DownloadUrl", a.optString("DownloadUrl")).put("IconUrl", a.optString("IconUrl")));
        }
        return new JSONObject()
                .put("DiscussionPostKey", p.getString("DiscussionPostKey"))
                .put("DiscussionThreadKey", thread.getString("DiscussionThreadKey"))
                .put("DiscussionKey", thread.optString("DiscussionKey"))
                .put("DiscussionName", community.optString("DiscussionName"))
                .put("Subject", p.optString("Subject"))
                .put("DatePosted", p.optString("DatePosted"))
                .put("Body", p.optString("Body"))
                .put("BodyWithoutMarkup", Views.plain(p.optString("Body")))
                .put("MessageStatus", "Approved")
                .put("Pinned", p.optBoolean("Pinned"))
                .put("IsAnswer", p.optBoolean("IsAnswer"))
                .put("RecommendationCount", recommenders.length())
                .put("ContactsWhoRecommend", Views.contactKeys(call.tenant, recommenders))
                .put("Author", Views.ref(call.tenant, p.getString("Author")))
                .put("Attachments", attachments);
    }

    private List<JSONObject> postsOf(Call call, JSONObject thread) {
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject p : call.tenant.all("Posts")) {
            if (p.optString("DiscussionThreadKey").equals(thread.getString("DiscussionThreadKey"))) posts.add(p);
        }
        return posts;
    }

    private JSONObject thread(Call call, JSONObject post) {
        return call.tenant.get("Threads", "DiscussionThreadKey", post.optString("DiscussionThreadKey"));
    }

    /** A post the caller may see. */
    private JSONObject post(Call call, String key) {
        JSONObject post = call.tenant.get("Posts", "DiscussionPostKey", key);
        community(call, thread(call, post).optString("DiscussionKey"));
        return post;
    }

    /** The community owning a discussion: 404 if none, 403 if the caller may not see it. */
    private JSONObject community(Call call, String discussionKey) {
        JSONObject c = call.tenant.communityOf("DiscussionKey", discussionKey);
        if (c == null) throw ApiException.notFound("Discussion '" + discussionKey + "'");
        if (!call.tenant.canView(c, call.me)) throw Call.forbidden("This discussion is private");
        return c;
    }

    private void requireMember(Call call, JSONObject community) {
        if (!call.tenant.isMember(community, call.me)) throw Call.forbidden("Only members may post");
    }
}
