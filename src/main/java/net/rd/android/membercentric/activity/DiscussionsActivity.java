package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.DiscussionsFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Hosts DiscussionsFragment for one community's discussion. The extras DiscussionKey,
 * DiscussionName and IsCommunityMember are passed on as the fragment's arguments under the same
 * names; the fragment sets the title and the discussion's name as subtitle itself.
 */
public class DiscussionsActivity extends BaseActivity {
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_fragmentstub );

        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        Organization org = getApplicationManager().getSelectedOrg();
        // Without a selected organization the layout stays an empty stub and no fragment is added.
        if( org == null ) return;

        setUpActionBar( getSupportActionBar(), getString( R.string.DiscussionsActivityLabel ), org.getMainColor() );

        DiscussionsFragment f = new DiscussionsFragment();

        Bundle args = new Bundle();
        // Missing strings are passed on as null and a missing flag as false.
        args.putString( "DiscussionKey", getIntent().getStringExtra( "DiscussionKey" ) );
        args.putString( "DiscussionName", getIntent().getStringExtra( "DiscussionName" ) );
        args.putBoolean( "IsCommunityMember", getIntent().getBooleanExtra( "IsCommunityMember", false ) );

        f.setArguments( args );

        getSupportFragmentManager().beginTransaction().replace( R.id.fragmentStub, f, "DiscussionsFragment" ).commit();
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
