package net.rd.android.membercentric.api;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.text.Charsets;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.UserCredentials;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * This class manages the auth token, ensuring that a valid one exists
 */
public class AuthenticationManager {
	
	private final static String TAG = "AuthenticationManager";
	
	/**
	 * Created eagerly, so every caller shares one lock.
	 */
	private static AuthenticationManager ourInstance = new AuthenticationManager();

	public static AuthenticationManager getInstance() {
		return ourInstance;
	}

	// we use a lock to prevent multiple threads from generating it at the same time.
	private final ReentrantLock lock = new ReentrantLock(false);

	private AuthenticationManager() {
	}

	/**
	 * WARNING: This call is synchronous. It cannot be made on the UI thread.
	 * @param context           Required for accessing preferences.
	 * @param iamAppKey         The IAM app key.
	 * @param credentials       The user's credentials.
	 * @param tenantCode        The tenant code for the org.
	 * @return      The obtained token.
	 */
	public AuthToken getToken(Context context, String iamAppKey, UserCredentials credentials, String tenantCode) {
		AuthToken token;
		try {
			// ensureTokenFreshness already holds this lock when it calls here. ReentrantLock lets
			// the same thread take it again, and each unlock releases one hold.
			lock.lock();

            URL url = new URL("https://api.portal.example/api/v2.0/Authentication/Login");
            // Stays -1 if the connection fails before a status is read. response then stays null
            // and maps to service unavailable.
            int apiStatus = -1;
            String response = null;
            HttpURLConnection conn = null;
            InputStream stream;

            try {
                conn = (HttpURLConnection)url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("HLIAMKey", iamAppKey);
                conn.setRequestProperty("User-Agent", context.getString(R.string.UserAgentString));
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                JSONObject jsonCredentials = new JSONObject();
                jsonCredentials.put("Username", credentials.getUsername());
                jsonCredentials.put("Password", credentials.getPassword());

                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                byte[] jsonBytes = jsonCredentials.toString().getBytes(Charsets.UTF_8);
                out.write(jsonBytes);
                out.close();

                // Attempt to read the response.
                try {
                	apiStatus = conn.getResponseCode();
                } catch(IOException ex) {
                	// This can throw an IOException if the request was unsuccessful, but the response status code was stored.
                	// Attempt to read the response a second time.
                	apiStatus = conn.getResponseCode();
                }

                // Try to read output
                if(apiStatus >= 400 && conn.getErrorStream() != null) {
                    // For statuses of 400 and above the body is in the error stream, not the input
                    // stream.
                    stream = new BufferedInputStream(conn.getErrorStream());
                    response = readStream(stream);
                    stream.close();
                } else if(conn.getInputStream() != null) {
                    stream = new BufferedInputStream(conn.getInputStream());
                    response = readStream(stream);
                    stream.close();
                } else {
                	response = null;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception caught while attempting to open connection to obtain new auth token");
                ex.printStackTrace();
            } finally {
                // Disconnects on every path, including exceptions.
                if(conn != null) conn.disconnect();
            }

            // Validate the response status
            NetworkResponse r;
            if(response == null) {
				r = new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
	        } else {
	        	// Only 2xx counts. An empty 2xx body succeeds without data and still ends in null
	        	// below.
	        	if(apiStatus >= 200 && apiStatus < 300) {
					// Parse the successful response (may be empty)
					try {
						if(response.length() > 0) {
							r = new NetworkResponse(true, null, response);
						} else {
							r = new NetworkResponse(true);
						}
	                } catch (Exception e) {
	                    Log.w(TAG, "Request returned OK, but couldn't parse the response: " + e.getMessage());
	                    if(e.getMessage() == null) e.printStackTrace();
	                    r = new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
	                }
	        	} else if(apiStatus == 401) {
	        		r = new NetworkResponse(false, context.getString(R.string.LoginMessageInvalidCredentials));
	        	} else {
	        		Log.e(TAG, "Received status code " + apiStatus + "; request failed.");
					r = new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
	        	}
	        }

	        // The token is stored per tenant code, stamped with the current time that
	        // ensureTokenFreshness later uses for its age.
	        if(r.success && r.data != null) {
				try {
					JSONObject o = new JSONObject((String)r.data);
					if(o.has("Token")) {
						token = new AuthToken(o.getString("Token"), iamAppKey, tenantCode, DateTime.now());
			            PreferencesManager.setAuthToken(context, token.getTenantCode(), token);
					} else {
						Log.e(TAG, "Token request succeeded, but response was invalid");
						return null;
					}
				} catch (Exception e) {
					Log.e(TAG, "Token request succeeded, but failed to parse server response");
					e.printStackTrace();
					return null;
				}
			} else {
	        	// Stored credentials are dropped only when the message equals the
	        	// invalid-credentials text. Other failures keep them.
	        	if(r.message != null && r.message.equals(context.getString(R.string.LoginMessageInvalidCredentials))) {
					PreferencesManager.clearCredentials(context, tenantCode);
				}
	
	        	return null;
	        }
		} catch(Exception ex) {
			Log.e(TAG, "Token acquisition failed:");
			ex.printStackTrace();
			return null;
        } finally {
			lock.unlock();
		}

		return token;

	}

	/**
	 * Validates the token and ensures that it is fresh and can be used.
	 * If the token is stale, a new one will be obtained.
	 * If the token is invalid, null will be returned.
	 * WARNING: This call is synchronous. It cannot be made on the UI thread.
	 * @param context   Required for accessing preferences.
	 * @param existingToken     The existing token.
	 * @return  The valid, fresh token.
	 */
	public AuthToken ensureTokenFreshness(Context context, AuthToken existingToken) {
		AuthToken token = existingToken;
		try {
			lock.lock();
			
			// Validate that token is specified.
			if (token == null || token.getTenantCode() == null || token.getTenantCode().length() == 0 ||
					token.getIamKey() == null || token.getIamKey().length() == 0) {
				// Caught below, so an incomplete token yields null rather than an exception.
				throw new IllegalArgumentException("A valid token is required.");
			}

			// Validate the token age; if expired, get a new one.
			DateTime createdOn = token.getCreatedOn();
			// A token created at 08:00 is reused until 06:00 the next day. A missing creation time
			// forces a refresh with the stored credentials. If that refresh fails, this returns
			// null.
			if (createdOn == null || createdOn.plusHours(22).isBeforeNow()) {
				token = getToken(context, existingToken.getIamKey(),
						PreferencesManager.getCredentials(context, token.getTenantCode()),
						token.getTenantCode());
			}
			
		} catch(Exception ex) {
			Log.e(TAG, "Token acquisition failed:");
			ex.printStackTrace();
			return null;
		} finally {
			lock.unlock();
		}
		
		return token;
	}

	private String readStream(InputStream inputStream) throws IOException {
		return new String(readByteStream(inputStream), Charsets.UTF_8);
	}

	/**
	 * Reads until end of stream in 1024-byte chunks, keeping the whole body in memory.
	 */
	private byte[] readByteStream(InputStream is) throws IOException {
		final int bufferSize = 1024;
		final byte[] buffer = new byte[bufferSize];

		final ByteArrayOutputStream os = new ByteArrayOutputStream();

		while (true) {
			int read = is.read(buffer);
			if (read == -1) {
				break;
			}
			os.write(buffer, 0, read);
		}

		return os.toByteArray();
	}
}
