/*
 * Starts a mini-game and hosts it on screen. The static launcher overloads all lead to one
 * eight-argument launcher, which rejects an empty app id. When offscreen rendering is unsupported
 * it opens the game through a view intent on a hap URI. Otherwise it asks the Hybrid service to
 * prepare an offscreen game and, from the launcherType that comes back, starts this activity,
 * GameAL or GameNoRecents with the service binding as extras. Once created, the activity reads
 * those extras, builds one OffscreenRenderManger paired with a GameLaunchCallback, and attaches
 * the game to its container view. Lifecycle callbacks are then forwarded to the manager, and
 * onStop records and broadcasts play time.
 */
package com.vivo.game.os.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.vivo.game.os.R;
import com.vivo.game.os.manger.OffscreenRenderManger;
import com.vivo.game.os.utils.HybridUtil;
import com.vivo.game.os.utils.LogUtils;
import com.vivo.game.os.utils.ImmersiveUtil;
import com.vivo.hybrid.sdk.Hybrid;

import org.json.JSONObject;

/**
 * 游戏引擎 Activity
 */
public class GameActivity extends GameBaseActivity {

    private static final String TAG = "GameActivity";
    /**
     * Orientation names accepted by configScreen; any other string leaves the requested
     * orientation unchanged.
     */
    static final String DEVICE_ORIENTATION_PORTRAIT = "portrait";
    static final String DEVICE_ORIENTATION_LANDSCAPE = "landscape";
    /**
     * Extra keys written by launcherReal and GameProcessRestartActivity and read back in onCreate,
     * so both sides must use these exact constants.
     */
    public static final String EXTRA_GAME_APP_ID = "extra_game_appId";
    public static final String EXTRA_SOURCE_TYPE = "extra_source_type";
    public static final String EXTRA_CHANNEL_INFO = "extra_channel_type";
    public static final String EXTRA_ISOPEN_MENU = "extra_isopen_menu";
    public static final String EXTRA_EXTENSIBLE_INFO = "extra_extensible_info";

    /**
     * Action of the broadcast sent from onStop, which carries the two usage-time keys below in
     * milliseconds.
     */
    public static final String ACTION_EXIT_MINIGAME = "com.vivo.game.os.exit";

    public static final String KEY_GAME_USED_TIME = "gameUsedTime";
    public static final String KEY_TODAY_USED_TIME = "todayUsedTime";
    public static final String EXTRA_CALLBACK_BINDPKG = "extra_callback_bindpkg";
    public static final String EXTRA_CALLBACK_BINDSERVICEACTION = "extra_callback_bindserviceaction";
    public static final String EXTRA_CALLBACK_BINDSERVICECLASS = "extra_callback_bindserviceclass";

    /**
     * EXTRA_START_UP is read back by GameProcessRestartActivity with a default of 1 when the extra
     * is absent.
     */
    public static final String EXTRA_START_UP = "extra_start_up";
    public static final String EXTRA_KEEP_LIVE = "extra_keep_live";
    public static final String EXTRA_KEEP_ALIVE = "extra_keep_alive";
    /**
     * onCreate copies this flag into ExperimentFlags, and reLauncher reads it from there instead
     * of taking a parameter.
     */
    public static final String EXTRA_ISONLY_PREADD = "extra_isonly_prevent_addiction";

    /**
     * Created lazily in start and reused on later start calls. It stays null when the app id is
     * empty, which is why the callRemote methods, finish and onDestroy check it.
     */
    protected OffscreenRenderManger mOffscreenRenderManger;
    private GameLaunchCallback mLaunchCallback;
    /**
     * Wall-clock time of the last onResume; onStop subtracts it to get the session length.
     */
    private long mStartTime;
    public String mAppId;
    public String mChannelInfo;
    private String mSourceType;
    private String mExtensibleInfo;
    private boolean mIsOpenMenu;// 是否开启菜单

    /**
     * Read by isHandlerBack: back presses reach the exit callback only after this is true. Nothing
     * in this class sets it.
     */
    public boolean mIsGameCreated;
    /**
     * Time of the last back-hint toast in double-back mode. At 0, the next back press always shows
     * the hint, because the elapsed time is at least 2000 ms.
     */
    private long mFirstTime = 0;

    /**
     * Service binding values returned by the Hybrid start call. They travel through intent extras
     * into the OffscreenRenderManger constructor.
     */
    private String mBindPkg;
    private String mBindServiceAction;
    private String mBindServiceClass;

