/*
 * Shows one community's landing page: it finds the community by key in the application manager's
 * cached lists, fills in the member, discussion, library and blog rows, and offers Join and
 * Settings menu actions. onCreate reads the key and name from the fragment arguments. onCreateView
 * binds the views and click handlers. onResume runs setUpView and then setUpMenu.
 * onCreateOptionsMenu stores the menu and starts a refresh of viewable communities; that result
 * replaces the all-communities cache and runs both setup methods again. The fields community,
 * userIsCommunityMember and userCanJoin are written by setUpView and the join task, and read by
 * the menu and row click handlers. Network calls run as AsyncTasks on the thread pool, each
 * starter skips launching while its previous task is RUNNING, and onPause cancels the subscribe
 * and join tasks.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogsActivity;
import net.rd.android.membercentric.activity.CommunityMembersActivity;
import net.rd.android.membercentric.activity.CommunitySettingsActivity;
import net.rd.android.membercentric.activity.DiscussionsActivity;
import net.rd.android.membercentric.activity.LibraryEntriesActivity;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Library;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

/**
 * Fragment for a single community, identified by the "CommunityKey" argument; its rows open
 * member, discussion, library and blog screens for that community.
 */
public class CommunityFragment extends BaseFragment {
    private static final String TAG = "CommunityFragment";

    /**
     * Discussion or library keys equal to this constant are treated as absent: the matching row is
     * hidden, no subscription starts and Settings stays hidden.
     */
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Each task handle is kept so its starter can skip a new launch while the old one is RUNNING.
     * cancelTasks uses the subscribe and join handles.
     */
    private GetCommunitiesTask getCommunitiesTask;
    private SubscribeToDiscussionTask subscribeToDiscussionTask;
    private JoinCommunityTask joinCommunityTask;
    private GetLibraryTask getLibraryTask;

    /**
     * Stored by onCreateOptionsMenu. While it is null, setUpMenu returns without doing anything.
     */
    private Menu menu;

    private ScrollView  scrollView;
    private TextView description;

    private RelativeLayout membersRow, discussionsRow, blogsRow, libraryRow;
    private View discussionsSeparator, blogsSeparator, librarySeparator;

    private TextView membersTitle, membersCount, discussionsTitle, discussionsCount, libraryTitle,
            libraryCount, blogsTitle, blogsCount;

    /**
     * Resolved on every setUpView pass and read later by the click handlers, setUpMenu,
     * subscribeToDiscussion, openSettings and the library task.
     */
    private Community community = null;
    /**
     * True only when the community was found in the user's own list, or after a successful join.
     */
    private Boolean userIsCommunityMember = false;
    /**
     * True only when the community was found in the joinable list and not in the user's own list;
     * a successful join clears it.
     */
    private Boolean userCanJoin = false;

    /**
     * The key is what setUpView matches against the cached lists. The name is used for the action
     * bar title and the join toast.
     */
    private String communityName, communityKey;

    /**
     * Filled in when GetLibraryTask finds a library whose key matches. Until then it is null, and
     * the library click leaves out the description extra.
     */
    private Library communityLibrary = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called, so the menu would not be stored and
        // the first community refresh would never start.
        setHasOptionsMenu(true);

