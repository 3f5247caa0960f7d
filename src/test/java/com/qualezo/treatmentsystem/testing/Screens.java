/*
 * Helpers that drive activities under Robolectric. waitFor is the core: it pumps the paused main
 * looper and sleeps briefly so background network threads can finish. next builds on it to catch
 * the next activity an activity started and launch it for real, and login chains start and next.
 * findText and tapRow locate views by their visible text, and grant resets Dexter so permission
 * checks pass in each test.
 */
package com.qualezo.treatmentsystem.testing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Runs screens as the device would: starts them, lets the main looper and the network run, follows the next one. */
public final class Screens {

    private Screens() {
    }

    /** Runs the main looper (and its delayed messages) until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, since the awaited work runs on real background threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + condition);
            }
            // Advances the looper's clock by 100 ms, so delayed messages such as timeouts fire
            // even though no real time has passed on it.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            // The short real sleep lets network threads make progress between polls.
            Thread.sleep(20);
        }
        // A final idle runs whatever the work that satisfied the condition posted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, post-create, resume and makes the window visible, so the views
        // are laid out and usable.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity to start another one, then starts that one with the intent it was given. */
    @SuppressWarnings("unchecked")
    public static Activity next(final Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent, so an intent already taken by another
                // caller is never seen here.
                started[0] = Shadows.shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        // The started intent must name an explicit component; its class is loaded by name and
        // started with that same intent, so extras reach the new activity.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
        return start(type, started[0]);
    }

    /** Logs a seeded doctor in through the login screen (password 123456) and returns the home screen it opens. */
    public static Activity login(String phone) throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.phone_number)).setText(phone);
        ((EditText) login.findViewById(R.id.userpassword)).setText("123456");
        login.findViewById(R.id.button_login).performClick();
        return next(login);
    }

    /** Saves what the activity's window shows as target/screens/NAME.png. */
    public static File save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // An unmeasured window reports zero size, so 480x800 is used in that case to keep
        // createBitmap from being given zero dimensions.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the test process's working directory.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * The user grants these permissions when the app asks. Dexter keeps the application it was first given in a
     * static (the first test's), so it is given this test's application again.
     */
    public static void grant(String... permissions) {
        // Robolectric's shadow application grants the permissions, so the app's permission checks
        // succeed without a prompt.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        ReflectionHelpers.setStaticField(com.karumi.dexter.Dexter.class, "instance", null);
        com.karumi.dexter.Dexter.initialize(RuntimeEnvironment.getApplication());
    }

    /** The first shown TextView under root whose text is the given text, or null. */
    public static android.widget.TextView findText(View root, String text) {
        // Depth-first pre-order search; views that are not shown are skipped, and none of their
        // descendants are shown either.
        if (root instanceof android.widget.TextView && root.isShown()
                && text.equals(((android.widget.TextView) root).getText().toString())) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.TextView found = findText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for a row (or grid cell) of the list that shows the text, then taps it: its own listener, else the list's. */
    public static View tapRow(final android.widget.AbsListView list, final String text) throws Exception {
        final View[] row = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only children currently laid out in the list are searched; the loop stops at the
                // first child whose subtree shows the text.
                for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
                    row[0] = findText(list.getChildAt(i), text) != null ? list.getChildAt(i) : null;
                }
                return row[0] != null;
            }
        });
        // performClick returns false when the row has no click listener of its own; the list's
        // item click is then fired with the row's position and item id.
        if (!row[0].performClick()) {
            int position = list.getPositionForView(row[0]);
            list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return row[0];
    }
}
