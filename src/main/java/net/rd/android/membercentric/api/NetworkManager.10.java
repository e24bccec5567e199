package net.rd.android.membercentric.api;

import android.content.Context;
import android.util.JsonReader;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.rd.android.membercentric.model.BlogComment;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.BlogRelatedLink;
import net.rd.android.membercentric.model.LibraryComment;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.LibraryFile;
import net.rd.android.membercentric.model.LibraryRelatedLink;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.VolunteerOpportunity;
import net.rd.android.membercentric.parser.TenantCatalogParser;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class turns the service's JSON into model objects. It caches the tenant catalog, user
 * profiles and contact lists in memory and writes each one through to PreferencesManager. The
 * Hashtables lock each single call, but a check followed by a get is not atomic.
 */
public class NetworkManager {
    private String c_tenantCatalog = "";
    private Hashtable<String, String> c_userProfiles = new Hashtable<>();
    private Hashtable<String, String> c_contactList = new Hashtable<>();

    /**
     * One matcher is shared by every parse call and reset for each input, so dates must not be
     * parsed from two threads at once. The pattern finds a dot, one or more digits and a final Z,
     * as in "10:00:00.123Z", but not "10:00:00Z".
     */
    private Matcher dateTimeEndsWithMillisecondsMatcher = Pattern
            .compile("(\\.)(\\d)+Z$").matcher("");

