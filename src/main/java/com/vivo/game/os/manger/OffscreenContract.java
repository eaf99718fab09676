/*
 * Declares the shared contract between a host and an off-screen game runtime. It holds two groups
 * of integer codes (CLIENT_ACTION_* and TO_CLIENT_*), string keys for extras, extensible-info type
 * names, and the callback and presenter interfaces. It has no state or logic. A RemotePresenter
 * implementation is driven by the host's lifecycle, focus, touch and surface events, and reports
 * back through the RemoteCallback given to setCallback.
 */
package com.vivo.game.os.manger;

import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import java.util.Map;

public class OffscreenContract {

    /**
     * The CLIENT_ACTION_* codes run 1 to 14 and the TO_CLIENT_* codes run 1 to 6, so one number
     * can name two things: 4 is STOP in one group and RUNTIME_EXCEPTION in the other. A receiver
     * must know which group a code came from before comparing it.
     */
    public interface ActionType {
        int CLIENT_ACTION_START_TYPE = 1;
        int CLIENT_ACTION_RESUME_TYPE = 2;
        int CLIENT_ACTION_PAUSE_TYPE = 3;
        int CLIENT_ACTION_STOP_TYPE = 4;
        int CLIENT_ACTION_DESTROY_TYPE = 5;
        int CLIENT_ACTION_KILL_GAME_TYPE = 6;
        int CLIENT_ACTION_TOUCH_EVENT = 7;
        int CLIENT_ACTION_SURFACE_CREATED = 8;
        int CLIENT_ACTION_SURFACE_CHANGED = 9;
        int CLIENT_ACTION_SURFACE_DESTROYED = 10;
        int CLIENT_ACTION_INIT_TYPE = 11;
        int CLIENT_ACTION_HAS_WINDOW_FOCUS = 12;
        int CLIENT_ACTION_GAME_START_TYPE = 13;
        int CLIENT_ACTION_EXTENSIBLE_INTERFACE = 14;

        int TO_CLIENT_RUNTIME_CREATED_TYPE = 1;
        int TO_CLIENT_PACKAGE_INSTALLED_TYPE = 2;
        int TO_CLIENT_PACKAGE_INSTALLED_FAILED = 3;
        int TO_CLIENT_RUNTIME_EXCEPTION = 4;
        int TO_CLIENT_PREVIEW_INFO = 5;
        int TO_CLIENT_SNAPSHOT_CB = 6;


        /**
         * These keys are matched only by their exact spelling on both sides. EXTENSIBLE_INFO and
         * HAS_WINDOW_FOCUS use camelCase values, while the other keys use the extra_ prefix.
         */
        String ACTION_EXTRA_SOURCE_TYPE = "extra_source_type";
        String ACTION_EXTRA_EXTENSIBLE_INFO = "extensibleInfo";
        String ACTION_EXTRA_SOURCE_PACKAGE = "extra_source_package";
        String ACTION_EXTRA_KEEP_LIVE = "extra_keep_live";
        String ACTION_EXTRA_APPLICATION_ID = "extra_application_id";
        String ACTION_EXTRA_APP_ID = "extra_app_id";
        String ACTION_EXTRA_CHANNEL_INFO = "extra_channel_info";
        String ACTION_EXTRA_SURFACE = "extra_surface";
        String ACTION_EXTRA_WIDTH = "extra_width";
        String ACTION_EXTRA_HEIGHT = "extra_height";
        String ACTION_EXTRA_HOST_WIDTH = "extra_host_width";
        String ACTION_EXTRA_HOST_HEIGHT = "extra_host_height";
        String ACTION_EXTRA_ISOPEN_MENU = "extra_isopen_menu";
        String ACTION_EXTRA_TOUCH_EVENT = "extra_event";
        String ACTION_EXTRA_HAS_WINDOW_FOCUS = "hasWindowFocus";
        String ACTION_EXTRA_SOURCE_APP_ID = "extra_source_app_id";

        /**
         * The five values -1001, -1002, -101, 111 and 301 are all distinct, so one switch can tell
         * them apart. Keep any new code distinct from them.
         */
        int GAME_IS_ALIVE = -1001;
        int GAME_SERVICE_DIFF_ID = -1002;
        int GAME_ERROR_UNKOWN = -101;
        int PACKAGE_INCOMPATIBLE = 111;
        int GAME_ERROR_PACKAGE_UNAVAILABLE = 301;
    }

    /**
     * These strings suit the type parameter of sendExtensibleInfo. That parameter is a plain
     * String, so nothing limits callers to these five.
     */
    public interface ExtensibleInfoType {
        String UNION_EXT_INFO = "union_ext_info";
        String PRE_LOAD_DATA_BURIED = "pre_load_data_buried";
        String REPORT_TRACE_DATA_BURIED = "report_trace_data_buried";
        String REPORT_MONITOR_DATA_BURIED = "report_monitor_data_buried";
        String REPORT_SINGLE_DATA_BURIED = "report_single_data_buried";
    }

    /**
     * RemotePresenter has no setter for this listener. It can only be registered through an
     * implementation's own method, such as setLocalCallback in OffscreenRenderManger.
     */
    public interface LocalCallback{
        void onSnapshotCb();
    }

    public interface RemoteCallback {
        void onGameCreated();

        void onGameInited();

        void onGameInstalled(String appId, String appName, String iconUrl, String orientation);

        void onGameInstalledFailed(int errorCode, int installStatus);

        void onGameRuntimeException(Exception exception);

        void onGameDestroy();

        void onPreviewInfo(String appId, String appName, String iconUrl, String orientation);
    }

    public interface RemotePresenter {
        void setCallback(RemoteCallback remoteCallback);

        void setLaunchMode(int mode);

        /**
         * The five-argument overload always asks for keepLive false. Use the six-argument form to
         * choose it explicitly.
         */
        void initGame(ViewGroup container, String gameAppId, String sourceType,
                      String channelInfo, boolean openMenu);

        void initGame(ViewGroup container, String gameAppId, String sourceType,
                      String channelInfo, boolean keepLive, boolean openMenu);

        void installGame();

        void startGame(Surface surface, int width, int height);

        void sendExtensibleInfo(String type, String json);

        void destroyGame();

        void killGame();

        void onWindowFocusChanged(boolean hasWindowFocus);

        void onActivityStart();

        void onActivityResume();

        void onActivityPause();

        void onActivityStop();

        void onActivityDestroy();

        void onTouchEvent(MotionEvent event);

        boolean isRealKeepLiveMode();

        /**
         * The three report methods share a string map of arguments and an immediate-report flag.
         * reportTrace adds an int type, and reportMonitor adds curTime and costTime as longs.
         */
        void reportSingle(String eventId, Map<String, String> args, boolean reportImmediately);

        void reportTrace(int type, String eventId, Map<String, String> args, boolean reportImmediately);

        void reportMonitor(String eventId, long curTime, long costTime, Map<String, String> args, boolean reportImmediately);
    }
}
