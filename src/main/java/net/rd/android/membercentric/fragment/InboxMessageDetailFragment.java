/*
 * Shows one inbox entry chosen by its position in the application manager's inbox list, which can
 * be a plain message, a friend request or a community invitation. onCreate reads the sent flag and
 * index from the arguments, onCreateView binds the views, and setUpView fetches the item, stores
 * it in the field that matches its runtime type and fills the header, date, subject, body and
 * avatar for that kind. Pending requests and invitations get confirm and reject buttons that start
 * RespondToRequestTask, which on success updates the local item, writes it back at the same index
 * and closes the host activity. onResume starts MarkAsReadTask for an unread received message, and
 * that task also writes the item back. Both tasks are inner classes that read the fragment's
 * fields and views directly.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.model.CommunityInvitation;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.InboxItem;
import net.rd.android.membercentric.model.InboxMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

/**
 * setUpView picks its branch by testing msg, then fr, then ci, so the first non-null one of those
 * fields decides what is shown.
 */
public class InboxMessageDetailFragment extends BaseFragment {

    private static final String TAG = "InboxDetFrag";

    /**
     * Filled by setUpView from the item at idx and null until then; markAsRead and both tasks'
     * onPostExecute read these fields to decide what to update locally.
     */
    private InboxMessage msg = null;
    private FriendRequest fr = null;
    private CommunityInvitation ci = null;

    /**
     * Bound in onCreateView; they stay null when onCreateView returns the bare placeholder View
     * instead of the inflated layout.
     */
    private LinearLayout header = null;
    private ScrollView scrollView = null;
    private RoundedImageView avatar = null;
    private TextView authorName = null;
    private TextView postedDate = null;
    private TextView subject = null;
    private TextView body = null;
    private Button confirm = null;
    private Button reject = null;
    private LinearLayout buttonsContainer = null;
    private ProgressBar spinner = null;

    /**
     * True when the item is opened from the sent box: the header names the recipient, message
     * avatars and profile links use recipient data, friend requests get no response buttons, and
     * markAsRead does nothing.
     */
    private boolean isSent = false;
    /**
     * Position of the item in the application manager's inbox list, used both to read the item and
     * to store the updated object back into the same slot.
     */
    private int idx = 0;

    /**
     * Required empty public  constructor
     */
    public InboxMessageDetailFragment() {
    }

    /**
     * Build new instance of detail view
     */
    static InboxMessageDetailFragment newInstance(boolean isSent, int idx) {
        // Arguments go in a Bundle rather than into constructor parameters so they are restored
        // when the system recreates the fragment through the empty constructor.
        InboxMessageDetailFragment f = new InboxMessageDetailFragment();

        // Provide arguments that get accessed by the fragment
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate; with a mismatched key the reads fall
        // back to false and 0.
        args.putBoolean("isSent", isSent);
        args.putInt("idx", idx);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(false);

        // Read fragment arguments
        isSent = getArguments().getBoolean("isSent", false);
        // A missing index defaults to 0, so the first inbox item is shown rather than failing.
        idx = getArguments().getInt("idx", 0);
    }

