/*
 * Acts as the process-wide Application singleton. onCreate sets up crash reporting and analytics,
 * notification channels and the Room user-data database, seeds stored organizations from a cached
 * tenant catalog, and starts three Timer tasks that refresh the profile, the tenant catalog and
 * the selected organization's auth token. The rest of the app reaches it through getInstance and
 * uses it as an in-memory store for the organization list, the selected organization and
 * per-feature list caches, which set, get and destroy methods replace, lazily create and drop.
 * Network work goes through NetworkManager inside AsyncTask subclasses, whose onPostExecute writes
 * results back into caches or preferences and announces changes with app-defined broadcast
 * actions.
 */
package net.rd.android.membercentric;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.JsonReader;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;
import androidx.room.Room;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pkmmte.pkrss.Article;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import net.rd.android.membercentric.api.AuthenticationManager;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.api.RDAnalytics;
import net.rd.android.membercentric.model.Announcement;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Constants;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.InboxItem;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.VolunteerOpportunity;
import net.rd.android.membercentric.parser.TenantCatalogParser;
import net.rd.android.membercentric.room.DashboardWidgetItem;
import net.rd.android.membercentric.room.DashboardWidgetItemDao;
import net.rd.android.membercentric.room.MyOrg;
import net.rd.android.membercentric.room.MyOrgDao;
import net.rd.android.membercentric.room.UserDataDb;
import net.rd.android.membercentric.util.Tools;
import net.rd.android.membercentric.widget.DashboardWidgetProvider;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * ApplicationManager.java
 * Main application manager
 */

public class ApplicationManager extends MultiDexApplication {

	/**
	 * Log tag shared by every log call in this class and in its inner task classes.
	 */
	private final static String TAG = "ApplicationManager";

	// Updates the user's profile every x milliseconds
	private static final long updateProfileInterval = 900000;  // 15 minutes

	// Fetch and cache tenant catalog every x milliseconds
	private static final long updateTenantCatalogInterval = 900000; // 15 minutes

	// Checks the expiry timestamp of the selected organization's auth token every x milliseconds
	// (If it has expired, we will obtain a new token)
	private static final long updateSelectedOrgAuthTokenInterval = 3600000; // 1 hour

	/**
	 * When true, deviceSupportsRequiredTLSVersions reports false whatever the device supports;
	 * while false it has no effect on the result.
	 */
	private static final boolean FORCE_OUTDATED_TLS_FAILURE = false;

	// Singleton instance
	private static ApplicationManager instance;
	/**
	 * Held so the tasks stay reachable after scheduling; onCreate gives each one its own Timer,
	 * and so its own thread.
	 */
	private UpdateProfileTask updateProfileTask;
	private UpdateTenantCatalogTask updateTenantCatalogTask;
	private UpdateSelectedOrgAuthTokenTask updateSelectedOrgAuthTokenTask;
	/**
	 * Last push-subscription task started; updateCommunityPushSubscription reads its status so a
	 * second update is not started while this one is running.
	 */
	private UpdateCommunityPushSubscriptionTask updateCommunityPushSubscriptionTask;

	// List of all organizations this user belongs to
	private List<Organization> orgList;
	/**
	 * Maps a lower-cased tenant code to its organization, filled from orgList by generateOrgCache;
	 * entries are added or overwritten there and only cleared as a whole by setOrgList.
	 */
	private Hashtable<String, Organization> organizationCache = new Hashtable<>();

	// Cached data
	private List<Article> rssItemsCache;
	/**
	 * Each cache here is null until set or first read; the list getters below replace null with an
	 * empty list they keep, while the three community getters return null as is.
	 */
	private List<Community> allCommunitiesCache;
	private List<Community> myCommunitiesCache;
	private List<Community> joinableCommunitiesCache;
	private ArrayList<VolunteerOpportunity> volunteerCache;
	private List<Announcement> announcementsCache;
	private List<Event> eventsCache;
	private List<InboxItem> inboxItemsCache;
	private List<LibraryDocument> libraryDocumentsCache;
	private HashMap<String, List<DiscussionMessage>> discussionMessagesCache;
	private List<BlogEntry> blogEntriesCache;

	// Whether the cached lists should be refreshed when coming back into the related Activities
	private boolean refreshDiscussionList = false;
	private boolean refreshThreadList = false;
	private boolean refreshBlogList = false;

	// The organization the user has selected
	private Organization selectedOrg;

	// The tenant code the app was built for
	private String tenantCode;

	// Auto-linking mask
	// See "Linkify.java" for a reference to the available options
	private Integer autoLinkMask = null;

	// Connects to our ORM library that handles local data
	private UserDataDb userDataDb = null;

	/**
	 * Kept as a field so the observer registered with ProcessLifecycleOwner in onCreate stays
	 * referenced by the application.
	 */
	private LifecycleListener lifecycleListener = null;

	// Relates to network connections and authentication
	private boolean promptForLogin = false;

	// Returns fake data instead of live API data
	private boolean useFakeData = false;

	/**
	 * Protocol names reported by the default SSLContext; null until
	 * deviceSupportsRequiredTLSVersions has completed a lookup.
	 */
	private String[] supportedSSLProtocols = null;

	/**
	 * Cached answer of the TLS check; null means no check has run yet, so the next call performs
	 * the lookup.
	 */
	private Boolean deviceSupportsTLSv11_or_TLSv12 = null;

	/**
	 * The instance is assigned in onCreate, so this returns null if called before the application
	 * object has been created.
	 */
	public static ApplicationManager getInstance() {
		return ApplicationManager.instance;
	}

