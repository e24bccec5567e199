/*
 * Lists an organization's volunteer opportunities, switching between active ones and ones the user
 * has applied to, with search and pull-to-refresh. onCreateView wires the views and starts
 * GetOpportunitiesTask, which fetches the opportunities for the tenant code off the main thread.
 * On success the task fills the two shared lists sorted by start date, sets hasLoaded and calls
 * setUpView. setUpView hands a copy of the list for currentMode to VolunteerAdapter and reapplies
 * any open search, and VolunteerFilter narrows the rows by title or description. Item clicks store
 * the filtered rows in the application manager and open the detail screen by index, and onResume
 * merges that stored list back in.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.VolunteerOpportunityDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.VolunteerOpportunity;

/**
 * This fragment lists the organization's volunteer opportunities and the ones the user has applied for.
 */
public class VolunteerFragment extends BaseFragment
{
	private static final String TAG = "VolunteerFragment";
	private TextView noItems;
	private ListView listView;
	private SwipeRefreshLayout ptrLayout;
	private RadioButton allOpsButton;
	private RadioButton myOpsButton;

	private VolunteerAdapter adapter;
	private GetOpportunitiesTask getOpportunitiesTask;
	/**
	 * Only active opportunities, refilled by each successful load; setUpView gives the adapter a
	 * clone, so adapter edits never reach this list.
	 */
	private ArrayList<VolunteerOpportunity> availableOpportunities = new ArrayList<VolunteerOpportunity>();
	/**
	 * Opportunities with a non-empty application status, whether active or not.
	 */
	private ArrayList<VolunteerOpportunity> myOpportunities = new ArrayList<VolunteerOpportunity>();
	/**
	 * Assigned in onCreateOptionsMenu; while it is null, setUpView skips reapplying a search
	 * query.
	 */
	private MenuItem searchActionView = null;
	private Filter.FilterListener searchViewFilterListener = null;
	/**
	 * Either "AvailableOpportunities" or "MyOpportunities"; setUpView treats any other value as
	 * available, and getView reads it to choose each row's body text.
	 */
	private String currentMode = "AvailableOpportunities";

	private boolean reinitAdapter = false;
	/**
	 * Set only by a successful load; until then setUpView returns early and onResume restarts the
	 * load.
	 */
	private boolean hasLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu runs and the search item gets installed.
		setHasOptionsMenu(true);


	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view;
		final Organization org = getApplicationManager().getSelectedOrg();

		// Without a selected organization or a container there is nothing to show
		if ( org == null || container == null )
		{
			return new View(this.getActivity());
		}

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		view = inflater.inflate(R.layout.volunteer_activity, container, false);

