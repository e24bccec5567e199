package net.rd.android.membercentric.api;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.BlogComment;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.BlogRelatedLink;
import net.rd.android.membercentric.model.LibraryComment;
import net.rd.android.membercentric.model.LibraryRelatedLink;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method wraps the matching call ending in InAPI or FromAPI and returns a
 * NetworkResponse. A successful call is checked or parsed where needed. Any failure comes back
 * with success false and a message: the server's message if there is one, otherwise a localized
 * fallback string. Write actions fall back to ErrorServiceUnavailable and list loads fall back to
 * ErrorUnableToLoad.
 */
public class NetworkManager {
	
	/**
	 * The response is passed through without looking at its body, so whatever data the API call
	 * put in it reaches the caller.
	 */
	public NetworkResponse addLibraryDocumentToFavorites(Context context, String cookie, String docKey) {
		
		NetworkResponse response = addLibraryDocumentToFavoritesInAPI(context, cookie, docKey);
		
		if (response.success) {
			return response;
		}
		
		// A failure keeps the message from the API call when it has one, so the user sees the
		// server's reason rather than the generic text.
		if (response.message != null) {
			return new NetworkResponse(Boolean.valueOf(false), response.message);
		}
		
		// This fallback is used only when the failed response carries no message.
		return new NetworkResponse(Boolean.valueOf(false), context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	public NetworkResponse removeLibraryDocumentFromFavorites(Context context, String cookie, String docKey) {
		
		NetworkResponse response = removeLibraryDocumentFromFavoritesInAPI(context, cookie, docKey);
		
		if (response.success) {
			return response;
		}
		
		if (response.message != null) {
			return new NetworkResponse(Boolean.valueOf(false), response.message);
		}
		
		return new NetworkResponse(Boolean.valueOf(false), context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	public NetworkResponse addLibraryDocumentRecommendation(Context context, String cookie, String docKey) {
		
		NetworkResponse response = addLibraryDocumentRecommendationInAPI(context, cookie, docKey);
		
		if (response.success) {
			return response;
		}
		
		if (response.message != null) {
			return new NetworkResponse(Boolean.valueOf(false), response.message);
		}
		
		return new NetworkResponse(Boolean.valueOf(false), context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	public NetworkResponse removeLibraryDocumentRecommendation(Context context, String cookie, String docKey) {
		
		NetworkResponse response = removeLibraryDocumentRecommendationInAPI(context, cookie, docKey);
		
		if (response.success) {
			return response;
		}
		
		if (response.message != null) {
			return new NetworkResponse(Boolean.valueOf(false), response.message);
		}
		
		return new NetworkResponse(Boolean.valueOf(false), context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * On success, the data is replaced by the parsed LibraryComment. If the body cannot be parsed,
	 * or the parser returns null, the method reports failure even though the API call itself
	 * succeeded.
	 */
	public NetworkResponse createLibraryComment(Context context, String cookie, String docKey, String commentText) {
		
		NetworkResponse response = createLibraryCommentInAPI(context, cookie, docKey, commentText);
		Boolean failure = false;
		
		if (response.success) {
			String data = (String) response.data;
			try {
				// the API answers with the newly created comment
				LibraryComment comment = parseLibraryCommentJSON(new JSONObject(data));
				// A null from the parser is treated as an unexpected answer, not as success.
				if (comment != null) {
					return new NetworkResponse(Boolean.valueOf(true), null, comment);
				}
				Log.e("NetworkManager", "Add comment request returned an unexpected response");
				return new NetworkResponse(failure, null, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		if (response.message != null) {
			return new NetworkResponse(failure, response.message);
		}
		
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	public NetworkResponse editLibraryComment(Context context, String cookie, String commentKey, String commentText) {
		
		NetworkResponse response = editLibraryCommentInAPI(context, cookie, commentKey, commentText);
		Boolean failure = false;
		
		if (response.success) {
			String data = (String) response.data;
			try {
				// the API answers with the edited comment
				LibraryComment comment = parseLibraryCommentJSON(new JSONObject(data));
				if (comment != null) {
					return new NetworkResponse(Boolean.valueOf(true), null, comment);
				}
				Log.e("NetworkManager", "Edit comment request returned an unexpected response");
				return new NetworkResponse(failure, null, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		if (response.message != null) {
			return new NetworkResponse(failure, response.message);
		}
		
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * The API call succeeding is not enough here. The body must also confirm the deletion.
	 */
	public NetworkResponse deleteLibraryComment(Context context, String cookie, String commentKey) {
		
		NetworkResponse response = deleteLibraryCommentInAPI(context, cookie, commentKey);
		Boolean failure = false;
		
		if (response.success) {
			String data = (String) response.data;
			try {
				// the API answers with a JSON array whose first element is the success flag
				if (new JSONArray(data).getBoolean(0)) {
					// The original response is returned unchanged, so the caller receives the raw
					// body as data.
					return response;
				}
				Log.e("NetworkManager", "Delete comment request returned an unexpected response");
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		if (response.message != null) {
			return new NetworkResponse(failure, response.message);
		}
		
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/** NEW RELATED LINK
	 * Creates a new related link and returns it, built from the API's answer
	 */
	public NetworkResponse createLibraryRelatedLink(Context context, String cookie, String docKey, String newLink) {
		
		NetworkResponse response = createLibraryRelatedLinkInAPI(context, cookie, docKey, newLink);
		Boolean failure = false;
		
		if (response.success) {
			String data = (String) response.data;
			try {
				JSONObject object = new JSONObject(data);
				// optString returns an empty string for a missing key. An object missing these
				// fields still yields a link with empty values, and only text that is not a JSON
				// object fails.
				String relatedLinkKey = object.optString("RelatedLinkKey");
				String itemKey = object.optString("ItemKey");
				String url = object.optString("Url");
				LibraryRelatedLink link = new LibraryRelatedLink(relatedLinkKey, itemKey, url, null);
				return new NetworkResponse(Boolean.valueOf(true), null, link);
			} catch (Exception e) {
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		if (response.message != null) {
			return new NetworkResponse(failure, response.message);
		}
		
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/** DELETE RELATED LINK
	 * Deletes a related link
	 * To delete the link, use the RelatedLinkKey (not the link key).
	 */
	public NetworkResponse deleteLibraryRelatedLink(Context context, String cookie, String relatedLinkKey) {
		
		NetworkResponse response = deleteLibraryRelatedLinkInAPI(context, cookie, relatedLinkKey);
		Boolean failure = false;
		
		if (response.success) {
			String data = (String) response.data;
			try {
				// the API answers with a JSON array whose first element is the success flag
				if (new JSONArray(data).getBoolean(0)) {
					return response;
				}
				Log.e("NetworkManager", "Delete related link request returned an unexpected response");
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		if (response.message != null) {
			return new NetworkResponse(failure, response.message);
		}
		
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * startAt and numberOfEntries are passed to the API call unchanged. Success returns an
	 * ArrayList of BlogEntry, which may be empty.
	 */
	public NetworkResponse getBlogEntries(Context context, String cookie, String startAt, int numberOfEntries) {
		
		NetworkResponse response = getBlogEntriesFromAPI(context, cookie, startAt, numberOfEntries);
		Boolean failure = false;
		
		if (response.success) {
			
			ArrayList<BlogEntry> list = new ArrayList<BlogEntry>();
			
			// The empty default makes a non-String data value fall through to the JSON parse
			// below. That parse then fails and the load is reported as failed.
			String data = "";
			try {
				data = (String) response.data;
			} catch (Exception e) {
				// keep the empty string
			}
			
			JSONArray array;
			try {
				array = new JSONArray(data);
			} catch (JSONException e) {
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				// Some JSONExceptions carry no message. The stack trace is printed only then, so
				// the warning above still leaves some trace.
				if (e.getMessage() == null) {
					e.printStackTrace();
				}
				// A null array marks an unparseable body and leads to the ErrorUnableToLoad
				// failure below.
				array = null;
			}
			
			if (array != null) {
				// Elements are parsed one at a time. An element that is not an object, fails to
				// parse or parses to null is skipped with a warning, so one bad entry does not
				// drop the whole page.
				for (int i = 0; i < array.length(); i++) {
					try {
						BlogEntry entry = parseBlogEntryJSON(array.getJSONObject(i));
						if (entry != null) {
							list.add(entry);
						}
					} catch (JSONException e) {
						Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
					}
				}
				// An empty JSON array still counts as success and gives an empty list.
				return new NetworkResponse(Boolean.valueOf(true), null, list);
			}
			
			// This is reached only when the API call succeeded but its body was not a JSON array.
			return new NetworkResponse(failure, context.getString(R.string.ErrorUnableToLoad));
		}
		
		if (response.message != null) {
			return new NetworkResponse(failure, response.message);
		}
		
		return new NetworkResponse(failure, context.getString(R.string.ErrorUnableToLoad));
		
	}
	
	/**
	 * This follows the same parsing rules as getBlogEntries, differing only in which API call
	 * supplies the data.
	 */
	public NetworkResponse getBlogEntriesForCommunity(Context context, String cookie, String startAt, int numberOfEntries) {
		
		NetworkResponse response = getBlogEntriesForCommunityFromAPI(context, cookie, startAt, numberOfEntries);
		Boolean failure = false;
		
		if (response.success) {
			
			ArrayList<BlogEntry> list = new ArrayList<BlogEntry>();
			
			String data = "";
			try {
				data = (String) response.data;
			} catch (Exception e) {
				// keep the empty string
			}
			
			JSONArray array;
			try {
				array = new JSONArray(data);
			} catch (JSONException e) {
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				if (e.getMessage() == null) {
					e.printStackTrace();
				}
				array = null;
			}
			
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					try {
						BlogEntry entry = parseBlogEntryJSON(array.getJSONObject(i));
						if (entry != null) {
							list.add(entry);
						}
					} catch (JSONException e) {
						Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
					}
				}
				return new NetworkResponse(Boolean.valueOf(true), null, list);
			}
			
			return new NetworkResponse(failure, context.getString(R.string.ErrorUnableToLoad));
		}
		
		if (response.message != null) {
			return new NetworkResponse(failure, response.message);
		}
		
		return new NetworkResponse(failure, context.getString(R.string.ErrorUnableToLoad));
		
	}
	
	public NetworkResponse addBlogEntryRecommendation(Context context, String cookie, String postKey) {
		
		NetworkResponse response = addBlogEntryRecommendationInAPI(context, cookie, postKey);
		
		if (response.success) {
			return response;
		}
		
		if (response.message != null) {
			return new NetworkResponse(Boolean.valueOf(false), response.message);
		}
		
		return new NetworkResponse(Boolean.valueOf(false), context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	public NetworkResponse removeBlogEntryRecommendation(Context context, String cookie, String postKey) {
		
		NetworkResponse response = removeBlogEntryRecommendationInAPI(context, cookie, postKey);
		
		if (response.success) {
			return response;
		}
		
		if (response.message != null) {
			return new NetworkResponse(Boolean.valueOf(false), response.message);
		}
		
		return new NetworkResponse(Boolean.valueOf(false), context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * On success, the data is replaced by the parsed BlogComment. A body that does not parse, or
	 * that parses to null, is reported as failure.
	 */
	public NetworkResponse createBlogComment(Context context, String cookie, String postKey, String commentText) {
		
		NetworkResponse response = createBlogCommentInAPI(context, cookie, postKey, commentText);
		Boolean failure = false;
		
		if (response.success) {
			String data = (String) response.data;
			try {
				// the API answers with the newly created comment
				BlogComment comment = parseBlogCommentJSON(new JSONObject(data));
				if (comment != null) {
					return new NetworkResponse(Boolean.valueOf(true), null, comment);
				}
				Log.e("NetworkManager", "Add comment request returned an unexpected response");
				return new NetworkResponse(failure, null, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		if (response.message != null) {
			return new NetworkResponse(failure, response.message);
		}
		
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	public NetworkResponse editBlogComment(Context context, String cookie, String commentKey, String commentText) {
		
		NetworkResponse response = editBlogCommentInAPI(context, cookie, commentKey, commentText);
		Boolean failure = false;
		
		if (response.success) {
			String data = (String) response.data;
			try {
				// the API answers with the edited comment
				BlogComment comment = parseBlogCommentJSON(new JSONObject(data));
				if (comment != null) {
					return new NetworkResponse(Boolean.valueOf(true), null, comment);
				}
				Log.e("NetworkManager", "Edit comment request returned an unexpected response");
				return new NetworkResponse(failure, null, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		if (response.message != null) {
			return new NetworkResponse(failure, response.message);
		}
		
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * The deletion counts only if the body is a JSON array whose first element is true. Anything
	 * else is reported as failure.
	 */
	public NetworkResponse deleteBlogComment(Context context, String cookie, String commentKey) {
		
		NetworkResponse response = deleteBlogCommentInAPI(context, cookie, commentKey);
		Boolean failure = false;
		
		if (response.success) {
			String data = (String) response.data;
			try {
				// the API answers with a JSON array whose first element is the success flag
				if (new JSONArray(data).getBoolean(0)) {
					return response;
				}
				Log.e("NetworkManager", "Delete comment request returned an unexpected response");
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		if (response.message != null) {
			return new NetworkResponse(failure, response.message);
		}
		
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/** NEW RELATED LINK
	 * Creates a new related link and returns it, built from the API's answer
	 */
	public NetworkResponse createBlogRelatedLink(Context context, String cookie, String postKey, String newLink) {
		
		NetworkResponse response = createBlogRelatedLinkInAPI(context, cookie, postKey, newLink);
		Boolean failure = false;
		
		if (response.success) {
			String data = (String) response.data;
			try {
				JSONObject object = new JSONObject(data);
				String relatedLinkKey = object.optString("RelatedLinkKey");
				String itemKey = object.optString("ItemKey");
				String url = object.optString("Url");
				BlogRelatedLink link = new BlogRelatedLink(relatedLinkKey, itemKey, url, null);
				return new NetworkResponse(Boolean.valueOf(true), null, link);
			} catch (Exception e) {
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		if (response.message != null) {
			return new NetworkResponse(failure, response.message);
		}
		
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/** DELETE RELATED LINK
	 * Deletes a related link
	 * To delete the link, use the RelatedLinkKey (not the link key).
	 */
	public NetworkResponse deleteBlogRelatedLink(Context context, String cookie, String relatedLinkKey) {
		
		NetworkResponse response = deleteBlogRelatedLinkInAPI(context, cookie, relatedLinkKey);
		Boolean failure = false;
		
		if (response.success) {
			String data = (String) response.data;
			try {
				// the API answers with a JSON array whose first element is the success flag
				if (new JSONArray(data).getBoolean(0)) {
					return response;
				}
				Log.e("NetworkManager", "Delete related link request returned an unexpected response");
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		if (response.message != null) {
			return new NetworkResponse(failure, response.message);
		}
		
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * isPublished is passed to the API call together with the text fields. On success, the caller
	 * receives the unparsed response.
	 */
	public NetworkResponse postBlogEntry(Context context, String cookie, 
			String title, String content, String category, String allMentionText, 
			String summary, boolean isPublished) {
		
		NetworkResponse response = postBlogEntryInAPI(context, cookie, title, content, category, allMentionText, summary, isPublished);
		Boolean failure = false;
		
		if (response.success) {
			String data = (String) response.data;
			try {
				// a created post comes back with its BlogKey
				if (new JSONObject(data).has("BlogKey")) {
					return response;
				}
				Log.e("NetworkManager", "Blog post request returned an unexpected response");
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		if (response.message != null) {
			return new NetworkResponse(failure, response.message);
		}
		
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * postKey identifies the entry to change. The edit counts only when the body is a JSON array
	 * whose first element is true.
	 */
	public NetworkResponse editBlogEntry(Context context, String cookie, 
			String postKey, String title, String content, String category, 
			String allMentionText, String summary) {
		
		NetworkResponse response = editBlogEntryInAPI(context, cookie, postKey, title, content, category, allMentionText, summary);
		Boolean failure = false;
		
		if (response.success) {
			String data = (String) response.data;
			try {
				// the API answers with a JSON array whose first element is the success flag
				if (new JSONArray(data).getBoolean(0)) {
					return response;
				}
				Log.e("NetworkManager", "Blog edit request returned an unexpected response");
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		if (response.message != null) {
			return new NetworkResponse(failure, response.message);
		}
		
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * Success needs the same confirmation as an edit: a JSON array whose first element is true.
	 */
	public NetworkResponse publishBlogEntry(Context context, String cookie, String postKey) {
		
		NetworkResponse response = publishBlogEntryInAPI(context, cookie, postKey);
		Boolean failure = false;
		
		if (response.success) {
			String data = (String) response.data;
			try {
				// the API answers with a JSON array whose first element is the success flag
				if (new JSONArray(data).getBoolean(0)) {
					return response;
				}
				Log.e("NetworkManager", "Blog edit request returned an unexpected response");
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			} catch (Exception e) {
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
			}
		}
		
		if (response.message != null) {
			return new NetworkResponse(failure, response.message);
		}
		
		return new NetworkResponse(failure, context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
	/**
	 * Unlike the comment and link deletions, the body is not inspected here. A successful API call
	 * is returned as is.
	 */
	public NetworkResponse deleteBlogEntry(Context context, String cookie, String postKey) {
		
		NetworkResponse response = deleteBlogEntryInAPI(context, cookie, postKey);
		
		if (response.success) {
			return response;
		}
		
		if (response.message != null) {
			return new NetworkResponse(Boolean.valueOf(false), response.message);
		}
		
		return new NetworkResponse(Boolean.valueOf(false), context.getString(R.string.ErrorServiceUnavailable));
		
	}
	
}