    /**
     * This method inflates the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a selected organization or a parent container an empty plain View is returned,
        // setUpView is skipped and every view field stays null.
        if (getApplicationManager().getSelectedOrg() == null || container == null) {
            return new View(getActivity());
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.inbox_message_detail_content, container, false);

        header = (LinearLayout) rootView.findViewById(R.id.inboxMessageDetailHeaderContainer);
        scrollView = (ScrollView) rootView.findViewById(R.id.inboxMessageDetailScrollView);
        avatar = (RoundedImageView) rootView.findViewById(R.id.inboxMessageDetailIcon);
        authorName = (TextView) rootView.findViewById(R.id.inboxMessageDetailAuthorName);
        postedDate = (TextView) rootView.findViewById(R.id.inboxMessageDetailDate);
        subject = (TextView) rootView.findViewById(R.id.inboxMessageDetailSubject);
        body = (TextView) rootView.findViewById(R.id.inboxMessageDetailBody);
        confirm = (Button) rootView.findViewById(R.id.inboxMessageDetailButtonConfirm);
        reject = (Button) rootView.findViewById(R.id.inboxMessageDetailButtonReject);
        buttonsContainer = (LinearLayout) rootView.findViewById(R.id.inboxMessageDetailButtonsContainer);
        spinner = (ProgressBar) rootView.findViewById(R.id.inboxMessageDetailSpinner);

        // Runs after all views are bound, because setUpView writes into every one of them.
        setUpView();

        return rootView;
    }

    @Override
    public void onResume() {

        // Runs on every resume, so returning to this screen retries a read mark that failed
        // before; markAsRead skips messages already flagged read.
        super.onResume();

        // Mark message as read
        markAsRead();
    }

    @Override
    public void setUpView() {

        // Returns early without a selected organization or an attached activity, since the
        // highlight color, string resources and Picasso all need them.
        Organization org = getApplicationManager().getSelectedOrg();
        if (org == null || getActivity() == null) {
            return;
        }

        try {
            // A failure here is only logged; on a first load all three fields stay null, so the
            // final else branch shows the error dialog.
            InboxItem inboxItem = getApplicationManager().getInboxItem(idx);
            if (inboxItem instanceof InboxMessage) {
                msg = (InboxMessage) inboxItem;
            } else if (inboxItem instanceof FriendRequest) {
                fr = (FriendRequest) inboxItem;
            } else if (inboxItem instanceof CommunityInvitation) {
                ci = (CommunityInvitation) inboxItem;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());
            // An exception without a message would log only the prefix, so its stack trace is
            // printed instead.
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
        }

        if (msg != null) {
            if (isSent) {
                // A sent message names the recipient after a fixed "Sent to " prefix; a received
                // one shows only the sender's name.
                authorName.setText("Sent to " + msg.getToDisplayName());
            } else {
                authorName.setText(msg.getFromDisplayName());
            }
            // The stored time is moved into the device's default zone before formatting, giving
            // the abbreviated month, day and year, then the word at and a 12-hour time with AM or
            // PM.
            postedDate.setText(msg.getSentOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy 'at' h:mm a"));
            subject.setText(msg.getSubject());

            // Format HTML line breaks
            String str = msg.getMessage().replace("\r\n", "<br />").replace("\n", "<br />");
            // Windows line endings become breaks first, then every other "\n" does, so a blank
            // line stays a blank line. For example, "a\r\nb\n\nc\nd" becomes
            // "a<br />b<br /><br />c<br />d".
            body.setText(Tools.convertHtml(str));
            // Links inside the converted HTML body take the organization's highlight color.
            body.setLinkTextColor(org.getHighlightColor());

            // The large image is preferred; the small link is used when the large one is null,
            // empty or the literal text "null", which these checks treat as absent. For example, a
            // large link of "null" and a non-empty small link loads the small one.
            String imgLink = null;
            if (isSent) {
                if (msg.getLinkToRecipientLargeImage() != null && msg.getLinkToRecipientLargeImage().length() > 0 && !msg.getLinkToRecipientLargeImage().equals("null")) {
                    imgLink = msg.getLinkToRecipientLargeImage();
                } else {
                    imgLink = msg.getLinkToRecipientSmallImage();
                }
            } else {
                if (msg.getLinkToSenderLargeImage() != null && msg.getLinkToSenderLargeImage().length() > 0 && !msg.getLinkToSenderLargeImage().equals("null")) {
                    imgLink = msg.getLinkToSenderLargeImage();
                } else {
                    imgLink = msg.getLinkToSenderSmallImage();
                }
            }
            // The chosen link gets the same three checks; a company author is shown scaled to fit
            // and not clipped to an oval, while a person is center-cropped into an oval.
            if (imgLink != null && imgLink.length() > 0 && !imgLink.equals("null")) {
                if (msg.isAuthorCompany()) {
                    avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    avatar.setOval(false);
                } else {
                    avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatar.setOval(true);
                }
                // Picasso loads the image off the main thread and shows the placeholder until the
                // image arrives or if loading fails.
                Picasso.with(getActivity()).load(imgLink).placeholder(R.drawable.nophoto).into(avatar);
            } else {
                avatar.setImageResource(R.drawable.nophoto);
            }

            // Plain messages never offer confirm or reject buttons.
            buttonsContainer.setVisibility(View.GONE);

            // Launch author's profile
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The contact key is read at click time, from the recipient for a sent message
                    // and from the sender otherwise; an absent key shows a toast instead of
                    // opening a profile.
                    Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                    String contactKey;
                    if (isSent) {
                        contactKey = msg.getToContactKey();
                    } else {
                        contactKey = msg.getFromContactKey();
                    }
                    if (contactKey != null && contactKey.length() > 0 && !contactKey.equals("null")) {
                        intent.putExtra("ContactKey", contactKey);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (fr != null) {
            // Subject and body come from string resources whose "[Name]" placeholder is replaced,
            // with the display name in the subject and the first name in the body; outgoing and
            // incoming requests use different resources.
            if (isSent) {
                authorName.setText("Sent to " + fr.getDisplayName());
                subject.setText(getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]", fr.getDisplayName()));
                body.setText(getString(R.string.FriendRequestOutgoingBodyText).replace("[Name]", fr.getFirstName()));
            } else {
                authorName.setText(fr.getDisplayName());
                subject.setText(getString(R.string.FriendRequestSubjectLabel).replace("[Name]", fr.getDisplayName()));
                body.setText(getString(R.string.FriendRequestBodyText).replace("[Name]", fr.getFirstName()));
            }
            postedDate.setText(fr.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy 'at' h:mm a"));
            String imgLink = null;
            if (fr.getLinkToLargeImage() != null && fr.getLinkToLargeImage().length() > 0 && !fr.getLinkToLargeImage().equals("null")) {
                imgLink = fr.getLinkToLargeImage();
            } else {
                imgLink = fr.getLinkToSmallImage();
            }
            if (imgLink != null && imgLink.length() > 0 && !imgLink.equals("null")) {
                if (fr.isSenderCompany()) {
                    avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    avatar.setOval(false);
                } else {
                    avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatar.setOval(true);
                }
                Picasso.with(getActivity()).load(imgLink).placeholder(R.drawable.nophoto).into(avatar);
            } else {
                avatar.setImageResource(R.drawable.nophoto);
            }

            // Buttons appear only for a received request that is not yet active; sent requests and
            // already accepted ones hide the whole container.
            if (isSent || fr.isActive()) {
                buttonsContainer.setVisibility(View.GONE);
            } else {    // Show confirm/reject buttons

                buttonsContainer.setVisibility(View.VISIBLE);

                // Set button color
                confirm.getBackground().setColorFilter(getResources().getColor(R.color.AcceptButton), PorterDuff.Mode.SRC_ATOP);

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new task is built on every click because an AsyncTask instance can run
                        // only once; THREAD_POOL_EXECUTOR lets it run in parallel instead of
                        // queueing behind other tasks on the serial executor.
                        RespondToRequestTask task = new RespondToRequestTask(getActivity(), "FriendRequest");
                        // Args is an inner class of the task, so it is created through the task
                        // instance; true makes doInBackground call the accept endpoint.
                        RespondToRequestTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), true, fr.getFriendRequestRecordKey());
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                    }
                });

                // Set button color
                reject.getBackground().setColorFilter(getResources().getColor(R.color.RejectButton), PorterDuff.Mode.SRC_ATOP);

                reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RespondToRequestTask task = new RespondToRequestTask(getActivity(), "FriendRequest");
                        // Same as confirm but with false, so doInBackground calls the reject
                        // endpoint.
                        RespondToRequestTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), false, fr.getFriendRequestRecordKey());
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                    }
                });
            }

            // Launch author's profile
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                    String contactKey;
                    if (isSent) {
                        // A sent request opens the requestee's profile, a received one the
                        // requester's.
                        contactKey = fr.getRequesteeContactKey();
                    } else {
                        contactKey = fr.getRequestedByContactKey();
                    }
                    if (contactKey != null && contactKey.length() > 0 && !contactKey.equals("null")) {
                        intent.putExtra("ContactKey", contactKey);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (ci != null) {
            // Invitations ignore isSent: the header always names the inviter and the profile link
            // always uses the inviter's key.
            authorName.setText(ci.getInvitedByDisplayName());
            postedDate.setText(ci.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy 'at' h:mm a"));
            subject.setText(getString(R.string.CommunityInvitationSubjectLabel));
            // Invitation text goes through the same HTML conversion as a message body, but without
            // the line-break rewriting.
            body.setText(Tools.convertHtml(ci.getInvitationText()));
            String imgLink = null;
            if (ci.getLinkToInvitedByLargeImage() != null && ci.getLinkToInvitedByLargeImage().length() > 0 && !ci.getLinkToInvitedByLargeImage().equals("null")) {
                imgLink = ci.getLinkToInvitedByLargeImage();
            } else {
                imgLink = ci.getLinkToInvitedBySmallImage();
            }
            if (imgLink != null && imgLink.length() > 0 && !imgLink.equals("null")) {
                if (ci.isSenderCompany()) {
                    avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    avatar.setOval(false);
                } else {
                    avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatar.setOval(true);
                }
                Picasso.with(getActivity()).load(imgLink).placeholder(R.drawable.nophoto).into(avatar);
            } else {
                avatar.setImageResource(R.drawable.nophoto);
            }
            postedDate.setText(ci.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy 'at' h:mm a"));
            // Unlike friend requests, only isActive decides whether buttons appear, and no tint is
            // applied to them in this branch.
            if (ci.isActive()) {
                buttonsContainer.setVisibility(View.GONE);
            } else {    // Show confirm/reject buttons

                buttonsContainer.setVisibility(View.VISIBLE);

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RespondToRequestTask task = new RespondToRequestTask(getActivity(), "CommunityInvitation");
                        // The invitation key goes to the task together with the
                        // CommunityInvitation type string, which routes it to the invitation
                        // endpoints.
                        RespondToRequestTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), true, ci.getCommunityInvitationKey());
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                    }
                });

                reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RespondToRequestTask task = new RespondToRequestTask(getActivity(), "CommunityInvitation");
                        RespondToRequestTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), false, ci.getCommunityInvitationKey());
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                    }
                });
            }

            // Launch author's profile
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                    // Navigation uses only the inviter's key; both keys are logged at verbose
                    // level for inspection.
                    String contactKey = ci.getInvitedByContactKey();
                    Log.v(TAG, "ContactKey: " + ci.getContactKey());
                    Log.v(TAG, "InvitedByContactKey: " + ci.getInvitedByContactKey());
                    if (contactKey != null && contactKey.length() > 0 && !contactKey.equals("null")) {
                        intent.putExtra("ContactKey", contactKey);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Reached when the item was null, of another type, or failed to load, because
            // instanceof is false for null.
            Log.e(TAG, "Unable to load message");
            if (getActivity() != null) {
                ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoad)).show(getActivity().getSupportFragmentManager(), "ErrorDialog");
            }
        }
        // Scrolls back to the top once the content has been filled in.
        scrollView.scrollTo(0,0);
    }

    /**
     * This is used to mark a message as read when a detail item is loaded
     */
    public void markAsRead() {
        // Only received, unread messages are sent to the server. msg is null until setUpView has
        // run, which happens in onCreateView before onResume, and it stays null when onCreateView
        // returned early, so nothing is sent then.
        if (!isSent && msg != null && !msg.isRead() && getActivity() != null) {
            MarkAsReadTask task = new MarkAsReadTask(getActivity());
            MarkAsReadTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), msg.getMessageKey());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    /**
     * This is used to confirm or reject a request on the server
     */
    public class RespondToRequestTask extends AsyncTask<RespondToRequestTask.Args, Void, NetworkResponse> {

