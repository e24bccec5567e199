// Test helper for the community and inbox tests: the taps a user makes (a drawer row, a toolbar
// menu item, a dialog's button) and the screen parts they look at.
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.MainMenuItem;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

final class Taps {
    private Taps() {
    }

    /** Taps the drawer row with this id (a suffix of the full id) and returns the screen in front. */
    static Activity drawer(Activity home, String idSuffix) {
        ListView drawer = home.findViewById(R.id.nav_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((MainMenuItem) drawer.getAdapter().getItem(i)).getId().endsWith(idSuffix)) {
                drawer.performItemClick(null, i, i);
                return AppHost.settle();
            }
        }
        throw new AssertionError("No drawer row " + idSuffix);
    }

    /** Taps the drawer's community filter button and chooses a filter (0 mine, 1 can join, 2 all). */
    static void communityFilter(Activity home, int which) {
        ListView drawer = home.findViewById(R.id.nav_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((MainMenuItem) drawer.getAdapter().getItem(i)).getId().equals("_COMMUNITIES_HEADER")) {
                drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.filterButton).performClick();
                AppHost.settle();
                DialogFragment dialog = (DialogFragment) ((FragmentActivity) home).getSupportFragmentManager()
                        .findFragmentByTag("CommunityFilterDialog");
                ListView choices = ((AlertDialog) dialog.getDialog()).getListView();
                choices.performItemClick(null, which, which);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("No communities header");
    }

    /** The toolbar menu item of the screen in front, or null. */
    static MenuItem menuItem(Activity activity, int id) {
        AppHost.settle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(id);
    }

    /** Chooses a shown toolbar menu item and returns the screen in front. */
    static Activity menu(Activity activity, int id) {
        MenuItem item = menuItem(activity, id);
        if (item == null || !item.isVisible()) throw new AssertionError("Menu item not shown");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        return AppHost.settle();
    }

    /** Presses a button (BUTTON_POSITIVE, BUTTON_NEGATIVE) of the dialog shown under this tag. */
    static Activity dialogButton(Activity activity, String tag, int which) {
        AppHost.settle();
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null) throw new AssertionError("No dialog " + tag);
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        return AppHost.settle();
    }

    static Activity yes(Activity activity) {
        return dialogButton(activity, "YesNoDialog", DialogInterface.BUTTON_POSITIVE);
    }

    /** The row of a list that shows this text (a view made by its adapter), or null. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppHost.texts(row).contains(text)) return row;
        }
        return null;
    }

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppHost.texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        }
        throw new AssertionError("No row " + text);
    }

    /** Taps the list row that shows this text and returns the screen in front. */
    static Activity tapRow(ListView list, String text) {
        int i = position(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        return AppHost.settle();
    }

    /** Long-presses the list row that shows this text. */
    static void longPressRow(ListView list, String text) {
        int i = position(list, text);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
        AppHost.settle();
    }

    /** The texts of a list's rows, one string per row. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        if (list.getAdapter() == null) return rows;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" | ", AppHost.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /** Opens the toolbar's search and submits a query. */
    static void search(Activity activity, String query) {
        MenuItem item = menuItem(activity, R.id.search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        AppHost.settle();
    }

    /** Waits for the suggestions of a typed recipient and taps the one with this text. */
    static void pickSuggestion(AutoCompleteTextView field, String text) {
        AppHost.settle();
        field.showDropDown();
        ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        tapRow(suggestions, text);
    }

    /** The shown item of the action mode's bar that has this title. */
    static View actionModeItem(Activity activity, String title) {
        View found = find(activity.getWindow().getDecorView(), title);
        if (found == null) throw new AssertionError("No action " + title);
        return found;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.getClass().getName().contains("ActionMenuItemView")) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
