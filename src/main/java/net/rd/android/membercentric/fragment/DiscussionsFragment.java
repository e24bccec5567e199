/*
 * Shows recent discussion threads for one community or for all of them, in a pull-to-refresh list,
 * and switches to message search results while a search is active. Each network call runs in an
 * AsyncTask on the thread pool. When a task finishes, it stores its result in apiThreads or
 * apiMessages and calls setUpView. setUpView picks the list to show, adds a load-more row when a
 * page comes back full, and creates or refreshes the matching adapter. numMessages is the request
 * size for both thread paging and search paging, and onPause cancels the thread and search tasks,
 * which onResume may start again.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.StringTokenizer;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.DiscussionMessageComposeActivity;
import net.rd.android.membercentric.activity.ThreadDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.DiscussionThread;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.DateTimeUtils;
import net.rd.android.membercentric.util.Tools;

/**
 * Call order matters: onCreate reads the arguments, then onCreateView builds the views and starts
 * the first fetch. After that, each finished task calls setUpView to draw whatever data the
 * fragment holds at that point.
 */
public class DiscussionsFragment extends BaseFragment {
    private final static String TAG = "DiscussionsFragment";
    /**
     * Key of the extra row added after a full page. It is also the view tag that the click
     * listener checks to tell a load-more tap from a thread tap.
     */
    private final static String LOAD_MORE = "_LOADMORE";
    /**
     * A discussionKey containing this value always renders the empty view in setUpView, and
     * subscribeToDiscussion skips a key equal to it.
     */
    private final static String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";
    /**
     * Rows asked for per page. Each load-more adds this many to the request, and starting a new
     * search or closing the search view resets numMessages to it.
     */
    private final static int PAGE_SIZE = 30;

    private String rawKey;  // the discussion key, or "all"
    private String discussionName;
    /**
     * null means every community: it happens when rawKey is "all" or missing. A null key gives the
     * all-communities subtitle and makes both adapters show the community name on each row.
     */
    private String discussionKey;
    /**
     * Read only by setUpMenu. It decides whether the compose button shows when a single community
     * is open.
     */
    private boolean isCommunityMember;
    /**
     * Request size of the current list, shared by thread paging and search paging. setUpView adds
     * the load-more row only when the returned count equals this number exactly.
     */
    private int numMessages = PAGE_SIZE;
    /**
     * Holds either a DiscussionsAdapter or a ThreadsAdapter. setUpView checks its runtime type to
     * decide whether a new adapter is needed.
     */
    private ListAdapter adapter;

    // UI
    private SwipeRefreshLayout ptrLayout;
    private TextView noItems;
    private ListView listView;
    private FloatingActionButton fabCompose;
    /**
     * Menu item that hosts the search view. Its collapse listener is what switches the screen from
     * search results back to threads.
     */
    private MenuItem searchActionView = null;
    private Filter.FilterListener searchViewFilterListener = null;

    // data
    private ArrayList<DiscussionMessage> apiMessages; // messages from API
    /**
     * This list is passed to the DiscussionsAdapter constructor, so the adapter shows it directly.
     * setUpView refills it in place rather than replacing it.
     */
    private ArrayList<DiscussionMessage> listContent; // messages actually shown on screen
    /**
     * setUpView may append the load-more row to this list in place, so its size can be one more
     * than the server returned.
     */
    private ArrayList<DiscussionThread> apiThreads; //threads from API
    /**
     * This list is passed to the ThreadsAdapter constructor and refilled in place by setUpView.
     */
    private ArrayList<DiscussionThread> listThreads; //threads shown on screen

    // background tasks
    private GetCommunitiesTask getCommunitiesTask;
    /**
     * Each task field keeps the latest task so that starters can skip while it is RUNNING, and so
     * that cancelTasks can stop it.
     */
    private SubscribeTask subscribeTask;
    private SearchMessagesTask searchMessagesTask;
    private GetThreadsTask getThreadsTask;

    // state tracking
    private boolean isSubbed = true;
    /**
     * Forces setUpView to build a fresh adapter even when the current one is already the right
     * type.
     */
    private boolean reinitAdapter = false;
    /**
     * Set to true by the first successful thread or search fetch and never reset here. Until then,
     * setUpView returns before touching the list.
     */
    private boolean hasLoaded = false;

    // Default list properties
    private Drawable defaultListDivider = null;
    /**
     * Saved in onCreateView so that the message list can restore the stock divider after the
     * thread list has removed it.
     */
    private int defaultListDividerHeight = 0;