    private LibraryDocument parseLibraryDocumentJSON(JSONObject jsonProfileData) {
        try {
            List<LibraryComment> comments = new ArrayList<LibraryComment>();
            List<LibraryFile> attachments = new ArrayList<LibraryFile>();
            List<LibraryRelatedLink> relatedLinks = new ArrayList<LibraryRelatedLink>();

            // use the keys to identify the JSON fields, and set some default
            // values in case they aren't in the JSON
            String documentKey = jsonProfileData.optString("DocumentKey");
            String title = jsonProfileData.optString("DocumentTitle");
            String text = jsonProfileData.optString("Description");
            String libraryKey = jsonProfileData.optString("LibraryKey");

            String strCreatedOn = jsonProfileData.optString("CreatedOn");
            boolean isFavorite = jsonProfileData.optBoolean(
                    "AuthenticatedUserFavorite", false);
            boolean isRecommended = jsonProfileData.optBoolean(
                    "AuthenticatedUserRecommends", false);

            // to find the total recommendations, we must count the entries in
            // ContactsWhoRecommend
            JSONArray jArray = jsonProfileData
                    .optJSONArray("ContactsWhoRecommend");
            // The count is the size of the array, so three contacts give 3. A missing array gives
            // 0, not an error.
            int numRecommended = 0;
            if (jArray != null)
                numRecommended = jArray.length();

            DateTime createdOn = parseISO8601DateTime(strCreatedOn);

            // get the user profile that created this document, to do
            // that we have to parse that JSON section first
            JSONObject jsonCreatedBy = jsonProfileData
                    .optJSONObject("CreatedByContact");
            String c_createdByKey = "";
            String c_createdByFirstName = "";
            String c_createdByLastName = "";
            String c_createdByDisplayName = "";
            String c_createdByPictureUrl = "";
            boolean c_isCompany = false;
            String c_companyName = "";
            String c_companyTitle = "";

            if (jsonCreatedBy != null) {
                c_createdByKey = jsonCreatedBy.optString("ContactKey");
                c_createdByFirstName = jsonCreatedBy.optString("FirstName");
                c_createdByLastName = jsonCreatedBy.optString("LastName");
                c_createdByDisplayName = jsonCreatedBy.optString("DisplayName");

                // The large picture is used only when the key is present and gives a non-empty
                // string. Otherwise PictureUrl is used, which optString turns into "" when that
                // key is absent too.
                if (jsonCreatedBy.has("LargePictureUrl")
                        && jsonCreatedBy.opt("LargePictureUrl") != null
                        && jsonCreatedBy.optString("LargePictureUrl").length() > 0) {
                    c_createdByPictureUrl = jsonCreatedBy
                            .optString("LargePictureUrl");
                } else {
                    c_createdByPictureUrl = jsonCreatedBy
                            .optString("PictureUrl");
                }

                // IsCompany is read only when the key is present and non-empty, so an absent or
                // empty value leaves the flag false.
                if (jsonCreatedBy.has("IsCompany")
                        && jsonCreatedBy.opt("IsCompany") != null
                        && jsonCreatedBy.optString("IsCompany").length() > 0)
                    c_isCompany = jsonCreatedBy.optBoolean("IsCompany");
                c_companyName = jsonCreatedBy.optString("CompanyName");
                c_companyTitle = jsonCreatedBy.optString("CompanyTitle");
            }

            // ///////////////////////////////////////////
            // Parse Comments object
            JSONArray commentsJSON = jsonProfileData.optJSONArray("Comments");
            if (commentsJSON != null) {
                // Entries that are not objects come back null from optJSONObject.
                // parseLibraryCommentJSON then returns null for them, so they are skipped rather
                // than added.
                for (int i = 0, size = commentsJSON.length(); i < size; i++) {
                    JSONObject jsonObject = commentsJSON.optJSONObject(i);

                    LibraryComment parsedObject = parseLibraryCommentJSON(jsonObject);
                    if (parsedObject != null)
                        comments.add(parsedObject);
                }
            }

            // ///////////////////////////////////////////
            // Parse Attachments object
            JSONArray filesJSON = jsonProfileData.optJSONArray("Attachments");
            if (filesJSON != null) {
                for (int i = 0, size = filesJSON.length(); i < size; i++) {
                    JSONObject jsonObject = filesJSON.optJSONObject(i);

                    LibraryFile parsedObject = parseLibraryAttachmentJSON(jsonObject);
                    if (parsedObject != null)
                        attachments.add(parsedObject);
                }
            }

            // ///////////////////////////////////////////
            // Parse RelatedLinks object
            JSONArray linksJSON = jsonProfileData.optJSONArray("RelatedLinks");
            if (linksJSON != null) {
                for (int i = 0, size = linksJSON.length(); i < size; i++) {
                    JSONObject jsonObject = linksJSON.optJSONObject(i);

                    LibraryRelatedLink parsedObject = parseLibraryRelatedLinkJSON(jsonObject);
                    if (parsedObject != null)
                        relatedLinks.add(parsedObject);
                }
            }

            LibraryDocument doc = new LibraryDocument(documentKey, title, text,
                    libraryKey, c_createdByKey, c_createdByFirstName,
                    c_createdByLastName, c_createdByDisplayName,
                    c_createdByPictureUrl, c_companyName, c_companyTitle,
                    createdOn, numRecommended, isFavorite, isRecommended,
                    comments, attachments, relatedLinks, c_isCompany);
            return doc;
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to parse library document JSON object: " + e.getMessage());
            
            // The stack trace is printed only when there is no message, because the log line above
            // would otherwise carry no detail.
            if (e.getMessage() == null)
                e.printStackTrace();
                
            return null;
        }
    }

