/*
 * Synchronous HTTPS client for the community REST API, the tenant catalog service and a device and
 * analytics gateway, and the parser that turns their JSON, XML and RSS replies into model objects.
 * A typical call runs public method, then a private helper that builds the query string or JSON
 * body, then doAPIRequest, which looks up the stored AuthToken for the given key, refreshes it,
 * sends it as headers and maps the HTTP status to a NetworkResponse; the public method then parses
 * the raw String or checks a success flag in it. Catalog and analytics calls go through
 * doHttpPost, feeds through doHttpGet or PkRSS, and community lists are streamed by
 * getCommunitiesFromAPI. Every method that reaches the network blocks until the reply arrives, so
 * callers run it off the Android main thread.
 */
package net.rd.android.membercentric.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.Callback;
import com.pkmmte.pkrss.PkRSS;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Announcement;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.BlogComment;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.BlogRelatedLink;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.CommunityInvitation;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.DiscussionThread;
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.InboxMessage;
import net.rd.android.membercentric.model.Library;
import net.rd.android.membercentric.model.LibraryComment;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.LibraryFile;
import net.rd.android.membercentric.model.LibraryRelatedLink;
import net.rd.android.membercentric.model.MentionContact;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;
import net.rd.android.membercentric.model.Tweet;
import net.rd.android.membercentric.model.VolunteerOpportunity;
import net.rd.android.membercentric.parser.CommunitiesParser;
import net.rd.android.membercentric.parser.TenantCatalogParser;
import net.rd.android.membercentric.util.Tools;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Process-wide singleton obtained through getInstance. Public calls return a NetworkResponse, and
 * callers must check success before reading data or message.
 *
 * Each public method wraps the matching call ending in InAPI or FromAPI and returns a
 * NetworkResponse. A successful call is checked or parsed where needed. Any failure comes back
 * with success false and a message: the server's message if there is one, otherwise a localized
 * fallback string. Write actions fall back to ErrorServiceUnavailable and list loads fall back to
 * ErrorUnableToLoad.
 *
 * Each public method calls a matching *FromAPI or *InAPI helper, then turns its raw String data
 * into a list of model objects wrapped in a NetworkResponse. A failed call carries the API's own
 * message when there is one, otherwise a localized fallback string.
 *
 * Manages communication with the network.
 *
 *
 * Class that handles network communications.
 *
 * Each request method wraps doAPIRequest and rewraps its result. On success only the data is
 * passed on and any message is dropped. On failure the server message is kept, or the localized
 * ErrorUnableToLoad text is used when there is none. A failure while building a JSON body returns
 * NetworkResponse(false) with no message at all.
 *
 * Wraps each HL API endpoint in a method that builds the URL or JSON body, calls doAPIRequest, and
 * repackages the result. On success the response data is passed on with no message. On failure the
 * server's message is preferred, and a localized string is used when the server gave none.
 *
 * Provides convenience methods to execute different types of network requests.
 *
 * This class turns the service's JSON into model objects. It caches the tenant catalog, user
 * profiles and contact lists in memory and writes each one through to PreferencesManager. The
 * Hashtables lock each single call, but a check followed by a get is not atomic.
 */
public class NetworkManager {
    /**
     * Created eagerly when the class loads; with the constructor private this is the only
     * instance, so the caches and the shared date matcher below are seen by every caller in the
     * process.
     */
    private static final NetworkManager instance = new NetworkManager();
    /**
     * Log tag used by the first methods in the class; most later methods pass the same text as a
     * literal instead.
     */
    private static final String TAG = "NetworkManager";

    /**
     * Shortest timestamp accepted as already carrying fractional seconds. A 20-character value in
     * the form yyyy-MM-ddTHH:mm:ssZ is under 21, so the parsers keep its first 19 characters and
     * append ".00Z", giving a 23-character value the millisecond ISO formatter accepts; a value
     * such as yyyy-MM-ddTHH:mm:ss.fffZ (24 characters) is parsed as it is.
     */
    private final static int TIMESTAMP_LENGTH = 21;
    /**
     * One matcher is shared by every parse call and reset for each input, so dates must not be
     * parsed from two threads at once.
     * Matches a fractional-seconds suffix ending in Z, such as ".123Z" at the end of a timestamp.
     * Group 1 is the dot. Group 2 holds only the last digit because + sits outside the group, so
     * group 0 is needed for the whole fraction.
     */
    private Matcher dateTimeEndsWithMillisecondsMatcher = Pattern.compile("(\\.)(\\d)+Z$").matcher("");

    /**
     * Stands in for an empty contact key: it selects the self-profile endpoint in
     * getUserProfileJson and is also the key its result is cached under.
     */
    private static final String PROFILE_SELF = "SELF";

    // Instance vars
    private String c_tenantCatalog = "";
    /**
     * In-memory profile JSON. setCachedUserProfile builds keys as tenant + "_v2_" + contact, with
     * "_LEGACY_" after "_v2" for legacy keys, so the same contact can be cached under both forms.
     */
    private Hashtable<String, String> c_userProfiles = new Hashtable<String, String>();
    /**
     * In-memory contact list JSON keyed by the list key plus the "_v2_" suffix; getContacts passes
     * the auth key as the list key.
     */
    private Hashtable<String, String> c_contactList = new Hashtable<String, String>();

    /**
     * Private so callers must go through getInstance.
     */
    private NetworkManager() {
    } // Private constructor

    /**
     * Returns the same object every time; no lazy creation or locking is involved.
     */
    public static NetworkManager getInstance() {
        return instance;
    }
	
	/*
	 * Private member functions
	 */	

    private HttpsURLConnection getSecureConnection(URL url) throws IOException {
        // The cast requires an https URL; every URL built in this class uses that scheme.
        HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();

        try{
            // A failure to install TLSSocketFactory is only logged, and the connection keeps the
            // platform's default socket factory instead of aborting the request.
            connection.setSSLSocketFactory(new TLSSocketFactory());
        } catch (Exception e)
        {
            Log.e(TAG, "Failed to set custom SSL socket factory on request: " + e.getMessage());
        }

        // Nothing else is configured here; each caller sets its own headers, method and streams.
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
        // Filled by one of the two branches below and may stay empty when a catalog parses to an
        // empty list.
        List<Organization> orgList = new ArrayList<Organization>();

        // An empty code asks for the whole catalog; a non-empty one asks for a single branded
        // tenant. Both branches share one cache slot, so each checks that cached JSON has the
        // shape and HLIAM key it needs before trusting it.
        if (TextUtils.isEmpty(accountTenantCode))
        {
            // EXPRESS BRAND -- REQUEST FULL TENANT CATALOG

            // First try to load from cache if indicated
            List<Organization> orgArray = null;

            // With useCache the cache is tried first and the API only if that fails; without it
            // the API goes first and the cache is read only as a fallback in the else branch
            // further down, so the cache is read at most once per call.
            if (useCache) {
                // Verbose log only; it does not affect the result.
                Log.v(TAG, "Trying to load tenant catalog from cache");

                // Returns the in-memory copy when it is non-empty, otherwise the copy stored by
                // PreferencesManager.
                String catalogJson = getCachedTenantCatalog(context);

                // An empty cache skips parsing and leaves orgArray null, which sends the flow to
                // the API.
                if (!TextUtils.isEmpty(catalogJson)) {
                    // Returns null when the text cannot be read as an express catalog list, which
                    // also covers cached single-tenant JSON from a branded run.
                    orgArray = parseExpressTenantCatalog(catalogJson);

                    // If expres brand, make sure the parsed JSON is a list
                    if ( orgArray != null && !orgArray.isEmpty())
                    {
                        // Only the first organization is checked for an HLIAM key. An empty list
                        // passes this test, is kept, and ends as a successful empty result without
                        // calling the API.
                        Organization firstOrg = orgArray.get(0);
                        // An entry without an HLIAM key makes the whole cached list unusable, so
                        // the API is asked instead.
                        if (TextUtils.isEmpty(firstOrg.getHlIAMKey()))

                            // This is NOT an Express brand, cached data cannot be used
                            orgArray = null;
                    }
                }
            }

            // If we didn't load from cache yet, load from API
            if (orgArray == null) {
                // accountTenantCode is empty on this branch, so the helper requests the full
                // catalog rather than one tenant.
                NetworkResponse getCatalogResponse = getTenantCatalogFromAPI(context, accountTenantCode);

                // A failed fetch keeps orgArray null; the cache may still rescue it in the else
                // branch.
                if (getCatalogResponse.success) {
                    try {
                        // The cast sits inside the try, so a payload that is not a String is
                        // logged rather than thrown.
                        String catalogJson = (String) getCatalogResponse.data;

                        // A null data value (success with an empty body) also ends as null here,
                        // since the parse helper catches every exception.
                        orgArray = parseExpressTenantCatalog(catalogJson);

                        // Only JSON that parsed is cached, so a malformed reply never replaces a
                        // usable cached catalog.
                        if (orgArray != null) {
                            // Successfully parsed the returned tenant catalog -- cache it
                            setCachedTenantCatalog(context, catalogJson);

                            // Verbose log of the successful fetch.
                            Log.v(TAG, "Tenant catalog loaded from API successfully");
                        } else {
                            // orgArray stays null and the method returns ErrorUnableToLoad below.
                            Log.e(TAG, "Failed to parse tenant catalog!");
                        }
                    } catch (Exception e) {
                        // Reached only if something outside the parse helper throws, such as the
                        // cast.
                        Log.e(TAG, "Error trying to serialize tenant catalog JSON: " + e.getMessage());
                    }
                } else {
                    // When useCache was true the cache was already tried and rejected, so reading
                    // it again is skipped.
                    if (!useCache) {
                        // Verbose log of the fallback attempt.
                        Log.v(TAG, "Trying to load tenant catalog from cache as a fallback");

                        // Unlike the branded branch, this fallback does not test for an empty
                        // string first; the parse helper returns null on any exception, which
                        // covers that case.
                        orgArray = parseExpressTenantCatalog(getCachedTenantCatalog(context));

                        // If expres brand, make sure the parsed JSON is a list
                        if ( orgArray != null && !orgArray.isEmpty())
                        {
                            // Same HLIAM-key test as the first cache read, again looking only at
                            // the first entry.
                            Organization firstOrg = orgArray.get(0);
                            // Without the key, the fallback data is rejected and the call fails
                            // below.
                            if (TextUtils.isEmpty(firstOrg.getHlIAMKey()))
                            {
                                // This is NOT an Express brand, cached data cannot be used
                                orgArray = null;
                            }
                        }
                    }
                }
            }

            // Null here means cache and API both failed or were rejected; ApplicationManager's org
            // list is left exactly as it was.
            if (orgArray == null) return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

            // We successfully loaded tenant catalog -- add orgs to orgList
            orgList.addAll(orgArray);
        }
        else
        {
            // BRANDED PRODUCTION INSTALL -- GET DETAILS FOR SPECIFIED TENANT

            // First try to load from cache if indicated
            Organization tenantDetails = null;

            // Mirrors the express branch, but the cached JSON must parse as one Organization
            // rather than a list.
            if (useCache) {
                // Verbose log only.
                Log.v(TAG, "Trying to load tenant details from cache");

                // Same cache slot as the express catalog, holding whichever JSON was stored last.
                String catalogJson = getCachedTenantCatalog(context);

                // An empty cache skips parsing and leads to the API call.
                if (!TextUtils.isEmpty(catalogJson)) {
                    // parseBrandedTenantDetails returns null on any read error.
                    tenantDetails = parseBrandedTenantDetails(catalogJson);

                    // If branded brand, make sure the parsed JSON is HLIAM
                    if (tenantDetails != null )
                    {
                        // A tenant without an HLIAM key is treated as unusable, so the API is
                        // asked instead.
                        if (TextUtils.isEmpty(tenantDetails.getHlIAMKey()))

                            // This is NOT an HLIAM brand, cached data cannot be used
                            tenantDetails = null;
                    }
                }
            }

            // If we didn't load from cache yet, load from API
            if (tenantDetails == null) {
                // accountTenantCode is non-empty here, so the helper asks for that tenant only,
                // with the code upper-cased (abc becomes ABC).
                NetworkResponse getCatalogResponse = getTenantCatalogFromAPI(context, accountTenantCode);

                // A failed fetch leaves tenantDetails null for the fallback check.
                if (getCatalogResponse.success) {
                    try {
                        // Cast inside the try so a wrong payload type is logged.
                        String catalogJson = (String) getCatalogResponse.data;

                        // Null on any parse error, including null data from an empty body.
                        tenantDetails = parseBrandedTenantDetails(catalogJson);

                        // The JSON is cached only after it parses, as in the express branch.
                        if (tenantDetails != null) {
                            // Successfully parsed the returned tenant catalog/details -- cache it
                            setCachedTenantCatalog(context, catalogJson);

                            // Verbose log of the successful fetch.
                            Log.v(TAG, "Tenant details loaded from API successfully");
                        } else {
                            // tenantDetails stays null and the call fails below.
                            Log.e(TAG, "Failed to parse tenant details!");
                        }
                    } catch (Exception e) {
                        // Reached only if something outside the parse helper throws.
                        Log.e(TAG, "Error trying to serialize tenant details JSON: " + e.getMessage());
                    }
                } else {
                    // Fallback to the cache only when it was not already tried above.
                    if (!useCache) {
                        // Verbose log of the fallback attempt.
                        Log.v(TAG, "Trying to load tenant details from cache as a fallback");

                        // Same shared cache slot as above.
                        String catalogJson = getCachedTenantCatalog(context);
                        // An empty cache is skipped before parsing on this branch.
                        if (!TextUtils.isEmpty(catalogJson)) {
                            // Null on any parse error.
                            tenantDetails = parseBrandedTenantDetails(catalogJson);

                            // If branded brand, make sure the parsed JSON is HLIAM
                            if (tenantDetails != null )
                            {
                                // A tenant without an HLIAM key is rejected here too.
                                if (TextUtils.isEmpty(tenantDetails.getHlIAMKey()))

                                    // This is NOT an HLIAM brand, cached data cannot be used
                                    tenantDetails = null;
                            }
                        }
                    }
                }
            }

            // Failure leaves ApplicationManager untouched.
            if (tenantDetails == null) return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

            // We successfully loaded tenant details -- add single tenant to orgList
            orgList.add(tenantDetails);
        }

        // We have a list of organizations (list of 1 for branded apps)
        // Add the org list to ApplicationManager and return the successful response
        // IMPORTANT: failure responses never set the org list
        if (!orgList.isEmpty())
        {
            // Replaces the app-wide org list; a branded install passes a list of exactly one
            // organization.
            ApplicationManager.getInstance().setOrgList(orgList);

            // If selected org has a tenant code, restore the most recently selected tenant (if available)
            Organization selectedOrg = ApplicationManager.getInstance().getSelectedOrg();
            // The selected org may be an object from an earlier load, so it is swapped for the
            // fresh object with the same tenant code; a selection with no tenant code is left
            // alone.
            if ( selectedOrg != null && !TextUtils.isEmpty(selectedOrg.getTenantCode()) )
            {
                // Stops at the first match; with no match the previous selection stays in place.
                for (Organization org : orgList) {
                    // Compared ignoring case, so a selected code ABC matches an entry coded abc.
                    if (org.getTenantCode().equalsIgnoreCase(selectedOrg.getTenantCode())) {
                        // Points the selection at the fresh Organization so later reads see
                        // current data.
                        ApplicationManager.getInstance().setSelectedOrg(org);
                        // Tenant codes are expected to be unique, so the first match is enough.
                        break;
                    }
                }
            }

            // The data is the same list just handed to ApplicationManager.
            return new NetworkResponse(true, null, orgList);
        }

        // Reached only with an empty list: still reported as success, but no org list is set.
        return new NetworkResponse(true, null, orgList);
    }


    /**
     * Posts the session-start JSON to the gateway analytics endpoint with a fixed AnalyticsToken
     * header; no stored auth token is looked up.
     */
    public NetworkResponse startAnalyticsSession(Context context, JSONObject jsonObject) {
        // Passed to doHttpPost, which copies each entry onto the connection as a request header.
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("AnalyticsToken", "YOUR_ANALYTICS_TOKEN");

        // Stays null only when the constant URL fails to parse.
        URL url = null;
        try {
            // Should the URL fail to parse, the method returns null instead of a NetworkResponse,
            // so callers must handle null as well as a failed response.
            url = new URL("https://gateway.example/Analytics/StartSession");

        } catch (Exception e) {
            // Logged with no detail before returning null.
            Log.e(TAG, "Malformed URL");
            return null;
        }

        // jsonObject must not be null; its text becomes the body, and a non-empty body with "POST"
        // makes doHttpPost set POST and JSON content headers.
        return doHttpPost(context, url, "POST", jsonObject.toString(), headers);
    }


    /**
     * Same flow as startAnalyticsSession, aimed at the end-of-session endpoint.
     */
    public NetworkResponse endAnalyticsSession(Context context, JSONObject jsonObject) {
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("AnalyticsToken", "YOUR_ANALYTICS_TOKEN");

        // Stays null only if the constant URL fails to parse.
        URL url = null;
        try {
            // Constant endpoint; a parse failure returns null from this method.
            url = new URL("https://gateway.example/Analytics/EndSession");

        } catch (Exception e) {
            // Logged before returning null.
            Log.e(TAG, "Malformed URL");
            return null;
        }

        // The session JSON is sent as the POST body.
        return doHttpPost(context, url, "POST", jsonObject.toString(), headers);
    }


    /**
     * Records one ad impression: the id goes in the query string and no body is sent.
     */
    public NetworkResponse logAdImpression(Context context, int adId) {
        // Same fixed analytics header as the session calls.
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("AnalyticsToken", "YOUR_ANALYTICS_TOKEN");

        // Stays null only when the URL fails to parse.
        URL url = null;
        try {
            // adId 42 appends ?adId=42; Integer.toString keeps the sign, so a negative id is sent
            // as is.
            url = new URL("https://gateway.example/Analytics/AdImpression?adId=" + Integer.toString(adId));

        } catch (Exception e) {
            // Logged before returning null.
            Log.e(TAG, "Malformed URL");
            return null;
        }

        // A null body means doHttpPost writes nothing and sets no explicit request method.
        return doHttpPost(context, url, "POST", null, headers);
    }


    /**
     * Same as logAdImpression, aimed at the clickthrough endpoint.
     */
    public NetworkResponse logAdClickthrough(Context context, int adId) {
        // Same fixed analytics header.
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("AnalyticsToken", "YOUR_ANALYTICS_TOKEN");

        // Stays null only when the URL fails to parse.
        URL url = null;
        try {
            // The id is appended to the query the same way as for impressions.
            url = new URL("https://gateway.example/Analytics/AdClickthrough?adId=" + Integer.toString(adId));

        } catch (Exception e) {
            // Logged before returning null.
            Log.e(TAG, "Malformed URL");
            return null;
        }

        // No body is sent for a clickthrough.
        return doHttpPost(context, url, "POST", null, headers);
    }


