/*
 * Fills the home screen widget from the local database. An "UPDATE" broadcast, or the system's own
 * update, reaches onUpdate, which rebuilds the whole view tree for each widget id. The
 * organization is the widget's saved tenant code, or else the last viewed one, and each stored
 * dashboard item becomes a tappable row with an optional badge. Without a matching organization
 * only the app name is shown.
 */
package net.rd.android.membercentric.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.room.DashboardWidgetItem;
import net.rd.android.membercentric.room.MyOrg;
import net.rd.android.membercentric.room.UserDataDb;

import java.util.List;

/**
 * The home screen widget: one row per dashboard item of the widget's organization, with the unread
 * count on the inbox row. A row opens the app at that organization's matching screen. The app
 * sends the "UPDATE" action whenever the items or the unread count change.
 */
public class DashboardWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("UPDATE".equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // The broadcast carries no widget ids, so every placed instance of this provider is
            // looked up and redrawn.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, DashboardWidgetProvider.class));
            onUpdate(context, manager, ids);
        } else {
            // Other actions, including the system's widget update, go to the base class, which
            // dispatches them to onUpdate.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId));
        }
    }

    /**
     * A widget without its own organization shows the last one viewed.
     */
    private RemoteViews buildViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dashboard_widget);
        // The container is emptied before rows are appended, so the widget lists only the items
        // read now.
        views.removeAllViews(R.id.widgetItems);

        String tenantCode = PreferencesManager.getTenantCodeForWidget(context, appWidgetId);
        if (TextUtils.isEmpty(tenantCode)) {
            tenantCode = PreferencesManager.getLastViewedOrg(context);
        }
        UserDataDb db = ApplicationManager.getInstance().getUserDataDb();
        // An empty code skips the lookup. A code with no stored organization also gives null,
        // which leaves just the app name as title and no rows.
        MyOrg org = TextUtils.isEmpty(tenantCode) ? null : db.myOrgDao().get(tenantCode);
        if (org == null) {
            views.setTextViewText(R.id.widgetTitle, context.getString(R.string.app_name));
            return views;
        }
        views.setTextViewText(R.id.widgetTitle, org.getShortName());

        List<DashboardWidgetItem> items = db.dashboardWidgetItemDao().getItems(tenantCode);
        for (DashboardWidgetItem item : items) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.dashboard_widget_item);
            row.setTextViewText(R.id.widgetItemLabel, context.getString(getLabel(item.itemType)));
            // Only a positive count shows a badge. Zero hides it with GONE, so the row keeps no
            // space for it.
            if (item.badgeCount > 0) {
                row.setTextViewText(R.id.widgetItemBadge, String.valueOf(item.badgeCount));
                row.setViewVisibility(R.id.widgetItemBadge, View.VISIBLE);
            } else {
                row.setViewVisibility(R.id.widgetItemBadge, View.GONE);
            }

            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.putExtra("TenantCode", tenantCode);
            intent.putExtra("SelectedItem", item.extraData);
            // NEW_TASK is needed to start an activity from outside one, and with CLEAR_TASK the
            // app's open screens are dropped, so the launcher activity starts fresh with these
            // extras.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Each row needs its own request code: with FLAG_UPDATE_CURRENT, rows whose intents
            // differ only in extras would share one PendingIntent and overwrite each other's
            // extras. Widget 7 and item 3 give 703, and codes stay distinct while item ids lie in
            // 0 to 99.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId * 100 + item.id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            row.setOnClickPendingIntent(R.id.widgetItem, pendingIntent);

            views.addView(R.id.widgetItems, row);
        }
        return views;
    }

    /**
     * The label of each item type that Tools.defaultDashboardWidgetItems creates.
     */
    public static int getLabel(int itemType) {
        // Types 1 to 3 get their own labels, and any other value gets the events label.
        switch (itemType) {
            case 1:
                return R.string.InboxActivityLabel;
            case 2:
                return R.string.DiscussionsActivityLabel;
            case 3:
                return R.string.AnnouncementsActivityLabel;
            default:
                return R.string.WidgetItemEvents;
        }
    }
}
