/*
 * Robolectric tests that sign a member into the harbor organization and open the own profile and
 * the people screen from the drawer. They check the profile's texts, the contact list and
 * directory search results, and which contact button a member's profile offers. They also check
 * that a contact request and a confirmed contact removal both reach the server. The helpers below
 * read names from the people list's adapter, tap a row and return the screen that settles in
 * front, test a view's visibility, and press a button on the YesNoDialog.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.fragment.PeopleFragment;
import net.rd.android.membercentric.fragment.UserProfileFragment;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.Person;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J23–J27: profiles, contacts and the member directory. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    /**
     * JUnit runs this before every test method, so AppHost.prepare is called once per test.
     */
    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void myProfileFromTheDrawerShowsMeWithoutContactActions() {
        Activity home = Member.signIn("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment profile = Member.drawer(home, "user-profile");

        // Member.drawer returns the content fragment, so its type proves which screen the drawer
        // item opened.
        assertTrue(profile instanceof UserProfileFragment);
        List<String> texts = AppHost.texts(profile.getView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Ada Lind", "Principal Engineer, Lind Structural", "ada.lind@example.org")));
        // On the own profile the whole container of contact buttons is GONE, not just its buttons,
        // so the check covers every action it holds.
        assertEquals(View.GONE, profile.getView().findViewById(R.id.profileButtonsContainer).getVisibility());
    }

    @Test
    public void myProfileLeftWhileLoadingShowsOnReturn() {
        Activity home = Member.signIn("harbor", "ada.lind", "Harbor-Ada-1");
        // The drawer tap runs inside AppHost.leaveWhileLoading, and the wait then polls the home
        // screen's texts, so the test fails only if the job title never appears after the return.
        AppHost.leaveWhileLoading(() -> Taps.drawer(home, "user-profile"));
        AppHost.waitUntil(() -> AppHost.texts(home).contains("Principal Engineer, Lind Structural"));
    }

    @Test
    public void peopleListsMyContactsAndFindsMembersInTheDirectory() {
        Activity home = Member.signIn("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment people = Member.drawer(home, "people");

        assertTrue(people instanceof PeopleFragment);
        // Before any search the list holds contacts only, so a member who is not a contact must be
        // absent.
        assertTrue(rows(people).containsAll(List.of("Ben Okafor", "Fatima Rahal")));
        assertFalse(rows(people).contains("Cara Mendes"));

        Taps.search(home, "example.org");
        // assertEquals on lists compares order too, so a change in how directory matches are
        // sorted fails here; the signed-in member appears among her own results.
        assertEquals(List.of("Ada Lind", "Cara Mendes", "Eli Novak", "Ben Okafor", "Fatima Rahal"), rows(people));

        Taps.search(home, "nobody here");
        // A query with no match leaves the adapter empty and the fragment shows the
        // PeopleNoResults string instead.
        assertTrue(rows(people).isEmpty());
        assertTrue(AppHost.texts(people.getView()).contains(home.getString(R.string.PeopleNoResults)));
    }

    @Test
    public void aMembersProfileOpensFromTheirRowAndOffersWhatFitsThem() {
        Activity home = Member.signIn("harbor", "ada.lind", "Harbor-Ada-1");
        Fragment people = Member.drawer(home, "people");

        // A contact's profile offers removal but not a new request.
        Activity contact = tap(people, "Ben Okafor");
        assertTrue(contact instanceof UserProfileActivity);
        assertTrue(AppHost.texts(contact).containsAll(List.of("Ben Okafor", "Bridge Engineer, Okafor & Partners", "ben.okafor@example.org")));
        assertTrue(shown(contact, R.id.profileRemoveContact));
        assertFalse(shown(contact, R.id.profileSendContactRequest));

        // Finishing the profile and settling brings the home screen back before searching, since
        // the search acts on the activity in front.
        contact.finish();
        AppHost.settle();
        // The search narrows the list so the non-contact's row exists to be tapped.
        Taps.search(home, "novak");
        Activity other = tap(people, "Eli Novak");
        assertTrue(AppHost.texts(other).containsAll(List.of("Eli Novak", "Coastal Engineer, Coastline Consulting")));
        assertTrue(shown(other, R.id.profileSendContactRequest));
        assertFalse(shown(other, R.id.profileRemoveContact));
    }

    @Test
    public void aContactRequestFromAProfileReachesTheServer() {
        // A different member signs in, so the request goes to someone who is not yet their
        // contact.
        Activity home = Member.signIn("harbor", "ben.okafor", "Harbor-Ben-2");
        Fragment people = Member.drawer(home, "people");
        Taps.search(home, "fatima");
        Activity profile = tap(people, "Fatima Rahal");

        profile.findViewById(R.id.profileSendContactRequest).performClick();
        // Settling lets the request's work and its toast finish before the assertions read them.
        AppHost.settle();

        assertEquals(profile.getString(R.string.ProfileContactRequestSent), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(profile, R.id.profileSendContactRequest));
        List<String> sent = new ArrayList<>();
        // The sent requests are read back through NetworkManager rather than the screen, so the
        // check proves the request reached the server.
        for (Object r : (List<?>) NetworkManager.getInstance().getFriendRequests(profile, "harbor", true).data) {
            sent.add(((FriendRequest) r).getDisplayName());
        }
        assertTrue(sent.toString(), sent.contains("Fatima Rahal"));
    }

    @Test
    public void removingAContactAsksFirstThenDropsThemFromMyContacts() {
        Activity home = Member.signIn("harbor", "ben.okafor", "Harbor-Ben-2");
        Fragment people = Member.drawer(home, "people");
        // tap asserts the row exists, so this also checks that this member is a contact before any
        // search.
        Activity profile = tap(people, "Eli Novak");

        profile.findViewById(R.id.profileRemoveContact).performClick();
        AppHost.settle();
        // Answering No must keep the contact, so the remove button stays shown.
        answer(profile, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(profile, R.id.profileRemoveContact));

        profile.findViewById(R.id.profileRemoveContact).performClick();
        AppHost.settle();
        answer(profile, DialogInterface.BUTTON_POSITIVE);

        assertEquals(profile.getString(R.string.ProfileContactRemoved), ShadowToast.getTextOfLatestToast());
        // Once removed, the profile offers a contact request again.
        assertTrue(shown(profile, R.id.profileSendContactRequest));
        profile.finish();
        AppHost.settle();
        // Opening People again from the drawer rebuilds the list, so the check shows the removal
        // lasts beyond the profile screen.
        List<String> contacts = rows(Member.drawer(home, "people"));
        assertTrue(contacts.contains("Ada Lind"));
        assertFalse(contacts.contains("Eli Novak"));
    }

    /**
     * Reads the adapter's Person items rather than row views. trim drops the joining space when a
     * name part is empty, e.g. "" and "Rahal" give "Rahal".
     */
    private static List<String> rows(Fragment people) {
        ListView list = people.getView().findViewById(R.id.membersListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Person p = (Person) list.getAdapter().getItem(i);
            names.add((p.getFirstName() + " " + p.getLastName()).trim());
        }
        return names;
    }

    /** Taps the row of a person and returns the screen that opens. */
    private static Activity tap(Fragment people, String name) {
        ListView list = people.getView().findViewById(R.id.membersListView);
        // indexOf gives -1 for a missing name, which fails the assertion with that name as its
        // message.
        int i = rows(people).indexOf(name);
        assertTrue(name, i >= 0);
        // getView with no recycled view builds a fresh row to hand to performItemClick, which
        // calls the list's item listener with position and id both set to i.
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, i);
        // Returns AppHost.settle()'s result, the activity in front once the tap's work has run.
        return AppHost.settle();
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Answers the YesNoDialog in front. */
    private static void answer(Activity activity, int button) {
        // The dialog is looked up by its fragment tag; the button constant picks which answer is
        // clicked.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("YesNoDialog");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        AppHost.settle();
    }
}
