/*
 * Lists the selected organization's events and opens a detail screen for a tapped event.
 * onCreateView wires up the list and pull-to-refresh, then starts a load that shows a loading
 * dialog. GetEventsTask fetches the events on the thread pool, and onPostExecute stores the result
 * in the events field and calls setUpView. setUpView saves the list to the application manager and
 * binds EventsAdapter. onPause cancels the running task, and onResume starts a new one if no load
 * has completed. The detail screen gets only an index, so the order saved in setUpView decides
 * which event it shows.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.EventDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.Organization;

public class EventsFragment extends BaseFragment {

    private static final String TAG = "EventsFragment";

    private SwipeRefreshLayout ptrLayout;
    private ListView listView;
    private TextView noItems;

    /**
     * Set by getEvents and cleared only by cancelTasks, so after a completed load it still points
     * at the finished task; onResume reads null here as "a load was cancelled".
     */
    private GetEventsTask getEventsTask;
    /**
     * Becomes true when a task reaches onPostExecute with an activity attached, even if the
     * request failed, and never goes back to false, so later resumes don't reload on their own.
     */
    private boolean hasLoaded = false;

    /**
     * Replaced by the response data on each successful load; its order defines the index sent to
     * the detail screen.
     */
    private ArrayList<Event> events = new ArrayList<Event>();

    public EventsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a selected org or a container, a blank placeholder is returned and no widget
        // fields are set, so onResume's listView check skips loading.
        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null && container != null) {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.events_activity, container, false);
            ptrLayout = (SwipeRefreshLayout) v.findViewById(R.id.ptr_layout);
            noItems = (TextView) v.findViewById(R.id.eventsNoItems);
            listView = (ListView) v.findViewById(R.id.eventsListView);
            // The ListView shows noItems by itself whenever its adapter has no rows.
            listView.setEmptyView(noItems);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The event is found by the key EventsAdapter stored as the row tag, not by
                    // position, because the sponsor header shifts positions: with a header, the
                    // first event arrives as position 1 but is index 0.
                    String eventKey = view.getTag().toString();
                    int index = -1;
                    for (int i = 0; i < events.size(); i++) {
                        Event e = events.get(i);
                        if (e.getEventKey().equals(eventKey)) {
                            index = i;
                            break;
                        }
                    }
                    // index stays -1 when no event has the tapped key, and then nothing is
                    // started.
                    if (index >= 0 && getActivity() != null) {
                        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
                        // Only the index into the list goes to the detail screen, not the event
                        // itself.
                        intent.putExtra("idx", index);
                        startActivity(intent);
                    }
                }
            });
            ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull refresh shows only the swipe spinner, not the modal loading dialog.
                    getEvents(false);
                }
            });
            ptrLayout.setColorSchemeColors(org.getMainColor());
            // The first load runs as soon as the view is built, with the modal dialog.
            getEvents(true);

            FrameLayout sponsorBar = super.configureSponsorship(inflater, org);
            if (sponsorBar != null) {
                // The sponsor bar is a list header, so it scrolls with the events and offsets the
                // positions passed to onItemClick.
                listView.addHeaderView(sponsorBar);
            }

            return v;
        }
        return new View(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load cancelled by onPause before it finished is started again
        if (!hasLoaded && listView != null && getEventsTask == null) {
            getEvents(true);
        }
    }

    @Override
    public void onPause() {
        // cancelTasks also sets getEventsTask to null, which is what lets onResume restart an
        // unfinished load.
        cancelTasks();
        super.onPause();
    }

    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null && getActivity() != null) {
            // store updated list of events to application manager
            getApplicationManager().setEvents(events);
            // The else branch also covers an empty result, so noItems replaces the list.
            if (events != null && !events.isEmpty()) {
                EventsAdapter eventsAdapter = new EventsAdapter(getActivity(), R.layout.events_list_item, events, getApplicationManager().getSelectedOrg());
                listView.setAdapter(eventsAdapter);
                listView.setVisibility(View.VISIBLE);
                noItems.setVisibility(View.GONE);
            }
            else {
                noItems.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * showModal decides whether the task shows the loading dialog. The new task replaces the
     * reference in getEventsTask, and the selected org's tenant code is read without a null check.
     */
    private void getEvents(boolean showModal) {
        if (getActivity() != null) {
            Organization org = getApplicationManager().getSelectedOrg();
            getEventsTask = new GetEventsTask(getActivity(), showModal);
            GetEventsTask.Args args = getEventsTask.new Args(org.getTenantCode());
            // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of
            // queuing on the default serial executor.
            getEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    protected void cancelTasks() {
        if (getEventsTask != null) {
            // cancel(true) may interrupt the worker thread, and AsyncTask then calls onCancelled
            // instead of onPostExecute.
            getEventsTask.cancel(true);
            getEventsTask = null;
        }
    }

    /**
     * Builds one row per event from the given item layout and styles the title with the
     * organization's main color.
     */
    private class EventsAdapter extends ArrayAdapter<Event> {

        private int resource;
        private Organization org;

        public EventsAdapter(Context context, int resource, ArrayList<Event> list, Organization org) {
            super(context, resource, list);
            this.resource = resource;
            this.org = org;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Event e = getItem(position);
            LinearLayout v;
            // A new row wraps the inflated item layout in a LinearLayout, which is why a recycled
            // convertView can be cast back to LinearLayout.
            if (convertView == null) {
                v = new LinearLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
                vi.inflate(resource, v, true);
            }
            else {
                v = (LinearLayout)convertView;
            }
            TextView title = (TextView) v.findViewById(R.id.eventsItemTitle);
            TextView date = (TextView) v.findViewById(R.id.eventsItemDate);
            TextView location = (TextView) v.findViewById(R.id.eventsItemLocation);
            title.setText(e.getTitle());
            title.setTextColor(org.getMainColor());
            date.setText(e.getFriendlyDateSpan());
            // The location is hidden when it is null or empty; visibility is set in both branches
            // because a recycled row may keep the state of the previous event.
            if (e.getLocation() != null && e.getLocation().length() > 0) {
                location.setText(e.getLocation());
                location.setVisibility(View.VISIBLE);
            } else {
                location.setVisibility(View.GONE);
            }
            // The click listener in onCreateView reads this tag to find the event.
            v.setTag(e.getEventKey());
            return v;
        }

    }

    /**
     * Args is an inner class of this inner class, so it must be built through a task instance, as
     * getEvents does with getEventsTask.new Args.
     */
    public class GetEventsTask extends AsyncTask<GetEventsTask.Args, Void, NetworkResponse> {

        /**
         * Captured when the task is created and used later by the network call on the background
         * thread.
         */
        private Context context;
        private boolean asModal;

        public GetEventsTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // add loading dialog fragment
            if (getActivity() != null && asModal) {
                LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            Args params = args[0];
            return NetworkManager.getInstance().getEvents(context, params.tenantCode, null);
        }

        @Override
        protected void onCancelled(NetworkResponse networkResponse) {
            super.onCancelled(networkResponse);
            // Once the fragment is detached there is no fragment manager or view to update.
            if (getActivity() == null) {
                return;
            }
            // The dialog this task showed and the swipe spinner are put away as in onPostExecute.
            LoadingDialog loadingDialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            // Unlike onPostExecute, this only removes the dialog if this task was modal.
            if (asModal && loadingDialog != null && loadingDialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
            }
            ptrLayout.setRefreshing(false);
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);
            if (getActivity() == null) {
                return;
            }
            // Set before the success check, so a failed load also stops onResume from retrying.
            hasLoaded = true;
            LoadingDialog loadingDialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (loadingDialog != null && loadingDialog.getActivity() != null) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(loadingDialog).commitAllowingStateLoss();
            }
            // If the data is not an ArrayList, the cast throws, events keeps its previous contents
            // and the catch rebuilds the view from those.
            if (networkResponse.success) {
                try {
                    events = (ArrayList<Event>) networkResponse.data;
                    setUpView();
                }
                catch (Exception ignored) {
                    setUpView();
                }
            }
            else if (!networkResponse.success && networkResponse.message != null && networkResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            }
            else {
                // Any other failure is logged and the view is rebuilt from the current events, so
                // it shows either the old list or noItems.
                Log.e(TAG, "GetEventsTask failed: " + networkResponse.message);
                setUpView();
            }
            // Reached on every path with an attached activity, including the login prompt, so the
            // swipe spinner always stops.
            ptrLayout.setRefreshing(false);
        }

        /**
         * Carries the tenant code into doInBackground, which reads only the first Args passed.
         */
        public class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }

    }

}
