/*
 * Hosts the selected organization's main screen: a navigation drawer built from that
 * organization's configuration, and a content frame that swaps fragments or starts other
 * activities when a row is tapped. onCreate builds the drawer and selects a starting row. onResume
 * registers two broadcast receivers that onPause unregisters; they rebuild either the whole menu
 * or only the community rows when tenant or community data changes. setUpMenu fills mainMenu,
 * which MenuAdapter uses as its own backing list, so ListView positions, indexes into mainMenu and
 * adapter inserts all refer to the same list. The chosen row is remembered by id in
 * highlightedMenuItemId so its tint survives rows shifting when communities are inserted or
 * removed.
 */
package net.rd.android.membercentric.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.api.RDAnalytics;
import net.rd.android.membercentric.dialog.CommunityFilterDialog;
import net.rd.android.membercentric.dialog.CommunityFilterDialogListener;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.fragment.AboutFragment;
import net.rd.android.membercentric.fragment.AnnouncementsFragment;
import net.rd.android.membercentric.fragment.BlogsFragment;
import net.rd.android.membercentric.fragment.CommunityFragment;
import net.rd.android.membercentric.fragment.DashboardWidgetInfoFragment;
import net.rd.android.membercentric.fragment.DiscussionsFragment;
import net.rd.android.membercentric.fragment.EventsFragment;
import net.rd.android.membercentric.fragment.EventsentialFragment;
import net.rd.android.membercentric.fragment.InboxFragment;
import net.rd.android.membercentric.fragment.LibrariesFragment;
import net.rd.android.membercentric.fragment.OrgShortcutInfoFragment;
import net.rd.android.membercentric.fragment.PeopleFragment;
import net.rd.android.membercentric.fragment.RSSFeedFragment;
import net.rd.android.membercentric.fragment.SettingsFragment;
import net.rd.android.membercentric.fragment.TwitterFeedFragment;
import net.rd.android.membercentric.fragment.UserProfileFragment;
import net.rd.android.membercentric.fragment.VolunteerFragment;
import net.rd.android.membercentric.fragment.WebviewFragment;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Constants;
import net.rd.android.membercentric.model.CustomNavigationItem;
import net.rd.android.membercentric.model.Feed;
import net.rd.android.membercentric.model.MainMenuItem;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.room.MyOrg;
import net.rd.android.membercentric.room.MyOrgDao;
import net.rd.android.membercentric.util.Tools;

/**
 * Implements CommunityFilterDialogListener so the filter dialog opened from the communities header
 * can report the chosen filter back to this activity.
 */
public class MainActivity extends BaseActivity implements CommunityFilterDialogListener {

	/*----------------------------------------------------------------------------------*/
	/* Private Properties																*/
	/*----------------------------------------------------------------------------------*/
	private static final String TAG = "MainActivity";

	/**
	 * Fragment manager tag used when showing the community filter dialog.
	 */
	private static final String TAG_COMMUNITY_FILTER_DIALOG = "CommunityFilterDialog";

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	/**
	 * Binds the toolbar's navigation icon to the drawer; it has to be told about configuration
	 * changes and synced after creation, which onConfigurationChanged and onPostCreate do.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Last title set through setTitle; onDrawerClosed writes it back to the action bar, while
	 * mSubtitle is not restored there.
	 */
	private CharSequence mTitle;
	private CharSequence mSubtitle;

	/**
	 * Drawer rows in display order. The same list object is handed to MenuAdapter, so it is
	 * cleared and refilled in place; assigning a new list to this field would leave the adapter
	 * showing the old one.
	 */
	private ArrayList<MainMenuItem> mainMenu = new ArrayList<>();
	private MenuAdapter adapter;
	/**
	 * Id of the row last handled by selectItem; getView tints the row with this id, which stays
	 * correct even when inserted community rows move it to another position.
	 */
	private String highlightedMenuItemId = null;

	/**
	 * Shown as the action bar subtitle on most screens; set in onCreate and replaced with the long
	 * name when the tenant catalog broadcast arrives.
	 */
	private String orgName;
	/**
	 * Tenant code of the organization selected when the activity was created;
	 * updateMenuCommunities uses it to request missing community data.
	 */
	private String tenantCode;
	/**
	 * Display name of the signed-in user, reread on each setUpMenu and used as the profile row's
	 * label.
	 */
	private String userName;

	/**
	 * Both receivers are created once in onCreate and are registered only between onResume and
	 * onPause.
	 */
	private TenantCatalogUpdateReceiver tenantCatalogReceiver;
	private CommunitiesUpdateReceiver communitiesReceiver;

	/**
	 * Read from preferences in onCreate; true makes the hero photo square and scaled to fit
	 * instead of an oval crop.
	 */
	private boolean isCompany = false;
	/**
	 * Lets the first onResume skip setUpMenu, since onCreate has just built the menu.
	 */
	private boolean isFirstLoad = true;

	/**
	 * Which community list fills the communities section; starts as MINE and changes only through
	 * onCommunityFilterSelected.
	 */
	private Constants.CommunityFilter communityFilter = Constants.CommunityFilter.MINE;

	/*----------------------------------------------------------------------------------*/
	/* Protected Methods																*/
	/*----------------------------------------------------------------------------------*/
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tenantCatalogReceiver = new TenantCatalogUpdateReceiver();
		communitiesReceiver = new CommunitiesUpdateReceiver();

		// Nothing below can run without a selected organization, so the else branch sends the user
		// back to LoaderActivity instead.
		Organization org = getApplicationManager().getSelectedOrg();
		if (org != null) {
			// Update our tenant code
			tenantCode = org.getTenantCode();

			// Update our push notification info
			ApplicationManager.getInstance().registerForPush(tenantCode, null, null);

			// Set up the toolbar
			Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			orgName = org.getLongName();

			// Title precedence: a branded build always uses the app name; otherwise a non-blank
			// branded name that is not the literal text null wins; otherwise the organization's
			// long name stays.
			if (getApplicationManager().isBrandedVersion()) {
				orgName = getString(R.string.app_name);
			} else if (org.getBrandedName().trim().length() > 0 && !org.getBrandedName().equals("null")) {
				orgName = org.getBrandedName();
			}

			mTitle = orgName;

			// Set up the navigation drawer
			mDrawerLayout = findViewById(R.id.drawer_layout);
			mDrawerList = findViewById(R.id.nav_menu);

			// Single choice mode lets setItemChecked in selectItem mark exactly one row as
			// checked.
			mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

			// Set up the drawer toggle
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
				// Closing the drawer puts back the current screen's title, which the toggle may
				// have changed while it was open.
				public void onDrawerClosed(View view) {
					getSupportActionBar().setTitle(mTitle);
				}

				// Opening the drawer refreshes the inbox badge count before the user looks at it.
				public void onDrawerOpened(View drawerView) {
					updateUnreadItemsCount();
				}
			};

