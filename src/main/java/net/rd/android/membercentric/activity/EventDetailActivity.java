package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.EventsPagerFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Hosts EventsPagerFragment, which pages through the events list held by the ApplicationManager
 * starting at the "idx" extra. The fragment replaces the title and subtitle with the shown
 * event's.
 */
public class EventDetailActivity extends BaseActivity {
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_fragmentstub );

        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        Organization org = getApplicationManager().getSelectedOrg();
        // Without a selected organization the layout stays an empty stub and no fragment is added.
        if( org == null ) return;

        setUpActionBar( getSupportActionBar(), getTitle().toString(), org.getMainColor() );

        EventsPagerFragment f = new EventsPagerFragment();

        Bundle args = new Bundle();
        // A missing "idx" extra becomes 0.
        args.putInt( "idx", getIntent().getIntExtra( "idx", 0 ) );

        f.setArguments( args );

        getSupportFragmentManager().beginTransaction().replace( R.id.fragmentStub, f, "EventsPagerFragment" ).commit();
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
