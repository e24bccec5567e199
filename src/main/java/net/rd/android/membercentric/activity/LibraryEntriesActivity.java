package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.LibraryEntriesFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Hosts LibraryEntriesFragment for one library. The extras LibraryKey, LibraryName,
 * LibraryDescription (optional), CommunityName, CommunityKey, Entries (int) and ShowCommunity are
 * passed on as the fragment's arguments under the same names.
 */
public class LibraryEntriesActivity extends BaseActivity {
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_fragmentstub );

        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        Organization org = getApplicationManager().getSelectedOrg();
        // Without a selected organization the layout stays an empty stub and no fragment is added.
        if( org == null ) return;

        setUpActionBar( getSupportActionBar(), getString( R.string.LibrariesLibrariesHeader ), org.getMainColor() );

        LibraryEntriesFragment f = new LibraryEntriesFragment();

        Bundle args = new Bundle();
        // Missing strings are passed on as null and a missing count as 0.
        args.putString( "LibraryKey", getIntent().getStringExtra( "LibraryKey" ) );
        args.putString( "LibraryName", getIntent().getStringExtra( "LibraryName" ) );
        args.putString( "LibraryDescription", getIntent().getStringExtra( "LibraryDescription" ) );
        args.putString( "CommunityName", getIntent().getStringExtra( "CommunityName" ) );
        args.putString( "CommunityKey", getIntent().getStringExtra( "CommunityKey" ) );
        args.putInt( "Entries", getIntent().getIntExtra( "Entries", 0 ) );
        // A missing flag keeps the fragment's own default of showing the community.
        args.putBoolean( "ShowCommunity", getIntent().getBooleanExtra( "ShowCommunity", true ) );

        f.setArguments( args );

        getSupportFragmentManager().beginTransaction().replace( R.id.fragmentStub, f, "LibraryEntriesFragment" ).commit();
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
