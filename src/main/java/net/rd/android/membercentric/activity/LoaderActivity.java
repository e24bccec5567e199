/*
 * Decides which organization (tenant) to open at startup and hands off to MainActivity,
 * LoginActivity or OrgSearchActivity. onCreate gathers a candidate tenant code from intent extras,
 * a deep link path, the stored install referrer, the last viewed org or the first saved org, and
 * may ask the user to choose between the incoming code and the last viewed one. onResume registers
 * two broadcast receivers and checks TLS support, updating the security provider through Google
 * Play Services if needed, then starts LaunchTask. LaunchTask requests the tenant catalog off the
 * UI thread and, in onPostExecute, picks the destination from the fields set earlier. The
 * dontAutoLaunch flag holds back every automatic launch while the switch prompt waits for an
 * answer.
 */
package net.rd.android.membercentric.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.UserCredentials;
import net.rd.android.membercentric.room.MyOrg;

public class LoaderActivity extends BaseActivity
{
    private static final String TAG = "LoaderActivity";
    
    /**
     * Registered in onResume and unregistered in onPause; the same instances must be passed to
     * both calls, so these fields are created once per activity.
     */
    private TenantCatalogReceiver tenantCatalogReceiver = new TenantCatalogReceiver();
    private InstallReferrerReceiver installReferrerReceiver = new InstallReferrerReceiver();
    
    /**
     * Kept so launchAppState can refuse to start a second task while this one is still RUNNING.
     */
    private LaunchTask launchTask = null;

    /**
     * Set from the "TenantCode" extra, or from the deep link path when that extra is absent.
     */
    private String intentTenantCode = null;
    /**
     * Set from the "GCMTenantCode" extra; when present, onCreate launches at once and skips the
     * referrer check, the switch prompt and the saved-org fallbacks.
     */
    private String intentNotificationTenantCode = null;
    /**
     * Forwarded to MainActivity as "SelectedItem", but only when the chosen tenant has valid
     * credentials.
     */
    private String intentSelectedFragment = null;
    /**
     * Filled by checkInstallReferrer; in LaunchTask it outranks launchTenantCode for the
     * non-branded app.
     */
    private String installReferrerTenantCode = null;
    private String launchTenantCode = null;
    
