/*
 * Robolectric tests for writing in discussions: composing a new thread, replying to all or to the
 * sender, inserting a mention from the lookup screen, recommending a post and marking a best
 * answer. The tests drive the screens through the Member, Taps and DiscussionsTest helpers, then
 * confirm each change in the UI and again by reading the server through NetworkManager, using the
 * thread and post keys held as constants. The tall screen qualifier lets the ListView lay out more
 * rows, which the row helper needs because it scans only the child views that exist.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.DiscussionThread;
import net.rd.android.membercentric.model.InboxMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J33–J35, J37, J38: new threads, replies, mentions, recommendations and the best answer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class DiscussionPostTest {
    /**
     * Server keys for the Coastal Works discussion, the seawall and FEA threads, and the FEA
     * reply, which also serves as that reply's row tag.
     */
    private static final String COASTAL_WORKS = "a2200000-0000-4000-8000-000000000002";
    private static final String SEAWALL = "a3000000-0000-4000-8000-000000000003";
    private static final String FEA = "a3000000-0000-4000-8000-000000000002";
    private static final String FEA_REPLY = "a4000000-0000-4000-8000-000000000005";

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void aNewThreadNeedsADiscussionAndASubjectAndThenTopsTheList() {
        Activity home = Member.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment list = Member.content(home, R.id.content_frame);
        // The compose button on the home list opens DiscussionMessageComposeActivity.
        list.getView().findViewById(R.id.fabCompose).performClick();
        Activity compose = AppHost.settle();
        assertTrue(compose instanceof DiscussionMessageComposeActivity);

        ((EditText) compose.findViewById(R.id.composeBody)).setText("Tide gauge readings for the new pier.");
        // Validation reports one problem at a time, in order. With only a body, the missing
        // discussion is reported. After one is chosen, the missing subject is reported. Only with
        // all three does the post go through.
        send(compose);
        assertEquals(compose.getString(R.string.ComposeErrorMissingDiscussion), ShadowToast.getTextOfLatestToast());

        choose(compose.findViewById(R.id.composeDiscussion), "Coastal Works");
        send(compose);
        assertEquals(compose.getString(R.string.ComposeErrorMissingSubject), ShadowToast.getTextOfLatestToast());

        ((EditText) compose.findViewById(R.id.composeSubject)).setText("Pier tide gauges");
        send(compose);
        assertEquals(compose.getString(R.string.ComposeToastPosted), ShadowToast.getTextOfLatestToast());
        // A successful post closes compose back to MainActivity.
        assertTrue(AppHost.settle() instanceof MainActivity);

        ListView rows = list.getView().findViewById(R.id.listMessagesListView);
        // Header rows come before the adapter's items, so the newest thread sits at index
        // getHeaderViewsCount and not at 0.
        int first = rows.getHeaderViewsCount();
        assertEquals("Pier tide gauges", ((DiscussionThread) rows.getAdapter().getItem(first)).getSubject());
        // The server's recent threads for Coastal Works also put the new thread first.
        List<?> threads = (List<?>) NetworkManager.getInstance().getRecentThreads(home, "harbor", COASTAL_WORKS, 30).data;
        assertEquals("Pier tide gauges", ((DiscussionThread) threads.get(0)).getSubject());
    }

    @Test
    public void aReplyToAllShowsInTheThreadAndAReplyToTheSenderGoesToTheirInbox() {
        Activity home = Member.home("harbor", "ada.lind", "Harbor-Ada-1");
        Activity thread = DiscussionsTest.openThread(home, "Seawall overtopping data");
        Fragment posts = Member.content(thread, R.id.fragmentStub);
        // o -> true taps the first post of the thread, the original, which opens the detail pager.
        Activity detail = DiscussionsTest.tap(posts.getView().findViewById(R.id.threadListView), o -> true);

        detail.findViewById(R.id.fabReplyAll).performClick();
        Activity compose = AppHost.settle();
        // Reply all puts RE: before the subject and shows the reply-all label as the toolbar
        // title. Sending with an empty body is refused.
        assertEquals("RE: Seawall overtopping data", ((EditText) compose.findViewById(R.id.composeSubject)).getText().toString());
        assertEquals(compose.getString(R.string.LayoutReplyAll), ((Toolbar) compose.findViewById(R.id.toolbar)).getTitle());
        send(compose);
        assertEquals(compose.getString(R.string.ComposeErrorMissingBody), ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.composeBody)).setText("The 2019 survey is now in the library.");
        send(compose);
        // After the reply-all post is sent, the detail screen is back in front.
        assertTrue(AppHost.settle() instanceof DiscussionsDetailActivity);

        detail.findViewById(R.id.fabReplySender).performClick();
        compose = AppHost.settle();
        // Reply to sender opens compose with the recipient's name as the toolbar subtitle, and
        // sending gives the message-sent toast instead of the posted one.
        assertEquals("Eli Novak", ((Toolbar) compose.findViewById(R.id.toolbar)).getSubtitle());
        ((EditText) compose.findViewById(R.id.composeBody)).setText("Call me about the survey.");
        send(compose);
        assertEquals(compose.getString(R.string.ComposeToastMessageSent), ShadowToast.getTextOfLatestToast());

        // Closing the detail and settling lets the thread fragment's adapter be read afterwards.
        detail.finish();
        AppHost.settle();
        List<String> bodies = new ArrayList<>();
        for (DiscussionMessage m : messages(posts)) bodies.add(m.getBodyPreview());
        // The reply to all is the thread's last post, while the private reply is absent from the
        // thread. It appears instead among the inbox messages read with the last argument true,
        // written as subject, " to ", then recipient.
        assertEquals("The 2019 survey is now in the library.", bodies.get(bodies.size() - 1));
        assertFalse(bodies.contains("Call me about the survey."));
        List<String> sent = new ArrayList<>();
        for (Object m : (List<?>) NetworkManager.getInstance().getInboxMessages(home, "harbor", null, null, true).data) {
            sent.add(((InboxMessage) m).getSubject() + " to " + ((InboxMessage) m).getToDisplayName());
        }
        assertTrue(sent.toString(), sent.contains("RE: Seawall overtopping data to Eli Novak"));
    }

    @Test
    public void aMentionPickedInTheLookupGoesIntoThePost() {
        Activity home = Member.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment posts = Member.content(DiscussionsTest.openThread(home, "Recommended FEA software"), R.id.fragmentStub);
        Activity detail = DiscussionsTest.tap(posts.getView().findViewById(R.id.threadListView), o -> true);
        detail.findViewById(R.id.fabReplyAll).performClick();
        Activity compose = AppHost.settle();
        EditText body = compose.findViewById(R.id.composeBody);
        body.setText("Thanks ");
        // The cursor goes to the end, so the mention is inserted after "Thanks ".
        body.setSelection(body.length());

        compose.findViewById(R.id.composeMention).performClick();
        Activity lookup = AppHost.settle();
        assertTrue(lookup instanceof MentionLookupActivity);
        EditText search = lookup.findViewById(R.id.searchText);
        ListView found = lookup.findViewById(R.id.mentionSearchResultsListView);
        // Two letters give no results, and the adapter may not even be set yet. A surname nobody
        // has, and a first and last name that match no member, give an empty list. "Okafor" alone
        // gives exactly one result.
        search.setText("Du");
        AppHost.settle();
        assertTrue(found.getAdapter() == null || found.getAdapter().isEmpty());
        search.setText("Dunmore");
        AppHost.settle();
        assertTrue(found.getAdapter().isEmpty());
        search.setText("Eli Okafor");
        AppHost.settle();
        assertTrue(found.getAdapter().isEmpty());
        search.setText("Okafor");
        AppHost.settle();
        assertEquals(1, found.getAdapter().getCount());
        // Choosing the result and returning the lookup's result to compose inserts @[name](contact
        // key) at the cursor, followed by a space.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        Member.returnResult(lookup, compose);

        assertEquals("Thanks @[Ben Okafor](a1000000-0000-4000-8000-000000000002) ", body.getText().toString());
        send(compose);
        // The body read back from the server has no trailing space after the mention.
        List<?> thread = (List<?>) NetworkManager.getInstance().getPostsForThread(home, "harbor", FEA).data;
        DiscussionMessage last = (DiscussionMessage) thread.get(thread.size() - 1);
        assertEquals("Thanks @[Ben Okafor](a1000000-0000-4000-8000-000000000002)", last.getBody());
    }

    @Test
    public void aRecommendationShowsOnTheServerAndCanBeTakenBack() {
        Activity home = Member.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment posts = Member.content(DiscussionsTest.openThread(home, "Seawall overtopping data"), R.id.fragmentStub);
        Activity detail = DiscussionsTest.tap(posts.getView().findViewById(R.id.threadListView), o -> true);
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        // The recommend item toggles. Its title switches between recommend and unrecommend, the
        // page count goes to 1 and then to 0, and the server first lists Ada's contact key and
        // then a count of 0.
        assertEquals(detail.getString(R.string.MenuItemRecommend), toolbar.getMenu().findItem(R.id.recommend).getTitle());

        Taps.menu(detail, R.id.recommend);
        assertTrue(AppHost.texts(DiscussionsTest.page(detail)).contains("1 recommendation"));
        assertEquals(detail.getString(R.string.MenuItemUnrecommend), toolbar.getMenu().findItem(R.id.recommend).getTitle());
        assertEquals(List.of("a1000000-0000-4000-8000-000000000001"), post(home, SEAWALL, 0).getPeopleWhoRecommendContactKeys());

        Taps.menu(detail, R.id.recommend);
        assertTrue(AppHost.texts(DiscussionsTest.page(detail)).contains("0 recommendations"));
        assertEquals(detail.getString(R.string.MenuItemRecommend), toolbar.getMenu().findItem(R.id.recommend).getTitle());
        assertEquals(0, post(home, SEAWALL, 0).getRecommendationCount());
    }

    @Test
    public void theThreadsAuthorMarksAReplyAsTheBestAnswer() {
        Activity home = Member.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment posts = Member.content(DiscussionsTest.openThread(home, "Recommended FEA software"), R.id.fragmentStub);
        Activity detail = DiscussionsTest.tap(posts.getView().findViewById(R.id.threadListView), o -> true);
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        // On the original post, pager item 0, the best-answer item is hidden. Moving to item 1, a
        // reply, shows it to the thread's author.
        assertFalse(toolbar.getMenu().findItem(R.id.bestAnswer).isVisible());

        ((androidx.viewpager.widget.ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
        AppHost.settle();
        assertTrue(toolbar.getMenu().findItem(R.id.bestAnswer).isVisible());
        Taps.menu(detail, R.id.bestAnswer);
        assertEquals(View.VISIBLE, DiscussionsTest.page(detail).findViewById(R.id.discussionMessageBestAnswer).getVisibility());
        // Position 1 in the server's list is that same reply, now flagged.
        assertTrue(post(home, FEA, 1).isBestAnswer());
        // Once the detail closes, the thread row tagged with the reply's key shows the best-answer
        // icon.
        detail.finish();
        AppHost.settle();
        assertEquals(View.VISIBLE, row(posts, FEA_REPLY).findViewById(R.id.iconBestAnswer).getVisibility());

        // Reopened from the flagged post, the menu now offers to unmark it, and tapping clears the
        // flag on the server.
        detail = DiscussionsTest.tap(posts.getView().findViewById(R.id.threadListView), o -> ((DiscussionMessage) o).isBestAnswer());
        toolbar = detail.findViewById(R.id.toolbar);
        assertEquals(detail.getString(R.string.MenuItemUnmarkBestAnswer), toolbar.getMenu().findItem(R.id.bestAnswer).getTitle());
        Taps.menu(detail, R.id.bestAnswer);
        assertFalse(post(home, FEA, 1).isBestAnswer());
    }

    @Test
    public void onlyTheThreadsAuthorIsOfferedTheBestAnswer() {
        Activity home = Member.home("harbor", "ben.okafor", "Harbor-Ben-2");
        Fragment posts = Member.content(DiscussionsTest.openThread(home, "Recommended FEA software"), R.id.fragmentStub);
        // Ben is not the thread's author, so even on his own reply the item stays hidden.
        Activity detail = DiscussionsTest.tap(posts.getView().findViewById(R.id.threadListView), o -> ((DiscussionMessage) o).getAuthorName().equals("Ben Okafor"));

        assertFalse(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().findItem(R.id.bestAnswer).isVisible());
    }

    /** The shown row of a thread's post. */
    private static View row(Fragment posts, String postKey) {
        // Only laid-out children are scanned, matched by view tag against the post key. A row that
        // is scrolled away is not found and fails the test.
        ListView rows = posts.getView().findViewById(R.id.threadListView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (postKey.equals(rows.getChildAt(i).getTag())) return rows.getChildAt(i);
        }
        throw new AssertionError("No row for " + postKey);
    }

    /**
     * Reads a fresh copy of the thread's posts for the harbor tenant. Index 0 is the original post
     * in these tests.
     */
    private static DiscussionMessage post(Activity context, String thread, int position) {
        return (DiscussionMessage) ((List<?>) NetworkManager.getInstance().getPostsForThread(context, "harbor", thread).data).get(position);
    }

    private static List<DiscussionMessage> messages(Fragment posts) {
        // Unlike row, this reads every adapter item, including rows that are not laid out.
        ListView rows = posts.getView().findViewById(R.id.threadListView);
        List<DiscussionMessage> out = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) out.add((DiscussionMessage) rows.getAdapter().getItem(i));
        return out;
    }

    private static void send(Activity compose) {
        // The send menu item both posts and raises the validation toasts, so the tests read the
        // latest toast after each call.
        Taps.menu(compose, R.id.send);
    }

    private static void choose(Spinner spinner, String label) {
        // Every match is selected in turn, so with duplicate labels the last one wins. No match
        // leaves the selection as it was.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).equals(label)) spinner.setSelection(i);
        }
    }
}
