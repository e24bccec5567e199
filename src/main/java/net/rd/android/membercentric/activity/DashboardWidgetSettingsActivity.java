package net.rd.android.membercentric.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.room.DashboardWidgetItem;
import net.rd.android.membercentric.room.DashboardWidgetItemDao;
import net.rd.android.membercentric.room.MyOrg;
import net.rd.android.membercentric.util.Tools;
import net.rd.android.membercentric.widget.DashboardWidgetProvider;

/**
 * Chooses which dashboard items (inbox, discussions, announcements, events) the home screen widget
 * shows for an organization: one checkbox per item type, applied on Save.
 *
 * Opened from the widget info screen, it edits the selected organization's items. Opened by the
 * launcher as the widget's configure activity (extra AppWidgetManager.EXTRA_APPWIDGET_ID), it
 * also ties the new widget to that organization and returns RESULT_OK with the widget id on Save;
 * leaving without saving returns RESULT_CANCELED, so the launcher drops the widget.
 */
public class DashboardWidgetSettingsActivity extends BaseActivity {
    private static final String TAG = "DashboardWidgetSettings";
    private static final int MENU_SAVE = Menu.FIRST;

    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private String tenantCode;

    /** The item types on offer, as Tools.defaultDashboardWidgetItems creates them. */
    private List<DashboardWidgetItem> itemTypes = new ArrayList<>();
    private List<CheckBox> checkBoxes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_widget_settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getIntent().getExtras() != null) {
            appWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Backing out of the configuration cancels adding the widget.
            setResult(RESULT_CANCELED, resultIntent());
        }

        tenantCode = findTenantCode();
        MyOrg myOrg = TextUtils.isEmpty(tenantCode) ? null : getApplicationManager().getUserDataDb().myOrgDao().get(tenantCode);
        if (myOrg == null) {
            Log.w(TAG, "No signed-in organization for the widget");
            Toast.makeText(this, R.string.DashboardWidgetSettingsNoOrg, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Organization org = getApplicationManager().getOrg(tenantCode);
        int color = (org != null) ? org.getMainColor() : myOrg.getMainColor();
        setUpActionBar(getSupportActionBar(), getString(R.string.MainMenuDashboardWidgetLabel), myOrg.getShortName(), color, true);

        DashboardWidgetItemDao dao = getApplicationManager().getUserDataDb().dashboardWidgetItemDao();
        LinearLayout itemList = findViewById(R.id.widgetSettingsItems);
        itemTypes = Tools.defaultDashboardWidgetItems(this, tenantCode);
        for (DashboardWidgetItem itemType : itemTypes) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(DashboardWidgetProvider.getLabel(itemType.itemType));
            checkBox.setChecked(dao.getItem(tenantCode, itemType.itemType) != null);
            checkBox.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
            itemList.addView(checkBox);
            checkBoxes.add(checkBox);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.MenuItemSave).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            save();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The selected organization; for a widget added from the launcher while none is selected,
     * the last one viewed, else the first saved one.
     */
    private String findTenantCode() {
        Organization selectedOrg = getApplicationManager().getSelectedOrg();
        if (selectedOrg != null) return selectedOrg.getTenantCode();

        String lastViewed = PreferencesManager.getLastViewedOrg(this);
        if (!TextUtils.isEmpty(lastViewed)) return lastViewed;

        List<MyOrg> myOrgs = getApplicationManager().getUserDataDb().myOrgDao().getAll();
        return (myOrgs != null && !myOrgs.isEmpty()) ? myOrgs.get(0).getTenantCode() : null;
    }

    /**
     * Adds the checked item types that are missing and deletes the unchecked ones that exist;
     * items left as they were keep their order and badge. At least one must stay checked, because
     * an empty set is refilled with the defaults.
     */
    private void save() {
        boolean anyChecked = false;
        for (CheckBox checkBox : checkBoxes) {
            anyChecked |= checkBox.isChecked();
        }
        if (!anyChecked) {
            Toast.makeText(this, R.string.DashboardWidgetSettingsNoneSelected, Toast.LENGTH_SHORT).show();
            return;
        }

        DashboardWidgetItemDao dao = getApplicationManager().getUserDataDb().dashboardWidgetItemDao();
        for (int i = 0; i < itemTypes.size(); i++) {
            DashboardWidgetItem itemType = itemTypes.get(i);
            DashboardWidgetItem existing = dao.getItem(tenantCode, itemType.itemType);
            if (checkBoxes.get(i).isChecked() && existing == null) {
                dao.insert(itemType);
            } else if (!checkBoxes.get(i).isChecked() && existing != null) {
                dao.delete(existing);
            }
        }

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            PreferencesManager.setTenantCodeForWidget(this, appWidgetId, tenantCode);
            setResult(RESULT_OK, resultIntent());
        }

        getApplicationManager().updateDashboardWidget();
        finish();
    }

    private Intent resultIntent() {
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return result;
    }
}
