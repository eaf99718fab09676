/*
 * Runs one pre-launch of a mini game in stages. It waits for the activity layout, adds a tiny
 * placeholder view, preloads the game package through HybridUtil, and, when a fullscreen size was
 * measured, starts the game offscreen and renders it into the placeholder through
 * OffscreenRenderManger. A ProgressController built with this helper is advanced by step number
 * and can trigger initGame on timeout. reportProgress passes only non-decreasing percentages to
 * the host callback on the UI thread. A static weak reference keeps the latest helper, so a
 * repeated call for an appId that already succeeded answers at once. Success, failure and
 * not-supported each remove the placeholder and post a host callback.
 */
package com.vivo.game.os.ui.preinit;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.vivo.game.os.manger.OffscreenContract.ActionType;
import com.vivo.game.os.manger.OffscreenRenderManger;
import com.vivo.game.os.utils.HybridUtil;
import com.vivo.game.os.utils.LogUtils;
import com.vivo.hybrid.sdk.Hybrid;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 预加载游戏，只通过弱引用保持一个预加载实例
 */
final class PreInitHelper {

    private static final String TAG = "GamePreInitHelper";

    interface LayoutCallback {
        void onLayoutReady();
    }

    /**
     * Connects GameLaunchCallback to this helper's own handlers; it is installed once, in
     * initGame.
     */
    interface RenderCallback {
        void onRenderSuccess();

        void onRenderProgress(int progress);

        void onRenderReset();

        void onRenderFailed(int code);
    }

    /**
     * 宿主调用预加载入口
     */
    static void preInit(final Activity activity, final String appId, final String sourceType,
                        final String channelInfo, final GamePreInitManager.Callback callback) {

        // An empty or null appId fails with code 0 before the support check.
        if (TextUtils.isEmpty(appId)) {
            if (callback != null) {
                callback.initFailed(0);
            }
            return;
        }

        if (!HybridUtil.isSupportOffscreen(activity)) {
            if (callback != null) {
                callback.initNotSupport();
            }
            return;
        }

        final PreInitHelper helper;
        boolean forceReload = false;

        //当前存在有效保持实例，判断是否继续复用
        //appId不同时强制重新加载
        PreInitHelper currentHelper = currentInstance != null ? currentInstance.get() : null;
        // A cleared or absent reference counts as no current instance; a helper for the same appId
        // that has not yet succeeded is replaced by a new one without forceReload.
        if (currentHelper != null && !TextUtils.isEmpty(currentHelper.getAppId())) {
            if (!currentHelper.getAppId().equals(appId)) {
                forceReload = true;
            } else {
                //同一appId且已预加载成功，直接回调成功
                if (currentHelper.isInitSuccess()) {
                    if (callback != null) {
                        // A cached success is reported synchronously on the calling thread, unlike
                        // the normal path, which posts to the UI thread.
                        callback.initProgress(100);
                        callback.initSuccess();
                    }
                    return;
                }
            }
        }

        helper = new PreInitHelper(activity, appId, sourceType, channelInfo, forceReload);

        //等待Activity的View布局Ready
        //启动预加载流程
        helper.waitForLayout(new LayoutCallback() {
            @Override
            public void onLayoutReady() {
                // startTimer runs first, so the timer and host callback exist before
                // loadGamePackage calls updateProgress(1).
                helper.startTimer(callback);
                helper.startPreInit();
            }
        });

        //helper始终为新创建的实例
        currentInstance = new WeakReference(helper);
    }

    /**
     * Held weakly, so the GC may clear it once nothing else refers to the helper; a cleared
     * reference behaves like no instance.
     */
    private static WeakReference<PreInitHelper> currentInstance;

    /**
     * Set in startTimer; every later host notification is posted through postToUi.
     */
    private GamePreInitManager.Callback callback;
    //当前上报进度
    private int progress;

    /**
     * Set when replacing a helper that served another appId; initGame clears it on its first
     * render start.
     */
    private boolean forceReload;

    //预加载是否成功，不成功下次重新触发
    private boolean initSuccess;

    private Activity activity;
    private String appId;
    private String sourceType;
    private String channelInfo;

    /**
     * Stay 0 unless waitForLayout measured a fullscreen decor; 0 skips the offscreen render, and a
     * successful package preload then counts as overall success.
     */
    private int offscreenWidth = 0;
    private int offscreenHeight = 0;

    private ProgressController timer;
    /**
     * The highest value updateProgress has accepted: 1 and 2 from the package load, render
     * progress values, and 5 on success.
     */
    private int maxProgress;
    private OffscreenRenderManger renderManager;
    /**
     * Created in a runnable posted by showPlaceholder, so it stays null until that runnable runs;
     * initGame passes it to the render manager.
     */
    private ViewGroup placeholderLayout;
    /**
     * Filled from the startOffscreenGame response; they are still null if the timer triggers
     * initGame before that response arrives.
     */
    private String bindPkg;
    private String bindServiceAction;
    private String bindServiceClass;
    /**
     * Null when the decor view is not a ViewGroup; postToUi then drops every runnable, so only the
     * synchronous callbacks in preInit reach the host.
     */
    private ViewGroup rootView;

