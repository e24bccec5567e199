package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

/**
 * Writes an inbox message.
 * <ul>
 * <li>New message (InboxFragment, no extras) and forward (InboxMessagesPagerFragment: {@code Subject},
 * {@code Body}): the recipient is picked among the user's contacts.</li>
 * <li>Reply to a message ({@code MessageKey}, {@code Subject}, {@code RecipientName},
 * {@code ContactKey}, {@code Body}): sent as a reply to that message.</li>
 * <li>Reply to a contact request or community invitation ({@code ContactKey},
 * {@code RecipientName}, {@code Body}): sent to that contact.</li>
 * </ul>
 */
public class InboxMessageComposeActivity extends BaseActivity {
    private static final String TAG = "InboxComposeAct";

    private static final String REPLY_PREFIX = "RE: ";

    private String tenantCode;

    /**
     * The message replied to, or null. A reply goes out as a reply to this message.
     */
    private String replyMessageKey;

    /**
     * The recipient given by the caller, or null when the user picks one.
     */
    private String fixedContactKey;

    /**
     * The contact picked in the recipient field; cleared when the field is edited afterwards.
     */
    private Person selectedContact;

    private AutoCompleteTextView recipientText;
    private EditText subjectText;
    private EditText bodyText;

    private GetContactsTask getContactsTask;
    private SendMessageTask sendMessageTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inbox_message_compose_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Organization org = getApplicationManager().getSelectedOrg();
        // App is in an illegal state, skip the rest of the setup.
        if (org == null) return;

        tenantCode = org.getTenantCode();

        Intent intent = getIntent();
        replyMessageKey = intent.getStringExtra("MessageKey");
        fixedContactKey = intent.getStringExtra("ContactKey");
        String recipientName = intent.getStringExtra("RecipientName");
        String subject = intent.getStringExtra("Subject");
        String body = intent.getStringExtra("Body");

        boolean isReply = !TextUtils.isEmpty(replyMessageKey) || !TextUtils.isEmpty(fixedContactKey);

        setUpActionBar(getSupportActionBar(),
                getString(isReply ? R.string.LayoutReply : R.string.LayoutCompose),
                org.getLongName(), org.getMainColor());

        TextView recipientNameView = findViewById(R.id.composeRecipientName);
        recipientText = findViewById(R.id.composeRecipient);
        subjectText = findViewById(R.id.composeSubject);
        bodyText = findViewById(R.id.composeBody);

