/*
 * Gates the first sign-in to an organization behind its code of conduct: onCreate fetches the
 * text, and Accept chains AcceptCodeOfConductTask into GetCommunitiesTask, whose completion opens
 * onboarding. The three tasks are inner classes that read and write the activity's fields and
 * share one loading dialog found by the tag "LoadingDialog": the fetch and accept tasks show it
 * before running, and whichever step ends the chain dismisses it. A fetch or accept that fails
 * with the invalid-credentials message takes the same path as the Decline button. cancelTasks
 * stops whatever is still running when the screen is destroyed.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.room.MyOrg;

/**
 * The organization's code of conduct, shown by LoginActivity after a sign-in whose profile has not
 * accepted it (extra TenantCode). Accept records the acceptance, then continues as a sign-in does:
 * loads the user's communities, selects the organization and opens the widget onboarding.
 * Decline (also back and up) undoes what the sign-in saved and returns to the login screen.
 */
public class ConductActivity extends BaseActivity {
    private static final String TAG = "ConductActivity";

    /**
     * Key for every network call and for the cleanup in decline(); set once from the extra.
     */
    private String tenantCode;
    /**
     * Resolved once at start; GetCommunitiesTask makes it the selected organization at the end of
     * the accept chain.
     */
    private Organization org;

    private TextView conductText;
    private AppCompatButton accept;

    private GetCodeOfConductTask getCodeOfConductTask;
    private AcceptCodeOfConductTask acceptCodeOfConductTask;
    private GetCommunitiesTask getCommunitiesTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conduct_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tenantCode = getIntent().getStringExtra("TenantCode");
        org = getApplicationManager().getOrg(tenantCode);

