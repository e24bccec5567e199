/*
 * Shows a member's profile for the selected organization, loaded off the main thread, with contact
 * actions for other members. onCreateView decides whether the key is my own, binds the views and
 * starts GetProfileTask. That task's onPostExecute parses the JSON into profile, copies its
 * contact finding into isContact and calls setUpView, which fills the texts and then setUpButtons.
 * The buttons start ContactTask, whose result changes isContact or hides the request button.
 * onPause cancels a running load, onResume restarts it while profile is still null, and both tasks
 * return early once getActivity() is null.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

/**
 * A member's profile: photo, name, work, e-mail and phone. Argument "ContactKey" names the member;
 * "" (or my own key) shows my own profile. For another member the screen offers, depending on
 * whether they are among my contacts, a contact request or the removal of the contact.
 */
public class UserProfileFragment extends BaseFragment {
    /**
     * Log tag for load, parse and contact failures.
     */
    private static final String TAG = "UserProfileFrag";

    /** The member shown; "" for me. */
    private String contactKey = "";
    /** True when the profile is my own, so no contact actions are offered. */
    private boolean isSelf = true;

    /** The parsed profile, null until loaded. */
    private JSONObject profile = null;
    /**
     * Shown in the header and put into the removal confirmation's [Name]; setUpView sets it, so it
     * stays "" until a profile has been shown.
     */
    private String displayName = "";
    /** Whether the member is one of my contacts; null when that could not be found out. */
    private Boolean isContact = null;

    /**
     * Views bound in onCreateView; name also serves as the check that the view exists, in onResume
     * and setUpView.
     */
    private SwipeRefreshLayout ptrLayout;
    private RoundedImageView photo;
    private TextView name;
    private TextView work;
    private TextView email;
    private TextView phone;
    private LinearLayout buttonsContainer;
    private Button sendContactRequestButton;
    private Button removeContactButton;

