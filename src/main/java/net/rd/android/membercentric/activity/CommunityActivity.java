/*
 * Hosts CommunityFragment in the shared fragment stub, forwarding the CommunityKey and
 * CommunityName extras, under a toolbar tinted with the selected organization's main color.
 * Without a selected organization it stops after setting the toolbar, so the stub stays empty. The
 * home arrow finishes the activity.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.CommunityFragment;
import net.rd.android.membercentric.model.Organization;

public class CommunityActivity extends BaseActivity {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_fragmentstub );

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar( toolbar );

        Organization org = getApplicationManager().getSelectedOrg();
        if( org == null ) return;

        setUpActionBar( getSupportActionBar(), getTitle().toString(), org.getMainColor() );

        CommunityFragment f = new CommunityFragment();

        Bundle args = new Bundle();
        // Both extras are forwarded unchanged and may be null if the launching intent left them
        // out.
        args.putString( "CommunityKey", getIntent().getStringExtra( "CommunityKey" ) );
        args.putString( "CommunityName", getIntent().getStringExtra( "CommunityName" ) );
        f.setArguments( args );

        // The tag lets the fragment be found later through the fragment manager.
        getSupportFragmentManager().beginTransaction().replace( R.id.fragmentStub, f,"CommunityFragment" ).commit();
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
