/*
 * Drives the blog screens as signed-in members of the harbor and meadow tenants and checks what
 * they show against the seeded entries named by the title constants. Most tests open the blogs
 * from the drawer through blogs(), then move on by tapping rows, menu items and radio buttons
 * through Reader, settling after each step. reload() taps the drawer row again, so a change made
 * on one screen is checked on a newly loaded list. titles() keeps only known titles from a list's
 * texts, so orders and contents can be compared without the other row texts.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.StubServer;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.model.BlogEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J71 the blogs, J72 a community's blog, J73 my drafts, J74 an entry, J75 recommendations, J76 the
 * permalink, J77 a new entry, J78 editing a draft, J79 deleting it, J80 comments, J81 related
 * links; and the gates on recommending, composing, editing and commenting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class BlogTest {
    /**
     * Drawer row id by which the blogs list is opened, and opened again to reload.
     */
    private static final String BLOG = "torino://current-tenant/blog";
    /**
     * Seeded titles. The first four are in the blogs' recent order, and tests find rows and
     * compare orders by these texts.
     */
    private static final String TIDE = "Tide gauges explained";
    private static final String QUAY = "Lessons from the North Quay retrofit";
    private static final String FIRST_YEAR = "My first year as a chartered engineer";
    private static final String SITE_VISITS = "Site visits for graduates";
    /**
     * Seeded unpublished entry of the harbor user most tests sign in as. It is listed under
     * Unpublished Entries and offers edit and delete.
     */
    private static final String DRAFT = "Draft: thoughts on timber bridges";
    private static final String NIGHT_SHIFT = "Surviving your first night shift";
    private static final String WOUND_CARE = "Notes from the wound care course";

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void theBlogsListAllOrMineInEachOrderAndFilterBySearch() {
        Activity home = blogs("ada.lind", "Harbor-Ada-1");
        assertEquals(Arrays.asList(TIDE, QUAY, FIRST_YEAR, SITE_VISITS), titles(home));
        check(home, R.id.topRated);
        assertEquals(Arrays.asList(FIRST_YEAR, QUAY, TIDE, SITE_VISITS), titles(home));
        check(home, R.id.popular);
        assertEquals(Arrays.asList(TIDE, FIRST_YEAR, QUAY, SITE_VISITS), titles(home));

        // Mine narrows the list to the user's one published entry and adds the Unpublished Entries
        // row, which titles() filters out.
        check(home, R.id.mine);
        assertTrue(AppHost.texts(home).contains("Unpublished Entries"));
        assertEquals(Arrays.asList(QUAY), titles(home));

        // Back to All before searching, so the search runs over every entry. The lowercase query
        // still finds the capitalised title.
        check(home, R.id.all);
        Reader.search(home, "tide");
        assertEquals(Arrays.asList(TIDE), titles(home));
    }

    @Test
    public void theBlogsLeftWhileLoadingShowOnReturnWithoutTheLoadingDialog() {
        Activity signedIn = Reader.signIn("harbor", "ada.lind", "Harbor-Ada-1");
        Activity home = AppHost.leaveWhileLoading(() -> Taps.drawer(signedIn, BLOG));
        // The list fills in after the return, so the titles are awaited rather than read at once.
        AppHost.waitUntil(() -> titles(home).equals(Arrays.asList(TIDE, QUAY, FIRST_YEAR, SITE_VISITS)));
        assertNull(((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
    }

    @Test
    public void loadMoreAsksForThirtyMoreInAllAndInMine() {
        // A fresh seed, so entries posted by earlier tests on the same server do not change the
        // counts below.
        StubServer.restart();
        Activity home = Reader.signIn("meadow", "tom.hughes", "Meadow-Tom-2");
        for (int i = 1; i <= 30; i++) {
            // Thirty entries are posted straight through the network layer. The last argument is
            // true here, while the drafts tests pass false for entries that end up unpublished.
            assertTrue(NetworkManager.getInstance().postBlogEntry(home, "meadow", "Shift note " + i, "Note " + i, "", null, null, true).success);
        }
        Reader.drawer(home, BLOG);
        ListView list = home.findViewById(R.id.listView);
        // 31 rows, ending in the Load more row that loadMore checks for.
        assertEquals(31, list.getAdapter().getCount());
        loadMore(list);
        // Loading more brings the count to 33 and leaves no Load more row, so nothing remains to
        // fetch.
        assertEquals(33, list.getAdapter().getCount());
        assertFalse(AppHost.texts(lastRow(list)).contains("Load more"));

        check(home, R.id.mine);
        // Mine also ends in Load more. After it the count stays at 32 because the one entry
        // fetched takes the place of that row.
        assertEquals(32, list.getAdapter().getCount());
        loadMore(list);
        assertEquals(32, list.getAdapter().getCount());
        assertFalse(AppHost.texts(lastRow(list)).contains("Load more"));
    }

    @Test
    public void aCommunityBlogListsItsEntriesAndLetsMembersWrite() {
        Activity home = Reader.signIn("harbor", "ada.lind", "Harbor-Ada-1");
        // Each community is its own drawer row, addressed by an id ending in its key.
        Reader.drawer(home, "torino://current-tenant/community-a2100000-0000-4000-8000-000000000001");
        home.findViewById(R.id.blogsRow).performClick();
        Activity blog = Reader.settle();
        assertTrue(blog instanceof BlogsActivity);
        assertEquals(Arrays.asList(QUAY), titles(blog));
        // Inside a community the buttons container is hidden, and a member gets the compose
        // button.
        assertEquals(View.GONE, blog.findViewById(R.id.buttonsContainer).getVisibility());
        assertEquals(View.VISIBLE, blog.findViewById(R.id.fabCompose).getVisibility());
    }

    @Test
    public void aNonMemberReadsACommunityBlogButMayNotWriteOrRecommend() {
        Activity home = Reader.signIn("harbor", "ben.okafor", "Harbor-Ben-2");
        // The community filter is switched, and the app settled, before the second community's row
        // is opened.
        Taps.communityFilter(home, 1);
        Reader.settle();
        Reader.drawer(home, "torino://current-tenant/community-a2100000-0000-4000-8000-000000000002");
        home.findViewById(R.id.blogsRow).performClick();
        Activity blog = Reader.settle();
        assertEquals(Arrays.asList(TIDE), titles(blog));
        // A non-member gets no compose button, and the detail menu hides Recommend.
        assertEquals(View.GONE, blog.findViewById(R.id.fabCompose).getVisibility());

        Activity detail = Reader.tap(Reader.root(blog), TIDE);
        assertFalse(Reader.menuItem(detail, R.id.recommend).isVisible());
    }

    @Test
    public void myUnpublishedEntriesAreListedApart() {
        Activity home = blogs("ada.lind", "Harbor-Ada-1");
        check(home, R.id.mine);
        // The Unpublished Entries row opens a second BlogsActivity holding drafts only, so the
        // published QUAY is absent there.
        Activity drafts = Reader.tap(Reader.root(home), "Unpublished Entries");
        assertTrue(drafts instanceof BlogsActivity);
        assertTrue(titles(drafts).contains(DRAFT));
        assertFalse(titles(drafts).contains(QUAY));
    }

    @Test
    public void anEntryShowsItsTextAuthorAndCounts() {
        Activity home = blogs("ada.lind", "Harbor-Ada-1");
        Activity detail = Reader.tap(Reader.root(home), QUAY);
        View page = Reader.page(detail);
        assertTrue(AppHost.texts(page).toString(), AppHost.texts(page).containsAll(Arrays.asList(
                "Ada Lind", QUAY, "1 recommendation", "2 Comments", "1 Related Link")));
        // The body is loaded into the WebView as HTML, and the shadow keeps the last data passed,
        // which must contain the entry text.
        String html = shadowOf((WebView) page.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Three things we learned"));
        // JavaScript stays off for the entry body.
        assertFalse(((WebView) page.findViewById(R.id.content)).getSettings().getJavaScriptEnabled());

        Activity author = Reader.tap(page, "Ada Lind");
        assertTrue(author instanceof UserProfileActivity);
        // The author tap passes the author's contact key to the profile screen.
        assertEquals("a1000000-0000-4000-8000-000000000001", author.getIntent().getStringExtra("ContactKey"));
        Reader.back(author);

        // In recent order the entry after QUAY is FIRST_YEAR, by the other seeded author.
        next(detail);
        assertTrue(AppHost.texts(Reader.page(detail)).containsAll(Arrays.asList("Ben Okafor", FIRST_YEAR, "2 recommendations", "1 Comment")));
    }

    @Test
    public void aMemberRecommendsAnEntryAndTakesItBack() {
        Activity home = blogs("ada.lind", "Harbor-Ada-1");
        Activity detail = Reader.tap(Reader.root(home), FIRST_YEAR);
        // The menu already offers Unrecommend, so the user has recommended FIRST_YEAR, which shows
        // 2 recommendations. One tap takes that back to 1, and a second tap restores 2; each count
        // is checked after a reload.
        assertEquals(detail.getString(R.string.MenuItemUnrecommend), Reader.menuItem(detail, R.id.recommend).getTitle().toString());
        Reader.menu(detail, R.id.recommend);
        assertTrue(Reader.shows(Reader.page(detail), "1 recommendation", true));
        Reader.back(detail);
        detail = Reader.tap(Reader.root(reload(home)), FIRST_YEAR);
        assertTrue(AppHost.texts(Reader.page(detail)).contains("1 recommendation"));

        Reader.menu(detail, R.id.recommend);
        Reader.back(detail);
        detail = Reader.tap(Reader.root(reload(home)), FIRST_YEAR);
        assertTrue(AppHost.texts(Reader.page(detail)).contains("2 recommendations"));
    }

    @Test
    public void thePermalinkIsCopied() {
        Activity home = blogs("ada.lind", "Harbor-Ada-1");
        Activity detail = Reader.tap(Reader.root(home), QUAY);
        Reader.menu(detail, R.id.permalink);
        assertEquals("Permalink copied.", ShadowToast.getTextOfLatestToast());
        // The copied link is checked only by its ending: the blog viewer path with the entry's
        // key.
        assertTrue(clipboard(), clipboard().endsWith("/blogs/blog-viewer?BlogKey=ae000000-0000-4000-8000-000000000001"));
    }

    @Test
    public void aNewEntryIsSavedAsADraftOrPublished() {
        Activity home = blogs("ada.lind", "Harbor-Ada-1");
        Activity compose = compose(home, "", "Notes on the harbor lights.");
        // Saving without a title is refused with a toast, and the compose screen stays in front.
        Reader.menu(compose, R.id.saveDraft);
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.front() == compose);

        ((EditText) compose.findViewById(R.id.composeTitle)).setText("Harbor lights survey");
        Reader.menu(compose, R.id.saveDraft);
        assertTrue(Reader.toast("Draft saved."));
        // A saved draft is not in the All list. It appears only under Mine's Unpublished Entries.
        assertFalse(titles(home).contains("Harbor lights survey"));
        check(home, R.id.mine);
        assertTrue(AppHost.texts(Reader.tap(Reader.root(home), "Unpublished Entries")).contains("Harbor lights survey"));
        // Goes back from the drafts list to the blogs home before switching to All.
        Reader.back(AppHost.front());

        check(home, R.id.all);
        Reader.menu(compose(home, "Quay wall monitoring", "Readings from the new sensors."), R.id.publish);
        // The new title is passed to titles() so it is kept, and it comes first as the newest
        // entry in recent order.
        assertEquals("Quay wall monitoring", titles(home, "Quay wall monitoring").get(0));
    }

    @Test
    public void myDraftIsEditedAndPublished() {
        Activity home = blogs("ada.lind", "Harbor-Ada-1");
        // Posted with the last argument false, the entry lands among the drafts, where the test
        // then finds it.
        assertTrue(NetworkManager.getInstance().postBlogEntry(home, "harbor", "Draft to edit", "First words.", "", null, null, false).success);
        Activity detail = Reader.tap(Reader.root(drafts(home)), "Draft to edit");
        Activity compose = Reader.menu(detail, R.id.edit);
        assertTrue(compose instanceof BlogEntryComposeActivity);
        assertEquals("Draft to edit", ((EditText) compose.findViewById(R.id.composeTitle)).getText().toString());
        ((EditText) compose.findViewById(R.id.composeTitle)).setText("Edited and published");
        Reader.menu(compose, R.id.publish);
        // Robolectric does not hand a finished activity's result back on its own, so compose's
        // result code and intent are passed to the detail screen here.
        shadowOf(detail).receiveResult(compose.getIntent(), shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
        // After the result, the front is the drafts list, which no longer has the old title.
        Activity drafts = Reader.settle();

        assertTrue(drafts instanceof BlogsActivity);
        assertFalse(AppHost.texts(drafts).contains("Draft to edit"));
        Reader.back(drafts);
        assertTrue(titles(reload(home), "Edited and published").contains("Edited and published"));
    }

    @Test
    public void myDraftIsDeleted() {
        Activity home = blogs("ada.lind", "Harbor-Ada-1");
        assertTrue(NetworkManager.getInstance().postBlogEntry(home, "harbor", "Draft to delete", "Soon gone.", "", null, null, false).success);
        Activity detail = Reader.tap(Reader.root(drafts(home)), "Draft to delete");
        Reader.menu(detail, R.id.delete);
        // yes confirms the delete dialog. After going back, neither the front list nor a newly
        // loaded drafts list shows the draft.
        Reader.yes(detail);
        Reader.back(detail);
        assertFalse(AppHost.texts(AppHost.front()).contains("Draft to delete"));
        Reader.back(AppHost.front());
        assertFalse(AppHost.texts(drafts(home)).contains("Draft to delete"));
    }

    @Test
    public void deletingADraftBetweenOthersShowsTheNextOne() {
        Activity home = blogs("ada.lind", "Harbor-Ada-1");
        List<String> mine = Arrays.asList("Pier notes", "Crane notes", "Dock notes");
        for (String title : mine) {
            assertTrue(NetworkManager.getInstance().postBlogEntry(home, "harbor", title, "Soon gone.", "", null, null, false).success);
        }
        Activity drafts = drafts(home);
        // titles() keeps the three new drafts and the seeded DRAFT: 4 rows, in the list's own
        // order.
        List<String> order = titles(drafts, mine.toArray(new String[0]));
        assertEquals(4, order.size());
        Activity detail = Reader.tap(Reader.root(drafts), order.get(1));
        Reader.menu(detail, R.id.delete);
        Reader.yes(detail);
        // Deleting the second of the four moves the pager to the entry that followed it,
        // order.get(2).
        assertTrue(AppHost.texts(Reader.page(detail)).contains(order.get(2)));
    }

    @Test
    public void aDraftTheServerDoesNotDeleteStaysShown() {
        Activity home = blogs("ada.lind", "Harbor-Ada-1");
        assertTrue(NetworkManager.getInstance().postBlogEntry(home, "harbor", "Draft gone elsewhere", "Soon gone.", "", null, null, false).success);
        Activity detail = Reader.tap(Reader.root(drafts(home)), "Draft gone elsewhere");
        // Deleted meanwhile on the website, so the app's delete fails
        for (BlogEntry entry : ApplicationManager.getInstance().getBlogEntries()) {
            if (entry.getBlogTitle().equals("Draft gone elsewhere")) {
                // The key comes from the application's cached entries, and the server delete goes
                // first, so the open page holds an entry the server no longer has.
                assertTrue(NetworkManager.getInstance().deleteBlogEntry(home, "harbor", entry.getBlogKey()).success);
            }
        }
        Reader.menu(detail, R.id.delete);
        Reader.yes(detail);
        // The failed delete leaves the page in place, still showing the draft.
        assertTrue(AppHost.texts(Reader.page(detail)).contains("Draft gone elsewhere"));
    }

    @Test
    public void onlyMyUnpublishedEntriesMayBeEditedOrDeleted() {
        Activity home = blogs("ada.lind", "Harbor-Ada-1");
        Activity detail = Reader.tap(Reader.root(home), QUAY);
        // The user's own published entry and another member's entry both hide Edit. Delete is
        // checked only on the first of them.
        assertFalse(Reader.menuItem(detail, R.id.edit).isVisible());
        assertFalse(Reader.menuItem(detail, R.id.delete).isVisible());
        Reader.back(detail);
        detail = Reader.tap(Reader.root(home), FIRST_YEAR);
        assertFalse(Reader.menuItem(detail, R.id.edit).isVisible());
        Reader.back(detail);

        detail = Reader.tap(Reader.root(drafts(home)), DRAFT);
        assertTrue(Reader.menuItem(detail, R.id.edit).isVisible());
        assertTrue(Reader.menuItem(detail, R.id.delete).isVisible());
    }

    @Test
    public void commentsAreAddedEditedAndDeleted() {
        Activity home = blogs("ada.lind", "Harbor-Ada-1");
        Activity comments = Reader.tap(Reader.page(Reader.tap(Reader.root(home), QUAY)), "2 Comments");
        assertTrue(comments instanceof BlogEntryCommentsActivity);
        assertTrue(AppHost.texts(comments).containsAll(Arrays.asList("Great write-up, Ada.", "The survey point is so true.")));

        comments.findViewById(R.id.fabCompose).performClick();
        // An empty comment is refused with a toast.
        Reader.enter("");
        assertTrue(Reader.toast("Unable to post the comment."));
        comments.findViewById(R.id.fabCompose).performClick();
        Reader.enter("Thanks, both.");
        assertTrue(Reader.shows(Reader.root(comments), "Thanks, both.", true));

        // Each comment row has its own edit and delete buttons, found through row().
        row(comments, "Thanks, both.").findViewById(R.id.edit).performClick();
        Reader.enter("Thanks to you both.");
        assertTrue(Reader.shows(Reader.root(comments), "Thanks to you both.", true));
        Reader.back(comments);
        Reader.back(AppHost.front());
        // The reloaded entry counts the added comment: 2 seeded plus 1 gives 3.
        comments = Reader.tap(Reader.page(Reader.tap(Reader.root(reload(home)), QUAY)), "3 Comments");
        assertTrue(AppHost.texts(comments).contains("Thanks to you both."));

        row(comments, "Thanks to you both.").findViewById(R.id.delete).performClick();
        // Settling before yes lets the confirmation dialog appear first.
        Reader.settle();
        Reader.yes(comments);
        assertTrue(Reader.shows(Reader.root(comments), "Thanks to you both.", false));
        Reader.back(comments);
        Reader.back(AppHost.front());
        // After the delete, the count is back to the seeded 2.
        assertTrue(AppHost.texts(Reader.page(Reader.tap(Reader.root(reload(home)), QUAY))).contains("2 Comments"));
    }

    @Test
    public void afterDeletingOneOfMyCommentsOrLinksTheOthersCanStillBeDeleted() {
        Activity home = blogs("ada.lind", "Harbor-Ada-1");
        Activity comments = Reader.tap(Reader.page(Reader.tap(Reader.root(home), QUAY)), "2 Comments");
        // Comments are shown as typed, so no prefix is passed.
        addTwoThenDeleteBoth(comments, "", "First note.", "Second note.");
        Reader.back(comments);

        Activity links = Reader.tap(Reader.page(AppHost.front()), "1 Related Link");
        addTwoThenDeleteBoth(links, "http://", "harbor.example.org/first", "harbor.example.org/second");
    }

    /** Adds two rows of mine, deletes the second, then the first, whose delete button is still enabled. */
    private static void addTwoThenDeleteBoth(Activity screen, String shownAs, String first, String second) {
        // Both rows are added through the compose button, first and then second.
        for (String text : Arrays.asList(first, second)) {
            screen.findViewById(R.id.fabCompose).performClick();
            Reader.enter(text);
        }
        // The second row is deleted before the first, and the first's delete button is checked for
        // being enabled after the other delete.
        for (String text : Arrays.asList(shownAs + second, shownAs + first)) {
            View delete = row(screen, text).findViewById(R.id.delete);
            assertTrue(delete.isEnabled());
            delete.performClick();
            Reader.settle();
            Reader.yes(screen);
            assertTrue(Reader.shows(Reader.root(screen), text, false));
        }
    }

    @Test
    public void whoMayCommentFollowsTheEntrysCommentPermission() {
        Activity home = blogs("ada.lind", "Harbor-Ada-1");
        // SITE_VISITS also has 0 comments yet shows the compose button while TIDE hides it, so the
        // count alone does not decide.
        assertEquals(View.GONE, commentButton(home, TIDE, "0 Comments"));
        assertEquals(View.VISIBLE, commentButton(home, FIRST_YEAR, "1 Comment"));
        assertEquals(View.VISIBLE, commentButton(home, SITE_VISITS, "0 Comments"));
    }

    @Test
    public void relatedLinksAreListedOpenedAddedAndDeleted() {
        Activity home = blogs("ada.lind", "Harbor-Ada-1");
        Activity links = Reader.tap(Reader.page(Reader.tap(Reader.root(home), QUAY)), "1 Related Link");
        assertTrue(links instanceof BlogEntryRelatedLinksActivity);
        Reader.click(Reader.root(links), "https://harbor.example.org/projects/north-quay");
        Intent browser = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Opening a link starts a view intent whose address has an ssoToken query added.
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://harbor.example.org/projects/north-quay?ssoToken="));

        links.findViewById(R.id.fabCompose).performClick();
        Reader.enter("http://");
        assertTrue(Reader.toast("Unable to add the link."));
        links.findViewById(R.id.fabCompose).performClick();
        Reader.enter("harbor.example.org/retrofit-photos");
        assertTrue(Reader.shows(Reader.root(links), "http://harbor.example.org/retrofit-photos", true));
        Reader.back(links);
        Reader.back(AppHost.front());
        // After the reload the entry counts 2 links: the seeded one plus the new one.
        links = Reader.tap(Reader.page(Reader.tap(Reader.root(reload(home)), QUAY)), "2 Related Links");

        row(links, "http://harbor.example.org/retrofit-photos").findViewById(R.id.delete).performClick();
        Reader.settle();
        Reader.yes(links);
        assertTrue(Reader.shows(Reader.root(links), "http://harbor.example.org/retrofit-photos", false));
        Reader.back(links);
        Reader.back(AppHost.front());
        assertTrue(AppHost.texts(Reader.page(Reader.tap(Reader.root(reload(home)), QUAY))).contains("1 Related Link"));

        // "Only My Contacts": Maria may add links to her contact Tom's entry once her contacts have
        // loaded, and not to June's.
        Activity meadow = Reader.signIn("meadow", "maria.santos", "Meadow-Maria-1");
        links = Reader.tap(Reader.page(Reader.tap(Reader.root(reload(meadow)), NIGHT_SHIFT)), "0 Related Links");
        View add = links.findViewById(R.id.fabCompose);
        // The add button appears only after the contacts load, so its visibility is awaited.
        assertTrue(Reader.eventually(() -> add.getVisibility() == View.VISIBLE));
        add.performClick();
        Reader.enter("meadow.example.org/night-shift-checklist");
        assertTrue(Reader.shows(Reader.root(links), "http://meadow.example.org/night-shift-checklist", true));
        Reader.back(links);
        Reader.back(AppHost.front());
        assertTrue(AppHost.texts(Reader.page(Reader.tap(Reader.root(reload(meadow)), NIGHT_SHIFT))).contains("1 Related Link"));
        Reader.back(AppHost.front());
        links = Reader.tap(Reader.page(Reader.tap(Reader.root(meadow), WOUND_CARE)), "0 Related Links");
        assertEquals(View.GONE, links.findViewById(R.id.fabCompose).getVisibility());
    }

    /** Signs in and opens the blogs from the drawer. */
    private static Activity blogs(String user, String password) {
        // Every caller of blogs() signs in to the harbor tenant.
        Activity home = Reader.signIn("harbor", user, password);
        Reader.drawer(home, BLOG);
        return home;
    }

    /** Opens the blogs from the drawer again: a fresh read from the server. */
    private static Activity reload(Activity home) {
        return Reader.drawer(home, BLOG);
    }

    /** Mine, then the Unpublished row. */
    private static Activity drafts(Activity home) {
        // Reloading first makes Mine apply to a newly loaded list, so drafts posted through the
        // network layer just before are shown.
        check(reload(home), R.id.mine);
        return Reader.tap(Reader.root(home), "Unpublished Entries");
    }

    private static Activity compose(Activity home, String title, String text) {
        // Opens compose from the list's button and fills in the fields without saving. The
        // caller's menu tap decides between draft and publish.
        home.findViewById(R.id.fabCompose).performClick();
        Activity compose = Reader.settle();
        assertTrue(compose instanceof BlogEntryComposeActivity);
        ((EditText) compose.findViewById(R.id.composeTitle)).setText(title);
        ((EditText) compose.findViewById(R.id.composeBody)).setText(text);
        return compose;
    }

    /** Whether the comment screen of an entry offers to comment; its button shows the count. */
    private static int commentButton(Activity home, String title, String count) {
        Activity detail = Reader.tap(Reader.root(home), title);
        Activity comments = Reader.tap(Reader.page(detail), count);
        int visibility = comments.findViewById(R.id.fabCompose).getVisibility();
        // Backs out of both screens so the blogs list is in front again for the next call.
        Reader.back(comments);
        Reader.back(detail);
        return visibility;
    }

    /** The list's last row, as the list would show it. */
    private static View lastRow(ListView list) {
        // getView with no recycled view builds the row anew, so it works whether or not the last
        // row is on screen.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** Taps the Load more row at the end of the list. */
    private static void loadMore(ListView list) {
        View row = lastRow(list);
        assertTrue(AppHost.texts(row).contains("Load more"));
        int last = list.getAdapter().getCount() - 1;
        // The click passes the built row, its position and the adapter's id, as a real tap on it
        // would.
        list.performItemClick(row, last, list.getAdapter().getItemId(last));
        Reader.settle();
    }

    /** Swipes to the next entry (the next older one in the recent list). */
    private static void next(Activity detail) {
        ViewPager pager = detail.findViewById(R.id.pager);
        // Moves one page on, which in recent order is the next older entry.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Reader.settle();
    }

    private static void check(Activity activity, int radio) {
        // Each radio click is followed by settle, so the reloaded list is in place before it is
        // read.
        activity.findViewById(radio).performClick();
        Reader.settle();
    }

    /** The list row that shows this text. */
    private static View row(Activity activity, String text) {
        View view = Reader.find(Reader.root(activity), text);
        while (!(view.getParent() instanceof ListView)) view = (View) view.getParent();
        return view;
    }

    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) AppHost.context().getSystemService(Context.CLIPBOARD_SERVICE);
        // The text of the primary clip's first item.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The seeded entries (and these others) a list shows, in order. */
    private static List<String> titles(Activity list, String... others) {
        List<String> texts = AppHost.texts(list.findViewById(R.id.listView));
        List<String> known = new java.util.ArrayList<>(Arrays.asList(TIDE, QUAY, FIRST_YEAR, SITE_VISITS, DRAFT, "Board retreat notes"));
        known.addAll(Arrays.asList(others));
        // retainAll keeps the list's order and drops every text that is not a known title. Titles
        // a test has just added are passed in others so they are kept.
        texts.retainAll(known);
        return texts;
    }
}