			mDrawerToggle.setDrawerIndicatorEnabled(true);
			mDrawerLayout.addDrawerListener(mDrawerToggle);

			isCompany = PreferencesManager.getUserIsCompany(this, tenantCode);

			// Fetch contacts and communities
			getApplicationManager().fetchContacts(tenantCode);
			// Requests each of the three community lists that updateMenuCommunities can later
			// switch between through the filter dialog.
			getApplicationManager().fetchCommunities(tenantCode, Constants.CommunityFilter.ALL);
			getApplicationManager().fetchCommunities(tenantCode, Constants.CommunityFilter.MINE);
			getApplicationManager().fetchCommunities(tenantCode, Constants.CommunityFilter.CAN_JOIN);

			// Ensure we have default dashboard items
			getApplicationManager().ensureDefaultDashboardItems(tenantCode);

			// Update the dashboard widget
			getApplicationManager().updateDashboardWidget();

			// Must run before the selection below, which indexes into the rows it builds.
			setUpMenu();

			// An extra naming a row id opens that row directly; if no row has that id nothing is
			// selected. The extra is removed afterwards so a later read of this intent does not
			// select it again.
			String defaultScreenItemId = getIntent().getStringExtra("SelectedItem");
			if (defaultScreenItemId != null) {
				for (int i = 0; i < mainMenu.size(); i++) {
					MainMenuItem item = mainMenu.get(i);
					if (item.getId().equals(defaultScreenItemId)) {
						selectItem(i);
						break;
					}
				}
				getIntent().removeExtra("SelectedItem");
			} else {
				// Find an item that we can actually select
				int index = 0;
				// Otherwise the first row that is neither a section header nor the profile hero is
				// selected; with rows profile, inbox, discussions the inbox at index 1 is chosen.
				for(MainMenuItem item : mainMenu) {
					if(item != null && item.getId() != null
							&& !item.getId().equals("_HEADER")
							&& !item.getId().equals("torino://current-tenant/user-profile")) {
						selectItem(index);
						break;
					}
					index++;
				}
			}
		} else {
			Log.w(TAG, "Org data cannot be found; returning to base state");

			// NO_HISTORY keeps the loader off the back stack once it moves on, and finishing stops
			// this activity from running with no organization.
			Intent intent = new Intent(this, LoaderActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);

			finish();
		}
	}

	/**
	 * Registers the receivers that onPause unregisters, then rechecks the selection, which can
	 * change while the activity is paused; the last viewed org is recorded and the toolbar
	 * recolored on every resume.
	 */
	protected void onResume() {
		super.onResume();

		// Register receiver for results regarding tenant catalog updates
		registerReceiver(tenantCatalogReceiver, new IntentFilter("RD_MemberCentric_TenantsUpdated"));

		// Register receiver for results regarding communities list requests
		registerReceiver(communitiesReceiver, new IntentFilter("RD_MemberCentric_Communities"));

		Organization org = getApplicationManager().getSelectedOrg();
		if (org != null) {
			FirebaseCrashlytics.getInstance().setCustomKey("TenantCode", org.getTenantCode());

			PreferencesManager.setLastViewedOrg(this, org.getTenantCode());

			setUpActionBar(getSupportActionBar(), null, org.getMainColor());

			// Later resumes rebuild the menu because settings or the tenant catalog may have
			// changed it while the activity was away.
			if (!isFirstLoad) {
				// The menu may have changed since we last displayed the activity
				setUpMenu();
			} else {
				isFirstLoad = false;
			}

			// The unread badge is refreshed whenever the adapter already exists.
			if (adapter != null) {
				updateUnreadItemsCount();
			}
		} else {
			Log.w(TAG, "Org data cannot be found; returning to base state");

			Intent intent = new Intent(this, LoaderActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);

			finish();
		}
	}

	protected void onPause() {
		// Unregisters the two receivers registered in onResume; the calls have to stay paired,
		// because unregistering a receiver that is not registered throws.
		unregisterReceiver(tenantCatalogReceiver);
		unregisterReceiver(communitiesReceiver);
		super.onPause();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the drawer toggle adjust its indicator after rotation and similar configuration
		// changes.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer icon with the drawer's open state once the view hierarchy has been
		// restored.
		mDrawerToggle.syncState();
	}

	/*----------------------------------------------------------------------------------*/
	/* Private Methods																	*/
	/*----------------------------------------------------------------------------------*/
	private void setUpMenu() {
		// Rebuilds every row from scratch: server menu items, custom links, feeds, tools, saved
		// organizations and info rows. It then drops disabled features and reinserts the
		// communities section. Clearing in place keeps the adapter pointing at this list.
		mainMenu.clear();

		String label;

		Organization org = getApplicationManager().getSelectedOrg();

		// Server-defined items are matched by id, and each known id gets its drawer icon here; ids
		// not listed in the switch are dropped.
		List<MainMenuItem> menuItems = org.getMenuItems();

		userName = PreferencesManager.getLoggedInAsDisplayName(this, org.getTenantCode());

		for (MainMenuItem item : menuItems) {
			switch (item.getId()) {
				// The profile row becomes the hero banner. Its label is the user's display name,
				// or a generic profile label when none is stored, and it has no icon.
				case "torino://current-tenant/user-profile":
					if (TextUtils.isEmpty(userName)) {
						label = getString(R.string.MainMenuProfileLabel);
					} else {
						label = userName;
					}
					mainMenu.add(new MainMenuItem("torino://current-tenant/user-profile", label, 0));
					break;

				case "torino://current-tenant/inbox":
					mainMenu.add(new MainMenuItem(item.getId(), item.getLabel(), R.drawable.nav_inbox));
					break;

				case "torino://current-tenant/all-discussions":
					mainMenu.add(new MainMenuItem(item.getId(), item.getLabel(), R.drawable.nav_chat));
					break;

				case "torino://current-tenant/people":
					mainMenu.add(new MainMenuItem(item.getId(), item.getLabel(), R.drawable.nav_users2));
					break;

				case "torino://current-tenant/events":
					mainMenu.add(new MainMenuItem(item.getId(), item.getLabel(), R.drawable.nav_calendar));
					break;

				case "torino://current-tenant/volunteer":
					mainMenu.add(new MainMenuItem(item.getId(), item.getLabel(), R.drawable.nav_hand));
					// Copies the server's volunteer label onto the organization object as a side
					// effect of building the menu.
					org.setVolunteerLabel(item.getLabel());
					break;

				case "torino://current-tenant/announcements":
					// Announcements keep the item's data, which selectItem passes to the fragment
					// as typeKeys.
					mainMenu.add(new MainMenuItem(item.getId(), item.getLabel(), item.getData(), R.drawable.nav_megaphone));
					break;

				case "torino://current-tenant/blog":
					mainMenu.add(new MainMenuItem(item.getId(), item.getLabel(), R.drawable.nav_browser));
					break;

				case "torino://current-tenant/library":
					mainMenu.add(new MainMenuItem(item.getId(), item.getLabel(), R.drawable.nav_book));
					break;

				case "torino://current-tenant/launch/eventsential":
					// Only display Eventsential if the org has the data needed to launch it
					if (!TextUtils.isEmpty(org.getEsPackageId())) {
						mainMenu.add(new MainMenuItem(item.getId(), item.getLabel(), R.drawable.nav_bank));
					}
					break;
			}
		}

		// Add any custom navigation items
		ArrayList<CustomNavigationItem> customNavigationItems = org.getCustomNavigationItems();
		// Custom ids carry the index in the custom list, so the third item becomes custom_2. The
		// icon is looked up by drawable name, and getIdentifier returns 0 when no drawable has
		// that name.
		for (int i = 0; i < customNavigationItems.size(); i++) {
			CustomNavigationItem navItem = customNavigationItems.get(i);
			if (navItem != null) {
				mainMenu.add(new MainMenuItem("custom_" + i, navItem.getLabel(), getResources().getIdentifier(navItem.getIcon(), "drawable", getPackageName())));
			}
		}

		// Add feeds configured for this organization
		if (!org.getFeeds().isEmpty()) {
			// The News header is added only when feeds exist; updateMenuCommunities looks for this
			// header by its label to place the communities section.
			mainMenu.add(new MainMenuItem("_HEADER", getString(R.string.MainMenuNewsLabel), null, 0));

			// One counter is shared by both feed types and advances only for twitter and rss
			// feeds. Feeds of types twitter, rss, twitter get ids ending twitter0, rss1 and
			// twitter2, and feeds of other types are skipped without leaving a gap.
			int feedCounter = 0;
			for (Feed feed : org.getFeeds()) {
				if (feed.getType().equals("twitter")) {
					mainMenu.add(new MainMenuItem("torino://current-tenant/twitter" + feedCounter, feed.getName(), feed, R.drawable.nav_soc_twitter));
					feedCounter++;
				} else if (feed.getType().equals("rss")) {
					mainMenu.add(new MainMenuItem("torino://current-tenant/rss" + feedCounter, feed.getName(), feed, R.drawable.nav_newspaper));
					feedCounter++;
				}
			}
		}

		// The Tools header is always added, so it serves as the fallback anchor for the
		// communities section.
		mainMenu.add(new MainMenuItem("_HEADER", getString(R.string.MainMenuToolsLabel), null, 0));

		// Add "View Site" button if this org has a custom url
		if (!TextUtils.isEmpty(org.getCommunityUrl())) {
			mainMenu.add(new MainMenuItem("torino://current-tenant/view-site", getString(R.string.MainMenuViewSiteLabel), R.drawable.nav_globe));
		}

		mainMenu.add(new MainMenuItem("torino://current-tenant/about", getString(R.string.MainMenuHelpLabel), R.drawable.nav_question));
		mainMenu.add(new MainMenuItem("torino://current-tenant/settings", getString(R.string.MainMenuSettingsLabel), R.drawable.nav_gear));
		mainMenu.add(new MainMenuItem("torino://current-tenant/refresh", getString(R.string.MainMenuRefreshLabel), R.drawable.nav_repeat));
		mainMenu.add(new MainMenuItem("torino://current-tenant/logout", getString(R.string.MainMenuLogoutLabel), R.drawable.nav_logout));

		// Check if this is a branded app
		if (!getApplicationManager().isBrandedVersion()) {
			// Only non-branded builds list the saved organizations from the local database,
			// marking the current one by tenant code, followed by an add row.
			mainMenu.add(new MainMenuItem("_HEADER", getString(R.string.MainMenuMyOrgsLabel), null, 0));

			MyOrgDao myOrgDao = getApplicationManager().getUserDataDb().myOrgDao();
			List<MyOrg> myOrgs = myOrgDao.getAll();
			for (MyOrg myOrg : myOrgs) {
				if (org.getTenantCode().equals(myOrg.getTenantCode())) {
					mainMenu.add(new MainMenuItem("my-org-selected", myOrg.getLongName(), myOrg, R.drawable.nav_selected));
				} else {
					mainMenu.add(new MainMenuItem("my-org-unselected", myOrg.getLongName(), myOrg, R.drawable.nav_empty));
				}
			}

			mainMenu.add(new MainMenuItem("my-org-add", getString(R.string.MainMenuMyOrgsAddLabel), 0, R.drawable.nav_add));
		}

		mainMenu.add(new MainMenuItem("dashboard-widget", getString(R.string.MainMenuDashboardWidgetLabel), null, 0));

		// The shortcut info row needs API 25 or later, a non-branded build and a purchase level of
		// exactly 4000.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && !getApplicationManager().isBrandedVersion() && (org.getPurchaseLevel() == 4000)) {
			mainMenu.add(new MainMenuItem("org-shortcut", getString(R.string.MainMenuOrgShorcutLabel), null, 0));
		}

		// Remove items associated with features that have been disabled
		ArrayList<String> disabledMenuItems = org.getDisabledMenuItems();
		// Disabled features are removed after all rows are built. Only these eight ids are
		// checked, so custom, feed and tool rows are never removed here. Matches are collected
		// first because removing inside the for-each loop would throw
		// ConcurrentModificationException.
		ArrayList<MainMenuItem> itemsToRemove = new ArrayList<>();

		for(MainMenuItem item : mainMenu) {
			String id = item.getId();
			if(id.equalsIgnoreCase("torino://current-tenant/announcements") && disabledMenuItems.contains("torino://current-tenant/announcements")
					|| id.equalsIgnoreCase("torino://current-tenant/blog") && disabledMenuItems.contains("torino://current-tenant/blog")
					|| id.equalsIgnoreCase("torino://current-tenant/events") && disabledMenuItems.contains("torino://current-tenant/events")
					|| id.equalsIgnoreCase("torino://current-tenant/inbox") && disabledMenuItems.contains("torino://current-tenant/inbox")
					|| id.equals("torino://current-tenant/library") && disabledMenuItems.contains("torino://current-tenant/library")
					|| id.equals("torino://current-tenant/people") && disabledMenuItems.contains("torino://current-tenant/people")
					|| id.equals("torino://current-tenant/user-profile") && disabledMenuItems.contains("torino://current-tenant/user-profile")
					|| id.equals("torino://current-tenant/volunteer") && disabledMenuItems.contains("torino://current-tenant/volunteer")) {
				itemsToRemove.add(item);
			}
		}

		mainMenu.removeAll(itemsToRemove);

		// The adapter is created once, on mainMenu itself; later rebuilds only notify it.
		if (adapter == null) {
			adapter = new MenuAdapter(this, mainMenu);
			mDrawerList.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		// Clearing the list also removed the community rows, so they are reinserted here under the
		// current filter.
		updateMenuCommunities(false);

		// Clicks go to selectItem with the row's position, which is also its index in mainMenu
		// because the adapter shares that list.
		mDrawerList.setOnItemClickListener((parent, view, position, id) -> selectItem(position));
	}

	private void selectItem(int position) {
		// Opens the screen for a row: most ids replace the fragment in content_frame and set title
		// and subtitle, while some start other activities or a dialog. Only branches that set
		// isClickHandled change the highlighted row. The drawer is closed at the end unless the
		// organization switch returns early or an exception reaches the outer catch.
		Organization selectedOrg = getApplicationManager().getSelectedOrg();

		if (selectedOrg == null) {
			return;
		}

		try {
			// Position indexes mainMenu directly; an out-of-range position throws and lands in the
			// outer catch.
			MainMenuItem selectedItem = mainMenu.get(position);
			if (selectedItem != null) {
				Fragment fragment;
				String itemId = selectedItem.getId();

				boolean isClickHandled = false;

				if (itemId.equals("torino://current-tenant/user-profile")) {
					isClickHandled = true;

					String profileUserName;

					// In fake-data mode the title uses a generated name instead of the row label.
					if (!getApplicationManager().getUseFakeData()) {
						profileUserName = selectedItem.getLabel();
						setTitle(profileUserName, orgName);
					} else {
						profileUserName = Tools.getFakeUserName();
						setTitle(profileUserName, orgName);
					}

					fragment = new UserProfileFragment();

					Bundle args = new Bundle();
					// An empty ContactKey is passed when the signed-in user's own profile is
					// opened from the drawer.
					args.putString("ContactKey","");
					fragment.setArguments(args);

					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "UserProfileFragment").commit();
				} else if (itemId.equals("torino://current-tenant/inbox")) {
					isClickHandled = true;

					setTitle(selectedItem.getLabel(), orgName);

					fragment = new InboxFragment();

					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "UserProfileFragment").commit();
				} else if (itemId.equals("torino://current-tenant/all-discussions")) {
					isClickHandled = true;

					setTitle(getString(R.string.DiscussionsActivityLabel), getString(R.string.DiscussionsHeaderAllCommunities));

					fragment = new DiscussionsFragment();

					Bundle args = new Bundle();
					// The key all is sent together with the all-communities header text as the
					// discussion name.
					args.putString("DiscussionKey", "all");
					args.putString("DiscussionName", getString(R.string.DiscussionsHeaderAllCommunities));
					fragment.setArguments(args);

					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "DiscussionsFragment").commit();
				} else if (itemId.equals("torino://current-tenant/people")) {
					isClickHandled = true;

					setTitle(selectedItem.getLabel(), orgName);

					fragment = new PeopleFragment();

					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "PeopleFragment").commit();
				} else if (itemId.equals("torino://current-tenant/events")) {
					isClickHandled = true;

					setTitle(selectedItem.getLabel(), orgName);

					fragment = new EventsFragment();

					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "EventsFragment").commit();
				} else if (itemId.equals("torino://current-tenant/announcements")) {
					isClickHandled = true;

					setTitle(selectedItem.getLabel(), orgName);

					fragment = new AnnouncementsFragment();

					Bundle args = new Bundle();
					// typeKeys comes from the server item's data copied in setUpMenu; if that data
					// is not a String, the cast throws into the outer catch.
					args.putString("typeKeys", (String)selectedItem.getData());
					fragment.setArguments(args);

					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "AnnouncementsFragment").commit();
				} else if (itemId.contains("torino://current-tenant/twitter")) {
					isClickHandled = true;

					try {
						setTitle(selectedItem.getLabel(), orgName);

						// The Feed stored on the row supplies URL and name. Any failure here shows
						// a short load-error toast instead of reaching the outer catch.
						Feed feed = (Feed) selectedItem.getData();

						fragment = new TwitterFeedFragment();

						Bundle args = new Bundle();
						args.putString("URL", feed.getUrl());
						args.putString("Name", feed.getName());
						fragment.setArguments(args);

						FragmentManager fragmentManager = getSupportFragmentManager();
						fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "TwitterFeedFragment").commit();
					} catch (Exception e) {
						Toast toast = Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT);
						toast.show();
					}
				} else if (itemId.contains("torino://current-tenant/rss")) {
					isClickHandled = true;

					try {
						setTitle(selectedItem.getLabel(), orgName);

						Feed feed = (Feed) selectedItem.getData();

						fragment = new RSSFeedFragment();

						Bundle args = new Bundle();
						args.putString("URL", feed.getUrl());
						args.putString("Name", feed.getName());
						fragment.setArguments(args);

						FragmentManager fragmentManager = getSupportFragmentManager();
						fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "RSSFeedFragment").commit();
					} catch (Exception e) {
						Toast toast = Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT);
						toast.show();
					}
				} else if (itemId.equals("torino://current-tenant/library")) {
					isClickHandled = true;

					try {
						setTitle(selectedItem.getLabel(), orgName);

						fragment = new LibrariesFragment();

						FragmentManager fragmentManager = getSupportFragmentManager();
						fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "LibrariesFragment").commit();
					} catch (Exception e) {
						Toast toast = Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT);
						toast.show();
					}
				} else if (itemId.equals("torino://current-tenant/blog")) {
					isClickHandled = true;

					try {
						setTitle(selectedItem.getLabel(), orgName);

						fragment = new BlogsFragment();

						FragmentManager fragmentManager = getSupportFragmentManager();
						fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "BlogsFragment").commit();
					} catch (Exception e) {
						Toast toast = Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT);
						toast.show();
					}
				} else if (itemId.equals("torino://current-tenant/volunteer")) {
					isClickHandled = true;

					try {
						setTitle(selectedItem.getLabel(), orgName);

						fragment = new VolunteerFragment();

						FragmentManager fragmentManager = getSupportFragmentManager();
						fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "VolunteerFragment").commit();
					} catch (Exception e) {
						Toast toast = Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT);
						toast.show();
					}
				} else if (itemId.equals("torino://current-tenant/launch/eventsential")) {
					isClickHandled = true;

					// Eventsential opens as an external app when its package is installed;
					// otherwise an in-app fragment is shown instead.
					boolean isEventsentialInstalled = false;

					try {
						// Installed packages are scanned for the organization's package id; a
						// failure while scanning is logged and treated as not installed.
						final List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);
						for (PackageInfo installedPackage : installedPackages) {
							if (installedPackage.packageName.equals(selectedOrg.getEsPackageId())) {
								isEventsentialInstalled = true;
								break;
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "Exception caught while attempting to search for Eventsential on the device: " + e.getMessage());
					}

					if (isEventsentialInstalled) {
						String esAppName = selectedOrg.getEsAppName();
						String esPackageId = selectedOrg.getEsPackageId();
						Long esOrgId = selectedOrg.getEsOrgId();

						try {
							Intent launchFromPackage = getPackageManager().getLaunchIntentForPackage(esPackageId);
							if (launchFromPackage != null) {
								launchFromPackage.setAction(Intent.ACTION_MAIN);
								launchFromPackage.addCategory(Intent.CATEGORY_LAUNCHER);
								// MULTIPLE_TASK together with NEW_TASK starts the other app in a
								// task of its own.
								launchFromPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								// Tell the Eventsential system which organization we're interested in
								if (esOrgId > 0) {
									launchFromPackage.putExtra("TenantId", esOrgId);
								}

								startActivity(launchFromPackage);
							} else {
								// A missing launch intent is turned into an exception so it shares
								// the catch below, which shows a toast with [AppName] replaced by
								// the app name.
								throw new UnsupportedOperationException("No launch intent for package id " + esPackageId);
							}
						} catch (Exception e) {
							Log.e(TAG, "Unable to launch Eventsential: " + e.getMessage());

							// Exceptions without a message would log only null above, so their
							// stack trace is printed as well.
							if (e.getMessage() == null) {
								e.printStackTrace();
							}

							String errorMessage = getResources().getString(R.string.ErrorUnableToLaunchEventsential);
							errorMessage = errorMessage.replace("[AppName]", esAppName);

							Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
						}
					} else {
						setTitle(selectedItem.getLabel(), orgName);

						fragment = new EventsentialFragment();

						FragmentManager fragmentManager = getSupportFragmentManager();
						fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "EventsentialFragment").commit();
					}
				} else if (itemId.equals("torino://current-tenant/view-site")) {
					isClickHandled = true;

					try {
						String orgUrl = selectedOrg.getCommunityUrl();
						if (!orgUrl.startsWith("http")) {
							orgUrl = "http://" + orgUrl;
						}

						Uri url = null;

						try {
							// A failure in the SSO link helper is turned into a null URL, which
							// leads to the same error toast as any other failure.
							url = Tools.ssoLinkForOrg(orgUrl, selectedOrg, this);
						} catch (Exception e) {
							url = null;
						}

						if (url != null) {
							Intent urlIntent = new Intent(Intent.ACTION_VIEW, url);
							startActivity(urlIntent);
						} else {
							Toast.makeText(this, getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Toast.makeText(this, getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
					}
				} else if (itemId.startsWith("custom")) {
					isClickHandled = true;

					try {
						// The URL is looked up again by the row's label, not by the index in the
						// custom id, and wrapped as an SSO link. Any failure, including a null
						// link, shows a load-error toast.
						Uri url = Tools.ssoLinkForOrg(selectedOrg.getCustomNavUrlByLabel(selectedItem.getLabel()), selectedOrg, this);

						setTitle(selectedItem.getLabel(), orgName);

						fragment = new WebviewFragment();
						((WebviewFragment) fragment).url = url.toString();

						FragmentManager fragmentManager = getSupportFragmentManager();
						fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "WebViewFragment").commit();
					} catch (Exception e) {
						Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT).show();
					}
				} else if (itemId.equals("torino://current-tenant/about")) {
					isClickHandled = true;

					setTitle(selectedItem.getLabel(), orgName);

					fragment = new AboutFragment();

					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "AboutFragment").commit();
				} else if (itemId.startsWith("torino://current-tenant/community-")) {
					isClickHandled = true;

					// We use startsWith() here because the item ID contains the Community Key
					String communityKey = itemId;
					// Stripping the prefix leaves the community key; the prefix followed by 42
					// gives key 42.
					communityKey = communityKey.replace("torino://current-tenant/community-", "");

					// Community screens show the communities label as title and the community name
					// as subtitle.
					setTitle(getString(R.string.CommunitiesActivityLabel), selectedItem.getLabel());

					fragment = new CommunityFragment();

					Bundle args = new Bundle();
					args.putString("CommunityKey", communityKey);
					args.putString("CommunityName", selectedItem.getLabel());
					fragment.setArguments(args);

					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "CommunityFragment").commit();
				} else if (itemId.equals("torino://current-tenant/settings")) {
					isClickHandled = true;

					setTitle(selectedItem.getLabel(), orgName);

					fragment = new SettingsFragment();

					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "SettingsFragment").commit();
				} else if (itemId.equals("torino://current-tenant/refresh")) {
					// Refresh asks for confirmation and leaves highlightedMenuItemId unchanged, so
					// the current screen's row keeps its tint.
					YesNoDialog dialog = YesNoDialog.newInstance(this,
							0,
							getString(R.string.DialogMessageResyncWarningTitle),
							getString(R.string.DialogMessageResyncWarning),
							getString(android.R.string.yes),
							getString(android.R.string.no));
					dialog.setYesNoDialogListener(new YesNoDialogListener() {
						public void onPositiveActionSelected() {
							// The dialog is found again by its tag and removed with
							// commitAllowingStateLoss, so dismissal still goes through if state
							// was already saved.
							YesNoDialog dialog = (YesNoDialog)getSupportFragmentManager().findFragmentByTag("YesNoDialog");
							if ((dialog != null) && (dialog.getActivity() != null)) {
								dialog.getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
							}

							// Refetches the tenant catalog, the user profile with the force flag
							// set, and the communities for the current filter. The receivers
							// registered in onResume rebuild the menu when broadcasts of their
							// actions arrive.
							getApplicationManager().fetchTenantCatalog();

							getApplicationManager().fetchUserProfile(selectedOrg.getTenantCode(), true);

							getApplicationManager().fetchCommunities(selectedOrg.getTenantCode(), communityFilter);
						}

						public void onNegativeActionSelected() {
							YesNoDialog dialog = (YesNoDialog)getSupportFragmentManager().findFragmentByTag("YesNoDialog");
							if ((dialog != null) && (dialog.getActivity() != null)) {
								dialog.getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
							}
						}

					});
					dialog.show(getSupportFragmentManager(), "YesNoDialog");
				} else if (itemId.equals("torino://current-tenant/logout")) {
					// The tenant code is read before the selection is cleared below, since every
					// cleanup step needs it.
					String lastSelectedTenantCode = getApplicationManager().getSelectedOrg().getTenantCode();

					// Release our tracking session
					RDAnalytics.getInstance().endSession(this);

					// Remove organization login data
					MyOrgDao myOrgDao = getApplicationManager().getUserDataDb().myOrgDao();
					// Deleting the saved org row before the getAll call below keeps the logged-out
					// org out of the count that picks the next screen.
					MyOrg myOrg = myOrgDao.get(lastSelectedTenantCode);
					if (myOrg != null) {
						myOrgDao.delete(myOrg);
					}

					// Remove our dynamic shortcut
					getApplicationManager().removeDynamicShortcut("ds-" + lastSelectedTenantCode);

					// Unregister push notifications
					getApplicationManager().unregisterForPush(lastSelectedTenantCode);

					// Remove cached credential data
					PreferencesManager.clearCachedData(this, lastSelectedTenantCode);
					NetworkManager.getInstance().clearAllCachedData(lastSelectedTenantCode);

					// Clear out our last-selected organization
					getApplicationManager().destroyAllCachedTenantData();
					// With the selection cleared, onCreate and onResume of any MainActivity send
					// the user to LoaderActivity.
					getApplicationManager().setSelectedOrg(null);

					// If this is *not* a branded app, the user should be brought to the
					// "force organization selection" screen (if they have other orgs they
					// are a member of, that is) or the "search for org(s)" screen.
					// If this *is* a branded app, return to the login activity.
					if (!getApplicationManager().isBrandedVersion()) {
						// CLEAR_TASK together with finishAffinity leaves only the new screen;
						// NoAutoLogin is sent only to the search screen.
						List<MyOrg> orgs = myOrgDao.getAll();
						if (orgs == null || orgs.isEmpty()) {
							Intent intent = new Intent(this, OrgSearchActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.putExtra("NoAutoLogin", true);
							startActivity(intent);

							finishAffinity();
						} else {
							Intent intent = new Intent(this, OrgForceSelectionActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);

							finishAffinity();
						}
					} else {
						Intent intent = new Intent(this, LoginActivity.class);
						intent.putExtra("TenantCode", lastSelectedTenantCode);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);

						finishAffinity();
					}
				} else if (itemId.equals("my-org-selected")) {
					// Already the selected organization; nothing to do
				} else if (itemId.equals("my-org-unselected")) {
					try {
						// The row's data is the MyOrg saved when the menu was built, and its
						// tenant code is used to find the full organization.
						MyOrg myOrg = (MyOrg) selectedItem.getData();
						if (myOrg != null) {
							Organization org = getApplicationManager().getOrg(myOrg.getTenantCode());
							if (org != null) {
								// Stop our tracking session for the current organization
								RDAnalytics.getInstance().endSession(this);

								Log.d(TAG, "Attempting to switch to " + org.getShortName());
								getApplicationManager().setSelectedOrg(org);

								// Start a new session for the newly-selected organization
								RDAnalytics.getInstance().startSession(this);

								// A fresh MainActivity is started in a new task for the newly
								// selected org, and this task is ended: finishAndRemoveTask on API
								// 21 and later, finishAffinity before that.
								Intent intent = new Intent(this, MainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								startActivity(intent);

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									finishAndRemoveTask();
								} else {
									finishAffinity();
								}
							} else {
								Log.e(TAG, "Could not find organization " + myOrg.getTenantCode() + " in master list");
							}
							// Returns without closing the drawer whenever the row had MyOrg data,
							// whether or not the switch happened.
							return;
						} else {
							Log.e(TAG, "Could not retrieve organization data from menu item tag");
						}
					} catch (Exception e) {
						Log.e(TAG, "Failed to load organization: " + e.getMessage());
					}
				} else if (itemId.equals("my-org-add")) {
					// Adding an organization opens another activity and leaves the highlight
					// unchanged.
					Intent intent = new Intent(this, OrgAddActivity.class);
					startActivity(intent);
				} else if (itemId.equals("dashboard-widget")) {
					isClickHandled = true;

					setTitle(selectedItem.getLabel(), orgName);

					fragment = new DashboardWidgetInfoFragment();

					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "DashboardWidgetInfoFragment").commit();
				} else if (itemId.equals("org-shortcut")) {
					isClickHandled = true;

					setTitle(selectedItem.getLabel(), orgName);

					fragment = new OrgShortcutInfoFragment();

					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "OrgShortcutInfoFragment").commit();
				} else {
					// Any other id still counts as handled and becomes the highlighted row.
					isClickHandled = true;
				}

				if (isClickHandled) {
					// Both the checked position and the highlighted id are updated; the id drives
					// the tint in getView, and the notify call redraws rows with the new colors.
					highlightedMenuItemId = itemId;
					// Highlight the selected item
					mDrawerList.setItemChecked(position, true);
					adapter.notifyDataSetChanged();
					mDrawerList.refreshDrawableState();
				}

				mDrawerLayout.closeDrawer(mDrawerList);
			} else {
				Log.e(TAG, "Couldn't load menu item");
			}
		} catch (Exception e) {
			// Any exception from the branches above is logged here, and the drawer stays open.
			Log.e(TAG, "Exception thrown when attempting to load menu item: " + e.getMessage());
		}
	}

	public void updateMenuCommunities(boolean displayFetchingMessage) {
		// Returns if setUpMenu has not created the adapter yet, since inserts go through it.
		if(adapter == null) {
			// Stop if the adapter hasn't been created yet
			return;
		}

		List<Community> communities;
		String communityFilterName;

		// The filter decides which cached list fills the section and which label its header shows.
		if (communityFilter == Constants.CommunityFilter.MINE) {
			communities = getApplicationManager().getMyCommunities();
			communityFilterName = getString(R.string.CommunityFilterDialogMine);
		} else if (communityFilter == Constants.CommunityFilter.CAN_JOIN) {
			communities = getApplicationManager().getJoinableCommunities();
			communityFilterName = getString(R.string.CommunityFilterDialogCanJoin);
		} else {
			communities = getApplicationManager().getAllCommunities();
			communityFilterName = getString(R.string.CommunityFilterDialogAll);
		}

		// Remove current menu items referencing communities
		ListIterator<MainMenuItem> iterator = mainMenu.listIterator();
		ArrayList<MainMenuItem> itemsToRemove = new ArrayList<>();
		MainMenuItem item;

		// Old community rows and their header are always removed first, so a rebuild never
		// duplicates them and a filter change drops the previous list.
		while (iterator.hasNext()) {
			item = iterator.next();
			if (item.getId().equals("_COMMUNITIES_HEADER") || item.getId().startsWith("torino://current-tenant/community-")) {
				itemsToRemove.add(item);
			}
		}

		mainMenu.removeAll(itemsToRemove);

		// With no data yet, the section stays removed and a fetch is requested; the communities
		// receiver calls this method again when that broadcast arrives.
		if (communities == null) {
			// We don't have community data - request that, and exit.
			getApplicationManager().fetchCommunities(tenantCode, communityFilter);

			if (displayFetchingMessage) {
				Toast toast = Toast.makeText(this, getString(R.string.DialogMessageLoadingCommunities), Toast.LENGTH_SHORT);
				toast.show();
			}

			return;
		}

		// If this boolean is false, we didn't find a section in the menu that should
		// have a list of communities listed below
		boolean sectionFound = false;

		// Determine where in the menu we should display the list of communities
		int menuPosition = 1;
		// menuPosition ends one past the News header's index: it starts at 1 and grows by one per
		// earlier row. For rows profile, inbox, events, News it stops at 4, so the header goes in
		// at index 3 ahead of News and the communities follow at 4, 5 and onward.
		iterator = mainMenu.listIterator();
		while (iterator.hasNext() && !sectionFound) {
			item = iterator.next();
			if (item.getId().equals("_HEADER") && item.getLabel().equals(getString(R.string.MainMenuNewsLabel))) {
				sectionFound = true;
			} else {
				menuPosition++;
			}
		}

		// Without feeds there is no News header, so the search repeats for the Tools header, which
		// setUpMenu always adds. Headers are matched by their localized label text.
		if (!sectionFound) {
			iterator = mainMenu.listIterator();
			menuPosition = 1;
			while (iterator.hasNext() && !sectionFound) {
				item = iterator.next();
				if (item.getId().equals("_HEADER") && item.getLabel().equals(getString(R.string.MainMenuToolsLabel))) {
					sectionFound = true;
				} else {
					menuPosition++;
				}
			}
		}

		if (menuPosition > 0) {
			int menuInsertionLocation = menuPosition;
			String communityKey;
			String communityName;

			// Add our parent menu item
			MainMenuItem communitiesHeader = new MainMenuItem("_COMMUNITIES_HEADER", communityFilterName, Integer.valueOf(0), 0);
			// adapter.insert writes into mainMenu as well, because the adapter was built on that
			// list.
			adapter.insert(communitiesHeader, menuInsertionLocation - 1);

			// Iterate through the list of communities and add a new menu item for each community
			for (Community community : communities) {
				communityKey = community.getCommunityKey();
				communityName = community.getCommunityName();

				// Each community goes right after the previous one, so the section keeps the
				// list's order and the header stays above it.
				adapter.insert(new MainMenuItem("torino://current-tenant/community-" + communityKey, communityName, R.drawable.nav_users3), menuInsertionLocation);
				menuInsertionLocation++;
			}
		}

		adapter.notifyDataSetChanged();
	}

	private void updateUnreadItemsCount() {
		// Does nothing without a selected org, which can be cleared by logout while the activity
		// is still around.
		Organization selectedOrg = getApplicationManager().getSelectedOrg();
		if (selectedOrg == null) {
			return;
		}

		if (adapter != null) {
			// The badge shows the count stored in preferences. A non-forced profile fetch is also
			// requested each time the drawer opens or the activity resumes.
			adapter.unreadItems = PreferencesManager.getUnreadMessageCount(this, selectedOrg.getTenantCode());
			adapter.notifyDataSetChanged();
		}

		getApplicationManager().fetchUserProfile(selectedOrg.getTenantCode(), false);
	}

	private void displayCommunityFilterDialog() {
		// The activity registers itself as the listener so the chosen filter comes back through
		// onCommunityFilterSelected.
		CommunityFilterDialog communityFilterDialog = CommunityFilterDialog.newInstance(this);
		communityFilterDialog.setCommunityFilterDialogListener(this);
		communityFilterDialog.show(getSupportFragmentManager(), TAG_COMMUNITY_FILTER_DIALOG);
	}

	/*----------------------------------------------------------------------------------*/
	/* Implemented Interface Methods													*/
	/*----------------------------------------------------------------------------------*/
	@Override
	public void onCommunityFilterSelected(Constants.CommunityFilter communityFilter) {
		// Choosing the current filter again does nothing. A new filter rebuilds the section and
		// shows the loading toast if that list has not been fetched yet.
		if (communityFilter != this.communityFilter) {
			this.communityFilter = communityFilter;
			updateMenuCommunities(true);
		}
	}

	/*----------------------------------------------------------------------------------*/
	/* Public Methods																	*/
	/*----------------------------------------------------------------------------------*/
	public void onBackPressed() {
		// Back closes an open drawer before it leaves the activity.
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			super.onBackPressed();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes taps on the toolbar's drawer icon; other items fall through to the
		// base class.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}

	/*----------------------------------------------------------------------------------*/
	/* Support Methods																	*/
	/*----------------------------------------------------------------------------------*/
	public void setTitle(CharSequence title, CharSequence subtitle) {
		// Title and subtitle are stored before the null check, so onDrawerClosed can restore the
		// title even if no action bar existed at the time.
		mTitle = title;
		mSubtitle = subtitle;
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(mTitle);
			ab.setSubtitle(mSubtitle);
		}
	}

	/*----------------------------------------------------------------------------------*/
	/* Handler Methods																	*/
	/*----------------------------------------------------------------------------------*/
	public class TenantCatalogUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When the catalog changes, the toolbar color and orgName follow the selected org.
			// orgName takes the long name here, not the branded or app name chosen in onCreate,
			// and shows as subtitle only on screens opened afterwards.
			Organization org = getApplicationManager().getSelectedOrg();
			if (org != null) {
				setUpActionBar(getSupportActionBar(), null, org.getMainColor());
				orgName = org.getLongName();
			}

			// This happens when the tenant catalog updates so the menu may have changed.
			setUpMenu();
		}
	}

	public class CommunitiesUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any communities broadcast redraws just the community section under the current
			// filter, leaving the rest of the menu alone.
			updateMenuCommunities(false);
		}
	}

	/*----------------------------------------------------------------------------------*/
	/* Support Classes																	*/
	/*----------------------------------------------------------------------------------*/
	private class MenuAdapter extends ArrayAdapter<MainMenuItem> {
		/**
		 * Context used for preferences and image loading in getView.
		 */
		private Context context;
		/**
		 * Unread inbox count written by updateUnreadItemsCount; the inbox badge appears only when
		 * it is above 0.
		 */
		public int unreadItems = 0;

		public MenuAdapter(Context context, List<MainMenuItem> menuItems) {
			// The list passed in becomes the adapter's backing list, which here is mainMenu.
			super(context, R.layout.navigation_menu_item, menuItems);
			this.context = context;
		}

		@Override
		public boolean isEnabled(int position) {
			// Headers report themselves disabled, so the ListView does not deliver clicks for
			// them.
			MainMenuItem item = getItem(position);
			return ((item != null) && (item.getId() != null) && !item.getId().equals("_HEADER") && !item.getId().equals("_COMMUNITIES_HEADER"));
		}

		public View getView(int index, View convertView, ViewGroup parent) {
			// Every row uses one layout with hero, header and content sections. Each branch below
			// sets all three visibilities, because a recycled view may have shown a different kind
			// of row.
			View rowView = convertView;

			MainMenuItem item = getItem(index);
			Organization org = getApplicationManager().getSelectedOrg();

			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.navigation_menu_item, parent, false);
			}

			LinearLayout content = rowView.findViewById(R.id.content);
			LinearLayout header = rowView.findViewById(R.id.header);
			TextView label = rowView.findViewById(R.id.label);
			ImageView icon = rowView.findViewById(R.id.icon);
			TextView badge = rowView.findViewById(R.id.badgeLabel);

			// View holder for headers (Always have ID prefixed with an underscore)
			TextView headerTitle = rowView.findViewById(R.id.headerTitle);
			ImageView orgLogo = rowView.findViewById(R.id.orgLogo);
			ImageView filterButton = rowView.findViewById(R.id.filterButton);

			// View holder for hero row
			FrameLayout hero = rowView.findViewById(R.id.hero);
			RoundedImageView heroPhoto = rowView.findViewById(R.id.heroPhoto);
			TextView heroTitle = rowView.findViewById(R.id.heroTitle);
			TextView heroSubtitle = rowView.findViewById(R.id.heroSubtitle);

			if (item != null) {
				// The row is tagged with its item id.
				rowView.setTag(item.getId());
			} else {
				rowView.setTag(null);
			}

			if (item.getId().equals("torino://current-tenant/user-profile")) {
				hero.setVisibility(View.VISIBLE);
				content.setVisibility(View.GONE);
				header.setVisibility(View.GONE);

				String photoUrl = PreferencesManager.getLoggedInAsPhoto(context, org.getTenantCode());
				// A stored photo URL equal to the text null is treated as missing.
				if (!TextUtils.isEmpty(photoUrl) && !photoUrl.equals("null")) {
					// Company accounts get a square image scaled to fit, people an oval crop.
					if (isCompany) {
						heroPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						heroPhoto.setOval(false);
					} else {
						heroPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
						heroPhoto.setOval(true);
					}
					// Picasso shows the no-photo image until the download finishes.
					Picasso.with(context).load(photoUrl).placeholder(R.drawable.nophoto).into(heroPhoto);
				} else {
					heroPhoto.setImageResource(R.drawable.nophoto);
				}

				// The hero band uses the organization's main color, with the display name over the
				// long name.
				hero.setBackgroundColor(org.getMainColor());
				heroTitle.setText(PreferencesManager.getLoggedInAsDisplayName(context, org.getTenantCode()));
				heroSubtitle.setText(org.getLongName());
			} else if (item.getId().equals("_HEADER")) {
				hero.setVisibility(View.GONE);
				content.setVisibility(View.GONE);
				header.setVisibility(View.VISIBLE);

				headerTitle.setText(item.getLabel());
				filterButton.setVisibility(View.GONE);
			} else if (item.getId().equals("_COMMUNITIES_HEADER")) {
				hero.setVisibility(View.GONE);
				content.setVisibility(View.GONE);
				header.setVisibility(View.VISIBLE);

				headerTitle.setText(item.getLabel());
				// Only the communities header shows the filter button, which opens the community
				// filter dialog.
				filterButton.setVisibility(View.VISIBLE);
				filterButton.setOnClickListener(view -> displayCommunityFilterDialog());
			} else {
				hero.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
				header.setVisibility(View.GONE);

				label.setText(item.getLabel());
				icon.setImageResource(item.getIconResource());

				// Tint order: the highlighted row uses the highlight color, else the current org
				// in the saved list uses the main color, else the filter is cleared so a recycled
				// icon does not keep an old tint.
				if (item.getId().equals(highlightedMenuItemId)) {
					icon.setColorFilter(org.getHighlightColor(), PorterDuff.Mode.SRC_ATOP);
				} else if (item.getId().equals("my-org-selected")) {
					icon.setColorFilter(org.getMainColor(), PorterDuff.Mode.SRC_ATOP);
				} else {
					icon.setColorFilter(null);
				}

				// The badge appears only on the inbox row with a positive count, tinted with the
				// organization's main color.
				if (item.getId().equals("torino://current-tenant/inbox")
						&& (unreadItems > 0)) {
					badge.setVisibility(View.VISIBLE);
					badge.getBackground().setColorFilter(org.getMainColor(), PorterDuff.Mode.SRC_ATOP);
					badge.setText(String.valueOf(unreadItems));
				} else {
					badge.setVisibility(View.GONE);
				}

				// Only rows from the saved organization list show a logo, loaded from the MyOrg
				// stored as row data. A missing URL or a failed cast hides it.
				if (item.getId().equals("my-org-unselected") || item.getId().equals("my-org-selected")) {
					try {
						MyOrg myOrg = (MyOrg) item.getData();
						if ((myOrg != null) && !TextUtils.isEmpty(myOrg.getLogoUrl())) {
							orgLogo.setVisibility(View.VISIBLE);
							Picasso.with(context).load(myOrg.getLogoUrl()).into(orgLogo);
						} else {
							orgLogo.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						Log.e(TAG, "Failed to retrieve organization object for " + item.getLabel() + " from list adapter: " + e.getMessage());
						orgLogo.setVisibility(View.GONE);
					}
				} else {
					orgLogo.setVisibility(View.GONE);
				}

				// The label color follows the same highlighted id as the icon tint; other rows are
				// reset to the primary text color.
				if (item.getId().equals(highlightedMenuItemId)) {
					label.setTextColor(org.getHighlightColor());
				} else {
					label.setTextColor(getResources().getColor(R.color.MaterialPrimaryTextColor));
				}
			}

			return rowView;
		}
	}
}
