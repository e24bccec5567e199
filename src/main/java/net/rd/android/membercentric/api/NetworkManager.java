package net.rd.android.membercentric.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Library;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton obtained through getInstance. Public calls return a NetworkResponse, and
 * callers must check success before reading data or message.
 */
public class NetworkManager {
    private static final NetworkManager instance = new NetworkManager();
    private static final String TAG = "NetworkManager";

    private final static int TIMESTAMP_LENGTH = 21;
    /**
     * Matches a fractional-seconds suffix ending in Z, such as ".123Z" at the end of a timestamp.
     * Group 1 is the dot. Group 2 holds only the last digit because + sits outside the group, so
     * group 0 is needed for the whole fraction.
     */
    private Matcher dateTimeEndsWithMillisecondsMatcher = Pattern.compile("(\\.)(\\d)+Z$").matcher("");

    private static final String PROFILE_SELF = "SELF";

    // Instance vars
    private String c_tenantCatalog = "";
    private Hashtable<String, String> c_userProfiles = new Hashtable<String, String>();
    private Hashtable<String, String> c_contactList = new Hashtable<String, String>();

    /**
     * Private so that the static instance is the only NetworkManager.
     */
    private NetworkManager() {
    } // Private constructor

    public static NetworkManager getInstance() {
        return instance;
    }
	
	/*
	 * Private member functions
	 */	

    private HttpsURLConnection getSecureConnection(URL url) throws IOException {
        // The cast requires an https URL. An http URL yields a connection that is not an
        // HttpsURLConnection and throws ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();

        try{
            // If the TLS factory cannot be installed, the error is logged and the connection keeps
            // the platform default factory. The request still proceeds.
            connection.setSSLSocketFactory(new TLSSocketFactory());
        } catch (Exception e)
        {
            Log.e(TAG, "Failed to set custom SSL socket factory on request: " + e.getMessage());
        }

        return connection;
    }
	
