/*
 * Shows one of three inbox lists (messages, friend requests or community invitations) for the
 * selected organization, each fetched in the background and drawn by a searchable list adapter. A
 * fetch runs through GetItemsTask, whose onPostExecute replaces the matching cache list and calls
 * setUpView. setUpView copies the cache for currentMode into the shared items list, sorts it
 * newest first, hands it to the application manager for the detail screen and binds it to
 * InboxAdapter. A tap finds the row in the adapter's filtered list by type and key and opens the
 * detail screen at that index. A long press on a received message starts an action mode in which
 * checked rows can be marked read or deleted through MarkAsReadTask and DeleteMessageTask.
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.InboxDetailActivity;
import net.rd.android.membercentric.activity.InboxMessageComposeActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.CommunityInvitation;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.InboxItem;
import net.rd.android.membercentric.model.InboxMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.DateTimeUtils;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Displays the Inbox, containing Inbox Messages, Friend Requests and Community Invitations.
 * Handles retrieving the items from the server as well as letting the user send a new message.
 */
public class InboxFragment extends BaseFragment {

    /**
     * Log tag used by the Log.e calls in this class and its inner classes.
     */
    private static final String TAG = "InboxActivity";

    /**
     * Stays null until the first non-empty load in setUpView and is then reused, which is why the
     * search handlers check it for null before filtering.
     */
    private InboxAdapter adapter = null;

    /**
     * The list on screen: setUpView refills this same object from the cache for currentMode, the
     * adapter uses it as its backing list, and the application manager receives it so the detail
     * screen pages in the same order.
     */
    private ArrayList<InboxItem> items = new ArrayList<InboxItem>();

    /** Holds the search view if the device supports it. */
    private MenuItem searchActionView = null;

    // UI Elements
    private SwipeRefreshLayout ptrLayout;
    /**
     * Each of the three mode buttons sets currentMode and fetches that list; the community
     * invitation button is hidden while sent items are shown.
     */
    private RadioButton messagesButton;
    private RadioButton friendRequestsButton;
    private RadioButton communityInvitationsButton;
    /**
     * Opens the compose screen; when the user comes back, onResume fetches the active list again.
     */
    private FloatingActionButton fabCompose;
    private ListView listView;
    private TextView noItems;

    /**
     * Kept from onCreateOptionsMenu so the mode buttons can show or hide the Sent item; it is null
     * until the menu is built, hence their null checks.
     */
    private Menu menu;

    /**
     * Per-type caches, each replaced as a whole by GetItemsTask.onPostExecute; setUpView reads
     * only the one that matches currentMode.
     */
    private ArrayList<InboxMessage> inboxMessages = new ArrayList<InboxMessage>();
    private ArrayList<FriendRequest> friendRequests = new ArrayList<>();
    private ArrayList<CommunityInvitation> communityInvitations = new ArrayList<>();
    /**
     * Chooses the cache, the fetch call and the empty-list text; it is compared by string equality
     * everywhere, so any other value fetches nothing and leaves items empty.
     */
    private String currentMode = "InboxMessage"; // InboxMessage, FriendRequest or CommunityInvitation
    /**
     * Flipped by the Sent menu item. It is passed to the message and friend request fetches, and
     * it also switches the row between recipient and sender names and images.
     */
    private boolean showSentItems = false;

    /** Keeps track of the GetItemsTask, so it can be cancelled if necessary. */
    private GetItemsTask getItemsTask;

    /**
     * True only until the first onResume, which fetches behind a loading dialog; later resumes
     * refresh without the dialog.
     */
    private boolean initialLoad = true;

    /**
     * Non-null only while bulk selection is active, from ActionModeCallback.onCreateActionMode to
     * onDestroyActionMode; while it is set, a tap toggles a row instead of opening it.
     */
    private ActionMode actionMode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu runs and adds the search view and the Sent toggle.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Organization selectedOrg = getApplicationManager().getSelectedOrg();
        // With no selected organization or no parent, an empty View is returned and none of the
        // view fields get set; setUpView returns early on the same missing organization.
        if (selectedOrg == null || container == null) {
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.inbox_activity, container, false);

        ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        listView = (ListView) view.findViewById(R.id.inboxMessagesListView);
        noItems = (TextView) view.findViewById(R.id.inboxMessagesNoItems);
        fabCompose = (FloatingActionButton) view.findViewById(R.id.fabCompose);

        // A pull refetches the active list without the dialog, and GetItemsTask.onPostExecute
        // turns the spinner off.
        ptrLayout.setOnRefreshListener(() -> refreshActiveList(false));
        ptrLayout.setColorSchemeColors(selectedOrg.getMainColor());

        // The rows checked for bulk actions are tracked by position in the adapter's checkedItems
        // set, not by the ListView's own checked state.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        listView.setOnItemClickListener((parent, item, position, id) -> {
            // The row is found from the type and key tags that getView sets, not from position,
            // which would also count a sponsorship header row.
            String type = item.getTag(R.id.inboxListItemType).toString();
            String itemKey = item.getTag(R.id.inboxListItemId).toString();

            // Store the filtered set so we can page through them on the detail screen
            ArrayList<InboxItem> filteredItems = new ArrayList<InboxItem>(adapter.filtered);

            // A copy of the filtered list is stored, so the index sent to the detail screen points
            // into the same order the user sees, even after a search.
            getApplicationManager().setInboxItems(new ArrayList<InboxItem>(filteredItems));

