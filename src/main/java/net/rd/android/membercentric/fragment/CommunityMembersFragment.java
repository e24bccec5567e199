/*
 * Shows a community's members as a paged list that loads PAGE_SIZE records at a time on a worker
 * thread, with a trailing load-more row, pull-to-refresh and a search filter in the action bar.
 * getMembers starts a GetMembersTask for a record range; its onPostExecute stores the page in
 * apiMembers and calls setUpView, which merges it into listContent and hands that to
 * MembersAdapter. startRecord and endRecord hold the last requested range. A load-more tap moves
 * them forward, and they move back when that load is cancelled, fails or returns nothing. Only one
 * task runs at a time; onPause cancels it, and onResume restarts a first load that never finished.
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
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

public class CommunityMembersFragment extends BaseFragment {
    private static final String TAG = "CommMemFrag";
    /**
     * Number of records per request; each load-more tap moves the range by this much, so with 30
     * the second page asks for records 31 to 60.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * Id given to the placeholder Person appended as the list's last row, and the tag set on its
     * view; the click listener compares a row's tag against it to tell a load-more tap from a
     * member tap.
     */
    private static final String LOAD_MORE = "_LOADMORE";
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";
    private ListView listView;
    private TextView noItems;
    private String communityKey;
    private String communityName;
    private MembersAdapter adapter;
    /**
     * Rows the adapter displays, and the ArrayAdapter's own backing list; while a search is active
     * the filter rewrites it to only the matches, and it may end with the LOAD_MORE placeholder.
     */
    private ArrayList<Person> listContent;
    /**
     * Members from the latest response, or null after a failed or unreadable one; setUpView reads
     * it to choose between merging new rows and keeping the current ones.
     */
    private ArrayList<Person> apiMembers;
    /**
     * Range of the last request, starting as 1 to PAGE_SIZE; a load-more tap raises both ends by
     * PAGE_SIZE, while pull-to-refresh requests 1 to endRecord and so reloads every page shown so
     * far.
     */
    private int startRecord  = 1;
    private int endRecord = PAGE_SIZE;
    /**
     * The search menu item, kept so setUpView can re-run the current query on fresh data while the
     * search view is expanded; null until onCreateOptionsMenu runs.
     */
    private MenuItem searchActionView = null;
    private Filter.FilterListener searchViewFilterListener = null;
    private boolean reinitAdapter = false;
    private GetMembersTask getMembersTask;
    private SwipeRefreshLayout ptrLayout;
    /**
     * Set true by the first successful response; until then setUpView returns right after setting
     * the titles, and onResume tries the load again.
     */
    private boolean hasLoaded = false;
    /**
     * Total member count from the arguments; setUpView appends the load-more row only while fewer
     * rows than this are held, and no refresh updates it.
     */
    private int memberCount = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() must be non-null here; a missing MemberCount reads as 0 from the Bundle,
        // and then no load-more row is ever added.
        communityKey = getArguments().getString("CommunityKey");
        communityName = getArguments().getString("CommunityName");
        memberCount = getArguments().getInt("MemberCount");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //The parent activity should have a valid selected organization at this point
        Organization selectedOrg = getApplicationManager().getSelectedOrg();
        // Without an activity, a selected org or a parent container, a bare placeholder view is
        // returned and listView is not set here, so onResume does not start a load for it.
        if(getActivity() == null || selectedOrg == null || container == null) {
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.members_activity, container, false);
        // The refresh gesture reloads records 1 to endRecord with isPullRefresh set, so every page
        // loaded so far is fetched again and replaces the rows; if a task is still running the
        // gesture starts nothing, and that task's onPostExecute stops the spinner.
        ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        noItems = (TextView) view.findViewById(R.id.membersNoItems);
        listView = (ListView) view.findViewById(R.id.membersListView);

        //Set listeners
        ptrLayout.setOnRefreshListener(() -> getMembers(1, endRecord, false, false, true));
        ptrLayout.setColorSchemeColors(selectedOrg.getMainColor());
        listView.setEmptyView(noItems);
        // Rows are told apart by the tag getView set: LOAD_MORE for the placeholder and for any
        // Person with an empty id, otherwise the member's id, which is passed on as ContactKey.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            if(getActivity() == null) return;

            String contactKey = view1.getTag().toString();
            if (contactKey.equals(LOAD_MORE)) {
                //Load more
                ProgressBar progressBar = null;
                try {
                    // The spinner shows at once on the tap; getView hides it again when the list
                    // is next redrawn after the task is no longer running.
                    progressBar = (ProgressBar) view1.findViewById(R.id.progress);
                } catch(Exception ex) {
                    Log.e(TAG, "Cannot find progress bar view: " + ex.getMessage());
                }

                if(progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // This check must come before the counters are advanced below; getMembers also
                // refuses while a task runs, but by then startRecord and endRecord would already
                // have moved without any request being made.
                if (getMembersTask != null && getMembersTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    Log.v(TAG, "Fetch request is already running.");
                    return;
                }

                // The compound assignments update the fields first and pass the new values, so
                // 1-30 becomes 31-60; onCancelled or setUpView moves them back if this page is
                // cancelled, fails or comes back empty.
                getMembers(startRecord += PAGE_SIZE, endRecord += PAGE_SIZE, false, true, false);
            } else {
                //Dismiss the keyboard if it's displayed
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                }

                //Open the UserProfile activity
                Intent profileIntent = new Intent(getActivity(), UserProfileActivity.class);
                profileIntent.putExtra("ContactKey", contactKey);
                startActivity(profileIntent);
            }
        });

        // Called once a search filter finishes, with the number of matches; it shows the noItems
        // text instead of the list when nothing matched.
        searchViewFilterListener = count -> {
            if (count == 0) {
                noItems.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                noItems.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        };

        // A view made again for a kept fragment shows the kept rows at once
        if (adapter != null) {
            listView.setAdapter(adapter);
        }

        //Start loading members; the first page, or every page loaded so far, replaces the content
        getMembers(1, endRecord, true, false, true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A first load that onPause cancelled is started again
        if (!hasLoaded && listView != null) {
            getMembers(1, endRecord, false, false, true);
        }
    }

    @Override
    public void onPause() {
        // A cancelled task gets onCancelled instead of onPostExecute, which ends what
        // onPreExecute and the tap showed.
        cancelTasks();
        super.onPause();
    }

    @Override
    public void setUpView() {
        // Public entry with neither flag set, so fresh data is handled as an initial load: a new
        // listContent if none exists, otherwise appended to the kept rows.
        setUpView(false, false);
    }

    /**
     * Turns apiMembers into the displayed rows: isLoadingMore appends a page in place of the
     * placeholder, isPullRefresh replaces everything, and with neither flag the page creates or
     * extends the list. It touches views, so it runs on the main thread, and it sets the action
     * bar titles before the hasLoaded check so they show before any data arrives.
     */
    private void setUpView(boolean isLoadingMore, boolean isPullRefresh) {
        if(getActivity() == null) return;

        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getString(R.string.CommunityMembersActivityLabel));
        actionBar.setSubtitle(this.communityName);

        if(!hasLoaded) {
            Log.v(TAG,"Aborting setUpView() because the data hasn't finished loading");
            return;
        }

        //Set up the list content if the fetched response is valid
        if (apiMembers == null || apiMembers.isEmpty() || (communityKey != null && communityKey.contains(EMPTY_GUID))) {
            // A failed request, or an empty further page, keeps the members already shown, and
            // load more asks for the same page again
            if (listContent != null && !listContent.isEmpty() && (apiMembers == null || isLoadingMore)) {
                // Example: a load-more tap moved the range to 31-60 and that page failed, so the
                // range goes back to 1-30 and the next tap asks for 31-60 again.
                if (isLoadingMore) {
                    startRecord -= PAGE_SIZE;
                    endRecord -= PAGE_SIZE;
                }
                // Redraws the rows so the load-more spinner shown on the tap is hidden again.
                adapter.notifyDataSetChanged();
                return;
            }

            //Empty, so show the noItems message
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            //Has content
            if(isPullRefresh) {
                if(listContent == null) {
                    listContent = new ArrayList<>(apiMembers);
                } else {
                    //Replace all content with the new data
                    listContent.clear();
                    listContent.addAll(apiMembers);
                }
            } else {
                if(listContent == null) {
                    //Full list was loaded so this is the entire list
                    listContent = new ArrayList<>(apiMembers);
                } else {
                    // A search shows only its matches in listContent, so the whole list is
                    // taken back from the adapter's filter source first
                    if (adapter != null) {
                        // adapter.items is the unfiltered copy saved at the end of the previous
                        // pass, so this also brings back the trailing placeholder that a search
                        // may have hidden.
                        listContent.clear();
                        listContent.addAll(adapter.items);
                    }

                    //We are loading more, so add the new list to the existing content
                    if(isLoadingMore && listContent.size() > 0) {
                        //Remove the last item in the list so it's not duplicated
                        listContent.remove(listContent.size() - 1);
                    }
                    listContent.addAll(apiMembers);
                }
            }

            // Example with memberCount 75: page one gives 30 rows plus the placeholder, 31 in all;
            // a load more drops the placeholder, adds 30 and adds it back for 61; the third page
            // adds 15 for 75, so no placeholder follows.
            if (listContent.size() < memberCount) {
                //Add the load more button
                listContent.add(new Person(LOAD_MORE, null, null, null, null, null, false));
            }

            //If the adapter was already initialized then just notify the datasetchanged, else create a new adapter
            if (adapter != null && !reinitAdapter) {
                //Do search if the search view was expanded
                if (searchActionView != null && searchActionView.isActionViewExpanded()) {
                    // The query still in the search view is applied again so newly merged rows are
                    // filtered the same way.
                    SearchView searchView = (SearchView) searchActionView.getActionView();
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
                    }
                }

                // items is the filter's unfiltered source and must be a separate copy, because the
                // filter clears listContent, the adapter's own backing list, and refills it with
                // just the matches.
                adapter.items = (ArrayList<Person>) listContent.clone();
                adapter.notifyDataSetChanged();
            } else {
                // The adapter is built on listContent itself, so later changes to listContent show
                // after notifyDataSetChanged.
                adapter = new MembersAdapter(getActivity(), R.layout.people_list_item, listContent);
                listView.setAdapter(adapter);
                reinitAdapter = false;

                //Do search if the search view was expanded
                if (searchActionView != null && searchActionView.isActionViewExpanded()) {
                    SearchView searchView = (SearchView) searchActionView.getActionView();
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
                    }
                }
            }

            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        }
    }

    /**
     * Starts one GetMembersTask for the given record range unless one is already running, in which
     * case the call does nothing and no callback follows. showModal puts up the loading dialog,
     * and the other two flags reach setUpView when the task ends.
     */
    private void getMembers(int startRecord, int endRecord, boolean showModal, boolean isLoadingMore, boolean isPullRefresh) {
        if(getActivity() == null) return;

        //If a task is already running then don't create another one
        if(getMembersTask != null && getMembersTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            return;
        }

        Log.v(TAG, "Loading 30 members...");

        //Get the selected org
        Organization selectedOrg = getApplicationManager().getSelectedOrg();

        //Execute the GetMembersTask
        getMembersTask = new GetMembersTask(getActivity(), showModal, isLoadingMore, isPullRefresh);
        // Args is an inner class of GetMembersTask, so it has to be created through the task
        // instance.
        GetMembersTask.Args taskArgs = getMembersTask.new Args(selectedOrg.getTenantCode(), communityKey, startRecord, endRecord);
        // The thread pool executor lets this request run beside other AsyncTasks instead of
        // waiting in the default serial queue.
        getMembersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskArgs);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.community_members, menu);
        // Search only filters the rows already held by the adapter; it sends no request.
        try {
            searchActionView = menu.findItem(R.id.search);
            SearchView searchView = (SearchView) searchActionView.getActionView();
            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.MenuItemSearch));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting applies the query and then hides the keyboard.
                        if (adapter != null && adapter.getFilter() != null) {
                            adapter.getFilter().filter(query);

                            //Hide the keyboard when a query is submitted
                            InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                        }

                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String query) {
                        // While typing, only an emptied query filters, which brings back every row
                        // from adapter.items; any other text waits for submit, and returning false
                        // lets the search view run its default action for the change.
                        if (query.length() == 0) {
                            if (adapter != null && adapter.getFilter() != null) {
                                adapter.getFilter().filter(query);
                            }
                        }

                        return false;
                    }
                });
            }

            searchActionView.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Returning true lets the item expand.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing clears the search with an empty query, which puts every row from
                    // adapter.items back on screen.
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter("");
                    }
                    return true;
                }
            });
        } catch(Exception ex) {
            Log.e(TAG, "Unable to set up search view: " + ex.getMessage());
            // getMessage() can be null, for example on a NullPointerException when the menu has no
            // search item, so the stack trace is printed to keep the cause.
            if(ex.getMessage() == null) {
                ex.printStackTrace();
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * ArrayAdapter over listContent with its own filter: items holds the full unfiltered rows,
     * while the list the ArrayAdapter shows is replaced by each filter result. Each row shows
     * either a member with name and photo or the load-more control, chosen by the Person's id.
     */
    private class MembersAdapter extends ArrayAdapter<Person> {
        private static final String TAG = "DiscussionsAdapter";
        private Context context;
        private int resource;
        public ArrayList<Person> filtered;
        public ArrayList<Person> items;
        private Filter filter;

        public MembersAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull ArrayList<Person> objects) {
            super(context, resource, objects);
            this.context = context;
            this.resource = resource;
            this.filtered = objects;
            // Cloned so that emptying the displayed list during filtering leaves this copy whole;
            // ArrayList.clone is shallow, so both lists share the same Person objects.
            this.items = (ArrayList<Person>) objects.clone();
            this.filter = new DiscussionFilter();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            Person item = getItem(position);
            if (item == null) {
                //The item is null, which shouldn't happen.
                FrameLayout emptyLayout = new FrameLayout(context);
                return emptyLayout;
            }

            FrameLayout layout;
            // Views made here are a FrameLayout wrapping the inflated row, which is why a recycled
            // convertView can be cast to FrameLayout below.
            if (convertView == null) {
                //Inflate the layout, since it wasn't provided in the input
                layout = new FrameLayout(context);
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(resource, layout, true);
            } else {
                //Layout was provided as the input param, just use it
                layout = (FrameLayout) convertView;
            }

            LinearLayout outerContainer = (LinearLayout) layout.findViewById(R.id.peopleItemOuterContainer);
            TextView nameTextView = (TextView) layout.findViewById(R.id.name);
            RoundedImageView contactImageView = (RoundedImageView) layout.findViewById(R.id.photo);
            FrameLayout loadMoreContainer = (FrameLayout) layout.findViewById(R.id.loadMore);
            ProgressBar loadMoreProgressBar = (ProgressBar) layout.findViewById(R.id.progress);

            // An empty id is handled like the LOAD_MORE placeholder, so such a row shows the
            // load-more control and a tap on it loads the next page.
            if (TextUtils.isEmpty(item.getId()) || item.getId().equals(LOAD_MORE)) {
                outerContainer.setVisibility(View.GONE);
                loadMoreContainer.setVisibility(View.VISIBLE);

                //Show the progress bar if the task is still running, otherwise hide it
                if(getMembersTask != null && getMembersTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                } else {
                    loadMoreProgressBar.setVisibility(View.GONE);
                }

                // This tag is what the list's click listener reads to choose between loading more
                // and opening a profile.
                layout.setTag(LOAD_MORE);
            } else {
                outerContainer.setVisibility(View.VISIBLE);
                loadMoreContainer.setVisibility(View.GONE);

                //Set the contact name
                String displayName = "";
                // The literal text "null" counts as missing, like an empty string. Example:
                // display name "null", first name "Ann" and last name "Lee" give "Ann Lee"; with
                // only a last name the result is just "Lee".
                if(TextUtils.isEmpty(item.getDisplayName()) || item.getDisplayName().equals("null")) {
                    //The DisplayName is empty so append the first and last name if they are set
                    if (!TextUtils.isEmpty(item.getFirstName()) && !item.getFirstName().equals("null")) {
                        displayName = item.getFirstName();
                    }
                    if (!TextUtils.isEmpty(item.getLastName()) && !item.getLastName().equals("null")) {
                        if (!TextUtils.isEmpty(displayName)) {
                            displayName += (" " + item.getLastName());
                        } else {
                            displayName = item.getLastName();
                        }
                    }
                } else {
                    //Use the DisplayName
                    displayName = item.getDisplayName();
                }

                nameTextView.setText(displayName);

                //Bind the image
                if (TextUtils.isEmpty(item.getPhotoUrl()) || item.getPhotoUrl().equals("null")) {
                    contactImageView.setImageResource(R.drawable.nophoto);
                } else {
                    // Companies get a fitted image in a non-oval view and people a cropped image
                    // in an oval one; nophoto shows while Picasso loads the URL.
                    if (item.isCompany()) {
                        contactImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        contactImageView.setOval(false);
                    } else {
                        contactImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        contactImageView.setOval(true);
                    }

                    //Set the photo
                    Picasso.with(context)
                            .load(item.getPhotoUrl())
                            .placeholder(R.drawable.nophoto)
                            .into(contactImageView);
                }

                //Set the id for the person
                layout.setTag(item.getId());
            }

            return layout;
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new DiscussionFilter();
            }
            return filter;
        }

        /**
         * Matches each row's toString() against the lower-cased query, so which Person fields are
         * searched, and whether case matters, depends on Person.toString().
         */
        private class DiscussionFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String query = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                // An empty query returns the items list itself, not a copy, with its placeholder
                // row.
                if (query == null || TextUtils.isEmpty(query.toString())) {
                    synchronized (this) {
                        results.values = items;
                        results.count = items.size();
                    }
                } else {
                    final ArrayList<Person> list = new ArrayList<Person>();
                    final ArrayList<Person> originalItems = new ArrayList<Person>();
                    // performFiltering runs off the main thread, so items is copied under the
                    // filter's lock before the loop reads it.
                    synchronized (this) {
                        originalItems.addAll(items);
                    }
                    final int count = originalItems.size();
                    for (int i = 0; i < count; i++) {
                        final Person item = originalItems.get(i);
                        String itemInfo = item.toString();
                        if (itemInfo.contains(query)) {
                            list.add(item);
                        }
                    }
                    results.values = list;
                    results.count = list.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread. After an empty query filtered is items itself; clear()
                // then empties only the displayed list, listContent, and each result is added back
                // to it.
                filtered = (ArrayList<Person>) results.values;

                notifyDataSetChanged();
                clear();
                int count = filtered.size();
                for (int i = 0; i < count; i++) {
                    add(filtered.get(i));
                }
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Cancels with interruption and drops the reference, so a later getMembers is not blocked by
     * the cancelled task; that task then gets onCancelled instead of onPostExecute.
     */
    protected void cancelTasks() {
        //Cancel the get members task if it is running
        if(getMembersTask != null) {
            getMembersTask.cancel(true);
            getMembersTask = null;
        }
    }

    /**
     * Fetches one page of members off the main thread and applies it on the main thread, carrying
     * the modal, load-more and pull-refresh flags from getMembers to setUpView. Only its
     * main-thread callbacks read or write the fragment's fields.
     */
    private class GetMembersTask extends AsyncTask<GetMembersTask.Args, Void, NetworkResponse> {
        /**
         * Request parameters handed to execute; doInBackground uses only args[0].
         */
        public class Args {
            public String tenantCode;
            public String communityKey;
            public int startRecord;
            public int endRecord;

            public Args(String tenantCode, String communityKey, int startRecord, int endRecord) {
                this.tenantCode = tenantCode;
                this.communityKey = communityKey;
                this.startRecord = startRecord;
                this.endRecord = endRecord;
            }
        }

        private Context context;
        private boolean asModal;
        private boolean isLoadMore;
        private boolean isPullRefresh;

        public GetMembersTask(Context context, boolean asModal, boolean isLoadMore, boolean isPullRefresh) {
            this.context = context;
            this.asModal = asModal;
            this.isLoadMore = isLoadMore;
            this.isPullRefresh = isPullRefresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(getActivity() == null) return;

            // Tagged LoadingDialog so onPostExecute and onCancelled can find it by that tag and
            // remove it.
            if(asModal) {
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoading))
                        .show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(getActivity() == null) return;

            // The dialog, the spinners and a load more's page counters are put back; onResume
            // loads again when nothing has loaded yet
            LoadingDialog fragment = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if(fragment != null && fragment.getActivity() != null) {
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, which can happen when onPause has cancelled the task.
                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            if(isLoadMore) {
                startRecord -= PAGE_SIZE;
                endRecord -= PAGE_SIZE;
            }
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            ptrLayout.setRefreshing(false);
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            // Blocks on the network call on the worker thread; when the task has been cancelled
            // the result is not delivered to onPostExecute.
            Args taskArgs = args[0];
            NetworkResponse response = NetworkManager.getInstance().getCommunityMembers(
                    context, taskArgs.tenantCode, taskArgs.communityKey, taskArgs.startRecord, taskArgs.endRecord
            );
            return response;
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if(getActivity() == null) return;

            //Dismiss the loading dialog
            LoadingDialog fragment = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if(fragment != null && fragment.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }

            if(response.success) {
                try {
                    // hasLoaded is set before the cast so that setUpView goes on to build the rows
                    // for this and every later response.
                    hasLoaded = true;
                    // An unchecked cast; a ClassCastException here, or any exception inside
                    // setUpView, is caught and handled like a failed response with apiMembers
                    // null.
                    apiMembers = (ArrayList<Person>) response.data;
                    setUpView(isLoadMore, isPullRefresh);
                } catch(Exception ex) {
                    Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + ex.getMessage());
                    apiMembers = null;
                    setUpView(isLoadMore, isPullRefresh);
                }
            } else {
                // A failure whose message equals the invalid-credentials text only asks the user
                // to log in and leaves the list as it is.
                if(!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))
                        && getActivity() != null) {
                    //Show the login dialog if they aren't logged in
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "GetMessagesTask failed: " + response.message);

                    // Server responded with an error, so clear the fetched members and refresh the view
                    apiMembers = null;
                    // After a failed first load hasLoaded is still false, so setUpView stops after
                    // the titles and onResume tries again; later failures keep the rows already
                    // shown.
                    setUpView(isLoadMore, isPullRefresh);
                }
            }

            //Hide the refresh view
            ptrLayout.setRefreshing(false);
        }
    }
}