	/*
	 * Public API
	 */
    /**
     * @param context
     * @param useCache
     * @param accountTenantCode
     * @return NetworkResponse instance where the response data property is a List of Organization objects
     */
    public NetworkResponse getTenantCatalog(Context context, boolean useCache, final String accountTenantCode) {
        // Holds one org for a branded install (non-empty accountTenantCode) or the full catalog
        // for the Express brand (empty code). Cached data is used only when it carries an
        // HlIAMKey.
        List<Organization> orgList = new ArrayList<Organization>();

        if (TextUtils.isEmpty(accountTenantCode))
        {
            // EXPRESS BRAND -- REQUEST FULL TENANT CATALOG

            // First try to load from cache if indicated
            List<Organization> orgArray = null;

            if (useCache) {
                Log.v(TAG, "Trying to load tenant catalog from cache");

                String catalogJson = getCachedTenantCatalog(context);

                if (!TextUtils.isEmpty(catalogJson)) {
                    orgArray = parseExpressTenantCatalog(catalogJson);

                    // If expres brand, make sure the parsed JSON is a list
                    if ( orgArray != null && !orgArray.isEmpty())
                    {
                        Organization firstOrg = orgArray.get(0);
                        // This brace-less if governs the assignment below the comment lines. Any
                        // statement inserted between them becomes the body instead, and cached
                        // data without an HlIAMKey would then be kept.
                        if (TextUtils.isEmpty(firstOrg.getHlIAMKey()))

                            // This is NOT an Express brand, cached data cannot be used
                            orgArray = null;
                    }
                }
            }

            // If we didn't load from cache yet, load from API
            if (orgArray == null) {
                // accountTenantCode is null or empty on this branch, so the API call asks for the
                // full catalog rather than one tenant.
                NetworkResponse getCatalogResponse = getTenantCatalogFromAPI(context, accountTenantCode);

                if (getCatalogResponse.success) {
                    try {
                        // A non-String data object throws ClassCastException here. It is caught
                        // below, orgArray stays null, and the method returns the ErrorUnableToLoad
                        // failure.
                        String catalogJson = (String) getCatalogResponse.data;

                        orgArray = parseExpressTenantCatalog(catalogJson);

                        // The raw JSON is cached only after it parses, so a response that cannot
                        // be parsed never overwrites the previously cached catalog.
                        if (orgArray != null) {
                            // Successfully parsed the returned tenant catalog -- cache it
                            setCachedTenantCatalog(context, catalogJson);

                            Log.v(TAG, "Tenant catalog loaded from API successfully");
                        } else {
                            Log.e(TAG, "Failed to parse tenant catalog!");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error trying to serialize tenant catalog JSON: " + e.getMessage());
                    }
                } else {
                    // Fallback to the cache happens only when useCache was false. When it was
                    // true, the cache was already read and either empty or rejected, so a second
                    // read would change nothing.
                    if (!useCache) {
                        Log.v(TAG, "Trying to load tenant catalog from cache as a fallback");

                        orgArray = parseExpressTenantCatalog(getCachedTenantCatalog(context));

                        // If expres brand, make sure the parsed JSON is a list
                        if ( orgArray != null && !orgArray.isEmpty())
                        {
                            Organization firstOrg = orgArray.get(0);
                            if (TextUtils.isEmpty(firstOrg.getHlIAMKey()))
                            {
                                // This is NOT an Express brand, cached data cannot be used
                                orgArray = null;
                            }
                        }
                    }
                }
            }

            // Failure carries only a message and no data, and ApplicationManager's org list is
            // left as it was.
            if (orgArray == null) return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

            // We successfully loaded tenant catalog -- add orgs to orgList
            orgList.addAll(orgArray);
        }
        else
        {
            // BRANDED PRODUCTION INSTALL -- GET DETAILS FOR SPECIFIED TENANT

            // First try to load from cache if indicated
            Organization tenantDetails = null;

            if (useCache) {
                Log.v(TAG, "Trying to load tenant details from cache");

                String catalogJson = getCachedTenantCatalog(context);

                if (!TextUtils.isEmpty(catalogJson)) {
                    tenantDetails = parseBrandedTenantDetails(catalogJson);

                    // If branded brand, make sure the parsed JSON is HLIAM
                    if (tenantDetails != null )
                    {
                        // Brace-less if. The assignment below the comment is its body, so nothing
                        // may be placed between the condition and that assignment.
                        if (TextUtils.isEmpty(tenantDetails.getHlIAMKey()))

                            // This is NOT an HLIAM brand, cached data cannot be used
                            tenantDetails = null;
                    }
                }
            }

            // If we didn't load from cache yet, load from API
            if (tenantDetails == null) {
                NetworkResponse getCatalogResponse = getTenantCatalogFromAPI(context, accountTenantCode);

                if (getCatalogResponse.success) {
                    try {
                        // A non-String data object throws ClassCastException here. It is caught
                        // below, tenantDetails stays null, and the method returns the
                        // ErrorUnableToLoad failure.
                        String catalogJson = (String) getCatalogResponse.data;

                        tenantDetails = parseBrandedTenantDetails(catalogJson);

                        // The raw JSON is cached only after it parses into tenant details, so a
                        // response that cannot be parsed never overwrites the previous cache
                        // entry.
                        if (tenantDetails != null) {
                            // Successfully parsed the returned tenant catalog/details -- cache it
                            setCachedTenantCatalog(context, catalogJson);

                            Log.v(TAG, "Tenant details loaded from API successfully");
                        } else {
                            Log.e(TAG, "Failed to parse tenant details!");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error trying to serialize tenant details JSON: " + e.getMessage());
                    }
                } else {
                    if (!useCache) {
                        Log.v(TAG, "Trying to load tenant details from cache as a fallback");

                        String catalogJson = getCachedTenantCatalog(context);
                        if (!TextUtils.isEmpty(catalogJson)) {
                            tenantDetails = parseBrandedTenantDetails(catalogJson);

                            // If branded brand, make sure the parsed JSON is HLIAM
                            if (tenantDetails != null )
                            {
                                // Brace-less if. The assignment below the comment is its body, so
                                // nothing may be placed between the condition and that assignment.
                                if (TextUtils.isEmpty(tenantDetails.getHlIAMKey()))

                                    // This is NOT an HLIAM brand, cached data cannot be used
                                    tenantDetails = null;
                            }
                        }
                    }
                }
            }

            // Failure carries only a message and no data, and ApplicationManager's org list is
            // left as it was.
            if (tenantDetails == null) return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

            // We successfully loaded tenant details -- add single tenant to orgList
            orgList.add(tenantDetails);
        }

        // We have a list of organizations (list of 1 for branded apps)
        // Add the org list to ApplicationManager and return the successful response
        // IMPORTANT: failure responses never set the org list
        if (!orgList.isEmpty())
        {
            ApplicationManager.getInstance().setOrgList(orgList);

            // If selected org has a tenant code, restore the most recently selected tenant (if available)
            Organization selectedOrg = ApplicationManager.getInstance().getSelectedOrg();
            // The previously selected org is swapped for the matching instance from the new list.
            // Tenant codes compare case-insensitively and the first match wins. With no match, the
            // old selection object is kept.
            if ( selectedOrg != null && !TextUtils.isEmpty(selectedOrg.getTenantCode()) )
            {
                for (Organization org : orgList) {
                    if (org.getTenantCode().equalsIgnoreCase(selectedOrg.getTenantCode())) {
                        ApplicationManager.getInstance().setSelectedOrg(org);
                        break;
                    }
                }
            }

            return new NetworkResponse(true, null, orgList);
        }

        // Reached only when orgList is empty. This is still a success, but ApplicationManager
        // keeps whatever org list it held before.
        return new NetworkResponse(true, null, orgList);
    }


    /**
     * Returns null rather than a failed NetworkResponse when the URL cannot be built, so callers
     * must null-check. jsonObject must be non-null because toString is called on it.
     */
    public NetworkResponse startAnalyticsSession(Context context, JSONObject jsonObject) {
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("AnalyticsToken", "YOUR_ANALYTICS_TOKEN");

        URL url = null;
        try {
            url = new URL("https://gateway.example/Analytics/StartSession");

        } catch (Exception e) {
            Log.e(TAG, "Malformed URL");
            return null;
        }

        return doHttpPost(context, url, "POST", jsonObject.toString(), headers);
    }


    /**
     * Returns null rather than a failed NetworkResponse when the URL cannot be built. jsonObject
     * must be non-null because toString is called on it.
     */
    public NetworkResponse endAnalyticsSession(Context context, JSONObject jsonObject) {
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("AnalyticsToken", "YOUR_ANALYTICS_TOKEN");

        URL url = null;
        try {
            url = new URL("https://gateway.example/Analytics/EndSession");

        } catch (Exception e) {
            Log.e(TAG, "Malformed URL");
            return null;
        }

        return doHttpPost(context, url, "POST", jsonObject.toString(), headers);
    }


    /**
     * The ad id travels in the query string as a decimal, so -5 becomes "adId=-5". The body passed
     * is null.
     */
    public NetworkResponse logAdImpression(Context context, int adId) {
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("AnalyticsToken", "YOUR_ANALYTICS_TOKEN");

        URL url = null;
        try {
            url = new URL("https://gateway.example/Analytics/AdImpression?adId=" + Integer.toString(adId));

        } catch (Exception e) {
            Log.e(TAG, "Malformed URL");
            return null;
        }

        return doHttpPost(context, url, "POST", null, headers);
    }


    /**
     * The ad id travels in the query string as a decimal, and the body passed is null. Returns
     * null if the URL cannot be built.
     */
    public NetworkResponse logAdClickthrough(Context context, int adId) {
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("AnalyticsToken", "YOUR_ANALYTICS_TOKEN");

        URL url = null;
        try {
            url = new URL("https://gateway.example/Analytics/AdClickthrough?adId=" + Integer.toString(adId));

        } catch (Exception e) {
            Log.e(TAG, "Malformed URL");
            return null;
        }

        return doHttpPost(context, url, "POST", null, headers);
    }


    /**
     * @param context
     * @param token
     * @param userKey
     * @param fullProfile
     * @param skipCache
     * @return NetworkResponse instance where data property is String for raw JSON respone (parse in view)
     */
    public NetworkResponse getUserProfileJson(Context context, String token, String userKey, boolean fullProfile, boolean skipCache) {
        // A null or empty userKey maps to PROFILE_SELF. That value is used both as the cache key
        // and to pick the self-profile endpoint below. A caller passing the literal "SELF" gets
        // the same behaviour.
        String actualUserKey = ((userKey == null) || (userKey.length() == 0))
                ? PROFILE_SELF
                : userKey;

        if (!skipCache) {
            String cachedProfile = this.getCachedUserProfile(context, token, actualUserKey, fullProfile);

            // A cached entry that starts with a contacts object is treated as a cache miss and
            // refetched. Only that exact prefix is detected, so leading whitespace would not
            // match.
            if (cachedProfile != null && cachedProfile.length() > 0 && !cachedProfile.startsWith("{\"contacts\":")) {
                return new NetworkResponse(true, null, cachedProfile);
            }
        }

        NetworkResponse response = (actualUserKey.equals(PROFILE_SELF))
                ? getSelfProfileFromAPI(context, token)
                : getUserProfileFromAPI(context, token, actualUserKey, fullProfile);

        if (response.success) {
            try {
                // A failure to write the cache is only logged. The caller still receives the
                // fetched profile as a success.
                this.setCachedUserProfile(context, token, actualUserKey, fullProfile, (String) response.data);
            } catch (Exception e) {
                Log.w(TAG, "Error trying to serialize user profile JSON: " + e.getMessage());
                // The stack trace is printed only when the exception has no message, so the log
                // always gets some detail.
                if (e.getMessage() == null) e.printStackTrace();
            }
            return new NetworkResponse(true, null, response.data);
        } else {
            if (response.message != null)
                return new NetworkResponse(false, response.message);
            else
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }


    /**
     * @param context
     * @param token
     * @return NetworkResponse instance from the communities API call
     */
    public NetworkResponse getMyCommunities(Context context, String token) {
        // "mine", null and "canJoin" select the three community filters. The filter string is
        // passed through unchanged.
        return getCommunitiesFromAPI(context, token, "mine");
    }

    /**
     * @param context
     * @param token
     * @return NetworkResponse instance from the communities API call
     */
    public NetworkResponse getViewableCommunities(Context context, String token) {
        return getCommunitiesFromAPI(context, token, null);
    }

    /**
     * @param context
     * @param token
     * @return NetworkResponse instance from the communities API call
     */
    public NetworkResponse getJoinableCommunities(Context context, String token) {
        return getCommunitiesFromAPI(context, token, "canJoin");
    }


    /**
     * @param context
     * @param token
     * @param communityKey
     * @param skip
     * @param take
     * @return NetworkResponse instance where the response data property is a List of Person objects
     */
    public NetworkResponse getCommunityMembers(Context context, String token, String communityKey, int skip, int take) {
        NetworkResponse response = getCommunityMembersFromAPI(context, token, communityKey, skip, take);

        if (response.success) {
            List<Person> memberList = new ArrayList<Person>();
            String jsonStr = "";

            JSONArray memberJSONArray = null;

            try {
                // A cast failure is ignored and jsonStr stays empty. The JSONArray constructor
                // then throws, and the method returns the ErrorUnableToLoad failure.
                jsonStr = (String) response.data;
            } catch (Exception e) {
            }

            try {
                memberJSONArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
            }

            if (memberJSONArray != null) {
                // Successfully parsed contact list JSON, construct a Person object
                // with the basic contact details we have
                if (memberJSONArray.length() > 0) {
                    for (int i = 0; i < memberJSONArray.length(); i++) {
                        try {
                            // A non-object entry throws JSONException. That entry is skipped and
                            // the remaining members are still parsed.
                            JSONObject memberJSON = memberJSONArray.getJSONObject(i);
                            String contactKey = memberJSON.optString("ContactKey");
                            String first = memberJSON.optString("FirstName");
                            String last = memberJSON.optString("LastName");
                            String display = memberJSON.optString("DisplayName");
                            // LargePictureUrl is preferred when present and non-empty, otherwise
                            // PictureUrl is used. optString yields an empty string when both are
                            // absent.
                            String photo = ((memberJSON.has("LargePictureUrl") && memberJSON.opt("LargePictureUrl") != null && memberJSON.optString("LargePictureUrl").length() > 0))
                                    ? memberJSON.optString("LargePictureUrl")
                                    : memberJSON.optString("PictureUrl");
                            // IsCompany defaults to false when the key is absent or its string
                            // form is empty.
                            boolean isCompany = ((memberJSON.has("IsCompany") && memberJSON.opt("IsCompany") != null && memberJSON.optString("IsCompany").length() > 0))
                                    ? memberJSON.optBoolean("IsCompany")
                                    : false;

                            memberList.add(new Person(contactKey, first, last, display, photo, null, isCompany));
                        } catch (JSONException e) {
                            Log.w(TAG, "Error parsing JSON: " + e.getMessage());
                        }
                    }
                    // An empty JSON array also returns success with an empty list. Only
                    // unparseable data is a failure.
                    return new NetworkResponse(true, null, memberList);
                } else {
                    return new NetworkResponse(true, null, memberList);
                }
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        } else {
            if (response.message != null)
                return new NetworkResponse(false, response.message);
            else
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }


    /**
     * @param context
     * @param token
     * @param documentKey
     * @return NetworkResponse instance where the response data property is a LibraryDocument
     */
    public NetworkResponse getLibraryDocument(Context context, String token, String documentKey) {
        NetworkResponse response = getLibraryDocumentFromAPI(context, token, documentKey);

        if (response.success) {
            String jsonStr = "";
            JSONObject document = null;

            try {
                jsonStr = (String) response.data;
            } catch (Exception e) {
            }

            try {
                document = new JSONObject(jsonStr);
            } catch (JSONException e) {
                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
            }

            if (document != null) {
                LibraryDocument libDoc = parseLibraryDocumentJSON(document);

                // A document that parses as JSON but not as a LibraryDocument yields a failure
                // with no message.
                if (libDoc != null) return new NetworkResponse(true, null, libDoc);
                else return new NetworkResponse(false);
            } else {
                // Unparseable body: the message from the API response is passed on if present,
                // otherwise ErrorUnableToLoad.
                if (response.message != null)
                    return new NetworkResponse(false, response.message);
                else
                    return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        } else {
            if (response.message != null)
                return new NetworkResponse(false, response.message);
            else
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }


    /**
     * @param context
     * @param token
     * @param libraryKey
     * @param skip
     * @param take
     * @return NetworkResponse instance where the response data property is a List of LibraryDocument objects
     */
    public NetworkResponse getLibraryDocuments(Context context, String token, String libraryKey, int skip, int take) {
        NetworkResponse response = getLibraryDocumentsFromAPI(context, token, libraryKey, skip, take);

        if (response.success) {
            List<LibraryDocument> documentList = new ArrayList<LibraryDocument>();
            String jsonStr = "";

            JSONArray documentJSONArray = null;

            try {
                jsonStr = (String) response.data;
            } catch (Exception e) {
            }

            try {
                documentJSONArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
            }

            if (documentJSONArray != null) {
                if (documentJSONArray.length() > 0) {
                    for (int i = 0; i < documentJSONArray.length(); i++) {
                        try {
                            JSONObject docJSON = documentJSONArray.getJSONObject(i);
                            LibraryDocument libDoc = parseLibraryDocumentJSON(docJSON);

                            // Entries that parse to null are dropped, so the list can be shorter
                            // than the number of entries returned for this skip/take page.
                            if (libDoc != null) documentList.add(libDoc);
                        } catch (JSONException e) {
                            Log.w(TAG, "Error parsing JSON: " + e.getMessage());
                        }
                    }
                    return new NetworkResponse(true, null, documentList);
                } else {
                    return new NetworkResponse(true, null, documentList);
                }
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        } else {
            if (response.message != null)
                return new NetworkResponse(false, response.message);
            else
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }


    /**
     * @param context
     * @param token
     * @param page
     * @return NetworkResponse instance where the response data property is a List of LibraryDocument objects
     */
    public NetworkResponse getMyLibraryDocuments(Context context, String token, int page) {
        NetworkResponse response = getMyLibraryDocumentsFromAPI(context, token, page);

        if (response.success) {
            List<LibraryDocument> documentList = new ArrayList<LibraryDocument>();
            String jsonStr = "";

            JSONArray documentJSONArray = null;

            try {
                jsonStr = (String) response.data;
            } catch (Exception e) {
            }

            try {
                documentJSONArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
            }

            if (documentJSONArray != null) {
                if (documentJSONArray.length() > 0) {
                    for (int i = 0; i < documentJSONArray.length(); i++) {
                        try {
                            JSONObject docJSON = documentJSONArray.getJSONObject(i);
                            LibraryDocument libDoc = parseLibraryDocumentJSON(docJSON);

                            // Entries that parse to null are dropped, so the list size can be
                            // below the entry count returned for this page.
                            if (libDoc != null) documentList.add(libDoc);
                        } catch (JSONException e) {
                            Log.w(TAG, "Error parsing JSON: " + e.getMessage());
                        }
                    }
                    return new NetworkResponse(true, null, documentList);
                } else {
                    return new NetworkResponse(true, null, documentList);
                }
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        } else {
            if (response.message != null)
                return new NetworkResponse(false, response.message);
            else
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }


    /**
     * @param context
     * @param token
     * @return NetworkResponse instance where the response data property is a List of LibraryDocument objects
     */
    public NetworkResponse getMyFavoriteLibraryDocuments(Context context, String token) {
        NetworkResponse response = getMyFavoriteLibraryDocumentsFromAPI(context, token);

        if (response.success) {
            List<LibraryDocument> documentList = new ArrayList<LibraryDocument>();
            String jsonStr = "";

            JSONArray documentJSONArray = null;

            try {
                jsonStr = (String) response.data;
            } catch (Exception e) {
            }

            try {
                documentJSONArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
            }

            if (documentJSONArray != null) {
                if (documentJSONArray.length() > 0) {
                    for (int i = 0; i < documentJSONArray.length(); i++) {
                        try {
                            JSONObject docJSON = documentJSONArray.getJSONObject(i);
                            LibraryDocument libDoc = parseLibraryDocumentJSON(docJSON);

                            // Entries that parse to null are dropped without logging, so the list
                            // can be shorter than the returned array.
                            if (libDoc != null) documentList.add(libDoc);
                        } catch (JSONException e) {
                            Log.w(TAG, "Error parsing JSON: " + e.getMessage());
                        }
                    }
                    return new NetworkResponse(true, null, documentList);
                } else {
                    return new NetworkResponse(true, null, documentList);
                }
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        } else {
            if (response.message != null)
                return new NetworkResponse(false, response.message);
            else
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }


    /**
     * @param context
     * @param token
     * @return NetworkResponse instance where the response data property is a List of Library objects
     */
    public NetworkResponse getLibraryList(Context context, String token) {
        NetworkResponse response = getLibraryListFromAPI(context, token);

        if (response.success) {
            List<Library> libraryList = new ArrayList<Library>();
            String jsonStr = "";

            JSONArray libraryJSONArray = null;

            try {
                jsonStr = (String) response.data;
            } catch (Exception e) {
            }

            try {
                libraryJSONArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
            }

            if (libraryJSONArray != null) {
                if (libraryJSONArray.length() > 0) {
                    for (int i = 0; i < libraryJSONArray.length(); i++) {
                        // optJSONObject returns null for non-object entries. Such entries are
                        // skipped silently, with no exception and no log.
                        JSONObject libraryJSON = libraryJSONArray.optJSONObject(i);

                        if (libraryJSON != null) {
                            String libKey = libraryJSON.optString("LibraryKey");
                            String libName = libraryJSON.optString("LibraryName");
                            String libDesc = libraryJSON.optString("LibraryDescription");
                            String libUrl = libraryJSON.optString("LibraryUrl");
                            // EntryCount defaults to 0 when absent or not numeric.
                            int docCount = libraryJSON.optInt("EntryCount");
                            boolean libCanPost = libraryJSON.optBoolean("CanPost", false);
                            // CanView defaults to true when absent, while CanPost defaults to
                            // false. Only an explicit false hides a library.
                            boolean libCanView = libraryJSON.optBoolean("CanView", true);

                            String commKey = "";
                            String commName = "";

                            // Without a Community object, the community key and name stay empty
                            // strings.
                            JSONObject commJSON = libraryJSON.optJSONObject("Community");
                            if (commJSON != null) {
                                commKey = commJSON.optString("CommunityKey");
                                commName = commJSON.optString("CommunityName");
                            }

                            // Only libraries the user can view are listed
                            if (libCanView) {
                                // The final argument is always true because only viewable
                                // libraries reach this line.
                                libraryList.add(new Library(libKey, libName, libDesc, libUrl, commKey, commName, docCount, libCanPost, true));
                            }
                        }
                    }
                    // An empty array or all-hidden libraries still yields success with an empty
                    // list.
                    return new NetworkResponse(true, null, libraryList);
                } else {
                    return new NetworkResponse(true, null, libraryList);
                }
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        } else {
            if (response.message != null)
                return new NetworkResponse(false, response.message);
            else
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }
}
