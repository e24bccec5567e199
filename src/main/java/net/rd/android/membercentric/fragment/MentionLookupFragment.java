/*
 * Lets the user search for a contact to mention and hands the chosen one back to the hosting
 * activity. Typing three or more characters starts a background lookup for the selected
 * organization's tenant. When the lookup finishes, its results replace listContent and are shown
 * through a custom adapter. Tapping a row matches the row's tag against the contact keys in the
 * current results. It then returns that contact's display name and mention markup as an OK result
 * and finishes the activity. Only one search task is held at a time; starting a new search cancels
 * the previous one.
 */
package net.rd.android.membercentric.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.model.MentionContact;
import net.rd.android.membercentric.model.Organization;

public class MentionLookupFragment extends BaseFragment {
	private final static String TAG = "MentionLookupFragment";
	
	private EditText searchTextBox;
	private ListView listView;
	private ListAdapter adapter;
	/**
	 * The one search that may still be running; each new search cancels it and replaces it.
	 */
	private PerformSearchTask performSearchTask;
	
	/**
	 * Current results. Each finished search assigns a new list object here rather than filling the
	 * old one, so the adapter must be rebuilt afterwards.
	 */
	private ArrayList<MentionContact> listContent;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		
		// Starts empty, so row taps before any search find no match.
		this.listContent = new ArrayList<MentionContact>();
		
		v = inflater.inflate(R.layout.mention_lookup_fragment, container, false);
		
		searchTextBox = (EditText)v.findViewById(R.id.searchText);
		searchTextBox.addTextChangedListener(searchTextWatcher);
		
		listView = (ListView)v.findViewById(R.id.mentionSearchResultsListView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
				if (getActivity() == null)
					return;
				String contactKey;
				MentionContact selectedContact = null;
				
				// The tag is the contact key set in getView; an empty key ends the tap without
				// returning a result.
				contactKey = itemView.getTag().toString();
				if (contactKey.length() <= 0)
					return;

				// Hides the soft keyboard before a match is looked up and the activity may finish.
				InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(listView.getWindowToken(), 0);
								
				// Linear scan by key; the first match wins, so with duplicate keys the earliest
				// result is returned.
				for (int i = 0; i < listContent.size(); i++) {
					if (listContent.get(i).getContactKey().equals(contactKey)) {
						selectedContact = listContent.get(i);
						break;
					}
				}
				
				if (selectedContact != null)
					finalizeSelection(selectedContact);
			}
		});
		
		return v;
	}

	@Override
	public void setUpView() {
		// A new adapter is built on every call because listContent points to a new list after each
		// search, and the old adapter would still show the old one.
		adapter = new MentionContactsAdapter(getActivity(), R.layout.mention_list_item, listContent);
		listView.setAdapter(adapter);
	}
	
	private final TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// Searches run only from three characters up: typing "ab" leaves earlier results
			// showing, and "abc" starts a lookup. Every further keystroke starts a new search.
			if (s.length() >= 3)
				performSearch(s.toString(), true);
		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
	};
	
	private void performSearch(String searchText, boolean asModal) {
		if (getActivity() == null)
			return;
		
		Organization org;
		PerformSearchTask.Args args;
	
		// Cancelling first keeps a slower, older search from overwriting newer results. A
		// cancelled AsyncTask does not reach onPostExecute.
		cancelTasks();
		
		org = getApplicationManager().getSelectedOrg();
		
		performSearchTask = new PerformSearchTask(getActivity(), asModal);
		// Args is an inner class of the task, so it must be created through the task instance.
		args = performSearchTask.new Args(org.getTenantCode(), searchText);
		
		// Uses the thread pool rather than AsyncTask's default serial executor.
		performSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}
	
	private void finalizeSelection(MentionContact contact) {
		Intent result = new Intent();
		result.putExtra("ContactName", contact.getDisplayName());
		result.putExtra("MentionMarkup", contact.getMentionMarkup());
		
		getActivity().setResult(Activity.RESULT_OK, result);
		getActivity().finish();
		
		return;
	}	
	
	protected void cancelTasks()
    {
        if (performSearchTask!=null)
        {
        	performSearchTask.cancel(true);
        	performSearchTask = null;
        }

    }
	
	private class MentionContactsAdapter extends ArrayAdapter<MentionContact> {
		/**
		 * Layout id kept so getView can inflate it itself.
		 */
		private int resource;

		public MentionContactsAdapter(Context context, int resource, ArrayList<MentionContact> objects) {
			super(context, resource, objects);
			
			this.resource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout selectedView;
			TextView contactName;
			TextView emailAddress;
			ImageView photoImage;
			MentionContact contact;
			
			contact = getItem(position);
			
			// New rows wrap the inflated layout in a LinearLayout. Recycled rows are cast back to
			// LinearLayout, which holds because every row is made on this branch.
			if (convertView == null) {
				selectedView = new LinearLayout(getContext());
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(resource, selectedView, true);
			}
			else {
				selectedView = (LinearLayout)convertView;
			}
			
			contactName = (TextView)selectedView.findViewById(R.id.mentionListItemContactName);
			emailAddress = (TextView)selectedView.findViewById(R.id.mentionListItemEmailAddress);
			photoImage = (ImageView)selectedView.findViewById(R.id.mentionListItemPhoto);
			
			// The click listener reads this key back to find the tapped contact.
			selectedView.setTag(contact.getContactKey());
			
			contactName.setText(contact.getDisplayName());
			emailAddress.setText(contact.getEmailAddress());
			
			String photoUrl = contact.getPhotoUrl();
			// The literal text "null" is treated like a missing URL, so such rows get the
			// placeholder image.
			if (photoUrl!=null && photoUrl.length()>0 && !photoUrl.equals("null"))
			{
				// Picasso shows the placeholder while loading, which also replaces the image left
				// in a recycled row.
				Picasso.with(getActivity()).load(photoUrl).placeholder(R.drawable.nophoto).into(photoImage);
			}
			else
			{
				photoImage.setImageResource(R.drawable.nophoto);
			}
			return selectedView;
		}
	}
		
	private class PerformSearchTask extends AsyncTask<PerformSearchTask.Args, Void, NetworkResponse> {
		
		public class Args {
			public String tenantCode;
			public String searchText;
			
			public Args(String tenantCode, String searchText) {
				this.tenantCode = tenantCode;
				this.searchText = searchText;
			}
		}
		
		private Context context;
		private boolean asModal;
		
		public PerformSearchTask(Context context, boolean asModal) {
			this.context = context;
			this.asModal = asModal;
		}

		@Override
		protected NetworkResponse doInBackground(Args... params) {
			Args searchArgs = params[0];
			// Runs off the main thread; the task's context and the search arguments are passed
			// straight to the network lookup.
			return NetworkManager.getInstance().lookupMention(context, searchArgs.tenantCode, searchArgs.searchText);
		}	
		
		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			
			// If the fragment has been detached, the result is dropped.
			if (getActivity() == null)
				return;
				
			if (response.success)
			{
				try
				{
					// Any failure in the cast or in rebuilding the view falls back to an empty
					// list, so the screen never keeps a half-applied result.
					listContent = (ArrayList<MentionContact>)response.data;
					setUpView();
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + ex.getMessage());
					listContent = new ArrayList<MentionContact>();
					setUpView();
				}
			}
			else
			{
				Log.e(TAG, "PerformSearchTask failed: " + response.message);
				
				listContent = new ArrayList<MentionContact>();
				setUpView();
			}
		}	
	}
	
}
