package net.rd.android.membercentric.activity;

import android.util.Log;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.room.MyOrg;

/**
 * The organization search of OrgSearchActivity, offering only the organizations that are not yet
 * among the user's organizations. A tap opens that organization's login; signing in there adds it.
 */
public class OrgAddActivity extends OrgSearchActivity {
    private static final String TAG = "OrgAddActivity";

    /**
     * Lowercased tenant codes of the saved organizations, read on first use.
     */
    private Set<String> myTenantCodes;

    /**
     * Titled like the drawer row and coloured with the selected organization; up goes back to it.
     */
    @Override
    protected void setUpToolbar() {
        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null) {
            setUpActionBar(getSupportActionBar(), getString(R.string.MainMenuMyOrgsAddLabel), org.getMainColor());
        } else {
            setTitle(R.string.MainMenuMyOrgsAddLabel);
            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The user asked to add an organization, so even a single one is offered rather than opened.
     */
    @Override
    protected boolean isAutoLoginAllowed() {
        return false;
    }

    @Override
    protected boolean isListed(Organization org) {
        if (myTenantCodes == null) {
            myTenantCodes = new HashSet<>();
            try {
                for (MyOrg myOrg : getApplicationManager().getUserDataDb().myOrgDao().getAll()) {
                    myTenantCodes.add(myOrg.getTenantCode().toLowerCase(Locale.getDefault()));
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to load user's selected organizations: " + ex.getMessage());
            }
        }

        return !myTenantCodes.contains(org.getTenantCode().toLowerCase(Locale.getDefault()));
    }
}
