package net.rd.android.membercentric.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import java.net.URL;
import java.util.ArrayList;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.DiscussionMessage;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request method wraps doAPIRequest and rewraps its result. On success only the data is
 * passed on and any message is dropped. On failure the server message is kept, or the localized
 * ErrorUnableToLoad text is used when there is none. A failure while building a JSON body returns
 * NetworkResponse(false) with no message at all.
 */
public class NetworkManager {

    /**
     * A null or empty id leaves the blogKey parameter out entirely rather than sending an empty
     * key. The same check guards the key in the other comment and related-link calls.
     */
    private NetworkResponse removeBlogEntryRecommendationInAPI(Context context, String accessToken, String id) {
        URL apiUrl;
        apiUrl = getHlApiUrl("Blogs/DeleteBlogRecommendation",
                                    (id != null && id.length() > 0 ? "&blogKey=" + id : ""));

        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "delete", accessToken, null);

        // Only the data is carried forward on success. A failed request always ends up with a
        // non-null message, either the server's or the localized fallback.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * The body is {"CommentBody": text}. With org.json, putting a null value removes the key, so a
     * null text sends "{}".
     */
    private NetworkResponse createBlogCommentInAPI(Context context, String accessToken, String blogId, String text) {
        URL apiUrl;
        apiUrl = getHlApiUrl("Blogs/AddComment",
                (blogId != null && blogId.length() > 0 ? "&blogKey=" + blogId : ""));

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("CommentBody", text);
        }catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of comment creation request: "+e.getMessage());
            return new NetworkResponse(false);
        }

        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, jsonObj.toString());

        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * The comment is identified by the blogCommentKey query parameter; only the new text goes in
     * the body.
     */
    private NetworkResponse editBlogCommentInAPI(Context context, String accessToken, String id, String text) {
        URL apiUrl;
        apiUrl = getHlApiUrl("Blogs/UpdateComment",
                (id != null && id.length() > 0 ? "&blogCommentKey=" + id : ""));

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("CommentBody", text);
        }catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of comment edit request: "+e.getMessage());
            return new NetworkResponse(false);
        }

        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, jsonObj.toString());

        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    private NetworkResponse deleteBlogCommentInAPI(Context context, String accessToken, String id) {
        URL apiUrl;
        apiUrl = getHlApiUrl("Blogs/DeleteComment",
                                    (id != null && id.length() > 0 ? "&blogCommentKey=" + id : ""));

        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "delete", accessToken, null);

        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * The link travels in the body as "Url", and the owning blog goes in the query as blogKey.
     */
    private NetworkResponse createBlogRelatedLinkInAPI(Context context, String accessToken,
                                                        String blogId, String uri) {
        URL apiUrl;
        apiUrl = getHlApiUrl("Blogs/AddRelatedLink",
                (blogId != null && blogId.length() > 0 ? "&blogKey=" + blogId : ""));

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("Url", uri);
        }catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of related link creation request: "+e.getMessage());
            return new NetworkResponse(false);
        }

        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, jsonObj.toString());

        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Related links are addressed by relatedResourceKey, not by blog or comment key.
     */
    private NetworkResponse deleteBlogRelatedLinkInAPI(Context context, String accessToken, String id) {
        URL apiUrl;
        apiUrl = getHlApiUrl("Blogs/DeleteRelatedLink",
                                    (id != null && id.length() > 0 ? "&relatedResourceKey=" + id : ""));

        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "delete", accessToken, null);

        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * putOpt leaves ViewPermissions and CommentPermissions out of the body when they are null.
     * PublishImmediately is a primitive, so it is always sent.
     */
    private NetworkResponse postBlogEntryInAPI(Context context, String accessToken, String subject,
                                               String body, String communityKey, String viewPermissions,
                                               String commentPermissions, boolean publishNow) {
        URL apiUrl;
        apiUrl = getHlApiUrl("Blogs/CreateBlog", null);

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("Title", subject);
            jsonObj.put("Body", body);
            jsonObj.put("CommunityKey", communityKey);
            jsonObj.putOpt("ViewPermissions", viewPermissions);
            jsonObj.putOpt("CommentPermissions", commentPermissions);
            jsonObj.put("PublishImmediately",publishNow);
        }catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of blog post request: "+e.getMessage());
            return new NetworkResponse(false);
        }

        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, jsonObj.toString());

        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * id is concatenated with no null or empty check, so callers must supply it. There is no
     * PublishImmediately field here; publishing goes through publishBlogEntryInAPI.
     */
    private NetworkResponse editBlogEntryInAPI(Context context, String accessToken, String id, String subject,
                                               String body, String communityKey, String viewPermissions,
                                               String commentPermissions) {
        URL apiUrl;
        apiUrl = getHlApiUrl("Blogs/UpdateBlog", "blogKey="+id);

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("Title", subject);
            jsonObj.put("Body", body);
            jsonObj.put("CommunityKey", communityKey);
            jsonObj.putOpt("ViewPermissions", viewPermissions);
            jsonObj.putOpt("CommentPermissions", commentPermissions);
        }catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of blog edit request: "+e.getMessage());
            return new NetworkResponse(false);
        }

        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, jsonObj.toString());

        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * This POST carries no body; the blog is named only by blogKey in the query.
     */
    private NetworkResponse publishBlogEntryInAPI(Context context, String accessToken, String blogId) {
        URL apiUrl;
        apiUrl = getHlApiUrl("Blogs/PublishBlog", "blogKey="+blogId);

        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, null);

        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Like editBlogEntryInAPI, id is appended unchecked and must be supplied.
     */
    private NetworkResponse deleteBlogEntryInAPI(Context context, String accessToken, String id) {
        URL apiUrl;
        apiUrl = getHlApiUrl("Blogs/DeleteBlog", "blogKey="+id);

        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "delete", accessToken, null);

        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Builds the query from optional parts. For example, id "abc" with count 5 gives
     * "discussionKey=abc&maxToRetrieve=5". A null id with count 5 gives "maxToRetrieve=5". A null,
     * zero or negative count leaves maxToRetrieve out, and with no id as well the query is "".
     */
    private NetworkResponse getRecentThreadsFromAPI(Context context, String accessToken, String id,
                                                    Integer count) {
        URL apiUrl;
        String apiParams = "";
        if (id != null && id.length() > 0){
            apiParams += "discussionKey=" + id;
        }
        if (count != null && count > 0){
            // The "&" separator is added only when a parameter already precedes this one.
            if (apiParams.length() == 0)
                apiParams += "maxToRetrieve="+count;
            else
                apiParams += "&maxToRetrieve="+count;

        }
        apiUrl = getHlApiUrl("Discussions/GetRecentThreads",
                apiParams);

        // A null method and no body, as in the other read calls in this class.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, null, accessToken, null);

        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    private NetworkResponse getPostsForThreadFromAPI(Context context, String accessToken,
                                                     String id) {
        URL apiUrl;
        apiUrl = getHlApiUrl("Discussions/GetDiscussionPosts",
                (id != null && id.length() > 0 ? "discussionThreadKey=" + id : ""));

        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, null, accessToken, null);

        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Builds its query the same way as getRecentThreadsFromAPI but reads GetLatestDiscussionPosts.
     */
    private NetworkResponse getDiscussionMessagesFromAPI(Context context, String accessToken,
                                                         String id, Integer count) {
        URL apiUrl;
        String apiParams = "";
        if (id != null && id.length() > 0){
            apiParams += "discussionKey=" + id;
        }
        if (count != null && count > 0){
            if (apiParams.length() == 0)
                apiParams += "maxToRetrieve="+count;
            else
                apiParams += "&maxToRetrieve="+count;
        }
        apiUrl = getHlApiUrl("Discussions/GetLatestDiscussionPosts",
                apiParams);

        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, null, accessToken, null);

        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Search parameters go in a POST body, not the query. Results are always requested newest
     * first. DiscussionKey is sent only for a non-empty id, and MaxToRetrieve only for a positive
     * count.
     */
    private NetworkResponse searchDiscussionMessagesFromAPI(Context context, String accessToken,
                                                            String id, String searchString,
                                                            Integer count) {
        URL apiUrl;
        apiUrl = getHlApiUrl("Discussions/SearchDiscussionPosts",null);

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("SearchString", searchString);
            jsonObj.put("SortField", "date");
            jsonObj.put("SortOrder", "desc");

            if (id != null && id.length() > 0) {
                jsonObj.put("DiscussionKey", id);
            }
            if (count != null && count > 0) {
                jsonObj.put("MaxToRetrieve", count);
            }
        }catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of discussion post request: "+e.getMessage());
            return new NetworkResponse(false);
        }

        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, jsonObj.toString());

        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    // Extract data from server response after performing a API request
    private ArrayList<DiscussionMessage> parseDiscussionMessagesFromResponseData(Object responseData) {
        // Returns null when the data can't be read as a JSON array, and an empty list when the
        // array is empty. Callers must tell these two cases apart.
        JSONArray entries = null;
        ArrayList<DiscussionMessage> discussionMessageList = new ArrayList<>();
        String responseDataStr = "";
        try {
            // Non-string data throws ClassCastException here. The empty string is then kept, fails
            // JSON parsing, and the method returns null.
            responseDataStr = (String) responseData;
        }catch (Exception e){
            // we know it's not a string, pass along empty string
        }
        try {
            entries = new JSONArray(responseDataStr);
        } catch (JSONException jE) {
            Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): "+jE.getMessage());
            // Some JSONExceptions carry no message, so the stack trace is printed to leave
            // something useful in the log.
            if (jE.getMessage() == null)
                jE.printStackTrace();
        }

        if (entries == null)
            return null;

        if (entries.length() > 0) {
            for (int i = 0; i < entries.length(); i++) {
                String discussionThreadId = null;
                String messageDate = null;
                String messageBody = null;
                String messageBodyWithoutMarkup = null;
                String discussionId = null;
                String discussionTitle = null;
                String messageId = null;
                String messageSubject = null;
                String messageStatus = null;
                String userName = null;
                String imageUrl = null;
                String contactId = null;
                boolean isCompany = false;
                boolean isAnswer = false;
                boolean isPinned = false;
                int recommendationCount = 0;
                ArrayList<String> peopleWhoRecommend = new ArrayList<>();
                DateTime mDate = null;

                // Any JSONException inside one entry drops only that entry; the loop goes on with
                // the rest.
                try {
                    JSONObject entry = entries.getJSONObject(i);
                    JSONObject author = entry.optJSONObject("Author");
                    JSONArray whoRecommends = entry.optJSONArray("ContactsWhoRecommend");
                    // A missing Author gives empty strings rather than nulls, so every
                    // DiscussionMessage gets non-null author fields.
                    if (author == null) {
                        userName = "";
                        imageUrl = "";
                        contactId = "";
                        isCompany = false;
                    }
                    else
                    {
                        contactId = author.optString("ContactKey");
                        userName = author.optString("DisplayName");
                        // LargePictureUrl is used only when present and non-empty, otherwise
                        // PictureUrl. optString returns "" for a missing key, so imageUrl is never
                        // null here.
                        imageUrl = (author.has("LargePictureUrl")
                                && (author.opt("LargePictureUrl") != null)
                                && (author.optString("LargePictureUrl").length() > 0)) ?
                                    author.optString("LargePictureUrl") :
                                    author.optString("PictureUrl");
                        // IsCompany is read only when present with non-empty text; otherwise it
                        // stays false.
                        isCompany = (author.has("IsCompany")
                                && (author.opt("IsCompany") != null)
                                && (author.optString("IsCompany").length() > 0)) ?
                                    author.optBoolean("IsCompany") :
                                    false;
                        if (imageUrl.startsWith("//")){
                            imageUrl = "http:"+imageUrl;
                        }
                    }

                    discussionThreadId = entry.optString("DiscussionThreadKey");
                    messageBody = entry.optString("Body");
                    messageBodyWithoutMarkup = entry.optString("BodyWithoutMarkup");
                    discussionId = entry.optString("DiscussionKey");
                    discussionTitle = entry.optString("DiscussionName");
                    messageId = entry.optString("DiscussionPostKey");
                    messageDate = entry.optString("DatePosted");
                    messageSubject = entry.optString("Subject");
                    messageStatus = entry.optString("MessageStatus");
                    // Missing or mistyped flags and counts fall back to false and 0.
                    isPinned = entry.optBoolean("Pinned", false);
                    isAnswer = entry.optBoolean("IsAnswer", false);
                    recommendationCount = entry.optInt("RecommendationCount", 0);
                    if (whoRecommends != null){
                        for (int iRecommend = 0; iRecommend < whoRecommends.length(); iRecommend++){
                            // getJSONObject throws when an element is not an object, and that
                            // drops the whole message through the outer catch.
                            JSONObject objRecommend = whoRecommends.getJSONObject(iRecommend);
                            String recommendId = objRecommend.optString("ContactKey");
                            // Recommenders without a ContactKey are skipped, so this list can be
                            // shorter than RecommendationCount.
                            if (recommendId != null && recommendId.length() > 0)
                                peopleWhoRecommend.add(recommendId);
                        }
                    }

                    // A missing attachment list leaves the message without attachments
                    JSONArray attachments = entry.optJSONArray("Attachments");
                    // Attachments become an HTML fragment that starts empty. Each value is
                    // HTML-encoded so quotes or angle brackets in a URL or file name can't break
                    // out of the attribute or markup.
                    String attachmentList = "";
                    if (attachments != null) {
                        for (int aI = 0; aI < attachments.length(); aI++){
                            // Each attachment has its own try, so a malformed one is logged and
                            // skipped without losing the message.
                            try{
                                JSONObject attachment = attachments.getJSONObject(aI);
                                String iconUrl = TextUtils.htmlEncode(attachment.optString("IconUrl"));
                                String downloadUrl = TextUtils.htmlEncode(attachment.optString("DownloadUrl"));
                                String fileName = TextUtils.htmlEncode(attachment.optString("FileName"));
                                if (i > 0) {
                                    attachmentList += "<a href=\"" + downloadUrl + "\"><img src=\"" + iconUrl + "\" align=\"middle\"></a>" + "  ";
                                    attachmentList += "<a href=\"" + downloadUrl +"\">";
                                    attachmentList += fileName;
                                    attachmentList += "</a><br>";
                                }

                            }catch (JSONException JE){
                                Log.v("NetworkManager", "Unable to parse attachment: "+JE.getMessage());
                            }

                        }
                    }

                    mDate = parseISO8601DateTime(messageDate);

                    // Argument order must match the DiscussionMessage constructor. Several
                    // adjacent parameters are Strings or booleans, so a swap would still compile.
                    discussionMessageList.add(new DiscussionMessage(messageId, discussionThreadId,
                            messageSubject, mDate, messageBody, messageBodyWithoutMarkup, attachmentList, userName, imageUrl,
                            contactId, discussionTitle, discussionId, messageStatus, isPinned, isCompany, isAnswer, recommendationCount, peopleWhoRecommend));

                } catch (JSONException jE){
                    Log.w("NetworkManager", "Error parsing JSON: "+jE.getMessage());
                }
            }
        }
        return discussionMessageList;
    }

    /**
     * A non-empty parentId makes this a reply keyed by DiscussionPostKey. useDMCode true sends it
     * privately to the post's author instead of to the discussion, and null counts as false.
     * Without a parent, a new post goes to the discussion by DiscussionKey.
     */
    private NetworkResponse postDiscussionMessageInAPI(Context context, String accessToken,
                                                       String messageSubject, String messageBody,
                                                       String discussionId, String parentId,
                                                       Boolean useDMCode) {
        URL apiUrl;

        JSONObject jsonObj = new JSONObject();
        // apiUrl is assigned on every branch before use, so it can stay uninitialized above.
        if (parentId!= null && parentId.length() > 0) {
            if (useDMCode != null && useDMCode){
                apiUrl = getHlApiUrl("Discussions/SendMessageToDiscussionPostAuthor", null);
            }else{
                apiUrl = getHlApiUrl("Discussions/ReplyToDiscussion", null);
            }

            try {
                jsonObj.put("DiscussionPostKey", parentId);
                jsonObj.put("Subject", messageSubject);
                jsonObj.put("Body", messageBody);
            } catch (Exception e) {
                Log.e("NetworkManager", "Unable to generate body of discussion post request: "+e.getMessage());
                return new NetworkResponse(false);
            }
        } else {
            apiUrl = getHlApiUrl("Discussions/PostToDiscussion", null);

            try {
                jsonObj.put("DiscussionKey", discussionId);
                jsonObj.put("Subject", messageSubject);
                jsonObj.put("Body", messageBody);
            } catch (Exception e) {
                Log.e("NetworkManager", "Unable to generate body of discussion post request: "+e.getMessage());
                return new NetworkResponse(false);
            }
        }

        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, jsonObj.toString());

        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }



    /**
     * No body is sent; the search text travels only in the searchText query parameter.
     */
    private NetworkResponse getMentionsFromAPI(Context context, String accessToken,
                                                     String search) {
        URL apiUrl = null;
        apiUrl = getHlApiUrl("Contacts/SearchContactsForMentions",
                "searchText="+search);

        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "POST", accessToken, null);

        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

}
