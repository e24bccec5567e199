/*
 * Checks the RSS news list, an RSS article, the Twitter feed, and reloading after the app is left
 * during a first load. The expected date texts come from pubDates, which fetches the same feed XML
 * and parses it with the JDK, independent of the app's own parsing. Rows are matched with contains
 * against their bracketed, comma-separated texts.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.RSSFeedFragment;
import net.rd.android.membercentric.fragment.TwitterFeedFragment;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J86 an RSS feed, J87 an RSS item and its full article, J88 the Twitter feed. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    // The feeds harbor's catalog names
    private static final String NEWS = "https://gateway.example/feeds/harbor/news.rss";
    /**
     * The Twitter feed; its pubDates supply the times shown in the tweet rows.
     */
    private static final String TWEETS = "https://gateway.example/feeds/harbor/tweets.xml";
    /**
     * Joda pattern for feed dates on screen: short month, day, a literal 'at', then 12-hour time
     * with AM/PM.
     */
    private static final String SHOWN = "MMM d 'at' h:mm a";

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void theNewsFeedListsItsArticlesWithDatesAndText() throws IOException {
        String rows = Screens.rows(newsList());
        // Dates come back in document order, so index 0 is the first item in the feed XML, and the
        // rows are paired with them in that order.
        List<String> dates = pubDates(NEWS);
        assertTrue(rows, rows.contains("[Harbor wall strengthening completed, " + dates.get(0)
                + ", The east harbor wall works finished on schedule, with new overtopping protection.]"));
        // The escape is e with an acute accent. The second and third rows are checked only up to
        // the start of their text.
        assertTrue(rows, rows.contains("[Caf\u00e9 talk: careers in coastal engineering, " + dates.get(1) + ", "));
        assertTrue(rows, rows.contains("[Annual report published, " + dates.get(2) + ", "));
    }

    @Test
    public void anArticleShowsItsTextAndOpensTheFullArticle() {
        Activity detail = Screens.tapRow(newsList(), "Annual report published");
        assertTrue(detail instanceof RSSDetailActivity);

        View page = Screens.currentPage(detail).getView();
        List<String> texts = AppHost.texts(page);
        assertTrue(texts.toString(), texts.contains("Annual report published"));
        assertTrue(texts.toString(), texts.contains("Read the society's annual report, with membership and finance figures."));

        // Tapping the link control must start a VIEW intent for the article's page rather than
        // show it inside the app.
        page.findViewById(R.id.rssDetailLink).performClick();
        Intent browser = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://harbor.example.org/news/annual-report", browser.getDataString());
    }

    @Test
    public void theTwitterFeedShowsThePostsWithTheirTimes() throws IOException {
        Activity home = Screens.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment feed = Screens.openDrawerItem(home, "torino://current-tenant/twitter");
        assertTrue(feed instanceof TwitterFeedFragment);

        String rows = Screens.rows(feed.getView().findViewById(R.id.twitterFeedListView));
        List<String> dates = pubDates(TWEETS);
        // Tweet rows have no title: the date comes first, then the post text. Index 3 is the
        // fourth pubDate in the tweet XML.
        assertTrue(rows, rows.contains("[" + dates.get(0) + ", Early-bird registration for the Harbor Engineering Conference closes Friday!]"));
        assertTrue(rows, rows.contains("[" + dates.get(3) + ", Thanks to everyone who came to the North Quay site visit.]"));
    }

    @Test
    public void leavingTheAppDuringAFirstLoadLoadsAgainOnReturn() {
        Activity home = Screens.home("harbor", "ada.lind", "Harbor-Ada-1");
        // Both feeds reuse one signed-in home and are opened one after the other.
        loadsAgainOnReturn(home, "torino://current-tenant/rss", R.id.rssFeedListView, "Annual report published");
        loadsAgainOnReturn(home, "torino://current-tenant/twitter", R.id.twitterFeedListView, "Thanks to everyone who came to the North Quay site visit.");
    }

    /**
     * Opens the feed while leaving mid-load, then waits until the home reports no loading and the
     * list has an adapter before reading rows, because an unfilled list would fail the contains
     * check.
     */
    private static void loadsAgainOnReturn(Activity home, String feed, int listId, String text) {
        AppHost.leaveWhileLoading(() -> Screens.openDrawerItem(home, feed));
        Fragment fragment = Screens.content(home);
        ListView list = fragment.getView().findViewById(listId);
        AppHost.waitUntil(() -> Screens.notLoading(home) && list.getAdapter() != null);
        assertTrue(Screens.rows(list).contains(text));
    }

    private static ListView newsList() {
        Activity home = Screens.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment feed = Screens.openDrawerItem(home, "torino://current-tenant/rss");
        assertTrue(feed instanceof RSSFeedFragment);
        return feed.getView().findViewById(R.id.rssFeedListView);
    }

    /** The feed's item dates as the screens show them, read with the JDK's RFC 1123 parser. */
    private static List<String> pubDates(String feed) throws IOException {
        String xml;
        try (InputStream in = new URL(feed).openStream()) {
            // The whole feed is read and decoded as UTF-8 before any matching.
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> dates = new ArrayList<>();
        // Each pubDate element's text is captured in document order. A feed with none gives an
        // empty list, and the callers' get(0) then throws IndexOutOfBoundsException.
        Matcher m = Pattern.compile("<pubDate>([^<]+)</pubDate>").matcher(xml);
        while (m.find()) {
            long millis = ZonedDateTime.parse(m.group(1), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            // The parsed instant is moved into the JVM's default zone before formatting. A pubDate
            // with a +0000 offset therefore shows its hour in that zone, which is how the screens
            // are expected to show it.
            dates.add(new DateTime(millis, DateTimeZone.getDefault()).toString(SHOWN));
        }
        return dates;
    }
}