    private PreInitHelper(final Activity activity, final String appId, String sourceType, String channelInfo, boolean forceReload) {

        this.activity = activity;
        this.appId = appId;
        this.sourceType = sourceType;
        this.forceReload = forceReload;
        this.channelInfo = channelInfo;

        maxProgress = 0;

        View decorView = activity.getWindow().getDecorView();
        if (decorView instanceof ViewGroup) {
            rootView = (ViewGroup) decorView;
        }
    }

    /**
     * 非全屏时直接就绪，全屏时等待测量完成并记录尺寸
     */
    private void waitForLayout(final LayoutCallback callback) {
        // Only the fullscreen flag of the system UI visibility is tested; when it is clear, no size
        // is measured and offscreenWidth/offscreenHeight stay 0.
        int uiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        // With SYSTEM_UI_FLAG_FULLSCREEN (0x4) set, the masked value equals the flag, so the probe
        // path runs.
        if ((uiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != View.SYSTEM_UI_FLAG_FULLSCREEN) {
            callback.onLayoutReady();
        } else {
            final View view = new View(activity);
            view.setClickable(false);
            // A full-size (match-parent) probe view is added only to measure the available area, and
            // is removed after the first layout pass.
            rootView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                public void onGlobalLayout() {
                    // Sizes are recorded before onLayoutReady, so the later package-load response
                    // can see them.
                    offscreenWidth = view.getMeasuredWidth();
                    offscreenHeight = view.getMeasuredHeight();
                    callback.onLayoutReady();

                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    rootView.removeView(view);
                }
            });
        }
    }

    private boolean isInitSuccess() {
        return initSuccess;
    }

    private String getAppId() {

        return appId;
    }

    private void startTimer(GamePreInitManager.Callback callback) {

        this.callback = callback;

        timer = new ProgressController(this);
        timer.setCallback(new ProgressController.StepCallback() {
            @Override
            public void onTimeout() {
                //timer超时后尝试预加载
                LogUtils.d(TAG, "onTimeout preInitReal");
                // A timeout calls initGame directly, which renders when a size was measured and
                // otherwise reports success.
                initGame();
            }
        });
    }

    private void startPreInit() {

        // Posted to the UI thread; showPlaceholder posts again, so the placeholder is created
        // after loadGamePackage has already started.
        postToUi(new Runnable() {
            @Override
            public void run() {
                showPlaceholder();
                loadGamePackage();
            }
        });
    }

    /**
     * 加载游戏Hybrid包
     */
    private void loadGamePackage() {
        updateProgress(1);
        HybridUtil.gamePreLoad(activity, appId, sourceType, new Hybrid.Callback() {
            @Override
            public void callback(int responseCode, String responseJson) {
                try {
                    if (responseCode == 0) {
                        JSONObject jsonObject = new JSONObject(responseJson);
                        int preResult = jsonObject.optInt("result");
                        String preAppId = jsonObject.optString("appId");

                        //  检测包是否加载完成且appId一致
                        if (preResult == 0 && appId.equalsIgnoreCase(preAppId)) {
                            updateProgress(2);
                            if (offscreenWidth > 0 && offscreenHeight > 0) {
                                startOffscreenGame();
                            } else {
                                onPreInitSuccess();
                            }
                        } else {
                            onPreInitFailed(-2);
                        }
                    } else {
                        onPreInitFailed(-2);
                    }
                } catch (Throwable throwable) {
                    // Exceptions, including malformed JSON, are only logged, and this path then
                    // sends nothing to the host.
                    LogUtils.e(TAG, "callback responseCode " + responseCode + " responseJson " + responseJson, throwable);
                }
            }
        });
    }

    /**
     * 离屏启动游戏
     */
    private void startOffscreenGame() {

        HybridUtil.startOffscreenGame(activity, appId, true, activity.getPackageName(), sourceType, 1, new Hybrid.Callback() {
            @Override
            public void callback(int responseCode, String responseJson) {

                // A nonzero responseCode is ignored. The three bind fields are required, and
                // getString throws if any is missing, which prints the exception.
                // isRealKeepLiveMode defaults to false, which leads to not-supported.
                if (responseCode == 0) {

                    try {
                        JSONObject jsonObject = new JSONObject(responseJson);
                        bindPkg = jsonObject.getString("bindPkg");
                        bindServiceAction = jsonObject.getString("bindServiceAction");
                        bindServiceClass = jsonObject.getString("bindServiceClass");
                        boolean realKeepLiveMode = jsonObject.optBoolean("isRealKeepLiveMode", false);
                        if (realKeepLiveMode) {
                            LogUtils.d(TAG, "startOffscreenGame preInitReal");
                            initGame();
                        } else {
                            onPreInitNotSupport();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 绑定Renderer引擎并初始化游戏，依赖View尺寸大小
     */
    private void initGame() {

        // Reached from the offscreen start response, from a timeout and from a
        // GAME_SERVICE_DIFF_ID failure; the render manager and its callback are built once and
        // then reused.
        if (offscreenWidth > 0 && offscreenHeight > 0) {
            if (renderManager == null) {
                renderManager = new OffscreenRenderManger(activity, true, bindPkg, bindServiceAction, bindServiceClass);
                GameLaunchCallback callback = new GameLaunchCallback(renderManager, offscreenWidth, offscreenHeight);
                callback.setProgressListener(new RenderCallback() {
                    @Override
                    public void onRenderSuccess() {
                        onPreInitSuccess();
                    }

                    @Override
                    public void onRenderProgress(int progress) {
                        updateProgress(progress);
                    }

                    @Override
                    public void onRenderReset() {
                        initSuccess = false;
                    }

                    @Override
                    public void onRenderFailed(int code) {
                        onPreInitFailed(code);
                    }
                });
                renderManager.setCallback(callback);
            }

            //预加载未成功或需要强制重新加载时启动
            if (!isInitSuccess() || forceReload) {
                // Clearing the flag means only the first start after an appId switch is forced;
                // later calls restart only while initSuccess is false.
                forceReload = false;
                renderManager.initGame(placeholderLayout, appId, sourceType, channelInfo, true, false);
            }
        } else {
            // With no measured size there is nothing to render, so this counts as success.
            onPreInitSuccess();
        }
    }

    /**
     * 推进步骤进度，只接受更大的值
     */
    private void updateProgress(int stepProgress) {

        // With maxProgress 2, calling updateProgress with 1 or 2 is ignored, while 3 advances the
        // timer to step 3.
        if (stepProgress <= maxProgress) {
            return;
        }

        maxProgress = stepProgress;

        if (timer != null) {
            timer.advanceStep(stepProgress);
        }
    }

    /**
     * 预加载游戏不支持
     */
    private void onPreInitNotSupport() {

        LogUtils.e(TAG, "preInitNotSupport");

        //销毁预加载View
        removePlaceholder();

        if (callback != null) {
            postToUi(new Runnable() {
                @Override
                public void run() {
                    callback.initNotSupport();
                }
            });
        }
    }

    /**
     * 预加载游戏失败
     */
    private void onPreInitFailed(final int code) {
        //错误码-1002(GAME_SERVICE_DIFF_ID)时重新初始化游戏
        if (code == ActionType.GAME_SERVICE_DIFF_ID) {
            LogUtils.d(TAG, "startOffscreenGame GAME_SERVICE_DIFF_ID");
            // The retry reuses the existing render manager and restarts rendering because
            // initSuccess is false; this branch neither removes the placeholder nor notifies the
            // host.
            initGame();
        } else {
            LogUtils.e(TAG, "preInitFailed");

            //销毁预加载View
            removePlaceholder();

            if (callback != null) {
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        callback.initFailed(code);
                    }
                });
            }
        }
    }

    /**
     * 预加载游戏成功
     */
    private void onPreInitSuccess() {

        LogUtils.d(TAG, "preInitSuccess");

        //销毁预加载View
        removePlaceholder();
        // The placeholder is removed even on a repeated success; this check only stops a second
        // progress fill and a second host callback.
        if (initSuccess) {
            return;
        }

        initSuccess = true;

        //强制将timer推进到第五步
        if (timer != null) {
            timer.advanceStep(5);
        }

        //补齐91到100的进度后回调成功
        if (callback != null) {
            // The values 91 to 100 are posted in order ahead of the success runnable, so the host
            // sees 100 before initSuccess; any value below the current progress is dropped.
            for (int p = 91; p <= 100; p++) {
                reportProgress(p);
            }
            postToUi(new Runnable() {
                @Override
                public void run() {
                    callback.initSuccess();
                }
            });
        }
    }

    /**
     * Equal values pass the check: with the current value at 95, reportProgress(95) posts 95
     * again, while reportProgress(94) does nothing.
     */
    void reportProgress(final int progress) {
        //上报进度不能小于当前进度
        if (progress < this.progress) {
            return;
        }

        this.progress = progress;

        if (callback != null) {
            postToUi(new Runnable() {
                @Override
                public void run() {
                    callback.initProgress(progress);
                }
            });
        }
    }

    /**
     * 占位，展示后面的引擎Tiny View
     */
    private void showPlaceholder() {
        // The removal is posted before the creation, so on the UI thread any old placeholder goes
        // first.
        removePlaceholder();

        postToUi(new Runnable() {
            @Override
            public void run() {
                placeholderLayout = new FrameLayout(activity);
                // A 10 by 10 pixel FrameLayout on the decor view serves as the render container.
                ViewGroup.MarginLayoutParams lp = new FrameLayout.LayoutParams(10, 10);
                rootView.addView(placeholderLayout, lp);
            }
        });
    }

    /**
     * 销毁预加载View
     */
    private void removePlaceholder() {

        postToUi(new Runnable() {
            @Override
            public void run() {
                if (placeholderLayout != null) {
                    rootView.removeView(placeholderLayout);
                }
            }
        });
    }

    private void postToUi(Runnable runnable) {

        // Runnables are silently dropped when there is no root view.
        if (rootView != null) {
            rootView.post(runnable);
        }
    }
}
