/*
 * Shared base for the debugger screen tests: it runs under DebuggerHostApp, so the app object
 * exists before any activity. `start` builds MainActivity through its whole start-up and drains
 * the main looper. The helpers then wait on the looper, on WorkerThread, or on intents the app
 * starts. `controller` and `activity` are set only by `start`, so `click` and subclass code that
 * reads them must run after it.
 */
package com.vivo.hybrid.game.debugger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.vivo.hybrid.game.debugger.utils.WorkerThread;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.DebuggerHostApp;

/** The debugger started as its host starts it: stand-ins first, then the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebuggerHostApp.class)
public abstract class DebuggerTestBase {
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the paths of the first app of the JVM; each test has its own folders
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * `setup` takes the activity through create, start, resume and visible; the idle afterwards
     * runs work the start-up posted to the main looper.
     */
    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    protected static void idle() {
        // Runs only tasks already due on the main looper; delayed tasks and background threads are
        // not advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work answers on it). */
    protected static void await(BooleanSupplier condition) {
        // Wall-clock deadline of 10 s. Each round idles first, so the condition always sees the
        // latest main-looper work, and fails with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the worker thread's tasks posted so far, then runs what they handed to the main looper. */
    protected static void awaitWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued as one more WorkerThread task, so it runs only after the tasks
        // queued before it. The await fails after 10 s if the worker never reaches it.
        WorkerThread.run(done::countDown);
        assertTrue("timed out", done.await(10, TimeUnit.SECONDS));
        idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The next activity that the app started, waiting for it. */
    protected Intent nextStarted() {
        // One-element array because the lambda can only assign into an effectively final
        // reference. getNextStartedActivity removes the intent it returns, so repeated calls walk
        // through the starts in order.
        Intent[] found = new Intent[1];
        await(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
        return found[0];
    }

    /** The next launch through the platform (LAUNCH intent). */
    protected Intent nextLaunch() {
        Intent intent;
        // Discards every started intent that is not a LAUNCH, such as browser views. If no launch
        // ever comes, the nextStarted wait fails as timed out.
        do {
            intent = nextStarted();
        } while (!"com.vivo.hybrid.action.LAUNCH".equals(intent.getAction()));
        return intent;
    }

    /** The inner query of EXTRA_PATH's __DEBUG_PARAMS__. */
    protected static Uri debugParams(Intent launch) {
        // Two parses: EXTRA_PATH is a URI, and its decoded __DEBUG_PARAMS__ value is parsed again,
        // so callers read the debug fields with getQueryParameter.
        String params = Uri.parse(launch.getStringExtra("EXTRA_PATH")).getQueryParameter("__DEBUG_PARAMS__");
        return Uri.parse(params);
    }
}
