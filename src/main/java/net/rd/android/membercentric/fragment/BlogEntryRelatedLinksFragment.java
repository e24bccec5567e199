/*
 * Shows one blog entry's related links in a list and lets the user open, add or delete them.
 * setUpView loads the entry by idx from the application manager, binds an adapter over the entry's
 * own related-links list, switches between the list and the empty-list text, and then calls
 * updatePermissions to decide whether the add button is shown. Adding goes from the button to a
 * URL dialog, then createRelatedLink, then AddRelatedLinkTask, which puts the server's link at the
 * front of the list. Deleting goes from a row's delete button to a yes/no dialog, which starts
 * DeleteRelatedLinkTask and removes the link locally without waiting for the server. Because the
 * adapter and the blog entry share one list, each change to that list is followed by
 * notifyDataSetChanged and setUpView.
 */
package net.rd.android.membercentric.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogEntryRelatedLinksActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.BlogRelatedLink;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;
import net.rd.android.membercentric.util.Tools;

public class BlogEntryRelatedLinksFragment extends BaseFragment {

    private final static String TAG = "BlogRelLinkFrag";
    /**
     * Compared in updatePermissions, where a community key equal to this value is handled like a
     * missing or empty key, so the blog is not treated as a community blog.
     */
    private final static String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";
    /**
     * Written onto links this fragment has just created, so the adapter shows their delete button
     * without needing the stored self contact key to match.
     */
    private final static String CONTACT_KEY_SELF = "__SELF";

    /**
     * Filled from the host activity in onCreate and read only by isInContacts for the "Only My
     * Contacts" rule.
     */
    private ArrayList<Person> contacts = new ArrayList<>();
    private ListView listView;
    private TextView noItems;
    private FloatingActionButton fabCompose;

    /**
     * Created on the first setUpView and kept for later resumes, so it stays bound to the list it
     * was first given.
     */
    private RelatedLinksAdapter adapter = null;
    private BlogEntry blog = null;
    /**
     * Index into the application manager's blog entries, taken from the fragment arguments.
     */
    private int idx = 0;
    private boolean commentsAndRelatedLinksAllowed = true;  // Remains true until we encounter a reason to change it to false
    /**
     * Read from the "IsCommunityMember" argument; newInstance does not set it, so it stays false
     * unless a caller adds that key itself.
     */
    private boolean userIsCommunityMember = false;
    /**
     * Set only by AddRelatedLinkTask when the server refuses a link, and never reset; after that,
     * updatePermissions returns early for anyone but the blog's author.
     */
    private boolean relatedLinkRefused = false;

    /**
     * Only idx is put into the arguments; onCreate falls back to 0 for idx and false for
     * membership if they are missing.
     */
    static BlogEntryRelatedLinksFragment newInstance(int idx) {
        BlogEntryRelatedLinksFragment f = new BlogEntryRelatedLinksFragment();
        Bundle args = new Bundle();
        args.putInt("idx", idx);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        idx = getArguments().getInt("idx", 0);
        userIsCommunityMember = getArguments().getBoolean("IsCommunityMember", false);
        // Contacts are read here, before any view exists, because the "Only My Contacts" check in
        // updatePermissions needs them later.
        contacts = getContacts();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        Organization selectedOrg = getApplicationManager().getSelectedOrg();
        // Without an activity, a selected organization or a container, a blank placeholder view is
        // returned and listView, noItems and fabCompose stay unset.
        if (getActivity() == null || selectedOrg == null || container == null) {
            return new View(getActivity());
        }

        View rootView = inflater.inflate(R.layout.blog_entry_relatedlinks_list, container, false);
        listView = (ListView)rootView.findViewById(R.id.listView);
        noItems = (TextView)rootView.findViewById(R.id.noItems);

        fabCompose = (FloatingActionButton) rootView.findViewById(R.id.fabCompose);
        fabCompose.setColorNormal(selectedOrg.getHighlightColor());
        // The pressed state uses a darker shade of the organization's highlight colour so that a
        // tap can be seen.
        fabCompose.setColorPressed(Tools.getDarkenedColor(selectedOrg.getHighlightColor()));
        fabCompose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRelatedLinkEditDialog();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    Organization selectedOrg = getApplicationManager().getSelectedOrg();
                    // The URL comes from the tag that getView stores on each row, not from the
                    // adapter item at position i.
                    Object tag = view.getTag(R.id.relatedLinkUrl);
                    Uri url = Tools.ssoLinkForOrg(tag.toString(), selectedOrg, getContext());
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(intent);
                } catch (Exception ex) {
                    Log.e(TAG, "Unable to open related link: " + ex.getMessage());
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes to the entry and recomputes the add
        // permission.
        setUpView();
    }