	/**
	 * Built in onCreate with main-thread queries allowed, so DAO calls made through it may block
	 * whatever thread the caller is on.
	 */
	public UserDataDb getUserDataDb() {
		return userDataDb;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Published before any other setup so that code reached during initialization, including
		// the timer tasks started at the end, can use getInstance.
		ApplicationManager.instance = this;

		Log.i(TAG, "App initialization started: version 2020203");

		selectedOrg = null;

		// Crash reporting and analytics
		FirebaseCrashlytics.getInstance(); // Initialize Crashlytics
		// The analytics agent is built only when the build supplies a non-empty key; with an empty
		// key FlurryAgent is never started.
		String flurryKey = getString(R.string.FLURRY_APP_ID);
		if (!TextUtils.isEmpty(flurryKey)) {
			new FlurryAgent.Builder()
					.withListener(new FlurryAgentListener() {
						@Override
						public void onSessionStarted() {
						}
					})
					.withLogEnabled(false)
					.build(this, flurryKey);
		}
		FirebaseApp.initializeApp(this);
		// ProcessLifecycleOwner delivers ON_START when the first activity starts and ON_STOP
		// shortly after the last one stops, so the listener sees one start and stop per foreground
		// period of the whole app.
		this.lifecycleListener = new LifecycleListener();
		ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleListener);
		Log.d(TAG, "RD Analytics: Set up lifecycle listener");

		// Store the app's tenant code--that's known at build time
		setTenantCode(getString(R.string.HL_TENANT_CODE).toLowerCase());

		// Notification channels exist only from API 26, so older versions skip this whole block.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			if (notificationManager != null) {
				// The channel IDs "inbox", "announcements" and "discussions" must match the IDs
				// given when notifications are built, or those notifications are not shown; only
				// the inbox channel gets high importance.
				List<NotificationChannel> notificationChannels = new ArrayList<>();

				notificationChannels.add(new NotificationChannel(
						"inbox",
						getString(R.string.InboxActivityLabel),
						NotificationManager.IMPORTANCE_HIGH));

				notificationChannels.add(new NotificationChannel(
						"announcements",
						getString(R.string.AnnouncementsActivityLabel),
						NotificationManager.IMPORTANCE_DEFAULT));

				notificationChannels.add(new NotificationChannel(
						"discussions",
						getString(R.string.DiscussionsActivityLabel),
						NotificationManager.IMPORTANCE_DEFAULT));

				// Creating a channel that already exists updates its name rather than adding a
				// second one, so running this on every launch does not pile up channels.
				notificationManager.createNotificationChannels(notificationChannels);