        // With no arguments the key stays null, no cached community matches, and setUpView shows
        // the load-error toast.
        if(getArguments() != null) {
            communityKey = getArguments().getString("CommunityKey");
            communityName = getArguments().getString("CommunityName");
        }
    }

    /**
     * Pull-to-refresh container. GetCommunitiesTask.onPostExecute turns its spinner off.
     */
    private SwipeRefreshLayout ptrLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Organization selectedOrg = getApplicationManager().getSelectedOrg();

        // With no activity, organization or container, a blank view is returned and none of the
        // view fields are bound.
        if(getActivity() == null || selectedOrg == null || container == null)
            return new View(getActivity());

        View root = inflater.inflate(R.layout.community_activity, container, false);

        // Every view lookup below must succeed for the layout, because setUpView and the click
        // handlers use these fields directly.
        ptrLayout = root.findViewById(R.id.ptr_layout);

        scrollView = root.findViewById(R.id.communityScrollView);
        description = root.findViewById(R.id.description);
        membersRow = root.findViewById(R.id.membersRow);
        discussionsRow = root.findViewById(R.id.discussionsRow);
        discussionsSeparator = root.findViewById(R.id.discussionsSeparator);
        libraryRow = root.findViewById(R.id.libraryRow);
        librarySeparator = root.findViewById(R.id.librarySeparator);
        blogsRow = root.findViewById(R.id.blogsRow);
        blogsSeparator = root.findViewById(R.id.blogsSeparator);
        membersTitle = root.findViewById(R.id.membersTitle);
        membersCount = root.findViewById(R.id.membersCount);
        discussionsTitle = root.findViewById(R.id.discussionsTitle);
        discussionsCount = root.findViewById(R.id.discussionsCount);
        libraryTitle = root.findViewById(R.id.libraryTitle);
        libraryCount = root.findViewById(R.id.libraryCount);
        blogsTitle = root.findViewById(R.id.blogsTitle);
        blogsCount = root.findViewById(R.id.blogsCount);

        // A swipe starts the same refresh that menu creation starts. The spinner uses the
        // organization's main color.
        ptrLayout.setOnRefreshListener(this::refreshCommunities);
        ptrLayout.setColorSchemeColors(selectedOrg.getMainColor());

        // The click handlers read community when the click happens, so they use whatever setUpView
        // resolved most recently.
        membersRow.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), CommunityMembersActivity.class);
            intent.putExtra("CommunityKey", community.getCommunityKey());
            intent.putExtra("CommunityName", community.getCommunityName());
            intent.putExtra("MemberCount", community.getMemberCount());
            startActivity(intent);
        });

        discussionsRow.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), DiscussionsActivity.class);
            intent.putExtra("DiscussionKey", community.getDiscussionKey());
            intent.putExtra("DiscussionName", community.getDiscussionName());
            // Passes the membership flag as it stands at click time, so a successful join in this
            // fragment is carried forward.
            intent.putExtra("IsCommunityMember", userIsCommunityMember);
            startActivity(intent);
        });

        libraryRow.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), LibraryEntriesActivity.class);
            intent.putExtra("LibraryKey", community.getLibraryKey());
            intent.putExtra("LibraryName", community.getLibraryName());
            // The description extra is added only when the library fetch has finished, matched a
            // library and found a non-empty description.
            if(communityLibrary != null && !TextUtils.isEmpty(communityLibrary.getLibraryDescription()))
                intent.putExtra("LibraryDescription", communityLibrary.getLibraryDescription());
            intent.putExtra("CommunityName", community.getCommunityName());
            intent.putExtra("CommunityKey", community.getCommunityKey());
            // The entry count comes from the community's document count, the same number shown in
            // the library row.
            intent.putExtra("Entries", community.getDocumentCount());
            intent.putExtra("ShowCommunity", false);
            startActivity(intent);
        });

        blogsRow.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), BlogsActivity.class);
            intent.putExtra("CommunityKey", community.getCommunityKey());
            intent.putExtra("IsCommunityMember", userIsCommunityMember);
            startActivity(intent);
        });

        // When the organization has a sponsorship image, its holder is inserted at index 0, above
        // the rest of the landing content.
        FrameLayout sponsorshipImageHolder = super.configureSponsorship(inflater, selectedOrg);

        if(sponsorshipImageHolder != null) {
            LinearLayout communityLandingContainer = root.findViewById(R.id.communityLandingContainer);
            communityLandingContainer.addView(sponsorshipImageHolder, 0);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The community is resolved again on every resume, so changes made to the cached lists
        // while this screen was hidden show up on return.
        setUpView();
        setUpMenu();
    }

    @Override
    public void onPause() {
        // Cancelled before super.onPause. Per AsyncTask rules, a cancelled task runs onCancelled
        // instead of onPostExecute, so its UI updates are skipped.
        cancelTasks();

        super.onPause();
    }

    @Override
    public void setUpView() {
        if(getActivity() == null)
            return;

        // Assumes the host is a BaseActivity. The title is the name from the arguments, not the
        // resolved community's name.
        ActionBar actionBar =  ((BaseActivity)getActivity()).getSupportActionBar();

        if(actionBar != null){
            actionBar.setTitle(communityName);
            actionBar.setSubtitle(getString(R.string.CommunitiesActivityLabel));
        }

        // Refresh the community and set up option menu
        community = null;
        // Both flags are reset so a membership or joinable state from an earlier pass cannot carry
        // over when the community now appears only in a later list.
        userIsCommunityMember = false;
        userCanJoin = false;

        // The search order sets the flags: the first list with a matching key wins. A community in
        // both the user's list and the joinable list counts as a membership, with userCanJoin left
        // false.
        List<Community> myCommunities = getApplicationManager().getMyCommunities();

        // Search My Communities
        if (myCommunities != null) {
            for (Community com : myCommunities) {
                // Entries with a null key are skipped. A null communityKey never matches, because
                // equals(null) is false.
                if (com.getCommunityKey() != null && com.getCommunityKey().equals(communityKey)) {
                    community = com;
                    userIsCommunityMember = true;
                    break;
                }
            }
        }

        // Search Joinable Communities
        if(community == null) {
            List<Community> joinableCommunities = getApplicationManager().getJoinableCommunities();

            if (joinableCommunities != null) {
                for (Community com : joinableCommunities) {
                    if (com.getCommunityKey() != null && com.getCommunityKey().equals(communityKey)) {
                        community = com;
                        userCanJoin = true;
                        break;
                    }
                }
            }
        }

        // Search All Communities
        if(community == null) {
            // The all-communities list is replaced by GetCommunitiesTask, so a community missing
            // on the first pass can be found after the refresh finishes and calls setUpView again.
            List<Community> allCommunities = getApplicationManager().getAllCommunities();

            if (allCommunities != null) {
                for (Community com : allCommunities) {
                    if (com.getCommunityKey() != null && com.getCommunityKey().equals(communityKey)) {
                        community = com;
                        break;
                    }
                }
            }
        }

        // If we still haven't retrieved the community, then error.
        if(community == null){
            // On the error path the scroll view is hidden and both flags stay false, so setUpMenu
            // hides Join.
            Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_LONG).show();
            scrollView.setVisibility(View.GONE);

            return;
        }

        // If the community has a discussion, display the discussion tile
        if(community.getDiscussionKey() != null && !community.getDiscussionKey().equals(EMPTY_GUID)) {
            // The separator always shares the row's visibility, so no stray divider is left when
            // the row is hidden.
            discussionsRow.setVisibility(View.VISIBLE);
            discussionsSeparator.setVisibility(View.VISIBLE);
        } else {
            discussionsRow.setVisibility(View.GONE);
            discussionsSeparator.setVisibility(View.GONE);
        }

        // If the community has a library, display the library tile
        if(community.getLibraryKey() != null && !community.getLibraryKey().equals(EMPTY_GUID)) {
            libraryRow.setVisibility(View.VISIBLE);
            librarySeparator.setVisibility(View.VISIBLE);

            // The library list is fetched on each pass that shows the library row, unless a fetch
            // is already running.
            fetchLibrary();
        } else {
            libraryRow.setVisibility(View.GONE);
            librarySeparator.setVisibility(View.GONE);
        }

        // Subscribe user to discussion
        if(!community.isSubscribedToDiscussion()
                && !TextUtils.isEmpty(community.getDiscussionKey())
                && !community.getDiscussionKey().equals("null")
                && !community.getDiscussionKey().equals(EMPTY_GUID))
            subscribeToDiscussion();

        // Shown again here because an earlier failed pass may have hidden it. The discussion
        // subscription above runs only when the cached community is not subscribed and its key is
        // non-empty, not the text "null", and not EMPTY_GUID.
        scrollView.setVisibility(View.VISIBLE);

        // The community description is HTML and is converted before display.
        description.setText(Tools.convertHtml(community.getDescription()));

        Organization selectedOrg = getApplicationManager().getSelectedOrg();

        // A non-zero count shows the title in the organization color and the count in primary
        // text. A zero count greys out both.
        int mainColor = selectedOrg.getMainColor();
        int primaryColor = ContextCompat.getColor(getActivity(), R.color.MaterialPrimaryTextColor);
        int disabledColor = ContextCompat.getColor(getActivity(), R.color.MaterialDisabledTextColor);

        if(this.community.getMemberCount() > 0) {
            membersTitle.setTextColor(mainColor);
            membersCount.setTextColor(primaryColor);
        } else {
            membersTitle.setTextColor(disabledColor);
            membersCount.setTextColor(disabledColor);
        }

        if(this.community.getDiscussionCount() > 0) {
            discussionsTitle.setTextColor(mainColor);
            discussionsCount.setTextColor(primaryColor);
        } else {
            discussionsTitle.setTextColor(disabledColor);
            discussionsCount.setTextColor(disabledColor);
        }

        if(this.community.getDocumentCount() > 0) {
            libraryTitle.setTextColor(mainColor);
            libraryCount.setTextColor(primaryColor);
        } else {
            libraryTitle.setTextColor(disabledColor);
            libraryCount.setTextColor(disabledColor);
        }

        // A zero blog count hides the blog row when the organization's disabled menu items contain
        // "blog"; otherwise the row stays and is greyed out.
        if(this.community.getBlogCount() > 0) {
            blogsTitle.setTextColor(mainColor);
            blogsCount.setTextColor(primaryColor);
        } else {
            if(selectedOrg.getDisabledMenuItems().contains("blog")) {
                blogsRow.setVisibility(View.GONE);
                blogsSeparator.setVisibility(View.GONE);
            } else {
                blogsTitle.setTextColor(disabledColor);
                blogsCount.setTextColor(disabledColor);
            }
        }

        // A count of exactly 1 uses the singular string. Any other count, including 0, replaces
        // "[n]" in the plural string; for example 5 gives that label with "5".
        if(this.community.getMemberCount() == 1)
            membersCount.setText(getString(R.string.CommunityMembersCountLabelOne));
        else
            membersCount.setText(getString(R.string.CommunityMembersCountLabel).replace("[n]", String.valueOf(this.community.getMemberCount())));

        if(this.community.getDiscussionCount() == 1)
            discussionsCount.setText(getString(R.string.CommunityDiscussionsCountLabelOne));
        else
            discussionsCount.setText(getString(R.string.CommunityDiscussionsCountLabel).replace("[n]", String.valueOf(this.community.getDiscussionCount())));

        if(this.community.getDocumentCount() == 1)
            libraryCount.setText(getString(R.string.CommunityLibraryCountLabelOne));
        else
            libraryCount.setText(getString(R.string.CommunityLibraryCountLabel).replace("[n]", String.valueOf(this.community.getDocumentCount())));

        if(this.community.getBlogCount() == 1)
            blogsCount.setText(getString(R.string.CommunityBlogsCountLabelOne));
        else
            blogsCount.setText(getString(R.string.CommunityBlogsCountLabel).replace("[n]", String.valueOf(this.community.getBlogCount())));
    }

    /**
     * Reloads the communities the user can view for the selected organization's tenant.
     */
    private void refreshCommunities() {
        if(getActivity() == null)
            return;

        // A finished or cancelled task is replaced, since an AsyncTask instance can only execute
        // once.
        if(getCommunitiesTask == null || !getCommunitiesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Organization selectedOrg = getApplicationManager().getSelectedOrg();
            getCommunitiesTask = new GetCommunitiesTask(getActivity());
            // Args is an inner class, so it has to be created through the task instance.
            GetCommunitiesTask.Args args = getCommunitiesTask.new Args(selectedOrg.getTenantCode());
            getCommunitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    /**
     * Fetches the viewable communities off the main thread, stores them as the all-communities
     * cache, and redraws the fragment.
     */
    public class GetCommunitiesTask extends AsyncTask<GetCommunitiesTask.Args, Void, NetworkResponse> {
        private Context context;

        public GetCommunitiesTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(GetCommunitiesTask.Args... params) {
            GetCommunitiesTask.Args args = params[0];

            // Runs on a pool thread and must not touch views. The context is the activity captured
            // when the task was created.
            return NetworkManager.getInstance().getViewableCommunities(context, args.tenantCode);
        }

        @Override
        protected void onPostExecute(final NetworkResponse response) {
            super.onPostExecute(response);

            // If the fragment has been detached, the result is dropped and the refresh spinner is
            // left as it is.
            if(getActivity() == null)
                return;

            if(response.success) {
                try {
                    // Unchecked cast of the response payload. Any failure here or in the setup
                    // calls is caught and logged, and the spinner is still stopped below.
                    ArrayList<Community> communities = (ArrayList<Community>) response.data;
                    getApplicationManager().setAllCommunities(communities);

                    // Refresh the view's community and set up
                    setUpView();
                    // Runs after setUpView so the menu reflects the flags that were just
                    // recomputed.
                    setUpMenu();
                } catch (Exception e) {
                    Log.e(TAG, "Received a success response, but was unable to add communities to the menu: " + e.getMessage());
                    // The stack trace is printed only when the exception has no message, so the
                    // log still records something useful.
                    if(e.getMessage() == null) e.printStackTrace();
                }
            } else if(!response.success
                    && response.message != null
                    && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))
                    && getActivity() != null) {
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                // Reached for failures other than the invalid-credentials message, which prompts
                // for login instead.
                Log.e(TAG, "GetCommunitiesTask failed: " + response.message);
            }

            // Reached on every path that does not return early, so a pull-to-refresh always ends
            // after a response.
            ptrLayout.setRefreshing(false);
        }

        public class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }
    }

    /**
     * Fetches the tenant's full library list; onPostExecute picks out the library whose key
     * matches this community.
     */
    private void fetchLibrary() {
        if(getLibraryTask == null || !getLibraryTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Organization selectedOrg = getApplicationManager().getSelectedOrg();
            getLibraryTask = new GetLibraryTask(getActivity());
            GetLibraryTask.Args args = getLibraryTask.new Args(selectedOrg.getTenantCode());
            getLibraryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    public class GetLibraryTask extends AsyncTask<GetLibraryTask.Args, Void, NetworkResponse> {
        private Context context;

        public GetLibraryTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(GetLibraryTask.Args... params) {
            GetLibraryTask.Args args = params[0];

            return NetworkManager.getInstance().getLibraryList(context, args.tenantCode);
        }

        @Override
        protected void onPostExecute(final NetworkResponse response) {
            super.onPostExecute(response);

            if(getActivity() == null)
                return;

            if(response.success) {
                try {
                    ArrayList<Library> libraries = (ArrayList<Library>) response.data;

                    for(Library library : libraries) {
                        // The first library with a matching key is kept. If none match,
                        // communityLibrary keeps its previous value.
                        if(library.getLibraryKey().equals(community.getLibraryKey())) {
                            communityLibrary = library;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Received a success response, but was unable to extract community library: " + e.getMessage());

                    if(e.getMessage() == null)
                        e.printStackTrace();
                }
            } else if(!response.success
                    && response.message != null
                    && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))
                    && getActivity() != null) {
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "GetLibraryTask failed: " + response.message);
            }
        }

        public class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }
    }

    /**
     * Subscribes the user to the community's discussion using the key from the resolved community
     * at launch time.
     */
    private void subscribeToDiscussion() {
        if(getActivity() == null)
            return;

        if(subscribeToDiscussionTask == null || !subscribeToDiscussionTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Organization selectedOrg = getApplicationManager().getSelectedOrg();
            subscribeToDiscussionTask = new SubscribeToDiscussionTask(getActivity());
            SubscribeToDiscussionTask.Args args = subscribeToDiscussionTask.new Args(selectedOrg.getTenantCode(), community.getDiscussionKey());
            subscribeToDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    /**
     * Performs the discussion subscription in the background; a success is only logged.
     */
    public class SubscribeToDiscussionTask extends AsyncTask<SubscribeToDiscussionTask.Args, Void, NetworkResponse> {
        private Context context;

        public SubscribeToDiscussionTask(Context context) {
            this.context = context;
        }

        /**
         * Adds nothing beyond the base class behavior.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected NetworkResponse doInBackground(SubscribeToDiscussionTask.Args... params) {
            SubscribeToDiscussionTask.Args args = params[0];

            return NetworkManager.getInstance().subscribeToDiscussion(context, args.tenantCode, args.discussionKey);
        }

        @Override
        protected void onPostExecute(final NetworkResponse response) {
            super.onPostExecute(response);

            if(getActivity() == null)
                return;

            if(response.success) {
                // The cached Community object is not changed here, so isSubscribedToDiscussion
                // keeps the value it had before.
                Log.d(TAG, "Subscribed to discussion successfully.");
            } else if(!response.success
                    && response.message != null
                    && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                // Other failures are logged only; nothing on screen changes.
                Log.e(TAG, "SubscribeTask failed: " + response.message);
            }
        }

        protected class Args {
            public String tenantCode;
            public String discussionKey;

            public Args(String tenantCode, String discussionKey) {
                this.tenantCode = tenantCode;
                this.discussionKey = discussionKey;
            }
        }
    }

    /**
     * Asks the user to confirm before joining. It returns early when there is no activity or
     * fragment manager to show the dialog with.
     */
    private void displayJoinCommunityPrompt() {
        if(getActivity() == null || getFragmentManager() == null)
            return;

        YesNoDialog yesNoDialog =
                YesNoDialog.newInstance(
                        getActivity(),
                        0,
                        getString(R.string.CommunityJoinDialogTitle),
                        getString(R.string.CommunityJoinDialogMessage),
                        getString(android.R.string.yes),
                        getString(android.R.string.cancel));

        yesNoDialog.setYesNoDialogListener(
                new YesNoDialogListener() {
                    /* Positive Action */
                    @Override
                    public void onPositiveActionSelected() {
                        // Only the positive answer starts the join; the negative answer does
                        // nothing.
                        joinCommunity();
                    }

                    /* Negative Action */
                    @Override
                    public void onNegativeActionSelected() {
                        // NOP
                    }
        });

        yesNoDialog.show(this.getFragmentManager(), "YesNoDialog");
    }

    /**
     * Starts JoinCommunityTask unless one is already running. It needs both an attached activity
     * and a selected organization.
     */
    private void joinCommunity() {
        Organization selectedOrg = getApplicationManager().getSelectedOrg();

        if(getActivity() == null || selectedOrg == null)
            return;

        if(joinCommunityTask == null || !joinCommunityTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            // Uses the key and name from the fragment arguments, not the resolved community
            // object.
            joinCommunityTask = new JoinCommunityTask(getActivity(), selectedOrg.getTenantCode(), communityKey, communityName);
            joinCommunityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Joins the community in the background, shows a loading dialog while it runs, and updates the
     * menu and host activity on success.
     */
    public class JoinCommunityTask extends AsyncTask<Void, Void, NetworkResponse> {
        /**
         * Tenant, key and name are captured at construction, so the background thread does not
         * read fragment fields.
         */
        private Context context;
        private String tenantCode;
        private String communityKey;
        private String communityName;

        public JoinCommunityTask(Context context, String tenantCode, String communityKey, String communityName) {
            this.context = context;
            this.tenantCode = tenantCode;
            this.communityKey = communityKey;
            this.communityName = communityName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown under the tag "LoadingDialog", which onPostExecute uses to find and remove it.
            LoadingDialog dialog = LoadingDialog.newInstance(getString(R.string.DialogMessageJoiningCommunity));
            dialog.show(getFragmentManager(), "LoadingDialog");
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            return NetworkManager.getInstance().joinCommunity(context, tenantCode, communityKey);
        }

        @Override
        protected void onPostExecute(final NetworkResponse response) {
            super.onPostExecute(response);

            if(getActivity() == null)
                return;

            try {
                // commitAllowingStateLoss lets the removal go through even after state has been
                // saved. Any failure is logged and the response is still handled.
                LoadingDialog dialog = ((LoadingDialog) getFragmentManager().findFragmentByTag("LoadingDialog"));

                if (dialog != null && dialog.getActivity() != null) {
                    getFragmentManager()
                            .beginTransaction()
                            .remove(dialog)
                            .commitAllowingStateLoss();
                }
            } catch(Exception e) {
                Log.e(TAG, "Failed to dismiss loading dialog: " + e.getMessage());
            }

            if(response.success) {
                Log.d(TAG, "Joined community successfully.");
                try {
                    // Only the local flags change, so setUpMenu hides Join and can show Settings;
                    // the cached community lists are not edited here.
                    userCanJoin = false;
                    userIsCommunityMember = true;

                    setUpMenu();

                    // Only a MainActivity host is told to update its communities menu.
                    if(getActivity() instanceof MainActivity)
                        ((MainActivity)getActivity()).updateMenuCommunities(true);

                    // "[name]" in the success string is replaced with the name from the arguments.
                    Toast.makeText(getActivity(), getString(R.string.CommunityJoinedSuccessfully).replace("[name]", communityName), Toast.LENGTH_SHORT).show();

                    // Goes straight to settings after a join. openSettings returns silently if the
                    // community has no discussion or community key.
                    openSettings();
                } catch(Exception e) {
                    Log.e(TAG, "Exception caught while attempting to refresh UI after joining community: " + e.getMessage());
                    // Returning here skips the later branches, which only run on failure in any
                    // case.
                    return;
                }
            } else if(!response.success
                    && response.message != null
                    && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "JoinCommunityTask failed: " + response.message);
            }
        }
    }

    /**
     * Opens the settings screen for the resolved community. It requires a resolved community with
     * non-empty discussion and community keys.
     */
    private void openSettings() {
        if(getActivity() == null)
            return;

        if(community == null || TextUtils.isEmpty(community.getDiscussionKey()) || TextUtils.isEmpty(community.getCommunityKey()))
            return;

        Intent intent = new Intent(getActivity(), CommunitySettingsActivity.class);
        intent.putExtra("DiscussionKey", community.getDiscussionKey());
        intent.putExtra("CommunityKey", community.getCommunityKey());
        intent.putExtra("CommunityName", community.getCommunityName());
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is stored before setUpMenu runs, and every menu creation also starts a
        // community refresh.
        inflater.inflate(R.menu.communities_list, menu);
        this.menu = menu;

        setUpMenu();

        // Retrieve the communities
        refreshCommunities();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings opens the settings screen, Join opens the confirmation prompt, and any other
        // item goes to the base class.
        if(item.getItemId() == R.id.settings) {
            openSettings();
            return true;
        } else if(item.getItemId() == R.id.join) {
            displayJoinCommunityPrompt();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Join is shown only for a non-member who can join. Settings is shown only for a member whose
     * community has a non-empty discussion key that is not EMPTY_GUID. For example, member=true
     * and canJoin=false shows Settings and hides Join.
     */
    private void setUpMenu(){
        if(menu == null)
            return;

        MenuItem joinCommunity = menu.findItem(R.id.join);
        boolean joinCommunityVisible = !userIsCommunityMember && userCanJoin;

        // Visibility and enabled state are always set together, so a hidden item cannot be
        // triggered.
        joinCommunity.setVisible(joinCommunityVisible);
        joinCommunity.setEnabled(joinCommunityVisible);

        MenuItem communitySettings = this.menu.findItem(R.id.settings);
        boolean communitySettingsVisible = userIsCommunityMember
                && !TextUtils.isEmpty(community.getDiscussionKey())
                && !community.getDiscussionKey().equals(EMPTY_GUID);

        communitySettings.setVisible(communitySettingsVisible);
        communitySettings.setEnabled(communitySettingsVisible);
    }

    /**
     * Cancels the subscribe and join tasks and clears their handles, so the next starter builds a
     * fresh task instead of checking a cancelled one.
     */
    protected void cancelTasks() {
        if(subscribeToDiscussionTask != null) {
            subscribeToDiscussionTask.cancel(true);
            subscribeToDiscussionTask = null;
        }
        if(joinCommunityTask != null){
            joinCommunityTask.cancel(true);
            joinCommunityTask = null;
        }
    }
}