    /*
     * Parses the JSON comment data and populates a LibraryComment object with
     * selected values from it.
     */
    private LibraryComment parseLibraryCommentJSON(JSONObject jsonProfileData) {
        // A null entry gives null so the caller's loop can skip it. Missing fields become "", and
        // a missing date becomes the current time.
        if (jsonProfileData != null) {
            String c_CommentKey = jsonProfileData.optString("CommentKey");
            String c_CommentBody = jsonProfileData.optString("CommentBody");
            DateTime createdOn = parseISO8601DateTime(jsonProfileData
                    .optString("CreatedOn"));

            // get the user profile that authored this comment, to do
            // that we have to parse that JSON section first
            JSONObject jsonCreatedBy = jsonProfileData
                    .optJSONObject("CommentAuthor");
            String c_createdByKey = "";
            String c_createdByFirstName = "";
            String c_createdByLastName = "";
            String c_createdByDisplayName = "";
            String c_createdByPictureUrl = "";
            boolean c_isCompany = false;
            String c_companyName = "";
            String c_companyTitle = "";

            if (jsonCreatedBy != null) {
                c_createdByKey = jsonCreatedBy.optString("ContactKey");
                c_createdByFirstName = jsonCreatedBy.optString("FirstName");
                c_createdByLastName = jsonCreatedBy.optString("LastName");
                c_createdByDisplayName = jsonCreatedBy.optString("DisplayName");

                if (jsonCreatedBy.has("LargePictureUrl")
                        && jsonCreatedBy.opt("LargePictureUrl") != null
                        && jsonCreatedBy.optString("LargePictureUrl").length() > 0) {
                    c_createdByPictureUrl = jsonCreatedBy
                            .optString("LargePictureUrl");
                } else {
                    c_createdByPictureUrl = jsonCreatedBy
                            .optString("PictureUrl");
                }

                if (jsonCreatedBy.has("IsCompany")
                        && jsonCreatedBy.opt("IsCompany") != null
                        && jsonCreatedBy.optString("IsCompany").length() > 0)
                    c_isCompany = jsonCreatedBy.optBoolean("IsCompany");
                c_companyName = jsonCreatedBy.optString("CompanyName");
                c_companyTitle = jsonCreatedBy.optString("CompanyTitle");
            }

            return new LibraryComment(c_CommentKey, c_CommentBody, createdOn, 
                    c_createdByKey, c_createdByFirstName, c_createdByLastName, 
                    c_createdByDisplayName, c_createdByPictureUrl, c_companyName,
                    c_companyTitle, c_isCompany);

        }

        return null;
    }

    /*
     * Parses the JSON for a related link and populates a LibraryRelatedLink object with
     * selected values from it.
     */
    private LibraryRelatedLink parseLibraryRelatedLinkJSON(JSONObject jsonProfileData) {
        // A null entry gives null. A missing Contributor leaves the contributor key as "".
        if (jsonProfileData != null) {
            String relatedLinkKey = jsonProfileData.optString("RelatedLinkKey");
            String itemKey = jsonProfileData.optString("ItemKey");
            String url = jsonProfileData.optString("Url");

            // get the user profile that contributed this link, to do
            // that we have to parse that JSON section first
            JSONObject jsonContributor = jsonProfileData.optJSONObject("Contributor");
            String contributorKey = "";

            if (jsonContributor != null) {
                contributorKey = jsonContributor.optString("ContactKey");
            }

            return new LibraryRelatedLink(relatedLinkKey, itemKey, url, contributorKey);
        }

        return null;
    }

    /*
     * Parses the JSON for a document attachment and populates a LibraryFile object with
     * selected values from it.
     */
    private LibraryFile parseLibraryAttachmentJSON(JSONObject jsonProfileData) {
        // A null entry gives null. A missing size becomes 0 through optLong, and missing strings
        // become "".
        if (jsonProfileData != null) {
            String documentAttachmentKey = jsonProfileData.optString("DocumentAttachmentKey");
            String itemKey = jsonProfileData.optString("DocumentKey");
            String fileName = jsonProfileData.optString("FileName");
            String fileExtension = jsonProfileData.optString("FileExtension");
            long fileSizeInBytes = jsonProfileData.optLong("FileSizeInBytes");
            String downloadUrl = jsonProfileData.optString("DownloadUrl");
            String iconUrl = jsonProfileData.optString("IconUrl");

            // get the user profile that uploaded this file, to do
            // that we have to parse that JSON section first
            JSONObject jsonContributor = jsonProfileData.optJSONObject("UploadedByContact");
            String contributorKey = "";

            if (jsonContributor != null) {
                contributorKey = jsonContributor.optString("ContactKey");
            }

            return new LibraryFile(documentAttachmentKey, itemKey, contributorKey, fileName,
                    fileExtension, fileSizeInBytes, downloadUrl, iconUrl);
        }

        return null;
    }