        if (isReply) {
            recipientText.setVisibility(View.GONE);
            recipientNameView.setVisibility(View.VISIBLE);
            recipientNameView.setText(getString(R.string.ComposeRecipientLabel).replace("[Name]", recipientName != null ? recipientName : ""));
        } else {
            recipientText.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                ContactChoice choice = (ContactChoice) parent.getItemAtPosition(position);
                selectedContact = choice.person;
            });
            recipientText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Typing after a pick means the pick no longer holds.
                    if (selectedContact != null && !s.toString().equals(nameOf(selectedContact))) {
                        selectedContact = null;
                    }
                }

                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });
            loadContacts();
        }

        if (savedInstanceState == null) {
            if (subject != null) {
                // A reply to a message is marked once; forwards come already prefixed.
                if (!TextUtils.isEmpty(replyMessageKey) && !subject.regionMatches(true, 0, REPLY_PREFIX, 0, REPLY_PREFIX.length())) {
                    subject = REPLY_PREFIX + subject;
                }
                subjectText.setText(subject);
            }
            if (body != null) {
                // The quoted text starts with blank lines; the cursor goes above it.
                bodyText.setText(body);
                bodyText.setSelection(0);
            }
        }
    }

    /**
     * The name a contact is shown and matched by: the display name, else first and last name.
     */
    private static String nameOf(Person p) {
        if (!TextUtils.isEmpty(p.getDisplayName())) return p.getDisplayName();
        String first = p.getFirstName() != null ? p.getFirstName() : "";
        String last = p.getLastName() != null ? p.getLastName() : "";
        return (first + " " + last).trim();
    }

    private void setUpContacts(List<Person> contacts) {
        List<ContactChoice> choices = new ArrayList<>();
        for (Person p : contacts) {
            if (p != null && !TextUtils.isEmpty(p.getId())) {
                choices.add(new ContactChoice(p));
            }
        }
        ArrayAdapter<ContactChoice> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, choices);
        recipientText.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compose_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.send) {
            send();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the fields and sends the message.
     */
    private void send() {
        if (tenantCode == null) return;

        // The helper sends to a non-empty contact key first and only otherwise replies to the
        // message key, so a reply to a message passes no contact key.
        String contactKey;
        String messageKey = null;
        if (!TextUtils.isEmpty(replyMessageKey)) {
            contactKey = "";
            messageKey = replyMessageKey;
        } else if (!TextUtils.isEmpty(fixedContactKey)) {
            contactKey = fixedContactKey;
        } else if (selectedContact != null) {
            contactKey = selectedContact.getId();
        } else {
            Toast.makeText(this, R.string.ComposeErrorMissingRecipient, Toast.LENGTH_SHORT).show();
            return;
        }

        String subject = subjectText.getText().toString().trim();
        String body = bodyText.getText().toString().trim();

        if (subject.length() == 0) {
            Toast.makeText(this, R.string.ComposeErrorMissingSubject, Toast.LENGTH_SHORT).show();
            return;
        }
        if (body.length() == 0) {
            Toast.makeText(this, R.string.ComposeErrorMissingBody, Toast.LENGTH_SHORT).show();
            return;
        }

        // Prevents a second send while one is running.
        if (sendMessageTask == null || !sendMessageTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            sendMessageTask = new SendMessageTask(this);
            SendMessageTask.Args args = sendMessageTask.new Args(tenantCode, subject, body, contactKey, messageKey);
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    private void loadContacts() {
        getContactsTask = new GetContactsTask(this);
        GetContactsTask.Args args = getContactsTask.new Args(tenantCode);
        getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    @Override
    protected void cancelTasks() {
        // A running send is left to finish; only the contacts load is dropped.
        if (getContactsTask != null) {
            getContactsTask.cancel(true);
            getContactsTask = null;
        }
        super.cancelTasks();
    }

    private void dismissLoadingDialog() {
        try {
            LoadingDialog dialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null) {   // null activity means it was already dismissed
                getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to dismiss loading dialog: " + e.getMessage());
        }
    }

    /**
     * A contact in the recipient suggestions; the adapter shows and filters by its name.
     */
    private static class ContactChoice {
        final Person person;
        final String name;

        ContactChoice(Person person) {
            this.person = person;
            this.name = nameOf(person);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**************************************************************************
     * BACKGROUND TASKS
     **************************************************************************/

    /**
     * Loads the user's contacts for the recipient field (cached list when there is one).
     */
    public class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse> {
        protected class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }

        private Context context;

        public GetContactsTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            return NetworkManager.getInstance().getContacts(context, params[0].tenantCode, false, false);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (isFinishing()) return;

            if (response.success) {
                try {
                    if (response.data != null) {
                        setUpContacts((List<Person>) response.data);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unable to read contacts response: " + e.getMessage());
                    if (e.getMessage() == null) e.printStackTrace();
                }
            } else if (response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                promptForLogin(InboxMessageComposeActivity.this);
            } else {
                Log.e(TAG, "GetContactsTask failed: " + response.message);
                Toast.makeText(context, response.message != null ? response.message : getString(R.string.ErrorUnableToLoad), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends through NetworkManager.sendInboxMessage, whose helper takes (subject, body, contactKey,
     * replyMessageKey): a non-empty contactKey sends a new message to that contact, otherwise the
     * message is a reply to replyMessageKey.
     */
    public class SendMessageTask extends AsyncTask<SendMessageTask.Args, Void, NetworkResponse> {
        protected class Args {
            public String tenantCode;
            public String subject;
            public String body;
            public String contactKey;
            public String replyMessageKey;

            public Args(String tenantCode, String subject, String body, String contactKey, String replyMessageKey) {
                this.tenantCode = tenantCode;
                this.subject = subject;
                this.body = body;
                this.contactKey = contactKey;
                this.replyMessageKey = replyMessageKey;
            }
        }

        private Context context;

        public SendMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LoadingDialog.newInstance(getString(R.string.DialogMessageSending)).show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args a = params[0];

            return NetworkManager.getInstance().sendInboxMessage(context, a.tenantCode,
                    a.subject, a.body, a.contactKey, a.replyMessageKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            dismissLoadingDialog();

            if (response.success) {
                Toast.makeText(context, R.string.ComposeToastMessageSent, Toast.LENGTH_SHORT).show();
                finish();
            } else if (response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                promptForLogin(InboxMessageComposeActivity.this);
            } else {
                Log.e(TAG, "SendMessageTask failed: " + response.message);
                if (!isFinishing() && !getSupportFragmentManager().isStateSaved()) {
                    ErrorDialog.newInstance(response.message != null ? response.message : getString(R.string.ComposeErrorFailedToSend))
                            .show(getSupportFragmentManager(), "ErrorDialog");
                }
            }
        }
    }
}
