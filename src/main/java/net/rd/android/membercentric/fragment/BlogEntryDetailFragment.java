/*
 * Shows one blog entry, picked by an index into the application manager's blog list, with an
 * author header, date, title, recommendation count, an HTML body in a WebView, and buttons leading
 * to comments and related links. Views are bound once in onCreateView and filled in setUpView,
 * which runs on every onResume and again after a successful recommend. The options menu offers
 * recommend or unrecommend, a permalink copy, edit and delete, with edit and delete shown only for
 * unpublished entries written by the current user. Recommend and delete call the network through
 * inner AsyncTasks whose onPostExecute update the shared blog object or hand the removal to the
 * hosting activity. The index arrives in the arguments under "idx" and is passed on to every
 * screen and task that acts on the same entry.
 */
package net.rd.android.membercentric.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogEntryCommentsActivity;
import net.rd.android.membercentric.activity.BlogEntryDetailActivity;
import net.rd.android.membercentric.activity.BlogEntryRelatedLinksActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

/**
 * The suppression covers the setJavaScriptEnabled call in onCreateView, which here turns
 * JavaScript off.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BlogEntryDetailFragment extends BaseFragment {
	// Variables
    private BlogEntry blog = null;
    /**
     * Captured in onCreateOptionsMenu; setUpMenu does nothing while it is null, and RecommendTask
     * reads it to re-enable the recommend item.
     */
    private Menu menu;
    /**
     * Position of the entry in the application manager's blog list, restored from the arguments in
     * onCreate and forwarded to comments, related links, edit and delete so they address the same
     * entry.
     */
    private int idx = 0;
    /**
     * A community key equal to this constant is handled the same as a null key: the entry counts
     * as not tied to a community.
     */
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";
    private static final String TAG = "BlogEntryDetailFragment";
    /**
     * When true, setUpView pushes the blog title to the action bar; updateTitle clears it once it
     * runs with a non-null bar and blog.
     */
    private boolean updateTitle = false;
    /**
     * Set in setUpView when the blog's community is among the user's communities; setUpMenu hides
     * recommend when this is false for a community blog, and the value is sent to the comments and
     * related links screens.
     */
    private boolean userIsCommunityMember = false;

    // Views
	private RoundedImageView photo;
	private TextView authorName;
	private TextView date;
	private LinearLayout headerContainer;
	private LinearLayout buttonsContainer;
	private TextView descriptionTitle;
	private TextView descriptionRecommendations;
	/**
	 * Set to null in onDestroy; setUpView treats a null here as a sign the view was never built or
	 * is gone.
	 */
	private WebView content;
    private Button commentsButton;
    private Button relatedLinksButton;
	
	/**
     * Create a new instance of BlogEntryDetailFragment, initialized
     * to show the blog entry at 'index'.
     */
    static BlogEntryDetailFragment newInstance(int index) {
    	// Keeping the index in the arguments bundle lets it survive fragment recreation; for
    	// example index 3 is stored as "idx" = 3 and read back in onCreate.
    	BlogEntryDetailFragment f = new BlogEntryDetailFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("idx", index);
        f.setArguments(args);

        return f;
    }

    /**
     * Called when the fragment is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setHasOptionsMenu(true);
    	// A missing argument falls back to entry 0.
    	idx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Organization org = getApplicationManager().getSelectedOrg();
    	
    	// Without an activity, a selected organization or a container, an empty placeholder view
    	// is returned and no fields are bound, so content stays null and setUpView returns early.
    	if (getActivity() == null || org == null || container == null) {
    		return new View(getActivity());
    	}
    	
    	View view = inflater.inflate(R.layout.blog_entry_detail_activity, container, false);
    	
    	// Photo
    	photo = (RoundedImageView) view.findViewById(R.id.photo);
    	
    	// Name
    	authorName = (TextView) view.findViewById(R.id.authorName);
    	date = (TextView) view.findViewById(R.id.date);

    	// Header & title
    	headerContainer = (LinearLayout) view.findViewById(R.id.headerContainer);
    	buttonsContainer = (LinearLayout) view.findViewById(R.id.buttonsContainer);
    	descriptionTitle = (TextView) view.findViewById(R.id.descriptionTitle);
    	descriptionRecommendations = (TextView) view.findViewById(R.id.descriptionRecommendations);
    	
    	// Description
    	content = (WebView) view.findViewById(R.id.content);
    	
    	// Buttons
    	commentsButton = (Button) view.findViewById(R.id.commentsButton);
    	relatedLinksButton = (Button) view.findViewById(R.id.relatedLinksButton);
    	
    	// Set up web view
    	content.setWebViewClient(new WebViewClient() {
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String uri) {
    			// Only http and https links and those starting with "tel" or "mailto" are handed
    			// to another app and return true so the WebView does not navigate; any other URL
    			// returns false and the WebView loads it itself.
    			if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://") || uri.startsWith("tel") || uri.startsWith("mailto"))) {
        			// The link is first passed through Tools.ssoLinkForOrg with the currently
        			// selected organization, and the resulting Uri is what gets opened.
        			Uri externalPage = Tools.ssoLinkForOrg(uri, getApplicationManager().getSelectedOrg(), view.getContext());
        			try {
        				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, externalPage));
        			} catch (ActivityNotFoundException e) {
        				// If no installed app can handle the link, a toast reports it, but only
        				// while the fragment is still attached.
        				if (getActivity() != null) {
        					Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
        				}
        			}
        		} else {
        			return false;
        		}
    			return true;
    		}
    	});
    	
    	// Transparent background lets the layout show behind the HTML; pinch zoom is on while the
    	// on-screen zoom buttons are hidden, and pages open zoomed out to fit.
    	content.setBackgroundColor(Color.TRANSPARENT);
    	content.getSettings().setBuiltInZoomControls(true);
    	content.getSettings().setDisplayZoomControls(false);
    	content.getSettings().setLoadWithOverviewMode(true);
    	content.getSettings().setJavaScriptEnabled(false);
    	
    	// Click listeners
    	// Set up title click to launch user activity
    	headerContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getActivity() != null) {
					Intent userProfileActivity = new Intent(getActivity(), UserProfileActivity.class);
					// The tag holds the author contact key, written onto the header in setUpView,
					// so the profile screen opens for the current entry's author.
					userProfileActivity.putExtra("ContactKey", view.getTag().toString());
					BlogEntryDetailFragment.this.startActivity(userProfileActivity);
				}
			}
    	});
    	
    	// Both buttons are tinted with the organization highlight color here and again in
    	// setUpView.
    	commentsButton.getBackground().setColorFilter(org.getHighlightColor(), PorterDuff.Mode.SRC_ATOP);
    	commentsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent commentsActivity = new Intent(getActivity(), BlogEntryCommentsActivity.class);
				// The comments screen gets the same index and the membership flag as it stands at
				// click time.
				commentsActivity.putExtra("idx", idx);
				commentsActivity.putExtra("IsCommunityMember", userIsCommunityMember);
				BlogEntryDetailFragment.this.startActivity(commentsActivity);
			}
    	});
    	relatedLinksButton.getBackground().setColorFilter(org.getHighlightColor(), PorterDuff.Mode.SRC_ATOP);
    	relatedLinksButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent relatedLinksActivity = new Intent(getActivity(), BlogEntryRelatedLinksActivity.class);
				relatedLinksActivity.putExtra("idx", idx);
				relatedLinksActivity.putExtra("IsCommunityMember", userIsCommunityMember);
				BlogEntryDetailFragment.this.startActivity(relatedLinksActivity);
			}
    	});
    	
		return view;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume refreshes the screen after returning from edit, comments or
		// related links.
		setUpView();
	}

	@Override
	public void onDestroy() {
		if (content != null) {
			// Loading a blank page stops the current content before the reference is dropped; the
			// null then makes later setUpView calls return early.
			content.loadUrl("about:blank");
			content = null;
		}
		super.onDestroy();
	}

	@Override
	public void setUpView() {
		// Ensure that the activity has not been destroyed and that the view was built
		if (getActivity() == null || content == null) {
			return;
		}
		
    	// The entry is read fresh from the application manager on each call, so changes made
    	// elsewhere to that index show up here.
    	blog = getApplicationManager().getBlogEntry(idx);
    	
    	if (blog == null) {
    		Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	// Check to see if there is a community and that we are a member of it (if so, we can recommend the blog)
    	if (blog.getCommunityKey() != null && !blog.getCommunityKey().equals(EMPTY_GUID)) {
    		for (Community c : getApplicationManager().getMyCommunities()) {
    			if (c.getCommunityKey().equals(blog.getCommunityKey())) {
    				userIsCommunityMember = true;
    				break;
    			}
    		}
    	}
    	
    	String authorPictureUrl = blog.getAuthorPictureUrl();
    	// The literal text "null" is treated the same as no picture, showing the bundled
    	// placeholder instead.
    	if (authorPictureUrl != null && !authorPictureUrl.equals("null")) {
    		// Company authors are shown whole inside a square frame, while people are cropped to
    		// fill an oval.
    		if (blog.isAuthorCompany()) {
    			photo.setScaleType(ScaleType.CENTER_INSIDE);
    			photo.setOval(false);
    		} else {
    			photo.setScaleType(ScaleType.CENTER_CROP);
    			photo.setOval(true);
    		}
    		// Picasso shows the placeholder while the image loads, then draws it into the view.
    		Picasso.with(getActivity()).load(authorPictureUrl).placeholder(R.drawable.nophoto).into(photo);
    	} else {
    		photo.setImageResource(R.drawable.nophoto);
    	}
    	
    	// Populate author name
    	authorName.setText(blog.getAuthorDisplayName());
    	
    	// Populate date
    	if (blog.getCreatedOn() != null) {
    		// The stored time is moved into the device's default zone and printed as full month
    		// name, day and year, then "at" and a 12-hour time with AM or PM.
    		date.setText(blog.getCreatedOn().withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));
    		date.setVisibility(View.VISIBLE);
    	} else {
    		// INVISIBLE rather than GONE keeps the header layout from shifting when there is no
    		// date.
    		date.setVisibility(View.INVISIBLE);
    	}
    	
    	// Update contact key
    	headerContainer.setTag(blog.getAuthorContactKey());
    	
    	// Update all text
    	// Title first
    	descriptionTitle.setText(blog.getBlogTitle());
    	descriptionTitle.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());
    	
    	// Recommendations
    	if (blog.getRecommendationCount() == 1) {
    		// Only a count of exactly 1 uses the singular label; any other count, including 0,
    		// replaces the "[n]" token in the plural label, so 4 gives that label with "4" in
    		// place of "[n]".
    		descriptionRecommendations.setText(getString(R.string.BlogRecommendationsCountLabelOne));
    	} else {
    		descriptionRecommendations.setText(getString(R.string.BlogRecommendationsCountLabel).replace("[n]", String.valueOf(blog.getRecommendationCount())));
    	}
    	
    	// Now the html content
        String blogDetailHtml = blog.getBlogText();
        // A body that is null, empty or the text "null" is not shown; otherwise newlines become br
        // tags because raw line breaks collapse in HTML.
        if (blogDetailHtml != null && blogDetailHtml.length() > 0 && !blogDetailHtml.equals("null")) {
            blogDetailHtml = blogDetailHtml.replace("\n", "<br>");
        	// The asset folder as base URL lets relative references in the HTML resolve to files
        	// bundled with the app.
        	content.loadDataWithBaseURL("file:///android_asset/", blogDetailHtml, "text/html", "utf-8", null);
        } else {
        	// Loading an empty document clears whatever an earlier entry left in the WebView.
        	content.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", null);
        }
      
        // Then organization-specific code
    	Organization org = getApplicationManager().getSelectedOrg();
    	// Returning here skips the button labels, their visibility and the title update.
    	if (org == null) return;

    	// Buttons
    	commentsButton.getBackground().setColorFilter(org.getHighlightColor(), PorterDuff.Mode.SRC_ATOP);
    	if (blog.getCommentCount() == 1) {
    		commentsButton.setText(getString(R.string.BlogCommentsCountLabelOne));
    	} else {
    		commentsButton.setText(getString(R.string.BlogCommentsCountLabel).replace("[n]", String.valueOf(blog.getCommentCount())));
    	}
    	
    	// Related links
    	relatedLinksButton.getBackground().setColorFilter(org.getHighlightColor(), PorterDuff.Mode.SRC_ATOP);
    	// A null related-links list counts as zero links.
    	int relatedLinks = 0;
    	if (blog.getRelatedLinks() != null) {
    		relatedLinks = blog.getRelatedLinks().size();
    	}
    	if (relatedLinks == 1) {
    		relatedLinksButton.setText(getString(R.string.BlogRelatedLinksCountLabelOne));
    	} else {
    		relatedLinksButton.setText(getString(R.string.BlogRelatedLinksCountLabel).replace("[n]", String.valueOf(relatedLinks)));
    	}
    	
    	// Hide the buttons if comments are disabled and there are no comments or related links
		Log.v(TAG, blog.getBlogTitle() + " / comments: " + blog.getCommentPermission() + " / viewing: " + blog.getViewPermission());
    	// The button row is hidden only when the comment permission starts with "No Comments" and
    	// there are zero comments and zero related links; any other case shows it.
    	if (blog.getCommentPermission() != null && blog.getCommentPermission().startsWith("No Comments") && blog.getCommentCount() == 0 && relatedLinks == 0) {
    		buttonsContainer.setVisibility(View.GONE);
    	} else {
    		buttonsContainer.setVisibility(View.VISIBLE); // It may be hidden from another blog
    	}

    	// See if the title needs to be updated
    	if (updateTitle) {
    		// The host is cast to BaseActivity to reach its support action bar.
    		ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
    		if (actionBar != null) {
    			updateTitle(actionBar);
    		}
    	}
	}

	/**
	 * Both dialog listeners find the dialog again by the "YesNoDialog" tag used in show below,
	 * dismiss it, and log rather than fail if that lookup throws.
	 */
	private void displayDeleteConfirmation() {
		if (getActivity() == null) {
			return;
		}
		
    	YesNoDialog deleteConfirmationDialog = YesNoDialog.newInstance(
			getActivity(),
			0,
			getString(R.string.DialogMessageBlogDeleteConfirmationTitle),
			getString(R.string.DialogMessageBlogDeleteConfirmation),
			getString(R.string.DialogMessageBlogDeleteConfirmationOK),
			getString(android.R.string.cancel)
		);
    	deleteConfirmationDialog.setYesNoDialogListener(new YesNoDialogListener() {

			@Override
			public void onPositiveActionSelected() {
				try {
					YesNoDialog ynd = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
					if (ynd != null) {
						ynd.dismiss();
					}
				} catch (Exception ex) {
					Log.w(TAG, "Could not close dialog fragment");
				}
				
				try {
					// The delete runs on the shared thread pool; any exception while building the
					// task or its arguments is only logged.
					DeleteTask dt = new DeleteTask(getActivity());
					DeleteTask.Args args = dt.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), blog.getBlogKey());
					dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
				} catch (Exception e) {
					Log.e(TAG, "Could not delete item");
				}
			}

			@Override
			public void onNegativeActionSelected() {
				try {
					YesNoDialog ynd = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
					if (ynd != null) {
						ynd.dismiss();
					}
				} catch (Exception ex) {
					Log.w(TAG, "Could not close dialog fragment");
				}
			}
    		
    	});
    	deleteConfirmationDialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
	}
    
    
    private void setUpMenu() {
    	// Does nothing until the menu exists and the fragment is visible; edit and delete are
    	// shown only when the entry is unpublished and its author key equals the self contact key
    	// stored for the current tenant.
    	if (menu != null && isVisible()) {
    		// Edit
	    	MenuItem editItem = menu.findItem(R.id.edit);
	    	if (editItem != null) {
	    		if (blog != null && !blog.isPublished() && blog.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
	    			editItem.setVisible(true);
	    			editItem.setEnabled(true);
	    		} else {
	    			editItem.setVisible(false);
	    			editItem.setEnabled(false);
	    		}
	    	}
	    	
	    	// Delete
	    	MenuItem deleteItem = menu.findItem(R.id.delete);
	    	// With no blog loaded the delete item is left as inflated, while edit in the same case
	    	// is hidden.
	    	if (blog != null && deleteItem != null) {
	    		if (!blog.isPublished() && blog.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
	    			deleteItem.setVisible(true);
	    			deleteItem.setEnabled(true);
	    		} else {
	    			deleteItem.setVisible(false);
	    			deleteItem.setEnabled(false);
	    		}
	    	}
	    	
	    	// Recommend if applicable
	    	MenuItem recommendItem = menu.findItem(R.id.recommend);
	    	if (recommendItem != null) {
	    		if (blog != null) {
		    		// Recommend is hidden for a community blog the user does not belong to;
		    		// otherwise its icon and title follow isRecommended, and that title later
		    		// decides the action in onOptionsItemSelected.
		    		if (blog.getCommunityKey() != null && !blog.getCommunityKey().equals(EMPTY_GUID) && !userIsCommunityMember) {
		    			recommendItem.setVisible(false);
		    		} else {
		    			if (blog.isRecommended()) {
		    				recommendItem.setIcon(R.drawable.ic_action_recommend_up);
		    				recommendItem.setTitle(getString(R.string.MenuItemUnrecommend));
		    			} else {
		    				recommendItem.setIcon(R.drawable.ic_action_recommend_up_off);
		    				recommendItem.setTitle(getString(R.string.MenuItemRecommend));
		    			}
		    		}
	    		} else {
	    			recommendItem.setVisible(false);
	    		}
	    	}
    	}
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.blog_entry_detail, menu);
        this.menu = menu;
        // On first creation blog may still be null because setUpView runs only from onResume.
        setUpMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (getActivity() == null) {
    		return super.onOptionsItemSelected(item);
    	}
    	
    	if (item.getItemId() == R.id.recommend) {
    		// The direction is chosen by matching the item title against the two strings; the
    		// recommended flag, title and icon flip at once, while the count changes only after a
    		// successful reply in RecommendTask.
    		if (item.getTitle().equals(getString(R.string.MenuItemRecommend))) {
    			RecommendTask rt = new RecommendTask(getActivity());
    			// The final false asks RecommendTask to add a recommendation.
    			RecommendTask.Args args = rt.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), blog.getBlogKey(), false);
    			rt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    			blog.setRecommended(true);
    			item.setTitle(getString(R.string.MenuItemUnrecommend));
    			item.setIcon(R.drawable.ic_action_recommend_up);
    			return true;
			} else if (item.getTitle().equals(getString(R.string.MenuItemUnrecommend))) {
				RecommendTask rt = new RecommendTask(getActivity());
    			// The final true asks RecommendTask to remove the recommendation.
    			RecommendTask.Args args = rt.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), blog.getBlogKey(), true);
    			rt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    			blog.setRecommended(false);
    			item.setTitle(getString(R.string.MenuItemRecommend));
    			item.setIcon(R.drawable.ic_action_recommend_up_off);
    			return true;
			} else {
				Log.e(TAG, "Menu item was in an unknown state, aborting");
				return true;
			}
    	} else if (item.getItemId() == R.id.permalink) {
    		try {
    			android.content.ClipboardManager cm = (android.content.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    			// The permalink is copied as plain text labelled with the permalink header string;
    			// any failure is logged and reported with a toast.
    			android.content.ClipData c = android.content.ClipData.newPlainText(getString(R.string.BlogsPermalinkHeader), blog.getPermalink());
    			cm.setPrimaryClip(c);
    			Toast.makeText(getActivity(), R.string.BlogToastCopiedPermalink, Toast.LENGTH_SHORT).show();
    		} catch (Exception e) {
    			Log.e(TAG, "Unable to copy permalink to clipboard: " + e.getMessage());
    			Toast.makeText(getActivity(), R.string.ErrorFailedToCopyPermalink, Toast.LENGTH_SHORT).show();
    		}
    	} else if (item.getItemId() == R.id.edit) {
    		((BlogEntryDetailActivity)getActivity()).launchEditActivity(
    			idx,
    			blog.getBlogKey(),
    			blog.getBlogTitle(),
    			blog.getBlogText(),
    			blog.getCommunityKey(),
    			blog.getViewPermission(),
    			blog.getCommentPermission()
    		);
    		return true;
    	} else if (item.getItemId() == R.id.delete) {
    		displayDeleteConfirmation();
    		return true;
    	}
    	
    	// The permalink branch does not return, so after copying it also reaches the superclass
    	// handler.
    	return super.onOptionsItemSelected(item);
    }

	/**
	 * Acts only when both the bar and the blog exist, and clears the flag even if setting the
	 * title throws.
	 */
	public void updateTitle(ActionBar actionBar) {
		if (actionBar != null && blog != null) {
			try {
				actionBar.setTitle(blog.getBlogTitle());
			} catch (Exception e) {
				Log.e(TAG, "Unable to update action bar title: " + e.getMessage());
			}
			updateTitle = false;
		}
	}
    
	
    /**
     * Sends an add or remove recommendation request off the main thread, then adjusts the local
     * count and redraws on success.
     */
    public class RecommendTask extends AsyncTask<BlogEntryDetailFragment.RecommendTask.Args, Void, NetworkResponse> {
    	
    	protected class Args {
    		public String tenantCode;
    		public String blogKey;
    		public boolean isUnrecommend;
    		
    		public Args(String tenantCode, String blogKey, boolean isUnrecommend) {
				this.tenantCode = tenantCode;
				this.blogKey = blogKey;
				this.isUnrecommend = isUnrecommend;
			}
    	}
    	/**
    	 * Copied from the arguments in doInBackground so onPostExecute knows which direction ran.
    	 */
    	private boolean isUnrecommend = false;
        private Context context;

        public RecommendTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            // Only the first Args object passed to execute is used.
            Args a = args[0];
            isUnrecommend = a.isUnrecommend;
            if (a.isUnrecommend) {
            	return NetworkManager.getInstance().removeBlogEntryRecommendation(this.context, a.tenantCode, a.blogKey);
            } else {
            	return NetworkManager.getInstance().addBlogEntryRecommendation(this.context, a.tenantCode, a.blogKey);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
        	super.onPostExecute(result);
        	if (getActivity() == null) return;
        	
        	// The recommend item is re-enabled whatever the result.
        	MenuItem recommendItem = BlogEntryDetailFragment.this.menu.findItem(R.id.recommend);
        	if (recommendItem != null) {
	        	recommendItem.setEnabled(true);
	        }
        	
            if (result.success) {
            	// The count never drops below zero: from 3 an add gives 4 and a remove gives 2,
            	// while a remove at 0 leaves it at 0.
            	if (isUnrecommend && blog.getRecommendationCount() > 0) {
            		blog.setRecommendationCount(blog.getRecommendationCount() - 1);
            	} else if (!isUnrecommend) {
            		blog.setRecommendationCount(blog.getRecommendationCount() + 1);
            	}
            	
            	// setUpView re-reads the entry by idx and redraws the recommendation label with
            	// the new count.
            	setUpView();
            } else {
            	// Check to see if we are unauthenticated
                if (!result.success && result.message != null && result.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                } else {
                	// Failures whose message matches the invalid-credentials string prompt for
                	// login instead; all others are only logged.
                	Log.e(TAG, "RecommendTask failed: " + result.message);
                }
            }
        }
    }
    
    
    /**
     * Deletes the entry on the server off the main thread, then asks the hosting activity to drop
     * it from the list.
     */
    public class DeleteTask extends AsyncTask<BlogEntryDetailFragment.DeleteTask.Args, Void, NetworkResponse> {
    	
    	protected class Args {
    		public String tenantCode;
    		public String blogKey;
    		
    		public Args(String tenantCode, String blogKey) {
				this.tenantCode = tenantCode;
				this.blogKey = blogKey;
			}
    	}
        private Context context;

        public DeleteTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
			// A loading dialog is shown only when this is the last remaining entry in the list.
			if (getApplicationManager().getBlogEntries().size() == 1 && getActivity() != null) {
				LoadingDialog.newInstance(BlogEntryDetailFragment.this.getString(R.string.DialogMessageDeletingBlogEntry)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
			}
        }
        
        @Override
        protected NetworkResponse doInBackground(Args... args) {
            Args a = args[0];
            return NetworkManager.getInstance().deleteBlogEntry(this.context, a.tenantCode, a.blogKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
        	super.onPostExecute(result);
        	if (getActivity() == null) return;
        	
			// Hide the loading dialog if visible
	    	LoadingDialog ld = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
	    	if (ld != null && ld.getActivity() != null) {
				// commitAllowingStateLoss lets the dialog be removed even after the activity has
				// saved its state.
				getActivity().getSupportFragmentManager().beginTransaction().remove(ld).commitAllowingStateLoss();
			}

    		// On success BlogEntryDetailActivity removes the entry at idx; a login prompt or a log
    		// line covers the failure cases.
    		if (result.success) {
    			((BlogEntryDetailActivity)getActivity()).deleteItemAt(idx);
    		} else if (result.message != null && result.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
    			((BaseActivity)getActivity()).promptForLogin(getActivity());
    		} else {
    			Log.e(TAG, "DeleteTask failed: " + result.message);
    		}
        }
    }
}
