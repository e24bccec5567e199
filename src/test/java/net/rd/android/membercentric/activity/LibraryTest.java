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
    private static final String LIBRARY = "torino://current-tenant/library";

    private Activity home;

    @Before
    public void setUp() {
        AppHost.prepare();
        home = Member.signIn("harbor", "ada.lind", "Harbor-Ada-1");
        Member.drawer(home, LIBRARY);
    }

    @Test
    public void theLibrariesShowTheCollectionsAndTheViewableLibrariesAndFilterBySearch() {
        List<String> texts = AppHost.texts(home);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Latest Entries", "My Favorites", "My Entries",
                "Bridge Design Library", "2 entries", "Coastal Works Library", "Safety Committee Library")));
        assertFalse(texts.contains("Board of Directors Library"));

        Member.search(home, "coastal");
        texts = AppHost.texts(home);
        assertTrue(texts.toString(), texts.contains("Coastal Works Library"));
        assertFalse(texts.contains("Bridge Design Library"));
    }

    @Test
    public void theCollectionsListTheLatestMyFavouritesAndMyEntries() {
        Activity latest = Member.tap(root(home), "Latest Entries");
        assertTrue(latest instanceof LibraryCollectionActivity);
        assertTitles(latest, "Seawall survey 2019", "Hot work permit template", "Deck load tables", "Inspection checklist");
        Member.search(latest, "seawall");
        assertTitles(latest, "Seawall survey 2019");
        back(latest);

        List<String> favourites = AppHost.texts(Member.tap(root(home), "My Favorites"));
        assertTrue(favourites.toString(), favourites.contains("Deck load tables"));
        assertFalse(favourites.toString(), favourites.contains("Seawall survey 2019"));
        back(AppHost.front());

        Activity mine = Member.tap(root(home), "My Entries");
        assertTitles(mine, "Seawall survey 2019", "Inspection checklist");
    }

    @Test
    public void aLibraryListsItsDocumentsAndLeadsToItsCommunity() {
        Activity library = Member.tap(root(home), "Bridge Design Library");
        assertTrue(library instanceof LibraryEntriesActivity);
        assertTitles(library, "Deck load tables", "Inspection checklist");

        Member.search(library, "Inspection");
        assertTitles(library, "Inspection checklist");

        Activity community = Member.tap(root(library), "View Community");
        assertTrue(community instanceof CommunityActivity);
        assertEquals("a2100000-0000-4000-8000-000000000001", community.getIntent().getStringExtra("CommunityKey"));
    }

    @Test
    public void aDocumentShowsItsDetailsAndOpensItsPageAndAttachment() {
        Activity detail = open("Inspection checklist");
        List<String> texts = AppHost.texts(Member.page(detail));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Ada Lind", "Inspection checklist", "1 recommendation",
                "Checklist for annual bridge inspections.", "inspection-checklist.png", "Very useful, thanks!",
                "https://standards.example.org/bridges/inspection")));

        Member.click(Member.page(detail), "Checklist for annual bridge inspections.");
        Intent page = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().contains("DocumentKey=aa000000-0000-4000-8000-000000000001"));

        Member.click(Member.page(detail), "inspection-checklist.png");
        Intent attachment = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, attachment.getAction());
        assertTrue(attachment.getDataString(), attachment.getDataString().startsWith("https://gateway.example/images/inspection-checklist.png?ssoToken="));

        Activity author = Member.tap(Member.page(detail), "Ada Lind");
        assertTrue(author instanceof UserProfileActivity);
        assertEquals("a1000000-0000-4000-8000-000000000001", author.getIntent().getStringExtra("ContactKey"));
        back(author);

        ((androidx.viewpager.widget.ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(2);
        Member.settle();
        assertTrue(AppHost.texts(Member.page(detail)).contains("The 30 m span table is exactly what I needed."));
    }

    @Test
    public void favouritingShowsInMyFavouritesAndUnfavouritingTakesItOut() {
        Activity detail = open("Inspection checklist");
        assertEquals(detail.getString(R.string.MenuItemFavorite), Member.menuItem(detail, R.id.favorite).getTitle().toString());
        Member.menu(detail, R.id.favorite);
        assertEquals(detail.getString(R.string.MenuItemUnfavorite), Member.menuItem(detail, R.id.favorite).getTitle().toString());
        back(detail);
        back(AppHost.front());
        Activity favourites = Member.tap(root(home), "My Favorites");
        assertTrue(AppHost.texts(favourites).containsAll(Arrays.asList("Deck load tables", "Inspection checklist")));

        detail = Member.tap(root(favourites), "Inspection checklist");
        Member.menu(detail, R.id.favorite);
        back(detail);
        back(favourites);
        List<String> texts = AppHost.texts(Member.tap(root(home), "My Favorites"));
        assertTrue(texts.toString(), texts.contains("Deck load tables"));
        assertFalse(texts.toString(), texts.contains("Inspection checklist"));
    }

    @Test
    public void aMemberRecommendsADocumentAndTakesItBack() {
        Activity detail = open("Inspection checklist");
        Member.menu(detail, R.id.recommend);
        assertTrue(Member.shows(Member.page(detail), "2 recommendations", true));
        assertEquals(detail.getString(R.string.MenuItemUnrecommend), Member.menuItem(detail, R.id.recommend).getTitle().toString());
        back(detail);
        detail = Member.tap(root(AppHost.front()), "Inspection checklist");
        assertTrue(AppHost.texts(Member.page(detail)).contains("2 recommendations"));

        Member.menu(detail, R.id.recommend);
        back(detail);
        detail = Member.tap(root(AppHost.front()), "Inspection checklist");
        assertTrue(AppHost.texts(Member.page(detail)).contains("1 recommendation"));
        assertEquals(detail.getString(R.string.MenuItemRecommend), Member.menuItem(detail, R.id.recommend).getTitle().toString());
    }

    @Test
    public void aNonMemberGetsNoRecommendCommentOrLinkButtons() {
        Activity detail = open("Hot work permit template");
        assertTrue(AppHost.texts(Member.page(detail)).contains("Hot work permit template"));
        assertFalse(Member.menuItem(detail, R.id.recommend).isVisible());
        assertEquals(View.GONE, Member.page(detail).findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void aMemberCommentsEditsAndDeletesTheComment() {
        Activity detail = open("Seawall survey 2019");
        Member.page(detail).findViewById(R.id.fabAddComment).performClick();
        Member.enter("");
        assertTrue(Member.toast("Unable to post the comment."));

        Member.page(detail).findViewById(R.id.fabAddComment).performClick();
        Member.enter("Checked the east wall.");
        assertTrue(Member.shows(Member.page(detail), "Checked the east wall.", true));

        Member.page(detail).findViewById(R.id.commentsItemsContainer).findViewById(R.id.edit).performClick();
        Member.enter("Checked the whole east wall.");
        assertTrue(Member.shows(Member.page(detail), "Checked the whole east wall.", true));
        detail = reopen(detail, "Seawall survey 2019");
        assertTrue(AppHost.texts(Member.page(detail)).contains("Checked the whole east wall."));

        Member.page(detail).findViewById(R.id.commentsItemsContainer).findViewById(R.id.delete).performClick();
        Member.settle();
        Member.yes(detail);
        assertTrue(Member.shows(Member.page(detail), "Checked the whole east wall.", false));
        detail = reopen(detail, "Seawall survey 2019");
        assertFalse(AppHost.texts(Member.page(detail)).contains("Checked the whole east wall."));
    }

    @Test
    public void aMemberAddsOpensAndDeletesARelatedLink() {
        Activity detail = open("Deck load tables");
        Member.page(detail).findViewById(R.id.fabAddRelated).performClick();
        Member.enter("http://");
        assertTrue(Member.toast("Unable to add the link."));

        Member.page(detail).findViewById(R.id.fabAddRelated).performClick();
        Member.enter("www.example.org/decks");
        assertTrue(Member.shows(Member.page(detail), "http://www.example.org/decks", true));
        detail = reopen(detail, "Deck load tables");
        Member.click(Member.page(detail), "http://www.example.org/decks");
        Intent browser = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("http://www.example.org/decks?ssoToken="));

        Member.page(detail).findViewById(R.id.relatedLinksItemsContainer).findViewById(R.id.delete).performClick();
        Member.settle();
        Member.yes(detail);
        assertTrue(Member.shows(Member.page(detail), "http://www.example.org/decks", false));
        detail = reopen(detail, "Deck load tables");
        assertFalse(AppHost.texts(Member.page(detail)).contains("http://www.example.org/decks"));
    }

    /** Opens a document from the Latest Entries collection. */
    private Activity open(String title) {
        Activity latest = Member.tap(root(home), "Latest Entries");
        return Member.tap(root(latest), title);
    }

    /** Goes back to the collection and opens the document again (a fresh read from the server). */
    private static Activity reopen(Activity detail, String title) {
        back(detail);
        Activity latest = AppHost.front();
        back(latest);
        return Member.tap(root(Member.tap(root(AppHost.front()), "Latest Entries")), title);
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static void back(Activity activity) {
        activity.finish();
        Member.settle();
    }

    /** The document rows a list shows, in order. */
    private static void assertTitles(Activity list, String... titles) {
        List<String> texts = AppHost.texts(list);
        List<String> all = Arrays.asList("Seawall survey 2019", "Hot work permit template", "Deck load tables",
                "Inspection checklist", "Board minutes");
        texts.retainAll(all);
        assertEquals(Arrays.asList(titles), texts);
    }
}