    /*
     * Parses the JSON for a volunteer opportunity and populates a VolunteerOpportunity
     * object with selected values from it.
     */
    private VolunteerOpportunity parseVolunteerOpportunityJSON(JSONObject jsonProfileData) {
        // Values are parsed as UTC and each parsed date is then moved to the device's default
        // zone. Unlike parseISO8601DateTime, a date that fails here stays null instead of becoming
        // the current time.
        DateTimeFormatter fmt = ISODateTimeFormat.dateTime().withZoneUTC();
        DateTime.now().withZone(DateTimeZone.getDefault());

        // There is no null guard here, so jsonProfileData must not be null. Missing numbers
        // default to 0 and CanSignUpViaApi to false.
        String opportunityKey = jsonProfileData.optString("VolunteerOpportunityKey");
        String title = jsonProfileData.optString("Title");
        String pictureUrl = jsonProfileData.optString("PictureUrl");
        String description = jsonProfileData.optString("Description");
        String statusText = jsonProfileData.optString("StatusText");
        String strStartDateTime = jsonProfileData.optString("StartDateTime");
        String strEndDateTime = jsonProfileData.optString("EndDateTime");
        String location = jsonProfileData.optString("Location");

        JSONObject jsonCommunity = jsonProfileData.optJSONObject("Community");
        // Without a Community object both fields stay null, unlike parseBlogEntryJSON, which uses
        // "" for them.
        String communityKey = null;
        String communityName = null;

        if (jsonCommunity != null) {
            communityKey = jsonCommunity.optString("CommunityKey");
            communityName = jsonCommunity.optString("CommunityName");
        }

        String linkToOpportunity = jsonProfileData.optString("LinkToOpportunity");
        int volunteersNeeded = jsonProfileData.optInt("VolunteersNeeded");
        int numberOfVolunteerSpotsAvailable = jsonProfileData.optInt("VolunteerSpotsAvailable");
        int numberOfEstimatedHours = jsonProfileData.optInt("EstimatedHours");
        int numberOfPoints = jsonProfileData.optInt("Points");
        String strCloseDate = jsonProfileData.optString("CloseDate");
        String additionalRequirements = jsonProfileData.optString("AdditionalRequirements");
        boolean canSignUpViaApi = jsonProfileData.optBoolean("CanSignUpViaApi");
        String applicationStatusText = jsonProfileData.optString("ApplicationStatusText");

        // parse the date as it is in the HTTP response; dates that cannot be
        // parsed are left null
        DateTime startDateTime = null;
        if (strStartDateTime != null && strStartDateTime.length() > 0) {
            try {
                // A value shorter than 21 characters is taken to have no fraction. Its first 19
                // characters are kept and ".00Z" is added, so a 20-character value ending in Z
                // becomes 23 characters that dateTime() accepts. Values of 21 or more characters
                // pass unchanged. A value shorter than 19 characters throws in substring, is
                // caught, and leaves the date null.
                if (strStartDateTime.length() < 21)
                    strStartDateTime = strStartDateTime.substring(0, 19) + ".00Z";
                startDateTime = fmt.parseDateTime(strStartDateTime);

                // now convert it into the local timezone object
                startDateTime = startDateTime.withZone(DateTimeZone
                        .getDefault());
            } catch (Exception exception) {
                // do nothing on exception
            }
        }

        DateTime endDateTime = null;
        if (strEndDateTime != null && strEndDateTime.length() > 0) {
            try {
                if (strEndDateTime.length() < 21)
                    strEndDateTime = strEndDateTime.substring(0, 19) + ".00Z";
                endDateTime = fmt.parseDateTime(strEndDateTime);

                // now convert it into the local timezone object
                endDateTime = endDateTime.withZone(DateTimeZone.getDefault());
            } catch (Exception exception) {
                // do nothing on exception
            }
        }

        DateTime closeDate = null;
        if (strCloseDate != null && strCloseDate.length() > 0) {
            try {
                if (strCloseDate.length() < 21)
                    strCloseDate = strCloseDate.substring(0, 19) + ".00Z";
                closeDate = fmt.parseDateTime(strCloseDate);

                // now convert it into the local timezone object
                closeDate = closeDate.withZone(DateTimeZone.getDefault());
            } catch (Exception exception) {
                // do nothing on exception
            }
        }

        VolunteerOpportunity anOpportunity = new VolunteerOpportunity(
                opportunityKey, title, pictureUrl, description, statusText, 
                startDateTime, endDateTime, location, communityKey,
                communityName, linkToOpportunity, volunteersNeeded, numberOfVolunteerSpotsAvailable,
                numberOfEstimatedHours, numberOfPoints, closeDate, additionalRequirements,
                canSignUpViaApi, applicationStatusText);
        return anOpportunity;
    }

