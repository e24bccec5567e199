/*
 * Tests the document library screens end to end against fixed server data: the list of libraries,
 * the three collections, one library's entries, and a document's detail pages. setUp signs in to
 * harbor and opens the library from the drawer, so every test starts on home with the libraries
 * shown. Reader helpers move between screens (tap returns the screen it opened, back leaves one)
 * and AppHost.texts reads the visible text. Tests that change data check the change in place, then
 * reopen the document to confirm the server kept it. The tall screen qualifier lets lists lay out
 * more rows, so these text checks can see them.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J63 the libraries, J64 a collection, J65 a library, J66 a document, J67 favourites, J68
 * recommendations, J69 comments, J70 related links; and the community-membership gate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class LibraryTest {
    /**
     * Id of the drawer row that opens the libraries.
     */
    private static final String LIBRARY = "torino://current-tenant/library";

    /**
     * The main screen reached in setUp, showing the libraries; every test navigates from it.
     */
    private Activity home;

    @Before
    public void setUp() {
        AppHost.prepare();
        home = Reader.signIn("harbor", "ada.lind", "Harbor-Ada-1");
        Reader.drawer(home, LIBRARY);
    }

    @Test
    public void theLibrariesShowTheCollectionsAndTheViewableLibrariesAndFilterBySearch() {
        List<String> texts = AppHost.texts(home);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Latest Entries", "My Favorites", "My Entries",
                "Bridge Design Library", "2 entries", "Coastal Works Library", "Safety Committee Library")));
        // The member cannot view this library, so it must not be listed.
        assertFalse(texts.contains("Board of Directors Library"));

        // A lowercase query matches the capitalised title, so the filter ignores case.
        Reader.search(home, "coastal");
        texts = AppHost.texts(home);
        assertTrue(texts.toString(), texts.contains("Coastal Works Library"));
        assertFalse(texts.contains("Bridge Design Library"));
    }

    @Test
    public void theCollectionsListTheLatestMyFavouritesAndMyEntries() {
        Activity latest = Reader.tap(Reader.root(home), "Latest Entries");
        assertTrue(latest instanceof LibraryCollectionActivity);
        // assertTitles also checks the order: newest first is what these fixtures expect.
        assertTitles(latest, "Seawall survey 2019", "Hot work permit template", "Deck load tables", "Inspection checklist");
        Reader.search(latest, "seawall");
        assertTitles(latest, "Seawall survey 2019");
        // Returns to home, so the next tap works on its list again.
        Reader.back(latest);

        List<String> favourites = AppHost.texts(Reader.tap(Reader.root(home), "My Favorites"));
        assertTrue(favourites.toString(), favourites.contains("Deck load tables"));
        // The member has favourited only Deck load tables among the fixture documents.
        assertFalse(favourites.toString(), favourites.contains("Seawall survey 2019"));
        Reader.back(AppHost.front());

        Activity mine = Reader.tap(Reader.root(home), "My Entries");
        // Only the documents this member wrote.
        assertTitles(mine, "Seawall survey 2019", "Inspection checklist");
    }

    @Test
    public void leavingTheAppDuringAFirstLoadLoadsAgainOnReturn() {
        // Leaves the app while the libraries are loading for the first time; on return the load
        // must run again and fill the list.
        AppHost.leaveWhileLoading(() -> Screens.openDrawerItem(home, LIBRARY));
        assertTrue(AppHost.texts(Reader.settle()).contains("Bridge Design Library"));

        Activity latest = openAndLeaveDuringItsLoad("Latest Entries", LibraryCollectionActivity.class);
        // Polls until loading has ended and a known row shows, because the repeated load finishes
        // later.
        AppHost.waitUntil(() -> Screens.notLoading(latest) && AppHost.texts(latest).contains("Deck load tables"));
        assertTitles(latest, "Seawall survey 2019", "Hot work permit template", "Deck load tables", "Inspection checklist");

        Activity library = openAndLeaveDuringItsLoad("Bridge Design Library", LibraryEntriesActivity.class);
        AppHost.waitUntil(() -> Screens.notLoading(library) && AppHost.texts(library).contains("Deck load tables"));
        assertTitles(library, "Deck load tables", "Inspection checklist");
    }

    /** Opens the screen a row of the libraries starts; the user leaves it and comes back before its first load ends. */
    private Activity openAndLeaveDuringItsLoad(String row, Class<? extends Activity> screen) {
        // Taps the row and settles inside the action, so leaving happens while the opened screen
        // is still loading.
        Activity opened = AppHost.leaveWhileLoading(() -> {
            Reader.click(Reader.root(home), row);
            AppHost.settle();
        });
        // Fails if the row opened a different kind of screen.
        assertTrue(screen.isInstance(opened));
        return opened;
    }

    @Test
    public void aLibraryListsItsDocumentsAndLeadsToItsCommunity() {
        Activity library = Reader.tap(Reader.root(home), "Bridge Design Library");
        assertTrue(library instanceof LibraryEntriesActivity);
        assertTitles(library, "Deck load tables", "Inspection checklist");

        Reader.search(library, "Inspection");
        assertTitles(library, "Inspection checklist");

        // The library offers a row that leads to the community it belongs to; the key is the one
        // the fixtures give this library.
        Activity community = Reader.tap(Reader.root(library), "View Community");
        assertTrue(community instanceof CommunityActivity);
        assertEquals("a2100000-0000-4000-8000-000000000001", community.getIntent().getStringExtra("CommunityKey"));
    }

    @Test
    public void aDocumentShowsItsDetailsAndOpensItsPageAndAttachment() {
        Activity detail = open("Inspection checklist");
        // Reader.page reads the pager's current page; the first page holds the details, an
        // attachment, a comment and a link.
        List<String> texts = AppHost.texts(Reader.page(detail));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Ada Lind", "Inspection checklist", "1 recommendation",
                "Checklist for annual bridge inspections.", "inspection-checklist.png", "Very useful, thanks!",
                "https://standards.example.org/bridges/inspection")));

        Reader.click(Reader.page(detail), "Checklist for annual bridge inspections.");
        // The description opens a view intent whose address names this document's key.
        Intent page = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().contains("DocumentKey=aa000000-0000-4000-8000-000000000001"));

        Reader.click(Reader.page(detail), "inspection-checklist.png");
        Intent attachment = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, attachment.getAction());
        // The attachment opens in the browser with an ssoToken query parameter added, so the
        // member is signed in there.
        assertTrue(attachment.getDataString(), attachment.getDataString().startsWith("https://gateway.example/images/inspection-checklist.png?ssoToken="));

        Activity author = Reader.tap(Reader.page(detail), "Ada Lind");
        assertTrue(author instanceof UserProfileActivity);
        assertEquals("a1000000-0000-4000-8000-000000000001", author.getIntent().getStringExtra("ContactKey"));
        Reader.back(author);

        ((androidx.viewpager.widget.ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(2);
        Reader.settle();
        assertTrue(AppHost.texts(Reader.page(detail)).contains("The 30 m span table is exactly what I needed."));
    }

    @Test
    public void favouritingShowsInMyFavouritesAndUnfavouritingTakesItOut() {
        Activity detail = open("Inspection checklist");
        // The menu title toggles between favourite and unfavourite to show the current state.
        assertEquals(detail.getString(R.string.MenuItemFavorite), Reader.menuItem(detail, R.id.favorite).getTitle().toString());
        Reader.menu(detail, R.id.favorite);
        assertEquals(detail.getString(R.string.MenuItemUnfavorite), Reader.menuItem(detail, R.id.favorite).getTitle().toString());
        Reader.back(detail);
        // Leaves the document and then the Latest Entries collection, so home is in front again.
        Reader.back(AppHost.front());
        Activity favourites = Reader.tap(Reader.root(home), "My Favorites");
        assertTrue(AppHost.texts(favourites).containsAll(Arrays.asList("Deck load tables", "Inspection checklist")));

        // Unfavourites from the favourites list itself, then reopens that list to read the change.
        detail = Reader.tap(Reader.root(favourites), "Inspection checklist");
        Reader.menu(detail, R.id.favorite);
        Reader.back(detail);
        Reader.back(favourites);
        List<String> texts = AppHost.texts(Reader.tap(Reader.root(home), "My Favorites"));
        assertTrue(texts.toString(), texts.contains("Deck load tables"));
        assertFalse(texts.toString(), texts.contains("Inspection checklist"));
    }

    @Test
    public void aMemberRecommendsADocumentAndTakesItBack() {
        Activity detail = open("Inspection checklist");
        Reader.menu(detail, R.id.recommend);
        // The count shown on the page goes from 1 to 2 at once.
        assertTrue(Reader.shows(Reader.page(detail), "2 recommendations", true));
        assertEquals(detail.getString(R.string.MenuItemUnrecommend), Reader.menuItem(detail, R.id.recommend).getTitle().toString());
        Reader.back(detail);
        // Reopening reads the count again, confirming the server kept the recommendation.
        detail = Reader.tap(Reader.root(AppHost.front()), "Inspection checklist");
        assertTrue(AppHost.texts(Reader.page(detail)).contains("2 recommendations"));

        // Recommending again takes it back; the count returns to 1 and the menu offers recommend
        // again.
        Reader.menu(detail, R.id.recommend);
        Reader.back(detail);
        detail = Reader.tap(Reader.root(AppHost.front()), "Inspection checklist");
        assertTrue(AppHost.texts(Reader.page(detail)).contains("1 recommendation"));
        assertEquals(detail.getString(R.string.MenuItemRecommend), Reader.menuItem(detail, R.id.recommend).getTitle().toString());
    }

    @Test
    public void aNonMemberGetsNoRecommendCommentOrLinkButtons() {
        Activity detail = open("Hot work permit template");
        assertTrue(AppHost.texts(Reader.page(detail)).contains("Hot work permit template"));
        // The member is not in this document's community, so recommend is hidden and the add
        // button is gone.
        assertFalse(Reader.menuItem(detail, R.id.recommend).isVisible());
        assertEquals(View.GONE, Reader.page(detail).findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void aMemberCommentsEditsAndDeletesTheComment() {
        Activity detail = open("Seawall survey 2019");
        Reader.page(detail).findViewById(R.id.fabAddComment).performClick();
        // An empty comment is rejected with a toast and nothing is added.
        Reader.enter("");
        assertTrue(Reader.toast("Unable to post the comment."));

        Reader.page(detail).findViewById(R.id.fabAddComment).performClick();
        Reader.enter("Checked the east wall.");
        assertTrue(Reader.shows(Reader.page(detail), "Checked the east wall.", true));

        // Edits the first comment row in the container, which is the one just added.
        Reader.page(detail).findViewById(R.id.commentsItemsContainer).findViewById(R.id.edit).performClick();
        Reader.enter("Checked the whole east wall.");
        assertTrue(Reader.shows(Reader.page(detail), "Checked the whole east wall.", true));
        detail = reopen(detail, "Seawall survey 2019");
        assertTrue(AppHost.texts(Reader.page(detail)).contains("Checked the whole east wall."));

        Reader.page(detail).findViewById(R.id.commentsItemsContainer).findViewById(R.id.delete).performClick();
        Reader.settle();
        // Confirms the delete dialog; without it the comment stays.
        Reader.yes(detail);
        assertTrue(Reader.shows(Reader.page(detail), "Checked the whole east wall.", false));
        detail = reopen(detail, "Seawall survey 2019");
        assertFalse(AppHost.texts(Reader.page(detail)).contains("Checked the whole east wall."));
    }

    @Test
    public void aMemberAddsOpensAndDeletesARelatedLink() {
        Activity detail = open("Deck load tables");
        Reader.page(detail).findViewById(R.id.fabAddRelated).performClick();
        // A scheme with no address after it is rejected.
        Reader.enter("http://");
        assertTrue(Reader.toast("Unable to add the link."));

        Reader.page(detail).findViewById(R.id.fabAddRelated).performClick();
        Reader.enter("www.example.org/decks");
        assertTrue(Reader.shows(Reader.page(detail), "http://www.example.org/decks", true));
        detail = reopen(detail, "Deck load tables");
        Reader.click(Reader.page(detail), "http://www.example.org/decks");
        Intent browser = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Opening the link also adds an ssoToken to its address.
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("http://www.example.org/decks?ssoToken="));

        Reader.page(detail).findViewById(R.id.relatedLinksItemsContainer).findViewById(R.id.delete).performClick();
        Reader.settle();
        Reader.yes(detail);
        assertTrue(Reader.shows(Reader.page(detail), "http://www.example.org/decks", false));
        detail = reopen(detail, "Deck load tables");
        assertFalse(AppHost.texts(Reader.page(detail)).contains("http://www.example.org/decks"));
    }

    /** Opens a document from the Latest Entries collection. */
    private Activity open(String title) {
        // Every document is reached through Latest Entries, so each title used here must appear
        // there.
        Activity latest = Reader.tap(Reader.root(home), "Latest Entries");
        return Reader.tap(Reader.root(latest), title);
    }

    /** Goes back to the collection and opens the document again (a fresh read from the server). */
    private static Activity reopen(Activity detail, String title) {
        // Backs out of the document and the collection to home, then opens both again, so the
        // detail is read from the server afresh.
        Reader.back(detail);
        Activity latest = AppHost.front();
        Reader.back(latest);
        return Reader.tap(Reader.root(Reader.tap(Reader.root(AppHost.front()), "Latest Entries")), title);
    }

    /** The document rows a list shows, in order. */
    private static void assertTitles(Activity list, String... titles) {
        List<String> texts = AppHost.texts(list);
        List<String> all = Arrays.asList("Seawall survey 2019", "Hot work permit template", "Deck load tables",
                "Inspection checklist", "Board minutes");
        // Keeps only the known document titles, in the order shown, so the comparison checks both
        // which rows appear and their order.
        texts.retainAll(all);
        assertEquals(Arrays.asList(titles), texts);
    }
}
