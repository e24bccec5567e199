package net.rd.android.membercentric.api;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Announcement;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.DiscussionThread;
import net.rd.android.membercentric.model.MentionContact;
import net.rd.android.membercentric.model.Person;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method calls a matching *FromAPI or *InAPI helper, then turns its raw String data
 * into a list of model objects wrapped in a NetworkResponse. A failed call carries the API's own
 * message when there is one, otherwise a localized fallback string.
 */
public class NetworkManager {

	/**
	 * Loads the recent discussion threads.
	 */
	public NetworkResponse getRecentThreads(Context context, String authToken, String communityKey, Integer numThreads) {
		// Get threads from the network
		NetworkResponse responseFromAPI = getRecentThreadsFromAPI(context, authToken, communityKey, numThreads);

		if (responseFromAPI.success) {
			ArrayList<DiscussionThread> threads = new ArrayList<DiscussionThread>();

			String threadsJSON = "";
			// If data is not a String, the cast fails and "" is kept. "" does not parse, so the
			// method returns ErrorUnableToLoad.
			try {
				threadsJSON = (String) responseFromAPI.data;
			} catch (Exception ex) {
				// keep the empty string
			}

			JSONArray ja = null;
			try {
				ja = new JSONArray(threadsJSON);
			} catch (JSONException e) {
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				// The stack trace is printed only when the message is null, so the warning above
				// never stands alone with nothing to show.
				if (e.getMessage() == null)
					e.printStackTrace();
			}
			if (ja != null) {
				int len = ja.length();
				if (len > 0) {
					// A malformed element is logged and skipped; the remaining threads are still
					// returned.
					for (int i = 0; i < len; i++) {
						try {
							JSONObject jo = ja.getJSONObject(i);
							
							JSONObject lastPostAuthorContactJO = jo.optJSONObject("LastPostAuthor");
							Integer discussionMessageCount = 0;
							String lastPostAuthorName = "";
							String lastPostAuthorPhotoUrl = "";
							boolean lastPostAuthorIsCompany = false;
							if (lastPostAuthorContactJO != null) {
								JSONObject lastPostAuthorContactObject = (JSONObject)lastPostAuthorContactJO;
								lastPostAuthorName = lastPostAuthorContactObject.optString("DisplayName");

								// LargePictureUrl wins only when present and non-empty; otherwise
								// PictureUrl is used, which may be "".
								if (lastPostAuthorContactObject.has("LargePictureUrl") && lastPostAuthorContactObject.opt("LargePictureUrl") != null && lastPostAuthorContactObject.optString("LargePictureUrl").length() > 0) {
									lastPostAuthorPhotoUrl = lastPostAuthorContactObject.optString("LargePictureUrl");
								} else {
									lastPostAuthorPhotoUrl = lastPostAuthorContactObject.optString("PictureUrl");
								}
								if (lastPostAuthorPhotoUrl.startsWith("//"))
									lastPostAuthorPhotoUrl = "http:"+lastPostAuthorPhotoUrl;
								
								// IsCompany is read only when present and non-empty. optBoolean
								// takes true or the string "true" in any case, and anything else
								// is false.
								if (lastPostAuthorContactObject.has("IsCompany") && lastPostAuthorContactObject.opt("IsCompany") != null && lastPostAuthorContactObject.optString("IsCompany").length() > 0) {
									lastPostAuthorIsCompany = lastPostAuthorContactObject.optBoolean("IsCompany");
								} else {
									lastPostAuthorIsCompany = false;
								}
							}
							
							String threadKey = jo.optString("DiscussionThreadKey");
							String discussionKey = jo.optString("DiscussionKey");
							String communityName = jo.optString("CommunityName");
							String discussionSubject = jo.optString("Subject");
							String lastPostDateStr = jo.optString("LastPostDate");

							// A missing or non-numeric MessageCount becomes 0, which overwrites
							// the initial value.
							discussionMessageCount = jo.optInt("MessageCount",0);
							DateTime lastPostDateUTC = parseISO8601DateTime(lastPostDateStr);

							DiscussionThread thread = new DiscussionThread(threadKey, discussionKey, communityName, discussionSubject, discussionMessageCount, lastPostDateUTC, lastPostAuthorName, lastPostAuthorPhotoUrl, lastPostAuthorIsCompany);
							threads.add(thread);

						} catch (JSONException e) {
							// strange error. Just log it and continue
							Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
						}
					}
				}
			} else {
				// An unparseable body is a failure, while a valid empty array is a success with an
				// empty list.
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}

			return new NetworkResponse(true, null, threads);
		} else if (responseFromAPI.message != null) {
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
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
			ArrayList<DiscussionMessage> posts = parseDiscussionMessagesFromResponseData(responseFromAPI.data);

			if (posts != null) {
				// Posts are returned oldest first. getDiscussionMessages keeps the server's order.
				Collections.sort(posts, new DiscussionMessage.DateComparator(true)); // Sort as ascending, oldest to newest
				return new NetworkResponse(true, null, posts);
			} else {
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}
		} else if (responseFromAPI.message != null) {
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	/**
	 * Loads the messages of a discussion.
	 */
	public NetworkResponse getDiscussionMessages(Context context, String authToken, String discussionKey, Integer numMessages) {

		// Get posts from the network
		NetworkResponse responseFromAPI = getDiscussionMessagesFromAPI(context, authToken, discussionKey, numMessages);

		if (responseFromAPI.success) {
			ArrayList<DiscussionMessage> posts = parseDiscussionMessagesFromResponseData(responseFromAPI.data);

			if (posts != null) {
				// No sort here; messages keep the order the server sent them in.
				return new NetworkResponse(true, null, posts);
			} else {
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}
		} else if (responseFromAPI.message != null) {
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	/**
	 * Posts a discussion thread message.
	 */
	public NetworkResponse postDiscussionMessage(Context context, String authToken, String discussionThreadKey, String message, String attachmentKey, String threadMessageKey, Boolean saveMessage) {
		NetworkResponse responseFromAPI = postDiscussionMessageInAPI(context, authToken, discussionThreadKey, 
				message, attachmentKey, threadMessageKey, saveMessage);
		if (responseFromAPI.success) {
			String sJSON = (String) responseFromAPI.data;
			Log.d("NetworkManager", "Post discussion message response: "+sJSON);
			try {
				// The body must be a JSON array whose first element is true, e.g. [true]. Anything
				// else, including text that does not parse, becomes ErrorServiceUnavailable even
				// though the request itself succeeded.
				boolean postDiscussionThreadMessageSuccess = new JSONArray(sJSON).getBoolean(0);
				if (postDiscussionThreadMessageSuccess) {
					// The API response is returned unchanged, so its data is still the raw
					// response string.
					return responseFromAPI;
				} else
					Log.e("NetworkManager", "Post discussion message request returned an unexpected response");
			} catch (Exception ex) {
				Log.e("NetworkManager","Unable to verify request success: "+ex.getMessage());
			}
			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		} else if (responseFromAPI.message != null) {
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	/**
	 * Searches the messages of a discussion.
	 */
	public NetworkResponse searchDiscussionMessages(Context context, String authToken, String discussionKey, String searchText, Integer numMessages) {

		// Get posts from the network
		NetworkResponse responseFromAPI = searchDiscussionMessagesFromAPI(context, authToken, discussionKey, searchText, numMessages);

		if (responseFromAPI.success) {
			ArrayList<DiscussionMessage> posts = parseDiscussionMessagesFromResponseData(responseFromAPI.data);

			// Search results are returned newest first.
			Collections.sort(posts, new DiscussionMessage.DateComparator(false)); // Sort as descending, newest to oldest
							
			if (posts != null) {
				return new NetworkResponse(true, null, posts);
			} else {
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}
		} else if (responseFromAPI.message != null) {
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	/**
	 * Looks up the contacts that can be mentioned.
	 */
	public NetworkResponse lookupMention(Context context, String authToken, String query) {

		NetworkResponse responseFromAPI = getMentionsFromAPI(context, authToken, query);

		if (responseFromAPI.success) {
			ArrayList<MentionContact> people = new ArrayList<MentionContact>();

			String mentionContactsJSON = "";
			try {
				mentionContactsJSON = (String)responseFromAPI.data;
			} catch (Exception ex) {
				// keep the empty string
			}

			JSONArray ja = null;
			try {
				ja = new JSONArray(mentionContactsJSON);
			} catch (JSONException e) {
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): "+e.getMessage());
				if (e.getMessage() == null)
					e.printStackTrace();
			}

			// Unlike the thread, directory and announcement loaders, an unparseable body here
			// still returns success with an empty list.
			if (ja!=null) {
				int len = ja.length();
				if (len > 0) {
					for (int i = 0; i < len; i++) {
						try {
							JSONObject jo = ja.getJSONObject(i);

							// Only contacts explicitly flagged as mentionable are returned
							if (jo != null && jo.optBoolean("IsMentionable", false)) {
								String mentionContactKey = jo.optString("ContactKey");
								String fullDisplayName = jo.optString("DisplayName");
								String emailAddress = jo.optString("EmailAddress");
								String contactPhotoUrl = jo.optString("PictureUrl");
								String mentionMarkup = jo.optString("ContactMentionMarkup");

								MentionContact person = new MentionContact(mentionContactKey, fullDisplayName, emailAddress, contactPhotoUrl, mentionMarkup);
								people.add(person);
							}

						} catch (JSONException e) {
							// strange error. Just log it and continue
							Log.w("NetworkManager", "Error parsing JSON: "+e.getMessage());
						}
					}
				}
			}

			return new NetworkResponse(true, null, people);
		} else if (responseFromAPI.message != null) {
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	
	/**
	 * Adds a recommendation (like) to a post.
	 */
	public NetworkResponse addDiscussionPostRecommendation(Context context, String authToken, String postKey) {

		NetworkResponse responseFromAPI = addDiscussionPostRecommendationInAPI(context, authToken, postKey);


		if (responseFromAPI.success) {
			// Returned as-is without checking the body, unlike postDiscussionMessage.
			return responseFromAPI;
		} else if (responseFromAPI.message != null) {
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}	


	/**
	 * Removes a recommendation (like) from a post. A failure without an API message reports
	 * ErrorServiceUnavailable.
	 */
	public NetworkResponse removeDiscussionPostRecommendation(Context context, String authToken, String postKey) {
		NetworkResponse responseFromAPI = removeDiscussionPostRecommendationInAPI(context, authToken, postKey);


		if (responseFromAPI.success) {
			return responseFromAPI;
		} else if (responseFromAPI.message != null) {
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}		

	/**
	 * Toggles the best-answer mark on a post. The success response is returned as-is.
	 */
	public NetworkResponse discussionMessageToggleBestAnswer(Context context, String authToken, String postKey) {
		NetworkResponse responseFromAPI = discussionMessageToggleBestAnswerInAPI(context, authToken, postKey);

		if (responseFromAPI.success) {
			return responseFromAPI;
		} else if (responseFromAPI.message != null) {
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}		

	/**
	 * Loads the contact list, from the cache unless bypassCache is set or nothing is cached.
	 */
	public NetworkResponse getContacts(Context context, String authToken, boolean shouldRecursivelyGetMissingFieldsUsingBatchCommunityProfileRequest, boolean bypassCache) {

		// Get people from the cache.
		String cachedContactsJSON = null;
		// With bypassCache set, the cache is neither read nor consulted, but the fresh result is
		// still written to it below.
		if (!bypassCache) {
			Log.v("NetworkManager", "Trying to load contact list from cache");
			String contactsJSON = getCachedContactList(context, authToken);
			if (contactsJSON != null && contactsJSON.length() > 0) {
				Log.v("NetworkManager", "Found cached data!");
				cachedContactsJSON = contactsJSON;
			}
		}
		// cachedContactsJSON is set only for non-empty cached text, so an empty cache entry counts
		// as a miss and goes to the network.
		boolean wereGottenFromCache = cachedContactsJSON != null;

		// If we don't have them cached: get people from the network.
		NetworkResponse responseFromAPI = null;
		if (!wereGottenFromCache) {
			responseFromAPI = getContactsFromAPI(context, authToken);
		}
		
		// responseFromAPI is non-null only when nothing came from the cache. Testing
		// wereGottenFromCache first keeps it from being dereferenced on the cached path.
		if (!wereGottenFromCache && !responseFromAPI.success) {
			if (responseFromAPI.message != null) {
				return new NetworkResponse(false, responseFromAPI.message);
			} else {
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}
		}

		ArrayList<Person> people = new ArrayList<Person>();

		String contactsJSON = "";
		if (wereGottenFromCache) {
			contactsJSON = cachedContactsJSON;
		} else {
			try {
				contactsJSON = (String)responseFromAPI.data;
				// The raw response text is cached before it is parsed, so the cache holds exactly
				// what the API returned.
				setCachedContactList(context, authToken, contactsJSON);
			} catch (Exception ex) {
				contactsJSON = "";
			}
		}

		JSONArray ja = null;
		// Empty or whitespace-only text gives success with an empty list. In the other loaders
		// that parse with JSONArray, empty text fails to parse and returns ErrorUnableToLoad.
		if (contactsJSON == null || contactsJSON.trim().length() == 0) {
			// an empty response is not an error
			return new NetworkResponse(true, null, people);
		}
		try {
			ja = new JSONArray(contactsJSON);
		} catch (JSONException e) {
			Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): "+e.getMessage());
			if (e.getMessage() == null)
				e.printStackTrace();
		}
		if (ja == null) {
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}

		int len = ja.length();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				try {
					JSONObject jo = ja.getJSONObject(i);
					String contactKey = jo.optString("ContactKey");

					// Contacts freshly loaded from the network are also cached as single user profiles
					if (!wereGottenFromCache && contactKey.length() > 0)
						setCachedUserProfile(context, authToken, contactKey, shouldRecursivelyGetMissingFieldsUsingBatchCommunityProfileRequest, "{\"contacts\":[" + jo.toString() + "]}");

					String firstName = "";
					String lastName = "";

					// Both FirstName and LastName must be non-empty to be used. If either is
					// missing, both are derived from DisplayName and the one present is ignored.
					if (jo.optString("FirstName").length() > 0 && jo.optString("LastName").length() > 0) {
						firstName = jo.optString("FirstName");
						lastName = jo.optString("LastName");
					} else {
						String fullDisplayName = jo.optString("DisplayName");

						// The last word of the display name is the last name, the words before it the first name
						List<String> fullDisplayNameParts = new ArrayList<String>(Arrays.asList(fullDisplayName.split(" ")));
						
						if (fullDisplayNameParts.size() > 1) {
							lastName = fullDisplayNameParts.get(fullDisplayNameParts.size()-1);
							StringBuilder firstNameParts = new StringBuilder();
							for (String part : fullDisplayNameParts.subList(0, fullDisplayNameParts.size()-1)) {
								if (firstNameParts.length() > 0) {
									firstNameParts.append(' ');
								}
								firstNameParts.append(part);
							}

							firstName = firstNameParts.toString();
						} else {
							lastName = fullDisplayName; // failsafe
						}
					}

					String photoUrl;
					if (jo.has("LargePictureUrl") && jo.opt("LargePictureUrl") != null && jo.optString("LargePictureUrl").length() > 0) {
						photoUrl = jo.optString("LargePictureUrl");
					} else {
						photoUrl = jo.optString("PictureUrl");
					}
					if (photoUrl.startsWith("//"))
						photoUrl = "http:"+photoUrl;
					
					boolean isCompany = false;
					if (jo.has("IsCompany") && jo.opt("IsCompany") != null && jo.optString("IsCompany").length() > 0) {
						isCompany = jo.optBoolean("IsCompany");
					}

					String workOrg = "";

					try {
						// getJSONArray throws when WorkHistory is missing or not an array, and the
						// catch below turns that into "". Only the first entry is read.
						JSONObject workO = jo.getJSONArray("WorkHistory").optJSONObject(0);
						if (workO != null) { // contact may not have a work history entry
							workOrg = workO.optString("OrganizationName");
						}
					} catch (JSONException badWorkHistory) {
						workOrg = "";
					}

					people.add(new Person(contactKey, firstName, lastName, null, photoUrl, workOrg, isCompany));
				} catch (JSONException e) {
					// strange error. Just log it and continue
					Log.w("NetworkManager", "Error parsing JSON: "+e.getMessage());
				}
			}
		}

		return new NetworkResponse(true, null, people);
	}

	/**
	 * Searches the directory with optional filters passed straight to the API. Results hold only
	 * key and name fields.
	 */
	public NetworkResponse searchDirectory(Context context, String authToken,
			String optionalSearchTerm,
			boolean optionalExactTerm,
			String optionalDepartment,
			boolean optionalOnlineNow,
			boolean optionalIncludeInactive,
			String optionalLocationName,
			boolean optionalIncludeCompanies,
			boolean optionalSortByLastName) {

		// Get people from the network
		NetworkResponse responseFromAPI = getDirectoryResultsFromAPI(context, authToken, optionalSearchTerm, optionalExactTerm, optionalDepartment, optionalOnlineNow, optionalIncludeInactive, optionalLocationName, optionalIncludeCompanies, optionalSortByLastName);

		if (responseFromAPI.success) {
			ArrayList<Person> people = new ArrayList<Person>();

			String directoryResultsJSON = "";
			try {
				directoryResultsJSON = (String)responseFromAPI.data;
			} catch (Exception ex) {
				// keep the empty string
			}

			JSONArray ja = null;
			try {
				ja = new JSONArray(directoryResultsJSON);
			} catch (JSONException e) {
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): "+e.getMessage());
				if (e.getMessage() == null)
					e.printStackTrace();
			}
			if (ja!=null) {
				int len = ja.length();
				if (len > 0) {
					for (int i = 0; i < len; i++) {
						try {
							JSONObject jo = ja.getJSONObject(i);

							String contactKey = jo.optString("ContactKey");
							String firstName = "";
							String lastName = "";

							if (jo.optString("FirstName").length() > 0 && jo.optString("LastName").length() > 0) {
								firstName = jo.optString("FirstName");
								lastName = jo.optString("LastName");
							} else {
								String fullDisplayName = jo.optString("DisplayName");

								// The last word of the display name is the last name, the words before it the first name
								List<String> fullDisplayNameParts = new ArrayList<String>(Arrays.asList(fullDisplayName.split(" ")));
								if (fullDisplayNameParts.size() > 1) {
									lastName = fullDisplayNameParts.get(fullDisplayNameParts.size()-1);
									StringBuilder firstNameParts = new StringBuilder();
									for (String part : fullDisplayNameParts.subList(0, fullDisplayNameParts.size()-1)) {
										if (firstNameParts.length() > 0) {
											firstNameParts.append(' ');
										}
										firstNameParts.append(part);
									}

									firstName = firstNameParts.toString();
								} else {
									lastName = fullDisplayName; // failsafe
								}
							}

							// Directory results carry no photo, organization or company flag, so
							// fixed "" and false are passed.
							people.add(new Person(contactKey, firstName, lastName, null, "", "", false));

						} catch (JSONException e) {
							// strange error. Just log it and continue
							Log.w("NetworkManager", "Error parsing JSON: "+e.getMessage());
						}
					}
				}
			} else {
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}

			return new NetworkResponse(true, null, people);
		} else if (responseFromAPI.message != null) {
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}
	
	/**
	 * Loads the announcements.
	 */
	public NetworkResponse getAnnouncements(Context context, String authToken, String communityKey, Boolean includeAlreadyRead,
			String startDate, String endDate, String category, Integer numAnnouncements) {
		NetworkResponse responseFromAPI = getAnnouncementsFromAPI(context, authToken, communityKey, includeAlreadyRead, 
				startDate, endDate, category, numAnnouncements);

		if (responseFromAPI.success) {
			ArrayList<Announcement> announcements = new ArrayList<Announcement>();

			String announcementsJSON = "";
			try {
				announcementsJSON = (String) responseFromAPI.data;
			} catch (Exception ex) {
				// keep the empty string
			}

			JSONArray ja = null;
			try {
				ja = new JSONArray(announcementsJSON);
			} catch (JSONException e) {
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				if (e.getMessage() == null)
					e.printStackTrace();
			}
			if (ja != null) {
				int len = ja.length();
				// A valid empty array yields success with no announcements.
				if (len > 0) {
					for (int i = 0; i < len; i++) {
						try {
							JSONObject jo = ja.getJSONObject(i);

							String title = jo.optString("AnnouncementTitle");
							String body = jo.optString("AnnouncementText");
							String linkURL = jo.optString("LinkUrl");
							String actionText = jo.optString("LinkText"); 
							String announcementID = jo.optString("AnnouncementKey");

							// CreatedOn is parsed with Joda's ISO parser, which accepts a date
							// with optional time and offset.
							DateTime createdAt = ISODateTimeFormat.dateTimeParser().parseDateTime(jo.optString("CreatedOn"));

							Announcement announcement = new Announcement(
									title, body, linkURL, actionText, announcementID, createdAt
									);

							announcements.add(announcement);

						} catch (JSONException e) {
							// strange error. Just log it and continue
							Log.w("NetworkManager","Error parsing JSON: "+e.getMessage());
						}
					}
				}
			} else {
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}

			return new NetworkResponse(true,null,announcements);
		} else if (responseFromAPI.message != null) {
			return new NetworkResponse(false, responseFromAPI.message);
		} else {
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}

	}
}
