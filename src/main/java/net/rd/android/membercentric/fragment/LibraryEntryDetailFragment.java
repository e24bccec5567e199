/*
 * Shows one library document of the selected organization: its author header, title,
 * recommendation count, description, attachments, comments and related links. The document is read
 * from the application manager by the position passed in at creation. setUpView rebuilds every
 * section from that cached LibraryDocument each time the fragment resumes, and the options menu
 * toggles favorite and recommend state. Users in the document's library community can add comments
 * and related links through the floating buttons, and can edit or delete their own. Each server
 * call runs in an inner AsyncTask whose onPostExecute updates the shared document model and the
 * layout, or prompts for login on the invalid-credentials message.
 */
package net.rd.android.membercentric.fragment;

import android.animation.LayoutTransition;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.LibraryComment;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.LibraryFile;
import net.rd.android.membercentric.model.LibraryRelatedLink;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

/**
 * The inner task classes are non-static, so their callbacks read and change this fragment's
 * document, menu and layout fields directly, and they check getActivity() first because they may
 * finish after the fragment has been detached.
 */
public class LibraryEntryDetailFragment extends BaseFragment {
    private static final String TAG = "LibDetFrag";

    /**
     * Widget references bound in onCreateView; they stay null when onCreateView bails out early,
     * which is what setUpView's fabMenu check relies on.
     */
    private RoundedImageView photo;
    private TextView authorName;
    private TextView date;
    private LinearLayout headerContainer;
    private LinearLayout descriptionContainer;
    private TextView descriptionTitle;
    private TextView descriptionRecommendations;
    private TextView descriptionContent;
    private LinearLayout attachmentsContainer;
    private LinearLayout attachmentsItemsContainer;
    private LinearLayout commentsContainer;
    private LinearLayout commentsItemsContainer;
    private LinearLayout relatedLinksContainer;
    private LinearLayout relatedLinksItemsContainer;
    private FloatingActionsMenu fabMenu;
    private FloatingActionButton fabAddComment;
    private FloatingActionButton fabAddRelated;

    /**
     * Kept from onCreateOptionsMenu so setUpMenu and the recommend and favorite tasks can look up
     * menu items later; null until the menu has been created.
     */
    private Menu menu;
    /**
     * The cached model shared with the application manager; the tasks add, edit and remove
     * comments, links, favorite state and the recommendation count on this object, so the changes
     * persist across rebuilds.
     */
    private LibraryDocument document = null;
    /**
     * Position of the document in the application manager's library list, read from the "idx"
     * argument.
     */
    private int idx = 0;
    /**
     * Set to true in setUpView once a community of the user has the document's library key; it
     * decides whether the add buttons and the recommend menu item are shown, and nothing in this
     * class sets it back to false.
     */
    private boolean userIsCommunityMember = false;

    /**
     * Stores the position in the arguments Bundle rather than a field so it can be read again in
     * onCreate when the system recreates the fragment.
     */
    static LibraryEntryDetailFragment newInstance(int idx) {
        LibraryEntryDetailFragment self = new LibraryEntryDetailFragment();
        Bundle args = new Bundle();
        args.putInt("idx", idx);
        self.setArguments(args);
        return self;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);

        // Falls back to position 0 if the argument is missing.
        idx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The organization supplies the highlight colors for the floating buttons and, later, the
        // tenant code for every network call.
        Organization org = getApplicationManager().getSelectedOrg();

        // If anything went wrong, bag out early
        if (getActivity() == null || org == null || container == null) {
            // A bare View lets the fragment attach without crashing; every widget field stays null
            // in this case.
            return new View(getActivity());
        }

        // Create the layout for the fragment
        View view = inflater.inflate(R.layout.library_entry_detail_activity, container, false);

        photo = (RoundedImageView) view.findViewById(R.id.photo);
        authorName = (TextView) view.findViewById(R.id.authorName);
        date = (TextView) view.findViewById(R.id.date);
        headerContainer = (LinearLayout) view.findViewById(R.id.headerContainer);
        descriptionContainer = (LinearLayout) view.findViewById(R.id.descriptionContainer);
        descriptionTitle = (TextView) view.findViewById(R.id.descriptionTitle);
        descriptionRecommendations = (TextView) view.findViewById(R.id.descriptionRecommendations);
        descriptionContent = (TextView) view.findViewById(R.id.descriptionContent);
        attachmentsContainer = (LinearLayout) view.findViewById(R.id.attachmentsContainer);
        attachmentsItemsContainer = (LinearLayout) view.findViewById(R.id.attachmentsItemsContainer);
        commentsContainer = (LinearLayout) view.findViewById(R.id.commentsContainer);
        commentsItemsContainer = (LinearLayout) view.findViewById(R.id.commentsItemsContainer);
        relatedLinksContainer = (LinearLayout) view.findViewById(R.id.relatedLinksContainer);
        relatedLinksItemsContainer = (LinearLayout) view.findViewById(R.id.relatedLinksItemsContainer);

        fabMenu = (FloatingActionsMenu) view.findViewById(R.id.fab);
        fabAddComment = (FloatingActionButton) view.findViewById(R.id.fabAddComment);
        fabAddRelated = (FloatingActionButton) view.findViewById(R.id.fabAddRelated);