        /**
         * The activity captured at click time; the network calls and the result toasts both use
         * it.
         */
        private Context context = null;
        /**
         * Must equal one of the two strings tested in doInBackground; any other value returns a
         * failed response without a network call.
         */
        private String itemType = null; // FriendRequest, CommunityInvitation
        /**
         * Copied from the arguments in doInBackground so onPostExecute can choose the right toast
         * and local update.
         */
        private boolean isAccept = true;

        /**
         * The network thread will need context
         */
        public RespondToRequestTask(Context context, String itemType) {
            this.context = context;
            this.itemType = itemType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the buttons at once so a second request cannot start while this one runs, and
            // shows the spinner in their place.
            buttonsContainer.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
        }

        /**
         * Function that calls the network manager on a background thread
         */
        @Override
        protected NetworkResponse doInBackground(Args... params) {

            // Get params
            Args args = params[0];
            isAccept = args.isAccept;

            // Dispatches on the type string and the accept flag to one of four NetworkManager
            // calls, each given the tenant code and the record key.
            if (itemType.equals("FriendRequest")) {
                if (args.isAccept) {
                    return NetworkManager.getInstance().acceptFriendRequest(context, args.tenantCode, args.key);
                } else {
                    return NetworkManager.getInstance().rejectFriendRequest(context, args.tenantCode, args.key);
                }
            } else if (itemType.equals("CommunityInvitation")) {
                if (args.isAccept) {
                    return NetworkManager.getInstance().acceptCommunityInvitation(context, args.tenantCode, args.key);
                } else {
                    return NetworkManager.getInstance().rejectCommunityInvitation(context, args.tenantCode, args.key);
                }
            }

            // An unknown type yields an unsuccessful response, which onPostExecute handles in its
            // failure branches.
            return new NetworkResponse(false);
        }

