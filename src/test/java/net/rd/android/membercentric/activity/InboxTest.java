/*
 * Covers the inbox: listing, searching and switching between messages, contact requests and
 * community invitations, then opening, composing, replying, forwarding, deleting, and accepting or
 * declining. Each test signs in through inbox, which opens the inbox drawer entry, and drives the
 * UI with the Taps and Reader helpers. Effects are then confirmed by a fresh server read through
 * NetworkManager (received, sent, requests, contacts), not by the list alone, so a change that
 * only updates the screen fails. Two tenants and several users are used, because some checks
 * involve both the acting user and another one.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.InboxMessage;
import net.rd.android.membercentric.model.Person;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J45–J56: the inbox, its items, writing, forwarding, deleting and answering requests. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void theInboxListsReceivedMessagesNewestFirstWithUnreadMarksAndSearches() {
        Activity home = inbox("harbor", "ada.lind", "Harbor-Ada-1");
        ListView list = home.findViewById(R.id.inboxMessagesListView);

        // Newest-first is checked through the relative positions of three known subjects rather
        // than the whole list.
        List<String> subjects = subjects(list);
        assertTrue(subjects.toString(), subjects.indexOf("Coastal data request") < subjects.indexOf("Site visit Thursday"));
        assertTrue(subjects.toString(), subjects.indexOf("Site visit Thursday") < subjects.indexOf("Slides from the meetup"));
        // Read rows keep the unread marker INVISIBLE, not GONE, so the two rows differ only in
        // that constant.
        assertEquals(View.VISIBLE, Taps.row(list, "Coastal data request").findViewById(R.id.inboxMessageItemUnread).getVisibility());
        assertEquals(View.INVISIBLE, Taps.row(list, "Slides from the meetup").findViewById(R.id.inboxMessageItemUnread).getVisibility());

        // The search word is not in the matching row's subject, so the match has to come from
        // another field. A query that matches nothing leaves the list empty.
        Taps.search(home, "overtopping");
        assertEquals(List.of("Coastal data request"), subjects(list));
        Taps.search(home, "no such words");
        assertEquals(List.of(), subjects(list));
    }

    @Test
    public void afterSwitchingListsSearchFindsTheShownItemsAndTheirRowsOpen() {
        Activity home = inbox("harbor", "ada.lind", "Harbor-Ada-1");
        ListView list = home.findViewById(R.id.inboxMessagesListView);

        home.findViewById(R.id.inboxButtonFriendRequests).performClick();
        AppHost.settle();
        // Search runs against the contact-request list now shown, not the messages list the screen
        // started on.
        Taps.search(home, "eli");
        assertEquals(List.of("Contact request from Eli Novak"), subjects(list));
        // Collapsing the search view ends the search, so the invitations list below is not
        // filtered by it.
        Taps.menuItem(home, R.id.search).collapseActionView();

        home.findViewById(R.id.inboxButtonCommunityInvitations).performClick();
        AppHost.settle();
        Activity detail = Taps.tapRow(list, "Ben Okafor invites you to join Board of Directors.");
        assertTrue(detail instanceof InboxDetailActivity);
        assertTrue(AppHost.texts(Reader.page(detail)).contains("Ben Okafor invites you to join Board of Directors."));
    }

    @Test
    public void theSentMenuShowsTheMessagesAndRequestsISent() {
        Activity home = inbox("harbor", "ada.lind", "Harbor-Ada-1");
        ListView list = home.findViewById(R.id.inboxMessagesListView);

        // The sent view retitles the action bar and shows recipients in its rows.
        Taps.menu(home, R.id.sent);
        assertEquals("Sent Items", ((AppCompatActivity) home).getSupportActionBar().getTitle());
        assertTrue(AppHost.texts(Taps.row(list, "Committee minutes")).contains("Ben Okafor"));
        assertTrue(subjects(list).toString(), subjects(list).contains("Welcome"));
        // GONE rather than INVISIBLE: the invitations button takes no space in the sent view.
        assertEquals(View.GONE, home.findViewById(R.id.inboxButtonCommunityInvitations).getVisibility());

        home.findViewById(R.id.inboxButtonFriendRequests).performClick();
        AppHost.settle();
        assertTrue(subjects(list).contains("Contact request to Cara Mendes"));
    }

    @Test
    public void aTappedMessageOpensPagesOnAndIsMarkedReadOnTheServer() {
        Activity home = inbox("harbor", "ada.lind", "Harbor-Ada-1");
        Activity detail = Taps.tapRow(home.findViewById(R.id.inboxMessagesListView), "Site visit Thursday");

        assertEquals("Site visit Thursday", ((AppCompatActivity) detail).getSupportActionBar().getTitle());
        assertTrue(AppHost.texts(Reader.page(detail)).contains("Can you join the North Quay site visit on Thursday at 9?"));
        // Opening the item must mark it read on the server, checked here through a fresh received
        // read.
        assertTrue(received("harbor", "Site visit Thursday").isRead());

        ViewPager pager = detail.findViewById(R.id.pager);
        // Moving one page on shows the next row in list order, matching the newest-first order
        // asserted in the first test. The title follows the page.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        AppHost.settle();
        assertEquals("Slides from the meetup", ((AppCompatActivity) detail).getSupportActionBar().getTitle());

        Reader.page(detail).findViewById(R.id.inboxMessageDetailHeaderContainer).performClick();
        // settle returns the front activity, here the sender's profile started by tapping the
        // header.
        Activity profile = AppHost.settle();
        assertTrue(profile instanceof UserProfileActivity);
        // The profile is chosen through the ContactKey extra, which carries the sender's key.
        assertEquals("a1000000-0000-4000-8000-000000000006", profile.getIntent().getStringExtra("ContactKey"));
    }

    @Test
    public void theComposeButtonSendsANewMessageToTheChosenContact() {
        Activity home = inbox("meadow", "tom.hughes", "Meadow-Tom-2");
        home.findViewById(R.id.fabCompose).performClick();
        Activity compose = AppHost.settle();
        AutoCompleteTextView to = compose.findViewById(R.id.composeRecipient);
        // Typed text alone is not a recipient; sending before a suggestion is picked must be
        // refused with a toast.
        to.setText("Mar");
        ((TextView) compose.findViewById(R.id.composeSubject)).setText("Shift cover");
        ((TextView) compose.findViewById(R.id.composeBody)).setText("Can you cover Friday?");

        Taps.menu(compose, R.id.send);
        assertEquals("Please choose a recipient from your contacts.", ShadowToast.getTextOfLatestToast());

        // Picking the suggestion binds the contact, after which send returns to MainActivity.
        Taps.pickSuggestion(to, "Maria Santos");
        assertTrue(Taps.menu(compose, R.id.send) instanceof MainActivity);
        assertEquals("Message sent.", ShadowToast.getTextOfLatestToast());
        // The server's sent list confirms both recipient and body, beyond the toast.
        InboxMessage sent = sent("meadow", "Shift cover");
        assertEquals("Maria Santos", sent.getToDisplayName());
        assertEquals("Can you cover Friday?", sent.getMessage());
    }

    @Test
    public void replyAnswersTheMessageAndTheSenderOfAnInvitation() {
        Activity home = inbox("harbor", "ada.lind", "Harbor-Ada-1");
        ListView list = home.findViewById(R.id.inboxMessagesListView);

        Activity detail = Taps.tapRow(list, "Slides from the meetup");
        detail.findViewById(R.id.fabReply).performClick();
        Activity compose = AppHost.settle();
        // A reply fills the recipient from the original sender and shows it as fixed "To:" text.
        assertTrue(AppHost.texts(compose).contains("To: Fatima Rahal"));
        ((TextView) compose.findViewById(R.id.composeBody)).setText("Thanks for the slides.");
        Taps.menu(compose, R.id.send);
        // No subject was typed, so the reply's subject is the original's prefixed with "RE: ".
        assertEquals("Fatima Rahal", sent("harbor", "RE: Slides from the meetup").getToDisplayName());
        // Closing the detail and settling returns to the home before the list is switched.
        detail.finish();
        AppHost.settle();

        home.findViewById(R.id.inboxButtonCommunityInvitations).performClick();
        AppHost.settle();
        detail = Taps.tapRow(list, "Ben Okafor invites you to join Board of Directors.");
        detail.findViewById(R.id.fabReply).performClick();
        compose = AppHost.settle();
        // Replying to an invitation addresses the person who sent it.
        assertTrue(AppHost.texts(compose).toString(), AppHost.texts(compose).contains("To: Ben Okafor"));
        Taps.menu(compose, R.id.send);
        // Unlike a message reply, no subject is filled in here, so send is refused until one is
        // typed.
        assertEquals("Please enter a subject.", ShadowToast.getTextOfLatestToast());
        ((TextView) compose.findViewById(R.id.composeSubject)).setText("About the board");
        Taps.menu(compose, R.id.send);
        assertEquals("Ben Okafor", sent("harbor", "About the board").getToDisplayName());
    }

    @Test
    public void replyToASentContactRequestGoesToItsRecipient() {
        Activity home = inbox("harbor", "ada.lind", "Harbor-Ada-1");
        Taps.menu(home, R.id.sent);
        home.findViewById(R.id.inboxButtonFriendRequests).performClick();
        AppHost.settle();
        // A sent contact request is opened from the request list of the sent view.
        Activity detail = Taps.tapRow(home.findViewById(R.id.inboxMessagesListView), "Contact request to Cara Mendes");

        detail.findViewById(R.id.fabReply).performClick();
        Activity compose = AppHost.settle();
        ((TextView) compose.findViewById(R.id.composeSubject)).setText("Our contact request");
        Taps.menu(compose, R.id.send);

        // The reply goes to the request's recipient, not to the signed-in user who sent it.
        assertEquals("Cara Mendes", sent("harbor", "Our contact request").getToDisplayName());
    }

    @Test
    public void forwardAsMessageStartsANewMessageWithTheQuotedItem() {
        Activity home = inbox("harbor", "ada.lind", "Harbor-Ada-1");
        Activity detail = Taps.tapRow(home.findViewById(R.id.inboxMessagesListView), "Slides from the meetup");

        detail.findViewById(R.id.fabFowardAsDirectMessage).performClick();
        Activity compose = AppHost.settle();
        // Forwarding prefills "FW: " plus the subject and leaves the recipient field visible for a
        // new choice.
        assertEquals("FW: Slides from the meetup", ((TextView) compose.findViewById(R.id.composeSubject)).getText().toString());
        AutoCompleteTextView to = compose.findViewById(R.id.composeRecipient);
        assertEquals(View.VISIBLE, to.getVisibility());
        to.setText("Ben");
        Taps.pickSuggestion(to, "Ben Okafor");
        Taps.menu(compose, R.id.send);

        InboxMessage forwarded = sent("harbor", "FW: Slides from the meetup");
        assertEquals("Ben Okafor", forwarded.getToDisplayName());
        // The original message text is quoted into the new body.
        assertTrue(forwarded.getMessage().contains("Here are the slides from last week's meetup."));
    }

    @Test
    public void forwardAsEmailHandsTheItemToTheMailAppOrSaysThereIsNone() {
        Activity home = inbox("harbor", "ada.lind", "Harbor-Ada-1");
        Activity detail = Taps.tapRow(home.findViewById(R.id.inboxMessagesListView), "Site visit Thursday");

        detail.findViewById(R.id.fabForwardAsEmail).performClick();
        Intent mail = AppHost.nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("FW: Site visit Thursday", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body carries the sender's name on its own line, followed by the message text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Ben Okafor\n"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Can you join the North Quay site visit on Thursday at 9?"));

        // From here startActivity throws for intents nothing resolves, so the same tap must end in
        // the no-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        detail.findViewById(R.id.fabForwardAsEmail).performClick();
        assertEquals("No app on this device can do that.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteOnAMessagesPageRemovesItAfterConfirmation() {
        Activity home = inbox("harbor", "ben.okafor", "Harbor-Ben-2");
        ListView list = home.findViewById(R.id.inboxMessagesListView);
        Activity detail = Taps.tapRow(list, "Committee minutes");

        detail.findViewById(R.id.fabDelete).performClick();
        // Pressing the negative button of the YesNoDialog must keep the detail in front and the
        // message on the server.
        Taps.dialogButton(detail, "YesNoDialog", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppHost.front() == detail && received("harbor", "Committee minutes") != null);

        detail.findViewById(R.id.fabDelete).performClick();
        // Taps.yes confirms and returns the front activity, which must be the home.
        assertTrue(Taps.yes(detail) instanceof MainActivity);
        assertNull(received("harbor", "Committee minutes"));
        // The row must also leave the home list, not only the server.
        assertNull(Taps.row(list, "Committee minutes"));
    }

    @Test
    public void longPressSelectsMessagesToMarkReadOrDeleteTogether() {
        Activity home = inbox("meadow", "maria.santos", "Meadow-Maria-1");
        ListView list = home.findViewById(R.id.inboxMessagesListView);

        // A long press starts selection, and the tap that follows on another row adds that row to
        // the selection instead of opening it.
        Taps.longPressRow(list, "Rota swap");
        Taps.tapRow(list, "Workshop");
        assertTrue(((CheckBox) Taps.row(list, "Rota swap").findViewById(R.id.checkbox)).isChecked());
        // The action mode item acts on every selected row at once, and both the unread marker and
        // the server reflect it.
        Taps.actionModeItem(home, "Mark as read").performClick();
        AppHost.settle();
        assertEquals(View.INVISIBLE, Taps.row(list, "Rota swap").findViewById(R.id.inboxMessageItemUnread).getVisibility());
        assertTrue(received("meadow", "Rota swap").isRead());

        // Both rows are selected again before Delete, which must remove each of them from the
        // server and the row from the list.
        Taps.longPressRow(list, "Rota swap");
        Taps.tapRow(list, "Workshop");
        Taps.actionModeItem(home, "Delete").performClick();
        AppHost.settle();
        assertNull(received("meadow", "Rota swap"));
        assertNull(received("meadow", "Workshop"));
        assertNull(Taps.row(list, "Rota swap"));
    }

    @Test
    public void aContactRequestCanBeAcceptedOrDeclined() {
        Activity home = inbox("meadow", "maria.santos", "Meadow-Maria-1");
        home.findViewById(R.id.inboxButtonFriendRequests).performClick();
        AppHost.settle();
        Activity detail = Taps.tapRow(home.findViewById(R.id.inboxMessagesListView), "Contact request from June Park");

        // Confirm on a contact request accepts it and returns to the home with a toast.
        Reader.page(detail).findViewById(R.id.inboxMessageDetailButtonConfirm).performClick();
        assertTrue(AppHost.settle() instanceof MainActivity);
        assertEquals("Contact request accepted.", ShadowToast.getTextOfLatestToast());
        // Afterwards the tenant has no pending requests, and the requester's key is among the
        // contacts.
        assertTrue(requests("meadow").isEmpty());
        assertTrue(contacts("meadow").contains("c1000000-0000-4000-8000-000000000003"));

        // Declining is checked as a different user in the other tenant.
        home = inbox("harbor", "ben.okafor", "Harbor-Ben-2");
        home.findViewById(R.id.inboxButtonFriendRequests).performClick();
        AppHost.settle();
        detail = Taps.tapRow(home.findViewById(R.id.inboxMessagesListView), "Contact request from Dunmore Marine Ltd");
        Reader.page(detail).findViewById(R.id.inboxMessageDetailButtonReject).performClick();
        assertTrue(AppHost.settle() instanceof MainActivity);
        assertEquals("Contact request declined.", ShadowToast.getTextOfLatestToast());
        assertFalse(requests("harbor").contains("Dunmore Marine Ltd"));
        // A declined requester appears neither among the pending requests nor in the contacts.
        assertFalse(contacts("harbor").contains("a1000000-0000-4000-8000-000000000004"));
    }

    @Test
    public void aCommunityInvitationCanBeAcceptedOrDeclined() {
        Activity home = inbox("meadow", "maria.santos", "Meadow-Maria-1");
        home.findViewById(R.id.inboxButtonCommunityInvitations).performClick();
        AppHost.settle();
        Activity detail = Taps.tapRow(home.findViewById(R.id.inboxMessagesListView), "June Park invites you to join Education Council.");

        Reader.page(detail).findViewById(R.id.inboxMessageDetailButtonConfirm).performClick();
        assertTrue(AppHost.settle() instanceof MainActivity);
        assertEquals("Invitation accepted.", ShadowToast.getTextOfLatestToast());
        // Acceptance is checked through CommunityTest.mine for the tenant.
        assertTrue(CommunityTest.mine("meadow").contains("Education Council"));

        // The decline is done by signing in again as a second meadow user.
        home = inbox("meadow", "tom.hughes", "Meadow-Tom-2");
        home.findViewById(R.id.inboxButtonCommunityInvitations).performClick();
        AppHost.settle();
        ListView list = home.findViewById(R.id.inboxMessagesListView);
        detail = Taps.tapRow(list, "June Park invites you to join Education Council.");
        Reader.page(detail).findViewById(R.id.inboxMessageDetailButtonReject).performClick();
        assertTrue(AppHost.settle() instanceof MainActivity);
        assertEquals("Invitation declined.", ShadowToast.getTextOfLatestToast());
        assertFalse(CommunityTest.mine("meadow").contains("Education Council"));
        // The declined invitation's row is gone from the list of the home that was returned to.
        assertNull(Taps.row(list, "June Park invites you to join Education Council."));
    }

    /**
     * Signs in and opens the drawer entry named by the inbox path, returning the home activity the
     * tests drive. The third argument is passed as the password.
     */
    private static Activity inbox(String tenant, String user, String password) {
        Activity home = AppHost.signedIn(tenant, user, password);
        Taps.drawer(home, "/inbox");
        return home;
    }

    /** The first texts (subjects, titles) of a list's item rows, in order. */
    private static List<String> subjects(ListView list) {
        List<String> subjects = new ArrayList<>();
        // Rows without the " | " separator are skipped. For a row "Rota swap | x" the subject
        // taken is "Rota swap", the text before the first separator.
        for (String row : Taps.rows(list)) if (row.contains(" | ")) subjects.add(row.substring(0, row.indexOf(" | ")));
        return subjects;
    }

    /** A received message in a fresh read from the server, or null. */
    private static InboxMessage received(String tenant, String subject) {
        return message(tenant, subject, false);
    }

    /** A sent message in a fresh read from the server, or null. */
    private static InboxMessage sent(String tenant, String subject) {
        return message(tenant, subject, true);
    }

    private static InboxMessage message(String tenant, String subject, boolean sent) {
        // Reads the tenant's inbox from the server with both middle arguments null and the sent
        // flag choosing the box. The first exact subject match wins, and null means no such
        // message, which the delete tests rely on.
        for (Object o : (List<?>) NetworkManager.getInstance().getInboxMessages(AppHost.context(), tenant, null, null, sent).data) {
            if (((InboxMessage) o).getSubject().equals(subject)) return (InboxMessage) o;
        }
        return null;
    }

    private static List<String> requests(String tenant) {
        List<String> names = new ArrayList<>();
        // Names are read fresh from the server with getFriendRequests, so an accepted or declined
        // request must no longer appear.
        for (Object o : (List<?>) NetworkManager.getInstance().getFriendRequests(AppHost.context(), tenant, false).data) {
            names.add(((FriendRequest) o).getDisplayName());
        }
        return names;
    }

    /** The contact keys of my contacts in a fresh read from the server. */
    private static List<String> contacts(String tenant) {
        List<String> names = new ArrayList<>();
        // Each Person's id is collected, so callers compare against contact keys.
        for (Object o : (List<?>) NetworkManager.getInstance().getContacts(AppHost.context(), tenant, false, true).data) {
            names.add(((Person) o).getId());
        }
        return names;
    }
}
