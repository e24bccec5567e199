/*
 * Shows one announcement, chosen by its index in the list the application manager holds;
 * AnnouncementsFragment.setUpView stores that list. newInstance puts the index in the arguments
 * and onCreate reads it. onCreateView binds the views and onResume calls setUpView to fill them.
 * If no announcement exists at that index, an error dialog is shown.
 */
package net.rd.android.membercentric.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.model.Announcement;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.DateTimeUtils;
import net.rd.android.membercentric.util.Tools;

public class AnnouncementDetailFragment extends BaseFragment {
	// Fields - Private
	private int selectedIdx = 0;
	private LinearLayout header;
	private ScrollView scrollView;
	private TextView startDate;
	private TextView subject;
	private TextView body;
	private Button link;

	// Static
	static AnnouncementDetailFragment newInstance(int idx) {
		// Keeping the index in the arguments lets the fragment read it again after the system
		// recreates it.
		AnnouncementDetailFragment f = new AnnouncementDetailFragment();
		// Supply args as input
		Bundle args = new Bundle();
		args.putInt("idx", idx);
		f.setArguments(args);
		return f;
	}

	// Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		// If the argument is missing the index falls back to 0, the first announcement.
		selectedIdx = getArguments().getInt("idx", 0);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		if(null == getApplicationManager().getSelectedOrg() || container == null)
			return new View(getActivity());

		View v = inflater.inflate(R.layout.announcement_detail_content, container, false);
		header = (LinearLayout)v.findViewById(R.id.announcementDetailHeaderContainer);
		scrollView = (ScrollView)v.findViewById(R.id.announcementDetailScrollView);
		startDate = (TextView)v.findViewById(R.id.announcementDetailDate);
		subject = (TextView)v.findViewById(R.id.announcementDetailSubject);
		body = (TextView)v.findViewById(R.id.announcementDetailBody);
		link = (Button)v.findViewById(R.id.announcementDetailLink);
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		setUpView();
	}

	// BaseFragment
	@Override
	public void setUpView() {
		Organization org = getApplicationManager().getSelectedOrg();
		if(org == null || null == getActivity())
			return;

		// Get announcement
		Announcement ann = getApplicationManager().getAnnouncement(selectedIdx);
		// The mask is set before setText because a TextView applies auto-linking when text is set.
		body.setAutoLinkMask(getAutoLinkMask(getActivity()));
		if(ann != null)
		{
			subject.setText(ann.getSubject());
			body.setText(Tools.convertHtml(ann.getBody()));
			
			// Date
			DateTimeUtils util = DateTimeUtils.getInstance(getActivity());
			String str = "";
			// If building the relative time throws, str stays empty and the label shows only the
			// "MMM d, yyyy" date, without the "(... ago)" part.
			try {
				str = util.getTimeDiffString(ann.getCreatedOn().getMillis(), true);
			}
			catch(Exception e){}
			if(str.length() > 0)
				startDate.setText("Posted " + ann.getCreatedOn().toString("MMM d, yyyy") +
						" (" + str + " ago)");
			else
				startDate.setText("Posted " + ann.getCreatedOn().toString("MMM d, yyyy"));

			// Link
			if(ann.getLinkText().length() > 0)
				link.setText(ann.getLinkText());
			if(ann.getHyperlink().length() > 0)
			{
				// The raw URL is kept in the tag and turned into a sign-on link only on click,
				// using the organization selected at that moment. Any failure there becomes a
				// toast.
				link.setTag(ann.getHyperlink());
				link.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							String url = link.getTag().toString();
							Uri uri = Tools.ssoLinkForOrg(url, getApplicationManager().getSelectedOrg(), getContext());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
						catch(Exception e) {
							Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL),
									Toast.LENGTH_LONG).show();
						}
					}
				});
				// The button is tinted with the organization's highlight color and given white
				// text, so it matches the branding.
				link.getBackground().setColorFilter(org.getHighlightColor(), PorterDuff.Mode.MULTIPLY);
				link.setTextColor(0xFFFFFFFF);
				link.setVisibility(View.VISIBLE);
			}
			else
				link.setVisibility(View.GONE);

			// The same views are refilled on each resume, so the scroll position is reset to the
			// top.
			scrollView.scrollTo(0,0);
		}
		else
		{
			// Fail - Show error
			ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoad))
				.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
		}
	}
}
