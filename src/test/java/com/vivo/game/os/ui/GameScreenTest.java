/*
 * Runs the game screen GameActivity against the stub engine service and the stub platform. Opening
 * the screen binds the engine, which records every numeric command it receives and each extensible
 * info string, so tests check order, counts or the last entry. The tests cover drawing, forwarding
 * of touch and lifecycle, orientation, the loading and pre-addicted views, the back and close
 * paths with the shortcut dialog, the menu and its platform-version limits, load failures by code,
 * plugin resources, the exit broadcast with used time, and reports. setUp resets the stored launch
 * settings and tearDown clears plugin resources, so each test starts from the same state.
 */
package com.vivo.game.os.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivo.game.os.R;
import com.vivo.game.os.manger.OffscreenRenderManger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.GameEngineService;
import stubs.Hosts;
import stubs.PlatformServer;

/** Game screen, leaving, menu, load failures, plugin resources, exit broadcast, reports. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private static final String GAME = "com.example.game";
    private Application app;
    /**
     * The stub engine is reached through a static field; its lists grow during a test, which is
     * why checks use counts, sublists or the last entry.
     */
    private GameEngineService engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Hosts.install(app);
        engine = GameEngineService.engine;
        GameRuntime.setIsDoubleBack(app, false);
        GameRuntime.setIsShowBackIcon(app, true);
        GameRuntime.setIsExcludeFromRecents(app, false);
    }

    @After
    public void tearDown() {
        // Clears plugin resources so that the next test's screens use the app's own resources.
        GameRuntime.setWithPluginResources(null);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Launches through the public launcher, takes the started intent and builds the activity from
     * it; the idle before lets the start run, and the idle after lets the engine bind and load.
     */
    private ActivityController<GameActivity> open(String appId, boolean menu, boolean preventAddiction) {
        GameActivity.launcher(app, appId, "home", "ch1", menu, preventAddiction);
        idle(0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class, intent).setup();
        idle(0);
        return screen;
    }

    /**
     * Opens GAME with the menu on and prevent-addiction off.
     */
    private GameActivity play() {
        return open(GAME, true, false).get();
    }

    private static int visibility(GameActivity game, int id) {
        return game.findViewById(id).getVisibility();
    }

    /**
     * performClick returns true only when a click listener ran, so the assertion also proves that
     * the view is wired.
     */
    private static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
    }

    /**
     * Idles first so that a dialog shown from a posted task is already the latest.
     */
    private static Dialog latestDialog() {
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Counts how many times the engine received the given command code.
     */
    private int count(int code) {
        return (int) engine.received.stream().filter(c -> c == code).count();
    }

    /**
     * Returns the most recent extensible info string, which is where reports and event traces
     * arrive.
     */
    private String lastInfo() {
        return engine.extensibleInfo.get(engine.extensibleInfo.size() - 1);
    }

    @Test
    public void theGameIsDrawnAndHearsTouchFocusAndLifecycle() throws Exception {
        ActivityController<GameActivity> screen = open(GAME, true, false);
        GameActivity game = screen.get();
        assertTrue(game.mIsGameCreated);
        assertEquals(GAME, engine.game);
        assertTrue(engine.frames > 0);
        // This is the exact order of commands sent while the screen opens; the second info string
        // is the union_ext_info configuration.
        assertEquals(List.of(14, 14, 11, 13, 8, 12, 1, 2), engine.received);
        JSONObject config = new JSONObject(engine.extensibleInfo.get(1));
        assertEquals("union_ext_info", config.getString("type"));
        assertEquals(View.GONE, visibility(game, R.id.game_pre_addicted_container));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
        // Portrait orientation and the fullscreen system UI flag are set while opening.
        assertTrue((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        ViewGroup container = game.findViewById(R.id.game_view_container);
        TextureView texture = (TextureView) container.getChildAt(0);
        // A touch on the texture view arrives as the last command, code 7.
        texture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(0);
        assertEquals(7, (int) engine.received.get(engine.received.size() - 1));

        // Stopping lays an ImageView over the texture. Resuming removes it within 400 ms, and code
        // 13 is counted a second time.
        screen.pause().stop();
        idle(0);
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof ImageView);
        screen.restart().resume();
        idle(400);
        assertEquals(1, container.getChildCount());
        assertEquals(2, count(13));
        int before = engine.received.size();
        // Only the commands sent after destroy are searched, for code 5.
        screen.destroy();
        idle(0);
        assertTrue(engine.received.subList(before, engine.received.size()).contains(5));

        // Split-screen mode is refused with a toast.
        game.onMultiWindowModeChanged(true);
        assertEquals(app.getString(R.string.minigame_donot_support_split_screen_mode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGameDestroyedBeforeTheEngineConnectsLetsItGo() {
        // A bare OffscreenRenderManger that is destroyed before its bind completes is expected to
        // leave no connection bound from the game package.
        OffscreenRenderManger manager = new OffscreenRenderManger(app, false, app.getPackageName(),
                PlatformServer.ENGINE_ACTION, PlatformServer.ENGINE_CLASS);
        manager.initGame(new FrameLayout(app), GAME, "home", "ch1", false, false);
        manager.destroyGame();
        idle(0);
        assertTrue(shadowOf(app).getBoundServiceConnections().stream()
                .noneMatch(c -> c.getClass().getName().startsWith("com.vivo.game.os.")));
    }

    @Test
    public void landscapeGamesAndPreventAddictionLoading() {
        // Games listed as landscape by the stub get a landscape screen.
        engine.landscapeGames.add(GAME);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play().getRequestedOrientation());

        // An unknown game keeps the loading view on; with prevent-addiction on, that view is
        // hidden and the pre-addicted container is shown instead.
        Hosts.platform.unknownGames.add("com.example.unknown");
        GameActivity normal = open("com.example.unknown", true, false).get();
        assertEquals(View.VISIBLE, visibility(normal, R.id.rl_loading_root));
        GameActivity guarded = open("com.example.unknown", true, true).get();
        assertEquals(View.GONE, visibility(guarded, R.id.rl_loading_root));
        assertEquals(View.VISIBLE, visibility(guarded, R.id.game_pre_addicted_container));
    }

    @Test
    public void backShowsTheExitDialogThatAddsTheShortcut() {
        GameActivity game = play();
        // Back is consumed and shows the exit dialog instead of finishing, and the dialog title
        // carries the game name.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(game.isFinishing());
        View content = dialog.findViewById(R.id.quit_shortcut_title).getRootView();
        assertEquals(app.getString(R.string.minigame_dlg_shortcut_title_name, "game"),
                ((TextView) dialog.findViewById(R.id.quit_shortcut_title)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.quit_shortcut_checkbox)).setChecked(true);
        // Ticking the box and confirming finishes the screen, adds the shortcut on the platform
        // and sends a report that shows up in the last info.
        click(content, R.id.quit_shortcut_confirm);
        idle(0);
        assertTrue(game.isFinishing());
        assertTrue(Hosts.platform.hasShortcut(GAME));
        assertTrue(lastInfo().contains("017|002|01|068"));

        // the shortcut exists now: the next game leaves at once
        GameActivity again = play();
        again.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle(0);
        assertTrue(again.isFinishing());
    }

    @Test
    public void cancelLeavesAndDoubleBackAsksFirst() {
        // With double back on, the first press only shows a hint toast and no dialog; the second
        // press opens the dialog, whose cancel still leaves but adds no shortcut.
        GameRuntime.setIsDoubleBack(app, true);
        GameActivity game = play();
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(app.getString(R.string.minigame_back_hint), ShadowToast.getTextOfLatestToast());
        idle(0);
        // No dialog is showing after the first press.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
        game.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        Dialog dialog = latestDialog();
        click(dialog.findViewById(R.id.quit_shortcut_cancel).getRootView(), R.id.quit_shortcut_cancel);
        assertTrue(game.isFinishing());
        assertFalse(Hosts.platform.hasShortcut(GAME));
    }

    @Test
    public void closeTextLeavesAndFollowsItsSetting() {
        // The close text finishes the screen; with the back-icon setting off, it is hidden.
        GameActivity game = play();
        assertEquals(View.VISIBLE, visibility(game, R.id.minigame_close));
        click(game.getWindow().getDecorView(), R.id.minigame_tv_close);
        assertTrue(game.isFinishing());

        GameRuntime.setIsShowBackIcon(app, false);
        assertEquals(View.GONE, visibility(play(), R.id.minigame_tv_close));
    }

    @Test
    public void anOlderPlatformLeavesWithoutTheDialogAndHasNoMenuOrReports() {
        // With the stub platform at card version 7, reportTrace sends no info, the menu hides the
        // FAQ row and its divider, back leaves with no dialog, and no platform request is made.
        Hosts.installPlatform(app, 1100, 7);
        GameActivity game = play();
        int requests = Hosts.platform.received.size();
        int infos = engine.extensibleInfo.size();
        game.getOffscreenRenderManger().reportTrace(1, "001|001|01|068", new HashMap<>(), true);
        assertEquals(infos, engine.extensibleInfo.size());
        click(game.getWindow().getDecorView(), R.id.minigame_tv_menu);
        Dialog menu = latestDialog();
        assertEquals(View.GONE, menu.findViewById(R.id.menu_faq).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.menu_faq_line).getVisibility());
        menu.dismiss();
        game.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(game.isFinishing());
        assertEquals(requests, Hosts.platform.received.size());

        // At card version 6 the menu button itself is hidden.
        Hosts.installPlatform(app, 1100, 6);
        assertEquals(View.GONE, visibility(play(), R.id.minigame_tv_menu));
    }

    @Test
    public void menuAddsTheShortcutOpensTheFaqAndExits() {
        GameActivity game = play();
        assertEquals(View.VISIBLE, visibility(game, R.id.minigame_tv_menu));
        click(game.getWindow().getDecorView(), R.id.minigame_tv_menu);
        Dialog menu = latestDialog();
        // Opening the menu sends a report; in portrait the dialog sits at the bottom.
        assertTrue(lastInfo().contains("002|006|02|068"));
        assertEquals(Gravity.BOTTOM, menu.getWindow().getAttributes().gravity);
        // Adding the shortcut closes the menu; a second attempt shows the already-added toast.
        click(menu.findViewById(R.id.menu_add_shortcut_game).getRootView(), R.id.menu_add_shortcut_game);
        idle(0);
        assertTrue(Hosts.platform.hasShortcut(GAME));
        assertFalse(menu.isShowing());

        click(game.getWindow().getDecorView(), R.id.minigame_tv_menu);
        menu = latestDialog();
        click(menu.findViewById(R.id.menu_add_shortcut_game).getRootView(), R.id.menu_add_shortcut_game);
        idle(0);
        assertEquals("shortcut already added", ShadowToast.getTextOfLatestToast());

        click(game.getWindow().getDecorView(), R.id.minigame_tv_menu);
        menu = latestDialog();
        // The FAQ row starts a vminigame link that passes the game package as gamePkg, and sends
        // its own report.
        click(menu.findViewById(R.id.menu_faq).getRootView(), R.id.menu_faq);
        idle(0);
        Intent faq = shadowOf(app).getNextStartedActivity();
        assertEquals("vminigame", faq.getData().getScheme());
        assertEquals(GAME, faq.getData().getQueryParameter("gamePkg"));
        assertTrue(lastInfo().contains("003|001|01|068"));

        click(game.getWindow().getDecorView(), R.id.minigame_tv_menu);
        menu = latestDialog();
        // Exit finishes the screen and closes the menu.
        click(menu.findViewById(R.id.menu_exit).getRootView(), R.id.menu_exit);
        assertTrue(game.isFinishing());
        assertFalse(menu.isShowing());
    }

    @Test
    public void landscapeMenuOpensOnTheRight() {
        engine.landscapeGames.add(GAME);
        GameActivity game = play();
        click(game.getWindow().getDecorView(), R.id.minigame_tv_menu);
        Dialog menu = latestDialog();
        // In landscape the menu opens at the top right.
        assertEquals(Gravity.RIGHT | Gravity.TOP, menu.getWindow().getAttributes().gravity);
        assertNotNull(menu.findViewById(R.id.menu_exit));
    }

    @Test
    public void aFailedLoadShowsTheErrorScreenWithRetry() {
        // An unknown game never counts as created and shows the refresh view.
        Hosts.platform.unknownGames.add(GAME);
        GameActivity game = play();
        assertFalse(game.mIsGameCreated);
        View error = game.findViewById(R.id.minigame_tv_refresh).getRootView();
        assertEquals(View.VISIBLE, visibility(game, R.id.minigame_tv_refresh));
        // Refresh starts the restart trampoline with the same id and source type, and finishes the
        // screen without waiting for the looper.
        click(error, R.id.minigame_tv_refresh);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(GameProcessRestartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(GAME, restart.getStringExtra(GameActivity.EXTRA_GAME_APP_ID));
        assertEquals("home", restart.getStringExtra(GameActivity.EXTRA_SOURCE_TYPE));
        assertTrue(game.isFinishing());
        idle(0);
        // the failed game is killed on the way out
        assertEquals(6, (int) engine.received.get(engine.received.size() - 1));
    }

    @Test
    public void soldOutAndIncompatibleGames() {
        // failNext makes the engine answer the next game with the given code; 301 ends with the
        // sold-out toast and a finishing screen.
        engine.failNext = 301;
        GameActivity soldOut = play();
        assertEquals(app.getString(R.string.minigame_sold_out), ShadowToast.getTextOfLatestToast());
        assertTrue(soldOut.isFinishing());

        // With 111, the update button asks the platform for checkUpgrade, and back finishes the
        // screen and kills this process.
        engine.failNext = 111;
        GameActivity old = play();
        click(old.getWindow().getDecorView(), R.id.update_hybrid_btn);
        idle(0);
        assertTrue(Hosts.platform.received.contains("checkUpgrade"));
        click(old.getWindow().getDecorView(), R.id.minigame_tv_back);
        assertTrue(old.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aLiveGameCountsAsCreatedAndAnotherIsKilledFirst() {
        // With -1001, the game counts as created and code 13 is never sent.
        engine.failNext = -1001;
        assertTrue(play().mIsGameCreated);
        assertEquals(0, count(13));

        // With -1002, the game also counts as created and stays open; code 6 is sent once, code 11
        // three times, and GAME ends up loaded.
        engine.failNext = -1002;
        GameActivity game = play();
        idle(0);
        assertTrue(game.mIsGameCreated);
        assertFalse(game.isFinishing());
        assertEquals(1, count(6));
        assertEquals(3, count(11));
        assertEquals(GAME, engine.game);
    }

    @Test
    public void pluginResourcesServeTheScreens() {
        // These resources are built from the app's own assets; once set as plugin resources, the
        // screen's getResources returns this exact object and the game still loads.
        Resources plugin = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration());
        GameRuntime.setWithPluginResources(plugin);
        GameActivity game = play();
        assertSame(plugin, game.getResources());
        assertTrue(game.mIsGameCreated);
    }

    @Test
    public void stopBroadcastsTheUsedTimeAndAddsItToToday() {
        List<Intent> exits = new ArrayList<>();
        // Collects each exit broadcast sent by the screen.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                exits.add(intent);
            }
        }, new IntentFilter(GameActivity.ACTION_EXIT_MINIGAME), Context.RECEIVER_NOT_EXPORTED);
        ActivityController<GameActivity> screen = open(GAME, true, false);
        screen.pause().stop();
        // Two stop cycles give two broadcasts. Each carries that session's used time, and the
        // today total adds them up, so the second total equals first plus second, which also
        // matches UsageTimeTracker for the game.
        screen.restart().resume().pause().stop();
        idle(0);
        assertEquals(2, exits.size());
        long first = exits.get(0).getLongExtra(GameActivity.KEY_GAME_USED_TIME, -1);
        long second = exits.get(1).getLongExtra(GameActivity.KEY_GAME_USED_TIME, -1);
        assertTrue(first >= 0 && second >= 0);
        assertEquals(first, exits.get(0).getLongExtra(GameActivity.KEY_TODAY_USED_TIME, -1));
        assertEquals(first + second, exits.get(1).getLongExtra(GameActivity.KEY_TODAY_USED_TIME, -1));
        assertEquals(first + second, UsageTimeTracker.getUsedTime(app, GAME));
    }

    @Test
    public void reportsReachTheEngine() throws Exception {
        GameActivity game = play();
        Map<String, String> params = new HashMap<>();
        params.put("level", "3");
        // The trailing true gives delay 1 in the data sent, alongside the event id and params, in
        // a report_single_data_buried info.
        game.getOffscreenRenderManger().reportSingle("001|002|01|068", params, true);
        idle(0);
        JSONObject single = new JSONObject(lastInfo());
        assertEquals("report_single_data_buried", single.getString("type"));
        JSONObject data = new JSONObject(single.getString("data"));
        assertEquals("001|002|01|068", data.getString("eventid"));
        assertEquals("3", data.getJSONObject("params").getString("level"));
        assertEquals(1, data.getInt("delay"));
        // reportTrace with false gives delay 2 and keeps its trace type.
        game.getOffscreenRenderManger().reportTrace(2, "001|003|01|068", params, false);
        idle(0);
        data = new JSONObject(new JSONObject(lastInfo()).getString("data"));
        assertEquals(2, data.getInt("traceType"));
        assertEquals(2, data.getInt("delay"));
        // reportMonitor sends a report_monitor_data_buried info whose duration is its third
        // argument, 250.
        game.getOffscreenRenderManger().reportMonitor("001|004|01|068", 1000L, 250L, params, true);
        idle(0);
        JSONObject monitor = new JSONObject(lastInfo());
        assertEquals("report_monitor_data_buried", monitor.getString("type"));
        assertEquals(250, new JSONObject(monitor.getString("data")).getLong("duration"));
    }
}
