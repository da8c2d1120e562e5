package com.norledor.forscancore;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part for the start and the tests: launches the app the way the launcher does
 * and lets the main thread run until something happens.
 */
public class Host {

    /** Runs the main thread's tasks until the condition holds; false after 20 s */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Starts the launcher activity, waits for its load and follows the activity it starts */
    public static ActivityController<MainListActivity> launch() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || splash.get().isFinishing());
        if (next[0] == null)
            throw new IllegalStateException("The splash screen started nothing");
        return Robolectric.buildActivity(MainListActivity.class, next[0]).setup();
    }

    /** Follows the activity the given one started, if any */
    public static <T extends Activity> ActivityController<T> follow(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(type, intent).setup();
    }
}
