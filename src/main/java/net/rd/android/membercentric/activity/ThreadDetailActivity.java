package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.ThreadFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Hosts ThreadFragment for one thread. The extras ThreadKey and DiscussionKey are passed on as the
 * fragment's arguments under the same names; the fragment sets the discussion's name as subtitle.
 */
public class ThreadDetailActivity extends BaseActivity {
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

        ThreadFragment f = new ThreadFragment();

        Bundle args = new Bundle();
        args.putString( "ThreadKey", getIntent().getStringExtra( "ThreadKey" ) );
        args.putString( "DiscussionKey", getIntent().getStringExtra( "DiscussionKey" ) );

        f.setArguments( args );

        getSupportFragmentManager().beginTransaction().replace( R.id.fragmentStub, f, "ThreadFragment" ).commit();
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
