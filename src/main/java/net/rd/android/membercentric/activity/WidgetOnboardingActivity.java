/*
 * Shows a dashboard-widget info screen for the selected org, records that it was shown, then may
 * offer to pin a home-screen shortcut for that org before returning to MainActivity. The Next
 * button drives a two-step flow. The first tap calls showShortcutPromptIfNecessary, which either
 * closes at once or starts ConvertIconTask and rebinds the button so that a second tap closes.
 * ConvertIconTask loads the org's branded drawable as a circular bitmap off the UI thread, then
 * asks ShortcutManager on the UI thread to pin a shortcut. The org field is read in onCreate and
 * shared by the prompt method and the task.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.DashboardWidgetInfoFragment;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.room.MyOrg;
import net.rd.android.membercentric.util.PicassoCircleTransform;

public class WidgetOnboardingActivity extends BaseActivity {
    private static final String TAG = "WidgetOnboardingAct";

    private AppCompatButton next;
    /**
     * Captured in onCreate. It stays null if no org was selected, and then onCreate returns before
     * the button is wired.
     */
    private Organization org = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_onboarding);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        org = getApplicationManager().getSelectedOrg();
        if (org == null) {
            return;
        }

        String activityTitle = getTitle().toString();
        setUpActionBar(getSupportActionBar(), activityTitle, org.getMainColor());

        DashboardWidgetInfoFragment f = new DashboardWidgetInfoFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragmentStub, f, "DashboardWidgetInfoFragment");
        ft.commit();

        next = findViewById(R.id.next);
        ViewCompat.setBackgroundTintList(next, ColorStateList.valueOf(org.getMainColor()));

        // The label is Next only when a shortcut might follow: purchase level 4000 on Android O or
        // later. Otherwise it is Done. This check does not include the branded-version condition
        // used in showShortcutPromptIfNecessary.
        if (org != null && org.getPurchaseLevel() == 4000 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            next.setText(R.string.OrgOnboardingNext);
        } else {
            next.setText(R.string.OrgOnboardingDone);
        }

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShortcutPromptIfNecessary();
            }
        });

        // Update the hasShownWidgetOnboarding flag
        try {
            // Reads the stored MyOrg for this tenant and writes it back with the flag set. This
            // happens only if a record exists and the flag is still false. Any database error is
            // logged and ignored, so the screen still shows.
            MyOrg myOrg = getApplicationManager().getUserDataDb().myOrgDao().get(org.getTenantCode());
            if (myOrg != null && !myOrg.isHasShownWidgetOnboarding()) {
                myOrg.setHasShownWidgetOnboarding(true);
                getApplicationManager().getUserDataDb().myOrgDao().insert(myOrg);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to update hasShownWidgetOnboarding flag");
        }
    }

    private void showShortcutPromptIfNecessary() {
        // A pin prompt is attempted only for purchase level 4000, a non-branded build, and API 26
        // or later, where ShortcutManager and pinning exist. Every other case closes straight
        // away.
        if (org != null && org.getPurchaseLevel() == 4000 && !ApplicationManager.getInstance().isBrandedVersion()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {
                ShortcutManager shortcutManager = getApplicationManager().getSystemService(ShortcutManager.class);
                if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {

                    // Look up the org's branded icon
                    int resId = getResources().getIdentifier("branded_" + org.getTenantCode().toLowerCase(), "drawable", getApplicationManager().getPackageName());

                    if (resId != 0) {
                        WidgetOnboardingActivity.ConvertIconTask task = new WidgetOnboardingActivity.ConvertIconTask(this, resId, shortcutManager);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // No branded icon means no shortcut, so the flow ends here.
                        close();
                    }

                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to update dynamic shortcut: " + ex.getMessage());
            }

            // Also runs right after the task starts, or when pinning is unsupported. So the button
            // becomes Done before the icon is ready, and ConvertIconTask sets the same state again
            // when it finishes.
            next.setText(R.string.OrgOnboardingDone);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        } else {
            close();
        }
    }

    /**
     * finishAffinity finishes this activity and the ones below it in the task. MainActivity then
     * stands alone, and back cannot return to onboarding.
     */
    private void close() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finishAffinity();
    }

    /**
     * Back skips the shortcut offer and closes directly, unlike the Up button.
     */
    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            showShortcutPromptIfNecessary();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A non-static inner class that reads org and next from the enclosing activity when
     * onPostExecute runs.
     */
    private class ConvertIconTask extends AsyncTask<Void, Void, Bitmap> {
        private Context context;
        private ShortcutManager shortcutManager;
        private int iconResId;

        public ConvertIconTask(Context context, int iconResId, ShortcutManager shortcutManager) {
            this.context = context;
            this.iconResId = iconResId;
            this.shortcutManager = shortcutManager;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                Log.v(TAG, "Attempting to convert icon res ID: " + iconResId);
                // Picasso's get() blocks, which is why it runs in doInBackground. Any failure
                // returns null, and then no shortcut is requested.
                return Picasso.with(context).load(iconResId).transform(new PicassoCircleTransform()).get();
            } catch (Exception ex) {
                Log.e(TAG, "Failed to convert icon: " + ex.getMessage());
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap iconImage) {
            super.onPostExecute(iconImage);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && iconImage != null) {
                // The shortcut id is "ds-" plus the tenant code, so every request for the same org
                // uses the same id.
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(getApplicationManager(), "ds-" + org.getTenantCode())
                        .setShortLabel(org.getShortName())
                        .setLongLabel(org.getLongName())
                        .setIcon(Icon.createWithBitmap(iconImage));

                // The shortcut reuses the app's normal launch intent with TenantCode added as an
                // extra. If the package has no launch intent, the builder is left without one.
                Intent shortcutIntent = getApplicationManager().getPackageManager().getLaunchIntentForPackage(getApplicationManager().getPackageName());
                if (shortcutIntent != null) {
                    shortcutIntent.putExtra("TenantCode", org.getTenantCode());
                    builder.setIntent(shortcutIntent);
                }

                ShortcutInfo shortcutInfo = builder.build();
                // With a null callback the app gets no notice of whether the user accepted. A
                // false return only means the system refused the request.
                boolean success = shortcutManager.requestPinShortcut(shortcutInfo, null);
                Log.v(TAG, "Sent request for pinned shortcut.");

                if (!success) {
                    Log.e(TAG, "System indicated failure from request to show pinned shortcut prompt.");
                    Toast.makeText(context, R.string.ErrorFailedToCreateShortcut, Toast.LENGTH_SHORT).show();
                }
            }

            next.setText(R.string.OrgOnboardingDone);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
    }
}
