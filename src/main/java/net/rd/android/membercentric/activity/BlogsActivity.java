/*
 * Hosts BlogsFragment in the shared fragment-stub layout, passing the community key, the
 * membership flag and the unpublished flag from the launching intent. The ShowUnpublished extra
 * also picks the toolbar title: the unpublished label when true, otherwise the activity's own
 * title. If no organization is selected, it stops after setting the toolbar and the stub stays
 * empty.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.BlogsFragment;
import net.rd.android.membercentric.model.Organization;

public class BlogsActivity extends BaseActivity {
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_fragmentstub );

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar( toolbar );

        Organization org = getApplicationManager().getSelectedOrg();
        if( org == null ) return;

        ActionBar actionBar = getSupportActionBar();

        // A missing extra counts as false, so the regular title is used.
        if( getIntent().getBooleanExtra("ShowUnpublished", false) ) {
            setUpActionBar( actionBar, getString( R.string.BlogsActivityLabelUnpublished ), org.getMainColor() );
        } else {
            setUpActionBar( actionBar, getTitle().toString(), org.getMainColor() );
        }

        BlogsFragment f = new BlogsFragment();

        Bundle args = new Bundle();
        // Passed through as is, so the fragment receives null when the intent has no CommunityKey.
        args.putString( "CommunityKey",getIntent().getStringExtra( "CommunityKey" ) );
        args.putBoolean( "IsCommunityMember", getIntent().getBooleanExtra("IsCommunityMember",false) );
        args.putBoolean( "ShowUnpublished", getIntent().getBooleanExtra("ShowUnpublished",false) );

        f.setArguments( args );

        // replace swaps out whatever fragment already occupies the stub.
        getSupportFragmentManager().beginTransaction().replace( R.id.fragmentStub, f,"BlogsFragment" ).commit();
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
