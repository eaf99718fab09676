package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.vivo.game.os.ui.GameActivity;
import com.vivo.game.os.ui.GameRuntime;
import com.vivo.game.os.ui.preinit.GamePreInitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.GameEngineService;
import stubs.Hosts;

/**
 * Example of the calls that a host app makes to the game screen runtime:
 * mvn -B test -Dtest=GameOsExample -Dsurefire.failIfNoSpecifiedTests=false
 * It prints the screen that the launch starts, what the stand-in engine heard and answered, and
 * the pre-launch callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class GameOsExample {
    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Hosts.install(app);
        GameEngineService engine = GameEngineService.engine;

        GameRuntime.setIsDoubleBack(app, true);
        GameRuntime.setIsShowBackIcon(app, true);
        GameRuntime.setIsExcludeFromRecents(app, false);
        System.out.println("settings: doubleBack=" + GameRuntime.isDoubleBack(app) + " showBackIcon="
                + GameRuntime.isShowBackIcon(app) + " excludeFromRecents=" + GameRuntime.isExcludeFromRecents(app));

        GameRuntime.launcher(app, "{\"appId\":\"com.example.puzzle\",\"sourceType\":\"example\",\"isOpenMenu\":true}");
        idle();
        Intent screen = shadowOf(app).getNextStartedActivity();
        System.out.println("launcher -> " + screen.getComponent().getShortClassName() + " binding "
                + screen.getStringExtra(GameActivity.EXTRA_CALLBACK_BINDSERVICECLASS));
        GameActivity game = Robolectric.buildActivity(GameActivity.class, screen).setup().get();
        idle();
        System.out.println("game screen created=" + game.mIsGameCreated + ", engine runs " + engine.game
                + ", heard " + engine.received + ", drew " + engine.frames + " frames");

        engine.landscapeGames.add("com.example.racer");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        boolean[] done = new boolean[1];
        int[] steps = new int[1];
        GamePreInitManager.preLaunch(host, "com.example.racer", "example", "channel", new GamePreInitManager.Callback() {
            @Override
            public void initProgress(int progress) {
                steps[0]++;
            }

            @Override
            public void initFailed(int code) {
                System.out.println("preLaunch failed " + code);
                done[0] = true;
            }

            @Override
            public void initNotSupport() {
                System.out.println("preLaunch not supported");
                done[0] = true;
            }

            @Override
            public void initSuccess() {
                System.out.println("preLaunch success after " + steps[0] + " progress steps, engine runs "
                        + GameEngineService.engine.game + " (landscape), heard " + GameEngineService.engine.received);
                done[0] = true;
            }
        });
        for (int i = 0; i < 500 && !done[0]; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
