/*
 * Shows one RSS article, chosen by its index into the items the application manager holds.
 * newInstance stores the index in the arguments, onCreate reads it back, and onCreateView inflates
 * the layout and fills it through setUpView. The screen shows a formatted date, the title, an HTML
 * body with clickable links and a button that opens the article's source URI. The organization's
 * highlight color is applied to the links and the button, and reapplied to the button in onResume.
 */
package net.rd.android.membercentric.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pkmmte.pkrss.Article;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class RSSDetailFragment extends BaseFragment {
	private ScrollView scrollView;
	private TextView date;
	private TextView title;
	private TextView body;
	private Button link;
	
	private int selectedIdx;
    
    /**
     * Arguments are restored by the framework when the fragment is recreated, so the index
     * survives.
     */
    static RSSDetailFragment newInstance(int idx)
    { 
    	RSSDetailFragment f = new RSSDetailFragment();
    	Bundle args = new Bundle();
    	args.putInt("idx", idx);
    	f.setArguments(args);
       	return f; 
    }    
	
	public RSSDetailFragment() {
		selectedIdx = 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		// Falls back to index 0 when the "idx" key is absent.
		selectedIdx = getArguments().getInt("idx", 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		
		// With no organization or no container, an empty View is returned and the view fields stay
		// null.
		if (getApplicationManager().getSelectedOrg() == null || container == null)
			return new View(getActivity());

		v = inflater.inflate(R.layout.rss_detail_content, container, false);

		scrollView = (ScrollView)v.findViewById(R.id.rssDetailScrollView);
		
		date = (TextView)v.findViewById(R.id.rssDetailDate);
		title = (TextView)v.findViewById(R.id.rssDetailTitle);
		body = (TextView)v.findViewById(R.id.rssDetailBody);
		link = (Button)v.findViewById(R.id.rssDetailLink);
		
		setUpView();

		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Organization org;
		
		org = getApplicationManager().getSelectedOrg();
		if (org==null)
			return;
		
		link.getBackground().setColorFilter(org.getHighlightColor(), PorterDuff.Mode.MULTIPLY);
	}

	@Override
	public void setUpView() {
		Organization org;
		Article item;
		
		org = getApplicationManager().getSelectedOrg();
		if (org==null || getActivity()==null)
			return;
		
		// When no item exists at this index, an error dialog is shown and nothing is filled in.
		item = getApplicationManager().getRSSItem(selectedIdx);
		
		if (item==null)
		{
			if (getActivity()!=null)
				ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoad)).show(getActivity().getSupportFragmentManager(), "ErrorDialog");	
			return;	
		}
		
		// The date is read as epoch milliseconds in the device's time zone. It is shown as month
		// abbreviation, day, "at" and 12-hour time; a value of zero or less hides the date line.
		if (item.getDate() > 0)
			this.date.setText(new DateTime(item.getDate(), DateTimeZone.getDefault()).toString("MMM d 'at' h:mm a"));
		else
			this.date.setVisibility(View.GONE);
		
		this.title.setText(item.getTitle());

		// Prefer content field if present, otherwise use description
		String htmlContent = "";
		if (item.getContent() != null && item.getContent().length() > 0)
			htmlContent = item.getContent();
		else if (item.getDescription() != null && item.getDescription().length() > 0)
			htmlContent = item.getDescription();
		
		// Sanitize HTML down to the basic whitelist before converting it for display
		htmlContent = Jsoup.clean(htmlContent, Whitelist.basic());
		
		this.body.setText(Tools.convertHtml(htmlContent));
		// Without LinkMovementMethod, links in the converted HTML would show but not respond to
		// taps.
		this.body.setMovementMethod(LinkMovementMethod.getInstance());
		this.body.setLinkTextColor(org.getHighlightColor());
		
		Uri url = item.getSource();
		if (url != null) {
			// The source URI is kept in the button's tag, and the click handler reads it from
			// there.
			this.link.setTag(url);
			
			link.setOnClickListener(new View.OnClickListener() {
				  @Override
				  public void onClick(View view) {
					  Uri address = (Uri)link.getTag();
					  
					  Intent intent = new Intent(Intent.ACTION_VIEW, address);
					  // ACTION_VIEW lets the system choose an app to open the URI.
					  startActivity(intent);
				  }
				});
			
			link.getBackground().setColorFilter(org.getHighlightColor(), PorterDuff.Mode.MULTIPLY);
			link.setTextColor(Color.WHITE);
		} else {
			link.setVisibility(View.GONE);
		}

		// Resets the scroll position so each article starts at the top.
		scrollView.scrollTo(0, 0);
	}

}
