// Test helper for the library and blog tests: a signed-in member, with the own contact key the
// login screen stores (AppHost.signedIn leaves it out), and the home screen's drawer.
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.MainMenuItem;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

final class Reader {
    private Reader() {
    }

    /** Signs in as LoginActivity leaves it (the own contact key too) and lands on the home screen. */
    static Activity signIn(String tenant, String user, String password) {
        Activity home = AppHost.signedIn(tenant, user, password);
        String profile = (String) NetworkManager.getInstance().getUserProfileJson(home, tenant, null, false, true).data;
        try {
            PreferencesManager.setSelfContactKey(home, tenant, new JSONObject(profile).getString("ContactKey"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return home;
    }

    /**
     * AppHost.settle(), and then, while the screen in front shows its loading dialog, waits for the
     * load to end and settles again (a load can start after settle stops, e.g. once the drawer has
     * closed); at last the main looper's due tasks run once more, since a background task that
     * ended during settle's last pause has posted its result, which settle leaves queued.
     */
    static Activity settle() {
        AppHost.settle();
        while (loading()) {
            AppHost.waitUntil(() -> !loading());
            AppHost.settle();
        }
        AppHost.waitUntil(() -> true);
        return AppHost.front();
    }

    private static boolean loading() {
        Activity front = AppHost.front();
        return front instanceof FragmentActivity
                && ((FragmentActivity) front).getSupportFragmentManager().findFragmentByTag("LoadingDialog") != null;
    }

    /**
     * Whether the condition holds, now or before AppHost's wait times out (the main looper and the
     * background work run on meanwhile): for what an action's background task shows when done.
     */
    static boolean eventually(BooleanSupplier condition) {
        try {
            AppHost.waitUntil(condition);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Whether the view shows (or comes to show) the text; or no longer shows it, for shown false. */
    static boolean shows(View view, String text, boolean shown) {
        return eventually(() -> AppHost.texts(view).contains(text) == shown);
    }

    /** Whether the latest toast is (or comes to be) this text. */
    static boolean toast(String text) {
        return eventually(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the drawer item with this id (e.g. "torino://current-tenant/library") and settles. */
    static Activity drawer(Activity home, String id) {
        ListView drawer = home.findViewById(R.id.nav_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((MainMenuItem) drawer.getAdapter().getItem(i)).getId().equals(id)) {
                drawer.performItemClick(null, i, i);
                return settle();
            }
        }
        throw new AssertionError("No drawer item " + id);
    }

    /** Taps the first shown view below root whose text is this one (its nearest clickable parent, or its row in a list). */
    static Activity tap(View root, String text) {
        click(root, text);
        return settle();
    }

    /** As tap, without settling (so that AppHost.nextStarted() still holds what it started). */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("No view shows '" + text + "' in " + AppHost.texts(root));
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The options menu item with this id, as the activity shows it now. */
    static MenuItem menuItem(Activity activity, int id) {
        activity.invalidateOptionsMenu();
        settle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Robolectric keeps no options menu for some activities; their toolbar holds it then.
        if (menu == null) menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(id);
    }

    /** Selects the options menu item with this id and settles. */
    static Activity menu(Activity activity, int id) {
        MenuItem item = menuItem(activity, id);
        if (item == null || !item.isVisible()) throw new AssertionError("No menu item shown for id " + id);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        return settle();
    }

    /** Opens the search action view, submits the query and settles. */
    static void search(Activity activity, String query) {
        MenuItem item = menuItem(activity, R.id.search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        settle();
    }

    /** Types into the latest text-input dialog (an AlertDialog with an EditText) and confirms it. */
    static void enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Answers Yes in the shown YesNoDialog. */
    static void yes(Activity activity) {
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("YesNoDialog");
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static void back(Activity activity) {
        activity.finish();
        settle();
    }

    /** The view of the resumed page of a detail pager (the page shown). */
    static View page(Activity activity) {
        for (Fragment pager : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            for (Fragment f : pager.getChildFragmentManager().getFragments()) {
                if (f.isResumed()) return f.getView();
            }
        }
        throw new AssertionError("No page shown");
    }
}
