/*
 * Shows one document library as a list of rows, fetched in growing pages by a background task.
 * Fetches start from onCreateView, pull-to-refresh, onResume and the load-more row, and all of
 * them go through getDocuments, which starts a GetDocumentsTask unless one is already running. On
 * success the task sets hasLoaded, puts the response in apiDocuments and calls setUpView.
 * setUpView copies the response into listContent, rebuilds the header and rows, reapplies any open
 * search and then clears apiDocuments. Submitting a search hides the rows that do not match, and
 * tapping a row hands the list to the application manager and opens the detail screen at that
 * row's index.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.CommunityActivity;
import net.rd.android.membercentric.activity.LibraryEntryDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

public class LibraryEntriesFragment extends BaseFragment {

    private static final String TAG = "LibraryEntriesFragment";
    /**
     * Document key of a placeholder appended when a fetch comes back full; rows with this key are
     * drawn as a load-more button instead of a document.
     */
    private static final String LOAD_MORE = "_LOADMORE";
    /**
     * Growth step for the requested count: each tap on the load-more row raises it by this much,
     * e.g. 30, then 60, then 90.
     */
    private static final int PAGE_SIZE = 30;

    private String libraryKey = null;
    private String libraryName = null;
    private String libraryDescription = null;
    private String communityName = null;
    private String communityKey = null;
    /**
     * Total number of documents asked for in the next fetch. Each response replaces every row, so
     * this is the size of the whole list, not of one extra page; setUpView also compares the
     * returned size with it to decide whether to add the load-more row.
     */
    private int numEntries = PAGE_SIZE;

    private GetDocumentsTask getDocumentsTask = null;

    /**
     * Response handed from the task to setUpView, which consumes it and sets it back to null at
     * the end.
     */
    private List<LibraryDocument> apiDocuments = null;
    /**
     * Rows currently shown, in the same order as the children of entriesItemsContainer;
     * filterItems and openEntry both depend on that order.
     */
    private List<LibraryDocument> listContent = null;
    /**
     * Search menu item, null until onCreateOptionsMenu runs; setUpView reads it to reapply a
     * query.
     */
    private MenuItem searchActionView = null;

    private SwipeRefreshLayout ptrLayout;
    private LinearLayout communityContainer;
    private FrameLayout communityBackground;
    private LinearLayout entriesContainer;
    private LinearLayout entriesItemsContainer;
    private TextView title;
    private TextView entries;
    private TextView description;
    private TextView community;
    private TextView entriesNoItems;

    /**
     * Entry total taken from the arguments, used only for the count label; it is 0 when the
     * argument is absent.
     */
    private int entryCount = 0;
    private boolean showCommunity = true;

    /**
     * Becomes true on the first successful response and is never reset. Until then setUpView
     * returns at once and onResume retries the first fetch.
     */
    private boolean hasLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // getArguments() must be non-null here; every setting is read once from it.
        libraryKey = getArguments().getString("LibraryKey");
        libraryName = getArguments().getString("LibraryName");
        libraryDescription = getArguments().getString("LibraryDescription");
        communityName = getArguments().getString("CommunityName");
        communityKey = getArguments().getString("CommunityKey");
        entryCount = getArguments().getInt("Entries");
        showCommunity = getArguments().getBoolean("ShowCommunity", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();
        // Without an activity, a selected organization or a parent container, an empty view is
        // returned, the view fields stay null and no fetch starts; onResume checks ptrLayout for
        // this reason.
        if (getActivity() == null || org == null || container == null) {
            return new View(getActivity());
        } else {
            View v = inflater.inflate(R.layout.library_entries_activity, container, false);

            ptrLayout = (SwipeRefreshLayout) v.findViewById(R.id.ptr_layout);
            communityContainer = (LinearLayout) v.findViewById(R.id.communityContainer);
            communityBackground = (FrameLayout) v.findViewById(R.id.communityBackground);
            entriesContainer = (LinearLayout) v.findViewById(R.id.entriesContainer);
            entriesItemsContainer = (LinearLayout) v.findViewById(R.id.entriesItemsContainer);
            title = (TextView) v.findViewById(R.id.title);
            entries = (TextView) v.findViewById(R.id.entries);
            description = (TextView) v.findViewById(R.id.description);
            community = (TextView) v.findViewById(R.id.community);
            entriesNoItems = (TextView) v.findViewById(R.id.entriesNoItems);

            // A refresh asks again for the current count without the modal dialog; onPostExecute
            // or onCancelled stops the spinner.
            ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getDocuments(numEntries, false);
                }
            });

            ptrLayout.setColorSchemeColors(org.getMainColor());

            // The first fetch is modal, so the loading dialog covers the screen until it ends.
            getDocuments(numEntries, true);

            return v;
        }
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
        // Cancelling means onPostExecute never runs for that task, so a paused fragment is not
        // rebuilt from a late response; onCancelled removes its loading dialog and spinner.
        cancelTasks();
        super.onPause();
    }

    @Override
    public void setUpView() {
        if (getActivity() == null) return;
        if (!hasLoaded) {
            Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            return;
        }
        if (apiDocuments == null) {
            apiDocuments = new ArrayList<>();
        }
        // A full response suggests there are more documents, so a placeholder row is added: with
        // numEntries 60, 60 returned gives 61 rows with load-more last, while 45 returned adds
        // nothing.
        if (apiDocuments.size() == numEntries) {
            apiDocuments.add(new LibraryDocument(LOAD_MORE, null, null, null, null, null, null, null, null, null, null, null, 0, false, false, null, null, null, false));
        }

        // The same list object is reused once it exists and is refilled in place.
        if (listContent == null) {
            listContent = new ArrayList<>(apiDocuments);
        } else {
            listContent.clear();
            listContent.addAll(apiDocuments);
        }

        title.setText(libraryName);
        title.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());

        // Exactly one entry uses the singular label; any other count replaces "[n]" in the plural
        // label, e.g. 12 or 0.
        if (entryCount == 1) {
            entries.setText(R.string.CommunityLibraryCountLabelOne);
        } else {
            entries.setText(getString(R.string.CommunityLibraryCountLabel).replace("[n]", String.valueOf(entryCount)));
        }

        if (!TextUtils.isEmpty(libraryDescription)) {
            description.setText(Tools.convertHtml(libraryDescription));
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }

        // The community link appears only when showCommunity is set and communityKey matches the
        // key of one of the user's communities.
        if (showCommunity) {
            boolean hasCommunity = false;
            if (communityKey != null && communityKey.length() > 0) {
                for (Community entry : getApplicationManager().getMyCommunities()) {
                    if (entry.getCommunityKey() != null && entry.getCommunityKey().equals(communityKey)) {
                        hasCommunity = true;
                        break;
                    }
                }
            }
            if (hasCommunity) {
                communityContainer.setVisibility(View.VISIBLE);
                community.setText(R.string.LibraryCommunityNameLabel);
                community.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());

                // Key and name go into view tags, and the click listener reads them back from the
                // clicked view.
                communityBackground.setTag(R.id.communityKey, communityKey);
                communityBackground.setTag(R.id.communityName, communityName);
                communityBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CommunityActivity.class);
                        intent.putExtra("CommunityKey", v.getTag(R.id.communityKey).toString());
                        intent.putExtra("CommunityName", v.getTag(R.id.communityName).toString());
                        startActivity(intent);
                    }
                });
            } else {
                communityContainer.setVisibility(View.GONE);
            }
        } else {
            communityContainer.setVisibility(View.GONE);
        }

        // With no rows the header, description and community link are hidden as well, leaving only
        // the no-items text.
        if (listContent == null || listContent.isEmpty()) {
            title.setVisibility(View.GONE);
            entries.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            communityContainer.setVisibility(View.GONE);
            entriesContainer.setVisibility(View.GONE);
            entriesNoItems.setVisibility(View.VISIBLE);
        } else {
            entriesNoItems.setVisibility(View.GONE);
            entriesContainer.setVisibility(View.VISIBLE);

            // Rows are rebuilt from scratch on every call, so earlier rows and their listeners are
            // dropped, including a spinning load-more bar.
            entriesItemsContainer.removeAllViews();

            LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (LibraryDocument entry : listContent) {
                FrameLayout view;
                if (entry.getDocumentKey().equals(LOAD_MORE)) {
                    view = (FrameLayout) mInflater.inflate(R.layout.libraries_list_item_loadmore, entriesItemsContainer, false);
                    view.setFocusable(true);
                    view.setTag(LOAD_MORE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProgressBar pb = null;
                            try {
                                pb = (ProgressBar) v.findViewById(R.id.progress);
                            } catch (Exception e) {
                                Log.e(TAG, "Cannot find progress bar view: " + e.getMessage());
                            }
                            if (pb != null) {
                                pb.setVisibility(View.VISIBLE);
                            }
                            if (getDocumentsTask != null && getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                                Log.v(TAG, "Fetch request is already running.");
                            } else {
                                // The field is raised before the fetch, so the next request asks
                                // for the larger total, e.g. 60 after 30.
                                numEntries += PAGE_SIZE;
                                getDocuments(numEntries, false);
                            }
                        }
                    });
                } else {
                    view = (FrameLayout) mInflater.inflate(R.layout.libraries_list_item_entry_withseparator, entriesItemsContainer, false);
                    TextView titleSub = (TextView) view.findViewById(R.id.title);
                    TextView dateSub = (TextView) view.findViewById(R.id.date);
                    View vwSeparator = view.findViewById(R.id.separator);
                    titleSub.setText(entry.getDocumentTitle());
                    // Posted time in the device's default zone: abbreviated month, day, year, then
                    // 12-hour time with AM or PM.
                    dateSub.setText(entry.getPostedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy',' h:mm a"));
                    view.setFocusable(true);
                    // The tag holds the document key, which openEntry uses to find this row's
                    // position.
                    view.setTag(entry.getDocumentKey());
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openEntry(view.getTag().toString());
                        }
                    });
                    // Only the row whose document equals the list's last element loses its
                    // separator.
                    if (entry.equals(listContent.get(listContent.size() - 1))) {
                        vwSeparator.setVisibility(View.GONE); // hide last separator
                    }
                }
                entriesItemsContainer.addView(view);
            }

            if (searchActionView != null && searchActionView.isActionViewExpanded()) {
                // re-apply the active search query to the freshly built list
                CharSequence cs = ((SearchView) searchActionView.getActionView()).getQuery();
                if (cs != null && cs.length() > 0) {
                    filterItems(cs);
                }
            }
        }

        // A later setUpView call without a new response therefore finds an empty list and shows
        // the no-items text.
        apiDocuments = null;
    }

    /**
     * Filtering only changes visibility; rows are not removed, so positions in listContent still
     * match the child views.
     */
    private void filterItems(CharSequence cs) {
        if (getActivity() == null || listContent == null) return;
        Log.v(TAG, "Applying filter: " + cs);
        // make everything all visible, then later hide the ones we don't want
        int l = entriesItemsContainer.getChildCount();
        for (int i = 0; i < l; i++) {
            entriesItemsContainer.getChildAt(i).setVisibility(View.VISIBLE);
        }
        int idx = 0;
        // A null or empty query leaves every row visible, which is how collapsing the search
        // clears the filter.
        if (cs != null && cs.length() > 0) {
            for (LibraryDocument entry : listContent) {
                // toString() is in lower case, and so is the query it is matched with. idx walks
                // listContent in the same order as the child views.
                if (!entry.toString().contains(cs.toString().toLowerCase())) {
                    // getChildAt returns null for an index past the last child, so such a row is
                    // skipped.
                    View v = entriesItemsContainer.getChildAt(idx);
                    if (v != null) v.setVisibility(View.GONE);
                }
                idx++;
            }
        }
    }

    private void openEntry(String key) {
        try {
            // The placeholder row, last if present, is left out of the shared list, as the detail
            // pager has no page for it. idx for real documents matches their position in listContent.
            ArrayList<LibraryDocument> documents = new ArrayList<>(listContent);
            if (documents.size() > 0 && documents.get(documents.size() - 1).getDocumentKey().equals(LOAD_MORE)) {
                documents.remove(documents.size() - 1);
            }
            // The list is stored in the application manager as the data source of the detail
            // pager.
            getApplicationManager().setLibraryDocuments(new ArrayList<LibraryDocument>(documents));
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard opened by the search box is hidden before the detail screen starts.
            inputManager.hideSoftInputFromWindow(entriesItemsContainer.getWindowToken(), 0);
            // idx stays -1 when no document has the key, and then nothing opens; for the third
            // row, idx is 2.
            int idx = -1;
            for (int i = 0; i < documents.size(); i++) {
                if (documents.get(i).getDocumentKey().equals(key)) {
                    idx = i;
                    break;
                }
            }
            if (idx >= 0) {
                Intent intent = new Intent(getActivity(), LibraryEntryDetailActivity.class);
                intent.putExtra("idx", idx);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to open entry : " + e.getMessage());
            Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The numEntries parameter shadows the field; every caller passes the field.
     */
    private void getDocuments(int numEntries, boolean isModal) {
        if (getActivity() == null) return;
        // Only one fetch runs at a time, and a call made meanwhile is dropped rather than queued.
        // A dropped refresh still has its spinner stopped by the running task.
        if (getDocumentsTask != null && getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            // It's already running. Do nothing.
        } else {
            Organization org = getApplicationManager().getSelectedOrg();
            // The field always points at the newest task, so cancelTasks and the running check act
            // on it.
            getDocumentsTask = new GetDocumentsTask(getActivity(), isModal);
            GetDocumentsTask.Args args = getDocumentsTask.new Args(org.getTenantCode(), libraryKey, numEntries);
            // The thread pool executor lets this fetch run alongside other AsyncTasks instead of
            // waiting behind them on the serial default executor.
            getDocumentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library_entries, menu);
        try {
            searchActionView = menu.findItem(R.id.search);
            SearchView searchView = (SearchView) searchActionView.getActionView();
            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.MenuItemSearch));
                // Filtering happens only on submit; onQueryTextChange returns false, so typing
                // alone hides nothing.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        filterItems(query);
                        InputMethodManager inputManager = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
            }
            // Collapsing the search passes null to filterItems, which makes every row visible
            // again.
            searchActionView.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    filterItems(null);
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to set up search view: " + e.getMessage());
            // When the exception has no message the log line says little, so the stack trace is
            // printed too.
            if (e.getMessage() == null) e.printStackTrace();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * cancel(true) may interrupt the background thread; clearing the field lets the next
     * getDocuments start a new task.
     */
    protected void cancelTasks() {
        if (getDocumentsTask != null) {
            getDocumentsTask.cancel(true);
            getDocumentsTask = null;
        }
    }

    /**
     * Runs a single fetch and reports back on the main thread through the fragment's fields and
     * setUpView.
     */
    private class GetDocumentsTask extends AsyncTask<GetDocumentsTask.Args, Void, NetworkResponse> {
        private Context context = null;
        private boolean asModal = false;
        /**
         * Set only for modal fetches, so that onCancelled removes exactly the dialog this task
         * showed.
         */
        private LoadingDialog shownDialog = null;

        public GetDocumentsTask(Context c, boolean isModal) {
            context = c;
            asModal = isModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only modal fetches show the dialog, under the tag that onPostExecute looks up.
            if (getActivity() != null && asModal) {
                shownDialog = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                shownDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(GetDocumentsTask.Args... args) {
            // Only the first Args is used.
            Args as = args[0];
            // as.count carries the numEntries value given to getDocuments.
            return NetworkManager.getInstance().getLibraryDocuments(context, as.tenantCode, as.libraryKey, 9999, as.count);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (getActivity() == null) return;
            // The dialog is found by tag, not by shownDialog, so whichever loading dialog is
            // showing is removed.
            LoadingDialog dialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null) {
                // commitAllowingStateLoss lets the removal go through after the activity has saved
                // its state, where a plain commit would throw.
                getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }
            // Three outcomes: success stores and shows the data; a failure whose message equals
            // the invalid-credentials string asks for login and leaves the rows unchanged; any
            // other failure rebuilds with no documents, which does nothing before the first
            // success because hasLoaded is still false.
            if (response.success) {
                try {
                    hasLoaded = true;
                    // If the data is not an ArrayList, the cast throws and the catch below shows
                    // the empty state.
                    apiDocuments = ((ArrayList<LibraryDocument>) response.data);
                    setUpView();
                } catch (Exception e) {
                    Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + e.getMessage());
                    if (e.getMessage() == null) e.printStackTrace();
                    apiDocuments = null;
                    setUpView();
                }
            } else if (!response.success
                    && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))
                    && getActivity() != null) {
                ((BaseActivity) getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "GetDocumentsTask failed: " + response.message);
                apiDocuments = null;
                setUpView();
            }
            // The refresh spinner stops in every branch that gets past the detached-fragment
            // check.
            ptrLayout.setRefreshing(false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A detached fragment has no activity whose dialog or spinner could be cleared.
            if (getActivity() == null) return;
            // onPostExecute does not run for a cancelled fetch. Its own dialog is removed here, not
            // the one a newer fetch may already show under the same tag.
            if (shownDialog != null && shownDialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(shownDialog).commitAllowingStateLoss();
            }
            // A cancelled refresh would otherwise leave the spinner running.
            ptrLayout.setRefreshing(false);
        }

        /**
         * Parameters of one fetch. Being an inner class of the task, it is created through a task
         * instance, as getDocuments does.
         */
        public class Args {
            public String tenantCode = null;
            public String libraryKey = null;
            public int count = 0;

            public Args(String tenantCode, String libraryKey, int count) {
                this.tenantCode = tenantCode;
                this.libraryKey = libraryKey;
                this.count = count;
            }
        }
    }
}
