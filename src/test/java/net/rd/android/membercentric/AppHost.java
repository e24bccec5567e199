// Test helper: plays the device's part under Robolectric (the keystore stand-in, the launcher,
// starting the activities the app asks for and moving the others through their lifecycle,
// running the main looper and background work).
package net.rd.android.membercentric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.rd.android.membercentric.api.AuthenticationManager;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.UserCredentials;
import net.rd.android.membercentric.room.MyOrg;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.keystore.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {
    private static final long TIMEOUT_MILLIS = 20_000;
    private static final long QUIET_MILLIS = 600;
    private static final int QUIET_STEPS = 25;

    /** The task's activities, bottom first; the last one is in front. */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Those of them that are resumed. */
    private static final Set<ActivityController<? extends Activity>> resumed = new HashSet<>();

    private AppHost() {
    }

    /** The stub server and the device's key store. */
    public static void prepare() {
        StubServer.start();
        AndroidKeyStoreProvider.install();
        stack.clear();
        resumed.clear();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity as the home screen would, in a new task. */
    public static Activity launch() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) destroy(c);
        Context context = context();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /**
     * Starts the activity an intent names in front of the others, which are paused and stopped
     * (or all destroyed, for FLAG_ACTIVITY_CLEAR_TASK).
     */
    public static Activity start(Intent intent) {
        boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (clear) destroy(c);
            else background(c);
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            resumed.add(controller);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity in front. */
    public static Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            pause();
        }
    }

    /**
     * Takes a step that starts the screen's loads, and leaves the screen in front (pause, stop)
     * before they run, then comes back to it (restart, resume), as a user who switches away at once and returns; settles.
     */
    public static Activity leaveWhileLoading(Runnable step) {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<? extends Activity> front;
        try {
            step.run();
            shadowOf(Looper.getMainLooper()).idle();
            front = stack.get(stack.size() - 1);
            resumed.remove(front);
            front.pause().stop();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        settle();
        resumed.add(front);
        front.restart().resume();
        return settle();
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Follows the app's activity starts until it stops asking for new ones, and returns the
     * activity in front. Intents for other apps (a browser, the mail app) are dropped.
     */
    public static Activity settle() {
        long quietUntil = System.currentTimeMillis() + QUIET_MILLIS;
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        // Quiet also in the looper's own time, which advances a step per idle(), so that
        // animations and delayed messages (a drawer closing) end however slow the machine is
        int quietSteps = 0;
        while (System.currentTimeMillis() < end) {
            // Results that background tasks posted before this check are run by idle() below.
            boolean wasBusy = busy();
            idle();
            Intent next = nextStarted();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(context().getPackageName())) {
                start(next);
                quietUntil = System.currentTimeMillis() + QUIET_MILLIS;
                quietSteps = 0;
            } else if (wasBusy) {
                quietSteps = 0;
            } else if (++quietSteps >= QUIET_STEPS && System.currentTimeMillis() >= quietUntil) {
                break;
            }
            pause();
        }
        return front();
    }

    /** Whether background tasks are still running. */
    private static boolean busy() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /**
     * Runs the main looper's due tasks one at a time, ending activities as soon as they finish
     * (so their receivers stop, as on a device), and lets a little time pass for frames and
     * delayed messages.
     */
    private static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 10_000 && !looper.isIdle(); i++) {
            looper.runOneTask();
            reap();
        }
        looper.idleFor(Duration.ofMillis(20));
        reap();
    }

    /** Ends the activities that have finished, and resumes the one left in front. */
    private static void reap() {
        boolean changed = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing() || c.get().isDestroyed()) {
                destroy(c);
                changed = true;
            }
        }
        if (changed && !stack.isEmpty() && !isResumed(stack.get(stack.size() - 1))) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            resumed.add(top);
            top.restart().resume();
        }
    }

    private static boolean isResumed(ActivityController<? extends Activity> c) {
        return resumed.contains(c);
    }

    private static void background(ActivityController<? extends Activity> c) {
        if (resumed.remove(c)) c.pause().stop();
    }

    private static void destroy(ActivityController<? extends Activity> c) {
        stack.remove(c);
        if (c.get().isDestroyed()) return;
        if (resumed.remove(c)) c.pause().stop();
        c.destroy();
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The state a user leaves after signing in to a tenant on the login screen (credentials,
     * token, the organization saved and last viewed); then the app is launched and lands on its
     * home screen.
     */
    public static Activity signedIn(String tenant, String user, String password) {
        Context context = context();
        NetworkResponse catalog = NetworkManager.getInstance().getTenantCatalog(context, true, "");
        Organization org = null;
        for (Object o : (List<?>) catalog.data) {
            if (((Organization) o).getTenantCode().equals(tenant)) org = (Organization) o;
        }
        PreferencesManager.getCredentials(context, tenant);
        PreferencesManager.setCredentials(context, tenant, new UserCredentials(user, password));
        AuthenticationManager.getInstance().getToken(context, org.getHlIAMKey(), new UserCredentials(user, password), tenant);
        ApplicationManager.getInstance().getUserDataDb().myOrgDao().insert(new MyOrg(org.getTenantCode(), org.getShortName(),
                org.getLongName(), org.getBrandedName(), org.getLogoUrl(), org.getMainColor(), org.getHighlightColor()));
        PreferencesManager.setLastViewedOrg(context, tenant);
        launch();
        return settle();
    }

    /** The texts of the shown text views of an activity's window. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the shown text views in a view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