    /**
     * 普通启动方式
     *
     * @param context    context
     * @param appId      游戏 ID
     * @param sourceType 启动来源
     * @param channelInfo 渠道
     */
    public static void launcher(Context context, String appId, String sourceType, String channelInfo) {
        launcher(context, appId, sourceType, channelInfo, false);
    }

    public static void launcher(Context context, String appId, String sourceType, String channelInfo, boolean isOpenMenu) {
        // Defaults startUp to 1, the plain GameActivity launch, with no extensible info and
        // prevent-addiction off.
        launcher(context, appId, sourceType, channelInfo, 1, isOpenMenu, null, false);
    }

    public static void launcher(Context context, String appId, String sourceType, String channelInfo, boolean isOpenMenu, boolean isOnlyPreventAddiction) {
        launcher(context, appId, sourceType, channelInfo, 1, isOpenMenu, null, isOnlyPreventAddiction);
    }

    public static void launcher(Context context, String appId, String sourceType, String channelInfo, boolean isOpenMenu, String extensibleInfo, boolean isOnlyPreventAddiction) {
        launcher(context, appId, sourceType, channelInfo, 1, isOpenMenu, extensibleInfo, isOnlyPreventAddiction);
    }

    static void reLauncher(Context context, final String appId, final String sourceType, final String channelInfo, final int startUp, boolean isOpenMenu, String extensibleInfo) {
        // The prevent-addiction flag comes from ExperimentFlags, which onCreate sets from its
        // intent, rather than from the caller.
        launcher(context, appId, sourceType, channelInfo, startUp, isOpenMenu, extensibleInfo, ExperimentFlags.getInstance().isEnabled());
    }

    /**
     * 普通启动方式
     *
     * @param context  context
     * @param appId    游戏 ID
     * @param sourceType  启动来源
     * @param channelInfo 渠道
     * @param startUp  启动形式，2 时使用 GameAL
     * @param isOpenMenu 是否开启菜单（选项）
     * @param extensibleInfo 扩展信息
     * @param isOnlyPreventAddiction 是否仅防沉迷
     */
    static void launcher(final Context context, final String appId, final String sourceType, final String channelInfo, final int startUp, boolean isOpenMenu, String extensibleInfo, boolean isOnlyPreventAddiction) {
        // A null or empty app id stops here with a toast, so later steps never see one.
        if (TextUtils.isEmpty(appId)) {
            Toast.makeText(context, context.getString(R.string.minigame_mini_game_name_is_empty), Toast.LENGTH_LONG).show();
            return;
        }

        // Without offscreen support the game is opened by URI, and startUp, the menu flag,
        // extensible info and prevent-addiction are not passed on.
        if (!HybridUtil.isSupportOffscreen(context)) {
            GameActivity.openByUri(context, appId, sourceType, channelInfo);
        } else {
            launcherPre(context, appId, sourceType, channelInfo, startUp, isOpenMenu, extensibleInfo, isOnlyPreventAddiction);
        }

    }


