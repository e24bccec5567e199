// Part of the local replacement for the remote services: the in-memory store, seeded from the
// plain data file, with the tokens this server has issued.
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
    /** Keys whose seed values are dates ("now+3d" or ISO) and are stored in the reply form. */
    private static final Set<String> DATE_KEYS = Set.of("CreatedOn", "DatePosted", "SentOn",
            "InvitedOn", "EndDate", "StartDateTimeUTC", "EndDateTimeUTC", "StartDateTime",
            "EndDateTime", "CloseDate", "AgreedToTermsDateTime", "PostedAt", "PubDate");

    private final Map<String, Tenant> tenants = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Push devices: the contact key by "tenantCode|deviceToken". */
    final Map<String, String> devices = new HashMap<>();

    static Store load(Path file) throws IOException {
        JSONObject seed = new JSONObject(Files.readString(file, StandardCharsets.UTF_8));
        normalizeDates(seed);
        Store store = new Store();
        JSONArray list = seed.getJSONArray("Tenants");
        for (int i = 0; i < list.length(); i++) {
            Tenant tenant = new Tenant(list.getJSONObject(i));
            store.tenants.put(tenant.code.toLowerCase(Locale.ROOT), tenant);
        }
        return store;
    }

    Collection<Tenant> tenants() {
        return tenants.values();
    }

    Tenant tenant(String code) {
        return tenants.get(code.toLowerCase(Locale.ROOT));
    }

    /** A new token for good credentials, or null. */
    Session login(String iamKey, String username, String password) {
        for (Tenant tenant : tenants.values()) {
            if (!tenant.iamKey.equals(iamKey)) continue;
            JSONObject user = tenant.user(username);
            if (user == null || !user.optString("Password").equals(password)) return null;
            Session session = new Session(UUID.randomUUID().toString(), tenant, user.getString("ContactKey"));
            sessions.put(session.token, session);
            return session;
        }
        return null;
    }

    /** The session of a token issued here, used with its tenant's IAM key; otherwise null. */
    Session session(String token, String iamKey) {
        Session session = sessions.get(token);
        return session != null && session.tenant.iamKey.equals(iamKey) ? session : null;
    }

    static String newKey() {
        return UUID.randomUUID().toString();
    }

    private static void normalizeDates(Object node) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (String key : new ArrayList<>(o.keySet())) {
                Object value = o.get(key);
                if (DATE_KEYS.contains(key) && value instanceof String) {
                    o.put(key, Dates.fromSeed((String) value));
                } else {
                    normalizeDates(value);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                normalizeDates(a.get(i));
            }
        }
    }
}
