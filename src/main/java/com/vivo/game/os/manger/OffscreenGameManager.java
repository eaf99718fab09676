/*
 * Runs a mini game in another process and shows it in a TextureView inside a host ViewGroup, with
 * every command sent as a Messenger message. initGame checks support and the app id, then binds a
 * service named either in the constructor or in the reply to HybridUtil.startOffscreenGame.
 * onServiceConnected keeps the remote Messenger and reports onGameInited, after which installGame
 * sends the game config sized to the container. The first installed or preview-info reply builds
 * the TextureView, whose surface goes out through startGame. Lifecycle and touch calls are
 * forwarded as messages, and replies come back through mReplyMessenger to dispatchMessage, which
 * passes them to the RemoteCallback.
 */
package com.vivo.game.os.manger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.vivo.game.os.R;
import com.vivo.game.os.manger.OffscreenContract.ActionType;
import com.vivo.game.os.utils.HybridUtil;
import com.vivo.game.os.utils.LogUtils;
import com.vivo.hybrid.sdk.Hybrid;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class OffscreenGameManager implements OffscreenContract.RemotePresenter {
    /**
     * Must be set before any reply arrives: dispatchMessage drops every incoming message,
     * snapshots and surface setup included, while this is null.
     */
    private OffscreenContract.RemoteCallback mRemoteCallback;
    /**
     * Used only by showSnapshot, after the snapshot image has been placed in the container.
     */
    private OffscreenContract.LocalCallback mLocalCallback;
    private Context mContext;
    private String mGameAppId;
    private String mSourceType;
    private String mChannelInfo;
    private ViewGroup mContainer;
    private String mBindPkg;
    private String mBindServiceAction;
    private String mBindServiceClass;
    private Messenger mRemoteMessenger;
    /**
     * Given as replyTo on each outgoing message so the game process can answer; the no-arg Handler
     * runs replies on the Looper of the thread that builds this manager.
     */
    private Messenger mReplyMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OffscreenGameManager.this.dispatchMessage(msg);
        }
    });
    /**
     * Set by initGame and sent both in the install config and in the start-game bundle.
     */
    private boolean mOpenMenu;
    /**
     * Guards surface setup so that only the first installed or preview-info reply builds the
     * TextureView; the surface-destroyed callback clears it again, so a later reply of either kind
     * builds the view once more.
     */
    private boolean mInstalled = false;
    /**
     * Set by onActivityStop so that the next onActivityStart knows the surface must be handed to
     * the game again.
     */
    private boolean mRecyled = false;
    /**
     * True from the moment a bind is requested until unbindGameService runs, whether or not the
     * service has connected.
     */
    private boolean mBound = false;
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.i("GameServiceManagerImp", "onServiceConnected " + name.toString());
            // Until this runs, sendMessage drops everything, so callers should wait for
            // onGameInited before calling installGame.
            mRemoteMessenger = new Messenger(service);
            notifyGameInited();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.i("GameServiceManagerImp", "onServiceDisconnected " + name.toString());
            // Only a live connection is ended here; a binding not yet connected is left to
            // destroyGame.
            if (mRemoteMessenger != null) {
                unbindGameService();
            }
            mRemoteMessenger = null;
        }
    };
    private TextureView mTextureView;
    /**
     * Kept across view changes and owned by this class, because the destroyed callback returns
     * false; onActivityDestroy is where it is released.
     */
    private SurfaceTexture mSavedSurfaceTexture;
    /**
     * Overlay that shows the snapshot bitmap from the game process until the runtime reports it
     * was created.
     */
    private ImageView mSnapshotView;
    private boolean mKeepLive;
    /**
     * -1 (or any value of 0 or below) means no size was set, so the measured TextureView size is
     * used instead.
     */
    private int mSurfaceWidth = -1;
    private int mSurfaceHeight = -1;
    /**
     * Set once a texture has first become available; onActivityStart re-sends the surface only
     * when this is true.
     */
    private boolean mSurfaceReady = false;
    /**
     * Bound to the main Looper so surface setup and the delayed size message run on the UI thread,
     * which TextureView and addView need.
     */
    private Handler mHandler;

    /**
     * 初始化
     *
     * @param context 上下文
     */
    OffscreenGameManager(Context context, boolean keepLive, String bindPkg, String bindServiceAction, String bindServiceClass) {
        // The keepLive given here is replaced by the value passed to initGame, and again by the
        // service reply when that path is taken.
        this.mContext = context;
        mKeepLive = keepLive;
        mBindPkg = bindPkg;
        mBindServiceAction = bindServiceAction;
        mBindServiceClass = bindServiceClass;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Routes replies from the game process by what; a what value not matched below is ignored.
     */
    private void dispatchMessage(Message msg) {
        int what = msg.what;
        // With no remote callback, even local work such as showing a snapshot or building the
        // surface is skipped.
        if (mRemoteCallback == null) {
            return;
        }
        if (what == ActionType.TO_CLIENT_RUNTIME_CREATED_TYPE) {
            notifyGameCreated();
        } else if (what == ActionType.TO_CLIENT_PACKAGE_INSTALLED_TYPE) {
            Bundle bundle = (Bundle) msg.obj;
            if (bundle != null) {
                String appId = bundle.getString("appId");
                String appName = bundle.getString("appName");
                String iconUrl = bundle.getString("iconUrl");
                String orientation = bundle.getString("orientation");
                notifyGameInstalled(appId, appName, iconUrl, orientation);
            }
        } else if (what == ActionType.TO_CLIENT_PACKAGE_INSTALLED_FAILED) {
            Bundle bundle = (Bundle) msg.obj;
            // Both codes stay -100 when the bundle, the gamekey string or the field is missing, or
            // the JSON fails to parse; a gamekey of {"errorCode":5} gives errorCode 5 and
            // installStatus -100.
            int errorCode = -100;
            int installStatus = -100;
            String gameKey = null;
            if (bundle != null) {
                gameKey = bundle.getString("gamekey");
            }
            if (!TextUtils.isEmpty(gameKey)) {
                try {
                    JSONObject jsonObject = new JSONObject(gameKey);
                    errorCode = jsonObject.optInt("errorCode", -100);
                    installStatus = jsonObject.optInt("installStatus", -100);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            notifyGameInstalledFailed(errorCode, installStatus);
        } else if (what == ActionType.TO_CLIENT_RUNTIME_EXCEPTION) {
            Bundle bundle = (Bundle) msg.obj;
            if (bundle != null) {
                // The exception arrives as a Serializable in the bundle and is cast back before
                // being passed on.
                notifyRuntimeException((Exception) bundle.getSerializable("exception"));
            }
        } else if (what == ActionType.TO_CLIENT_PREVIEW_INFO) {
            Bundle bundle = (Bundle) msg.obj;
            if (bundle != null) {
                String appId = bundle.getString("appId");
                String appName = bundle.getString("appName");
                String iconUrl = bundle.getString("iconUrl");
                String orientation = bundle.getString("orientation");
                notifyPreviewInfo(appId, appName, iconUrl, orientation);
            }
        }
         else if(what == ActionType.TO_CLIENT_SNAPSHOT_CB){
            Bundle bundle = (Bundle) msg.obj;
            if (bundle != null) {
                // The bitmap is parcelled inside the bundle; showSnapshot ignores a null one.
                Bitmap bitmap = bundle.getParcelable("snapshot");
                showSnapshot(bitmap);
            }
        }
    }

    @Override
    public void setCallback(OffscreenContract.RemoteCallback remoteCallback) {
        mRemoteCallback = remoteCallback;
    }

    @Override
    public void setLaunchMode(int launchMode) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The mode is sent as a string, so launchMode 1 becomes "1", inside the
            // extensible-info envelope.
            jsonObject.put("isPreLoadMode", String.valueOf(launchMode));
            sendExtensibleInfo("pre_load_data_buried", jsonObject.toString());
        } catch (Exception e) {

        }
    }

    public void setLocalCallback(OffscreenContract.LocalCallback localCallback) {
        mLocalCallback = localCallback;
    }

    /**
     * 初始化游戏服务
     *
     * @param container  游戏容器
     * @param gameAppId  游戏AppId
     * @param sourceType 来源类型
     * @param cpInfo     游戏附加渠道信息
     * @param openMenu   是否打开游戏菜单
     */
    @Override
    public void initGame(ViewGroup container, String gameAppId, String sourceType, String cpInfo, boolean openMenu) {
        // This form always passes keepLive as false, overriding whatever the constructor was
        // given.
        initGame(container, gameAppId, sourceType, cpInfo, false, openMenu);
    }

    @Override
    public void initGame(ViewGroup container, String gameAppId, String sourceType, String cpInfo, boolean keepLive, boolean openMenu) {
        // Each rejection toasts and then reports onGameDestroy, so the caller sees the same end as
        // a normal teardown.
        if (!HybridUtil.isSupportOffscreen(mContext)) {
            Toast.makeText(mContext, mContext.getString(R.string.minigame_mini_game_engine_not_support), Toast.LENGTH_LONG).show();
            if (mRemoteCallback != null) {
                mRemoteCallback.onGameDestroy();
            }
            return;
        }
        if (TextUtils.isEmpty(gameAppId)) {
            Toast.makeText(mContext, mContext.getString(R.string.minigame_mini_game_name_is_empty), Toast.LENGTH_LONG).show();
            if (mRemoteCallback != null) {
                mRemoteCallback.onGameDestroy();
            }
            return;
        }
        mContainer = container;
        mGameAppId = gameAppId;
        mSourceType = sourceType;
        mChannelInfo = cpInfo;
        mOpenMenu = openMenu;
        mKeepLive = keepLive;
        // All three binding names are needed to bind at once; if any is empty, the names are
        // fetched from startOffscreenGame.
        if (!TextUtils.isEmpty(mBindPkg) && !TextUtils.isEmpty(mBindServiceAction) && !TextUtils.isEmpty(mBindServiceClass)) {
            bindGameService();
        } else {
            HybridUtil.startOffscreenGame(mContext, gameAppId, keepLive, mContext.getPackageName(), sourceType, 1, new Hybrid.Callback() {
                @Override
                public void callback(int responseCode, String responseJson) {
                    // Only responseCode 0 leads to a bind; a response missing any of the three
                    // strings throws inside the try, and no bind happens.
                    if (responseCode == 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseJson);
                            mBindPkg = jsonObject.getString("bindPkg");
                            mBindServiceAction = jsonObject.getString("bindServiceAction");
                            mBindServiceClass = jsonObject.getString("bindServiceClass");
                            // In this path the service decides the keep-live mode, which defaults
                            // to false when the field is absent.
                            mKeepLive = jsonObject.optBoolean("isRealKeepLiveMode", false);
                            bindGameService();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private void bindGameService() {
        // A bind that cannot be requested because a name is empty is reported as an install
        // failure with both codes -102.
        if (!bindService(mBindPkg, mBindServiceAction, mBindServiceClass)) {
            if (mRemoteCallback != null) {
                mRemoteCallback.onGameInstalledFailed(-102, -102);
            }
        }
    }

    @Override
    public void destroyGame() {
        // The kill message has to go first: unbinding clears mRemoteMessenger, after which
        // sendMessage would drop it.
        killGame();
        unbindGameService();
    }

    @Override
    public void installGame() {//发起游戏安装请求
        // Posting to the container defers the size check until after the pending layout; with no
        // container nothing is sent.
        if (mContainer != null) {
            mContainer.post(new Runnable() {
                @Override
                public void run() {
                    int hostWidth = mContainer.getMeasuredWidth();
                    int hostHeight = mContainer.getMeasuredHeight();
                    // A container not yet measured waits for the next global layout instead of
                    // sending a zero size.
                    if (hostWidth > 0 && hostHeight > 0) {
                        sendGameConfig(hostWidth, hostHeight);
                    } else {
                        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        int width = mContainer.getMeasuredWidth();
                                        int height = mContainer.getMeasuredHeight();
                                        sendGameConfig(width, height);
                                        // Removing the listener keeps the config from being sent
                                        // on every later layout; the size from that first pass is
                                        // sent even if it is still zero.
                                        mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                }
                        );
                    }
                }
            });
        }
    }

    private void sendGameConfig(int width, int height) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("extra_app_id", mGameAppId);
            jsonObject.put("extra_source_package", mContext.getPackageName());
            jsonObject.put("extra_source_app_id", HybridUtil.getVivoAppId(mContext));
            jsonObject.put("extra_source_type", mSourceType);
            jsonObject.put("extra_channel_info", mChannelInfo);
            jsonObject.put("extra_isopen_menu", mOpenMenu);
            jsonObject.put("extra_host_width", width);
            jsonObject.put("extra_host_height", height);
            Bundle bundle = new Bundle();
            // The whole config travels as one JSON string under gamekey, the same key the failure
            // reply uses.
            bundle.putString("gamekey", jsonObject.toString());
            sendMessage(ActionType.CLIENT_ACTION_INIT_TYPE, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startGame(Surface surface, int width, int height) {
        Bundle bundle = new Bundle();
        // The Surface is parcelled so the game process can draw into this process's TextureView.
        bundle.putParcelable("extra_surface", surface);
        bundle.putInt("extra_width", width);
        bundle.putInt("extra_height", height);
        bundle.putBoolean("extra_isopen_menu", mOpenMenu);
        bundle.putBoolean("extra_keep_live", mKeepLive);
        bundle.putString("extra_channel_info", mChannelInfo);
        bundle.putString("extra_application_id", mContext.getPackageName());
        sendMessage(ActionType.CLIENT_ACTION_GAME_START_TYPE, bundle);
    }

    @Override
    public void sendExtensibleInfo(String type, String extensibleInfo) {
        Bundle bundle = new Bundle();
        // The payload is stored as a string, not as nested JSON, so report calls arrive
        // double-encoded, for example
        // {"type":"report_single_data_buried","data":"{\"eventid\":...}"}.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("data", extensibleInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bundle.putString("extensibleInfo", jsonObject.toString());
        sendMessage(ActionType.CLIENT_ACTION_EXTENSIBLE_INTERFACE, bundle);
    }

    @Override
    public void reportSingle(String eventid, Map<String, String> params, boolean delay) {
        // Reports are dropped without notice when HybridUtil.isSupport1400Type returns false, and
        // exceptions while building the JSON are swallowed.
        if (!HybridUtil.isSupport1400Type(mContext)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("eventid", eventid);
            jsonObject.put("params", new JSONObject(params));
            // The flag is sent as a number: 1 for delayed, 2 for not delayed.
            jsonObject.put("delay", delay ? 1 : 2);
            sendExtensibleInfo("report_single_data_buried", jsonObject.toString());
        } catch (Exception e) {

        }
    }

    @Override
    public void reportTrace(int traceType, String eventid, Map<String, String> params, boolean delay) {
        if (!HybridUtil.isSupport1400Type(mContext)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("traceType", traceType);
            jsonObject.put("eventid", eventid);
            jsonObject.put("params", new JSONObject(params));
            jsonObject.put("delay", delay ? 1 : 2);
            sendExtensibleInfo("report_trace_data_buried", jsonObject.toString());
        } catch (Exception e) {
        }
    }

    @Override
    public void reportMonitor(String eventid, long startTime, long duration, Map<String, String> params, boolean delay) {
        if (!HybridUtil.isSupport1400Type(mContext)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("startTime", startTime);
            jsonObject.put("duration", duration);
            jsonObject.put("eventid", eventid);
            jsonObject.put("params", new JSONObject(params));
            jsonObject.put("delay", delay ? 1 : 2);
            sendExtensibleInfo("report_monitor_data_buried", jsonObject.toString());
        } catch (Exception e) {

        }
    }

    /**
     * Sent right after startGame on the create path, or 300 ms after it on the reuse path.
     */
    private void sendSurfaceSize(int width, int height) {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_width", width);
        bundle.putInt("extra_height", height);
        sendMessage(ActionType.CLIENT_ACTION_SURFACE_CREATED, bundle);
    }

    private void sendSurfaceSizeChanged(int width, int height) {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_width", width);
        bundle.putInt("extra_height", height);
        sendMessage(ActionType.CLIENT_ACTION_SURFACE_CHANGED, bundle);
    }

    private void sendSurfaceDestroyed() {
        sendMessage(ActionType.CLIENT_ACTION_SURFACE_DESTROYED);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("hasWindowFocus", hasFocus);
        sendMessage(ActionType.CLIENT_ACTION_HAS_WINDOW_FOCUS, bundle);
    }

    @Override
    public void onActivityStart() {
        // Only after a stop, and only if a surface was ready, is the kept texture handed to the
        // game again; the start message below still goes out first, because setupRemoteSurface
        // only posts the work.
        if(mRecyled) {
            mRecyled = false;
            LogUtils.i("GameServiceManagerImp", "xxxa onActivityStart ");
            if (mSurfaceReady) {
                setupRemoteSurface();
            }
        }
        sendMessage(ActionType.CLIENT_ACTION_START_TYPE);
    }

    @Override
    public void onActivityResume() {
        sendMessage(ActionType.CLIENT_ACTION_RESUME_TYPE);
    }

    @Override
    public void onActivityPause() {
        sendMessage(ActionType.CLIENT_ACTION_PAUSE_TYPE);
    }

    @Override
    public void onActivityStop() {
        mRecyled = true;
        LogUtils.d("GameServiceManagerImp", "xxxa onActivityStop ");
        sendMessage(ActionType.CLIENT_ACTION_STOP_TYPE);
    }

    @Override
    public void onActivityDestroy() {
        LogUtils.d("GameServiceManagerImp", "xxxa onActivityDestroy ");
        if(mHandler != null) {
            // Clears posted surface setup and any delayed size message, so none of them run after
            // the destroy message or the texture release below.
            mHandler.removeCallbacksAndMessages(null);
        }
        sendMessage(ActionType.CLIENT_ACTION_DESTROY_TYPE);
        try {
            if (mTextureView != null) {
                // Removing the view before releasing the texture keeps the TextureView from
                // touching a released texture.
                mContainer.removeView(mTextureView);
            }
            if (mSavedSurfaceTexture != null) {
                // The texture must be released here because returning false from
                // onSurfaceTextureDestroyed left it with this class.
                mSavedSurfaceTexture.release();
            }
            mSavedSurfaceTexture = null;
            mTextureView = null;
        }catch (Exception e){
            LogUtils.e("GameServiceManagerImp","release  mSavedSurfaceTexture",e);
        }
    }

    @Override
    public void killGame() {
        LogUtils.d("GameServiceManagerImp", "xxxa killGame ");
        sendMessage(ActionType.CLIENT_ACTION_KILL_GAME_TYPE);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_event", event);
        sendMessage(ActionType.CLIENT_ACTION_TOUCH_EVENT, bundle);
    }

    @Override
    public boolean isRealKeepLiveMode() {
        // Reflects the last initGame argument, or the value in the service reply when the binding
        // names were fetched.
        return mKeepLive;
    }

    private void sendMessage(int what, Bundle bundle) {
        // With no connected service, the message is dropped without queuing, so calls made before
        // onServiceConnected or after unbinding have no effect.
        if (mRemoteMessenger == null) {
            return;
        }
        try {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = bundle;
            // Every outgoing message carries the reply Messenger, so the game process always has a
            // current channel to answer on.
            msg.replyTo = mReplyMessenger;
            mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void sendMessage(int what) {
        if (mRemoteMessenger == null) {
            return;
        }
        try {
            Message msg = Message.obtain();
            msg.what = what;
            msg.replyTo = mReplyMessenger;
            mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private boolean bindService(String pkg, String action, String clz) {
        if (TextUtils.isEmpty(pkg) || TextUtils.isEmpty(action) || TextUtils.isEmpty(clz)) {
            return false;
        }
        Intent intent = new Intent();
        intent.setAction(action);
        // The component set below fixes the target service, and the extra is added only when
        // HybridUtil returns a non-empty app id.
        intent.setPackage(mContext.getPackageName());
        String vivoAppId = HybridUtil.getVivoAppId(mContext);
        if (!TextUtils.isEmpty(vivoAppId)) {
            intent.putExtra("extra_source_app_id", vivoAppId);
        }
        intent.setComponent(new ComponentName(pkg, clz));
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as the bind is requested, so unbindGameService can undo it even if the
        // service never connects.
        mBound = true;
        return true;
    }

    private void unbindGameService() {
        // This acts while bound, connected or not yet, so repeated calls from destroyGame and
        // onServiceDisconnected unbind and notify onGameDestroy just once.
        if (mServiceConnection != null && mBound) {
            mBound = false;
            mContext.unbindService(mServiceConnection);
            mRemoteMessenger = null;
            notifyGameDestroy();
        }
    }

    private void notifyGameInited() {
        if (mRemoteCallback == null) {
            return;
        }
        mRemoteCallback.onGameInited();
    }

    private void notifyPreviewInfo(String appId, String appName, String iconUrl, String orientation) {
        if (mRemoteCallback != null) {
            mRemoteCallback.onPreviewInfo(appId, appName, iconUrl, orientation);
        }
        // The preview-info and installed replies share mInstalled, so whichever comes first builds
        // the surface and the other only reaches the callback.
        if (!mInstalled) {
            mInstalled = true;
            LogUtils.i("GameServiceManagerImp", "onPreviewInfo ");
            setupRemoteSurface();
        }
    }

    private void notifyGameInstalled(String appId, String appName, String iconUrl, String orientation) {
        if (mRemoteCallback != null) {
            mRemoteCallback.onGameInstalled(appId, appName, iconUrl, orientation);
        }
        if (!mInstalled) {
            mInstalled = true;
            LogUtils.i("GameServiceManagerImp", "onGameInstalled ");
            setupRemoteSurface();
        }
    }
    private void setupRemoteSurface() {
        LogUtils.i("GameServiceManagerImp", "setRemoteSurface ");
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        // Replies are handled on the thread that built the manager; posting moves view creation
        // onto the main Looper.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                startRemoteSurface();
            }
        });
    }

    /**
     * 保存主控UI 设置的surface大小
     *
     * @param width  surface width
     * @param height surface height
     */
    void setSurfaceSize(int width, int height) {
        // Values of 0 or below mean the view's measured size is used.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    /**
     * 设置渲染widget
     */
    private void startRemoteSurface() {
        // This reuse path runs when a view and texture already exist, for example after
        // onActivityStart. It wraps the kept texture in a new Surface, then sends the size 300 ms
        // later. As on the create path below, a stored size is used only when both parts are
        // above 0.
        if (mTextureView != null && mSavedSurfaceTexture != null) {
            int width = mSurfaceWidth;
            int height = mSurfaceHeight;
            if (width <= 0 || height <= 0) {
                width = mTextureView.getMeasuredWidth();
                height = mTextureView.getMeasuredHeight();
            }
            startGame(new Surface(mSavedSurfaceTexture), width, height);
            if (mHandler != null) {
                // Copies into effectively final locals so the anonymous Runnable can capture them.
                int finalWidth = width;
                int finalHeight = height;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendSurfaceSize(finalWidth, finalHeight);
                    }
                }, 300);
            }
            return;
        }
        // On the create path the view is made and added, and the game starts only once its
        // listener reports a texture.
        mTextureView = new TextureView(mContainer.getContext());
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // After a view is rebuilt, the kept texture is attached to the new view, so the
                // game keeps drawing into the same buffer it had.
                if (mSavedSurfaceTexture == null) {
                    mSavedSurfaceTexture = surface;
                } else {
                    mTextureView.setSurfaceTexture(mSavedSurfaceTexture);
                }
                mInstalled = true;
                // Both stored parts must be above 0 to win; after setSurfaceSize(1080, 0) the
                // view's own size, for example 1920 by 1080, is sent instead.
                if (mSurfaceHeight > 0 && mSurfaceWidth > 0) {
                    width = mSurfaceWidth;
                    height = mSurfaceHeight;
                }
                startGame(new Surface(mSavedSurfaceTexture), width, height);
                sendSurfaceSize(width, height);
                mSurfaceReady = true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                sendSurfaceSizeChanged(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                mInstalled = false;
                sendSurfaceDestroyed();
                // Returning false tells TextureView not to release the texture, which keeps
                // mSavedSurfaceTexture valid for reuse.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        // The view fills the container; it is added before the touch listener is set, so no touch
        // can be lost between the two steps.
        mContainer.addView(mTextureView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTextureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onTouchEvent(event);
                // Returning true consumes every touch on the view, so events reach only the game
                // process and not views underneath.
                return true;
            }
        });
    }

    private void showSnapshot(Bitmap bitmap) {
        if (mContainer == null || bitmap == null) {
            return;
        }
        if (mSnapshotView == null) {
            mSnapshotView = new ImageView(mContainer.getContext());
        }
        // Removing first keeps the reused ImageView from being added twice when a second snapshot
        // arrives; adding it last puts it above the TextureView.
        mContainer.removeView(mSnapshotView);
        mSnapshotView.setImageDrawable(new BitmapDrawable(mContainer.getResources(), bitmap));
        mContainer.addView(mSnapshotView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if(mLocalCallback == null){
            return;
        }
        mLocalCallback.onSnapshotCb();
    }

    private void notifyGameInstalledFailed(int errorCode, int installStatus) {
        if (mRemoteCallback == null) {
            return;
        }
        mRemoteCallback.onGameInstalledFailed(errorCode, installStatus);
    }

    private void notifyGameCreated() {
        // The snapshot only covers the gap before the runtime is up; once it reports created, the
        // overlay is dropped and a new snapshot makes a fresh ImageView.
        if (mSnapshotView != null) {
            mContainer.removeView(mSnapshotView);
            mSnapshotView = null;
        }
        if (mRemoteCallback == null) {
            return;
        }
        mRemoteCallback.onGameCreated();
    }

    private void notifyRuntimeException(Exception exception) {
        if (mRemoteCallback == null) {
            return;
        }
        mRemoteCallback.onGameRuntimeException(exception);
    }

    private void notifyGameDestroy() {
        if (mRemoteCallback == null) {
            return;
        }
        mRemoteCallback.onGameDestroy();
    }
}
