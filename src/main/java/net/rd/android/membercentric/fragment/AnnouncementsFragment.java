/*
 * Lists announcements for the selected organization, with pull-to-refresh. The fragment arguments
 * give the filter: type keys, community, route design key, sort order and maximum count.
 * onCreateView starts the first load with a loading dialog, and a swipe reloads without one.
 * GetAnnouncementsTask fetches in the background; onPostExecute stores the result and calls
 * setUpView. setUpView publishes the list to the application manager and binds the adapter.
 * onPause cancels a running task, and onResume restarts loading if nothing has finished yet.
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.AnnouncementDetailActivity;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Announcement;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

public class AnnouncementsFragment extends BaseFragment {
	// Tags
	private static final String TAG = "AnnouncementsFragment";

	// Fields - Private
	private ArrayList<Announcement> announcements = new ArrayList<>();
	private TextView noItems;
	private ListView listView;
	private SwipeRefreshLayout ptrLayout;
	private GetAnnouncementsTask getAnnouncementsTask;
	private String typeKeys;
	private String communityKey;
	private String micrositeGroupTypeRouteDesignKey;
	private String sortOrder;
	private Integer maxResults;
	/**
	 * Set when a task reaches onPostExecute, even a failed one; onResume uses it to decide whether
	 * to load again.
	 */
	private boolean hasLoaded = false;

	// Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		typeKeys = getArguments().getString("typeKeys");
		communityKey = getArguments().getString("CommunityKey");
		micrositeGroupTypeRouteDesignKey =
				getArguments().getString("micrositeGroupTypeRouteDesignKey");
		sortOrder = getArguments().getString("sortOrder");
		// getInt returns 0 when the key is absent, so maxResults is 0 rather than null in that
		// case.
		maxResults = getArguments().getInt("maxResults");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Organization org = getApplicationManager().getSelectedOrg();
		if(org == null || container == null)
			return new View(getActivity());

		View v = inflater.inflate(R.layout.announcements_activity, container, false);

		// Views
		noItems = (TextView)v.findViewById(R.id.announcementsNoItems);
		listView = (ListView)v.findViewById(R.id.announcementsListView);
		ptrLayout = (SwipeRefreshLayout)v.findViewById(R.id.ptr_layout);

		// Setup
		listView.setEmptyView(noItems);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
				// The row is found by the announcement key in its tag, not by position, because a
				// sponsorship header shifts list positions by one.
				int index = -1;
				String selectedKey = view.getTag().toString();
				for(int i = 0; i < announcements.size(); i++) {
					Announcement a = announcements.get(i);
					if(a.getAnnouncementKey().equals(selectedKey)) {
						index = i;
						break;
					}
				}
				// If no key matches, index stays -1 and nothing opens. The index passed matches
				// the list published with setAnnouncements.
				if(index >= 0) {
					Intent i = new Intent(getActivity(), AnnouncementDetailActivity.class);
					i.putExtra("idx", index);
					startActivity(i);
				}
			}
		});
		ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getAnnouncements(false);
			}
		});
		ptrLayout.setColorSchemeColors(org.getMainColor());
		// The first load runs with the modal loading dialog; swipe refreshes pass false and rely
		// on the spinner.
		getAnnouncements(true);

		// Handle Sponsorship
		FrameLayout sponsorship = super.configureSponsorship(inflater, org);
		// The header is added after loading has started; the adapter is only attached later, in
		// setUpView.
		if(sponsorship != null) listView.addHeaderView(sponsorship);

		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		// A load cancelled by onPause before it finished is started again
		if(!hasLoaded && listView != null && getAnnouncementsTask == null)
			getAnnouncements(true);
		cancelNotification(getContext(), 2);
	}
	@Override
	public void onPause() {
		// Cancelling before the fragment pauses means onCancelled runs instead of onPostExecute,
		// so the result is not bound to a paused screen.
		cancelTasks();
		super.onPause();
	}

	// Private
	private void getAnnouncements(boolean useLoadingDialog) {
		Organization org = getApplicationManager().getSelectedOrg();
		// With a community key, the type filter is cleared and untyped announcements are included.
		// This overwrites the typeKeys field, so later refreshes also skip the type filter.
		Boolean includeWithNoType = org.getIncludeAnnouncementsWithNoType();

		// If a communityKey is present, we don't want to limit the result by type.
		if (communityKey != null) {
			typeKeys = "";
			includeWithNoType = true;
		}

		// Each call replaces the field with a new task, so cancelTasks reaches only the latest
		// one.
		getAnnouncementsTask = new GetAnnouncementsTask(getActivity(), useLoadingDialog);
		GetAnnouncementsTask.Args args = getAnnouncementsTask.new Args(org.getTenantCode(), typeKeys,
				includeWithNoType, communityKey, micrositeGroupTypeRouteDesignKey, sortOrder, maxResults);
		// The thread-pool executor lets this task run alongside other AsyncTasks instead of
		// waiting behind them on the serial default.
		getAnnouncementsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}

	// BaseFragment
	@Override
	public void setUpView() {
		if(null == getApplicationManager().getSelectedOrg() ||
				null == getActivity())
			return;

		// The list is published even when empty, so indexes from a click always refer to the list
		// that is shown.
		getApplicationManager().setAnnouncements(announcements);
		if(null != announcements && !announcements.isEmpty())
		{
			listView.setAdapter(new AnnouncementsAdapter(getActivity(),
					R.layout.announcements_list_item, announcements, getApplicationManager().getSelectedOrg()));
			listView.setVisibility(View.VISIBLE);
			noItems.setVisibility(View.GONE);
		}
		else {
			noItems.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	// Helpers
	protected void cancelTasks() {
		// Stop api call
		if(getAnnouncementsTask != null) {
			// cancel(true) may interrupt the running request, and the task then calls onCancelled
			// instead of onPostExecute.
			getAnnouncementsTask.cancel(true);
			getAnnouncementsTask = null;
		}
	}

	// Adapter
	private class AnnouncementsAdapter extends ArrayAdapter<Announcement> {
		// Fields - Private
		private int resource;
		private Organization org;

		// Constructors
		public AnnouncementsAdapter(Context context, int _resource,
				ArrayList<Announcement> objects, Organization _org) {
			super(context, _resource, objects);
			resource = _resource;
			org = _org;
		}

		// Methods - Override
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Announcement ann = getItem(position);
			LinearLayout view;
			// A recycled row is reused as it is; a new row is a LinearLayout holding the inflated
			// item layout.
			if (convertView == null) {
				view = new LinearLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
				li.inflate(resource, view, true);
			}
			else
				view = (LinearLayout)convertView;

			// Title
			TextView tv = (TextView)view.findViewById(R.id.announcementsItemTitle);
			tv.setText(ann.getSubject());
			tv.setTextColor(org.getMainColor());

			// Subtitle
			tv = (TextView)view.findViewById(R.id.announcementsItemByline);
			tv.setText((ann.getCreatedOn()).toString("MMM d, yyyy"));

			// Content
			tv = (TextView)view.findViewById(R.id.announcementsItemBody);
			tv.setText(Tools.convertHtml(ann.getBody()));

			// Tag (affects onItemClick)
			view.setTag(ann.getAnnouncementKey());

			return view;
		}
	}

	// Public
	public class GetAnnouncementsTask extends AsyncTask<GetAnnouncementsTask.Args, Void, NetworkResponse> {
		// Classes
		public class Args {
			public String tenantCode;
			public String announcementTypeFilter;
			public Boolean includeAnnouncementsWithNoType;
			public String communityKey;
			public String micrositeGroupTypeRouteDesignKey;
			public String sortOrder;
			public Integer maxResults;

			public Args(String tenantCode, String announcementTypeFilter, Boolean includeAnnouncementsWithNoType, String communityKey, String micrositeGroupTypeRouteDesignKey, String sortOrder, Integer maxResults) {
				this.tenantCode = tenantCode;
				this.announcementTypeFilter = announcementTypeFilter;
				this.includeAnnouncementsWithNoType = includeAnnouncementsWithNoType;
				this.communityKey = communityKey;
				this.micrositeGroupTypeRouteDesignKey = micrositeGroupTypeRouteDesignKey;
				this.sortOrder = sortOrder;
				this.maxResults = maxResults;
			}
		}

		// Fields - Private
		private Context context;
		private boolean asModal;

		// Constructors
		public GetAnnouncementsTask(Context context, boolean bModal) {
			this.context = context;
			asModal = bModal;
		}

		// Methods - Override
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is registered under the tag "LoadingDialog" so onPostExecute and
			// onCancelled can find and remove it.
			if (asModal) {
				LoadingDialog.newInstance(getString(R.string.DialogMessageLoading))
						.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
			}

		}
		@Override
		protected NetworkResponse doInBackground(Args... params) {
			// Only the first Args object is used.
			Args p = params[0];
			return NetworkManager.getInstance().getAnnouncements(context, p.tenantCode,
					p.announcementTypeFilter, p.includeAnnouncementsWithNoType,
					p.communityKey, p.micrositeGroupTypeRouteDesignKey, p.sortOrder, p.maxResults);
		}
		@Override
		protected void onCancelled(NetworkResponse response) {
			super.onCancelled(response);
			if(getActivity() == null) return;

			// Dismiss loading dialog
			LoadingDialog ld = (LoadingDialog) getActivity().getSupportFragmentManager()
					.findFragmentByTag("LoadingDialog");
			// The dialog is removed only if this task showed it. commitAllowingStateLoss lets the
			// removal go through even if the activity has already saved its state.
			if(asModal && null != ld && null != ld.getActivity())
			{
				getActivity().getSupportFragmentManager().beginTransaction().remove(ld)
					.commitAllowingStateLoss();
			}
			ptrLayout.setRefreshing(false);
		}
		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			// Don't do anything when activity been destroyed
			// closing screen, ignore everything
			if(getActivity() == null) return;
			hasLoaded = true;

			// Dismiss loading dialog
			LoadingDialog ld = (LoadingDialog) getActivity().getSupportFragmentManager()
					.findFragmentByTag("LoadingDialog");
			// Unlike onCancelled, this removes any dialog with that tag, whether or not this task
			// showed it.
			if(null != ld && null != ld.getActivity())
			{
				getActivity().getSupportFragmentManager().beginTransaction().remove(ld)
					.commitAllowingStateLoss();
			}

			// Success
		    if(response.success) {
                try
                {
                    announcements = (ArrayList<Announcement>)response.data;
                    setUpView();
                }
                catch(Exception e)
                {
                    setUpView();
                }
		    } else {
		    	// A failure whose message equals the invalid-credentials string asks the user to
		    	// log in and leaves the list as it is; any other failure is logged and the current
		    	// list is shown again.
		    	if(!response.success && response.message != null &&
                        response.message.equals(getString(R.string.LoginMessageInvalidCredentials))
                        && getActivity() != null)
                {
            		((BaseActivity)getActivity()).promptForLogin(getActivity());
                }
                else
                {
                    Log.e(TAG, "GetAnnouncementsTask failed: " + response.message);
                    setUpView();
                }
		    }

		    // The refresh spinner is stopped whatever the outcome, since a swipe may have started
		    // it.
		    ptrLayout.setRefreshing(false);
		}
	}
}
