package net.rd.android.membercentric.api;

import android.content.Context;
import android.util.Log;
import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.Callback;
import com.pkmmte.pkrss.PkRSS;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Tweet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Class that handles network communications.
 */
public class NetworkManager
{
    /*
    * Declare functions
    */

    /**
     * Allows the user to accept an invitation to join a community.
     * @param memberKey
     * @param communityKey
     * @return
     */
    public NetworkResponse acceptCommunityInvitation(Context cxt, String memberKey, String communityKey)
    {
        /*
         * now pass the request off to the API class to perform the request
         */

        NetworkResponse results = acceptCommunityInvitationInAPI(cxt, memberKey, communityKey);

        // check the response, and return an appropriate instance of NetworkResponse to indicate success or failure
        if (results.success)
        {
            String rawResults = (String)results.data;

            try
            {
                JSONArray requestSucceeded = new JSONArray(rawResults);

                if (requestSucceeded.getBoolean(0))
                {
                    return results; // return the success response from the API
                }
                else
                {
                    Log.e("NetworkManager", "Accept community invitation request returned an unexpected response");
                    return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception e)
            {
                Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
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
     * @param communityKey
     * @return
     */
    public NetworkResponse rejectCommunityInvitation(Context cxt, String memberKey, String communityKey)
    {
        /*
         * pass the request off to the API class to perform the request
         */

        NetworkResponse results = rejectCommunityInvitationInAPI(cxt, memberKey, communityKey);

        // check the response, and return an appropriate instance of NetworkResponse to indicate success or failure
        if (results.success)
        {
            String rawResults = (String)results.data;

            try
            {
                JSONArray requestSucceeded = new JSONArray(rawResults);

                if (requestSucceeded.getBoolean(0))
                {
                    return results; // return the success response from the API
                }
                else
                {
                    Log.e("NetworkManager", "Reject community invitation request returned an unexpected response");
                    return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception e)
            {
                Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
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
            String rawResults = (String)results.data;

            try
            {
                JSONObject requestSucceeded = new JSONObject(rawResults);

                // if the API returns a CommunityKey in the response, then consider it a success
                if (requestSucceeded.has("CommunityKey"))
                {
                    /*
                     * remove it from the list of joinable communities, and add it to the list
                     * of My Communities
                     */

                    requestSucceeded.getString("CommunityKey");

                    List<Community> joinableCommunities = ApplicationManager.getInstance().getJoinableCommunities();
                    Community communityToRemove = null;

                    for (Community c : joinableCommunities)
                    {
                        if ((c.getCommunityKey() != null) && (c.getCommunityKey().equalsIgnoreCase(communityKey)))
                        {
                            communityToRemove = c;
                            break;
                        }
                    }

                    if (communityToRemove != null)
                    {
                        joinableCommunities.remove(communityToRemove);
                        Collections.sort(joinableCommunities, new Community.Comparator());
                    }

                    // at this point, we need to determine whether the joined community is already in
                    // the My Communities list
                    List<Community> myCommunities = ApplicationManager.getInstance().getMyCommunities();
                    boolean communityIsAlreadyInMyCommunities = false;

                    for (Community c : myCommunities)
                    {
                        if ((c.getCommunityKey() != null) && (c.getCommunityKey().equalsIgnoreCase(communityKey)))
                        {
                            communityIsAlreadyInMyCommunities = true;
                            break;
                        }
                    }

                    // only really add the community to the My Communities list if it isn't already there
                    if (!communityIsAlreadyInMyCommunities)
                    {
                        myCommunities.add(communityToRemove);
                        Collections.sort(myCommunities, new Community.Comparator());
                    }

                    return results; // return the success response from the API
                }
                else
                {
                    Log.e("NetworkManager", "Join community request returned an unexpected response");
                    return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception e)
            {
                Log.e("NetworkManager", "Unable to verify join community request success: " + e.getMessage());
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
            String rawResults = (String)results.data;

            try
            {
                JSONArray requestSucceeded = new JSONArray(rawResults);
                if (requestSucceeded.optBoolean(0, false))
                {

                    List<Community> myCommunities = ApplicationManager.getInstance().getMyCommunities();

                    if (myCommunities == null)
                        return results; // all done here

                    Community communityToRemove = null;

                    for (Community c : myCommunities)
                    {
                        if ((c.getCommunityKey() != null) && (c.getCommunityKey().equalsIgnoreCase(communityKey)))
                        {
                            communityToRemove = c;
                            break;
                        }
                    }

                    if (communityToRemove != null)
                        myCommunities.remove(communityToRemove);

                    // at this point, we need to determine whether the community left is already in
                    // the joinable communities list
                    List<Community> joinableCommunities = ApplicationManager.getInstance().getJoinableCommunities();

                    if (joinableCommunities == null)
                        return results; // all done here

                    boolean communityIsAlreadyInJoinableCommunities = false;

                    for (Community c : joinableCommunities)
                    {
                        if ((c.getCommunityKey() != null) && (c.getCommunityKey().equalsIgnoreCase(communityKey)))
                        {
                            communityIsAlreadyInJoinableCommunities = true;
                            break;
                        }
                    }

                    // only really add the community to the joinable communities list if it isn't already there
                    if (!communityIsAlreadyInJoinableCommunities)
                    {
                        joinableCommunities.add(communityToRemove);
                    }

                    return results; // return the success response from the API
                }
                else
                {
                    Log.e("NetworkManager", "Higher Logic API returned a failure code in response to request to leave the community");
                    return results;
                }
            }
            catch (Exception e)
            {
                Log.e("NetworkManager", "Unable to verify leave community request success: " + e.getMessage());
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
        NetworkResponse results = subscribeToDiscussionInAPI(cxt, memberKey, discussionKey);

        // check the response, and return an appropriate instance of NetworkResponse to indicate success or failure
        if (results.success)
        {
            String rawResults = (String)results.data;

            Log.v("NetworkManager", "Subscribing to discussion API response: " + rawResults);

            try
            {
                JSONArray requestSucceeded = new JSONArray(rawResults);

                if (requestSucceeded.getBoolean(0))
                {
                    return results; // return the success response from the API
                }
                else
                {
                    Log.e("NetworkManager", "Subscribe to discussion request returned an unexpected response");
                    return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception e)
            {
                Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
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
            List<Tweet> returnValue = new ArrayList<>();

            Document xmlDoc = null;

            try
            {
                String results_data = (String)results.data;

                // clean up the tweets XML
                String workableXML = results_data.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
                workableXML = workableXML.replace("\n", "").replace("\r", "").trim();

                //  read this string into an XML document
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(workableXML));
                xmlDoc = db.parse(is);
            }
            catch (Exception e)
            {
                Log.e("NetworkManager", "Error trying to parse Twitter data: " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }
            }

            if (xmlDoc != null)
            {
                try
                {
                    // get all <item> elements from the document
                    NodeList tweets = xmlDoc.getElementsByTagName("item");
                    int tweetCount = tweets.getLength();

                    for (int x = 0; x < tweetCount; x++)
                    {
                        Tweet thisTweet = new Tweet();
                        Node node = tweets.item(x);

                        NodeList children = node.getChildNodes();
                        int childrenCount = children.getLength();
                        Node child = null;

                        String nodeName = "";
                        for (int y = 0; y < childrenCount; y++)
                        {
                            child = children.item(y);
                            nodeName = child.getNodeName();

                            if (child.getNodeType() == Node.ELEMENT_NODE)
                            {
                                if (nodeName.equals("title"))
                                {
                                    try
                                    {
                                        String title = child.getTextContent();
                                        title = title.replaceFirst("^[\\w]+:\\s", "");

                                        thisTweet.setMessage(title);
                                    }
                                    catch (Exception e)
                                    {
                                        // something bad happened
                                        Log.w("NetworkManager", "Error trying to parse tweet content: " + e.getMessage());

                                        if (e.getMessage() == null)
                                            e.printStackTrace();

                                        thisTweet.setMessage("");
                                    }
                                }
                                else if (nodeName.equals("pubDate"))
                                {
                                    // format: Thu, 03 Mar 2016 17:51:21 +0000

                                    try
                                    {
                                        String dateString = child.getTextContent(); // e.g. Thu, 03 Mar 2016 17:51:21 +0000

                                        // extract the day of month from the date string
                                        int day = Integer.parseInt(dateString.substring(5,7));

                                        // extract the year
                                        int year = Integer.parseInt(dateString.substring(12, 16));

                                        // extract the month
                                        String monthString = dateString.substring(8,11);
                                        DateTimeFormatter parser = DateTimeFormat.forPattern("MMM").withLocale(Locale.ENGLISH);
                                        int month = parser.parseDateTime(monthString).getMonthOfYear();

                                        // extract hour (24-hour time)
                                        int hour = Integer.parseInt(dateString.substring(17,19));

                                        // extract minute
                                        int minute = Integer.parseInt(dateString.substring(20,22));

                                        // extract second
                                        int second = Integer.parseInt(dateString.substring(23,25));

                                        // now set the date and time on this message
                                        DateTime postedAt = new DateTime(year, month, day, hour, minute, second, DateTimeZone.UTC);

                                        thisTweet.setPostedAt(postedAt);
                                    }
                                    catch (Exception e)
                                    {
                                        // something bad happened
                                        Log.w("NetworkManager", "Error trying to parse date/time: " + e.getMessage());

                                        if (e.getMessage() == null)
                                            e.printStackTrace();

                                        thisTweet.setPostedAt(new DateTime(DateTimeZone.UTC));
                                    }
                                }
                            }
                        }

                        // only save this tweet if it has a message
                        if (thisTweet.getMessage().trim().length() > 0)
                            returnValue.add(thisTweet);
                    }

                    return new NetworkResponse(true, null, returnValue);
                }
                catch (Exception e)
                {
                    Log.e("NetworkManager", "Error trying to parse Twitter data: " + e.getMessage());
                    if (e.getMessage() == null) { e.printStackTrace(); }

                    return new NetworkResponse(false, cxt.getString(R.string.ErrorUnableToLoad));
                }
            }
            else
            {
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

            List<Article> articlesToReturn = new ArrayList<>();

            /*
             * Keep at most the first 30 posts of the feed.
             */
            if (posts.size() > 30)
            {
                for (int x = 0; x < 30; x++)
                {
                    articlesToReturn.add(posts.get(x));
                }
            }
            else
            {
                articlesToReturn.addAll(posts);
            }

            return new NetworkResponse(true, null, articlesToReturn);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("NetworkManager", "Error trying to retrieve and parse RSS data: " + ex.getMessage());
            if (ex.getMessage() == null) { ex.printStackTrace(); }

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

            String results_data;
            JSONArray resultsJSON = null;

            try
            {
                results_data = (String)results.data;
            }
            catch (Exception e) { results_data = ""; }

            try
            {
                resultsJSON = new JSONArray(results_data);                                              // convert the response to a JSONArray
            }
            catch (JSONException e)
            {
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }
            }

            if (resultsJSON != null)
            {
                if (resultsJSON.length() > 0)
                {
                    // get each volunteering opportunity from the list
                    for (int x = 0; x < resultsJSON.length(); x++)
                    {
                        // get the current volunteering opportunity
                        JSONObject currentVolunteerOpportunityJSON = resultsJSON.optJSONObject(x);

                        if (currentVolunteerOpportunityJSON != null)
                        {
                            returnValue.add(parseVolunteerOpportunityJSON(currentVolunteerOpportunityJSON));
                        }
                    }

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
          String results_data;
          JSONObject resultsJSON = null;

          try
          {
              results_data = (String)results.data;
          }
          catch (Exception e) { results_data = ""; }

          try
          {
              resultsJSON = new JSONObject(results_data);                                              // convert the response to a JSONObject
          }
          catch (JSONException e)
          {
              Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
              if (e.getMessage() == null) { e.printStackTrace(); }
          }

          if (resultsJSON != null)
          {
              VolunteerOpportunity opportunity = parseVolunteerOpportunityJSON(resultsJSON);
              return new NetworkResponse(true, null, opportunity);
          }
          else
          {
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
          String results_data;
          JSONObject resultsJSON = null;

          try
          {
              results_data = (String)results.data;
          }
          catch (Exception e) { results_data = ""; }

          try
          {
              resultsJSON = new JSONObject(results_data);                                              // convert the response to a JSONObject
          }
          catch (JSONException e)
          {
              Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
              if (e.getMessage() == null) { e.printStackTrace(); }
          }

          if (resultsJSON != null)
          {
              VolunteerOpportunity opportunity = parseVolunteerOpportunityJSON(resultsJSON);
              return new NetworkResponse(true, null, opportunity);
          }
          else
          {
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
     * @param memberKey
     * @param channelKey
     * @param notificationType
     * @param latestDataAppliedOnDate
     * @param firebaseToken
     * @param deviceId
     * @param announcementsOptOut
     * @param inboxOptOut
     * @return
     */
    public NetworkResponse registerForNotifications(Context cxt, String memberKey,
                                                             String channelKey, int notificationType, boolean latestDataAppliedOnDate,
                                                             String firebaseToken, String deviceId, Boolean announcementsOptOut,
                                                             Boolean inboxOptOut)
  {
      /*
       * Check for a firebase token
       */

      String deviceToken = firebaseToken;

      if (deviceToken == null)
      {
          deviceToken = PreferencesManager.getFirebaseMessagingToken(cxt);

          if (deviceToken == null)
          {
              Log.e("NetworkManager", "Failed to register for push notifications: the Firebase token was not found");
              return new NetworkResponse(false);
          }
      }

      /*
       * Actually attempt to register for notifications in the Higher Logic API
       */

      NetworkResponse results = registerForNotificationsInAPI(cxt, memberKey, channelKey, notificationType,
                                                              latestDataAppliedOnDate, deviceToken, deviceId,
                                                              announcementsOptOut, inboxOptOut);

      // check the response, and return an appropriate instance of NetworkResponse
      if (results.success)
      {
          // don't really care what the response is
          Log.d("NetworkManager", "Registered for notifications successfully! Announcements opt-out: " + announcementsOptOut + ", inbox messages opt-out: " + inboxOptOut);
          return results;
      }
      else
      {
          // http get failed for some reason or another
          Log.d("NetworkManager", "Failed to register for notifications");
          if (results.message != null)
              return new NetworkResponse(false, results.message);
          else
              return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
      }
  }

    /**
     * Lets Higher Logic know that this device no longer wants to receive push notifications.
     * @param cxt
     * @param memberKey
     * @param channelKey
     * @return
     */
    public NetworkResponse unregisterForNotifications(Context cxt, String memberKey,
                                                               String channelKey)
  {
      /*
       * Actually attempt to unregister from notifications in the Higher Logic API
       */

      NetworkResponse results = unregisterForNotificationsInAPI(cxt, memberKey, channelKey);

      // check the response, and return an appropriate instance of NetworkResponse
      if (results.success)
      {
          // don't care about HTTP response
          Log.d("NetworkManager", "Unregistered from notifications successfully!");
          return results;
      }
      else
      {
          // http get failed for some reason or another
          Log.d("NetworkManager", "Failed to unregister from notifications");
          if (results.message != null)
              return new NetworkResponse(false, results.message);
          else
              return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
      }
  }

    /**
     * Registers the current device with Higher Logic as a device that can receive push notifications.
     * @param cxt
     * @param memberKey
     * @param communityKey
     * @param firebaseToken
     * @param deviceId
     * @return
     */
    public NetworkResponse registerForCommunityNotifications(Context cxt, String memberKey, String communityKey,
                                                             String firebaseToken, String deviceId)
  {
      /*
       * Attempt to register for notifications in the Higher Logic API
       */

      Log.d("NetworkManager", "Registering for community push notifications...");

      NetworkResponse results = registerForCommunityNotificationsInAPI(cxt, memberKey, communityKey, firebaseToken, deviceId);

      // check the response, and return an appropriate instance of NetworkResponse
      if (results.success)
      {
          // don't really care about HTTP response
          Log.d("NetworkManager", "Registered for community notifications successfully!");
          return results;
      }
      else
      {
          // http get failed for some reason or another
          Log.d("NetworkManager", "Failed to register for community notifications");
          if (results.message != null)
              return new NetworkResponse(false, results.message);
          else
              return new NetworkResponse(false, cxt.getString(R.string.ErrorServiceUnavailable));
      }
  }

    /**
     * Retrieves the community push notification status for this device from Higher Logic.
     * @param cxt
     * @param memberKey
     * @param communityKey
     * @param deviceId
     * @return
     */
    public NetworkResponse getCommunityNotificationStatus(Context cxt, String memberKey, String communityKey,
                                                               String deviceId)
  {
      /*
       * Request the community notification status from the Higher Logic API
       */

      NetworkResponse results = getCommunityNotificationStatusInAPI(cxt, memberKey, communityKey, deviceId);

      // check the response, and return an appropriate instance of NetworkResponse
      if (results.success)
      {
          // don't care about HTTP response
          Log.d("NetworkManager", "Got community notification status successfully!");
          return results;
      }
      else
      {
          // http get failed for some reason or another
          Log.d("NetworkManager", "Failed to get community notification status");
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
            String results_data;
            JSONArray resultsJSON = null;

            try
            {
                results_data = (String)results.data;
            }
            catch (Exception e) { results_data = ""; }

            try
            {
                resultsJSON = new JSONArray(results_data);                                              // convert the response to a JSONArray
            }
            catch (JSONException e)
            {
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }
            }

            if (resultsJSON != null)
            {
                if (resultsJSON.length() > 0)
                {
                    try
                    {
                        JSONObject codeOfConductJSON = resultsJSON.getJSONObject(0);

                        return new NetworkResponse(true, null, codeOfConductJSON.optBoolean("AcceptanceRequired"));
                    }
                    catch (JSONException e)
                    {
                        Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                        return new NetworkResponse(false, "Error parsing JSON: " + e.getMessage());
                    }
                }
                else
                    return new NetworkResponse(false, cxt.getString(R.string.ErrorUnableToLoad));
            }
            else
            {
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
            String results_data = (String)results.data;
            JSONArray resultsJSON = null;

            try
            {
                resultsJSON = new JSONArray(results_data);                                              // convert the response to a JSONArray
            }
            catch (JSONException e)
            {
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }
            }

            if (resultsJSON != null)
            {
                if (resultsJSON.length() > 0)
                {
                    String codeOfConduct = "";

                    for (int x = 0; x < resultsJSON.length(); x++)
                    {
                        try
                        {
                            JSONObject codeOfConductJSON = resultsJSON.getJSONObject(x);

                            codeOfConduct = codeOfConductJSON.optString("Body");
                        }
                        catch (JSONException e)
                        {
                            Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                        }
                    }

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
}
