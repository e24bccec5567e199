package net.rd.android.membercentric.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Organization;

/**
 * The organization catalog with a search field that filters it by name. A tap opens the login
 * screen of that organization. The catalog is fetched when the app holds none yet, and the list
 * follows later catalog updates.
 *
 * When the catalog holds a single organization there is nothing to choose, so the screen opens
 * that organization's login at once (which signs in by itself with stored credentials) and
 * finishes. The NoAutoLogin extra (sent after a logout) turns this off, so the user is not taken
 * straight back into the organization just left.
 */
public class OrgSearchActivity extends BaseActivity {
    private static final String TAG = "OrgSearchActivity";

    private EditText searchField;
    private ListView orgListView;
    private TextView emptyView;
    private OrgAdapter adapter;

    private TenantCatalogReceiver tenantCatalogReceiver = new TenantCatalogReceiver();

    /**
     * True once the single-organization shortcut may no longer happen: NoAutoLogin was passed,
     * or the catalog has been looked at once.
     */
    private boolean noAutoLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.org_search_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setUpToolbar();

        noAutoLogin = getIntent().getBooleanExtra("NoAutoLogin", false) || !isAutoLoginAllowed();

        searchField = findViewById(R.id.orgSearchField);
        orgListView = findViewById(R.id.orgList);
        emptyView = findViewById(R.id.orgListEmpty);

        adapter = new OrgAdapter(this);
        orgListView.setAdapter(adapter);
        orgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                openOrg(adapter.getItem(position));
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshList();
            }
        });

        if (getApplicationManager().getOrgList().isEmpty()) {
            getApplicationManager().fetchTenantCatalog();
        } else {
            onCatalogReady();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(tenantCatalogReceiver, new IntentFilter("RD_MemberCentric_TenantsUpdated"));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(tenantCatalogReceiver);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the title. The search is the first screen of its task and has no organization yet, so
     * the toolbar keeps the theme's colour and shows no up arrow.
     */
    protected void setUpToolbar() {
        setTitle(R.string.OrgSearchActivityLabel);
    }

    /**
     * Whether the single-organization shortcut may happen at all on this screen.
     */
    protected boolean isAutoLoginAllowed() {
        return true;
    }

    /**
     * Whether an organization of the catalog is offered on this screen.
     */
    protected boolean isListed(Organization org) {
        return true;
    }

    /**
     * Opens the login screen of the organization. This screen stays below it, so back returns to
     * the search.
     */
    protected void openOrg(Organization org) {
        if (org == null) return;

        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("TenantCode", org.getTenantCode());
        startActivity(intent);
    }

    /**
     * Called whenever the app's catalog may have changed: takes the single-organization shortcut
     * the first time, else rebuilds the list.
     */
    private void onCatalogReady() {
        if (isFinishing()) return;

        List<Organization> orgs = listedOrgs();
        if (!noAutoLogin && !orgs.isEmpty()) {
            noAutoLogin = true;

            if (orgs.size() == 1) {
                Log.i(TAG, "Only one organization in the catalog, opening it: " + orgs.get(0).getTenantCode());
                openOrg(orgs.get(0));
                finish();
                return;
            }
        }

        refreshList();
    }

    private List<Organization> listedOrgs() {
        List<Organization> orgs = new ArrayList<>();
        for (Organization org : getApplicationManager().getOrgList()) {
            if (org != null && !TextUtils.isEmpty(org.getTenantCode()) && isListed(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    /**
     * Shows the listed organizations whose names contain the search text, ignoring case. The
     * names are joined as in MyOrg.toString: "short | long | branded", lowercased.
     */
    private void refreshList() {
        String query = searchField.getText().toString().trim().toLowerCase(Locale.getDefault());

        List<Organization> matches = new ArrayList<>();
        for (Organization org : listedOrgs()) {
            String filterText = (org.getShortName() + " | " + org.getLongName() + " | " + org.getBrandedName()).toLowerCase(Locale.getDefault());
            if (query.isEmpty() || filterText.contains(query)) {
                matches.add(org);
            }
        }

        adapter.clear();
        adapter.addAll(matches);

        // The empty text is shown only once a catalog is there, not while it loads.
        boolean showEmpty = matches.isEmpty() && !getApplicationManager().getOrgList().isEmpty();
        emptyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        orgListView.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
    }

    private class OrgAdapter extends ArrayAdapter<Organization> {
        public OrgAdapter(Context context) {
            super(context, R.layout.org_search_list_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.org_search_list_item, parent, false);
            }

            Organization org = getItem(position);
            TextView name = row.findViewById(R.id.orgName);
            TextView longName = row.findViewById(R.id.orgLongName);
            ImageView logo = row.findViewById(R.id.orgLogo);

            name.setText(org.getShortName());
            longName.setText(org.getLongName());
            longName.setVisibility(TextUtils.isEmpty(org.getLongName()) ? View.GONE : View.VISIBLE);

            Picasso.with(getContext()).cancelRequest(logo);
            logo.setImageDrawable(null);
            if (!TextUtils.isEmpty(org.getLogoUrl())) {
                Picasso.with(getContext()).load(org.getLogoUrl()).into(logo);
            }

            return row;
        }
    }

    public class TenantCatalogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCatalogReady();
        }
    }
}
