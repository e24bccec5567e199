/*
 * Builds an about page for the selected organization and shows it in a WebView. The page starts
 * from two raw HTML templates whose placeholder tokens are replaced with organization data.
 * onCreateView inflates the layout and installs a WebViewClient that hands web, phone and mail
 * links to other apps. onResume calls setUpView, which reads the templates, fills the tokens,
 * hides list items and loads the result. setUpView needs the WebView set by onCreateView and
 * returns early without it.
 */
package net.rd.android.membercentric.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Calendar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.CustomNavigationItem;
import net.rd.android.membercentric.model.Organization;

public class AboutFragment extends BaseFragment {
	// Fields - Private
	private WebView wv;

	/**
	 * Feedback address used unchanged in the non-branded build.
	 */
	private final String FEEDBACK_EMAIL_EXPRESS = "membercentric" +
			"-express@appfeedback.example";

	/**
	 * Suffix that branded builds append to the lowercased tenant code, so tenant "ABC" yields
	 * "abc" followed by this suffix.
	 */
	private final String FEEDBACK_EMAIL_BRANDED = "-membercentric@" +
			"appfeedback.example";

	// Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Returning a bare View leaves wv null, which makes setUpView return without doing
		// anything.
		if(null == getApplicationManager().getSelectedOrg() || container == null)
			return new View(getActivity());

		View v = inflater.inflate(R.layout.about_activity, container, false);
		wv = (WebView)v.findViewById(R.id.aboutContent);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// Links with these prefixes return true so the WebView does not load them itself;
				// any other URL returns false and loads inside the WebView. The tel and mailto
				// checks have no colon, so any URL starting with those letters matches.
				if (url != null && (url.startsWith("http://") || url.startsWith("https://") ||
						url.startsWith("tel") || url.startsWith("mailto"))) {
					try {
						view.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						// The fragment may be detached by the time the link is tapped, so the
						// toast is shown only while an activity is attached.
						if (getActivity() != null) {
							Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
						}
					}
					return true;
				} else {
					return false;
				}
			}
		});
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		// The page is rebuilt on every resume, so changes to the selected organization appear when
		// the screen comes back.
		setUpView();
	}

	// BaseFragment
	@Override
	public void setUpView() {
		Organization org = getApplicationManager().getSelectedOrg();
		if(org == null || null == getActivity() || null == wv)
			return;

		// Get file contents
		String html = "";
		try {
			InputStream ins = getResources().openRawResource(R.raw.about_this_app);
			// Each template is read into a buffer sized by available(); if reading throws, that
			// template stays the empty string.
			byte[] buffer = new byte[ins.available()];
			ins.read(buffer);
			html = new String(buffer);
		}
		catch(Exception ex){}
		String htmlIntro = "";
		try {
			InputStream ins = getResources().openRawResource(R.raw.about_this_app_intro);
			byte[] buffer = new byte[ins.available()];
			ins.read(buffer);
			htmlIntro = new String(buffer);
		}
		catch(Exception ex){}

		// Support visibility
		if (!TextUtils.isEmpty(org.getSupportUrl())) {
			final String url = org.getSupportUrl();
			// The token gets the value "block" or "none", so the support section shows only when
			// the organization has a support URL.
			html = html.replace("{SupportVisibility}", "block");
			html = html.replace("{SupportUrlHref}", TextUtils.htmlEncode(url));
			// The visible text drops "mailto:", so a mail link shows just the address while the
			// href keeps the full URL.
			html = html.replace("{SupportUrlText}", TextUtils.htmlEncode(url.replace("mailto:", "")));
		}
		else
			html = html.replace("{SupportVisibility}", "none");

		// Strings
		if (getApplicationManager().isBrandedVersion() && org.getShortName().length() > 0) {
			html = html.replace("{OrganizationName}", TextUtils.htmlEncode(org.getShortName()));
			htmlIntro = htmlIntro.replace("{OrganizationName}", TextUtils.htmlEncode(org.getShortName()));
		}
		else {
			html = html.replace("{OrganizationName}", "your organization");
			htmlIntro = htmlIntro.replace("{OrganizationName}", "your organization");
		}

		// Intro
		String aboutText = org.getAboutText();
		// The organization's own about text takes priority and goes in without HTML encoding. Next
		// comes the intro template, whose name token was already filled above; if both are empty
		// the token is removed.
		if (!TextUtils.isEmpty(aboutText)) {
			html = html.replace("{Intro}", aboutText);
		}
		else if (htmlIntro.length() > 0) {
			html = html.replace("{Intro}", htmlIntro);
		}
		else {
			html = html.replace("{Intro}", "");
		}

		// App name
		if (getApplicationManager().isBrandedVersion())
			html = html.replace("{AppName}", getString(R.string.app_name));
		else
			html = html.replace("{AppName}", "MemberCentric");

		// Feedback Email
		if (getApplicationManager().isBrandedVersion()) {
			String tenantCode = "";
			// A null or empty tenant code leaves only the suffix.
			if (org.getTenantCode() != null && !org.getTenantCode().isEmpty()) {
				tenantCode = org.getTenantCode().toLowerCase();
			}
			html = html.replace("{FeedbackEmail}", TextUtils.htmlEncode(tenantCode + FEEDBACK_EMAIL_BRANDED));
		} else {
			html = html.replace("{FeedbackEmail}", FEEDBACK_EMAIL_EXPRESS);
		}

		// Year
		html = html.replace("{Year}",
				String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

		// Remove disabled menu items
		for (String itemKey : org.getDisabledMenuItems())
			html = html.replace("<li id=\"" + itemKey.toLowerCase() + "\">", "<li style=\"display: none;\">");
		if (org.getEsAppName().length() == 0) {
			html = html.replace("<li id=\"eventsential\">", "<li style=\"display: none;\">");
		}
		if (org.getFeeds().isEmpty()) {
			html = html.replace("<li id=\"news\">", "<li style=\"display: none;\">");
		}


		// Build and insert custom nav items
		StringBuilder b = new StringBuilder();
		// Only items with both a label and a description become list entries. If none qualify, the
		// marker comment is replaced by an empty string.
		for (CustomNavigationItem item : org.getCustomNavigationItems()) {
			if (item.getLabel().length() > 0 && item.getDescription().length() > 0) {
				b.append("<li><strong>");
				b.append(TextUtils.htmlEncode(item.getLabel()));
				b.append(":</strong> ");
				b.append(TextUtils.htmlEncode(item.getDescription()));
				b.append("</li>");
			}
		}
		html = html.replace("<!--{CustomNav}-->", b.toString());

		wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Using the asset folder as the base URL lets relative references in the template resolve
		// to files in the app's assets.
		wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
	}
}
