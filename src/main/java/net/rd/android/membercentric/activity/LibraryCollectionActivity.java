package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.LibraryCollectionFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Hosts LibraryCollectionFragment for the "CollectionType" extra ("Latest", "Favorite" or "My").
 * The fragment sets the collection's title itself.
 */
public class LibraryCollectionActivity extends BaseActivity {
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

        LibraryCollectionFragment f = new LibraryCollectionFragment();

        Bundle args = new Bundle();
        // The fragment requires the collection type; the launchers always pass it.
        args.putString( "CollectionType", getIntent().getStringExtra( "CollectionType" ) );

        f.setArguments( args );

        getSupportFragmentManager().beginTransaction().replace( R.id.fragmentStub, f, "LibraryCollectionFragment" ).commit();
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