        // Pressed state uses a darker shade of the organization's highlight color, so both buttons
        // match the organization's branding.
        int darkenedColor = Tools.getDarkenedColor(org.getHighlightColor());
        fabAddComment.setColorNormal(org.getHighlightColor());
        fabAddComment.setColorPressed(darkenedColor);
        fabAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing null tells showCommentEditDialog to open an empty field and, through
                // AddCommentTask, to create a new comment rather than edit one.
                showCommentEditDialog(null);
                fabMenu.collapse();
            }
        });
        fabAddRelated.setColorNormal(org.getHighlightColor());
        fabAddRelated.setColorPressed(darkenedColor);
        fabAddRelated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapsing after opening the dialog puts the floating menu back to its closed
                // state so it does not stay expanded behind the dialog.
                showRelatedLinkEditDialog();
                fabMenu.collapse();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on every resume picks up changes made to the shared document model while the
        // fragment was in the background.
        setUpView();
    }

    @Override
    public void setUpView() {
        // If anything went wrong, bag out early; without a selected organization or a container
        // onCreateView left the widget fields unassigned
        if (getActivity() == null || fabMenu == null) {
            return;
        }

        // Fetch in the document for this position
        document = getApplicationManager().getLibraryDocument(idx);
        // The index may no longer match a loaded document, for example after the library list was
        // cleared, so a toast is shown and the view is left empty.
        if (document == null) {
            Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();
            return;
        }

        // Determine if the current user is in this library's community
        String libraryKey = document.getLibraryKey();
        // Membership is decided by matching library keys: any community of the user whose library
        // key equals the document's library key counts.
        List<Community> communities = getApplicationManager().getMyCommunities();
        for (Community c : communities) {
            if (c.getLibraryKey().equals(libraryKey)) {
                userIsCommunityMember = true;
                break;
            }
        }

        // If the user is not in the community for this entry, hide the add fabs
        if (userIsCommunityMember) {
            // The whole floating menu is shown or hidden, so non-members can neither add comments
            // nor add related links.
            fabMenu.setVisibility(View.VISIBLE);
        }
        else {
            fabMenu.setVisibility(View.GONE);
        }

        // Populate the author photo
        String imageUrl = document.getAuthorPictureUrl();
        // A literal "null" string is treated the same as a missing picture and falls back to the
        // placeholder drawable.
        if (imageUrl != null && imageUrl.equals("null") == false) {
            if (document.isAuthorCompany()) {
                // Company logos keep their whole shape inside a square frame, while people's
                // photos are cropped to fill a circle.
                photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                photo.setOval(false);
            }
            else {
                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photo.setOval(true);
            }

            // Picasso shows the placeholder while the image loads and draws the result into the
            // photo view asynchronously.
            Picasso.with(getActivity())
                    .load(imageUrl)
                    .placeholder(R.drawable.nophoto)
                    .into(photo);
        }
        else {
            photo.setImageResource(R.drawable.nophoto);
        }

        // Populate the author display name and posted date
        authorName.setText(document.getAuthorDisplayName());
        // Converts the posted timestamp to the device's default time zone before formatting it as
        // month name, day, year, "at", then 12-hour time with AM or PM.
        date.setText(document.getPostedOn().withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));

        // Add a click handler to the header for opening the user profile
        headerContainer.setTag(document.getAuthorContactKey());
        // The contact key is read back from the view tag at click time and sent to
        // UserProfileActivity as the "ContactKey" extra.
        headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    Intent i = new Intent(getActivity(), UserProfileActivity.class);
                    i.putExtra("ContactKey", view.getTag().toString());
                    LibraryEntryDetailFragment.this.startActivity(i);
                }
            }
        });

        // Add a click handler to the description container for opening the document
        descriptionContainer.setTag(document.getDocumentKey());
        // Builds the document view address on the organization's tenant host with the DocumentKey
        // query parameter, passes it through Tools.ssoLinkForOrg and opens it with ACTION_VIEW;
        // any exception, such as no app able to handle the intent, is only logged.
        descriptionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Organization org = getApplicationManager().getSelectedOrg();
                    String link = "http://" + org.getTenantCode() + ".connectedcommunity.org/browse/resources/viewdocument/?DocumentKey=" + view.getTag().toString();
                    Uri linkUri = Tools.ssoLinkForOrg(link, org, getContext());
                    Intent intent = new Intent(Intent.ACTION_VIEW, linkUri);
                    startActivity(intent);
                }
                catch (Exception e) {
                    Log.e(TAG, "Unable to open URL: " + e.getMessage());
                }
            }
        });

        // Populate the title and number recommendations
        descriptionTitle.setText(document.getDocumentTitle());
        // The title takes the organization's main color, while the buttons use its highlight
        // color.
        descriptionTitle.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());
        // A count of exactly 1 uses the singular string; any other count, including 0, fills the
        // plural template, so a count of 3 replaces "[n]" with "3".
        if (document.getRecommendationCount() == 1) {
            descriptionRecommendations.setText(getString(R.string.LibraryRecommendationsCountLabelOne));
        }
        else {
            descriptionRecommendations.setText(getString(R.string.LibraryRecommendationsCountLabel).replace("[n]", String.valueOf(document.getRecommendationCount())));
        }

        // Populate the body, stripping out the HTML
        if (document.getDescription() != null && document.getDescription().length() > 0) {
            // The description is HTML, so it goes through Tools.convertHtml before display; an
            // empty or null description hides the field.
            descriptionContent.setText(Tools.convertHtml(document.getDescription()));
            descriptionContent.setVisibility(View.VISIBLE);
        }
        else {
            descriptionContent.setVisibility(View.GONE);
        }

        // Get a layout inflater to use for the attachments and comments
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Populate the attachments
        if (document.getAttachments() != null && document.getAttachments().size() > 0) {
            // Sections with no items are hidden; otherwise the old rows are cleared first so
            // repeated setUpView calls on resume do not duplicate them.
            attachmentsContainer.setVisibility(View.VISIBLE);
            attachmentsItemsContainer.removeAllViews();
            List<LibraryFile> files = document.getAttachments();
            for (LibraryFile file : files) {
                // Inflating with the parent but attachToRoot false gives the row the parent's
                // layout params without adding it yet; it is added at the end of the loop.
                LinearLayout attachmentContainer = (LinearLayout)inflater.inflate(R.layout.library_entry_attachment, attachmentsItemsContainer, false);
                TextView title = (TextView) attachmentContainer.findViewById(R.id.title);
                ImageView icon = (ImageView) attachmentContainer.findViewById(R.id.icon);
                View separator = attachmentContainer.findViewById(R.id.separator);

                title.setText(file.getFileName());

                Picasso.with(getActivity())
                        .load(file.getIconUrl())
                        .into(icon);

                attachmentContainer.setFocusable(true);
                // The download URL is kept in the tag so the shared click handler can read it back
                // from whichever row was tapped.
                attachmentContainer.setTag(file.getDownloadUrl());
                attachmentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Organization org = getApplicationManager().getSelectedOrg();
                            Uri link = Tools.ssoLinkForOrg(view.getTag().toString(), org, getContext());
                            Intent intent = new Intent(Intent.ACTION_VIEW, link);
                            startActivity(intent);
                        }
                        catch (Exception e) {
                            Log.e(TAG, "Unable to open attachment: " + e.getMessage());
                        }
                    }
                });

                // Only the last row loses its separator; with three attachments, the third is the
                // one whose separator is hidden, and any item equal to the last also loses it.
                if (file.equals(files.get(files.size()-1))) {
                    separator.setVisibility(View.GONE);
                }
                attachmentsItemsContainer.addView(attachmentContainer);
            }
        }
        else {
            attachmentsContainer.setVisibility(View.GONE);
        }

        // Populate the comments
        if (document.getComments() != null && document.getComments().size() > 0) {
            // addCommentsToLayout appends the rows; with a single comment marked as the user's own
            // it also enables transitions and inserts the row at the top.
            commentsContainer.setVisibility(View.VISIBLE);
            commentsItemsContainer.removeAllViews();
            List<LibraryComment> comments = document.getComments();
            addCommentsToLayout(comments);
        }
        else {
            commentsContainer.setVisibility(View.GONE);
        }

        // Populate the related links
        if (document.getRelatedLinks() != null && document.getRelatedLinks().size() > 0) {
            // Same clear-then-rebuild pattern as the comments, done by addRelatedLinksToLayout.
            relatedLinksContainer.setVisibility(View.VISIBLE);
            relatedLinksItemsContainer.removeAllViews();
            List<LibraryRelatedLink> relatedLinks = document.getRelatedLinks();
            addRelatedLinksToLayout(relatedLinks);
        }
        else {
            relatedLinksContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A null comment key creates a new comment and a non-null key edits that comment;
     * AddCommentTask makes that choice in the background.
     */
    private void createOrUpdateComment(String commentBody, String commentKey) {
        if (getActivity() == null) {
            Log.v(TAG, "getActivity() was null");
            return;
        }

        AddCommentTask task = new AddCommentTask(getActivity());
        // Args is an inner class of the task, so it has to be created through the task instance
        // with task.new.
        AddCommentTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), document.getDocumentKey(), commentBody, commentKey);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Marker contact key put on comments and links created in this session, so the ownership
     * checks show the edit and delete buttons and the layout code treats them as newly added.
     */
    private static final String CONTACT_KEY_SELF = "__SELF";

    /**
     * Builds one row per comment and appends it to commentsItemsContainer; it does not clear
     * existing rows, so callers that rebuild the whole section call removeAllViews first.
     */
    private void addCommentsToLayout(List<LibraryComment> comments) {
        if (getActivity() == null || comments == null) {
            return;
        }

        // The inflater is fetched from the activity because the rows are created outside
        // onCreateView.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (final LibraryComment comment : comments) {
            LinearLayout commentContainer = (LinearLayout)inflater.inflate(R.layout.library_entry_comment, commentsItemsContainer, false);
            TextView entryAuthorName = (TextView) commentContainer.findViewById(R.id.authorName);
            TextView entryDate = (TextView) commentContainer.findViewById(R.id.date);
            RoundedImageView entryIcon = (RoundedImageView) commentContainer.findViewById(R.id.icon);
            ImageButton editComment = (ImageButton) commentContainer.findViewById(R.id.edit);
            ImageButton deleteComment = (ImageButton) commentContainer.findViewById(R.id.delete);
            TextView entryBody = (TextView) commentContainer.findViewById(R.id.body);
            View separator = commentContainer.findViewById(R.id.separator);

            entryAuthorName.setText(comment.getAuthorDisplayName());
            entryDate.setText(comment.getCreatedOn().withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));
            entryBody.setText(Tools.convertHtml(comment.getCommentBody()));

            String imageUrl = comment.getAuthorPictureUrl();
            // Unlike the header photo, an empty URL also falls back to the placeholder here.
            if (imageUrl != null && imageUrl.length() > 0 && imageUrl.equals("null") == false) {
                if (comment.isAuthorCompany()) {
                    entryIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    entryIcon.setOval(false);
                }
                else {
                    entryIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    entryIcon.setOval(true);
                }

                Picasso.with(getActivity())
                        .load(imageUrl)
                        .placeholder(R.drawable.nophoto)
                        .into(entryIcon);
            }
            else {
                entryIcon.setImageResource(R.drawable.nophoto);
            }

            // The row's tag is its comment key; updateCommentInLayout and removeCommentFromLayout
            // find the row by comparing this tag.
            commentContainer.setTag(comment.getCommentKey());
            commentContainer.setFocusable(true);

            // Only allow the comment edit and deletion if it's by the user
            if (comment.getAuthorContactKey().equals(CONTACT_KEY_SELF) || comment.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
                // Editing and deleting are offered when the author key is either the session
                // marker or the self contact key stored in preferences for this tenant.
                editComment.setVisibility(View.VISIBLE);
                editComment.setTag(comment.getCommentKey());
                editComment.setColorFilter(getApplicationManager().getSelectedOrg().getHighlightColor(), PorterDuff.Mode.SRC_ATOP);
                editComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCommentEditDialog(view.getTag().toString());
                    }
                });

                deleteComment.setVisibility(View.VISIBLE);
                deleteComment.setTag(comment.getCommentKey());
                deleteComment.setColorFilter(getApplicationManager().getSelectedOrg().getHighlightColor(), PorterDuff.Mode.SRC_ATOP);
                deleteComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        displayCommentDeleteConfirmation(view.getTag().toString(), view);
                    }
                });
            }
            else {
                editComment.setVisibility(View.GONE);
                deleteComment.setVisibility(View.GONE);
            }

            // With two comments, only the second row hides its separator.
            if (comment.equals(comments.get(comments.size()-1))) {
                separator.setVisibility(View.GONE);
            }

            // A single comment by ourself is a newly added one, so animate
            // it in at the top of the list
            if (comments.size() == 1 && comments.get(0).getAuthorContactKey().equals(CONTACT_KEY_SELF)) {
                // The single-own-comment case comes from AddCommentTask, which passes a
                // one-element list; the row goes to index 0 to match the model, where the new
                // comment was inserted at the front.
                enableTransitions(commentsItemsContainer);
                commentsItemsContainer.addView(commentContainer, 0);
            }
            else {
                // Transitions are switched off so a full rebuild does not animate every row as it
                // is added.
                disableTransitions(commentsItemsContainer);
                commentsItemsContainer.addView(commentContainer);
            }
        }

        // Requests a redraw of the list after the rows have been added.
        commentsItemsContainer.invalidate();
    }

    /**
     * Finds the row whose tag equals the comment key and replaces only its body text; transitions
     * are enabled first so a change in size is animated.
     */
    private void updateCommentInLayout(String commentKey, String commentBody) {
        enableTransitions(commentsItemsContainer);

        // Run through all the comments in the layout
        // looking for a match
        int count = commentsItemsContainer.getChildCount();
        for (int i=0; i<count; i++) {
            // Does this one match? Then do an update
            View layout = commentsItemsContainer.getChildAt(i);
            if (layout.getTag().toString().equals(commentKey)) {
                TextView body = (TextView) layout.findViewById(R.id.body);
                body.setText(commentBody);
                break;
            }
        }
    }

    private void showCommentEditDialog(String commentKey) {
        // When editing, the current body is taken from the document model by matching comment key;
        // if no comment matches, the field opens empty.
        String body = null;
        if (commentKey != null) {
            List<LibraryComment> comments = document.getComments();
            for (LibraryComment c : comments) {
                if (c.getCommentKey() != null && c.getCommentKey().equals(commentKey)) {
                    body = c.getCommentBody();
                    break;
                }
            }
        }

        // Multi-line free text with sentence capitalization and auto-correct, built in code and
        // used as the dialog's whole custom view.
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        if (body != null) {
            input.setText(body);
            // Places the cursor at the end of the existing text so the user can continue typing.
            input.setSelection(input.getText().length());
        }

        // The OK button passes the field text and the original key, which may be null, to
        // createOrUpdateComment; Cancel does nothing.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.DialogMessageCommentAddTitle)
                .setMessage(R.string.DialogMessageCommentAdd)
                .setView(input)
                .setPositiveButton(R.string.DialogMessageCommentAddOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        createOrUpdateComment(input.getText().toString(), commentKey);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
    }

    private void displayCommentDeleteConfirmation(final String commentKey, final View v) {
        // Ask the user to confirm the removal of their comment
        YesNoDialog dialog = YesNoDialog.newInstance(getActivity(),
                                                     0,
                                                     getString(R.string.DialogMessageCommentDeleteTitle),
                                                     getString(R.string.DialogMessageCommentDelete),
                                                     getString(android.R.string.yes),
                                                     getString(android.R.string.no));
        // The dialog is registered under the "YesNoDialog" tag below, and both handlers look it up
        // by that same tag to dismiss it.
        dialog.setYesNoDialogListener(new YesNoDialogListener() {
            public void onPositiveActionSelected() {
                // Remove the dialog
                YesNoDialog dialog = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                // Removal uses commitAllowingStateLoss so it does not throw if the activity's
                // state has already been saved.
                if (dialog != null && dialog.getActivity() != null) {
                    dialog.getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                }

                // Start an async task to delete the comment and
                // simultaneously remove the layout
                // The tapped delete button is disabled so a second tap cannot start another
                // delete.
                v.setEnabled(false);
                // The delete request goes to the server while the row is taken out of the layout
                // at once; the model entry is dropped only when DeleteCommentTask succeeds.
                DeleteCommentTask task = new DeleteCommentTask(getActivity());
                DeleteCommentTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), commentKey);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                removeCommentFromLayout(commentKey);
            }

            public void onNegativeActionSelected() {
                // Remove the dialog
                YesNoDialog dialog = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (dialog != null && dialog.getActivity() != null) {
                    dialog.getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                }
            }
        });
        // The fragment manager tag must stay "YesNoDialog" to match the lookups in the listener.
        dialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
    }

    /**
     * Removes only the first row whose tag matches, with transitions on so its removal is
     * animated.
     */
    private void removeCommentFromLayout(String commentKey) {
        enableTransitions(commentsItemsContainer);

        // Run through all the comments in the layout
        // looking for a match
        int count = commentsItemsContainer.getChildCount();
        for (int i=0; i<count; i++) {
            View layout = commentsItemsContainer.getChildAt(i);
            if (layout.getTag().toString().equals(commentKey)) {
                commentsItemsContainer.removeViewAt(i);
                break;
            }
        }
    }

    /**
     * Does nothing for a null link; otherwise the text is sent to the server as typed, apart from
     * a scheme prefix.
     */
    private void createRelatedLink(String link) {
        if (getActivity() == null || link == null) {
            return;
        }

        // If the link doesn't begin with http
        // or https then prepend http
        if (link.startsWith("http://") == false && link.startsWith("https://") == false) {
            link = "http://" + link;
        }

        // Create the async tasks to create the new entry
        AddRelatedLinkTask task = new AddRelatedLinkTask(getActivity());
        // The link is attached to the current document by its document key; the layout is updated
        // only when AddRelatedLinkTask gets the new link back.
        AddRelatedLinkTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), document.getDocumentKey(), link);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Appends one row per related link; callers rebuilding the whole section clear the container
     * beforehand.
     */
    private void addRelatedLinksToLayout(List<LibraryRelatedLink> relatedLinks) {
        if (getActivity() == null || relatedLinks == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (final LibraryRelatedLink link : relatedLinks) {
            LinearLayout linkContainer = (LinearLayout)inflater.inflate(R.layout.library_entry_relatedlink, relatedLinksItemsContainer, false);
            TextView label = (TextView) linkContainer.findViewById(R.id.label);
            ImageButton delete = (ImageButton) linkContainer.findViewById(R.id.delete);
            View separator = linkContainer.findViewById(R.id.separator);

            label.setText(link.getUrl());
            linkContainer.setFocusable(true);
            // Two keyed tags are used because the row needs both the link key, for removal, and
            // the URL, for opening.
            linkContainer.setTag(R.id.relatedLinkKey, link.getRelatedLinkKey());
            linkContainer.setTag(R.id.relatedLinkUrl, link.getUrl());

            delete.setColorFilter(getApplicationManager().getSelectedOrg().getHighlightColor(), PorterDuff.Mode.SRC_ATOP);

            // Only allow the link deletion if it's by the user
            if (link.getCreatedByContactKey().equals(CONTACT_KEY_SELF) || link.getCreatedByContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
                // Deletion is offered only for links created by the user, matched by the session
                // marker or by the self contact key stored for this tenant.
                delete.setVisibility(View.VISIBLE);
                delete.setTag(link.getRelatedLinkKey());
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String relatedLinkKey = view.getTag().toString();
                        displayRelatedLinkDeleteConfirmation(relatedLinkKey, view);
                    }
                });
            }
            else {
                delete.setVisibility(View.GONE);
            }

            linkContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the stored URL through Tools.ssoLinkForOrg; any failure is logged,
                    // with a stack trace when the exception has no message.
                    try {
                        Organization org = getApplicationManager().getSelectedOrg();
                        Uri linkUri = Tools.ssoLinkForOrg(view.getTag(R.id.relatedLinkUrl).toString(), org, getContext());
                        Intent intent = new Intent(Intent.ACTION_VIEW, linkUri);
                        startActivity(intent);

                    }
                    catch (Exception e) {
                        Log.e(TAG, "Unable to open related link: " + e.getMessage());
                        if (e.getMessage() == null) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Only the row for the last link in the list hides its separator.
            if (link.equals(relatedLinks.get(relatedLinks.size()-1))) {
                separator.setVisibility(View.GONE);
            }

            // A single link by ourself is a newly added one, so animate it in
            if (relatedLinks.size() == 1 && relatedLinks.get(0).getCreatedByContactKey().equals(CONTACT_KEY_SELF)) {
                // Unlike comments, a new link row is appended at the bottom rather than inserted
                // at the top, even though the model gets it at index 0; a later full rebuild shows
                // it first.
                enableTransitions(relatedLinksItemsContainer);
            }
            else {
                disableTransitions(relatedLinksItemsContainer);
            }
            // The transition setting chosen just above decides whether this addView is animated.
            relatedLinksItemsContainer.addView(linkContainer);
        }

        relatedLinksItemsContainer.invalidate();
    }

    private void showRelatedLinkEditDialog() {
        final EditText input = new EditText(getActivity());
        // URI keyboard with suggestions off, so auto-correct does not change the address.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        input.setText("http://");
        input.setSelection(input.getText().length());

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.DialogMessageRelatedLinkAddTitle)
                .setMessage(R.string.DialogMessageRelatedLinkAdd)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        createRelatedLink(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
    }

    /**
     * Works like the comment delete confirmation: same dialog tag, same dismissal through
     * commitAllowingStateLoss, and the row leaves the layout before the server answers.
     */
    private void displayRelatedLinkDeleteConfirmation(final String relatedLinkKey, final View v) {
        // Ask the user to confirm the removal of their related link
        YesNoDialog dialog = YesNoDialog.newInstance(getActivity(),
                0,
                getString(R.string.DialogMessageRelatedLinkDeleteTitle),
                getString(R.string.DialogMessageRelatedLinkDelete),
                getString(android.R.string.yes),
                getString(android.R.string.no));
        dialog.setYesNoDialogListener(new YesNoDialogListener() {
            public void onPositiveActionSelected() {
                // Remove the dialog
                YesNoDialog dialog = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (dialog != null && dialog.getActivity() != null) {
                    dialog.getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                }

                // Start an async task to delete the related link and
                // simultaneously remove the layout
                // The delete button is disabled so it cannot start a second request.
                v.setEnabled(false);
                // DeleteRelatedLinkTask removes the link from the document model only on success.
                DeleteRelatedLinkTask task = new DeleteRelatedLinkTask(getActivity());
                DeleteRelatedLinkTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), relatedLinkKey);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                removeRelatedLinkFromLayout(relatedLinkKey);
            }

            public void onNegativeActionSelected() {
                // Remove the dialog
                YesNoDialog dialog = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (dialog != null && dialog.getActivity() != null) {
                    dialog.getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                }
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
    }

    /**
     * A null key returns early because it could not match any row's key tag.
     */
    private void removeRelatedLinkFromLayout(String relatedLinkKey) {
        if (relatedLinkKey == null) {
            return;
        }

        enableTransitions(relatedLinksItemsContainer);

        // Run through all the related links in the layout
        // looking for a match
        int count = relatedLinksItemsContainer.getChildCount();
        for (int i=0; i<count; i++) {
            View layout = relatedLinksItemsContainer.getChildAt(i);
            // Rows without a key tag are skipped instead of failing on a null tag.
            if (layout != null && layout.getTag(R.id.relatedLinkKey) != null && layout.getTag(R.id.relatedLinkKey).toString().equals(relatedLinkKey)) {
                relatedLinksItemsContainer.removeViewAt(i);
                break;
            }
        }
    }

    /**
     * Sets the favorite and recommend items to match the document and membership; it is called
     * only from onCreateOptionsMenu, so the items reflect those fields as they stand when the menu
     * is created.
     */
    private void setUpMenu() {
        // If the menu isn't ready yet, bail
        if (menu == null) {
            return;
        }

        final MenuItem favorite = menu.findItem(R.id.favorite);
        if (favorite != null) {
            // With no loaded document, the item shows the not-favorite state.
            if (document != null && document.isFavorite()) {
                // The title set here is also the state: onOptionsItemSelected compares the title
                // with these same strings to decide which action to run.
                favorite.setIcon(R.drawable.ic_action_favorite_on);
                favorite.setTitle(getString(R.string.MenuItemUnfavorite));
            }
            else {
                favorite.setIcon(R.drawable.ic_action_favorite_off);
                favorite.setTitle(getString(R.string.MenuItemFavorite));
            }
        }

        // Recommend menu items are only shown if the user is in the
        // community for the library entry
        final MenuItem recommend = menu.findItem(R.id.recommend);
        if (recommend != null) {
            // Non-members do not see the recommend item; members see either the recommend or the
            // unrecommend state.
            if (userIsCommunityMember) {
                recommend.setVisible(true);

                if (document != null && document.isRecommended()) {
                    recommend.setIcon(R.drawable.ic_action_recommend_up);
                    recommend.setTitle(getString(R.string.MenuItemUnrecommend));
                }
                else {
                    recommend.setIcon(R.drawable.ic_action_recommend_up_off);
                    recommend.setTitle(getString(R.string.MenuItemRecommend));
                }
            }
            else {
                recommend.setVisible(false);
            }

        }
    }

    /**
     * A new LayoutTransition animates children that are added, removed or resized in this
     * container.
     */
    private void enableTransitions(ViewGroup layout) {
        layout.setLayoutTransition(new LayoutTransition());
    }

    /**
     * Clearing the transition makes later child changes appear at once.
     */
    private void disableTransitions(ViewGroup layout) {
        layout.setLayoutTransition(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library_entry_detail, menu);

        this.menu = menu;

        // The menu field has to be stored before setUpMenu runs, since setUpMenu returns early
        // while it is null.
        setUpMenu();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If anything went wrong, bag out early; without a loaded document there is nothing to
        // favorite or recommend
        if (getActivity() == null || document == null) {
            // Favorite and recommend need the document key, so without a document the item is
            // passed on to the superclass.
            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.favorite) {
            // The item's current title decides the action: "Favorite" adds the document to
            // favorites, "Unfavorite" removes it, and any other title is logged and ignored.
            if (item.getTitle().equals(getString(R.string.MenuItemFavorite))) {
                // Blindly add the document ID to the favorites and handle the errors
                // in the async task
                FavoriteTask task = new FavoriteTask(getActivity());
                // The third argument is the unfavorite flag, false here to add; the request runs
                // in the background.
                FavoriteTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), document.getDocumentKey(), false);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

                // Update the document and menu item
                document.setFavorite(true);
                // The model and the item change at once, before the server replies; FavoriteTask
                // does not undo this change when the request fails.
                item.setTitle(getString(R.string.MenuItemUnfavorite));
                item.setIcon(R.drawable.ic_action_favorite_on);
            }
            else if (item.getTitle().equals(getString(R.string.MenuItemUnfavorite))) {
                // Blindly remove the document ID from the favorites and handle the errors
                // in the async task
                FavoriteTask task = new FavoriteTask(getActivity());
                // Flag true means remove from favorites.
                FavoriteTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), document.getDocumentKey(), true);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

                // Update the document and menu item
                document.setFavorite(false);
                item.setTitle(getString(R.string.MenuItemFavorite));
                item.setIcon(R.drawable.ic_action_favorite_off);
            }
            else {
                // Reached only when the title matches neither favorite string.
                Log.e(TAG, "Menu item was in an unknown state, aborting");
            }

            return true;
        }
        else if (item.getItemId() == R.id.recommend) {
            // Same title-driven toggle as favorite, using the recommend and unrecommend strings.
            if (item.getTitle().equals(getString(R.string.MenuItemRecommend))) {
                // Blindly recommend the document ID and handle the errors in the async task
                RecommendTask task = new RecommendTask(getActivity());
                // The flag false here asks the server to add a recommendation.
                RecommendTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), document.getDocumentKey(), false);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

                // Update the document and menu item
                document.setRecommended(true);
                // Only the recommended flag changes at this point; the displayed count is changed
                // in RecommendTask after the server succeeds.
                item.setTitle(getString(R.string.MenuItemUnrecommend));
                item.setIcon(R.drawable.ic_action_recommend_up);
            }
            else if (item.getTitle().equals(getString(R.string.MenuItemUnrecommend))) {
                // Blindly unrecommend the document ID and handle the errors in the async task
                RecommendTask task = new RecommendTask(getActivity());
                // Flag true asks the server to remove the recommendation.
                RecommendTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), document.getDocumentKey(), true);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

                // Update the document and menu item
                document.setRecommended(false);
                item.setTitle(getString(R.string.MenuItemRecommend));
                item.setIcon(R.drawable.ic_action_recommend_up_off);
            }
            else {
                Log.e(TAG, "Menu item was in an unknown state, aborting");
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends an add or remove recommendation request and, on success, moves the document's count by
     * one and redraws the view.
     */
    public class RecommendTask extends AsyncTask<RecommendTask.Args, Void, NetworkResponse> {
        private Context context = null;
        private boolean isUnrecommend = false;

        public RecommendTask(Context c) {
            context = c;
        }

        @Override
        protected NetworkResponse doInBackground(RecommendTask.Args... params) {
            RecommendTask.Args args = params[0];
            // The direction is copied into a field because onPostExecute only receives the
            // response.
            isUnrecommend = args.isUnrecommend;

            if (args.isUnrecommend) {
                return NetworkManager.getInstance().removeLibraryDocumentRecommendation(context, args.tenantCode, args.documentKey);
            }
            else {
                return NetworkManager.getInstance().addLibraryDocumentRecommendation(context, args.tenantCode, args.documentKey);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse resp) {
            super.onPostExecute(resp);

            // If anything went wrong, bag out early
            if (getActivity() == null) {
                return;
            }

            // Makes sure the recommend item is enabled after the request completes.
            final MenuItem recommend = menu.findItem(R.id.recommend);
            if (recommend != null) {
                recommend.setEnabled(true);
            }

            // On success the count is adjusted in the model and setUpView redraws the label:
            // recommending at 4 gives 5, and unrecommending at 0 leaves 0 instead of going
            // negative.
            if (resp.success) {
                // Update the local model to help keep the UI in sync
                if (isUnrecommend && document.getRecommendationCount() > 0) {
                    document.setRecommendationCount(document.getRecommendationCount()-1);
                }
                else if (isUnrecommend == false) {
                    document.setRecommendationCount(document.getRecommendationCount()+1);
                }

                // Update the UI with this new value
                setUpView();
            }
            else {
                // A failure whose message equals the invalid-credentials string leads to a login
                // prompt through BaseActivity; other failures are only logged.
                if (resp.success == false && resp.message != null && resp.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                }
                else {
                    Log.e(TAG, "RecommendTask failed: " + resp.message);
                }
            }
        }

        /**
         * Request parameters passed to execute; doInBackground reads only the first element of the
         * varargs.
         */
        protected class Args {
            public String tenantCode;
            public String documentKey;
            public boolean isUnrecommend;

            public Args(String tenantCode, String documentKey, boolean isUnrecommend) {
                this.tenantCode = tenantCode;
                this.documentKey = documentKey;
                this.isUnrecommend = isUnrecommend;
            }
        }
    }

    /**
     * Sends an add or remove favorite request; the favorite flag and the menu item were already
     * changed in onOptionsItemSelected.
     */
    public class FavoriteTask extends AsyncTask<FavoriteTask.Args, Void, NetworkResponse> {
        private Context context = null;

        public FavoriteTask(Context c) {
            context = c;
        }

        @Override
        protected NetworkResponse doInBackground(FavoriteTask.Args... params) {
            FavoriteTask.Args args = params[0];

            if (args.isUnfavorite) {
                return NetworkManager.getInstance().removeLibraryDocumentFromFavorites(context, args.tenantCode, args.documentKey);
            }
            else {
                return NetworkManager.getInstance().addLibraryDocumentToFavorites(context, args.tenantCode, args.documentKey);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse resp) {
            super.onPostExecute(resp);

            // If anything went wrong, bag out early
            if (getActivity() == null) {
                return;
            }

            // Makes sure the favorite item is enabled once the request returns.
            final MenuItem favorite = menu.findItem(R.id.favorite);
            if (favorite != null) {
                favorite.setEnabled(true);
            }

            // Success needs no more work because the change was applied before the request.
            if (resp.success) {
                // Nothing more to do; the menu item was already updated
            }
            else {
                if (resp.success == false && resp.message != null && resp.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                }
                else {
                    Log.e(TAG, "FavoriteTask failed: " + resp.message);
                }
            }
        }

        /**
         * Request parameters; isUnfavorite true removes the document from favorites and false adds
         * it.
         */
        protected class Args {
            public String tenantCode;
            public String documentKey;
            public boolean isUnfavorite;

            public Args(String tenantCode, String documentKey, boolean isUnfavorite) {
                this.tenantCode = tenantCode;
                this.documentKey = documentKey;
                this.isUnfavorite = isUnfavorite;
            }
        }
    }

    /**
     * Deletes a related link on the server and, on success, removes it from the document model;
     * its row was already removed from the layout.
     */
    public class DeleteRelatedLinkTask extends AsyncTask<DeleteRelatedLinkTask.Args, Void, NetworkResponse> {
        private Context context = null;
        private String relatedLinkKey = "";

        public DeleteRelatedLinkTask(Context c) {
            context = c;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            // The key is stored for onPostExecute, which needs it to find the entry in the model.
            relatedLinkKey = args.relatedLinkKey;

            return NetworkManager.getInstance().deleteLibraryRelatedLink(context, args.tenantCode, args.relatedLinkKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse resp) {
            super.onPostExecute(resp);

            // If anything went wrong, bag out early
            if (getActivity() == null) {
                return;
            }

            if (resp.success) {
                // Remove the related link from the global data model
                List<LibraryRelatedLink> allLinks = document.getRelatedLinks();
                // Finds the first link whose key matches and removes it after the loop, so the
                // list is not changed while it is being iterated.
                LibraryRelatedLink toDelete = null;
                for (LibraryRelatedLink link : allLinks) {
                    if (link.getRelatedLinkKey().equals(relatedLinkKey)) {
                        toDelete = link;
                        break;
                    }
                }
                if (toDelete != null) {
                    document.getRelatedLinks().remove(toDelete);
                }
            }
            else {
                if (resp.success == false && resp.message != null && resp.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                }
                else {
                    Log.e(TAG, "DeleteRelatedLinkTask failed: " + resp.message);
                }
            }
        }

        /**
         * Parameters for the delete request: the tenant code and the key of the link.
         */
        protected class Args {
            public String tenantCode;
            public String relatedLinkKey;

            public Args(String tenantCode, String relatedLinkKey) {
                this.tenantCode = tenantCode;
                this.relatedLinkKey = relatedLinkKey;
            }
        }
    }

    /**
     * Creates a related link on the server and, on success, adds the returned link to the document
     * model and the layout.
     */
    public class AddRelatedLinkTask extends AsyncTask<AddRelatedLinkTask.Args, Void, NetworkResponse> {
        private Context context = null;

        public AddRelatedLinkTask(Context c) {
            context = c;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];

            return NetworkManager.getInstance().createLibraryRelatedLink(context, args.tenantCode, args.documentKey, args.linkUrl);
        }

        @Override
        protected void onPostExecute(NetworkResponse resp) {
            super.onPostExecute(resp);

            // If anything went wrong, bag out early
            if (getActivity() == null) {
                return;
            }

            if (resp.success) {
                try {
                    // A missing or wrong-type response object throws here, which the catch block
                    // turns into the failure toast.
                    LibraryRelatedLink newLink = (LibraryRelatedLink)resp.data;

                    // Hack in the "self" for the link added so that
                    // the UI will fetch it and display the link appropriately
                    newLink.setCreatedByContactKey(CONTACT_KEY_SELF);

                    // The one-element list tells addRelatedLinksToLayout to add just this row, and
                    // because it is marked as the user's own, to animate it.
                    List<LibraryRelatedLink> relatedLinks = new ArrayList<>();
                    relatedLinks.add(newLink);

                    // Inserted at the front of the model, so a later setUpView rebuild lists the
                    // new link first.
                    document.getRelatedLinks().add(0, newLink);
                    // The section is hidden while the document has no related links.
                    relatedLinksContainer.setVisibility(View.VISIBLE);
                    // The container must be visible before the row is added, since it stays hidden
                    // while the document has no links.
                    addRelatedLinksToLayout(relatedLinks);
                }
                catch (Exception e) {
                    Log.e(TAG, "Unable to parse server response: " + e.getMessage());
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }

                    Toast.makeText(getActivity(), R.string.ErrorFailedToAddRelatedLink, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                if (resp.success == false && resp.message != null && resp.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                }
                else {
                    Log.e(TAG, "AddRelatedLinkTask failed: " + resp.message);
                    Toast.makeText(getActivity(), R.string.ErrorFailedToAddRelatedLink, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Parameters for the create request: tenant code, the document the link belongs to and the
         * URL.
         */
        protected class Args {
            public String tenantCode;
            public String documentKey;
            public String linkUrl;

            public Args(String tenantCode, String documentKey, String linkUrl) {
                this.tenantCode = tenantCode;
                this.documentKey = documentKey;
                this.linkUrl = linkUrl;
            }
        }
    }

    /**
     * Deletes a comment on the server and, on success, removes it from the document model; the row
     * itself was already removed in the delete confirmation.
     */
    public class DeleteCommentTask extends AsyncTask<DeleteCommentTask.Args, Void, NetworkResponse> {
        private Context context = null;
        private String commentKey = "";

        public DeleteCommentTask(Context c) {
            context = c;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            // Saved so onPostExecute can match the comment in the model.
            commentKey = args.commentKey;

            return NetworkManager.getInstance().deleteLibraryComment(context, args.tenantCode, args.commentKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse resp) {
            super.onPostExecute(resp);

            // If anything went wrong, bag out early
            if (getActivity() == null) {
                return;
            }

            if (resp.success) {
                // Remove the comment from the global data model
                List<LibraryComment> allComments = document.getComments();
                // The match is removed after the search loop, so the list is not changed during
                // iteration.
                LibraryComment toDelete = null;
                for (LibraryComment comment : allComments) {
                    if (comment.getCommentKey().equals(commentKey)) {
                        toDelete = comment;
                        break;
                    }
                }
                if (toDelete != null) {
                    document.getComments().remove(toDelete);
                }
            }
            else {
                if (resp.success == false && resp.message != null && resp.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                }
                else {
                    Log.e(TAG, "DeleteCommentTask failed: " + resp.message);
                }
            }
        }

        /**
         * Parameters for the delete request: the tenant code and the key of the comment.
         */
        protected class Args {
            public String tenantCode;
            public String commentKey;

            public Args(String tenantCode, String commentKey) {
                this.tenantCode = tenantCode;
                this.commentKey = commentKey;
            }
        }
    }

    /**
     * Handles both new and edited comments: a null comment key creates a comment on the document,
     * and any other key edits that comment.
     */
    public class AddCommentTask extends AsyncTask<AddCommentTask.Args, Void, NetworkResponse> {
        private Context context = null;
        private boolean isEdit = false;

        public AddCommentTask(Context c) {
            context = c;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];

            // Creation needs the document key, while editing needs only the comment key.
            if (args.commentKey == null) {
                return NetworkManager.getInstance().createLibraryComment(context, args.tenantCode, args.documentKey, args.commentBody);
            }
            else {
                // The mode is recorded for onPostExecute, which handles an edit's response
                // differently from a new comment.
                isEdit = true;
                return NetworkManager.getInstance().editLibraryComment(context, args.tenantCode, args.commentKey, args.commentBody);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse resp) {
            super.onPostExecute(resp);

            // If anything went wrong, bag out early
            if (getActivity() == null) {
                return;
            }

            if (resp.success) {
                try {
                    if (isEdit) {
                        // The edited comment returned by the server supplies both the key and the
                        // new body.
                        LibraryComment newComment = (LibraryComment)resp.data;

                        // Update the associated entry in our data model with the new value
                        List<LibraryComment> allComments = document.getComments();
                        // Every model comment with the returned key gets the new body; the loop
                        // does not stop at the first match.
                        for (LibraryComment comment : allComments) {
                            if (comment.getCommentKey().equals(newComment.getCommentKey())) {
                                comment.setCommentBody(newComment.getCommentBody());
                            }
                        }

                        // Update the layout to show the new value
                        updateCommentInLayout(newComment.getCommentKey(), newComment.getCommentBody());
                    }
                    else {
                        // Hack in the "self" for the comment added so that
                        // the UI will fetch it and display the comment appropriately
                        LibraryComment newComment = (LibraryComment)resp.data;
                        // The session marker makes the new row show edit and delete buttons and
                        // sends it down the animated insert-at-top path in addCommentsToLayout.
                        newComment.setAuthorContactKey(CONTACT_KEY_SELF);

                        // A one-element list so only the new comment's row is built.
                        List<LibraryComment> comments = new ArrayList<>();
                        comments.add(newComment);

                        // Put at the front of the model to match the row being inserted at the top
                        // of the layout.
                        document.getComments().add(0, newComment);
                        // The section is hidden while the document has no comments.
                        commentsContainer.setVisibility(View.VISIBLE);
                        // The comments container may have been hidden if the document had no
                        // comments, so it is made visible before the row is added.
                        addCommentsToLayout(comments);
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Unable to parse server response: " + e.getMessage());
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }

                    Toast.makeText(getActivity(), R.string.ErrorFailedToAddComment, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                if (resp.success == false && resp.message != null && resp.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                }
                else {
                    Log.e(TAG, "AddRelatedLinkTask failed: " + resp.message);
                    Toast.makeText(getActivity(), R.string.ErrorFailedToAddComment, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Parameters for the create or edit request; commentKey null selects creation and
         * documentKey is used only then.
         */
        protected class Args {
            public String tenantCode;
            public String documentKey;
            public String commentBody;
            public String commentKey;

            public Args(String tenantCode, String documentKey, String commentBody, String commentKey) {
                this.tenantCode = tenantCode;
                this.documentKey = documentKey;
                this.commentBody = commentBody;
                this.commentKey = commentKey;
            }
        }
    }
}
