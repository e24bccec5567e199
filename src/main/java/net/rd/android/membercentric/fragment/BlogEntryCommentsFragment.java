/*
 * Shows one blog entry's comments in a list, lets the user add, edit and delete their own
 * comments, and shows the compose button only when the permission rules allow it. onCreate reads
 * the entry index and a community-membership flag from the arguments and takes the contact list
 * from the host activity, onCreateView inflates the layout and wires the compose button, and
 * onResume calls setUpView, which reloads the entry, binds the adapter once, switches the empty
 * state and re-evaluates permissions. Adding and editing go from showCommentEditDialog to
 * AddCommentTask, and deleting goes from a yes/no dialog to DeleteCommentTask. Both paths change
 * the list from blog.getComments() and then call notifyDataSetChanged and setUpView so the rows
 * and the empty state follow.
 */
package net.rd.android.membercentric.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogEntryCommentsActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.BlogComment;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

public class BlogEntryCommentsFragment extends BaseFragment {
    private static final String TAG = "BlogEntryCommentsFrag";

    /**
     * Author key given to comments created here, so getView shows edit and delete on them without
     * a match against the stored self contact key.
     */
    private static final String CONTACT_KEY_SELF = "__SELF";
    /**
     * Community key that updatePermissions treats as no community, the same as a null or empty
     * key.
     */
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    private ListView listView;
    private TextView noItems;
    private FloatingActionButton fabCompose;

    /**
     * Replaced in onCreate by getContacts(), which returns null when there is no activity; read
     * only by isInContacts for the "Only My Contacts" rule.
     */
    private ArrayList<Person> contacts = new ArrayList<Person>();

    /**
     * Built once in setUpView on the entry's comment list; later changes reach it through
     * notifyDataSetChanged.
     */
    private CommentsAdapter adapter = null;
    private BlogEntry blog = null;
    /**
     * Index passed to getApplicationManager().getBlogEntry to find the entry to show.
     */
    private int idx = 0;
    /**
     * Drives the compose button through setUpFab; set by updatePermissions and cleared when the
     * server answers an add or edit with a comment that has no key.
     */
    private boolean commentsAndRelatedLinksAllowed = true;
    /**
     * Read from the "IsCommunityMember" argument, which newInstance does not set, so it stays
     * false unless the caller adds that key.
     */
    private boolean userIsCommunityMember = false;

