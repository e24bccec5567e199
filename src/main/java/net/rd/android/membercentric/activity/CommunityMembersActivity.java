/*
 * Uses the same setup as the other stub-hosting activities: set the toolbar, stop early if no
 * organization is selected, tint the action bar with the organization's color, then commit the
 * fragment with replace. The home arrow simply finishes the activity.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.CommunityMembersFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Hosts CommunityMembersFragment with the community key, name and member count from the
 * launching intent.
 */
public class CommunityMembersActivity extends BaseActivity {
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_fragmentstub );

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar( toolbar );

        Organization org = getApplicationManager().getSelectedOrg();
        // Stops before the fragment is created, so the stub stays empty.
        if( org == null ) return;

        setUpActionBar( getSupportActionBar(), getTitle().toString(), org.getMainColor() );

        CommunityMembersFragment f = new CommunityMembersFragment();

        Bundle args = new Bundle();
        args.putString( "CommunityKey", getIntent().getStringExtra( "CommunityKey" ) );
        args.putString( "CommunityName", getIntent().getStringExtra( "CommunityName" ) );
        // A missing MemberCount extra is passed on as 0.
        args.putInt( "MemberCount", getIntent().getIntExtra( "MemberCount", 0 ) );
        f.setArguments( args );

        // replace swaps out any fragment already in the stub; the tag lets it be looked up later.
        getSupportFragmentManager().beginTransaction().replace( R.id.fragmentStub, f, "CommunityMembersFragment" ).commit();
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
