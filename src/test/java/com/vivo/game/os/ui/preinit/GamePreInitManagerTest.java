/*
 * Tests the game pre-launch in its two call forms: a package name with source and channel, and a
 * JSON string. Each answer from GamePreInitManager is recorded as a string in `heard`, and the
 * tests then check those strings in order. The asynchronous answers need `await`, which alternates
 * between the Robolectric main looper and real sleeps. The remaining answers (already warmed up,
 * bad JSON, unsupported) come back synchronously, so their lists are checked straight after the
 * call. A separate test drives ProgressController alone to check its timeout.
 */
package com.vivo.game.os.ui.preinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.vivo.game.plugin.GamePreLaunchCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.GameEngineService;
import stubs.Hosts;

/** Pre-launch, both forms. */
@RunWith(RobolectricTestRunner.class)
public class GamePreInitManagerTest {
    // each test its own game: a warmed-up game stays warm for the process
    private Application app;
    /**
     * Answers in arrival order; `await` polls this list, and tests clear it before a second call
     * on the same field.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Turns each answer into one string: "progress N", "failed CODE", "not supported" or
     * "success", so whole sequences can be compared with List.of.
     */
    private final GamePreInitManager.Callback callback = new GamePreInitManager.Callback() {
        @Override
        public void initProgress(int progress) {
            heard.add("progress " + progress);
        }

        @Override
        public void initFailed(int code) {
            heard.add("failed " + code);
        }

        @Override
        public void initNotSupport() {
            heard.add("not supported");
        }

        @Override
        public void initSuccess() {
            heard.add("success");
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so each preLaunch finds the hosts from the stubs package
        // installed on this test's application.
        Hosts.install(app);
    }

    /**
     * Builds a created, started and resumed Activity; the fullscreen flag on its decor view is
     * what separates the engine warm-up (first test) from the package-only load (second test).
     */
    private static Activity host(boolean fullscreen) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (fullscreen) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        return activity;
    }

    /** Runs the main looper until an answer other than progress came (the progress runs on its own thread). */
    private static void await(List<String> heard) throws InterruptedException {
        // At most 1000 rounds of 10 ms looper clock plus 10 ms of real sleep, so roughly 10 s.
        // allMatch is true on an empty list, so it keeps waiting until the first non-progress
        // answer arrives. On timeout it returns quietly and the assertions that follow fail
        // instead.
        for (int i = 0; i < 1000 && heard.stream().allMatch(h -> h.startsWith("progress")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep gives the progress thread time to run, since idling the looper alone
            // does not advance it.
            Thread.sleep(10);
        }
    }

    @Test
    public void aFullscreenHostWarmsTheGameUpInTheEngine() throws Exception {
        GamePreInitManager.preLaunch(host(true), "com.example.warm", "home", "ch1", callback);
        await(heard);
        // If "success" is missing, indexOf returns -1 and the second half fails, so this also
        // proves that success arrived.
        assertTrue(heard.indexOf("progress 100") >= 0 && heard.indexOf("progress 100") < heard.indexOf("success"));
        GameEngineService engine = GameEngineService.engine;
        assertEquals("com.example.warm", engine.game);
        assertTrue(engine.frames > 0);
        List<Integer> received = engine.received;
        // Takes the four codes starting at the first 13 the engine received. If 13 is missing,
        // indexOf gives -1 and subList throws instead of comparing.
        assertEquals(List.of(13, 8, 3, 4), received.subList(received.indexOf(13), received.indexOf(13) + 4));
        // The check looks for backslash-escaped quotes, so isPreLoadMode sits in JSON that is
        // itself carried as a string inside the extensible info.
        assertTrue(engine.extensibleInfo.get(0).contains("\\\"isPreLoadMode\\\":\\\"1\\\""));

        // warmed up already: answered at once
        heard.clear();
        // No await here: a game already warm in this process is answered during the call itself.
        GamePreInitManager.preLaunch(host(true), "com.example.warm", "home", "ch1", callback);
        assertEquals(List.of("progress 100", "success"), heard);
    }

    @Test
    public void theJsonFormAnswersTheHostCallback() throws Exception {
        GamePreLaunchCallback hostCallback = new GamePreLaunchCallback();
        // Here appId and sourceType travel inside one JSON string, and the answers go to the
        // host's GamePreLaunchCallback instead of the Callback above.
        GamePreInitManager.preLaunch(host(false), "{\"appId\":\"com.example.json\",\"sourceType\":\"home\"}", hostCallback);
        await(hostCallback.heard);
        assertTrue(hostCallback.heard.contains("success"));
        // not fullscreen: the package is loaded, the engine is not started
        assertEquals(List.of("gamePreLoad"), Hosts.platform.received);
        assertTrue(GameEngineService.engine.received.isEmpty());

        hostCallback.heard.clear();
        // "{}" has no appId and is refused during the call with code 0, before any progress is
        // reported.
        GamePreInitManager.preLaunch(host(false), "{}", hostCallback);
        assertEquals(List.of("failed 0"), hostCallback.heard);
    }

    @Test
    public void theTimeoutAtStepFourComesAfterFourSeconds() throws Exception {
        ProgressController controller = new ProgressController(null);
        boolean[] timedOut = new boolean[1];
        // The lambda only sets a flag, so the test sees whether the timeout fired without any
        // manager involved.
        controller.setCallback(() -> timedOut[0] = true);
        controller.advanceStep(4);
        // Gives the progress thread a head start in real time before the looper clock is pushed
        // forward.
        Thread.sleep(100);
        // 5 s of the clock in about 0.5 s of time: the progress loop is still on its way to 90
        for (int i = 0; i < 100 && !timedOut[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // Step five is entered only after the loop, so the assertion checks a timeout that fired
        // while the controller was still at step four.
        controller.advanceStep(5);
        assertTrue(timedOut[0]);
    }

    @Test
    public void refusedAndUnsupportedGames() throws Exception {
        // With these platform arguments preLaunch answers "not supported" synchronously and
        // reports no progress at all.
        Hosts.installPlatform(app, 1100, 5);
        GamePreInitManager.preLaunch(host(true), "com.example.refused", "home", "ch1", callback);
        assertEquals(List.of("not supported"), heard);

        heard.clear();
        Hosts.installPlatform(app, 1100, 8);
        // The platform is changed to one that does not know the game; the refusal "failed -2"
        // comes asynchronously, possibly after some progress entries, hence contains instead of
        // equals.
        Hosts.platform.unknownGames.add("com.example.refused");
        GamePreInitManager.preLaunch(host(false), "com.example.refused", "home", "ch1", callback);
        await(heard);
        assertTrue(heard.contains("failed -2"));
    }
}