    /**
     * Set to true only by promptToSwitchToOrganization and never reset, so after the prompt only
     * the dialog buttons and the security provider callback start a launch.
     */
    private boolean dontAutoLaunch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loader_activity);
        
        // Lays the content out behind a transparent status bar; setStatusBarColor exists only from
        // API 21, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(0x00000000);
        }
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        ImageView logoImageView = (ImageView) findViewById(R.id.loaderSplashScreenLogo);
        // Tapping the logo retries the launch, for example after a branded launch that found no
        // organization and stayed on this screen.
        logoImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!dontAutoLaunch)
                    launchAppState();
            }
        });
        
        // Each extra is copied into a field and then removed, so later reads of getIntent() no
        // longer see it.
        if ((getIntent() != null))
        {
            intentTenantCode = getIntent().getStringExtra("TenantCode");
            getIntent().removeExtra("TenantCode");
            
            intentNotificationTenantCode = getIntent().getStringExtra("GCMTenantCode");
            getIntent().removeExtra("GCMTenantCode");
            
            intentSelectedFragment = getIntent().getStringExtra("SelectedItem");
            getIntent().removeExtra("SelectedItem");

            Uri intentData = getIntent().getData();
            
            // A deep link uses the last path segment as the tenant code. For example "/join/abc"
            // gives "abc", and so does "/join/abc/", because split drops trailing empty strings.
            // A path of slashes alone, such as "/", gives no tenant code.
            if ((intentTenantCode == null) && (intentData != null) && (intentData.getPath() != null)) {
                String[] parts = intentData.getPath().split("/");
                if (parts.length > 0)
                    intentTenantCode = parts[parts.length - 1];
            }
        } else
            Log.v(TAG, "No explicit launch intent");
        
        // This runs before onResume, which then calls launchAppState too; that call returns early
        // while this task is still RUNNING.
        if (intentNotificationTenantCode != null)
        {
            launchTenantCode = intentNotificationTenantCode;
            
            if (!dontAutoLaunch)
            {
                launchAppState();
                return;
            }
        }
        
        launchTenantCode = intentTenantCode;
        
        // Check the install referrer, only for the non-branded version when no tenant code was passed in
        if (!getApplicationManager().isBrandedVersion() && TextUtils.isEmpty(launchTenantCode))
            checkInstallReferrer();
        else
            Log.v(TAG, "Skipping install referrer check (intentTenantCode = " + intentTenantCode + ", isBrandedVersion = " + getApplicationManager().isBrandedVersion() + ")");
        
        String lastSelectedOrgTenantCode = PreferencesManager.getLastViewedOrg(this);
        
        if (!TextUtils.isEmpty(launchTenantCode))
        {
            // The comparison is case-sensitive. For example, incoming "abc" with last viewed "xyz"
            // (or "ABC") shows the prompt, while incoming "abc" with last viewed "abc" or none
            // goes straight on with "abc". Returning here skips the saved-org fallback below,
            // because the dialog picks the code.
            if (!TextUtils.isEmpty(lastSelectedOrgTenantCode) && !launchTenantCode.equals(lastSelectedOrgTenantCode))
            {
                promptToSwitchToOrganization(launchTenantCode, lastSelectedOrgTenantCode);
                return;
            }
        }
        else
        {
            // Just open our last org
            launchTenantCode = lastSelectedOrgTenantCode;
        }
        
        // If we still don't have a tenant code, see if we can find a selected organization
        if (TextUtils.isEmpty(launchTenantCode))
        {
            try {
                List<MyOrg> selectedOrgs = getApplicationManager().getUserDataDb().myOrgDao().getAll();
                
                if ((selectedOrgs != null) && !selectedOrgs.isEmpty())
                    launchTenantCode = selectedOrgs.get(0).getTenantCode();
            } catch (Exception ex) {
                Log.e(TAG, "Failed to load user's selected organizations: " + ex.getMessage());
            }
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        // Register for tenant catalog and install referrer updates
        registerReceiver(tenantCatalogReceiver, new IntentFilter("RD_MemberCentric_TenantsUpdated"));
        registerReceiver(installReferrerReceiver, new IntentFilter("RD_MemberCentric_InstallReferrerUpdated"));
        
        // When TLS support is missing, the provider is updated asynchronously and support is
        // checked again in the callback before launching; if it is still missing, the fatal error
        // screen is shown.
        if (ApplicationManager.getInstance().deviceSupportsRequiredTLSVersions(true))
        {
            if (!dontAutoLaunch)
                launchAppState();
        }
        else
        {
            Log.d(TAG, "Attempting to update device's security provider via Google Play Services...");
            ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {

                @Override
                public void onProviderInstalled()
                {
                    Log.d(TAG, "Security provider is up-to-date.");
                    
                    if (ApplicationManager.getInstance().deviceSupportsRequiredTLSVersions(true))
                        launchAppState();
                    else
                    {
                        Log.e(TAG, "Device still doesn't appear to support the required TLS versions after updating the security provider!");
                        displayFatalTLSError();
                    }
                }

                @Override
                public void onProviderInstallFailed(int errorCode, Intent recoveryIntent)
                {
                    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                    Log.e(TAG, "Failed to update the security provider: error code " + errorCode);
                    
                    // Errors the user can resolve show the Play Services dialog with request code
                    // 1; cancelling that dialog leads to the fatal TLS error screen.
                    if (apiAvailability.isUserResolvableError(errorCode))
                    {
                        apiAvailability.showErrorDialogFragment(LoaderActivity.this, errorCode, 1, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {displayFatalTLSError();}
                        });
                    }
                    else
                        displayFatalTLSError();
                }
                
            });
        }
    }
    
    /**
     * Passes a string key in the "Error" extra and finishes, so this screen is not left in the
     * back stack.
     */
    private void displayFatalTLSError()
    {
        startActivity(new Intent(this, FatalErrorActivity.class).putExtra("Error", "FatalErrorTLSUnsupported"));
        finish();
    }
    
    /**
     * Only a RUNNING task blocks a new one; a finished task is replaced. THREAD_POOL_EXECUTOR lets
     * the task run in parallel instead of waiting behind other AsyncTasks on the default serial
     * executor.
     */
    private void launchAppState()
    {
        if ((launchTask != null) && (launchTask.getStatus() == AsyncTask.Status.RUNNING))
        {
            Log.d(TAG, "Launch task is already running");
            return;
        }
        
        launchTask = new LaunchTask(this);
        launchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Must stay paired with the registrations in onResume, since unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    @Override
    protected void onPause()
    {
        unregisterReceiver(tenantCatalogReceiver);
        unregisterReceiver(installReferrerReceiver);
        
        super.onPause();
    }
    
    /**
     * Called from onCreate and on each referrer broadcast. The stored referrer is URL-decoded once
     * if it holds an encoded "&utm", split on "&", and each part starting with "utm_content=tc_"
     * yields a tenant code. For example "utm_source=x&utm_content=tc_abc" gives "abc"; if several
     * parts match, the last one wins. The stored referrer is cleared after a match, so later calls
     * find it empty and keep the code already found. If decoding throws, the raw string is parsed
     * instead.
     */
    private void checkInstallReferrer()
    {
        Log.i(TAG, "Checking install referrer");
        
        String installReferrer = PreferencesManager.getInstallReferrer(this);
        
        if (!TextUtils.isEmpty(installReferrer))
        {
            Log.i(TAG, "Install referrer: " + installReferrer);
            
            if (installReferrer.contains("%26utm"))
            {
                try {installReferrer = URLDecoder.decode(installReferrer, "UTF-8");}
                catch (UnsupportedEncodingException e) {Log.e(TAG, "Unsupported encoding: " + e.getMessage());}
            }
            
            String[] installReferrerParts = installReferrer.split("&");
            
            for (int x = 0; x < installReferrerParts.length; x++)
            {
                String part = installReferrerParts[x];
                
                if (part.startsWith("utm_content=tc_"))
                {
                    String tenantCode = part.replace("utm_content=tc_", "");
                    
                    try {
                        Log.i(TAG, "Selecting tenant from install referrer: " + tenantCode);
                        installReferrerTenantCode = tenantCode;
                        PreferencesManager.clearInstallReferrer(this);
                        
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed to parse organization ID from install referrer: " + ex.getMessage());
                    }
                }
            }
        }
        else
            Log.i(TAG, "Install referrer appears to be empty");
    }
    
    /**
     * Sets dontAutoLaunch before showing the dialog, so onResume and catalog broadcasts cannot
     * launch the last viewed org first. The tenant code is uppercased into both the [orgName] and
     * [tenantCode] placeholders. Yes launches tenantCode and cancel launches fallbackTenantCode;
     * both dismiss the dialog by the "YesNoDialog" tag that show() below uses.
     */
    private void promptToSwitchToOrganization(final String tenantCode, final String fallbackTenantCode)
    {
        dontAutoLaunch = true;
        
        YesNoDialog yesNoDialog = YesNoDialog.newInstance(this, 0,
                getString(R.string.LaunchOrgSwitchDialogTitle).replace("[orgName]", tenantCode.toUpperCase(Locale.getDefault())),
                getString(R.string.LaunchOrgSwitchDialogMessage).replace("[tenantCode]", tenantCode.toUpperCase(Locale.getDefault())),
                getString(R.string.OnboardingOrgPreselectDialogYes), getString(android.R.string.cancel));
        
        yesNoDialog.setYesNoDialogListener(new YesNoDialogListener()
        {
            @Override
            public void onPositiveActionSelected()
            {
                try
                {
                    YesNoDialog dialog = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                    
                    if (dialog != null)
                        dialog.dismiss();
                }
                catch (Exception ex) {Log.w(TAG, "Could not close dialog fragment");}

                // Switch to this organization
                launchTenantCode = tenantCode;
                launchAppState();
            }
            
            @Override
            public void onNegativeActionSelected()
            {
                try
                {
                    YesNoDialog dialog = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                    
                    if (dialog != null)
                        dialog.dismiss();
                }
                catch (Exception ex) {Log.w(TAG, "Could not close dialog fragment");}
                
                launchTenantCode = fallbackTenantCode;
                launchAppState();
            }
        });
        
        yesNoDialog.show(getSupportFragmentManager(), "YesNoDialog");
    }

    /**
     * An inner class, so onPostExecute reads the activity's tenant fields as they are when the
     * task ends, not when it started. isBrandedVersion is captured on the UI thread when the task
     * is built.
     */
    private class LaunchTask extends AsyncTask<Void, Void, NetworkResponse>
    {
        private Context context;
        private boolean isBrandedVersion;
        
        public LaunchTask(Context context)
        {
            super();
            
            this.context = context;
            isBrandedVersion = getApplicationManager().isBrandedVersion();
        }
        
        @Override
        protected NetworkResponse doInBackground(Void... params)
        {
            // The branded app asks for its own tenant code; the non-branded app passes null.
            if (isBrandedVersion)
                return NetworkManager.getInstance().getTenantCatalog(context, true, getApplicationManager().getTenantCode());
            else
                return NetworkManager.getInstance().getTenantCatalog(context, true, null);
        }
        
        @Override
        protected void onPostExecute(NetworkResponse response)
        {
            super.onPostExecute(response);
            
            Intent intent = null;
            
            ApplicationManager appManager = getApplicationManager();
            String tenantCode = null;
            
            // A failed fetch is only logged; routing still goes on, and getOrg decides whether the
            // tenant is known.
            if (!response.success)
              Log.e(TAG, "Failed to fetch tenant catalog: " + response.message);
            
            // Precedence: the branded app's own code, then the install referrer code, then
            // launchTenantCode from onCreate or the switch dialog.
            if (isBrandedVersion)
            {
                tenantCode = appManager.getTenantCode();
                Log.i(TAG, "Found branded version tenant code: " + tenantCode);
            }
            else if (!TextUtils.isEmpty(installReferrerTenantCode))
            {
                tenantCode = installReferrerTenantCode;
                Log.i(TAG, "Found install referrer tenant code: " + tenantCode);
            }
            else
            {
                tenantCode = launchTenantCode;
                Log.i(TAG, "Launch tenant code: " + tenantCode);
            }
            
            if (!TextUtils.isEmpty(tenantCode))
            {
                Organization org = appManager.getOrg(tenantCode);

                if (org != null)
                {
                    final UserCredentials userCredentials = PreferencesManager.getCredentials(context, org.getTenantCode());
                    
                    // Valid credentials open MainActivity, with the requested menu item or, by
                    // default, the all-discussions item; invalid credentials open LoginActivity
                    // for this tenant. getCredentials must return a non-null object here.
                    if ((intentSelectedFragment != null) && userCredentials.isValid())
                    {
                        Log.v(TAG, "Resuming tenant " + org.getTenantCode() + " and pre-selecting menu item " + intentSelectedFragment);
                        appManager.setSelectedOrg(org);
                        intent = new Intent(context, MainActivity.class);
                        intent.putExtra("SelectedItem", intentSelectedFragment);
                    }
                    else if (userCredentials.isValid())
                    {
                        appManager.setSelectedOrg(org);
                        intent = new Intent(context, MainActivity.class);
                        intent.putExtra("SelectedItem", "torino://current-tenant/all-discussions");
                    }
                    else
                    {
                        intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("TenantCode", org.getTenantCode());
                    }
                }
                else
                {
                    Log.w(TAG, "Could not find organization for requested tenant " + launchTenantCode);
                    
                    // The branded app cannot fall back to org search, so it shows a toast and
                    // leaves intent null; the activity stays open and a logo tap or catalog
                    // broadcast can retry.
                    if (isBrandedVersion)
                    {
                        Log.e(TAG, "No organization found! Tenant may not be published, or app configuration may be incorrect.");
                        Toast.makeText(context, R.string.ErrorTenantNotFound, Toast.LENGTH_LONG).show();
                    }
                    else
                        intent = new Intent(context, OrgSearchActivity.class);
                }
            }
            else
            {
                Log.i(TAG, "No launch tenant code found, opening in default state");
                intent = new Intent(context, OrgSearchActivity.class);
            }
            
            // Finishing after the hand-off keeps Back from returning to this screen.
            if (intent != null) {
                startActivity(intent);
                finish();
            }
        }
    }
    
    /**
     * A tenant catalog update broadcast retries the launch unless the switch prompt is pending.
     */
    public class TenantCatalogReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!dontAutoLaunch)
                launchAppState();
        }
        
    }
    
    /**
     * Only re-parses the referrer; a code found here is used the next time a LaunchTask reaches
     * onPostExecute.
     */
    public class InstallReferrerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            checkInstallReferrer();
        }
        
    }
}