        /**
         * This function is executed in the main thread when the request is complete
         */
        @Override
        protected void onPostExecute(NetworkResponse net) {
            super.onPostExecute(net);

            // When the fragment has been detached during the request the result is dropped,
            // including the spinner and button updates.
            if (getActivity() == null) {
                return;
            }

            spinner.setVisibility(View.GONE);

            // fr is tested before ci, in the same order in which setUpView chose its branch.
            if (net.success) {
                if (fr != null) {
                    if (isAccept) {
                        // Only an accept marks the item active; a rejected item is written back
                        // unchanged, and the activity closes in either case.
                        fr.setActive(true); // Update local item
                        NetworkManager.getInstance().clearCachedContactList(context, getApplicationManager().getSelectedOrg().getTenantCode());    // Clear contact cache so it refreshes
                        Toast.makeText(context, R.string.InboxDetailFriendRequestConfirmed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.InboxDetailFriendRequestRejected, Toast.LENGTH_SHORT).show();
                    }
                    // Stores the changed object back into the same inbox slot it was read from.
                    getApplicationManager().setInboxItem(idx, fr);
                } else if (ci != null) {
                    if (isAccept) {
                        ci.setActive(true); // Update local item
                        Toast.makeText(context, R.string.InboxDetailCommunityInvitationConfirmed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.InboxDetailCommunityInvitationRejected, Toast.LENGTH_SHORT).show();
                    }
                    getApplicationManager().setInboxItem(idx, ci);
                }
                // Close activity
                if (getActivity() != null) {
                    // Any successful response closes the host activity instead of refreshing this
                    // screen.
                    getActivity().finish();
                }
            } else if (!net.success && net.message != null && net.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                // Prompt to re-authenticate
                if (getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                }
            } else {
                // Any other failure shows the buttons again so the user can retry; the spinner was
                // already hidden above.
                buttonsContainer.setVisibility(View.VISIBLE);
                Log.e(TAG, "RespondToRequestTask failed: " + net.message);
            }
        }

