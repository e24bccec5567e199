package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

/**
 * Base of the app's screens: access to the application manager, action bar and status bar
 * colouring from the organization's colour, the route back to the login screen when the server
 * no longer accepts the stored sign-in, and a hook to cancel background tasks.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected ApplicationManager getApplicationManager() {
        return ApplicationManager.getInstance();
    }

    /**
     * Background tasks of the application manager cannot reach a screen, so they only raise the
     * prompt-for-login flag. The first screen to resume acts on it and clears it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (getApplicationManager().isPromptForLogin()) {
            getApplicationManager().setPromptForLogin(false);

            // The login screen is already where the prompt would lead.
            if (!(this instanceof LoginActivity)) {
                promptForLogin(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        cancelTasks();
        super.onDestroy();
    }

    /**
     * Cancels the screen's running background tasks; called when the screen is destroyed.
     * Subclasses that start tasks override it and call super.
     */
    protected void cancelTasks() {
    }

    /**
     * Colours the action bar and the status bar. Same as the five-argument form without subtitle
     * and with the usual up arrow.
     */
    public void setUpActionBar(ActionBar actionBar, String title, int color) {
        setUpActionBar(actionBar, title, null, color, false);
    }

    /**
     * Same as the five-argument form with the usual up arrow.
     */
    public void setUpActionBar(ActionBar actionBar, String title, String subtitle, int color) {
        setUpActionBar(actionBar, title, subtitle, color, false);
    }

    /**
     * Sets the title and subtitle, gives the action bar the colour, shows the home button and
     * colours the status bar in a darker shade. A null title or subtitle leaves the current text
     * (MainActivity sets its titles itself).
     *
     * @param showClose true shows a close "X" instead of the up arrow, for screens whose changes
     *                  apply only through a Save action, so that home means "discard and close"
     */
    public void setUpActionBar(ActionBar actionBar, String title, String subtitle, int color, boolean showClose) {
        if (actionBar != null) {
            if (title != null) {
                actionBar.setTitle(title);
            }
            if (subtitle != null) {
                actionBar.setSubtitle(subtitle);
            }
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (showClose) {
                actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_clear_material);
            }
        }

        setUpStatusBar(color);
    }

    /**
     * Colours the status bar with a darkened shade of the given colour.
     */
    public void setUpStatusBar(int color) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Tools.getDarkenedColor(color));
    }

    /**
     * Sends the user to the login screen of the selected organization, for when the server has
     * rejected the stored sign-in. The login screen replaces the whole task, as after a logout.
     * Nothing happens when no organization is selected.
     */
    public void promptForLogin(Activity activity) {
        Organization org = getApplicationManager().getSelectedOrg();
        if (org == null) {
            return;
        }

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("TenantCode", org.getTenantCode());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);

        activity.finishAffinity();
    }
}
