/*
 * The fragment reads its thread key and position from its arguments. setUpView then looks up the
 * cached post in the application manager and fills the header views and a WebView with the post's
 * HTML. setUpMenu sets each menu item's visibility, icon and title from that post. It runs after
 * setUpView, when the menu is created, and when a task finishes. A menu choice starts
 * PostActionTask, which shows the shared loading dialog and calls the server in the background. On
 * success it reloads the thread's posts, stores them back in the application manager and asks the
 * parent pager to refresh. The fields message and menu are shared between these steps and are
 * touched only on the main thread.
 */
package net.rd.android.membercentric.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

/**
 * One post of a thread, a page of DiscussionMessagesPagerFragment (which owns the title and the
 * reply and forward buttons). The post is read from the application manager by thread key and
 * position. The menu recommends the post or takes the recommendation back, and lets the thread's
 * author mark a reply as the best answer. After either change the thread's posts are loaded again
 * and the pager is refreshed, so every page shows the server's state.
 */
@SuppressLint("SetJavaScriptEnabled")
public class DiscussionMessageDetailFragment extends BaseFragment {
    /**
     * Log tag for this fragment and for PostActionTask.
     */
    private static final String TAG = "DiscMsgDetFrag";

    /** The actions PostActionTask performs. */
    private static final int ACTION_RECOMMEND = 0;
    private static final int ACTION_UNRECOMMEND = 1;
    private static final int ACTION_TOGGLE_BEST_ANSWER = 2;

    /**
     * Copied from the arguments in onCreate. position indexes the list cached under threadKey and
     * also limits which reloaded lists are accepted.
     */
    private String threadKey = null;
    private int position = 0;
    /**
     * Used only by canChooseBestAnswer.
     */
    private String originalMessageKey = null;
    private String threadAuthorKey = null;

    /**
     * The post being shown. It stays null until setUpView finds it, and the header click, the menu
     * and onOptionsItemSelected check for that.
     */
    private DiscussionMessage message = null;
    /**
     * Kept from onCreateOptionsMenu so that setUpMenu can update the items later, for example
     * after a task finishes.
     */
    private Menu menu = null;

    // Views
    private ScrollView scrollView;
    private LinearLayout headerContainer;
    private RoundedImageView photo;
    private TextView authorName;
    private TextView date;
    private TextView subject;
    private TextView recommendations;
    private LinearLayout bestAnswer;
    private WebView content;

    /**
     * Required empty public constructor
     */
    public DiscussionMessageDetailFragment() {
    }