    /**
     * Stays null until onCreateOptionsMenu runs, so every use of it is null-checked.
     */
    private SearchView searchView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            rawKey = args.getString("DiscussionKey");
            discussionName = args.getString("DiscussionName");
            isCommunityMember = args.getBoolean("IsCommunityMember");
        }
        // Any key other than "all" is used as given. Both "all" and a missing argument end up as
        // null.
        if (rawKey != null) {
            if (rawKey.equals("all")) {
                discussionKey = null;
            } else {
                discussionKey = rawKey;
            }
        } else {
            discussionKey = null;
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization organization = getApplicationManager().getSelectedOrg();
        // Without an activity, organization or container, a blank view is returned and none of the
        // view fields are set. That is why onResume checks that listView is not null before
        // loading.
        if (getActivity() == null || organization == null || container == null) {
            return new View(getActivity());
        }
        View view = inflater.inflate(R.layout.discussions_activity, container, false);

        ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        noItems = (TextView)view.findViewById(R.id.listMessagesNoItems);
        listView = (ListView)view.findViewById(R.id.listMessagesListView);
        fabCompose = (FloatingActionButton) view.findViewById(R.id.fabCompose);

        // The list view toggles noItems by itself when the adapter is empty. setUpView also sets
        // both visibilities directly.
        listView.setEmptyView(noItems);
        defaultListDivider = listView.getDivider();
        defaultListDividerHeight = listView.getDividerHeight();

        ptrLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh asks for numMessages rows, so a list that load-more has
                        // grown keeps its length. It passes false, so no loading dialog appears.
                        getThreads(numMessages, false);
                    }
                }
        );

        ptrLayout.setColorSchemeColors(organization.getMainColor());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int i, long l) {
                if (getActivity() == null) {
                    return;
                }
                // Row tags are "threadKey|discussionKey". A load-more row's tag is just LOAD_MORE,
                // so discussionKey falls back to "".
                StringTokenizer tokenizer = new StringTokenizer(view.getTag().toString(), "|");
                String itemKey = tokenizer.nextToken();
                String discussionKey = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
                if (itemKey.equals(LOAD_MORE)) {
                    ProgressBar pb = null;
                    try {
                        // The row layout is expected to contain a progress bar. A failed lookup is
                        // logged, and the fetch still goes ahead.
                        pb = (ProgressBar)view.findViewById(R.id.progress);
                    } catch (Exception ex) {
                        Log.e(TAG, "Cannot find progress bar view: " + ex.getMessage());
                    }
                    if (pb != null) {
                        pb.setVisibility(View.VISIBLE);
                    }

                    // A non-empty query with search results held means the list holds those
                    // results, so load more repeats the search with a larger limit instead of
                    // fetching threads. A failed search leaves no results and the thread list.
                    if (searchView != null && searchView.getQuery().length() > 0 && apiMessages != null) {
                        if (searchMessagesTask != null && searchMessagesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                            Log.v(TAG, "Fetch request is already running.");
                        } else {
                            // The request grows from the current result count, which includes the
                            // load-more row itself. For example, 30 results plus that row gives
                            // 31, so the next search asks for 61 and numMessages becomes 61 so
                            // that setUpView's full-page test matches.
                            numMessages = apiMessages.size() + PAGE_SIZE;
                            performSearch(searchView.getQuery().toString(), apiMessages.size() + PAGE_SIZE);
                        }
                    } else {
                        if (getThreadsTask != null && getThreadsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                            Log.v(TAG, "Fetch request is already running.");
                        } else {
                            // Same growth rule for threads: 30 threads plus the load-more row is
                            // 31, so the request becomes 61. getThreads runs without a dialog, and
                            // the row's own progress bar shows instead.
                            numMessages = apiThreads.size() + PAGE_SIZE;
                            getThreads(numMessages, false);
                        }
                    }
                } else {
                    // Hide the keyboard
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);

                    Intent intent = new Intent(getActivity(), ThreadDetailActivity.class);
                    // The detail screen gets the thread key and its discussion key from the row
                    // tag. In the all-communities list, each row carries its own discussion key.
                    intent.putExtra("ThreadKey", itemKey);
                    intent.putExtra("DiscussionKey", discussionKey);
                    startActivity(intent);
                }
            }
        });

        // Hides the list and shows the empty text when a filter pass returns zero rows.
        searchViewFilterListener = new Filter.FilterListener() {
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

        fabCompose.setColorNormal(organization.getHighlightColor());
        // The pressed state uses a darker shade of the organization's highlight color.
        fabCompose.setColorPressed(Tools.getDarkenedColor(organization.getHighlightColor()));
        fabCompose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DiscussionMessageComposeActivity.class);
                // A null key is passed on when viewing all communities, together with the name
                // from the arguments.
                intent.putExtra("DiscussionKey", discussionKey);
                intent.putExtra("DiscussionName", discussionName);
                startActivity(intent);
            }
        });

        // The sponsorship layout becomes a list header. Clicks are routed by view tag rather than
        // by position, so the header does not shift the lookup.
        FrameLayout sponsorLayout = super.configureSponsorship(inflater, organization);
        if (sponsorLayout != null) {
            listView.addHeaderView(sponsorLayout);
        }

        // When not subscribed, the subscribe task runs first and fetches threads when it ends.
        // Otherwise threads load straight away, behind the modal loading dialog.
        if (!isSubbed) {
            subscribeToDiscussion();
        } else {
            getThreads(numMessages, true);
        }
        // Runs alongside the thread fetch. Its result only controls whether the compose button is
        // visible.
        getCommunities();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A refresh flag held by the application manager reloads the first page, and the flag is
        // cleared so that the reload happens once.
        if (getApplicationManager().isRefreshDiscussionList()) {
            getThreads(PAGE_SIZE, false);
            getApplicationManager().setRefreshDiscussionList(false);
        }
        // A first load that onPause cancelled is started again
        if (!hasLoaded && listView != null) {
            // If the refresh branch above has just started a fetch, getThreads sees that task
            // RUNNING and returns, so only one fetch starts here.
            getThreads(numMessages, false);
        }
        getCommunities();
        cancelNotification(getContext(), 0);
    }

    @Override
    public void onPause() {
        // Stops the thread and search fetches. The communities and subscribe tasks are left to
        // finish.
        cancelTasks();
        // Clears the flag so that a pending refresh request does not fire on the next onResume.
        getApplicationManager().setRefreshDiscussionList(false);
        super.onPause();
    }

    @Override
    public void setUpView() {
        if (getActivity() == null) {
            return;
        }
        // Each redraw also starts a communities check. While that task is RUNNING, getCommunities
        // returns without starting another.
        getCommunities();

        // Header
        ActionBar ab = ((BaseActivity)getActivity()).getSupportActionBar();
        ab.setTitle(getString(R.string.DiscussionsActivityLabel));
        ab.setSubtitle(discussionKey == null ? getString(R.string.DiscussionsHeaderAllCommunities) : discussionName);

        // If the user is testing, just force dummy data
        if (getApplicationManager().getUseFakeData()) {
            // Fake data fills apiMessages before the hasLoaded check, so setUpView then draws it
            // through the message branch.
            apiMessages = Tools.createFakeDiscussions();
        }

        // Nothing to show until a fetch has completed
        if (!hasLoaded) {
            // Nothing is drawn until a fetch has set hasLoaded. This also keeps an early call from
            // the communities task from showing the empty view too soon.
            Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            return;
        }

        // A non-null apiMessages means search results are held, so the message branch runs. A key
        // containing EMPTY_GUID skips that branch, and the thread branch then shows the empty view
        // for it.
        if (apiMessages != null && !(discussionKey != null && discussionKey.contains(EMPTY_GUID))) {
            // An empty search result shows the empty text and clears focus from the search box.
            if (apiMessages.isEmpty()) {
                // Empty
                noItems.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                if (searchView != null) {
                    searchView.clearFocus();
                }
            } else {
                // A full page suggests more rows exist. For example, with numMessages 30 and 30
                // results, the row is added and the list holds 31. A second setUpView on the same
                // list sees 31 and adds no second row.
                if (apiMessages.size() == numMessages) {
                    // Adding an empty item to act as a "load more" target
                    apiMessages.add(new DiscussionMessage(
                                        LOAD_MORE, null, null, null, null, null, null, null, null, null, null, null, null, false, false, false, 0, null
                                    )
                    );
                }
                // listContent is refilled in place, so the adapter that already holds it sees the
                // new rows.
                if (listContent == null) {
                    listContent = new ArrayList<DiscussionMessage>(apiMessages);
                } else {
                    listContent.clear();
                    listContent.addAll(apiMessages);
                }

                // A new adapter is made when there is none, when the thread adapter was showing,
                // or when reinitAdapter asks for one. Otherwise the filter's source copy is
                // replaced and the view is notified, and the rows come from the listContent
                // already refilled above.
                if (adapter == null || adapter instanceof ThreadsAdapter || reinitAdapter) {
                    adapter = new DiscussionsAdapter(getActivity(), R.layout.discussions_list_item, listContent, getApplicationManager().getSelectedOrg(), discussionKey == null);
                    listView.setAdapter(adapter);
                } else {
                    ((DiscussionsAdapter)adapter).items = (ArrayList<DiscussionMessage>)listContent.clone();
                    ((DiscussionsAdapter)adapter).notifyDataSetChanged();
                }
                // Message rows use the list's original divider, restored from the saved values.
                listView.setDivider(defaultListDivider);
                listView.setDividerHeight(defaultListDividerHeight);
                listView.setVisibility(View.VISIBLE);
                noItems.setVisibility(View.GONE);
            }
        } else {
            // No data, an empty page, or an EMPTY_GUID key all show the empty text. A failed fetch
            // sets apiThreads to null, so it lands here too.
            if (apiThreads == null || apiThreads.isEmpty() || (discussionKey != null && discussionKey.contains(EMPTY_GUID))) {
                noItems.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                // Same full-page test as for messages. With numMessages 30, a reply of 30 threads
                // gets a 31st load-more row, and a reply of 29 gets none.
                if (apiThreads.size() == numMessages) {
                    // Adding an empty item to act as a "load more" target
                    apiThreads.add(new DiscussionThread(
                                        LOAD_MORE, null, null, null, 0, null, null, null, false)
                    );
                }
                if (listThreads == null) {
                    listThreads = new ArrayList<DiscussionThread>(apiThreads);
                } else {
                    listThreads.clear();
                    listThreads.addAll(apiThreads);
                }

                // The thread adapter is built fresh when the message adapter was showing. This
                // happens, for example, after the search view is closed.
                if (adapter == null || adapter instanceof DiscussionsAdapter || reinitAdapter) {
                    adapter = new ThreadsAdapter(getActivity(), R.layout.discussions_thread_item, listThreads, getApplicationManager().getSelectedOrg(), discussionKey == null);
                    listView.setAdapter(adapter);
                } else {
                    ((ThreadsAdapter)adapter).items = (ArrayList<DiscussionThread>)listThreads.clone();
                    ((ThreadsAdapter)adapter).notifyDataSetChanged();
                }
                // Thread rows are drawn without list dividers.
                listView.setDivider(null);
                listView.setDividerHeight(0);
                listView.setVisibility(View.VISIBLE);
                noItems.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a thread fetch of at most recentCount rows for discussionKey, or for all communities
     * when the key is null. showProgress turns on the modal loading dialog.
     */
    private void getThreads(int recentCount, boolean showProgress) {
        if (getActivity() == null) {
            return;
        }

        // Abort if already running
        if (getThreadsTask != null && getThreadsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            return;
        }
        Organization organization = getApplicationManager().getSelectedOrg();
        // A new task is needed on every call, because an AsyncTask can be executed only once.
        getThreadsTask = new GetThreadsTask(getActivity(), showProgress);
        GetThreadsTask.Args params = getThreadsTask.new Args(organization.getTenantCode(), discussionKey, recentCount);
        // Docs say that the default executor is now SERIAL, which is not what we want
        getThreadsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Has no running check of its own: both callers test searchMessagesTask before calling. It
     * always shows the modal loading dialog.
     */
    private void performSearch(String query, int maxToRetrieve) {
        Organization organization = getApplicationManager().getSelectedOrg();
        searchMessagesTask = new SearchMessagesTask(getActivity(), true);
        SearchMessagesTask.Args params = searchMessagesTask.new Args(organization.getTenantCode(), discussionKey, query, maxToRetrieve);
        // Docs say that the default executor is now SERIAL, which is not what we want
        searchMessagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    private void subscribeToDiscussion() {
        if (getActivity() == null) {
            return;
        }

        // Empty keys, the literal "null", and EMPTY_GUID all mean there is no single discussion to
        // subscribe to, so nothing starts.
        if (TextUtils.isEmpty(discussionKey) || (discussionKey != null && discussionKey.equals("null")) || (discussionKey != null && discussionKey.equals(EMPTY_GUID))) {
            // Do nothing, it's the main discussion list
        } else {
            // Abort if already running
            if (subscribeTask != null && subscribeTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                return;
            }
            Organization organization = getApplicationManager().getSelectedOrg();
            // The task's onPostExecute always goes on to fetch threads, whether the subscribe
            // worked or not.
            subscribeTask = new SubscribeTask(getActivity());
            SubscribeTask.Args params = subscribeTask.new Args(organization.getTenantCode(), discussionKey);
            // Docs say that the default executor is now SERIAL, which is not what we want
            subscribeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    /**
     * Fetches the user's communities so that setUpMenu can decide on the compose button. It is
     * called from several lifecycle points, and the running check stops duplicate requests.
     */
    private void getCommunities() {
        if (getActivity() == null) {
            return;
        }

        // Abort if already running
        if (getCommunitiesTask != null && getCommunitiesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            return;
        }
        Organization organization = getApplicationManager().getSelectedOrg();
        getCommunitiesTask = new GetCommunitiesTask(getActivity());
        GetCommunitiesTask.Args params = getCommunitiesTask.new Args(organization.getTenantCode());
        // Docs say that the default executor is now SERIAL, which is not what we want
        getCommunitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu inflation comes first because the search item is looked up from it just below.
        inflater.inflate(R.menu.discussions_list, menu);

        // Check the communities and set up the menu options
        getCommunities();

        try {
            // Any failure wiring up search is caught and logged. The menu still shows, and
            // searchView may then stay null.
            searchActionView = menu.findItem(R.id.search);
            searchView = (SearchView)searchActionView.getActionView();
            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.MenuItemSearch));
                searchView.setOnQueryTextListener(
                    new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // A new query is ignored while a search is running, but the keyboard
                            // is still hidden and the event still counts as handled.
                            if (searchMessagesTask == null || !searchMessagesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                                // Clear focus so the keyboard goes away
                                if (searchView != null) {
                                    searchView.clearFocus();
                                }
                                // A fresh search starts again from one page.
                                numMessages = PAGE_SIZE;
                                performSearch(query, numMessages);
                            }
                            InputMethodManager imm = (InputMethodManager)getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                            return true;
                        }
                        @Override
                        public boolean onQueryTextChange(String s) {
                            // Typing does nothing. A search runs only on submit.
                            return true;
                        }
                    }
                );
            }
            searchActionView.setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Dropping the search results sends setUpView back to the thread branch,
                        // which uses the threads already held without a new fetch.
                        apiMessages = null;
                        // Resets paging so that the thread list's full-page test uses one page
                        // again.
                        numMessages = PAGE_SIZE;
                        setUpView();
                        return true;
                    }
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }
                }
            );
        } catch (Exception ex) {
            // Exceptions without a message also get a stack trace, since the log line alone would
            // show nothing.
            Log.e(TAG, "Unable to set up search view: " + ex.getMessage());
            if (ex.getMessage() == null) {
                ex.printStackTrace();
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * myCommunities is the string form of the communities response. The button shows only when
     * that string is longer than two characters and the screen covers all communities or the user
     * is a member.
     */
    private void setUpMenu(String myCommunities) {
        if (myCommunities.length() > 2 && (discussionKey == null || isCommunityMember)) {
            fabCompose.setVisibility(View.VISIBLE);
        } else {
            fabCompose.setVisibility(View.GONE);
        }
    }

    /**
     * cancel(true) may interrupt the background call. Each task's onCancelled then removes the
     * dialog and stops the refresh spinner, and nulling the field lets the next call build a new
     * task.
     */
    protected void cancelTasks() {
        if (getThreadsTask != null) {
            getThreadsTask.cancel(true);
            getThreadsTask = null;
        }
        if (searchMessagesTask != null) {
            searchMessagesTask.cancel(true);
            searchMessagesTask = null;
        }
    }

    /**
     * Draws search-result messages and the load-more row. Rows come from the list given to the
     * constructor, and items keeps a separate copy that the filter works from.
     */
    private class DiscussionsAdapter extends ArrayAdapter<DiscussionMessage> {
        private static final String TAG = "DiscussionsAdapter";
        private Context context;
        private int resource;
        private Organization org;
        private boolean showDiscussionName;

        private Filter filter ;

        /**
         * The list from the last filter pass, or the constructor's list before any filter has run.
         */
        public ArrayList<DiscussionMessage> filtered;
        /**
         * Full set the filter searches. setUpView replaces this copy when it reuses the adapter.
         */
        public ArrayList<DiscussionMessage> items;

        public DiscussionsAdapter(Context context, int resource, ArrayList<DiscussionMessage> messages, Organization organization, boolean showDiscussionName) {
            super(context, resource, messages);
            this.context = context;
            this.resource = resource;
            this.org = organization;
            this.showDiscussionName = showDiscussionName;
            this.filtered = messages;
            // A copy, so that clearing and refilling the displayed list does not change what the
            // filter searches.
            this.items = (ArrayList<DiscussionMessage>)messages.clone();
            this.filter = new DiscussionFilter();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DiscussionMessage message = getItem(position);
            FrameLayout layout;
            if (convertView == null) {
                layout = new FrameLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
                vi.inflate(resource, layout, true);
            } else {
                layout = (FrameLayout)convertView;
            }

            LinearLayout linearLayout = (LinearLayout)layout.findViewById(R.id.listMessageItemLinearLayout);
            TextView titleText = (TextView)layout.findViewById(R.id.listMessageItemTitle);
            TextView bylineText = (TextView)layout.findViewById(R.id.listMessageItemByline);
            TextView bodyText = (TextView)layout.findViewById(R.id.listMessageItemBody);
            TextView timestampText = (TextView)layout.findViewById(R.id.listMessageItemTimestamp);
            TextView listNameText = (TextView)layout.findViewById(R.id.listMessageItemListName);
            RoundedImageView icon = (RoundedImageView)layout.findViewById(R.id.listMessageItemIcon);
            FrameLayout loadMoreLinearLayout = (FrameLayout)layout.findViewById(R.id.loadMore);
            ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.progress);

            // Normal rows hide the load-more frame. The load-more row hides everything except that
            // frame.
            if (!message.getDiscussionPostKey().equals(LOAD_MORE)) {
                linearLayout.setVisibility(View.VISIBLE);
                loadMoreLinearLayout.setVisibility(View.GONE);
                titleText.setText(message.getSubject());
                titleText.setTextColor(org.getMainColor());
                bylineText.setText(message.getAuthorName());
                String body = message.getBodyPreview();
                bodyText.setText(Tools.convertHtml(body));

                if (showDiscussionName) {
                    listNameText.setText(message.getDiscussionName());
                    listNameText.setVisibility(View.VISIBLE);
                } else {
                    listNameText.setVisibility(View.GONE);
                }

                String url = message.getAuthorPictureUrl();
                // Only a non-empty URL other than the literal "null" is loaded. Anything else
                // shows the stock no-photo image.
                if (url != null && url.length() > 0 && !url.equals("null")) {
                    // Company pictures are fitted whole inside a square frame. Person pictures are
                    // cropped to fill a circle.
                    if (message.isAuthorCompany()) {
                        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        icon.setOval(false);
                    } else {
                        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        icon.setOval(true);
                    }
                    // Picasso shows the placeholder while it loads the image into the recycled
                    // view.
                    Picasso.with(getActivity()).load(url).placeholder(R.drawable.nophoto).into(icon);
                } else {
                    icon.setImageResource(R.drawable.nophoto);
                }

                DateTimeUtils dt = DateTimeUtils.getInstance(context);
                // Any exception from building the relative time, including a null post date,
                // leaves this string empty, and the timestamp text is then not set.
                String timestamp = "";
                try {
                    timestamp = dt.getTimeDiffString(message.getDatePosted().getMillis(), false);
                }
                catch(Exception ex) {
                    // Do nothing
                }

                if (timestamp.length() > 0) {
                    timestampText.setText(timestamp);
                }

                // The click listener splits this tag on "|" to get the thread key and discussion
                // key.
                layout.setTag(message.getThreadKey() + '|' + message.getDiscussionKey());
            } else {
                linearLayout.setVisibility(View.GONE);
                loadMoreLinearLayout.setVisibility(View.VISIBLE);
                // The load-more row's spinner stays on while a search task is running.
                if (searchMessagesTask != null && searchMessagesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
                // The bare LOAD_MORE tag is what the click listener compares against.
                layout.setTag(LOAD_MORE);
            }

            return layout;
        }

        @Override
        public Filter getFilter() {
            // Rebuilds the filter only if it has been set to null, since the constructor already
            // creates one.
            if (filter == null) {
                filter = new DiscussionFilter();
            }
            return filter;
        }

        private class DiscussionFilter extends Filter {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                // The constraint is lowercased before matching.
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();
                // A non-empty constraint keeps each message whose toString text contains it, and
                // the load-more row is always kept.
                if (constraint != null && constraint.toString().length() > 0) {
                    ArrayList<DiscussionMessage> filt = new ArrayList<DiscussionMessage>();
                    ArrayList<DiscussionMessage> items = new ArrayList<DiscussionMessage>();
                    // The copy is taken under a lock on the filter object, then scanned outside
                    // the lock.
                    synchronized (this) {
                        items.addAll(DiscussionsAdapter.this.items);
                    }
                    for(int i = 0, l = items.size(); i < l; i++) {
                        DiscussionMessage m = items.get(i);
                        if (m.toString().contains(constraint) || m.getDiscussionPostKey().equals(LOAD_MORE)) {
                            filt.add(m);
                        }
                    }
                    result.count = filt.size();
                    result.values = filt;
                } else {
                    // The local list above is scoped to the if block, so items here is the
                    // adapter's full list, returned unfiltered.
                    synchronized (this) {
                        result.values = items;
                        result.count = items.size();
                    }
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the adapter's shown rows with the result by clearing and refilling the
                // list given to the constructor, while items keeps the full set.
                filtered = (ArrayList<DiscussionMessage>) results.values;
                notifyDataSetChanged();
                clear();
                for(int i = 0, l = filtered.size(); i < l; i++) {
                    add(filtered.get(i));
                }
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Draws thread rows and the load-more row, in the same structure as DiscussionsAdapter but for
     * thread fields.
     */
    private class ThreadsAdapter extends ArrayAdapter<DiscussionThread> {
        private static final String TAG = "ThreadsAdapter";
        private Context context;
        private int resource;
        private Organization org;

        private Filter filter;

        public ArrayList<DiscussionThread> filtered;
        public ArrayList<DiscussionThread> items;

        private boolean showDiscussionName;

        public ThreadsAdapter(Context context, int resource, ArrayList<DiscussionThread> threads, Organization organization, boolean showDiscussionName) {
            super(context, resource, threads);
            this.context = context;
            this.resource = resource;
            this.org = organization;
            this.filtered = threads;
            this.items = (ArrayList<DiscussionThread>)threads.clone();
            this.filter = new DiscussionFilter();
            this.showDiscussionName = showDiscussionName;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DiscussionThread thread = getItem(position);
            FrameLayout layout;
            if (convertView == null) {
                layout = new FrameLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
                vi.inflate(resource, layout, true);
            } else {
                layout = (FrameLayout)convertView;
            }

            LinearLayout linearLayout = (LinearLayout)layout.findViewById(R.id.listThreadItemLinearLayout);
            TextView titleText = (TextView)layout.findViewById(R.id.listThreadItemTitle);
            TextView communityNameText = (TextView)layout.findViewById(R.id.listThreadItemCommunityName);
            TextView bylineText = (TextView)layout.findViewById(R.id.listThreadItemByline);
            TextView timestampText = (TextView)layout.findViewById(R.id.listThreadItemTimestamp);
            TextView authorText = (TextView)layout.findViewById(R.id.listThreadItemAuthorName);
            RoundedImageView icon = (RoundedImageView)layout.findViewById(R.id.listThreadItemIcon);
            FrameLayout loadMoreLinearLayout = (FrameLayout)layout.findViewById(R.id.loadMore);
            ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.progress);

            // Thread rows test the thread key for LOAD_MORE, since the load-more thread is created
            // with that key.
            if (!thread.getThreadKey().equals(LOAD_MORE)) {
                linearLayout.setVisibility(View.VISIBLE);
                loadMoreLinearLayout.setVisibility(View.GONE);
                titleText.setText(thread.getSubject());
                titleText.setTextColor(org.getMainColor());

                // communityNameText
                if (showDiscussionName) {
                    communityNameText.setText(thread.getCommunityName());
                    communityNameText.setVisibility(View.VISIBLE);
                } else {
                    communityNameText.setVisibility(View.GONE);
                }

                // Shows one less than the message count. For example, 3 gives "2 replies", 2 gives
                // "1 reply", and 1 gives "0 replies".
                Integer msgCount = thread.getMessageCount() - 1;
                bylineText.setText(msgCount == 1 ? "1 reply" : msgCount.toString() + " replies");
                authorText.setText(thread.getLastPostAuthorName());

                // The picture and timestamp come from the thread's last post, not from its first
                // post.
                String url = thread.getLastPostAuthorPictureUrl();
                if (url != null && url.length() > 0 && !url.equals("null")) {
                    if (thread.getIsAuthorCompany()) {
                        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        icon.setOval(false);
                    } else {
                        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        icon.setOval(true);
                    }
                    Picasso.with(getActivity()).load(url).placeholder(R.drawable.nophoto).into(icon);
                } else {
                    icon.setImageResource(R.drawable.nophoto);
                }

                DateTimeUtils dt = DateTimeUtils.getInstance(context);
                String timestamp = "";
                try {
                    timestamp = dt.getTimeDiffString(thread.getLastPostDate().getMillis(), false);
                }
                catch(Exception ex) {
                    // Do nothing
                }

                if (timestamp.length() > 0) {
                    timestampText.setText(timestamp);
                }

                layout.setTag(thread.getThreadKey() + '|' + thread.getDiscussionKey());
            } else {
                linearLayout.setVisibility(View.GONE);
                loadMoreLinearLayout.setVisibility(View.VISIBLE);

                // The load-more row's spinner follows the thread task, which the load-more tap
                // starts.
                if (getThreadsTask != null && getThreadsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }

                layout.setTag(LOAD_MORE);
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
         * Matches on the thread subject only, and always keeps the load-more row, with the same
         * unfiltered fallback as the message filter.
         */
        private class DiscussionFilter extends Filter {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();
                if (constraint != null && constraint.toString().length() > 0) {
                    ArrayList<DiscussionThread> filt = new ArrayList<DiscussionThread>();
                    ArrayList<DiscussionThread> items = new ArrayList<DiscussionThread>();
                    synchronized (this) {
                        items.addAll(ThreadsAdapter.this.items);
                    }
                    for(int i = 0, l = items.size(); i < l; i++) {
                        DiscussionThread m = items.get(i);
                        if (m.getSubject().contains(constraint) || m.getThreadKey().equals(LOAD_MORE)) {
                            filt.add(m);
                        }
                    }
                    result.count = filt.size();
                    result.values = filt;
                } else {
                    synchronized (this) {
                        result.values = items;
                        result.count = items.size();
                    }
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filtered = (ArrayList<DiscussionThread>) results.values;
                notifyDataSetChanged();
                clear();
                for(int i = 0, l = filtered.size(); i < l; i++) {
                    add(filtered.get(i));
                }
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Loads the user's communities. Only the compose button depends on the result.
     */
    public class GetCommunitiesTask extends AsyncTask<GetCommunitiesTask.Args, Void, NetworkResponse> {
        private Context context;
        private String myCommunities;

        public GetCommunitiesTask(Context context) {
            this.context = context;
        }

        protected class Args {
            public String tenantCode;
            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().getMyCommunities(context, args.tenantCode);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                return;
            }
            // The response data is turned into a string and passed to setUpMenu.
            if (result.success) {
                myCommunities = result.data.toString();
                setUpMenu(myCommunities);
            } else {
                // A failure whose message equals the invalid-credentials string sends the user to
                // log in.
                if (!result.success && result.message != null && result.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "GetCommunitiesTask failed: " + result.message);
                    // Other failures redraw the current data. setUpView's own getCommunities call
                    // sees this task still RUNNING during onPostExecute and starts nothing.
                    setUpView();
                }
            }
            // Stops the pull-to-refresh spinner whichever path was taken.
            ptrLayout.setRefreshing(false);
        }
    }

    /**
     * Subscribes the user to the open discussion, then starts the thread fetch.
     */
    public class SubscribeTask extends AsyncTask<SubscribeTask.Args, Void, NetworkResponse> {
        private Context context;

        public SubscribeTask(Context context) {
            this.context = context;
        }

        protected class Args {
            public String tenantCode;
            public String discussionKey;
            public Args(String tenantCode, String discussionKey) {
                this.tenantCode = tenantCode;
                this.discussionKey = discussionKey;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() != null) {
                // Shows the loading dialog. This task does not remove it when it finishes.
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().subscribeToDiscussion(context, args.tenantCode, args.discussionKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                return;
            }
            if (result.success) {
                // Marks the fragment as subscribed, so a later onCreateView fetches threads
                // directly.
                isSubbed = true;
                Log.d(TAG, "Subscribed to discussion successfully.");
            } else {
                if (!result.success && result.message != null && result.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "SubscribeTask failed: " + result.message);
                }
            }
            // Threads are fetched after every outcome, including a failed subscribe or a login
            // prompt.
            getThreads(numMessages, false);
        }
    }

    /**
     * Searches messages in discussionKey, or in all communities when the key is null. Its results
     * replace the thread list until the search view closes.
     */
    private class SearchMessagesTask extends AsyncTask<SearchMessagesTask.Args, Void, NetworkResponse> {
        private Context context;
        private boolean asModal;

        public SearchMessagesTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // asModal decides whether the loading dialog appears. performSearch always passes
            // true.
            if (getActivity() != null && asModal) {
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        /**
         * A cancelled search never reaches onPostExecute, so the dialog and the spinner end here.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (getActivity() == null) {
                return;
            }
            LoadingDialog dialog = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }
            ptrLayout.setRefreshing(false);
        }

        public class Args {
            public String tenantCode;
            public String discussionKey;
            public String searchTerms;
            public int maxToRetrieve;
            public Args(String tenantCode, String discussionKey, String searchTerms, int maxToRetrieve) {
                this.tenantCode = tenantCode;
                this.discussionKey = discussionKey;
                this.searchTerms = searchTerms;
                this.maxToRetrieve = maxToRetrieve;
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return  NetworkManager.getInstance().searchDiscussionMessages(context, args.tenantCode, args.discussionKey, args.searchTerms, args.maxToRetrieve);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                return;
            }
            // The dialog is found by its tag and removed with state loss allowed, so this works
            // even after the activity has saved its state.
            LoadingDialog dialog = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }
            // A successful search sets hasLoaded, which lets setUpView draw even when no thread
            // fetch has finished.
            if (result.success) {
                try {
                    hasLoaded = true;
                    // The unchecked cast throws only when an element is read with the wrong type.
                    // That can happen inside setUpView, and the catch below handles it.
                    apiMessages = (ArrayList<DiscussionMessage>) result.data;
                    setUpView();
                } catch (Exception ex) {
                    Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + ex.getMessage());
                    // Clearing the results makes setUpView fall back to the thread list.
                    apiMessages = null;
                    setUpView();
                }
            } else {
                // An invalid-credentials failure leaves the current list as it is and asks the
                // user to log in.
                if (!result.success && result.message != null && result.message.equals(getString(R.string.LoginMessageInvalidCredentials))  && getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "SearchMessagesTask failed: " + result.message);
                    // Any other failure drops the results, so the thread list shows again.
                    apiMessages = null;
                    setUpView();
                }
            }

            ptrLayout.setRefreshing(false);
        }
    }

    /**
     * Fetches recent threads. onPostExecute stores them in apiThreads and redraws.
     */
    private class GetThreadsTask extends AsyncTask<GetThreadsTask.Args, Void, NetworkResponse> {
        private Context context;
        private boolean asModal;

        public GetThreadsTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() != null && asModal) {
                // This task looks up and removes the dialog through getFragmentManager(), whereas
                // the search task uses the activity's manager.
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(getFragmentManager(), "LoadingDialog");
            }
        }

        public class Args {
            public String tenantCode;
            public String discussionKey;
            public int maxToRetrieve;
            public Args(String tenantCode, String discussionKey, int maxToRetrieve) {
                this.tenantCode = tenantCode;
                this.discussionKey = discussionKey;
                this.maxToRetrieve = maxToRetrieve;
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            // A null discussionKey asks for threads across all communities, capped at
            // maxToRetrieve.
            return  NetworkManager.getInstance().getRecentThreads(context, args.tenantCode, args.discussionKey, args.maxToRetrieve);
        }

        @Override
        protected void onCancelled(NetworkResponse result) {
            super.onCancelled(result);
        }

        /**
         * A cancelled fetch never reaches onPostExecute, so the dialog and the spinner end here.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (getActivity() == null) {
                return;
            }
            // The same tag lookup as in onPostExecute, so a cancelled fetch also clears the modal
            // dialog.
            LoadingDialog dialog = (LoadingDialog)getFragmentManager().findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null) {
                getFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }
            ptrLayout.setRefreshing(false);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                return;
            }
            // The dialog is removed before the result is checked, so it closes on every outcome.
            LoadingDialog dialog = (LoadingDialog)getFragmentManager().findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null) {
                getFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }
            if (result.success) {
                try {
                    // Set before the cast, so even a bad payload lets setUpView run and show the
                    // empty view.
                    hasLoaded = true;
                    apiThreads = (ArrayList<DiscussionThread>) result.data;
                    setUpView();
                } catch (Exception ex) {
                    Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + ex.getMessage());
                    // A null list makes the thread branch show the empty text.
                    apiThreads = null;
                    setUpView();
                }
            } else {
                if (!result.success && result.message != null && result.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "GetRecentThreads failed: " + result.message);
                    // A failed fetch also shows the empty text, unless search results are held,
                    // which setUpView shows instead.
                    apiThreads = null;
                    setUpView();
                }
            }

            // Stops the pull-to-refresh spinner on every non-cancelled outcome.
            ptrLayout.setRefreshing(false);
        }
    }
}
