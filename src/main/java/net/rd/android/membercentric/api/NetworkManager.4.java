package net.rd.android.membercentric.api;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.CommunityInvitation;
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.InboxMessage;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages communication with the network.
 *
 */
public class NetworkManager {

	/**
	 * Retrieves upcoming events from the MemberCentric service.
	 * 
	 * @param context The current context.
	 * @param apiKey The MemberCentric API Key
	 * @param limit The maximum number of events to request.
	 * @return The events retrieved from the service
	 */
	public NetworkResponse getEvents(Context context, String apiKey, Integer limit) {
		// The load methods share one flow. A failed call keeps the service's message or falls back
		// to ErrorUnableToLoad. A body that is not a JSON array is a failure. "[]" is a success
		// with an empty list. Any other array is a success with one Event per readable element.
		NetworkResponse response = getEventsFromAPI(context, apiKey, limit);
		if(response.success) {
			ArrayList<Event> list = new ArrayList<Event>();
			String dataString = "";
			try { 
				// If data is not a String, the cast throws and dataString stays "". Parsing ""
				// then fails, so the caller gets the ErrorUnableToLoad failure instead of an
				// exception.
				dataString = (String) response.data;
			}
			catch(Exception ex) { }
				
			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray(dataString);
			} catch (JSONException ex) {
				Log.w("NetworkManager","Could not parse JSON data (maybe empty response?): " + ex.getMessage());
				// Some parse errors carry no message, which would leave the warning above with
				// "null". The stack trace is printed only then, so the log still shows where
				// parsing failed.
				if(ex.getMessage()==null) {
					ex.printStackTrace();
				}
			}
			// A null array means the body could not be parsed at all. That is a failure, unlike a
			// parsed empty array.
			if(jsonArray==null) {
				return new NetworkResponse(false,context.getString(R.string.ErrorUnableToLoad));
			}
			else if(jsonArray.length() <= 0) {
				// An empty array means there are no upcoming events. The result is still a
				// success, with an empty list and no message.
				return new NetworkResponse(true,null,list);
			}
			else {
				for(int i=0;i < jsonArray.length();i++) {
					try {
						// Errors are handled per element. An element that is not an object is
						// logged and skipped, and the rest are still read. The result is a success
						// even if every element was skipped.
						JSONObject obj = jsonArray.getJSONObject(i);
						
						String key = obj.optString("EventKey");
						String title = obj.optString("EventTitle");
						String description = obj.optString("EventDescription");
						JSONObject addressObj = obj.optJSONObject("Address");
						String location = "";
						// Address is optional. Without it the event location is "".
						if(addressObj != null) {
							location = addressObj.optString("FormattedAddressOneLine");
						}
						String startDate = obj.optString("StartDateTimeUTC");
						String endDate = obj.optString("EndDateTimeUTC");
											
						String imgUrl = "";
						// LargePictureUrl is used only when present and non-empty. Otherwise
						// PictureUrl is used, which gives "" when that key is missing too.
						if(obj.has("LargePictureUrl") && obj.opt("LargePictureUrl") != null && obj.optString("LargePictureUrl").length() > 0) {
							imgUrl = obj.optString("LargePictureUrl"); // prefer large images
						}
						else {
							imgUrl = obj.optString("PictureUrl");
						}
						
						String infoUrl = obj.optString("LinkToEventDetails");
						String regUrl = obj.optString("RegRedirectURL");
																		
						// This parser needs the full ISO form with fraction and offset. It reads
						// the text as UTC, and the result is then moved to the device's default
						// zone for display.
						DateTimeFormatter parser = ISODateTimeFormat.dateTime().withZoneUTC();
													
						// A missing or empty StartDateTimeUTC leaves the current time rather than
						// null, so Event always gets a date.
						DateTime startDateTime = DateTime.now().withZone(DateTimeZone.getDefault());
						if(startDate!=null && startDate.length()>0) {
							try {
								// The first 19 characters keep date and time to the second, and
								// ".00Z" is appended. A 20-character "YYYY-MM-DDThh:mm:ssZ"
								// becomes "YYYY-MM-DDThh:mm:ss.00Z". A 19-character value with no
								// zone is read as UTC. Values of 21 characters or more are parsed
								// as given.
								if(startDate.length() < 21) { // dates are sometimes returned without milliseconds in API
									startDate = startDate.substring(0, 19) + ".00Z";
								}
								startDateTime = parser.parseDateTime(startDate).withZone(DateTimeZone.getDefault());
							}
							catch(Exception ex) {
								// This also catches strings shorter than 19 characters, where
								// substring throws. Such dates fall back to now, the same as
								// unparsable ones.
								startDateTime = DateTime.now().withZone(DateTimeZone.getDefault());
							}
						}
						
						// Same rules as the start date: empty gives now, and unparsable gives now.
						DateTime endDateTime = DateTime.now().withZone(DateTimeZone.getDefault());
						if(endDate!=null && endDate.length()>0) {
							try {
								if(endDate.length() < 21) { // dates are sometimes returned without milliseconds in API
									endDate = endDate.substring(0, 19) + ".00Z";
								}
								endDateTime = parser.parseDateTime(endDate).withZone(DateTimeZone.getDefault());
							}
							catch(Exception ex) {
								endDateTime = DateTime.now().withZone(DateTimeZone.getDefault());
							}
						}
						
						list.add(new Event(key,title,description,location,startDateTime,endDateTime,"",imgUrl,infoUrl,regUrl));
						
					}
					catch(JSONException ex) {
						Log.w("NetworkManager","Error parsing JSON: " + ex.getMessage());
					}
				}
				return new NetworkResponse(true,null,list);
			}
		}
		else {
			// The service's own message is passed through when present. Only a null message gets
			// the generic load error.
			if(response.message!=null) {
				return new NetworkResponse(false,response.message);
			}
			else {
				return new NetworkResponse(false,context.getString(R.string.ErrorUnableToLoad));
			}
		}
	}
	
	
	/**
	 * Retrieves the specified number of messages from the MemberCentric service.
	 * 
	 * @param context The current context.
	 * @param apiKey The MemberCentric API Key
	 * @param pageIndex The page index to request (to support pagination of the inbox).
	 * @param pageSize the maximum number of messages allowed per page.
	 * @return The messages retrieved from the service
	 */
	public NetworkResponse getInboxMessages(Context context, String apiKey, Integer pageIndex, Integer pageSize, boolean unreadOnly) {
		NetworkResponse response = getInboxMessagesFromAPI(context, apiKey, pageIndex, pageSize, unreadOnly);
		if(response.success) {
			ArrayList<InboxMessage> list = new ArrayList<InboxMessage>();
			String dataString = "";
			try { 
				dataString = (String) response.data;
			}
			catch(Exception ex) { }
				
			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray(dataString);
			} catch (JSONException ex) {
				Log.w("NetworkManager","Could not parse JSON data (maybe empty response?): " + ex.getMessage());
				if(ex.getMessage()==null) {
					ex.printStackTrace();
				}
			}
			if(jsonArray==null) {
				return new NetworkResponse(false,context.getString(R.string.ErrorUnableToLoad));
			}
			else if(jsonArray.length() <= 0) {
				return new NetworkResponse(true,null,list);
			}
			else {
				for(int i=0;i < jsonArray.length();i++) {
					try {
						JSONObject obj = jsonArray.getJSONObject(i);
						
						String messageKey = obj.optString("MessageKey");
						String key = obj.optString("FromContactKey");
						String sentOn = obj.optString("SentOn");
						String subject = obj.optString("Subject");
						String message = obj.optString("Message");
						// A message without the IsRead flag is treated as read, so it shows as
						// unread only when the service sends false.
						boolean isRead = obj.optBoolean("IsRead",true); // default to true if not found
						
						String senderFirstName = obj.optString("FromFirstName");
						String senderLastName = obj.optString("FromLastName");
						String senderDisplayName = obj.optString("FromDisplayName");
						String senderUrl = obj.optString("LinkToSenderProfile");
						
						String recipientContactKey = obj.optString("ToContactKey");
						String recipientFirstName = obj.optString("ToFirstName");
						String recipientLastName = obj.optString("ToLastName");
						String recipientDisplayName = obj.optString("ToDisplayName");
						String recipientUrl = obj.optString("LinkToRecipientProfile");
						String recipientSmallImgUrl = obj.optString("LinkToRecipientSmallImage");
						String recipientLargeImgUrl = obj.optString("LinkToRecipientLargeImage");
						String senderSmallImgUrl = obj.optString("LinkToSenderSmallImage");
						String senderLargeImgUrl = obj.optString("LinkToSenderLargeImage");
						boolean senderIsCompany = obj.optBoolean("IsSenderCompany");
							
						// create date object for display and for sorting
						DateTimeFormatter parser = ISODateTimeFormat.dateTime().withZoneUTC();
													
						// Empty gives now, too-short or unparsable gives now, and otherwise the
						// value is converted to the device zone.
						DateTime sentOnDateTime = DateTime.now().withZone(DateTimeZone.getDefault());						
						if(sentOn!=null && sentOn.length()>0) {
							try {
								if(sentOn.length() < 21) { // dates are sometimes returned without milliseconds in API
									sentOn = sentOn.substring(0, 19) + ".00Z";
								}
								sentOnDateTime = parser.parseDateTime(sentOn).withZone(DateTimeZone.getDefault());
							}
							catch(Exception ex) {
								sentOnDateTime = DateTime.now().withZone(DateTimeZone.getDefault());
							}
						}
						
						InboxMessage inboxMessage = new InboxMessage(messageKey, key, sentOnDateTime, subject, message, isRead, senderFirstName, senderLastName, senderDisplayName, senderUrl, recipientContactKey, recipientFirstName, recipientLastName, recipientDisplayName, recipientUrl, recipientSmallImgUrl, recipientLargeImgUrl, senderSmallImgUrl, senderLargeImgUrl, senderIsCompany);
						// Sorting uses the same instant as SentOn, including the now fallback.
						inboxMessage.setSortDate(sentOnDateTime);
						list.add(inboxMessage);
						
					}
					catch(JSONException ex) {
						Log.w("NetworkManager","Error parsing JSON: " + ex.getMessage());
					}
				}
				return new NetworkResponse(true,null,list);
			}
		}
		else {
			if(response.message!=null) {
				return new NetworkResponse(false,response.message);
			}
			else {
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
		Log.v("NetworkManager","Marking inbox message " + messageKey + " as read in API...");
		// Unlike sending, success here is taken from the call alone. The body is not checked, and
		// the response is returned unchanged.
		NetworkResponse response = markInboxMessageAsReadInAPI(context, apiKey, messageKey);
		if(response.success) {
			Log.v("NetworkManager","Message marked as read successfully.");
			return response;
		}
		else {
			if(response.message!=null) {
				return new NetworkResponse(false,response.message);
			}
			else {
				// Action methods fall back to ErrorServiceUnavailable, not the load error used by
				// the fetch methods.
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}
		}
	}
	
	
	/**
	 * Sends a message to a contact in the service.
	 * 
	 * @param context The current context.
	 * @param apiKey The MemberCentric API Key
	 * @param toContactKey the intended recipient of the message
	 * @param subject the subject of the message
	 * @param body the message body
	 * @param fromContactKey the sender of the message
	 * @return a NetworkResponse indicating whether the operation was successful
	 */
	public NetworkResponse sendInboxMessage(Context context, String apiKey, String toContactKey, String subject, String body, String fromContactKey) {
		NetworkResponse response = sendInboxMessageInAPI(context, apiKey, toContactKey, subject, body, fromContactKey);
		if(response.success) { // success also requires the response body to hold true
			String dataString = (String) response.data;
			try { 
				// The body must be a JSON array whose first element is true. False gives the
				// ErrorServiceUnavailable failure below. A body that is not an array, an empty
				// array or a non-boolean first element throws and lands in the catch.
				JSONArray jsonArray = new JSONArray(dataString);
				if(jsonArray.getBoolean(0)) {
					return response;
				}
				else {
					Log.e("NetworkManager","Send inbox message request returned an unexpected response");
					return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
				}
			}
			catch(Exception ex) {
				Log.e("NetworkManager","Unable to verify request success: " + ex.getMessage());
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}			
		}
		else {
			if(response.message!=null) {
				return new NetworkResponse(false,response.message);
			}
			else {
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
		NetworkResponse response = deleteInboxMessagesInAPI(context, apiKey, messageKeys);
		if(response.success) {
			return response;
		}
		else {
			// Any message from the service is always replaced here. The caller only ever sees
			// ErrorServiceUnavailable on failure.
			return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
		}
	}
	
	/**
	 * Retrieves the list of friend requests from the MemberCentric service.
	 * 
	 * @param context The current context.
	 * @param apiKey The MemberCentric API Key
	 * @param newOnly A boolean indicating if only new (unresponded) friend requests should be returned 
	 * @return The friend requests retrieved from the service
	 */
	public NetworkResponse getFriendRequests(Context context, String apiKey, boolean newOnly) {
		NetworkResponse response = getFriendRequestsFromAPI(context, apiKey, newOnly);
		if(response.success) {
			ArrayList<FriendRequest> list = new ArrayList<FriendRequest>();
			String dataString = "";
			try { 
				dataString = (String) response.data;
			}
			catch(Exception ex) { }
				
			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray(dataString);
			} catch (JSONException ex) {
				Log.w("NetworkManager","Could not parse JSON data (maybe empty response?): " + ex.getMessage());
				if(ex.getMessage()==null) {
					ex.printStackTrace();
				}
			}
			if(jsonArray==null) {
				return new NetworkResponse(false,context.getString(R.string.ErrorUnableToLoad));
			}
			else if(jsonArray.length() <= 0) {
				return new NetworkResponse(true,null,list);
			}
			else {
				for(int i=0;i < jsonArray.length();i++) {
					try {
						JSONObject obj = jsonArray.getJSONObject(i);
						
						String requestKey = obj.optString("FriendRequestRecordKey");
						String requestorContactKey = obj.optString("RequestorContactKey");
						String requesteeContactKey = obj.optString("RequesteeContactKey");
						String requestedByContactKey = obj.optString("RequestedByContactKey");
						String invitedOn = obj.optString("InvitedOn");
						String acceptedOn = obj.optString("AcceptedOn");
						boolean isActive = obj.optBoolean("IsActive");
						String requestedDate = obj.optString("RequestedDate");
						
						String firstName = obj.optString("FirstName");
						String lastName = obj.optString("LastName");
						String displayName = obj.optString("DisplayName");
						String profileLink = obj.optString("LinkToProfile");
						String smallPhotoLink = obj.optString("LinkToSmallImage");
						String largePhotoLink = obj.optString("LinkToLargeImage");	
						boolean isCompany = obj.optBoolean("IsCompany");						
												
						// create date object for display and for sorting
						DateTimeFormatter parser = ISODateTimeFormat.dateTime().withZoneUTC();			
						// Each date is now when empty. When a value is present but cannot be
						// parsed, invitedOn and acceptedOn become null while requestedDate becomes
						// now. So a request with no AcceptedOn still gets the current time as its
						// accepted date.
						DateTime invitedOnDateTime = DateTime.now();
						DateTime acceptedOnDateTime = DateTime.now();
						DateTime requestedDateDateTime = DateTime.now();
						if(invitedOn!=null && invitedOn.length()>0) {
							try {
								if(invitedOn.length() < 21) { // dates are sometimes returned without milliseconds in API
									invitedOn = invitedOn.substring(0, 19) + ".00Z";
								}
								invitedOnDateTime = parser.parseDateTime(invitedOn).withZone(DateTimeZone.getDefault());						
							}
							catch(Exception ex) {
								// Null, not now, so an unreadable invite date is not shown as
								// today.
								invitedOnDateTime = null;
							}
						}
						if(acceptedOn!=null && acceptedOn.length()>0) {
							try {
								if(acceptedOn.length() < 21) { // dates are sometimes returned without milliseconds in API
									acceptedOn = acceptedOn.substring(0, 19) + ".00Z";
								}
								acceptedOnDateTime = parser.parseDateTime(acceptedOn).withZone(DateTimeZone.getDefault());	
							}
							catch(Exception ex) {
								acceptedOnDateTime = null;
							}
						}
						if(requestedDate!=null && requestedDate.length()>0) {
							try {
								if(requestedDate.length() < 21) { // dates are sometimes returned without milliseconds in API
									requestedDate = requestedDate.substring(0, 19) + ".00Z";
								}
								requestedDateDateTime = parser.parseDateTime(requestedDate).withZone(DateTimeZone.getDefault());						
							}
							catch(Exception ex) {
								requestedDateDateTime = DateTime.now().withZone(DateTimeZone.getDefault());
							}
						}
						
						FriendRequest friendRequest = new FriendRequest(requestKey, requestorContactKey, requesteeContactKey, requestedByContactKey, invitedOnDateTime, acceptedOnDateTime, isActive, requestedDateDateTime, firstName, lastName, displayName, profileLink, smallPhotoLink, largePhotoLink, isCompany);
						// The sort date is the invite date and can be null when InvitedOn was
						// unparsable. Anything comparing sort dates must allow for that.
						friendRequest.setSortDate(invitedOnDateTime);
						list.add(friendRequest);
						
					}
					catch(JSONException ex) {
						Log.w("NetworkManager","Error parsing JSON: " + ex.getMessage());
					}
				}
				return new NetworkResponse(true,null,list);
			}
		}
		else {
			if(response.message!=null) {
				return new NetworkResponse(false,response.message);
			}
			else {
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
		NetworkResponse response = acceptFriendRequestInAPI(context, apiKey, requestKey);
		if(response.success) { // success also requires the response body to hold true
			String dataString = (String) response.data;
			try { 
				JSONArray jsonArray = new JSONArray(dataString);
				// Same check as sending a message: the first element of the array must be true.
				if(jsonArray.getBoolean(0)) {
					return response;
				}
				else {
					Log.e("NetworkManager","Accept contact request request returned an unexpected response");
					return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
				}
			}
			catch(Exception ex) {
				Log.e("NetworkManager","Unable to verify request success: " + ex.getMessage());
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}			
		}
		else {
			if(response.message!=null) {
				return new NetworkResponse(false,response.message);
			}
			else {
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
		NetworkResponse response = rejectFriendRequestInAPI(context, apiKey, requestKey);
		if(response.success) { // success also requires the response body to hold true
			String dataString = (String) response.data;
			try { 
				JSONArray jsonArray = new JSONArray(dataString);
				if(jsonArray.getBoolean(0)) {
					return response;
				}
				else {
					Log.e("NetworkManager","Reject contact request returned an unexpected response");
					return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
				}
			}
			catch(Exception ex) {
				Log.e("NetworkManager","Unable to verify request success: " + ex.getMessage());
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}			
		}
		else {
			if(response.message!=null) {
				return new NetworkResponse(false,response.message);
			}
			else {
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
		NetworkResponse response = sendFriendRequestInAPI(context, apiKey, requesteeKey);
		if(response.success) { // success also requires the response body to hold true
			String dataString = (String) response.data;
			try { 
				JSONArray jsonArray = new JSONArray(dataString);
				if(jsonArray.getBoolean(0)) {
					return response;
				}
				else {
					Log.e("NetworkManager","Send contact request request returned an unexpected response");
					return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
				}
			}
			catch(Exception ex) {
				Log.e("NetworkManager","Unable to verify request success: " + ex.getMessage());
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}			
		}
		else {
			if(response.message!=null) {
				return new NetworkResponse(false,response.message);
			}
			else {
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
		NetworkResponse response = unfriendInAPI(context, apiKey, contactKey);
		if(response.success) { // success also requires the response body to hold true
			String dataString = (String) response.data;
			try { 
				JSONArray jsonArray = new JSONArray(dataString);
				if(jsonArray.getBoolean(0)) {
					return response;
				}
				else {
					Log.e("NetworkManager","Remove contact request returned an unexpected response");
					return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
				}
			}
			catch(Exception ex) {
				Log.e("NetworkManager","Unable to verify request success: " + ex.getMessage());
				return new NetworkResponse(false,context.getString(R.string.ErrorServiceUnavailable));
			}			
		}
		else {
			if(response.message!=null) {
				return new NetworkResponse(false,response.message);
			}
			else {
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
		NetworkResponse response = getCommunityInvitationsFromAPI(context, apiKey);
		if(response.success) {
			ArrayList<CommunityInvitation> list = new ArrayList<CommunityInvitation>();
			String dataString = "";
			try { 
				dataString = (String) response.data;
			}
			catch(Exception ex) { }
				
			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray(dataString);
			} catch (JSONException ex) {
				Log.w("NetworkManager","Could not parse JSON data (maybe empty response?): " + ex.getMessage());
				if(ex.getMessage()==null) {
					ex.printStackTrace();
				}
			}
			if(jsonArray==null) {
				return new NetworkResponse(false,context.getString(R.string.ErrorUnableToLoad));
			}
			else if(jsonArray.length() <= 0) {
				return new NetworkResponse(true,null,list);
			}
			else {
				for(int i=0;i < jsonArray.length();i++) {
					try {
						JSONObject obj = jsonArray.getJSONObject(i);
						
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
						// This key is read in lower case, unlike "IsActive" for friend requests.
						// Keys are case-sensitive, so a missing key gives false.
						boolean isActive = obj.optBoolean("isActive");
						
						// Unlike the opt reads above, this one is required. An invitation without
						// an InvitedByContact object throws, and the whole invitation is skipped.
						JSONObject invitedByObj = obj.getJSONObject("InvitedByContact");
						// The private flag for the community comes from the inviter's IsCompany
						// field, not from the invitation itself.
						boolean communityIsPrivate = invitedByObj.optBoolean("IsCompany");
						
						
						// create date objects for display and for sorting
						DateTimeFormatter parser = ISODateTimeFormat.dateTime().withZoneUTC();
													
						// Empty gives now and unparsable gives null, the same rule as the friend
						// request invite date.
						DateTime invitedOnDateTime = DateTime.now();
						if(invitedOn!=null && invitedOn.length()>0) {
							try {
								if(invitedOn.length() < 21) { // dates are sometimes returned without milliseconds in API
									invitedOn = invitedOn.substring(0, 19) + ".00Z";
								}
								invitedOnDateTime = parser.parseDateTime(invitedOn).withZone(DateTimeZone.getDefault());
							}
							catch(Exception ex) {
								invitedOnDateTime = null;
							}
						}
						
						
						// Empty gives now, and unparsable also gives now, unlike invitedOn.
						DateTime endDateTime = DateTime.now();
						if(endDate!=null && endDate.length()>0) {
							try {
								if(endDate.length() < 21) { // dates are sometimes returned without milliseconds in API
									endDate = endDate.substring(0, 19) + ".00Z";
								}
								endDateTime = parser.parseDateTime(endDate).withZone(DateTimeZone.getDefault());
							}
							catch(Exception ex) {
								endDateTime = DateTime.now().withZone(DateTimeZone.getDefault());
							}
						}
						
						CommunityInvitation communityInvitation = new CommunityInvitation(invitationKey, contactKey, communityKey, communityName, invitedByContactKey, invitedByDisplayName, invitationText, contactFirstLast, contactName, comment, invitedBySmallPic, invitedByLargePic, invitedOnDateTime, endDateTime, isActive, communityIsPrivate);
						// This may be null, because invitedOnDateTime is null when InvitedOn could
						// not be parsed.
						communityInvitation.setSortDate(invitedOnDateTime);
						list.add(communityInvitation);
					}
					catch(JSONException ex) {
						Log.w("NetworkManager","Error parsing JSON: " + ex.getMessage());
					}
				}
				return new NetworkResponse(true,null,list);
			}
		}
		else {
			if(response.message!=null) {
				return new NetworkResponse(false,response.message);
			}
			else {
				return new NetworkResponse(false,context.getString(R.string.ErrorUnableToLoad));
			}
		}
	}
	

}
