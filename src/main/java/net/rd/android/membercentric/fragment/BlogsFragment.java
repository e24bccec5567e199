/*
 * Lists the selected organization's blog entries: all of them, the user's own, the user's
 * unpublished entries, or one community's, with search, sorting, paging and a compose button.
 * Every load goes through getBlogs, which starts a GetBlogsTask; the task picks the server query
 * from the fragment's current communityKey, filterType and listType, then hands its result to
 * setUpView. setUpView adds fake rows keyed UNPUBLISHED and LOAD_MORE where they apply, refills
 * listContent and feeds BlogsAdapter, whose filter narrows the rows for the search view. Row
 * clicks read the tag each row view carries to choose between paging, opening the unpublished list
 * and opening an entry's detail screen.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogEntryComposeActivity;
import net.rd.android.membercentric.activity.BlogEntryDetailActivity;
import net.rd.android.membercentric.activity.BlogsActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.DateTimeUtils;
import net.rd.android.membercentric.util.Tools;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

@SuppressWarnings("deprecation")
public class BlogsFragment extends BaseFragment {
    private static final String TAG = "BlogsFragment";
    /**
     * Blog key of the fake first row that opens the unpublished list; BlogsAdapter also sets it as
     * that row's view tag, so clicks and sorting can recognize the row.
     */
    private static final String UNPUBLISHED = "_UNPUBLISHED";
    /**
     * Blog key and view tag of the fake last row that asks the server for more entries.
     */
    private static final String LOAD_MORE = "_LOADMORE";

    /**
     * Number of entries in the first load; each Load more tap adds this many to the total
     * requested.
     */
    private static final int PAGE_SIZE = 30;

    /**
     * Under ALL the server orders the entries; under MINE the user's entries are fetched and then
     * sorted locally by BlogsComparator.
     */
    private enum FilterType {
        ALL,
        MINE
    }

    /**
     * Under ALL this picks the server query ("most_recent", "top_rated" or "most_read"); under
     * MINE it picks the local sort key instead.
     */
    private enum ListType {
        RECENT,
        TOPRATED,
        POPULAR
    }

    /**
     * Total number of entries requested, not a page offset: each load fetches the first numEntries
     * entries again, e.g. 30 at first and 60 after one Load more tap. A filter or sort change that
     * refetches resets it to PAGE_SIZE.
     */
    private int numEntries = PAGE_SIZE;
    private BlogsAdapter adapter;
    private MenuItem searchActionView = null;
    private Filter.FilterListener searchViewFilterListener = null;
    private String communityKey = null;
    /**
     * Becomes true with the first successful response. setUpView refuses to render before then,
     * and onResume retries the load while it is still false.
     */
    private boolean hasLoaded = false;
    /**
     * When true, setUpView builds a new adapter instead of updating the current one, then resets
     * the flag.
     */
    private boolean reinitAdapter = false;
    /**
     * Set from the arguments: the screen shows only the user's unpublished entries, with the
     * filter buttons hidden and no Unpublished row.
     */
    private boolean showUnpublished = false;
    private boolean isCommunityMember = false;
    private FilterType filterType = FilterType.ALL;
    private ListType listType = ListType.RECENT;
    /**
     * Entries from the latest response; GetBlogsTask sets this field, and setUpView consumes it
     * and sets it back to null.
     */
    private ArrayList<BlogEntry> apiBlogs;
    /**
     * The list the adapter was built with. setUpView refills this same object, so the adapter's
     * backing data changes in place.
     */
    private ArrayList<BlogEntry> listContent;

    // Views
    private RelativeLayout buttonsContainer;
    private SwipeRefreshLayout ptrLayout;
    private ListView listView;
    private TextView noItems;
    private FloatingActionButton fabCompose;

    // Buttons
    private RadioButton all;
    private RadioButton mine;
    private RadioButton recent;
    private RadioButton topRated;
    private RadioButton popular;

    // Network calls
    private GetBlogsTask getBlogsTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Arguments are optional; without them the screen lists all of the organization's entries
        // with the filter buttons shown.
        if (getArguments() != null) {
            communityKey = getArguments().getString("CommunityKey");
            isCommunityMember = getArguments().getBoolean("IsCommunityMember");
            showUnpublished = getArguments().getBoolean("ShowUnpublished");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization selectedOrg = getApplicationManager().getSelectedOrg();

        // Without an activity, a selected organization or a container, a blank view is returned
        // and no fetch starts.
        if (getActivity() != null && selectedOrg != null && container != null) {
            View view = inflater.inflate(R.layout.blog_list_activity, container, false);

            // Views
            buttonsContainer = (RelativeLayout) view.findViewById(R.id.buttonsContainer);
            ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
            listView = (ListView) view.findViewById(R.id.listView);
            noItems = (TextView) view.findViewById(R.id.noItems);
            fabCompose = (FloatingActionButton) view.findViewById(R.id.fabCompose);

            // Buttons
            all = (RadioButton) view.findViewById(R.id.all);
            mine = (RadioButton) view.findViewById(R.id.mine);
            recent = (RadioButton) view.findViewById(R.id.recent);
            topRated = (RadioButton) view.findViewById(R.id.topRated);
            popular = (RadioButton) view.findViewById(R.id.popular);

            // Configure UI
            if (showUnpublished) {
                buttonsContainer.setVisibility(View.GONE);
                filterType = FilterType.MINE;
                listType = ListType.RECENT;
            }
            else if (communityKey != null) {
                buttonsContainer.setVisibility(View.GONE);
            }

            // For pull to refresh
            ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getBlogs(numEntries, false);
                }
            });
            ptrLayout.setColorSchemeColors(selectedOrg.getMainColor());

            listView.setEmptyView(noItems);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (getActivity() == null) {
                        return;
                    }

                    // BlogsAdapter.getView sets each row's tag to LOAD_MORE, UNPUBLISHED or the
                    // entry's blog key.
                    String tag = view.getTag().toString();
                    if (tag == null) {
                        return;
                    }

                    if (tag.equals(LOAD_MORE)) {
                        // The row's progress bar is shown at once instead of waiting for the next
                        // getView.
                        ProgressBar progress = null;
                        try {
                            progress = (ProgressBar) view.findViewById(R.id.progress);
                        }
                        catch (Exception ex) {
                            Log.e(TAG, "Cannot find progress bar view: " + ex.getMessage());
                        }

                        if (progress != null) {
                            progress.setVisibility(View.VISIBLE);
                        }

                        // A tap during a running fetch only shows the spinner. Otherwise the count
                        // grows, e.g. from 30 to 60, and the whole list is fetched again without
                        // the modal dialog.
                        if (getBlogsTask != null && getBlogsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                            Log.v(TAG, "Fetch request is already running.");
                        }
                        else {
                            numEntries += PAGE_SIZE;
                            getBlogs(numEntries, false);
                        }
                    }
                    else if (tag.equals(UNPUBLISHED)) {
                        // Opens another instance of this screen in unpublished mode, keeping the
                        // same community key.
                        Intent i = new Intent(getActivity(), BlogsActivity.class);
                        i.putExtra("CommunityKey", communityKey);
                        i.putExtra("ShowUnpublished", true);
                        startActivity(i);
                    }
                    else {
                        // Send a copy of the blog entries to populate the list of content on the next page
                        ArrayList<BlogEntry> filteredList = new ArrayList<BlogEntry>(adapter.filtered);
                        // Clear special list entries
                        if (filteredList.size() > 0 && filteredList.get(0).getBlogKey().equals(UNPUBLISHED)) {
                            filteredList.remove(0);
                        }
                        if (filteredList.size() > 0 && filteredList.get(filteredList.size() - 1).getBlogKey().equals(LOAD_MORE)) {
                            filteredList.remove(filteredList.size() - 1);
                        }
                        // The detail screen receives only idx, so idx has to index this stripped
                        // list stored in the application manager.
                        getApplicationManager().setBlogEntries(new ArrayList<BlogEntry>(filteredList));

                        // Hide the keyboard
                        InputMethodManager m  = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        m.hideSoftInputFromWindow(listView.getWindowToken(), 0);

                        // Get blog entry index
                        int idx = -1;
                        // The entry is found by its blog key rather than by position, because
                        // ListView positions also count the sponsorship header and the fake rows.
                        for (int i=0 ; i < filteredList.size() ; i++) {
                            if (filteredList.get(i).getBlogKey().equals(tag)) {
                                idx = i;
                                break;
                            }
                        }

                        // Only open the detail view if the entry was found
                        if (idx >= 0 ) {
                            Intent i = new Intent(getActivity(), BlogEntryDetailActivity.class);
                            i.putExtra("idx", idx);
                            startActivity(i);
                        }
                    }
                }
            });

            all.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The listener also fires when a button is unchecked; only the newly checked
                    // one acts. A filter change always refetches from the first page and shows the
                    // modal dialog.
                    if (isChecked) {
                        filterType = FilterType.ALL;
                        numEntries = PAGE_SIZE;
                        getBlogs(numEntries, true);
                    }
                }
            });
            mine.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        filterType = FilterType.MINE;
                        numEntries = PAGE_SIZE;
                        getBlogs(numEntries, true);
                    }
                }
            });
            recent.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        listType = ListType.RECENT;
                        // Under ALL the server does the ordering, so a new query is fetched. Under
                        // MINE the loaded entries are only sorted again locally.
                        if (filterType == FilterType.ALL) {
                            numEntries = PAGE_SIZE;
                            getBlogs(numEntries, true);
                        }
                        else {
                            sortList();
                        }
                    }
                }
            });
            topRated.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Same pattern as the recent button; under MINE the local sort key is the
                        // rating count.
                        listType = ListType.TOPRATED;
                        if (filterType == FilterType.ALL) {
                            numEntries = PAGE_SIZE;
                            getBlogs(numEntries, true);
                        }
                        else {
                            sortList();
                        }
                    }
                }
            });
            popular.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Same pattern as the recent button; under MINE the local sort key is the
                        // view count.
                        listType = ListType.POPULAR;
                        if (filterType == FilterType.ALL) {
                            numEntries = PAGE_SIZE;
                            getBlogs(numEntries, true);
                        }
                        else {
                            sortList();
                        }
                    }
                }
            });
            // Used when setUpView applies the open search again after new data. It shows the empty
            // text when the filter matched nothing.
            searchViewFilterListener = new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    if (count == 0) {
                        noItems.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    else {
                        noItems.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                }
            };

            // Compose entry button
            if (communityKey != null && !isCommunityMember) {
                fabCompose.setVisibility(View.GONE);
            }
            else {
                fabCompose.setColorNormal(selectedOrg.getHighlightColor());
                fabCompose.setColorPressed(Tools.getDarkenedColor(selectedOrg.getHighlightColor()));
                fabCompose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(getActivity(), BlogEntryComposeActivity.class);
                        startActivity(i);
                    }
                });
            }

            // If the organization offers sponsorship, display it in an advertisement view at the top of the list
            FrameLayout advertisement = super.configureSponsorship(inflater, selectedOrg);
            // The sponsorship view becomes a list header and shifts every ListView position by
            // one, which is one reason clicks are resolved by tag.
            if (advertisement != null) {
                listView.addHeaderView(advertisement);
            }

            // Get the data and render it
            getBlogs(numEntries, true);

            return view;
        }
        else {
            return new View(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Another screen can set this flag in the application manager to ask for a refetch on
        // return. It is cleared once the fetch starts, so it triggers only once.
        if (getApplicationManager().isRefreshBlogList()) {
            getBlogs(numEntries, false);

            // Clear the flag now that we found it
            getApplicationManager().setRefreshBlogList(false);
        }
        // A first load that onPause cancelled is started again
        if (!hasLoaded && listView != null) {
            // If both branches run, this call returns early, because the task started above is
            // already RUNNING.
            getBlogs(numEntries, false);
        }
    }

    @Override
    public void onPause() {
        // Cancel any long-running tasks
        cancelTasks();

        // Clear the flag here to prevent an unwanted refresh
        getApplicationManager().setRefreshBlogList(false);

        // Always call the super class
        super.onPause();
    }

    @Override
    public void setUpView() {
        if (getActivity() == null) {
            return;
        }

        // Guard against rendering a view before the data is ready
        if (!hasLoaded) {
            Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            return;
        }

        // After a failed refetch the list is null and renders as an empty list with the "no items"
        // text.
        if (apiBlogs == null) {
            apiBlogs = new ArrayList<BlogEntry>();
        }

        // If unpublished entries are needed, prepend a faux blog entry to represent them
        if (filterType == FilterType.MINE) {
            // The Unpublished row is added only to the user's own list, not to the unpublished
            // screen itself.
            if (!showUnpublished) {
                // Fake entry that carries only the UNPUBLISHED key; getView shows a fixed row for
                // that key and reads none of the other fields.
                apiBlogs.add(0,
                        new BlogEntry(
                                UNPUBLISHED,
                                null,
                                null,
                                null,
                                null,
                                true,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                false,
                                -1,
                                -1,
                                -1,
                                -1,
                                null,
                                null,
                                false));
            }
        }

        // If there more items to be received, append a placeholder for the Load button (the
        // Unpublished row above is not one of them)
        if (apiBlogs.size() == numEntries + (filterType == FilterType.MINE && !showUnpublished ? 1 : 0)) {
            apiBlogs.add(
                    new BlogEntry(
                            LOAD_MORE,
                            null,
                            null,
                            null,
                            null,
                            true,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            false,
                            -1,
                            -1,
                            -1,
                            -1,
                            null,
                            null,
                            false));
        }

        // Check if we need to create a new list or simply update the existing one
        if (listContent == null) {
            // Reusing the same list object keeps it as the backing list of the existing adapter.
            listContent = new ArrayList<BlogEntry>(apiBlogs);
        }
        else {
            listContent.clear();
            listContent.addAll(apiBlogs);
        }

        // Only attempt to render the list content if it contains data
        if (!listContent.isEmpty()) {
            // Snag previews of the blog entry text if they don't exist from a previous run
            for (BlogEntry b : listContent) {
                // Each row gets its own preview task; entries that already have a preview return
                // at once without changes.
                new SanitizeDescriptionTask(b).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Sort the list if it's my blog entries
            if (filterType == FilterType.MINE) {
                // BlogsComparator keeps the Unpublished row first and Load more last while it
                // sorts the real entries.
                Collections.sort(listContent, new BlogsComparator());
            }

            // Create a new adapter if there is none yet or a reinit was requested
            if (adapter == null || reinitAdapter) {
                // A new adapter starts unfiltered, so an open search query is applied to it again
                // straight away.
                adapter = new BlogsAdapter(getActivity(), R.layout.blogs_list_item, listContent, getApplicationManager().getSelectedOrg());
                listView.setAdapter(adapter);

                // Reset the flag now that the adapter has been rebuilt
                reinitAdapter = false;

                if (searchActionView != null && searchActionView.isActionViewExpanded()) {
                    SearchView v = (SearchView) searchActionView.getActionView();
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter(v.getQuery(), searchViewFilterListener);
                    }
                }
            }
            else {
                // If the search view is currently visible, preserve the search state
                if (searchActionView != null && searchActionView.isActionViewExpanded()) {
                    SearchView v = (SearchView) searchActionView.getActionView();
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter(v.getQuery(), searchViewFilterListener);
                    }
                }

                // Update the adapter with the new data
                adapter.items = (ArrayList<BlogEntry>) listContent.clone();
                adapter.notifyDataSetChanged();
            }

            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        }
        else {
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // Clear the local data
        apiBlogs = null;
    }

    /**
     * Sorts the displayed rows again in place; it does nothing before the first render has built
     * the adapter.
     */
    private void sortList() {
        if (listContent != null && adapter != null) {
            Collections.sort(listContent, new BlogsComparator());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * count is the total number of entries to request, and asModal chooses whether the loading
     * dialog appears. Does nothing without an activity or while a fetch is running.
     */
    private void getBlogs(int count, boolean asModal) {
        if (getActivity() == null) {
            return;
        }

        // If the task is already running, do nothing
        if (getBlogsTask != null && getBlogsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            return;
        }

        Organization selectedOrg = getApplicationManager().getSelectedOrg();
        getBlogsTask = new GetBlogsTask(getActivity(), asModal);
        // Args is an inner class of the task, so it is created through the task instance.
        GetBlogsTask.Args args = getBlogsTask.new Args(selectedOrg.getTenantCode(), count);
        // The thread pool keeps this fetch from waiting in the default serial queue behind other
        // AsyncTasks.
        getBlogsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Fetches the entries off the main thread, then renders the result through setUpView, or asks
     * the user to log in again.
     */
    private class GetBlogsTask extends AsyncTask<GetBlogsTask.Args, Void, NetworkResponse> {
        private Context context;
        private boolean asModal;

        public class Args {
            public String tenantCode;
            public int count;

            public Args(String tenantCode, int count) {
                this.tenantCode = tenantCode;
                this.count = count;
            }
        }

        public GetBlogsTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (getActivity() != null && asModal) {
                LoadingDialog dlg = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                // The "LoadingDialog" tag lets onPostExecute and onCancelled find the dialog and
                // remove it.
                dlg.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... param) {
            NetworkResponse resp;
            Args args = param[0];

            // If this is a community blog, ignore all other parameters
            if (communityKey != null) {
                resp = NetworkManager.getInstance().getBlogEntriesForCommunity(context, args.tenantCode, communityKey, args.count);
            }
            else if (filterType == FilterType.MINE) {
                // The unpublished screen asks for the "unpublished" list; the user's own list asks
                // for "my_blogs".
                if (showUnpublished) {
                    resp = NetworkManager.getInstance().getBlogEntries(context, args.tenantCode, "unpublished", args.count);
                }
                else {
                    resp = NetworkManager.getInstance().getBlogEntries(context, args.tenantCode, "my_blogs", args.count);
                }
            }
            else {
                switch (listType) {
                    case RECENT:
                        resp = NetworkManager.getInstance().getBlogEntries(context, args.tenantCode, "most_recent", args.count);
                        break;
                    case TOPRATED:
                        resp = NetworkManager.getInstance().getBlogEntries(context, args.tenantCode, "top_rated", args.count);
                        break;
                    case POPULAR:
                        resp = NetworkManager.getInstance().getBlogEntries(context, args.tenantCode, "most_read", args.count);
                        break;
                    default:
                        resp = new NetworkResponse(false);
                }
            }

            return resp;
        }

        /**
         * A cancelled load never reaches onPostExecute, so the dialog and the spinner end here.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (getActivity() == null) {
                return;
            }
            LoadingDialog loadingDlg = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (loadingDlg != null && loadingDlg.getActivity() != null) {
                // commitAllowingStateLoss lets the dialog be removed even after the activity has
                // saved its state.
                getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDlg).commitAllowingStateLoss();
            }
            // Stops any pull-to-refresh spinner left from this load.
            ptrLayout.setRefreshing(false);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (getActivity() == null) {
                return;
            }

            // Stop the loading dialog
            LoadingDialog loadingDlg = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (loadingDlg != null && loadingDlg.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDlg).commitAllowingStateLoss();
            }

            // Check first if the request succeeded or not
            if (response.success) {
                try {
                    // hasLoaded is set before setUpView because setUpView aborts while it is
                    // false. A failed cast or render falls back to an empty list.
                    hasLoaded = true;
                    apiBlogs = (ArrayList<BlogEntry>) response.data;
                    setUpView();
                }
                catch (Exception ex) {
                    Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + ex.getMessage());
                    if (ex.getMessage() == null) {
                        ex.printStackTrace();
                    }
                    apiBlogs = null;
                    setUpView();
                }
            }
            else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                ((BaseActivity) getActivity()).promptForLogin(getActivity());
            }
            else {
                // Any other failure renders an empty list, as long as a first load has already
                // succeeded.
                Log.e(TAG, "GetBlogsTask failed: " + response.message);
                apiBlogs = null;
                setUpView();
            }

            // Stops the pull-to-refresh spinner whatever the outcome, unless the activity was
            // gone.
            ptrLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.blogs, menu);

        // Setup the search view
        try {
            // An error while setting up the search is logged, and the screen works on without
            // search.
            searchActionView = menu.findItem(R.id.search);

            SearchView searchView = (SearchView) searchActionView.getActionView();
            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.MenuItemSearch));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // While typing, only an emptied query filters, which brings back the full
                        // list; a non-empty query is applied on submit.
                        if (newText.length() == 0) {
                            if (adapter != null && adapter.getFilter() != null) {
                                adapter.getFilter().filter(newText);
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        if (adapter != null && adapter.getFilter() != null) {
                            adapter.getFilter().filter(query);

                            // hide the keyboard so we can see results
                            InputMethodManager m = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                            m.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                        }
                        return true;
                    }
                });
            }

            searchActionView.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Show the search edit box
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Reset the list to the unfiltered state
                    if (adapter != null && adapter.getFilter() != null) {
                        // Collapsing the search filters with an empty query, which restores every
                        // row.
                        adapter.getFilter().filter("");
                    }
                    return true;
                }
            });
        }
        catch (Exception ex) {
            Log.e(TAG, "Unable to set up search view: " + ex.getMessage());
            if (ex.getMessage() == null) {
                ex.printStackTrace();
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getActivity() == null) {
            return super.onOptionsItemSelected(item);
        }

        // This fragment handles no menu item itself, so every selection goes to the superclass.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void cancelTasks() {
        // Cancel long running network calls
        if (getBlogsTask != null) {
            // cancel(true) may interrupt the fetch, and onCancelled then runs instead of
            // onPostExecute. Clearing the field lets the next getBlogs start at once.
            getBlogsTask.cancel(true);
            getBlogsTask = null;
        }
    }

    /**
     * Orders rows for the MINE list: the Unpublished row first, real entries by the selected key
     * in descending order, and Load more last.
     */
    private class BlogsComparator implements Comparator<BlogEntry> {
        @Override
        public int compare(BlogEntry b1, BlogEntry b2) {
            // Load more goes last
            if (b1.getBlogKey().equals(LOAD_MORE)) {
                return 1;
            }
            else if (b2.getBlogKey().equals(LOAD_MORE)) {
                return -1;
            }

            // Unpublished goes first
            if (b1.getBlogKey().equals(UNPUBLISHED)) {
                return -1;
            }
            else if (b2.getBlogKey().equals(UNPUBLISHED)) {
                return 1;
            }

            if (filterType == FilterType.ALL) {
                // Descending creation date: b2 is compared with b1, so the newer entry comes
                // first.
                return b2.getCreatedOn().compareTo(b1.getCreatedOn());
            }

            switch (listType) {
                case RECENT:
                    return b2.getCreatedOn().compareTo(b1.getCreatedOn());
                case TOPRATED:
                    // Example: with ratings 2 for b1 and 5 for b2, 5 compared with 2 is positive,
                    // so b1 sorts after b2 and the higher rating comes first.
                    return Integer.valueOf(b2.getRatingCount()).compareTo(b1.getRatingCount());
                case POPULAR:
                    return Integer.valueOf(b2.getViewCount()).compareTo(b1.getViewCount());
                default:
                    return b2.getCreatedOn().compareTo(b1.getCreatedOn());
            }
        }
    }

    /**
     * Builds a plain-text preview of at most 200 characters from an entry's HTML, then redraws the
     * list.
     */
    private class SanitizeDescriptionTask extends AsyncTask<Void, Void, String> {
        private BlogEntry blog;

        public SanitizeDescriptionTask(BlogEntry blog) {
            this.blog = blog;
        }

        @Override
        protected String doInBackground(Void... params) {
            String html = blog.getBlogText();
            String preview = blog.getBlogTextPreview();
            // An empty string or the text "null" counts as a missing preview; an existing preview
            // returns null, which skips the update.
            if (preview != null && preview.length() > 0 && !preview.equals("null")) {
                return null;
            }

            String description = null;
            if (html != null && html.length() > 0 && !html.equals("null")) {
                // Jsoup.clean with Whitelist.none removes every tag. The replacements below then
                // turn common entities back into characters, with "&amp;" last, so "&amp;lt;"
                // becomes the literal text "&lt;" and not "<".
                description = Jsoup.clean(html, Whitelist.none());
                description = description.replace("&nbsp;", " ")
                        .replace("&gt;", ">")
                        .replace("&lt;", "<")
                        .replace("&quot;", "\"")
                        .replace("&amp;", "&")
                        .trim();
                // Example: 350 characters of cleaned text are cut to the first 200.
                if (description.length() > 200) {
                    description = description.substring(0, 200);
                }
            }
            return description;
        }

        @Override
        protected void onPostExecute(String preview) {
            super.onPostExecute(preview);

            if (getActivity() == null) {
                return;
            }

            // A null preview means the entry already had one or has no text, so nothing is
            // redrawn.
            if (preview != null && adapter != null) {
                blog.setBlogTextPreview(preview);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds the fake rows and the real entries, and filters them for the search view using its own
     * pair of lists.
     */
    private class BlogsAdapter extends ArrayAdapter<BlogEntry> {
        private Context context;
        private int resource;
        private Filter filter;
        public ArrayList<BlogEntry> items;
        public ArrayList<BlogEntry> filtered;

        public BlogsAdapter(Context ctx, int viewResourceId, ArrayList<BlogEntry> items, Organization org) {
            super(ctx, viewResourceId, items);
            this.context = ctx;
            this.resource = viewResourceId;
            // filtered starts as the same list the ArrayAdapter shows. items is a separate copy
            // that searches read from, so rows hidden by a search come back when the query is
            // cleared.
            this.filtered = items;
            this.items = (ArrayList<BlogEntry>) items.clone();
            this.filter = new BlogFilter();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            BlogEntry blog = getItem(position);

            if (convertView == null) {
                // A new row is the item layout wrapped in a FrameLayout. Recycled rows are reused
                // as they are, so each branch below sets the visibility of all three sections.
                FrameLayout frame = new FrameLayout(getContext());

                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(resource, frame, true);

                v = frame;
            }
            else {
                v = convertView;
            }

            // Get layout views
            FrameLayout frame = (FrameLayout) v;
            LinearLayout content = (LinearLayout) frame.findViewById(R.id.content);
            TextView title = (TextView) frame.findViewById(R.id.title);
            FrameLayout unpublished = (FrameLayout) frame.findViewById(R.id.unpublished);
            TextView byline = (TextView) frame.findViewById(R.id.byline);
            TextView body = (TextView) frame.findViewById(R.id.body);
            TextView timestamp = (TextView) frame.findViewById(R.id.timestamp);
            RoundedImageView icon = (RoundedImageView) frame.findViewById(R.id.icon);
            FrameLayout loadMore = (FrameLayout) frame.findViewById(R.id.loadMore);
            ProgressBar progress = (ProgressBar) frame.findViewById(R.id.progress);

            // Is this the special button entries?
            if (blog.getBlogKey().equals(LOAD_MORE)) {
                content.setVisibility(View.GONE);
                unpublished.setVisibility(View.GONE);
                loadMore.setVisibility(View.VISIBLE);

                // The row's spinner shows whether a fetch is running at the moment the row is
                // bound.
                if (getBlogsTask != null && getBlogsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    progress.setVisibility(View.VISIBLE);
                }
                else {
                    progress.setVisibility(View.GONE);
                }

                // onItemClick reads this tag to start paging.
                frame.setTag(LOAD_MORE);
            }
            else if (blog.getBlogKey().equals(UNPUBLISHED)) {
                content.setVisibility(View.GONE);
                unpublished.setVisibility(View.VISIBLE);
                loadMore.setVisibility(View.GONE);
                unpublished.setBackgroundColor(getApplicationManager().getSelectedOrg().getMainColor());
                // onItemClick reads this tag to open the unpublished list.
                frame.setTag(UNPUBLISHED);
            }
            // Otherwise, it's a regular blog entry
            else {
                content.setVisibility(View.VISIBLE);
                unpublished.setVisibility(View.GONE);
                loadMore.setVisibility(View.GONE);

                title.setText(blog.getBlogTitle());
                title.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());

                byline.setText(blog.getAuthorDisplayName());

                String fullDescription = blog.getBlogTextPreview();
                if (fullDescription != null && fullDescription.length() > 0 && !fullDescription.equals("null")) {
                    body.setText(fullDescription);
                    body.setVisibility(View.VISIBLE);
                }
                else {
                    body.setVisibility(View.INVISIBLE);
                }

                String imageUrl = blog.getAuthorPictureUrl();
                if (imageUrl != null && imageUrl.length() > 0 && !imageUrl.equals("null")) {
                    // Company authors are shown whole inside a square; people are cropped to an
                    // oval.
                    if (blog.isAuthorCompany()) {
                        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        icon.setOval(false);
                    }
                    else {
                        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        icon.setOval(true);
                    }
                    // Picasso shows the placeholder until the picture has loaded.
                    Picasso.with(getActivity()).load(imageUrl).placeholder(R.drawable.nophoto).into(icon);
                }
                else {
                    icon.setImageResource(R.drawable.nophoto);
                }

                // Set the "time ago" label
                String timeAgo = "";
                DateTimeUtils dtu = DateTimeUtils.getInstance(context);
                try {
                    // If formatting throws, timeAgo stays empty and the timestamp is not set.
                    timeAgo = dtu.getTimeDiffString(blog.getCreatedOn().getMillis(), false);
                }
                catch (Exception ex) { }
                if (timeAgo.length() > 0) {
                    timestamp.setText(timeAgo);
                }

                // Let the parent know what data "this" item represents
                frame.setTag(blog.getBlogKey());
            }

            return v;
        }

        @Override
        public Filter getFilter() {
            // The filter is created again if it is missing.
            if (filter == null) {
                filter = new BlogFilter();
            }
            return filter;
        }

        private class BlogFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The query is lowercased before matching.
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();

                // If there's an active search, keep only the matching entries
                if (constraint != null && constraint.toString().length() > 0) {
                    ArrayList<BlogEntry> filt = new ArrayList<BlogEntry>();
                    ArrayList<BlogEntry> items = new ArrayList<BlogEntry>();
                    // performFiltering runs on a worker thread, so it copies items before scanning
                    // them.
                    synchronized (this) {
                        items.addAll(BlogsAdapter.this.items);
                    }

                    // Match against the specified field(s)
                    int size = items.size();
                    for (int i=0 ; i < size ; i++) {
                        BlogEntry blogEntry = items.get(i);
                        // An entry matches when its toString output contains the lowercased query.
                        if (blogEntry.toString().contains(constraint)) {
                            filt.add(blogEntry);
                        }
                    }
                    result.count = filt.size();
                    result.values = filt;
                }
                else {
                    // No active search, so just add everything
                    synchronized (this) {
                        // With an empty query the full items list is returned as it is.
                        result.values = BlogsAdapter.this.items;
                        result.count = BlogsAdapter.this.items.size();
                    }
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Rebuild the list based on the result of filtering
                filtered = (ArrayList<BlogEntry>) results.values;
                notifyDataSetChanged();
                clear();

                int size = filtered.size();
                for(int i = 0; i < size; i++) {
                    add(filtered.get(i));
                }
                notifyDataSetInvalidated();
            }
        }
    }
}