    @Override
    public void setUpView() {
        if (getApplicationManager().getSelectedOrg() == null || getActivity() == null) {
            return;
        }

        // Fetched again on each call, so later code always works on the entry currently held by
        // the application manager.
        blog = getApplicationManager().getBlogEntry(idx);
        if (blog == null) {
            Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();
            return;
        }

        int itemCount = 0;
        if (adapter == null) {
            // The cast needs getRelatedLinks to return an ArrayList. ArrayAdapter keeps this list
            // as its backing store, so adds and removes on blog.getRelatedLinks() show up after
            // notifyDataSetChanged.
            adapter = new RelatedLinksAdapter(getActivity(), R.layout.blog_entry_relatedlink, (ArrayList<BlogRelatedLink>)blog.getRelatedLinks());
            listView.setAdapter(adapter);
        }

        // A null list counts as zero items, so the empty text is shown instead of the list.
        if (blog.getRelatedLinks() != null) {
            itemCount = blog.getRelatedLinks().size();
        }

        if (itemCount == 0) {
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        }

        // Set up permissions
        updatePermissions();
    }

    private void createRelatedLink(String linkUrl) {
        if (getActivity() == null || linkUrl == null) {
            return;
        }

        // Make sure url is absolute
        if (!linkUrl.startsWith("http://") && !linkUrl.startsWith("https://")) {
            linkUrl = "http://" + linkUrl;
        }

        AddRelatedLinkTask task = new AddRelatedLinkTask(getActivity());
        // Args is an inner class of the task, so it has to be created through the task instance.
        AddRelatedLinkTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), blog.getBlogKey(), linkUrl);
        // Uses the thread pool executor so this request does not wait behind other AsyncTasks on
        // the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    private void showRelatedLinkEditDialog() {
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setText("http://");
        input.setSelection(input.getText().length());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.DialogMessageRelatedLinkAddTitle);
        builder.setMessage(R.string.DialogMessageRelatedLinkAdd);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                createRelatedLink(input.getText().toString());
            }
        });
        // A null listener lets Cancel just close the dialog without creating anything.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Binds each BlogRelatedLink to a row that shows its URL and, only for links the user created,
     * a delete button.
     */
    private class RelatedLinksAdapter extends ArrayAdapter<BlogRelatedLink> {
        private int resource;

        public RelatedLinksAdapter(Context context, int resource, ArrayList<BlogRelatedLink> list) {
            super(context, resource, list);
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BlogRelatedLink relatedLink = getItem(position);

            RelativeLayout itemView;
            // New rows are a RelativeLayout with the row layout inflated inside it; recycled rows
            // are cast back, which works because this adapter only ever creates that type.
            if (convertView == null) {
                itemView = new RelativeLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater li;
                li = (LayoutInflater) getContext().getSystemService(inflater);
                li.inflate(resource, itemView, true);
            } else {
                itemView = (RelativeLayout) convertView;
            }

            TextView labelTextView = (TextView)itemView.findViewById(R.id.label);
            ImageButton deleteButton = (ImageButton)itemView.findViewById(R.id.delete);

            labelTextView.setText(relatedLink.getUrl());

            // The delete button is shown only when the creator key is the CONTACT_KEY_SELF marker
            // or equals the self contact key stored for the current tenant; in every other case it
            // is hidden.
            if (!relatedLink.getCreatedByContactKey().equals(CONTACT_KEY_SELF) && !relatedLink.getCreatedByContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
                deleteButton.setVisibility(View.GONE);
            }
            else {
                // Visibility, enabled state, tag and listener are set again on every bind, so a
                // recycled row never keeps the state of its previous link.
                deleteButton.setColorFilter(getApplicationManager().getSelectedOrg().getHighlightColor(), PorterDuff.Mode.SRC_ATOP);
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setEnabled(true);
                deleteButton.setTag(relatedLink.getRelatedLinkKey());
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The key is read from the button's tag when clicked, so a recycled button
                        // deletes the link it was last bound to.
                        String relatedLinkKey = view.getTag().toString();
                        displayRelatedLinkDeleteConfirmation(relatedLinkKey, view);
                    }
                });
            }

            // The URL tag is what the list's item click listener opens; both tags are set on every
            // bind, including for recycled rows.
            itemView.setTag(R.id.relatedLinkKey, relatedLink.getRelatedLinkKey());
            itemView.setTag(R.id.relatedLinkUrl, relatedLink.getUrl());

            return itemView;
        }
    }

    /**
     * A non-static inner class, so onPostExecute can update the fragment's blog, adapter and
     * permission fields directly.
     */
    public class AddRelatedLinkTask extends AsyncTask<AddRelatedLinkTask.Args, Void, NetworkResponse> {

        protected class Args {
            public String tenantCode;
            public String blogKey;
            public String linkUrl;

            public Args(String tenantCode, String blogKey, String linkUrl) {
                this.tenantCode = tenantCode;
                this.blogKey = blogKey;
                this.linkUrl = linkUrl;
            }
        }

        private Context context;

        public AddRelatedLinkTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            // Only the first Args is used; any further arguments are ignored.
            Args arg = args[0];
            return NetworkManager.getInstance().createBlogRelatedLink(context, arg.tenantCode, arg.blogKey, arg.linkUrl);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // If the fragment is no longer attached, the result is dropped, since the toasts and
            // resources below need an activity.
            if (getActivity() == null) {
                return;
            }

            if (response.success) {
                BlogRelatedLink relatedLink;
                try {
                    // A payload that is not a BlogRelatedLink throws here and ends in the catch
                    // below, which shows the same failure toast.
                    relatedLink = (BlogRelatedLink)response.data;
                    // Marks the new link as the user's own so getView shows its delete button
                    // right away.
                    relatedLink.setCreatedByContactKey(CONTACT_KEY_SELF);

                    // A successful response with an empty URL is taken as a refusal. Adding is
                    // then turned off and the compose button hidden, and updatePermissions keeps
                    // it off for the fragment's lifetime, except for the blog's author.
                    if (relatedLink.getUrl() == null || relatedLink.getUrl().length() == 0) {
                        relatedLinkRefused = true;
                        commentsAndRelatedLinksAllowed = false;
                        Toast.makeText(getActivity(), R.string.ErrorFailedToAddRelatedLink, Toast.LENGTH_SHORT).show();
                        setUpFab();
                        return;
                    }

                    // Inserted at index 0 so the new link appears first; the adapter shares this
                    // list.
                    blog.getRelatedLinks().add(0, relatedLink);
                    adapter.notifyDataSetChanged();
                    // Rerun so the empty-list text hides once the first link exists and
                    // permissions are checked again.
                    setUpView();
                } catch (Exception ex) {
                    Log.e(TAG, "Unable to parse server response: " + ex.getMessage());
                    Toast.makeText(getActivity(), R.string.ErrorFailedToAddRelatedLink, Toast.LENGTH_SHORT).show();
                }
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                BaseActivity activity = (BaseActivity)getActivity();
                activity.promptForLogin(getActivity());
            } else {
                Log.e(TAG, "AddRelatedLinkTask failed: " + response.message);
                Toast.makeText(getActivity(), R.string.ErrorFailedToAddRelatedLink, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class DeleteRelatedLinkTask extends AsyncTask<DeleteRelatedLinkTask.Args, Void, NetworkResponse> {

        protected class Args {
            public String tenantCode;
            public String relatedLinkKey;

            public Args(String tenantCode, String relatedLinkKey) {
                this.tenantCode = tenantCode;
                this.relatedLinkKey = relatedLinkKey;
            }
        }

        private Context context;

        public DeleteRelatedLinkTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            Args arg = args[0];
            return NetworkManager.getInstance().deleteBlogRelatedLink(context, arg.tenantCode, arg.relatedLinkKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (getActivity() == null) {
                return;
            }

            // Nothing to update, because the confirmation handler already removed the link from
            // the list before this task ran.
            if (response.success) {
                // Do nothing at this time
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                BaseActivity activity = (BaseActivity)getActivity();
                activity.promptForLogin(getActivity());
            } else {
                // Other failures are only logged; the link stays removed from the local list even
                // though the server kept it.
                Log.e(TAG, "DeleteRelatedLinkTask failed: " + response.message);
            }
        }
    }

    /**
     * Asks for confirmation before deleting; v is the row's delete button, which is disabled once
     * the user confirms.
     */
    private void displayRelatedLinkDeleteConfirmation(final String relatedLinkKey, final View v) {
        YesNoDialog dlg = YesNoDialog.newInstance(getActivity(), 0, getString(R.string.DialogMessageRelatedLinkDeleteTitle), getString(R.string.DialogMessageRelatedLinkDelete), getString(android.R.string.yes), getString(android.R.string.no));
        dlg.setYesNoDialogListener(new YesNoDialogListener() {
            @Override
            public void onPositiveActionSelected() {

                // Looks the dialog up by the same "YesNoDialog" tag used in show below. Removing
                // it with commitAllowingStateLoss lets the dismissal go through even after the
                // activity has saved its state.
                YesNoDialog dlg = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (dlg != null && dlg.getActivity() != null) {
                    dlg.getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .remove(dlg)
                            .commitAllowingStateLoss();
                }

                Organization org = getApplicationManager().getSelectedOrg();
                // Disabled so the same button cannot start a second delete while the row is still
                // on screen.
                v.setEnabled(false);

                DeleteRelatedLinkTask task = new DeleteRelatedLinkTask(getActivity());
                DeleteRelatedLinkTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), relatedLinkKey);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

                // Remove related link from list
                BlogRelatedLink relLink = null;
                List<BlogRelatedLink> list = blog.getRelatedLinks();
                // Finds the first link with a matching key; if two links share the key, only the
                // first is removed.
                for (BlogRelatedLink link : list) {
                    if (link.getRelatedLinkKey().equals(relatedLinkKey)) {
                        relLink = link;
                        break;
                    }
                }

                if (relLink != null) {
                    blog.getRelatedLinks().remove(relLink);
                }

                // The adapter's list is the blog's list, so this is enough to drop the deleted row
                // from the view.
                adapter.notifyDataSetChanged();

                setUpView();
            }

            @Override
            public void onNegativeActionSelected() {
                YesNoDialog dlg = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (dlg != null && dlg.getActivity() != null) {
                    dlg.getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .remove(dlg)
                            .commitAllowingStateLoss();
                }
            }
        });
        dlg.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
    }

    private void updatePermissions() {

        // The blog's author may always add links unless the permission is "No Comments" or "No
        // Comments Allowed", and this holds even after a refusal.
        if (!blog.getCommentPermission().equals("No Comments") && !blog.getCommentPermission().equals("No Comments Allowed")
                && blog.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
            commentsAndRelatedLinksAllowed = true;
        } else if (relatedLinkRefused) {
            // After a refusal, other users keep the add button hidden; setUpFab is skipped because
            // AddRelatedLinkTask already hid it.
            return;
        } else {
            // Community blogs are closed to users outside the community
            boolean blockedByCommunity = blog.getCommunityKey() != null && blog.getCommunityKey().length() != 0 && !blog.getCommunityKey().equals(EMPTY_GUID) && !userIsCommunityMember;
            // Any permission value not listed here gives false; for example, "Members Only" is
            // allowed only when isMember returns true.
            boolean allowed = blog.getCommentPermission().equals("Public");
            allowed = allowed || blog.getCommentPermission().equals("Anyone");
            allowed = allowed || blog.getCommentPermission().equals("Authenticated Users Only");
            allowed = allowed || (blog.getCommentPermission().equals("Members Only") && isMember());
            allowed = allowed || (blog.getCommentPermission().equals("Only My Contacts") && isInContacts(blog.getAuthorContactKey()));
            // A community blog overrides the permission: a user outside the community cannot add
            // links, even on a "Public" blog.
            commentsAndRelatedLinksAllowed = !blockedByCommunity && allowed;
        }

        // Update UI
        setUpFab();
    }

    /**
     * Applies commentsAndRelatedLinksAllowed to the add button; it has to run after each change to
     * that flag.
     */
    private void setUpFab() {
        if (commentsAndRelatedLinksAllowed) {
            fabCompose.setVisibility(View.VISIBLE);
        }
        else {
            fabCompose.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when detached; otherwise returns the membership flag stored for the current
     * tenant.
     */
    private boolean isMember() {
        if (getActivity() == null) {
            return false;
        }
        return PreferencesManager.getUserIsMember(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode());
    }

    /**
     * Linear search of the contacts read in onCreate, matching each contact id to the given key.
     */
    private boolean isInContacts(String contactKey) {
        for (Person p : contacts) {
            if (p.getId().equals(contactKey)) {
                return true;
            }
        }
        return false;
    }

    private ArrayList<Person> getContacts() {
        if (getActivity() == null) {
            return null;
        }
        // The cast means this fragment expects to be hosted by BlogEntryRelatedLinksActivity; any
        // other host type would throw a ClassCastException here.
        BlogEntryRelatedLinksActivity activity = (BlogEntryRelatedLinksActivity)getActivity();
        if (activity != null) {
            return activity.getContacts();
        }
        return null;
    }
}
