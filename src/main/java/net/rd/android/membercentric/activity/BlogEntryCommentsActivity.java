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
import net.rd.android.membercentric.fragment.BlogEntryCommentsFragment;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

/**
 * This class hosts the BlogEntryCommentsFragment, which really owns the UI, and loads the contacts
 * list the fragment reads through getContacts(). The extras "idx" and "IsCommunityMember" are
 * passed on as the fragment's arguments under the same names.
 *
 * The contacts are loaded as in BlogEntryRelatedLinksActivity, whose task is tied to that activity.
 */
public class BlogEntryCommentsActivity extends BaseActivity {
    private static final String TAG = "BlogCommentsActivity";

    /**
     * A new task replaces this one on each load.
     */
    private GetContactsTask getContactsTask;

    /**
     * Starts empty and is filled when the contacts task succeeds; the fragment keeps this very
     * list. It stays empty if the load fails.
     */
    private ArrayList<Person> contacts;

    public BlogEntryCommentsActivity() {
        getContactsTask = null;

        contacts = new ArrayList<Person>();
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
        // Without a selected organization the activity stops here with an empty stub. No contacts
        // load and no fragment is added.
        if( org == null ) return;

        setUpActionBar( getSupportActionBar(), getString( R.string.LayoutCommentsHeader ), org.getMainColor() );

        // Contacts load while the fragment is set up, so the fragment may read getContacts()
        // before the result arrives.
        loadContacts( org.getTenantCode() );

        BlogEntryCommentsFragment f = new BlogEntryCommentsFragment();

        Bundle args = new Bundle();
        // A missing "idx" extra becomes 0 and a missing IsCommunityMember flag becomes false.
        args.putInt( "idx", getIntent().getIntExtra( "idx", 0 ) );
        args.putBoolean( "IsCommunityMember", getIntent().getBooleanExtra( "IsCommunityMember", false ) );

        f.setArguments( args );

        getSupportFragmentManager().beginTransaction().replace( R.id.fragmentStub, f, "BlogEntryCommentsFragment" ).commit();
    }

    private void loadContacts( String tenantCode ) {
        getContactsTask = new GetContactsTask( this );
        // Runs on the thread pool so it does not queue behind other AsyncTasks on the default
        // serial executor.
        getContactsTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, tenantCode );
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

    /**
     * Loads the contacts of the given tenant, from the cache when there is one.
     */
    private class GetContactsTask extends AsyncTask<String, Void, NetworkResponse> {
        private Context context;

        public GetContactsTask( Context c ) {
            context = c;
        }

        @Override
        protected NetworkResponse doInBackground( String... tenantCodes ) {
            return NetworkManager.getInstance().getContacts( context, tenantCodes[0], false, false );
        }

        @Override
        protected void onPostExecute( NetworkResponse response ) {
            super.onPostExecute( response );

            if( response.success ) {
                try {
                    // Unchecked cast. If data is not a list, the exception is logged and the
                    // previous contacts are kept.
                    ArrayList<Person> loaded = (ArrayList<Person>)response.data;
                    contacts.clear();
                    contacts.addAll( loaded );

                    // The fragment checked who may comment before the contacts were in ("Only My
                    // Contacts"), so it checks again.
                    BlogEntryCommentsFragment f = (BlogEntryCommentsFragment)getSupportFragmentManager().findFragmentByTag( "BlogEntryCommentsFragment" );
                    if( f != null && f.isResumed() ) f.setUpView();
                }
                catch( Exception e ) {
                    Log.e( TAG, "Unable to parse contacts list response: " + e.getMessage() );
                    if( e.getMessage() == null ) e.printStackTrace();
                }
            }
            else if( response.message != null && response.message.equals( getString( R.string.LoginMessageInvalidCredentials ) ) ) {
                promptForLogin( BlogEntryCommentsActivity.this );
            }
            else {
                Log.e( TAG, "GetContactsTask failed: " + response.message );
            }
        }
    }
}
