/*
 * The fragment shows one list, listContent, through PeopleAdapter. GetContactsTask loads contacts,
 * from the cache unless told otherwise, and SearchDirectoryTask searches the directory. Both pass
 * their result to handleResponse, which refills the list and calls setUpView. searchTerm records
 * which source is active; it decides what a pull to refresh repeats and which empty message
 * appears. At most one task of each kind is held: a new contacts load replaces the previous one,
 * and a search first cancels both. Leaving the search clears searchTerm and reloads the contacts.
 * onPause cancels both tasks and removes the shared loading dialog tagged "LoadingDialog". Until
 * the first response arrives, hasLoaded is false and setUpView leaves the screen as inflated.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

/**
 * The people screen: my contacts, or the member directory results while a search is active.
 * Tapping a person opens their profile.
 */
public class PeopleFragment extends BaseFragment {
    private static final String TAG = "PeopleFrag";

    /**
     * These list fields stay null when onCreateView returns a bare view.
     */
    private ListView listView;
    private TextView noItems;
    private SwipeRefreshLayout ptrLayout;
    /**
     * The adapter wraps listContent itself, so listContent is changed in place and never
     * reassigned.
     */
    private PeopleAdapter adapter;
    /**
     * The search menu item, kept from onCreateOptionsMenu.
     */
    private MenuItem searchActionView = null;

    /** The people shown: the contacts, or the search results when searchTerm is set. */
    private ArrayList<Person> listContent = new ArrayList<>();
    /** The submitted directory search, or null while the contacts are shown. */
    private String searchTerm = null;
    /**
     * Set to true by the first response, whether it succeeds or fails; nothing here sets it back
     * to false.
     */
    private boolean hasLoaded = false;

    /**
     * Each reference is kept until it is replaced or until cancelTasks or showContacts cancels it
     * and sets it to null.
     */
    private GetContactsTask getContactsTask;
    private SearchDirectoryTask searchDirectoryTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Organization selectedOrg = getApplicationManager().getSelectedOrg();
        // A bare view is returned, so the list fields stay null and no fetch starts.
        if (getActivity() == null || selectedOrg == null || container == null) {
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.members_activity, container, false);
        ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        noItems = (TextView) view.findViewById(R.id.membersNoItems);
        listView = (ListView) view.findViewById(R.id.membersListView);

        // A pull repeats whatever is shown: the search, or the contacts from the server.
        ptrLayout.setOnRefreshListener(() -> {
            if (searchTerm != null) {
                // A pull shows its own spinner, so neither load opens a modal dialog. The contacts
                // load bypasses the cache so the pull reaches the server.
                searchDirectory(searchTerm, false);
            } else {
                getContacts(false, true);
            }
        });
        ptrLayout.setColorSchemeColors(selectedOrg.getMainColor());

        // Because the adapter shares listContent, handleResponse only needs to refill it and
        // notify the adapter.
        adapter = new PeopleAdapter(getActivity(), R.layout.people_list_item, listContent);
        listView.setAdapter(adapter);
        // The row's tag holds the person's id, set in getView.
        listView.setOnItemClickListener((parent, row, position, id) -> {
            if (getActivity() == null) return;

            Object contactKey = row.getTag();
            // A null or empty tag, as on a row without a person, shows an error toast instead of
            // opening a profile.
            if (contactKey == null || TextUtils.isEmpty(contactKey.toString())) {
                Toast.makeText(getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_SHORT).show();
                return;
            }

            // The search box may still hold the keyboard when the profile opens.
            hideKeyboard();

            Intent profileIntent = new Intent(getActivity(), UserProfileActivity.class);
            profileIntent.putExtra("ContactKey", contactKey.toString());
            startActivity(profileIntent);
        });

        // The contacts come from the cache when ApplicationManager.fetchContacts already loaded them
        getContacts(true, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A load cancelled by onPause before it finished is started again
        if (!hasLoaded && listView != null && getContactsTask == null && searchDirectoryTask == null) {
            // The restart has no dialog and may use the cache, because it only repeats the first
            // load. A non-null listView means the real layout was inflated.
            getContacts(false, false);
        }
    }

