// Test helper for the start-up, organization and navigation tests: finds and taps a row of the
// home screen's drawer, picks a tenant and signs in on the login screen, answers a dialog as a
// user would, and waits for an expected screen.
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.MainMenuItem;
import net.rd.android.membercentric.model.Organization;

import java.util.ArrayList;
import java.util.List;

final class OrgSteps {
    private OrgSteps() {
    }

    static ListView drawer(Activity home) {
        return home.findViewById(R.id.nav_menu);
    }

    static List<MainMenuItem> rows(Activity home) {
        ListView drawer = drawer(home);
        List<MainMenuItem> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) rows.add((MainMenuItem) drawer.getAdapter().getItem(i));
        return rows;
    }

    static List<String> ids(Activity home) {
        List<String> ids = new ArrayList<>();
        for (MainMenuItem row : rows(home)) ids.add(row.getId());
        return ids;
    }

    static List<String> labels(Activity home) {
        List<String> labels = new ArrayList<>();
        for (MainMenuItem row : rows(home)) labels.add(row.getLabel());
        return labels;
    }

    /** Taps the first row with this id, else the first with this label. */
    static void tap(Activity home, String idOrLabel) {
        List<MainMenuItem> rows = rows(home);
        int position = -1;
        for (int i = 0; i < rows.size() && position < 0; i++) if (idOrLabel.equals(rows.get(i).getId())) position = i;
        for (int i = 0; i < rows.size() && position < 0; i++) if (idOrLabel.equals(rows.get(i).getLabel())) position = i;
        if (position < 0) throw new AssertionError("No drawer row " + idOrLabel + " in " + ids(home));
        drawer(home).performItemClick(null, position, position);
    }

    /** Presses a button of the dialog shown with this tag. */
    static void answer(Activity activity, String tag, int which) {
        AppHost.waitUntil(() -> dialog(activity, tag) != null && dialog(activity, tag).getDialog() != null);
        AlertDialog dialog = (AlertDialog) dialog(activity, tag).getDialog();
        dialog.getButton(which).performClick();
    }

    /** Launches the app with no org, taps the tenant's row on the org search and waits for its login. */
    static Activity pick(String tenant) {
        AppHost.launch();
        Activity search = settleOn(OrgSearchActivity.class);
        ListView orgs = search.findViewById(R.id.orgList);
        for (int i = 0; i < orgs.getAdapter().getCount(); i++) {
            if (((Organization) orgs.getAdapter().getItem(i)).getTenantCode().equals(tenant)) orgs.performItemClick(null, i, i);
        }
        return settleOn(LoginActivity.class);
    }

    /** Fills in the login screen and taps its login button. */
    static void signIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    /**
     * Settles until a screen of this type is in front (or the time is up), for chains of
     * background tasks: a task's result can reach the main looper just after one settle() ends.
     */
    static Activity settleOn(Class<? extends Activity> type) {
        long end = System.currentTimeMillis() + 20_000;
        Activity front = AppHost.settle();
        while (!type.isInstance(front) && System.currentTimeMillis() < end) front = AppHost.settle();
        return front;
    }

    /**
     * AppHost.signedIn, then the home screen alone in a fresh task. A late catalog broadcast can
     * make the splash start a second home screen under Robolectric, and AppHost does not clear the
     * task on finishAffinity, so a logout would bring the other one back.
     */
    static Activity home(String tenant, String user, String password) {
        AppHost.signedIn(tenant, user, password);
        AppHost.start(new Intent(AppHost.context(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        return settleOn(MainActivity.class);
    }

    static DialogFragment dialog(Activity activity, String tag) {
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE;
    static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
