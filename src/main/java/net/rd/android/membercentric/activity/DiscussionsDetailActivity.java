package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.DiscussionMessagesPagerFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Hosts DiscussionMessagesPagerFragment, which pages through a thread's posts starting at the
 * "idx" extra. The extras idx, ThreadKey, DiscussionKey, DiscussionOriginalMessageKey and
 * DiscussionThreadAuthorKey are passed on as the fragment's arguments under the same names; the
 * fragment replaces the title and subtitle with the shown post's.
 */
public class DiscussionsDetailActivity extends BaseActivity {
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_fragmentstub );

        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        Organization org = getApplicationManager().getSelectedOrg();
        // Without a selected organization the layout stays an empty stub and no fragment is added.
        if( org == null ) return;

        setUpActionBar( getSupportActionBar(), getString( R.string.ThreadActivityLabel ), org.getMainColor() );

        DiscussionMessagesPagerFragment f = new DiscussionMessagesPagerFragment();

        Bundle args = new Bundle();
        // A missing "idx" extra becomes 0.
        args.putInt( "idx", getIntent().getIntExtra( "idx", 0 ) );
        args.putString( "ThreadKey", getIntent().getStringExtra( "ThreadKey" ) );
        args.putString( "DiscussionKey", getIntent().getStringExtra( "DiscussionKey" ) );
        args.putString( "DiscussionOriginalMessageKey", getIntent().getStringExtra( "DiscussionOriginalMessageKey" ) );
        args.putString( "DiscussionThreadAuthorKey", getIntent().getStringExtra( "DiscussionThreadAuthorKey" ) );

        f.setArguments( args );

        getSupportFragmentManager().beginTransaction().replace( R.id.fragmentStub, f, "DiscussionMessagesPagerFragment" ).commit();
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
