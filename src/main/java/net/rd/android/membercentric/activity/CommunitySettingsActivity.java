/*
 * Lets the user pick the push-notification level for one community discussion (all, mine or none),
 * mark that discussion as the default one, or leave the community. onCreate reads the keys from
 * the intent and stored preferences, wires the rows and starts GetSubscriptionTask, whose result
 * checks the row that matches the server's current option. The save menu item runs updateSettings,
 * which sends the chosen level through ApplicationManager, sets or clears the stored default
 * discussion, and finishes. The leave item asks for confirmation, then LeaveCommunityTask calls
 * the server and, on success, sets the subscription to "none" and finishes. Both tasks show a
 * LoadingDialog tagged "LoadingDialog" while running and remove it afterwards.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Organization;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunitySettingsActivity extends BaseActivity {
    private static final String TAG = "CommSettingsAct";

    /**
     * Set in onCreate from the selected organization and reused by the preference and subscription
     * calls.
     */
    private String tenantCode;
    /**
     * The user's own contact key for this tenant, read from preferences; it is used both to fetch
     * and to update the subscription.
     */
    private String contactKey;
    private String communityKey;
    private String discussionKey;
    private String communityName;

    /**
     * Set in onPostExecute to the server's SubscriptionOption, or "" when nothing could be parsed.
     */
    private String existingSubOption;

    /**
     * The all, mine and none rows act as one radio group, while the default row toggles on its
     * own.
     */
    private RelativeLayout allRow;
    private RelativeLayout mineRow;
    private RelativeLayout noneRow;
    private RelativeLayout defaultRow;

    private CheckBox allToggle;
    private CheckBox mineToggle;
    private CheckBox noneToggle;
    private CheckBox defaultToggle;

    private TextView allLabel;
    private TextView mineLabel;
    private TextView noneLabel;
    private TextView defaultLabel;

    /**
     * The single source of truth for the default choice; defaultToggle only mirrors it.
     */
    private Boolean isDefault;
    /**
     * The stored default discussion key as read in onCreate; updateSettings compares it with
     * discussionKey to decide whether anything needs to be written.
     */
    private String defaultDiscussion;

    /**
     * Kept so that leaveCommunity and getSubscription can skip starting a second task while one is
     * running.
     */
    private LeaveCommunityTask leaveCommunityTask;
    private GetSubscriptionTask getSubscriptionTask;

    public CommunitySettingsActivity() {
        isDefault = false;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.community_settings_activity );

        Organization org = getApplicationManager().getSelectedOrg();
        // Returning here leaves every view field unbound, so the rest of the class depends on
        // onCreate having got past this check.
        if( org == null ) return;

        tenantCode = org.getTenantCode();
        contactKey = PreferencesManager.getSelfContactKey( this, tenantCode );
        discussionKey = getIntent().getStringExtra( "DiscussionKey" );
        communityKey = getIntent().getStringExtra( "CommunityKey" );
        communityName = getIntent().getStringExtra( "CommunityName" );

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar( toolbar );
        setUpActionBar( getSupportActionBar(), getString( R.string.CommunitySettingsActivityLabel ), communityName, org.getMainColor(), true );

        // Configure UI Elements
        allRow = findViewById( R.id.allRow );
        mineRow = findViewById( R.id.mineRow );
        noneRow = findViewById( R.id.noneRow );
        defaultRow = findViewById( R.id.defaultRow );
        allToggle = findViewById( R.id.allToggle );
        mineToggle = findViewById( R.id.mineToggle );
        noneToggle = findViewById( R.id.noneToggle );
        defaultToggle = findViewById( R.id.defaultToggle );
        allLabel = findViewById( R.id.allLabel );
        mineLabel = findViewById( R.id.mineLabel );
        noneLabel = findViewById( R.id.noneLabel );
        defaultLabel = findViewById( R.id.defaultLabel );

        // The same organization as org above, so the labels take its main color.
        int color = getApplicationManager().getSelectedOrg().getMainColor();
        allLabel.setTextColor( color );
        mineLabel.setTextColor( color );
        noneLabel.setTextColor( color );
        defaultLabel.setTextColor( color );

        // Pull the current status from the server and select the right row
        getSubscription( contactKey, discussionKey );

        // Set up listeners on each row
        allRow.setOnClickListener( ( View v ) -> {
                // Clearing all three first leaves exactly one level checked; until the server
                // replies none may be checked, and updateSettings then saves "none".
                resetToggles();
                allToggle.setChecked( true );
        });
        mineRow.setOnClickListener( ( View v ) -> {
                resetToggles();
                mineToggle.setChecked( true );
        });
        noneRow.setOnClickListener( ( View v ) -> {
                resetToggles();
                noneToggle.setChecked( true );
        });
        defaultRow.setOnClickListener( ( View v ) -> {
                // Each tap flips isDefault and the checkbox follows it, so two taps return both to
                // their starting state.
                isDefault = !isDefault; // toggle
                if (isDefault) defaultToggle.setChecked( true );
                else defaultToggle.setChecked( false );
        });

        defaultDiscussion = PreferencesManager.getDefaultDiscussion( this, tenantCode );
        // If the stored default is this discussion's key, the default row starts checked; for
        // example, stored "A" and discussionKey "A" give isDefault true.
        if (defaultDiscussion.equals(discussionKey)) {
            isDefault = true;
            defaultToggle.setChecked( true );
        }

    }

    /**
     * Builds the saved level from the checkboxes, checking all, then mine, and falling back to
     * "none"; for example, only mineToggle checked gives "mine", and nothing checked gives "none".
     */
    private void updateSettings() {

        String subscriptionChoice = null;

        if (allToggle.isChecked()) {
            subscriptionChoice = "all";
        }
        else if (mineToggle.isChecked()) {
            subscriptionChoice = "mine";
        }
        else {
            subscriptionChoice = "none";
        }

        // Update the push subscription choice
        getApplicationManager().updateCommunityPushSubscription( tenantCode, contactKey, discussionKey, subscriptionChoice );

        // Preferences are written only when the choice changed: isDefault true with stored "A" and
        // this key "B" sets the default to "B"; isDefault false with stored "B" clears it; any
        // other case leaves it alone.
        if (isDefault && !defaultDiscussion.equals(discussionKey)) {
            // Set the default discussion.
            PreferencesManager.setDefaultDiscussion( this, tenantCode, discussionKey );
        }
        else if (!isDefault && defaultDiscussion.equals( discussionKey )) {
            // Clear default
            PreferencesManager.clearDefaultDiscussion( this, tenantCode );
        }

        // The activity finishes right after the update call returns, without waiting for any
        // further result.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.community_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if( item.getItemId() == android.R.id.home ) {
            // Respond to the action bar's Up/Home button
            finish();
            return true;
        }
        // Nothing is saved unless the user picks save; the home arrow finishes and discards any
        // toggle changes.
        if( item.getItemId() == R.id.save ) {
            // Apply changed settings and go back to the previous activity
            updateSettings();
            return true;
        }
        if( item.getItemId() == R.id.leave ) {
            displayLeaveCommunityPrompt();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * Clears only the three level checkboxes; the default toggle is left as it is.
     */
    private void resetToggles() {
        allToggle.setChecked( false );
        mineToggle.setChecked( false );
        noneToggle.setChecked( false );
    }

    /**************************************************************************
     * BACKGROUND TASKS
     **************************************************************************/

    public class GetSubscriptionTask extends AsyncTask<GetSubscriptionTask.Args, Void, NetworkResponse> {
        /**
         * Bundles the keys that getSubscription passes to doInBackground.
         */
        protected class Args {
            public String tenantCode;
            public String contactKey;
            public String discussionKey;

            public Args( String tenantCode, String contactKey, String discussionKey ) {
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
                this.discussionKey = discussionKey;
            }
        }

        private Context context;

        public GetSubscriptionTask( Context c ) {
            context = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown under a fixed tag so onPostExecute can find and remove it.
            LoadingDialog.newInstance( getString( R.string.DialogMessageLoadingCommunitySettings ) ).show( getSupportFragmentManager(), "LoadingDialog" );
        }

        @Override
        protected NetworkResponse doInBackground( GetSubscriptionTask.Args... args ) {
            GetSubscriptionTask.Args a = args[0];

            // Only the first argument is used; getSubscription passes exactly one.
            return NetworkManager.getInstance().getCommunityNotificationStatus( context, a.tenantCode, a.contactKey, a.discussionKey );
        }

        @Override
        protected void onPostExecute( NetworkResponse response ) {
            super.onPostExecute( response );

            // Dismiss loading dialog
            try {
                // Removed with commitAllowingStateLoss so dismissal still works after the
                // activity's state has been saved; any exception is caught so that the result is
                // still handled.
                LoadingDialog dialog = (LoadingDialog)getSupportFragmentManager().findFragmentByTag( "LoadingDialog" );
                if( dialog != null && dialog.getActivity() != null ) {   // null activity means it was already dismissed
                    getSupportFragmentManager().beginTransaction().remove( dialog ).commitAllowingStateLoss();
                }
            }
            catch( Exception e ) {
                Log.e( TAG, "Failed to dismiss loading dialog: " + e.getMessage() );
            }

            if( response.success ) {
                String profileData = (String)response.data;
                // With no data the toggles keep their current state.
                if( profileData == null ) {
                    Log.d( TAG, "Profile data not loaded yet; aborting view setup" );
                    return;
                }

                if( profileData != null ) {
                    JSONObject subData = null;
                    try {
                        // A parse failure leaves subData null, so existingSubOption stays "" and
                        // no toggle changes.
                        subData = new JSONObject( profileData );
                    }
                    catch( JSONException e ) {
                        Log.e( TAG, "Error trying to parse JSON data: " + e.getMessage() );
                    }

                    existingSubOption = "";

                    if( subData != null ) {
                        // optString returns "" for a missing key, which the length check treats as
                        // no option, leaving the toggles untouched.
                        existingSubOption = subData.optString( "SubscriptionOption" );
                        if (existingSubOption.length() > 0) {
                            resetToggles();

                            // Matching ignores case, and any other non-empty value selects none;
                            // for example "MINE" checks mine, while "daily" checks none.
                            if (existingSubOption.equalsIgnoreCase( "all" )) {
                                allToggle.setChecked( true );
                            }
                            else if (existingSubOption.equalsIgnoreCase( "mine" )) {
                                mineToggle.setChecked( true );
                            }
                            else {
                                noneToggle.setChecked( true );
                            }
                        }
                    }
                }
                else {
                    Log.e( TAG, "GetSubscriptionTask response was null" );
                }
            }
            else {
                // A failed fetch is only logged; the toggles keep their defaults, and no login
                // prompt is shown here.
                Log.e( TAG, "GetSubscriptionTask failed: " + response.message );
            }
        }
    }

    private void getSubscription( String contactKey, String discussionKey ) {
        // A new task is created unless the last one is RUNNING, so repeated calls during a fetch
        // are ignored.
        if( getSubscriptionTask == null || !getSubscriptionTask.getStatus().equals( AsyncTask.Status.RUNNING ) ) {
            Organization org = getApplicationManager().getSelectedOrg();
            getSubscriptionTask = new GetSubscriptionTask( this );
            GetSubscriptionTask.Args gstArgs = getSubscriptionTask.new Args( org.getTenantCode(), contactKey, discussionKey );
            getSubscriptionTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, gstArgs );
        }
    }

    private void displayLeaveCommunityPrompt() {
        YesNoDialog dialog = YesNoDialog.newInstance( this, 0, getString( R.string.CommunityLeaveDialogTitle ), getString( R.string.CommunityLeaveDialogMessage ), getString( android.R.string.yes ), getString( android.R.string.cancel ) );
        dialog.setYesNoDialogListener( new YesNoDialogListener() {
            @Override
            public void onPositiveActionSelected() {
                // Only the positive answer does anything; cancelling just closes the dialog.
                leaveCommunity();
            }

            @Override
            public void onNegativeActionSelected() {

            }
        } );
        dialog.show( getSupportFragmentManager(), "YesNoDialog" );
    }

    private void leaveCommunity() {
        Organization org = getApplicationManager().getSelectedOrg();
        if( org == null ) return;

        // The same guard as getSubscription: a second leave request is ignored while one is
        // running.
        if( leaveCommunityTask == null || !leaveCommunityTask.getStatus().equals( AsyncTask.Status.RUNNING ) ) {
            // The keys and name are captured now, so onPostExecute uses the values from the moment
            // the user confirmed.
            leaveCommunityTask = new LeaveCommunityTask( this, org.getTenantCode(), contactKey, discussionKey, communityKey, communityName );
            leaveCommunityTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        }
    }

    public class LeaveCommunityTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private String tenantCode;
        private String contactKey;
        private String discussionKey;
        private String communityKey;
        private String communityName;

        public LeaveCommunityTask( Context context, String tenantCode, String contactKey, String discussionKey, String communityKey, String communityName ) {
            this.context = context;
            this.tenantCode = tenantCode;
            this.contactKey = contactKey;
            this.discussionKey = discussionKey;
            this.communityKey = communityKey;
            this.communityName = communityName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadingDialog.newInstance( getString( R.string.DialogMessageLeavingCommunity ) ).show( getSupportFragmentManager(), "LoadingDialog" );
        }

        @Override
        protected NetworkResponse doInBackground( Void... v ) {
            // The server call needs only the tenant and community keys; contactKey and
            // discussionKey are used after success to stop push notifications.
            return NetworkManager.getInstance().leaveCommunity( context, tenantCode, communityKey );
        }

        @Override
        protected void onPostExecute( NetworkResponse response ) {
            super.onPostExecute( response );

            // Dismiss loading dialog
            try {
                LoadingDialog dialog = (LoadingDialog)getSupportFragmentManager().findFragmentByTag( "LoadingDialog" );
                if( dialog != null && dialog.getActivity() != null ) {   // null activity means it was already dismissed
                    getSupportFragmentManager().beginTransaction().remove( dialog ).commitAllowingStateLoss();
                }
            }
            catch( Exception e ) {
                Log.e( TAG, "Failed to dismiss loading dialog: " + e.getMessage() );
            }

            if( response.success ) {
                Log.d( TAG, "Left community successfully." );

                // Stop push notifications for the community that was left
                ApplicationManager.getInstance().updateCommunityPushSubscription( tenantCode, contactKey, discussionKey, "none" );

                try {
                    // "[name]" in the message is replaced with the community name; a failing toast
                    // is caught so that finish still runs.
                    Toast.makeText( context, getString( R.string.CommunityLeftSuccessfully ).replace( "[name]", communityName ), Toast.LENGTH_SHORT ).show();
                }
                catch( Exception e ) {
                    Log.e( TAG, "Exception caught while attempting to display toast after leaving community: " + e.getMessage() );
                }

                finish();
            }
            else if( !response.success && response.message != null && response.message.equals( getString( R.string.LoginMessageInvalidCredentials ) ) ) {
                promptForLogin( CommunitySettingsActivity.this );
            }
            else {
                // Any other failure is only logged, and the settings screen stays open.
                Log.e( TAG, "LeaveCommunityTask failed: " + response.message );
            }
        }
    }

}
