package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.UserProfileFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Hosts UserProfileFragment for the contact named by the "ContactKey" extra, passed on as the
 * fragment's "ContactKey" argument.
 */
public class UserProfileActivity extends BaseActivity {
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

        UserProfileFragment f = new UserProfileFragment();

        Bundle args = new Bundle();
        // A missing key is passed on as "", which the fragment takes as the signed-in user.
        String contactKey = getIntent().getStringExtra( "ContactKey" );
        args.putString( "ContactKey", contactKey != null ? contactKey : "" );

        f.setArguments( args );

        getSupportFragmentManager().beginTransaction().replace( R.id.fragmentStub, f, "UserProfileFragment" ).commit();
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
