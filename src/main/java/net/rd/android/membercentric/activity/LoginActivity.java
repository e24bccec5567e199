/*
 * Signs a member in to one organization and then routes them to the next screen. The tenant code
 * in the launching intent picks the organization, whose names, logo and colors brand the form. A
 * login starts AuthenticateTask, which gets a token and then the user's profile. On success it
 * saves the credentials, records the organization locally and stores profile details. It then
 * starts GetCommunitiesTask directly, or first runs CheckCodeOfConductTask when the profile shows
 * no agreed terms, and the shared "LoadingDialog" fragment tag lets whichever task ends the chain
 * dismiss the dialog that AuthenticateTask opened.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.AuthenticationManager;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.api.RDAnalytics;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.UserCredentials;
import net.rd.android.membercentric.room.MyOrg;
import net.rd.android.membercentric.room.MyOrgDao;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    //region Member Variables
    private static final String TAG = "LoginActivity";
    /**
     * Read by attemptLogin each time a login is tried, and pre-filled from saved credentials in
     * onCreate.
     */
    private EditText username;
    private EditText password;

    /**
     * Kept so attemptLogin can ignore new attempts while one is running, and so cancelTasks can
     * cancel it.
     */
    private AuthenticateTask authenticateTask;
    /**
     * Cancelled and cleared by cancelTasks when non-null.
     */
    private GetCommunitiesTask getCommunitiesTask;

    /**
     * Resolved once in onCreate from the intent's tenant code; the tasks read its tenant code,
     * names and colors, and GetCommunitiesTask makes it the selected organization.
     */
    private Organization org;
    //endregion

    //region Activity Callbacks
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);

        String tenantCode = getIntent().getStringExtra("TenantCode");
        org = getApplicationManager().getOrg(tenantCode);

        // With no matching organization the activity shows an error and closes; the return stops
        // the rest of setup from using a null org.
        if(org == null) {
            Log.e(TAG, "Unable to find organization.");
            Toast.makeText(this, R.string.ErrorUnableToLoadOrg, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setUpStatusBar(org.getMainColor());
        // Keeps the soft keyboard hidden when the screen opens, even if a field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView welcomeTitle = (TextView) findViewById(R.id.welcomeTitle);
        TextView welcomeText = (TextView) findViewById(R.id.welcomeText);
        TextView brandedName = (TextView) findViewById(R.id.brandedName);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        ImageView logo = (ImageView) findViewById(R.id.logo);
        View backgroundColor = (View) findViewById(R.id.backgroundColor);
        AppCompatButton login = (AppCompatButton) findViewById(R.id.login);
        AppCompatButton forgotPassword = (AppCompatButton) findViewById(R.id.forgotPassword);
        TextView changeOrganization = (TextView) findViewById(R.id.changeOrganization);

        // Saved credentials for this tenant fill the form and start a login at once, so a
        // returning member is signed in without tapping; the rest of the setup below still runs
        // while the task works.
        UserCredentials savedCreds = PreferencesManager.getCredentials(this, org.getTenantCode());
        if(savedCreds.isValid()) {
            username.setText(savedCreds.getUsername());
            password.setText(savedCreds.getPassword());

            attemptLogin();
        }

        if(org == null) {
            Log.e(TAG, "No organization found! Tenant may not be published, or app configuration may be incorrect.");
            Toast.makeText(this, R.string.ErrorTenantNotFound, Toast.LENGTH_LONG).show();
            return;
        }

        // Callers can pass HideWelcome to drop the welcome title and text; otherwise the [orgName]
        // placeholder in the subtitle string is replaced with the organization's short name.
        boolean hideWelcome = getIntent().getBooleanExtra("HideWelcome", false);
        if(hideWelcome) {
            welcomeTitle.setVisibility(View.GONE);
            welcomeText.setVisibility(View.GONE);
        } else {
            String welcomeStr = getString(R.string.LoginSubtitle);
            welcomeStr = welcomeStr.replace("[orgName]", org.getShortName());
            welcomeText.setText(welcomeStr);
        }

        // The branded name counts as absent when it is null, empty or the literal text "null", and
        // its view is then hidden.
        if(org.getBrandedName() != null && org.getBrandedName().length() > 0 && !org.getBrandedName().equals("null")) {
            brandedName.setText(org.getBrandedName());
            brandedName.setTextColor(org.getHighlightColor());
            brandedName.setVisibility(View.VISIBLE);
        } else {
            brandedName.setVisibility(View.GONE);
        }

        String logoUrl = org.getLogoUrl();
        // The logo is requested only for a non-empty URL; Picasso loads it into the view off the
        // main thread.
        if(logoUrl.length() > 0) {
            Picasso.with(this).load(logoUrl).into(logo);
        }

        // A zero background color falls back to the main color at 5% opacity as a faint tint,
        // while a set color is drawn fully opaque.
        if(org.getBackgroundColor() != 0) {
            backgroundColor.setBackgroundColor(org.getBackgroundColor());
            backgroundColor.setAlpha(1.0f);
        } else {
            backgroundColor.setBackgroundColor(org.getMainColor());
            backgroundColor.setAlpha(0.05f);
        }

        welcomeTitle.setTextColor(org.getMainColor());
        welcomeText.setTextColor(org.getMainColor());
        ViewCompat.setBackgroundTintList(login, ColorStateList.valueOf(org.getHighlightColor()));
        forgotPassword.setTextColor(org.getHighlightColor());
        changeOrganization.setTextColor(org.getMainColor());

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard with the tapped view's window token before starting the
                // login.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                attemptLogin();
            }
        });

        changeOrganization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before leaving for the organization search.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                changeOrg();
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordButtonTapped();
            }
        });

        //Set the string that will be displayed in the keyboard when the user's focus is on the password field.
        password.setImeActionLabel(getString(R.string.LoginOKButtonText), KeyEvent.KEYCODE_ENTER);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns false, letting the system handle it, only for a non-Done action that
                // carries a key event other than Enter; a Done action, an Enter key, or any action
                // with a null event starts the login.
                if (actionId != EditorInfo.IME_ACTION_DONE
                        && event != null
                        && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                attemptLogin();
                return true; // consume.
            }
        });

        // Branded builds hide the link for choosing another organization.
        if(getApplicationManager().isBrandedVersion()) {
            changeOrganization.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    //endregion

    //region Button Callbacks
    private void attemptLogin() {
        // Builds credentials from the current field text; UserCredentials.isValid decides whether
        // the pair is usable, and an invalid pair only shows the empty-field toast.
        String u = username.getText().toString();
        String p = password.getText().toString();

        UserCredentials creds = new UserCredentials(u, p);
        if(creds.isValid()) {
            // A new task starts only when none exists or the last one is no longer RUNNING, so
            // taps during a login are ignored; it runs on the thread pool executor with the
            // organization's tenant code and IAM key.
            if (authenticateTask == null || authenticateTask.getStatus() != AsyncTask.Status.RUNNING) {
                authenticateTask = new AuthenticateTask(this);
                AuthenticateTask.Args args = authenticateTask.new Args(creds, org.getTenantCode(), org.getHlIAMKey());
                authenticateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            }
        } else {
            Toast.makeText(this, R.string.LoginMessageEmptyField, Toast.LENGTH_SHORT).show();
        }
    }

    private void changeOrg() {
        // Finishing this activity after opening the search means Back does not return to this
        // login form.
        Intent intent = new Intent(this, OrgSearchActivity.class);
        startActivity(intent);
        finish();
    }

    private void forgotPasswordButtonTapped()
    {
        try
        {
            Uri urlUri = null;
            String url = org.getPasswordRecoveryUrl();
            try
            {
                if (!url.startsWith("http"))
                    url = "http://" + url;
                urlUri = Uri.parse(url);
            }
            catch (Exception e)
            {
            }
            // A parse failure leaves urlUri null and shows the error toast; the outer catch turns
            // any other failure, such as no app able to open the view intent, into the same toast.
            if (urlUri != null)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, urlUri);
                startActivity(intent);
            }
            else
            {
                Toast.makeText(this, getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            Toast.makeText(this, getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
        }
    }
    //endregion

    @Override
    protected void cancelTasks() {
        // Cancels with interruption and clears the reference so a later attemptLogin creates a
        // fresh task; the base class then cancels its own tasks.
        if (authenticateTask != null) {
            authenticateTask.cancel(true);
            authenticateTask = null;
        }
        if(getCommunitiesTask != null) {
            getCommunitiesTask.cancel(true);
            getCommunitiesTask = null;
        }

        super.cancelTasks();
    }

    //region Async Tasks
    public class AuthenticateTask extends AsyncTask<AuthenticateTask.Args, Void, NetworkResponse> {
        /**
         * context serves toasts and network calls; creds, tenantCode and iamKey are copied from
         * Args in doInBackground so onPostExecute can save the credentials and use the tenant
         * code.
         */
        private Context context;
        private UserCredentials creds;
        private String tenantCode;
        private String iamKey;
        /**
         * Set in onPreExecute when offline; doInBackground then returns null and onPostExecute
         * returns early, and no loading dialog was shown to dismiss.
         */
        private boolean abort = false;

        /**
         * An inner class, so it is built through a task instance, as in authenticateTask.new
         * Args(...).
         */
        public class Args {
            public UserCredentials creds;
            public String tenantCode;
            public String iamKey;

            public Args(UserCredentials creds, String tenantCode, String iamKey) {
                this.creds = creds;
                this.tenantCode = tenantCode;
                this.iamKey = iamKey;
            }
        }

        public AuthenticateTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background work, so an offline device gets a toast
            // instead of the loading dialog.
            if(!getApplicationManager().isOnline()) {
                Toast.makeText(context, R.string.ErrorNoConnection, Toast.LENGTH_SHORT).show();
                abort = true;
            } else {
                LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.DialogMessageLoggingIn));
                loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            if(abort) {
                return null;
            }

            // Only the first argument is used.
            Args args = params[0];
            creds = args.creds;
            tenantCode = args.tenantCode;
            iamKey = args.iamKey;

            // A token is required before the profile is fetched; the profile response becomes the
            // task result, and a null token becomes a failed response whose message reports
            // invalid credentials.
            net.rd.android.membercentric.model.AuthToken token = AuthenticationManager.getInstance().getToken(context, iamKey, creds, tenantCode);
            if(token != null) {
                return NetworkManager.getInstance().getUserProfileJson(context, tenantCode, null, false, true);
            } else {
                return new NetworkResponse(false, getString(R.string.LoginMessageInvalidCredentials));
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);

            if(abort) {
                return;
            }

            // On success: end the previous analytics session, save the credentials for this
            // tenant, insert the organization into the local MyOrg table, and log the login event
            // with the tenant code before reading the profile.
            if(result.success) {
                // Login was successful. Save credentials and move on.
                RDAnalytics.getInstance().endSession(context);

                PreferencesManager.setCredentials(LoginActivity.this, org.getTenantCode(), creds);

                // Db
                MyOrgDao myOrgDao = getApplicationManager().getUserDataDb().myOrgDao();
                myOrgDao.insert(new MyOrg(org.getTenantCode(), org.getShortName(), org.getLongName(), org.getBrandedName(), org.getLogoUrl(), org.getMainColor(), org.getHighlightColor()));

                Map<String, String> params = new HashMap<>();
                params.put("TenantCode", org.getTenantCode());
                FlurryAgent.logEvent("User logged in", params);

                JSONObject profileObj;
                try {
                    // result.data is expected to be a JSON string; if parsing fails the method
                    // logs and returns before the profile preferences are stored or any follow-up
                    // task starts.
                    String profileJson = (String) result.data;
                    profileObj = new JSONObject(profileJson);
                } catch(Exception ex) {
                    Log.e(TAG, "Unable to parse response JSON: " + ex.getMessage());
                    return;
                }

                String displayName = profileObj.optString("DisplayName");
                PreferencesManager.setLoggedInAsDisplayName(context, tenantCode, displayName);

                String photoUrl;
                // Prefers LargePictureUrl and falls back to PictureUrl when that key is missing,
                // null or empty.
                if(!profileObj.has("LargePictureUrl") || profileObj.opt("LargePictureUrl") == null || profileObj.optString("LargePictureUrl").length() <= 0) {
                    photoUrl = profileObj.optString("PictureUrl");
                } else {
                    photoUrl = profileObj.optString("LargePictureUrl");
                }
                PreferencesManager.setLoggedInAsPhoto(context, tenantCode, photoUrl);

                String selfContactKey = profileObj.optString("ContactKey");
                PreferencesManager.setSelfContactKey(context, tenantCode, selfContactKey);

                String terms = profileObj.optString("AgreedToTermsDateTime");
                // Terms count as agreed only when the timestamp is non-empty, not the text "null",
                // and not the all-zero timestamp compared here; agreed users skip the code of
                // conduct check.
                if(!TextUtils.isEmpty(terms) && !terms.equalsIgnoreCase("null") && !terms.equals("0001-01-01T00:00:00Z")) {
                    // User agreed to Terms. Load communities.
                    GetCommunitiesTask getCommunitiesTask = new GetCommunitiesTask(LoginActivity.this);
                    GetCommunitiesTask.Args args = getCommunitiesTask.new Args(tenantCode);
                    getCommunitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                } else {
                    // User hasn't agreed to Terms yet. Check Code of Conduct requirements.
                    CheckCodeOfConductTask checkCodeOfConductTask = new CheckCodeOfConductTask(context, tenantCode);
                    CheckCodeOfConductTask.Args args = checkCodeOfConductTask.new Args(tenantCode);
                    checkCodeOfConductTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                }

                // Starts a new analytics session with the tenant and contact key after the
                // follow-up task has been launched.
                RDAnalytics.getInstance().startSession(context, tenantCode, selfContactKey);
            } else {
                // On failure the loading dialog is dismissed and the response message is shown,
                // such as the invalid-credentials text set in doInBackground.
                LoadingDialog loadingDialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                if(loadingDialog != null) {
                    loadingDialog.dismissAllowingStateLoss();
                }
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs only for users without agreed terms: it asks whether the organization requires a code
     * of conduct and either opens ConductActivity or continues to GetCommunitiesTask.
     */
    public class CheckCodeOfConductTask extends AsyncTask<CheckCodeOfConductTask.Args, Void, NetworkResponse> {
        private Context context;
        private String tenantCode;

        public class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }

        /**
         * The tenant code arrives twice; doInBackground uses the Args value and onPostExecute uses
         * this field.
         */
        public CheckCodeOfConductTask(Context context, String tenantCode) {
            this.context = context;
            this.tenantCode = tenantCode;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().checkIfCodeOfConductIsRequired(context, args.tenantCode);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);

            // The loading dialog from AuthenticateTask is dismissed for every outcome before
            // branching.
            LoadingDialog loadingDialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if(loadingDialog != null) {
                loadingDialog.dismissAllowingStateLoss();
            }

            if(result.success) {
                try {
                    // data is expected to be a Boolean; a wrong type or a null value throws while
                    // unboxing, and this is caught and logged below.
                    boolean isRequired = (Boolean) result.data;
                    if(isRequired) {
                        // User must view the Code of Conduct.
                        Intent intent = new Intent(getBaseContext(), ConductActivity.class);
                        intent.putExtra("TenantCode", tenantCode);
                        startActivity(intent);
                        finish();
                    } else {
                        // This organization does not require a Code of Conduct.
                        GetCommunitiesTask getCommunitiesTask = new GetCommunitiesTask(context);
                        GetCommunitiesTask.Args args = getCommunitiesTask.new Args(tenantCode);
                        getCommunitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                    }
                } catch(Exception ex) {
                    Log.e(TAG, "Received a success response, but could not convert response to boolean: " + ex.getMessage());
                    // The stack trace is printed only when the exception has no message, so the
                    // cause is still recorded.
                    if(ex.getMessage() == null) {
                        ex.printStackTrace();
                    }
                }
            } else {
                Log.e(TAG, "CheckCodeOfConductTask failed: " + result.message);
            }
        }
    }

    /**
     * Final step of both login branches: loads the user's communities, then opens onboarding
     * whatever the result.
     */
    public class GetCommunitiesTask extends AsyncTask<GetCommunitiesTask.Args, Void, NetworkResponse> {
        private Context context;

        public class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }

        public GetCommunitiesTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().getMyCommunities(context, args.tenantCode);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);

            // Dismisses the loading dialog if AuthenticateTask's dialog is still showing.
            LoadingDialog loadingDialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if(loadingDialog != null) {
                loadingDialog.dismissAllowingStateLoss();
            }

            if(result.success) {
                try {
                    // The raw list is handed to the application manager; the unchecked cast is why
                    // the warning is suppressed.
                    ArrayList communities = (ArrayList) result.data;
                    getApplicationManager().setMyCommunities(communities);
                } catch(Exception ex) {
                    Log.e(TAG, "Received a success response, but was unable to add communities to the menu: " + ex.getMessage());
                    if(ex.getMessage() == null) {
                        ex.printStackTrace();
                    }
                }
            } else {
                Log.e(TAG, "GetCommunitiesTask failed: " + result.message);
            }

            // Runs after both success and failure, so a failed community load still selects the
            // organization and continues; finishAffinity closes this task's activities so Back
            // cannot return to login or organization search.
            getApplicationManager().setSelectedOrg(org);

            Intent intent = new Intent(LoginActivity.this, WidgetOnboardingActivity.class);
            startActivity(intent);
            finishAffinity();
        }
    }
    //endregion
}
