package uk.co.fenvavik.motocalendarfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import androidx.browser.customtabs.CustomTabsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host as a user's device has it, for the tests and the start: the framework's clock reads the
 * real time (Robolectric's starts at 0, while the app's own code reads the real clock), no Custom
 * Tabs service is installed, and the launcher starts MainActivity.
 */
final class Host {
    private Host() {
    }

    static ActivityController<MainActivity> launch() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the fetches on background threads finish and their results reach the main looper. */
    static void awaitFetch() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 300 && (i < 2 || pool.getActiveCount() > 0); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }
}
