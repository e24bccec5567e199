// Test helper for push and usage reporting: the push token the device's messaging library holds,
// and what the app sent to the gateway of the local replacement for the remote services
// (stubs/server), as the server's request log shows it.
package net.rd.android.membercentric;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.Metadata;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

    /** Where the stub server's request log (target/stub-server.log, shared by all tests) ends now. */
    public static int mark() {
        return lines().size();
    }

    /**
     * The bodies the app sent to a gateway path (with its query, e.g. "/Device/Register") in the
     * calls the stub server answered with 200 after the mark, oldest first; an empty body as {}.
     */
    public static List<JSONObject> sent(int mark, String path) {
        String call = " gateway.example" + path + " -> 200";
        List<JSONObject> bodies = new ArrayList<>();
        List<String> lines = lines();
        try {
            for (String line : lines.subList(Math.min(mark, lines.size()), lines.size())) {
                int at = line.indexOf(call);
                if (at < 0) continue;
                String body = line.substring(at + call.length()).trim();
                bodies.add(body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return bodies;
    }

    /** The log's complete lines (the server may be writing the last one). */
    private static List<String> lines() {
        try {
            String log = new String(Files.readAllBytes(Paths.get("target/stub-server.log")), StandardCharsets.UTF_8);
            String complete = log.substring(0, log.lastIndexOf('\n') + 1);
            return complete.isEmpty() ? List.of() : Arrays.asList(complete.split("\n"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
