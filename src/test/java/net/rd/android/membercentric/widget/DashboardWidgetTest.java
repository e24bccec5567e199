/*
 * Tests the dashboard widget in three places: the drawer's info screen, the settings screen that
 * picks which item types to show, and the home-screen widget under Robolectric's
 * ShadowAppWidgetManager. Chosen item types are read back from the dashboardWidgetItemDao rows for
 * a tenant code. The tenant a widget belongs to is read from PreferencesManager. A widget row tap
 * is followed by starting the intent it fires, to show that it opens MainActivity on the matching
 * screen.
 */
package net.rd.android.membercentric.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import net.rd.android.membercentric.AppHost;
import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.Drawer;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.DashboardWidgetSettingsActivity;
import net.rd.android.membercentric.activity.LoaderActivity;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.activity.WebviewActivity;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.fragment.DashboardWidgetInfoFragment;
import net.rd.android.membercentric.fragment.InboxFragment;
import net.rd.android.membercentric.room.DashboardWidgetItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J92 the widget's instructions, J93 its items, J94 the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class DashboardWidgetTest {
    /**
     * Bundled asset page that the Get Started button must load in the web view.
     */
    private static final String URL = "file:///android_asset/help_html/widget_installation_instructions.html";

    private Context context;

    @Before
    public void setUp() {
        AppHost.prepare();
        context = AppHost.context();
    }

    @Test
    public void getStartedShowsTheInstallationInstructions() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        // Drawer.tap picks the drawer row by this id suffix, and the info fragment becomes home's
        // content.
        Drawer.tap(home, "dashboard-widget");
        assertTrue(Drawer.content(home) instanceof DashboardWidgetInfoFragment);

        home.findViewById(R.id.getStarted).performClick();
        Activity page = AppHost.settle();
        assertTrue(page instanceof WebviewActivity);
        assertEquals(context.getString(R.string.WidgetInstructionsTitle), page.getIntent().getStringExtra("Title"));
        WebView webView = page.findViewById(R.id.webview);
        // The web view's last loaded URL proves the instructions page was loaded, not just that
        // the activity opened.
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void configureSavesTheChosenItemsOfTheOrganization() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        Drawer.tap(home, "dashboard-widget");
        home.findViewById(R.id.configure).performClick();
        Activity settings = AppHost.settle();
        assertTrue(settings instanceof DashboardWidgetSettingsActivity);
        List<CheckBox> boxes = checkBoxes(settings);
        // The harbor tenant offers four item types, and all start checked.
        assertEquals(4, boxes.size());
        for (CheckBox box : boxes) assertTrue(box.getText().toString(), box.isChecked());

        // Boxes 0 to 3 stand for types 1 to 4, so clearing boxes 1 and 3 leaves types 1 and 3 to
        // be saved.
        boxes.get(1).performClick(); // discussions
        boxes.get(3).performClick(); // events
        // Menu.FIRST is the settings screen's save item. Saving returns to MainActivity.
        shadowOf(settings).clickMenuItem(Menu.FIRST);
        assertTrue(AppHost.settle() instanceof MainActivity);
        assertEquals(List.of(1, 3), itemTypes("harbor"));
    }

    @Test
    public void savingWithNoItemChosenIsRefused() {
        Activity home = AppHost.signedIn("harbor", "ada.lind", "Harbor-Ada-1");
        Drawer.tap(home, "dashboard-widget");
        home.findViewById(R.id.configure).performClick();
        Activity settings = AppHost.settle();
        // Every box starts checked, so clicking each one clears them all.
        for (CheckBox box : checkBoxes(settings)) box.performClick();

        shadowOf(settings).clickMenuItem(Menu.FIRST);
        assertEquals(context.getString(R.string.DashboardWidgetSettingsNoneSelected), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        // The refused save leaves the stored types at 1 to 4.
        assertEquals(List.of(1, 2, 3, 4), itemTypes("harbor"));
    }

    @Test
    public void theWidgetShowsTheOrganizationsItemsAndOpensThem() {
        AppHost.signedIn("meadow", "maria.santos", "Meadow-Maria-1");
        int unread = PreferencesManager.getUnreadMessageCount(context, "meadow");
        // A non-zero unread count makes the widget show a number next to the inbox label.
        assertTrue(unread > 0);

        // The launcher adds the widget and opens its configure activity
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = widgets.createWidget(DashboardWidgetProvider.class, R.layout.dashboard_widget);
        // Starts the configure screen the way a launcher would, passing the new widget's id in
        // EXTRA_APPWIDGET_ID.
        Activity configure = AppHost.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(context, DashboardWidgetSettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(configure).clickMenuItem(Menu.FIRST);
        AppHost.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // Saving ties the widget id to the signed-in tenant and returns RESULT_OK.
        assertEquals("meadow", PreferencesManager.getTenantCodeForWidget(context, widgetId));

        View widget = widgets.getViewFor(widgetId);
        // The widget's texts, in order: the organization name, the inbox label followed by the
        // unread count, then the discussions, announcements and events labels.
        assertEquals(List.of("Meadow Nurses", context.getString(R.string.InboxActivityLabel), String.valueOf(unread),
                context.getString(R.string.DiscussionsActivityLabel), context.getString(R.string.AnnouncementsActivityLabel),
                context.getString(R.string.WidgetItemEvents)), AppHost.texts(widget));

        assertTrue(Drawer.content(open(widget, 0, "torino://current-tenant/inbox")) instanceof InboxFragment);
    }

    @Test
    public void aWidgetAddedBeforeSigningInIsNotKept() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = widgets.createWidget(DashboardWidgetProvider.class, R.layout.dashboard_widget);
        Activity configure = AppHost.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(context, DashboardWidgetSettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));

        // With no one signed in, the configure screen finishes at once with RESULT_CANCELED and a
        // toast, and the widget shows only the app name.
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
        assertEquals(context.getString(R.string.DashboardWidgetSettingsNoOrg), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(context.getString(R.string.app_name)), AppHost.texts(widgets.getViewFor(widgetId)));
    }

    /** Taps a widget row: the app opens at that row's screen. */
    private static Activity open(View widget, int row, String item) {
        ((LinearLayout) widget.findViewById(R.id.widgetItems)).getChildAt(row).performClick();
        // Robolectric only records started intents, so the one the tap fired is read here and then
        // started by hand below.
        Intent intent = AppHost.nextStarted();
        // A widget tap goes through LoaderActivity, carrying the tenant code and the target
        // screen's menu id as extras.
        assertEquals(LoaderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("meadow", intent.getStringExtra("TenantCode"));
        assertEquals(item, intent.getStringExtra("SelectedItem"));
        AppHost.start(intent);
        Activity screen = AppHost.settle();
        assertTrue(screen instanceof MainActivity);
        return screen;
    }

    /**
     * Every child of widgetSettingsItems is cast to CheckBox, so any other kind of child view
     * would fail the cast.
     */
    private static List<CheckBox> checkBoxes(Activity settings) {
        ViewGroup list = settings.findViewById(R.id.widgetSettingsItems);
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) boxes.add((CheckBox) list.getChildAt(i));
        return boxes;
    }

    private static List<Integer> itemTypes(String tenant) {
        List<Integer> types = new ArrayList<>();
        // Returns the stored item types for the tenant, in the order the DAO gives them.
        for (DashboardWidgetItem item : ApplicationManager.getInstance().getUserDataDb().dashboardWidgetItemDao().getItems(tenant)) {
            types.add(item.itemType);
        }
        return types;
    }
}
