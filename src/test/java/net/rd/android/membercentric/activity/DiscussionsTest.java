/*
 * Robolectric tests for reading discussions: the home list of latest threads, one community's
 * discussion, post search, a thread with its collapsed replies, the post pager, forwarding a post
 * by mail, attachments, and reloading after a screen is left mid-load. DiscussionPostTest also
 * uses the static helpers openThread, tap, page and posts. openThread finds a thread on the home
 * list by subject and taps it through tap, which returns the activity that settles in front. page
 * finds the pager page now shown so its views can be read. Lists are read through their adapters,
 * so rows off screen still count.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.fragment.DiscussionsFragment;
import net.rd.android.membercentric.fragment.ThreadFragment;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.DiscussionThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J28–J32 and J36: reading discussions, threads and posts (and an author's profile from a post);
 * forwarding a post by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class DiscussionsTest {
    /**
     * The second community is opened only after the community filter is set, and its discussion
     * shows no compose button.
     */
    static final String BRIDGE_DESIGN = "community-a2100000-0000-4000-8000-000000000001";
    static final String YOUNG_ENGINEERS = "community-a2100000-0000-4000-8000-000000000003";

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void theHomeScreenListsTheLatestThreadsOfMyCommunities() {
        Activity home = Member.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment list = Member.content(home, R.id.content_frame);

        assertTrue(list instanceof DiscussionsFragment);
        // Only the tail from the seawall thread on is compared, so newer threads above it don't
        // affect the check. If that thread were missing, indexOf would give -1 and subList would
        // throw.
        List<String> subjects = subjects(list);
        assertEquals(List.of("Seawall overtopping data", "Recommended FEA software", "Cable-stayed deck inspection intervals"),
                subjects.subList(subjects.indexOf("Seawall overtopping data"), subjects.size()));
        assertTrue(AppHost.texts(list.getView()).containsAll(List.of("Coastal Works", "Bridge Design", "2 replies")));
        assertTrue(shown(list, R.id.fabCompose));
    }

    @Test
    public void aCommunitysDiscussionListsOnlyItsThreadsAndComposeOnlyForMembers() {
        Activity home = Member.home("harbor", "ada.lind", "Harbor-Ada-1");
        // Member.drawer returns the landing fragment, and its discussions row opens
        // DiscussionsActivity.
        Member.drawer(home, BRIDGE_DESIGN).getView().findViewById(R.id.discussionsRow).performClick();
        Activity discussion = AppHost.settle();

        assertTrue(discussion instanceof DiscussionsActivity);
        Fragment list = Member.content(discussion, R.id.fragmentStub);
        // Only Bridge Design's two threads are listed, not the Coastal Works thread the home list
        // also shows.
        assertEquals(List.of("Recommended FEA software", "Cable-stayed deck inspection intervals"), subjects(list));
        assertTrue(shown(list, R.id.fabCompose));

        discussion.finish();
        AppHost.settle();
        Taps.communityFilter(home, 1);
        Member.drawer(home, YOUNG_ENGINEERS).getView().findViewById(R.id.discussionsRow).performClick();
        list = Member.content(AppHost.settle(), R.id.fragmentStub);
        assertEquals(List.of("Chartership mentoring"), subjects(list));
        // Young Engineers, which Ada has not joined, lists its thread but hides compose.
        assertFalse(shown(list, R.id.fabCompose));
    }

    @Test
    public void searchingPostsListsMatchesAndOpensTheirThread() {
        Activity home = Member.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment list = Member.content(home, R.id.content_frame);

        // Searching from home fills the list with matching posts. The original and both replies of
        // the inspection thread match.
        Taps.search(home, "inspection");
        assertEquals(List.of("RE: Cable-stayed deck inspection intervals", "RE: Cable-stayed deck inspection intervals",
                "Cable-stayed deck inspection intervals"), posts(list));

        // With no match, posts returns an empty list, either because the list view is hidden or
        // because it holds no message items.
        Taps.search(home, "no such words");
        assertTrue(posts(list).isEmpty());

        Taps.search(home, "solver");
        // Tapping a post result opens its ThreadDetailActivity, where the original post comes
        // first and a reply second.
        Activity thread = tap(list.getView().findViewById(R.id.listMessagesListView), o -> o instanceof DiscussionMessage);
        assertTrue(thread instanceof ThreadDetailActivity);
        assertEquals(List.of("Recommended FEA software", "RE: Recommended FEA software"), posts(Member.content(thread, R.id.fragmentStub)).subList(0, 2));
    }

    @Test
    public void aThreadShowsItsOriginalPostAndReplies() {
        Activity home = Member.home("harbor", "ada.lind", "Harbor-Ada-1");
        Activity thread = openThread(home, "Cable-stayed deck inspection intervals");

        assertTrue(thread instanceof ThreadDetailActivity);
        Fragment posts = Member.content(thread, R.id.fragmentStub);
        assertTrue(posts instanceof ThreadFragment);
        List<String> texts = AppHost.texts(posts.getView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Cable-stayed deck inspection intervals", "Ben Okafor", "Ada Lind", "Fatima Rahal",
                "We do a visual check yearly and a full inspection every three years.")));
        // The toolbar subtitle is the community name followed by Discussion.
        assertEquals("Bridge Design Discussion", ((Toolbar) thread.findViewById(R.id.toolbar)).getSubtitle());
    }

    @Test
    public void aLongThreadShowsTheOriginalAndTheLastRepliesUntilAskedForAll() {
        Activity home = Member.home("meadow", "maria.santos", "Meadow-Maria-1");
        // Two replies are added first so the thread is long enough to collapse. total counts every
        // post on the server after that.
        for (String reply : List.of("Richmond scale here.", "We also log delirium scores.")) {
            NetworkManager.getInstance().postDiscussionMessage(home, "meadow", "RE: Sedation protocols", reply,
                    "c2200000-0000-4000-8000-000000000001", "c4000000-0000-4000-8000-000000000001", false);
        }
        int total = ((List<?>) NetworkManager.getInstance().getPostsForThread(home, "meadow", "c3000000-0000-4000-8000-000000000001").data).size();
        Fragment posts = Member.content(openThread(home, "Sedation protocols"), R.id.fragmentStub);

        List<String> texts = AppHost.texts(posts.getView());
        // The button hides total minus 3 replies and uses the singular when exactly one is hidden.
        // With total 6 it reads "Show 3 previous replies", and with 4 it reads "Show 1 previous
        // reply".
        assertTrue(texts.toString(), texts.contains("Show " + (total - 3) + (total == 4 ? " previous reply" : " previous replies")));
        assertTrue(texts.contains("We also log delirium scores."));
        assertFalse(texts.contains("We use RASS with daily interruption."));

        ((ListView) posts.getView().findViewById(R.id.threadListView)).getChildAt(1).findViewById(R.id.showMoreButton).performClick();
        // After the show-more button in child row 1, just below the original post, is tapped,
        // every post is listed and the hidden reply appears.
        AppHost.settle();
        assertEquals(total, posts(posts).size());
        assertTrue(AppHost.texts(posts.getView()).contains("We use RASS with daily interruption."));
    }

    @Test
    public void postsPageOneByOneFromTheTappedPost() {
        Activity home = Member.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment posts = Member.content(openThread(home, "Cable-stayed deck inspection intervals"), R.id.fragmentStub);
        // Tapping Ada's reply opens the pager at that post's position, 1, not at the start.
        Activity detail = tap(posts.getView().findViewById(R.id.threadListView), o -> ((DiscussionMessage) o).getAuthorName().equals("Ada Lind"));

        assertTrue(detail instanceof DiscussionsDetailActivity);
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        ViewPager pager = detail.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("RE: Cable-stayed deck inspection intervals", toolbar.getTitle());
        assertTrue(AppHost.texts(page(detail)).containsAll(List.of("Ada Lind", "2 recommendations")));
        // Her reply is the best answer and shows the badge. The original post's page at item 0
        // hides it.
        assertEquals(View.VISIBLE, page(detail).findViewById(R.id.discussionMessageBestAnswer).getVisibility());

        pager.setCurrentItem(0);
        AppHost.settle();
        assertEquals("Cable-stayed deck inspection intervals", toolbar.getTitle());
        assertEquals("Bridge Design Discussion", toolbar.getSubtitle());
        assertTrue(AppHost.texts(page(detail)).containsAll(List.of("Ben Okafor", "1 recommendation")));
        assertEquals(View.GONE, page(detail).findViewById(R.id.discussionMessageBestAnswer).getVisibility());

        // Tapping a post's header opens its author's profile.
        page(detail).findViewById(R.id.discussionMessageHeaderContainer).performClick();
        Activity author = AppHost.settle();
        assertTrue(author instanceof UserProfileActivity);
        assertTrue(AppHost.texts(author).containsAll(List.of("Ben Okafor", "Bridge Engineer, Okafor & Partners")));
    }

    @Test
    public void repliesAreOfferedOnlyInMyCommunities() {
        Activity home = Member.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment list = Member.content(home, R.id.content_frame);
        // The search for mentor leads to the Young Engineers thread, a community Ada is not in, so
        // the reply button is gone.
        Taps.search(home, "mentor");
        Fragment posts = Member.content(tap(list.getView().findViewById(R.id.listMessagesListView), o -> o instanceof DiscussionMessage), R.id.fragmentStub);
        Activity detail = tap(posts.getView().findViewById(R.id.threadListView), o -> true);

        assertEquals("Chartership mentoring", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.GONE, detail.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void aPostIsForwardedByMailWithItsSubjectAndText() {
        Activity home = Member.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment posts = Member.content(openThread(home, "Seawall overtopping data"), R.id.fragmentStub);
        Activity detail = tap(posts.getView().findViewById(R.id.threadListView), o -> true);

        // Forwarding starts an ACTION_SEND intent. Its text ends with a dashed line, a blank line
        // and the post's HTML body.
        detail.findViewById(R.id.fabForwardAsEmail).performClick();
        Intent mail = AppHost.nextStarted();

        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Seawall overtopping data", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("----------\n\n<p>Does anyone have overtopping rates for the east harbor wall?</p>"));
    }

    @Test
    public void everyPostShowsItsAttachmentsTheOriginalPostToo() {
        Activity home = Member.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment posts = Member.content(openThread(home, "Recommended FEA software"), R.id.fragmentStub);
        Activity detail = tap(posts.getView().findViewById(R.id.threadListView), o -> true);

        // Each page's HTML carries its post's attachments as links, for the original post and for
        // the reply on item 1. JavaScript stays off in the post's WebView.
        assertTrue(body(detail), body(detail).contains(">staged-model.png</a>"));
        assertFalse(((WebView) page(detail).findViewById(R.id.discussionMessageContent)).getSettings().getJavaScriptEnabled());
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
        AppHost.settle();
        assertTrue(body(detail), body(detail).contains(">solver-setup.png</a>"));
    }

    private static String body(Activity detail) {
        // Reads the HTML last given to loadDataWithBaseURL on the shown page's WebView, through
        // Robolectric's shadow.
        return shadowOf((WebView) page(detail).findViewById(R.id.discussionMessageContent)).getLastLoadDataWithBaseURL().data;
    }

    /** Opens a thread from the home screen's list. */
    @Test
    public void theThreadsAndAThreadsPostsLeftWhileLoadingShowOnReturnWithoutTheLoadingDialog() {
        Activity home = Member.home("harbor", "ada.lind", "Harbor-Ada-1");
        // The thread's intent is taken from a normal open so the same screen can be started again
        // later.
        Intent thread = openThread(home, "Cable-stayed deck inspection intervals").getIntent();

        // The threads screen and then a thread screen are each started and left while loading. On
        // return, each must fill in with no LoadingDialog fragment left, and the threads list's
        // pull-to-refresh spinner must have stopped.
        Activity threads = AppHost.leaveWhileLoading(() -> AppHost.start(new Intent(home, DiscussionsActivity.class)));
        ListView list = threads.findViewById(R.id.listMessagesListView);
        AppHost.waitUntil(() -> list.getAdapter() != null && subjects(Member.content(threads, R.id.fragmentStub)).contains("Recommended FEA software"));
        assertNull(((FragmentActivity) threads).getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        assertFalse(((SwipeRefreshLayout) threads.findViewById(R.id.ptr_layout)).isRefreshing());

        Activity posts = AppHost.leaveWhileLoading(() -> AppHost.start(thread));
        AppHost.waitUntil(() -> AppHost.texts(posts).contains("We do a visual check yearly and a full inspection every three years."));
        assertNull(((FragmentActivity) posts).getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
    }

    static Activity openThread(Activity home, String subject) {
        // Only thread rows are matched, by exact subject, so post and header items in the list are
        // skipped.
        Fragment list = Member.content(home, R.id.content_frame);
        return tap(list.getView().findViewById(R.id.listMessagesListView),
                o -> o instanceof DiscussionThread && ((DiscussionThread) o).getSubject().equals(subject));
    }

    /** Taps the first row of a list whose item matches, and returns the screen in front. */
    static Activity tap(ListView list, Predicate<Object> which) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (which.test(list.getAdapter().getItem(i))) {
                // A fresh row view is built from the adapter, so the click works even for rows not
                // on screen. The index is passed as both position and id.
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, i);
                return AppHost.settle();
            }
        }
        throw new AssertionError("No such row");
    }

    /** The page of the post pager in front. */
    static View page(Activity detail) {
        ViewPager pager = detail.findViewById(R.id.pager);
        // Several pager pages can be added at once, so the page in front is the one whose idx
        // argument equals the current item and whose menu is visible. If none matches, the test
        // fails.
        for (Fragment f : Member.content(detail, R.id.fragmentStub).getChildFragmentManager().getFragments()) {
            if (f.isAdded() && f.isMenuVisible() && f.getArguments().getInt("idx") == pager.getCurrentItem()) return f.getView();
        }
        throw new AssertionError("No page");
    }

    private static List<String> subjects(Fragment list) {
        List<String> subjects = new ArrayList<>();
        ListView view = list.getView().findViewById(R.id.listMessagesListView);
        // Keeps only DiscussionThread items. Headers and post rows are skipped.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object o = view.getAdapter().getItem(i);
            if (o instanceof DiscussionThread) subjects.add(((DiscussionThread) o).getSubject());
        }
        return subjects;
    }

    /** The posts a list shows (search results or a thread). */
    static List<String> posts(Fragment list) {
        List<String> subjects = new ArrayList<>();
        // Thread fragments use threadListView and other fragments use listMessagesListView. A
        // hidden list counts as empty, which is how a search with no results reads.
        ListView view = list.getView().findViewById(list instanceof ThreadFragment ? R.id.threadListView : R.id.listMessagesListView);
        if (view.getVisibility() != View.VISIBLE) return subjects;
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object o = view.getAdapter().getItem(i);
            if (o instanceof DiscussionMessage) subjects.add(((DiscussionMessage) o).getSubject());
        }
        return subjects;
    }

    private static boolean shown(Fragment fragment, int id) {
        // True only for VISIBLE. INVISIBLE and GONE both count as not shown.
        return fragment.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }
}
