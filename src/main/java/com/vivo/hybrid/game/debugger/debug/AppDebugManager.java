/*
 * Keeps one manager per application context that relays install requests to the platform's debug
 * service over a Messenger and runs two HTTP lookups on a worker thread. An install request is
 * queued until the service binds, and the queue is flushed in order once it connects. Each request
 * also pushes its silent flag onto a parallel list, and the reply handler takes flags first-in
 * first-out to decide whether the listener hears the result. The update check and the serial
 * lookup fetch on WorkerThread and post their outcome back to mMainHandler. close() unbinds, drops
 * the listener and forgets the singleton.
 */
package com.vivo.hybrid.game.debugger.debug;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.hybrid.game.debugger.pm.DebuggerInfo;
import com.vivo.hybrid.game.debugger.utils.AppUtils;
import com.vivo.hybrid.game.debugger.utils.HttpUtils;
import com.vivo.hybrid.game.debugger.utils.PreferenceUtils;
import com.vivo.hybrid.game.debugger.utils.WorkerThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the platform's game debug service (installs), to the IDE's debug server (serial number)
 * and to the update server (debugger update and notice). Listener callbacks run on the main thread.
 *
 * The debug service is bound with ACTION_DEBUG_SERVICE in the platform package and takes Messenger
 * messages: MSG_INSTALL with KEY_PACKAGE (the expected package, may be empty), KEY_URI (a content
 * Uri the platform may read, empty for a mere notice) and KEY_DEBUG_ALL; it answers
 * MSG_INSTALL_RESULT with KEY_CODE (0 installed), KEY_PACKAGE and KEY_MIN_PLATFORM_VERSION.
 */
public class AppDebugManager {
    private static final String TAG = "AppDebugManager";

    public static final String PLATFORM_PACKAGE = "com.vivo.hybrid";
    public static final String ACTION_DEBUG_SERVICE = "com.vivo.hybrid.action.GAME_DEBUG";
    public static final int MSG_INSTALL = 1;
    public static final int MSG_INSTALL_RESULT = 2;
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_URI = "uri";
    public static final String KEY_DEBUG_ALL = "debugAll";
    public static final String KEY_CODE = "code";
    public static final String KEY_MIN_PLATFORM_VERSION = "minPlatformVersion";
    /** The update server's answer about the newest debugger (pm/DebuggerInfo). */
    public static final String PATH_UPDATE = "/debugger/update";

    /**
     * Replaced by getInstance when it is asked with a different application context, and cleared
     * by close().
     */
    private static AppDebugManager sInstance;
    /**
     * Static and set from outside; it stays 0 until setCurrentPlatformVersion is called, and
     * DebugFragment.prepareDebugging reads it to pick a debug core.
     */
    private static int sCurrentPlatformVersion;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Install messages built while no service Messenger is connected. onServiceConnected flushes
     * them in order, and a failed bind or unbindDebugService drops them.
     */
    private final List<Message> mPendingMessages = new ArrayList<>();
    /**
     * Holds one entry per install message sent or queued, in the same order. The reply handler
     * removes the head for each MSG_INSTALL_RESULT, so this list and the platform's replies must
     * stay in step.
     */
    private final List<Boolean> mSilent = new ArrayList<>();
    private AppDebugListener mListener;
    private Messenger mService;
    /**
     * True from a successful bindService until unbindDebugService, so a second request made while
     * the connection is pending does not bind again.
     */
    private boolean mBound;

