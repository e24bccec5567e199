/*
 * Shows the inbox items in a swipeable pager, one detail page per item, with a floating action
 * menu to reply, forward as an in-app message, forward by email or delete. Fragment arguments
 * choose the item type, sent or received mode and the starting index. setUpView reads the item
 * list from the application manager, and the pager position indexes both that list and
 * getInboxItem. Each menu action resolves the current item by pager position, builds a quoted body
 * and launches an activity. Delete asks for confirmation and then runs DeleteMessageTask, which
 * finishes the host activity on success.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.InboxMessageComposeActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.CommunityInvitation;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.InboxItem;
import net.rd.android.membercentric.model.InboxMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

/**
 * Must be hosted by a BaseActivity, because setActionBarTitle and the delete task cast
 * getActivity() to it.
 */
public class InboxMessagesPagerFragment extends BaseFragment {

    private static final String TAG = "InboxPagFrag";

    /**
     * Stays null until setUpView runs; setActionBarTitle returns early while it is null.
     */
    private PagerAdapter adapter = null;
    private ViewPager pager;
    private FloatingActionsMenu fabMenu;
    private FloatingActionButton fabReply, fabForwardAsMessage, fabForwardAsEmail,  fabDelete;

    /**
     * Replaced in setUpView by the application manager's list; the adapter reads it for the page
     * count, titles and subtitles.
     */
    private List<InboxItem> messages = new ArrayList<InboxItem>();
    /**
     * Only compared against "InboxMessage" to decide whether the delete button stays in the menu.
     */
    private String inboxItemType;
    /**
     * In sent mode, replies target the recipient instead of the sender, friend requests use the
     * outgoing labels and delete is removed.
     */
    private boolean isSent = false;
    /**
     * Starting page, taken from the arguments. setUpView resets it to -1 after the first use, so
     * later setUpView calls do not jump back to it.
     */
    private int selectedIdx = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Needs an arguments bundle, or this line throws. A missing "MessageType" counts as
        // "InboxMessage", so delete stays available unless "isSent" is true.
        inboxItemType = getArguments().getString("MessageType", "InboxMessage");
        isSent = getArguments().getBoolean("isSent", false);
        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();
        // With no selected organization or no container, a blank view is returned and setUpView is
        // skipped, so pager and the buttons stay unset.
        if (org == null || container == null) return new View(getActivity());

        View view = inflater.inflate(R.layout.pager_inbox, container, false);
        pager = (ViewPager) view.findViewById(R.id.pager);

        // configure fabs
        fabMenu = (FloatingActionsMenu) view.findViewById(R.id.fab);

        fabReply = (FloatingActionButton) view.findViewById(R.id.fabReply);
        fabForwardAsMessage = (FloatingActionButton) view.findViewById(R.id.fabFowardAsDirectMessage);
        fabForwardAsEmail = (FloatingActionButton) view.findViewById(R.id.fabForwardAsEmail);
        fabDelete = (FloatingActionButton) view.findViewById(R.id.fabDelete);

        // One darkened shade of the organization's highlight colour serves as the pressed colour
        // for every button.
        int darkHighlight = Tools.getDarkenedColor(org.getHighlightColor());
        fabReply.setColorNormal(org.getHighlightColor());
        fabReply.setColorPressed(darkHighlight);

        // In sent mode the reply button's label changes; the click handler below switches to the
        // recipient fields to match.
        if (isSent) fabReply.setTitle(getString(R.string.MenuItemReplyToRecipient));

