package net.rd.android.membercentric.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.AuthToken;
import org.json.JSONObject;

/**
 * Provides convenience methods to execute different types of network requests.
 */
public class NetworkManager {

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
        // Without a token no request is made, and the failure carries no message.
        if (TextUtils.isEmpty(deviceToken)) {
            Log.e("NetworkManager", "Unable to register for push notifications: Firebase token was not found");
            return new NetworkResponse(false);
        }
        URL endpoint;
        try {
            endpoint = new URL("https://gateway.example/Device/Register");
        } catch (MalformedURLException e) {
            Log.e("NetworkManager", "Malformed URL: " + e.getMessage());
            return new NetworkResponse(false);
        }
        Log.v("NetworkManager", "Registering device for push notifications for tenant " + tenantCode);
        NetworkResponse response;
        String requestBodyString;
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("tenantCode", tenantCode);
            requestBody.put("contactKey", contactKey);
            requestBody.put("deviceToken", deviceToken);
            // badgeNumber and isBranded are sent as JSON strings (3 -> "3", true -> "true").
            // skipRegistration and the opt-out flags are sent as JSON booleans.
            requestBody.put("badgeNumber", String.valueOf(badgeNumber));
            requestBody.put("isBranded", String.valueOf(isBranded));
            requestBody.put("platform", "android-gcm");
            requestBody.put("skipRegistration", false);
            requestBody.put("deviceIdentifier", deviceId);
            requestBody.put("announcementsOptOut", announcementsOptOut);
            requestBody.put("inboxOptOut", inboxOptOut);
            requestBodyString = requestBody.toString();
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to build request body: " + e.getMessage());
            if (e.getMessage() == null)
                e.printStackTrace();
            return new NetworkResponse(false);
        }
        response = doAPIRequest(context, endpoint, "post", tenantCode, requestBodyString);
        if (response.success) {
            try {
                String responseString = (String)response.data;
                JSONObject responseJSON = new JSONObject(responseString);
                // optInt yields 0 when "success" is missing or not numeric. Only an explicit 1
                // counts as success; anything else takes the failure branch.
                int success = responseJSON.optInt("success");
                if (success == 1) {
                    return response;
                } else {
                    // The server's key contains a space, so it must be looked up exactly as
                    // "status code".
                    String status_code = responseJSON.optString("status code");
                    String error = responseJSON.optString("error");
                    Log.e("NetworkManager", "Device registration failed: [" + status_code + "] " + error);
                    return new NetworkResponse(false);
                }
            } catch (Exception e) {
                Log.e("NetworkManager", "Unable to parse response");
                return new NetworkResponse(false);
            }
        } else {
            // A message from doAPIRequest is passed through as is. The generic ErrorUnableToLoad
            // text is used only when none was set.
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
        URL endpoint;
        try {
            endpoint = new URL("https://gateway.example/Device/Remove");
        } catch (MalformedURLException e) {
            Log.e("NetworkManager", "Malformed URL: " + e.getMessage());
            return new NetworkResponse(false);
        }

        NetworkResponse response;
        String requestBodyString;
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("contactKey", contactKey);
            // The device token is looked up here instead of being passed in by the caller.
            String deviceToken = getDeviceToken(context);
            requestBody.put("deviceToken", deviceToken);
            // Unlike skipRegistration above, this flag is sent as the string "false", not a JSON
            // boolean.
            requestBody.put("skipUnregistration", "false");
            requestBodyString = requestBody.toString();
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to build request body: " + e.getMessage());
            if (e.getMessage() == null)
                e.printStackTrace();
            return new NetworkResponse(false);
        }
        response = doAPIRequest(context, endpoint, "post", tenantCode, requestBodyString);
        if (response.success) {
            try {
                String responseString = (String) response.data;
                JSONObject responseJSON = new JSONObject(responseString);
                int success = responseJSON.optInt("success");
                if (success == 1) {
                    return response;
                } else {
                    String status_code = responseJSON.optString("status code");
                    String error = responseJSON.optString("error");
                    Log.e("NetworkManager", "Device unregistration failed: [" + status_code + "] " + error);
                    return new NetworkResponse(false);
                }
            } catch (Exception e) {
                Log.e("NetworkManager", "Unable to parse response");
                return new NetworkResponse(false);
            }
        } else {
            if (response.message != null)
                return new NetworkResponse(false, response.message);
            else
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Subscribes contactKey to notifications for one discussion with the given subscriptionOption.
     * Success is decided by a text match on the response body, not by parsing JSON.
     */
    private NetworkResponse registerForCommunityNotificationsInAPI(Context context, String tenantCode, String contactKey, String discussionKey, String subscriptionOption) {
        URL endpoint;
        try {
            endpoint = new URL("https://gateway.example/Subscription");
        } catch (MalformedURLException e) {
            Log.e("NetworkManager", "Malformed URL: " + e.getMessage());
            return new NetworkResponse(false);
        }
        NetworkResponse response;
        String requestBodyString;
        JSONObject requestBody = new JSONObject();
        try {
            // This endpoint takes PascalCase keys, unlike the camelCase keys of the device
            // endpoints.
            requestBody.put("TenantCode", tenantCode);
            requestBody.put("ContactKey", contactKey);
            requestBody.put("DiscussionKey", discussionKey);
            requestBody.put("SubscriptionOption", subscriptionOption);
            requestBodyString = requestBody.toString();
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to build request body: " + e.getMessage());
            if (e.getMessage() == null)
                e.printStackTrace();
            return new NetworkResponse(false);
        }
        response = doAPIRequest(context, endpoint, "post", tenantCode, requestBodyString);
        if (response.success) {
            try {
                String responseString = (String)response.data;
                // The match is a case-sensitive substring test. Any exception here, including a
                // non-String data value, is reported as a parse failure.
                if(responseString.contains("Success")) {
                    return response;
                } else {
                    Log.e("NetworkManager", "Device registration failed");
                    return new NetworkResponse(false);
                }
            } catch (Exception e) {
                Log.e("NetworkManager", "Unable to parse response");
                return new NetworkResponse(false);
            }
        } else {
            if (response.message != null)
                return new NetworkResponse(false, response.message);
            else
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Fetches the subscription status for a contact and discussion with a GET. The response is
     * accepted only if it mentions SubscriptionOption.
     */
    private NetworkResponse getCommunityNotificationStatusInAPI(Context context, String tenantCode, String contactKey, String discussionKey) {
        String queryParams = "";
        // The first present parameter gets "?" and a second gets "&". Both keys give
        // "?ContactKey=a&DiscussionKey=b"; only a discussion key gives "?DiscussionKey=b"; neither
        // leaves the URL ending in "/". Values are appended as given, so they must already be
        // valid in a query string.
        if(contactKey != null && contactKey.length() > 0) {
            queryParams += "?ContactKey=" + contactKey;
        }
        if(discussionKey != null && discussionKey.length() > 0) {
            queryParams += (queryParams.contains("?") ? "&DiscussionKey=" : "?DiscussionKey=") + discussionKey;
        }

        String endpointURL = "https://gateway.example/Subscription/" + queryParams;
        URL endpoint = null;
        try {
            // If this fails, endpoint stays null, and doAPIRequest then throws
            // IllegalArgumentException instead of returning a failed response.
            endpoint = new URL(endpointURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        NetworkResponse response;
        // no body for a GET request
        response = doAPIRequest(context, endpoint, "get", tenantCode, null);
        if (response.success) {
            try {
                String responseString = (String)response.data;
                if(responseString.contains("SubscriptionOption")) {
                    return response;
                } else {
                    Log.e("NetworkManager", "Call for subscription status failed");
                    return new NetworkResponse(false);
                }
            } catch (Exception e) {
                Log.e("NetworkManager", "Unable to parse response");
                return new NetworkResponse(false);
            }
        } else {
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
        // A null endpoint throws rather than returning a failed NetworkResponse, so callers must
        // check URLs built by getHlApiUrl.
        if (endpoint == null) {
            throw new IllegalArgumentException("Cannot perform network request: URL is required.");
        }

        HttpsURLConnection connection = null;
        InputStream inputStream;
        String response = null;
        int statusCode = -1;
        try {
            connection = getSecureConnection(endpoint);
            connection.setDoInput(true);
            // The body is read before the status code. HttpURLConnection throws from
            // getInputStream for 4xx/5xx responses, so those end in the catch with response still
            // null and are reported as ErrorServiceUnavailable.
            inputStream = new BufferedInputStream(connection.getInputStream());
            response = readStream(inputStream, "UTF-8");
            statusCode = connection.getResponseCode();
        } catch (Exception e) {
            Log.e("NetworkManager", "Exception caught while attempting to open connection for HTTP GET: " + e.getMessage());
            if (e.getMessage() == null)
                e.printStackTrace();
        } finally {
            // Disconnect happens only after the body and status have been read.
            if (connection != null)
                connection.disconnect();
        }

        if (response == null)
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        else if (statusCode == 200 || statusCode == 202 || statusCode == 204 || statusCode == 201) {
            try {
                // An empty body is still a success, just without data.
                if (response.length() > 0)
                    return new NetworkResponse(true, null, response);
                else
                    return new NetworkResponse(true);
            } catch (Exception e) {
                Log.w("NetworkManager", "Request returned OK, but couldn't parse the response: " + e.getMessage());
                if (e.getMessage() == null)
                    e.printStackTrace();
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        } else {
            Log.e("NetworkManager", "Received unknown status code (" + statusCode + "); request failed.");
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
        // Sends no extra headers.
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
        if (endpoint == null) {
            throw new IllegalArgumentException("Cannot perform network request: URL is required.");
        }

        HttpsURLConnection connection = null;
        OutputStream os;
        InputStream stream;
        String response = null;
        int statusCode = -1;
        try {
            connection = getSecureConnection(endpoint);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            if (headers != null) {
                for (String key : headers.keySet()) {
                    // These headers are set first, so the Content-Type and Accept set for a POST
                    // below replace any values given here under the same names.
                    connection.setRequestProperty(key, headers.get(key));
                }
            }
            // The method is matched case-insensitively. A null method throws inside the try and is
            // reported as ErrorServiceUnavailable.
            if (method.equalsIgnoreCase("delete"))
                connection.setRequestMethod("DELETE");
            else if (method.equalsIgnoreCase("put"))
                connection.setRequestMethod("PUT");
            // A body is written only when the method is post; for delete or put the body string is
            // not sent.
            if (requestBodyString != null && requestBodyString.length() > 0) {
                if (method.equalsIgnoreCase("post")) {
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");

                    os = new BufferedOutputStream(connection.getOutputStream());
                    // The body is sent as UTF-8 bytes to match the JSON content type.
                    os.write(requestBodyString.getBytes("UTF-8"));
                    os.close();
                }
            }
            stream = new BufferedInputStream(connection.getInputStream());
            response = readStream(stream, "UTF-8");
            statusCode = connection.getResponseCode();
        } catch (Exception e) {
            Log.e("NetworkManager", "Exception caught while attempting to open connection for HTTP POST: " + e.getMessage());
            if (e.getMessage() == null)
                e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        if (response == null)
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        else if (statusCode == 200 || statusCode == 202 || statusCode == 204 || statusCode == 201) {
            try {
                if (response.length() > 0)
                    return new NetworkResponse(true, null, response);
                else
                    return new NetworkResponse(true);
            } catch (Exception e) {
                Log.w("NetworkManager", "Request returned OK, but couldn't parse the response: " + e.getMessage());
                if (e.getMessage() == null)
                    e.printStackTrace();
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        } else {
            Log.e("NetworkManager", "Received unknown status code (" + statusCode + "); request failed.");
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
        if (endpoint == null) {
            throw new IllegalArgumentException("Cannot perform network request: URL is required.");
        }

        // No stored token for the tenant means no session, so the call fails with
        // ErrorSessionExpired without touching the network.
        AuthToken currentToken = PreferencesManager.getAuthToken(context, tenantCode);
        if (currentToken == null)
            return new NetworkResponse(false, context.getString(R.string.ErrorSessionExpired));
        // The token returned here, not the stored one, supplies the header values below.
        currentToken = AuthenticationManager.getInstance().ensureTokenFreshness(context, currentToken);

        HttpsURLConnection connection = null;
        OutputStreamWriter osw;
        InputStream inputStream;
        String response = null;
        String error = null;
        int statusCode = -1;
        try {
            connection = getSecureConnection(endpoint);
            connection.setRequestProperty("HLIAMKey", currentToken.getIamKey());
            connection.setRequestProperty("HLAuthToken", currentToken.getToken());
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", context.getString(R.string.UserAgentString));
            connection.setDoInput(true);
            // Caching is turned off so every API call reaches the server.
            connection.setUseCaches(false);
            // A null or empty method falls back to GET.
            if (method == null || method.length() <= 0) {
                connection.setRequestMethod("GET");
            }
            else {
                // Locale.US keeps the uppercasing independent of the device locale, so "post"
                // always becomes "POST".
                connection.setRequestMethod(method.toUpperCase(Locale.US));
            }

            if (requestBodyString != null && requestBodyString.length() > 0) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The fixed length is the UTF-8 byte count, not the character count. It must match
                // what the writer emits, or the request fails. For example, "é" is 1 char but 2
                // bytes.
                connection.setFixedLengthStreamingMode(requestBodyString.getBytes("UTF-8").length);
                osw = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                osw.write(requestBodyString);
                osw.flush();
                osw.close();
            }

            // The status code is read before any stream, unlike doHttpGet and doHttpPost. This
            // lets 4xx/5xx responses be handled by the branches below instead of throwing from
            // getInputStream.
            statusCode = connection.getResponseCode();
            if (statusCode < 400) {
                if (connection.getInputStream() != null) {
                    inputStream = new BufferedInputStream(connection.getInputStream());
                    response = readStream(inputStream, "UTF-8");
                    inputStream.close();
                }
            } else {
                // For error statuses the body comes from the error stream. It is only logged
                // below, never returned to the caller.
                if (connection.getErrorStream() != null) {
                    inputStream = new BufferedInputStream(connection.getErrorStream());
                    error = readStream(inputStream, "UTF-8");
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            Log.e("NetworkManager", "Exception caught while attempting to open connection for API request: " + e.getMessage());
            // The stack trace is printed for every exception here. statusCode then stays -1 and
            // falls through to the ErrorServiceUnavailable branch.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e("NetworkManager", "Exception caught while attempting to terminate API request connection: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        if (error != null && error.length() > 0) {
            Log.e("NetworkManager", "Error response: " + error);
        }

        if (statusCode == 200 || statusCode == 202 || statusCode == 204 || statusCode == 201) {
            try {
                // An empty or missing body is still reported as a success, without data.
                if (response != null && response.length() > 0)
                    return new NetworkResponse(true, null, response);
                else
                    return new NetworkResponse(true);
            } catch (Exception e) {
                Log.w("NetworkManager", "Request returned OK, but couldn't parse the response: " + e.getMessage());
                if (e.getMessage() == null)
                    e.printStackTrace();
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        } else if (statusCode == 401) {
            Log.e("NetworkManager", "INVALID CREDENTIALS for request: " + endpoint.toString());
            return new NetworkResponse(false, context.getString(R.string.LoginMessageInvalidCredentials));
        } else if (statusCode == 405) {
            // connection is non-null here, since a 405 status can only have been read from an
            // opened connection.
            Log.e("NetworkManager", "Bad request method (" + connection.getRequestMethod() + ") for endpoint " + endpoint.toString());
            return new NetworkResponse(false, context.getString(R.string.ErrorBadMethod));
        } else {
            Log.e("NetworkManager", "Received unknown status code (" + statusCode + "); request failed.");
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
        // A null or empty endpoint yields null, which the request methods reject with
        // IllegalArgumentException.
        if (endpoint == null || endpoint.length() == 0)
            return null;
        // The endpoint is a relative path without a leading slash, e.g. "contacts" ->
        // ".../api/v2.0/contacts".
        endpoint = "https://api.community.example/api/v2.0/" + endpoint;
        if (optionalQueryString != null && optionalQueryString.length() > 0) {
            // One leading "&" is dropped so that concatenated parameter strings still form a valid
            // query: "&a=1" -> "?a=1".
            if (optionalQueryString.startsWith("&"))
                optionalQueryString = optionalQueryString.substring(1);
            endpoint += "?" + optionalQueryString;
        }
        URL endpointURL;
        try {
            endpointURL = new URL(endpoint);
        } catch (Exception e) {
            Log.e("NetworkManager", "Malformed URL");
            return null;
        }
        return endpointURL;
    }
}