				Log.v(TAG, "Created " + notificationChannels.size() + " notification channels.");
			}
		}

		// allowMainThreadQueries is what lets the rest of onCreate read and write the DAOs
		// synchronously; without it Room throws when queried on the main thread.
		this.userDataDb = Room.databaseBuilder(getApplicationContext(), UserDataDb.class, "user-data").allowMainThreadQueries().build();

		MyOrgDao myOrgDao = userDataDb.myOrgDao();


		// Populate the list of organizations this user is a member of
		List<MyOrg> myOrgs = myOrgDao.getAll();
		// Seeding runs only when the stored org table is empty or the DAO returns null; a
		// non-empty table is left as it is here.
		if (myOrgs == null || myOrgs.isEmpty()) {
			Log.v(TAG, "Attempting to locate cached tenant catalog...");
			String tenantCatalog = PreferencesManager.getTenantCatalog(this);
			if (!TextUtils.isEmpty(tenantCatalog)) {
				Log.v(TAG, "Cached tenant catalog found!");
				List<Organization> orgs = null;
				try {
					// The cached catalog is a JSON string saved in preferences; it is parsed again
					// with JsonReader and the express catalog parser, and any failure leaves orgs
					// null so nothing is inserted.
					InputStream in = new ByteArrayInputStream(tenantCatalog.getBytes("UTF-8"));
					JsonReader reader = new JsonReader(new InputStreamReader(in));
					TenantCatalogParser tenantCatalogParser = new TenantCatalogParser();
					orgs = tenantCatalogParser.readExpressTenantCatalog(reader);
				} catch (Exception e) {
					Log.w(TAG, "Could not parse cached tenant catalog: " + e.getMessage());
					// An exception with no message would log only "null", so the stack trace is
					// printed as well.
					if (e.getMessage() == null) e.printStackTrace();
				}

				if (orgs != null && !orgs.isEmpty()) {
					List<MyOrg> dbOrgList = new ArrayList<>();
					for (Organization o : orgs) {
						// An org becomes a row only if it has a tenant code and the credentials
						// saved for that code are valid; for example, a catalog of 5 orgs with
						// valid credentials for 2 of them yields 2 rows.
						if (!TextUtils.isEmpty(o.getTenantCode())) {
							if (PreferencesManager.getCredentials(this, o.getTenantCode()).isValid()) {
								dbOrgList.add(new MyOrg(
										o.getTenantCode(),
										o.getShortName(),
										o.getLongName(),
										o.getBrandedName(),
										o.getLogoUrl(),
										o.getMainColor(),
										o.getHighlightColor()));
							}
						}
					}

					// When no org qualifies an empty list is inserted and the log reports 0
					// records.
					myOrgDao.insertAll(dbOrgList);
					Log.v(TAG, "Created records for " + dbOrgList.size() + " selected organizations.");
				}
			}
		} else {
			Log.v(TAG, "Found " + myOrgs.size() + " selected organizations.");
		}


		// Ensure our default dashboard widget items exist
		myOrgs = myOrgDao.getAll();
		for (MyOrg org : myOrgs) {
			ensureDefaultDashboardItems(org.getTenantCode());
		}

		// The referrer is requested only while none is stored; once a non-empty value has been
		// saved, later launches skip the Play Store connection.
		if (TextUtils.isEmpty(PreferencesManager.getInstallReferrer(this))) {
			checkInstallReferrer();
		}

		// Start our background tasks to automatically launch updates at regular
		// intervals while the app is active
		this.updateProfileTask = new UpdateProfileTask();
		// The first profile refresh runs one interval (15 minutes) after launch, not straight
		// away.
		new Timer().scheduleAtFixedRate(this.updateProfileTask, updateProfileInterval, updateProfileInterval);

		this.updateTenantCatalogTask = new UpdateTenantCatalogTask();
		// The catalog fetch starts at once (delay 0) and then repeats every 15 minutes.
		new Timer().scheduleAtFixedRate(this.updateTenantCatalogTask, 0, updateTenantCatalogInterval);

		this.updateSelectedOrgAuthTokenTask = new UpdateSelectedOrgAuthTokenTask();
		// The token check waits 20 seconds after launch, then repeats every hour.
		new Timer().scheduleAtFixedRate(this.updateSelectedOrgAuthTokenTask, 20000, updateSelectedOrgAuthTokenInterval);
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Only NetworkManager's cached data is cleared; the list caches held by this class are
		// kept.
		NetworkManager.getInstance().clearAllCachedData();
	}

	/**
	 * True when a tenant code is set; onCreate fills it from the build resource, lower-cased, and
	 * setTenantCode can replace it.
	 */
	public boolean isBrandedVersion() {
		return (!TextUtils.isEmpty(this.tenantCode));
	}

	public String getTenantCode() {
		return tenantCode;
	}

	public void setTenantCode(String tenantCode) {
		this.tenantCode = tenantCode;
	}

	/**
	 * Asks the Play install referrer service for the referrer URL, stores it in preferences and
	 * broadcasts "RD_MemberCentric_InstallReferrerUpdated"; every failure path only writes a log
	 * entry.
	 */
	private void checkInstallReferrer() {
		try {
			Log.v(TAG, "Attempting to check install referrer from Google Play Services");
			final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
			// The listener is called back asynchronously, so this method returns before the
			// referrer is known.
			referrerClient.startConnection(new InstallReferrerStateListener() {

				@Override
				public void onInstallReferrerSetupFinished(int responseCode) {

					switch (responseCode) {
						case InstallReferrerClient.InstallReferrerResponse.OK:
							try {
								// Connection established
								Log.v(TAG, "Connected to install referrer client successfully");
								ReferrerDetails referrerDetails = referrerClient.getInstallReferrer();
								String referrerUrl = referrerDetails.getInstallReferrer();
								Log.v(TAG, "Saving install referrer: " + referrerUrl);
								// Once a non-empty value is stored here, onCreate no longer calls
								// checkInstallReferrer on later launches.
								PreferencesManager.setInstallReferrer(ApplicationManager.this, referrerUrl);
								Intent intent = new Intent("RD_MemberCentric_InstallReferrerUpdated");
								sendBroadcast(intent);
							} catch (Exception e) {
								Log.e(TAG, "Connected to install referrer client, but an exception was thrown when attempting to read the referrer URL");
							}
							break;
						case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
							// API not available on the current Play Store app
							Log.e(TAG, "User's Play Store app doesn't support install referrer tracking");
							break;
						default:
							// Connection couldn't be established
							Log.e(TAG, "Couldn't connect to the install referrer client");
							break;
					}

				}

				@Override
				public void onInstallReferrerServiceDisconnected() {
					Log.e(TAG, "Disconnected from install referrer service");
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Failed to check install referrer: " + e.getMessage());
		}
	}

	/**
	 * Sends an explicit "UPDATE" broadcast to DashboardWidgetProvider so the widget redraws;
	 * GetUserProfileTask calls it after storing a new unread count.
	 */
	public void updateDashboardWidget() {
		Intent intent = new Intent(this, DashboardWidgetProvider.class);
		intent.setAction("UPDATE");
		sendBroadcast(intent);
	}

	/**
	 * Inserts the default widget items for a tenant only when that tenant has none, so repeated
	 * calls, such as the one for each org on every launch, add no duplicates.
	 */
	public void ensureDefaultDashboardItems(String tenantCode) {
		DashboardWidgetItemDao dashboardWidgetItemDao = userDataDb.dashboardWidgetItemDao();
		List<DashboardWidgetItem> existingDefaultDashboardItems = dashboardWidgetItemDao.getItems(tenantCode);
		if (existingDefaultDashboardItems == null || existingDefaultDashboardItems.isEmpty()) {
			List<DashboardWidgetItem> items = Tools.defaultDashboardWidgetItems(this, tenantCode);
			dashboardWidgetItemDao.insert(items);
			Log.v(TAG, "Successfully inserted " + items.size() + " default dashboard widget items for " + tenantCode);
		}
	}

	/**
	 * Dynamic shortcuts exist from API 25, so older versions do nothing; any failure, including a
	 * null ShortcutManager, is logged and swallowed.
	 */
	public void removeDynamicShortcut(String shortcutId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			try {
				ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
				if (shortcutManager == null) {
					throw new UnsupportedOperationException("ShortcutManager is null");
				}
				List<String> shortcutList = new ArrayList<>();
				shortcutList.add(shortcutId);
				shortcutManager.removeDynamicShortcuts(shortcutList);
			} catch (Exception e) {
				Log.e(TAG, "Failed to update dynamic shortcuts: " + e.getMessage());
			}
		}
	}

	/**
	 * Computes the Linkify mask once from the apps that can handle share and view intents, then
	 * returns the cached value until setAutoLinkMask changes it. Example: with WEB_URLS = 1 and
	 * EMAIL_ADDRESSES = 2, a device with a send handler but no browser gives 1 | 2 = 3, then 3 - 1
	 * = 2, so only email addresses are linked.
	 */
	public Integer getAutoLinkMask() {
		if (this.autoLinkMask == null) {
			int m = Linkify.WEB_URLS;

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// The result of this query decides only whether email addresses are added to the mask.
			shareIntent.setType("plain/text");

			if (canHandleIntent(this, shareIntent)) {
				// If a user got here, they have at least email configured, so
				// add the email autolinking flag
				m = m | Linkify.EMAIL_ADDRESSES;
			}

			Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
			if (canHandleIntent(this, viewIntent)) {
				// If a user got here, they have a web browser configured, so we
				// can safely statically link web URLs
			} else {
				// m always holds the WEB_URLS bit at this point because it started from that
				// value, so subtracting clears exactly that bit.
				m = m - Linkify.WEB_URLS;
			}

			this.autoLinkMask = m;
			return this.autoLinkMask;
		} else {
			return this.autoLinkMask;
		}
	}

	/**
	 * Passing null makes the next getAutoLinkMask call compute the mask again.
	 */
	public void setAutoLinkMask(Integer autoLinkMask) {
		this.autoLinkMask = autoLinkMask;
	}

	public Organization getSelectedOrg() {
		return selectedOrg;
	}

	public void setSelectedOrg(Organization selectedOrg) {
		this.selectedOrg = selectedOrg;
	}

	/**
	 * Creates and stores an empty list on first use, so callers can add to it; orgs added this way
	 * reach organizationCache only when getOrg misses and rebuilds it.
	 */
	public List<Organization> getOrgList() {
		if (this.orgList == null) this.orgList = new ArrayList<>();
		return orgList;
	}

	/**
	 * Replaces the list, rebuilds the tenant-code cache from scratch so orgs no longer listed stop
	 * resolving, and broadcasts "RD_MemberCentric_TenantsUpdated"; a null list leaves the cache
	 * empty.
	 */
	public void setOrgList(List<Organization> orgList) {
		this.orgList = orgList;
		this.organizationCache.clear();
		generateOrgCache();
		Intent intent = new Intent("RD_MemberCentric_TenantsUpdated");
		sendBroadcast(intent);
	}

	/**
	 * Adds each org under its lower-cased tenant code; a later org with the same code overwrites
	 * the earlier one, and null orgs or orgs without a code are logged and skipped.
	 */
	private void generateOrgCache() {
		if (this.orgList == null) return;

		for (Organization org : this.orgList) {
			if (org != null && !TextUtils.isEmpty(org.getTenantCode())) {
				this.organizationCache.put(org.getTenantCode().toLowerCase(), org);
			} else {
				Log.e(TAG, "Failed to add organization to cache; either the key or value is null");
			}
		}
	}

	/**
	 * Lookup ignores case, so "ABC" and "abc" reach the same entry. On a miss it rebuilds the
	 * cache from orgList once and tries again, which finds orgs added since the last rebuild; an
	 * empty code or an unknown org gives null.
	 */
	public Organization getOrg(String tenantCode) {
		if (TextUtils.isEmpty(tenantCode)) return null;
		final String key = tenantCode.toLowerCase(Locale.getDefault());
		if (this.organizationCache.containsKey(key)) return this.organizationCache.get(key);
		if (this.orgList != null) {
			generateOrgCache();
			if (this.organizationCache.containsKey(key)) return this.organizationCache.get(key);
		}
		return null;
	}

	/**
	 * Only the list is dropped; organizationCache keeps its entries, so getOrg still resolves orgs
	 * cached earlier while getOrgList returns a new empty list.
	 */
	public void destroyOrgList() {
		this.orgList = null;
	}

	/*
	 * Clears every cached tenant data set, whether or not it is currently in memory.
	 */
	public void destroyAllCachedTenantData() {
		// The organization list, the selected org and the refresh flags are left unchanged.
		destroyAnnouncements();
		destroyDiscussionMessages();
		destroyEvents();
		destroyInboxItems();
		destroyAllCommunities();
		destroyMyCommunities();
		destroyJoinableCommunities();
		destroyRSSItems();
		destroyBlogEntries();
		destroyLibraryDocuments();
		destroyVolunteerOpportunities();
	}

	// ----------------------------------------------------------------------------

	public List<Community> getAllCommunities() {
		return this.allCommunitiesCache;
	}

	/**
	 * Collections.sort reorders the given list in place and that same list is stored, so the
	 * caller's list ends up sorted too.
	 */
	public void setAllCommunities(List<Community> items) {
		this.allCommunitiesCache = items;
		Collections.sort(items, new Community.Comparator());
	}

	public void destroyAllCommunities() {
		this.allCommunitiesCache = null;
	}

	// ----------------------------------------------------------------------------

	public List<Community> getMyCommunities() {
		return this.myCommunitiesCache;
	}

	/**
	 * Same in-place sort of the caller's list as setAllCommunities.
	 */
	public void setMyCommunities(List<Community> items) {
		this.myCommunitiesCache = items;
		Collections.sort(items, new Community.Comparator());
	}

	public void destroyMyCommunities() {
		this.myCommunitiesCache = null;
	}

	// ----------------------------------------------------------------------------

	public List<Community> getJoinableCommunities() {
		return this.joinableCommunitiesCache;
	}

	/**
	 * Same in-place sort of the caller's list as setAllCommunities.
	 */
	public void setJoinableCommunities(List<Community> items) {
		this.joinableCommunitiesCache = items;
		Collections.sort(items, new Community.Comparator());
	}

	public void destroyJoinableCommunities() {
		this.joinableCommunitiesCache = null;
	}

	// ----------------------------------------------------------------------------

	/*
	Notes: Unlike most other cached data sets, this one holds a separate message
	list for each key.
	*/
	public List<DiscussionMessage> getDiscussionMessages(String key) {
		// When the key is absent a new empty list is returned without being stored, so adding to
		// it does not fill the cache.
		if (this.discussionMessagesCache != null && this.discussionMessagesCache.containsKey(key)) {
			return this.discussionMessagesCache.get(key);
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * The map is created on first use; storing under an existing key replaces the earlier list.
	 */
	public void setDiscussionMessages(String key, List<DiscussionMessage> items) {
		if (this.discussionMessagesCache == null) {
			this.discussionMessagesCache = new HashMap<>();
		}

		this.discussionMessagesCache.put(key, items);
	}

	public DiscussionMessage getDiscussionMessage(String key, int position) {
		// Both ends of the range are checked, so a negative or too-large position gives null
		// instead of throwing.
		if (this.discussionMessagesCache != null && this.discussionMessagesCache.containsKey(key) && position >= 0 && this.discussionMessagesCache.get(key).size() > position) {
			return this.discussionMessagesCache.get(key).get(position);
		} else {
			return null;
		}
	}

	public void destroyDiscussionMessages() {
		this.discussionMessagesCache = null;
	}

	// ----------------------------------------------------------------------------

	public boolean isRefreshDiscussionList() {
		return this.refreshDiscussionList;
	}

	public void setRefreshDiscussionList(boolean refresh) {
		this.refreshDiscussionList = refresh;
	}

	// ----------------------------------------------------------------------------

	public boolean isRefreshThreadList() {
		return this.refreshThreadList;
	}

	public void setRefreshThreadList(boolean refresh) {
		this.refreshThreadList = refresh;
	}

	// ----------------------------------------------------------------------------

	public boolean isRefreshBlogList() {
		return this.refreshBlogList;
	}

	public void setRefreshBlogList(boolean refresh) {
		this.refreshBlogList = refresh;
	}

	// ----------------------------------------------------------------------------

	public List<Announcement> getAnnouncements() {
		// Replaces null with an empty list that stays cached; setAnnouncements stores the caller's
		// list itself rather than a copy made here.
		if (this.announcementsCache == null) this.announcementsCache = new ArrayList<>();
		return this.announcementsCache;
	}

	public void setAnnouncements(ArrayList<Announcement> items) {
		this.announcementsCache = items;
	}

	public Announcement getAnnouncement(int position) {
		// Gives null when nothing is cached or the position is at or past the end of the list.
		return (announcementsCache != null && announcementsCache.size() > position) ? announcementsCache.get(position) : null;
	}

	public void destroyAnnouncements() {
		this.announcementsCache = null;
	}

	// ----------------------------------------------------------------------------

	public List<Event> getEvents() {
		if (this.eventsCache == null) this.eventsCache = new ArrayList<>();
		return this.eventsCache;
	}

	public void setEvents(ArrayList<Event> items) {
		this.eventsCache = items;
	}

	public Event getEvent(int position) {
		return (eventsCache != null && eventsCache.size() > position) ? eventsCache.get(position) : null;
	}

	public void destroyEvents() {
		this.eventsCache = null;
	}

	// ----------------------------------------------------------------------------

	public List<InboxItem> getInboxItems() {
		if (this.inboxItemsCache == null) this.inboxItemsCache = new ArrayList<>();
		return this.inboxItemsCache;
	}

	/**
	 * Replaces an item at an existing index only; an index outside the list is logged and ignored,
	 * so this never grows the list, and with an empty cache every index fails.
	 */
	public void setInboxItem(int index, InboxItem item) {
		if (this.inboxItemsCache == null) this.inboxItemsCache = new ArrayList<>();

		try {
			this.inboxItemsCache.set(index, item);
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "Attempted to set inbox item at out-of-bounds index " + index + " (array size is " + inboxItemsCache.size() + ")");
		}
	}

	public void setInboxItems(ArrayList<InboxItem> items) {
		this.inboxItemsCache = items;
	}

	public InboxItem getInboxItem(int position) {
		return (inboxItemsCache != null && inboxItemsCache.size() > position) ? inboxItemsCache.get(position) : null;
	}

	public void destroyInboxItems() {
		this.inboxItemsCache = null;
	}

	// ----------------------------------------------------------------------------

	public List<Article> getRSSItems() {
		if (this.rssItemsCache == null) this.rssItemsCache = new ArrayList<>();
		return this.rssItemsCache;
	}

	public void setRSSItems(ArrayList<Article> items) {
		this.rssItemsCache = items;
	}

	public Article getRSSItem(int position) {
		return (rssItemsCache != null && rssItemsCache.size() > position) ? rssItemsCache.get(position) : null;
	}

	public void destroyRSSItems() {
		this.rssItemsCache = null;
	}

	// ----------------------------------------------------------------------------

	public List<LibraryDocument> getLibraryDocuments() {
		if (this.libraryDocumentsCache == null) this.libraryDocumentsCache = new ArrayList<>();
		return this.libraryDocumentsCache;
	}

	public void setLibraryDocuments(List<LibraryDocument> items) {
		this.libraryDocumentsCache = items;
	}

	public LibraryDocument getLibraryDocument(int position) {
		return (libraryDocumentsCache != null && libraryDocumentsCache.size() > position) ? libraryDocumentsCache.get(position) : null;
	}

	public void destroyLibraryDocuments() {
		this.libraryDocumentsCache = null;
	}

	// ----------------------------------------------------------------------------

	public List<BlogEntry> getBlogEntries() {
		if (this.blogEntriesCache == null) this.blogEntriesCache = new ArrayList<>();
		return this.blogEntriesCache;
	}

	public void setBlogEntries(List<BlogEntry> items) {
		this.blogEntriesCache = items;
	}

	public BlogEntry getBlogEntry(int position) {
		return (blogEntriesCache != null && blogEntriesCache.size() > position) ? blogEntriesCache.get(position) : null;
	}

	public void destroyBlogEntries() {
		this.blogEntriesCache = null;
	}

	// ----------------------------------------------------------------------------

	public ArrayList<VolunteerOpportunity> getVolunteerOpportunities() {
		if (this.volunteerCache == null) this.volunteerCache = new ArrayList<>();
		return this.volunteerCache;
	}

	public void setVolunteerOpportunities(ArrayList<VolunteerOpportunity> items) {
		this.volunteerCache = items;
	}

	public VolunteerOpportunity getVolunteerOpportunity(int position) {
		return (this.volunteerCache != null && this.volunteerCache.size() > position) ? this.volunteerCache.get(position) : null;
	}

	/**
	 * Same replace-only rule as setInboxItem: an out-of-range index is logged and nothing changes.
	 */
	public void setVolunteerOpportunity(int index, VolunteerOpportunity item) {
		if (this.volunteerCache == null) this.volunteerCache = new ArrayList<>();

		try {
			this.volunteerCache.set(index, item);
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "Attempted to set volunteer item at out-of-bounds index " + index + " (array size is " + volunteerCache.size() + ")");
		}
	}

	public void destroyVolunteerOpportunities() {
		this.volunteerCache = null;
	}

	// ----------------------------------------------------------------------------

	public void fetchUserProfile(String tenantCode, boolean forceUpdate) {
		// Runs on the shared thread pool so several fetches can proceed side by side; the response
		// is handled in GetUserProfileTask.onPostExecute.
		GetUserProfileTask task = new GetUserProfileTask(this, tenantCode, forceUpdate);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The filter value decides which of the three community caches receives the result.
	 */
	public void fetchCommunities(String tenantCode, Constants.CommunityFilter which) {
		GetCommunitiesTask task = new GetCommunitiesTask(this, tenantCode, which);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void fetchContacts(String tenantCode) {
		GetContactsTask task = new GetContactsTask(this, tenantCode);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Fetches the catalog for this app's tenant code; on success listeners get
	 * "RD_MemberCentric_TenantsUpdated".
	 */
	public void fetchTenantCatalog() {
		GetTenantCatalogTask task = new GetTenantCatalogTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Nothing happens while offline. A missing token or unread count falls back to the values
	 * stored in preferences, and the token then to the one the messaging library holds. If no
	 * token is available even then, registration is skipped.
	 */
	public void registerForPush(String tenantCode, String firebaseToken, Integer unreadItems) {
		if (isOnline()) {
			if (TextUtils.isEmpty(firebaseToken))
				firebaseToken = PreferencesManager.getFirebaseMessagingToken(this);
			if (TextUtils.isEmpty(firebaseToken))
				firebaseToken = NetworkManager.getInstance().getDeviceToken(this);
			if (unreadItems == null) unreadItems = PreferencesManager.getUnreadMessageCount(this, tenantCode);
			if (!TextUtils.isEmpty(firebaseToken)) {
				// RegisterDeviceTask returns early on its own if no org is selected by the time it
				// runs.
				RegisterDeviceTask task = new RegisterDeviceTask(this, tenantCode, firebaseToken, unreadItems);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			Log.v(TAG, "Attempted to register for push, but device is not online");
		}
	}

	/**
	 * Only one subscription update runs at a time: a call made while the previous task is RUNNING
	 * is dropped, not queued.
	 */
	public void updateCommunityPushSubscription(String tenantCode, String contactKey, String discussionKey, String eventSubscription) {
		if (this.updateCommunityPushSubscriptionTask == null || !this.updateCommunityPushSubscriptionTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			this.updateCommunityPushSubscriptionTask = new UpdateCommunityPushSubscriptionTask(this, tenantCode, contactKey, discussionKey, eventSubscription);
			this.updateCommunityPushSubscriptionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void unregisterForPush(String tenantCode) {
		// The request carries the self contact key stored in preferences for this tenant.
		UnregisterDeviceTask task = new UnregisterDeviceTask(this, tenantCode);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reads the protocols of the default SSLContext and caches the answer; pass true to repeat the
	 * lookup. Example: ["SSLv3", "TLSv1"] yields false, while ["TLSv1", "TLSv1.2"] yields true.
	 */
	public boolean deviceSupportsRequiredTLSVersions(boolean forceNewLookup) {
		if (!forceNewLookup && this.deviceSupportsTLSv11_or_TLSv12 != null) {
			return this.deviceSupportsTLSv11_or_TLSv12;
		}

		// Starting at true means an exception during the lookup leaves the answer true.
		this.deviceSupportsTLSv11_or_TLSv12 = true; // assume the best

		try {
			// Use the JVM's default SSLContext
			SSLContext context = SSLContext.getDefault();
			SSLParameters defaultParams = context.getSupportedSSLParameters();
			String[] supportedProtocols = defaultParams.getProtocols();
			this.supportedSSLProtocols = supportedProtocols;

			if (supportedProtocols != null && supportedProtocols.length > 0) {
				Log.d(TAG, "Supported SSL protocols: " + Arrays.toString(supportedProtocols));
				List<String> supportedProtocolsList = Arrays.asList(supportedProtocols);
				if (!(supportedProtocolsList.contains("TLSv1.1") || supportedProtocolsList.contains("TLSv1.2"))) {
					Log.e(TAG, "Device does not support either TLSv1.1 or TLSv1.2!");
					this.deviceSupportsTLSv11_or_TLSv12 = false;
				}
			} else {
				Log.e(TAG, "Device reported no supported SSL protocols.");
				this.deviceSupportsTLSv11_or_TLSv12 = false;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to check SSL protocols: " + e.getMessage());
		}

		return (this.deviceSupportsTLSv11_or_TLSv12 && !FORCE_OUTDATED_TLS_FAILURE);
	}

	public String[] getSupportedSSLProtocols() {
		return this.supportedSSLProtocols;
	}

	/**
	 * A network that is still connecting counts as online; no ConnectivityManager or no active
	 * network counts as offline.
	 */
	public boolean isOnline() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		if (conMan == null) return false;

		NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

		return isConnected;
	}

	/**
	 * MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, the ones an
	 * implicit startActivity can reach.
	 */
	protected boolean canHandleIntent(Context context, Intent intent) {
		if (!context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean getUseFakeData() {
		return useFakeData;
	}

	public void setUseFakeData(boolean useFakeData) {
		this.useFakeData = useFakeData;
	}

	public boolean isPromptForLogin() {
		return promptForLogin;
	}

	public void setPromptForLogin(boolean promptForLogin) {
		this.promptForLogin = promptForLogin;
	}


	/**
	 * Passes process-wide foreground and background changes on to RDAnalytics as session start and
	 * end.
	 */
	class LifecycleListener implements LifecycleObserver {
		@OnLifecycleEvent(Lifecycle.Event.ON_START)
		public void onStart(LifecycleOwner sender) {
			Log.v(TAG, "App started");
			RDAnalytics.getInstance().startSession(getApplicationContext());
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
		public void onStop(LifecycleOwner sender) {
			Log.v(TAG, "App stopping");
			RDAnalytics.getInstance().endSession(getApplicationContext());
		}
	}


	// ----------------------------------------------------------------------------
	// ASYNCTASKS


	private class GetTenantCatalogTask extends AsyncTask<Void, Void, NetworkResponse> {

		public GetTenantCatalogTask() {
		}

		@Override
		protected NetworkResponse doInBackground(Void... voids) {
			NetworkManager nm = NetworkManager.getInstance();
			return nm.getTenantCatalog(getApplicationContext(), false, tenantCode);
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			// Only a broadcast is sent here; the response data is not read by this task.
			if (response.success) {
				Log.v(TAG, "Updated tenant catalog successfully.");
				Intent intent = new Intent("RD_MemberCentric_TenantsUpdated");
				sendBroadcast(intent);
			} else {
				Log.e(TAG, "Failed to update tenant catalog: " + response.message);
			}
		}
	}

	/**
	 * Refreshes the selected org's profile with forceUpdate true, calling NetworkManager
	 * synchronously on the timer thread and discarding the response, so unlike fetchUserProfile it
	 * does not update member status, unread count or push registration.
	 */
	private class UpdateProfileTask extends TimerTask {

		@Override
		public void run() {
			try {
				if (getSelectedOrg() != null) {
					Context context = getApplicationContext();
					String tenantCode = getSelectedOrg().getTenantCode();

					Log.v(TAG, "Background task: Attempting to update user profile for " + tenantCode + "...");

					NetworkManager nm = NetworkManager.getInstance();
					nm.getUserProfileJson(context, tenantCode, null, false, true);
				}
			} catch (Exception e) {
				Log.w(TAG, "Background task: Error updating user profile: " + e.getMessage());
				if (e.getMessage() == null) e.printStackTrace();
			}
		}
	}


	/**
	 * Starts GetTenantCatalogTask from the timer thread; the fetch itself then runs on the
	 * AsyncTask pool.
	 */
	private class UpdateTenantCatalogTask extends TimerTask {
		@Override
		public void run() {
			try {
				Log.v(TAG, "Background task: Updating tenant catalog...");
				fetchTenantCatalog();
			} catch (Exception e) {
				Log.w(TAG, "Background task: Error updating tenant catalog: " + e.getMessage());
				if (e.getMessage() == null) e.printStackTrace();
			}
		}
	}

	/**
	 * Hands the selected org's stored auth token to AuthenticationManager.ensureTokenFreshness;
	 * nothing happens when no org is selected or no token is stored.
	 */
	private class UpdateSelectedOrgAuthTokenTask extends TimerTask {
		@Override
		public void run() {
			Log.v(TAG, "Background task: Checking expiry timestamp of selected org's auth token...");
			if (selectedOrg != null) {
				AuthToken authToken = PreferencesManager.getAuthToken(getApplicationContext(), selectedOrg.getTenantCode());
				if (authToken != null)
					AuthenticationManager.getInstance().ensureTokenFreshness(getApplicationContext(), authToken);
			}
		}
	}


	/**
	 * Fetches one kind of community list in the background, stores it in the matching cache on the
	 * main thread and then broadcasts "RD_MemberCentric_Communities".
	 */
	public class GetCommunitiesTask extends AsyncTask<Void, Void, NetworkResponse> {

		private Context context;
		private Constants.CommunityFilter filter;
		private String tenantCode;

		public GetCommunitiesTask(Context context, String tenantCode, Constants.CommunityFilter which) {
			this.context = context;
			this.tenantCode = tenantCode;
			this.filter = which;
		}

		@Override
		protected NetworkResponse doInBackground(Void... voids) {
			// MINE and CAN_JOIN pick their own endpoints; every other value, null included, falls
			// through to the viewable communities.
			if (filter == Constants.CommunityFilter.MINE) {
				return NetworkManager.getInstance().getMyCommunities(context, tenantCode);
			} else {
				if (filter == Constants.CommunityFilter.CAN_JOIN) {
					return NetworkManager.getInstance().getJoinableCommunities(context, tenantCode);
				} else {
					return NetworkManager.getInstance().getViewableCommunities(context, tenantCode);
				}
			}
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);

			if (response.success) {
				try {
					// If data is not an ArrayList, or is null and reaches the sort in the setter,
					// the exception is caught below and the broadcast is skipped.
					ArrayList<Community> communities = (ArrayList<Community>) response.data;

					if (filter == Constants.CommunityFilter.MINE) {
						ApplicationManager.this.setMyCommunities(communities);
					} else {
						if (filter == Constants.CommunityFilter.CAN_JOIN) {
							ApplicationManager.this.setJoinableCommunities(communities);
						} else {
							ApplicationManager.this.setAllCommunities(communities);
						}
					}

					Intent intent = new Intent("RD_MemberCentric_Communities");
					sendBroadcast(intent);
				} catch (Exception e) {
					Log.e(TAG, "Received a success response, but was unable to add communities to the menu: " + e.getMessage());
					if (e.getMessage() == null) e.printStackTrace();
				}
			} else {
				// A message equal to the localized invalid-credentials string turns on
				// promptForLogin instead of being logged.
				if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
					setPromptForLogin(true);
				} else {
					Log.e(TAG, "GetCommunitiesTask failed: " + response.message);
				}
			}
		}
	}

	public class GetContactsTask extends AsyncTask<Void, Void, NetworkResponse> {

		private Context context;
		private String tenantCode;

		public GetContactsTask(Context context, String tenantCode) {
			this.context = context;
			this.tenantCode = tenantCode;
		}

		@Override
		protected NetworkResponse doInBackground(Void... voids) {
			return NetworkManager.getInstance().getContacts(this.context, this.tenantCode, false, true);
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);

			if (response.success) {
				Log.v(TAG, "Fetched user's profile successfully.");
			} else {
				Log.e(TAG, "GetContactsTask failed: " + response.message);
			}
		}
	}

	public class GetUserProfileTask extends AsyncTask<Void, Void, NetworkResponse> {

		private Context context;
		private String tenantCode;
		private boolean forceUpdate;

		public GetUserProfileTask(Context context, String tenantCode, boolean forceUpdate) {
			this.context = context;
			this.tenantCode = tenantCode;
			this.forceUpdate = forceUpdate;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected NetworkResponse doInBackground(Void... voids) {
			return NetworkManager.getInstance().getUserProfileJson(this.context, this.tenantCode, null, false, forceUpdate);
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);

			if (response.success) {
				String json = null;
				try {
					// data is expected to be the raw profile JSON text; a value of another type is
					// caught by the outer handler.
					json = (String) response.data;
					if (json == null) return;

					JSONObject jsonObject = null;

					try {
						jsonObject = new JSONObject(json);
					} catch (JSONException e) {
						Log.e(TAG, "Error trying to parse JSON data: " + e.getMessage());
					}

					// A parse failure has already been logged, so the task returns before any
					// preference is written.
					if (jsonObject == null) return;

					// Each field is optional and handled on its own, so a missing or malformed
					// field does not stop the ones after it.
					if (jsonObject.has("IsMember")) {
						try {
							boolean userIsMember = jsonObject.getBoolean("IsMember");
							PreferencesManager.setUserIsMember(this.context, tenantCode, userIsMember);
						} catch (Exception e) {
							Log.e(TAG, "Unable to retrieve user's member status from API response: " + e.getMessage());
						}
					}

					if (jsonObject.has("UnreadMessageCount")) {
						try {
							int unreadCount = jsonObject.getInt("UnreadMessageCount");
							Log.v(TAG, "Unread message count from API: " + unreadCount);
							PreferencesManager.setUnreadMessageCount(this.context, this.tenantCode, unreadCount);
							// Once the new count is stored, push registration is sent again
							// carrying that count, and the dashboard widget is told to redraw.
							registerForPush(this.tenantCode, null, unreadCount);
							updateDashboardWidget();
						} catch (Exception e) {
							Log.e(TAG, "Unable to retrieve unread message count from API response: " + e.getMessage());
						}
						// This broadcast goes out whenever the key exists, even if reading or
						// storing the count failed above.
						Intent intent = new Intent("RD_MemberCentric_UnreadMessagesCount");
						sendBroadcast(intent);
					}

					// optBoolean gives true for a boolean true or the text "true", and false for
					// any other value.
					if (jsonObject.has("IsCompany") && jsonObject.opt("IsCompany") != null) {
						PreferencesManager.setUserIsCompany(this.context, this.tenantCode, jsonObject.optBoolean("IsCompany"));
					}
				} catch (Exception e) {
					Log.e(TAG, "Failed to parse profile data: " + e.getMessage());
				}
			} else {
				// Same invalid-credentials check as GetCommunitiesTask: a match sets
				// promptForLogin instead of logging.
				if (response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
					setPromptForLogin(true);
				} else {
					Log.e(TAG, "GetUserProfileTask failed: " + response.message);
				}
			}
		}
	}

	public class UnregisterDeviceTask extends AsyncTask<Void, Void, NetworkResponse> {

		private Context context;
		private String tenantCode;

		public UnregisterDeviceTask(Context context, String tenantCode) {
			this.context = context;
			this.tenantCode = tenantCode;
		}

		@Override
		protected NetworkResponse doInBackground(Void... voids) {
			NetworkManager nm = NetworkManager.getInstance();
			return nm.unregisterForNotifications(context, tenantCode, PreferencesManager.getSelfContactKey(context, tenantCode));
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			// A null response is ignored without logging.
			if (response == null) return;
			if (response.success) {
				Log.d(TAG, "UnregisterDeviceTask succeeded");
			} else {
				Log.e(TAG, "UnregisterDeviceTask failed: " + response.message);
			}
		}
	}

	public class UpdateCommunityPushSubscriptionTask extends AsyncTask<Void, Void, NetworkResponse> {

		private String tenantCode, contactKey, discussionKey, subscriptionOption;
		private Context context;

		public UpdateCommunityPushSubscriptionTask(Context context, String tenantCode, String contactKey, String discussionKey, String subscriptionOption) {
			this.context = context;
			this.tenantCode = tenantCode;
			this.contactKey = contactKey;
			this.discussionKey = discussionKey;
			this.subscriptionOption = subscriptionOption;
		}

		@Override
		protected NetworkResponse doInBackground(Void... voids) {
			NetworkManager nm = NetworkManager.getInstance();
			return nm.registerForCommunityNotifications(context, tenantCode, contactKey, discussionKey, subscriptionOption);
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			if (response.success) {
				try {
					Log.d(TAG, "User subscription updated for discussion " + this.discussionKey + " to " + this.subscriptionOption);
				} catch (Exception e) {
					Log.e(TAG, "Unable to parse subscription response: " + e.getMessage());
					if (e.getMessage() == null) e.printStackTrace();
				}
			} else {
				Log.e(TAG, "SubscribeTask failed: " + response.message);
			}
		}
	}

	/**
	 * Registers the device for push for the tenant passed in, but only while some org is selected;
	 * otherwise doInBackground returns null, which onPostExecute logs as an aborted request.
	 */
	protected class RegisterDeviceTask extends AsyncTask<String, Void, NetworkResponse> {

		private Context context;
		private String firebaseToken;
		private int unreadItems;
		private String tenantCode;

		public RegisterDeviceTask(Context context, String tenantCode, String firebaseToken, int unreadItems) {
			this.context = context;
			this.tenantCode = tenantCode;
			this.firebaseToken = firebaseToken;
			this.unreadItems = unreadItems;
		}

		@Override
		protected NetworkResponse doInBackground(String... params) {
			Log.d(TAG, "Attempting to register for push. Unread items: " + this.unreadItems);

			// The selected org only gates the request; the tenant code given to the constructor is
			// the one registered.
			if (getSelectedOrg() == null) {
				return null;
			}

			NetworkManager nm = NetworkManager.getInstance();
			// Notification preference 2 and 1 decide whether each kind of push is turned off
			return nm.registerForNotifications(getApplicationContext(), this.tenantCode, PreferencesManager.getSelfContactKey(context, tenantCode), this.unreadItems, isBrandedVersion(), this.firebaseToken, PreferencesManager.getInstallationId(this.context), !PreferencesManager.getNotificationPreference(this.context, 2), !PreferencesManager.getNotificationPreference(this.context, 1));
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			if (response == null) {
				Log.v(TAG, "Device registration request aborted");
				return;
			}
			if (response.success) {
				Log.v(TAG, "Registered device successfully!");
			} else {
				Log.e(TAG, "Failed to register device");
			}
		}
	}
}