        // Reply opens the compose activity addressed to the other party of the current item, with
        // the original quoted below the cursor.
        fabReply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                InboxMessage message = null;
                FriendRequest friendRequest = null;
                CommunityInvitation communityInvitation = null;
                try {
                    // The pager position doubles as the index into the manager's inbox items. If
                    // the lookup throws, or the item is of another type, all three stay null and
                    // nothing is launched.
                    InboxItem inboxItem = getApplicationManager().getInboxItem(pager.getCurrentItem());
                    if (inboxItem instanceof InboxMessage) message = (InboxMessage) inboxItem;
                    else if(inboxItem instanceof FriendRequest) friendRequest = (FriendRequest) inboxItem;
                    else if (inboxItem instanceof CommunityInvitation) communityInvitation = (CommunityInvitation) inboxItem;
                } catch (Exception e) {
                    Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());
                    // The stack trace is printed only when the exception has no message, because
                    // the log line above would then show just "null".
                    if (e.getMessage() == null) e.printStackTrace();
                }

                try {
                    if (message != null) {
                        Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                        // Only the message branch passes MessageKey and Subject; friend-request
                        // and invitation replies send a contact and body only.
                        intent.putExtra("MessageKey", message.getMessageKey());
                        intent.putExtra("Subject", message.getSubject());
                        // A sent message is replied to its addressee (the To fields); a received
                        // one goes back to its sender.
                        if (isSent) {
                            intent.putExtra("RecipientName", message.getToDisplayName());
                            intent.putExtra("ContactKey", message.getToContactKey());
                        } else {
                            intent.putExtra("RecipientName", message.getFromDisplayName());
                            intent.putExtra("ContactKey", message.getFromContactKey());
                        }
                        // The quote is three newlines for the reply, a dashed separator, the
                        // sender's name, the send time in the device's time zone (abbreviated
                        // month, day, year, 12-hour clock with AM/PM) and the message text.
                        intent.putExtra("Body", ("\n\n\n----------\n" + message.getFromDisplayName() + "\n" +
                                message.getSentOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") + "\n\n" +
                                message.getMessage()));
                        // With FLAG_ACTIVITY_NO_HISTORY the compose screen is not kept on the back
                        // stack once the user leaves it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                    } else if (friendRequest != null) {
                        Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                        // In sent mode the reply goes to the person who received the request,
                        // otherwise to the person who sent it; the display name is the same call
                        // in both cases.
                        intent.putExtra("ContactKey", isSent ? friendRequest.getRequesteeContactKey() : friendRequest.getRequestorContactKey());
                        intent.putExtra("RecipientName", friendRequest.getDisplayName());
                        // The body template's "[Name]" placeholder is filled with the request's
                        // first name, then the invitation time follows in the same format as
                        // message quotes.
                        intent.putExtra("Body", (
                                ("\n\n\n----------\n") +
                                getString(R.string.FriendRequestBodyText).replace("[Name]", friendRequest.getFirstName()) + "\n" +
                                friendRequest.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a")));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                    } else if (communityInvitation != null) {
                        Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                        intent.putExtra("ContactKey", communityInvitation.getInvitedByContactKey());
                        intent.putExtra("RecipientName", communityInvitation.getInvitedByDisplayName());
                        // Unlike a message quote, the invitation time comes before the inviter's
                        // name, followed by the invitation text.
                        intent.putExtra("Body", (
                                "\n\n\n----------\n" +
                                communityInvitation.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") + "\n" +
                                communityInvitation.getInvitedByDisplayName() + "\n\n" +
                                communityInvitation.getInvitationText()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                    }
                    // Reached only when nothing above threw, so after a failure the menu stays
                    // expanded behind the toast.
                    fabMenu.collapse();
                } catch (Exception e) {
                    // Any failure while building or starting the intent, such as a null date,
                    // shows the generic missing-feature toast.
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

        });

        fabForwardAsMessage.setColorNormal(org.getHighlightColor());
        fabForwardAsMessage.setColorPressed(darkHighlight);
        // Forwarding inside the app opens the compose activity with no contact or recipient, so
        // the user picks one there. Message subjects get the "FW: " prefix.
        fabForwardAsMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                InboxMessage message = null;
                FriendRequest friendRequest = null;
                CommunityInvitation communityInvitation = null;
                try {
                    // try to load message
                    InboxItem inboxItem = getApplicationManager().getInboxItem(pager.getCurrentItem());
                    if (inboxItem instanceof InboxMessage) message = (InboxMessage) inboxItem;
                    else if(inboxItem instanceof FriendRequest) friendRequest = (FriendRequest) inboxItem;
                    else if (inboxItem instanceof CommunityInvitation) communityInvitation = (CommunityInvitation) inboxItem;
                } catch (Exception e) {
                    Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());
                    if (e.getMessage() == null) e.printStackTrace();
                }

                try {
                    if (message != null) {
                        Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                        intent.putExtra("Subject", "FW: " + message.getSubject());
                        intent.putExtra("Body", ("\n\n\n----------\n" + message.getFromDisplayName() + "\n" +
                                message.getSentOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") + "\n\n" +
                                message.getMessage()));
                        // No NO_HISTORY flag here, so the compose screen stays on the back stack,
                        // unlike the reply path.
                        startActivity(intent);
                    } else if (friendRequest != null) {
                        Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);

                        // Sent mode switches both subject and body to the outgoing friend-request
                        // strings; "[Name]" takes the display name in the subject and the first
                        // name in the body.
                        if (isSent) {
                            intent.putExtra("Subject", "FW: " + getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]",  friendRequest.getDisplayName()));
                            intent.putExtra("Body", (
                                    ("\n\n\n----------\n") +
                                    getString(R.string.FriendRequestOutgoingBodyText).replace("[Name]", friendRequest.getFirstName()) + "\n" +
                                    friendRequest.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a")));
                        } else {
                            intent.putExtra("Subject", "FW: " + getString(R.string.FriendRequestSubjectLabel).replace("[Name]",  friendRequest.getDisplayName()));
                            intent.putExtra("Body", (
                                    ("\n\n\n----------\n") +
                                    getString(R.string.FriendRequestBodyText).replace("[Name]", friendRequest.getFirstName()) + "\n" +
                                    friendRequest.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a")));
                        }

                        startActivity(intent);
                    } else if (communityInvitation != null) {
                        Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                        // Invitations use the fixed subject label without the "FW: " prefix.
                        intent.putExtra("Subject", getString(R.string.CommunityInvitationSubjectLabel));
                        intent.putExtra("Body", (
                                "\n\n\n----------\n" +
                                communityInvitation.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") + "\n" +
                                communityInvitation.getInvitedByDisplayName() + "\n\n" +
                                communityInvitation.getInvitationText()));
                        startActivity(intent);
                    }
                    fabMenu.collapse();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

        });

        fabForwardAsEmail.setColorNormal(org.getHighlightColor());
        fabForwardAsEmail.setColorPressed(darkHighlight);
        // Email forwarding sends an implicit ACTION_SEND intent with the same subjects and bodies
        // as in-app forwarding. If no app handles it, startActivity throws and the catch block
        // shows the toast.
        fabForwardAsEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                InboxMessage message = null;
                FriendRequest friendRequest = null;
                CommunityInvitation communityInvitation = null;
                try {
                    // try to load message
                    InboxItem inboxItem = getApplicationManager().getInboxItem(pager.getCurrentItem());
                    if (inboxItem instanceof InboxMessage) message = (InboxMessage) inboxItem;
                    else if(inboxItem instanceof FriendRequest) friendRequest = (FriendRequest) inboxItem;
                    else if (inboxItem instanceof CommunityInvitation) communityInvitation = (CommunityInvitation) inboxItem;
                } catch (Exception e) {
                    Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());
                    if (e.getMessage() == null) e.printStackTrace();
                }

                try {
                    if (message != null) {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        // The standard EXTRA_SUBJECT and EXTRA_TEXT keys are used so that any
                        // receiving mail app can prefill them.
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "FW: " + message.getSubject());
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, ("\n\n\n----------\n" + message.getFromDisplayName() + "\n" +
                                message.getSentOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") + "\n\n" +
                                message.getMessage()));
                        startActivity(intent);
                    } else if (friendRequest != null) {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        if (isSent) {
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "FW: " + getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]",  friendRequest.getDisplayName()));
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, (
                                    ("\n\n\n----------\n") +
                                    getString(R.string.FriendRequestOutgoingBodyText).replace("[Name]", friendRequest.getFirstName()) + "\n" +
                                    friendRequest.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a")));
                        } else {
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "FW: " + getString(R.string.FriendRequestSubjectLabel).replace("[Name]",  friendRequest.getDisplayName()));
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, (
                                    ("\n\n\n----------\n" )+
                                    getString(R.string.FriendRequestBodyText).replace("[Name]", friendRequest.getFirstName()) + "\n" +
                                    friendRequest.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a")));
                        }

                        startActivity(intent);
                    } else if (communityInvitation != null) {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.CommunityInvitationSubjectLabel));
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, (
                                "\n\n\n----------\n" +
                                communityInvitation.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") + "\n" +
                                communityInvitation.getInvitedByDisplayName() + "\n\n" +
                                communityInvitation.getInvitationText()));
                        startActivity(intent);
                    }
                    fabMenu.collapse();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

        });

        // Delete is kept only for received items of type "InboxMessage"; in every other case the
        // button is removed from the menu and gets no listener.
        if (!inboxItemType.equals("InboxMessage") || isSent) {
            fabMenu.removeButton(fabDelete);
        } else {
            fabDelete.setColorNormal(org.getHighlightColor());
            fabDelete.setColorPressed(darkHighlight);
            fabDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    InboxMessage message = null;
                    try {
                        InboxItem inboxItem = getApplicationManager().getInboxItem(pager.getCurrentItem());
                        // Only InboxMessage items can be deleted; friend requests and invitations
                        // leave message null and just collapse the menu.
                        if (inboxItem instanceof InboxMessage) message = (InboxMessage) inboxItem;
                    } catch (Exception e) {
                        Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());
                        if (e.getMessage() == null) e.printStackTrace();
                    }

                    // Only the message key is passed on; the confirmation dialog and the task work
                    // from that key alone.
                    if (message != null) displayDeleteConfirmation(message.getMessageKey());
                    fabMenu.collapse();
                }

            });
        }

        // Must run after pager is assigned above, since setUpView sets the pager's adapter.
        setUpView();
        return view;
    }

    @Override
    public void setUpView() {
        // Also reachable through the BaseFragment contract. Each call reloads the item list and
        // installs a fresh adapter.
        final Organization org = getApplicationManager().getSelectedOrg();

        // When detached or without an organization, the old adapter and list are left in place.
        if (org == null || getActivity() == null) return;

        messages = getApplicationManager().getInboxItems();
        // The child fragment manager scopes the detail pages to this fragment rather than to the
        // activity.
        adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(adapter);

        // Runs only while an index is pending. For example, idx 1 with 2 items opens page 1 and
        // titles it, but idx 3 with 2 items logs the error and finishes the activity.
        if (selectedIdx >= 0) {
            if (messages == null || (messages != null && messages.size() <= selectedIdx)) {
                Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                if (getActivity() != null) getActivity().finish();
            } else {
                pager.setCurrentItem(selectedIdx);
                // Sets the title at once instead of waiting for the adapter's setPrimaryItem to do
                // it.
                setActionBarTitle(selectedIdx);
            }

            // reset the index-to-load value
            selectedIdx = -1;
        }
    }

    /**
     * The title and subtitle come from the adapter for the given page; the activity must provide a
     * support action bar.
     */
    private void setActionBarTitle(int idx) {
        if (adapter == null) return;

        BaseActivity activity = (BaseActivity) getActivity();
        ActionBar actionBar  = activity.getSupportActionBar();
        actionBar.setTitle(adapter.getPageTitle(idx));
        actionBar.setSubtitle(adapter.getPageSubtitle(idx));
    }

    /**
     * Shows a yes/no dialog under the tag "YesNoDialog". Both listener callbacks look it up by
     * that same tag to remove it, so the tags must stay in sync.
     */
    private void displayDeleteConfirmation(final String msgKey) {
        YesNoDialog dialog = YesNoDialog.newInstance(
                getActivity(),
                0,
                getString(R.string.DialogMessageDeleteMessageConfirmationTitle),
                getString(R.string.DialogMessageDeleteMessageConfirmation),
                getString(android.R.string.yes),
                getString(android.R.string.no));
        dialog.setYesNoDialogListener(new YesNoDialogListener() {
            @Override
            public void onPositiveActionSelected() {
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state.
                YesNoDialog dialog = (YesNoDialog) getActivity().getSupportFragmentManager().
                        findFragmentByTag("YesNoDialog");
                if (dialog != null && dialog.getActivity() != null)
                    getActivity().getSupportFragmentManager().beginTransaction().
                            remove(dialog).
                            commitAllowingStateLoss();

                // The tenant code of the organization selected at confirmation time is paired with
                // the captured message key.
                DeleteMessageTask task = new DeleteMessageTask(getActivity());
                DeleteMessageTask.Args args = task.new Args(
                        getApplicationManager().getSelectedOrg().getTenantCode(),
                        msgKey);

                // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind
                // other AsyncTasks on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            }

            @Override
            public void onNegativeActionSelected() {
                YesNoDialog dialog = (YesNoDialog) getActivity().getSupportFragmentManager().
                        findFragmentByTag("YesNoDialog");
                if (dialog != null && dialog.getActivity() != null)
                    getActivity().getSupportFragmentManager().beginTransaction().
                            remove(dialog).
                            commitAllowingStateLoss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
    }

    /**
     * Provides one InboxMessageDetailFragment per entry in messages. FragmentStatePagerAdapter
     * saves and destroys pages that move off screen, and BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
     * resumes only the visible page.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        Context context;

        public PagerAdapter(Context context, FragmentManager fm) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.context = context;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager can call this repeatedly for the same page during layout, so the title
            // update and markAsRead may run more than once per page.
            super.setPrimaryItem(container, position, object);

            setActionBarTitle(position);

            try {
                // A failed cast or markAsRead is only logged, so showing the page is never
                // interrupted.
                InboxMessageDetailFragment fragment = (InboxMessageDetailFragment) getItem(position);
                fragment.markAsRead();
            } catch (Exception e) {
                Log.e(TAG, "Failed to invoke fragment's markAsRead()");
            }
        }

        @Override
        public int getCount() {
            // Counts the list captured by the last setUpView; the pager sees new items only after
            // setUpView builds a new adapter.
            return messages.size();
        }

        @Override
        public Fragment getItem(int pos) {
            // Each page gets only its position and the sent flag.
            return InboxMessageDetailFragment.newInstance(isSent, pos);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An unknown or out-of-range position yields an empty title instead of throwing.
            if (messages == null || position >= messages.size() || position < 0) return "";

            InboxItem inboxItem = messages.get(position);
            if (inboxItem == null) return "";

            // A message uses its subject. A friend request uses the incoming or outgoing label
            // with "[Name]" set to the display name. An invitation uses a fixed label. Any other
            // type returns null.
            if (inboxItem instanceof InboxMessage) {
                return ((InboxMessage) inboxItem).getSubject();
            } else if (inboxItem instanceof FriendRequest) {
                if (isSent) return getString(R.string.FriendRequestOutgoingSubjectLabel).
                        replace("[Name]",  ((FriendRequest) messages.get(position)).getDisplayName());
                else return getString(R.string.FriendRequestSubjectLabel).
                        replace("[Name]",  ((FriendRequest) messages.get(position)).getDisplayName());
            } else if (inboxItem instanceof CommunityInvitation) {
                return getString(R.string.CommunityInvitationSubjectLabel);
            }
            return null;
        }

        /**
         * Not part of the pager adapter contract; only setActionBarTitle uses it. It follows the
         * same bounds rules as getPageTitle.
         */
        public CharSequence getPageSubtitle(int position) {
            if (messages == null || position >= messages.size() || position < 0) return "";

            InboxItem inboxItem = messages.get(position);
            if (inboxItem == null) return "";

            // A message shows its sender. A friend request repeats its title. Invitations and
            // other types fall through to null, which leaves the action bar without a subtitle.
            if (inboxItem instanceof InboxMessage) {
                return ((InboxMessage) inboxItem).getFromDisplayName();
            } else if (inboxItem instanceof FriendRequest) {
                if (isSent) return getString(R.string.FriendRequestOutgoingSubjectLabel).
                        replace("[Name]",  ((FriendRequest) messages.get(position)).getDisplayName());
                else return getString(R.string.FriendRequestSubjectLabel).
                        replace("[Name]",  ((FriendRequest) messages.get(position)).getDisplayName());
            } else if (inboxItem instanceof CommunityInvitation) {
            }
            return null;
        }

    }

    /**
     * Deletes a single inbox message on a background thread. It is an inner class so it can reach
     * the fragment's getActivity and getString.
     */
    public class DeleteMessageTask extends AsyncTask<DeleteMessageTask.Args, Void, NetworkResponse> {

        /**
         * Used only for the network call in the background step.
         */
        private Context context;

        public DeleteMessageTask(Context context) {
            this.context = context;
        }

        /**
         * Holds the tenant code and message key. As an inner class it is created with task.new
         * Args(...).
         */
        protected class Args {
            public String tenantCode;
            public String messageKey;

            public Args(String tenantCode, String messageKey) {
                this.tenantCode = tenantCode;
                this.messageKey = messageKey;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the main thread under the tag "LoadingDialog", which onPostExecute uses to
            // find and remove it.
            LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).
                    show(getActivity().getSupportFragmentManager(),
                            "LoadingDialog");
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            // Only the first argument is used; any extra Args are ignored.
            Args a = args[0];
            // The network API takes a list of keys, so the single key is wrapped in a one-element
            // list.
            ArrayList<String> messageKeys = new ArrayList<String>();
            messageKeys.add(a.messageKey);
            return NetworkManager.getInstance().deleteInboxMessages(this.context, a.tenantCode, messageKeys);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);

            // Once the fragment has no activity, there is no dialog to remove and no screen to
            // close, so the result is dropped.
            if (getActivity() == null) return;

            LoadingDialog dialog = (LoadingDialog) getActivity().getSupportFragmentManager().
                    findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null)
                getActivity().getSupportFragmentManager().beginTransaction().
                        remove(dialog).
                        commitAllowingStateLoss();

            // On success the whole activity finishes, closing the pager instead of removing just
            // the deleted page.
            if (result.success) {
                getActivity().finish();
            } else {
                // Invalid credentials are detected by comparing the server message with the
                // localized string and trigger a login prompt. Other failures are only logged, so
                // the user sees the loading dialog disappear with no message.
                if (!result.success && result.message != null && result.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                    // prompt to display login
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "DeleteMessageTask failed: " + result.message);
                }
            }
        }
    }

}