    public static void openByUri(Context context, String appId, String sourceType, String channelInfo) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets this start from a non-activity context such as the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String filter = String.format("hap://app/%s/?__SRC__={\"type\":\"%s\",\"packageName\":\"%s\",\"extra\":{\"channelInfo\":\"%s\"}}",
                appId,
                sourceType,
                context.getPackageName(),
                channelInfo);
            intent.setData(Uri.parse(filter));
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, including no app handling the URI, ends in a toast and a log entry
            // instead of a crash.
            Toast.makeText(context, context.getString(R.string.minigame_mini_game_engine_not_support), Toast.LENGTH_LONG).show();
            LogUtils.e("GameActivity", "openByUri", e);
        }
    }

    /**
     * 启动游戏 Activity
     *
     * @param context  context
     * @param appId    游戏 ID
     * @param sourceType  启动来源
     * @param channelInfo 渠道
     * @param isOpenMenu 是否开启菜单（选项）
     * @param extensibleInfo 扩展信息（选项）
     * @param bindPkg         hybrid 回调绑定的包名
     * @param bindServiceAction         hybrid 回调绑定的服务 action
     * @param bindServiceClass         hybrid 回调绑定的服务类
     * @param isOnlyPreventAddiction         是否仅防沉迷
     * @param startUp  启动形式，2 时使用 GameAL
     */
    private static void launcherReal(Context context, String appId, String sourceType,
                                     String channelInfo, boolean isOpenMenu, String extensibleInfo,
                                     String bindPkg, String bindServiceAction, String
                                         bindServiceClass, boolean isOnlyPreventAddiction, int
                                         startUp) {
        Intent intent;
        // startUp 2 starts GameAL with CLEAR_TASK, which replaces whatever that task already
        // holds. Any other value starts GameActivity, or GameNoRecents when the recents-exclusion
        // preference is on.
        if (startUp == 2) {
            intent = new Intent(context, GameAL.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(context, GameActivity.class);
            // The recents preference swaps only the target class; the flags added below are the
            // same.
            if (GameRuntime.isExcludeFromRecents(context)) {
                intent = new Intent(context, GameNoRecents.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        LogUtils.d(TAG, "launcherReal " + intent);
        intent.putExtra(EXTRA_GAME_APP_ID, appId);
        intent.putExtra(EXTRA_SOURCE_TYPE, sourceType);
        intent.putExtra(EXTRA_CHANNEL_INFO, channelInfo);
        intent.putExtra(EXTRA_ISOPEN_MENU, isOpenMenu);
        intent.putExtra(EXTRA_EXTENSIBLE_INFO, extensibleInfo);
        intent.putExtra(EXTRA_ISONLY_PREADD, isOnlyPreventAddiction);
        intent.putExtra(EXTRA_CALLBACK_BINDPKG, bindPkg);
        intent.putExtra(EXTRA_CALLBACK_BINDSERVICEACTION, bindServiceAction);
        intent.putExtra(EXTRA_CALLBACK_BINDSERVICECLASS, bindServiceClass);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.minigame_activity_game);
        Intent intent = getIntent();
        // Extras are read, and the game started, only when an intent exists.
        if (intent != null) {
            mAppId = intent.getStringExtra(EXTRA_GAME_APP_ID);
            mSourceType = intent.getStringExtra(EXTRA_SOURCE_TYPE);
            mChannelInfo = intent.getStringExtra(EXTRA_CHANNEL_INFO);
            // The menu flag defaults to true when absent, unlike the launcher overloads, which
            // default it to false.
            mIsOpenMenu = intent.getBooleanExtra(EXTRA_ISOPEN_MENU, true);
            mExtensibleInfo = intent.getStringExtra(EXTRA_EXTENSIBLE_INFO);
            mBindPkg = intent.getStringExtra(EXTRA_CALLBACK_BINDPKG);
            mBindServiceAction = intent.getStringExtra(EXTRA_CALLBACK_BINDSERVICEACTION);
            mBindServiceClass = intent.getStringExtra(EXTRA_CALLBACK_BINDSERVICECLASS);
            boolean isOnlyPreventAddiction = intent.getBooleanExtra(EXTRA_ISONLY_PREADD, false);
            // Stores the flag process-wide so that a later reLauncher call repeats it.
            ExperimentFlags.getInstance().setEnabled(isOnlyPreventAddiction);
            // GameAL screens are not registered in LaunchStateHolder, so only other screens become
            // the active activity that the deep-link dispatcher compares against.
            if (!(this instanceof GameAL)) {
                LaunchStateHolder.getInstance().start(mAppId, this);
            }
            start();
        }
    }

    private void makeFullscreen() {
        ImmersiveUtil.enterImmersiveMode(getWindow());
    }

    public void start() {
        // An empty app id finishes the activity, and the manager stays null.
        if (!TextUtils.isEmpty(mAppId)) {
            // The callback is created together with the manager and attached to it, so the two
            // stay paired for the activity's life.
            if (mOffscreenRenderManger == null) {
                mOffscreenRenderManger = new OffscreenRenderManger(getApplicationContext(),
                    true, mBindPkg, mBindServiceAction, mBindServiceClass);
                mLaunchCallback = new GameLaunchCallback(this,
                    mOffscreenRenderManger, mIsOpenMenu, mChannelInfo, mSourceType, mExtensibleInfo);
                mOffscreenRenderManger.setCallback(mLaunchCallback);
            }
            FrameLayout container = findViewById(R.id.game_view_container);
            // Keep-alive mode comes from the manager itself, not from the intent.
            mOffscreenRenderManger.initGame(container, mAppId, mSourceType, mChannelInfo, mOffscreenRenderManger.isRealKeepLiveMode(), mIsOpenMenu);
        } else {
            finish();
        }
    }

    /**
     * 远端引擎窗口焦点变化回调
     */
    public void callRemoteWindowFocusChanged(boolean isFocus) {
        // The null check covers an activity that finished in start before any manager existed.
        if (mOffscreenRenderManger != null) {
            mOffscreenRenderManger.onWindowFocusChanged(isFocus);
        }
    }

    /**
     * 远端执行onStart
     */
    public void callRemoteStart() {
        if (mOffscreenRenderManger != null) {
            mOffscreenRenderManger.onActivityStart();
        }
    }

    /**
     * 远端执行onResume
     */
    public void callRemoteResume() {
        if (mOffscreenRenderManger != null) {
            mOffscreenRenderManger.onActivityResume();
        }
    }

    /**
     * 远端执行onPause
     */
    public void callRemotePause() {
        if (mOffscreenRenderManger != null) {
            mOffscreenRenderManger.onActivityPause();
        }
    }

    /**
     * 远端执行onStop
     */
    public void callRemoteStop() {
        if (mOffscreenRenderManger != null) {
            mOffscreenRenderManger.onActivityStop();
        }
    }

    public OffscreenRenderManger getOffscreenRenderManger() {
        return mOffscreenRenderManger;
    }

    public String getSourceType() {
        return mSourceType;
    }

    /**
     * 游戏窗口分屏模式变化
     *
     * @param isInMultiWindowMode 是否处于分屏模式
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Only a hint is shown; the game keeps running in split screen.
        if (isInMultiWindowMode) {
            Toast.makeText(this, getString(R.string.minigame_donot_support_split_screen_mode), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        callRemoteWindowFocusChanged(hasFocus);
        // Immersive mode is applied again whenever focus returns, as well as in onResume.
        if (hasFocus) {
            makeFullscreen();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        callRemoteStart();
    }

    @Override
    protected void onResume() {
        makeFullscreen();
        super.onResume();
        callRemoteResume();
        // Set after forwarding the resume, so the measured session begins with the game resumed.
        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        callRemotePause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Session length is measured from the last onResume. For example, resumed at 10,000 ms and
        // stopped at 70,000 ms gives 60,000 ms, which is both broadcast and added to the stored
        // total.
        long usedTime = System.currentTimeMillis() - mStartTime;
        // The broadcast runs before addUsedTime, so its today total adds this session to the
        // stored value once rather than twice.
        sendGameExitBroadCast(usedTime);
        UsageTimeTracker.addUsedTime(GameActivity.this, mAppId, usedTime);
        callRemoteStop();
    }

    @Override
    public void onDestroy() {
        // With no manager, no game was started, so only the base teardown runs.
        if (mOffscreenRenderManger == null) {
            super.onDestroy();
            return;
        }
        mOffscreenRenderManger.onActivityDestroy();
        // Only this screen's own registration is cleared; a GameAL or a replaced screen leaves the
        // running game's in place.
        if (LaunchStateHolder.getInstance().getActivity() == this) {
            LaunchStateHolder.getInstance().stop();
        }
        // In real keep-alive mode the game keeps running after this screen is destroyed; otherwise
        // it is destroyed with the screen.
        if (!mOffscreenRenderManger.isRealKeepLiveMode()) {
            mOffscreenRenderManger.destroyGame();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {

        // When the launch callback reports a failed load, the game is killed, not just left
        // behind, before the activity finishes.
        if (mLaunchCallback != null && mLaunchCallback.isLoadFailed) {
            if (mOffscreenRenderManger != null) {
                mOffscreenRenderManger.killGame();
            }
        }
        super.finish();
    }

    private boolean isHandlerBack() {
        // Back is consumed only once the game is created, the menu is on and a callback exists;
        // the callback then handles the exit. Otherwise default back handling applies.
        if (mIsGameCreated && mIsOpenMenu && mLaunchCallback != null) {
            mLaunchCallback.onExit(mIsOpenMenu);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With double-back on, a press 2000 ms or more after the last hint only shows the hint
            // and is consumed. For example, presses at 0 and 1,500 ms reach isHandlerBack on the
            // second press, while presses at 0 and 2,500 ms show the hint twice.
            if (LaunchPrefs.isDoubleBackEnabled(this)) {
                if ((System.currentTimeMillis() - mFirstTime) >= 2000L) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.minigame_back_hint), Toast.LENGTH_SHORT).show();
                    mFirstTime = System.currentTimeMillis();
                    return true;
                }
                if (isHandlerBack()) {
                    return true;
                }
            }
            if (isHandlerBack()) {
                return true;
            }
        }
        // Other keys, and back presses not consumed above, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 发送游戏退出广播
     *
     * @param usedTime 游戏使用时长
     */
    private void sendGameExitBroadCast(long usedTime) {
        Intent intent = new Intent(ACTION_EXIT_MINIGAME);
        // The today total is the stored total for this app plus this session; for example, 300,000
        // stored plus 60,000 now gives 360,000.
        long todayUsedTime = UsageTimeTracker.getUsedTime(this, mAppId);
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_GAME_USED_TIME, usedTime);
        bundle.putLong(KEY_TODAY_USED_TIME, (todayUsedTime + usedTime));
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    public void configScreen(String type) {
        // An orientation is requested only when it differs from the current request, which avoids
        // a redundant call.
        if (DEVICE_ORIENTATION_PORTRAIT.equals(type)) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        if (DEVICE_ORIENTATION_LANDSCAPE.equals(type)) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    /**
     * Same behaviour as GameActivity under its own class. startUp 2 launches it with CLEAR_TASK,
     * and it skips LaunchStateHolder registration.
     */
    public static class GameAL extends GameActivity {

    }

    /**
     * Started instead of GameActivity when the recents-exclusion preference is set; it adds no
     * behaviour of its own.
     */
    public static class GameNoRecents extends GameActivity {

    }

    private static void launcherPre(final Context context, final String appId, final String sourceType,
                                    final String channelInfo, final int startUp,
                                    final boolean isOpenMenu, final String extensibleInfo,
                                    final boolean isOnlyPreventAddiction) {
        // The Hybrid service prepares the offscreen game first and replies asynchronously. A
        // non-zero result code leads to no launch and no message.
        HybridUtil.startOffscreenGame(context, appId, true, context.getPackageName(), sourceType, startUp, new Hybrid.Callback() {
            @Override
            public void callback(int resultCode, String data) {
                if (resultCode == 0) {
                    try {
                        JSONObject dataObj = new JSONObject(data);
                        // getString throws if a binding key is missing; the catch then only prints
                        // the trace, and nothing is launched.
                        String bindPkg = dataObj.getString("bindPkg");
                        String bindServiceAction = dataObj.getString("bindServiceAction");
                        String bindServiceClass = dataObj.getString("bindServiceClass");
                        // launcherType 1 starts the local activity. A missing value (-1) leads to
                        // a second query when the host supports it, and any other value opens the
                        // game by URI.
                        int launcherType = dataObj.optInt("launcherType", -1);
                        if (launcherType == 1) {
                            launcherReal(context, appId, sourceType,
                                channelInfo, isOpenMenu, extensibleInfo, bindPkg,
                                bindServiceAction, bindServiceClass, isOnlyPreventAddiction, startUp);
                        } else if (launcherType < 0) {
                            // Hosts that cannot answer the type query get the local activity
                            // launch directly.
                            if (!HybridUtil.isSupportCheckLauncherType(context)) {
                                launcherReal(context, appId, sourceType,
                                    channelInfo, isOpenMenu, extensibleInfo, bindPkg, bindServiceAction,
                                    bindServiceClass, isOnlyPreventAddiction, startUp);
                            } else {
                                checkLauncherType(bindPkg, bindServiceAction, bindServiceClass, context, sourceType, startUp, appId, channelInfo, isOpenMenu, extensibleInfo, isOnlyPreventAddiction);
                            }
                        } else {
                            openByUri(context, appId, sourceType, channelInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private static void checkLauncherType(final String bindPkg, final String
        bindServiceAction, final String bindServiceClass, final Context context, final String
                                              sourceType, final int startUp, final String appId,
                                          final String channelInfo, final boolean isOpenMenu, final
                                          String extensibleInfo, final boolean
                                              isOnlyPreventAddiction) {

        // Second round trip, made only when the first reply had no launcherType; the binding
        // values from that first reply are carried through.
        HybridUtil.checkOfsLauncherType(context, context.getPackageName(), sourceType, startUp, new Hybrid.Callback() {
            @Override
            public void callback(int resultCode, String data) {
                if (resultCode == 0) {
                    try {
                        JSONObject dataObj = new JSONObject(data);
                        // Here the type is required: getInt throws when it is absent, and nothing
                        // is launched.
                        int launcherType = dataObj.getInt("launcherType");
                        if (launcherType == 1) {
                            launcherReal(context, appId, sourceType,
                                channelInfo, isOpenMenu, extensibleInfo, bindPkg,
                                bindServiceAction, bindServiceClass, isOnlyPreventAddiction,
                                startUp);
                        } else {
                            openByUri(context, appId, sourceType, channelInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
