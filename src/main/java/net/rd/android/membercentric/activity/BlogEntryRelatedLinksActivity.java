/*
 * Shows a blog entry's related links through a hosted fragment and, in parallel, loads the
 * selected organization's contacts on a background thread. onCreate sets up the toolbar, starts
 * the contacts task and then attaches the fragment with the "idx" and "IsCommunityMember" extras
 * from the launching intent. When the task succeeds it refills the shared contacts list in place
 * and asks the fragment to rebuild its view if it is resumed. If no organization is selected,
 * onCreate returns before either the task or the fragment is created.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.fragment.BlogEntryRelatedLinksFragment;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

/**
 * This class hosts the BlogEntryRelatedLinksFragment, which really owns the UI, and loads the contacts list.
 */

public class BlogEntryRelatedLinksActivity extends BaseActivity {
    private static final String TAG = "BlogRelLinksActivity";

    /**
     * Most recent contacts task; loadContacts replaces it without checking whether an earlier one
     * is still running.
     */
    private GetContactsTask getContactsTask;

    /**
     * Starts empty and is filled when the contacts task succeeds; the fragment keeps this very
     * list. It stays empty if the load fails.
     */
    private ArrayList<Person> contacts;

    /**
     * Stays null if onCreate returns early for a missing organization, which is why onPostExecute
     * checks it before calling setUpView.
     */
    private BlogEntryRelatedLinksFragment f;

    public BlogEntryRelatedLinksActivity() {
        getContactsTask = null;

        contacts = new ArrayList<Person>();

        f = null;
    }

    /**
     * Initializes the UI and fragment to display
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_fragmentstub );

        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        Organization org = getApplicationManager().getSelectedOrg();
        // With no selected organization there is no tenant code for the contacts request, so the
        // stub layout is left without a fragment.
        if( org == null ) return;

        setUpActionBar( getSupportActionBar(), getTitle().toString(), org.getMainColor() );

        // The task starts before the fragment is created, so its result may arrive before or after
        // the fragment resumes; onPostExecute handles both cases.
        loadContacts( false );

        f = new BlogEntryRelatedLinksFragment();

        Bundle args = new Bundle();
        // Defaults to 0 when the launching intent has no "idx" extra.
        args.putInt( "idx", getIntent().getIntExtra( "idx", 0 ) );
        args.putBoolean( "IsCommunityMember", getIntent().getBooleanExtra("IsCommunityMember",false) );

        f.setArguments( args );

        getSupportFragmentManager().beginTransaction().replace( R.id.fragmentStub, f, "BlogEntryRelatedLinksFragment" ).commit();
    }

    /**
     * Reads the selected organization again without a null check; its only caller, onCreate, has
     * already returned when that organization is null.
     */
    private void loadContacts( boolean forceRefresh ) {
        Organization org = getApplicationManager().getSelectedOrg();
        getContactsTask = new GetContactsTask( this );
        GetContactsTask.Args gctArgs = getContactsTask.new Args( org.getTenantCode(), forceRefresh );
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        getContactsTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, gctArgs);
    }

    /**
     * The same list before and after the contacts load; it is filled in place.
     */
    public ArrayList<Person> getContacts() {
        return contacts;
    }

    /**
     * Processing a tap on the actionbar's HOME button (ie the back arrow).
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Only the home arrow is handled here; every other item goes to the superclass.
        switch( item.getItemId() ) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected( item );
    }

    /**************************************************************************
     * BACKGROUND TASKS
     **************************************************************************/

    public class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse> {
        /**
         * Carries the tenant code and refresh flag from loadContacts to doInBackground.
         */
        protected class Args {
            public String tenantCode;
            public boolean forceRefresh;

            public Args( String code, boolean refresh ) {
                this.tenantCode = code;
                this.forceRefresh = refresh;
            }
        }

        private Context context;

        public GetContactsTask( Context c ) {
            context = c;
        }

        @Override
        protected NetworkResponse doInBackground( GetContactsTask.Args... args ) {
            // Only the first argument is read; loadContacts always passes exactly one.
            GetContactsTask.Args a = args[0];

            return NetworkManager.getInstance().getContacts( context, a.tenantCode, false, a.forceRefresh );
        }

        @Override
        protected void onPostExecute( NetworkResponse response ) {
            super.onPostExecute( response );

            // onPostExecute runs on the UI thread, so the list and the fragment can be touched
            // here directly.
            if( response.success ) {
                try {
                    // A null data value passes this cast, clear then empties the list, and addAll
                    // throws; the catch below logs it and the list stays empty.
                    ArrayList<Person> loaded = (ArrayList<Person>)response.data;
                    contacts.clear();
                    contacts.addAll( loaded );

                    // The fragment checked who may add links before the contacts were in ("Only
                    // My Contacts"), so it checks again.
                    if( f != null && f.isResumed() ) f.setUpView();
                }
                catch( Exception e ) {
                    Log.e( TAG, "Unable to parse contacts list response: " + e.getMessage() );
                    // The stack trace is printed only when the exception has no message, since the
                    // log line above would then carry nothing useful.
                    if( e.getMessage() == null ) e.printStackTrace();
                }
            }
            else if( !response.success && response.message != null && response.message.equals( getString( R.string.LoginMessageInvalidCredentials ) ) ) {
                // Matching the invalid-credentials message sends the user to log in; the list
                // stays empty.
                promptForLogin( BlogEntryRelatedLinksActivity.this );
            }
            else {
                // Any other failure is only logged, and the list keeps its earlier contents.
                Log.e( TAG, "GetContactsTask failed: " + response.message );
            }
        }
    }
}
