/*
 * Lets the user write a blog entry or edit an existing one, then save it as a draft or publish it.
 * onCreate reads the edit extras, prefills the fields, maps the stored permission strings to
 * spinner positions through indexOf, and fills the community spinner from the application
 * manager's cached communities or, when none are cached, from GetCommunitiesTask. The Save Draft
 * and Publish menu items both go through save, which checks the fields, picks the permission
 * strings and starts SaveEntryTask. That task shows a loading dialog, creates or updates the entry
 * on a pool thread, then closes the screen or shows an error. Either task answers a rejected
 * sign-in by sending the user to the login screen.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Organization;

/**
 * Writes a new blog entry (BlogsFragment, no extras) or edits one of the user's unpublished
 * entries (BlogEntryDetailActivity.launchEditActivity: {@code BlogKey},
 * {@code Title}, {@code Text}, {@code CommunityKey}, {@code ViewPermission},
 * {@code CommentPermission}). The entry is either saved as a draft or published.
 * <p>
 * On success the blog list is marked for refresh and the screen closes with RESULT_OK.
 */
public class BlogEntryComposeActivity extends BaseActivity {
    private static final String TAG = "BlogComposeAct";

    /**
     * An original community key equal to this constant is treated like no key when choosing the
     * spinner's first selection, so "None" is selected.
     */
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    /**
     * View permissions as the server stores them; labels in BlogComposeViewPermissionLabels.
     */
    private static final String[] VIEW_PERMISSIONS = {
            "Public", "Authenticated Users Only", "Members Only", "Only My Contacts"
    };

    /**
     * Comment permissions as the comment screens compare them; labels in
     * BlogComposeCommentPermissionLabels.
     */
    private static final String[] COMMENT_PERMISSIONS = {
            "Anyone", "Authenticated Users Only", "Members Only", "Only My Contacts", "No Comments"
    };

    /**
     * Stays null when onCreate stopped early for lack of an organization; save checks it for that
     * reason.
     */
    private String tenantCode;

    /**
     * The entry being edited, or null for a new entry.
     */
    private String blogKey;
    /**
     * Extras as received, kept so that unchanged choices are sent back exactly as the server gave
     * them.
     */
    private String originalCommunityKey;
    private String originalViewPermission;
    private String originalCommentPermission;

    /**
     * Spinner positions matching the original permissions, or -1. While the user keeps them, the
     * original values are sent back unchanged.
     */
    private int originalViewIndex = -1;
    private int originalCommentIndex = -1;

    /**
     * The communities offered by the spinner, one per position after "None" at position 0.
     */
    private List<Community> communities = new ArrayList<>();

    private EditText titleText;
    private EditText bodyText;
    private Spinner communitySpinner;
    private Spinner viewPermissionSpinner;
    private Spinner commentPermissionSpinner;

    /**
     * Kept so that a second request can be refused while one runs, and so that cancelTasks can
     * reach the communities load.
     */
    private GetCommunitiesTask getCommunitiesTask;
    private SaveEntryTask saveEntryTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blog_entry_compose_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Organization org = getApplicationManager().getSelectedOrg();
        // App is in an illegal state, skip the rest of the setup.
        if (org == null) return;

        tenantCode = org.getTenantCode();

        Intent intent = getIntent();
        blogKey = intent.getStringExtra("BlogKey");
        originalCommunityKey = intent.getStringExtra("CommunityKey");
        originalViewPermission = intent.getStringExtra("ViewPermission");
        originalCommentPermission = intent.getStringExtra("CommentPermission");

        // A null or empty BlogKey means a new entry; this also decides, in SaveEntryTask, between
        // creating and updating.
        boolean isEdit = !TextUtils.isEmpty(blogKey);

        setUpActionBar(getSupportActionBar(),
                getString(isEdit ? R.string.BlogComposeEditTitle : R.string.BlogComposeNewTitle),
                org.getLongName(), org.getMainColor());