        // Without the organization there is no colour or name to show and nothing to select after
        // accepting, so the screen closes at once.
        if (org == null) {
            Log.e(TAG, "Unable to find organization.");
            Toast.makeText(this, R.string.ErrorUnableToLoadOrg, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setUpActionBar(getSupportActionBar(), getString(R.string.ConductActivityLabel), org.getShortName(), org.getMainColor());

        conductText = findViewById(R.id.conductText);
        // Makes the links in the HTML text set later tappable.
        conductText.setMovementMethod(LinkMovementMethod.getInstance());
        accept = findViewById(R.id.conductAccept);
        AppCompatButton decline = findViewById(R.id.conductDecline);

        // Accept is tinted with the highlight colour and Decline drawn as text in the main colour,
        // matching the organization.
        ViewCompat.setBackgroundTintList(accept, ColorStateList.valueOf(org.getHighlightColor()));
        decline.setTextColor(org.getMainColor());

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptTapped();
            }
        });

        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decline();
            }
        });

        // Starts right away; onPostExecute enables Accept only after a successful fetch, so the
        // code cannot be accepted unseen.
        getCodeOfConductTask = new GetCodeOfConductTask(this);
        GetCodeOfConductTask.Args args = getCodeOfConductTask.new Args(tenantCode);
        getCodeOfConductTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Back acts as Decline, so leaving this screen never keeps the stored sign-in.
     */
    @Override
    public void onBackPressed() {
        decline();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            decline();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * cancel(true) interrupts the background call and a cancelled AsyncTask skips onPostExecute,
     * so no navigation or dialog work happens after the screen is gone; the fields are cleared so
     * nothing refers to the old tasks.
     */
    @Override
    protected void cancelTasks() {
        if (getCodeOfConductTask != null) {
            getCodeOfConductTask.cancel(true);
            getCodeOfConductTask = null;
        }
        if (acceptCodeOfConductTask != null) {
            acceptCodeOfConductTask.cancel(true);
            acceptCodeOfConductTask = null;
        }
        if (getCommunitiesTask != null) {
            getCommunitiesTask.cancel(true);
            getCommunitiesTask = null;
        }

        super.cancelTasks();
    }

    private void acceptTapped() {
        // Ignores taps while an accept request is running; otherwise a new task is built, since an
        // AsyncTask can only be executed once.
        if (acceptCodeOfConductTask == null || acceptCodeOfConductTask.getStatus() != AsyncTask.Status.RUNNING) {
            acceptCodeOfConductTask = new AcceptCodeOfConductTask(this);
            AcceptCodeOfConductTask.Args args = acceptCodeOfConductTask.new Args(tenantCode);
            acceptCodeOfConductTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    /**
     * LoginActivity has already stored the credentials and added the organization to the user's
     * organizations. Both are removed again: with the credentials kept, the login screen would
     * sign in by itself and bring this screen back at once, and a later launch would open the
     * organization without the code having been accepted.
     */
    private void decline() {
        // Credentials are cleared before the database record, and a failing record removal is only
        // logged, so the user still reaches the login screen.
        PreferencesManager.clearCredentials(this, tenantCode);
        try {
            MyOrg myOrg = getApplicationManager().getUserDataDb().myOrgDao().get(tenantCode);
            if (myOrg != null) {
                getApplicationManager().getUserDataDb().myOrgDao().delete(myOrg);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to remove organization record: " + ex.getMessage());
        }

        // The login screen opens for the same organization; finish() drops this screen so Back
        // cannot return to it.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("TenantCode", tenantCode);
        startActivity(intent);
        finish();
    }

    private void dismissLoadingDialog() {
        // Looked up by tag rather than held in a field, because the dialog shown by one task may
        // be closed by another; dismissAllowingStateLoss avoids an exception if the activity state
        // was already saved.
        LoadingDialog loadingDialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    //region Async Tasks
    public class GetCodeOfConductTask extends AsyncTask<GetCodeOfConductTask.Args, Void, NetworkResponse> {
        private Context context;

        public class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }

        public GetCodeOfConductTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown under the tag dismissLoadingDialog looks for.
            LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            // params[0] is the single Args built in onCreate.
            return NetworkManager.getInstance().getCodeOfConduct(context, params[0].tenantCode);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);

            dismissLoadingDialog();

            if (result.success) {
                String body = (String) result.data;
                // A null body shows as empty text instead of being passed to fromHtml.
                conductText.setText(HtmlCompat.fromHtml(body != null ? body : "", HtmlCompat.FROM_HTML_MODE_LEGACY));
                accept.setEnabled(true);
            } else if (getString(R.string.LoginMessageInvalidCredentials).equals(result.message)) {
                decline();
            } else {
                Log.e(TAG, "GetCodeOfConductTask failed: " + result.message);
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class AcceptCodeOfConductTask extends AsyncTask<AcceptCodeOfConductTask.Args, Void, NetworkResponse> {
        private Context context;
        /**
         * Kept from doInBackground so onPostExecute can hand the same tenant code to
         * GetCommunitiesTask.
         */
        private String tenantCode;

        public class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }

        public AcceptCodeOfConductTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.DialogMessageAcceptingConduct));
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            tenantCode = params[0].tenantCode;
            return NetworkManager.getInstance().acceptCodeOfConduct(context, tenantCode);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);

            if (result.success) {
                // The loading dialog stays up until the communities are loaded.
                getCommunitiesTask = new GetCommunitiesTask(context);
                // The communities task closes the dialog and opens the organization when it
                // finishes.
                GetCommunitiesTask.Args args = getCommunitiesTask.new Args(tenantCode);
                getCommunitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            } else {
                // On failure no later task will close the dialog, so it is dismissed here before
                // deciding what to tell the user.
                dismissLoadingDialog();

                // Any other failure leaves the screen open with Accept enabled, so the user can
                // tap again.
                if (getString(R.string.LoginMessageInvalidCredentials).equals(result.message)) {
                    decline();
                } else {
                    Log.e(TAG, "AcceptCodeOfConductTask failed: " + result.message);
                    Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The same as LoginActivity's GetCommunitiesTask, which as an inner class of LoginActivity
     * cannot run here: a failure is only logged, and the organization opens either way.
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
            return NetworkManager.getInstance().getMyCommunities(context, params[0].tenantCode);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);

            // Closes the dialog the accept task left up, whatever the outcome of this request.
            dismissLoadingDialog();

            if (result.success) {
                try {
                    // Only the raw list type is checked; a response of another type is caught
                    // below and logged.
                    ArrayList communities = (ArrayList) result.data;
                    getApplicationManager().setMyCommunities(communities);
                } catch (Exception ex) {
                    Log.e(TAG, "Received a success response, but was unable to add communities to the menu: " + ex.getMessage());
                }
            } else {
                Log.e(TAG, "GetCommunitiesTask failed: " + result.message);
            }

            // Reached on both success and failure, so the organization opens even without its
            // communities list.
            getApplicationManager().setSelectedOrg(org);

            Intent intent = new Intent(ConductActivity.this, WidgetOnboardingActivity.class);
            startActivity(intent);
            // finishAffinity closes this screen and the ones below it in the task, so Back from
            // onboarding cannot return to the conduct or login screens.
            finishAffinity();
        }
    }
    //endregion
}
