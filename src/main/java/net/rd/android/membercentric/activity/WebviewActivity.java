/*
 * Shows web content in one hosted fragment, with the action bar colored and titled for the
 * selected organization. Both the hardware back key and the toolbar Up button are passed to that
 * fragment so it can handle navigation itself.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.WebviewFragment;
import net.rd.android.membercentric.model.Organization;

public class WebviewActivity extends BaseActivity {
	
	/**
	 * Set only once onCreate gets past the org check. While it is null, back presses fall through
	 * to the default activity behavior.
	 */
	WebviewFragment f = null;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_fragmentstub);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        Organization o = getApplicationManager().getSelectedOrg();
        // With no selected org the activity returns early, leaving an empty stub and no fragment.
        if (o == null) {
        	return;
        }
        
        String activityTitle = getIntent().getStringExtra("Title");
        setUpActionBar(getSupportActionBar(), activityTitle, o.getLongName(), o.getMainColor());
        
        f = new WebviewFragment();
        Bundle args = new Bundle();
        // Body and URL are copied unchanged from the launching intent, and either may be null if
        // the caller left it out.
        args.putString("Body", getIntent().getStringExtra("Body"));
        args.putString("URL", getIntent().getStringExtra("URL"));
        f.setArguments(args);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragmentStub, f, "WebViewFragment");
        ft.commit();
    }
    
    @Override
    public void onBackPressed() {
    	if(f != null) {
    		f.backButtonPressed();
    	}
    	else {
    		super.onBackPressed();
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    		// Up is treated like back, so both paths reach the fragment.
    		case android.R.id.home:
    			onBackPressed();
    			return true;
    	}
    	
        return super.onOptionsItemSelected(item);
    }

}
