/*
 * Shows MentionLookupFragment in the shared fragment stub under a toolbar branded with the
 * selected organization's long name and main color, and closes when the toolbar's home button is
 * pressed.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.MentionLookupFragment;
import net.rd.android.membercentric.model.Organization;

public class MentionLookupActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragmentstub);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        Organization org = getApplicationManager().getSelectedOrg();
        // Without a selected organization the screen stays as the empty stub layout with no
        // fragment.
        if(org == null) {
            // App is in an illegal state, skip the rest of the setup.
            return;
        }

        setUpActionBar(getSupportActionBar(), getTitle().toString(), org.getLongName(), org.getMainColor());

        MentionLookupFragment fragment = new MentionLookupFragment();
        // Replaces whatever is in the stub, under the tag "ThreadFragment".
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "ThreadFragment").commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        // The toolbar's home (up) button closes this screen and returns to the previous one.
        if (itemID == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