        titleText = findViewById(R.id.composeTitle);
        bodyText = findViewById(R.id.composeBody);
        communitySpinner = findViewById(R.id.composeCommunity);
        viewPermissionSpinner = findViewById(R.id.composeViewPermission);
        commentPermissionSpinner = findViewById(R.id.composeCommentPermission);

        // Computed on every create, including recreation, because save compares the current
        // spinner positions with these on each save.
        originalViewIndex = indexOf(VIEW_PERMISSIONS, originalViewPermission);
        originalCommentIndex = indexOf(COMMENT_PERMISSIONS, originalCommentPermission);

        // Only on a fresh start: after recreation the views restore the user's own edits from the
        // saved state, and prefilling again would overwrite them.
        if (savedInstanceState == null && isEdit) {
            titleText.setText(intent.getStringExtra("Title"));
            bodyText.setText(intent.getStringExtra("Text"));
            if (originalViewIndex >= 0) viewPermissionSpinner.setSelection(originalViewIndex);
            if (originalCommentIndex >= 0) commentPermissionSpinner.setSelection(originalCommentIndex);
        }

        // A null list means the communities were never loaded, so they are fetched; an empty
        // cached list counts as loaded and causes no request.
        List<Community> mine = getApplicationManager().getMyCommunities();
        if (mine != null) {
            setUpCommunities(mine);
        } else {
            // Shows only "None" until the task's result arrives and calls setUpCommunities again.
            setUpCommunities(new ArrayList<Community>());
            getCommunities();
        }
    }

    /**
     * The position of a permission in the list: an exact match (ignoring case), else the first
     * whose text the value starts with (the server also writes e.g. "Anyone can comment" or
     * "No Comments allowed"). -1 when none fits.
     */
    private static int indexOf(String[] values, String value) {
        // A null or empty value matches nothing, so no spinner position is preset and save treats
        // the value as unchanged only at position -1.
        if (TextUtils.isEmpty(value)) return -1;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(value)) return i;
        }
        // Prefix pass, in array order: "Anyone can comment" compares its first 6 characters with
        // "Anyone" ignoring case and gives 0; "No Comments allowed" gives 4.
        for (int i = 0; i < values.length; i++) {
            if (value.regionMatches(true, 0, values[i], 0, values[i].length())) return i;
        }
        return -1;
    }

    /**
     * Fills the community spinner with "None" and the given communities, keeping the current
     * choice, or while no communities were shown yet the edited entry's community.
     */
    private void setUpCommunities(List<Community> mine) {
        // Read before the list is replaced, because selectedCommunityKey indexes into the old
        // list.
        String selectedKey = selectedCommunityKey();
        // No community shown yet means this is the first fill, or the cache was empty. Example: a
        // cache miss first fills with an empty list and picks the original key; when the task
        // returns, the list is still empty, so the original key is used again and the entry's
        // community is selected.
        if (communities.isEmpty()) {
            selectedKey = originalCommunityKey != null && !originalCommunityKey.equals(EMPTY_GUID) ? originalCommunityKey : "";
        }

        // A copy, so later changes to the list held by the application manager do not shift the
        // spinner positions.
        communities = new ArrayList<>(mine);
        List<String> labels = new ArrayList<>();
        labels.add(getString(R.string.BlogComposeNoCommunity));
        // Position 0 ("None") stays selected when the key is empty or matches no community.
        int selection = 0;
        for (int i = 0; i < communities.size(); i++) {
            Community c = communities.get(i);
            labels.add(c.getCommunityName());
            if (selectedKey.length() > 0 && selectedKey.equals(c.getCommunityKey())) {
                // Offset by one because label 0 is "None": the third community is position 3.
                selection = i + 1;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        communitySpinner.setAdapter(adapter);
        communitySpinner.setSelection(selection);
    }

    /**
     * The chosen community's key, or "" for none.
     */
    private String selectedCommunityKey() {
        if (communitySpinner.getAdapter() == null) return "";
        int position = communitySpinner.getSelectedItemPosition();
        // Position 0 is "None", and a position past the list's size would not map to a community.
        if (position <= 0 || position > communities.size()) return "";
        // Position 1 is list element 0.
        String key = communities.get(position - 1).getCommunityKey();
        return key != null ? key : "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blog_entry_compose, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.saveDraft) {
            save(false);
            return true;
        }
        if (item.getItemId() == R.id.publish) {
            save(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the fields and creates or updates the entry, publishing it when asked.
     */
    private void save(boolean publish) {
        // onCreate returned before finding the views when no organization was selected, yet the
        // menu may still be shown; this guard stops save from using the unset fields.
        if (tenantCode == null) return;

        // Trimmed, so a title or body made only of spaces is rejected as missing.
        String title = titleText.getText().toString().trim();
        String body = bodyText.getText().toString().trim();

        if (title.length() == 0) {
            Toast.makeText(this, R.string.BlogComposeErrorMissingTitle, Toast.LENGTH_SHORT).show();
            return;
        }
        if (body.length() == 0) {
            Toast.makeText(this, R.string.BlogComposeErrorMissingBody, Toast.LENGTH_SHORT).show();
            return;
        }

        // getSelectedItemPosition returns -1 when nothing is selected; Math.max below turns that
        // into the first permission.
        int viewIndex = viewPermissionSpinner.getSelectedItemPosition();
        int commentIndex = commentPermissionSpinner.getSelectedItemPosition();
        // Unchanged position sends the original text, e.g. "Anyone can comment" stays as is; a new
        // choice sends the list text, e.g. position 2 gives "Members Only". With no original match
        // (-1), position 0 sends "Public".
        String viewPermission = viewIndex == originalViewIndex ? originalViewPermission : VIEW_PERMISSIONS[Math.max(viewIndex, 0)];
        String commentPermission = commentIndex == originalCommentIndex ? originalCommentPermission : COMMENT_PERMISSIONS[Math.max(commentIndex, 0)];

        // Prevents a second save while one is running.
        if (saveEntryTask == null || !saveEntryTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            saveEntryTask = new SaveEntryTask(this);
            // Args is an inner class of the task, so it needs this task instance to be created.
            SaveEntryTask.Args args = saveEntryTask.new Args(tenantCode, blogKey, title, body, selectedCommunityKey(), viewPermission, commentPermission, publish);
            saveEntryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    private void getCommunities() {
        // Starts a new load only when none is running; a finished or cancelled task is replaced.
        if (getCommunitiesTask == null || !getCommunitiesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getCommunitiesTask = new GetCommunitiesTask(this);
            GetCommunitiesTask.Args args = getCommunitiesTask.new Args(tenantCode);
            getCommunitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    @Override
    protected void cancelTasks() {
        // A running save is left to finish; only the communities load is dropped.
        if (getCommunitiesTask != null) {
            getCommunitiesTask.cancel(true);
            // Cleared so that a later getCommunities call starts a new task.
            getCommunitiesTask = null;
        }
        super.cancelTasks();
    }

    private void dismissLoadingDialog() {
        try {
            LoadingDialog dialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            // commitAllowingStateLoss, because the save can finish after the activity saved its
            // state, where a plain commit would throw.
            if (dialog != null && dialog.getActivity() != null) {   // null activity means it was already dismissed
                getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to dismiss loading dialog: " + e.getMessage());
        }
    }

    /**************************************************************************
     * BACKGROUND TASKS
     **************************************************************************/

    /**
     * Loads the communities the user belongs to when the application manager has none cached.
     */
    public class GetCommunitiesTask extends AsyncTask<GetCommunitiesTask.Args, Void, NetworkResponse> {
        protected class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }

        private Context context;

        public GetCommunitiesTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            // Only the first Args is read; getCommunities always passes exactly one.
            return NetworkManager.getInstance().getMyCommunities(context, params[0].tenantCode);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // The activity may be closing without being destroyed yet, so cancelTasks has not run;
            // its views are no longer updated then.
            if (isFinishing()) return;

            if (response.success) {
                try {
                    // Unchecked cast; a response that is not a list of communities ends in the
                    // catch below, leaving the spinner with "None" only.
                    ArrayList<Community> mine = (ArrayList<Community>) response.data;
                    // Cached so that later compose screens skip this request.
                    getApplicationManager().setMyCommunities(mine);
                    setUpCommunities(mine);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to read communities response: " + e.getMessage());
                    if (e.getMessage() == null) e.printStackTrace();
                }
            } else if (response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                promptForLogin(BlogEntryComposeActivity.this);
            } else {
                // The entry can still be written without a community.
                Log.e(TAG, "GetCommunitiesTask failed: " + response.message);
            }
        }
    }

    /**
     * Creates the entry with NetworkManager.postBlogEntry, or updates it with editBlogEntry and then,
     * for Publish, publishes it with publishBlogEntry. The helpers take (Title, Body, CommunityKey,
     * ViewPermissions, CommentPermissions), in that order.
     */
    public class SaveEntryTask extends AsyncTask<SaveEntryTask.Args, Void, NetworkResponse> {
        protected class Args {
            public String tenantCode;
            public String blogKey;
            public String title;
            public String body;
            public String communityKey;
            public String viewPermission;
            public String commentPermission;
            public boolean publish;

            public Args(String tenantCode, String blogKey, String title, String body, String communityKey,
                        String viewPermission, String commentPermission, boolean publish) {
                this.tenantCode = tenantCode;
                this.blogKey = blogKey;
                this.title = title;
                this.body = body;
                this.communityKey = communityKey;
                this.viewPermission = viewPermission;
                this.commentPermission = commentPermission;
                this.publish = publish;
            }
        }

        private Context context;
        /**
         * Copied from the arguments in doInBackground, because onPostExecute receives only the
         * response and picks the toast text from it.
         */
        private boolean publish;

        public SaveEntryTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown under the tag that dismissLoadingDialog looks up; it stays until onPostExecute
            // removes it.
            LoadingDialog.newInstance(getString(R.string.DialogMessageSaving)).show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args a = params[0];
            publish = a.publish;
            NetworkManager nm = NetworkManager.getInstance();

            // A new entry is created and, when asked, published in one call, with the publish flag
            // passed along.
            if (TextUtils.isEmpty(a.blogKey)) {
                return nm.postBlogEntry(context, a.tenantCode,
                        a.title, a.body, a.communityKey, a.viewPermission, a.commentPermission, a.publish);
            }

            NetworkResponse response = nm.editBlogEntry(context, a.tenantCode, a.blogKey,
                    a.title, a.body, a.communityKey, a.viewPermission, a.commentPermission);
            // Publishing runs only after a successful edit; the returned response is then the
            // publish call's, so a failed publish reports its own message.
            if (response.success && a.publish) {
                response = nm.publishBlogEntry(context, a.tenantCode, a.blogKey);
            }
            return response;
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // Dismissed first, on every outcome, so the dialog never outlives the request.
            dismissLoadingDialog();

            if (response.success) {
                // The blog list reloads when shown again, so the new or changed entry appears.
                getApplicationManager().setRefreshBlogList(true);
                Toast.makeText(context, publish ? R.string.BlogComposeToastPublished : R.string.BlogComposeToastSaved, Toast.LENGTH_SHORT).show();

                // BlogEntryDetailActivity closes itself on RESULT_OK after an edit.
                setResult(Activity.RESULT_OK);
                finish();
            } else if (response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                promptForLogin(BlogEntryComposeActivity.this);
            } else {
                Log.e(TAG, "SaveEntryTask failed: " + response.message);
                // Showing a dialog after the state was saved throws IllegalStateException, and a
                // finishing screen has no use for it, so the error is only logged then.
                if (!isFinishing() && !getSupportFragmentManager().isStateSaved()) {
                    ErrorDialog.newInstance(response.message != null ? response.message : getString(R.string.ErrorServiceUnavailable))
                            .show(getSupportFragmentManager(), "ErrorDialog");
                }
            }
        }
    }
}