    @Override
    public void onPause() {
        // Cancelled tasks never reach onPostExecute, so cancelTasks also removes the dialog and
        // stops the spinner.
        cancelTasks();
        super.onPause();
    }

    @Override
    public void setUpView() {
        // A null listView means onCreateView returned a bare view.
        if (getActivity() == null || listView == null) return;

        // Nothing is shown until the first response arrives.
        if (!hasLoaded) {
            Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            return;
        }

        // The adapter is notified before the visibility switch, so the rows match listContent when
        // the list appears.
        adapter.notifyDataSetChanged();

        if (listContent.isEmpty()) {
            // An empty search shows the no-results text; an empty contacts list shows the
            // no-contacts text.
            noItems.setText(searchTerm != null ? R.string.PeopleNoResults : R.string.PeopleNoContacts);
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            noItems.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The members menu holds just the search action
        inflater.inflate(R.menu.community_members, menu);
        // Any failure while wiring the search action is logged, and the menu is still passed on to
        // super.
        try {
            searchActionView = menu.findItem(R.id.search);
            // The action view may be null. The cast requires the menu item to declare the androidx
            // SearchView.
            SearchView searchView = (SearchView) searchActionView.getActionView();
            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.PeopleSearchHint));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // The directory is searched on the server, so only a submitted query runs.
                        if (query != null && query.trim().length() > 0) {
                            hideKeyboard();
                            // The trimmed query is searched with a modal dialog.
                            searchDirectory(query.trim(), true);
                        }
                        // Returning true marks the query as handled, so the SearchView skips its
                        // default action.
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String query) {
                        // Clearing the box goes back to the contacts.
                        if (query.length() == 0 && searchTerm != null) {
                            // Typing alone never searches. Only clearing the box while a search is
                            // active reloads the contacts.
                            showContacts();
                        }
                        // Returning false leaves the text change to the SearchView's default
                        // handling.
                        return false;
                    }
                });
            }

            searchActionView.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Returning true lets the search field open.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Closing the search goes back to the contacts.
                    if (searchTerm != null) {
                        showContacts();
                    }
                    // Returning true lets the search field close.
                    return true;
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "Unable to set up search view: " + ex.getMessage());
            // When the exception has no message, the stack trace is printed so the log still shows
            // the cause.
            if (ex.getMessage() == null) {
                ex.printStackTrace();
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Leaves the search and shows the contacts again (from the cache).
     */
    private void showContacts() {
        if (searchDirectoryTask != null) {
            // A cancelled task never reaches onPostExecute, so a late search result cannot replace
            // the contacts.
            searchDirectoryTask.cancel(true);
            searchDirectoryTask = null;
        }
        searchTerm = null;
        // No dialog and the cache is allowed. Until the response arrives, the list still holds the
        // search results.
        getContacts(false, false);
    }

    private void hideKeyboard() {
        if (getActivity() == null || listView == null) return;

        // The keyboard is hidden for the window that holds the list.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
        }
    }

    private void getContacts(boolean showModal, boolean bypassCache) {
        if (getActivity() == null) return;

        Organization selectedOrg = getApplicationManager().getSelectedOrg();
        if (selectedOrg == null) return;

        if (getContactsTask != null) {
            // The previous load's dialog is removed here, because a cancelled task never reaches
            // onPostExecute. The field is replaced just below.
            getContactsTask.cancel(true);
            dismissLoadingDialog();
        }

        // The current activity becomes the task's context for the network call.
        getContactsTask = new GetContactsTask(getActivity(), showModal);
        // Args is an inner class of the task, so it is created through the task instance.
        GetContactsTask.Args taskArgs = getContactsTask.new Args(selectedOrg.getTenantCode(), bypassCache);
        // The thread-pool executor runs the task alongside other AsyncTasks instead of after them.
        getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskArgs);
    }

    private void searchDirectory(String term, boolean showModal) {
        if (getActivity() == null) return;

        Organization selectedOrg = getApplicationManager().getSelectedOrg();
        if (selectedOrg == null) return;

        // A search replaces the contacts, so a contacts load still running must not overwrite it
        if (getContactsTask != null) {
            getContactsTask.cancel(true);
            getContactsTask = null;
        }
        if (searchDirectoryTask != null) {
            // The field is replaced just below.
            searchDirectoryTask.cancel(true);
        }
        // A cancelled task never reaches onPostExecute, so its loading dialog is closed here
        dismissLoadingDialog();

        // searchTerm is set before the task starts, so a pull or an empty list already follows the
        // search while it runs.
        searchTerm = term;
        searchDirectoryTask = new SearchDirectoryTask(getActivity(), showModal);
        SearchDirectoryTask.Args taskArgs = searchDirectoryTask.new Args(selectedOrg.getTenantCode(), term);
        searchDirectoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskArgs);
    }

    /**
     * Both fields are nulled so that onResume can start a fresh load.
     */
    protected void cancelTasks() {
        if (getContactsTask != null) {
            getContactsTask.cancel(true);
            getContactsTask = null;
        }
        if (searchDirectoryTask != null) {
            searchDirectoryTask.cancel(true);
            searchDirectoryTask = null;
        }
        dismissLoadingDialog();
        if (ptrLayout != null) {
            ptrLayout.setRefreshing(false);
        }
    }

    private void dismissLoadingDialog() {
        if (getActivity() == null) return;

        LoadingDialog fragment = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
        // The dialog is removed only while it is still attached.
        if (fragment != null && fragment.getActivity() != null) {
            // commitAllowingStateLoss lets the removal run even after the activity has saved its
            // state, as on the onPause path.
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Shows a list response from either task: the people on success, the login prompt for
     * expired credentials, otherwise a toast and an empty list.
     */
    private void handleResponse(NetworkResponse response, String taskName) {
        dismissLoadingDialog();
        // The pull spinner stops whatever the outcome.
        ptrLayout.setRefreshing(false);

        if (response.success) {
            hasLoaded = true;
            listContent.clear();
            try {
                // The cast is unchecked. If data is null or not an ArrayList, the exception is
                // logged and the list stays empty, but hasLoaded is already true.
                listContent.addAll((ArrayList<Person>) response.data);
            } catch (Exception ex) {
                Log.e(TAG, "Response was successful, but caught an exception casting it: " + ex.getMessage());
            }
            setUpView();
        } else if (response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
            ((BaseActivity) getActivity()).promptForLogin(getActivity());
        } else {
            Log.e(TAG, taskName + " failed: " + response.message);
            Toast.makeText(getActivity(), response.message != null ? response.message : getString(R.string.ErrorUnableToLoad), Toast.LENGTH_LONG).show();

            // A failure still marks the data as loaded and empties the list, so the empty message
            // replaces any stale rows.
            hasLoaded = true;
            listContent.clear();
            setUpView();
        }
    }

    /**
     * Rows for people. The load-more part of the row layout is never used here.
     */
    private class PeopleAdapter extends ArrayAdapter<Person> {
        private Context context;
        private int resource;

        public PeopleAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull ArrayList<Person> objects) {
            super(context, resource, objects);
            this.context = context;
            this.resource = resource;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Each row is a FrameLayout holding the inflated row layout. A recycled convertView is
            // cast back to FrameLayout, which holds because every row this adapter returns is one.
            FrameLayout layout;
            if (convertView == null) {
                layout = new FrameLayout(context);
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(resource, layout, true);
            } else {
                layout = (FrameLayout) convertView;
            }

            Person item = getItem(position);
            if (item == null) {
                // A null tag makes a tap on this row show the profile error toast.
                layout.setTag(null);
                return layout;
            }

            LinearLayout outerContainer = (LinearLayout) layout.findViewById(R.id.peopleItemOuterContainer);
            TextView nameTextView = (TextView) layout.findViewById(R.id.name);
            RoundedImageView contactImageView = (RoundedImageView) layout.findViewById(R.id.photo);
            layout.findViewById(R.id.loadMore).setVisibility(View.GONE);
            // Set on every bind because a recycled row may come from another state.
            outerContainer.setVisibility(View.VISIBLE);

            // Uses displayNameOf, so a person with no names shows an empty label.
            nameTextView.setText(displayNameOf(item));

            // Directory results carry no photo, so they show the placeholder
            if (TextUtils.isEmpty(item.getPhotoUrl()) || item.getPhotoUrl().equals("null")) {
                contactImageView.setImageResource(R.drawable.nophoto);
            } else {
                // A company's picture is shown whole in a square frame; a person's picture is
                // cropped into a circle.
                if (item.isCompany()) {
                    contactImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    contactImageView.setOval(false);
                } else {
                    contactImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    contactImageView.setOval(true);
                }
                Picasso.with(context)
                        .load(item.getPhotoUrl())
                        .placeholder(R.drawable.nophoto)
                        .into(contactImageView);
            }

            // The row's tag is the contact key the click listener opens
            layout.setTag(item.getId());

            return layout;
        }
    }

    /**
     * The display name, or first and last name when it is missing (contacts and directory
     * results have no display name). The literal text "null" counts as missing.
     */
    private static String displayNameOf(Person item) {
        // Examples: display name "null", first "A", last empty gives "A". First empty and last "B"
        // gives "B". First "A" and last "B" gives "A B". With no names at all, the result is "".
        if (!TextUtils.isEmpty(item.getDisplayName()) && !item.getDisplayName().equals("null")) {
            return item.getDisplayName();
        }

        String displayName = "";
        if (!TextUtils.isEmpty(item.getFirstName()) && !item.getFirstName().equals("null")) {
            displayName = item.getFirstName();
        }
        if (!TextUtils.isEmpty(item.getLastName()) && !item.getLastName().equals("null")) {
            // The space is added only when a first name is already present.
            displayName = displayName.length() > 0 ? displayName + " " + item.getLastName() : item.getLastName();
        }
        return displayName;
    }

    /**
     * Loads my contacts, from the cache unless bypassCache is set.
     */
    private class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse> {
        /**
         * tenantCode picks the org; bypassCache is passed to the contacts request unchanged.
         */
        public class Args {
            public String tenantCode;
            public boolean bypassCache;

            public Args(String tenantCode, boolean bypassCache) {
                this.tenantCode = tenantCode;
                this.bypassCache = bypassCache;
            }
        }

        /**
         * The activity captured when the task was built, used on the background thread.
         */
        private Context context;
        private boolean asModal;

        public GetContactsTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() == null) return;

            // Only explicit loads show a modal dialog; pulls and resume restarts show none.
            if (asModal) {
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoading))
                        .show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            Args taskArgs = args[0];
            // bypassCache is passed through; the third argument is always false.
            return NetworkManager.getInstance().getContacts(context, taskArgs.tenantCode, false, taskArgs.bypassCache);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            // If the fragment is detached, the result is dropped.
            if (getActivity() == null) return;

            handleResponse(response, "GetContactsTask");
        }
    }

    /**
     * Searches the member directory for a term.
     */
    private class SearchDirectoryTask extends AsyncTask<SearchDirectoryTask.Args, Void, NetworkResponse> {
        public class Args {
            public String tenantCode;
            public String term;

            public Args(String tenantCode, String term) {
                this.tenantCode = tenantCode;
                this.term = term;
            }
        }

        private Context context;
        private boolean asModal;

        public SearchDirectoryTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() == null) return;

            // A search uses its own loading message.
            if (asModal) {
                LoadingDialog.newInstance(getString(R.string.PeopleDialogMessageSearching))
                        .show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            Args taskArgs = args[0];

            // The helper puts the term into the query string as given, so it is encoded here
            String encodedTerm;
            try {
                // URLEncoder uses form encoding, so "a b" becomes "a+b". If encoding throws, the
                // raw term is sent.
                encodedTerm = URLEncoder.encode(taskArgs.term, "UTF-8");
            } catch (Exception e) {
                encodedTerm = taskArgs.term;
            }

            // The wrapper's parameter names differ from the helper's; by the helper's meaning the
            // values are: searchTerms, searchAllAddresses=false, memberStatus none,
            // searchOnlyCompanies=false, overrideOptOut=false, contactStatusCode none,
            // includeMiddleName=false, limitToAcceptedTerms=false.
            return NetworkManager.getInstance().searchDirectory(context, taskArgs.tenantCode,
                    encodedTerm, false, "", false, false, "", false, false);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (getActivity() == null) return;

            // Search results go through the same handling as contacts, with searchTerm already
            // set.
            handleResponse(response, "SearchDirectoryTask");
        }
    }
}
