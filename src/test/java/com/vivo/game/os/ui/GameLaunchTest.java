/*
 * Drives how a game is started from the host app. GameActivity.launcher and the JSON form
 * GameRuntime.launcher build a start intent that targets the in-app game screen, one of its
 * variants, or a hap link, depending on the platform version and the launcher type reported by the
 * Hosts stub. The tests also cover the stored launch settings, the GameProcessRestartActivity
 * trampoline that relaunches after a delay, and LaunchDispatcherActivity for minigame deep links.
 * Every check reads the next started activity after idling the main looper, and the platform stub
 * records each request it receives, so tests can also prove that nothing was asked.
 */
package com.vivo.game.os.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.vivo.game.os.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubs.Hosts;
import stubs.PlatformServer;

/** Launch, restart trampoline, deep link, launch settings. */
@RunWith(RobolectricTestRunner.class)
public class GameLaunchTest {
    /**
     * App id of the game launched in every test.
     */
    private static final String GAME = "com.example.game";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Hosts.install(app);
        // Resets the recents setting and any running-game state left by an earlier test, because
        // both choose which screen or path a launch takes.
        GameRuntime.setIsExcludeFromRecents(app, false);
        LaunchStateHolder.getInstance().stop();
    }

    /**
     * Runs the main-looper tasks that fall due within the given time; this is how delayed starts
     * and finishes are reached.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the next started intent once pending tasks have run, or null if nothing was started.
     */
    private Intent started() {
        idle(0);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcherStartsTheGameScreenWithTheEngineToBind() {
        // The trailing true asks for the menu. The intent also carries the package, action and
        // class of the engine service to bind, and the platform stub gets exactly one
        // startOffscreenGame request.
        GameActivity.launcher(app, GAME, "home", "ch1", true);
        Intent intent = started();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(GAME, intent.getStringExtra(GameActivity.EXTRA_GAME_APP_ID));
        assertEquals("home", intent.getStringExtra(GameActivity.EXTRA_SOURCE_TYPE));
        assertEquals("ch1", intent.getStringExtra(GameActivity.EXTRA_CHANNEL_INFO));
        assertTrue(intent.getBooleanExtra(GameActivity.EXTRA_ISOPEN_MENU, false));
        assertEquals(app.getPackageName(), intent.getStringExtra(GameActivity.EXTRA_CALLBACK_BINDPKG));
        assertEquals(PlatformServer.ENGINE_ACTION, intent.getStringExtra(GameActivity.EXTRA_CALLBACK_BINDSERVICEACTION));
        assertEquals(PlatformServer.ENGINE_CLASS, intent.getStringExtra(GameActivity.EXTRA_CALLBACK_BINDSERVICECLASS));
        assertEquals(List.of("startOffscreenGame"), Hosts.platform.received);
    }

    @Test
    public void jsonLauncherReadsItsKeys() throws Exception {
        // The keys appId, sourceType, extensibleInfo and isOnlyPreventAddiction map to intent
        // extras; with no menu key given, the menu extra reads false even against a default of
        // true.
        GameRuntime.launcher(app, new JSONObject().put("appId", GAME).put("sourceType", "plugin")
                .put("extensibleInfo", "{\"k\":1}").put("isOnlyPreventAddiction", true).toString());
        Intent intent = started();
        assertEquals(GAME, intent.getStringExtra(GameActivity.EXTRA_GAME_APP_ID));
        assertEquals("plugin", intent.getStringExtra(GameActivity.EXTRA_SOURCE_TYPE));
        assertEquals("{\"k\":1}", intent.getStringExtra(GameActivity.EXTRA_EXTENSIBLE_INFO));
        assertFalse(intent.getBooleanExtra(GameActivity.EXTRA_ISOPEN_MENU, true));
        assertTrue(intent.getBooleanExtra(GameActivity.EXTRA_ISONLY_PREADD, false));

        // Text that is not JSON starts nothing.
        GameRuntime.launcher(app, "not json");
        assertNull(started());
    }

    @Test
    public void anEmptyIdOnlyShowsAToast() {
        // An object with no appId counts as an empty id, which gives only a toast: no intent is
        // started and no platform request is made.
        GameRuntime.launcher(app, "{}");
        assertNull(started());
        assertEquals(app.getString(R.string.minigame_mini_game_name_is_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(Hosts.platform.received.isEmpty());
    }

    @Test
    public void anOldPlatformGetsTheHapLink() {
        // With the stub platform set to 1100 and card version 5, the launch becomes an ACTION_VIEW
        // hap link whose SRC JSON carries the source type, the host package and the channel, and
        // the platform is not asked anything.
        Hosts.installPlatform(app, 1100, 5);
        GameActivity.launcher(app, GAME, "home", "ch1");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("hap://app/" + GAME + "/?__SRC__={\"type\":\"home\",\"packageName\":\"" + app.getPackageName()
                + "\",\"extra\":{\"channelInfo\":\"ch1\"}}", intent.getData().toString());
        assertTrue(Hosts.platform.received.isEmpty());
    }

    @Test
    public void launcherTypeChoosesInAppOrHapLink() {
        // A launcher type of 2 picks the hap link even on the default platform.
        Hosts.platform.launcherType = 2;
        GameActivity.launcher(app, GAME, "home", "ch1");
        assertEquals("hap", started().getData().getScheme());

        // no launcherType: asked again on card version 7 and up, in-app below
        Hosts.platform.launcherType = -1;
        GameActivity.launcher(app, GAME, "home", "ch1");
        assertEquals("hap", started().getData().getScheme());
        // The last recorded request proves that the launcher type was asked for again.
        assertEquals("checkOfsLauncherType", Hosts.platform.received.get(Hosts.platform.received.size() - 1));

        // Card version 6 is below the threshold, so the in-app game screen is started.
        Hosts.installPlatform(app, 1100, 6);
        GameActivity.launcher(app, GAME, "home", "ch1");
        assertEquals(GameActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void settingsAreStoredAndExcludeFromRecentsPicksItsScreen() {
        // The settings live in the launchGameInfo shared preferences, so they outlast the test and
        // are reset in setUp and at the end; double back starts false.
        assertFalse(GameRuntime.isDoubleBack(app));
        GameRuntime.setIsDoubleBack(app, true);
        GameRuntime.setIsShowBackIcon(app, false);
        GameRuntime.setIsExcludeFromRecents(app, true);
        assertTrue(GameRuntime.isDoubleBack(app));
        assertFalse(GameRuntime.isShowBackIcon(app));
        assertTrue(GameRuntime.isExcludeFromRecents(app));
        assertTrue(app.getSharedPreferences("launchGameInfo", 0).getBoolean("isDoubleBack", false));

        // With exclude-from-recents on, the launch targets the GameNoRecents variant instead of
        // GameActivity.
        GameActivity.launcher(app, GAME, "home", "ch1");
        assertEquals(GameActivity.GameNoRecents.class.getName(), started().getComponent().getClassName());
        // Restores the other two settings so that later tests start from their defaults.
        GameRuntime.setIsDoubleBack(app, false);
        GameRuntime.setIsShowBackIcon(app, true);
    }

    @Test
    public void restartTrampolineRelaunchesAfterItsDelay() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The trampoline is started from an ordinary activity with extensible info ext and the
        // menu off; it is then built from the intent that was actually started.
        GameProcessRestartActivity.launchRestart(screen, GAME, "home", "ch1", false, true, "ext");
        ActivityController<GameProcessRestartActivity> restart =
                Robolectric.buildActivity(GameProcessRestartActivity.class, started()).setup();
        // Nothing is started after 400 ms. After another 200 ms, 600 ms in all, the game screen
        // starts carrying ext with the menu still off, and the trampoline is finishing.
        idle(400);
        assertNull(started());
        idle(200);
        Intent intent = started();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ext", intent.getStringExtra(GameActivity.EXTRA_EXTENSIBLE_INFO));
        assertFalse(intent.getBooleanExtra(GameActivity.EXTRA_ISOPEN_MENU, true));
        assertTrue(restart.get().isFinishing());

        // destroyed before its delay: no restart
        GameProcessRestartActivity.launchRestart(screen, GAME, "home", "ch1", false, true, null);
        Robolectric.buildActivity(GameProcessRestartActivity.class, started()).setup().destroy();
        idle(1000);
        assertNull(started());
    }

    @Test
    public void deepLinkOpensTheGameInItsOwnTask() {
        // The link carries appId, channelInfo and extra_extensible_info as query parameters;
        // limiting it to this package makes resolveActivity test the dispatcher's manifest filter.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("minigame://launch?appId=" + GAME + "&channelInfo=card&extra_extensible_info=x"));
        link.setPackage(app.getPackageName());
        assertEquals(LaunchDispatcherActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The dispatcher starts the GameAL variant with CLEAR_TASK, source type deeplink-gamecard
        // and the link's values, then finishes within 500 ms.
        Activity dispatcher = Robolectric.buildActivity(LaunchDispatcherActivity.class, link).setup().get();
        Intent intent = started();
        assertEquals(GameActivity.GameAL.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("deeplink-gamecard", intent.getStringExtra(GameActivity.EXTRA_SOURCE_TYPE));
        assertEquals("card", intent.getStringExtra(GameActivity.EXTRA_CHANNEL_INFO));
        assertEquals("x", intent.getStringExtra(GameActivity.EXTRA_EXTENSIBLE_INFO));
        idle(500);
        assertTrue(dispatcher.isFinishing());
    }

    @Test
    public void deepLinkToAnotherGameRestartsThroughTheTrampoline() {
        Activity running = Robolectric.buildActivity(Activity.class).setup().get();
        // Marks a different game as running, so the link to GAME goes through the restart
        // trampoline with start-up value 2 and the running screen is finished.
        LaunchStateHolder.getInstance().start("com.example.other", running);
        Robolectric.buildActivity(LaunchDispatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("minigame://launch?appId=" + GAME))).setup();
        Intent intent = started();
        assertEquals(GameProcessRestartActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra(GameActivity.EXTRA_START_UP, 1));
        assertTrue(running.isFinishing());

        // An intent without data makes the dispatcher finish at once.
        Activity noData = Robolectric.buildActivity(LaunchDispatcherActivity.class, new Intent()).setup().get();
        assertTrue(noData.isFinishing());
    }
}
