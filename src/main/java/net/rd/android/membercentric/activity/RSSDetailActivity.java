package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.RSSPagerFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Hosts RSSPagerFragment, which pages through the feed items held by the ApplicationManager
 * starting at the "idx" extra. The "Title" extra (the feed's name) is the first title and is
 * passed on as the fragment's "PageSubtitle"; the fragment then shows the item's title with the
 * feed's name below it.
 */
public class RSSDetailActivity extends BaseActivity {
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_fragmentstub );

        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        Organization org = getApplicationManager().getSelectedOrg();
        // Without a selected organization the layout stays an empty stub and no fragment is added.
        if( org == null ) return;

        String feedName = getIntent().getStringExtra( "Title" );
        setUpActionBar( getSupportActionBar(), feedName != null ? feedName : getString( R.string.MainMenuNewsLabel ), org.getMainColor() );

        RSSPagerFragment f = new RSSPagerFragment();

        Bundle args = new Bundle();
        // A missing "idx" extra becomes 0.
        args.putInt( "idx", getIntent().getIntExtra( "idx", 0 ) );
        // The fragment reads the feed name as "PageSubtitle"; a missing "Title" is passed on as null.
        args.putString( "PageSubtitle", feedName );

        f.setArguments( args );

        getSupportFragmentManager().beginTransaction().replace( R.id.fragmentStub, f, "RSSPagerFragment" ).commit();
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