    /*
     * Parses the JSON for a blog entry and populates a BlogEntry object with
     * selected values from it.
     */
    private BlogEntry parseBlogEntryJSON(JSONObject jsonProfileData) {
        try {
            List<BlogComment> comments = new ArrayList<BlogComment>();
            List<BlogRelatedLink> relatedLinks = new ArrayList<BlogRelatedLink>();

            // use the keys to identify the JSON fields, and set some default
            // values in case they aren't in the JSON
            String blogKey = jsonProfileData.optString("BlogKey");
            // Only the title goes through Tools.convertHtml. BlogText is kept as it arrives.
            String blogTitle = Tools.convertHtml(jsonProfileData.optString("BlogTitle"));
            String blogText = jsonProfileData.optString("BlogText");

            String strCreatedOn = jsonProfileData.optString("CreatedOn");
            boolean isPublished = jsonProfileData.optBoolean("IsPublished");
            String viewPermission = jsonProfileData.optString("ViewPermission");
            String commentPermission = jsonProfileData
                    .optString("CommentPermission");
            String linkToReadBlog = jsonProfileData.optString("LinkToReadBlog");

            boolean isRecommended = jsonProfileData.optBoolean(
                    "AuthenticatedUserRecommends", false);
            // These counts come straight from the JSON and default to 0 when absent. The
            // recommendation count below is instead derived from the array size.
            int numberOfRatings = jsonProfileData.optInt("RatingCount");
            int numberOfViews = jsonProfileData.optInt("ViewCount");
            int numberOfComments = jsonProfileData.optInt("CommentCount");

            // to find the total recommendations, we must count the entries in
            // ContactsWhoRecommend
            JSONArray jArray = jsonProfileData
                    .optJSONArray("ContactsWhoRecommend");
            int numRecommended = 0;
            if (jArray != null)
                numRecommended = jArray.length();

            DateTime createdOn = parseISO8601DateTime(strCreatedOn);

            // get the user profile that authored this blog, to do
            // that we have to parse that JSON section first
            JSONObject jsonAuthor = jsonProfileData.optJSONObject("Author");
            String authorKey = "";
            String authorFirstName = "";
            String authorLastName = "";
            String authorDisplayName = "";
            String authorPictureUrl = "";
            String authorCompany = "";
            String authorTitle = "";
            boolean isCompany = false;

            if (jsonAuthor != null) {
                authorKey = jsonAuthor.optString("ContactKey");
                authorFirstName = jsonAuthor.optString("FirstName");
                authorLastName = jsonAuthor.optString("LastName");
                authorDisplayName = jsonAuthor.optString("DisplayName");

                if (jsonAuthor.has("LargePictureUrl")
                        && jsonAuthor.opt("LargePictureUrl") != null
                        && jsonAuthor.optString("LargePictureUrl").length() > 0) {
                    authorPictureUrl = jsonAuthor
                            .optString("LargePictureUrl");
                } else {
                    authorPictureUrl = jsonAuthor.optString("PictureUrl");
                }

                authorCompany = jsonAuthor.optString("CompanyName");
                authorTitle = jsonAuthor.optString("CompanyTitle");
                if (jsonAuthor.has("IsCompany")
                        && jsonAuthor.opt("IsCompany") != null
                        && jsonAuthor.optString("IsCompany").length() > 0)
                    isCompany = jsonAuthor.optBoolean("IsCompany");
            }

            // get the community this blog belongs to, to do
            // that we have to parse that JSON section first
            JSONObject jsonCommunity = jsonProfileData.optJSONObject("Community");
            // Without a Community object both fields stay "" rather than null.
            String communityKey = "";
            String communityName = "";

            if (jsonCommunity != null) {
                communityKey = jsonCommunity.optString("CommunityKey");
                communityName = jsonCommunity.optString("CommunityName");
            }

            // ///////////////////////////////////////////
            // Parse Comments object
            JSONArray commentsJSON = jsonProfileData.optJSONArray("Comments");
            if (commentsJSON != null) {
                for (int i = 0, size = commentsJSON.length(); i < size; i++) {
                    JSONObject jsonObject = commentsJSON.optJSONObject(i);

                    // As with library comments, non-object entries come back null and are skipped.
                    BlogComment parsedObject = parseBlogCommentJSON(jsonObject);
                    if (parsedObject != null)
                        comments.add(parsedObject);
                }
            }

            // ///////////////////////////////////////////
            // Parse RelatedLinks object
            JSONArray linksJSON = jsonProfileData.optJSONArray("RelatedLinks");
            if (linksJSON != null) {
                for (int i = 0, size = linksJSON.length(); i < size; i++) {
                    JSONObject jsonObject = linksJSON.optJSONObject(i);

                    BlogRelatedLink parsedObject = parseBlogRelatedLinkJSON(jsonObject);
                    if (parsedObject != null)
                        relatedLinks.add(parsedObject);
                }
            }

            BlogEntry blogEntry = new BlogEntry(blogKey, blogTitle, blogText, 
                    null, createdOn, isPublished, viewPermission, commentPermission, linkToReadBlog, 
                    communityKey, communityName, authorKey, authorFirstName, authorLastName, 
                    authorDisplayName, authorPictureUrl, authorCompany, authorTitle, isRecommended, 
                    numRecommended, numberOfRatings, numberOfViews, numberOfComments, 
                    comments, relatedLinks, isCompany);

            return blogEntry;
        } catch (Exception e) {
            // Any failure drops the whole entry and returns null.
            Log.e("NetworkManager", "Unable to parse blog entry JSON object: " + e.getMessage());
            
            if (e.getMessage() == null)
                e.printStackTrace();
                
            return null;
        }
    }
    