    /**
     * Builds the page for the post at position in the thread's cached posts. The original message
     * key and the thread author's key decide whether the best-answer action is offered.
     */
    static DiscussionMessageDetailFragment newInstance(String threadKey, String discussionKey, int position, String originalMessageKey, String threadAuthorKey) {
        DiscussionMessageDetailFragment f = new DiscussionMessageDetailFragment();

        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate.
        args.putString("ThreadKey", threadKey);
        args.putInt("idx", position);
        args.putString("DiscussionOriginalMessageKey", originalMessageKey);
        args.putString("DiscussionThreadAuthorKey", threadAuthorKey);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // getArguments is not checked for null, so the fragment must be built through newInstance.
        threadKey = getArguments().getString("ThreadKey");
        position = getArguments().getInt("idx", 0);
        originalMessageKey = getArguments().getString("DiscussionOriginalMessageKey");
        threadAuthorKey = getArguments().getString("DiscussionThreadAuthorKey");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();

        // With a bare view, content stays null, so every later setUpView returns at once.
        if (getActivity() == null || org == null || container == null) {
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.discussion_message_detail, container, false);

        scrollView = (ScrollView) view.findViewById(R.id.discussionMessageScrollView);
        headerContainer = (LinearLayout) view.findViewById(R.id.discussionMessageHeaderContainer);
        photo = (RoundedImageView) view.findViewById(R.id.discussionMessageAuthorPhoto);
        authorName = (TextView) view.findViewById(R.id.discussionMessageAuthorName);
        date = (TextView) view.findViewById(R.id.discussionMessageDate);
        subject = (TextView) view.findViewById(R.id.discussionMessageSubject);
        recommendations = (TextView) view.findViewById(R.id.discussionMessageRecommendations);
        bestAnswer = (LinearLayout) view.findViewById(R.id.discussionMessageBestAnswer);
        content = (WebView) view.findViewById(R.id.discussionMessageContent);

        // Links in the post and its attachments open outside the app
        content.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String uri) {
                // Only http, https, tel and mailto links go to an outside activity, after passing
                // through Tools.ssoLinkForOrg. Returning true stops the WebView from loading them
                // itself. Any other scheme returns false and loads inside the WebView. Any
                // exception, such as no app being able to handle the intent, shows a toast
                // instead.
                if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://") || uri.startsWith("tel") || uri.startsWith("mailto"))) {
                    try {
                        Uri externalPage = Tools.ssoLinkForOrg(uri, getApplicationManager().getSelectedOrg(), view.getContext());
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, externalPage));
                    } catch (Exception e) {
                        Toast.makeText(view.getContext(), R.string.ErrorUnableToLoadURL, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            }
        });
        // A transparent background lets the layout's background show behind the post.
        content.setBackgroundColor(Color.TRANSPARENT);
        content.getSettings().setBuiltInZoomControls(true);
        content.getSettings().setDisplayZoomControls(false);
        content.getSettings().setLoadWithOverviewMode(true);
        // Scripts in post bodies do not run.
        content.getSettings().setJavaScriptEnabled(false);

        // The author's profile opens from the header
        headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null || message == null) return;

                String contactKey = message.getAuthorContactKey();
                // A contact key that is null, empty or the literal text "null" counts as missing.
                if (contactKey != null && contactKey.length() > 0 && !contactKey.equals("null")) {
                    Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                    intent.putExtra("ContactKey", contactKey);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_SHORT).show();
                }
            }
        });

        setUpView();

        return view;
    }

    @Override
    public void onDestroy() {
        if (content != null) {
            // Loading a blank page replaces the post's content. Nulling the field afterwards makes
            // any later setUpView return early.
            content.loadUrl("about:blank");
            content = null;
        }
        super.onDestroy();
    }

    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        // content is null before onCreateView, after onDestroy, and when onCreateView returned a
        // bare view.
        if (org == null || getActivity() == null || content == null) {
            return;
        }

        // The post is read from the cache on every call. After PostActionTask stores reloaded
        // posts, the next setUpView therefore shows the server's new state.
        message = getApplicationManager().getDiscussionMessage(threadKey, position);
        if (message == null) {
            Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();
            return;
        }

        // Author
        String authorPictureUrl = message.getAuthorPictureUrl();
        // A company's picture is shown whole in a square frame; a person's picture is cropped into
        // an oval.
        if (authorPictureUrl != null && authorPictureUrl.length() > 0 && !authorPictureUrl.equals("null")) {
            if (message.isAuthorCompany()) {
                photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                photo.setOval(false);
            } else {
                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photo.setOval(true);
            }
            Picasso.with(getActivity()).load(authorPictureUrl).placeholder(R.drawable.nophoto).into(photo);
        } else {
            photo.setImageResource(R.drawable.nophoto);
        }
        authorName.setText(message.getAuthorName());

        if (message.getDatePosted() != null) {
            // The date is converted to the device's default zone and shown as the full month name,
            // the day, the four-digit year, "at" and a 12-hour time with AM or PM.
            date.setText(message.getDatePosted().withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));
            date.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the header's layout from shifting.
            date.setVisibility(View.INVISIBLE);
        }

        subject.setText(message.getSubject());
        subject.setTextColor(org.getMainColor());

        // A count of exactly 1 uses the singular string. Any other count, including 0, replaces
        // "[n]" in the plural string; a count of 3 puts "3" in place of "[n]".
        if (message.getRecommendationCount() == 1) {
            recommendations.setText(getString(R.string.DiscussionRecommendationsCountLabelOne));
        } else {
            recommendations.setText(getString(R.string.DiscussionRecommendationsCountLabel).replace("[n]", String.valueOf(message.getRecommendationCount())));
        }

        bestAnswer.setVisibility(message.isBestAnswer() ? View.VISIBLE : View.GONE);

        // The HTML body, then the attachment links
        String html = message.getBody();
        // A missing body, or the literal text "null", becomes an empty page.
        if (html == null || html.equals("null")) {
            html = "";
        }
        // HTML ignores plain newlines, so each one becomes a <br>.
        html = html.replace("\n", "<br>");
        String attachmentsHtml = message.getAttachmentsHtml();
        // Attachment links follow the body after two line breaks, and only when present.
        if (attachmentsHtml != null && attachmentsHtml.length() > 0 && !attachmentsHtml.equals("null")) {
            html += "<br><br>" + attachmentsHtml;
        }
        // With the app's asset folder as the base URL, relative references in the HTML resolve
        // against bundled assets.
        content.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

        // The view can be shown again after a refresh, so it goes back to the top of the post.
        scrollView.scrollTo(0, 0);

        setUpMenu();
    }

    /**
     * My contact key in the selected org, "" when unknown.
     */
    private String getSelfContactKey() {
        Organization org = getApplicationManager().getSelectedOrg();
        if (org == null || getActivity() == null) return "";

        // null is turned into "" so callers can test the length instead of checking for null.
        String selfKey = PreferencesManager.getSelfContactKey(getActivity(), org.getTenantCode());
        return selfKey != null ? selfKey : "";
    }

    private boolean isRecommendedByMe() {
        String selfKey = getSelfContactKey();
        // With no known contact key or no recommender list, the post counts as not recommended by
        // me.
        if (message == null || selfKey.length() == 0 || message.getPeopleWhoRecommendContactKeys() == null) {
            return false;
        }
        for (String key : message.getPeopleWhoRecommendContactKeys()) {
            // Keys are compared without regard to case.
            if (selfKey.equalsIgnoreCase(key)) return true;
        }
        return false;
    }

    /**
     * Only the thread's author may pick the best answer, and only among the replies.
     */
    private boolean canChooseBestAnswer() {
        String selfKey = getSelfContactKey();
        // Example: my key matches threadAuthorKey ignoring case and this post's key differs from
        // originalMessageKey, so the action is offered. On the original post itself the keys are
        // equal, so it is not. A null threadAuthorKey makes equalsIgnoreCase return false.
        return message != null && selfKey.length() > 0 && selfKey.equalsIgnoreCase(threadAuthorKey)
                && message.getDiscussionPostKey() != null && !message.getDiscussionPostKey().equals(originalMessageKey);
    }

    /**
     * Sets the menu titles from the post. Only the page the pager shows has a visible menu.
     */
    private void setUpMenu() {
        // Until onCreateOptionsMenu has run there is no menu; that method calls back here once it
        // has stored one.
        if (menu == null || !isMenuVisible() || getActivity() == null) return;

        MenuItem recommendItem = menu.findItem(R.id.recommend);
        if (recommendItem != null) {
            if (message == null) {
                recommendItem.setVisible(false);
            } else if (isRecommendedByMe()) {
                // Re-enabling here also restores an item that onOptionsItemSelected disabled while
                // a request ran.
                recommendItem.setVisible(true);
                recommendItem.setEnabled(true);
                recommendItem.setIcon(R.drawable.ic_action_recommend_up);
                recommendItem.setTitle(getString(R.string.MenuItemUnrecommend));
            } else {
                recommendItem.setVisible(true);
                recommendItem.setEnabled(true);
                recommendItem.setIcon(R.drawable.ic_action_recommend_up_off);
                recommendItem.setTitle(getString(R.string.MenuItemRecommend));
            }
        }

        MenuItem bestAnswerItem = menu.findItem(R.id.bestAnswer);
        if (bestAnswerItem != null) {
            if (canChooseBestAnswer()) {
                bestAnswerItem.setVisible(true);
                bestAnswerItem.setEnabled(true);
                // The title offers the opposite of the post's current best-answer state.
                bestAnswerItem.setTitle(getString(message.isBestAnswer() ? R.string.MenuItemUnmarkBestAnswer : R.string.MenuItemMarkBestAnswer));
            } else {
                bestAnswerItem.setVisible(false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.discussion_message_detail, menu);
        // Stored before setUpMenu, which returns early while menu is null.
        this.menu = menu;
        setUpMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without an activity, a post or a selected org, the item is left to the default handling.
        if (getActivity() == null || message == null || getApplicationManager().getSelectedOrg() == null) {
            return super.onOptionsItemSelected(item);
        }

        String tenantCode = getApplicationManager().getSelectedOrg().getTenantCode();

        if (item.getItemId() == R.id.recommend) {
            // The title tells which action the item offers
            String title = item.getTitle().toString();
            int action;
            // The title set by setUpMenu is the only record of which recommendation action the
            // item currently offers.
            if (title.equals(getString(R.string.MenuItemRecommend))) {
                action = ACTION_RECOMMEND;
            } else if (title.equals(getString(R.string.MenuItemUnrecommend))) {
                action = ACTION_UNRECOMMEND;
            } else {
                // The click is consumed, but nothing is sent.
                Log.e(TAG, "Menu item was in an unknown state, aborting");
                return true;
            }
            // Disabled until the request is answered, so it is not sent twice
            item.setEnabled(false);
            PostActionTask task = new PostActionTask(getActivity(), action);
            // Args is an inner class of the task, so it is created through the task instance.
            PostActionTask.Args args = task.new Args(tenantCode, message.getDiscussionPostKey(), threadKey);
            // The thread-pool executor runs the task alongside other AsyncTasks instead of queuing
            // it behind them on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            return true;
        } else if (item.getItemId() == R.id.bestAnswer) {
            // Checked again because my key or the post may have changed since the menu was built.
            if (!canChooseBestAnswer()) return true;

            // setUpMenu enables the item again once the task reports its result without a usable
            // reload.
            item.setEnabled(false);
            PostActionTask task = new PostActionTask(getActivity(), ACTION_TOGGLE_BEST_ANSWER);
            PostActionTask.Args args = task.new Args(tenantCode, message.getDiscussionPostKey(), threadKey);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the reloaded posts: the whole pager this page is one of.
     */
    private void refreshPages() {
        // Nothing happens unless the parent is the pager and still has a view.
        Fragment parent = getParentFragment();
        if (parent instanceof DiscussionMessagesPagerFragment && parent.getView() != null) {
            ((DiscussionMessagesPagerFragment) parent).refresh();
        }
    }

    /**
     * Recommends a post, takes the recommendation back, or toggles its best-answer mark; then
     * loads the thread's posts again.
     */
    public class PostActionTask extends AsyncTask<PostActionTask.Args, Void, NetworkResponse> {
        /**
         * The tenant, the post to act on and the thread to reload afterwards.
         */
        protected class Args {
            public String tenantCode;
            public String postKey;
            public String threadKey;

            public Args(String tenantCode, String postKey, String threadKey) {
                this.tenantCode = tenantCode;
                this.postKey = postKey;
                this.threadKey = threadKey;
            }
        }

        /**
         * The activity captured when the task was built. It is used for the network calls on the
         * background thread.
         */
        private Context context;
        /**
         * One of the ACTION_ constants, fixed for the life of the task.
         */
        private int action;
        /** The thread's posts after the change; null when they could not be loaded again. */
        private List<DiscussionMessage> reloadedPosts = null;

        public PostActionTask(Context context, int action) {
            this.context = context;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With no activity, no dialog is shown. onPostExecute then finds no dialog to remove.
            if (getActivity() == null) return;

            // onPostExecute finds this dialog again by the "LoadingDialog" tag.
            LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args a = params[0];
            NetworkManager nm = NetworkManager.getInstance();

            NetworkResponse response;
            // Any action other than the two recommendation actions toggles the best-answer mark.
            if (action == ACTION_RECOMMEND) {
                response = nm.addDiscussionPostRecommendation(context, a.tenantCode, a.postKey);
            } else if (action == ACTION_UNRECOMMEND) {
                response = nm.removeDiscussionPostRecommendation(context, a.tenantCode, a.postKey);
            } else {
                response = nm.discussionMessageToggleBestAnswer(context, a.tenantCode, a.postKey);
            }

            // The posts are reloaded only after the change succeeded. A failed reload leaves
            // reloadedPosts null, but the task still reports success.
            if (response.success) {
                NetworkResponse posts = nm.getPostsForThread(context, a.tenantCode, a.threadKey);
                // The instanceof check guards the cast to List. The element type is not checked.
                if (posts.success && posts.data instanceof List) {
                    reloadedPosts = (List<DiscussionMessage>) posts.data;
                } else {
                    Log.e(TAG, "Unable to reload the thread's posts: " + posts.message);
                }
            }

            // The action's response is returned, not the reload's, so success here means the
            // change was made.
            return response;
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);
            // If the fragment is detached, the result is dropped.
            if (getActivity() == null) return;

            LoadingDialog loadingDialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            // The dialog is removed only while it is still attached. commitAllowingStateLoss lets
            // the removal go through even after the activity has saved its state.
            if (loadingDialog != null && loadingDialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
            }

            // setRefreshThreadList is asked for whenever the change succeeds, even if the reload
            // failed.
            if (result.success) {
                // The thread list shows recommendations and the best answer as well
                getApplicationManager().setRefreshThreadList(true);

                // The new list must still reach this page's position; for example, position 4
                // needs at least 5 posts. Otherwise the cache is left alone and only the menu is
                // restored.
                if (reloadedPosts != null && reloadedPosts.size() > position) {
                    getApplicationManager().setDiscussionMessages(threadKey, reloadedPosts);
                    refreshPages();
                } else {
                    // The cached post stays as it was, so the menu shows its old state again.
                    setUpMenu();
                }
            } else {
                // On failure the menu is restored, re-enabling the item that was disabled.
                setUpMenu();

                // Expired credentials are recognized only by comparing the message with the login
                // string resource.
                if (result.message != null && result.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "PostActionTask failed: " + result.message);
                    // The server's message is shown when there is one; otherwise a generic error
                    // is shown.
                    Toast.makeText(getActivity(), result.message != null ? result.message : getString(R.string.ErrorServiceUnavailable), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
