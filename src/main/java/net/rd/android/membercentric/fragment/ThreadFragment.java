/*
 * Shows one discussion thread as a list. A background task fetches the thread's posts for the
 * selected organization. Its result drives setUpView, which either shows the no-items text or
 * builds a DiscussionsAdapter over a collapsed or full copy of the posts. onCreateView starts the
 * first load with a modal loading dialog, while loads from pull-to-refresh or onResume use only
 * the swipe spinner. onPause cancels the running task, and onResume loads again when a refresh was
 * requested or no load has finished yet. Tapping a post stores the full post list in the
 * application manager and opens DiscussionsDetailActivity at that post's index in the full list.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.DiscussionsDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.DateTimeUtils;

public class ThreadFragment extends BaseFragment {

    private static final String TAG = "ThreadFragment";
    private SwipeRefreshLayout ptrLayout;
    private ListView listView;
    private TextView noItems;
    private String threadKey = "";
    private String discussionKey = "";
    /**
     * These two keys are set by setUpView from the first fetched post and forwarded to the detail
     * activity when a post is tapped.
     */
    private String originalMessageKey = "";
    private String threadAuthorKey = "";
    /**
     * This is the task in flight, or null after cancelTasks; getPosts reads its status so that a
     * second load is not started.
     */
    private GetPostsTask getPostsTask;
    /**
     * This becomes true only when a load returns success; setUpView does nothing past the title
     * until then, and onResume retries the load while it is false.
     */
    private boolean hasLoaded = false;
    /**
     * apiMessages holds every fetched post, with the original message first. listContent is the
     * separate list the adapter shows, and it is never the same object as apiMessages, so clearing
     * it never empties the fetched posts.
     */
    private ArrayList<DiscussionMessage> apiMessages, listContent;
    private ListAdapter adapter;
    /**
     * Once true it stays true across refreshes. It is set either by the Show More button or by
     * postsForlist when there are fewer than four posts.
     */
    private boolean showExpandedView = false;

    public ThreadFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // getArguments() must be non-null here; ThreadKey selects which thread the task fetches.
        threadKey = getArguments().getString("ThreadKey");
        discussionKey = getArguments().getString("DiscussionKey");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Organization organization = getApplicationManager().getSelectedOrg();
        // With no activity, selected organization or container, a blank View is returned and no
        // views are bound, so listView stays null and onResume will not start a load.
        if (getActivity() == null || organization == null || container == null) return new View(getActivity());

        View view = inflater.inflate(R.layout.thread_activity, container, false);

        ptrLayout = view.findViewById(R.id.ptr_layout);
        listView = view.findViewById(R.id.threadListView);
        noItems = view.findViewById(R.id.threadListNoItems);

        ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // Refreshes skip the modal dialog; the spinner is turned off in onPostExecute or
                // onCancelled.
                getPosts(false);
            }
        });

        ptrLayout.setColorSchemeColors(organization.getMainColor());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (getActivity() == null) return;

                // The tag is the post key that getView stored on the row.
                String messageKey = view.getTag().toString();

                if (messageKey.length() > 0) {
                    // Store the messages in the ApplicationManager, so that they can be passed to DiscussionsDetailActivity
                    getApplicationManager().setDiscussionMessages(threadKey, new ArrayList<>(apiMessages));

                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    IBinder windowToken = listView.getWindowToken();
                    // Closes the soft keyboard before the detail activity opens.
                    imm.hideSoftInputFromWindow(windowToken, 0);

                    // Find out which message index this is
                    int index = -1;
                    // The row position cannot be used directly because the collapsed list skips
                    // posts, so the key is looked up in the full list. For example, with ten posts
                    // the last row is position 3 but index 9.
                    for (int i = 0; i < apiMessages.size(); i++) {
                        if (apiMessages.get(i).getDiscussionPostKey().equals(messageKey)) {
                            index = i;
                            break;
                        }
                    }

                    // If we found the message, launch an activity to show its contents
                    if (index >= 0) {
                        Intent intent = new Intent(getActivity(), DiscussionsDetailActivity.class);
                        // idx is an index into the full list stored above, not into the visible
                        // rows.
                        intent.putExtra("idx", index);
                        intent.putExtra("ThreadKey", threadKey);
                        intent.putExtra("DiscussionKey", discussionKey);
                        intent.putExtra("DiscussionOriginalMessageKey", originalMessageKey);
                        intent.putExtra("DiscussionThreadAuthorKey", threadAuthorKey);

                        startActivity(intent);
                    }
                }
            }

        });

        // The first load shows the modal loading dialog.
        getPosts(true);

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();
        // The flag is cleared right after loading so that one request leads to one reload; onPause
        // clears it as well.
        if (getApplicationManager().isRefreshThreadList()) {
            // Refresh the data if a refresh was requested
            getPosts(false);
            getApplicationManager().setRefreshThreadList(false);
        }
        // A first load that onPause cancelled is started again
        if (!hasLoaded && listView != null) {
            // On the first resume after onCreateView, the task started there is still running, so
            // getPosts returns at its running check and no second load starts.
            getPosts(false);
        }

        cancelNotification(getContext(), 0);
    }

    @Override
    public void onPause() {
        // Cancelling here means no task result reaches setUpView while the fragment is paused.
        cancelTasks();
        getApplicationManager().setRefreshThreadList(false);
        super.onPause();
    }

    @Override
    public void setUpView() {
        if (getActivity() == null) return;
        ((BaseActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.ThreadActivityLabel));
        if (!hasLoaded) {
            Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            return;
        }

        // A failed load sets apiMessages to null, so failures and threads with no posts both show
        // the no-items text.
        if (apiMessages == null || apiMessages.isEmpty()) {
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        }

        // The first post is treated as the thread's original message, and its discussion name
        // becomes the subtitle.
        DiscussionMessage originalMessage = apiMessages.get(0);
        ((BaseActivity)getActivity()).getSupportActionBar().setSubtitle(originalMessage.getDiscussionName());

        // Keys of the original message and its author, passed along to DiscussionsDetailActivity
        originalMessageKey = originalMessage.getDiscussionPostKey();
        threadAuthorKey = originalMessage.getAuthorContactKey();

        // Store the messages in the ApplicationManager, so that they can be passed to DiscussionsDetailActivity
        getApplicationManager().setDiscussionMessages(threadKey, new ArrayList<>(apiMessages));

        // Create an independent object to store just the items that will be shown in the list
        // This is because certain items will need to be hidden or shown when the user taps "Show More"
        if (listContent == null) listContent = new ArrayList<>(postsForlist());
        else {
            // Reusing listContent keeps the same list object. postsForlist may return apiMessages
            // itself, which is why listContent was created as its own copy.
            listContent.clear();
            listContent.addAll(postsForlist());
        }

        // A new adapter is built on every call so that its expanded flag matches showExpandedView,
        // which the Show More button changes before calling this method again.
        adapter = new DiscussionsAdapter(getActivity(), R.layout.thread_list_item, listContent, getApplicationManager().getSelectedOrg(), showExpandedView);
        listView.setAdapter(adapter);

        listView.setVisibility(View.VISIBLE);
        noItems.setVisibility(View.GONE);
    }


    //// METHODS FOR API

    private void getPosts(boolean asModal) {
        // Get the thread's posts from the API
        if (getActivity() == null) return;

        // Only one load runs at a time; a call made while a task is running is dropped, not
        // queued.
        if (getPostsTask != null && getPostsTask.getStatus().equals(AsyncTask.Status.RUNNING)) return;

        Organization organization = getApplicationManager().getSelectedOrg();
        getPostsTask = new GetPostsTask(getActivity(), asModal);
        GetPostsTask.Args args = getPostsTask.new Args(organization.getTenantCode(), threadKey);
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting on the default serial executor.
        getPostsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    private ArrayList<DiscussionMessage> postsForlist() {

        // With fewer than four posts the collapsed form breaks down. With three posts it would
        // repeat a post (indexes 0, 0, 1, 2), and with one post the index size - 3 is negative, so
        // the view is switched to expanded for good.
        if (!showExpandedView) {
            // Make sure there are more than three posts - anything else would be a waste of space
            if (apiMessages.size() < 4) showExpandedView = true;
        }

        if (showExpandedView) {

            // Show all of the posts in the list
            return apiMessages;

        } else {
            // Skip the messages in the middle
            ArrayList<DiscussionMessage> returnList = new ArrayList<>();
            // The collapsed list always has four rows: the first post, then the last three. With
            // 10 posts it holds indexes 0, 7, 8 and 9, and the adapter draws row 1 as the Show
            // More button, so post 7 counts as hidden.
            returnList.add(apiMessages.get(0));
            returnList.add(apiMessages.get(apiMessages.size() - 3));
            returnList.add(apiMessages.get(apiMessages.size() - 2));
            returnList.add(apiMessages.get(apiMessages.size() - 1));
            return returnList;
        }
    }

    /**
     * Called from onPause, so no result is delivered while the fragment is paused; onResume
     * restarts the load when a refresh was requested or nothing has loaded yet.
     */
    protected void cancelTasks() {
        /* Cancel any existing tasks */
        if (getPostsTask != null) {
            // Passing true lets the running thread be interrupted. Setting the field to null lets
            // getPosts start a fresh task later.
            getPostsTask.cancel(true);
            getPostsTask = null;
        }
    }

    /**
     * The network call runs off the main thread, and the NetworkResponse is handed to
     * onPostExecute on the main thread, which writes the fragment's fields directly.
     */
    private class GetPostsTask extends AsyncTask<GetPostsTask.Args, Void, NetworkResponse> {

        /**
         * This is the activity captured when the task was built; it is used only for the network
         * call.
         */
        private Context context;
        private boolean asModal;

        public GetPostsTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() == null) return;

            // Only the first load shows the dialog; onPostExecute or onCancelled finds it again by
            // the tag LoadingDialog.
            if (asModal) {
                LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        /**
         * A cancelled load never reaches onPostExecute, so the dialog and the spinner end here.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (getActivity() == null) return;

            LoadingDialog loadingDialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (loadingDialog != null && loadingDialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
            }
            ptrLayout.setRefreshing(false);
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            // Only the first Args is read; getPosts always passes exactly one.
            Args args = params[0];
            return NetworkManager.getInstance().getPostsForThread(context, args.tenantCode, args.threadKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);
            if (getActivity() == null) return;

            // Check to see if we need to close the loading dialog
            LoadingDialog loadingDialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            // commitAllowingStateLoss lets the removal go through even if the activity state was
            // already saved.
            if (loadingDialog != null && loadingDialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
            }

            if (result.success) {
                try {
                    // hasLoaded must be set before setUpView, which returns early while it is
                    // false.
                    hasLoaded = true;
                    // The element type is unchecked. A data object that is not an ArrayList throws
                    // here and ends in the catch below, as do exceptions from setUpView.
                    apiMessages = (ArrayList<DiscussionMessage>)result.data;

                    // Update the UI
                    setUpView();

                } catch (Exception e) {
                    Log.e(TAG,  "Response was successful, but caught an exception casting it or preparing the view: " + e.getMessage());

                    // Falling back to null makes setUpView show the no-items text instead of a
                    // half-built list.
                    apiMessages = null;
                    setUpView();
                }

            } else if (!result.success && result.message != null && result.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {

                // When the failure message equals the invalid-credentials string, the user is
                // prompted to log in and apiMessages and the list are left as they were.
                if (getActivity() != null) ((BaseActivity)getActivity()).promptForLogin(getActivity());

            } else {
                Log.e(TAG, "GetPostsTask failed: " + result.message);

                apiMessages = null;
                setUpView();
            }

            // This stops the pull-to-refresh spinner after each of the three outcomes.
            ptrLayout.setRefreshing(false);
        }

        /**
         * Args is an inner, non-static class, so getPosts creates it through the task instance.
         */
        public class Args {
            public String tenantCode;
            public String threadKey;

            public Args(String tenantCode, String threadKey) {
                this.tenantCode = tenantCode;
                this.threadKey = threadKey;
            }
        }
    }


    //// LIST ADAPTER

    private class DiscussionsAdapter extends ArrayAdapter<DiscussionMessage> {

        private static final String TAG = "DiscussionsAdapter";
        /**
         * getViewTypeCount returns this value, so ListView recycles each row only into positions
         * of the same type.
         */
        private static final int TYPE_MAX_COUNT = 3;
        private static final int TYPE_ORIGINAL_MESSAGE = 0;
        private static final int TYPE_SHOW_ALL_BUTTON = 1;
        private static final int TYPE_REPLY = 2;

        private Context context;
        private int resource;
        private Organization org;
        private boolean isExpanded;

        public ArrayList<DiscussionMessage> items;

        public DiscussionsAdapter(Context context, int resource, ArrayList<DiscussionMessage> items, Organization org, boolean isExpanded) {

            super(context, resource, items);
            this.context = context;
            this.resource = resource;
            this.org = org;
            this.isExpanded = isExpanded;

            this.items = (ArrayList<DiscussionMessage>)items.clone();
        }

        @Override
        public int getItemViewType(int position) {
            // Row 0 is always the original message. Row 1 is the Show More button only when the
            // list is collapsed, and every other row is a reply; collapsed with 10 posts the types
            // are 0, 1, 2, 2.
            if (position == 0) {
                return TYPE_ORIGINAL_MESSAGE;
            } else if (position == 1 && !isExpanded) {
                return TYPE_SHOW_ALL_BUTTON;
            }

            return TYPE_REPLY;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            DiscussionMessage message = getItem(position);
            int type = getItemViewType(position);

            FrameLayout cell;

            // Each cell wraps one inflated copy of the item layout that holds all three sections;
            // recycled cells are reused as they are.
            if (convertView == null) {
                cell = new FrameLayout(getContext());
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(resource, cell, true);

            } else {
                cell = (FrameLayout)convertView;
            }

            // Content Layouts
            LinearLayout originalMessageLayout = (LinearLayout)cell.findViewById(R.id.threadListItemOriginalMessage);
            LinearLayout replyLayout = (LinearLayout)cell.findViewById(R.id.threadListItemReply);

            // Original Message views
            TextView message_subject = (TextView)cell.findViewById(R.id.originalMessageSubject);
            TextView message_authorName = (TextView)cell.findViewById(R.id.originalMessageAuthorName);
            ImageView message_authorPicture = (ImageView)cell.findViewById(R.id.originalMessageAuthorPhoto);
            TextView message_date = (TextView)cell.findViewById(R.id.originalMessageTimestamp);
            TextView message_body = (TextView)cell.findViewById(R.id.originalMessagePreview);
            Button showMoreButton = (Button)cell.findViewById(R.id.showMoreButton);

            // Reply views
            TextView reply_authorName = (TextView)cell.findViewById(R.id.replyAuthorName);
            RoundedImageView reply_authorPicture = (RoundedImageView)cell.findViewById(R.id.replyAuthorPhoto);
            ImageView reply_bestAnswerIcon = (ImageView)cell.findViewById(R.id.iconBestAnswer);
            TextView reply_date= (TextView)cell.findViewById(R.id.replyTimestamp);
            TextView reply_body= (TextView)cell.findViewById(R.id.replyPreview);

            String dateString = "";

            if (type == TYPE_ORIGINAL_MESSAGE) {

                // All three section visibilities are set in every branch because a recycled cell
                // may still show another section.
                originalMessageLayout.setVisibility(View.VISIBLE);
                showMoreButton.setVisibility(View.GONE);
                replyLayout.setVisibility(View.GONE);

                // Set values for some of the items in the layout

                message_subject.setText(message.getSubject());
                message_subject.setTextColor(org.getMainColor());

                message_authorName.setText(message.getAuthorName());
                message_body.setText(message.getBodyPreview());

                String authorPictureUrl = message.getAuthorPictureUrl();
                // A literal "null" string is treated like a missing URL and shows the placeholder
                // image.
                if (authorPictureUrl != null && authorPictureUrl.length() > 0 && !authorPictureUrl.equals("null")) {
                    Picasso.with(getActivity()).load(authorPictureUrl).placeholder(R.drawable.nophoto).into(message_authorPicture);

                } else {
                    message_authorPicture.setImageResource(R.drawable.nophoto);
                }

                // Set the date
                DateTimeUtils dateUtils = DateTimeUtils.getInstance(context);
                // A missing date or a formatting error leaves dateString empty, and then the date
                // text is not set.
                try { dateString = dateUtils.getTimeDiffString(message.getDatePosted().getMillis(), false); } catch (Exception e) {}
                if (dateString.length() > 0) message_date.setText(dateString);

            } else if (type == TYPE_SHOW_ALL_BUTTON) {

                originalMessageLayout.setVisibility(View.GONE);
                showMoreButton.setVisibility(View.VISIBLE);
                replyLayout.setVisibility(View.GONE);

                // Set the text of the button, determining the number of hidden replies
                int repliesHidden = apiMessages.size() - 3;
                if (repliesHidden == 1) {
                    showMoreButton.setText("Show 1 previous reply");
                } else {
                    showMoreButton.setText("Show " + repliesHidden + " previous replies");
                }

                // Set the background color and border of the button
                GradientDrawable bgShape = new GradientDrawable();
                bgShape.setColor(Color.WHITE);
                bgShape.setCornerRadius(12);
                bgShape.setStroke(1, org.getMainColor());
                showMoreButton.setBackground(bgShape);

                // Listen for a click event on the button

                showMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Show all of the replies
                        showExpandedView = true;
                        // This rebuilds the list through setUpView; postsForlist then returns
                        // every post, and the new adapter has no button row.
                        setUpView();
                    }
                });

            } else {

                originalMessageLayout.setVisibility(View.GONE);
                showMoreButton.setVisibility(View.GONE);
                replyLayout.setVisibility(View.VISIBLE);

                // Set values for some of the items in the layout

                reply_authorName.setText(message.getAuthorName());
                reply_body.setText(message.getBodyPreview());

                String authorPictureUrl = message.getAuthorPictureUrl();
                if (authorPictureUrl != null && authorPictureUrl.length() > 0 && !authorPictureUrl.equals("null")) {
                    // Company authors keep a square image scaled to fit, while other authors get
                    // an oval, cropped image.
                    if (message.isAuthorCompany()) {
                        reply_authorPicture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        reply_authorPicture.setOval(false);
                    } else {
                        reply_authorPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        reply_authorPicture.setOval(true);
                    }
                    Picasso.with(getActivity()).load(authorPictureUrl).placeholder(R.drawable.nophoto).into(reply_authorPicture);

                } else {
                    reply_authorPicture.setImageResource(R.drawable.nophoto);
                }

                if (message.isBestAnswer()) reply_bestAnswerIcon.setVisibility(View.VISIBLE);
                else reply_bestAnswerIcon.setVisibility(View.GONE);

                // Set the date
                DateTimeUtils dateUtils = DateTimeUtils.getInstance(context);
                try { dateString = dateUtils.getTimeDiffString(message.getDatePosted().getMillis(), false); } catch (Exception e) {}
                if (dateString.length() > 0) reply_date.setText(dateString);
            }

            // The tag carries the post key that onItemClick uses to find the post's index in the
            // full list.
            if (message != null) cell.setTag(message.getDiscussionPostKey());

            return cell;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the three type constants returned by getItemViewType.
            return TYPE_MAX_COUNT;
        }
    }
}