    /**
     * Set as replyTo on every install message; its handler runs on the main looper.
     */
    private final Messenger mReplyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Other message kinds, and replies that arrive with no outstanding request, are
            // ignored without consuming a flag.
            if (msg.what != MSG_INSTALL_RESULT || mSilent.isEmpty()) {
                return;
            }
            // the platform answers the messages in the order they were sent
            boolean silent = mSilent.remove(0);
            Bundle data = msg.getData();
            // -1 stands for a reply without a code, and it is treated as a failure.
            int code = data.getInt(KEY_CODE, -1);
            // The head flag is removed even when the result is not reported, so later replies
            // still pair with their own requests.
            if (silent || mListener == null) {
                return;
            }
            if (code == 0) {
                // The minimum platform version is stored as text; a missing key reads as 0 and is
                // stored as "0".
                PreferenceUtils.setDebugPkgMiniPlatform(mContext,
                        String.valueOf(data.getInt(KEY_MIN_PLATFORM_VERSION)));
                mListener.onInstallSuccess(data.getString(KEY_PACKAGE));
            } else {
                mListener.onInstallFailed(code);
            }
        }
    });

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder first, then sends what queued up while binding; the list is cleared
            // only after the loop.
            mService = new Messenger(service);
            for (Message message : mPendingMessages) {
                send(message);
            }
            mPendingMessages.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the Messenger is dropped and mBound stays true. New requests therefore queue
            // until the system reconnects and onServiceConnected runs again.
            mService = null;
        }
    };

    private AppDebugManager(Context context) {
        // The application context is kept, so the singleton holds no activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized AppDebugManager getInstance(Context context) {
        // Compared by identity: a different application context gets a fresh manager with empty
        // queues and no binding.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new AppDebugManager(context);
        }
        return sInstance;
    }

    public static void setCurrentPlatformVersion(int platformVersion) {
        sCurrentPlatformVersion = platformVersion;
    }

    public static int getCurrentPlatformVersion() {
        return sCurrentPlatformVersion;
    }

    public void setDebugListener(AppDebugListener listener) {
        mListener = listener;
    }

    /** The installed platform apps that can run the games. */
    public List<String> getPlatformPackages() {
        List<String> platforms = new ArrayList<>();
        // getVersionCode gives -1 for a missing package, so any installed version, including 0,
        // counts.
        if (AppUtils.getVersionCode(mContext, PLATFORM_PACKAGE) >= 0) {
            platforms.add(PLATFORM_PACKAGE);
        }
        return platforms;
    }

    private String getPlatformPackage() {
        String platform = PreferenceUtils.getPlatformPackage(mContext);
        // A stored choice wins; an empty one falls back to PLATFORM_PACKAGE.
        return TextUtils.isEmpty(platform) ? PLATFORM_PACKAGE : platform;
    }

    /**
     * Asks the platform to install the game package at uri. silent: the platform only takes note
     * (such as the debug-all switch) and the listener hears nothing of it.
     */
    public void sendInstallPackageMessage(String pkg, Uri uri, boolean silent) {
        String platform = getPlatformPackage();
        // Read access is granted to the chosen platform only for a real Uri. A null Uri sends ""
        // as KEY_URI.
        if (uri != null && !Uri.EMPTY.equals(uri)) {
            mContext.grantUriPermission(platform, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Message message = Message.obtain(null, MSG_INSTALL);
        Bundle data = new Bundle();
        data.putString(KEY_PACKAGE, pkg);
        data.putString(KEY_URI, uri == null ? "" : uri.toString());
        // The debug-all switch is read at send time, so each message carries the setting current
        // when it was built.
        data.putBoolean(KEY_DEBUG_ALL, PreferenceUtils.isDebugAllGame(mContext));
        message.setData(data);
        message.replyTo = mReplyTo;
        // The flag is queued before the message goes out or waits, so it is in place however soon
        // the reply arrives.
        mSilent.add(silent);
        if (mService != null) {
            send(message);
            return;
        }
        // With no service yet, the message waits, and a bind is started only if none is already
        // pending.
        mPendingMessages.add(message);
        if (!mBound) {
            Intent intent = new Intent(ACTION_DEBUG_SERVICE).setPackage(platform);
            mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            // bindService returned false, so every queued message and flag is dropped and a
            // non-silent request reports code -1.
            if (!mBound) {
                Log.e(TAG, "no debug service in " + platform);
                mPendingMessages.clear();
                mSilent.clear();
                if (mListener != null && !silent) {
                    mListener.onInstallFailed(-1);
                }
            }
        }
    }

    private void send(Message message) {
        try {
            // A failed send is only logged; the listener hears nothing of it.
            mService.send(message);
        } catch (RemoteException e) {
            Log.e(TAG, "send install message", e);
        }
    }

    /** Asks the update server for the newest debugger and its notice. */
    public void checkUpdate() {
        // Without an update server there is nothing to ask, and the listener is not called.
        final String server = PreferenceUtils.getUpdateServer(mContext);
        if (TextUtils.isEmpty(server)) {
            return;
        }
        WorkerThread.run(new Runnable() {
            @Override
            public void run() {
                final DebuggerInfo info;
                try {
                    // Runs on the worker thread. A network failure is logged, and a null parse
                    // result ends the check quietly.
                    info = DebuggerInfo.parse(HttpUtils.get(server + PATH_UPDATE));
                } catch (IOException e) {
                    Log.e(TAG, "checkUpdate", e);
                    return;
                }
                if (info == null) {
                    return;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDebuggerInfo(info);
                    }
                });
            }
        });
    }

    private void onDebuggerInfo(DebuggerInfo info) {
        String message = info.getMessageContent();
        // A notice is new when it is non-empty and differs from the stored one. The value is
        // stored right after, so the same notice shows once. An empty answer is stored too, so a
        // notice that returns after an empty answer counts as new again.
        boolean newMessage = !TextUtils.isEmpty(message)
                && !message.equals(PreferenceUtils.getDebuggerMessage(mContext));
        PreferenceUtils.setDebuggerMessage(mContext, message);
        long version;
        try {
            // A version that is not a number becomes -1; e.g. "105" against an installed 104 is
            // newer, while "abc" is not newer than any version code of 0 or more.
            version = Long.parseLong(info.getDebuggerVersion());
        } catch (NumberFormatException e) {
            version = -1;
        }
        // An update also needs a download address; e.g. version 105 against an installed 104 with
        // an empty address is not newer.
        boolean newer = version > AppUtils.getVersionCode(mContext, mContext.getPackageName())
                && !TextUtils.isEmpty(info.getDebuggerAddress());
        // The listener is told when either an update or a new notice exists, and newer says which
        // of the two.
        if (mListener != null && (newer || newMessage)) {
            mListener.onDebuggerInfo(info, newer);
        }
    }

    /** Asks the IDE's debug server for this device's serial number, then tells the listener. */
    public void searchSerialNumber() {
        // The URL is built on the calling thread from the debug server stored at that moment.
        final String url = HttpUtils.getDebugServerUrl(mContext, HttpUtils.PATH_SERIAL_NUMBER);
        WorkerThread.run(new Runnable() {
            @Override
            public void run() {
                final String serial;
                try {
                    // Trimmed, so a trailing newline from the server is not stored. An empty
                    // answer stores nothing and calls nobody.
                    serial = HttpUtils.get(url).trim();
                } catch (IOException e) {
                    Log.e(TAG, "searchSerialNumber", e);
                    return;
                }
                if (TextUtils.isEmpty(serial)) {
                    return;
                }
                // Stored on the worker thread before the listener hears of it, so
                // AppUtils.getSerialNumber already sees it when onSerialNumberFound runs.
                AppUtils.setSerialNumber(mContext, serial);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onSerialNumberFound(serial);
                        }
                    }
                });
            }
        });
    }

    public void unbindDebugService() {
        // Unbinds only when bound, since unbindService throws for a connection that is not
        // registered.
        if (mBound) {
            mContext.unbindService(mConnection);
        }
        mBound = false;
        mService = null;
        // Queued messages and their flags are dropped, so a later request starts a fresh bind with
        // an empty queue.
        mPendingMessages.clear();
        mSilent.clear();
    }

    public void close() {
        unbindDebugService();
        mListener = null;
        // Takes the same lock as the static synchronized getInstance. Only this instance is
        // forgotten, so a newer one is kept.
        synchronized (AppDebugManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