		noItems = (TextView) view.findViewById(R.id.volunteerNoItems);
		listView = (ListView) view.findViewById(R.id.volunteerListView);
		ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
		// A new ListView needs an adapter of its own, even when this fragment kept the old one.
		reinitAdapter = true;
		allOpsButton = (RadioButton) view.findViewById(R.id.volunteerButtonAll);
		allOpsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				// Tapping the mode already shown does nothing, so the list isn't rebuilt.
				if ( !currentMode.equals("AvailableOpportunities") )
				{
					currentMode = "AvailableOpportunities";
					setUpView();
				}
			}
		});

		myOpsButton = (RadioButton) view.findViewById(R.id.volunteerButtonMine);
		myOpsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				if ( !currentMode.equals("MyOpportunities") )
				{
					currentMode = "MyOpportunities";
					setUpView();
				}
			}
		});

		// Used only when setUpView reapplies a query; a zero count changes the empty label's text
		// but not its visibility.
		searchViewFilterListener = new Filter.FilterListener()
		{
			@Override
			public void onFilterComplete(int count)
			{
				if ( count == 0 )
				{
					noItems.setText(R.string.VolunteerNoSearchItems);
				}
			}
		};

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
			{
				// The tag is the opportunity key set in getView. Matching by key rather than by
				// position keeps the index right when the sponsorship header takes position 0.
				String key = itemView.getTag().toString();

				// filtered holds the rows left after any search, so the index found below matches
				// the list the detail screen receives.
				ArrayList<VolunteerOpportunity> items = new ArrayList<VolunteerOpportunity>(adapter.filtered);

				// The detail activity reads its rows from this stored copy, using the "idx" extra.
				getApplicationManager().setVolunteerOpportunities(new ArrayList<VolunteerOpportunity>(items));

				int idx = -1;
				for (int i = 0; i < items.size(); i++)
				{
					if ( items.get(i).getOpportunityKey().equals(key) )
					{
						idx = i;
						break;
					}
				}

				// idx stays -1 when the key isn't in the filtered rows, and then no screen opens.
				if ( idx >= 0 )
				{
					Intent i = new Intent(getActivity(), VolunteerOpportunityDetailActivity.class);
					i.putExtra("idx", idx);
					startActivity(i);
				}
			}
		});

		ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Non-modal, so the swipe spinner shows progress instead of a loading dialog.
				getOpportunities(false);
			}
		});

		// The first load is modal and shows a loading dialog.
		getOpportunities(true);

		// Added here, before setUpView sets any adapter, because the adapter is only set once
		// loading finishes.
		FrameLayout adView = super.configureSponsorship(inflater, org);

		if ( adView != null )
		{
			listView.addHeaderView(adView);
		}

		return view;
	}

	@Override
	public void onPause()
	{
		// A cancelled task skips onPostExecute, so no view is touched after the fragment pauses;
		// onCancelled removes its loading dialog and spinner.
		cancelTasks();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// A first load that onPause cancelled starts again.
		if ( hasLoaded == false && getOpportunitiesTask == null && ptrLayout != null )
		{
			getOpportunities(true);
		}

		if ( adapter != null )
		{
			// The list last stored in the application manager holds the rows an item click showed,
			// which the detail screen may have updated; they replace the same opportunities in
			// both lists, and the view is rebuilt for the current mode and search.
			for (VolunteerOpportunity stored : getApplicationManager().getVolunteerOpportunities())
			{
				for (ArrayList<VolunteerOpportunity> list : Arrays.asList(availableOpportunities, myOpportunities))
				{
					for (int i = 0; i < list.size(); i++)
					{
						if ( list.get(i).getOpportunityKey().equals(stored.getOpportunityKey()) )
						{
							list.set(i, stored);
						}
					}
				}
			}
			setUpView();
		}
	}

	/**
	 * Dereferences the selected organization, which onCreateView checks before wiring the calls.
	 * THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing on the
	 * serial default.
	 */
	private void getOpportunities(boolean modal)
	{
		final Organization organization = getApplicationManager().getSelectedOrg();

		getOpportunitiesTask = new GetOpportunitiesTask(getActivity(), modal);
		// Args is an inner class, so it needs an enclosing task instance; hence the qualified new.
		GetOpportunitiesTask.Args args = getOpportunitiesTask.new Args(organization.getTenantCode());
		getOpportunitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}

	@Override
	public void setUpView()
	{
		// Returns when the fragment is detached or no organization is selected.
		if ( getApplicationManager().getSelectedOrg() == null || getActivity() == null )
		{
			return;
		}

		if ( hasLoaded == false )
		{
			Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
			return;
		}

		ArrayList<VolunteerOpportunity> postings;
		int msg;

		if ( currentMode.equals("MyOpportunities") )
		{
			// A shallow clone: the adapter gets its own list holding the same opportunity objects.
			postings = (ArrayList<VolunteerOpportunity>) myOpportunities.clone();
			msg = R.string.VolunteerNoUserItems;
		}
		else
		{
			postings = (ArrayList<VolunteerOpportunity>) availableOpportunities.clone();
			msg = R.string.VolunteerNoAvailableItems;
		}

		// With no rows the adapter is left as it is; only the list is hidden and the mode's empty
		// message is shown.
		if ( postings.isEmpty() )
		{
			listView.setVisibility(View.GONE);
			noItems.setText(msg);
			noItems.setVisibility(View.VISIBLE);
			return;
		}

		// reinitAdapter is set true by onCreateView, so a new ListView gets a new adapter; otherwise
		// only setItems runs.
		if ( adapter == null || reinitAdapter == true )
		{
			adapter = new VolunteerAdapter(getActivity(), R.layout.volunteer_list_item, postings, getApplicationManager().getSelectedOrg());
			listView.setAdapter(adapter);
			reinitAdapter = false;
		}
		else
		{
			adapter.setItems(postings);
			adapter.notifyDataSetChanged();
		}

		// Check to see if we need to refresh the search query
		if ( searchActionView != null && searchActionView.isActionViewExpanded() )
		{
			// The query is reapplied so that a refresh or resume with the search bar open doesn't
			// show unfiltered rows.
			final SearchView searchView = (SearchView) searchActionView.getActionView();

			if ( adapter != null && adapter.getFilter() != null )
			{
				adapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
			}
		}

		noItems.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	protected void cancelTasks()
	{
		if ( getOpportunitiesTask != null )
		{
			// cancel(true) may interrupt the network call; clearing the field lets onResume tell
			// that no load is running.
			getOpportunitiesTask.cancel(true);
			getOpportunitiesTask = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Reuses the discussions_list menu, which must contain the R.id.search item.
		inflater.inflate(R.menu.discussions_list, menu);

		// Any failure while setting up search, such as a missing item or a different action view
		// class, is only logged; the inflated menu stays.
		try
		{
			searchActionView = menu.findItem(R.id.search);

			SearchView searchView = (SearchView) searchActionView.getActionView();

			if(searchView != null)
			{
				searchView.setQueryHint(getString(R.string.MenuItemSearch));
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
				{
					@Override
					public boolean onQueryTextSubmit(String query)
					{
						if ( adapter != null && adapter.getFilter() != null )
						{
							adapter.getFilter().filter(query);

							// The keyboard is hidden through the application manager's input
							// method service, using the list's window token.
							InputMethodManager imm = (InputMethodManager) (getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE));
							imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
						}
						return true;
					}

					@Override
					public boolean onQueryTextChange(String newText)
					{
						// Only clearing the text filters while typing; non-empty queries apply on
						// submit. Returning false leaves the SearchView's default handling in
						// place.
						if ( newText.length() == 0 && adapter != null && adapter.getFilter() != null )
						{
							adapter.getFilter().filter(newText);
						}

						return false;
					}
				});
			}

			searchActionView.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
			{
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item)
				{
					// Reset the list when the search bar is closed
					if ( adapter != null && adapter.getFilter() != null )
					{
						// An empty query makes performFiltering return every item in the adapter.
						adapter.getFilter().filter("");
					}
					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item)
				{
					// Returning true lets the search bar expand.
					return true;
				}
			});
		}
		catch (Exception e)
		{
			Log.e(TAG, "Unable to set up search view: " + e.getMessage());
			if ( e.getMessage() == null )
			{
				e.printStackTrace();
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * This task is used to obtain the volunteer opportunities from the server.
	 */
	public class GetOpportunitiesTask extends AsyncTask<GetOpportunitiesTask.Args, Void, NetworkResponse>
	{
		private Context context;
		private boolean asModal;
		/**
		 * Set only for modal loads; onCancelled removes exactly this dialog.
		 */
		private LoadingDialog shownDialog;

		public GetOpportunitiesTask(Context c, boolean asModal)
		{
			context = c;
			this.asModal = asModal;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if ( asModal == true )
			{
				// Shown on the main thread before the background work starts.
				LoadingDialog dialog = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
				dialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
				shownDialog = dialog;
			}
		}

		@Override
		protected NetworkResponse doInBackground(Args...args)
		{
			// Only the first Args is used.
			Args a = args[0];
			return NetworkManager.getInstance().getVolunteerOpportunities(context, a.tenantCode);
		}

		@Override
		protected void onPostExecute(NetworkResponse result)
		{
			super.onPostExecute(result);

			if(getActivity() == null) return;

			// Removes whichever dialog holds the shared tag, whether or not this task showed one.
			LoadingDialog ld = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");

			if ( ld != null && ld.getActivity() != null )
			{
				getActivity().getSupportFragmentManager().beginTransaction().remove(ld).commitAllowingStateLoss();
			}

			if(result.success)
			{
				// Set before parsing, so setUpView in the catch below still renders whatever the
				// lists hold.
				hasLoaded = true;

				try
				{
					@SuppressWarnings("unchecked")
					ArrayList<VolunteerOpportunity> opportunities = (ArrayList<VolunteerOpportunity>) result.data;

					availableOpportunities.clear();

					for (VolunteerOpportunity d : opportunities)
					{
						// Inactive opportunities are left out here but can still appear among the
						// user's own.
						if ( d.isActive() )
						{
							availableOpportunities.add(d);
						}
					}

					myOpportunities.clear();

					for (VolunteerOpportunity d : opportunities)
					{
						// A null or empty status means the user hasn't applied.
						if ( d.getUserApplicationStatus() != null && d.getUserApplicationStatus().length() > 0 )
						{
							myOpportunities.add(d);
						}
					}

					Comparator<VolunteerOpportunity> comp = new Comparator<VolunteerOpportunity>()
					{
						@Override
						public int compare(VolunteerOpportunity o1, VolunteerOpportunity o2)
						{
							// Ascending, so the earliest start date comes first in both lists.
							return o1.getStartDate().compareTo(o2.getStartDate());
						}
					};

					Collections.sort(availableOpportunities, comp);
					Collections.sort(myOpportunities, comp);

					setUpView();
				}
				catch (Exception e)
				{
					setUpView();
				}
			}
			else
			{
				// The server message is compared with the localized invalid-credentials string; a
				// match prompts for login instead of rendering.
				if ( result.success == false && result.message != null && result.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null )
				{
					((BaseActivity) getActivity()).promptForLogin(getActivity());
				}
				else
				{
					Log.e(TAG, "GetOpportunitiesTask failed: " + result.message);
					setUpView();
				}
			}

			// Reached on every branch except the detached early return, so the spinner stops.
			ptrLayout.setRefreshing(false);
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();

			if(getActivity() == null) return;

			// onPostExecute does not run for a cancelled load. Its own dialog is removed here, not
			// the one a newer load may already show under the same tag.
			if ( shownDialog != null && shownDialog.getActivity() != null )
			{
				getActivity().getSupportFragmentManager().beginTransaction().remove(shownDialog).commitAllowingStateLoss();
			}

			ptrLayout.setRefreshing(false);
		}

		public class Args
		{
			public String tenantCode;

			public Args(String tenantCode)
			{
				this.tenantCode = tenantCode;
			}
		}
	}

	private class VolunteerAdapter extends ArrayAdapter<VolunteerOpportunity>
	{
		/**
		 * items is the full set for the current mode and the source for filtering. filtered is the
		 * last filter result, which the click handler reads. The ArrayAdapter's own list holds the
		 * displayed rows.
		 */
		public ArrayList<VolunteerOpportunity> items;
		public ArrayList<VolunteerOpportunity> filtered;
		private int resource;
		private Organization org;
		private Filter filter;

		public VolunteerAdapter(Context context, int res, ArrayList<VolunteerOpportunity> objects, Organization o)
		{
			// ArrayAdapter keeps the passed list as its displayed rows, so clear and add here
			// change the clone from setUpView, not the fragment's lists.
			super(context, res, objects);
			resource = res;
			org = o;
			items = new ArrayList<VolunteerOpportunity>(objects);
			filtered = new ArrayList<VolunteerOpportunity>(objects);
		}

		/**
		 * Resets all three lists to newItems, dropping any filter result until a query is
		 * reapplied.
		 */
		public void setItems(ArrayList<VolunteerOpportunity> newItems)
		{
			items.clear();
			items.addAll(newItems);
			filtered.clear();
			filtered.addAll(newItems);
			clear();
			addAll(newItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout itemView;
			VolunteerOpportunity d = getItem(position);

			// Recycled rows are reused; a new row wraps the inflated layout in a LinearLayout.
			if (convertView == null)
			{
				itemView = new LinearLayout(getContext());
				LayoutInflater inflater = (LayoutInflater )getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				inflater.inflate(resource, itemView, true);
			}
			else
			{
				itemView = (LinearLayout) convertView;
			}

			TextView titleLabel = (TextView) itemView.findViewById(R.id.volunteerItemTitle);
			TextView bylineLabel = (TextView) itemView.findViewById(R.id.volunteerItemByline);
			TextView bodyLabel = (TextView) itemView.findViewById(R.id.volunteerItemBody);

			titleLabel.setText(d.getTitle());
			titleLabel.setTextColor(org.getMainColor());

			// Formats the start date with the pattern M/d/yyyy.
			String bylineText = d.getStartDate().toString("M/d/yyyy");

			if ( d.getEndDate() != null )
			{
				// The end date is appended only when its year is above 1; otherwise the byline
				// shows just the start date.
				if ( d.getEndDate().getYear() > 1 )
				{
					bylineText += " - " + d.getEndDate().toString("M/d/yyyy");
				}
			}

			bylineLabel.setText(bylineText);

			if ( currentMode.equals("MyOpportunities") )
			{
				bodyLabel.setText(d.getUserApplicationStatus());
			}
			else
			{
				String status = d.getOpportunityStatus();

				// Singular wording for exactly one slot; for example, 3 spaces gives "; 3 slots
				// available".
				if ( d.getSpacesAvailable() == 1 )
				{
					status += "; 1 slot available"; // TODO: localize
				}
				else
				{
					status += "; " + d.getSpacesAvailable() + " slots available"; // TODO: localize
				}

				bodyLabel.setText(status);
			}

			// The click listener reads this key to find the row among the filtered items.
			itemView.setTag(d.getOpportunityKey());

			return itemView;
		}

		@Override
		public Filter getFilter()
		{
			// Created lazily on first use and reused after that.
			if ( filter == null )
			{
				filter = new VolunteerFilter();
			}

			return filter;
		}

		private class VolunteerFilter extends Filter
		{
			@Override
			protected FilterResults performFiltering(CharSequence prefix)
			{
				FilterResults results = new FilterResults();

				if ( prefix == null || prefix.toString().length() <= 0 )
				{
					// An empty or null query returns the items list itself, not a copy.
					synchronized (this)
					{
						results.values = items;
						results.count = items.size();
					}
				}
				else
				{
					String prefixString = prefix.toString().toLowerCase();

					ArrayList<VolunteerOpportunity> filteredItems = new ArrayList<VolunteerOpportunity>();
					ArrayList<VolunteerOpportunity> localItems = new ArrayList<VolunteerOpportunity>();

					// items is copied under the lock, and the matching runs on that copy.
					synchronized (this)
					{
						localItems.addAll(items);
					}

					for (int i = 0, l = localItems.size(); i < l; i++)
					{
						VolunteerOpportunity opportunity = localItems.get(i);

						// A case-insensitive substring match on title or description; for example,
						// "park" matches a title "Park Cleanup".
						if ( opportunity.getTitle().toLowerCase().contains(prefixString ) || opportunity.getDescription().toLowerCase().contains(prefixString ) )
						{
							filteredItems.add(opportunity);
						}
					}

					results.count = filteredItems.size();
					results.values = filteredItems;
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence prefix, FilterResults results)
			{
				// For an empty query this makes filtered the same list object as items.
				filtered = (ArrayList<VolunteerOpportunity>) results.values;
				notifyDataSetChanged();
				clear();

				for (int i = 0, l = filtered.size(); i < l; i++)
				{
					add(filtered.get(i));
				}

				// Tells the list to redraw from the repopulated rows.
				notifyDataSetInvalidated();
			}
		}
	}
}