            // Hide the keyboard
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard in case the search field still has focus when the detail screen
            // opens.
            imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);

            InboxItem inboxItem = null;

            // Finds the tapped row's index in the filtered list by matching type first, then key.
            // For example, with filtered = [message A, friend request B, message C] and a tap on
            // C, the friend request is skipped by type and idx becomes 2.
            int idx = -1;
            for (int i=0; i<filteredItems.size(); i++) {
                InboxItem shItem = filteredItems.get(i);
                if (!shItem.getType().equals(type)) {
                    continue;
                }
                if (shItem.getKey().equals(itemKey)) {
                    inboxItem = shItem;
                    idx = i;
                    break;
                }
            }

            // A row that is not found in the filtered list is ignored.
            if (inboxItem == null || idx < 0) return;

            // The displayed list holds the filtered items in the same order, so idx also serves as
            // the adapter position that toggleChecked and getView use.
            if (actionMode == null) {
                Intent intent = new Intent(getActivity(), InboxDetailActivity.class);
                intent.putExtra("MessageType", currentMode); // may be "InboxMessage", "FriendRequest", or "CommunityInvitation"
                intent.putExtra("idx", idx); // send the index, binding the same collection to the detail activity
                // The isSent extra is added only in sent view, so its absence means received
                // items.
                if (showSentItems) intent.putExtra("isSent", true);
                startActivity(intent);
            } else {
                adapter.toggleChecked(idx);
                actionMode.invalidate(); // update the action mode menu
            }
        });

   /* Restrict the "Long Click" functionality to Inbox messages */
        listView.setOnItemLongClickListener((parent, item, position, id) -> {
            // A long press starts selection only on received inbox messages and only when no
            // selection is active; otherwise it returns false and is not handled.
            if (actionMode != null) return false;
            if (showSentItems || !currentMode.equals("InboxMessage")) return false;

            // Same type and key lookup as the tap handler, against a fresh copy of the filtered
            // list.
            String type = item.getTag(R.id.inboxListItemType).toString();
            String itemKey = item.getTag(R.id.inboxListItemId).toString();

            ArrayList<InboxItem> filteredItems = new ArrayList<InboxItem>(adapter.filtered);

            InboxItem inboxItem = null;

            int idx = -1;
            for (int i=0; i<filteredItems.size(); i++) {
                InboxItem shItem = filteredItems.get(i);
                if (!shItem.getType().equals(type)) {
                    continue;
                }
                if (shItem.getKey().equals(itemKey)) {
                    inboxItem = shItem;
                    idx = i;
                    break;
                }
            }

            if (inboxItem == null || idx < 0) return false;

            // The pressed row is checked before the action mode starts. setChecked skips the
            // redraw because multiMode is still false; enterMultiMode then redraws the list with
            // that row checked.
            adapter.setChecked(idx, true);

        /* Enter the modal action mode menu */
            ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
            // actionMode was assigned by ActionModeCallback.onCreateActionMode, which runs inside
            // startSupportActionMode; invalidate makes onPrepareActionMode inflate the bulk action
            // menu.
            actionMode.invalidate(); // update the action mode menu

            return true;
        });

        messagesButton = (RadioButton) view.findViewById(R.id.inboxButtonMessages);
        friendRequestsButton = (RadioButton) view.findViewById(R.id.inboxButtonFriendRequests);
        communityInvitationsButton = (RadioButton) view.findViewById(R.id.inboxButtonCommunityInvitations);

        // Pressing the button of the current mode does nothing; any other mode change fetches that
        // list behind a loading dialog.
        messagesButton.setOnClickListener(v -> {
            if (!currentMode.equals("InboxMessage")) {
                currentMode = "InboxMessage";
                // Make the "Sent" menu option available (in case it was disabled for community invitations)
                if (menu != null) {
                    if (menu.findItem(R.id.sent) != null) {
                        menu.findItem(R.id.sent).setEnabled(true).setVisible(true);
                    }
                }
                getMessages(true, showSentItems); // Show a modal while loading
            }
        });

        // Same as the message button, with friend requests and the current sent flag.
        friendRequestsButton.setOnClickListener(v -> {
            if (!currentMode.equals("FriendRequest")) {
                currentMode = "FriendRequest";
                // Make the "Sent" menu option available (in case it was disabled for community invitations)
                if (menu != null) {
                    if (menu.findItem(R.id.sent) != null) {
                        menu.findItem(R.id.sent).setEnabled(true).setVisible(true);
                    }
                }
                getFriendRequests(true, showSentItems); // Show a modal while loading
            }
        });

        // Invitations have no sent view, so the Sent item is hidden here. showSentItems keeps its
        // value, and this button is itself hidden while sent items are shown.
        communityInvitationsButton.setOnClickListener(v -> {
            if (!currentMode.equals("CommunityInvitation")) {
                currentMode = "CommunityInvitation";
                if (menu != null) {
                    if (menu.findItem(R.id.sent) != null) {
                        menu.findItem(R.id.sent).setEnabled(false).setVisible(false);
                    }
                }
                getCommunityInvitations(true);
            }
        });

        // The pressed colour is a darker version of the organization's highlight colour.
        fabCompose.setColorNormal(selectedOrg.getHighlightColor());
        fabCompose.setColorPressed(Tools.getDarkenedColor(selectedOrg.getHighlightColor()));

        fabCompose.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
            startActivity(intent);
        });

        // Make sure the Sponsorship banner, if configured, appears
        FrameLayout sponsorshipBanner = super.configureSponsorship(inflater, selectedOrg);
        // The Sponsorship banner will be null if no Sponsorship has been configured
        if (sponsorshipBanner != null) {
            // Added here, before setUpView assigns the adapter, so the banner sits above the first
            // row as a header.
            listView.addHeaderView(sponsorshipBanner);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start the refresh routine (if the items have been previously retrieved, the modal dialog won't appear)
        if (!initialLoad) {
            refreshActiveList(false);
        } else {
            // Show a modal the first time the view is loaded
            initialLoad = false;
            // initialLoad is cleared before the fetch, so only this first resume shows the loading
            // dialog.
            refreshActiveList(true);
        }

        // Cancel any Inbox notifications
        cancelNotification(ApplicationManager.getInstance(), 1);
    }

    @Override
    public void onPause() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a fetch stopped here
        // never replaces a cache or redraws the list. Only the task in getItemsTask, the newest
        // one, is cancelled.
        cancelTasks(); // may be null if tasks have not executed

        super.onPause();
    }

    /**
     * Instantiates or refreshes the view with items found on the object instance's
     * <code>items</code> field.
     */
    @Override
    public void setUpView() {
        // Returns without drawing if the fragment is detached or no organization is selected.
        if (getApplicationManager().getSelectedOrg() == null || getActivity() == null) return;

        // The same list object is cleared and refilled, so an adapter already bound to it sees the
        // new contents.
        items.clear();
        if (currentMode.equals("InboxMessage")) {
            items.addAll(inboxMessages);
        } else if (currentMode.equals("FriendRequest")) {
            items.addAll(friendRequests);
        } else if (currentMode.equals("CommunityInvitation")) {
            items.addAll(communityInvitations);
        }

        // Sorts newest first. An item with no sort date gets the current time written into it, so
        // it sorts among the newest and keeps that date on later sorts. For example, dates of
        // yesterday, last week and missing come out as missing (now), yesterday, last week.
        Collections.sort(items, (lhs, rhs) -> {
            // If sent date is null, set it to now
            if (lhs.getSortDate() == null) lhs.setSortDate(DateTime.now());
            if (rhs.getSortDate() == null) rhs.setSortDate(DateTime.now());

            // Sort most recent first
            return rhs.getSortDate().compareTo(lhs.getSortDate());
        });

        if (!items.isEmpty()) {
            // Prepare the Sanitized Description used in the list display
            for (InboxItem item : items) {
                // Only messages get a list preview. A message that already has a non-empty
                // sanitized description keeps it, so the text is built once per message object.
                if (item instanceof InboxMessage) {
                    InboxMessage msg = (InboxMessage)item;
                    if (msg.getSanitizedDescription() != null && msg.getSanitizedDescription().length() != 0) continue;
                    String cleaned = msg.getMessage();
                    // "&amp;" is replaced last so an escaped entity is decoded only one level. For
                    // example "&amp;lt;" becomes "&lt;" and not "<".
                    cleaned = cleaned.replace("\n", " ")
                            .replace("&nbsp;", " ")
                            .replace("&gt;", ">")
                            .replace("&lt;", "<")
                            .replace("&quot;", "\"")
                            .replace("&amp;", "&")
                            .trim();
                    // The preview is cut to its first 200 characters; a 350-character message
                    // keeps characters 0 to 199. getView then runs the preview through
                    // Tools.convertHtml.
                    if (cleaned.length() > 200) {
                        cleaned = cleaned.substring(0, 200);
                    }

                    msg.setSanitizedDescription(cleaned);
                }
            }

            // Store the items, so they can be paged through on the detail screen.
            // The order of this collection and the ListView adapter need to match.
            // The detail screen will obtain the collection from the application scope.
            getApplicationManager().setInboxItems(items);

            // The adapter is created once and bound to the items list. Later calls refill that
            // same list above; the adapter's search copy and filtered list are renewed with it.
            if (adapter == null) {
                // On the first load the constructor makes items both the displayed list and
                // filtered, and makes a separate copy for searching.
                adapter = new InboxAdapter(getActivity(), R.layout.inbox_list_item,
                        items,
                        getApplicationManager().getSelectedOrg());

                listView.setAdapter(adapter);
            } else {
                // On later loads the search copy is renewed and filtered points back at the
                // displayed list, which drops the result of any earlier search;
                // notifyDataSetChanged redraws from the refilled items.
                adapter.items = (ArrayList<InboxItem>) items.clone();
                adapter.filtered = items;
                adapter.notifyDataSetChanged();
            }

            // A non-empty load shows the list and hides the empty-state text.
            listView.setVisibility(ListView.VISIBLE);
            noItems.setVisibility(View.GONE);
        } else {

            // The empty-state text depends on mode and the sent flag; invitations have a single
            // text because they have no sent view.
            if (currentMode.equals("InboxMessage")) {
                if (showSentItems) {
                    noItems.setText(R.string.InboxNoItemsSent);
                } else {
                    noItems.setText(R.string.InboxNoItems);
                }
            } else if (currentMode.equals("FriendRequest")) {
                if (showSentItems) {
                    noItems.setText(R.string.InboxNoItemsFriendRequestsSent);
                } else {
                    noItems.setText(R.string.InboxNoItemsFriendRequests);
                }
            } else if (currentMode.equals("CommunityInvitation")) {
                noItems.setText(R.string.InboxNoItemsCommunityInvitations);
            }

            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(ListView.GONE);
        }
    }

    /**
     * Routes a refresh to the fetch for currentMode and passes on the sent flag where that type
     * supports it.
     */
    private void refreshActiveList(boolean asModal) {
        if (currentMode.equals("InboxMessage")) {
            getMessages(asModal, showSentItems);
        } else if (currentMode.equals("FriendRequest")) {
            getFriendRequests(asModal, showSentItems);
        } else if (currentMode.equals("CommunityInvitation")) {
            getCommunityInvitations(asModal);
        }
    }

    /**
     * Starts a new background thread to refresh inbox messages from the web server.
     */
    private void getMessages(boolean asModal, boolean isSent) {
        // Does nothing when detached, since the task needs the activity as its context.
        if (getActivity() == null) return;
        Organization selectedOrg = getApplicationManager().getSelectedOrg();

        // Each call replaces getItemsTask with the new task, so cancelTasks can stop only the most
        // recent fetch.
        getItemsTask = new GetItemsTask(getActivity(), "InboxMessage", asModal);
        // Args is a non-static inner class of GetItemsTask, so it is created through the task
        // instance.
        GetItemsTask.Args args = getItemsTask.new Args(
                selectedOrg.getTenantCode(),
                null, // use the default firstRecord
                null, // use the default maxRecords
                isSent
        );
        getItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args); // Executes on a thread pool, so it can run concurrently
    }

    /**
     * Same flow as getMessages for friend requests. The request carries the sent flag, and
     * GetItemsTask passes no paging values for this type.
     */
    private void getFriendRequests(boolean asModal, boolean isSent) {
        if (getActivity() == null) return;
        Organization selectedOrg = getApplicationManager().getSelectedOrg();

        getItemsTask = new GetItemsTask(getActivity(), "FriendRequest", asModal);
        GetItemsTask.Args args = getItemsTask.new Args(
                selectedOrg.getTenantCode(),
                null, // use the default firstRecord
                null, // use the default maxRecords
                isSent
        );
        getItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args); // Executes on a thread pool, so it can run concurrently
    }

    /**
     * Same flow for community invitations; showSent is null because this type has no sent view and
     * GetItemsTask ignores the flag here.
     */
    private void getCommunityInvitations(boolean asModal) {
        if (getActivity() == null) return;
        Organization selectedOrg = getApplicationManager().getSelectedOrg();

        getItemsTask = new GetItemsTask(getActivity(), "CommunityInvitation", asModal);
        GetItemsTask.Args args = getItemsTask.new Args(
                selectedOrg.getTenantCode(),
                null,
                null,
                null
        );
        getItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Registers for push again with a new unread count; callers pass the count after their local
     * decrements, so the badge matches the list.
     */
    private void registerDevice(int unreadMessageCount) {
        Organization selectedOrg = getApplicationManager().getSelectedOrg();
        if (selectedOrg == null) return;
        ApplicationManager.getInstance().registerForPush(selectedOrg.getTenantCode(), null, unreadMessageCount);
    }

    /**
     * Configures the Action Bar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        // Kept so the mode buttons can later find and toggle the Sent item.
        this.menu = menu;
        inflater.inflate(R.menu.inbox, menu);

        // Set up the SearchView
        try {
            // Any failure while setting up search, such as a missing search item or action view,
            // is caught and logged; the menu is still passed to super.
            searchActionView = menu.findItem(R.id.search);
            SearchView sv = (SearchView) searchActionView.getActionView();
            if (sv != null) {
                sv.setQueryHint(getString(R.string.MenuItemSearch));

                // Submitting runs the adapter's filter on the whole query and then hides the
                // keyboard.
                sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        if (adapter != null) {
                            if (adapter.getFilter() != null) {
                                adapter.getFilter().filter(query);

                                // Hide the keyboard
                                InputMethodManager imm =
                                        (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String query) {
                        // Typing does not filter. Only an emptied query runs the filter, which
                        // brings back the full list, so text changes wait for submit; returning
                        // false leaves the SearchView to its default handling.
                        if (query.length() == 0) {
                            if (adapter != null) {
                                if (adapter.getFilter() != null) {
                                    adapter.getFilter().filter(query);
                                }
                            }
                        }
                        return false;
                    }
                });
            }

            // Collapsing the search item runs the filter with an empty term, which brings back the
            // full list.
            searchActionView.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Clear the filter so the search isn't permanently active
                    if (adapter != null) {
                        if (adapter.getFilter() != null) {
                            adapter.getFilter().filter("");
                        }
                    }
                    return true; // Return true to collapse action view
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true; // Return true to expand action view
                }
            });
        } catch (Exception ex) {
            // The stack trace is printed only when the exception has no message, so the log still
            // says something about the failure.
            Log.e(TAG, "Unable to set up search view: " + ex.getMessage());
            if (ex.getMessage() == null)
            {
                ex.printStackTrace();
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles menu item clicks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Sent toggle works only online. It flips showSentItems, updates the bar and item
        // titles, hides or shows the invitation button, and refetches the active list behind a
        // loading dialog.
        if (item.getItemId() == R.id.sent) {
            if (getApplicationManager().isOnline()) {
                ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();

                showSentItems = !showSentItems;

                if (showSentItems) {
                    ab.setTitle(R.string.InboxSentItemsActivityLabel);
                    item.setTitle(getString(R.string.MenuItemViewReceived));
                    item.setTitleCondensed(getString(R.string.MenuItemViewReceivedCond));
                    Toast.makeText(getActivity(), R.string.InboxToastShowingSent, Toast.LENGTH_SHORT).show();

                    // When in sent mode, disable community invitations button
                    communityInvitationsButton.setVisibility(View.GONE);
                } else {
                    ab.setTitle(R.string.InboxActivityLabel);
                    item.setTitle(getString(R.string.MenuItemViewSent));
                    item.setTitleCondensed(getString(R.string.MenuItemViewSentCond));
                    Toast.makeText(getActivity(), R.string.InboxToastShowingReceived, Toast.LENGTH_SHORT).show();

                    // When out of sent mode, re-enable invitations button
                    communityInvitationsButton.setVisibility(View.VISIBLE);
                }

                // Fetches the current mode again with the new sent flag.
                refreshActiveList(true);
            } else {
                Toast.makeText(getActivity(), R.string.ErrorNoConnection, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the running fetch, if any, and forgets it; both onPause and later fetch calls rely on
     * the field being current.
     */
    protected void cancelTasks() {
        if (getItemsTask != null) {
            getItemsTask.cancel(true);
            getItemsTask = null;
        }
    }

    /**
     * For each selected message key, starts its own MarkAsReadTask and marks the message read
     * locally. The stored unread count is lowered once for each message that was unread, and never
     * below zero. For example, a count of 3 with two unread messages and one read message selected
     * becomes 1, which registerDevice then reports.
     */
    private void markSelectedMessagesAsRead() {

        // Determine the number of unread messages
        int unreadCount = PreferencesManager.getUnreadMessageCount(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode());

        // The keys must be collected before actionMode.finish below, because ending the action
        // mode clears the checked positions.
        ArrayList<String> selectedKeys = adapter.keysOfSelectedMessages();
        for (String msgKey : selectedKeys) {

            // Perform the "Mark As Read" API call on a background thread
            MarkAsReadTask markAsReadTask = new MarkAsReadTask(getActivity());
            MarkAsReadTask.Args args = markAsReadTask.new Args(
                    getApplicationManager().getSelectedOrg().getTenantCode(),
                    msgKey
            );
            markAsReadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args); // Executes on a thread pool, so it can run concurrently

            // Make the change in the local collection and notify the ListView; this ensures the icon changes instantly
            if (adapter.setMessageRead(msgKey)) {
                if (unreadCount > 0) unreadCount--;
            }
        }

        // Ends bulk selection; onDestroyActionMode clears the checks and hides the checkboxes.
        actionMode.finish();

        // Register the device again, to update the badge count
        registerDevice(unreadCount);
    }

    /**
     * Marks the selected messages read locally first, so deleted unread messages still lower the
     * unread count, then sends all keys in one DeleteMessageTask. That task refetches the inbox on
     * success. For example, a count of 5 with two unread messages selected becomes 3, although
     * this method never uses it after that.
     */
    private void deleteSelectedMessages() {

        // Determine the number of unread messages
        int unreadCount = PreferencesManager.getUnreadMessageCount(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode());

        ArrayList<String> selectedKeys = adapter.keysOfSelectedMessages();
        for (String msgKey : selectedKeys) {
            // Make the change in the local collection and notify the ListView; this ensures the view updates right away
            if (adapter.setMessageRead(msgKey)) {
                if (unreadCount > 0) unreadCount--;
            }
        }

        // Unlike mark-as-read, delete sends one request for every selected key together.
        DeleteMessageTask deleteMessageTask = new DeleteMessageTask(getActivity());
        DeleteMessageTask.Args args = deleteMessageTask.new Args(
                getApplicationManager().getSelectedOrg().getTenantCode(),
                selectedKeys
        );
        deleteMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args); // Executes on a thread pool, so it can run concurrently

        actionMode.finish();
    }

    /**
     * Provides a custom adapter to let us filter the InboxItem collection.
     */
    private class InboxAdapter extends ArrayAdapter<InboxItem> {

        /**
         * context feeds DateTimeUtils for timestamps; resource is the row layout inflated into
         * each new row container.
         */
        private Context context;
        private int resource;
        private Organization organization;
        public ArrayList<InboxItem> items;
        public ArrayList<InboxItem> filtered;
        private Filter filter;

        /**
         * multiMode decides whether rows show checkboxes. checkedItems holds positions in the
         * displayed list, so they refer to rows as currently shown, not to item keys.
         */
        private boolean multiMode = false;
        private HashSet<Integer> checkedItems;

        public InboxAdapter(Context context, int resource, ArrayList<InboxItem> items, Organization organization) {
            super(context, resource, items);
            this.context = context;
            this.resource = resource;
            this.organization = organization;
            // filtered starts out as the same list object the ArrayAdapter displays, which is also
            // the fragment's items list. After a filter run it points to the result list instead,
            // until the next reload. publishResults then copies those results into the displayed
            // list.
            this.filtered = items;
            // This is a shallow copy, renewed by setUpView on each reload; every search reads it.
            // Because the element objects are shared, changing a message (for example setRead) is
            // seen in both lists.
            this.items = (ArrayList<InboxItem>)items.clone();
            this.filter = new InboxFilter(); // instantiate the filter object
            checkedItems = new HashSet<>();
        }

        @Override
        public View getView(int i, View v, ViewGroup parent) {
            // Builds a row for whichever of the three item kinds getItem returns; exactly one of
            // msg, fr and comi ends up non-null, or none for any other type.
            InboxMessage msg = null;
            FriendRequest fr = null;
            CommunityInvitation comi = null;
            try {
                InboxItem shItem = getItem(i);
                if (shItem instanceof InboxMessage) {
                    msg = (InboxMessage)shItem;
                } else if (shItem instanceof FriendRequest) {
                    fr = (FriendRequest)shItem;
                } else if (shItem instanceof CommunityInvitation) {
                    comi = (CommunityInvitation)shItem;
                }
            } catch (Exception ex) {
                // If the item cannot be read, an empty View is returned in place of the row.
                Log.e(TAG, "Exception caught while attempting to load item: " + ex.getMessage());
                if (ex.getMessage() == null) ex.printStackTrace();
                return new View(getActivity());
            }

            // Use the view passed in or create a new one
            LinearLayout listItem;
            // A new row is a LinearLayout with the item layout inflated into it. A recycled row is
            // reused as is, so each branch below sets visibility and text again instead of relying
            // on defaults.
            if (v == null) {
                listItem = new LinearLayout(getContext());
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(resource, listItem, true);
            } else {
                listItem = (LinearLayout) v;
            }

            // Grab references to the text fields and image view
            final TextView title = (TextView)listItem.findViewById(R.id.inboxMessageItemTitle);
            final TextView byline = (TextView)listItem.findViewById(R.id.inboxMessageItemByline);
            final TextView body = (TextView)listItem.findViewById(R.id.inboxMessageItemBody);
            final TextView sentOn = (TextView)listItem.findViewById(R.id.inboxMessageItemTimestamp);
            final RoundedImageView icon = (RoundedImageView)listItem.findViewById(R.id.inboxMessageItemIcon);
            final ImageView inviteIcon = (ImageView)listItem.findViewById(R.id.inboxMessageItemInviteIcon);
            final ImageView unread = (ImageView)listItem.findViewById(R.id.inboxMessageItemUnread);
            final CheckBox checkbox = (CheckBox) listItem.findViewById(R.id.checkbox); // the list item checkbox for bulk actions

            int mainColor = organization.getMainColor();
            int highlightColor = organization.getHighlightColor();

            // Does the list item represent an InboxMessage? If so, populate it
            if (msg != null) {
                title.setText(msg.getSubject());
                title.setTextColor(mainColor);
                // Sent view names the recipient, received view names the sender.
                if (showSentItems) {
                    byline.setText(msg.getToDisplayName());
                } else {
                    byline.setText(msg.getFromDisplayName());
                }
                byline.setVisibility(View.VISIBLE);

                // Uses the preview prepared in setUpView when there is one, else the full message.
                if (msg.getSanitizedDescription() != null && msg.getSanitizedDescription().length() > 0) {
                    body.setText(Tools.convertHtml(msg.getSanitizedDescription()));
                } else {
                    body.setText(Tools.convertHtml(msg.getMessage()));
                }

                // The unread dot, tinted with the highlight colour, shows only on received unread
                // messages; INVISIBLE keeps the row layout the same when hidden.
                if (!showSentItems && !msg.isRead()) {
                    unread.setColorFilter(highlightColor);
                    unread.setVisibility(View.VISIBLE);
                } else {
                    unread.setVisibility(View.INVISIBLE);
                }

                inviteIcon.setVisibility(View.INVISIBLE);

                String imgToUse = null;
                // The large image is used only when it is non-empty and not the literal text
                // "null"; otherwise the small link is taken, and the check below rejects it in the
                // same way before anything is loaded.
                if (showSentItems) {
                    // Prefer large image, but fall back to small if large isn't available
                    if (msg.getLinkToRecipientLargeImage() != null && msg.getLinkToRecipientLargeImage().length() > 0 && !msg.getLinkToRecipientLargeImage().equals("null")) {
                        imgToUse = msg.getLinkToRecipientLargeImage();
                    } else {
                        imgToUse = msg.getLinkToRecipientSmallImage();
                    }
                } else {
                    // Prefer large image, but fall back to small if large isn't available
                    if (msg.getLinkToSenderLargeImage() != null && msg.getLinkToSenderLargeImage().length() > 0 && !msg.getLinkToSenderLargeImage().equals("null")) {
                        imgToUse = msg.getLinkToSenderLargeImage();
                    } else {
                        imgToUse = msg.getLinkToSenderSmallImage();
                    }
                }
                if (imgToUse != null && imgToUse.length() > 0 && !imgToUse.equals("null")) {

                    // Company authors get an uncropped square image, people a cropped oval.
                    if (msg.isAuthorCompany()) {
                        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        icon.setOval(false);
                    } else {
                        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        icon.setOval(true);
                    }

                    // Picasso loads the image into the icon and shows the placeholder until it
                    // arrives.
                    Picasso.with(getActivity())
                            .load(imgToUse)
                            .placeholder(R.drawable.nophoto)
                            .into(icon);
                } else {
                    icon.setImageResource(R.drawable.nophoto);
                }

                // Convert the timestamp to the device's time zone
                DateTimeUtils dt = DateTimeUtils.getInstance(context);
                String prettyDate = "";

                try {
                    // Any failure here, such as a missing sent date, leaves prettyDate empty. The
                    // timestamp text is then cleared, so a recycled row does not keep another
                    // item's time.
                    prettyDate = dt.getTimeDiffString(msg.getSentOn().withZone(DateTimeZone.getDefault()).getMillis(), false);
                } catch (Exception ex) {
                    // don't bother trying to display the date
                }

                if (prettyDate.length() > 0) {
                    sentOn.setText(prettyDate);
                } else {
                    sentOn.setText("");
                }

                // These tags are what the tap and long-press handlers match against the filtered
                // list.
                listItem.setTag(R.id.inboxListItemType, "InboxMessage");
                listItem.setTag(R.id.inboxListItemId, msg.getMessageKey());

                // In multi mode the checkbox mirrors checkedItems for this position; outside it,
                // the checkbox is hidden and unchecked so a reused row comes back clean.
                if (multiMode) {
                    if (isChecked(i)) {
                        checkbox.setChecked(true);
                    } else {
                        checkbox.setChecked(false);
                    }
                    checkbox.setVisibility(View.VISIBLE);
                } else {
                    checkbox.setVisibility(View.GONE);
                    if (checkbox.isChecked()) {
                        checkbox.setChecked(false);
                    }
                }
            } else if (fr != null) { // does the list item represent a Friend Request?
                // The "[Name]" marker in these string resources is replaced with the display name
                // in titles and the first name in bodies.
                if (showSentItems) {
                    title.setText(getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]", fr.getDisplayName()));
                    body.setText(getString(R.string.FriendRequestOutgoingBodyText).replace("[Name]", fr.getFirstName()));
                } else {
                    title.setText(getString(R.string.FriendRequestSubjectLabel).replace("[Name]", fr.getDisplayName()));
                    body.setText(getString(R.string.FriendRequestBodyText).replace("[Name]", fr.getFirstName()));
                }

                byline.setText(fr.getDisplayName());
                byline.setVisibility(View.VISIBLE);

                if (showSentItems) {
                    unread.setVisibility(View.INVISIBLE);
                } else {
                    unread.setColorFilter(highlightColor); // Received friend requests are always shown as unread
                    unread.setVisibility(View.VISIBLE);
                }

                // The invite icon marks friend requests and invitations; message rows hide it.
                inviteIcon.setVisibility(View.VISIBLE);

                String imgToUse = null;

                // Prefer large image, but fall back to small if large isn't available
                if (fr.getLinkToLargeImage() != null && fr.getLinkToLargeImage().length() > 0 && !fr.getLinkToLargeImage().equals("null")) {
                    imgToUse = fr.getLinkToLargeImage();
                } else {
                    imgToUse = fr.getLinkToSmallImage();
                }

                // Same large-then-small image choice and shape rule as messages, using the sender
                // fields.
                if (imgToUse != null && imgToUse.length() > 0 && !imgToUse.equals("null")) {
                    if (fr.isSenderCompany()) {
                        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        icon.setOval(false);
                    } else {
                        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        icon.setOval(true);
                    }

                    Picasso.with(getActivity())
                            .load(imgToUse)
                            .placeholder(R.drawable.nophoto)
                            .into(icon);
                } else {
                    icon.setImageResource(R.drawable.nophoto);
                }

                // Convert the timestamp to the device's time zone
                DateTimeUtils dt = DateTimeUtils.getInstance(context);
                String prettyDate = "";

                try {
                    // Friend requests show their invitation time; a failure leaves the timestamp
                    // blank.
                    prettyDate = dt.getTimeDiffString(fr.getInvitedOn().withZone(DateTimeZone.getDefault()).getMillis(), false);
                } catch (Exception ex) {
                    // don't bother trying to display the date
                }

                if (prettyDate.length() > 0) {
                    sentOn.setText(prettyDate);
                } else {
                    sentOn.setText("");
                }

                // The record key is what the tap handler compares against each item's getKey.
                listItem.setTag(R.id.inboxListItemType, "FriendRequest");
                listItem.setTag(R.id.inboxListItemId, fr.getFriendRequestRecordKey());
            } else if (comi != null) {
                // Invitations use a fixed title and no byline; the body is the invitation text.
                title.setText(getString(R.string.CommunityInvitationSubjectLabel));
                byline.setVisibility(View.GONE); // do not show the byline for community invitations
                body.setText(Tools.convertHtml(comi.getInvitationText()));

                if (showSentItems) {
                    unread.setVisibility(View.INVISIBLE);
                } else {
                    unread.setColorFilter(highlightColor); // Received community invitations are always shown as unread
                    unread.setVisibility(View.VISIBLE);
                }

                inviteIcon.setVisibility(View.VISIBLE);

                String imgToUse = null;

                // Prefer large image, but fall back to small if large isn't available
                if (comi.getLinkToInvitedByLargeImage() != null && comi.getLinkToInvitedByLargeImage().length() > 0 && !comi.getLinkToInvitedByLargeImage().equals("null")) {
                    imgToUse = comi.getLinkToInvitedByLargeImage();
                } else {
                    imgToUse = comi.getLinkToInvitedBySmallImage();
                }

                // Same image choice and shape rule as the other kinds, using the inviter's images.
                if (imgToUse != null && imgToUse.length() > 0 && !imgToUse.equals("null")) {
                    if (comi.isSenderCompany()) {
                        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        icon.setOval(false);
                    } else {
                        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        icon.setOval(true);
                    }

                    Picasso.with(getActivity())
                            .load(imgToUse)
                            .placeholder(R.drawable.nophoto)
                            .into(icon);
                } else {
                    icon.setImageResource(R.drawable.nophoto);
                }

                // Convert the timestamp to the device's time zone
                DateTimeUtils dt = DateTimeUtils.getInstance(context);
                String prettyDate = "";

                try {
                    prettyDate = dt.getTimeDiffString(comi.getInvitedOn().withZone(DateTimeZone.getDefault()).getMillis(), false);
                } catch (Exception ex) {
                    // don't bother trying to display the date
                }

                if (prettyDate.length() > 0) {
                    sentOn.setText(prettyDate);
                } else {
                    sentOn.setText("");
                }

                // The invitation key becomes the row's id tag for the tap handler.
                listItem.setTag(R.id.inboxListItemType, "CommunityInvitation");
                listItem.setTag(R.id.inboxListItemId, comi.getCommunityInvitationKey());
            }

            return listItem;
        }

        @Override
        public Filter getFilter() {
            // The filter is created in the constructor; this recreates it only if it was never
            // set.
            if (filter == null) {
                filter = new InboxFilter();
            }
            return filter;
        }

        /**
         * Shows the checkboxes on every row by redrawing.
         */
        public void enterMultiMode() {
            multiMode = true;
            this.notifyDataSetChanged();
        }

        /**
         * Clears every checked position before leaving multi mode, so a later selection starts
         * empty.
         */
        public void exitMultiMode() {
            checkedItems.clear();
            multiMode = false;
            this.notifyDataSetChanged();
        }

        /**
         * Redraws only in multi mode, which lets the long-press handler check a row before the
         * checkboxes appear.
         */
        public void setChecked(int whichRecord, boolean checked) {
            if (checked) {
                checkedItems.add(whichRecord);
            } else {
                checkedItems.remove(whichRecord);
            }
            if (multiMode) {
                this.notifyDataSetChanged();
            }
        }

        public boolean isChecked(int whichRecord) {
            return checkedItems.contains(whichRecord);
        }

        /**
         * Adds or removes the position and always redraws, so the checkbox follows each tap.
         */
        public void toggleChecked(int whichRecord) {
            Integer record = Integer.valueOf(whichRecord);
            if (checkedItems.contains(record)) {
                checkedItems.remove(record);
            } else {
                checkedItems.add(record);
            }
            this.notifyDataSetChanged();
        }

        /**
         * Does not redraw; callers follow it with exitMultiMode, which does.
         */
        public void clearCheckedItems() {
            checkedItems.clear();
        }

        // Create a collection containing the keys of the currently selected messages
        public ArrayList<String> keysOfSelectedMessages() {
            // Positions are resolved through getItem on the displayed list, and non-message rows
            // are skipped; HashSet iteration means the keys may not be in screen order.
            ArrayList<String> msgKeys = new ArrayList<>();

            for (Integer idx : checkedItems) {
                InboxMessage msg = null;
                InboxItem shItem = getItem(idx);
                if (shItem instanceof InboxMessage) {
                    msg = (InboxMessage)shItem;
                }
                if (msg != null) msgKeys.add(msg.getKey());
            }

            return msgKeys;
        }

        /**
         * Searches the search copy, whose element objects are shared with the displayed list, so
         * the row redraws as read. Returns true only when an unread message becomes read; a key
         * that is missing or already read returns false and leaves the count unchanged.
         */
        public boolean setMessageRead(String messageKey) {
            // Make the change in both collections, so the change persists across filter operations
            for (InboxItem shItem : items) {
                if (shItem instanceof InboxMessage && shItem.getKey().equals(messageKey)) {
                    InboxMessage item = (InboxMessage)shItem;
                    if (!item.isRead()) {
                        item.setRead(true);
                        this.notifyDataSetChanged();
                        return true; // the unread count needs to change
                    }
                }
            }
            return false;
        }

        /**
         * Filters against the adapter's search copy, off the main thread, and publishes the result
         * into the displayed list.
         */
        private class InboxFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence searchTerm) {
                // The term is lower-cased, and an item matches when its toString contains it; what
                // can be searched therefore depends on each item type's toString.
                final CharSequence constraint = searchTerm.toString().toLowerCase(); // convert the search term to lower case
                FilterResults filterResults = new FilterResults();
                if (constraint != null && constraint.toString().length() > 0) {
                    ArrayList<InboxItem> matches = new ArrayList<>();
                    ArrayList<InboxItem> list = new ArrayList<InboxItem>();
                    // The search copy is copied under the filter's lock, and the scan then runs on
                    // that local copy.
                    synchronized (this) {
                        list.addAll(items);
                    }

                    for (int i=0, l=list.size(); i<l; i++) {
                        InboxItem item = list.get(i);
                        if (item.toString().contains(constraint)) {
                            matches.add(item);
                        }
                    }

                    filterResults.count = matches.size();
                    filterResults.values = matches;
                } else {
                    // An empty term returns the search copy itself as the result, which restores
                    // every item.
                    synchronized (this) {
                        filterResults.values = items;
                        filterResults.count = items.size();
                    }
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults filterResults) {
                // filtered is reassigned before clear(). values is always a fresh match list or
                // the search copy, never the displayed list, so clear() cannot empty the list that
                // the loop below copies from.
                filtered = (ArrayList<InboxItem>)filterResults.values;
                notifyDataSetChanged();
                clear();
                for (int i=0, l=filtered.size(); i<l; i++) {
                    add(filtered.get(i));
                }
                // Tells the list view to rebuild all rows from the new contents.
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * An AsyncTask used to retrieve inbox items from the web server.
     */
    public class GetItemsTask extends AsyncTask<GetItemsTask.Args, Void, NetworkResponse> {

        /**
         * itemType picks the endpoint in doInBackground and the cache in onPostExecute; asModal
         * decides whether a loading dialog is shown.
         */
        private Context context;
        private boolean asModal;
        private String itemType;

        public GetItemsTask(Context context, String itemType, boolean asModal) {
            super();
            this.context = context;
            this.itemType = itemType;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is added under the tag "LoadingDialog" so onPostExecute can find and
            // remove it.
            if (asModal) {
                if (getActivity() != null) {
                    LoadingDialog loadingModal = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                    loadingModal.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
                }
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            // Only the first Args is used; each fetch method passes exactly one.
            GetItemsTask.Args arguments = args[0];
            if (itemType.equals("InboxMessage")) {
                return NetworkManager.getInstance().getInboxMessages(
                        this.context,
                        arguments.tenantCode,
                        arguments.firstRecord,
                        arguments.maxRecords,
                        arguments.showSent);
            } else if (itemType.equals("FriendRequest")) {
                return NetworkManager.getInstance().getFriendRequests(
                        this.context,
                        arguments.tenantCode,
                        arguments.showSent);
            } else if (itemType.equals("CommunityInvitation")) {
                return NetworkManager.getInstance().getCommunityInvitations(
                        this.context,
                        arguments.tenantCode);
            } else {
                // Any other type yields a failed response, which onPostExecute logs before it
                // redraws.
                return new NetworkResponse(false);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            // If the fragment has been detached, the result is dropped and nothing is touched.
            if (getActivity() == null) return;
            LoadingDialog loadingDialog = (LoadingDialog)getActivity().getSupportFragmentManager().
                    findFragmentByTag("LoadingDialog");
            // commitAllowingStateLoss lets the dialog be removed even after the activity has saved
            // its state.
            if (loadingDialog != null && loadingDialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
            }

            if (response.success) {
                try {
                    // The data is cast to the list type for itemType; a cast failure, or an
                    // exception in setUpView, falls into the catch below.
                    if (itemType.equals("InboxMessage")) {
                        inboxMessages = (ArrayList<InboxMessage>) response.data;
                    } else if (itemType.equals("FriendRequest")) {
                        friendRequests = (ArrayList<FriendRequest>) response.data;
                    } else if (itemType.equals("CommunityInvitation")) {
                        communityInvitations = (ArrayList<CommunityInvitation>) response.data;
                    }
                    setUpView(); // Any items that were returned will be used to populate the ListView on the screen.
                } catch (Exception ex) {
                    // Either there were no items or the server did not return a valid response. Empty this type's
                    // cache and instantiate the view so it displays the noItems TextView.
                    if (itemType.equals("InboxMessage")) {
                        inboxMessages = new ArrayList<InboxMessage>();
                    } else if (itemType.equals("FriendRequest")) {
                        friendRequests = new ArrayList<>();
                    } else if (itemType.equals("CommunityInvitation")) {
                        communityInvitations = new ArrayList<>();
                    }
                    setUpView();
                }
            } else if (!response.success && response.message != null
                    && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                // A failure other than invalid credentials keeps the existing cache for this type
                // and redraws from it; invalid credentials bring up the login prompt.
                Log.e(TAG, "GetMessagesTask failed: " + response.message);
                setUpView();
            }

            // Placed after all three branches, so the pull-to-refresh spinner stops whichever
            // branch ran.
            ptrLayout.setRefreshing(false);
        }

        protected class Args {
            /**
             * Boxed fields let callers pass null for unset paging values and for the sent flag of
             * invitations.
             */
            public String tenantCode;
            public Integer firstRecord;
            public Integer maxRecords;
            public Boolean showSent;

            public Args(String tenantCode, Integer firstRecord, Integer maxRecords, Boolean showSent) {
                this.tenantCode = tenantCode;
                this.firstRecord = firstRecord;
                this.maxRecords = maxRecords;
                this.showSent = showSent;
            }
        }
    }

    /**
     * Deletes messages with the specified keys
     */
    public class DeleteMessageTask extends AsyncTask<DeleteMessageTask.Args, Void, NetworkResponse> {

        private Context context;

        public DeleteMessageTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike GetItemsTask, delete always shows the loading dialog.
            LoadingDialog loadingModal = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
            // This assumes the fragment is attached when the task starts. Whatever the outcome, the dialog
            // is removed by its "LoadingDialog" tag.
            loadingModal.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            Args arguments = args[0];
            // One request carries every selected key.
            return NetworkManager.getInstance().deleteInboxMessages(this.context,
                    arguments.tenantCode,
                    arguments.messageKeys);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            // Results that arrive after the fragment is detached are dropped.
            if (getActivity() == null) return;

            LoadingDialog loadingDialog = (LoadingDialog)getActivity().getSupportFragmentManager().
                    findFragmentByTag("LoadingDialog");
            if (loadingDialog != null && loadingDialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
            }

            if (response.success) {
                // Deletion is reachable only from received messages, since long press is blocked
                // in sent view, so the received list is refetched.
                getMessages(false, false); // Asynchronously retrieve the messages again (do not show the modal)
            } else {
                if (!response.success && response.message != null) {
                    // Invalid credentials bring up the login prompt and stop here; other failures
                    // are only logged, and the locally marked messages stay in the list.
                    if (response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                        if (getActivity() != null) {
                            ((BaseActivity)getActivity()).promptForLogin(getActivity());
                        }
                        return;
                    }
                }
                Log.e(TAG, "MarkAsReadTask failed: " + response.message);
            }
        }

        protected class Args
        {
            public String tenantCode;
            /**
             * The keys collected from the checked rows before the action mode ended.
             */
            public ArrayList<String> messageKeys;

            public Args(String tenantCode, ArrayList<String> messageKeys) {
                this.tenantCode = tenantCode;
                this.messageKeys = messageKeys;
            }
        }
    }

    /**
     * Marks messages as read.
     */
    public class MarkAsReadTask extends AsyncTask<MarkAsReadTask.Args, Void, NetworkResponse> {

        /**
         * Runs without a dialog; one task is started for each selected message.
         */
        private Context context;

        public MarkAsReadTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            Args arguments = args[0];
            return NetworkManager.getInstance().markInboxMessageAsRead(this.context,
                    arguments.tenantCode,
                    arguments.messageKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (getActivity() == null) return;
            // Success needs no work because the message was already marked read locally; a failure
            // is only logged, except invalid credentials, which bring up the login prompt.
            if (!response.success) {
                if (!response.success && response.message != null) {
                    if (response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                        if (getActivity() != null) {
                            ((BaseActivity)getActivity()).promptForLogin(getActivity());
                        }
                        return;
                    }
                }
                Log.e(TAG, "MarkAsReadTask failed: " + response.message);
            }
        }

        protected class Args
        {
            public String tenantCode;
            public String messageKey;

            /**
             * The orgCode parameter is stored as tenantCode; callers pass the organization's
             * tenant code.
             */
            public Args(String orgCode, String messageKey) {
                this.tenantCode = orgCode;
                this.messageKey = messageKey;
            }
        }
    }

    /**
     * Drives the bulk selection mode started by a long press: it opens multi mode, supplies the
     * bulk action menu and routes the two actions.
     */
    private final class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the mode start. actionMode is assigned here, which the
            // long-press handler relies on right after startSupportActionMode.
            adapter.enterMultiMode();
            actionMode = mode;
            return true; // return true if the callback should be displayed
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is cleared before inflating, so repeated invalidate calls do not stack
            // duplicate items.
            menu.clear();
            getActivity().getMenuInflater().inflate(R.menu.inbox_bulk_actions, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            // Each action collects the checked keys and finishes the mode itself; clearing and
            // exiting afterwards repeats onDestroyActionMode's work, so the adapter ends in the
            // same state either way.
            if (itemId == R.id.markAsRead) {
                // Mark the selected messages as read
                markSelectedMessagesAsRead();
                adapter.clearCheckedItems();
                adapter.exitMultiMode();
                return true;
            } else if (itemId == R.id.delete) {
                // Delete the selected messages
                deleteSelectedMessages();
                adapter.clearCheckedItems();
                adapter.exitMultiMode();
                return true;
            }
            // Any other item is left unhandled.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including the close button, and resets actionMode so
            // taps open items again.
            adapter.clearCheckedItems();
            adapter.exitMultiMode();
            actionMode = null;
        }
    }
}