    /**
     * @param context
     * @param token
     * @param userKey
     * @param isLegacyKey
     * @param skipCache
     * @return NetworkResponse instance where data property is String for raw JSON respone (parse in view)
     */
    public NetworkResponse getUserProfileJson(Context context, String token, String userKey, boolean isLegacyKey, boolean skipCache) {
        // A null or empty key means the signed-in user, and PROFILE_SELF then picks the self
        // endpoint and the cache key.
        String actualUserKey = ((userKey == null) || (userKey.length() == 0))
                ? PROFILE_SELF
                : userKey;

        // skipCache forces a network read, but a fresh result is still written to the cache
        // afterwards.
        if (!skipCache) {
            // Checked in memory first, then in PreferencesManager.
            String cachedProfile = this.getCachedUserProfile(context, token, actualUserKey, isLegacyKey);

            // Entries starting with {"contacts": are the single-contact wrappers getContacts
            // stores for each contact; they are skipped so a full profile is fetched instead.
            if (cachedProfile != null && cachedProfile.length() > 0 && !cachedProfile.startsWith("{\"contacts\":")) {
                // Cached JSON is returned raw with no message, just like a fresh result.
                return new NetworkResponse(true, null, cachedProfile);
            }
        }

        // SELF goes to the self endpoint, which needs no contact key; any other key goes to
        // GetContact using the legacy or the current key parameter as isLegacyKey says.
        NetworkResponse response = (actualUserKey.equals(PROFILE_SELF))
                ? getSelfProfileFromAPI(context, token)
                : getUserProfileFromAPI(context, token, actualUserKey, isLegacyKey);

        // Both helpers already replace a missing server message with ErrorServiceUnavailable, so a
        // failure reaches the else branch with text.
        if (response.success) {
            try {
                // Caches the raw JSON under the key that was asked for, so a later SELF lookup
                // hits the SELF entry.
                this.setCachedUserProfile(context, token, actualUserKey, isLegacyKey, (String) response.data);
            } catch (Exception e) {
                // A cache write failure is only a warning; the fetched profile is still returned.
                Log.w(TAG, "Error trying to serialize user profile JSON: " + e.getMessage());
                // When the exception has no message the stack trace is printed so the log still
                // shows the cause; the same pattern recurs throughout the class.
                if (e.getMessage() == null) e.printStackTrace();
            }
            // Returns the raw JSON String; parsing is left to the caller.
            return new NetworkResponse(true, null, response.data);
        } else {
            // The helper's message, the server's or the localized fallback, is passed on.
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
        // "mine" selects GetMyCommunities; data on success is the List of Community objects built
        // by CommunitiesParser.
        return getCommunitiesFromAPI(context, token, "mine");
    }

    /**
     * @param context
     * @param token
     * @return NetworkResponse instance from the communities API call
     */
    public NetworkResponse getViewableCommunities(Context context, String token) {
        // A null filter selects GetViewableCommunities.
        return getCommunitiesFromAPI(context, token, null);
    }

    /**
     * @param context
     * @param token
     * @return NetworkResponse instance from the communities API call
     */
    public NetworkResponse getJoinableCommunities(Context context, String token) {
        // "canJoin" selects GetCommunitiesICanJoin.
        return getCommunitiesFromAPI(context, token, "canJoin");
    }


    /**
     * @param context
     * @param token
     * @param communityKey
     * @param startRecord
     * @param endRecord
     * @return NetworkResponse instance where the response data property is a List of Person objects
     */
    public NetworkResponse getCommunityMembers(Context context, String token, String communityKey, int startRecord, int endRecord) {
        // startRecord and endRecord go into the JSON body unchanged; any paging limits are
        // enforced by the server.
        NetworkResponse response = getCommunityMembersFromAPI(context, token, communityKey, startRecord, endRecord);

        // On failure the helper's message is reused, or ErrorUnableToLoad when it has none.
        if (response.success) {
            // Filled from the array below; stays empty for an empty array.
            List<Person> memberList = new ArrayList<Person>();
            // Stays empty when the payload is not a String, which then fails to parse below.
            String jsonStr = "";

            // Stays null when the body is not a JSON array.
            JSONArray memberJSONArray = null;

            try {
                // A payload that is not a String leaves jsonStr empty.
                jsonStr = (String) response.data;
            } catch (Exception e) {
            }

            try {
                // An empty string or any non-array text throws JSONException, is logged, and
                // leaves the array null, which becomes a failure below.
                memberJSONArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                // Logged as a warning; the null array decides the result.
                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
            }

            // Only an unparsable body fails; bad elements inside a good array are skipped one by
            // one.
            if (memberJSONArray != null) {
                // Successfully parsed contact list JSON, construct a Person object
                // with the basic contact details we have
                if (memberJSONArray.length() > 0) {
                    // One Person per object element, in the order the API sent them.
                    for (int i = 0; i < memberJSONArray.length(); i++) {
                        try {
                            // Throws for an element that is not an object; the catch skips it.
                            JSONObject memberJSON = memberJSONArray.getJSONObject(i);
                            // optString returns an empty string for a missing key, so a member
                            // without names still becomes a Person.
                            String contactKey = memberJSON.optString("ContactKey");
                            String first = memberJSON.optString("FirstName");
                            String last = memberJSON.optString("LastName");
                            String display = memberJSON.optString("DisplayName");
                            // LargePictureUrl wins when present and non-empty; otherwise
                            // PictureUrl, which may itself be empty.
                            String photo = ((memberJSON.has("LargePictureUrl") && memberJSON.opt("LargePictureUrl") != null && memberJSON.optString("LargePictureUrl").length() > 0))
                                    ? memberJSON.optString("LargePictureUrl")
                                    : memberJSON.optString("PictureUrl");
                            // IsCompany is read only when present and non-empty; otherwise the
                            // member is taken as a person, not a company.
                            boolean isCompany = ((memberJSON.has("IsCompany") && memberJSON.opt("IsCompany") != null && memberJSON.optString("IsCompany").length() > 0))
                                    ? memberJSON.optBoolean("IsCompany")
                                    : false;

                            // The null argument leaves that Person field unset for members.
                            memberList.add(new Person(contactKey, first, last, display, photo, null, isCompany));
                        } catch (JSONException e) {
                            // The element is skipped, so the list can be shorter than the array.
                            Log.w(TAG, "Error parsing JSON: " + e.getMessage());
                        }
                    }
                    // Success with whatever members parsed.
                    return new NetworkResponse(true, null, memberList);
                } else {
                    // Empty array: success with an empty list.
                    return new NetworkResponse(true, null, memberList);
                }
            } else {
                // The body was not a JSON array.
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        } else {
            // The helper's message, or ErrorUnableToLoad when it has none.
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
        // Returns one LibraryDocument rather than a list.
        NetworkResponse response = getLibraryDocumentFromAPI(context, token, documentKey);

        // On failure the helper's message is reused.
        if (response.success) {
            // Stays empty when the payload is not a String.
            String jsonStr = "";
            // Stays null when the body is not a JSON object.
            JSONObject document = null;

            try {
                // A payload that is not a String leaves jsonStr empty.
                jsonStr = (String) response.data;
            } catch (Exception e) {
            }

            try {
                // The body must be a single JSON object; an empty string or an array throws here.
                document = new JSONObject(jsonStr);
            } catch (JSONException e) {
                // Logged; the null object decides the result.
                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
            }

            if (document != null) {
                // parseLibraryDocumentJSON returns null on any exception while reading fields.
                LibraryDocument libDoc = parseLibraryDocumentJSON(document);

                // A field-level parse failure returns NetworkResponse(false) with no message, so
                // callers must allow null text on this path.
                if (libDoc != null) return new NetworkResponse(true, null, libDoc);
                else return new NetworkResponse(false);
            } else {
                // The helper returned success with a null message on this path, so the caller sees
                // the localized ErrorUnableToLoad.
                if (response.message != null)
                    return new NetworkResponse(false, response.message);
                else
                    return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        } else {
            // The helper's message, or ErrorUnableToLoad when it has none.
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
     * @param daysBack
     * @param max
     * @return NetworkResponse instance where the response data property is a List of LibraryDocument objects
     */
    public NetworkResponse getLibraryDocuments(Context context, String token, String libraryKey, int daysBack, int max) {
        // A daysBack or max of zero or less is replaced by 9999 in the helper's body.
        NetworkResponse response = getLibraryDocumentsFromAPI(context, token, libraryKey, daysBack, max);

        // On failure the helper's message is reused.
        if (response.success) {
            // Filled below; stays empty for an empty array.
            List<LibraryDocument> documentList = new ArrayList<LibraryDocument>();
            // Stays empty when the payload is not a String.
            String jsonStr = "";

            // Stays null when the body is not a JSON array.
            JSONArray documentJSONArray = null;

            try {
                // A payload that is not a String leaves jsonStr empty.
                jsonStr = (String) response.data;
            } catch (Exception e) {
            }

            try {
                // An empty or non-array body throws and leaves the array null.
                documentJSONArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                // Logged; the null array decides the result.
                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
            }

            // Only an unparsable body fails; bad elements are skipped.
            if (documentJSONArray != null) {
                // Both arms return success; an empty array yields an empty list.
                if (documentJSONArray.length() > 0) {
                    // Documents keep the API's order.
                    for (int i = 0; i < documentJSONArray.length(); i++) {
                        try {
                            // Throws for a non-object element; the catch skips it.
                            JSONObject docJSON = documentJSONArray.getJSONObject(i);
                            // Returns null on any field error instead of throwing.
                            LibraryDocument libDoc = parseLibraryDocumentJSON(docJSON);

                            // Entries that parse to null are dropped, so the list can be shorter
                            // than the number of entries returned for this request.
                            if (libDoc != null) documentList.add(libDoc);
                        } catch (JSONException e) {
                            // A non-object element is logged and skipped.
                            Log.w(TAG, "Error parsing JSON: " + e.getMessage());
                        }
                    }
                    // Success with the documents that parsed.
                    return new NetworkResponse(true, null, documentList);
                } else {
                    // Empty array: success with an empty list.
                    return new NetworkResponse(true, null, documentList);
                }
            } else {
                // The body was not a JSON array.
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        } else {
            // The helper's message, or ErrorUnableToLoad when it has none.
            if (response.message != null)
                return new NetworkResponse(false, response.message);
            else
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }


    /**
     * @param context
     * @param token
     * @param max
     * @return NetworkResponse instance where the response data property is a List of LibraryDocument objects
     */
    public NetworkResponse getMyLibraryDocuments(Context context, String token, int max) {
        // max goes into the query string as it is, including zero or negative values.
        NetworkResponse response = getMyLibraryDocumentsFromAPI(context, token, max);

        // On failure the helper's message is reused.
        if (response.success) {
            // Filled below; stays empty for an empty array.
            List<LibraryDocument> documentList = new ArrayList<LibraryDocument>();
            // Stays empty when the payload is not a String.
            String jsonStr = "";

            // Stays null when the body is not a JSON array.
            JSONArray documentJSONArray = null;

            try {
                // A payload that is not a String leaves jsonStr empty.
                jsonStr = (String) response.data;
            } catch (Exception e) {
            }

            try {
                // An empty or non-array body throws and leaves the array null.
                documentJSONArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                // Logged; the null array decides the result.
                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
            }

            // Only an unparsable body fails.
            if (documentJSONArray != null) {
                // Both arms return success.
                if (documentJSONArray.length() > 0) {
                    // Documents keep the API's order.
                    for (int i = 0; i < documentJSONArray.length(); i++) {
                        try {
                            // Throws for a non-object element; the catch skips it.
                            JSONObject docJSON = documentJSONArray.getJSONObject(i);
                            // Null on any field error.
                            LibraryDocument libDoc = parseLibraryDocumentJSON(docJSON);

                            // Entries that fail to parse are dropped, so the list can be shorter
                            // than the array.
                            if (libDoc != null) documentList.add(libDoc);
                        } catch (JSONException e) {
                            // A non-object element is logged and skipped.
                            Log.w(TAG, "Error parsing JSON: " + e.getMessage());
                        }
                    }
                    // Success with the documents that parsed.
                    return new NetworkResponse(true, null, documentList);
                } else {
                    // Empty array: success with an empty list.
                    return new NetworkResponse(true, null, documentList);
                }
            } else {
                // The body was not a JSON array.
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        } else {
            // The helper's message, or ErrorUnableToLoad when it has none.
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
        // The helper posts an empty JSON object as the body and needs no paging arguments.
        NetworkResponse response = getMyFavoriteLibraryDocumentsFromAPI(context, token);

        // On failure the helper's message is reused.
        if (response.success) {
            // Filled below; stays empty for an empty array.
            List<LibraryDocument> documentList = new ArrayList<LibraryDocument>();
            // Stays empty when the payload is not a String.
            String jsonStr = "";

            // Stays null when the body is not a JSON array.
            JSONArray documentJSONArray = null;

            try {
                // A payload that is not a String leaves jsonStr empty.
                jsonStr = (String) response.data;
            } catch (Exception e) {
            }

            try {
                // An empty or non-array body throws and leaves the array null.
                documentJSONArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                // Logged; the null array decides the result.
                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
            }

            // Only an unparsable body fails.
            if (documentJSONArray != null) {
                // Both arms return success.
                if (documentJSONArray.length() > 0) {
                    // Favorites keep the API's order.
                    for (int i = 0; i < documentJSONArray.length(); i++) {
                        try {
                            // Throws for a non-object element; the catch skips it.
                            JSONObject docJSON = documentJSONArray.getJSONObject(i);
                            // Null on any field error.
                            LibraryDocument libDoc = parseLibraryDocumentJSON(docJSON);

                            // Entries that fail to parse are dropped.
                            if (libDoc != null) documentList.add(libDoc);
                        } catch (JSONException e) {
                            // A non-object element is logged and skipped.
                            Log.w(TAG, "Error parsing JSON: " + e.getMessage());
                        }
                    }
                    // Success with the favorites that parsed.
                    return new NetworkResponse(true, null, documentList);
                } else {
                    // Empty array: success with an empty list.
                    return new NetworkResponse(true, null, documentList);
                }
            } else {
                // The body was not a JSON array.
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        } else {
            // The helper's message, or ErrorUnableToLoad when it has none.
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
        // Builds Library objects straight from the JSON rather than through a parse helper.
        NetworkResponse response = getLibraryListFromAPI(context, token);

        // On failure the helper's message is reused.
        if (response.success) {
            // Filled below; stays empty for an empty array or when nothing is viewable.
            List<Library> libraryList = new ArrayList<Library>();
            // Stays empty when the payload is not a String.
            String jsonStr = "";

            // Stays null when the body is not a JSON array.
            JSONArray libraryJSONArray = null;

            try {
                // A payload that is not a String leaves jsonStr empty.
                jsonStr = (String) response.data;
            } catch (Exception e) {
            }

            try {
                // An empty or non-array body throws and leaves the array null.
                libraryJSONArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                // Logged; the null array decides the result.
                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) e.printStackTrace();
            }

            // Only an unparsable body fails.
            if (libraryJSONArray != null) {
                // Both arms return success.
                if (libraryJSONArray.length() > 0) {
                    // Libraries keep the API's order.
                    for (int i = 0; i < libraryJSONArray.length(); i++) {
                        // optJSONObject returns null for a non-object element instead of throwing,
                        // so no try is needed in this loop.
                        JSONObject libraryJSON = libraryJSONArray.optJSONObject(i);

                        // Non-object elements are skipped silently.
                        if (libraryJSON != null) {
                            // Missing text fields become empty strings.
                            String libKey = libraryJSON.optString("LibraryKey");
                            String libName = libraryJSON.optString("LibraryName");
                            String libDesc = libraryJSON.optString("LibraryDescription");
                            String libUrl = libraryJSON.optString("LibraryUrl");
                            // EntryCount defaults to 0 when missing.
                            int docCount = libraryJSON.optInt("EntryCount");
                            // CanPost defaults to false and CanView to true, so a library that
                            // omits both is listed but read-only.
                            boolean libCanPost = libraryJSON.optBoolean("CanPost", false);
                            // The default of true lists a library unless the API says it cannot be
                            // viewed.
                            boolean libCanView = libraryJSON.optBoolean("CanView", true);

                            // Stay empty when the library has no Community object.
                            String commKey = "";
                            String commName = "";

                            // Community is optional.
                            JSONObject commJSON = libraryJSON.optJSONObject("Community");
                            if (commJSON != null) {
                                // Missing fields inside Community become empty strings.
                                commKey = commJSON.optString("CommunityKey");
                                commName = commJSON.optString("CommunityName");
                            }

                            // Only libraries the user can view are listed
                            if (libCanView) {
                                // The last argument is true for every listed entry, since
                                // libraries with CanView false never reach this line.
                                libraryList.add(new Library(libKey, libName, libDesc, libUrl, commKey, commName, docCount, libCanPost, true));
                            }
                        }
                    }
                    // Success with the viewable libraries.
                    return new NetworkResponse(true, null, libraryList);
                } else {
                    // Empty array: success with an empty list.
                    return new NetworkResponse(true, null, libraryList);
                }
            } else {
                // The body was not a JSON array.
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        } else {
            // The helper's message, or ErrorUnableToLoad when it has none.
            if (response.message != null)
                return new NetworkResponse(false, response.message);
            else
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

	
	/**
	 * cookie is the key used to look up the stored auth token; on success the helper's response
	 * comes back unchanged, raw data included, and its body is not checked.
	 */
	public NetworkResponse addLibraryDocumentToFavorites(Context context, String cookie, String docKey) {
		
		// Sends POST with no body and documentKey in the query.
		NetworkResponse response = addLibraryDocumentToFavoritesInAPI(context, cookie, docKey);
		
		// Any accepted status counts; there is no success flag to read.
		if (response.success) {
			// Data is the raw reply text, or null for an empty body.
			return response;
		}
		
		// Every failure from this helper already carries text, the server's or ErrorUnableToLoad,
		// and that text is passed on.
		if (response.message != null) {
			return new NetworkResponse(false, response.message);
		}
		
		// Written as a last default; the helper used here sets a message on each failure it
		// returns.
		return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * Same pattern as adding a favorite, but the helper sends DELETE.
	 */
	public NetworkResponse removeLibraryDocumentFromFavorites(Context context, String cookie, String docKey) {
		
		// documentKey goes in the query; no body is sent.
		NetworkResponse response = removeLibraryDocumentFromFavoritesInAPI(context, cookie, docKey);
		
		// The reply body is not checked.
		if (response.success) {
			// Returned unchanged, raw data included.
			return response;
		}
		
		// The helper's text, the server's or ErrorUnableToLoad.
		if (response.message != null) {
			return new NetworkResponse(false, response.message);
		}
		
		// Last default after the message check.
		return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * Adds the user's recommendation of a document with a bodiless POST.
	 */
	public NetworkResponse addLibraryDocumentRecommendation(Context context, String cookie, String docKey) {
		
		// documentKey goes in the query.
		NetworkResponse response = addLibraryDocumentRecommendationInAPI(context, cookie, docKey);
		
		// The reply body is not checked.
		if (response.success) {
			// Returned unchanged.
			return response;
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			return new NetworkResponse(false, response.message);
		}
		
		// Last default after the message check.
		return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * Removes the recommendation with DELETE.
	 */
	public NetworkResponse removeLibraryDocumentRecommendation(Context context, String cookie, String docKey) {
		
		// documentKey goes in the query.
		NetworkResponse response = removeLibraryDocumentRecommendationInAPI(context, cookie, docKey);
		
		// The reply body is not checked.
		if (response.success) {
			// Returned unchanged.
			return response;
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			return new NetworkResponse(false, response.message);
		}
		
		// Last default after the message check.
		return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * On success the data is the parsed LibraryComment, not the raw JSON, so callers can show the
	 * new comment without reloading.
	 */
	public NetworkResponse createLibraryComment(Context context, String cookie, String docKey, String commentText) {
		
		// The comment text is sent in a JSON body as CommentBody.
		NetworkResponse response = createLibraryCommentInAPI(context, cookie, docKey, commentText);
		// A boxed false used as the success flag of every failure response below.
		Boolean failure = false;
		
		// Success from the helper means an accepted HTTP status; the body is then checked.
		if (response.success) {
			// The raw JSON the helper passed through.
			String data = (String) response.data;
			try {
				// the API answers with the newly created comment
				LibraryComment comment = parseLibraryCommentJSON(new JSONObject(data));
				// Non-null whenever the JSON object was built.
				if (comment != null) {
					// The new comment replaces the raw text as data.
					return new NetworkResponse(true, null, comment);
				}
				// Logged for a reply that gave no comment.
				Log.e("NetworkManager", "Add comment request returned an unexpected response");
				// Reported as ErrorServiceUnavailable even though the HTTP call succeeded.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				// A body that is not a JSON object lands here, including an empty body.
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				// The server accepted the call, yet the caller sees a failure because the reply
				// could not be read.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		// Helper failures carry the server message or ErrorUnableToLoad; only a failure to build
		// the JSON body comes back without text.
		if (response.message != null) {
			// The helper's text is passed on.
			return new NetworkResponse(failure, response.message);
		}
		
		// Used when the helper could not build the request body.
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * commentKey selects the comment through the documentCommentKey query parameter; the new text
	 * goes in the body.
	 */
	public NetworkResponse editLibraryComment(Context context, String cookie, String commentKey, String commentText) {
		
		// POST with a JSON body holding CommentBody.
		NetworkResponse response = editLibraryCommentInAPI(context, cookie, commentKey, commentText);
		// Boxed false used as the failure flag below.
		Boolean failure = false;
		
		// An accepted status still needs a readable body.
		if (response.success) {
			// Raw reply text from the helper.
			String data = (String) response.data;
			try {
				// the API answers with the edited comment
				LibraryComment comment = parseLibraryCommentJSON(new JSONObject(data));
				// Non-null whenever the JSON object was built.
				if (comment != null) {
					// The edited comment becomes the data.
					return new NetworkResponse(true, null, comment);
				}
				// Logged for a reply that gave no comment.
				Log.e("NetworkManager", "Edit comment request returned an unexpected response");
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				// A body that is not a JSON object lands here.
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				// Reported as ErrorServiceUnavailable even though the HTTP call succeeded.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			// Server message or ErrorUnableToLoad.
			return new NetworkResponse(failure, response.message);
		}
		
		// Used when the helper could not build the body.
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * Unlike add and edit, success returns the helper's response with the raw JSON array as data.
	 */
	public NetworkResponse deleteLibraryComment(Context context, String cookie, String commentKey) {
		
		// DELETE with documentCommentKey in the query.
		NetworkResponse response = deleteLibraryCommentInAPI(context, cookie, commentKey);
		// Boxed false used as the failure flag below.
		Boolean failure = false;
		
		// An accepted status still needs a true flag in the body.
		if (response.success) {
			// Raw reply text from the helper.
			String data = (String) response.data;
			try {
				// the API answers with a JSON array whose first element is the success flag
				if (new JSONArray(data).getBoolean(0)) {
					// Returned unchanged.
					return response;
				}
				// Logged when the flag is false.
				Log.e("NetworkManager", "Delete comment request returned an unexpected response");
				// A false flag is reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				// getBoolean throws on an empty array or a non-boolean first element, and the
				// array constructor throws on any other body; all end here.
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			// Server message or ErrorUnableToLoad.
			return new NetworkResponse(failure, response.message);
		}
		
		// Last default after the message check.
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/** NEW RELATED LINK
	 * Creates a new related link and returns it, built from the API's answer
	 */
	public NetworkResponse createLibraryRelatedLink(Context context, String cookie, String docKey, String newLink) {
		
		// newLink is sent as the Url field of a JSON body posted against the document.
		NetworkResponse response = createLibraryRelatedLinkInAPI(context, cookie, docKey, newLink);
		// Boxed false used as the failure flag below.
		Boolean failure = false;
		
		// On success the reply is read as the created link.
		if (response.success) {
			// Raw reply text from the helper.
			String data = (String) response.data;
			try {
				// Throws for a body that is not a JSON object; the catch turns that into failure.
				JSONObject object = new JSONObject(data);
				// Missing fields become empty strings, so a reply without RelatedLinkKey still
				// counts as success.
				String relatedLinkKey = object.optString("RelatedLinkKey");
				// Key of the item the link was attached to, as the API reports it.
				String itemKey = object.optString("ItemKey");
				// The URL as stored by the server.
				String url = object.optString("Url");
				// The contributor key is null here, while links parsed from a document use an
				// empty string when the contributor is absent.
				LibraryRelatedLink link = new LibraryRelatedLink(relatedLinkKey, itemKey, url, null);
				// Data is the new link object.
				return new NetworkResponse(true, null, link);
			} catch (Exception e) {
				// Logged when the reply was not a JSON object.
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			// Server message or ErrorUnableToLoad.
			return new NetworkResponse(failure, response.message);
		}
		
		// Used when the helper could not build the body.
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/** DELETE RELATED LINK
	 * Deletes a related link
	 * To delete the link, use the RelatedLinkKey (not the link key).
	 */
	public NetworkResponse deleteLibraryRelatedLink(Context context, String cookie, String relatedLinkKey) {
		
		// DELETE with relatedLinkKey in the query.
		NetworkResponse response = deleteLibraryRelatedLinkInAPI(context, cookie, relatedLinkKey);
		// Boxed false used as the failure flag below.
		Boolean failure = false;
		
		// An accepted status still needs a true flag in the body.
		if (response.success) {
			// Raw reply text from the helper.
			String data = (String) response.data;
			try {
				// the API answers with a JSON array whose first element is the success flag
				if (new JSONArray(data).getBoolean(0)) {
					// Returned unchanged.
					return response;
				}
				// Logged when the flag is false.
				Log.e("NetworkManager", "Delete related link request returned an unexpected response");
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				// A body that is not an array with a boolean first element lands here.
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			// Server message or ErrorUnableToLoad.
			return new NetworkResponse(failure, response.message);
		}
		
		// Last default after the message check.
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * groupingType and numberOfEntries are passed to the API call unchanged. Success returns an
	 * ArrayList of BlogEntry, which may be empty.
	 */
	public NetworkResponse getBlogEntries(Context context, String cookie, String groupingType, int numberOfEntries) {
		
		// An empty groupingType is left out of the query, and a numberOfEntries of zero or less is
		// sent as 30 by the helper.
		NetworkResponse response = getBlogEntriesFromAPI(context, cookie, groupingType, numberOfEntries);
		// Boxed false used as the failure flag below.
		Boolean failure = false;
		
		// On failure the helper's message is reused.
		if (response.success) {
			
			// Filled below; stays empty for an empty array.
			ArrayList<BlogEntry> list = new ArrayList<BlogEntry>();
			
			// Stays empty when the payload is not a String.
			String data = "";
			try {
				// Raw JSON from the helper.
				data = (String) response.data;
			} catch (Exception e) {
				// keep the empty string
			}
			
			// Set to null on a parse failure so the check below can tell.
			JSONArray array;
			try {
				// An empty or non-array body throws.
				array = new JSONArray(data);
			} catch (JSONException e) {
				// Logged; the null array decides the result.
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				if (e.getMessage() == null) {
					e.printStackTrace();
				}
				// Marks the body as unreadable.
				array = null;
			}
			
			// Only an unparsable body fails.
			if (array != null) {
				// Entries keep the API's order.
				for (int i = 0; i < array.length(); i++) {
					try {
						// parseBlogEntryJSON returns null on any field error; getJSONObject throws
						// only for non-object elements.
						BlogEntry entry = parseBlogEntryJSON(array.getJSONObject(i));
						// Entries that parse to null are dropped.
						if (entry != null) {
							list.add(entry);
						}
					} catch (JSONException e) {
						// A non-object element is logged and skipped.
						Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
					}
				}
				// Success, possibly with an empty list.
				return new NetworkResponse(true, null, list);
			}
			
			// The body was not a JSON array.
			return new NetworkResponse(failure, context.getString(R.string.ErrorUnableToLoad));
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			// Server message or ErrorUnableToLoad.
			return new NetworkResponse(failure, response.message);
		}
		
		// Last default after the message check.
		return new NetworkResponse(failure, context.getString(R.string.ErrorUnableToLoad));
		
	}
	
	/**
	 * Same parsing as getBlogEntries, but the helper posts a body filtered by community.
	 */
	public NetworkResponse getBlogEntriesForCommunity(Context context, String cookie, String communityKey, int numberOfEntries) {
		
		// MaxRecords is omitted from the body when numberOfEntries is zero or less.
		NetworkResponse response = getBlogEntriesForCommunityFromAPI(context, cookie, communityKey, numberOfEntries);
		// Boxed false used as the failure flag below.
		Boolean failure = false;
		
		// On failure the helper's message is reused.
		if (response.success) {
			
			// Filled below; stays empty for an empty array.
			ArrayList<BlogEntry> list = new ArrayList<BlogEntry>();
			
			// Stays empty when the payload is not a String.
			String data = "";
			try {
				// Raw JSON from the helper.
				data = (String) response.data;
			} catch (Exception e) {
				// keep the empty string
			}
			
			// Set to null on a parse failure.
			JSONArray array;
			try {
				// An empty or non-array body throws.
				array = new JSONArray(data);
			} catch (JSONException e) {
				// Logged; the null array decides the result.
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				if (e.getMessage() == null) {
					e.printStackTrace();
				}
				// Marks the body as unreadable.
				array = null;
			}
			
			// Only an unparsable body fails.
			if (array != null) {
				// Entries keep the API's order.
				for (int i = 0; i < array.length(); i++) {
					try {
						// Null on any field error.
						BlogEntry entry = parseBlogEntryJSON(array.getJSONObject(i));
						// Entries that parse to null are dropped.
						if (entry != null) {
							list.add(entry);
						}
					} catch (JSONException e) {
						// A non-object element is logged and skipped.
						Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
					}
				}
				// Success, possibly with an empty list.
				return new NetworkResponse(true, null, list);
			}
			
			// The body was not a JSON array.
			return new NetworkResponse(failure, context.getString(R.string.ErrorUnableToLoad));
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			// Server message or ErrorUnableToLoad.
			return new NetworkResponse(failure, response.message);
		}
		
		// Last default after the message check.
		return new NetworkResponse(failure, context.getString(R.string.ErrorUnableToLoad));
		
	}
	
	/**
	 * Recommends a blog post with a bodiless POST; the reply body is not checked.
	 */
	public NetworkResponse addBlogEntryRecommendation(Context context, String cookie, String postKey) {
		
		// blogKey goes in the query when postKey is non-empty.
		NetworkResponse response = addBlogEntryRecommendationInAPI(context, cookie, postKey);
		
		// Any accepted status counts.
		if (response.success) {
			// Returned unchanged.
			return response;
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			return new NetworkResponse(false, response.message);
		}
		
		// Last default after the message check.
		return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * Removes the recommendation with DELETE; the reply body is not checked.
	 */
	public NetworkResponse removeBlogEntryRecommendation(Context context, String cookie, String postKey) {
		
		// blogKey goes in the query when postKey is non-empty.
		NetworkResponse response = removeBlogEntryRecommendationInAPI(context, cookie, postKey);
		
		// Any accepted status counts.
		if (response.success) {
			// Returned unchanged.
			return response;
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			return new NetworkResponse(false, response.message);
		}
		
		// Last default after the message check.
		return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * On success the data is the parsed BlogComment rather than the raw JSON.
	 */
	public NetworkResponse createBlogComment(Context context, String cookie, String postKey, String commentText) {
		
		// CommentBody is sent in a JSON body.
		NetworkResponse response = createBlogCommentInAPI(context, cookie, postKey, commentText);
		// Boxed false used as the failure flag below.
		Boolean failure = false;
		
		// An accepted status still needs a readable body.
		if (response.success) {
			// Raw reply text from the helper.
			String data = (String) response.data;
			try {
				// the API answers with the newly created comment
				BlogComment comment = parseBlogCommentJSON(new JSONObject(data));
				// Non-null whenever the JSON object was built.
				if (comment != null) {
					// The new comment becomes the data.
					return new NetworkResponse(true, null, comment);
				}
				// Logged for a reply that gave no comment.
				Log.e("NetworkManager", "Add comment request returned an unexpected response");
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				// A body that is not a JSON object lands here.
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				// Reported as ErrorServiceUnavailable although the HTTP call succeeded.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			// Server message or ErrorUnableToLoad.
			return new NetworkResponse(failure, response.message);
		}
		
		// Used when the helper could not build the body.
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * commentKey goes in the query as blogCommentKey; the new text goes in the body.
	 */
	public NetworkResponse editBlogComment(Context context, String cookie, String commentKey, String commentText) {
		
		// POST with CommentBody.
		NetworkResponse response = editBlogCommentInAPI(context, cookie, commentKey, commentText);
		// Boxed false used as the failure flag below.
		Boolean failure = false;
		
		// An accepted status still needs a readable body.
		if (response.success) {
			// Raw reply text from the helper.
			String data = (String) response.data;
			try {
				// the API answers with the edited comment
				BlogComment comment = parseBlogCommentJSON(new JSONObject(data));
				// Non-null whenever the JSON object was built.
				if (comment != null) {
					// The edited comment becomes the data.
					return new NetworkResponse(true, null, comment);
				}
				// Logged for a reply that gave no comment.
				Log.e("NetworkManager", "Edit comment request returned an unexpected response");
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				// A body that is not a JSON object lands here.
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			// Server message or ErrorUnableToLoad.
			return new NetworkResponse(failure, response.message);
		}
		
		// Used when the helper could not build the body.
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * DELETE with blogCommentKey in the query; success keeps the raw array as data.
	 */
	public NetworkResponse deleteBlogComment(Context context, String cookie, String commentKey) {
		
		// No body is sent.
		NetworkResponse response = deleteBlogCommentInAPI(context, cookie, commentKey);
		// Boxed false used as the failure flag below.
		Boolean failure = false;
		
		// An accepted status still needs a true flag.
		if (response.success) {
			// Raw reply text from the helper.
			String data = (String) response.data;
			try {
				// the API answers with a JSON array whose first element is the success flag
				if (new JSONArray(data).getBoolean(0)) {
					// Returned unchanged.
					return response;
				}
				// Logged when the flag is false.
				Log.e("NetworkManager", "Delete comment request returned an unexpected response");
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				// A body that is not an array with a boolean first element lands here.
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			// Server message or ErrorUnableToLoad.
			return new NetworkResponse(failure, response.message);
		}
		
		// Last default after the message check.
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/** NEW RELATED LINK
	 * Creates a new related link and returns it, built from the API's answer
	 */
	public NetworkResponse createBlogRelatedLink(Context context, String cookie, String postKey, String newLink) {
		
		// The URL is posted as the Url field against the blog post.
		NetworkResponse response = createBlogRelatedLinkInAPI(context, cookie, postKey, newLink);
		// Boxed false used as the failure flag below.
		Boolean failure = false;
		
		// On success the reply is read as the created link.
		if (response.success) {
			// Raw reply text from the helper.
			String data = (String) response.data;
			try {
				// Throws for a body that is not a JSON object.
				JSONObject object = new JSONObject(data);
				// Missing fields become empty strings, so any JSON object counts as success.
				String relatedLinkKey = object.optString("RelatedLinkKey");
				// Item key as reported by the API.
				String itemKey = object.optString("ItemKey");
				// The stored URL.
				String url = object.optString("Url");
				// Contributor key left null, as for library links created here.
				BlogRelatedLink link = new BlogRelatedLink(relatedLinkKey, itemKey, url, null);
				// Data is the new link object.
				return new NetworkResponse(true, null, link);
			} catch (Exception e) {
				// Logged when the reply was not a JSON object.
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			// Server message or ErrorUnableToLoad.
			return new NetworkResponse(failure, response.message);
		}
		
		// Used when the helper could not build the body.
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/** DELETE RELATED LINK
	 * Deletes a related link
	 * To delete the link, use the RelatedLinkKey (not the link key).
	 */
	public NetworkResponse deleteBlogRelatedLink(Context context, String cookie, String relatedLinkKey) {
		
		// The helper sends the key as relatedResourceKey, while the library version sends
		// relatedLinkKey.
		NetworkResponse response = deleteBlogRelatedLinkInAPI(context, cookie, relatedLinkKey);
		// Boxed false used as the failure flag below.
		Boolean failure = false;
		
		// An accepted status still needs a true flag.
		if (response.success) {
			// Raw reply text from the helper.
			String data = (String) response.data;
			try {
				// the API answers with a JSON array whose first element is the success flag
				if (new JSONArray(data).getBoolean(0)) {
					// Returned unchanged.
					return response;
				}
				// Logged when the flag is false.
				Log.e("NetworkManager", "Delete related link request returned an unexpected response");
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				// A body that is not an array with a boolean first element lands here.
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			// Server message or ErrorUnableToLoad.
			return new NetworkResponse(failure, response.message);
		}
		
		// Last default after the message check.
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * Creates a blog post; isPublished becomes PublishImmediately, and null permission strings are
	 * left out of the body.
	 */
	public NetworkResponse postBlogEntry(Context context, String cookie, 
			String title, String content, String communityKey, String viewPermissions, 
			String commentPermissions, boolean isPublished) {
		
		// All fields go into one JSON body posted to the create endpoint.
		NetworkResponse response = postBlogEntryInAPI(context, cookie, title, content, communityKey, viewPermissions, commentPermissions, isPublished);
		// Boxed false used as the failure flag below.
		Boolean failure = false;
		
		// An accepted status still needs a reply object.
		if (response.success) {
			// Raw reply text from the helper.
			String data = (String) response.data;
			try {
				// a created post comes back with its BlogKey
				if (new JSONObject(data).has("BlogKey")) {
					// Data stays the raw JSON of the created post.
					return response;
				}
				// Logged when BlogKey is missing.
				Log.e("NetworkManager", "Blog post request returned an unexpected response");
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				// A body that is not a JSON object lands here.
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			// Server message or ErrorUnableToLoad.
			return new NetworkResponse(failure, response.message);
		}
		
		// Used when the helper could not build the body.
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * Updates a post; unlike creation there is no publish flag, and the key goes in the query.
	 */
	public NetworkResponse editBlogEntry(Context context, String cookie, 
			String postKey, String title, String content, String communityKey, 
			String viewPermissions, String commentPermissions) {
		
		// Same JSON field names as creation, minus PublishImmediately.
		NetworkResponse response = editBlogEntryInAPI(context, cookie, postKey, title, content, communityKey, viewPermissions, commentPermissions);
		// Boxed false used as the failure flag below.
		Boolean failure = false;
		
		// Edit reports success with a boolean array, unlike create, which returns the post.
		if (response.success) {
			// Raw reply text from the helper.
			String data = (String) response.data;
			try {
				// the API answers with a JSON array whose first element is the success flag
				if (new JSONArray(data).getBoolean(0)) {
					// Returned unchanged.
					return response;
				}
				// Logged when the flag is false.
				Log.e("NetworkManager", "Blog edit request returned an unexpected response");
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				// A body that is not an array with a boolean first element lands here.
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			// Server message or ErrorUnableToLoad.
			return new NetworkResponse(failure, response.message);
		}
		
		// Used when the helper could not build the body.
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * Publishes a saved post with a bodiless POST.
	 */
	public NetworkResponse publishBlogEntry(Context context, String cookie, String postKey) {
		
		// blogKey goes in the query.
		NetworkResponse response = publishBlogEntryInAPI(context, cookie, postKey);
		// Boxed false used as the failure flag below.
		Boolean failure = false;
		
		// An accepted status still needs a true flag.
		if (response.success) {
			// Raw reply text from the helper.
			String data = (String) response.data;
			try {
				// the API answers with a JSON array whose first element is the success flag
				if (new JSONArray(data).getBoolean(0)) {
					// Returned unchanged.
					return response;
				}
				// Logged when the flag is false; the text is shared with the edit method.
				Log.e("NetworkManager", "Blog edit request returned an unexpected response");
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				// A body that is not an array with a boolean first element lands here.
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			// Server message or ErrorUnableToLoad.
			return new NetworkResponse(failure, response.message);
		}
		
		// Last default after the message check.
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * Deletes a post; unlike edit and publish, the reply body is not checked.
	 */
	public NetworkResponse deleteBlogEntry(Context context, String cookie, String postKey) {
		
		// DELETE with blogKey in the query.
		NetworkResponse response = deleteBlogEntryInAPI(context, cookie, postKey);
		
		// Any accepted status counts.
		if (response.success) {
			// Returned unchanged.
			return response;
		}
		
		// The helper's text is passed on.
		if (response.message != null) {
			return new NetworkResponse(false, response.message);
		}
		
		// Last default after the message check.
		return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	


	/**
	 * Loads the recent discussion threads.
	 */
	public NetworkResponse getRecentThreads(Context context, String authToken, String communityKey, Integer numThreads) {
		// Get threads from the network
		NetworkResponse responseFromAPI = getRecentThreadsFromAPI(context, authToken, communityKey, numThreads);

		// On failure the helper's message is reused.
		if (responseFromAPI.success) {
			// Filled below; stays empty for an empty array.
			ArrayList<DiscussionThread> threads = new ArrayList<DiscussionThread>();

			// Stays empty when the payload is not a String.
			String threadsJSON = "";
			try {
				// Raw JSON from the helper.
				threadsJSON = (String) responseFromAPI.data;
			} catch (Exception ex) {
				// keep the empty string
			}

			// Stays null when the body is not a JSON array.
			JSONArray ja = null;
			try {
				// An empty or non-array body throws.
				ja = new JSONArray(threadsJSON);
			} catch (JSONException e) {
				// Logged; the null array decides the result.
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				if (e.getMessage() == null)
					e.printStackTrace();
			}
			// Only an unparsable body fails.
			if (ja != null) {
				// Read once and reused as the loop bound.
				int len = ja.length();
				// An empty array skips the loop and returns an empty list.
				if (len > 0) {
					// Threads keep the API's order.
					for (int i = 0; i < len; i++) {
						try {
							// Throws for a non-object element; the catch skips it.
							JSONObject jo = ja.getJSONObject(i);
							
							// LastPostAuthor is optional; without it the name and photo stay empty
							// and the thread is not marked as a company post.
							JSONObject lastPostAuthorContactJO = jo.optJSONObject("LastPostAuthor");
							// Overwritten from MessageCount below.
							Integer discussionMessageCount = 0;
							String lastPostAuthorName = "";
							String lastPostAuthorPhotoUrl = "";
							boolean lastPostAuthorIsCompany = false;
							if (lastPostAuthorContactJO != null) {
								// Missing display name becomes an empty string.
								lastPostAuthorName = lastPostAuthorContactJO.optString("DisplayName");

								// LargePictureUrl wins when present and non-empty; otherwise
								// PictureUrl.
								if (lastPostAuthorContactJO.has("LargePictureUrl") && lastPostAuthorContactJO.opt("LargePictureUrl") != null && lastPostAuthorContactJO.optString("LargePictureUrl").length() > 0) {
									lastPostAuthorPhotoUrl = lastPostAuthorContactJO.optString("LargePictureUrl");
								} else {
									lastPostAuthorPhotoUrl = lastPostAuthorContactJO.optString("PictureUrl");
								}
								// A protocol-relative URL such as //host/p.png gets "http:"
								// prepended so image loaders receive an absolute URL.
								if (lastPostAuthorPhotoUrl.startsWith("//"))
									lastPostAuthorPhotoUrl = "http:"+lastPostAuthorPhotoUrl;
								
								// IsCompany is read only when present and non-empty.
								if (lastPostAuthorContactJO.has("IsCompany") && lastPostAuthorContactJO.opt("IsCompany") != null && lastPostAuthorContactJO.optString("IsCompany").length() > 0) {
									lastPostAuthorIsCompany = lastPostAuthorContactJO.optBoolean("IsCompany");
								} else {
									// Missing or empty IsCompany means a person.
									lastPostAuthorIsCompany = false;
								}
							}
							
							// Missing keys become empty strings.
							String threadKey = jo.optString("DiscussionThreadKey");
							String discussionKey = jo.optString("DiscussionKey");
							String communityName = jo.optString("CommunityName");
							String discussionSubject = jo.optString("Subject");
							// Parsed below; an empty string is passed on as is.
							String lastPostDateStr = jo.optString("LastPostDate");

							// MessageCount defaults to 0.
							discussionMessageCount = jo.optInt("MessageCount",0);
							// An empty or unparsable LastPostDate becomes the current time, not
							// null.
							DateTime lastPostDateUTC = parseISO8601DateTime(lastPostDateStr);

							// Built from the fields above, with the author data possibly empty.
							DiscussionThread thread = new DiscussionThread(threadKey, discussionKey, communityName, discussionSubject, discussionMessageCount, lastPostDateUTC, lastPostAuthorName, lastPostAuthorPhotoUrl, lastPostAuthorIsCompany);
							// Added in API order.
							threads.add(thread);

						} catch (JSONException e) {
							// strange error. Just log it and continue
							Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
						}
					}
				}
			} else {
				// Unlike lookupMention, an unreadable body is a failure here.
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}

			// Success with the threads that parsed, possibly none.
			return new NetworkResponse(true, null, threads);
		} else if (responseFromAPI.message != null) {
			// The helper's text is passed on.
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			// Last default after the message check.
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	/**
	 * Loads the posts of a discussion thread.
	 */
	public NetworkResponse getPostsForThread(Context context, String authToken, String threadKey) {
		// Get posts from the network
		NetworkResponse responseFromAPI = getPostsForThreadFromAPI(context, authToken, threadKey);

		if (responseFromAPI.success) {
			// Null means the body was not a JSON array; an array with bad entries still yields a
			// shorter list.
			ArrayList<DiscussionMessage> posts = parseDiscussionMessagesFromResponseData(responseFromAPI.data);

			// Only an unreadable body fails.
			if (posts != null) {
				Collections.sort(posts, new DiscussionMessage.DateComparator(true)); // Sort as ascending, oldest to newest
				// Data is the sorted list.
				return new NetworkResponse(true, null, posts);
			} else {
				// The body was not a JSON array.
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}
		} else if (responseFromAPI.message != null) {
			// The helper's text is passed on.
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			// Last default after the message check.
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	/**
	 * Loads the messages of a discussion.
	 */
	public NetworkResponse getDiscussionMessages(Context context, String authToken, String discussionKey, Integer numMessages) {

		// Get posts from the network
		NetworkResponse responseFromAPI = getDiscussionMessagesFromAPI(context, authToken, discussionKey, numMessages);

		// Shares the parser with getPostsForThread but applies no sort, so messages keep the API's
		// order.
		if (responseFromAPI.success) {
			// Null only when the body is not a JSON array.
			ArrayList<DiscussionMessage> posts = parseDiscussionMessagesFromResponseData(responseFromAPI.data);

			// Only an unreadable body fails.
			if (posts != null) {
				// Data is the list in API order.
				return new NetworkResponse(true, null, posts);
			} else {
				// The body was not a JSON array.
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}
		} else if (responseFromAPI.message != null) {
			// The helper's text is passed on.
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			// Last default after the message check.
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	/**
	 * Posts a discussion thread message.
	 */
	public NetworkResponse postDiscussionMessage(Context context, String authToken, String subject, String message, String discussionKey, String parentPostKey, Boolean sendToAuthorOnly) {
		// A non-empty parentPostKey makes this a reply, and sendToAuthorOnly then turns the reply
		// into a private message to the parent's author; an empty parentPostKey posts to
		// discussionKey instead.
		NetworkResponse responseFromAPI = postDiscussionMessageInAPI(context, authToken, subject, 
				message, discussionKey, parentPostKey, sendToAuthorOnly);
		// An accepted status still needs a true flag in the body.
		if (responseFromAPI.success) {
			// Raw reply text from the helper.
			String sJSON = (String) responseFromAPI.data;
			// Logs the whole reply at debug level.
			Log.d("NetworkManager", "Post discussion message response: "+sJSON);
			// Any parse failure falls through to the failure return below.
			try {
				// getBoolean throws on an empty array or a non-boolean first element, and the
				// catch handles it.
				boolean postDiscussionThreadMessageSuccess = new JSONArray(sJSON).getBoolean(0);
				// Success needs a literal true.
				if (postDiscussionThreadMessageSuccess) {
					// Returned unchanged, raw text as data.
					return responseFromAPI;
				} else
					Log.e("NetworkManager", "Post discussion message request returned an unexpected response");
			} catch (Exception ex) {
				// Logged, then the failure return below runs.
				Log.e("NetworkManager","Unable to verify request success: "+ex.getMessage());
			}
			// Reached when the flag is false and when the reply could not be read.
			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		} else if (responseFromAPI.message != null) {
			// The helper's text is passed on.
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			// Used when the helper could not build the body.
			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	/**
	 * Searches the messages of a discussion.
	 */
	public NetworkResponse searchDiscussionMessages(Context context, String authToken, String discussionKey, String searchText, Integer numMessages) {

		// Get posts from the network
		NetworkResponse responseFromAPI = searchDiscussionMessagesFromAPI(context, authToken, discussionKey, searchText, numMessages);

		// On failure the helper's message is reused.
		if (responseFromAPI.success) {
			// Null only when the body is not a JSON array.
			ArrayList<DiscussionMessage> posts = parseDiscussionMessagesFromResponseData(responseFromAPI.data);

			// Only an unreadable body fails.
			if (posts != null) {
				Collections.sort(posts, new DiscussionMessage.DateComparator(false)); // Sort as descending, newest to oldest
				// Data is the sorted list.
				return new NetworkResponse(true, null, posts);
			} else {
				// The body was not a JSON array.
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}
		} else if (responseFromAPI.message != null) {
			// The helper's text is passed on.
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			// Last default after the message check.
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	/**
	 * Looks up the contacts that can be mentioned.
	 */
	public NetworkResponse lookupMention(Context context, String authToken, String query) {

		// The helper URL-encodes the query text before adding it to the URL.
		NetworkResponse responseFromAPI = getMentionsFromAPI(context, authToken, query);

		// On failure the helper's message is reused.
		if (responseFromAPI.success) {
			// Filled below; stays empty when nothing is mentionable.
			ArrayList<MentionContact> people = new ArrayList<MentionContact>();

			// Stays empty when the payload is not a String.
			String mentionContactsJSON = "";
			try {
				// Raw JSON from the helper.
				mentionContactsJSON = (String)responseFromAPI.data;
			} catch (Exception ex) {
				// keep the empty string
			}

			// Stays null when the body is not a JSON array.
			JSONArray ja = null;
			try {
				// An empty or non-array body throws.
				ja = new JSONArray(mentionContactsJSON);
			} catch (JSONException e) {
				// Logged only; see the note on the return below.
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): "+e.getMessage());
				if (e.getMessage() == null)
					e.printStackTrace();
			}

			// An unreadable body skips the loop entirely.
			if (ja!=null) {
				// Read once and reused as the loop bound.
				int len = ja.length();
				// An empty array adds nothing.
				if (len > 0) {
					// Contacts keep the API's order.
					for (int i = 0; i < len; i++) {
						try {
							// Throws for a non-object element; the catch skips it.
							JSONObject jo = ja.getJSONObject(i);

							// Only contacts explicitly flagged as mentionable are returned
							if (jo != null && jo.optBoolean("IsMentionable", false)) {
								// Missing fields become empty strings.
								String mentionContactKey = jo.optString("ContactKey");
								String fullDisplayName = jo.optString("DisplayName");
								String emailAddress = jo.optString("EmailAddress");
								String contactPhotoUrl = jo.optString("PictureUrl");
								// The markup text is passed through untouched for the caller to
								// insert.
								String mentionMarkup = jo.optString("ContactMentionMarkup");

								// Built from the five fields above.
								MentionContact person = new MentionContact(mentionContactKey, fullDisplayName, emailAddress, contactPhotoUrl, mentionMarkup);
								// Added in API order.
								people.add(person);
							}

						} catch (JSONException e) {
							// strange error. Just log it and continue
							Log.w("NetworkManager", "Error parsing JSON: "+e.getMessage());
						}
					}
				}
			}

			// Success even when the body could not be parsed, so callers see an empty list rather
			// than an error; this differs from most loaders here.
			return new NetworkResponse(true, null, people);
		} else if (responseFromAPI.message != null) {
			// The helper's text is passed on.
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			// Last default after the message check.
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	
	/**
	 * Adds a recommendation (like) to a post.
	 */
	public NetworkResponse addDiscussionPostRecommendation(Context context, String authToken, String postKey) {

		// POST with discussionPostKey in the query and no body.
		NetworkResponse responseFromAPI = addDiscussionPostRecommendationInAPI(context, authToken, postKey);


		// The reply body is not checked.
		if (responseFromAPI.success) {
			// Returned unchanged.
			return responseFromAPI;
		} else if (responseFromAPI.message != null) {
			// The helper's text is passed on.
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			// Last default after the message check.
			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}	


	/**
	 * DELETE counterpart of addDiscussionPostRecommendation; the reply body is not checked.
	 */
	public NetworkResponse removeDiscussionPostRecommendation(Context context, String authToken, String postKey) {
		// discussionPostKey goes in the query.
		NetworkResponse responseFromAPI = removeDiscussionPostRecommendationInAPI(context, authToken, postKey);


		// Any accepted status counts.
		if (responseFromAPI.success) {
			// Returned unchanged.
			return responseFromAPI;
		} else if (responseFromAPI.message != null) {
			// The helper's text is passed on.
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			// Last default after the message check.
			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}		

	/**
	 * Toggles the best-answer mark on a post with a POST; the server decides the new state.
	 */
	public NetworkResponse discussionMessageToggleBestAnswer(Context context, String authToken, String postKey) {
		// discussionPostKey goes in the query.
		NetworkResponse responseFromAPI = discussionMessageToggleBestAnswerInAPI(context, authToken, postKey);

		// The reply body is not checked.
		if (responseFromAPI.success) {
			// Returned unchanged.
			return responseFromAPI;
		} else if (responseFromAPI.message != null) {
			// The helper's text is passed on.
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			// Last default after the message check.
			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}		

	/**
	 * Loads the contact list, from the cache unless bypassCache is set or nothing is cached.
	 */
	public NetworkResponse getContacts(Context context, String authToken, boolean isLegacyKey, boolean bypassCache) {

		// Get people from the cache.
		String cachedContactsJSON = null;
		// bypassCache skips both the memory and the stored copy.
		if (!bypassCache) {
			// Verbose log only.
			Log.v("NetworkManager", "Trying to load contact list from cache");
			// The auth key doubles as the cache key.
			String contactsJSON = getCachedContactList(context, authToken);
			// An empty cached string counts as a miss.
			if (contactsJSON != null && contactsJSON.length() > 0) {
				// Verbose log only.
				Log.v("NetworkManager", "Found cached data!");
				// Marks that no network call is needed.
				cachedContactsJSON = contactsJSON;
			}
		}
		// True only for a non-empty cached string.
		boolean wereGottenFromCache = cachedContactsJSON != null;

		// If we don't have them cached: get people from the network.
		NetworkResponse responseFromAPI = null;
		if (!wereGottenFromCache) {
			// responseFromAPI stays null when the cache was used; the check below relies on &&
			// short-circuiting so it is never read then.
			responseFromAPI = getContactsFromAPI(context, authToken);
		}
		
		// Only a failed network read returns early; cached data goes straight to parsing.
		if (!wereGottenFromCache && !responseFromAPI.success) {
			if (responseFromAPI.message != null) {
				// The helper's text is passed on.
				return new NetworkResponse(false, responseFromAPI.message);
			} else {
				// Last default after the message check.
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}
		}

		// Filled below; stays empty for an empty array.
		ArrayList<Person> people = new ArrayList<Person>();

		// Replaced below by the cached or fetched text.
		String contactsJSON = "";
		// Cached text needs no re-caching.
		if (wereGottenFromCache) {
			// Parsed exactly as stored.
			contactsJSON = cachedContactsJSON;
		} else {
			try {
				// Raw JSON from the helper.
				contactsJSON = (String)responseFromAPI.data;
				// The raw JSON is cached before it is parsed.
				setCachedContactList(context, authToken, contactsJSON);
			} catch (Exception ex) {
				// A payload that is not a String is treated as empty, which returns success with
				// an empty list below.
				contactsJSON = "";
			}
		}

		// Set by the parse below.
		JSONArray ja = null;
		if (contactsJSON == null || contactsJSON.trim().length() == 0) {
			// an empty response is not an error
			return new NetworkResponse(true, null, people);
		}
		// The text is known to be non-blank here.
		try {
			// A non-array body throws.
			ja = new JSONArray(contactsJSON);
		} catch (JSONException e) {
			// Logged; the null array decides the result.
			Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): "+e.getMessage());
			if (e.getMessage() == null)
				e.printStackTrace();
		}
		// Non-blank text that is not a JSON array is a failure, unlike an empty body.
		if (ja == null) {
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}

		// Read once and reused as the loop bound.
		int len = ja.length();
		// An empty array returns an empty list.
		if (len > 0) {
			// Contacts keep the API's order.
			for (int i = 0; i < len; i++) {
				try {
					// Throws for a non-object element; the catch skips it.
					JSONObject jo = ja.getJSONObject(i);
					// Missing key becomes an empty string, which also skips the profile caching
					// below.
					String contactKey = jo.optString("ContactKey");

					// Contacts freshly loaded from the network are also cached as single user profiles
					if (!wereGottenFromCache && contactKey.length() > 0)
						setCachedUserProfile(context, authToken, contactKey, isLegacyKey, "{\"contacts\":[" + jo.toString() + "]}");

					// Filled from FirstName and LastName or from DisplayName.
					String firstName = "";
					String lastName = "";

					// Both names must be non-empty; otherwise DisplayName is split instead.
					if (jo.optString("FirstName").length() > 0 && jo.optString("LastName").length() > 0) {
						// Taken as sent.
						firstName = jo.optString("FirstName");
						lastName = jo.optString("LastName");
					} else {
						// Missing DisplayName gives an empty string, which ends up as an empty
						// last name.
						String fullDisplayName = jo.optString("DisplayName");

						// The last word of the display name is the last name, the words before it the first name
						List<String> fullDisplayNameParts = new ArrayList<String>(Arrays.asList(fullDisplayName.split(" ")));
						
						// A display name of three words A B C gives lastName C and firstName A B;
						// a single word goes to lastName and firstName stays empty.
						if (fullDisplayNameParts.size() > 1) {
							// The last word becomes the last name.
							lastName = fullDisplayNameParts.get(fullDisplayNameParts.size()-1);
							// Rebuilds the first name from all words but the last.
							StringBuilder firstNameParts = new StringBuilder();
							for (String part : fullDisplayNameParts.subList(0, fullDisplayNameParts.size()-1)) {
								// Single spaces between words; runs of spaces leave empty parts,
								// which add extra spaces.
								if (firstNameParts.length() > 0) {
									firstNameParts.append(' ');
								}
								// Appends the next word.
								firstNameParts.append(part);
							}

							// All words but the last, joined by spaces.
							firstName = firstNameParts.toString();
						} else {
							lastName = fullDisplayName; // failsafe
						}
					}

					// Chosen below from the two picture fields.
					String photoUrl;
					// LargePictureUrl wins when present and non-empty.
					if (jo.has("LargePictureUrl") && jo.opt("LargePictureUrl") != null && jo.optString("LargePictureUrl").length() > 0) {
						photoUrl = jo.optString("LargePictureUrl");
					} else {
						// Fallback; may be empty.
						photoUrl = jo.optString("PictureUrl");
					}
					// A protocol-relative URL gets "http:" prepended.
					if (photoUrl.startsWith("//"))
						photoUrl = "http:"+photoUrl;
					
					// Stays false unless IsCompany is present and non-empty.
					boolean isCompany = false;
					// Only a present, non-empty value is read.
					if (jo.has("IsCompany") && jo.opt("IsCompany") != null && jo.optString("IsCompany").length() > 0) {
						isCompany = jo.optBoolean("IsCompany");
					}

					// Filled from the first work history entry, if any.
					String workOrg = "";

					try {
						// getJSONArray throws when WorkHistory is missing or not an array, and the
						// catch below leaves workOrg empty; only the first entry is used.
						JSONObject workO = jo.getJSONArray("WorkHistory").optJSONObject(0);
						if (workO != null) { // contact may not have a work history entry
							// Organization name of the first entry.
							workOrg = workO.optString("OrganizationName");
						}
					} catch (JSONException badWorkHistory) {
						// Missing work history gives an empty organization.
						workOrg = "";
					}

					// The null argument leaves that Person field unset for contacts.
					people.add(new Person(contactKey, firstName, lastName, null, photoUrl, workOrg, isCompany));
				} catch (JSONException e) {
					// strange error. Just log it and continue
					Log.w("NetworkManager", "Error parsing JSON: "+e.getMessage());
				}
			}
		}

		// Success with the contacts that parsed, from cache or network.
		return new NetworkResponse(true, null, people);
	}

	public NetworkResponse searchDirectory(Context context, String authToken,
			String optionalSearchTerm,
			boolean searchAllAddresses,
			String memberStatusCode,
			boolean searchOnlyCompanies,
			boolean overrideOptOut,
			String relationshipCode,
			boolean includeMiddleNameInResults,
			boolean limitToAcceptedTerms) {

		// Get people from the network
		NetworkResponse responseFromAPI = getDirectoryResultsFromAPI(context, authToken, optionalSearchTerm, searchAllAddresses, memberStatusCode, searchOnlyCompanies, overrideOptOut, relationshipCode, includeMiddleNameInResults, limitToAcceptedTerms);

		// On failure the helper's message is reused.
		if (responseFromAPI.success) {
			// Filled below; stays empty for an empty array.
			ArrayList<Person> people = new ArrayList<Person>();

			// Stays empty when the payload is not a String.
			String directoryResultsJSON = "";
			try {
				// Raw JSON from the helper.
				directoryResultsJSON = (String)responseFromAPI.data;
			} catch (Exception ex) {
				// keep the empty string
			}

			// Stays null when the body is not a JSON array.
			JSONArray ja = null;
			try {
				// An empty or non-array body throws.
				ja = new JSONArray(directoryResultsJSON);
			} catch (JSONException e) {
				// Logged; the null array decides the result.
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): "+e.getMessage());
				if (e.getMessage() == null)
					e.printStackTrace();
			}
			// Only an unreadable body fails.
			if (ja!=null) {
				// Read once and reused as the loop bound.
				int len = ja.length();
				// An empty array returns an empty list.
				if (len > 0) {
					// Results keep the API's order.
					for (int i = 0; i < len; i++) {
						try {
							// Throws for a non-object element; the catch skips it.
							JSONObject jo = ja.getJSONObject(i);

							// Missing key becomes an empty string.
							String contactKey = jo.optString("ContactKey");
							String firstName = "";
							String lastName = "";

							// Both names must be non-empty; otherwise DisplayName is split.
							if (jo.optString("FirstName").length() > 0 && jo.optString("LastName").length() > 0) {
								// Taken as sent.
								firstName = jo.optString("FirstName");
								lastName = jo.optString("LastName");
							} else {
								// Missing DisplayName gives an empty string.
								String fullDisplayName = jo.optString("DisplayName");

								// The last word of the display name is the last name, the words before it the first name
								List<String> fullDisplayNameParts = new ArrayList<String>(Arrays.asList(fullDisplayName.split(" ")));
								// As in getContacts: the last word is the last name and the rest
								// the first name; a single word goes to lastName only.
								if (fullDisplayNameParts.size() > 1) {
									// Last word becomes the last name.
									lastName = fullDisplayNameParts.get(fullDisplayNameParts.size()-1);
									// Rebuilds the first name from the remaining words.
									StringBuilder firstNameParts = new StringBuilder();
									for (String part : fullDisplayNameParts.subList(0, fullDisplayNameParts.size()-1)) {
										// Single spaces between words.
										if (firstNameParts.length() > 0) {
											firstNameParts.append(' ');
										}
										// Appends the next word.
										firstNameParts.append(part);
									}

									// All words but the last.
									firstName = firstNameParts.toString();
								} else {
									lastName = fullDisplayName; // failsafe
								}
							}

							// Directory results carry no photo, organization or company flag;
							// those arguments are empty or false.
							people.add(new Person(contactKey, firstName, lastName, null, "", "", false));

						} catch (JSONException e) {
							// strange error. Just log it and continue
							Log.w("NetworkManager", "Error parsing JSON: "+e.getMessage());
						}
					}
				}
			} else {
				// The body was not a JSON array.
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}

			// Success with the people that parsed.
			return new NetworkResponse(true, null, people);
		} else if (responseFromAPI.message != null) {
			// The helper's text is passed on.
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			// Last default after the message check.
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}
	
	/**
	 * Loads the announcements.
	 */
	public NetworkResponse getAnnouncements(Context context, String authToken, String announcementTypeFilter, Boolean includeAnnouncementsWithNoType,
			String communityKey, String micrositeGroupTypeRouteDesignKey, String sortDirection, Integer numAnnouncements) {
		// All filters go into the query string; null or empty text filters are left out and
		// maxResults is left out when null.
		NetworkResponse responseFromAPI = getAnnouncementsFromAPI(context, authToken, announcementTypeFilter, includeAnnouncementsWithNoType, 
				communityKey, micrositeGroupTypeRouteDesignKey, sortDirection, numAnnouncements);

		// On failure the helper's message is reused.
		if (responseFromAPI.success) {
			// Filled below; stays empty for an empty array.
			ArrayList<Announcement> announcements = new ArrayList<Announcement>();

			// Stays empty when the payload is not a String.
			String announcementsJSON = "";
			try {
				// Raw JSON from the helper.
				announcementsJSON = (String) responseFromAPI.data;
			} catch (Exception ex) {
				// keep the empty string
			}

			// Stays null when the body is not a JSON array.
			JSONArray ja = null;
			try {
				// An empty or non-array body throws.
				ja = new JSONArray(announcementsJSON);
			} catch (JSONException e) {
				// Logged; the null array decides the result.
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				if (e.getMessage() == null)
					e.printStackTrace();
			}
			// Only an unreadable body fails.
			if (ja != null) {
				// Read once and reused as the loop bound.
				int len = ja.length();
				// An empty array returns an empty list.
				if (len > 0) {
					// Announcements keep the API's order.
					for (int i = 0; i < len; i++) {
						try {
							// Throws for a non-object element; the catch skips it.
							JSONObject jo = ja.getJSONObject(i);

							// Missing text fields become empty strings.
							String title = jo.optString("AnnouncementTitle");
							String body = jo.optString("AnnouncementText");
							String linkURL = jo.optString("LinkUrl");
							String actionText = jo.optString("LinkText"); 
							// The announcement key is used as its id.
							String announcementID = jo.optString("AnnouncementKey");

							// dateTimeParser accepts ISO forms with or without time and offset; a
							// missing or rejected CreatedOn throws IllegalArgumentException, which
							// the catch below turns into dropping that announcement.
							DateTime createdAt = ISODateTimeFormat.dateTimeParser().parseDateTime(jo.optString("CreatedOn"));

							// Built from the fields above and the parsed creation time.
							Announcement announcement = new Announcement(
									title, body, linkURL, actionText, announcementID, createdAt
									);

							// Added in API order.
							announcements.add(announcement);

						} catch (JSONException | IllegalArgumentException e) {
							// strange error. Just log it and continue
							Log.w("NetworkManager","Error parsing JSON: "+e.getMessage());
						}
					}
				}
			} else {
				// The body was not a JSON array.
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}

			// Success with the announcements that parsed.
			return new NetworkResponse(true,null,announcements);
		} else if (responseFromAPI.message != null) {
			// The helper's text is passed on.
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			// Last default after the message check.
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}

	}


	/**
	 * Retrieves upcoming events from the MemberCentric service.
	 * 
	 * @param context The current context.
	 * @param apiKey The MemberCentric API Key
	 * @param limit The maximum number of events to request.
	 * @return The events retrieved from the service
	 */
	public NetworkResponse getEvents(Context context, String apiKey, Integer limit) {
		// limit is sent as maxRecords only when positive.
		NetworkResponse response = getEventsFromAPI(context, apiKey, limit);
		// On failure the helper's message is reused.
		if(response.success) {
			// Filled below; stays empty for an empty array.
			ArrayList<Event> list = new ArrayList<Event>();
			// Stays empty when the payload is not a String.
			String dataString = "";
			try { 
				// Raw JSON from the helper.
				dataString = (String) response.data;
			}
			catch(Exception ex) { }
				
			// Stays null when the body is not a JSON array.
			JSONArray jsonArray = null;
			try {
				// An empty or non-array body throws.
				jsonArray = new JSONArray(dataString);
			} catch (JSONException ex) {
				// Logged; the null array decides the result.
				Log.w("NetworkManager","Could not parse JSON data (maybe empty response?): " + ex.getMessage());
				if(ex.getMessage()==null) {
					ex.printStackTrace();
				}
			}
			// Only an unreadable body fails.
			if(jsonArray==null) {
				// The body was not a JSON array.
				return new NetworkResponse(false,context.getString(R.string.ErrorUnableToLoad));
			}
			else if(jsonArray.length() <= 0) {
				// Empty array: success with an empty list.
				return new NetworkResponse(true,null,list);
			}
			else {
				// Events keep the API's order.
				for(int i=0;i < jsonArray.length();i++) {
					try {
						// Throws for a non-object element; the catch skips it.
						JSONObject obj = jsonArray.getJSONObject(i);
						
						// Missing text fields become empty strings.
						String key = obj.optString("EventKey");
						String title = obj.optString("EventTitle");
						String description = obj.optString("EventDescription");
						// Address is optional.
						JSONObject addressObj = obj.optJSONObject("Address");
						// Stays empty without an Address.
						String location = "";
						if(addressObj != null) {
							// Only the one-line formatted address is used as the location.
							location = addressObj.optString("FormattedAddressOneLine");
						}
						// Both times are read as UTC strings.
						String startDate = obj.optString("StartDateTimeUTC");
						String endDate = obj.optString("EndDateTimeUTC");
											
						// Chosen below from the two picture fields.
						String imgUrl = "";
						// LargePictureUrl wins when present and non-empty.
						if(obj.has("LargePictureUrl") && obj.opt("LargePictureUrl") != null && obj.optString("LargePictureUrl").length() > 0) {
							imgUrl = obj.optString("LargePictureUrl"); // prefer large images
						}
						else {
							// Fallback; may be empty.
							imgUrl = obj.optString("PictureUrl");
						}
						
						// Missing links become empty strings.
						String infoUrl = obj.optString("LinkToEventDetails");
						String regUrl = obj.optString("RegRedirectURL");
																		
						// Parses in UTC; each result is then moved into the device's default zone.
						DateTimeFormatter parser = ISODateTimeFormat.dateTime().withZoneUTC();
													
						// A missing start time defaults to now rather than null.
						DateTime startDateTime = DateTime.now().withZone(DateTimeZone.getDefault());
						// Only non-empty text is parsed.
						if(startDate!=null && startDate.length()>0) {
							try {
								// Short values are padded with ".00Z" after their first 19
								// characters so the millisecond format matches.
								if(startDate.length() < TIMESTAMP_LENGTH) { // dates are sometimes returned without milliseconds in API
									startDate = startDate.substring(0, 19) + ".00Z";
								}
								// The instant stays the same; only the zone used for display
								// changes.
								startDateTime = parser.parseDateTime(startDate).withZone(DateTimeZone.getDefault());
							}
							catch(Exception ex) {
								// Any parse failure, including substring on a value shorter than
								// 19 characters, falls back to now.
								startDateTime = DateTime.now().withZone(DateTimeZone.getDefault());
							}
						}
						
						// A missing end time also defaults to now.
						DateTime endDateTime = DateTime.now().withZone(DateTimeZone.getDefault());
						// Only non-empty text is parsed.
						if(endDate!=null && endDate.length()>0) {
							try {
								// Same padding rule as the start time.
								if(endDate.length() < TIMESTAMP_LENGTH) { // dates are sometimes returned without milliseconds in API
									endDate = endDate.substring(0, 19) + ".00Z";
								}
								// Moved into the device's default zone.
								endDateTime = parser.parseDateTime(endDate).withZone(DateTimeZone.getDefault());
							}
							catch(Exception ex) {
								// Failure falls back to now.
								endDateTime = DateTime.now().withZone(DateTimeZone.getDefault());
							}
						}
						
						// Built with local-zone start and end times.
						list.add(new Event(key,title,description,location,startDateTime,endDateTime,"",imgUrl,infoUrl,regUrl));
						
					}
					catch(JSONException ex) {
						// A non-object element is logged and skipped.
						Log.w("NetworkManager","Error parsing JSON: " + ex.getMessage());
					}
				}
				// Success with the events that parsed.
				return new NetworkResponse(true,null,list);
			}
		}
		else {
			if(response.message!=null) {
				// The helper's text is passed on.
				return new NetworkResponse(false,response.message);
			}
			else {
				// Last default after the message check.
				return new NetworkResponse(false,context.getString(R.string.ErrorUnableToLoad));
			}
		}
	}
	
	
	/**
	 * Retrieves the specified number of messages from the MemberCentric service.
	 * 
	 * @param context The current context.
	 * @param apiKey The MemberCentric API Key
	 * @param firstRecord The first record to request (to support pagination of the inbox).
	 * @param maxRecords the maximum number of messages allowed per page.
	 * @return The messages retrieved from the service
	 */
	public NetworkResponse getInboxMessages(Context context, String apiKey, Integer firstRecord, Integer maxRecords, boolean getSent) {
		// firstRecord and maxRecords are left out of the query when null or not positive; getSent
		// switches to the sent folder.
		NetworkResponse response = getInboxMessagesFromAPI(context, apiKey, firstRecord, maxRecords, getSent);
		// On failure the helper's message is reused.
		if(response.success) {
			// Filled below; stays empty for an empty array.
			ArrayList<InboxMessage> list = new ArrayList<InboxMessage>();
			// Stays empty when the payload is not a String.
			String dataString = "";
			try { 
				// Raw JSON from the helper.
				dataString = (String) response.data;
			}
			catch(Exception ex) { }
				
			// Stays null when the body is not a JSON array.
			JSONArray jsonArray = null;
			try {
				// An empty or non-array body throws.
				jsonArray = new JSONArray(dataString);
			} catch (JSONException ex) {
				// Logged; the null array decides the result.
				Log.w("NetworkManager","Could not parse JSON data (maybe empty response?): " + ex.getMessage());
				if(ex.getMessage()==null) {
					ex.printStackTrace();
				}
			}
			// Only an unreadable body fails.
			if(jsonArray==null) {
				// The body was not a JSON array.
				return new NetworkResponse(false,context.getString(R.string.ErrorUnableToLoad));
			}
			else if(jsonArray.length() <= 0) {
				// Empty array: success with an empty list.
				return new NetworkResponse(true,null,list);
			}
			else {
				// Messages keep the API's order.
				for(int i=0;i < jsonArray.length();i++) {
					try {
						// Throws for a non-object element; the catch skips it.
						JSONObject obj = jsonArray.getJSONObject(i);
						
						// Missing text fields become empty strings.
						String messageKey = obj.optString("MessageKey");
						String key = obj.optString("FromContactKey");
						// Parsed into a DateTime below.
						String sentOn = obj.optString("SentOn");
						String subject = obj.optString("Subject");
						String message = obj.optString("Message");
						boolean isRead = obj.optBoolean("IsRead",true); // default to true if not found
						
						// Sender fields, each empty when missing.
						String senderFirstName = obj.optString("FromFirstName");
						String senderLastName = obj.optString("FromLastName");
						String senderDisplayName = obj.optString("FromDisplayName");
						String senderUrl = obj.optString("LinkToSenderProfile");
						
						// Recipient fields, each empty when missing.
						String recipientContactKey = obj.optString("ToContactKey");
						String recipientFirstName = obj.optString("ToFirstName");
						String recipientLastName = obj.optString("ToLastName");
						String recipientDisplayName = obj.optString("ToDisplayName");
						String recipientUrl = obj.optString("LinkToRecipientProfile");
						String recipientSmallImgUrl = obj.optString("LinkToRecipientSmallImage");
						String recipientLargeImgUrl = obj.optString("LinkToRecipientLargeImage");
						String senderSmallImgUrl = obj.optString("LinkToSenderSmallImage");
						String senderLargeImgUrl = obj.optString("LinkToSenderLargeImage");
						// optBoolean without a default yields false when IsSenderCompany is
						// missing.
						boolean senderIsCompany = obj.optBoolean("IsSenderCompany");
							
						// create date object for display and for sorting
						DateTimeFormatter parser = ISODateTimeFormat.dateTime().withZoneUTC();
													
						// A missing SentOn defaults to now in the device's zone.
						DateTime sentOnDateTime = DateTime.now().withZone(DateTimeZone.getDefault());						
						// Only non-empty text is parsed.
						if(sentOn!=null && sentOn.length()>0) {
							try {
								// Short values are padded with ".00Z" after their first 19
								// characters.
								if(sentOn.length() < TIMESTAMP_LENGTH) { // dates are sometimes returned without milliseconds in API
									sentOn = sentOn.substring(0, 19) + ".00Z";
								}
								// Parsed as UTC and moved into the device's default zone.
								sentOnDateTime = parser.parseDateTime(sentOn).withZone(DateTimeZone.getDefault());
							}
							catch(Exception ex) {
								// Failure falls back to now.
								sentOnDateTime = DateTime.now().withZone(DateTimeZone.getDefault());
							}
						}
						
						// Built from every field read above.
						InboxMessage inboxMessage = new InboxMessage(messageKey, key, sentOnDateTime, subject, message, isRead, senderFirstName, senderLastName, senderDisplayName, senderUrl, recipientContactKey, recipientFirstName, recipientLastName, recipientDisplayName, recipientUrl, recipientSmallImgUrl, recipientLargeImgUrl, senderSmallImgUrl, senderLargeImgUrl, senderIsCompany);
						// The sort date is the same value as the sent time.
						inboxMessage.setSortDate(sentOnDateTime);
						// Added in API order.
						list.add(inboxMessage);
						
					}
					catch(JSONException ex) {
						// A non-object element is logged and skipped.
						Log.w("NetworkManager","Error parsing JSON: " + ex.getMessage());
					}
				}
				// Success with the messages that parsed.
				return new NetworkResponse(true,null,list);
			}
		}
		else {
			if(response.message!=null) {
				// The helper's text is passed on.
				return new NetworkResponse(false,response.message);
			}
			else {
				// Last default after the message check.
				return new NetworkResponse(false,context.getString(R.string.ErrorUnableToLoad));
			}
		}
	}
	
	
	/**
	 * Marks an inbox message as read in the service.
	 * 
	 * @param context The current context.
	 * @param apiKey The MemberCentric API Key
	 * @param messageKey The key of the message to mark as read
	 * @return a NetworkResponse indicating whether the operation was successful
	 */
	public NetworkResponse markInboxMessageAsRead(Context context, String apiKey, String messageKey) {
		// Verbose log, including the key.
		Log.v("NetworkManager","Marking inbox message " + messageKey + " as read in API...");
		// POST with messageKey in the query and no body.
		NetworkResponse response = markInboxMessageAsReadInAPI(context, apiKey, messageKey);
		// The reply body is not checked.
		if(response.success) {
			// Verbose log only.
			Log.v("NetworkManager","Message marked as read successfully.");
			// Returned unchanged.
			return response;
		}
		else {
			if(response.message!=null) {
				// The helper's text is passed on.
				return new NetworkResponse(false,response.message);
			}
			else {
				// Last default after the message check.
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}
		}
	}
	
	
	/**
	 * Sends a message to a contact in the service.
	 * 
	 * @param context The current context.
	 * @param apiKey The MemberCentric API Key
	 * @param subject the subject of the message
	 * @param body the message body
	 * @param contactKey the intended recipient of the message
	 * @param replyMessageKey the message being replied to
	 * @return a NetworkResponse indicating whether the operation was successful
	 */
	public NetworkResponse sendInboxMessage(Context context, String apiKey, String subject, String body, String contactKey, String replyMessageKey) {
		// With both keys given the contact key wins, so a new message is sent rather than a reply;
		// with neither, the helper fails before any request.
		NetworkResponse response = sendInboxMessageInAPI(context, apiKey, subject, body, contactKey, replyMessageKey);
		// A true first element in the reply array is required, not just an accepted status.
		if(response.success) { // success also requires the response body to hold true
			// Raw reply text from the helper.
			String dataString = (String) response.data;
			try { 
				// Throws for a body that is not a JSON array.
				JSONArray jsonArray = new JSONArray(dataString);
				// getBoolean throws on an empty array or a non-boolean first element.
				if(jsonArray.getBoolean(0)) {
					// Returned unchanged.
					return response;
				}
				else {
					// Logged when the flag is false.
					Log.e("NetworkManager","Send inbox message request returned an unexpected response");
					// Reported as ErrorServiceUnavailable.
					return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
				}
			}
			catch(Exception ex) {
				// Logged when the reply could not be read.
				Log.e("NetworkManager","Unable to verify request success: " + ex.getMessage());
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}			
		}
		else {
			if(response.message!=null) {
				// Includes the helper's own text when neither key was given.
				return new NetworkResponse(false,response.message);
			}
			else {
				// Last default after the message check.
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}
		}
	}
	
	/**
	 * Deletes messages from the inbox in the service.
	 * 
	 * @param context The current context.
	 * @param apiKey The MemberCentric API Key
	 * @param messageKeys The keys of the messages to delete
	 * @return a NetworkResponse indicating whether the operation was successful
	 */
	public NetworkResponse deleteInboxMessages(Context context, String apiKey, ArrayList<String> messageKeys) {
		// An empty or null key list fails in the helper before any request.
		NetworkResponse response = deleteInboxMessagesInAPI(context, apiKey, messageKeys);
		// The reply body is not checked.
		if(response.success) {
			// Returned unchanged.
			return response;
		}
		else {
			// The helper's message, including the server's, is dropped here; callers always see
			// ErrorServiceUnavailable on failure.
			return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
		}
	}
	
	/**
	 * Retrieves the list of friend requests from the MemberCentric service.
	 * 
	 * @param context The current context.
	 * @param apiKey The MemberCentric API Key
	 * @param sentRequests A boolean indicating if the sent, rather than the received, pending friend requests should be returned
	 * @return The friend requests retrieved from the service
	 */
	public NetworkResponse getFriendRequests(Context context, String apiKey, boolean sentRequests) {
		// sentRequests picks pending sent requests instead of pending received ones.
		NetworkResponse response = getFriendRequestsFromAPI(context, apiKey, sentRequests);
		// On failure the helper's message is reused.
		if(response.success) {
			// Filled below; stays empty for an empty array.
			ArrayList<FriendRequest> list = new ArrayList<FriendRequest>();
			// Stays empty when the payload is not a String.
			String dataString = "";
			try { 
				// Raw JSON from the helper.
				dataString = (String) response.data;
			}
			catch(Exception ex) { }
				
			// Stays null when the body is not a JSON array.
			JSONArray jsonArray = null;
			try {
				// An empty or non-array body throws.
				jsonArray = new JSONArray(dataString);
			} catch (JSONException ex) {
				// Logged; the null array decides the result.
				Log.w("NetworkManager","Could not parse JSON data (maybe empty response?): " + ex.getMessage());
				if(ex.getMessage()==null) {
					ex.printStackTrace();
				}
			}
			// Only an unreadable body fails.
			if(jsonArray==null) {
				// The body was not a JSON array.
				return new NetworkResponse(false,context.getString(R.string.ErrorUnableToLoad));
			}
			else if(jsonArray.length() <= 0) {
				// Empty array: success with an empty list.
				return new NetworkResponse(true,null,list);
			}
			else {
				// Requests keep the API's order.
				for(int i=0;i < jsonArray.length();i++) {
					try {
						// Throws for a non-object element; the catch skips it.
						JSONObject obj = jsonArray.getJSONObject(i);
						
						// Missing text fields become empty strings.
						String requestKey = obj.optString("FriendRequestRecordKey");
						String requestorContactKey = obj.optString("RequestorContactKey");
						String requesteeContactKey = obj.optString("RequesteeContactKey");
						String requestedByContactKey = obj.optString("RequestedByContactKey");
						String invitedOn = obj.optString("InvitedOn");
						String acceptedOn = obj.optString("AcceptedOn");
						// Missing IsActive gives false.
						boolean isActive = obj.optBoolean("IsActive");
						String requestedDate = obj.optString("RequestedDate");
						
						// Profile fields of the other party, each empty when missing.
						String firstName = obj.optString("FirstName");
						String lastName = obj.optString("LastName");
						String displayName = obj.optString("DisplayName");
						String profileLink = obj.optString("LinkToProfile");
						String smallPhotoLink = obj.optString("LinkToSmallImage");
						String largePhotoLink = obj.optString("LinkToLargeImage");	
						// Missing IsCompany gives false.
						boolean isCompany = obj.optBoolean("IsCompany");						
												
						// create date object for display and for sorting
						DateTimeFormatter parser = ISODateTimeFormat.dateTime().withZoneUTC();			
						// Missing dates default to now, but a date that fails to parse becomes
						// null for invitedOn and acceptedOn while requestedDate falls back to now.
						DateTime invitedOnDateTime = DateTime.now();
						DateTime acceptedOnDateTime = DateTime.now();
						DateTime requestedDateDateTime = DateTime.now();
						// Only non-empty text is parsed.
						if(invitedOn!=null && invitedOn.length()>0) {
							try {
								// Short values are padded with ".00Z" after their first 19
								// characters.
								if(invitedOn.length() < TIMESTAMP_LENGTH) { // dates are sometimes returned without milliseconds in API
									invitedOn = invitedOn.substring(0, 19) + ".00Z";
								}
								// Parsed as UTC and moved into the device's default zone.
								invitedOnDateTime = parser.parseDateTime(invitedOn).withZone(DateTimeZone.getDefault());						
							}
							catch(Exception ex) {
								// Unparsable invitedOn becomes null.
								invitedOnDateTime = null;
							}
						}
						// Only non-empty text is parsed.
						if(acceptedOn!=null && acceptedOn.length()>0) {
							try {
								// Same padding rule.
								if(acceptedOn.length() < TIMESTAMP_LENGTH) { // dates are sometimes returned without milliseconds in API
									acceptedOn = acceptedOn.substring(0, 19) + ".00Z";
								}
								// Moved into the device's default zone.
								acceptedOnDateTime = parser.parseDateTime(acceptedOn).withZone(DateTimeZone.getDefault());	
							}
							catch(Exception ex) {
								// Unparsable acceptedOn becomes null.
								acceptedOnDateTime = null;
							}
						}
						// Only non-empty text is parsed.
						if(requestedDate!=null && requestedDate.length()>0) {
							try {
								// Same padding rule.
								if(requestedDate.length() < TIMESTAMP_LENGTH) { // dates are sometimes returned without milliseconds in API
									requestedDate = requestedDate.substring(0, 19) + ".00Z";
								}
								// Moved into the device's default zone.
								requestedDateDateTime = parser.parseDateTime(requestedDate).withZone(DateTimeZone.getDefault());						
							}
							catch(Exception ex) {
								// Unparsable requestedDate falls back to now.
								requestedDateDateTime = DateTime.now().withZone(DateTimeZone.getDefault());
							}
						}
						
						// Built from every field read above.
						FriendRequest friendRequest = new FriendRequest(requestKey, requestorContactKey, requesteeContactKey, requestedByContactKey, invitedOnDateTime, acceptedOnDateTime, isActive, requestedDateDateTime, firstName, lastName, displayName, profileLink, smallPhotoLink, largePhotoLink, isCompany);
						// Sorting uses invitedOn, which can be null after a parse failure.
						friendRequest.setSortDate(invitedOnDateTime);
						// Added in API order.
						list.add(friendRequest);
						
					}
					catch(JSONException ex) {
						// A non-object element is logged and skipped.
						Log.w("NetworkManager","Error parsing JSON: " + ex.getMessage());
					}
				}
				// Success with the requests that parsed.
				return new NetworkResponse(true,null,list);
			}
		}
		else {
			if(response.message!=null) {
				// The helper's text is passed on.
				return new NetworkResponse(false,response.message);
			}
			else {
				// Last default after the message check.
				return new NetworkResponse(false,context.getString(R.string.ErrorUnableToLoad));
			}
		}
	}
	
	
	/**
	 * Accepts a friend request in the service.
	 * 
	 * @param context The current context.
	 * @param apiKey The MemberCentric API Key
	 * @param requestKey the key of the friend request
	 * @return a NetworkResponse indicating whether the operation was successful
	 */
	public NetworkResponse acceptFriendRequest(Context context, String apiKey, String requestKey) {
		// POST with friendRequestRecordKey in the query.
		NetworkResponse response = acceptFriendRequestInAPI(context, apiKey, requestKey);
		// A true first element in the reply array is required.
		if(response.success) { // success also requires the response body to hold true
			// Raw reply text from the helper.
			String dataString = (String) response.data;
			try { 
				// Throws for a body that is not a JSON array.
				JSONArray jsonArray = new JSONArray(dataString);
				// getBoolean throws on an empty array or a non-boolean first element.
				if(jsonArray.getBoolean(0)) {
					// Returned unchanged.
					return response;
				}
				else {
					// Logged when the flag is false.
					Log.e("NetworkManager","Accept contact request request returned an unexpected response");
					// Reported as ErrorServiceUnavailable.
					return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
				}
			}
			catch(Exception ex) {
				// Logged when the reply could not be read.
				Log.e("NetworkManager","Unable to verify request success: " + ex.getMessage());
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}			
		}
		else {
			if(response.message!=null) {
				// The helper's text is passed on.
				return new NetworkResponse(false,response.message);
			}
			else {
				// Last default after the message check.
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}
		}
	}
	
	/**
	 * Rejects a friend request in the service.
	 * 
	 * @param context The current context.
	 * @param apiKey The MemberCentric API Key
	 * @param requestKey the key of the friend request
	 * @return a NetworkResponse indicating whether the operation was successful
	 */
	public NetworkResponse rejectFriendRequest(Context context, String apiKey, String requestKey) {
		// Same flow as acceptFriendRequest against the reject endpoint.
		NetworkResponse response = rejectFriendRequestInAPI(context, apiKey, requestKey);
		// A true first element in the reply array is required.
		if(response.success) { // success also requires the response body to hold true
			// Raw reply text from the helper.
			String dataString = (String) response.data;
			try { 
				// Throws for a body that is not a JSON array.
				JSONArray jsonArray = new JSONArray(dataString);
				// getBoolean throws on an empty array or a non-boolean first element.
				if(jsonArray.getBoolean(0)) {
					// Returned unchanged.
					return response;
				}
				else {
					// Logged when the flag is false.
					Log.e("NetworkManager","Reject contact request returned an unexpected response");
					// Reported as ErrorServiceUnavailable.
					return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
				}
			}
			catch(Exception ex) {
				// Logged when the reply could not be read.
				Log.e("NetworkManager","Unable to verify request success: " + ex.getMessage());
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}			
		}
		else {
			if(response.message!=null) {
				// The helper's text is passed on.
				return new NetworkResponse(false,response.message);
			}
			else {
				// Last default after the message check.
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}
		}
	}
	
	/**
	 * Sends a friend request to a contact in the service.
	 * 
	 * @param context The current context.
	 * @param apiKey The MemberCentric API Key
	 * @param requesteeKey the key of the contact receiving the request
	 * @return a NetworkResponse indicating whether the operation was successful
	 */
	public NetworkResponse sendFriendRequest(Context context, String apiKey, String requesteeKey) {
		// POST with contactKey in the query; an empty key adds no parameter.
		NetworkResponse response = sendFriendRequestInAPI(context, apiKey, requesteeKey);
		// A true first element in the reply array is required.
		if(response.success) { // success also requires the response body to hold true
			// Raw reply text from the helper.
			String dataString = (String) response.data;
			try { 
				// Throws for a body that is not a JSON array.
				JSONArray jsonArray = new JSONArray(dataString);
				// getBoolean throws on an empty array or a non-boolean first element.
				if(jsonArray.getBoolean(0)) {
					// Returned unchanged.
					return response;
				}
				else {
					// Logged when the flag is false.
					Log.e("NetworkManager","Send contact request request returned an unexpected response");
					// Reported as ErrorServiceUnavailable.
					return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
				}
			}
			catch(Exception ex) {
				// Logged when the reply could not be read.
				Log.e("NetworkManager","Unable to verify request success: " + ex.getMessage());
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}			
		}
		else {
			if(response.message!=null) {
				// The helper's text is passed on.
				return new NetworkResponse(false,response.message);
			}
			else {
				// Last default after the message check.
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}
		}
	}
	
	
	/**
	 * Socially unfriends (opposite of friending) a friend in the service.
	 * 
	 * @param context The current context.
	 * @param apiKey The MemberCentric API Key
	 * @param contactKey the key of the contact to unfriend
	 * @return a NetworkResponse indicating whether the operation was successful
	 */
	public NetworkResponse unfriend(Context context, String apiKey, String contactKey) {
		// POST with contactKey in the query.
		NetworkResponse response = unfriendInAPI(context, apiKey, contactKey);
		// A true first element in the reply array is required.
		if(response.success) { // success also requires the response body to hold true
			// Raw reply text from the helper.
			String dataString = (String) response.data;
			try { 
				// Throws for a body that is not a JSON array.
				JSONArray jsonArray = new JSONArray(dataString);
				// getBoolean throws on an empty array or a non-boolean first element.
				if(jsonArray.getBoolean(0)) {
					// Returned unchanged.
					return response;
				}
				else {
					// Logged when the flag is false.
					Log.e("NetworkManager","Remove contact request returned an unexpected response");
					// Reported as ErrorServiceUnavailable.
					return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
				}
			}
			catch(Exception ex) {
				// Logged when the reply could not be read.
				Log.e("NetworkManager","Unable to verify request success: " + ex.getMessage());
				// Reported as ErrorServiceUnavailable.
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}			
		}
		else {
			if(response.message!=null) {
				// The helper's text is passed on.
				return new NetworkResponse(false,response.message);
			}
			else {
				// Last default after the message check.
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}
		}
	}
	
	/**
	 * Retrieves the list of community invitations from the MemberCentric service.
	 * 
	 * @param context The current context.
	 * @param apiKey The MemberCentric API Key
	 * @return The community invitations retrieved from the service
	 */
	public NetworkResponse getCommunityInvitations(Context context, String apiKey) {
		// Lists the community invitations addressed to the signed-in user.
		NetworkResponse response = getCommunityInvitationsFromAPI(context, apiKey);
		// On failure the helper's message is reused.
		if(response.success) {
			// Filled below; stays empty for an empty array.
			ArrayList<CommunityInvitation> list = new ArrayList<CommunityInvitation>();
			// Stays empty when the payload is not a String.
			String dataString = "";
			try { 
				// Raw JSON from the helper.
				dataString = (String) response.data;
			}
			catch(Exception ex) { }
				
			// Stays null when the body is not a JSON array.
			JSONArray jsonArray = null;
			try {
				// An empty or non-array body throws.
				jsonArray = new JSONArray(dataString);
			} catch (JSONException ex) {
				// Logged; the null array decides the result.
				Log.w("NetworkManager","Could not parse JSON data (maybe empty response?): " + ex.getMessage());
				if(ex.getMessage()==null) {
					ex.printStackTrace();
				}
			}
			// Only an unreadable body fails.
			if(jsonArray==null) {
				// The body was not a JSON array.
				return new NetworkResponse(false,context.getString(R.string.ErrorUnableToLoad));
			}
			else if(jsonArray.length() <= 0) {
				// Empty array: success with an empty list.
				return new NetworkResponse(true,null,list);
			}
			else {
				// Invitations keep the API's order.
				for(int i=0;i < jsonArray.length();i++) {
					try {
						// Throws for a non-object element; the catch skips it.
						JSONObject obj = jsonArray.getJSONObject(i);
						
						// Missing text fields become empty strings.
						String invitationKey = obj.optString("CommunityInvitationKey");
						String contactKey = obj.optString("ContactKey");
						String communityKey = obj.optString("CommunityKey");
						String communityName = obj.optString("CommunityName");
						String invitedByContactKey = obj.optString("InvitedByContactKey");
						String invitedByDisplayName = obj.optString("InvitedByDisplayName");
						String invitationText = obj.optString("InvitationText");
						String contactFirstLast = obj.optString("ContactFirstLast");
						String contactName = obj.optString("ContactName");
						String comment = obj.optString("Comment");
						String invitedBySmallPic = obj.optString("LinkToInvitedBySmallImage");
						String invitedByLargePic = obj.optString("LinkToInvitedByLargeImage");
						String invitedOn = obj.optString("InvitedOn");
						String endDate = obj.optString("EndDate");
						// Read under the lowercase key isActive; false when missing.
						boolean isActive = obj.optBoolean("isActive");
						
						// getJSONObject throws when InvitedByContact is missing, so such an
						// invitation is skipped by the catch below.
						JSONObject invitedByObj = obj.getJSONObject("InvitedByContact");
						// Whether the sender is a company comes from the inviter's IsCompany
						// field, not from the invitation itself.
						boolean isSenderCompany = invitedByObj.optBoolean("IsCompany");
						
						
						// create date objects for display and for sorting
						DateTimeFormatter parser = ISODateTimeFormat.dateTime().withZoneUTC();
													
						// invitedOn defaults to now when missing and becomes null when unparsable.
						DateTime invitedOnDateTime = DateTime.now();
						// Only non-empty text is parsed.
						if(invitedOn!=null && invitedOn.length()>0) {
							try {
								// Short values are padded with ".00Z" after their first 19
								// characters.
								if(invitedOn.length() < TIMESTAMP_LENGTH) { // dates are sometimes returned without milliseconds in API
									invitedOn = invitedOn.substring(0, 19) + ".00Z";
								}
								// Parsed as UTC and moved into the device's default zone.
								invitedOnDateTime = parser.parseDateTime(invitedOn).withZone(DateTimeZone.getDefault());
							}
							catch(Exception ex) {
								// Unparsable invitedOn becomes null.
								invitedOnDateTime = null;
							}
						}
						
						
						// endDate defaults to now when missing and also when unparsable.
						DateTime endDateTime = DateTime.now();
						// Only non-empty text is parsed.
						if(endDate!=null && endDate.length()>0) {
							try {
								// Same padding rule.
								if(endDate.length() < TIMESTAMP_LENGTH) { // dates are sometimes returned without milliseconds in API
									endDate = endDate.substring(0, 19) + ".00Z";
								}
								// Moved into the device's default zone.
								endDateTime = parser.parseDateTime(endDate).withZone(DateTimeZone.getDefault());
							}
							catch(Exception ex) {
								// Unparsable endDate falls back to now.
								endDateTime = DateTime.now().withZone(DateTimeZone.getDefault());
							}
						}
						
						// Built from every field read above, with the company flag taken from the
						// inviter.
						CommunityInvitation communityInvitation = new CommunityInvitation(invitationKey, contactKey, communityKey, communityName, invitedByContactKey, invitedByDisplayName, invitationText, contactFirstLast, contactName, comment, invitedBySmallPic, invitedByLargePic, invitedOnDateTime, endDateTime, isActive, isSenderCompany);
						// Sorting uses invitedOn, which can be null.
						communityInvitation.setSortDate(invitedOnDateTime);
						// Added in API order.
						list.add(communityInvitation);
					}
					catch(JSONException ex) {
						// A non-object element or a missing inviter is logged and skipped.
						Log.w("NetworkManager","Error parsing JSON: " + ex.getMessage());
					}
				}
				// Success with the invitations that parsed.
				return new NetworkResponse(true,null,list);
			}
		}
		else {
			if(response.message!=null) {
				// The helper's text is passed on.
				return new NetworkResponse(false,response.message);
			}
			else {
				// Last default after the message check.
				return new NetworkResponse(false,context.getString(R.string.ErrorUnableToLoad));
			}
		}
	}
	


    /*
    * Declare functions
    */

    /**
     * Allows the user to accept an invitation to join a community.
     * @param memberKey
     * @param communityInvitationKey
     * @return
     */
    public NetworkResponse acceptCommunityInvitation(Context cxt, String memberKey, String communityInvitationKey)
    {
        /*
         * now pass the request off to the API class to perform the request
         */

        NetworkResponse results = acceptCommunityInvitationInAPI(cxt, memberKey, communityInvitationKey);

        // check the response, and return an appropriate instance of NetworkResponse to indicate success or failure
        if (results.success)
        {
            // Raw reply text; the accept helper posts the invitation key in a JSON body.
            String rawResults = (String)results.data;

            try
            {
                // Throws for a body that is not a JSON array.
                JSONArray requestSucceeded = new JSONArray(rawResults);

                // getBoolean throws on an empty array or a non-boolean first element.
                if (requestSucceeded.getBoolean(0))
                {
                    // Returned unchanged.
                    return results; // return the success response from the API
                }
                else
                {
                    // Logged when the flag is false.
                    Log.e("NetworkManager", "Accept community invitation request returned an unexpected response");
                    // Reported as ErrorServiceUnavailable.
                    return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception e)
            {
                // Logged when the reply could not be read.
                Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
                // Reported as ErrorServiceUnavailable.
                return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else
        {
            // http get failed for some reason or another
            if (results.message != null)
                return new NetworkResponse(false, results.message);
            else
                return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Allows the user to reject an invitation to join a community.
     * @param memberKey
     * @param communityInvitationKey
     * @return
     */
    public NetworkResponse rejectCommunityInvitation(Context cxt, String memberKey, String communityInvitationKey)
    {
        /*
         * pass the request off to the API class to perform the request
         */

        NetworkResponse results = rejectCommunityInvitationInAPI(cxt, memberKey, communityInvitationKey);

        // check the response, and return an appropriate instance of NetworkResponse to indicate success or failure
        if (results.success)
        {
            // Raw reply text; unlike accept, the reject helper sends the key in the query with
            // DELETE.
            String rawResults = (String)results.data;

            try
            {
                // Throws for a body that is not a JSON array.
                JSONArray requestSucceeded = new JSONArray(rawResults);

                // getBoolean throws on an empty array or a non-boolean first element.
                if (requestSucceeded.getBoolean(0))
                {
                    // Returned unchanged.
                    return results; // return the success response from the API
                }
                else
                {
                    // Logged when the flag is false.
                    Log.e("NetworkManager", "Reject community invitation request returned an unexpected response");
                    // Reported as ErrorServiceUnavailable.
                    return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception e)
            {
                // Logged when the reply could not be read.
                Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
                // Reported as ErrorServiceUnavailable.
                return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else
        {
            // http get failed for some reason or another
            if (results.message != null)
                return new NetworkResponse(false, results.message);
            else
                return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Allows a user to join a community.
     * @param memberKey The member's key in the Higher Logic system
     * @param communityKey The key of the community to join
     * @return Returns a NetworkResponse with a success of false and an error message if there's an error.
     */
    public NetworkResponse joinCommunity(Context cxt, String memberKey, String communityKey)
    {
        /*
         * now pass the request off to the API class to perform the request
         */

        NetworkResponse results = joinCommunityInAPI(cxt, memberKey, communityKey);

        // check the response, and return an appropriate instance of NetworkResponse to indicate success or failure
        if (results.success)
        {
            // Join replies with an object, not a boolean array, so success is judged by a
            // CommunityKey field.
            String rawResults = (String)results.data;

            try
            {
                // Throws for a body that is not a JSON object.
                JSONObject requestSucceeded = new JSONObject(rawResults);

                // if the API returns a CommunityKey in the response, then consider it a success
                if (requestSucceeded.has("CommunityKey"))
                {
                    /*
                     * remove it from the list of joinable communities, and add it to the list
                     * of My Communities
                     */

                    requestSucceeded.getString("CommunityKey");

                    // The community lists are edited in place through the objects
                    // ApplicationManager returns, so screens reading them see the join without a
                    // reload.
                    List<Community> joinableCommunities = ApplicationManager.getInstance().getJoinableCommunities();
                    // Stays null when the community is not in the joinable list.
                    Community communityToRemove = null;

                    // Keys are compared ignoring case.
                    for (Community c : joinableCommunities)
                    {
                        // Entries without a key are skipped.
                        if ((c.getCommunityKey() != null) && (c.getCommunityKey().equalsIgnoreCase(communityKey)))
                        {
                            // Remembered so it can be moved to the other list.
                            communityToRemove = c;
                            // Keys are unique, so the first match is enough.
                            break;
                        }
                    }

                    // Only a found entry is removed.
                    if (communityToRemove != null)
                    {
                        // Removes it from the joinable list.
                        joinableCommunities.remove(communityToRemove);
                        // Re-sorts with Community.Comparator after the removal.
                        Collections.sort(joinableCommunities, new Community.Comparator());
                    }

                    // at this point, we need to determine whether the joined community is already in
                    // the My Communities list
                    List<Community> myCommunities = ApplicationManager.getInstance().getMyCommunities();
                    // Guards against adding a duplicate.
                    boolean communityIsAlreadyInMyCommunities = false;

                    // Keys are compared ignoring case.
                    for (Community c : myCommunities)
                    {
                        // Entries without a key are skipped.
                        if ((c.getCommunityKey() != null) && (c.getCommunityKey().equalsIgnoreCase(communityKey)))
                        {
                            // Already listed; nothing to add.
                            communityIsAlreadyInMyCommunities = true;
                            // The first match is enough.
                            break;
                        }
                    }

                    // only really add the community to the My Communities list if it isn't already there
                    if (!communityIsAlreadyInMyCommunities && communityToRemove != null)
                    {
                        // The joined community is moved only when it came from the joinable list,
                        // since that is the only Community object at hand.
                        myCommunities.add(communityToRemove);
                        // Keeps My Communities in Community.Comparator order.
                        Collections.sort(myCommunities, new Community.Comparator());
                    }

                    // Returned unchanged, raw reply as data.
                    return results; // return the success response from the API
                }
                else
                {
                    // Logged when CommunityKey is missing.
                    Log.e("NetworkManager", "Join community request returned an unexpected response");
                    // Reported as ErrorServiceUnavailable.
                    return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception e)
            {
                // A body that is not a JSON object, or an exception while updating the lists,
                // lands here.
                Log.e("NetworkManager", "Unable to verify join community request success: " + e.getMessage());
                // Reported as ErrorServiceUnavailable.
                return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else
        {
            // http get failed for some reason or another
            if (results.message != null)
                return new NetworkResponse(false, results.message);
            else
                return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Allows a user to leave a community.
     * @param memberKey The member's key in the Higher Logic system
     * @param communityKey The key of the community to leave
     * @return Returns a NetworkResponse with a success of false and an error message if there's an error.
     */
    public NetworkResponse leaveCommunity(Context cxt, String memberKey, String communityKey)
    {
        /*
         * now pass the request off to the API class to perform the request
         */

        NetworkResponse results = leaveCommunityInAPI(cxt, memberKey, communityKey);

        // check the response, and return an appropriate instance of NetworkResponse to indicate success or failure
        if (results.success)
        {
            // Raw reply text; the leave helper sends DELETE with the key in the query.
            String rawResults = (String)results.data;

            try
            {
                // Throws for a body that is not a JSON array.
                JSONArray requestSucceeded = new JSONArray(rawResults);
                // optBoolean with default false treats an empty array or a non-boolean first
                // element as failure without throwing.
                if (requestSucceeded.optBoolean(0, false))
                {

                    // Edited in place, as in joinCommunity.
                    List<Community> myCommunities = ApplicationManager.getInstance().getMyCommunities();

                    // No list means nothing to update; the leave still counts as success.
                    if (myCommunities == null)
                        return results; // all done here

                    // Stays null when the community is not in My Communities.
                    Community communityToRemove = null;

                    // Keys are compared ignoring case.
                    for (Community c : myCommunities)
                    {
                        // Entries without a key are skipped.
                        if ((c.getCommunityKey() != null) && (c.getCommunityKey().equalsIgnoreCase(communityKey)))
                        {
                            // Remembered so it can be moved to the joinable list.
                            communityToRemove = c;
                            // The first match is enough.
                            break;
                        }
                    }

                    // Only a found entry is removed.
                    if (communityToRemove != null)
                        myCommunities.remove(communityToRemove);

                    // at this point, we need to determine whether the community left is already in
                    // the joinable communities list
                    List<Community> joinableCommunities = ApplicationManager.getInstance().getJoinableCommunities();

                    // No joinable list means nothing more to update.
                    if (joinableCommunities == null)
                        return results; // all done here

                    // Guards against adding a duplicate.
                    boolean communityIsAlreadyInJoinableCommunities = false;

                    // Keys are compared ignoring case.
                    for (Community c : joinableCommunities)
                    {
                        // Entries without a key are skipped.
                        if ((c.getCommunityKey() != null) && (c.getCommunityKey().equalsIgnoreCase(communityKey)))
                        {
                            // Already joinable; nothing to add.
                            communityIsAlreadyInJoinableCommunities = true;
                            // The first match is enough.
                            break;
                        }
                    }

                    // only really add the community to the joinable communities list if it isn't already there
                    if (!communityIsAlreadyInJoinableCommunities && communityToRemove != null)
                    {
                        // Appended at the end of the joinable list; unlike joinCommunity, no sort
                        // follows.
                        joinableCommunities.add(communityToRemove);
                    }

                    // Returned unchanged.
                    return results; // return the success response from the API
                }
                else
                {
                    // Logged when the flag is false or absent.
                    Log.e("NetworkManager", "Higher Logic API returned a failure code in response to request to leave the community");
                    // Reported as ErrorServiceUnavailable.
                    return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception e)
            {
                // A body that is not a JSON array lands here.
                Log.e("NetworkManager", "Unable to verify leave community request success: " + e.getMessage());
                // Reported as ErrorServiceUnavailable.
                return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else
        {
            // http get failed for some reason or another
            if (results.message != null)
                return new NetworkResponse(false, results.message);
            else
                return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Subscribes the user to a discussion.
     * @param memberKey
     * @param discussionKey
     * @return
     */
    public NetworkResponse subscribeToDiscussion(Context cxt, String memberKey, String discussionKey)
    {
        /*
         * now pass the request off to the API class to perform the request
         */
        Log.v("NetworkManager", "Subscribing to discussion " + discussionKey + " in Higher Logic API...");
        // Posts a subscription body for the discussion; its fixed type code and empty Email are
        // set in the helper.
        NetworkResponse results = subscribeToDiscussionInAPI(cxt, memberKey, discussionKey);

        // check the response, and return an appropriate instance of NetworkResponse to indicate success or failure
        if (results.success)
        {
            // Raw reply text from the helper.
            String rawResults = (String)results.data;

            // Logs the whole reply at verbose level.
            Log.v("NetworkManager", "Subscribing to discussion API response: " + rawResults);

            try
            {
                // Throws for a body that is not a JSON array.
                JSONArray requestSucceeded = new JSONArray(rawResults);

                // getBoolean throws on an empty array or a non-boolean first element.
                if (requestSucceeded.getBoolean(0))
                {
                    // Returned unchanged.
                    return results; // return the success response from the API
                }
                else
                {
                    // Logged when the flag is false.
                    Log.e("NetworkManager", "Subscribe to discussion request returned an unexpected response");
                    // Reported as ErrorServiceUnavailable.
                    return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception e)
            {
                // Logged when the reply could not be read.
                Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
                // Reported as ErrorServiceUnavailable.
                return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else
        {
            // http get failed for some reason or another
            if (results.message != null)
                return new NetworkResponse(false, results.message);
            else
                return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Retrieves the tweets from the given feed URL.
     * @param url
     * @return
     */
    public NetworkResponse getTweets(Context cxt, URL url)
    {
        /*
         * now pass the request off to the API class to perform the request
         */

        NetworkResponse results = this.doHttpGet(cxt, url);

        // check the response, and return an appropriate instance of NetworkResponse
        if (results.success)
        {
            // Fetched with plain doHttpGet, so no auth headers are sent; tweets are built from the
            // feed's item elements.
            List<Tweet> returnValue = new ArrayList<>();

            // Stays null when the XML cannot be parsed.
            Document xmlDoc = null;

            try
            {
                // The raw feed text.
                String results_data = (String)results.data;

                // clean up the tweets XML
                String workableXML = results_data.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
                // The XML declaration and every line break are removed before parsing; text that
                // spanned lines is joined without a separator.
                workableXML = workableXML.replace("\n", "").replace("\r", "").trim();

                //  read this string into an XML document
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // A default, non-namespace-aware parser.
                DocumentBuilder db = dbf.newDocumentBuilder();
                // Wraps the string so the parser reads characters, not bytes.
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(workableXML));
                // Throws on malformed XML; the catch leaves xmlDoc null.
                xmlDoc = db.parse(is);
            }
            catch (Exception e)
            {
                // Logged; the null document becomes a failure below.
                Log.e("NetworkManager", "Error trying to parse Twitter data: " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }
            }

            // Only a parsed document is walked.
            if (xmlDoc != null)
            {
                try
                {
                    // get all <item> elements from the document
                    NodeList tweets = xmlDoc.getElementsByTagName("item");
                    // Number of item elements found anywhere in the document.
                    int tweetCount = tweets.getLength();

                    // One Tweet per item, in document order.
                    for (int x = 0; x < tweetCount; x++)
                    {
                        // Starts empty; title and pubDate fill it below.
                        Tweet thisTweet = new Tweet();
                        Node node = tweets.item(x);

                        // Only direct children of the item are inspected.
                        NodeList children = node.getChildNodes();
                        int childrenCount = children.getLength();
                        Node child = null;

                        String nodeName = "";
                        // Child order does not matter; title and pubDate are matched by name.
                        for (int y = 0; y < childrenCount; y++)
                        {
                            child = children.item(y);
                            // Read before the type check, used only for element nodes.
                            nodeName = child.getNodeName();

                            // Text and whitespace nodes are skipped.
                            if (child.getNodeType() == Node.ELEMENT_NODE)
                            {
                                // The title holds the tweet text.
                                if (nodeName.equals("title"))
                                {
                                    try
                                    {
                                        // Full text of the title element.
                                        String title = child.getTextContent();
                                        // Strips a leading word followed by a colon and
                                        // whitespace, so "name: hello" becomes "hello"; titles
                                        // without that prefix are kept whole.
                                        title = title.replaceFirst("^[\\w]+:\\s", "");

                                        // Stored as the message.
                                        thisTweet.setMessage(title);
                                    }
                                    catch (Exception e)
                                    {
                                        // something bad happened
                                        Log.w("NetworkManager", "Error trying to parse tweet content: " + e.getMessage());

                                        // Prints the trace when the exception has no message.
                                        if (e.getMessage() == null)
                                            e.printStackTrace();

                                        // An empty message drops this item at the end.
                                        thisTweet.setMessage("");
                                    }
                                }
                                else if (nodeName.equals("pubDate"))
                                {
                                    // format: Thu, 03 Mar 2016 17:51:21 +0000

                                    try
                                    {
                                        // Fixed character positions are read from the pubDate
                                        // layout: 5-6 day, 8-10 month name, 12-15 year, 17-18
                                        // hour, 20-21 minute, 23-24 second. The zone offset after
                                        // that is ignored and the time is treated as UTC.
                                        String dateString = child.getTextContent(); // e.g. Thu, 03 Mar 2016 17:51:21 +0000

                                        // extract the day of month from the date string
                                        int day = Integer.parseInt(dateString.substring(5,7));

                                        // extract the year
                                        int year = Integer.parseInt(dateString.substring(12, 16));

                                        // extract the month
                                        String monthString = dateString.substring(8,11);
                                        // Parses the three-letter month name with an English
                                        // locale so the device language does not change the
                                        // result.
                                        DateTimeFormatter parser = DateTimeFormat.forPattern("MMM").withLocale(Locale.ENGLISH);
                                        // Only the month number is kept from this parse.
                                        int month = parser.parseDateTime(monthString).getMonthOfYear();

                                        // extract hour (24-hour time)
                                        int hour = Integer.parseInt(dateString.substring(17,19));

                                        // extract minute
                                        int minute = Integer.parseInt(dateString.substring(20,22));

                                        // extract second
                                        int second = Integer.parseInt(dateString.substring(23,25));

                                        // now set the date and time on this message
                                        DateTime postedAt = new DateTime(year, month, day, hour, minute, second, DateTimeZone.UTC);

                                        // Stored in UTC.
                                        thisTweet.setPostedAt(postedAt);
                                    }
                                    catch (Exception e)
                                    {
                                        // something bad happened
                                        Log.w("NetworkManager", "Error trying to parse date/time: " + e.getMessage());

                                        // Prints the trace when the exception has no message.
                                        if (e.getMessage() == null)
                                            e.printStackTrace();

                                        // A date that fails to parse becomes the current time in
                                        // UTC.
                                        thisTweet.setPostedAt(new DateTime(DateTimeZone.UTC));
                                    }
                                }
                            }
                        }

                        // only save this tweet if it has a message
                        if (thisTweet.getMessage().trim().length() > 0)
                            returnValue.add(thisTweet);
                    }

                    // Items whose message is empty after trimming were dropped above, so the list
                    // can be shorter than the item count.
                    return new NetworkResponse(true, null, returnValue);
                }
                catch (Exception e)
                {
                    // Any error while walking the document fails the whole call.
                    Log.e("NetworkManager", "Error trying to parse Twitter data: " + e.getMessage());
                    if (e.getMessage() == null) { e.printStackTrace(); }

                    // Nothing partial is returned on this path.
                    return new NetworkResponse(false, cxt.getString(R.string.ErrorUnableToLoad));
                }
            }
            else
            {
                // The feed text was not well-formed XML.
                return new NetworkResponse(false, cxt.getString(R.string.ErrorUnableToLoad));
            }
        }
        else
        {
            // http get failed for some reason or another
            if (results.message != null)
                return new NetworkResponse(false, results.message);
            else
                return new NetworkResponse(false, cxt.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Gets the RSS data by the RSS feed URL
     * @param rssAddress
     * @return
     */
    public NetworkResponse getRSS(Context cxt, String rssAddress)
    {
        /*
         * Retrieve the RSS data via the PkRss library
         */
        try
        {
            // PkRSS loads and parses the feed; get() returns the articles directly to this method,
            // and the callback methods do nothing here.
            List<Article> posts = PkRSS.with(cxt).load(rssAddress).callback(new Callback() {
                @Override
                public void onPreload() {
                }

                @Override
                public void onLoaded(List<Article> newArticles) {
                }

                @Override
                public void onLoadFailed() {
                }
            }).get();

            // The copy returned to the caller, capped below.
            List<Article> articlesToReturn = new ArrayList<>();

            /*
             * Keep at most the first 30 posts of the feed.
             */
            if (posts.size() > 30)
            {
                // Copies the first 30 articles in feed order.
                for (int x = 0; x < 30; x++)
                {
                    // Feed order is kept.
                    articlesToReturn.add(posts.get(x));
                }
            }
            else
            {
                // Feeds of 30 or fewer articles are returned whole.
                articlesToReturn.addAll(posts);
            }

            // Data is the capped list of Article objects.
            return new NetworkResponse(true, null, articlesToReturn);
        }
        catch (Exception ex)
        {
            // Printed in addition to the log line below.
            ex.printStackTrace();
            // Any load or parse error fails the call.
            Log.e("NetworkManager", "Error trying to retrieve and parse RSS data: " + ex.getMessage());
            // Prints the trace again when the exception has no message.
            if (ex.getMessage() == null) { ex.printStackTrace(); }

            // Localized failure text.
            return new NetworkResponse(false, cxt.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Retrieves a list of all volunteering opportunities for the current member.
     * @param memberKey The Higher Logic key for the current member
     * @return A NetworkResponse, with the "data" element containing a list of volunteer opportunities
     * if the request was successful.
     */
    public NetworkResponse getVolunteerOpportunities(Context cxt, String memberKey)
    {
        /*
         * now pass the request off to the API class to perform the request
         */

        NetworkResponse results = getVolunteerOpportunitiesFromAPI(cxt, memberKey);

        // check the response, and return an appropriate instance of NetworkResponse
        if (results.success)
        {
            //noinspection Convert2Diamond
            List<VolunteerOpportunity> returnValue = new ArrayList<VolunteerOpportunity>();

            // Set from the payload below.
            String results_data;
            // Stays null when the body is not a JSON array.
            JSONArray resultsJSON = null;

            try
            {
                // Raw JSON from the helper.
                results_data = (String)results.data;
            }
            catch (Exception e) { results_data = ""; }

            try
            {
                // An empty or non-array body throws.
                resultsJSON = new JSONArray(results_data);                                              // convert the response to a JSONArray
            }
            catch (JSONException e)
            {
                // Logged; the null array decides the result.
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }
            }

            // Only an unreadable body fails.
            if (resultsJSON != null)
            {
                // Both arms return success.
                if (resultsJSON.length() > 0)
                {
                    // get each volunteering opportunity from the list
                    for (int x = 0; x < resultsJSON.length(); x++)
                    {
                        // get the current volunteering opportunity
                        JSONObject currentVolunteerOpportunityJSON = resultsJSON.optJSONObject(x);

                        // Non-object elements are skipped without an exception.
                        if (currentVolunteerOpportunityJSON != null)
                        {
                            // parseVolunteerOpportunityJSON returns an object for any JSON object,
                            // so each object element adds exactly one entry.
                            returnValue.add(parseVolunteerOpportunityJSON(currentVolunteerOpportunityJSON));
                        }
                    }

                    // Success with the opportunities in API order.
                    return new NetworkResponse(true, null, returnValue);
                }
                else
                {
                    // JSON array was empty, return an empty list here
                    return new NetworkResponse(true, null, returnValue);
                }
            }
            else
            {
                // The body was not a JSON array.
                return new NetworkResponse(false, cxt.getString(R.string.ErrorUnableToLoad));
            }
        }
        else
        {
            // http get failed for some reason or another
            if (results.message != null)
                return new NetworkResponse(false, results.message);
            else
                return new NetworkResponse(false, cxt.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Allows a volunteer to sign up for a volunteering opportunity.
     * @param memberKey
     * @param opportunityKey
     * @param reason The reason why the member is sending this request.
     * @return
     */
    public NetworkResponse volunteerForOpportunity(Context cxt, String memberKey, String opportunityKey, String reason)
  {
      /*
       * now pass the request off to the API class to perform the request
       */

      NetworkResponse results = volunteerForOpportunityInAPI(cxt, memberKey, opportunityKey, reason);

      // check the response, and return an appropriate instance of NetworkResponse
      if (results.success)
      {
          // Set from the payload below.
          String results_data;
          // Stays null when the body is not a JSON object.
          JSONObject resultsJSON = null;

          try
          {
              // Raw JSON from the helper.
              results_data = (String)results.data;
          }
          catch (Exception e) { results_data = ""; }

          try
          {
              // A body that is not a JSON object throws.
              resultsJSON = new JSONObject(results_data);                                              // convert the response to a JSONObject
          }
          catch (JSONException e)
          {
              // Logged; the null object decides the result.
              Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
              if (e.getMessage() == null) { e.printStackTrace(); }
          }

          // A readable reply is returned as the updated opportunity.
          if (resultsJSON != null)
          {
              // Parsed with the same helper as the list.
              VolunteerOpportunity opportunity = parseVolunteerOpportunityJSON(resultsJSON);
              // Data is the opportunity as the server now reports it.
              return new NetworkResponse(true, null, opportunity);
          }
          else
          {
              // An accepted status whose body is not a JSON object still counts as success, with
              // null data.
              return new NetworkResponse(true, null, null);
          }
      }
      else
      {
          // http get failed for some reason or another
          if (results.message != null)
              return new NetworkResponse(false, results.message);
          else
              return new NetworkResponse(false, cxt.getString(R.string.ErrorUnableToLoad));
      }
  }

    /**
     * Allows a volunteer to withdraw from a volunteering opportunity.
     * @param memberKey
     * @param opportunityKey
     * @return
     */
    public NetworkResponse withdrawFromOpportunity(Context cxt, String memberKey, String opportunityKey, String reason)
  {
      /*
       * now pass the request off to the API class to perform the request
       */

      NetworkResponse results = withdrawFromOpportunityInAPI(cxt, memberKey, opportunityKey, reason);

      // check the response, and return an appropriate instance of NetworkResponse
      if (results.success)
      {
          // Set from the payload below.
          String results_data;
          // Stays null when the body is not a JSON object.
          JSONObject resultsJSON = null;

          try
          {
              // Raw JSON from the helper.
              results_data = (String)results.data;
          }
          catch (Exception e) { results_data = ""; }

          try
          {
              // A body that is not a JSON object throws.
              resultsJSON = new JSONObject(results_data);                                              // convert the response to a JSONObject
          }
          catch (JSONException e)
          {
              // Logged; the null object decides the result.
              Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
              if (e.getMessage() == null) { e.printStackTrace(); }
          }

          // A readable reply is returned as the updated opportunity.
          if (resultsJSON != null)
          {
              // Parsed with the same helper as the list.
              VolunteerOpportunity opportunity = parseVolunteerOpportunityJSON(resultsJSON);
              // Data is the opportunity as the server now reports it.
              return new NetworkResponse(true, null, opportunity);
          }
          else
          {
              // Success with null data when the body could not be read, as in
              // volunteerForOpportunity.
              return new NetworkResponse(true, null, null);
          }
      }
      else
      {
          // http get failed for some reason or another
          if (results.message != null)
              return new NetworkResponse(false, results.message);
          else
              return new NetworkResponse(false, cxt.getString(R.string.ErrorUnableToLoad));
      }
  }

    /**
     * Registers the current device with Higher Logic as a device that can receive push notifications.
     * @param cxt
     * @param tenantCode
     * @param contactKey
     * @param badgeNumber
     * @param isBranded
     * @param firebaseToken
     * @param deviceId
     * @param announcementsOptOut
     * @param inboxOptOut
     * @return
     */
    public NetworkResponse registerForNotifications(Context cxt, String tenantCode,
                                                             String contactKey, int badgeNumber, boolean isBranded,
                                                             String firebaseToken, String deviceId, Boolean announcementsOptOut,
                                                             Boolean inboxOptOut)
  {
      /*
       * Check for a firebase token
       */

      String deviceToken = firebaseToken;

      // An explicit token wins; only a null one falls back to the token stored in preferences.
      if (deviceToken == null)
      {
          // Stored token, possibly null.
          deviceToken = PreferencesManager.getFirebaseMessagingToken(cxt);

          // Only null is checked here; the helper also rejects an empty token.
          if (deviceToken == null)
          {
              // Logged before failing.
              Log.e("NetworkManager", "Failed to register for push notifications: the Firebase token was not found");
              // No message is set, so callers get null text on this path.
              return new NetworkResponse(false);
          }
      }

      /*
       * Actually attempt to register for notifications in the Higher Logic API
       */

      NetworkResponse results = registerForNotificationsInAPI(cxt, tenantCode, contactKey, badgeNumber,
                                                              isBranded, deviceToken, deviceId,
                                                              announcementsOptOut, inboxOptOut);

      // check the response, and return an appropriate instance of NetworkResponse
      if (results.success)
      {
          // don't really care what the response is
          Log.d("NetworkManager", "Registered for notifications successfully! Announcements opt-out: " + announcementsOptOut + ", inbox messages opt-out: " + inboxOptOut);
          // Data is the gateway's raw reply.
          return results;
      }
      else
      {
          // http get failed for some reason or another
          Log.d("NetworkManager", "Failed to register for notifications");
          // The helper's text is passed on.
          if (results.message != null)
              return new NetworkResponse(false, results.message);
          else
              return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
      }
  }

    /**
     * Lets Higher Logic know that this device no longer wants to receive push notifications.
     * @param cxt
     * @param tenantCode
     * @param contactKey
     * @return
     */
    public NetworkResponse unregisterForNotifications(Context cxt, String tenantCode,
                                                               String contactKey)
  {
      /*
       * Actually attempt to unregister from notifications in the Higher Logic API
       */

      NetworkResponse results = unregisterForNotificationsInAPI(cxt, tenantCode, contactKey);

      // check the response, and return an appropriate instance of NetworkResponse
      if (results.success)
      {
          // don't care about HTTP response
          Log.d("NetworkManager", "Unregistered from notifications successfully!");
          // The helper already required success equal to 1 in the reply.
          return results;
      }
      else
      {
          // http get failed for some reason or another
          Log.d("NetworkManager", "Failed to unregister from notifications");
          // The helper's text is passed on.
          if (results.message != null)
              return new NetworkResponse(false, results.message);
          else
              return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
      }
  }

    /**
     * Registers the current device with Higher Logic as a device that can receive push notifications.
     * @param cxt
     * @param tenantCode
     * @param contactKey
     * @param discussionKey
     * @param subscriptionOption
     * @return
     */
    public NetworkResponse registerForCommunityNotifications(Context cxt, String tenantCode, String contactKey,
                                                             String discussionKey, String subscriptionOption)
  {
      /*
       * Attempt to register for notifications in the Higher Logic API
       */

      Log.d("NetworkManager", "Registering for community push notifications...");

      // The helper posts tenant, contact, discussion and option to the gateway and accepts only a
      // reply containing "Success".
      NetworkResponse results = registerForCommunityNotificationsInAPI(cxt, tenantCode, contactKey, discussionKey, subscriptionOption);

      // check the response, and return an appropriate instance of NetworkResponse
      if (results.success)
      {
          // don't really care about HTTP response
          Log.d("NetworkManager", "Registered for community notifications successfully!");
          // Returned unchanged.
          return results;
      }
      else
      {
          // http get failed for some reason or another
          Log.d("NetworkManager", "Failed to register for community notifications");
          // The helper's text is passed on.
          if (results.message != null)
              return new NetworkResponse(false, results.message);
          else
              return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
      }
  }

    /**
     * Retrieves the community push notification status for this device from Higher Logic.
     * @param cxt
     * @param tenantCode
     * @param contactKey
     * @param discussionKey
     * @return
     */
    public NetworkResponse getCommunityNotificationStatus(Context cxt, String tenantCode, String contactKey,
                                                               String discussionKey)
  {
      /*
       * Request the community notification status from the Higher Logic API
       */

      NetworkResponse results = getCommunityNotificationStatusInAPI(cxt, tenantCode, contactKey, discussionKey);

      // check the response, and return an appropriate instance of NetworkResponse
      if (results.success)
      {
          // don't care about HTTP response
          Log.d("NetworkManager", "Got community notification status successfully!");
          // Data is the raw reply, which the helper found to contain SubscriptionOption.
          return results;
      }
      else
      {
          // http get failed for some reason or another
          Log.d("NetworkManager", "Failed to get community notification status");
          // The helper's text is passed on.
          if (results.message != null)
              return new NetworkResponse(false, results.message);
          else
              return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
      }
  }

    /**
     * Checks whether the code of conduct must be accepted
     * @param cxt
     * @param memberKey
     * @return On success, the "data" property will contain a Boolean telling whether the code of conduct must be accepted.
     */
    public NetworkResponse checkIfCodeOfConductIsRequired(Context cxt, String memberKey)
    {
        /*
         * now pass the request off to the API class to perform the request
         */

        NetworkResponse results = getCodeOfConductFromAPI(cxt, memberKey);

        // check the response, and return an appropriate instance of NetworkResponse
        if ((results != null) && (results.success))
        {
            // Set from the payload below.
            String results_data;
            // Stays null when the body is not a JSON array.
            JSONArray resultsJSON = null;

            try
            {
                // Raw JSON from the helper.
                results_data = (String)results.data;
            }
            catch (Exception e) { results_data = ""; }

            try
            {
                // An empty or non-array body throws.
                resultsJSON = new JSONArray(results_data);                                              // convert the response to a JSONArray
            }
            catch (JSONException e)
            {
                // Logged; the null array decides the result.
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }
            }

            // Only a readable array is examined.
            if (resultsJSON != null)
            {
                // An empty array cannot answer the question, so it is a failure.
                if (resultsJSON.length() > 0)
                {
                    // Only the first entry is used.
                    try
                    {
                        // Throws for a non-object first element.
                        JSONObject codeOfConductJSON = resultsJSON.getJSONObject(0);

                        // A missing AcceptanceRequired gives false; the data is a boxed Boolean.
                        return new NetworkResponse(true, null, codeOfConductJSON.optBoolean("AcceptanceRequired"));
                    }
                    catch (JSONException e)
                    {
                        // Logged with the JSON error.
                        Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                        // This failure text is built here in English rather than taken from
                        // resources.
                        return new NetworkResponse(false, "Error parsing JSON: " + e.getMessage());
                    }
                }
                else
                    return new NetworkResponse(false, cxt.getString(R.string.ErrorUnableToLoad));
            }
            else
            {
                // The body was not a JSON array.
                return new NetworkResponse(false, cxt.getString(R.string.ErrorUnableToLoad));
            }
        }
        else
        {
            // http get failed for some reason or another
            if (results.message != null)
                return new NetworkResponse(false, results.message);
            else
                return new NetworkResponse(false, cxt.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Requests the code of conduct for the current community
     * @param cxt
     * @param memberKey
     * @return If the request is successful, the "data" property will contain the code of conduct text. Get with (String)results.data.
     */
    public NetworkResponse getCodeOfConduct(Context cxt, String memberKey)
    {
        /*
         * now pass the request off to the API class to perform the request
         */

        NetworkResponse results = getCodeOfConductFromAPI(cxt, memberKey);

        // check the response, and return an appropriate instance of NetworkResponse
        if (results.success)
        {
            // Raw JSON; this method and checkIfCodeOfConductIsRequired call the same endpoint.
            String results_data = (String)results.data;
            // Stays null when the body is not a JSON array.
            JSONArray resultsJSON = null;

            try
            {
                // An empty or non-array body throws.
                resultsJSON = new JSONArray(results_data);                                              // convert the response to a JSONArray
            }
            catch (JSONException e)
            {
                // Logged; the null array decides the result.
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }
            }

            // Only a readable array is examined.
            if (resultsJSON != null)
            {
                // An empty array yields an empty string below.
                if (resultsJSON.length() > 0)
                {
                    // Overwritten for each entry.
                    String codeOfConduct = "";

                    // Each entry overwrites the text, so the last entry's Body is the one
                    // returned.
                    for (int x = 0; x < resultsJSON.length(); x++)
                    {
                        try
                        {
                            // Throws for a non-object element; the catch skips it.
                            JSONObject codeOfConductJSON = resultsJSON.getJSONObject(x);

                            // Missing Body gives an empty string.
                            codeOfConduct = codeOfConductJSON.optString("Body");
                        }
                        catch (JSONException e)
                        {
                            // A bad element is logged and skipped.
                            Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                        }
                    }

                    // Data is a String, possibly empty.
                    return new NetworkResponse(true, null, codeOfConduct);
                }
                else
                {
                    // JSON array was empty, return an empty string here
                    return new NetworkResponse(true, null, "");
                }
            }
            else
            {
                // The body was not a JSON array.
                return new NetworkResponse(false, cxt.getString(R.string.ErrorUnableToLoad));
            }
        }
        else
        {
            // http get failed for some reason or another
            if (results.message != null)
                return new NetworkResponse(false, results.message);
            else
                return new NetworkResponse(false, cxt.getString(R.string.ErrorUnableToLoad));
        }
    }


    /**
     * Records acceptance and confirms it by the boolean first element; failures here use
     * ErrorUnableToLoad rather than ErrorServiceUnavailable.
     */
    public NetworkResponse acceptCodeOfConduct(Context ctx, String iamKey) {
        // Bodiless POST through the helper.
        NetworkResponse ar = acceptCodeOfConductInAPI(ctx, iamKey);
        // An accepted status still needs a true flag.
        if (ar.success) {
            // Verify from JSON response that the update succeeded
            String strResults = (String)ar.data;
            try {
                // Throws for a body that is not a JSON array.
                JSONArray arrResults = new JSONArray(strResults);
                // Throws on an empty array or a non-boolean first element.
                boolean blnResult = arrResults.getBoolean(0);

                // Success needs a literal true.
                if (blnResult) {
                    // Returned unchanged.
                    return ar;
                }
                else {
                    // Logged when the flag is false.
                    Log.e("NetworkManager", "Attempt to update Code of Conduct accepted date returned an unexpected response");
                    // Reported as ErrorUnableToLoad.
                    return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
                }
            }
            catch (Exception ex) {
                // Logged when the reply could not be read.
                Log.e("NetworkManager", "Unable to verify request success: " + ex.getMessage());
                // Reported as ErrorUnableToLoad.
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
            }
        }
        else {
            // The helper's text is passed on.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Drops in-memory contact and profile entries stored under exactly this key; the copies in
     * PreferencesManager are untouched.
     */
    public void clearAllCachedData(String iamKey) {
        // Hashtable.remove on a missing key does nothing.
        c_contactList.remove(iamKey);
        c_userProfiles.remove(iamKey);
    }

    /**
     * Empties all three in-memory caches; the copies in PreferencesManager remain, so the next
     * cache read returns them from there.
     */
    public void clearAllCachedData() {
        // Contact lists.
        c_contactList.clear();
        // User profiles.
        c_userProfiles.clear();
        // An empty string marks the catalog cache as empty, which makes getCachedTenantCatalog
        // read preferences.
        c_tenantCatalog = "";
    }
    /**
     * Fetches catalog JSON from the catalog service without auth headers; tenantName picks one
     * branded tenant or the whole catalog.
     */
    private NetworkResponse getTenantCatalogFromAPI(Context ctx, String tenantName) {
        // Chosen below.
        URL url;

        try {
            // A non-empty name selects the branded path with the name upper-cased, so abc asks for
            // ABC.
            if (tenantName != null && tenantName.length() > 0)
                url = new URL("https://catalog-service.example/Tenants/Branded/" + tenantName.toUpperCase());
            else
                url = new URL("https://catalog-service.example/Tenants");
        }
        catch (MalformedURLException mex) {
            // Logged before failing.
            Log.e("NetworkManager", "Malformed URL: " + mex.getMessage());
            // Localized failure text.
            return new NetworkResponse(false, ctx.getString(R.string.ErrorServiceUnavailable));
        }

        // Sent as "post" with no body and no headers.
        return doHttpPost(ctx, url, "post", null);
    }

    /**
     * Reads the signed-in user's own profile.
     */
    private NetworkResponse getSelfProfileFromAPI(Context ctx, String iamKey) {
        // No query parameters.
        URL url = getHlApiUrl("Contacts/GetWhoAmI", null);
        // A null method means GET in doAPIRequest; iamKey selects the stored token.
        NetworkResponse ar = doAPIRequest(ctx, url, null, iamKey, null);

        // Data is the raw profile JSON.
        if (ar.success) {
            // Message dropped on success.
            return new NetworkResponse(true, null, ar.data);
        }
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Reads another contact's profile by its current or legacy key.
     */
    private NetworkResponse getUserProfileFromAPI(Context ctx, String userIamKey, String userKey, boolean blnLegacyKey) {
        // Set below.
        String strAdditionalParams;

        // The leading & is removed by getHlApiUrl, so contactKey K gives ?contactKey=K.
        if (blnLegacyKey)
            strAdditionalParams = "&legacyContactKey=" + userKey;
        else
            strAdditionalParams = "&contactKey=" + userKey;

        // Built with the chosen key parameter.
        URL url = getHlApiUrl("Contacts/GetContact", strAdditionalParams);

        // GET with the stored token for userIamKey.
        NetworkResponse ar = doAPIRequest(ctx, url, null, userIamKey, null);

        // Data is the raw profile JSON.
        if (ar.success) {
            // Message dropped on success.
            return new NetworkResponse(true, null, ar.data);
        }
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Loads a community list by streaming the reply into CommunitiesParser instead of buffering it
     * through doAPIRequest.
     */
    private NetworkResponse getCommunitiesFromAPI(Context ctx, String iamKey, String filterType) {
        // Set below from filterType.
        String strEndPoint;

        // Determine which end point to use based on the filter type (if any)
        if (filterType != null) {
            // Unknown filter values fall back to viewable communities, just as null does.
            if (filterType.equals("mine"))
                strEndPoint = "GetMyCommunities";
            else if (filterType.equals("canJoin"))
                strEndPoint = "GetCommunitiesICanJoin";
            else
                strEndPoint = "GetViewableCommunities";
        }
        else
            strEndPoint = "GetViewableCommunities";

        // Statistics are always requested in the query.
        URL url = getHlApiUrl("Communities/" + strEndPoint, "includeStatistics=true");

        // Bypasses doAPIRequest, so the token lookup and freshness check are repeated here.
        AuthToken at = PreferencesManager.getAuthToken(ctx, iamKey);
        // No stored token means the session has expired.
        if (at == null)
            return new NetworkResponse(false, ctx.getString(R.string.ErrorSessionExpired));

        // The returned token is the one sent in the headers below.
        at = AuthenticationManager.getInstance().ensureTokenFreshness(ctx, at);

        // Closed in finally.
        HttpsURLConnection urlConnection = null;
        // Closed in finally.
        JsonReader reader = null;
        // Stays null unless parsing finished.
        List<Community> results = null;
        // Stays -1 when the connection never produced a status.
        int intStatusCode = -1;

        try {
            // Uses the TLS socket factory like every other request here.
            urlConnection = getSecureConnection(url);
            // Same auth headers doAPIRequest sends.
            urlConnection.setRequestProperty("HLIAMKey", at.getIamKey());
            urlConnection.setRequestProperty("HLAuthToken", at.getToken());
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("User-Agent", ctx.getString(R.string.UserAgentString));
            // GET with input only.
            urlConnection.setDoInput(true);
            // Skips any HTTP cache.
            urlConnection.setUseCaches(false);

            // getInputStream throws for error statuses, which leaves results null; the status read
            // in finally then picks the message.
            reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream()));

            // Parses the whole stream into Community objects.
            results = new CommunitiesParser().readJsonStream(reader);
        }
        catch (Exception ex) {
            // Logged with the full trace.
            Log.e("NetworkManager", "Exception caught while attempting to capture social directory input stream: " + ex.getMessage());
            ex.printStackTrace();
        }
        finally {
            // Cleanup errors are caught so they do not replace the result.
            try {
                // Closing the reader also closes the stream beneath it.
                if (reader != null)
                    reader.close();

                if (urlConnection != null) {
                    // The status is read here, after the body, so it is known even when reading
                    // failed.
                    intStatusCode = urlConnection.getResponseCode();
                    // Releases the connection.
                    urlConnection.disconnect();
                }
            }
            catch (Exception ex) {
                // Logged only.
                Log.e("NetworkManager", "Exception caught while closing social directory connection: " + ex.getMessage());
                if (ex.getMessage() == null) {
                    ex.printStackTrace();
                }
            }
        }

        // If we captured communities, return them
        if (results != null)
            return new NetworkResponse(true, null, results);

        // Parsed data wins regardless of status; without it, 401 maps to the invalid-credentials
        // text and anything else, including -1, to ErrorServiceUnavailable.
        if (intStatusCode == 401) {
            // Logs the URL that was refused.
            Log.e("NetworkManager", "INVALID CREDENTIALS for request: " + url.toString());
            // Localized invalid-credentials text.
            return new NetworkResponse(false, ctx.getString(R.string.LoginMessageInvalidCredentials));
        }
        else {
            // Logs the status for debugging.
            Log.e("NetworkManager", "Request failed with status code " + String.valueOf(intStatusCode));
            // Localized failure text.
            return new NetworkResponse(false, ctx.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Requests a slice of a community's members with a JSON body.
     */
    private NetworkResponse getCommunityMembersFromAPI(Context ctx, String iamKey, String communityKey, int beginIndex, int endIndex) {
        // No query parameters; everything goes in the body.
        URL url = getHlApiUrl("Communities/GetCommunityMembers", null);
        // Holds the key and the record range.
        JSONObject reqBody = new JSONObject();

        try {
            // A null communityKey makes put remove the field instead of failing.
            reqBody.put("CommunityKey", communityKey);
            // Sent unchanged; no range checks are done here.
            reqBody.put("StartRecord", beginIndex);
            reqBody.put("EndRecord", endIndex);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to generate body of member list request: " + ex.getMessage());
            // No message; getCommunityMembers then falls back to ErrorUnableToLoad.
            return new NetworkResponse(false);
        }

        // POST with the JSON body.
        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, reqBody.toString());

        // Data is the raw member JSON.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }
    /**
     * Reads one document by key.
     */
    private NetworkResponse getLibraryDocumentFromAPI(Context ctx, String iamKey, String documentKey) {
        // documentKey goes in the query as it is.
        URL url = getHlApiUrl("ResourceLibrary/GetLibraryDocument", "documentKey=" + documentKey);

        // GET with the stored token.
        NetworkResponse ar = doAPIRequest(ctx, url, null, iamKey, null);

        // Data is the raw document JSON.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Lists a library's documents, limited by age and count.
     */
    private NetworkResponse getLibraryDocumentsFromAPI(Context ctx, String iamKey, String libraryKey, int daysBack, int max) {
        // No query parameters; everything goes in the body.
        URL url = getHlApiUrl("ResourceLibrary/GetLibraryDocuments", null);
        // Holds the library key and the limits.
        JSONObject reqBody = new JSONObject();

        try {
            // putOpt skips a null libraryKey, leaving it out of the body.
            reqBody.putOpt("LibraryKey", libraryKey);

            // Zero or less becomes 9999, so daysBack 0 sends DaysBack 9999.
            if (daysBack > 0)
                reqBody.put("DaysBack", daysBack);
            else
                reqBody.put("DaysBack", 9999);

            // Same rule for the record count.
            if (max > 0)
                reqBody.put("MaxRecords", max);
            else
                reqBody.put("MaxRecords", 9999);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to generate body of member list request: " + ex.getMessage());
            // No message; the caller falls back to ErrorUnableToLoad.
            return new NetworkResponse(false);
        }

        // POST with the JSON body.
        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, reqBody.toString());

        // Data is the raw document list JSON.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }
    /**
     * Lists the signed-in user's documents.
     */
    private NetworkResponse getMyLibraryDocumentsFromAPI(Context ctx, String iamKey, int max) {
        // max is sent as it is, with no lower bound.
        URL url = getHlApiUrl("ResourceLibrary/GetMyLibraryDocuments", "maxRecords=" + max);

        // GET with the stored token.
        NetworkResponse ar = doAPIRequest(ctx, url, null, iamKey, null);

        // Data is the raw list JSON.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Lists the user's favorite documents.
     */
    private NetworkResponse getMyFavoriteLibraryDocumentsFromAPI(Context ctx, String iamKey) {
        // No query parameters.
        URL url = getHlApiUrl("ResourceLibrary/GetFavorites", null);

        // Posts "{}" as the body; a non-empty body makes doAPIRequest send it with a JSON content
        // type.
        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, "{}");

        // Data is the raw list JSON.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Lists the libraries visible to the user.
     */
    private NetworkResponse getLibraryListFromAPI(Context ctx, String iamKey) {
        // No query parameters.
        URL url = getHlApiUrl("ResourceLibrary/GetLibraryList", null);

        // GET with the stored token.
        NetworkResponse ar = doAPIRequest(ctx, url, null, iamKey, null);

        // Data is the raw list JSON.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Adds a document to favorites.
     */
    private NetworkResponse addLibraryDocumentToFavoritesInAPI(Context ctx, String iamKey, String docKey) {
        // An empty or null key adds no parameter; a present key gives documentKey=<key> after
        // getHlApiUrl drops the leading &.
        URL url = getHlApiUrl("ResourceLibrary/AddToFavorites", ((docKey == null || docKey.length() <= 0) ? "" : "&documentKey=" + docKey));

        // POST with no body.
        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, null);

        // Data is the raw reply.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred; otherwise ErrorUnableToLoad.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Removes a document from favorites.
     */
    private NetworkResponse removeLibraryDocumentFromFavoritesInAPI(Context ctx, String iamKey, String docKey) {
        // Same optional documentKey rule.
        URL url = getHlApiUrl("ResourceLibrary/RemoveFromFavorites", ((docKey == null || docKey.length() <= 0) ? "" : "&documentKey=" + docKey));

        // DELETE with no body.
        NetworkResponse ar = doAPIRequest(ctx, url, "delete", iamKey, null);

        // Data is the raw reply.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Recommends a document.
     */
    private NetworkResponse addLibraryDocumentRecommendationInAPI(Context ctx, String iamKey, String docKey) {
        // Same optional documentKey rule.
        URL url = getHlApiUrl("ResourceLibrary/RecommendDocument", ((docKey == null || docKey.length() <= 0) ? "" : "&documentKey=" + docKey));

        // POST with no body.
        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, null);

        // Data is the raw reply.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Withdraws a document recommendation.
     */
    private NetworkResponse removeLibraryDocumentRecommendationInAPI(Context ctx, String iamKey, String docKey) {
        // Same optional documentKey rule.
        URL url = getHlApiUrl("ResourceLibrary/DeleteDocumentRecommendation", ((docKey == null || docKey.length() <= 0) ? "" : "&documentKey=" + docKey));

        // DELETE with no body.
        NetworkResponse ar = doAPIRequest(ctx, url, "delete", iamKey, null);

        // Data is the raw reply.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Adds a comment to a document.
     */
    private NetworkResponse createLibraryCommentInAPI(Context ctx, String iamKey, String docKey, String commentBody) {
        // Same optional documentKey rule.
        URL url = getHlApiUrl("ResourceLibrary/AddComment", ((docKey == null || docKey.length() <= 0) ? "" : "&documentKey=" + docKey));
        // Holds the comment text.
        JSONObject reqBody = new JSONObject();

        try {
            // org.json's put removes the field when the value is null, so a null comment sends an
            // empty object rather than failing.
            reqBody.put("CommentBody", commentBody);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to generate body of comment creation request: " + ex.getMessage());
            // No message; the public method then uses ErrorServiceUnavailable.
            return new NetworkResponse(false);
        }

        // POST with the JSON body.
        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, reqBody.toString());

        // Data is the raw reply, parsed by the caller as a comment.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Updates a comment's text.
     */
    private NetworkResponse editLibraryCommentInAPI(Context ctx, String iamKey, String commentKey, String commentBody) {
        // The key is sent as documentCommentKey when non-empty.
        URL url = getHlApiUrl("ResourceLibrary/UpdateComment", ((commentKey == null || commentKey.length() <= 0) ? "" : "&documentCommentKey=" + commentKey));
        // Holds the new text.
        JSONObject reqBody = new JSONObject();

        try {
            // A null text removes the field.
            reqBody.put("CommentBody", commentBody);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to generate body of comment edit request: " + ex.getMessage());
            // No message on a body-building failure.
            return new NetworkResponse(false);
        }

        // POST with the JSON body.
        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, reqBody.toString());

        // Data is the raw reply.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Deletes a document comment.
     */
    private NetworkResponse deleteLibraryCommentInAPI(Context ctx, String iamKey, String commentKey) {
        // Same documentCommentKey rule.
        URL url = getHlApiUrl("ResourceLibrary/DeleteComment", ((commentKey == null || commentKey.length() <= 0) ? "" : "&documentCommentKey=" + commentKey));

        // DELETE with no body.
        NetworkResponse ar = doAPIRequest(ctx, url, "delete", iamKey, null);

        // Data is the raw reply.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Adds a related link to a document.
     */
    private NetworkResponse createLibraryRelatedLinkInAPI(Context ctx, String iamKey, String docKey, String linkUrl) {
        // Same optional documentKey rule.
        URL url = getHlApiUrl("ResourceLibrary/AddRelatedLink", ((docKey == null || docKey.length() <= 0) ? "" : "&documentKey=" + docKey));
        // Holds the link URL.
        JSONObject reqBody = new JSONObject();

        try {
            // Sent as the Url field.
            reqBody.put("Url", linkUrl);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to generate body of related link creation request: " + ex.getMessage());
            // No message on a body-building failure.
            return new NetworkResponse(false);
        }

        // POST with the JSON body.
        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, reqBody.toString());

        // Data is the raw reply.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Deletes a related link from a document.
     */
    private NetworkResponse deleteLibraryRelatedLinkInAPI(Context ctx, String iamKey, String relLinkKey) {
        // Sent as relatedLinkKey when non-empty.
        URL url = getHlApiUrl("ResourceLibrary/DeleteRelatedLink", ((relLinkKey == null || relLinkKey.length() <= 0) ? "" : "&relatedLinkKey=" + relLinkKey));

        // DELETE with no body.
        NetworkResponse ar = doAPIRequest(ctx, url, "delete", iamKey, null);

        // Data is the raw reply.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Lists blog entries grouped as the server defines groupingType.
     */
    private NetworkResponse getBlogEntriesFromAPI(Context ctx, String iamKey, String groupingType, int maxRecords) {
        // Built below, each part starting with &.
        String strAdditionalParams = "";

        // An empty groupingType is left out.
        if (groupingType != null && groupingType.length() > 0)
            strAdditionalParams = "&groupingType=" + groupingType;

        // Zero or less sends 30, so with groupingType x and maxRecords 0 the query becomes
        // groupingType=x&maxRecords=30 after the leading & is dropped.
        if (maxRecords > 0)
            strAdditionalParams = strAdditionalParams + "&maxRecords=" + maxRecords;
        else
            strAdditionalParams = strAdditionalParams + "&maxRecords=30";

        // getHlApiUrl strips the leading &.
        URL url = getHlApiUrl("Blogs/GetBlogEntriesByGrouping", strAdditionalParams);

        // GET with the stored token.
        NetworkResponse ar = doAPIRequest(ctx, url, null, iamKey, null);

        // Data is the raw list JSON.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Lists the latest blog entries of one community.
     */
    private NetworkResponse getBlogEntriesForCommunityFromAPI(Context ctx, String iamKey, String communityKey, int maxRecords) {
        // No query parameters; everything goes in the body.
        URL url = getHlApiUrl("Blogs/GetLatestEntries", null);
        // Holds the filter and limits.
        JSONObject reqBody = new JSONObject();

        try {
            // A null communityKey removes the filter field.
            reqBody.put("CommunityKeyFilter", communityKey);
            // Staff blogs are included.
            reqBody.put("IgnoreStaffBlogs", false);
            // Age limit of 9999 days.
            reqBody.put("MaxDaysOld", 9999);

            // MaxRecords is omitted when zero or less, leaving the count to the server.
            if (maxRecords > 0)
                reqBody.put("MaxRecords", maxRecords);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to generate body of request: " + ex.getMessage());
            // No message on a body-building failure.
            return new NetworkResponse(false);
        }

        // POST with the JSON body.
        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, reqBody.toString());

        // Data is the raw list JSON.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Recommends a blog post.
     */
    private NetworkResponse addBlogEntryRecommendationInAPI(Context ctx, String iamKey, String blogKey) {
        // Sent as blogKey when non-empty.
        URL url = getHlApiUrl("Blogs/RecommendBlog", ((blogKey == null || blogKey.length() <= 0) ? "" : "&blogKey=" + blogKey));

        // POST with no body.
        NetworkResponse ar = doAPIRequest(ctx, url, "post", iamKey, null);

        // Data is the raw reply.
        if (ar.success)
            return new NetworkResponse(true, null, ar.data);
        else {
            // The server's text is preferred.
            if (ar.message != null)
                return new NetworkResponse(false, ar.message);
            else
                return new NetworkResponse(false, ctx.getString(R.string.ErrorUnableToLoad));
        }
    }



    /**
     * Withdraws a blog recommendation.
     */
    private NetworkResponse removeBlogEntryRecommendationInAPI(Context context, String accessToken, String id) {
        URL apiUrl;
        // Sent as blogKey when non-empty.
        apiUrl = getHlApiUrl("Blogs/DeleteBlogRecommendation",
                                    (id != null && id.length() > 0 ? "&blogKey=" + id : ""));

        // DELETE with no body.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "delete", accessToken, null);

        // Data is the raw reply.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Adds a comment to a blog post.
     */
    private NetworkResponse createBlogCommentInAPI(Context context, String accessToken, String blogId, String text) {
        URL apiUrl;
        // Sent as blogKey when non-empty.
        apiUrl = getHlApiUrl("Blogs/AddComment",
                (blogId != null && blogId.length() > 0 ? "&blogKey=" + blogId : ""));

        // Holds the comment text.
        JSONObject jsonObj = new JSONObject();
        try {
            // A null text removes the field.
            jsonObj.put("CommentBody", text);
        }catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of comment creation request: "+e.getMessage());
            // No message on a body-building failure.
            return new NetworkResponse(false);
        }

        // POST with the JSON body.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, jsonObj.toString());

        // Data is the raw reply.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Updates a blog comment.
     */
    private NetworkResponse editBlogCommentInAPI(Context context, String accessToken, String id, String text) {
        URL apiUrl;
        // Sent as blogCommentKey when non-empty.
        apiUrl = getHlApiUrl("Blogs/UpdateComment",
                (id != null && id.length() > 0 ? "&blogCommentKey=" + id : ""));

        // Holds the new text.
        JSONObject jsonObj = new JSONObject();
        try {
            // A null text removes the field.
            jsonObj.put("CommentBody", text);
        }catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of comment edit request: "+e.getMessage());
            // No message on a body-building failure.
            return new NetworkResponse(false);
        }

        // POST with the JSON body.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, jsonObj.toString());

        // Data is the raw reply.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Deletes a blog comment.
     */
    private NetworkResponse deleteBlogCommentInAPI(Context context, String accessToken, String id) {
        URL apiUrl;
        // Sent as blogCommentKey when non-empty.
        apiUrl = getHlApiUrl("Blogs/DeleteComment",
                                    (id != null && id.length() > 0 ? "&blogCommentKey=" + id : ""));

        // DELETE with no body.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "delete", accessToken, null);

        // Data is the raw reply.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Adds a related link to a blog post.
     */
    private NetworkResponse createBlogRelatedLinkInAPI(Context context, String accessToken,
                                                        String blogId, String uri) {
        URL apiUrl;
        // Sent as blogKey when non-empty.
        apiUrl = getHlApiUrl("Blogs/AddRelatedLink",
                (blogId != null && blogId.length() > 0 ? "&blogKey=" + blogId : ""));

        // Holds the URL.
        JSONObject jsonObj = new JSONObject();
        try {
            // Sent as the Url field.
            jsonObj.put("Url", uri);
        }catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of related link creation request: "+e.getMessage());
            // No message on a body-building failure.
            return new NetworkResponse(false);
        }

        // POST with the JSON body.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, jsonObj.toString());

        // Data is the raw reply.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Deletes a blog related link.
     */
    private NetworkResponse deleteBlogRelatedLinkInAPI(Context context, String accessToken, String id) {
        URL apiUrl;
        // Sent as relatedResourceKey, unlike the library version's relatedLinkKey.
        apiUrl = getHlApiUrl("Blogs/DeleteRelatedLink",
                                    (id != null && id.length() > 0 ? "&relatedResourceKey=" + id : ""));

        // DELETE with no body.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "delete", accessToken, null);

        // Data is the raw reply.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Creates a blog post from the given fields.
     */
    private NetworkResponse postBlogEntryInAPI(Context context, String accessToken, String subject,
                                               String body, String communityKey, String viewPermissions,
                                               String commentPermissions, boolean publishNow) {
        URL apiUrl;
        // No query parameters.
        apiUrl = getHlApiUrl("Blogs/CreateBlog", null);

        // Holds every field of the new post.
        JSONObject jsonObj = new JSONObject();
        try {
            // A null value removes the field, as with every put here.
            jsonObj.put("Title", subject);
            jsonObj.put("Body", body);
            jsonObj.put("CommunityKey", communityKey);
            // putOpt leaves out null permission strings so the server applies its own defaults.
            jsonObj.putOpt("ViewPermissions", viewPermissions);
            jsonObj.putOpt("CommentPermissions", commentPermissions);
            // Published at once when publishNow is true; otherwise saved for publishBlogEntry.
            jsonObj.put("PublishImmediately",publishNow);
        }catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of blog post request: "+e.getMessage());
            // No message on a body-building failure.
            return new NetworkResponse(false);
        }

        // POST with the JSON body.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, jsonObj.toString());

        // Data is the raw reply, which the caller checks for BlogKey.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Updates a blog post.
     */
    private NetworkResponse editBlogEntryInAPI(Context context, String accessToken, String id, String subject,
                                               String body, String communityKey, String viewPermissions,
                                               String commentPermissions) {
        URL apiUrl;
        // The key goes into the query without the empty check used by the other blog helpers.
        apiUrl = getHlApiUrl("Blogs/UpdateBlog", "blogKey="+id);

        // Same fields as creation, minus the publish flag.
        JSONObject jsonObj = new JSONObject();
        try {
            // A null value removes the field.
            jsonObj.put("Title", subject);
            jsonObj.put("Body", body);
            jsonObj.put("CommunityKey", communityKey);
            // Null permission strings are left out.
            jsonObj.putOpt("ViewPermissions", viewPermissions);
            jsonObj.putOpt("CommentPermissions", commentPermissions);
        }catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of blog edit request: "+e.getMessage());
            // No message on a body-building failure.
            return new NetworkResponse(false);
        }

        // POST with the JSON body.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, jsonObj.toString());

        // Data is the raw reply.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Publishes a saved blog post.
     */
    private NetworkResponse publishBlogEntryInAPI(Context context, String accessToken, String blogId) {
        URL apiUrl;
        // blogKey goes into the query unconditionally.
        apiUrl = getHlApiUrl("Blogs/PublishBlog", "blogKey="+blogId);

        // POST with no body.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, null);

        // Data is the raw reply.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Deletes a blog post.
     */
    private NetworkResponse deleteBlogEntryInAPI(Context context, String accessToken, String id) {
        URL apiUrl;
        // blogKey goes into the query unconditionally.
        apiUrl = getHlApiUrl("Blogs/DeleteBlog", "blogKey="+id);

        // DELETE with no body.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "delete", accessToken, null);

        // Data is the raw reply.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Lists recent threads, optionally for one discussion and up to a count.
     */
    private NetworkResponse getRecentThreadsFromAPI(Context context, String accessToken, String id,
                                                    Integer count) {
        URL apiUrl;
        // Built below without a leading &.
        String apiParams = "";
        // An empty id leaves the discussion filter out.
        if (id != null && id.length() > 0){
            apiParams += "discussionKey=" + id;
        }
        // Null or non-positive counts are left out; id k with count 5 gives
        // discussionKey=k&maxToRetrieve=5, and no id gives maxToRetrieve=5.
        if (count != null && count > 0){
            if (apiParams.length() == 0)
                apiParams += "maxToRetrieve="+count;
            else
                apiParams += "&maxToRetrieve="+count;

        }
        // Query passed as built.
        apiUrl = getHlApiUrl("Discussions/GetRecentThreads",
                apiParams);

        // GET with the stored token.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, null, accessToken, null);

        // Data is the raw thread JSON.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Lists every post of one thread.
     */
    private NetworkResponse getPostsForThreadFromAPI(Context context, String accessToken,
                                                     String id) {
        URL apiUrl;
        // Sent as discussionThreadKey when non-empty.
        apiUrl = getHlApiUrl("Discussions/GetDiscussionPosts",
                (id != null && id.length() > 0 ? "discussionThreadKey=" + id : ""));

        // GET with the stored token.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, null, accessToken, null);

        // Data is the raw post JSON.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Lists the latest posts of a discussion.
     */
    private NetworkResponse getDiscussionMessagesFromAPI(Context context, String accessToken,
                                                         String id, Integer count) {
        URL apiUrl;
        // Built below without a leading &.
        String apiParams = "";
        // An empty id leaves the discussion filter out.
        if (id != null && id.length() > 0){
            apiParams += "discussionKey=" + id;
        }
        // Same count rule as getRecentThreadsFromAPI.
        if (count != null && count > 0){
            if (apiParams.length() == 0)
                apiParams += "maxToRetrieve="+count;
            else
                apiParams += "&maxToRetrieve="+count;
        }
        // Query passed as built.
        apiUrl = getHlApiUrl("Discussions/GetLatestDiscussionPosts",
                apiParams);

        // GET with the stored token.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, null, accessToken, null);

        // Data is the raw post JSON.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Searches posts, newest first, with the terms in a JSON body.
     */
    private NetworkResponse searchDiscussionMessagesFromAPI(Context context, String accessToken,
                                                            String id, String searchString,
                                                            Integer count) {
        URL apiUrl;
        // No query parameters; everything goes in the body.
        apiUrl = getHlApiUrl("Discussions/SearchDiscussionPosts",null);

        // Holds the search and sort settings.
        JSONObject jsonObj = new JSONObject();
        try {
            // A null search string removes the field.
            jsonObj.put("SearchString", searchString);
            // Asks the server to sort by date, newest first.
            jsonObj.put("SortField", "date");
            jsonObj.put("SortOrder", "desc");

            // The discussion filter is added only when given.
            if (id != null && id.length() > 0) {
                jsonObj.put("DiscussionKey", id);
            }
            // The count is added only when positive.
            if (count != null && count > 0) {
                jsonObj.put("MaxToRetrieve", count);
            }
        }catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of discussion post request: "+e.getMessage());
            // No message on a body-building failure.
            return new NetworkResponse(false);
        }

        // POST with the JSON body.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, jsonObj.toString());

        // Data is the raw post JSON.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    // Extract data from server response after performing a API request
    private ArrayList<DiscussionMessage> parseDiscussionMessagesFromResponseData(Object responseData) {
        // Stays null when the data is not a JSON array, which is the only case that returns null.
        JSONArray entries = null;
        // Filled below, one message per readable entry.
        ArrayList<DiscussionMessage> discussionMessageList = new ArrayList<>();
        // Stays empty when the data is not a String.
        String responseDataStr = "";
        try {
            // Raw JSON from the helper.
            responseDataStr = (String) responseData;
        }catch (Exception e){
            // we know it's not a string, pass along empty string
        }
        try {
            // An empty or non-array body throws.
            entries = new JSONArray(responseDataStr);
        } catch (JSONException jE) {
            // Logged; the null array decides the result.
            Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): "+jE.getMessage());
            if (jE.getMessage() == null)
                jE.printStackTrace();
        }

        // Callers treat null as a failure to load.
        if (entries == null)
            return null;

        // An empty array returns an empty list.
        if (entries.length() > 0) {
            // Messages keep the API's order.
            for (int i = 0; i < entries.length(); i++) {
                // Each field starts empty and is filled from the entry below.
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
                // Contact keys of people who recommended the post.
                ArrayList<String> peopleWhoRecommend = new ArrayList<>();
                // Set from DatePosted below.
                DateTime mDate = null;

                try {
                    // Throws for a non-object element; the catch skips the entry.
                    JSONObject entry = entries.getJSONObject(i);
                    // Author is optional.
                    JSONObject author = entry.optJSONObject("Author");
                    // Optional; without it the recommender list stays empty.
                    JSONArray whoRecommends = entry.optJSONArray("ContactsWhoRecommend");
                    // Without an author the author fields are empty strings rather than null.
                    if (author == null) {
                        userName = "";
                        imageUrl = "";
                        contactId = "";
                        isCompany = false;
                    }
                    else
                    {
                        // Missing fields become empty strings.
                        contactId = author.optString("ContactKey");
                        userName = author.optString("DisplayName");
                        // LargePictureUrl wins when present and non-empty; otherwise PictureUrl.
                        imageUrl = (author.has("LargePictureUrl")
                                && (author.opt("LargePictureUrl") != null)
                                && (author.optString("LargePictureUrl").length() > 0)) ?
                                    author.optString("LargePictureUrl") :
                                    author.optString("PictureUrl");
                        // IsCompany is read only when present and non-empty.
                        isCompany = (author.has("IsCompany")
                                && (author.opt("IsCompany") != null)
                                && (author.optString("IsCompany").length() > 0)) ?
                                    author.optBoolean("IsCompany") :
                                    false;
                        // A protocol-relative URL gets "http:" prepended.
                        if (imageUrl.startsWith("//")){
                            imageUrl = "http:"+imageUrl;
                        }
                    }

                    // Missing fields become empty strings.
                    discussionThreadId = entry.optString("DiscussionThreadKey");
                    messageBody = entry.optString("Body");
                    messageBodyWithoutMarkup = entry.optString("BodyWithoutMarkup");
                    discussionId = entry.optString("DiscussionKey");
                    discussionTitle = entry.optString("DiscussionName");
                    messageId = entry.optString("DiscussionPostKey");
                    messageDate = entry.optString("DatePosted");
                    messageSubject = entry.optString("Subject");
                    messageStatus = entry.optString("MessageStatus");
                    // Pinned and IsAnswer default to false.
                    isPinned = entry.optBoolean("Pinned", false);
                    isAnswer = entry.optBoolean("IsAnswer", false);
                    // RecommendationCount is taken as sent, not counted from the list.
                    recommendationCount = entry.optInt("RecommendationCount", 0);
                    // Only present arrays are walked.
                    if (whoRecommends != null){
                        for (int iRecommend = 0; iRecommend < whoRecommends.length(); iRecommend++){
                            // Throws for a non-object element, which drops the whole message via
                            // the outer catch.
                            JSONObject objRecommend = whoRecommends.getJSONObject(iRecommend);
                            String recommendId = objRecommend.optString("ContactKey");
                            // Empty keys are skipped.
                            if (recommendId != null && recommendId.length() > 0)
                                peopleWhoRecommend.add(recommendId);
                        }
                    }

                    // A missing attachment list leaves the message without attachments
                    JSONArray attachments = entry.optJSONArray("Attachments");
                    // HTML built from the attachments, empty when there are none.
                    String attachmentList = "";
                    // Only present arrays are walked.
                    if (attachments != null) {
                        for (int aI = 0; aI < attachments.length(); aI++){
                            try{
                                // A bad attachment is skipped on its own.
                                JSONObject attachment = attachments.getJSONObject(aI);
                                // Values are HTML-escaped before going into markup, so a file name
                                // a&b.pdf is written as a&amp;b.pdf.
                                String iconUrl = TextUtils.htmlEncode(attachment.optString("IconUrl"));
                                String downloadUrl = TextUtils.htmlEncode(attachment.optString("DownloadUrl"));
                                String fileName = TextUtils.htmlEncode(attachment.optString("FileName"));
                                    // Each attachment becomes an icon link and a name link to the
                                    // same download URL, followed by a line break.
                                    attachmentList += "<a href=\"" + downloadUrl + "\"><img src=\"" + iconUrl + "\" align=\"middle\"></a>" + "  ";
                                    attachmentList += "<a href=\"" + downloadUrl +"\">";
                                    attachmentList += fileName;
                                    attachmentList += "</a><br>";

                            }catch (JSONException JE){
                                // A bad attachment is logged at verbose level and skipped.
                                Log.v("NetworkManager", "Unable to parse attachment: "+JE.getMessage());
                            }

                        }
                    }

                    // An empty or unparsable date becomes the current time.
                    mDate = parseISO8601DateTime(messageDate);

                    // Built from all the fields read above.
                    discussionMessageList.add(new DiscussionMessage(messageId, discussionThreadId,
                            messageSubject, mDate, messageBody, messageBodyWithoutMarkup, attachmentList, userName, imageUrl,
                            contactId, discussionTitle, discussionId, messageStatus, isPinned, isCompany, isAnswer, recommendationCount, peopleWhoRecommend));

                } catch (JSONException jE){
                    // The entry is skipped, so the list can be shorter than the array.
                    Log.w("NetworkManager", "Error parsing JSON: "+jE.getMessage());
                }
            }
        }
        // Never null here; null was returned earlier for an unreadable body.
        return discussionMessageList;
    }

    /**
     * Picks the endpoint and body from parentId and useDMCode.
     */
    private NetworkResponse postDiscussionMessageInAPI(Context context, String accessToken,
                                                       String messageSubject, String messageBody,
                                                       String discussionId, String parentId,
                                                       Boolean useDMCode) {
        // Set in one of the branches below.
        URL apiUrl;

        // Holds the key, subject and body.
        JSONObject jsonObj = new JSONObject();
        // A parent key means a reply to an existing post.
        if (parentId!= null && parentId.length() > 0) {
            // A true useDMCode sends the reply privately to the parent post's author; null or
            // false replies in the discussion.
            if (useDMCode != null && useDMCode){
                // Private message endpoint.
                apiUrl = getHlApiUrl("Discussions/SendMessageToDiscussionPostAuthor", null);
            }else{
                // Public reply endpoint.
                apiUrl = getHlApiUrl("Discussions/ReplyToDiscussion", null);
            }

            try {
                // The parent post's key.
                jsonObj.put("DiscussionPostKey", parentId);
                jsonObj.put("Subject", messageSubject);
                jsonObj.put("Body", messageBody);
            } catch (Exception e) {
                Log.e("NetworkManager", "Unable to generate body of discussion post request: "+e.getMessage());
                // No message on a body-building failure.
                return new NetworkResponse(false);
            }
        } else {
            // No parent: a new post in the discussion.
            apiUrl = getHlApiUrl("Discussions/PostToDiscussion", null);

            try {
                // A null discussion key removes the field.
                jsonObj.put("DiscussionKey", discussionId);
                jsonObj.put("Subject", messageSubject);
                jsonObj.put("Body", messageBody);
            } catch (Exception e) {
                Log.e("NetworkManager", "Unable to generate body of discussion post request: "+e.getMessage());
                // No message on a body-building failure.
                return new NetworkResponse(false);
            }
        }

        // POST with the JSON body.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "post", accessToken, jsonObj.toString());

        // Data is the raw reply, checked by the caller for a true flag.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }



    /**
     * Searches contacts that can be mentioned.
     */
    private NetworkResponse getMentionsFromAPI(Context context, String accessToken,
                                                     String search) {
        URL apiUrl = null;
        // Falls back to the raw text if encoding fails.
        String encodedSearch = search;
        try {
            // URLEncoder turns spaces into +, so "a b" is sent as a+b.
            encodedSearch = URLEncoder.encode(search, "UTF-8");
        } catch (Exception e) {
            // do nothing; leave it
        }
        // No leading &, so the query is used as is.
        apiUrl = getHlApiUrl("Contacts/SearchContactsForMentions",
                "searchText="+encodedSearch);

        // Method text is upper-cased by doAPIRequest anyway; no body is sent.
        NetworkResponse networkResponse = doAPIRequest(context, apiUrl, "POST", accessToken, null);

        // Data is the raw contact JSON.
        if (networkResponse.success) {
            return new NetworkResponse(true, null, networkResponse.data);
        } else {
            // The server's text is preferred.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }



	private NetworkResponse addDiscussionPostRecommendationInAPI(Context context, String tenantCode, String postKey) {


		// The caller's postKey is sent under the name discussionPostKey. An empty or null key
		// adds nothing to the query.
		URL addDiscussionPostRecommendationUrl = getHlApiUrl("Discussions/RecommendDiscussionPost", (postKey != null && postKey.length() > 0) ?  "&discussionPostKey=" + postKey : "");

		// tenantCode here is the key of the stored auth token; POST with no body.
		NetworkResponse recommendMessageResponse = doAPIRequest(context, addDiscussionPostRecommendationUrl, "post", tenantCode, null);

		// Data is the raw reply.
		if (recommendMessageResponse.success)
			return new NetworkResponse(true, null, recommendMessageResponse.data);
		else
			if (recommendMessageResponse.message != null)
				return new NetworkResponse(false, recommendMessageResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Removes a post recommendation.
	 */
	private NetworkResponse removeDiscussionPostRecommendationInAPI(Context context, String tenantCode, String postKey) {


		// Sent as discussionPostKey when non-empty.
		URL removeDiscussionPostRecommendationUrl = getHlApiUrl("Discussions/DeleteDiscussionPostRecommendation", (postKey != null && postKey.length() > 0) ? "&discussionPostKey=" + postKey : "");

		// DELETE with no body.
		NetworkResponse removeRecommendedResponse = doAPIRequest(context, removeDiscussionPostRecommendationUrl, "delete", tenantCode, null);

		// Data is the raw reply.
		if (removeRecommendedResponse.success)
			return new NetworkResponse(true, null, removeRecommendedResponse.data);
		else
			if (removeRecommendedResponse.message != null)
				return new NetworkResponse(false, removeRecommendedResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

	}

	/**
	 * Toggles the best-answer mark.
	 */
	private NetworkResponse discussionMessageToggleBestAnswerInAPI(Context context, String tenantCode, String postKey) {


		// Sent as discussionPostKey when non-empty.
		URL discussionMessageToggleBestAnswerUrl = getHlApiUrl("Discussions/ToggleBestAnswer", (postKey != null && postKey.length() > 0) ? "&discussionPostKey=" + postKey : "");

		// POST with no body.
		NetworkResponse toggleBestAnswerResponse = doAPIRequest(context, discussionMessageToggleBestAnswerUrl, "post", tenantCode, null);

		// Data is the raw reply.
		if (toggleBestAnswerResponse.success)
			return new NetworkResponse(true, null, toggleBestAnswerResponse.data);
		else
			if (toggleBestAnswerResponse.message != null)
				return new NetworkResponse(false, toggleBestAnswerResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Lists the user's contacts.
	 */
	private NetworkResponse getContactsFromAPI(Context context, String tenantCode) {
		// No query parameters.
		URL contactsURL = getHlApiUrl("Contacts/GetMyContacts", null);
		// GET with the stored token.
		NetworkResponse apiResponse = doAPIRequest(context, contactsURL, null, tenantCode, null);

		// Data is the raw contact JSON.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Builds a directory search query from the filters.
	 */
	private NetworkResponse getDirectoryResultsFromAPI(Context context, String tenantCode, String searchTerms, boolean searchAllAddresses, String memberStatusCode, boolean searchOnlyCompanies, boolean overrideOptOut, String relationshipCode, boolean includeMiddleNameInResults, boolean limitToAcceptedTerms) {

		// Built below; getHlApiUrl strips a leading &.
		String queryString = "";

		// Without terms the query starts with &searchAllAddresses, whose & getHlApiUrl drops, so
		// the URL reads ?searchAllAddresses=false&... for example.
		if (searchTerms != null && searchTerms.length() > 0)
			queryString += "searchTerms=" + searchTerms;

		// Booleans are written as true or false.
		queryString += "&searchAllAddresses=" + searchAllAddresses;

		// The member status filter is added only when given.
		if (memberStatusCode != null && memberStatusCode.length() > 0)
			queryString += "&memberStatus=" + memberStatusCode;

		// Always sent.
		queryString += "&searchOnlyCompanies=" + searchOnlyCompanies;

		// Always sent.
		queryString += "&overrideOptOut=" + overrideOptOut;

		// The relationship filter is sent as contactStatusCode.
		if (relationshipCode != null && relationshipCode.length() > 0)
			queryString += "&contactStatusCode=" + relationshipCode;

		// Always sent.
		queryString += "&includeMiddleName=" + includeMiddleNameInResults;

		// Always sent.
		queryString += "&limitToAcceptedTerms=" + limitToAcceptedTerms;

		// The final query.
		URL memberDirectoryURL = getHlApiUrl("Contacts/SearchContacts", queryString);
		// GET with the stored token.
		NetworkResponse apiResponse = doAPIRequest(context, memberDirectoryURL, null, tenantCode, null);

		// Data is the raw result JSON.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Builds an announcement query from the filters.
	 */
	private NetworkResponse getAnnouncementsFromAPI(Context context, String tenantCode, String announcementTypeFilter, Boolean includeAnnouncementsWithNoType, String communityKey, String micrositeGroupTypeRouteDesignKey, String sortDirection, Integer maxResults) {
		// Built below; getHlApiUrl strips a leading &.
		String queryString = "";

		// The type filter is added only when given.
		if (announcementTypeFilter != null && announcementTypeFilter.length() > 0)
			queryString += "announcementTypeFilter=" + announcementTypeFilter;

		// Always sent as true or false.
		queryString += "&includeAnnouncementsWithNoType=" + (includeAnnouncementsWithNoType ? "true" : "false");

		// The community filter is added only when given.
		if (communityKey != null && communityKey.length() > 0) {
			queryString += "&communityKey=" + communityKey;
		}

		// This key is added only when given.
		if (micrositeGroupTypeRouteDesignKey != null && micrositeGroupTypeRouteDesignKey.length() > 0) {
			queryString += "&micrositeGroupTypeRouteDesignKey=" + micrositeGroupTypeRouteDesignKey;
		}

		// Sent as sortOrder when given.
		if (sortDirection != null && sortDirection.length() > 0) {
			queryString += "&sortOrder=" + sortDirection;
		}


		// maxResults is sent as it is when not null, zero included.
		if (maxResults != null)
			queryString += "&maxResults=" + maxResults;

		// The final query.
		URL getAnnouncementsURL = getHlApiUrl("Announcements/GetAnnouncements", queryString);
		// GET with the stored token.
		NetworkResponse apiResponse = doAPIRequest(context, getAnnouncementsURL, null, tenantCode, null);

		// Data is the raw announcement JSON.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));


	}

	/**
	 * Lists upcoming events.
	 */
	private NetworkResponse getEventsFromAPI(Context context, String tenantCode, Integer maxRecords) {
		// maxRecords is sent only when positive.
		URL getEventsURL = getHlApiUrl("Events/GetUpcoming", ((maxRecords != null && maxRecords > 0) ? "&maxRecords=" + maxRecords : ""));
		// GET with the stored token.
		NetworkResponse apiResponse = doAPIRequest(context, getEventsURL, null, tenantCode, null);

		// Data is the raw event JSON.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Lists volunteer opportunities.
	 */
	private NetworkResponse getVolunteerOpportunitiesFromAPI(Context context, String tenantCode) {
		// No query parameters.
		URL opportunityListURL = getHlApiUrl("Volunteer/GetVolunteerOpportunityList", null);
		// GET with the stored token.
		NetworkResponse apiResponse = doAPIRequest(context, opportunityListURL, null, tenantCode, null);

		// Data is the raw opportunity JSON.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Signs up for an opportunity, with the comments in the query.
	 */
	private NetworkResponse volunteerForOpportunityInAPI(Context context, String tenantCode, String volunteerOpportunityKey, String comments) {
		// Falls back to the raw text if encoding fails.
		String encodedComments = comments;

		try {
			// URL-encodes the comments, turning spaces into +.
			encodedComments = URLEncoder.encode(comments, "UTF-8");
		} catch (Exception e) {
			// do nothing; leave it
		}

		// The opportunity key is added as it is.
		URL volunteerForOpportunityURL = getHlApiUrl("Volunteer/VolunteerForOpportunity", "volunteerOpportunityKey=" + volunteerOpportunityKey + "&comments=" + encodedComments);
		// POST with no body.
		NetworkResponse apiResponse = doAPIRequest(context, volunteerForOpportunityURL, "post", tenantCode, null);

		// Data is the raw reply.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Withdraws from an opportunity, with the comments in the query.
	 */
	private NetworkResponse withdrawFromOpportunityInAPI(Context context, String tenantCode, String volunteerOpportunityKey, String comments) {
		// Falls back to the raw text if encoding fails.
		String encodedComments = comments;

		try {
			// URL-encodes the comments.
			encodedComments = URLEncoder.encode(comments, "UTF-8");
		} catch (Exception e) {
			// do nothing; leave it
		}
		// The opportunity key is added as it is.
		URL withdrawFromOpportunityURL = getHlApiUrl("Volunteer/WithdrawFromOpportunity", "volunteerOpportunityKey=" + volunteerOpportunityKey + "&comments=" + encodedComments);
		// DELETE with no body.
		NetworkResponse apiResponse = doAPIRequest(context, withdrawFromOpportunityURL, "delete", tenantCode, null);

		// Data is the raw reply.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Lists inbox or sent messages with optional paging.
	 */
	private NetworkResponse getInboxMessagesFromAPI(Context context, String tenantCode, Integer firstRecord, Integer maxRecords, boolean getSent) {
		// Built below; getHlApiUrl strips the leading &.
		String args = "";

		// Zero or null is left out, so firstRecord 0 and 1 both leave the start to the server's
		// default.
		if (firstRecord != null && firstRecord > 0)
			args += "&firstRecord=" + firstRecord;

		// maxRecords is sent only when positive.
		if (maxRecords != null && maxRecords > 0)
			args += "&maxRecords=" + maxRecords;

		// Set below from getSent.
		URL inBoxURL = null;

		// getSent picks the sent folder.
		if (getSent)
			inBoxURL = getHlApiUrl("Messaging/GetSentMessages", args);
		else
			inBoxURL = getHlApiUrl("Messaging/GetInboxMessages", args);

		// GET with the stored token.
		NetworkResponse apiResponse = doAPIRequest(context, inBoxURL, null, tenantCode, null);

		// Data is the raw message JSON.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Marks one message read.
	 */
	private NetworkResponse markInboxMessageAsReadInAPI(Context context, String tenantCode, String messageKey) {
		// Sent as messageKey when non-empty.
		URL markMessageReadURL = getHlApiUrl("Messaging/MarkMessageAsRead", (messageKey != null && messageKey.length() > 0)?"&messageKey=" + messageKey: "");

		// POST with no body.
		NetworkResponse markMessageReadResponse =  doAPIRequest(context, markMessageReadURL, "post", tenantCode, null);

		// Data is the raw reply.
		if (markMessageReadResponse.success)
			return new NetworkResponse(true, null, markMessageReadResponse.data);
		else {
			// The server's text is preferred; otherwise ErrorServiceUnavailable.
			if (markMessageReadResponse.message != null)
				return new NetworkResponse(false, markMessageReadResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	/**
	 * Sends a new message or a reply, depending on which key is given.
	 */
	private NetworkResponse sendInboxMessageInAPI(Context context, String tenantCode, String subject, String body, String contactKey, String replyMessageKey) {
		// Set in the branch below.
		URL sendMessageURL = null;
		// Holds the target key, subject and body.
		JSONObject sendMsgPackage = new JSONObject();

		try {
			// A contact key wins and starts a new message.
			if (contactKey != null && contactKey.length() > 0) {
				sendMessageURL = getHlApiUrl("Messaging/SendMessageToContact", null);
				// The recipient.
				sendMsgPackage.put("ContactKey", contactKey);
			} else
				if (replyMessageKey != null && replyMessageKey.length() > 0) {
					sendMessageURL = getHlApiUrl("Messaging/ReplyToMessage", null);
					// The message being replied to.
					sendMsgPackage.put("MailboxMessageKey", replyMessageKey);
				} else
					return new NetworkResponse(false, "MessageKey or ContactKey are required");

			// A null subject or body removes the field.
			sendMsgPackage.put("Subject", subject);
			sendMsgPackage.put("Body", body);
		} catch (JSONException e) {
			// English failure text on a JSON error.
			return new NetworkResponse(false, "Unable to package message into JSON");
		}

		// POST with the JSON body.
		NetworkResponse apiResponse = doAPIRequest(context, sendMessageURL, "post", tenantCode, sendMsgPackage.toString());

		// Data is the raw reply, checked by the caller for a true flag.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else {
			// The server's text is preferred.
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}

	}

	/**
	 * Deletes several messages in one request.
	 */
	private NetworkResponse deleteInboxMessagesInAPI(Context context, String tenantCode, ArrayList<String> messageKeys) {
		// Boxed false used for every failure below.
		Boolean boolSuccess = false;
		// An empty or null list fails without a request.
		if (messageKeys != null && messageKeys.size() > 0) {
			// No query parameters.
			URL deleteMessagesURL = getHlApiUrl("Messaging/DeleteMessages", null);
			// The body is a plain JSON array of keys, such as ["k1","k2"].
			JSONArray deleteRequestJsonArray = new JSONArray();
			for (String key : messageKeys) {
				// Keys are added in list order.
				deleteRequestJsonArray.put(key);
			}

			// POST with the key array as the body.
			NetworkResponse apiResponse = doAPIRequest(context, deleteMessagesURL, "post", tenantCode, deleteRequestJsonArray.toString());

			// Data is the raw reply.
			if (apiResponse.success)
				return new NetworkResponse(true, null, apiResponse.data);
			else {
				// The server's text is preferred.
				if (apiResponse.message != null)
					return new NetworkResponse(boolSuccess, apiResponse.message);
				else
					return new NetworkResponse(boolSuccess, context.getString(R.string.ErrorServiceUnavailable));
			}
		} else
			return new NetworkResponse(boolSuccess, "MessageKeys is required");
	}

	/**
	 * Lists pending friend requests, sent or received.
	 */
	private NetworkResponse getFriendRequestsFromAPI(Context context, String tenantCode, boolean sentRequests) {
		// Set below from sentRequests.
		URL requestListURL = null;
		// sentRequests picks the sent list.
		if (sentRequests)
			requestListURL = getHlApiUrl("Friends/GetPendingSentFriendRequests", null);
		else
			requestListURL = getHlApiUrl("Friends/GetPendingReceivedFriendRequests", null);
		// GET with the stored token.
		NetworkResponse apiResponse = doAPIRequest(context, requestListURL, null, tenantCode, null);

		// Data is the raw request JSON.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Accepts a friend request.
	 */
	private NetworkResponse acceptFriendRequestInAPI(Context context, String tenantCode, String friendRequestRecordKey) {
		// Sent as friendRequestRecordKey when non-empty.
		URL acceptRequestURL = getHlApiUrl("Friends/AcceptFriendRequest", (friendRequestRecordKey != null && friendRequestRecordKey.length() > 0) ? "&friendRequestRecordKey=" + friendRequestRecordKey : "");

		// POST with no body.
		NetworkResponse acceptFriendRequestResponse =  doAPIRequest(context, acceptRequestURL, "post", tenantCode, null);

		// Data is the raw reply.
		if (acceptFriendRequestResponse.success)
			return new NetworkResponse(true, null, acceptFriendRequestResponse.data);
		else {
			// The server's text is preferred; otherwise ErrorServiceUnavailable.
			if (acceptFriendRequestResponse.message != null)
				return new NetworkResponse(false, acceptFriendRequestResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	/**
	 * Rejects a friend request.
	 */
	private NetworkResponse rejectFriendRequestInAPI(Context context, String tenantCode, String friendRequestRecordKey) {
		// Sent as friendRequestRecordKey when non-empty.
		URL rejectRequestURL = getHlApiUrl("Friends/RejectFriendRequest", (friendRequestRecordKey != null && friendRequestRecordKey.length() > 0) ? "&friendRequestRecordKey=" + friendRequestRecordKey : "");

		// POST with no body.
		NetworkResponse apiResponse = doAPIRequest(context, rejectRequestURL, "post", tenantCode, null);

		// Data is the raw reply.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else  {
			// The server's text is preferred.
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	/**
	 * Sends a friend request.
	 */
	private NetworkResponse sendFriendRequestInAPI(Context context, String tenantCode, String contactKey) {
		// Sent as contactKey when non-empty.
		URL postRequestURL = getHlApiUrl("Friends/PostFriendRequest", ((contactKey != null && contactKey.length() > 0) ? "&contactKey=" + contactKey : ""));

		// POST with no body.
		NetworkResponse apiResponse =  doAPIRequest(context, postRequestURL, "post", tenantCode, null);

		// Data is the raw reply.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else {
			// The server's text is preferred.
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	/**
	 * Removes a friend.
	 */
	private NetworkResponse unfriendInAPI(Context context, String tenantCode, String contactKey) {
		// Sent as contactKey when non-empty.
		URL postRequestURL = getHlApiUrl("Friends/UnFriend", ((contactKey != null && contactKey.length() > 0) ? "&contactKey=" + contactKey : ""));

		// POST with no body.
		NetworkResponse apiResponse =  doAPIRequest(context, postRequestURL, "post", tenantCode, null);

		// Data is the raw reply.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else  {
			// The server's text is preferred.
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	/**
	 * Lists the user's community invitations.
	 */
	private NetworkResponse getCommunityInvitationsFromAPI(Context context, String tenantCode) {
		// No query parameters.
		URL communityInvitationsUrl = getHlApiUrl("Communities/GetMyCommunityInvitations", null);
		// GET with the stored token.
		NetworkResponse apiResponse = doAPIRequest(context, communityInvitationsUrl, null, tenantCode, null);

		// Data is the raw invitation JSON.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Accepts a community invitation with a JSON body.
	 */
	private NetworkResponse acceptCommunityInvitationInAPI(Context context, String tenantCode, String communityInvitationKey) {
		// No query parameters.
		URL acceptCommunityInvitationUrl = getHlApiUrl("Communities/AcceptInvitation", null);

		// Holds the invitation key.
		JSONObject acceptCommunityInvitationPackage = new JSONObject();

		try {
			// A null key removes the field.
			acceptCommunityInvitationPackage.put("CommunityInvitationKey", communityInvitationKey);
		} catch (Exception e) {
			// Logs the key that could not be packaged.
			Log.e("NetworkManager", "Invalid community invitation key: " + communityInvitationKey);
			// No message; the public method then uses ErrorServiceUnavailable.
			return new NetworkResponse(false);
		}

		// POST with the JSON body.
		NetworkResponse apiResponse = doAPIRequest(context, acceptCommunityInvitationUrl, "post", tenantCode, acceptCommunityInvitationPackage.toString());

		// Data is the raw reply.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Rejects a community invitation.
	 */
	private NetworkResponse rejectCommunityInvitationInAPI(Context context, String tenantCode, String communityInvitationKey) {
		// Sent as communityInvitationKey when non-empty.
		URL rejectCommunityInvitationURL = getHlApiUrl("Communities/RejectInvitation", (communityInvitationKey != null && communityInvitationKey.length() > 0) ? "&communityInvitationKey=" + communityInvitationKey : "");

		// DELETE with no body.
		NetworkResponse rejectCommunityInvitationResponse =  doAPIRequest(context, rejectCommunityInvitationURL, "delete", tenantCode, null);

		// Data is the raw reply.
		if (rejectCommunityInvitationResponse.success)
			return new NetworkResponse(true, null, rejectCommunityInvitationResponse.data);
		else
			if (rejectCommunityInvitationResponse.message != null)
				return new NetworkResponse(false, rejectCommunityInvitationResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Joins a community.
	 */
	private NetworkResponse joinCommunityInAPI(Context context, String tenantCode, String communityKey) {
		// communityKey goes into the query as it is.
		URL joinCommunityUrl = getHlApiUrl("Communities/JoinCommunity", "communityKey=" + communityKey);

		// POST with no body.
		NetworkResponse joinCommunityResponse =  doAPIRequest(context, joinCommunityUrl, "post", tenantCode, null);

		// Data is the raw reply, checked by the caller for CommunityKey.
		if (joinCommunityResponse.success)
			return new NetworkResponse(true, null, joinCommunityResponse.data);
		else
			if (joinCommunityResponse.message != null)
				return new NetworkResponse(false, joinCommunityResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Leaves a community.
	 */
	private NetworkResponse leaveCommunityInAPI(Context context, String tenantCode, String communityKey) {
		// communityKey goes into the query as it is.
		URL leaveCommunityUrl = getHlApiUrl("Communities/LeaveCommunity", "communityKey=" + communityKey);

		// DELETE with no body.
		NetworkResponse leaveCommunityResponse =  doAPIRequest(context, leaveCommunityUrl, "delete", tenantCode, null);

		// Data is the raw reply.
		if (leaveCommunityResponse.success)
			return new NetworkResponse(true, null, leaveCommunityResponse.data);
		else
			if (leaveCommunityResponse.message != null)
				return new NetworkResponse(false, leaveCommunityResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Updates the user's subscription to one discussion.
	 */
	private NetworkResponse subscribeToDiscussionInAPI(Context context, String tenantCode, String discussionKey) {
		// No query parameters.
		URL subscribeToDiscussionUrl = getHlApiUrl("Discussions/UpdateSubscription", null);

		// Holds the discussion key, subscription type and email.
		JSONObject subscribeToDiscussionPackage = new JSONObject();
		try {
			// A null key removes the field.
			subscribeToDiscussionPackage.put("DiscussionKey", discussionKey);
			// Fixed subscription type code sent to the server.
			subscribeToDiscussionPackage.put("SubscriptionType","Ne");
			// Sent as an empty string.
			subscribeToDiscussionPackage.put("Email", "");
		} catch (Exception e) {
			// Includes the JSON error in the message.
			return new NetworkResponse(false, "Unable to create JSON package: " + e.getMessage());
		}

		// POST with the JSON body.
		NetworkResponse apiResponse = doAPIRequest(context, subscribeToDiscussionUrl, "post", tenantCode, subscribeToDiscussionPackage.toString());

		// Data is the raw reply.
		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Shared by checkIfCodeOfConductIsRequired and getCodeOfConduct.
	 */
	private NetworkResponse getCodeOfConductFromAPI(Context context, String tenantCode) {
		// No query parameters.
		URL codeOfConductURL = getHlApiUrl("System/GetCodeOfConduct", null);

		// GET with the stored token.
		NetworkResponse codeOfConductResponse = doAPIRequest(context, codeOfConductURL, null, tenantCode, null);

		// Data is the raw code of conduct JSON.
		if (codeOfConductResponse.success)
			return new NetworkResponse(true, null, codeOfConductResponse.data);
		else {
			// The server's text is preferred; otherwise ErrorServiceUnavailable.
			if (codeOfConductResponse.message != null)
				return new NetworkResponse(false, codeOfConductResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	/**
	 * Records the user's acceptance.
	 */
	private NetworkResponse acceptCodeOfConductInAPI(Context context, String tenantCode) {
		// No query parameters.
		URL acceptCodeOfConductURL = getHlApiUrl("Contacts/AcceptCodeOfConduct", null);

		// POST with no body.
		NetworkResponse acceptCodeOfConductResponse = doAPIRequest(context, acceptCodeOfConductURL, "post", tenantCode, null);

		// Data is the raw reply.
		if (acceptCodeOfConductResponse.success)
			return new NetworkResponse(true, null, acceptCodeOfConductResponse.data);
		else {
			// The server's text is preferred.
			if (acceptCodeOfConductResponse.message != null)
				return new NetworkResponse(false, acceptCodeOfConductResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}





    /**
     * Makes a request to the gateway API to register a device token for push notifications.
     * @param context the current application's Context
     * @param tenantCode the tenant code for whom to register
     * @param contactKey the contact key to register (if any)
     * @param badgeNumber the cached value for the number of badge notifications to show
     * @param isBranded a boolean value for whether this app is branded or white label
     * @param deviceToken the device's registration token for push notifications
     * @param deviceId the device's unique identification string
     * @param announcementsOptOut a boolean value for if the user opts out of announcement notifications
     * @param inboxOptOut a boolean value for if the user opts out of inbox notifications
     * @return a NetworkResponse object that can indicate whether the registration was successful or not.
     */
    private NetworkResponse registerForNotificationsInAPI(Context context, String tenantCode, String contactKey,
                                                          int badgeNumber, boolean isBranded, String deviceToken,
                                                          String deviceId, boolean announcementsOptOut, boolean inboxOptOut) {
        // Null or empty tokens are rejected before any request.
        if (TextUtils.isEmpty(deviceToken)) {
            // Logged before failing.
            Log.e("NetworkManager", "Unable to register for push notifications: Firebase token was not found");
            // No message on this path.
            return new NetworkResponse(false);
        }
        // Set below.
        URL endpoint;
        try {
            // Fixed gateway registration endpoint.
            endpoint = new URL("https://gateway.example/Device/Register");
        } catch (MalformedURLException e) {
            // Logged before failing.
            Log.e("NetworkManager", "Malformed URL: " + e.getMessage());
            return new NetworkResponse(false);
        }
        // Verbose log with the tenant code.
        Log.v("NetworkManager", "Registering device for push notifications for tenant " + tenantCode);
        NetworkResponse response;
        String requestBodyString;
        // Holds every registration field.
        JSONObject requestBody = new JSONObject();
        try {
            // A null value removes the field, as with all put calls here.
            requestBody.put("tenantCode", tenantCode);
            requestBody.put("contactKey", contactKey);
            requestBody.put("deviceToken", deviceToken);
            // badgeNumber and isBranded are sent as strings, while skipRegistration and the
            // opt-out flags are JSON booleans.
            requestBody.put("badgeNumber", String.valueOf(badgeNumber));
            requestBody.put("isBranded", String.valueOf(isBranded));
            // Fixed platform name sent to the gateway.
            requestBody.put("platform", "android-gcm");
            requestBody.put("skipRegistration", false);
            // Device identifier as given by the caller.
            requestBody.put("deviceIdentifier", deviceId);
            requestBody.put("announcementsOptOut", announcementsOptOut);
            requestBody.put("inboxOptOut", inboxOptOut);
            // Serialized once and passed on.
            requestBodyString = requestBody.toString();
        } catch (Exception e) {
            // Logged before failing.
            Log.e("NetworkManager", "Unable to build request body: " + e.getMessage());
            if (e.getMessage() == null)
                e.printStackTrace();
            // No message on this path.
            return new NetworkResponse(false);
        }
        // The gateway call goes through doAPIRequest, so a stored auth token for tenantCode is
        // required and its headers are sent too.
        response = doAPIRequest(context, endpoint, "post", tenantCode, requestBodyString);
        if (response.success) {
            try {
                // Raw gateway reply.
                String responseString = (String)response.data;
                JSONObject responseJSON = new JSONObject(responseString);
                // optInt gives 0 when success is missing, so only an explicit 1 counts.
                int success = responseJSON.optInt("success");
                if (success == 1) {
                    // Returned unchanged.
                    return response;
                } else {
                    // The gateway's key contains a space.
                    String status_code = responseJSON.optString("status code");
                    String error = responseJSON.optString("error");
                    // Logs the gateway's status and error.
                    Log.e("NetworkManager", "Device registration failed: [" + status_code + "] " + error);
                    // No message on this path.
                    return new NetworkResponse(false);
                }
            } catch (Exception e) {
                // A reply that is not a JSON object lands here.
                Log.e("NetworkManager", "Unable to parse response");
                // No message on this path.
                return new NetworkResponse(false);
            }
        } else {
            // The server's text is preferred; otherwise ErrorUnableToLoad.
            if (response.message != null)
                return new NetworkResponse(false, response.message);
            else
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Makes a request to the gateway API to unregister a device token for push notifications.
     *
     * @param context    the current application's context
     * @param tenantCode the tenant code for whom to register
     * @param contactKey the contact key to unregister (if any)
     * @return a NetworkResponse object that can indicate whether the registration was successful or not.
     */
    private NetworkResponse unregisterForNotificationsInAPI(Context context, String tenantCode, String contactKey) {
        // Set below.
        URL endpoint;
        try {
            // Fixed gateway removal endpoint.
            endpoint = new URL("https://gateway.example/Device/Remove");
        } catch (MalformedURLException e) {
            // Logged before failing.
            Log.e("NetworkManager", "Malformed URL: " + e.getMessage());
            // No message on this path.
            return new NetworkResponse(false);
        }

        NetworkResponse response;
        String requestBodyString;
        // Holds the contact, token and flag.
        JSONObject requestBody = new JSONObject();
        try {
            // A null contact key removes the field.
            requestBody.put("contactKey", contactKey);
            // The token is read from Firebase here, not from the stored copy registration may use.
            String deviceToken = getDeviceToken(context);
            // A null token removes the field.
            requestBody.put("deviceToken", deviceToken);
            // Sent as the string false, unlike skipRegistration, which is a JSON boolean.
            requestBody.put("skipUnregistration", "false");
            // Serialized once and passed on.
            requestBodyString = requestBody.toString();
        } catch (Exception e) {
            // Logged before failing.
            Log.e("NetworkManager", "Unable to build request body: " + e.getMessage());
            if (e.getMessage() == null)
                e.printStackTrace();
            // No message on this path.
            return new NetworkResponse(false);
        }
        // Goes through doAPIRequest, so a stored auth token is needed.
        response = doAPIRequest(context, endpoint, "post", tenantCode, requestBodyString);
        if (response.success) {
            try {
                // Raw gateway reply.
                String responseString = (String) response.data;
                JSONObject responseJSON = new JSONObject(responseString);
                // Only an explicit 1 counts as success.
                int success = responseJSON.optInt("success");
                if (success == 1) {
                    // Returned unchanged.
                    return response;
                } else {
                    // The gateway's key contains a space.
                    String status_code = responseJSON.optString("status code");
                    String error = responseJSON.optString("error");
                    // Logs the gateway's status and error.
                    Log.e("NetworkManager", "Device unregistration failed: [" + status_code + "] " + error);
                    // No message on this path.
                    return new NetworkResponse(false);
                }
            } catch (Exception e) {
                // A reply that is not a JSON object lands here.
                Log.e("NetworkManager", "Unable to parse response");
                // No message on this path.
                return new NetworkResponse(false);
            }
        } else {
            // The server's text is preferred.
            if (response.message != null)
                return new NetworkResponse(false, response.message);
            else
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Sets the push subscription option for one discussion.
     */
    private NetworkResponse registerForCommunityNotificationsInAPI(Context context, String tenantCode, String contactKey, String discussionKey, String subscriptionOption) {
        // Set below.
        URL endpoint;
        try {
            // Fixed gateway subscription endpoint.
            endpoint = new URL("https://gateway.example/Subscription");
        } catch (MalformedURLException e) {
            // Logged before failing.
            Log.e("NetworkManager", "Malformed URL: " + e.getMessage());
            // No message on this path.
            return new NetworkResponse(false);
        }
        NetworkResponse response;
        String requestBodyString;
        // Holds the four subscription fields.
        JSONObject requestBody = new JSONObject();
        try {
            // Field names here are capitalized, unlike the device registration body.
            requestBody.put("TenantCode", tenantCode);
            requestBody.put("ContactKey", contactKey);
            requestBody.put("DiscussionKey", discussionKey);
            // Passed through as given.
            requestBody.put("SubscriptionOption", subscriptionOption);
            // Serialized once and passed on.
            requestBodyString = requestBody.toString();
        } catch (Exception e) {
            // Logged before failing.
            Log.e("NetworkManager", "Unable to build request body: " + e.getMessage());
            if (e.getMessage() == null)
                e.printStackTrace();
            // No message on this path.
            return new NetworkResponse(false);
        }
        // Goes through doAPIRequest, so a stored auth token is needed.
        response = doAPIRequest(context, endpoint, "post", tenantCode, requestBodyString);
        if (response.success) {
            try {
                // Raw gateway reply.
                String responseString = (String)response.data;
                // Success is a plain substring test on the raw reply.
                if(responseString.contains("Success")) {
                    // Returned unchanged.
                    return response;
                } else {
                    // Logged when "Success" is absent.
                    Log.e("NetworkManager", "Device registration failed");
                    // No message on this path.
                    return new NetworkResponse(false);
                }
            } catch (Exception e) {
                // A reply that is not a String lands here.
                Log.e("NetworkManager", "Unable to parse response");
                // No message on this path.
                return new NetworkResponse(false);
            }
        } else {
            // The server's text is preferred.
            if (response.message != null)
                return new NetworkResponse(false, response.message);
            else
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Reads the current subscription option for a contact and discussion.
     */
    private NetworkResponse getCommunityNotificationStatusInAPI(Context context, String tenantCode, String contactKey, String discussionKey) {
        // Built below with ? before the first parameter and & before the next.
        String queryParams = "";
        // The contact key is added only when given.
        if(contactKey != null && contactKey.length() > 0) {
            // Starts the query.
            queryParams += "?ContactKey=" + contactKey;
        }
        // Both keys give ?ContactKey=a&DiscussionKey=b; only a discussion key gives
        // ?DiscussionKey=b.
        if(discussionKey != null && discussionKey.length() > 0) {
            queryParams += (queryParams.contains("?") ? "&DiscussionKey=" : "?DiscussionKey=") + discussionKey;
        }

        // Path plus the built query.
        String endpointURL = "https://gateway.example/Subscription/" + queryParams;
        // Set below.
        URL endpoint = null;
        try {
            // The keys are added without URL encoding.
            endpoint = new URL(endpointURL);
        } catch (MalformedURLException e) {
            // Printed only.
            e.printStackTrace();
        }

        NetworkResponse response;
        // no body for a GET request
        response = doAPIRequest(context, endpoint, "get", tenantCode, null);
        // A reply is accepted only if it mentions SubscriptionOption.
        if (response.success) {
            try {
                // Raw gateway reply.
                String responseString = (String)response.data;
                // Plain substring test.
                if(responseString.contains("SubscriptionOption")) {
                    // Returned unchanged; the caller reads the option from the raw text.
                    return response;
                } else {
                    // Logged when the field is absent.
                    Log.e("NetworkManager", "Call for subscription status failed");
                    // No message on this path.
                    return new NetworkResponse(false);
                }
            } catch (Exception e) {
                // A reply that is not a String lands here.
                Log.e("NetworkManager", "Unable to parse response");
                // No message on this path.
                return new NetworkResponse(false);
            }
        } else {
            // The server's text is preferred.
            if (response.message != null)
                return new NetworkResponse(false, response.message);
            else
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Executes a synchronous HTTP GET request.
     * @param context the current application's Context
     * @param endpoint the URL to which this request is being sent
     * @return an NetworkResponse containing the response, if there was one (if not, an error
     * message will be set accordingly)
     */
    private NetworkResponse doHttpGet(Context context, URL endpoint) {
        // A null endpoint throws instead of returning a failure response.
        if (endpoint == null) {
            throw new IllegalArgumentException("Cannot perform network request: URL is required.");
        }

        // Disconnected in finally.
        HttpsURLConnection connection = null;
        InputStream inputStream;
        // Stays null when any step below throws.
        String response = null;
        // Stays -1 when no status was read.
        int statusCode = -1;
        try {
            // Uses the TLS socket factory.
            connection = getSecureConnection(endpoint);
            // GET with input only; no headers are added.
            connection.setDoInput(true);
            // getInputStream throws on error statuses, leaving response null, so any such status
            // reports ErrorServiceUnavailable.
            inputStream = new BufferedInputStream(connection.getInputStream());
            // Reads the whole body as UTF-8.
            response = readStream(inputStream, "UTF-8");
            // Read after the body has been consumed.
            statusCode = connection.getResponseCode();
        } catch (Exception e) {
            // Logged; the null response decides the result.
            Log.e("NetworkManager", "Exception caught while attempting to open connection for HTTP GET: " + e.getMessage());
            if (e.getMessage() == null)
                e.printStackTrace();
        } finally {
            // Releases the connection whether or not the read worked.
            if (connection != null)
                connection.disconnect();
        }

        // Any exception above lands here.
        if (response == null)
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        else if (statusCode == 200 || statusCode == 202 || statusCode == 204 || statusCode == 201) {
            try {
                // An empty body is success with no data.
                if (response.length() > 0)
                    return new NetworkResponse(true, null, response);
                else
                    return new NetworkResponse(true);
            } catch (Exception e) {
                // Logged only.
                Log.w("NetworkManager", "Request returned OK, but couldn't parse the response: " + e.getMessage());
                if (e.getMessage() == null)
                    e.printStackTrace();
                // Localized failure text.
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        } else {
            // Logs the unexpected status.
            Log.e("NetworkManager", "Received unknown status code (" + statusCode + "); request failed.");
            // Localized failure text.
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Executes a synchronous HTTP POST request to a non-API endpoint
     * @param context the current application's Context
     * @param endpoint the URL to which this request is being sent
     * @param method the HTTP request method to utilize (delete, put or post).
     * @param requestBodyString a string representation of the body of the request (if any)
     * @return a NetworkResponse object containing the response body (if any), according to the
     * result of the request
     */
    private NetworkResponse doHttpPost(Context context, URL endpoint, String method,
                                       String requestBodyString) {
        // Same request with no extra headers.
        return doHttpPost(context, endpoint, method, requestBodyString, null);
    }

    /**
     * Executes a synchronous HTTP POST request to a non-API endpoint
     * @param context the current application's Context
     * @param endpoint the URL to which this request is being sent
     * @param method the HTTP request method to utilize (delete, put or post).
     * @param requestBodyString a string representation of the body of the request (if any)
     * @param headers any headers (if any) to send along with the request
     * @return a NetworkResponse object containing the response body (if any), according to the
     * result of the request
     */
    private NetworkResponse doHttpPost(Context context, URL endpoint, String method,
                                       String requestBodyString, Hashtable<String, String> headers) {
        // A null endpoint throws instead of returning a failure response.
        if (endpoint == null) {
            throw new IllegalArgumentException("Cannot perform network request: URL is required.");
        }

        // Disconnected in finally.
        HttpsURLConnection connection = null;
        OutputStream os;
        InputStream stream;
        // Stays null when any step below throws.
        String response = null;
        // Stays -1 when no status was read.
        int statusCode = -1;
        try {
            // Uses the TLS socket factory.
            connection = getSecureConnection(endpoint);
            // Input and output are both enabled before the method is chosen.
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Each entry becomes a request header, such as the analytics token.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }
            // Only DELETE and PUT are set here; POST is set only when there is a body to write,
            // and any other method text keeps the connection's default.
            if (method.equalsIgnoreCase("delete"))
                connection.setRequestMethod("DELETE");
            else if (method.equalsIgnoreCase("put"))
                connection.setRequestMethod("PUT");
            // A body is written only when method is post.
            if (requestBodyString != null && requestBodyString.length() > 0) {
                if (method.equalsIgnoreCase("post")) {
                    // JSON content and accept headers go with a POST body.
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");

                    // Buffered wrapper around the connection's output stream.
                    os = new BufferedOutputStream(connection.getOutputStream());
                    // Encoded as UTF-8 bytes.
                    os.write(requestBodyString.getBytes("UTF-8"));
                    // Closing flushes the body before the response is read.
                    os.close();
                }
            }
            // Throws on error statuses, leaving response null.
            stream = new BufferedInputStream(connection.getInputStream());
            // Reads the whole body as UTF-8.
            response = readStream(stream, "UTF-8");
            // Read after the body has been consumed.
            statusCode = connection.getResponseCode();
        } catch (Exception e) {
            // Logged; the null response decides the result.
            Log.e("NetworkManager", "Exception caught while attempting to open connection for HTTP POST: " + e.getMessage());
            if (e.getMessage() == null)
                e.printStackTrace();
        } finally {
            // Releases the connection.
            if (connection != null)
                connection.disconnect();
        }

        // Any exception above lands here.
        if (response == null)
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        else if (statusCode == 200 || statusCode == 202 || statusCode == 204 || statusCode == 201) {
            try {
                // An empty body is success with no data.
                if (response.length() > 0)
                    return new NetworkResponse(true, null, response);
                else
                    return new NetworkResponse(true);
            } catch (Exception e) {
                // Logged only.
                Log.w("NetworkManager", "Request returned OK, but couldn't parse the response: " + e.getMessage());
                if (e.getMessage() == null)
                    e.printStackTrace();
                // Localized failure text.
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        } else {
            // Logs the unexpected status.
            Log.e("NetworkManager", "Received unknown status code (" + statusCode + "); request failed.");
            // Localized failure text.
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Executes a synchronous HTTP request to an authenticated API endpoint.
     * @param context the current application's Context
     * @param endpoint the URL to which this request is being sent
     * @param method the HTTP method to utilize (GET, POST, etc.)
     * @param tenantCode the current tenant code, used to look up the stored auth token
     * @param requestBodyString a string representation of the body of the request (if any)
     * @return a NetworkResponse object containing the response body (if any), according to the
     * result of the request
     */
    private NetworkResponse doAPIRequest(Context context, URL endpoint, String method,
                                         String tenantCode, String requestBodyString) {
        // A null endpoint throws; getHlApiUrl returns null for an empty or malformed endpoint, so
        // that also ends here.
        if (endpoint == null) {
            throw new IllegalArgumentException("Cannot perform network request: URL is required.");
        }

        // tenantCode names the stored token; the public callers pass the same key under names such
        // as cookie, apiKey or iamKey.
        AuthToken currentToken = PreferencesManager.getAuthToken(context, tenantCode);
        // No stored token means the session has expired, and no request is made.
        if (currentToken == null)
            return new NetworkResponse(false, context.getString(R.string.ErrorSessionExpired));
        // Its return value replaces the token whose key and value go into the headers.
        currentToken = AuthenticationManager.getInstance().ensureTokenFreshness(context, currentToken);

        // Disconnected in finally.
        HttpsURLConnection connection = null;
        OutputStreamWriter osw;
        InputStream inputStream;
        // Filled only for statuses below 400.
        String response = null;
        // Filled only for statuses of 400 and above, and used only for logging.
        String error = null;
        // Stays -1 when no status was read.
        int statusCode = -1;
        try {
            // Uses the TLS socket factory.
            connection = getSecureConnection(endpoint);
            // Key and token sent as custom headers on every call.
            connection.setRequestProperty("HLIAMKey", currentToken.getIamKey());
            connection.setRequestProperty("HLAuthToken", currentToken.getToken());
            connection.setRequestProperty("Accept", "application/json");
            // The app's own user agent string.
            connection.setRequestProperty("User-Agent", context.getString(R.string.UserAgentString));
            connection.setDoInput(true);
            // Skips any HTTP cache.
            connection.setUseCaches(false);
            // A null or empty method means GET; any other text is upper-cased with Locale.US so
            // the device locale cannot change the letters.
            if (method == null || method.length() <= 0) {
                connection.setRequestMethod("GET");
            }
            else {
                connection.setRequestMethod(method.toUpperCase(Locale.US));
            }

            // Only a non-empty body is written.
            if (requestBodyString != null && requestBodyString.length() > 0) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The length is the UTF-8 byte count, not the character count; a body holding é
                // has 1 character but 2 bytes, and a wrong length would break the request.
                connection.setFixedLengthStreamingMode(requestBodyString.getBytes("UTF-8").length);
                // Encodes with the same charset the length was measured in.
                osw = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                osw.write(requestBodyString);
                osw.flush();
                // Closing completes the upload before the status is read.
                osw.close();
            }

            // Reading the status first lets an error status be handled without the exception
            // getInputStream would throw.
            statusCode = connection.getResponseCode();
            // Below 400 the normal stream is read; otherwise the error stream, whose text is only
            // logged.
            if (statusCode < 400) {
                if (connection.getInputStream() != null) {
                    inputStream = new BufferedInputStream(connection.getInputStream());
                    // Reads the whole body as UTF-8.
                    response = readStream(inputStream, "UTF-8");
                    inputStream.close();
                }
            } else {
                if (connection.getErrorStream() != null) {
                    inputStream = new BufferedInputStream(connection.getErrorStream());
                    // Reads the server's error text.
                    error = readStream(inputStream, "UTF-8");
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            // Logged with the full trace.
            Log.e("NetworkManager", "Exception caught while attempting to open connection for API request: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    // Releases the connection.
                    connection.disconnect();
                } catch (Exception e) {
                    // Logged only.
                    Log.e("NetworkManager", "Exception caught while attempting to terminate API request connection: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        // The error text goes to the log only; callers get a localized message.
        if (error != null && error.length() > 0) {
            Log.e("NetworkManager", "Error response: " + error);
        }

        // Only these four codes succeed; 3xx and other 2xx codes fall through to the last branch.
        if (statusCode == 200 || statusCode == 202 || statusCode == 204 || statusCode == 201) {
            try {
                // An empty or missing body is success with no data.
                if (response != null && response.length() > 0)
                    return new NetworkResponse(true, null, response);
                else
                    return new NetworkResponse(true);
            } catch (Exception e) {
                // Logged only.
                Log.w("NetworkManager", "Request returned OK, but couldn't parse the response: " + e.getMessage());
                if (e.getMessage() == null)
                    e.printStackTrace();
                // Localized failure text.
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        } else if (statusCode == 401) {
            // 401 means the stored credentials were refused; the message is the login
            // invalid-credentials text.
            Log.e("NetworkManager", "INVALID CREDENTIALS for request: " + endpoint.toString());
            // Callers pass this text on, so the user sees the login message.
            return new NetworkResponse(false, context.getString(R.string.LoginMessageInvalidCredentials));
        } else if (statusCode == 405) {
            // 405 maps to ErrorBadMethod and logs the method that was used.
            Log.e("NetworkManager", "Bad request method (" + connection.getRequestMethod() + ") for endpoint " + endpoint.toString());
            // Localized bad-method text.
            return new NetworkResponse(false, context.getString(R.string.ErrorBadMethod));
        } else {
            // Anything else, including -1 after an exception, maps to ErrorServiceUnavailable.
            Log.e("NetworkManager", "Received unknown status code (" + statusCode + "); request failed.");
            // Localized failure text.
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Builds the URL of a community API endpoint.
     * @param endpoint the endpoint to be used (i.e. "contacts")
     * @param optionalQueryString any query parameters that need to be sent along (optional)
     * @return a URL object to be used as the request endpoint
     */
    private URL getHlApiUrl(String endpoint, String optionalQueryString) {
        // A null or empty endpoint returns null, which makes doAPIRequest throw
        // IllegalArgumentException.
        if (endpoint == null || endpoint.length() == 0)
            return null;
        // Prefixes the fixed API base path.
        endpoint = "https://api.community.example/api/v2.0/" + endpoint;
        // A null or empty query leaves the URL without a ? part.
        if (optionalQueryString != null && optionalQueryString.length() > 0) {
            // One leading & is dropped, so "&blogKey=x" becomes ?blogKey=x; helpers can then start
            // every parameter with &.
            if (optionalQueryString.startsWith("&"))
                optionalQueryString = optionalQueryString.substring(1);
            // Joined with ? after the path.
            endpoint += "?" + optionalQueryString;
        }
        URL endpointURL;
        try {
            // The query text is used as is, with no encoding added here.
            endpointURL = new URL(endpoint);
        } catch (Exception e) {
            // Logged; null is returned.
            Log.e("NetworkManager", "Malformed URL");
            return null;
        }
        // Ready for doAPIRequest.
        return endpointURL;
    }


    /**
     * Builds a LibraryDocument with its author, comments, attachments and related links from one
     * document object.
     */
    private LibraryDocument parseLibraryDocumentJSON(JSONObject jsonProfileData) {
        // Everything sits in one try, so any unexpected exception yields null and the caller drops
        // or fails the document.
        try {
            // Filled from the Comments array.
            List<LibraryComment> comments = new ArrayList<LibraryComment>();
            // Filled from the Attachments array.
            List<LibraryFile> attachments = new ArrayList<LibraryFile>();
            // Filled from the RelatedLinks array.
            List<LibraryRelatedLink> relatedLinks = new ArrayList<LibraryRelatedLink>();

            // use the keys to identify the JSON fields, and set some default
            // values in case they aren't in the JSON
            String documentKey = jsonProfileData.optString("DocumentKey");
            // Missing fields become empty strings.
            String title = jsonProfileData.optString("DocumentTitle");
            String text = jsonProfileData.optString("Description");
            String libraryKey = jsonProfileData.optString("LibraryKey");

            // Parsed below.
            String strCreatedOn = jsonProfileData.optString("CreatedOn");
            // False when missing.
            boolean isFavorite = jsonProfileData.optBoolean(
                    "AuthenticatedUserFavorite", false);
            // False when missing.
            boolean isRecommended = jsonProfileData.optBoolean(
                    "AuthenticatedUserRecommends", false);

            // to find the total recommendations, we must count the entries in
            // ContactsWhoRecommend
            JSONArray jArray = jsonProfileData
                    .optJSONArray("ContactsWhoRecommend");
            int numRecommended = 0;
            // No array means zero recommendations.
            if (jArray != null)
                numRecommended = jArray.length();

            // An empty or unparsable CreatedOn becomes the current time.
            DateTime createdOn = parseISO8601DateTime(strCreatedOn);

            // get the user profile that created this document, to do
            // that we have to parse that JSON section first
            JSONObject jsonCreatedBy = jsonProfileData
                    .optJSONObject("CreatedByContact");
            // Author fields stay empty when CreatedByContact is missing.
            String c_createdByKey = "";
            String c_createdByFirstName = "";
            String c_createdByLastName = "";
            String c_createdByDisplayName = "";
            String c_createdByPictureUrl = "";
            boolean c_isCompany = false;
            String c_companyName = "";
            String c_companyTitle = "";

            // Only a present author is read.
            if (jsonCreatedBy != null) {
                // Missing fields become empty strings.
                c_createdByKey = jsonCreatedBy.optString("ContactKey");
                c_createdByFirstName = jsonCreatedBy.optString("FirstName");
                c_createdByLastName = jsonCreatedBy.optString("LastName");
                c_createdByDisplayName = jsonCreatedBy.optString("DisplayName");

                // LargePictureUrl wins when present and non-empty; otherwise PictureUrl.
                if (jsonCreatedBy.has("LargePictureUrl")
                        && jsonCreatedBy.opt("LargePictureUrl") != null
                        && jsonCreatedBy.optString("LargePictureUrl").length() > 0) {
                    c_createdByPictureUrl = jsonCreatedBy
                            .optString("LargePictureUrl");
                } else {
                    c_createdByPictureUrl = jsonCreatedBy
                            .optString("PictureUrl");
                }

                // IsCompany is read only when present and non-empty.
                if (jsonCreatedBy.has("IsCompany")
                        && jsonCreatedBy.opt("IsCompany") != null
                        && jsonCreatedBy.optString("IsCompany").length() > 0)
                    c_isCompany = jsonCreatedBy.optBoolean("IsCompany");
                // Missing fields become empty strings.
                c_companyName = jsonCreatedBy.optString("CompanyName");
                c_companyTitle = jsonCreatedBy.optString("CompanyTitle");
            }

            // ///////////////////////////////////////////
            // Parse Comments object
            JSONArray commentsJSON = jsonProfileData.optJSONArray("Comments");
            // Null elements are passed to parseLibraryCommentJSON, which returns null for them, so
            // they are skipped.
            if (commentsJSON != null) {
                // size is read once.
                for (int i = 0, size = commentsJSON.length(); i < size; i++) {
                    // Null for non-object elements.
                    JSONObject jsonObject = commentsJSON.optJSONObject(i);

                    // Null only for a null element.
                    LibraryComment parsedObject = parseLibraryCommentJSON(jsonObject);
                    if (parsedObject != null)
                        comments.add(parsedObject);
                }
            }

            // ///////////////////////////////////////////
            // Parse Attachments object
            JSONArray filesJSON = jsonProfileData.optJSONArray("Attachments");
            // Same skipping rule for attachments.
            if (filesJSON != null) {
                // size is read once.
                for (int i = 0, size = filesJSON.length(); i < size; i++) {
                    // Null for non-object elements.
                    JSONObject jsonObject = filesJSON.optJSONObject(i);

                    // Null only for a null element.
                    LibraryFile parsedObject = parseLibraryAttachmentJSON(jsonObject);
                    if (parsedObject != null)
                        attachments.add(parsedObject);
                }
            }

            // ///////////////////////////////////////////
            // Parse RelatedLinks object
            JSONArray linksJSON = jsonProfileData.optJSONArray("RelatedLinks");
            // Same skipping rule for related links.
            if (linksJSON != null) {
                // size is read once.
                for (int i = 0, size = linksJSON.length(); i < size; i++) {
                    // Null for non-object elements.
                    JSONObject jsonObject = linksJSON.optJSONObject(i);

                    // Null only for a null element.
                    LibraryRelatedLink parsedObject = parseLibraryRelatedLinkJSON(jsonObject);
                    if (parsedObject != null)
                        relatedLinks.add(parsedObject);
                }
            }

            // Built from everything read above.
            LibraryDocument doc = new LibraryDocument(documentKey, title, text,
                    libraryKey, c_createdByKey, c_createdByFirstName,
                    c_createdByLastName, c_createdByDisplayName,
                    c_createdByPictureUrl, c_companyName, c_companyTitle,
                    createdOn, numRecommended, isFavorite, isRecommended,
                    comments, attachments, relatedLinks, c_isCompany);
            // Non-null on this path.
            return doc;
        } catch (Exception e) {
            // Logged before returning null.
            Log.e("NetworkManager", "Unable to parse library document JSON object: " + e.getMessage());
            
            if (e.getMessage() == null)
                e.printStackTrace();
                
            // Callers treat null as a document that could not be read.
            return null;
        }
    }

    /*
     * Parses the JSON comment data and populates a LibraryComment object with
     * selected values from it.
     */
    private LibraryComment parseLibraryCommentJSON(JSONObject jsonProfileData) {
        // Returns null only for a null object.
        if (jsonProfileData != null) {
            // Missing fields become empty strings.
            String c_CommentKey = jsonProfileData.optString("CommentKey");
            String c_CommentBody = jsonProfileData.optString("CommentBody");
            // Empty or unparsable dates become the current time.
            DateTime createdOn = parseISO8601DateTime(jsonProfileData
                    .optString("CreatedOn"));

            // get the user profile that authored this comment, to do
            // that we have to parse that JSON section first
            JSONObject jsonCreatedBy = jsonProfileData
                    .optJSONObject("CommentAuthor");
            // Author fields stay empty when CommentAuthor is missing.
            String c_createdByKey = "";
            String c_createdByFirstName = "";
            String c_createdByLastName = "";
            String c_createdByDisplayName = "";
            String c_createdByPictureUrl = "";
            boolean c_isCompany = false;
            String c_companyName = "";
            String c_companyTitle = "";

            // Only a present author is read.
            if (jsonCreatedBy != null) {
                // Missing fields become empty strings.
                c_createdByKey = jsonCreatedBy.optString("ContactKey");
                c_createdByFirstName = jsonCreatedBy.optString("FirstName");
                c_createdByLastName = jsonCreatedBy.optString("LastName");
                c_createdByDisplayName = jsonCreatedBy.optString("DisplayName");

                // LargePictureUrl wins when present and non-empty.
                if (jsonCreatedBy.has("LargePictureUrl")
                        && jsonCreatedBy.opt("LargePictureUrl") != null
                        && jsonCreatedBy.optString("LargePictureUrl").length() > 0) {
                    c_createdByPictureUrl = jsonCreatedBy
                            .optString("LargePictureUrl");
                } else {
                    c_createdByPictureUrl = jsonCreatedBy
                            .optString("PictureUrl");
                }

                // IsCompany is read only when present and non-empty.
                if (jsonCreatedBy.has("IsCompany")
                        && jsonCreatedBy.opt("IsCompany") != null
                        && jsonCreatedBy.optString("IsCompany").length() > 0)
                    c_isCompany = jsonCreatedBy.optBoolean("IsCompany");
                // Missing fields become empty strings.
                c_companyName = jsonCreatedBy.optString("CompanyName");
                c_companyTitle = jsonCreatedBy.optString("CompanyTitle");
            }

            // Built from the fields above.
            return new LibraryComment(c_CommentKey, c_CommentBody, createdOn, 
                    c_createdByKey, c_createdByFirstName, c_createdByLastName, 
                    c_createdByDisplayName, c_createdByPictureUrl, c_companyName,
                    c_companyTitle, c_isCompany);

        }

        // Reached only for a null object.
        return null;
    }

    /*
     * Parses the JSON for a related link and populates a LibraryRelatedLink object with
     * selected values from it.
     */
    private LibraryRelatedLink parseLibraryRelatedLinkJSON(JSONObject jsonProfileData) {
        // Returns null only for a null object.
        if (jsonProfileData != null) {
            // Missing fields become empty strings.
            String relatedLinkKey = jsonProfileData.optString("RelatedLinkKey");
            String itemKey = jsonProfileData.optString("ItemKey");
            String url = jsonProfileData.optString("Url");

            // get the user profile that contributed this link, to do
            // that we have to parse that JSON section first
            JSONObject jsonContributor = jsonProfileData.optJSONObject("Contributor");
            // Stays empty when Contributor is missing.
            String contributorKey = "";

            if (jsonContributor != null) {
                // Only the contributor's key is kept.
                contributorKey = jsonContributor.optString("ContactKey");
            }

            // Built from the fields above.
            return new LibraryRelatedLink(relatedLinkKey, itemKey, url, contributorKey);
        }

        // Reached only for a null object.
        return null;
    }

    /*
     * Parses the JSON for a document attachment and populates a LibraryFile object with
     * selected values from it.
     */
    private LibraryFile parseLibraryAttachmentJSON(JSONObject jsonProfileData) {
        // Returns null only for a null object.
        if (jsonProfileData != null) {
            // Missing fields become empty strings.
            String documentAttachmentKey = jsonProfileData.optString("DocumentAttachmentKey");
            // The item key comes from DocumentKey here.
            String itemKey = jsonProfileData.optString("DocumentKey");
            String fileName = jsonProfileData.optString("FileName");
            String fileExtension = jsonProfileData.optString("FileExtension");
            // optLong gives 0 when the size is missing.
            long fileSizeInBytes = jsonProfileData.optLong("FileSizeInBytes");
            String downloadUrl = jsonProfileData.optString("DownloadUrl");
            String iconUrl = jsonProfileData.optString("IconUrl");

            // get the user profile that uploaded this file, to do
            // that we have to parse that JSON section first
            JSONObject jsonContributor = jsonProfileData.optJSONObject("UploadedByContact");
            // Stays empty when UploadedByContact is missing.
            String contributorKey = "";

            if (jsonContributor != null) {
                // Only the uploader's key is kept.
                contributorKey = jsonContributor.optString("ContactKey");
            }

            // Built from the fields above.
            return new LibraryFile(documentAttachmentKey, itemKey, contributorKey, fileName,
                    fileExtension, fileSizeInBytes, downloadUrl, iconUrl);
        }

        // Reached only for a null object.
        return null;
    }

    /*
     * Parses the JSON for a volunteer opportunity and populates a VolunteerOpportunity
     * object with selected values from it.
     */
    private VolunteerOpportunity parseVolunteerOpportunityJSON(JSONObject jsonProfileData) {
        // Parses dates in UTC; each parsed value is then moved into the device's default zone.
        DateTimeFormatter fmt = ISODateTimeFormat.dateTime().withZoneUTC();
        DateTime.now().withZone(DateTimeZone.getDefault());

        // Missing fields become empty strings.
        String opportunityKey = jsonProfileData.optString("VolunteerOpportunityKey");
        String title = jsonProfileData.optString("Title");
        String pictureUrl = jsonProfileData.optString("PictureUrl");
        String description = jsonProfileData.optString("Description");
        String statusText = jsonProfileData.optString("StatusText");
        String strStartDateTime = jsonProfileData.optString("StartDateTime");
        String strEndDateTime = jsonProfileData.optString("EndDateTime");
        String location = jsonProfileData.optString("Location");

        // Community is optional.
        JSONObject jsonCommunity = jsonProfileData.optJSONObject("Community");
        // Community key and name stay null, not empty, when Community is absent.
        String communityKey = null;
        String communityName = null;

        if (jsonCommunity != null) {
            // Missing fields inside Community become empty strings.
            communityKey = jsonCommunity.optString("CommunityKey");
            communityName = jsonCommunity.optString("CommunityName");
        }

        String linkToOpportunity = jsonProfileData.optString("LinkToOpportunity");
        // optInt gives 0 for each missing number.
        int volunteersNeeded = jsonProfileData.optInt("VolunteersNeeded");
        int numberOfVolunteerSpotsAvailable = jsonProfileData.optInt("VolunteerSpotsAvailable");
        int numberOfEstimatedHours = jsonProfileData.optInt("EstimatedHours");
        int numberOfPoints = jsonProfileData.optInt("Points");
        // Parsed below.
        String strCloseDate = jsonProfileData.optString("CloseDate");
        String additionalRequirements = jsonProfileData.optString("AdditionalRequirements");
        // False when missing.
        boolean canSignUpViaApi = jsonProfileData.optBoolean("CanSignUpViaApi");
        String applicationStatusText = jsonProfileData.optString("ApplicationStatusText");

        // parse the date as it is in the HTTP response; dates that cannot be
        // parsed are left null
        DateTime startDateTime = null;
        // Empty or missing dates stay null.
        if (strStartDateTime != null && strStartDateTime.length() > 0) {
            try {
                // A short value such as yyyy-MM-ddTHH:mm:ssZ keeps its first 19 characters and
                // gets ".00Z"; any failure leaves the date null.
                if (strStartDateTime.length() < TIMESTAMP_LENGTH)
                    strStartDateTime = strStartDateTime.substring(0, 19) + ".00Z";
                // Parsed as UTC.
                startDateTime = fmt.parseDateTime(strStartDateTime);

                // now convert it into the local timezone object
                startDateTime = startDateTime.withZone(DateTimeZone
                        .getDefault());
            } catch (Exception exception) {
                // do nothing on exception
            }
        }

        // Same rules as the start date.
        DateTime endDateTime = null;
        // Empty or missing dates stay null.
        if (strEndDateTime != null && strEndDateTime.length() > 0) {
            try {
                // Same padding rule.
                if (strEndDateTime.length() < TIMESTAMP_LENGTH)
                    strEndDateTime = strEndDateTime.substring(0, 19) + ".00Z";
                // Parsed as UTC.
                endDateTime = fmt.parseDateTime(strEndDateTime);

                // now convert it into the local timezone object
                endDateTime = endDateTime.withZone(DateTimeZone.getDefault());
            } catch (Exception exception) {
                // do nothing on exception
            }
        }

        // Same rules as the start date.
        DateTime closeDate = null;
        // Empty or missing dates stay null.
        if (strCloseDate != null && strCloseDate.length() > 0) {
            try {
                // Same padding rule.
                if (strCloseDate.length() < TIMESTAMP_LENGTH)
                    strCloseDate = strCloseDate.substring(0, 19) + ".00Z";
                // Parsed as UTC.
                closeDate = fmt.parseDateTime(strCloseDate);

                // now convert it into the local timezone object
                closeDate = closeDate.withZone(DateTimeZone.getDefault());
            } catch (Exception exception) {
                // do nothing on exception
            }
        }

        // Built from the fields above; any date may be null.
        VolunteerOpportunity anOpportunity = new VolunteerOpportunity(
                opportunityKey, title, pictureUrl, description, statusText, 
                startDateTime, endDateTime, location, communityKey,
                communityName, linkToOpportunity, volunteersNeeded, numberOfVolunteerSpotsAvailable,
                numberOfEstimatedHours, numberOfPoints, closeDate, additionalRequirements,
                canSignUpViaApi, applicationStatusText);
        // Never null, so callers can add it to a list without a check.
        return anOpportunity;
    }

    /*
     * Parses the JSON for a blog entry and populates a BlogEntry object with
     * selected values from it.
     */
    private BlogEntry parseBlogEntryJSON(JSONObject jsonProfileData) {
        // Everything sits in one try, so any unexpected exception yields null.
        try {
            // Filled from the Comments array.
            List<BlogComment> comments = new ArrayList<BlogComment>();
            // Filled from the RelatedLinks array.
            List<BlogRelatedLink> relatedLinks = new ArrayList<BlogRelatedLink>();

            // use the keys to identify the JSON fields, and set some default
            // values in case they aren't in the JSON
            String blogKey = jsonProfileData.optString("BlogKey");
            // The title passes through Tools.convertHtml before storing; the body text is stored
            // as sent.
            String blogTitle = Tools.convertHtml(jsonProfileData.optString("BlogTitle"));
            String blogText = jsonProfileData.optString("BlogText");

            // Parsed below.
            String strCreatedOn = jsonProfileData.optString("CreatedOn");
            // False when missing.
            boolean isPublished = jsonProfileData.optBoolean("IsPublished");
            String viewPermission = jsonProfileData.optString("ViewPermission");
            String commentPermission = jsonProfileData
                    .optString("CommentPermission");
            // Missing fields become empty strings.
            String linkToReadBlog = jsonProfileData.optString("LinkToReadBlog");

            // False when missing.
            boolean isRecommended = jsonProfileData.optBoolean(
                    "AuthenticatedUserRecommends", false);
            // optInt gives 0 for each missing count.
            int numberOfRatings = jsonProfileData.optInt("RatingCount");
            int numberOfViews = jsonProfileData.optInt("ViewCount");
            int numberOfComments = jsonProfileData.optInt("CommentCount");

            // to find the total recommendations, we must count the entries in
            // ContactsWhoRecommend
            JSONArray jArray = jsonProfileData
                    .optJSONArray("ContactsWhoRecommend");
            // Counted from the recommender array rather than read as a number.
            int numRecommended = 0;
            // No array means zero.
            if (jArray != null)
                numRecommended = jArray.length();

            // An empty or unparsable CreatedOn becomes the current time.
            DateTime createdOn = parseISO8601DateTime(strCreatedOn);

            // get the user profile that authored this blog, to do
            // that we have to parse that JSON section first
            JSONObject jsonAuthor = jsonProfileData.optJSONObject("Author");
            // Author fields stay empty when Author is missing.
            String authorKey = "";
            String authorFirstName = "";
            String authorLastName = "";
            String authorDisplayName = "";
            String authorPictureUrl = "";
            String authorCompany = "";
            String authorTitle = "";
            boolean isCompany = false;

            // Only a present author is read.
            if (jsonAuthor != null) {
                // Missing fields become empty strings.
                authorKey = jsonAuthor.optString("ContactKey");
                authorFirstName = jsonAuthor.optString("FirstName");
                authorLastName = jsonAuthor.optString("LastName");
                authorDisplayName = jsonAuthor.optString("DisplayName");

                // LargePictureUrl wins when present and non-empty.
                if (jsonAuthor.has("LargePictureUrl")
                        && jsonAuthor.opt("LargePictureUrl") != null
                        && jsonAuthor.optString("LargePictureUrl").length() > 0) {
                    authorPictureUrl = jsonAuthor
                            .optString("LargePictureUrl");
                } else {
                    authorPictureUrl = jsonAuthor.optString("PictureUrl");
                }

                // Missing fields become empty strings.
                authorCompany = jsonAuthor.optString("CompanyName");
                authorTitle = jsonAuthor.optString("CompanyTitle");
                // IsCompany is read only when present and non-empty.
                if (jsonAuthor.has("IsCompany")
                        && jsonAuthor.opt("IsCompany") != null
                        && jsonAuthor.optString("IsCompany").length() > 0)
                    isCompany = jsonAuthor.optBoolean("IsCompany");
            }

            // get the community this blog belongs to, to do
            // that we have to parse that JSON section first
            JSONObject jsonCommunity = jsonProfileData.optJSONObject("Community");
            // Stay empty when Community is missing.
            String communityKey = "";
            String communityName = "";

            if (jsonCommunity != null) {
                // Missing fields inside Community become empty strings.
                communityKey = jsonCommunity.optString("CommunityKey");
                communityName = jsonCommunity.optString("CommunityName");
            }

            // ///////////////////////////////////////////
            // Parse Comments object
            JSONArray commentsJSON = jsonProfileData.optJSONArray("Comments");
            // Null elements produce null comments, which are skipped.
            if (commentsJSON != null) {
                // size is read once.
                for (int i = 0, size = commentsJSON.length(); i < size; i++) {
                    // Null for non-object elements.
                    JSONObject jsonObject = commentsJSON.optJSONObject(i);

                    // Null only for a null element.
                    BlogComment parsedObject = parseBlogCommentJSON(jsonObject);
                    if (parsedObject != null)
                        comments.add(parsedObject);
                }
            }

            // ///////////////////////////////////////////
            // Parse RelatedLinks object
            JSONArray linksJSON = jsonProfileData.optJSONArray("RelatedLinks");
            // Same skipping rule for related links.
            if (linksJSON != null) {
                // size is read once.
                for (int i = 0, size = linksJSON.length(); i < size; i++) {
                    // Null for non-object elements.
                    JSONObject jsonObject = linksJSON.optJSONObject(i);

                    // Null only for a null element.
                    BlogRelatedLink parsedObject = parseBlogRelatedLinkJSON(jsonObject);
                    if (parsedObject != null)
                        relatedLinks.add(parsedObject);
                }
            }

            // Built from everything read above.
            BlogEntry blogEntry = new BlogEntry(blogKey, blogTitle, blogText, 
                    null, createdOn, isPublished, viewPermission, commentPermission, linkToReadBlog, 
                    communityKey, communityName, authorKey, authorFirstName, authorLastName, 
                    authorDisplayName, authorPictureUrl, authorCompany, authorTitle, isRecommended, 
                    numRecommended, numberOfRatings, numberOfViews, numberOfComments, 
                    comments, relatedLinks, isCompany);

            // Non-null on this path.
            return blogEntry;
        } catch (Exception e) {
            // Logged before returning null.
            Log.e("NetworkManager", "Unable to parse blog entry JSON object: " + e.getMessage());
            
            if (e.getMessage() == null)
                e.printStackTrace();
                
            // Callers drop entries that come back null.
            return null;
        }
    }
    
    /*
     * Parses the JSON comment data and populates a BlogComment object with
     * selected values from it.
     */
    private BlogComment parseBlogCommentJSON(JSONObject jsonProfileData) {
        // Returns null only for a null object.
        if (jsonProfileData != null) {
            // Missing fields become empty strings.
            String c_CommentKey = jsonProfileData.optString("CommentKey");
            String c_CommentBody = jsonProfileData.optString("CommentBody");
            // Empty or unparsable dates become the current time.
            DateTime createdOn = parseISO8601DateTime(jsonProfileData
                    .optString("CreatedOn"));

            // get the user profile that authored this comment, to do
            // that we have to parse that JSON section first
            JSONObject jsonCreatedBy = jsonProfileData
                    .optJSONObject("CommentAuthor");
            // Author fields stay empty when CommentAuthor is missing.
            String c_createdByKey = "";
            String c_createdByFirstName = "";
            String c_createdByLastName = "";
            String c_createdByDisplayName = "";
            String c_createdByPictureUrl = "";
            boolean c_isCompany = false;
            String c_companyName = "";
            String c_companyTitle = "";

            // Only a present author is read.
            if (jsonCreatedBy != null) {
                // Missing fields become empty strings.
                c_createdByKey = jsonCreatedBy.optString("ContactKey");
                c_createdByFirstName = jsonCreatedBy.optString("FirstName");
                c_createdByLastName = jsonCreatedBy.optString("LastName");
                c_createdByDisplayName = jsonCreatedBy.optString("DisplayName");

                // LargePictureUrl wins when present and non-empty.
                if (jsonCreatedBy.has("LargePictureUrl")
                        && jsonCreatedBy.opt("LargePictureUrl") != null
                        && jsonCreatedBy.optString("LargePictureUrl").length() > 0) {
                    c_createdByPictureUrl = jsonCreatedBy
                            .optString("LargePictureUrl");
                } else {
                    c_createdByPictureUrl = jsonCreatedBy
                            .optString("PictureUrl");
                }

                // Missing fields become empty strings.
                c_companyName = jsonCreatedBy.optString("CompanyName");
                c_companyTitle = jsonCreatedBy.optString("CompanyTitle");
                
                // IsCompany is read only when present and non-empty.
                if (jsonCreatedBy.has("IsCompany")
                        && jsonCreatedBy.opt("IsCompany") != null
                        && jsonCreatedBy.optString("IsCompany").length() > 0)
                    c_isCompany = jsonCreatedBy.optBoolean("IsCompany");
            }

            // Built from the fields above.
            return new BlogComment(c_CommentKey, c_CommentBody, createdOn, 
                    c_createdByKey, c_createdByFirstName, c_createdByLastName, 
                    c_createdByDisplayName, c_createdByPictureUrl, c_companyName,
                    c_companyTitle, c_isCompany);
        }

        // Reached only for a null object.
        return null;
    }    

    /*
     * Parses the JSON for a related link and populates a BlogRelatedLink object with
     * selected values from it.
     */
    private BlogRelatedLink parseBlogRelatedLinkJSON(JSONObject jsonProfileData) {
        // Returns null only for a null object.
        if (jsonProfileData != null) {
            // Missing fields become empty strings.
            String relatedLinkKey = jsonProfileData.optString("RelatedLinkKey");
            String itemKey = jsonProfileData.optString("ItemKey");
            String url = jsonProfileData.optString("Url");

            // get the user profile that contributed this link, to do
            // that we have to parse that JSON section first
            JSONObject jsonContributor = jsonProfileData.optJSONObject("Contributor");
            // Stays empty when Contributor is missing.
            String contributorKey = "";

            if (jsonContributor != null) {
                // Only the contributor's key is kept.
                contributorKey = jsonContributor.optString("ContactKey");
            }

            // Built from the fields above.
            return new BlogRelatedLink(relatedLinkKey, itemKey, url, contributorKey);
        }

        // Reached only for a null object.
        return null;
    }

    /*
     * Parse the JSON datetime and return a DateTime object in the timezone of
     * UTC. If the string is empty or cannot be parsed, the current time is
     * returned.
     */
    private DateTime parseISO8601DateTime(String strCreatedOn) {
        // The fallback is the current time in the device's default zone, while a successful parse
        // yields UTC.
        DateTime createdOn = DateTime.now();

        // Null or empty input skips parsing and returns the fallback.
        if (strCreatedOn != null && strCreatedOn.length() > 0) {
            try {
                // Chosen by the matcher below.
                DateTimeFormatter fmt = null;

                // Only a fraction directly followed by Z selects the millisecond format: a value
                // ending in .123Z matches, a value ending in :ssZ does not and uses the no-millis
                // format.
                if (dateTimeEndsWithMillisecondsMatcher.reset(strCreatedOn)
                        .find())
                    fmt = ISODateTimeFormat.dateTime().withZoneUTC();
                else
                    fmt = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();

                // A value that fits neither chosen format throws and keeps the fallback.
                createdOn = fmt.parseDateTime(strCreatedOn);
            } catch (Exception e) {
                // Logs the rejected text.
                Log.w("NetworkManager", "Unable to parse date [" + strCreatedOn + "]: " + e.getMessage());
            }
        }

        // Never null.
        return createdOn;
    }

    /**
     * The in-memory copy wins when non-empty; otherwise the stored copy is returned without being
     * copied into memory.
     */
    private String getCachedTenantCatalog(Context ctx) {
        // An empty string means nothing is held in memory.
        if (c_tenantCatalog.length() > 0)
            return c_tenantCatalog;

        // May be null or empty when nothing was ever stored.
        return PreferencesManager.getTenantCatalog(ctx);
    }

    /**
     * Writes the catalog to memory and to PreferencesManager together.
     */
    private void setCachedTenantCatalog(Context ctx, String cacheData) {
        // A null value is stored as an empty string.
        if (cacheData == null)
            cacheData = "";

        // Later reads in this process use this copy first.
        c_tenantCatalog = cacheData;
        // Persists the same text.
        PreferencesManager.setTenantCatalog(ctx, c_tenantCatalog);
    }

    /* CACHED USER PROFILE DATA */
    private String getCachedUserProfile(Context ctx, String tenantCode,
            String contactKey, boolean isLegacy) {
        if (c_userProfiles.containsKey(tenantCode)) {
            return c_userProfiles.get(tenantCode + "_v2_" + contactKey);
        }

        return PreferencesManager.getUserProfile(ctx, tenantCode, contactKey, isLegacy);
    }

    /**
     * Writes a profile to memory and to PreferencesManager.
     */
    private void setCachedUserProfile(Context ctx, String tenantCode,
            String contactKey, boolean isLegacy, String cacheData) {
        // A null value is stored as an empty string.
        if (cacheData == null)
            cacheData = "";

        // Tenant T and contact C give the key T_v2_C, or T_v2_LEGACY_C for a legacy key.
        if (isLegacy)
            c_userProfiles.put(tenantCode + "_v2_LEGACY_" + contactKey, cacheData);
        else
            c_userProfiles.put(tenantCode + "_v2_" + contactKey, cacheData);
            
        // Persists with the separate key parts and the legacy flag.
        PreferencesManager.setUserProfile(ctx, tenantCode, contactKey, isLegacy, cacheData);
    }

    /* CACHED CONTACT LIST DATA */
    private String getCachedContactList(Context ctx, String listKey) {
        // listKey K is stored under K_v2_.
        if (c_contactList.containsKey(listKey + "_v2_")) {
            // Returns the in-memory copy.
            return c_contactList.get(listKey + "_v2_");
        }

        // Falls back to the stored copy under the same suffixed key.
        return PreferencesManager.getContactList(ctx, listKey + "_v2_");
    }

    /**
     * Writes a contact list to memory and to PreferencesManager.
     */
    private void setCachedContactList(Context ctx, String listKey, String cacheData) {
        // A null value is stored as an empty string.
        if (cacheData == null)
            cacheData = "";

        // Memory key carries the _v2_ suffix.
        c_contactList.put(listKey + "_v2_", cacheData);
        // Persists the same text.
        PreferencesManager.setContactList(ctx, listKey, cacheData);
    }

    /**
     * Drops a contact list from memory and from stored preferences, so the next getContacts goes
     * to the network.
     */
    public void clearCachedContactList(Context ctx, String listKey) {
        // Same suffixed key as the memory write.
        c_contactList.remove(listKey + "_v2_");
        // Removes the stored copy under the suffixed key.
        PreferencesManager.clearContactList(ctx, listKey + "_v2_");
    }

    /*
     * Return true if there is a cached value for the current user that has
     * SELF data
     */
    private boolean hasCachedSelfProfileData(Context ctx, String tenantCode) {
        String cachedProfile = getCachedUserProfile(ctx, tenantCode, "SELF", false);
        return (cachedProfile != null) && (cachedProfile.length() > 0);
    }
    
    /**
     * Clears only the in-memory catalog; the stored copy remains and getCachedTenantCatalog will
     * return it next.
     */
    public void clearCachedTenantCatalog() {
        c_tenantCatalog = "";
    }

    /**
     * Gets the current device's Firebase registration token, or null if it
     * cannot be retrieved.
     */
    public String getDeviceToken(Context ctx) {
        // Any exception from Firebase is logged and turned into null.
        try {
            // The current registration token from Firebase.
            String registrationToken = FirebaseInstanceId.getInstance().getToken();
            return registrationToken;
        } catch (Exception e) {
            // Logged before returning null.
            Log.e("NetworkManager", "Unable to get Firebase registration token: " + e.getMessage());
            
            if (e.getMessage() == null)
                e.printStackTrace();
        }
        
        // Callers receive null when the token could not be read.
        return null;
    }
    
    /**
     * Returns null on any exception, including null input, which StringReader rejects.
     */
    private List<Organization> parseExpressTenantCatalog(String json) {
        try {
            // Reads the JSON text through Android's streaming reader.
            JsonReader jsonReader = new JsonReader(new StringReader(json));
            // A new parser each call, so no parser state is shared.
            TenantCatalogParser parser = new TenantCatalogParser();
            // Reads the text as a list of organizations.
            return parser.readExpressTenantCatalog(jsonReader);
        } catch (Exception exception) {
            // Logged before returning null.
            Log.e("NetworkManager", "Failed to parse tenant catalog: " + exception.getMessage());
            return null;
        }
    }
    
    /**
     * Returns null on any exception, including null input.
     */
    private Organization parseBrandedTenantDetails(String json) {
        try {
            // Reads the JSON text through Android's streaming reader.
            JsonReader jsonReader = new JsonReader(new StringReader(json));
            // A new parser each call.
            TenantCatalogParser parser = new TenantCatalogParser();
            // Reads the text as one organization.
            return parser.readOrganization(jsonReader);
        } catch (Exception exception) {
            // Logged before returning null.
            Log.e("NetworkManager", "Failed to parse branded tenant details: " + exception.getMessage());
            return null;
        }
    }
    
    /**
     * Decodes only after all bytes are read, so a multi-byte character split between two reads
     * still decodes correctly.
     */
    private String readStream(InputStream stream, String encoding) throws IOException {
        // The encoding name must be one the platform supports.
        return new String(readByteStream(stream), encoding);
    }
        
    /**
     * Reads the stream to its end into memory; the stream is not closed here.
     */
    private byte[] readByteStream(InputStream inputStream) throws IOException {
        // Grows as needed.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // At most 1024 bytes per read, so a 2500-byte body takes at least three reads.
        byte[] buffer = new byte[1024];
        int length;

        // read returns -1 only at end of stream; a short read just copies fewer bytes.
        while ((length = inputStream.read(buffer)) != -1) {
            // Copies only the bytes actually read.
            byteStream.write(buffer, 0, length);
        }

        // Every byte read, in order.
        return byteStream.toByteArray();
    }

    // Rethrows any throwable without declaring it as a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is never checked at run time, so the original throwable
        // is thrown unchanged. Java infers T as an unchecked type at the call site, so no throws
        // clause is needed. The RuntimeException return type lets callers write "throw
        // rethrow(e)" to satisfy flow analysis, but the method never actually returns.
        throw (T) thrown;
    }
}
