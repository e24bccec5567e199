/*
 * Shows a paged, searchable list of library documents for the selected organization, in one of
 * three collections chosen by the fragment's arguments. onCreateView wires the list and starts
 * GetDocumentsTask, whose result reaches setUpView. setUpView copies the result into listContent,
 * appends a "load more" sentinel row when a full page came back, and binds DocumentsAdapter.
 * Tapping the sentinel grows numEntries by PAGE_SIZE and refetches from the start; tapping a
 * document stores the visible rows in the application manager and opens the detail screen at that
 * index. At most one fetch runs at a time, onPause cancels it, and the search menu filters the
 * adapter through DocumentFilter.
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
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.LibraryEntryDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.Organization;

import org.joda.time.DateTimeZone;

public class LibraryCollectionFragment extends BaseFragment {

    private static final String TAG = "LibraryCollFrag";

    /**
     * Rows per page and also the first request size, so numEntries starts at 30 and grows by 30 on
     * each load-more tap (30, 60, 90).
     */
    private static final int PAGE_SIZE = 30;
    /**
     * Document key of the sentinel row that stands for "load more"; getView, the click handler and
     * setUpView recognise that row by this key or by the row tag.
     */
    private static final String LOAD_MORE = "_LOADMORE";

    /**
     * Total records requested from the start of the collection; every fetch and every
     * pull-to-refresh asks for all of them, not just the next page.
     */
    private int numEntries = PAGE_SIZE;

    private SwipeRefreshLayout ptrLayout;
    private ListView listView;
    private TextView noItems;

    /**
     * The current or last fetch, or null after cancelTasks. Its RUNNING status keeps fetches from
     * overlapping and tells the load-more row whether to show its spinner.
     */
    private GetDocumentsTask getDocumentsTask;
    /**
     * Raw result of the last fetch, handed from onPostExecute to setUpView and set back to null
     * once copied.
     */
    private ArrayList<LibraryDocument> apiDocuments;
    /**
     * Backing list of the adapter, kept as the same object across fetches so an existing adapter
     * sees new content without being rebuilt.
     */
    private ArrayList<LibraryDocument> listContent;
    private DocumentsAdapter adapter;

    /**
     * Shows the empty-state text instead of the list when a re-applied search finds no rows.
     */
    private Filter.FilterListener searchViewFilterListener = null;
    /**
     * Search menu item; setUpView reads it to re-apply an open query to newly fetched data.
     */
    private MenuItem searchActionView = null;

    /**
     * Set when a successful response arrives and never cleared, so until then setUpView returns at
     * once and onResume keeps retrying the first fetch.
     */
    private boolean hasLoaded = false;
    private boolean reinitAdapter = false;

    private enum CollectionType { LATEST, FAVORITE, MY };
    private CollectionType collectionType = CollectionType.LATEST;

    public LibraryCollectionFragment() {}

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The arguments must carry a CollectionType string; any value other than the three below
        // keeps LATEST.
        String type = getArguments().getString("CollectionType");
        if (type.equals("Latest")) {
            collectionType = CollectionType.LATEST;
        } else if (type.equals("Favorite")) {
            collectionType = CollectionType.FAVORITE;
        } else if (type.equals("My")) {
            collectionType = CollectionType.MY;
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container, Bundle savedInstanceState) {

        Organization organization = getApplicationManager().getSelectedOrg();
        // Returns a bare view without wiring anything; ptrLayout then stays null, which keeps
        // onResume from fetching.
        if (getActivity() == null || organization == null || container == null) {
            return new View(getActivity());
        }

        switch(collectionType) {
            case LATEST: {
                ((BaseActivity)getActivity()).getSupportActionBar().setTitle(R.string.LibrariesCollectionLatest);
                break;
            }
            case FAVORITE: {
                ((BaseActivity)getActivity()).getSupportActionBar().setTitle(R.string.LibrariesCollectionFavorite);
                break;
            }
            case MY: {
                ((BaseActivity)getActivity()).getSupportActionBar().setTitle(R.string.LibrariesCollectionMy);
                break;
            }
            default: { }
        }

        ((BaseActivity)getActivity()).getSupportActionBar().setSubtitle(R.string.LibrariesLibrariesHeader);

        View view = inflater.inflate(R.layout.library_collection_activity, container, false);

        ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);

        listView = (ListView) view.findViewById(R.id.libraryEntriesListView);
        noItems = (TextView) view.findViewById(R.id.libraryEntriesNoItems);
        // A new ListView needs an adapter of its own, even when this fragment kept the old one.
        reinitAdapter = true;

        ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh refetches everything loaded so far, e.g. 60 records after one
                // load-more tap, without the modal dialog.
                getDocuments(numEntries, false);
            }
        });

        ptrLayout.setColorSchemeColors(organization.getMainColor());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() == null) {
                    return;
                }

                // Row tags are set in getView: the document key, or LOAD_MORE for the sentinel
                // row.
                String tag = view.getTag().toString();

                if (tag == null) {
                    return;
                }

                if (tag.equals(LOAD_MORE)) {
                    // The spinner appears right away; getView shows it again on later rebinds
                    // while the fetch is RUNNING.
                    ProgressBar progressBar = null;

                    try {
                        progressBar = (ProgressBar)view.findViewById(R.id.progress);
                    } catch (Exception e) {
                        Log.e(TAG, "Cannot find progress bar view: " + e.getMessage());
                    }

                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    // Don't call two tasks at once in an overlapping fashion
                    if (getDocumentsTask != null && getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        Log.v(TAG, "Fetch request is already running.");
                    } else {
                        // Grows the request by one page and refetches from the start, so 30
                        // becomes 60 and the whole list is replaced when the result arrives.
                        numEntries += PAGE_SIZE;
                        getDocuments(numEntries, false);
                    }

                } else { // Display document detail
                    // Copies filtered so the detail screen pages through exactly what the user
                    // sees, including the effect of an active search.
                    ArrayList<LibraryDocument> list = new ArrayList<LibraryDocument>(adapter.filtered);

                    // Only the last row can be the sentinel, because setUpView appends it at the
                    // end.
                    if (list.size() > 0 && list.get(list.size() - 1).getDocumentKey().equals(LOAD_MORE)) {
                        list.remove(list.size() - 1); // Remove LOAD_MORE
                    }

                    // The detail activity gets the list through the application manager and only
                    // an index through the intent.
                    getApplicationManager().setLibraryDocuments(new ArrayList<LibraryDocument>(list));

                    // Hide the keyboard in case filtering was being performed
                    InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(listView.getWindowToken(), 0);

                    // Index into the stripped list: filtered [A, B, load more] and a tap on B give
                    // list [A, B] and idx 1. It stays -1, and nothing opens, if the key is not
                    // found.
                    int finalPosition = -1;

                    for (int i=0; i < list.size(); i++) {
                        if (list.get(i).getDocumentKey().equals(tag)) {
                            finalPosition = i;
                            break;
                        }
                    }

                    if (finalPosition >= 0) {
                        Intent intent = new Intent(getActivity(), LibraryEntryDetailActivity.class);
                        intent.putExtra("idx", finalPosition);
                        startActivity(intent);
                    }
                }
            }
        });

        // Passed only with the filter calls that setUpView makes; the submit and clear paths
        // filter without it, so they don't toggle the empty-state text.
        searchViewFilterListener = new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if (count == 0) {
                    noItems.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    noItems.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        };

        // The initial fetch shows the modal loading dialog; getDocuments skips it if a fetch from
        // an earlier view is still running.
        getDocuments(numEntries, true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A first fetch that onPause cancelled starts again; while it still runs, getDocuments
        // drops this call.
        if (!hasLoaded && ptrLayout != null) {
            getDocuments(numEntries, true);
        }
    }

    @Override
    public void onPause() {
        // After cancel, AsyncTask calls onCancelled() instead of onPostExecute(), so this fetch's
        // result is dropped and onCancelled() removes its loading dialog and spinner.
        cancelTasks();
        super.onPause();
    }

    @Override
    public void setUpView() {

        if (getActivity() == null) {
            return;
        }

        if (!hasLoaded) { // Abort until the data has loaded
            Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            return;
        }

        // Make sure apiDocuments list isn't null
        if (apiDocuments == null) {
            apiDocuments = new ArrayList<LibraryDocument>();
        }

        // Add load more entry only if # records received from server is == # of records requested
        if (apiDocuments.size() == numEntries && collectionType != CollectionType.FAVORITE) {
            // Requesting 30 and receiving 30 adds the row, receiving 25 does not; favorites are
            // fetched without a count, so they never get it. The sentinel carries only its key,
            // the other fields are empty.
            apiDocuments.add(new LibraryDocument(LOAD_MORE, null, null, null, null, null, null, null, null, null, null, null, -1, false, false, null, null, null, false));
        }

        // Reuses the same list object after the first fetch, because an existing adapter's backing
        // list is this object.
        if (listContent == null) {
            listContent = new ArrayList<LibraryDocument>(apiDocuments);
        } else {
            listContent.clear();
            listContent.addAll(apiDocuments);
        }

        if (!listContent.isEmpty()) {
            // A new adapter is needed for the first data, or after onCreateView made a new
            // ListView.
            if (adapter == null || reinitAdapter) {
                adapter = new DocumentsAdapter(getActivity(), R.layout.libraries_list_item_entry, listContent, getApplicationManager().getSelectedOrg());

                listView.setAdapter(adapter);

                reinitAdapter = false;

                // Re-applies an open search to the new adapter, letting the listener toggle the
                // empty-state text.
                if (searchActionView != null && searchActionView.isActionViewExpanded()) {
                    SearchView searchView = (SearchView)searchActionView.getActionView();
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
                    }
                }

            } else {
                // Re-applies an open search so the rows shown match the query after a refetch.
                if (searchActionView != null && searchActionView.isActionViewExpanded()) {
                    SearchView searchView = (SearchView)searchActionView.getActionView();
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
                    }
                }

                // The filter searches items, so it gets its own copy of the new content.
                adapter.items = (ArrayList)listContent.clone();
                // filtered may still be an earlier items list, from a filter cleared before this
                // fetch; the rows shown are listContent until a filter above publishes again.
                adapter.filtered = listContent;

                adapter.notifyDataSetChanged();
            }

            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        } else {
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // Clears the handoff so a later setUpView call neither reuses these records nor appends a
        // second sentinel to them.
        apiDocuments = null;
    }

    /**
     * Starts a fetch of the first numEntries records unless one is RUNNING; isLoading chooses the
     * modal dialog. The parameter shadows the field of the same name.
     */
    private void getDocuments(int numEntries, boolean isLoading) {
        // Don't create the Task (that would show the loading dialog) if the activity is no longer set
        if (getActivity() == null) {
            return;
        }

        Organization organization = getApplicationManager().getSelectedOrg();

        // Don't call two tasks at once in an overlapping fashion
        if (getDocumentsTask == null || !getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            // The thread-pool executor lets this fetch run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            getDocumentsTask = new GetDocumentsTask(getActivity(), isLoading);
            // Args is an inner class of the task, so it is built through the task instance.
            GetDocumentsTask.Args args = getDocumentsTask.new Args(organization.getTenantCode(), numEntries);
            getDocumentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library_collection, menu);
        try {
            searchActionView = menu.findItem(R.id.search);
            SearchView searchView = (SearchView) searchActionView.getActionView();
            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.MenuItemSearch));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        if (adapter != null && adapter.getFilter() != null) {
                            adapter.getFilter().filter(query);

                            // Hide the keyboard
                            InputMethodManager inputManager = (InputMethodManager)
                                    getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String query) {
                        if (query.length() == 0 && adapter != null && adapter.getFilter() != null) { // Restore the full list when the query is cleared
                            adapter.getFilter().filter(query);
                        }
                        // Returning false leaves other text changes to the SearchView; typing
                        // alone does not filter until the query is submitted.
                        return false;
                    }
                });
            }

            searchActionView.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter(""); // Clear the filter when the search view collapses
                    }
                    return true;
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Unable to set up search view: " + e.getMessage());
            // Prints the stack trace only when there is no message to log.
            if (e.getMessage() == null) e.printStackTrace();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels with interruption and drops the reference, so the next getDocuments call can start a
     * new task at once.
     */
    protected void cancelTasks() {
        if (getDocumentsTask != null) {
            getDocumentsTask.cancel(true);
            getDocumentsTask = null;
        }
    }

    /**
     * Runs one fetch on a worker thread and hands the result to setUpView on the UI thread;
     * asModal controls the loading dialog.
     */
    private class GetDocumentsTask extends AsyncTask<GetDocumentsTask.Args, Void, NetworkResponse> {

        private Context context;
        private boolean asModal;
        /**
         * The dialog this task showed, kept so onCancelled removes only its own.
         */
        private LoadingDialog shownDialog;

        public GetDocumentsTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (getActivity() != null && asModal) {
                LoadingDialog dialog = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                dialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
                shownDialog = dialog;
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            // Reads collectionType on the worker thread; LATEST and MY pass the requested count,
            // FAVORITE does not.
            switch(collectionType) {
                case LATEST: {
                    NetworkManager nm = NetworkManager.getInstance();
                    return nm.getLibraryDocuments(context, args[0].tenantCode, null, 9999, args[0].count);
                }
                case FAVORITE: {
                    NetworkManager nm = NetworkManager.getInstance();
                    return nm.getMyFavoriteLibraryDocuments(context, args[0].tenantCode);
                }
                case MY: {
                    NetworkManager nm = NetworkManager.getInstance();
                    return nm.getMyLibraryDocuments(context, args[0].tenantCode, args[0].count);
                }
                default:
                    // A failed response for any other collection type.
                    return new NetworkResponse(false);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (getActivity() == null) {
                return;
            }

            // Removes whatever loading dialog is under the shared tag; state loss is allowed
            // because the activity may already have saved its state.
            LoadingDialog loadingDialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (loadingDialog != null && loadingDialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .remove(loadingDialog).commitAllowingStateLoss();
            }

            if (response.success) {
                try {
                    // Must be set before setUpView, which returns at once while hasLoaded is
                    // false.
                    hasLoaded = true;
                    apiDocuments = (ArrayList<LibraryDocument>) response.data;
                    setUpView();
                } catch (Exception e) {
                    Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + e.getMessage());
                    if (e.getMessage() == null) e.printStackTrace();
                    // A response that cannot be cast or shown ends as an empty list with the
                    // no-items text.
                    apiDocuments = null;
                    setUpView();
                }
            } else {
                // If credentials were invalid, prompt for login. Otherwise, log the error.
                if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) &&
                        getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                } else {
                    // Request failed
                    Log.e(TAG, "GetDocumentsTask failed: " + response.message);
                    // After an earlier load this shows an empty list; before any load, setUpView
                    // returns and the view is left as it was.
                    apiDocuments = null;
                    setUpView();
                }
            }

            // Ends the pull-to-refresh spinner after each outcome, including the login prompt.
            ptrLayout.setRefreshing(false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (getActivity() == null) {
                return;
            }

            // onPostExecute does not run for a cancelled fetch. Its own dialog is removed here, not
            // the one a newer fetch may already show under the same tag.
            if (shownDialog != null && shownDialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .remove(shownDialog).commitAllowingStateLoss();
            }
            // Ends the pull-to-refresh spinner that the cancelled fetch left running.
            ptrLayout.setRefreshing(false);
        }

        /**
         * Parameters of one fetch: the organization's tenant code and how many records to request.
         */
        public class Args {
            public String tenantCode;
            public int count;

            public Args(String tenantCode, int count) {
                this.tenantCode = tenantCode;
                this.count = count;
            }
        }
    }

    /**
     * Binds documents and the sentinel row and filters them by search text. Its ArrayAdapter
     * storage is listContent itself, which both setUpView and publishResults rewrite.
     */
    private class DocumentsAdapter extends ArrayAdapter<LibraryDocument> {
        private int resource;

        /**
         * Rows last published by the filter, or listContent after a fetch; the click handler
         * copies it for the detail screen.
         */
        public ArrayList<LibraryDocument> filtered;
        /**
         * Snapshot that the filter searches; cloned so clearing and refilling the shown list never
         * changes it.
         */
        public ArrayList<LibraryDocument> items;
        private Filter filter;

        public DocumentsAdapter(Context context, int layoutResourceId, ArrayList<LibraryDocument> listContent, Organization organization) {
            super(context, layoutResourceId, listContent);
            resource = layoutResourceId;
            filtered = listContent;

            items = (ArrayList<LibraryDocument>)listContent.clone();

            filter = new DocumentFilter();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            LibraryDocument item = getItem(position);

            // New rows wrap the inflated layout in a FrameLayout; recycled rows are that same
            // wrapper.
            if (convertView == null) {
                FrameLayout frame = null;
                frame = new FrameLayout(getContext());

                LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layoutInflater.inflate(resource, frame, true);

                view = frame;
            } else {
                view = (FrameLayout) convertView;
            }

            LinearLayout content = (LinearLayout)view.findViewById(R.id.content);
            FrameLayout loadMore = (FrameLayout)view.findViewById(R.id.loadMore);
            ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress);

            TextView textViewTitle = (TextView)view.findViewById(R.id.title);
            TextView textViewDate = (TextView)view.findViewById(R.id.date);

            if (item.getDocumentKey().equals(LOAD_MORE)) { // Display 'Load more' row
                content.setVisibility(View.GONE);
                loadMore.setVisibility(View.VISIBLE);

                // The spinner reflects whether a fetch is running at the moment the row is bound.
                if (getDocumentsTask != null && getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    progress.setVisibility(View.VISIBLE);
                } else {
                    progress.setVisibility(View.GONE);
                }

                view.setTag(LOAD_MORE); // The click listener reads this tag from the row view
            } else { // Display standard row
                content.setVisibility(View.VISIBLE);
                loadMore.setVisibility(View.GONE);

                textViewTitle.setText(item.getDocumentTitle());
                // Shows the posting time in the device's default zone as abbreviated month, day
                // and year, then 12-hour time with AM/PM.
                textViewDate.setText(item.getPostedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy',' h:mm a"));

                view.setTag(item.getDocumentKey());
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            if (filter == null)
                filter = new DocumentFilter();

            return  filter;
        }

        /**
         * Matches documents whose toString() contains the lowercased query; an empty query
         * restores the full items list.
         */
        private class DocumentFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter's worker thread, not the UI thread.
                constraint = constraint.toString().toLowerCase();

                FilterResults result = new FilterResults();
                if(constraint != null && constraint.toString().length() > 0)
                {
                    ArrayList<LibraryDocument> filteredItems = new ArrayList<LibraryDocument>();
                    ArrayList<LibraryDocument> listCopy = new ArrayList<LibraryDocument>();

                    // Copies items under a lock so the loop below works on a stable list.
                    synchronized (this) {
                        listCopy.addAll(items);
                    }

                    for(int i = 0, l = listCopy.size(); i < l; i++)
                    {
                        LibraryDocument item = listCopy.get(i);
                        if (item.toString().contains(constraint)) {
                            filteredItems.add(item);
                        }
                    }
                    result.count = filteredItems.size();
                    result.values = filteredItems;
                }
                else
                {
                    synchronized(this)
                    {
                        // An empty query returns items itself, so every document, and the sentinel
                        // row if present, comes back.
                        result.values = items;
                        result.count = items.size();
                    }
                }
                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread: replaces the adapter's rows with the results one by one,
                // then has the list rebuild its views.
                filtered = (ArrayList)results.values;
                notifyDataSetChanged();
                clear();

                for(int i = 0, l = filtered.size(); i < l; i++) {
                    add(filtered.get(i));
                }

                notifyDataSetInvalidated();
            }
        }
    }
}
