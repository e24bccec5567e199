/*
 * Lists the user's saved organizations, as MyOrg rows read from the user database, and turns a tap
 * into a choice of organization. The adapter is created once in onCreate and refilled on every
 * onResume. An empty or unreadable list sends the user to OrgSearchActivity instead. A tap maps
 * the row's tenant code to the catalog's Organization, then either selects it and opens
 * MainActivity or opens LoginActivity for it.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.room.MyOrg;

/**
 * Shown after a logout while other saved organizations remain: lists them, and a tap continues in
 * the chosen one. As at launch (LoaderActivity), an organization with valid stored credentials
 * opens on all-discussions, any other opens its login.
 */
public class OrgForceSelectionActivity extends BaseActivity {
    private static final String TAG = "OrgForceSelectionAct";

    /**
     * Created in onCreate and filled only in onResume, which runs after it; the click listener
     * reads rows back from it.
     */
    private OrgAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.org_force_selection_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.OrgForceSelectionActivityLabel);

        adapter = new OrgAdapter(this);
        ListView orgListView = findViewById(R.id.orgList);
        orgListView.setAdapter(adapter);
        orgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectOrg(adapter.getItem(position));
            }
        });
    }

    /**
     * The list is read again on each resume, so an organization signed in to (or out of) from a
     * login screen opened here shows its current state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Starting from an empty list means a failed database read also leads to the redirect
        // below rather than a blank screen.
        List<MyOrg> myOrgs = new ArrayList<>();
        try {
            myOrgs = getApplicationManager().getUserDataDb().myOrgDao().getAll();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to load user's selected organizations: " + ex.getMessage());
        }

        // With none left there is nothing to choose from: search the catalog, as after a logout.
        if (myOrgs == null || myOrgs.isEmpty()) {
            Intent intent = new Intent(this, OrgSearchActivity.class);
            intent.putExtra("NoAutoLogin", true);
            startActivity(intent);
            finish();
            return;
        }

        // Clearing first keeps repeated resumes from listing each organization twice.
        adapter.clear();
        adapter.addAll(myOrgs);
    }

    private void selectOrg(MyOrg myOrg) {
        if (myOrg == null) return;

        // MyOrg carries only the tenant code and display fields; the Organization used for
        // selection comes from the app's catalog. A tenant code missing there leaves this screen
        // open with an error toast.
        Organization org = getApplicationManager().getOrg(myOrg.getTenantCode());
        if (org == null) {
            Log.w(TAG, "Could not find organization " + myOrg.getTenantCode() + " in the catalog");
            Toast.makeText(this, R.string.ErrorTenantNotFound, Toast.LENGTH_LONG).show();
            return;
        }

        if (PreferencesManager.getCredentials(this, org.getTenantCode()).isValid()) {
            getApplicationManager().setSelectedOrg(org);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("SelectedItem", "torino://current-tenant/all-discussions");
            startActivity(intent);
            // Finishing removes this screen, so back from MainActivity does not return to the
            // choice.
            finish();
        } else {
            // This screen stays below the login, so back returns to the choice.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("TenantCode", org.getTenantCode());
            startActivity(intent);
        }
    }

    private class OrgAdapter extends ArrayAdapter<MyOrg> {
        public OrgAdapter(Context context) {
            super(context, R.layout.org_search_list_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A row handed back by the ListView is reused; only when there is none is a new one
            // inflated.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.org_search_list_item, parent, false);
            }

            MyOrg myOrg = getItem(position);
            TextView name = row.findViewById(R.id.orgName);
            TextView longName = row.findViewById(R.id.orgLongName);
            ImageView logo = row.findViewById(R.id.orgLogo);

            name.setText(myOrg.getShortName());
            longName.setText(myOrg.getLongName());
            // Hiding an empty long name lets the row collapse to the short name alone.
            longName.setVisibility(TextUtils.isEmpty(myOrg.getLongName()) ? View.GONE : View.VISIBLE);

            // A recycled row may still have a logo load pending from its earlier item. Cancelling
            // it and clearing the image keeps the old logo from showing, and rows without a URL
            // stay blank.
            Picasso.with(getContext()).cancelRequest(logo);
            logo.setImageDrawable(null);
            if (!TextUtils.isEmpty(myOrg.getLogoUrl())) {
                Picasso.with(getContext()).load(myOrg.getLogoUrl()).into(logo);
            }

            return row;
        }
    }
}