    /*
     * Parses the JSON comment data and populates a BlogComment object with
     * selected values from it.
     */
    private BlogComment parseBlogCommentJSON(JSONObject jsonProfileData) {
        // A null entry gives null so the caller can skip it.
        if (jsonProfileData != null) {
            String c_CommentKey = jsonProfileData.optString("CommentKey");
            String c_CommentBody = jsonProfileData.optString("CommentBody");
            DateTime createdOn = parseISO8601DateTime(jsonProfileData
                    .optString("CreatedOn"));

            // get the user profile that authored this comment, to do
            // that we have to parse that JSON section first
            JSONObject jsonCreatedBy = jsonProfileData
                    .optJSONObject("CommentAuthor");
            String c_createdByKey = "";
            String c_createdByFirstName = "";
            String c_createdByLastName = "";
            String c_createdByDisplayName = "";
            String c_createdByPictureUrl = "";
            boolean c_isCompany = false;
            String c_companyName = "";
            String c_companyTitle = "";

            if (jsonCreatedBy != null) {
                c_createdByKey = jsonCreatedBy.optString("ContactKey");
                c_createdByFirstName = jsonCreatedBy.optString("FirstName");
                c_createdByLastName = jsonCreatedBy.optString("LastName");
                c_createdByDisplayName = jsonCreatedBy.optString("DisplayName");

                if (jsonCreatedBy.has("LargePictureUrl")
                        && jsonCreatedBy.opt("LargePictureUrl") != null
                        && jsonCreatedBy.optString("LargePictureUrl").length() > 0) {
                    c_createdByPictureUrl = jsonCreatedBy
                            .optString("LargePictureUrl");
                } else {
                    c_createdByPictureUrl = jsonCreatedBy
                            .optString("PictureUrl");
                }

                c_companyName = jsonCreatedBy.optString("CompanyName");
                c_companyTitle = jsonCreatedBy.optString("CompanyTitle");
                
                if (jsonCreatedBy.has("IsCompany")
                        && jsonCreatedBy.opt("IsCompany") != null
                        && jsonCreatedBy.optString("IsCompany").length() > 0)
                    c_isCompany = jsonCreatedBy.optBoolean("IsCompany");
            }

            return new BlogComment(c_CommentKey, c_CommentBody, createdOn, 
                    c_createdByKey, c_createdByFirstName, c_createdByLastName, 
                    c_createdByDisplayName, c_createdByPictureUrl, c_companyName,
                    c_companyTitle, c_isCompany);
        }

        return null;
    }    

