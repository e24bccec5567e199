package net.rd.android.membercentric.api;

import android.content.Context;
import android.util.JsonReader;
import android.util.Log;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.parser.CommunitiesParser;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkManager {
    /**
     * clearAllCachedData() resets this to an empty string, not null.
     */
    private String c_tenantCatalog = "";
    /**
     * The keys here are IAM keys, which lets clearAllCachedData(String) evict a single user.
     * Hashtable synchronizes each individual call.
     */
    private Hashtable<String, String> c_userProfiles = new Hashtable<>();
    private Hashtable<String, String> c_contactList = new Hashtable<>();

    /**
     * This reports success only when the request succeeds and the server confirms with a true
     * first element. Every other outcome is returned as a failure carrying a user-facing message.
     */
    public NetworkResponse acceptCodeOfConduct(Context ctx, String iamKey) {
        NetworkResponse ar = acceptCodeOfConductInAPI(ctx, iamKey);
        if (ar.success) {
            // Verify from JSON response that the update succeeded
            String strResults = (String)ar.data;
            try {
                JSONArray arrResults = new JSONArray(strResults);
                // This throws on an empty array or a non-boolean first element, and the catch
                // below turns that into a failure. Per org.json, a string "true" or "false" is
                // also accepted.
                boolean blnResult = arrResults.getBoolean(0);

                if (blnResult) {
                    return ar;
                }
                else {
                    Log.e("NetworkManager", "Attempt to update Code of Conduct accepted date returned an unexpected response");
                    return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
                }
            }
            catch (Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: " + ex.getMessage());
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
            }
        }
        else {
            // A message from the lower layer is preferred. The generic text is used only when that
            // message is null.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * This evicts one user's entries only and leaves the tenant catalog in place.
     */
    public void clearAllCachedData(String iamKey) {
        c_contactList.remove(iamKey);
        c_userProfiles.remove(iamKey);
    }

    /**
     * This drops every user's entries and also resets the tenant catalog.
     */
    public void clearAllCachedData() {
        c_contactList.clear();
        c_userProfiles.clear();
        c_tenantCatalog = "";
    }
    /**
     * A non-empty name selects the branded lookup, upper-cased, so "abc" becomes
     * ".../Tenants/Branded/ABC". A null or empty name requests the whole tenant list.
     */
    private NetworkResponse getTenantCatalogFromAPI(Context ctx, String tenantName) {
        URL url;

        try {
            if (tenantName != null && tenantName.length() > 0)
                url = new URL("https://catalog-service.example/Tenants/Branded/" + tenantName.toUpperCase());
            else
                url = new URL("https://catalog-service.example/Tenants");
        }
        catch (MalformedURLException mex) {
            Log.e("NetworkManager", "Malformed URL: " + mex.getMessage());
            return new NetworkResponse(false, ctx.getString(R.string.ErrorServiceUnavailable));
        }

        // This goes through doHttpPost with no IAM key, unlike the other calls in this class,
        // which use doAPIRequest.
        return doHttpPost(ctx, url, "post", null);
    }

    private NetworkResponse getSelfProfileFromAPI(Context ctx, String iamKey) {
        URL url = getHlApiUrl("Contacts/GetWhoAmI", null);
        NetworkResponse ar = doAPIRequest(ctx, url, null, iamKey, null);

        if (ar.success) {
            return new NetworkResponse(true, null, ar.data);
        }
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * blnLegacyKey selects which query parameter carries userKey. The key is appended as given.
     */
    private NetworkResponse getUserProfileFromAPI(Context ctx, String userIamKey, String userKey, boolean blnLegacyKey) {
        String strAdditionalParams;

        if (blnLegacyKey)
            strAdditionalParams = "&legacyContactKey=" + userKey;
        else
            strAdditionalParams = "&contactKey=" + userKey;

        URL url = getHlApiUrl("Contacts/GetContact", strAdditionalParams);

        NetworkResponse ar = doAPIRequest(ctx, url, null, userIamKey, null);

        if (ar.success) {
            return new NetworkResponse(true, null, ar.data);
        }
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * The match is case-sensitive: "mine" gives GetMyCommunities and "canJoin" gives
     * GetCommunitiesICanJoin. Null or any other value, including "Mine", falls back to
     * GetViewableCommunities.
     */
    private NetworkResponse getCommunitiesFromAPI(Context ctx, String iamKey, String filterType) {
        String strEndPoint;

        // Determine which end point to use based on the filter type (if any)
        if (filterType != null) {
            if (filterType.equals("mine"))
                strEndPoint = "GetMyCommunities";
            else if (filterType.equals("canJoin"))
                strEndPoint = "GetCommunitiesICanJoin";
            else
                strEndPoint = "GetViewableCommunities";
        }
        else
            strEndPoint = "GetViewableCommunities";

        URL url = getHlApiUrl("Communities/" + strEndPoint, "includeStatistics=true");

        // With no stored token there is no session to use, so this returns ErrorSessionExpired
        // before any network I/O.
        AuthToken at = PreferencesManager.getAuthToken(ctx, iamKey);
        if (at == null)
            return new NetworkResponse(false, ctx.getString(R.string.ErrorSessionExpired));

        // The refresh must happen before the headers are set, so that the token and IAM key sent
        // are taken from the refreshed token.
        at = AuthenticationManager.getInstance().ensureTokenFreshness(ctx, at);

        HttpsURLConnection urlConnection = null;
        JsonReader reader = null;
        // A non-null results is the only success signal. If no connection was opened,
        // intStatusCode stays -1, and that is the value logged below.
        List<Community> results = null;
        int intStatusCode = -1;

        try {
            urlConnection = getSecureConnection(url);
            urlConnection.setRequestProperty("HLIAMKey", at.getIamKey());
            urlConnection.setRequestProperty("HLAuthToken", at.getToken());
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("User-Agent", ctx.getString(R.string.UserAgentString));
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            // HttpsURLConnection throws here for error statuses such as 401, so those cases reach
            // the catch with results still null. The status code read in the finally block is what
            // tells them apart.
            reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream()));

            results = new CommunitiesParser().readJsonStream(reader);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Exception caught while attempting to capture social directory input stream: " + ex.getMessage());
            ex.printStackTrace();
        }
        finally {
            // The reader is closed before the connection is released.
            try {
                if (reader != null)
                    reader.close();

                if (urlConnection != null) {
                    urlConnection.disconnect();
                    intStatusCode = urlConnection.getResponseCode();
                }
            }
            catch (Exception ex) {
                Log.e("NetworkManager", "Exception caught while closing social directory connection: " + ex.getMessage());
                if (ex.getMessage() == null) {
                    ex.printStackTrace();
                }
            }
        }

        // If we captured communities, return them
        if (results != null)
            return new NetworkResponse(true, null, results);

        // Only 401 maps to the invalid-credentials message. Every other failure, including -1 when
        // no status was read, is reported as ErrorServiceUnavailable.
        if (intStatusCode == 401) {
            Log.e("NetworkManager", "INVALID CREDENTIALS for request: " + url.toString());
            return new NetworkResponse(false, ctx.getString(R.string.LoginMessageInvalidCredentials));
        }
        else {
            Log.e("NetworkManager", "Request failed with status code " + String.valueOf(intStatusCode));
            return new NetworkResponse(false, ctx.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * The indices are sent unchanged as StartRecord and EndRecord, with no range check. With
     * org.json, putting a null communityKey removes the field instead of sending null.
     */
    private NetworkResponse getCommunityMembersFromAPI(Context ctx, String iamKey, String communityKey, int beginIndex, int endIndex) {
        URL url = getHlApiUrl("Communities/GetCommunityMembers", null);
        JSONObject reqBody = new JSONObject();

        try {
            reqBody.put("CommunityKey", communityKey);
            reqBody.put("StartRecord", beginIndex);
            reqBody.put("EndRecord", endIndex);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to generate body of member list request: " + ex.getMessage());
            // This failure carries no message, so callers must handle a null message here.
            return new NetworkResponse(false);
        }

        // Unlike most reads in this class, this request is a POST carrying the JSON body built
        // above.
        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, reqBody.toString());

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }
    private NetworkResponse getLibraryDocumentFromAPI(Context ctx, String iamKey, String documentKey) {
        URL url = getHlApiUrl("ResourceLibrary/GetLibraryDocument", "documentKey=" + documentKey);

        NetworkResponse ar = doAPIRequest(ctx, url, null, iamKey, null);

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * A daysBack or max of zero or less is replaced by 9999. For example, daysBack 0 and max 25
     * send DaysBack 9999 and MaxRecords 25.
     */
    private NetworkResponse getLibraryDocumentsFromAPI(Context ctx, String iamKey, String libraryKey, int daysBack, int max) {
        URL url = getHlApiUrl("ResourceLibrary/GetLibraryDocuments", null);
        JSONObject reqBody = new JSONObject();

        try {
            // putOpt leaves LibraryKey out entirely when libraryKey is null.
            reqBody.putOpt("LibraryKey", libraryKey);

            if (daysBack > 0)
                reqBody.put("DaysBack", daysBack);
            else
                reqBody.put("DaysBack", 9999);

            if (max > 0)
                reqBody.put("MaxRecords", max);
            else
                reqBody.put("MaxRecords", 9999);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to generate body of member list request: " + ex.getMessage());
            return new NetworkResponse(false);
        }

        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, reqBody.toString());

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }
    /**
     * max goes into the query as is, including zero or negative values, with no default applied.
     */
    private NetworkResponse getMyLibraryDocumentsFromAPI(Context ctx, String iamKey, int max) {
        URL url = getHlApiUrl("ResourceLibrary/GetMyLibraryDocuments", "maxRecords=" + max);

        NetworkResponse ar = doAPIRequest(ctx, url, null, iamKey, null);

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    private NetworkResponse getMyFavoriteLibraryDocumentsFromAPI(Context ctx, String iamKey) {
        URL url = getHlApiUrl("ResourceLibrary/GetFavorites", null);

        // An empty JSON object is sent as the POST body, so no filter is applied.
        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, "{}");

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    private NetworkResponse getLibraryListFromAPI(Context ctx, String iamKey) {
        URL url = getHlApiUrl("ResourceLibrary/GetLibraryList", null);

        NetworkResponse ar = doAPIRequest(ctx, url, null, iamKey, null);

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    private NetworkResponse addLibraryDocumentToFavoritesInAPI(Context ctx, String iamKey, String docKey) {
        // A null or empty docKey adds no documentKey parameter, but the request is still sent.
        URL url = getHlApiUrl("ResourceLibrary/AddToFavorites", ((docKey == null || docKey.length() <= 0) ? "" : "&documentKey=" + docKey));

        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, null);

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    private NetworkResponse removeLibraryDocumentFromFavoritesInAPI(Context ctx, String iamKey, String docKey) {
        URL url = getHlApiUrl("ResourceLibrary/RemoveFromFavorites", ((docKey == null || docKey.length() <= 0) ? "" : "&documentKey=" + docKey));

        // Removal uses the "delete" method, while adding a favorite uses "post".
        NetworkResponse ar = doAPIRequest(ctx, url, "delete", iamKey, null);

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    private NetworkResponse addLibraryDocumentRecommendationInAPI(Context ctx, String iamKey, String docKey) {
        URL url = getHlApiUrl("ResourceLibrary/RecommendDocument", ((docKey == null || docKey.length() <= 0) ? "" : "&documentKey=" + docKey));

        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, null);

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    private NetworkResponse removeLibraryDocumentRecommendationInAPI(Context ctx, String iamKey, String docKey) {
        URL url = getHlApiUrl("ResourceLibrary/DeleteDocumentRecommendation", ((docKey == null || docKey.length() <= 0) ? "" : "&documentKey=" + docKey));

        NetworkResponse ar = doAPIRequest(ctx, url, "delete", iamKey, null);

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    private NetworkResponse createLibraryCommentInAPI(Context ctx, String iamKey, String docKey, String commentBody) {
        URL url = getHlApiUrl("ResourceLibrary/AddComment", ((docKey == null || docKey.length() <= 0) ? "" : "&documentKey=" + docKey));
        JSONObject reqBody = new JSONObject();

        try {
            reqBody.put("CommentBody", commentBody);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to generate body of comment creation request: " + ex.getMessage());
            return new NetworkResponse(false);
        }

        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, reqBody.toString());

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    private NetworkResponse editLibraryCommentInAPI(Context ctx, String iamKey, String commentKey, String commentBody) {
        // The comment key travels as documentCommentKey. If it is null or empty, no key is sent.
        URL url = getHlApiUrl("ResourceLibrary/UpdateComment", ((commentKey == null || commentKey.length() <= 0) ? "" : "&documentCommentKey=" + commentKey));
        JSONObject reqBody = new JSONObject();

        try {
            reqBody.put("CommentBody", commentBody);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to generate body of comment edit request: " + ex.getMessage());
            return new NetworkResponse(false);
        }

        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, reqBody.toString());

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    private NetworkResponse deleteLibraryCommentInAPI(Context ctx, String iamKey, String commentKey) {
        URL url = getHlApiUrl("ResourceLibrary/DeleteComment", ((commentKey == null || commentKey.length() <= 0) ? "" : "&documentCommentKey=" + commentKey));

        NetworkResponse ar = doAPIRequest(ctx, url, "delete", iamKey, null);

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    private NetworkResponse createLibraryRelatedLinkInAPI(Context ctx, String iamKey, String docKey, String linkUrl) {
        URL url = getHlApiUrl("ResourceLibrary/AddRelatedLink", ((docKey == null || docKey.length() <= 0) ? "" : "&documentKey=" + docKey));
        JSONObject reqBody = new JSONObject();

        try {
            reqBody.put("Url", linkUrl);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to generate body of related link creation request: " + ex.getMessage());
            return new NetworkResponse(false);
        }

        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, reqBody.toString());

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    private NetworkResponse deleteLibraryRelatedLinkInAPI(Context ctx, String iamKey, String relLinkKey) {
        // A null or empty relLinkKey adds no relatedLinkKey parameter, but the delete is still
        // issued.
        URL url = getHlApiUrl("ResourceLibrary/DeleteRelatedLink", ((relLinkKey == null || relLinkKey.length() <= 0) ? "" : "&relatedLinkKey=" + relLinkKey));

        NetworkResponse ar = doAPIRequest(ctx, url, "delete", iamKey, null);

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * maxRecords of zero or less falls back to 30. For example, groupingType "x" with 0 gives
     * "&groupingType=x&maxRecords=30", and a null groupingType gives "&maxRecords=30".
     */
    private NetworkResponse getBlogEntriesFromAPI(Context ctx, String iamKey, String groupingType, int maxRecords) {
        String strAdditionalParams = "";

        if (groupingType != null && groupingType.length() > 0)
            strAdditionalParams = "&groupingType=" + groupingType;

        if (maxRecords > 0)
            strAdditionalParams = strAdditionalParams + "&maxRecords=" + maxRecords;
        else
            strAdditionalParams = strAdditionalParams + "&maxRecords=30";

        URL url = getHlApiUrl("Blogs/GetBlogEntriesByGrouping", strAdditionalParams);

        NetworkResponse ar = doAPIRequest(ctx, url, null, iamKey, null);

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * When maxRecords is zero or less, MaxRecords is left out of the body. MaxDaysOld is fixed at
     * 9999, and staff blogs are not excluded.
     */
    private NetworkResponse getBlogEntriesForCommunityFromAPI(Context ctx, String iamKey, String communityKey, int maxRecords) {
        URL url = getHlApiUrl("Blogs/GetLatestEntries", null);
        JSONObject reqBody = new JSONObject();

        try {
            // With org.json, a null communityKey drops CommunityKeyFilter from the body.
            reqBody.put("CommunityKeyFilter", communityKey);
            reqBody.put("IgnoreStaffBlogs", false);
            reqBody.put("MaxDaysOld", 9999);

            if (maxRecords > 0)
                reqBody.put("MaxRecords", maxRecords);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to generate body of request: " + ex.getMessage());
            return new NetworkResponse(false);
        }

        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, reqBody.toString());

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    private NetworkResponse addBlogEntryRecommendationInAPI(Context ctx, String iamKey, String blogKey) {
        // A null or empty blogKey adds no blogKey parameter, but the recommendation request is
        // still sent.
        URL url = getHlApiUrl("Blogs/RecommendBlog", ((blogKey == null || blogKey.length() <= 0) ? "" : "&blogKey=" + blogKey));

        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, null);

        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

}
