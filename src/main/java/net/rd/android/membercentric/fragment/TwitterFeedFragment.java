/*
 * Shows the tweets fetched from the URL given in the fragment's arguments, styled with the
 * selected organization's colours. onCreateView inflates the list, wires pull-to-refresh and
 * starts a modal fetch. getTweets runs GetTweetsTask on the thread pool, and its onPostExecute
 * stores the result in tweets and calls setUpView, which binds TwitterFeedAdapter or shows the
 * empty text. getTweetsTask is the handle onPause uses to cancel a fetch, and hasLoaded tells
 * onResume whether a first fetch still has to run.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.URL;
import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Tweet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TwitterFeedFragment extends BaseFragment {

    private static final String TAG = "TwitterFeedFragment";
    private GetTweetsTask getTweetsTask;
    private ArrayList<Tweet> tweets = new ArrayList<>();
    private ListView listView;
    private TextView noItems;
    private SwipeRefreshLayout ptrLayout;
    /**
     * Set only in onPostExecute, after any fetch that finishes while attached, even one that
     * failed. So onResume never retries a fetch that completed with an error.
     */
    private boolean hasLoaded = false;
    String intentUrl;
    String intentName;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // If "URL" is absent, intentUrl is null and getTweets later fails to parse it, logs, and
        // starts no task.
        intentUrl = getArguments().getString("URL");
        intentName = getArguments().getString("Name");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();
        // Without a selected org or a container, a blank view is returned and ptrLayout stays
        // null. The null check in onResume then keeps that path from ever fetching.
        if (org == null || container == null)
            return new View(getActivity());

        View view = inflater.inflate(R.layout.twitter_feed_activity, container, false);
        ptrLayout = view.findViewById(R.id.ptr_layout);
        listView = view.findViewById(R.id.twitterFeedListView);
        noItems = view.findViewById(R.id.twitterFeedNoItems);
        listView.setEmptyView(noItems);

        ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh fetches without the modal dialog. The spinner is stopped by
                // onPostExecute or onCancelled.
                getTweets(false);
            }
        });

        ptrLayout.setColorSchemeColors(org.getMainColor());

        FrameLayout sponsorshipLayout = super.configureSponsorship(inflater, org);
        if (sponsorshipLayout != null) {
            // The header is added here, before setUpView sets an adapter on the list.
            listView.addHeaderView(sponsorshipLayout);
        }

        // The first load is modal, so a LoadingDialog covers the screen until the task finishes or
        // is cancelled.
        getTweets(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A first fetch that onPause cancelled starts again.
        if (!hasLoaded && getTweetsTask == null && ptrLayout != null) {
            getTweets(true);
        }
    }

    @Override
    public void onPause() {
        // A task cancelled here does not reach onPostExecute; onCancelled removes its loading
        // dialog and spinner, and onResume starts a first fetch again.
        cancelTasks();
        super.onPause();
    }

    @Override
    public void setUpView() {
        if (getActivity() == null) {
            return;
        }

        // A null list, for example when the response data was null, falls through to the empty
        // text just like an empty list does.
        if (tweets != null && !tweets.isEmpty()) {
            TwitterFeedFragment.TwitterFeedAdapter adapter =
                    new TwitterFeedFragment.TwitterFeedAdapter(
                            getActivity(),
                            R.layout.twitter_feed_list_item,
                            tweets,
                            getApplicationManager().getSelectedOrg());
            // A new adapter is built on every call over the current tweets list, so a refresh
            // replaces rather than appends.
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        } else {
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    private void getTweets(boolean asModal) {
        if (getActivity() == null) {
            return;
        }
        URL url = null;
        try {
            url = new URL(intentUrl);
        } catch (Exception E) {
            Log.e(TAG, "Unable to parse URL: " + intentUrl);
            return;
        }

        getTweetsTask = new GetTweetsTask(getActivity(), asModal);
        // Args is an inner class of the task, so an instance needs the task as its outer object.
        // The thread-pool executor lets this fetch run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        getTweetsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getTweetsTask.new Args(url));
    }

    protected void cancelTasks() {
        if (getTweetsTask != null) {
            getTweetsTask.cancel(true);
            getTweetsTask = null;
        }
    }

    public class GetTweetsTask extends AsyncTask<GetTweetsTask.Args, Void, NetworkResponse> {
        private Context context;
        private boolean asModal;
        /**
         * Set only for modal tasks, so onCancelled removes nothing for a refresh.
         */
        private LoadingDialog shownDialog;

        public GetTweetsTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (getActivity() != null && asModal) {
                LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
                shownDialog = loadingDialog;
            }
        }

        @Override
        protected NetworkResponse doInBackground(GetTweetsTask.Args... params) {
            // Only the first Args is read, and getTweets always passes exactly one.
            GetTweetsTask.Args args = params[0];
            return NetworkManager.getInstance().getTweets(context, args.url);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // When detached, this returns before setting hasLoaded or stopping the spinner.
            if (getActivity() == null) {
                return;
            }
            hasLoaded = true;

            // The dialog is looked up by tag rather than through shownDialog, so it removes
            // whichever LoadingDialog is currently showing. commitAllowingStateLoss lets the
            // removal go through even after the activity has saved its state.
            LoadingDialog loadingDialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (loadingDialog != null && loadingDialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
            }

            if (response.success) {
                try {
                    // The cast is unchecked. If data is not a list of tweets, a later
                    // ClassCastException is caught and setUpView shows the previous tweets again.
                    tweets = (ArrayList<Tweet>)response.data;
                    setUpView();
                } catch (Exception e) {
                    setUpView();
                }
            } else {
                Log.e(TAG, "GetTweetsTask failed: " + response.message);
                setUpView();
            }

            // Runs for modal and refresh fetches alike. Stopping a spinner that is not showing is
            // harmless.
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
                getActivity().getSupportFragmentManager().beginTransaction().remove(shownDialog).commitAllowingStateLoss();
            }
            ptrLayout.setRefreshing(false);
        }

        protected class Args {
            public URL url;
            public Args(URL url) {
                this.url = url;
            }
        }
    }

    private class TwitterFeedAdapter extends ArrayAdapter<Tweet> {
        private int resource;
        private Organization org;

        public TwitterFeedAdapter(Context context, int resource, ArrayList<Tweet> items, Organization org) {
            super(context, resource, items);
            this.resource = resource;
            this.org = org;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout twitterFeedView;
            Tweet item = getItem(position);

            // A new row is a LinearLayout holding the inflated item. A recycled row must therefore
            // be that same wrapper, which the cast in the else branch assumes.
            if (convertView == null) {
                twitterFeedView = new LinearLayout(getContext());
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(resource, twitterFeedView, true);
            } else {
                twitterFeedView = (LinearLayout) convertView;
            }

            TextView title = (TextView)twitterFeedView.findViewById(R.id.tweetTitle);
            TextView body = (TextView)twitterFeedView.findViewById(R.id.tweetBody);


            body.setLinkTextColor(org.getHighlightColor());

            // set time
            DateTimeZone zone = DateTimeZone.getDefault();
            // The post time is shown in the device's default zone. For example, a tweet posted at
            // 15:07 on 5 March renders as "Mar 5 at 3:07 PM", with the month and AM/PM text
            // following the default locale.
            DateTime postedAt = new DateTime(item.getPostedAt(), zone);
            title.setText(postedAt.toString("MMM d 'at' h:mm a"));
            title.setTextColor(org.getMainColor());
            body.setText(item.getMessage());

            return twitterFeedView;
        }
    }
}
