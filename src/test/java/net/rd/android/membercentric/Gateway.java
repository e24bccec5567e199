// Test helper for push and usage reporting: the push token the device's messaging library holds,
// and what the gateway of the local replacement for the remote services (stubs/server) stored
// for this device.
package net.rd.android.membercentric;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.Metadata;

import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.AuthToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class Gateway {
    private Gateway() {
    }

    /**
     * Gives the messaging library the token a device's registration with the push service would
     * leave (in the library's own token store), so that FirebaseInstanceId.getToken() returns it;
     * null takes it away again (the library's store outlives a test's application).
     */
    public static void holdDeviceToken(String token) {
        try {
            FirebaseInstanceId iid = FirebaseInstanceId.getInstance();
            Field storeField = FirebaseInstanceId.class.getDeclaredField("store");
            storeField.setAccessible(true);
            Object store = storeField.get(null);
            String sender = Metadata.getDefaultSenderId(FirebaseApp.getInstance());
            if (token == null) {
                Method delete = store.getClass().getDeclaredMethod("deleteToken", String.class, String.class, String.class);
                delete.setAccessible(true);
                delete.invoke(store, "", sender, "*");
            } else {
                Method save = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class,
                        String.class, String.class);
                save.setAccessible(true);
                save.invoke(store, "", sender, "*", token, new Metadata(AppHost.context()).getAppVersionCode());
            }
            if (!Objects.equals(token, iid.getToken())) throw new IllegalStateException("The library does not give the token");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device the gateway registered under the app's stored sign-in token, or null. */
    public static JSONObject device(String tenant) {
        AuthToken token = PreferencesManager.getAuthToken(AppHost.context(), tenant);
        String body = get("/Device", "HLAuthToken", token.getToken(), "HLIAMKey", token.getIamKey());
        try {
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The analytics sessions this installation reported, oldest first. */
    public static JSONArray sessions() {
        String installation = PreferencesManager.getInstallationId(AppHost.context());
        try {
            return new JSONArray(get("/Analytics/Sessions?InstallationId=" + installation, "AnalyticsToken", "test"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body of a 2xx reply, or null for a 404. */
    private static String get(String path, String... headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://gateway.example" + path).openConnection();
            for (int i = 0; i < headers.length; i += 2) connection.setRequestProperty(headers[i], headers[i + 1]);
            int status = connection.getResponseCode();
            if (status == 404) return null;
            if (status / 100 != 2) throw new IllegalStateException("GET " + path + " -> " + status);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
