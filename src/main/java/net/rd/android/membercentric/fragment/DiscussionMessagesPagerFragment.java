/*
 * Shows the messages of one discussion thread as swipeable pages, with reply, reply-to-sender and
 * forward actions for the page in view. onCreate reads the thread and discussion keys and the
 * start index from the arguments. onCreateView builds the pager and action buttons, then setUpView
 * loads the thread's message list from the application manager and attaches a fresh adapter. The
 * inner adapter reads the fragment's messages field, makes one detail fragment per position and
 * keeps the action bar title in step with the page in view. Every button looks up its message by
 * thread key and the pager's current position, so that position must match the list index.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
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
import net.rd.android.membercentric.activity.DiscussionMessageComposeActivity;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

public class DiscussionMessagesPagerFragment extends BaseFragment {
    private static final String TAG = "DiscPagFrag";

    private ViewPager pager = null;
    private PagerAdapter adapter = null;
    private FloatingActionsMenu fabMenu;
    private FloatingActionButton fabReplyAll;
    private FloatingActionButton fabReplySender;
    private FloatingActionButton fabForwardAsEmail;

    /**
     * Replaced on every setUpView; the adapter reads this field directly, so its count and titles
     * follow the latest list.
     */
    private List<DiscussionMessage> messages = new ArrayList<>();
    private String threadKey = null;
    private String discussionKey = null;
    private String originalMessageKey = null;
    private String threadAuthorKey = null;

    /**
     * Page to show when the adapter is next attached; setUpView sets it to -1 after using it once,
     * and refresh sets it from the pager.
     */
    private int selectedIdx = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // getArguments is assumed non-null, so the fragment must be created with these keys; "idx"
        // falls back to the first page.
        threadKey = getArguments().getString("ThreadKey");
        discussionKey = getArguments().getString("DiscussionKey");
        selectedIdx = getArguments().getInt("idx", 0);
        originalMessageKey = getArguments().getString("DiscussionOriginalMessageKey");
        threadAuthorKey = getArguments().getString("DiscussionThreadAuthorKey");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();

        // Without a selected organization or a parent container, an empty View is returned and
        // pager and the buttons stay null, so refresh must not be called for this instance.
        if (org == null || container == null) {
            return new View(getActivity());
        }

        View rootView = inflater.inflate(R.layout.pager_discussions, container, false);

        pager = (ViewPager) rootView.findViewById(R.id.pager);
        fabMenu = (FloatingActionsMenu) rootView.findViewById(R.id.fab);
        fabReplyAll = (FloatingActionButton) rootView.findViewById(R.id.fabReplyAll);
        fabReplySender = (FloatingActionButton) rootView.findViewById(R.id.fabReplySender);
        fabForwardAsEmail = (FloatingActionButton) rootView.findViewById(R.id.fabForwardAsEmail);

        // Each button uses the organization's highlight color, with the result of
        // Tools.getDarkenedColor on that color as its pressed state.
        int darkColor = Tools.getDarkenedColor(org.getHighlightColor());

        fabReplyAll.setColorNormal(org.getHighlightColor());
        fabReplyAll.setColorPressed(darkColor);
        fabReplyAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message is fetched at click time for the pager's current page rather than
                // taken from the messages field.
                int idx = pager.getCurrentItem();
                DiscussionMessage message = getApplicationManager().getDiscussionMessage(threadKey, idx);
                Intent i = new Intent(getActivity(), DiscussionMessageComposeActivity.class);

                i.putExtra("ThreadKey", message.getThreadKey());
                i.putExtra("DiscussionKey", message.getDiscussionKey());
                i.putExtra("DiscussionName", message.getDiscussionName());
                i.putExtra("DiscussionPostKey", message.getDiscussionPostKey());
                i.putExtra("Subject", message.getSubject());
                // Unlike the reply-to-sender intent below, this one carries no ReplyToSender or
                // AuthorName extras; the page index goes along with the post's keys and subject.
                i.putExtra("idx", idx);

                startActivity(i);

                fabMenu.collapse();
            }
        });

        fabReplySender.setColorNormal(org.getHighlightColor());
        fabReplySender.setColorPressed(darkColor);
        fabReplySender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int idx = pager.getCurrentItem();
                DiscussionMessage message = getApplicationManager().getDiscussionMessage(threadKey, idx);
                Intent i = new Intent(getActivity(), DiscussionMessageComposeActivity.class);

                i.putExtra("ThreadKey", message.getThreadKey());
                i.putExtra("DiscussionKey", message.getDiscussionKey());
                i.putExtra("DiscussionName", message.getDiscussionName());
                i.putExtra("DiscussionPostKey", message.getDiscussionPostKey());
                i.putExtra("Subject", message.getSubject());
                i.putExtra("AuthorName", message.getAuthorName());
                i.putExtra("ReplyToSender", true);
                i.putExtra("idx", idx);

                startActivity(i);

                fabMenu.collapse();
            }
        });

        fabForwardAsEmail.setColorNormal(org.getHighlightColor());
        fabForwardAsEmail.setColorPressed(darkColor);
        fabForwardAsEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DiscussionMessage message = getApplicationManager().getDiscussionMessage(threadKey, pager.getCurrentItem());

                try {
                    Intent i = new Intent(Intent.ACTION_SEND);

                    i.setType("plain/text");
                    i.putExtra(Intent.EXTRA_SUBJECT, message.getSubject());
                    // The body is prefixed with blank lines and a dashed separator, so the
                    // forwarded text sits below room for the user's own words.
                    i.putExtra(Intent.EXTRA_TEXT, "\n\n\n----------\n\n" + message.getBody());

                    startActivity(i);

                    fabMenu.collapse();
                } catch(Exception ex) {
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        });

        setUpView();

        return rootView;
    }

    public void refresh() {
        // Replacing the adapter in setUpView sends the ViewPager back to page 0, so the current
        // page is saved here first and restored there. The pager must already exist from
        // onCreateView.
        selectedIdx = pager.getCurrentItem();

        setUpView();
    }

    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();

        if (org == null || getActivity() == null) {
            return;
        }

        messages = getApplicationManager().getDiscussionMessages(threadKey);
        // A new adapter over the child fragment manager is made on each call, so every page
        // fragment is rebuilt for the freshly loaded list.
        adapter = new PagerAdapter(getActivity(), getChildFragmentManager());

        pager.setAdapter(adapter);

        // A negative index means the start page was already applied; the pager is then left where
        // the new adapter puts it.
        if (selectedIdx >= 0) {
            // The index must lie inside the list: with 3 messages, idx 2 opens the last page,
            // while idx 3 or a null list closes the activity.
            if (messages != null && messages.size() > selectedIdx) {
                pager.setCurrentItem(selectedIdx);
                setActionBarTitle(selectedIdx);
            } else {
                Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            // Cleared so later setUpView calls don't jump back to the start page.
            selectedIdx = -1;
        }

        //Information for the FloatingActionButtons
        List<Community> communities = getApplicationManager().getMyCommunities();
        // The menu is hidden unless one of the user's communities has this discussion key; a
        // community with a null key never matches.
        boolean isMember = false;
        for (Community c : communities) {
            if (c.getDiscussionKey() != null && c.getDiscussionKey().equals(discussionKey)) {
                isMember = true;
                break;
            }
        }
        if (!isMember) {
            //hide the fab if the user is not a member
            fabMenu.setVisibility(View.GONE);
        }
    }

    private void setActionBarTitle(int idx) {
        // The host must be a BaseActivity with a support action bar.
        final ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();

        actionBar.setTitle(adapter.getPageTitle(idx));
        actionBar.setSubtitle(adapter.getPageSubtitle(idx));
    }

    /**
     * Non-static so it can read messages, threadKey and the other keys of the enclosing fragment.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        Context context = null;

        public PagerAdapter(Context context, FragmentManager fm) {
            // With this behavior only the page in view is resumed; neighbouring pages kept by the
            // pager stay merely started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.context = context;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Called by the pager as the page in view changes, so the title and subtitle follow
            // each swipe.
            setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            // No list for the thread key gives no pages; setUpView then closes the activity.
            return messages == null ? 0 : messages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the same thread, discussion, original-message and author keys plus
            // its own position.
            return DiscussionMessageDetailFragment.newInstance(threadKey, discussionKey, position, originalMessageKey, threadAuthorKey);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An out-of-range position, a null list, a null message or a null subject all give an
            // empty title.
            if (messages != null && position < messages.size() && position >= 0) {
                DiscussionMessage thread = messages.get(position);

                if (thread != null && thread.getSubject() != null) {
                    return thread.getSubject();
                }
            }

            return "";
        }

        /**
         * Not part of the pager adapter contract; only setActionBarTitle uses it, returning the
         * discussion name or an empty string under the same checks as the title.
         */
        public CharSequence getPageSubtitle(int position) {
            if (messages != null && position < messages.size() && position >= 0) {
                DiscussionMessage thread = messages.get(position);

                if (thread != null && thread.getDiscussionName() != null) {
                    return thread.getDiscussionName();
                }
            }

            return "";
        }
    }
}
