package net.rd.android.membercentric.api;

import android.content.Context;
import android.util.Log;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.model.Organization;

import org.joda.time.DateTime;
import org.json.JSONObject;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage sessions and sponsorship events, reported to the analytics gateway. Callers are on the UI
 * thread, so every report is sent in order on one background thread.
 */
public class RDAnalytics {
    private static final String TAG = "RDAnalytics";
    private static final RDAnalytics instance = new RDAnalytics();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // The open session, or null when none is open
    private String sessionId;
    private String tenantCode;
    private String contactKey;

    private RDAnalytics() {
    }

    public static RDAnalytics getInstance() {
        return instance;
    }

    /**
     * Starts a session for the selected organization and its signed-in user. Without a selected
     * organization nothing is reported.
     */
    public void startSession(Context context) {
        Organization org = ApplicationManager.getInstance().getSelectedOrg();
        if (org == null) {
            return;
        }
        startSession(context, org.getTenantCode(), PreferencesManager.getSelfContactKey(context, org.getTenantCode()));
    }

    /**
     * Starts a session for the given tenant and contact. An open session is ended first.
     */
    public synchronized void startSession(Context context, String tenantCode, String selfContactKey) {
        if (sessionId != null) {
            endSession(context);
        }
        this.sessionId = UUID.randomUUID().toString();
        this.tenantCode = tenantCode;
        this.contactKey = selfContactKey;

        final Context appContext = context.getApplicationContext();
        final JSONObject body = sessionJson(appContext, "StartedOn");
        executor.execute(() -> report("start session", NetworkManager.getInstance().startAnalyticsSession(appContext, body)));
    }

    /**
     * Ends the open session, if any.
     */
    public synchronized void endSession(Context context) {
        if (sessionId == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        final JSONObject body = sessionJson(appContext, "EndedOn");
        sessionId = null;
        executor.execute(() -> report("end session", NetworkManager.getInstance().endAnalyticsSession(appContext, body)));
    }

    public void adImpression(Context context, final int adId) {
        final Context appContext = context.getApplicationContext();
        executor.execute(() -> report("ad impression", NetworkManager.getInstance().logAdImpression(appContext, adId)));
    }

    public void adClickthrough(Context context, final int adId) {
        final Context appContext = context.getApplicationContext();
        executor.execute(() -> report("ad clickthrough", NetworkManager.getInstance().logAdClickthrough(appContext, adId)));
    }

    private JSONObject sessionJson(Context context, String timeKey) {
        JSONObject json = new JSONObject();
        try {
            json.put("SessionId", sessionId);
            json.put("TenantCode", tenantCode == null ? "" : tenantCode);
            json.put("ContactKey", contactKey == null ? "" : contactKey);
            json.put("InstallationId", PreferencesManager.getInstallationId(context));
            json.put(timeKey, DateTime.now().toString());
        } catch (Exception e) {
            Log.e(TAG, "Unable to build session data: " + e.getMessage());
        }
        return json;
    }

    private void report(String what, NetworkResponse response) {
        if (response != null && response.success) {
            Log.v(TAG, "Reported " + what);
        } else {
            Log.w(TAG, "Failed to report " + what + ": " + (response == null ? null : response.message));
        }
    }
}