    /**
     * Stores the index under "idx", the key onCreate reads back.
     */
    static BlogEntryCommentsFragment newInstance(int index) {
        BlogEntryCommentsFragment f = new BlogEntryCommentsFragment();
        Bundle args = new Bundle();
        args.putInt("idx", index);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // Missing argument keys fall back to index 0 and to a non-member.
        idx = getArguments().getInt("idx", 0);
        userIsCommunityMember = getArguments().getBoolean("IsCommunityMember", false);
        // Fetched once here; getContacts casts the host to BlogEntryCommentsActivity.
        contacts = getContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization organization = getApplicationManager().getSelectedOrg();

        View view;
        // Without an activity, an organization or a container, an empty placeholder view is
        // returned and the list, empty label and compose button fields are not assigned.
        if((getActivity() == null) || (organization == null) || (container == null))
            view = new View(getActivity());
        else{
            view = inflater.inflate(R.layout.blog_entry_comments_list, container, false);

            listView = (ListView)view.findViewById(R.id.listView);
            noItems = (TextView)view.findViewById(R.id.noItems);

            fabCompose = (FloatingActionButton) view.findViewById(R.id.fabCompose);
            // The button takes the organization's highlight colour, with a darkened variant of it
            // for the pressed state.
            fabCompose.setColorNormal(organization.getHighlightColor());
            fabCompose.setColorPressed(Tools.getDarkenedColor(organization.getHighlightColor()));
            fabCompose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A null key makes the dialog create a new comment instead of editing one.
                    showCommentEditDialog(null);
                }
            });
        }
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Running on every resume re-reads the entry and the permissions when the user comes back
        // to this screen.
        setUpView();
    }

    @Override
    public void setUpView() {
        Organization organization = getApplicationManager().getSelectedOrg();
        if((organization != null) && (getActivity() != null)){
            // The entry is looked up again on each call; if it is missing, a toast is shown and
            // the list, empty state and button keep their earlier state.
            blog = getApplicationManager().getBlogEntry(idx);
            if (blog == null) {
                Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();

                return;
            }

            // The adapter is created only once, so later calls do not rebind the list and depend
            // on the tasks' notifyDataSetChanged calls.
            if(adapter == null) {
                adapter = new CommentsAdapter(getActivity(), R.layout.blog_entry_comment, (ArrayList<BlogComment>) blog.getComments());
                listView.setAdapter(adapter);
            }

            // The empty state follows commentCount rather than the list size; the add and delete
            // paths change the count by one along with the list so this check stays in step.
            if(blog.getCommentCount() == 0){
                noItems.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
            else{
                listView.setVisibility(View.VISIBLE);
                noItems.setVisibility(View.GONE);
            }

            // Runs last and also sets the compose button's visibility through setUpFab.
            updatePermissions();
        }
    }

    /**
     * Renders each comment row; isEnabled returns false, so rows are not clickable and only their
     * buttons respond.
     */
    private class CommentsAdapter extends ArrayAdapter<BlogComment> {
        private int resource;
        public CommentsAdapter(Context context, int resource, ArrayList<BlogComment> items) {
            super(context, resource, items);
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout commentView;
            BlogComment comment = getItem(position);

            // New rows inflate the layout into a FrameLayout, and recycled rows are cast back to
            // FrameLayout, which holds because this adapter creates every row it is given back.
            if (convertView == null) {
                commentView = new FrameLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater li;
                li = (LayoutInflater) getContext().getSystemService(inflater);
                li.inflate(resource, commentView, true);
            } else {
                commentView = (FrameLayout) convertView;
            }

            TextView authorName = (TextView)commentView.findViewById(R.id.authorName);

            TextView date = (TextView)commentView.findViewById(R.id.date);

            RoundedImageView icon = (RoundedImageView)commentView.findViewById(R.id.icon);

            ImageButton editButton = (ImageButton)commentView.findViewById(R.id.edit);
            ImageButton deleteButton = (ImageButton)commentView.findViewById(R.id.delete);

            TextView body = (TextView)commentView.findViewById(R.id.body);

            // Sub Items
            authorName.setText(comment.getAuthorDisplayName());
            // The creation time is moved to the device's default zone and shown as the full month
            // name, day, four-digit year, the word "at", then 12-hour time with AM or PM.
            date.setText(comment.getCreatedOn().withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));

            // The body is stored as HTML; fromHtml removes the markup and trim drops the
            // whitespace around the text.
            body.setText(Html.fromHtml(comment.getCommentBody()).toString().trim());

            String u = comment.getAuthorPictureUrl();
            // A null, empty or literal "null" URL counts as no picture and shows the placeholder
            // instead.
            if((u != null) && (u.length() > 0) && !u.equals("null")) {
                // Company authors get a square image fitted inside the view, and people get a
                // circle cropped to fill it.
                if(comment.isAuthorCompany()) {
                    icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    icon.setOval(false);
                }
                else {
                    icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    icon.setOval(true);
                }

                // Picasso loads the image asynchronously and shows the placeholder until it
                // arrives.
                Picasso.with(getActivity())
                        .load(u)
                        .placeholder(R.drawable.nophoto)
                        .into(icon);
            }
            else{
                icon.setImageResource(R.drawable.nophoto);
            }

            // Edit and delete appear only on the user's own comments: either the local marker from
            // a comment just created, or a case-sensitive match with the stored self contact key
            // for the selected tenant.
            if(comment.getAuthorContactKey().equals(CONTACT_KEY_SELF) || (comment.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode())))) {
                editButton.setVisibility(View.VISIBLE);
                // The comment key is stored in the button tag on every bind so a recycled row's
                // click handler acts on the comment now shown.
                editButton.setTag(comment.getCommentKey());
                editButton.setColorFilter(getApplicationManager().getSelectedOrg().getHighlightColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCommentEditDialog(v.getTag().toString());
                    }
                });

                deleteButton.setVisibility(View.VISIBLE);
                // Re-enabled here because a confirmed delete disables the button, and the row view
                // may be reused for another comment.
                deleteButton.setEnabled(true);
                deleteButton.setTag(comment.getCommentKey());
                deleteButton.setColorFilter(getApplicationManager().getSelectedOrg().getHighlightColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayCommentDeleteConfirmation(v.getTag().toString(), v);
                    }
                });
            }
            else{
                // Hiding both buttons matters for recycled rows that last showed one of the user's
                // own comments.
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }

            commentView.setTag(comment.getCommentKey());

            return commentView;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * A null key creates a comment and any other key edits that comment; nothing happens if the
     * fragment is detached. The thread pool lets the task run alongside other tasks instead of
     * queuing behind them.
     */
    private void createOrUpdateComment(String text, String commentKey) {
        if(getActivity() == null)
            return;

        AddCommentTask task = new AddCommentTask(getActivity());
        AddCommentTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), blog.getBlogKey(), text, commentKey);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    // AddCommentTask
    public class AddCommentTask extends AsyncTask<AddCommentTask.Args, Void, NetworkResponse> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground has finished.
         */
        private boolean isEdit = false;
        private android.content.Context context;

        public AddCommentTask(android.content.Context context) {
            this.context = context;
        }
        protected class Args {
            public Args(String tenantCode, String blogKey, String commentBody, String commentKey) {
                this.tenantCode = tenantCode;
                this.blogKey = blogKey;
                this.commentBody = commentBody;
                this.commentKey = commentKey;
            }
            public String tenantCode;
            public String blogKey;
            public String commentBody;
            public String commentKey;
        }
        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];

            // A create is addressed by the blog key, while an edit needs only the comment key.
            if(args.commentKey == null)
                return NetworkManager.getInstance().createBlogComment(context, args.tenantCode, args.blogKey, args.commentBody);
            else {
                isEdit = true;
                return NetworkManager.getInstance().editBlogComment(context, args.tenantCode, args.commentKey, args.commentBody);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // A result that arrives after the fragment is detached is dropped.
            if(getActivity() == null)
                return;

            if (response.success) {
                try {
                    if(isEdit) {
                        BlogComment result = ((BlogComment) response.data);
                        // A returned comment without a key is taken as a refusal: commenting is
                        // switched off and the compose button hidden. This branch shows an error
                        // toast and the create branch does not.
                        if((result.getCommentKey() == null) || (result.getCommentKey().length() == 0)) {
                            commentsAndRelatedLinksAllowed = false;
                            Toast.makeText(getActivity(), R.string.ErrorFailedToAddComment, Toast.LENGTH_SHORT).show();
                            setUpFab();
                            return;
                        }

                        // The new body is copied into every local comment with the returned key,
                        // since the loop has no break.
                        for (BlogComment blogComment : blog.getComments()) {
                            if(blogComment.getCommentKey().equals(result.getCommentKey()))
                                blogComment.setCommentBody(result.getCommentBody());
                        }

                        adapter.notifyDataSetChanged();
                        setUpView();
                    }
                    else{
                        BlogComment result = ((BlogComment)response.data);
                        if((result.getCommentKey() == null) || (result.getCommentKey().length() == 0)) {
                            commentsAndRelatedLinksAllowed = false;
                            setUpFab();
                            return;
                        }
                        // The new comment gets the self marker so its row shows edit and delete,
                        // goes to index 0 at the top of the list, and raises the count by one.
                        result.setAuthorContactKey(CONTACT_KEY_SELF);
                        blog.getComments().add(0, result);
                        blog.setCommentCount(blog.getCommentCount() + 1);
                        adapter.notifyDataSetChanged();
                        setUpView();
                    }
                }
                catch(Exception e) {
                    // Covers failures in reading the response, such as data that is not a
                    // BlogComment or a null key inside the list.
                    Log.e(TAG, "Unable to parse server response: " + e.getMessage());
                    Toast.makeText(getActivity(), R.string.ErrorFailedToAddComment, Toast.LENGTH_SHORT).show();
                }
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "AddRelatedLinkTask failed: " + response.message);
                Toast.makeText(getActivity(), R.string.ErrorFailedToAddComment, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * With a key, the input is filled with the matching comment's body and the cursor is placed at
     * the end; if no comment matches, the dialog opens empty but still edits that key on OK.
     */
    private void showCommentEditDialog(String commentKey) {
        String commentBody = null;
        if(commentKey != null) {
            for (BlogComment blogComment : blog.getComments()) {
                if ((blogComment.getCommentKey() != null) && (blogComment.getCommentKey().equals(commentKey))) {
                    commentBody = blogComment.getCommentBody();
                    break;
                }
            }
        }

        final String key = commentKey;
        final EditText input = new EditText(getActivity());
        // Multi-line input with sentence capitals and autocorrect.
        input.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        if(commentBody != null) {
            input.setText(commentBody);
            input.setSelection(input.getText().length());
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.DialogMessageCommentAddTitle)
            .setMessage(R.string.DialogMessageCommentAdd)
            .setView(input)
            .setPositiveButton(R.string.DialogMessageCommentAddOK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The text is sent as typed, including an empty string.
                    createOrUpdateComment(input.getText().toString(), key);
                }})
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing.
            }}).show();
    }

    private void displayCommentDeleteConfirmation(final String commentKey, final View v) {
        final YesNoDialog ynd = YesNoDialog.newInstance(
                getActivity(),
                0,
                getString(R.string.DialogMessageCommentDeleteTitle),
                getString(R.string.DialogMessageCommentDelete),
                getString(android.R.string.yes),
                getString(android.R.string.no)
        );

        ynd.setYesNoDialogListener(new YesNoDialogListener() {
            @Override
            public void onPositiveActionSelected() {
                // The dialog is looked up by the "YesNoDialog" tag used in show() below, and
                // commitAllowingStateLoss removes it without throwing if the activity state is
                // already saved.
                YesNoDialog yesNoDialog = (YesNoDialog) (getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog"));
                if (yesNoDialog != null && yesNoDialog.getActivity() != null)
                    yesNoDialog.getActivity().getSupportFragmentManager().beginTransaction().remove(yesNoDialog).commitAllowingStateLoss();

                Organization organization = getApplicationManager().getSelectedOrg();
                // Disabling the button blocks a second delete tap on the same row while the
                // request runs.
                v.setEnabled(false);

                // Deletion is optimistic: the comment is removed from the local list right after
                // the request starts, without waiting for its result, and a failed request does
                // not restore it.
                DeleteCommentTask deleteTask = new DeleteCommentTask(getActivity());
                DeleteCommentTask.Args args = deleteTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), commentKey);
                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

                List<BlogComment> comments = blog.getComments();
                BlogComment comment = null;
                for (BlogComment c : comments) {
                    if(c.getCommentKey().equals(commentKey)) {
                        comment = c;
                        break;
                    }
                }

                // The count drops only when a comment with that key was found.
                if(comment != null) {
                    blog.getComments().remove(comment);
                    blog.setCommentCount(blog.getCommentCount() - 1);
                }

                adapter.notifyDataSetChanged();
                setUpView();
            }

            @Override
            public void onNegativeActionSelected() {
                YesNoDialog yesNoDialog = (YesNoDialog) (getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog"));
                if (yesNoDialog != null && yesNoDialog.getActivity() != null)
                    yesNoDialog.getActivity().getSupportFragmentManager().beginTransaction().remove(yesNoDialog).commitAllowingStateLoss();
            }
        });
        ynd.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
    }

    // DeleteCommentTask
    public class DeleteCommentTask extends AsyncTask<DeleteCommentTask.Args, Void, NetworkResponse> {
        private android.content.Context context;
        private String commentKey = "";

        public DeleteCommentTask(android.content.Context context) {
            this.context = context;
        }

        protected class Args {
            public Args(String tenantCode, String commentKey) {
                this.tenantCode = tenantCode;
                this.commentKey = commentKey;
            }
            public String tenantCode;
            public String commentKey;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            this.commentKey = args.commentKey;

            return NetworkManager.getInstance().deleteBlogComment(context, args.tenantCode, args.commentKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if(getActivity() == null)
                return;

            // Success needs no work because the local list was already updated when the delete was
            // confirmed.
            if (response.success) {

            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "DeleteCommentTask failed: " + response.message);
            }
        }
    }

    private void updatePermissions() {
        // The entry's author may comment unless the permission starts with "No Comments"; for
        // example, permission "Members Only" with no community and isMember() false makes the
        // second clause of the else branch true, so commenting is turned off.
        if((blog.getAuthorContactKey() != null) && (blog.getAuthorContactKey().equalsIgnoreCase(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) && ((blog.getCommentPermission() == null) || (!blog.getCommentPermission().startsWith("No Comments"))))
            commentsAndRelatedLinksAllowed = true;
        else{
            // Commenting is blocked if the blog is in a community the user is not a member of,
            // or if the blog's comment permission does not include the user
            commentsAndRelatedLinksAllowed = !((blog.getCommunityKey() != null) && (blog.getCommunityKey().length() != 0) && (!blog.getCommunityKey().equals(EMPTY_GUID)) && (!userIsCommunityMember)
                                             || (!blog.getCommentPermission().equals("")) && (!blog.getCommentPermission().equals("Public")) && (!blog.getCommentPermission().equals("Anyone"))
                                             && (!blog.getCommentPermission().equals("Authenticated Users Only")) && ((!blog.getCommentPermission().equals("Members Only")) || (!isMember()))
                                             && ((!blog.getCommentPermission().equals("Only My Contacts")) || (!isInContacts(blog.getAuthorContactKey()))));
        }

        // Runs on every permission check so the button always follows the flag just computed.
        setUpFab();
    }

    /**
     * Called by updatePermissions and by AddCommentTask when the server refuses a comment.
     */
    private void setUpFab() {
        if(commentsAndRelatedLinksAllowed)
            fabCompose.setVisibility(View.VISIBLE);
        else
            fabCompose.setVisibility(View.GONE);
    }

    /**
     * Membership is a stored preference for the selected tenant; false when there is no activity.
     */
    private boolean isMember() {
        if(getActivity() == null)
            return false;

        return PreferencesManager.getUserIsMember(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode());
    }

    /**
     * Linear scan comparing each contact's id with the key; a null key matches nothing.
     */
    private boolean isInContacts(String contactKey) {
        for (Person contact: contacts) {
            if (contact.getId().equals(contactKey))
                return true;
        }

        return false;
    }

    /**
     * Takes the contacts list from the hosting BlogEntryCommentsActivity; returns null when there
     * is no activity.
     */
    private ArrayList<Person> getContacts() {
        if(getActivity() == null)
            return null;

        BlogEntryCommentsActivity activity = (BlogEntryCommentsActivity)getActivity();
        if(activity != null)
            return activity.getContacts();

        return null;
    }
}