    /*
     * Parses the JSON for a related link and populates a BlogRelatedLink object with
     * selected values from it.
     */
    private BlogRelatedLink parseBlogRelatedLinkJSON(JSONObject jsonProfileData) {
        // A null entry gives null. A missing Contributor leaves the key as "".
        if (jsonProfileData != null) {
            String relatedLinkKey = jsonProfileData.optString("RelatedLinkKey");
            String itemKey = jsonProfileData.optString("ItemKey");
            String url = jsonProfileData.optString("Url");

            // get the user profile that contributed this link, to do
            // that we have to parse that JSON section first
            JSONObject jsonContributor = jsonProfileData.optJSONObject("Contributor");
            String contributorKey = "";

            if (jsonContributor != null) {
                contributorKey = jsonContributor.optString("ContactKey");
            }

            return new BlogRelatedLink(relatedLinkKey, itemKey, url, contributorKey);
        }

        return null;
    }

    /*
     * Parse the JSON datetime and return a DateTime object in the timezone of
     * UTC. If the string is empty or cannot be parsed, the current time is
     * returned.
     */
    private DateTime parseISO8601DateTime(String strCreatedOn) {
        // Null, empty or unparseable input returns the current time rather than null. Callers
        // always get a DateTime, but cannot tell a missing date from a real one.
        DateTime createdOn = DateTime.now();

        if (strCreatedOn != null && strCreatedOn.length() > 0) {
            try {
                DateTimeFormatter fmt = null;

                // The formatter depends on the fraction because dateTime() requires a fractional
                // second and dateTimeNoMillis() rejects one. Picking the wrong one would send
                // every value of the other form to the catch block.
                if (dateTimeEndsWithMillisecondsMatcher.reset(strCreatedOn)
                        .find())
                    fmt = ISODateTimeFormat.dateTime().withZoneUTC();
                else
                    fmt = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();

                createdOn = fmt.parseDateTime(strCreatedOn);
            } catch (Exception e) {
                Log.w("NetworkManager", "Unable to parse date [" + strCreatedOn + "]: " + e.getMessage());
            }
        }

        return createdOn;
    }

    private String getCachedTenantCatalog(Context ctx) {
        // An empty in-memory value means "not loaded". That sends the lookup on to preferences, so
        // a catalog cached as "" is always read from preferences.
        if (c_tenantCatalog.length() > 0)
            return c_tenantCatalog;

        return PreferencesManager.getTenantCatalog(ctx);
    }

    private void setCachedTenantCatalog(Context ctx, String cacheData) {
        // Null is stored as "" to keep the length() check in getCachedTenantCatalog from failing.
        if (cacheData == null)
            cacheData = "";

        c_tenantCatalog = cacheData;
        PreferencesManager.setTenantCatalog(ctx, c_tenantCatalog);
    }

    /* CACHED USER PROFILE DATA */
    private String getCachedUserProfile(Context ctx, String contactKey,
            String recipient, boolean isLegacy) {
        if (c_userProfiles.containsKey(contactKey)) {
            return c_userProfiles.get(contactKey + "_v2_" + recipient);
        }

        return PreferencesManager.getUserProfile(ctx, contactKey, recipient, isLegacy);
    }

    private void setCachedUserProfile(Context ctx, String contactKey,
            String recipient, boolean isLegacy, String cacheData) {
        // Null is stored as "" so later length checks on the cached value never fail on null.
        if (cacheData == null)
            cacheData = "";

        // Legacy and non-legacy profiles go under different in-memory keys so neither overwrites
        // the other. The same flag is passed on to PreferencesManager.
        if (isLegacy)
            c_userProfiles.put(contactKey + "_v2_LEGACY_" + recipient, cacheData);
        else
            c_userProfiles.put(contactKey + "_v2_" + recipient, cacheData);
            
        // This writes through to preferences, so the profile survives after the in-memory table is
        // lost.
        PreferencesManager.setUserProfile(ctx, contactKey, recipient, isLegacy, cacheData);
    }

