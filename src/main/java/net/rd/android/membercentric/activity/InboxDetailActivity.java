package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.InboxMessagesPagerFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Hosts InboxMessagesPagerFragment, which pages through the inbox items held by the
 * ApplicationManager starting at the "idx" extra. The extras MessageType ("InboxMessage",
 * "FriendRequest" or "CommunityInvitation"), idx and isSent (given only for sent items) are
 * passed on as the fragment's arguments under the same names.
 */
public class InboxDetailActivity extends BaseActivity {
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_fragmentstub );

        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        Organization org = getApplicationManager().getSelectedOrg();
        // Without a selected organization the layout stays an empty stub and no fragment is added.
        if( org == null ) return;

        boolean isSent = getIntent().getBooleanExtra( "isSent", false );
        setUpActionBar( getSupportActionBar(),
                getString( isSent ? R.string.InboxSentItemsActivityLabel : R.string.InboxActivityLabel ),
                org.getMainColor() );

        InboxMessagesPagerFragment f = new InboxMessagesPagerFragment();

        Bundle args = new Bundle();
        // A missing type is passed on as null, for which the fragment uses "InboxMessage".
        args.putString( "MessageType", getIntent().getStringExtra( "MessageType" ) );
        // A missing "idx" extra becomes 0.
        args.putInt( "idx", getIntent().getIntExtra( "idx", 0 ) );
        args.putBoolean( "isSent", isSent );

        f.setArguments( args );

        getSupportFragmentManager().beginTransaction().replace( R.id.fragmentStub, f, "InboxMessagesPagerFragment" ).commit();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                return true;
        }
        return super.onOptionsItemSelected( item );
    }
}
