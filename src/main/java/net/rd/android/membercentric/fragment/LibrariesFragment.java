/*
 * Shows the selected organization's libraries as three fixed collection rows (latest, favorites,
 * mine) followed by one row for each library that has entries, and each row opens a detail
 * activity. onCreateView inflates the layout and starts GetLibrariesTask, which fetches the list
 * for the organization's tenant code on a background thread. onPostExecute stores the list, sets
 * hasLoaded and calls setUpView to rebuild the rows. setUpView does nothing until hasLoaded is
 * true, so onResume can call it before any data has arrived. A search action in the options menu
 * hides the library rows whose names lack the submitted text, which relies on the rows being in
 * the same order as the libraries field.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.LibraryCollectionActivity;
import net.rd.android.membercentric.activity.LibraryEntriesActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Library;
import net.rd.android.membercentric.model.Organization;

public class LibrariesFragment extends BaseFragment {

	private static final String TAG = "LibrariesFragment";


	/**
	 * Holds the most recently started fetch. getLibraries reads it to avoid starting a second
	 * fetch while this one runs, and cancelTasks cancels it and sets it to null.
	 */
	private GetLibrariesTask getLibrariesTask;

	private SwipeRefreshLayout ptrLayout;

	private ScrollView scrollView;
	private LinearLayout collectionsContainer;
	private LinearLayout collectionsItemsContainer;
	private LinearLayout librariesContainer;
	private LinearLayout librariesItemsContainer;
	private MenuItem searchActionView = null;

	/**
	 * Holds the library list from the last fetch. setUpView removes the libraries with zero
	 * entries from it in place, so after each rebuild its index i matches child i of
	 * librariesItemsContainer.
	 */
	private ArrayList<Library> libraries;

	/**
	 * Becomes true only after a successful fetch and is never reset. Until then setUpView returns
	 * early, and onResume retries the first fetch.
	 */
	private boolean hasLoaded = false;

	// ================================================================================================
	// Global region - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// ================================================================================================

	// lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment receives no onCreateOptionsMenu callback, and the search
		// item is never set up.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		Organization org = this.getApplicationManager().getSelectedOrg();

		// If the activity, organization or container is missing, a blank View is returned and no
		// fields are set. ptrLayout then stays null, so onResume starts no fetch, and setUpView
		// stops early because hasLoaded is false.
		if (this.getActivity() != null && org != null && container != null) {
			view = inflater.inflate(R.layout.libraries_activity, container, false);

			this.ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);

			this.scrollView = (ScrollView) view.findViewById(R.id.scrollView);
			this.collectionsContainer = (LinearLayout) view.findViewById(R.id.collectionsContainer);
			this.collectionsItemsContainer = (LinearLayout) view.findViewById(R.id.collectionsItemsContainer);
			this.librariesContainer = (LinearLayout) view.findViewById(R.id.librariesContainer);
			this.librariesItemsContainer = (LinearLayout) view.findViewById(R.id.librariesItemsContainer);

			this.ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// A pull-to-refresh fetch shows no loading dialog, because the swipe spinner
					// already shows progress.
					getLibraries(false);
				}
			});
			this.ptrLayout.setColorSchemeColors(org.getMainColor());

			this.getLibraries(true);

			FrameLayout sponsorshipContainer = super.configureSponsorship(inflater, org);
			if (sponsorshipContainer != null) {
				LinearLayout listContainer = (LinearLayout) view.findViewById(R.id.libraryListParentContainer);
				// Inserting at index 0 places the sponsorship above the collection and library
				// lists.
				listContainer.addView(sponsorshipContainer, 0);
			}

		} else {
			view = new View(this.getActivity());
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A first fetch that onPause cancelled starts again; while it still runs, getLibraries
		// drops this call.
		if (!this.hasLoaded && this.ptrLayout != null) {
			this.getLibraries(true);
		}
		this.setUpView();
	}

	@Override
	public void onPause() {
		// The pending fetch is cancelled before pausing. A cancelled AsyncTask skips
		// onPostExecute, so a late result never touches the view or its fields after the pause;
		// onCancelled removes its loading dialog and spinner instead.
		this.cancelTasks();
		super.onPause();
	}

	// Functions
	@Override
	public void setUpView() {
		if (this.getActivity() == null) { return; }

		if (!this.hasLoaded) {
			Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
			return;
		}

		// The collection rows are rebuilt from scratch on every call, so repeated calls from
		// onResume and onPostExecute never duplicate them.
		this.collectionsContainer.setVisibility(View.VISIBLE);
		this.collectionsItemsContainer.removeAllViews();
		final LayoutInflater globalInflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout row;
		TextView rowItem;
		View separator;

		//latest
		row = (LinearLayout) globalInflater.inflate(R.layout.libraries_list_item_collection, this.collectionsItemsContainer, false);
		rowItem = (TextView) row.findViewById(R.id.label);

		rowItem.setText(R.string.LibrariesCollectionLatest);
		rowItem.setTextColor(this.getApplicationManager().getSelectedOrg().getMainColor());

		row.setFocusable(true);
		// The tag doubles as the "CollectionType" extra that the click handler passes to
		// LibraryCollectionActivity, so "Latest", "Favorite" and "My" must match what that
		// activity expects.
		row.setTag("Latest");
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent launchIntent = new Intent(getActivity(), LibraryCollectionActivity.class);
				launchIntent.putExtra("CollectionType", v.getTag().toString());
				startActivity(launchIntent);
			}
		});

		this.collectionsItemsContainer.addView(row);

		//my favorites
		row = (LinearLayout) globalInflater.inflate(R.layout.libraries_list_item_collection, this.collectionsItemsContainer, false);
		rowItem = (TextView) row.findViewById(R.id.label);

		rowItem.setText(R.string.LibrariesCollectionFavorite);
		rowItem.setTextColor(this.getApplicationManager().getSelectedOrg().getMainColor());

		row.setFocusable(true);
		row.setTag("Favorite");
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent launchIntent = new Intent(getActivity(), LibraryCollectionActivity.class);
				launchIntent.putExtra("CollectionType", v.getTag().toString());
				startActivity(launchIntent);
			}
		});

		this.collectionsItemsContainer.addView(row);

		//mine
		row = (LinearLayout) globalInflater.inflate(R.layout.libraries_list_item_collection, this.collectionsItemsContainer, false);
		rowItem = (TextView) row.findViewById(R.id.label);
		separator = row.findViewById(R.id.separator);
		rowItem.setText(R.string.LibrariesCollectionMy);
		rowItem.setTextColor(this.getApplicationManager().getSelectedOrg().getMainColor());
		row.setFocusable(true);
		row.setTag("My");
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent launchIntent = new Intent(getActivity(), LibraryCollectionActivity.class);
				launchIntent.putExtra("CollectionType", v.getTag().toString());
				startActivity(launchIntent);
			}
		});
		// Only the last collection row hides its separator, so no line is drawn under the final
		// row.
		separator.setVisibility(View.GONE);
		this.collectionsItemsContainer.addView(row);


		this.librariesItemsContainer.removeAllViews();

		// Libraries with zero entries are collected first and then removed together, because
		// removing them from the list while the for-each loop walks it would throw
		// ConcurrentModificationException.
		if (this.libraries != null) {
			ArrayList<Library> emptyLibraries = new ArrayList<Library>();
			for(Library lib : this.libraries) {
				if (lib.getEntryCount() == 0) {
					emptyLibraries.add(lib);
				}
			}
			libraries.removeAll(emptyLibraries);
		}

		if (this.libraries != null && this.libraries.size() > 0) {
			this.librariesContainer.setVisibility(View.VISIBLE);

			for(final Library lib : this.libraries) {
				FrameLayout libRow = (FrameLayout) globalInflater.inflate(R.layout.libraries_list_item_library, this.librariesItemsContainer, false);
				TextView name = (TextView) libRow.findViewById(R.id.name);
				TextView entries = (TextView) libRow.findViewById(R.id.entries);
				View libSeparator = libRow.findViewById(R.id.separator);


				name.setText(lib.getLibraryName());
				name.setTextColor(this.getApplicationManager().getSelectedOrg().getMainColor());


				// A count of 1 uses its own string. Any other count replaces "[n]" in the plural
				// template, so 5 entries turns "[n]" into "5" and 0 would give "0", although
				// zero-entry libraries were already removed above.
				if (lib.getEntryCount() == 1) {
					entries.setText(R.string.CommunityLibraryCountLabelOne);
				} else {
					entries.setText(getString(R.string.CommunityLibraryCountLabel).replace("[n]", String.valueOf(lib.getEntryCount())));
				}


				libRow.setFocusable(true);
				libRow.setTag("Latest");
				libRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent launchIntent = new Intent(getActivity(), LibraryEntriesActivity.class);
						launchIntent.putExtra("LibraryKey", lib.getLibraryKey());
						launchIntent.putExtra("LibraryName", lib.getLibraryName());
						launchIntent.putExtra("LibraryDescription", lib.getLibraryDescription());
						launchIntent.putExtra("CommunityName", lib.getCommunityName());
						launchIntent.putExtra("CommunityKey", lib.getCommunityKey());
						launchIntent.putExtra("Entries", lib.getEntryCount());
						launchIntent.putExtra("ShowCommunity", true);
						startActivity(launchIntent);
					}
				});

				// The separator is hidden on the row whose library equals the last list element,
				// so the final library row has no trailing line.
				if (lib.equals(this.libraries.get(this.libraries.size() - 1))) {
					libSeparator.setVisibility(View.GONE);
				}

				this.librariesItemsContainer.addView(libRow);
			}

		} else {
			this.librariesContainer.setVisibility(View.GONE);
		}


		// When the search field is still open, the newly built rows are filtered by its current
		// query, so a refresh does not bring back rows the user had hidden.
		if (this.searchActionView != null && this.searchActionView.isActionViewExpanded()) {
			SearchView sv = (SearchView) this.searchActionView.getActionView();
			this.filterItems(sv.getQuery());
		}

		// Each rebuild scrolls back to the top of the list.
		this.scrollView.scrollTo(0, 0);


	}

	/**
	 * Shows or hides each library row in place and never rebuilds the rows. A null query changes
	 * nothing, and an empty query shows every row.
	 */
	private void filterItems(CharSequence query) {

		if (query != null) {
			for (int i = 0; i < this.librariesItemsContainer.getChildCount(); i++) {
				View row = this.librariesItemsContainer.getChildAt(i);
				if (query.length() == 0) {
					row.setVisibility(View.VISIBLE);
				} else {
					// The row at index i is matched with libraries.get(i), which holds because
					// setUpView adds exactly one row per remaining library in list order. Matching
					// ignores case, so the query "oar" keeps a library named "Board" visible,
					// while a library with a null name is hidden for any non-empty query.
					String name = this.libraries.get(i).getLibraryName();
					row.setVisibility(name != null && name.toLowerCase().contains(query.toString().toLowerCase()) ? View.VISIBLE : View.GONE);
				}
			}
		}
	}


	// API calls
	private void getLibraries(boolean asModal) {
		if (this.getActivity() == null) { return; }

		// A new task starts only when none exists or the current one is not RUNNING, so a swipe or
		// resume during a fetch is dropped. cancelTasks sets the field to null, so the next call
		// after a pause always starts a new fetch.
		if (this.getLibrariesTask == null || !this.getLibrariesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Organization org = this.getApplicationManager().getSelectedOrg();
			this.getLibrariesTask = new GetLibrariesTask(this.getActivity(), asModal);
			// Args is a non-static inner class of the task, so it is created through the task
			// instance.
			GetLibrariesTask.Args args = this.getLibrariesTask.new Args(org.getTenantCode());
			// THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of
			// waiting in the default serial queue.
			this.getLibrariesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		}
	}

	// Menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.libraries_list, menu);

		try {
			// The item is kept in a field so that setUpView can check whether search is expanded
			// and reapply its query after a rebuild.
			this.searchActionView = menu.findItem(R.id.search);

			SearchView sv = (SearchView) this.searchActionView.getActionView();
			if (sv != null) {
				sv.setQueryHint(getString(R.string.MenuItemSearch));
				sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						// On submit, the rows are filtered and the keyboard is hidden. Returning true marks the submit as
						// handled, so SearchView takes no default action.
						filterItems(query);
						InputMethodManager inputManager = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);

						return true;
					}

					@Override
					public boolean onQueryTextChange(String query) {
						// Returning false here means typing does not filter the list; rows change
						// only on submit or when the search is collapsed.
						return false;
					}
				});
			}

			this.searchActionView.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Collapsing the search passes an empty query, which makes every library row
					// visible again.
					filterItems("");
					return true;
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Unable to set up search view: " + e.getMessage());

			// The stack trace is printed only when there is no message, because the log line above
			// already includes any message.
			if (e.getMessage() == null) {
				e.printStackTrace();
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	// ================================================================================================
	// End global --------------------------------------------------
	// ================================================================================================


	// ================================================================================================
	// GetLibraries --------------------------------------------------
	// ================================================================================================

	private class GetLibrariesTask extends AsyncTask<GetLibrariesTask.Args, Void, NetworkResponse> {
		/**
		 * This is the activity passed in at creation, and doInBackground hands it to the network
		 * call.
		 */
		private Context context;
		private boolean asModal = false;
		/**
		 * Only a modal fetch sets this. onCancelled uses it to remove exactly the dialog this task
		 * showed.
		 */
		private LoadingDialog shownDialog;

		public GetLibrariesTask(Context c, boolean asModal) {
			this.context = c;
			this.asModal = asModal;
		}

		public class Args {
			public String tenantCode;

			public Args(String tenantCode) {
				this.tenantCode = tenantCode;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (LibrariesFragment.this.getActivity() != null && this.asModal) {
				LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
				loadingDialog.show(LibrariesFragment.this.getActivity().getSupportFragmentManager(), "LoadingDialog");
				this.shownDialog = loadingDialog;
			}
		}

		@Override
		protected NetworkResponse doInBackground(Args... args) {
			// Only the first argument is read; getLibraries always passes exactly one.
			Args myArgs = args[0];
			return NetworkManager.getInstance().getLibraryList(this.context, myArgs.tenantCode);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(NetworkResponse nr) {
			super.onPostExecute(nr);

			if (LibrariesFragment.this.getActivity() == null) { return; }

			// The dialog is looked up by its shared tag, so this removes whichever loading dialog
			// is currently shown under that tag. commitAllowingStateLoss keeps the removal from
			// throwing if the activity has already saved its state.
			LoadingDialog loadingDialog = (LoadingDialog) LibrariesFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (loadingDialog != null && loadingDialog.getActivity() != null) {
				LibrariesFragment.this.getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
			}

			if(nr.success) {
				try {
					// hasLoaded must be set before setUpView is called, because setUpView returns
					// early while it is false and would leave the list empty.
					LibrariesFragment.this.hasLoaded = true;
					LibrariesFragment.this.libraries = ((ArrayList<Library>)nr.data);
					LibrariesFragment.this.setUpView();
				} catch (Exception e) {
					Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + e.getMessage());

					if (e.getMessage() == null) {
						e.printStackTrace();
					}

					// When the cast or the view setup fails, the list is cleared and the view
					// rebuilt. If the data has ever loaded, this shows the collections and hides
					// the library section.
					LibrariesFragment.this.libraries = null;
					LibrariesFragment.this.setUpView();
				}
			} else {
				// The failure message is compared with the localized invalid-credentials string;
				// on a match the user is asked to log in and the current list is left unchanged.
				if (!nr.success && nr.message != null && nr.message.equals(LibrariesFragment.this.getString(R.string.LoginMessageInvalidCredentials)) && LibrariesFragment.this.getActivity() != null) {
					((BaseActivity)LibrariesFragment.this.getActivity()).promptForLogin(LibrariesFragment.this.getActivity());
				} else {
					Log.e(TAG, "GetLibrariesTask failed: " + nr.message);
					LibrariesFragment.this.libraries = null;
					LibrariesFragment.this.setUpView();
				}
			}

			// The swipe spinner is stopped on every completed outcome, covering both
			// pull-to-refresh fetches and modal fetches.
			LibrariesFragment.this.ptrLayout.setRefreshing(false);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (LibrariesFragment.this.getActivity() == null) { return; }

			// onPostExecute does not run for a cancelled fetch. Its own dialog is removed here, not
			// the one a newer fetch may already show under the same tag.
			if (this.shownDialog != null && this.shownDialog.getActivity() != null) {
				LibrariesFragment.this.getActivity().getSupportFragmentManager().beginTransaction().remove(this.shownDialog).commitAllowingStateLoss();
			}
			LibrariesFragment.this.ptrLayout.setRefreshing(false);
		}
	}

	// ================================================================================================
	// Cancel async tasks - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// ================================================================================================

	protected void cancelTasks() {
		if (this.getLibrariesTask != null) {
			// cancel(true) may interrupt the background thread, and the cancelled task then runs
			// onCancelled instead of onPostExecute.
			this.getLibrariesTask.cancel(true);
			this.getLibrariesTask = null;
		}
	}



}