    /* CACHED CONTACT LIST DATA */
    private String getCachedContactList(Context ctx, String listKey) {
        if (c_contactList.containsKey(listKey + "_v2_")) {
            return c_contactList.get(listKey + "_v2_");
        }

        return PreferencesManager.getContactList(ctx, listKey + "_v2_");
    }

    private void setCachedContactList(Context ctx, String listKey, String cacheData) {
        if (cacheData == null)
            cacheData = "";

        // In memory, contact lists are keyed by listKey plus "_v2_".
        c_contactList.put(listKey + "_v2_", cacheData);
        PreferencesManager.setContactList(ctx, listKey, cacheData);
    }

    /**
     * The list is removed from memory and from preferences, both under the suffixed key.
     */
    public void clearCachedContactList(Context ctx, String listKey) {
        c_contactList.remove(listKey + "_v2_");
        PreferencesManager.clearContactList(ctx, listKey + "_v2_");
    }

    /*
     * Return true if there is a cached value for the current user that has
     * SELF data
     */
    private boolean hasCachedSelfProfileData(Context ctx, String contactKey) {
        // Only the non-legacy "SELF" entry counts. An empty string means absent, since the setters
        // store "" for null.
        String cachedProfile = getCachedUserProfile(ctx, contactKey, "SELF", false);
        return (cachedProfile != null) && (cachedProfile.length() > 0);
    }
    
    public void clearCachedTenantCatalog() {
        // Only the in-memory copy is cleared. The preferences copy stays, so the next
        // getCachedTenantCatalog call reads it back from there.
        c_tenantCatalog = "";
    }

    /**
     * Gets the current device's Firebase registration token, or null if it
     * cannot be retrieved.
     */
    private String getDeviceToken(Context ctx) {
        // Any exception while fetching the Firebase token is logged and turned into null, so
        // callers must handle null.
        try {
            String registrationToken = FirebaseInstanceId.getInstance().getToken();
            return registrationToken;
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to get Firebase registration token: " + e.getMessage());
            
            if (e.getMessage() == null)
                e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Any parse failure is logged and gives null rather than an empty list. Callers must tell the
     * two apart.
     */
    private List<Organization> parseExpressTenantCatalog(String json) {
        try {
            JsonReader jsonReader = new JsonReader(new StringReader(json));
            TenantCatalogParser parser = new TenantCatalogParser();
            return parser.readExpressTenantCatalog(jsonReader);
        } catch (Exception exception) {
            Log.e("NetworkManager", "Failed to parse tenant catalog: " + exception.getMessage());
            return null;
        }
    }
    
    /**
     * Any parse failure is logged and gives null. A new parser is built for each call.
     */
    private Organization parseBrandedTenantDetails(String json) {
        try {
            JsonReader jsonReader = new JsonReader(new StringReader(json));
            TenantCatalogParser parser = new TenantCatalogParser();
            return parser.readOrganization(jsonReader);
        } catch (Exception exception) {
            Log.e("NetworkManager", "Failed to parse branded tenant details: " + exception.getMessage());
            return null;
        }
    }
    
    /**
     * The whole stream is read into memory before decoding. An unknown encoding name throws
     * UnsupportedEncodingException, which is an IOException.
     */
    private String readStream(InputStream stream, String encoding) throws IOException {
        return new String(readByteStream(stream), encoding);
    }
        
    private byte[] readByteStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The stream is read in 1024-byte chunks until read() returns -1. It is not closed here,
        // so the caller keeps ownership of it.
        byte[] buffer = new byte[1024];
        int length;

        while ((length = inputStream.read(buffer)) != -1) {
            byteStream.write(buffer, 0, length);
        }

        return byteStream.toByteArray();
    }

    // Rethrows any throwable without declaring it as a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Because of erasure the cast to T is never checked at run time, so the original throwable
        // is thrown unchanged. Java infers T as an unchecked type at the call site, so no throws
        // clause is needed. The RuntimeException return type lets callers write "throw
        // rethrow$(e)" to satisfy flow analysis, but the method never actually returns.
        throw (T) thrown;
    }
}