    /**
     * The last load started; getProfile starts no other while it is RUNNING, and onPause cancels
     * it and sets it to null. A finished task stays here until the next load replaces it.
     */
    private GetProfileTask getProfileTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // Without arguments or without a ContactKey the default "" stays, which means my own
        // profile.
        if (getArguments() != null && getArguments().getString("ContactKey") != null) {
            contactKey = getArguments().getString("ContactKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();

        // Without an org or a container an empty view is returned and no fields are bound; since
        // name stays null, later setUpView and onResume calls do nothing.
        if (getActivity() == null || org == null || container == null) {
            return new View(getActivity());
        }

        // Opening my own key (for example from one of my posts) is my own profile as well
        String selfKey = PreferencesManager.getSelfContactKey(getActivity(), org.getTenantCode());
        // equalsIgnoreCase gives false for a null selfKey, so only an empty key then counts as
        // self.
        isSelf = TextUtils.isEmpty(contactKey) || contactKey.equalsIgnoreCase(selfKey);

        View view = inflater.inflate(R.layout.user_profile, container, false);

        ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        photo = (RoundedImageView) view.findViewById(R.id.profilePhoto);
        name = (TextView) view.findViewById(R.id.profileName);
        work = (TextView) view.findViewById(R.id.profileWork);
        email = (TextView) view.findViewById(R.id.profileEmail);
        phone = (TextView) view.findViewById(R.id.profilePhone);
        buttonsContainer = (LinearLayout) view.findViewById(R.id.profileButtonsContainer);
        sendContactRequestButton = (Button) view.findViewById(R.id.profileSendContactRequest);
        removeContactButton = (Button) view.findViewById(R.id.profileRemoveContact);

        ptrLayout.setColorSchemeColors(org.getMainColor());
        // A pull reloads the profile and the contacts from the server
        ptrLayout.setOnRefreshListener(() -> getProfile(false, true));

        sendContactRequestButton.getBackground().setColorFilter(org.getHighlightColor(), PorterDuff.Mode.SRC_ATOP);
        // A request is sent straight away; removal goes through a confirmation dialog first.
        sendContactRequestButton.setOnClickListener(v -> changeContact(false));

        removeContactButton.setOnClickListener(v -> displayRemoveContactConfirmation());

        // The first load shows the modal loading dialog and may use cached data; a pull refresh
        // uses the spinner instead and skips the cache.
        getProfile(true, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A first load that onPause cancelled is started again
        if (profile == null && name != null) getProfile(false, false);
    }

    @Override
    public void onPause() {
        // A cancelled AsyncTask gets no onPostExecute, so the dialog and spinner that it would
        // have cleared are cleared here.
        if (getProfileTask != null) {
            getProfileTask.cancel(true);
            getProfileTask = null;
            dismissLoadingDialog();
            if (ptrLayout != null) ptrLayout.setRefreshing(false);
        }
        super.onPause();
    }

    @Override
    public void setUpView() {
        // Does nothing until the views are bound and a profile has been parsed; GetProfileTask
        // calls it after parsing.
        if (getActivity() == null || name == null || profile == null) return;

        displayName = profile.optString("DisplayName");
        // The text "null" also counts as missing. Example: FirstName "Sam" and an empty LastName
        // give "Sam " and, trimmed, "Sam".
        if (TextUtils.isEmpty(displayName) || displayName.equals("null")) {
            displayName = (valueOf(profile, "FirstName") + " " + valueOf(profile, "LastName")).trim();
        }
        name.setText(displayName);

        // Photo: the large picture when there is one
        String photoUrl = valueOf(profile, "LargePictureUrl");
        if (photoUrl.length() == 0) photoUrl = valueOf(profile, "PictureUrl");
        if (photoUrl.startsWith("//")) photoUrl = "http:" + photoUrl;
        if (photoUrl.length() > 0) {
            // Company pictures are shown whole and unrounded; people's pictures are cropped into a
            // circle.
            if (profile.optBoolean("IsCompany", false)) {
                photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                photo.setOval(false);
            } else {
                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photo.setOval(true);
            }
            // nophoto is shown while the picture loads.
            Picasso.with(getActivity()).load(photoUrl).placeholder(R.drawable.nophoto).into(photo);
        } else {
            photo.setImageResource(R.drawable.nophoto);
        }

        // Work: title and company, else the first work history entry
        String title = valueOf(profile, "CompanyTitle");
        String company = valueOf(profile, "CompanyName");
        JSONArray workHistory = profile.optJSONArray("WorkHistory");
        // optJSONObject(0) gives null for an empty array, so an empty history leaves title and
        // company unchanged.
        JSONObject firstJob = workHistory != null ? workHistory.optJSONObject(0) : null;
        if (firstJob != null) {
            if (title.length() == 0) title = valueOf(firstJob, "Title");
            if (company.length() == 0) company = valueOf(firstJob, "OrganizationName");
        }
        String workText;
        // Title T and company C fill the [title] and [company] slots of ProfileTitleAtCompany;
        // with only one of them that one is shown alone, and with neither showText hides the line.
        if (title.length() > 0 && company.length() > 0) {
            workText = getString(R.string.ProfileTitleAtCompany).replace("[title]", title).replace("[company]", company);
        } else {
            workText = title.length() > 0 ? title : company;
        }
        showText(work, workText, 0);

        // E-mail and phone are linked only when something on the device can open them
        showText(email, valueOf(profile, "EmailAddress"), getAutoLinkMask(getActivity()) & Linkify.EMAIL_ADDRESSES);
        // The e-mail line above keeps only the EMAIL_ADDRESSES bit of getAutoLinkMask's result, so
        // it links addresses and nothing else. PhoneNumber is read first, with Phone as the
        // fallback key.
        String phoneNumber = valueOf(profile, "PhoneNumber");
        if (phoneNumber.length() == 0) phoneNumber = valueOf(profile, "Phone");
        // tel:0 only probes whether canHandleIntent accepts a dial intent; if not, the mask 0
        // leaves the number as plain text.
        int phoneMask = canHandleIntent(getActivity(), new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0"))) ? Linkify.PHONE_NUMBERS : 0;
        showText(phone, phoneNumber, phoneMask);

        // The buttons are updated on every successful load, so they follow the newest isContact.
        setUpButtons();
    }

    /**
     * My own profile has no actions. For another member the contact request shows when they are
     * not a contact and the removal when they are.
     */
    private void setUpButtons() {
        // isSelf decides first; isContact is not looked at for my own profile.
        if (isSelf) {
            buttonsContainer.setVisibility(View.GONE);
            return;
        }

        buttonsContainer.setVisibility(View.VISIBLE);
        // Comparing with the Boolean constants handles null: when the contacts could not be
        // loaded, isContact is null and both buttons hide while the container stays visible.
        sendContactRequestButton.setVisibility(Boolean.FALSE.equals(isContact) ? View.VISIBLE : View.GONE);
        removeContactButton.setVisibility(Boolean.TRUE.equals(isContact) ? View.VISIBLE : View.GONE);
    }

    /**
     * A JSON string value, with null and the literal text "null" as "".
     */
    private static String valueOf(JSONObject jo, String key) {
        // isNull covers both a missing key and a JSON null; e.g. " Sam " comes back as "Sam".
        if (jo == null || jo.isNull(key)) return "";
        String value = jo.optString(key, "").trim();
        return value.equals("null") ? "" : value;
    }

    private static void showText(TextView view, String text, int autoLinkMask) {
        // Empty text hides the view, so missing fields leave no blank rows.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            // The mask must be set before the text for the links to be made
            view.setAutoLinkMask(autoLinkMask);
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    private void getProfile(boolean showModal, boolean skipCache) {
        if (getActivity() == null) return;

        Organization org = getApplicationManager().getSelectedOrg();
        if (org == null) return;

        // A load that is still running wins: a second pull or resume is dropped and only the
        // spinner is stopped. A PENDING or FINISHED task does not block a new one.
        if (getProfileTask != null && getProfileTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            if (ptrLayout != null) ptrLayout.setRefreshing(false);
            return;
        }

        getProfileTask = new GetProfileTask(getActivity(), showModal);
        // Args is an inner class of the task, so it is created through the task instance; the
        // values are taken now, on the main thread.
        GetProfileTask.Args args = getProfileTask.new Args(org.getTenantCode(), contactKey, isSelf, skipCache);
        // THREAD_POOL_EXECUTOR lets the load run beside other AsyncTasks instead of waiting behind
        // them on the default serial executor.
        getProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Sends a contact request, or removes the contact when remove is set.
     */
    private void changeContact(boolean remove) {
        if (getActivity() == null) return;

        Organization org = getApplicationManager().getSelectedOrg();
        if (org == null) return;

        // No task field is kept; repeated taps are held off by ContactTask disabling both buttons
        // until it ends.
        ContactTask task = new ContactTask(getActivity(), remove);
        ContactTask.Args args = task.new Args(org.getTenantCode(), contactKey);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    private void displayRemoveContactConfirmation() {
        if (getActivity() == null) return;

        // [Name] comes from displayName, which is "" until a profile has been shown.
        YesNoDialog dialog = YesNoDialog.newInstance(
            getActivity(),
            0,
            getString(R.string.DialogMessageRemoveContactTitle),
            getString(R.string.DialogMessageRemoveContact).replace("[Name]", displayName),
            getString(R.string.DialogMessageRemoveContactOK),
            getString(android.R.string.cancel)
        );
        dialog.setYesNoDialogListener(new YesNoDialogListener() {
            @Override
            public void onPositiveActionSelected() {
                // Only the positive action removes; the negative one does nothing.
                changeContact(true);
            }

            @Override
            public void onNegativeActionSelected() {
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
    }

    private void dismissLoadingDialog() {
        if (getActivity() == null) return;

        // Both tasks show the dialog under the "LoadingDialog" tag. commitAllowingStateLoss lets
        // it be removed even after the activity has saved its state, where commit would throw.
        LoadingDialog loadingDialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
        if (loadingDialog != null && loadingDialog.getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
        }
    }

    /**
     * Loads the profile (raw JSON) and, for another member, my contacts to see whether they are
     * one of them.
     */
    public class GetProfileTask extends AsyncTask<GetProfileTask.Args, Void, NetworkResponse> {

        protected class Args {
            public String tenantCode;
            public String contactKey;
            public boolean isSelf;
            public boolean skipCache;

            public Args(String tenantCode, String contactKey, boolean isSelf, boolean skipCache) {
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
                this.isSelf = isSelf;
                this.skipCache = skipCache;
            }
        }

        /**
         * Passed to NetworkManager from the background thread.
         */
        private Context context;
        private boolean asModal;
        /** Set in doInBackground for another member; null when the contacts could not be loaded. */
        private Boolean foundContact = null;

        public GetProfileTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() == null) return;

            // Only the first load is modal; refreshes rely on the pull spinner.
            if (asModal) {
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            // Only the first argument is used.
            Args a = params[0];

            // A null key asks for my own profile (GetWhoAmI); the short profile is asked for others
            NetworkResponse response = NetworkManager.getInstance().getUserProfileJson(context, a.tenantCode,
                    a.isSelf && TextUtils.isEmpty(a.contactKey) ? null : a.contactKey, false, a.skipCache);

            // Contacts are checked only for another member and only when the profile loaded, so
            // foundContact stays null for me or on failure. Example: key "abc" matches a Person
            // whose getId() is "ABC", as the comparison ignores case.
            if (response.success && !a.isSelf) {
                NetworkResponse contacts = NetworkManager.getInstance().getContacts(context, a.tenantCode, false, a.skipCache);
                if (contacts.success && contacts.data instanceof List) {
                    foundContact = false;
                    for (Object o : (List<?>) contacts.data) {
                        if (o instanceof Person && a.contactKey.equalsIgnoreCase(((Person) o).getId())) {
                            foundContact = true;
                            break;
                        }
                    }
                } else {
                    // foundContact stays null, so both buttons will be hidden.
                    Log.e(TAG, "Unable to load contacts: " + contacts.message);
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (getActivity() == null) return;

            dismissLoadingDialog();
            // ptrLayout is always bound here: every load starts from onCreateView, a pull, or
            // onResume once name is set.
            ptrLayout.setRefreshing(false);

            // Failures are told apart by comparing the message with the invalid-credentials
            // string: that one leads to the login prompt, others to a toast.
            if (response.success) {
                try {
                    // response.data is taken as the raw JSON text; a failed cast or parse lands in
                    // the catch, and any earlier profile and isContact stay.
                    profile = new JSONObject((String) response.data);
                    // isContact is replaced only together with a newly parsed profile.
                    isContact = foundContact;
                    setUpView();
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse profile: " + e.getMessage());
                    Toast.makeText(getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_LONG).show();
                }
            } else if (response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                ((BaseActivity) getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "GetProfileTask failed: " + response.message);
                Toast.makeText(getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends a contact request or removes a contact.
     */
    public class ContactTask extends AsyncTask<ContactTask.Args, Void, NetworkResponse> {

        protected class Args {
            public String tenantCode;
            public String contactKey;

            public Args(String tenantCode, String contactKey) {
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
            }
        }

        private Context context;
        /** True to remove the contact, false to send a contact request. */
        private boolean remove;

        public ContactTask(Context context, boolean remove) {
            this.context = context;
            this.remove = remove;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() == null) return;

            // The buttons are disabled while the request runs so it is not sent twice
            sendContactRequestButton.setEnabled(false);
            removeContactButton.setEnabled(false);
            // The same "LoadingDialog" tag as the load, so dismissLoadingDialog finds whichever
            // dialog is showing.
            LoadingDialog.newInstance(getString(remove ? R.string.DialogMessageRemovingContact : R.string.DialogMessageSendingContactRequest))
                    .show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args a = params[0];

            // remove chooses between the unfriend call and the contact request, both keyed by
            // tenant code and contact key.
            if (remove) {
                NetworkResponse response = NetworkManager.getInstance().unfriend(context, a.tenantCode, a.contactKey);
                if (response.success) {
                    // The cached contact list still holds the removed contact
                    NetworkManager.getInstance().clearCachedContactList(context, a.tenantCode);
                }
                return response;
            } else {
                return NetworkManager.getInstance().sendFriendRequest(context, a.tenantCode, a.contactKey);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (getActivity() == null) return;

            dismissLoadingDialog();
            // The buttons are enabled again whatever the outcome.
            sendContactRequestButton.setEnabled(true);
            removeContactButton.setEnabled(true);

            if (response.success) {
                if (remove) {
                    // A removal sets isContact to false, so setUpButtons shows the request button
                    // again and hides the removal.
                    isContact = false;
                    Toast.makeText(getActivity(), R.string.ProfileContactRemoved, Toast.LENGTH_SHORT).show();
                    setUpButtons();
                } else {
                    // The request is pending until they accept it, so it is not offered again here
                    sendContactRequestButton.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.ProfileContactRequestSent, Toast.LENGTH_SHORT).show();
                }
            } else if (response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                ((BaseActivity) getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "ContactTask failed: " + response.message);
                // The server's message is shown when there is one, otherwise the generic
                // service-unavailable text.
                Toast.makeText(getActivity(), response.message != null ? response.message : getString(R.string.ErrorServiceUnavailable), Toast.LENGTH_LONG).show();
            }
        }
    }
}
