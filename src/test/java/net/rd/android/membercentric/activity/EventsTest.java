/*
 * Drives the events screens under Robolectric: each test signs in, opens the events drawer item,
 * and checks the list rows, a detail page's texts and WebView HTML, or the intents that the detail
 * menu starts. Expected dates are never typed out. They are formatted from the Event objects
 * ApplicationManager holds after loading, so the checks follow the times the app parsed. Started
 * intents are read with AppHost.nextStarted, and the no-app cases are forced with Robolectric's
 * checkActivities.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.fragment.EventsFragment;
import net.rd.android.membercentric.model.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J59 upcoming events, J60 an event's details, J61 add it to my calendar, J62 e-mail it. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Joda pattern for list rows and e-mail text: full month name, day, year, then 12-hour time
     * with an AM/PM marker.
     */
    private static final String FULL = "MMMM d, yyyy, h:mm a";

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void theListShowsUpcomingEventsWithTheirDatesAndPlaces() {
        ListView list = eventList();
        String rows = Screens.rows(list);
        // The test expects at least one stored event to be left out of the list, matching the
        // "upcoming" in its name.
        assertFalse(rows, rows.contains("Winter Lecture"));
        assertTrue(rows, rows.contains("Coastal Resilience Webinar"));
        assertTrue(rows, rows.contains("North Quay Gate 4, Harborton"));

        // Over two days: both ends in full
        Event conference = event("Harbor Engineering Conference");
        // Built from the parsed Event rather than literal text, so the expectation is rendered in
        // whatever zone the Joda DateTime carries.
        String span = conference.getStart().toString(FULL) + " - " + conference.getEnd().toString(FULL);
        // Each row is expected as its texts in brackets, comma-separated, in this order: title,
        // start-to-end span, place.
        assertTrue(rows, rows.contains("[Harbor Engineering Conference, " + span + ", Harbor Convention Centre, 1 Quay Street, Harborton]"));
    }

    @Test
    public void leavingDuringTheFirstLoadLoadsAgainOnReturn() {
        Activity home = Screens.home("harbor", "ada.lind", "Harbor-Ada-1");
        // The drawer item is opened inside leaveWhileLoading, so the first load is interrupted by
        // leaving the app. The lines below check that coming back shows a filled list.
        AppHost.leaveWhileLoading(() -> Screens.openDrawerItem(home, "torino://current-tenant/events"));
        Fragment events = Screens.content(home);
        // After the return, no fragment may remain under the LoadingDialog tag; a dialog left over
        // from the interrupted load would fail here.
        assertNull(((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        String rows = Screens.rows(events.getView().findViewById(R.id.eventsListView));
        assertTrue(rows, rows.contains("Coastal Resilience Webinar"));
    }

    @Test
    public void anEventShowsItsTimesPlaceAndDescriptionWithItsLinks() {
        Activity detail = Screens.tapRow(eventList(), "Harbor Engineering Conference");
        assertTrue(detail instanceof EventDetailActivity);

        View page = Screens.currentPage(detail).getView();
        List<String> texts = AppHost.texts(page);
        Event conference = event("Harbor Engineering Conference");
        assertTrue(texts.toString(), texts.contains("Harbor Engineering Conference"));
        // The detail page uses its own pattern, with a quoted literal 'at' between date and time,
        // unlike FULL.
        assertTrue(texts.toString(), texts.contains(conference.getStart().toString("MMMM d, yyyy 'at' h:mm a")));
        assertTrue(texts.toString(), texts.contains(conference.getEnd().toString("MMMM d, yyyy 'at' h:mm a")));
        assertTrue(texts.toString(), texts.contains("Harbor Convention Centre, 1 Quay Street, Harborton"));

        WebView body = page.findViewById(R.id.eventDetailBody);
        // Robolectric's WebView shadow keeps the data last passed to loadDataWithBaseURL, which is
        // the HTML the page built for the description.
        String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Two days of talks on ports, bridges and coastal works."));
        // The registration URL must appear as an anchor's href, directly followed by the link text
        // Register.
        assertTrue(html, html.contains(conference.getRegistrationUrl() + "\">Register</a>"));

        // Calling the WebViewClient directly stands in for a tap on the link inside the page.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, conference.getRegistrationUrl());
        Uri link = AppHost.nextStarted().getData();
        // The opened URL must extend the registration URL with "&", so the extra query parameters
        // come after the ones it already has. Its ssoToken must equal the auth token stored for
        // the tenant.
        assertTrue(link.toString(), link.toString().startsWith(conference.getRegistrationUrl() + "&"));
        assertEquals(PreferencesManager.getAuthToken(detail, "harbor").getToken(), link.getQueryParameter("ssoToken"));

        // The site visit before it takes no registration
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
        // Settle after changing pages so the new page's view exists before it is read.
        AppHost.settle();
        page = Screens.currentPage(detail).getView();
        assertTrue(AppHost.texts(page).contains("Site visit: North Quay"));
        html = shadowOf((WebView) page.findViewById(R.id.eventDetailBody)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("More information"));
        assertFalse(html, html.contains("Register"));
    }

    @Test
    public void addToCalendarHandsTheEventToTheCalendar() {
        Activity detail = Screens.tapRow(eventList(), "Coastal Resilience Webinar");
        Event webinar = event("Coastal Resilience Webinar");

        // clickMenuItem returns true when the activity reports that it handled the item.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.addToCalendar));
        Intent calendar = AppHost.nextStarted();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        // The calendar request is an edit intent for a single calendar event item, with times,
        // title, place and description passed as extras.
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        // getLongExtra defaults to 0, so a missing extra fails against the event's real epoch
        // millis.
        assertEquals(webinar.getStart().getMillis(), calendar.getLongExtra("beginTime", 0));
        assertEquals(webinar.getEnd().getMillis(), calendar.getLongExtra("endTime", 0));
        assertEquals("Coastal Resilience Webinar", calendar.getStringExtra("title"));
        assertEquals("Online", calendar.getStringExtra("eventLocation"));
        // The description is handed over with its HTML paragraph tags intact.
        assertEquals("<p>Online session on designing for sea-level rise.</p>", calendar.getStringExtra("description"));
    }

    @Test
    public void withNoCalendarAppTheUserIsTold() {
        Activity detail = Screens.tapRow(eventList(), "Coastal Resilience Webinar");
        // The detail is opened first so its own start is unaffected. From here on, Robolectric
        // throws ActivityNotFoundException from startActivity when nothing resolves the intent,
        // and that is how the app's no-app toast is reached.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(shadowOf(detail).clickMenuItem(R.id.addToCalendar));
        assertEquals("No app on this device can do that.", ShadowToast.getTextOfLatestToast());

        // Nor one for a phone number in the description
        ShadowToast.reset();
        WebView body = Screens.currentPage(detail).getView().findViewById(R.id.eventDetailBody);
        // A tel: link from the description goes through the same WebViewClient path and must fail
        // the same way.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "tel:+15550100");
        assertEquals("No app on this device can do that.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailSendsTheEventsTitleTimesAndPlace() {
        Activity detail = Screens.tapRow(eventList(), "Site visit: North Quay");
        Event visit = event("Site visit: North Quay");

        assertTrue(shadowOf(detail).clickMenuItem(R.id.email));
        Intent mail = AppHost.nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Site visit: North Quay", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body opens with the title and a blank line, then Start, End and Place lines, each
        // ending in a newline.
        assertTrue(text, text.startsWith("Site visit: North Quay\n\n"));
        assertTrue(text, text.contains("Start: " + visit.getStart().toString(FULL) + "\n"));
        assertTrue(text, text.contains("End: " + visit.getEnd().toString(FULL) + "\n"));
        assertTrue(text, text.contains("Place: North Quay Gate 4, Harborton\n"));
    }

    /**
     * Signs in as the harbor user and opens the events drawer item. It fails early if the content
     * shown is not an EventsFragment.
     */
    private static ListView eventList() {
        Activity home = Screens.home("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment events = Screens.openDrawerItem(home, "torino://current-tenant/events");
        assertTrue(events instanceof EventsFragment);
        return events.getView().findViewById(R.id.eventsListView);
    }

    /** The event as the app read it from the server. */
    private static Event event(String title) {
        // Linear scan of the events the app loaded; the first exact title match wins.
        for (Event e : ApplicationManager.getInstance().getEvents()) {
            if (e.getTitle().equals(title)) return e;
        }
        // An AssertionError names the missing title instead of letting a null reach the callers'
        // getStart calls.
        throw new AssertionError("No event " + title);
    }
}
