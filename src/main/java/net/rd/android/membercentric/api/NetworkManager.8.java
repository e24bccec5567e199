package net.rd.android.membercentric.api;

import android.content.Context;
import android.util.Log;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import net.rd.android.membercentric.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps each HL API endpoint in a method that builds the URL or JSON body, calls doAPIRequest, and
 * repackages the result. On success the response data is passed on with no message. On failure the
 * server's message is preferred, and a localized string is used when the server gave none.
 */
public class NetworkManager {

	private NetworkResponse addDiscussionPostRecommendationInAPI(Context context, String style, String communityKey) {


		// The caller's communityKey is sent under the name discussionPostKey. An empty or null key
		// adds nothing to the query.
		URL addDiscussionPostRecommendationUrl = getHlApiUrl("Discussions/RecommendDiscussionPost", (communityKey != null && communityKey.length() > 0) ?  "&discussionPostKey=" + communityKey : "");

		NetworkResponse recommendMessageResponse = doAPIRequest(context, addDiscussionPostRecommendationUrl, "post", style, null);

		if (recommendMessageResponse.success)
			return new NetworkResponse(true, null, recommendMessageResponse.data);
		else
			if (recommendMessageResponse.message != null)
				return new NetworkResponse(false, recommendMessageResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	private NetworkResponse removeDiscussionPostRecommendationInAPI(Context context, String style, String communityKey) {


		// As with the recommend call, the key travels as discussionPostKey, and this request uses
		// the "delete" method.
		URL removeDiscussionPostRecommendationUrl = getHlApiUrl("Discussions/DeleteDiscussionPostRecommendation", (communityKey != null && communityKey.length() > 0) ? "&discussionPostKey=" + communityKey : "");

		NetworkResponse removeRecommendedResponse = doAPIRequest(context, removeDiscussionPostRecommendationUrl, "delete", style, null);

		if (removeRecommendedResponse.success)
			return new NetworkResponse(true, null, removeRecommendedResponse.data);
		else
			if (removeRecommendedResponse.message != null)
				return new NetworkResponse(false, removeRecommendedResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

	}

	private NetworkResponse discussionMessageToggleBestAnswerInAPI(Context context, String style, String communityKey) {


		// The endpoint toggles, so calling it twice with the same key sends two opposite changes.
		URL discussionMessageToggleBestAnswerUrl = getHlApiUrl("Discussions/ToggleBestAnswer", (communityKey != null && communityKey.length() > 0) ? "&discussionPostKey=" + communityKey : "");

		NetworkResponse toggleBestAnswerResponse = doAPIRequest(context, discussionMessageToggleBestAnswerUrl, "post", style, null);

		if (toggleBestAnswerResponse.success)
			return new NetworkResponse(true, null, toggleBestAnswerResponse.data);
		else
			if (toggleBestAnswerResponse.message != null)
				return new NetworkResponse(false, toggleBestAnswerResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	private NetworkResponse getContactsFromAPI(Context context, String style) {
		URL contactsURL = getHlApiUrl("Contacts/GetMyContacts", null);
		NetworkResponse apiResponse = doAPIRequest(context, contactsURL, null, style, null);

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * Boolean flags are always sent, as "true" or "false", while string filters are added only
	 * when non-empty. With no search terms, no status and no relationship, the query is
	 * "&searchAllAddresses=false&searchOnlyCompanies=false&overrideOptOut=false&includeMiddleName=false&limitToAcceptedTerms=false",
	 * assuming all flags are false.
	 */
	private NetworkResponse getDirectoryResultsFromAPI(Context context, String style, String searchTerms, boolean searchAllAddresses, String memberStatusCode, boolean searchMembersOnly, boolean showInactiveMembers, String relationshipCode, boolean includeMiddleNameInResults, boolean treatSearchTermsAsSeparateKeywords) {

		String queryString = "";

		// searchTerms goes into the query exactly as given, so any encoding it needs must be done
		// before this call.
		if (searchTerms != null && searchTerms.length() > 0)
			queryString += "searchTerms=" + searchTerms;

		queryString += "&searchAllAddresses=" + searchAllAddresses;

		if (memberStatusCode != null && memberStatusCode.length() > 0)
			queryString += "&memberStatus=" + memberStatusCode;

		queryString += "&searchOnlyCompanies=" + searchMembersOnly;

		queryString += "&overrideOptOut=" + showInactiveMembers;

		if (relationshipCode != null && relationshipCode.length() > 0)
			queryString += "&contactStatusCode=" + relationshipCode;

		queryString += "&includeMiddleName=" + includeMiddleNameInResults;

		queryString += "&limitToAcceptedTerms=" + treatSearchTermsAsSeparateKeywords;

		URL memberDirectoryURL = getHlApiUrl("Contacts/SearchContacts", queryString);
		NetworkResponse apiResponse = doAPIRequest(context, memberDirectoryURL, null, style, null);

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	/**
	 * includeAnnouncementsWithNoType must not be null, because the ternary below unboxes it and a
	 * null Boolean throws NullPointerException. Every other filter is optional and is appended
	 * only when non-null, and the string ones only when non-empty as well.
	 */
	private NetworkResponse getAnnouncementsFromAPI(Context context, String style, String announcementTypeFilter, Boolean includeAnnouncementsWithNoType, String communityKey, String micrositeGroupTypeRouteDesignKey, String sortDirection, Integer maxResults) {
		String queryString = "";

		if (announcementTypeFilter != null && announcementTypeFilter.length() > 0)
			queryString += "announcementTypeFilter=" + announcementTypeFilter;

		queryString += "&includeAnnouncementsWithNoType=" + (includeAnnouncementsWithNoType ? "true" : "false");

		if (communityKey != null && communityKey.length() > 0) {
			queryString += "&communityKey=" + communityKey;
		}

		if (micrositeGroupTypeRouteDesignKey != null && micrositeGroupTypeRouteDesignKey.length() > 0) {
			queryString += "&micrositeGroupTypeRouteDesignKey=" + micrositeGroupTypeRouteDesignKey;
		}

		if (sortDirection != null && sortDirection.length() > 0) {
			queryString += "&sortOrder=" + sortDirection;
		}


		if (maxResults != null)
			queryString += "&maxResults=" + maxResults;

		URL getAnnouncementsURL = getHlApiUrl("Announcements/GetAnnouncements", queryString);
		NetworkResponse apiResponse = doAPIRequest(context, getAnnouncementsURL, null, style, null);

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));


	}

	private NetworkResponse getEventsFromAPI(Context context, String style, Integer maxRecords) {
		// A maxRecords of zero or less is treated like null, and the parameter is left off.
		URL getEventsURL = getHlApiUrl("Events/GetUpcoming", ((maxRecords != null && maxRecords > 0) ? "&maxRecords=" + maxRecords : ""));
		NetworkResponse apiResponse = doAPIRequest(context, getEventsURL, null, style, null);

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	private NetworkResponse getVolunteerOpportunitiesFromAPI(Context context, String style) {
		URL opportunityListURL = getHlApiUrl("Volunteer/GetVolunteerOpportunityList", null);
		NetworkResponse apiResponse = doAPIRequest(context, opportunityListURL, null, style, null);

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	private NetworkResponse volunteerForOpportunityInAPI(Context context, String style, String volunteerOpportunityKey, String comments) {
		String encodedComments = comments;

		try {
			// If comments is null, encode throws and the catch keeps the null, so the query
			// carries the text "comments=null". Any other failure also leaves the raw text in
			// place, unencoded.
			encodedComments = URLEncoder.encode(comments, "UTF-8");
		} catch (Exception e) {
			// do nothing; leave it
		}

		URL volunteerForOpportunityURL = getHlApiUrl("Volunteer/VolunteerForOpportunity", "volunteerOpportunityKey=" + volunteerOpportunityKey + "&comments=" + encodedComments);
		NetworkResponse apiResponse = doAPIRequest(context, volunteerForOpportunityURL, "post", style, null);

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	private NetworkResponse withdrawFromOpportunityInAPI(Context context, String style, String volunteerOpportunityKey, String comments) {
		String encodedComments = comments;

		try {
			// Same rule as the volunteer call: a null comments value ends up in the query as the
			// literal text "null".
			encodedComments = URLEncoder.encode(comments, "UTF-8");
		} catch (Exception e) {
			// do nothing; leave it
		}
		URL withdrawFromOpportunityURL = getHlApiUrl("Volunteer/WithdrawFromOpportunity", "volunteerOpportunityKey=" + volunteerOpportunityKey + "&comments=" + encodedComments);
		NetworkResponse apiResponse = doAPIRequest(context, withdrawFromOpportunityURL, "delete", style, null);

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	private NetworkResponse getInboxMessagesFromAPI(Context context, String style, Integer firstRecord, Integer maxRecords, boolean getSent) {
		String args = "";

		// firstRecord 0 is omitted, the same as null, so a request for the first page sends no
		// offset. For example, firstRecord 20 and maxRecords 10 give
		// "&firstRecord=20&maxRecords=10".
		if (firstRecord != null && firstRecord > 0)
			args += "&firstRecord=" + firstRecord;

		if (maxRecords != null && maxRecords > 0)
			args += "&maxRecords=" + maxRecords;

		URL inBoxURL = null;

		// getSent chooses the endpoint only; the paging arguments are the same for both.
		if (getSent)
			inBoxURL = getHlApiUrl("Messaging/GetSentMessages", args);
		else
			inBoxURL = getHlApiUrl("Messaging/GetInboxMessages", args);

		NetworkResponse apiResponse = doAPIRequest(context, inBoxURL, null, style, null);

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	private NetworkResponse markInboxMessageAsReadInAPI(Context context, String style, String messageKey) {
		URL markMessageReadURL = getHlApiUrl("Messaging/MarkMessageAsRead", (messageKey != null && messageKey.length() > 0)?"&messageKey=" + messageKey: "");

		NetworkResponse markMessageReadResponse =  doAPIRequest(context, markMessageReadURL, "post", style, null);

		if (markMessageReadResponse.success)
			return new NetworkResponse(true, null, markMessageReadResponse.data);
		else {
			// Messaging, friend and code-of-conduct calls fall back to ErrorServiceUnavailable,
			// while the list loads and community calls fall back to ErrorUnableToLoad.
			if (markMessageReadResponse.message != null)
				return new NetworkResponse(false, markMessageReadResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	private NetworkResponse sendInboxMessageInAPI(Context context, String style, String subject, String body, String contactKey, String replyMessageKey) {
		URL sendMessageURL = null;
		JSONObject sendMsgPackage = new JSONObject();

		try {
			// A non-empty contactKey takes precedence: replyMessageKey is used only when
			// contactKey is null or empty. If both are empty, the method fails without sending a
			// request, so sendMessageURL is never null when doAPIRequest is reached.
			if (contactKey != null && contactKey.length() > 0) {
				sendMessageURL = getHlApiUrl("Messaging/SendMessageToContact", null);
				sendMsgPackage.put("ContactKey", contactKey);
			} else
				if (replyMessageKey != null && replyMessageKey.length() > 0) {
					sendMessageURL = getHlApiUrl("Messaging/ReplyToMessage", null);
					sendMsgPackage.put("MailboxMessageKey", replyMessageKey);
				} else
					return new NetworkResponse(false, "MessageKey or ContactKey are required");

			// Subject and Body go in after the routing key, whichever branch set it. Null values
			// are passed through to JSONObject as they are.
			sendMsgPackage.put("Subject", subject);
			sendMsgPackage.put("Body", body);
		} catch (JSONException e) {
			return new NetworkResponse(false, "Unable to package message into JSON");
		}

		NetworkResponse apiResponse = doAPIRequest(context, sendMessageURL, "post", style, sendMsgPackage.toString());

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else {
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}

	}

	private NetworkResponse deleteInboxMessagesInAPI(Context context, String style, ArrayList<String> messageKeys) {
		Boolean boolSuccess = false;
		// A null or empty key list fails before any request is made. Duplicate keys are not
		// removed.
		if (messageKeys != null && messageKeys.size() > 0) {
			URL deleteMessagesURL = getHlApiUrl("Messaging/DeleteMessages", null);
			// The request body is a bare JSON array of key strings, not an object, for example
			// ["a","b"].
			JSONArray deleteRequestJsonArray = new JSONArray();
			for (String key : messageKeys) {
				deleteRequestJsonArray.put(key);
			}

			NetworkResponse apiResponse = doAPIRequest(context, deleteMessagesURL, "post", style, deleteRequestJsonArray.toString());

			if (apiResponse.success)
				return new NetworkResponse(true, null, apiResponse.data);
			else {
				// boolSuccess is never changed, so every failure returned from this method reports
				// false.
				if (apiResponse.message != null)
					return new NetworkResponse(boolSuccess, apiResponse.message);
				else
					return new NetworkResponse(boolSuccess, context.getString(R.string.ErrorServiceUnavailable));
			}
		} else
			return new NetworkResponse(boolSuccess, "MessageKeys is required");
	}

	private NetworkResponse getFriendRequestsFromAPI(Context context, String style, boolean sentRequests) {
		URL requestListURL = null;
		// Sent and received requests come from two separate endpoints, and neither takes
		// arguments.
		if (sentRequests)
			requestListURL = getHlApiUrl("Friends/GetPendingSentFriendRequests", null);
		else
			requestListURL = getHlApiUrl("Friends/GetPendingReceivedFriendRequests", null);
		NetworkResponse apiResponse = doAPIRequest(context, requestListURL, null, style, null);

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	private NetworkResponse acceptFriendRequestInAPI(Context context, String style, String friendRequestRecordKey) {
		// An empty or null key sends no friendRequestRecordKey parameter at all, leaving it to the
		// server to reject the request.
		URL acceptRequestURL = getHlApiUrl("Friends/AcceptFriendRequest", (friendRequestRecordKey != null && friendRequestRecordKey.length() > 0) ? "&friendRequestRecordKey=" + friendRequestRecordKey : "");

		NetworkResponse acceptFriendRequestResponse =  doAPIRequest(context, acceptRequestURL, "post", style, null);

		if (acceptFriendRequestResponse.success)
			return new NetworkResponse(true, null, acceptFriendRequestResponse.data);
		else {
			if (acceptFriendRequestResponse.message != null)
				return new NetworkResponse(false, acceptFriendRequestResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	private NetworkResponse rejectFriendRequestInAPI(Context context, String style, String friendRequestRecordKey) {
		URL rejectRequestURL = getHlApiUrl("Friends/RejectFriendRequest", (friendRequestRecordKey != null && friendRequestRecordKey.length() > 0) ? "&friendRequestRecordKey=" + friendRequestRecordKey : "");

		NetworkResponse apiResponse = doAPIRequest(context, rejectRequestURL, "post", style, null);

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else  {
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	private NetworkResponse sendFriendRequestInAPI(Context context, String style, String contactKey) {
		// The key is optional in the URL; a missing key still makes the request.
		URL postRequestURL = getHlApiUrl("Friends/PostFriendRequest", ((contactKey != null && contactKey.length() > 0) ? "&contactKey=" + contactKey : ""));

		NetworkResponse apiResponse =  doAPIRequest(context, postRequestURL, "post", style, null);

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else {
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	private NetworkResponse unfriendInAPI(Context context, String style, String contactKey) {
		// Unfriend goes through a "post" request, not "delete", and takes the same optional
		// contactKey as the send call.
		URL postRequestURL = getHlApiUrl("Friends/UnFriend", ((contactKey != null && contactKey.length() > 0) ? "&contactKey=" + contactKey : ""));

		NetworkResponse apiResponse =  doAPIRequest(context, postRequestURL, "post", style, null);

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else  {
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	private NetworkResponse getCommunityInvitationsFromAPI(Context context, String style) {
		URL communityInvitationsUrl = getHlApiUrl("Communities/GetMyCommunityInvitations", null);
		NetworkResponse apiResponse = doAPIRequest(context, communityInvitationsUrl, null, style, null);

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	private NetworkResponse acceptCommunityInvitationInAPI(Context context, String style, String communityInvitationKey) {
		URL acceptCommunityInvitationUrl = getHlApiUrl("Communities/AcceptInvitation", null);

		JSONObject acceptCommunityInvitationPackage = new JSONObject();

		try {
			// With the Android JSONObject, putting a null value removes the name, so a null key
			// produces the body "{}".
			acceptCommunityInvitationPackage.put("CommunityInvitationKey", communityInvitationKey);
		} catch (Exception e) {
			Log.e("NetworkManager", "Invalid community invitation key: " + communityInvitationKey);
			// This failure carries no message, unlike the other failures in this class.
			return new NetworkResponse(false);
		}

		NetworkResponse apiResponse = doAPIRequest(context, acceptCommunityInvitationUrl, "post", style, acceptCommunityInvitationPackage.toString());

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	private NetworkResponse rejectCommunityInvitationInAPI(Context context, String style, String communityInvitationKey) {
		// Accepting an invitation sends the key in a JSON body, but rejecting it sends the key in
		// the query with the "delete" method.
		URL rejectCommunityInvitationURL = getHlApiUrl("Communities/RejectInvitation", (communityInvitationKey != null && communityInvitationKey.length() > 0) ? "&communityInvitationKey=" + communityInvitationKey : "");

		NetworkResponse rejectCommunityInvitationResponse =  doAPIRequest(context, rejectCommunityInvitationURL, "delete", style, null);

		if (rejectCommunityInvitationResponse.success)
			return new NetworkResponse(true, null, rejectCommunityInvitationResponse.data);
		else
			if (rejectCommunityInvitationResponse.message != null)
				return new NetworkResponse(false, rejectCommunityInvitationResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	private NetworkResponse joinCommunityInAPI(Context context, String style, String communityKey) {
		// communityKey is appended even when null or empty, unlike the other key parameters here.
		// A null key is sent as "communityKey=null".
		URL joinCommunityUrl = getHlApiUrl("Communities/JoinCommunity", "communityKey=" + communityKey);

		NetworkResponse joinCommunityResponse =  doAPIRequest(context, joinCommunityUrl, "post", style, null);

		if (joinCommunityResponse.success)
			return new NetworkResponse(true, null, joinCommunityResponse.data);
		else
			if (joinCommunityResponse.message != null)
				return new NetworkResponse(false, joinCommunityResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	private NetworkResponse leaveCommunityInAPI(Context context, String style, String communityKey) {
		// communityKey is always appended, as in joinCommunityInAPI, and a null key becomes the
		// text "null".
		URL leaveCommunityUrl = getHlApiUrl("Communities/LeaveCommunity", "communityKey=" + communityKey);

		NetworkResponse leaveCommunityResponse =  doAPIRequest(context, leaveCommunityUrl, "delete", style, null);

		if (leaveCommunityResponse.success)
			return new NetworkResponse(true, null, leaveCommunityResponse.data);
		else
			if (leaveCommunityResponse.message != null)
				return new NetworkResponse(false, leaveCommunityResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	private NetworkResponse subscribeToDiscussionInAPI(Context context, String style, String discussionKey) {
		URL subscribeToDiscussionUrl = getHlApiUrl("Discussions/UpdateSubscription", null);

		JSONObject subscribeToDiscussionPackage = new JSONObject();
		try {
			subscribeToDiscussionPackage.put("DiscussionKey", discussionKey);
			// The subscription type and email are fixed values; only the discussion key comes from
			// the caller.
			subscribeToDiscussionPackage.put("SubscriptionType","Ne");
			subscribeToDiscussionPackage.put("Email", "");
		} catch (Exception e) {
			// The exception text is appended to the failure message, so it reaches the caller.
			return new NetworkResponse(false, "Unable to create JSON package: " + e.getMessage());
		}

		NetworkResponse apiResponse = doAPIRequest(context, subscribeToDiscussionUrl, "post", style, subscribeToDiscussionPackage.toString());

		if (apiResponse.success)
			return new NetworkResponse(true, null, apiResponse.data);
		else
			if (apiResponse.message != null)
				return new NetworkResponse(false, apiResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
	}

	private NetworkResponse getCodeOfConductFromAPI(Context context, String style) {
		URL codeOfConductURL = getHlApiUrl("System/GetCodeOfConduct", null);

		NetworkResponse codeOfConductResponse = doAPIRequest(context, codeOfConductURL, null, style, null);

		if (codeOfConductResponse.success)
			return new NetworkResponse(true, null, codeOfConductResponse.data);
		else {
			if (codeOfConductResponse.message != null)
				return new NetworkResponse(false, codeOfConductResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	private NetworkResponse acceptCodeOfConductInAPI(Context context, String style) {
		// Reading the code of conduct uses the System endpoint, but accepting it goes through
		// Contacts. No body is sent.
		URL acceptCodeOfConductURL = getHlApiUrl("Contacts/AcceptCodeOfConduct", null);

		NetworkResponse acceptCodeOfConductResponse = doAPIRequest(context, acceptCodeOfConductURL, "post", style, null);

		if (acceptCodeOfConductResponse.success)
			return new NetworkResponse(true, null, acceptCodeOfConductResponse.data);
		else {
			if (acceptCodeOfConductResponse.message != null)
				return new NetworkResponse(false, acceptCodeOfConductResponse.message);
			else
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}



}