        /**
         * Class containing params
         */
        protected class Args
        {
            /**
             * Holds the tenant code, the accept flag and the friend request or invitation key for
             * a single call.
             */
            public Args(String tenantCode, boolean isAccept, String key)
            {
                this.tenantCode = tenantCode;
                this.isAccept = isAccept;
                this.key = key;
            }

            public String tenantCode;
            public boolean isAccept;
            public String key;
        }
    }

    /**
     * This is used to mark a message as read on the server
     */
    public class MarkAsReadTask extends AsyncTask<MarkAsReadTask.Args, Void, NetworkResponse> {

        /**
         * The activity passed in by markAsRead, which the network call needs.
         */
        private Context context = null;

        /**
         * The network thread will need context
         */
        public MarkAsReadTask(Context context) {
            this.context = context;
        }

        /**
         * Function that calls the network manager on a background thread
         */
        @Override
        protected NetworkResponse doInBackground(Args... params) {

            // Get params
            Args args = params[0];

            // Send to server
            return NetworkManager.getInstance().markInboxMessageAsRead(context, args.tenantCode, args.messageKey);
        }

        /**
         * This function is executed in the main thread when the request is complete
         */
        @Override
        protected void onPostExecute(NetworkResponse net) {
            super.onPostExecute(net);

            // When the fragment has been detached during the request the result is dropped.
            if (getActivity() == null) {
                return;
            }

            // On success the local copy is flagged read and stored back at idx, so later calls to
            // markAsRead on resume send nothing.
            if (net.success) {
                if (msg != null) {
                    msg.setRead(true); // Update local item
                    getApplicationManager().setInboxItem(idx, msg);
                }
            } else if (!net.success && net.message != null && net.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                // Prompt to re-authenticate
                if (getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                }
            } else {
                // Other failures are only logged; the message stays unread locally, so the next
                // resume tries again.
                Log.e(TAG, "MarkAsReadTask failed: " + net.message);
            }
        }

        /**
         * Class containing params
         */
        protected class Args
        {
            /**
             * Carries the tenant code and message key passed by markAsRead for a single call.
             */
            public Args(String tc, String mk)
            {
                tenantCode = tc;
                messageKey = mk;
            }

            public String tenantCode;
            public String messageKey;
        }
    }
}
