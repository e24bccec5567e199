/*
 * Fetches the articles of one RSS feed, whose URL and name come from the fragment arguments, and
 * shows them in a pull-to-refresh list that opens a detail screen on tap. onCreateView wires the
 * views and starts the first fetch. GetArticlesTask shows a loading dialog when asked, loads the
 * feed through NetworkManager on a worker thread, then on the UI thread replaces rssItems and
 * calls setUpView. setUpView publishes the list to the application manager before binding it, and
 * the detail screen receives only an index into that shared list. onPause cancels a running fetch,
 * and onResume starts the first fetch again if it never completed.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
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

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pkmmte.pkrss.Article;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.RSSDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class RSSFeedFragment extends BaseFragment {
    private final static String TAG = "RSSFeedFragment";

    /**
     * Replaced as a whole by each successful fetch, never changed in place; setUpView also hands
     * this same list to the application manager.
     */
    private ArrayList<Article> rssItems = new ArrayList<>();

    private String name = null;
    private String url = null;

    private ListView listView;
    private SwipeRefreshLayout ptrLayout;

    private TextView noItems;

    private GetArticlesTask getArticlesTask;
    /**
     * Set only by a fetch that reaches onPostExecute while attached, so onResume can tell whether
     * the first load still has to run.
     */
    private boolean hasLoaded = false;

    public RSSFeedFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // Requires arguments to be set before onCreate; a missing key leaves the field null.
        this.url = getArguments().getString("URL");
        this.name = getArguments().getString("Name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();
        // The blank view leaves ptrLayout and listView null, which is why onResume checks
        // ptrLayout before fetching.
        if (org == null || container == null) {
            return new View(this.getActivity());
        }

        // get activity view
        View v = inflater.inflate(R.layout.rss_feed_activity, container, false);

        // fetch references to views
        noItems = v.findViewById(R.id.rssFeedNoItems);
        ptrLayout = v.findViewById(R.id.ptr_layout);
        listView = v.findViewById(R.id.rssFeedListView);

        // show the "no items" text when the list is empty
        listView.setEmptyView(noItems);

        // The item is found by the tag that the adapter puts on each row, not by position, because
        // a sponsorship header shifts positions: with a header, the first article is at position 1
        // but its tag matches rssItems index 0.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            int idx = -1;
            Object viewTag = view.getTag();
            String tag = viewTag.toString();

            // find the item being tapped by tag value and send it to the detail view
            for (int i = 0; i < rssItems.size(); i++) {
                Article item = rssItems.get(i);
                String rssTagId = String.format("%d", item.getId());
                if (rssTagId.equals(tag)) {
                    idx = i;
                    break;
                }
            }

            if (idx >= 0) {
                Intent rssIntent = new Intent(getActivity(), RSSDetailActivity.class);
                // The index is into rssItems, which setUpView also stored in the application
                // manager, so the pager reads the same article.
                rssIntent.putExtra("idx", idx);
                rssIntent.putExtra("Title", name);
                startActivity(rssIntent);
            }
        });

        // setup swipe to refresh item list
        ptrLayout.setOnRefreshListener(() -> getArticles(false));

        // set the refresh spinning style to the current org's primary color
        ptrLayout.setColorSchemeColors(org.getMainColor());

        // add sponsorship view(s)
        FrameLayout sponsorshipLayout = super.configureSponsorship(inflater, org);

        // if there are sponsors, add it to the top of the item list
        if (sponsorshipLayout != null) {
            listView.addHeaderView(sponsorshipLayout);
        }

        // start fetching content items
        getArticles(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A first fetch that onPause cancelled starts again.
        if (!hasLoaded && getArticlesTask == null && ptrLayout != null) {
            getArticles(true);
        }
    }

    @Override
    public void onPause() {
        // A cancelled AsyncTask skips onPostExecute, so no view updates arrive after the fragment
        // is paused; onCancelled removes its loading dialog and spinner.
        cancelTasks();
        super.onPause();
    }

    @Override
    public void setUpView() {
        if (getApplicationManager().getSelectedOrg() == null ||
                getActivity() == null) {
            return;
        }

        // The list is shared before binding so a tap that opens the detail screen indexes the list
        // now on screen.
        getApplicationManager().setRSSItems(rssItems);

        // rssItems can be null when a successful response carries no data.
        if (rssItems == null || rssItems.isEmpty()) {
            // show text that there aren't any item
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            // fill content list
            RSSFeedAdapter adapter = new RSSFeedAdapter(
                    getActivity(),
                    R.layout.rss_feed_list_item,
                    rssItems,
                    getApplicationManager().getSelectedOrg());
            listView.setAdapter(adapter);

            // show list & hide text that there aren't any items
            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        }
    }

    /**
     * showSpinner decides whether the modal loading dialog appears; the swipe spinner is separate.
     */
    private void getArticles(boolean showSpinner) {
        if (getActivity() == null) {
            return;
        }

        getArticlesTask = new GetArticlesTask(getActivity(), showSpinner);
        // Args is an inner class of the task, so it needs a task instance to be created.
        GetArticlesTask.Args getItemsArgs = getArticlesTask.new Args(this.url);

        // The thread pool executor keeps this fetch from queuing behind other AsyncTasks on the
        // default serial executor.
        getArticlesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getItemsArgs);
    }

    protected void cancelTasks() {
        if (getArticlesTask != null) {
            getArticlesTask.cancel(true);
            getArticlesTask = null;
        }
    }

    /**
     * onPreExecute runs on the UI thread, doInBackground runs on a worker thread, and then either
     * onPostExecute or, after cancel, onCancelled runs on the UI thread.
     */
    public class GetArticlesTask extends AsyncTask<GetArticlesTask.Args, Void, NetworkResponse> {
        private Context context;
        private boolean asModal;
        /**
         * The dialog this task itself opened, set only when asModal is true; onCancelled removes
         * exactly this one.
         */
        private LoadingDialog shownDialog;

        public GetArticlesTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (getActivity() == null) { return; }

            if (this.asModal) {
                // show loading message dialog
                String message = getString(R.string.DialogMessageLoading);
                LoadingDialog loadingDialog = LoadingDialog.newInstance(message);
                loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
                shownDialog = loadingDialog;
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            // Only the first argument is read.
            Args args = params[0];

            NetworkResponse resp = NetworkManager
                    .getInstance()
                    .getRSS(this.context, args.feedUrl);

            return resp;
        }

        @Override
        protected void onPostExecute(NetworkResponse resp) {
            super.onPostExecute(resp);

            // A detached fragment gets no view update, and hasLoaded stays false.
            if (getActivity() == null) { return; }
            hasLoaded = true;

            FragmentManager fm = getActivity().getSupportFragmentManager();
            // The dialog is found by its tag, so this removes whichever loading dialog is showing;
            // commitAllowingStateLoss avoids an exception after the activity's state is saved.
            LoadingDialog dialog = (LoadingDialog) fm.findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(dialog).commitAllowingStateLoss();
            }

            if (resp.success) {
                try {
                    // If the data is not an ArrayList, the cast throws, rssItems keeps its
                    // previous list, and setUpView shows that list again.
                    rssItems = (ArrayList<Article>)resp.data;
                    setUpView();
                } catch (Exception e) {
                    setUpView();
                }
            } else {
                Log.e(TAG, "GetArticlesTask failed: " + resp.message);
                setUpView();
            }

            // The swipe spinner stops on both success and failure.
            ptrLayout.setRefreshing(false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (getActivity() == null) { return; }

            // onPostExecute does not run for a cancelled fetch. Its own dialog is removed here, not
            // the one a newer fetch may already show under the same tag.
            if (shownDialog != null && shownDialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(shownDialog).commitAllowingStateLoss();
            }
            ptrLayout.setRefreshing(false);
        }

        public class Args {
            public String feedUrl;

            public Args(String feedUrl) {
                this.feedUrl = feedUrl;
            }
        }
    }

    /**
     * Binds each Article to a row built from the given layout and colours titles with the
     * organization's main colour.
     */
    private class RSSFeedAdapter extends ArrayAdapter<Article> {
        private int resource;
        private Organization orgSettings;

        public RSSFeedAdapter(Context context, int resource, ArrayList<Article> items, Organization orgSettings) {
            super(context, resource, items);
            this.resource = resource;
            this.orgSettings = orgSettings;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout newView;

            Article item = getItem(position);

            // A new row is a LinearLayout with the item layout inflated into it; a recycled row is
            // reused as is, so every field below must be set again.
            if (convertView == null) {
                newView = new LinearLayout(getContext());
                LayoutInflater vi;
                vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(this.resource, newView, true);
            } else {
                newView = (LinearLayout) convertView;
            }

            TextView rssTitle = newView.findViewById(R.id.rssTitle);
            TextView rssDate = newView.findViewById(R.id.rssDate);
            TextView rssBody = newView.findViewById(R.id.rssBody);

            rssTitle.setText(item.getTitle());
            rssTitle.setTextColor(this.orgSettings.getMainColor());

            // The date is read as epoch milliseconds in the device's default zone and rendered
            // like "Mar 5 at 3:07 PM"; zero or negative dates hide the field.
            if (item.getDate() > 0) {
                DateTime dt = new DateTime(item.getDate(), DateTimeZone.getDefault());
                rssDate.setText(dt.toString("MMM d 'at' h:mm a"));
            } else {
                rssDate.setVisibility(View.GONE);
            }

            // Content is used first, then description; if both are null or empty, the body is
            // blank.
            String innerHtml = "";
            if (item.getContent() != null && item.getContent().length() > 0) {
                innerHtml = item.getContent();
            } else if (item.getDescription() != null && item.getDescription().length() > 0) {
                innerHtml = item.getDescription();
            }

            // Jsoup removes the markup so only plain text is shown, limited to four lines.
            Document d = Jsoup.parse(innerHtml);
            rssBody.setText(d.text());
            rssBody.setMaxLines(4);

            // The click listener matches this tag against the article ids to find the tapped item.
            newView.setTag(String.format("%d", item.getId()));

            return newView;
        }
    }
}
