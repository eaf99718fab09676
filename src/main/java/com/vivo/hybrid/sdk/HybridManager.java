/*
 * Keeps one process-wide connection from this app to a platform service over a bound AIDL
 * interface, and sends every response back to the caller's callbacks on the main thread.
 * sendRequest checks a request, files its callback by request kind (ordinary, send-message or
 * register-channel), and then either queues it and starts binding or runs it at once. Once
 * connected, the manager registers a client stub under its client key and drains the queue; server
 * replies come back through that stub, cancel the request's timeout and pass through
 * handleResponse to message handling or ordinary callbacks. Per-request timeouts are main-looper
 * Handler messages keyed by request id, and a bind that never connects fails the queued requests
 * after three seconds. initContext must run before anything that touches mContext or the handlers;
 * disconnect clears every map and nulls mContext, so the next call initializes again.
 */
package com.vivo.hybrid.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.vivo.hybrid.main.aidl.IHybridClient;
import com.vivo.hybrid.main.aidl.IHybridServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import vivo.util.VLog;

@SuppressWarnings("WeakerAccess")
class HybridManager {
    /**
     * Lazy singleton created in getInstance under the class lock; the instance fields themselves
     * are read and written without synchronization.
     */
    private static HybridManager sInstance;
    /**
     * Target package for the bind intent and for platform lookups; initContext can replace it from
     * the app's manifest meta-data, and because it is static the override outlives disconnect.
     */
    private static String sServerPackage = "com.vivo.hybrid";
    /**
     * Prefix for the client key, used only when getClientKey runs before any context is stored.
     */
    private static String sDefaultClientName = "hybridClient";

    /**
     * Set once by initContext and nulled by disconnect; a null value makes the next initContext
     * rebuild both handlers and re-read meta-data.
     */
    private Context mContext;
    /**
     * Set in onServiceConnected and cleared on disconnect or onServiceDisconnected; executeRequest
     * answers ERR_EXECUTE while it is null.
     */
    private IHybridServer mHybridServer;
    private ServiceConnection mServiceConnection;
    /**
     * Both handlers run on the main looper, so callbacks, timeouts and the bind timer all fire on
     * the main thread.
     */
    private Handler mCallbackHandler;
    private Handler mTimeoutHandler;
    private IBinder.DeathRecipient mDeathRecipient;
    /**
     * Generated lazily once and never cleared, so reconnects reuse the same key.
     */
    private String mClientKey;

    /**
     * Ordinary requests with a callback that still await their final response; sendRequest uses
     * this set to reject repeats, which relies on Request equality and hashing.
     */
    private Set<Request> mPendingRequests = new HashSet<>();
    /**
     * Callbacks for ordinary requests; STICKY_UPDATE responses leave the entry in place so the
     * callback can fire more than once.
     */
    private Map<Request, Hybrid.AbsCallback> mRequestCallbacks = new HashMap<>();
    /**
     * One-shot callbacks for send-message requests; with more than 50 outstanding, executeRemote
     * refuses further sends.
     */
    private Map<Request, Hybrid.AbsCallback> mMessageCallbacks = new HashMap<>();

    /**
     * Confirmed channel callbacks keyed by target channel id; incoming messages look them up by
     * source channel id.
     */
    private Map<String, Hybrid.AbsCallback> mChannelCallbacks = new HashMap<String, Hybrid.AbsCallback>();
    /**
     * Requests waiting for the bind; onServiceConnected drains them, onBindFailed fails them.
     */
    private List<Request> mQueuedRequests = new ArrayList<>();
    /**
     * Taken from the first register-channel request with a non-empty channelId and kept
     * afterwards; clearState does not reset it.
     */
    private String mChannelId = null;
    /**
     * Channel callbacks waiting for the server to confirm a registration; the register reply
     * flushes them.
     */
    private Map<String, Hybrid.AbsCallback> mPendingChannelCallbacks = new HashMap<String, Hybrid.AbsCallback>();

    // 0: not bound, 1: binding, 2: bound
    private int mBindStatus = 0;

    private HybridManager() {
    }

    static synchronized HybridManager getInstance() {
        if (sInstance == null) {
            sInstance = new HybridManager();
        }
        return sInstance;
    }

    /**
     * clearState runs first, while mHybridServer is still set, so unlinkDeathRecipient can still
     * reach the binder; the finally block always drops mContext.
     */
    void disconnect(Context context) {
        try {
            clearState();
            // When no request was ever sent, the passed context is stored only so unbindService
            // can be called, but unbinding also needs a connection created by connectToServer.
            if (mContext == null && context != null) {
                mContext = context.getApplicationContext();
                if (mContext == null) {
                    mContext = context;
                }
            }

            if (mContext != null && mServiceConnection != null) {
                VLog.d("SDK.HybridManager", "unbind service");
                mContext.unbindService(mServiceConnection);
                mServiceConnection = null;
                // Resetting the status lets the next sendRequest bind again with a fresh
                // connection.
                mBindStatus = 0;
                mHybridServer = null;
            } else {
                VLog.w("SDK.HybridManager", "null of mContext or mServiceConnection");
            }
        } catch (Exception e) {
            VLog.e("SDK.HybridManager", "execute of disconnect", e);
        } finally {
            mContext = null;
        }
    }

    /**
     * Drops every stored callback without invoking it and removes all posted work, including
     * pending timeouts and the three-second bind check.
     */
    void clearState() {
        if (mPendingRequests != null) {
            mPendingRequests.clear();
        }
        if (mQueuedRequests != null) {
            mQueuedRequests.clear();
        }
        if (mPendingChannelCallbacks != null) {
            mPendingChannelCallbacks.clear();
        }
        if (mRequestCallbacks != null) {
            mRequestCallbacks.clear();
        }
        if (mMessageCallbacks != null) {
            mMessageCallbacks.clear();
        }
        if (mChannelCallbacks != null) {
            mChannelCallbacks.clear();
        }
        if (mCallbackHandler != null) {
            mCallbackHandler.removeCallbacksAndMessages(null);
        }
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
        }
        // Must run before mHybridServer is nulled, since unlinking goes through its binder.
        unlinkDeathRecipient();
    }

    /**
     * Checks run in order, so a null context is reported before a bad request; the repeat check
     * only catches ordinary requests saved with a non-null callback. A failed check invokes the
     * callback at once on the caller's thread, not through the main handler.
     */
    void sendRequest(Context context, final Request request, final Hybrid.AbsCallback callback, long timeout) {
        int errorCode = 0;
        if (context == null) {
            errorCode = Hybrid.ERR_CHECK_CONTEXT;
        } else if (request == null || TextUtils.isEmpty(request.getRequestKey())) {
            errorCode = Hybrid.ERR_CHECK_REQUEST;
        } else if (mPendingRequests.contains(request)) {
            errorCode = Hybrid.ERR_CHECK_REPEAT;
        }

        if (errorCode != 0) {
            VLog.e("SDK.HybridManager", "execute check failed! resultCode = " + errorCode);
            invokeCallback(callback, errorCode, null, null);
            return;
        }

        // initContext must come before saveRequest, which reads the package name from mContext.
        initContext(context);
        saveRequest(request, callback, timeout);
        // While binding (status 1) the request is only queued; connectToServer starts a new bind
        // only from status 0.
        if (mBindStatus != 2) {
            mQueuedRequests.add(request);
            connectToServer();
        } else {
            executeRequest(request);
        }
    }

    /**
     * Errors go through handleResponse so the callback is delivered on the main handler, just like
     * a server reply.
     */
    private void executeRequest(Request request) {
        VLog.i("SDK.HybridManager", "execute request = " + request);
        int errorCode = 0;
        if (mHybridServer == null) {
            errorCode = Hybrid.ERR_EXECUTE;
            VLog.e("SDK.HybridManager", "execute request failed! mHybridServer = " + mHybridServer);
        } else {
            errorCode = executeRemote(request);
        }

        if (errorCode != 0) {
            handleResponse(request, errorCode, null);
        }
    }

    /**
     * Returns 0 once the request is handed to the server, otherwise an error code; the
     * register-client and register-channel branches return early and skip the general timeout
     * below.
     */
    private int executeRemote(final Request request) {
        VLog.d("SDK.HybridManager", "executeRemote()");
        if (Request.REQUEST_REGISTER_CLIENT.equals(request.getRequestKey())) {
            return registerClient();
        } else if (Request.REQUEST_REGISTER_MESSAGE_CHANNEL.equals(request.getRequestKey())) {
            return registerMessageChannel(request);
        } else if (Request.REQUEST_UNREGISTER_MESSAGE_CHANNEL.equals(request.getRequestKey())) {
            // The channel is removed locally first; while other channels remain, the unregister is
            // answered locally with code 0, and only removing the last channel sends the request
            // to the server.
            String targetChannelId = request.getString("targetChannelId");
            mChannelCallbacks.remove(targetChannelId);
            if (!mChannelCallbacks.isEmpty()) {
                VLog.d("SDK.HybridManager", "unregister message channel from local");
                handleResponse(request, 0, null);
                return 0;
            } else {
                VLog.d("SDK.HybridManager", "unregister message channel from remote");
            }
        } else if (Request.REQUEST_SEND_MESSAGE.equals(request.getRequestKey())) {
            // saveRequest has already put this request's callback into mMessageCallbacks, so with
            // 50 older sends outstanding the size is 51, and 51 > 50 refuses it.
            HybridMessage message = request.getHybridMessage("message");
            if (message == null) {
                VLog.e("SDK.HybridManager", "find no message.");
                return Hybrid.ERR_CHANNEL;
            } else if (message.getSize() > Hybrid.MAX_MESSAGE_CONTENT_SIZE) {
                return Hybrid.ERR_CHANNEL_MESSAGE_TOO_LARGE;
            } else if (mMessageCallbacks.size() > 50) {
                return Hybrid.ERR_CHANNEL_TOO_MANY_MESSAGE;
            }
            VLog.d("SDK.HybridManager", "message size is normal");
        } else {
            VLog.d("SDK.HybridManager", "normal request");
        }
        // The timeout is scheduled before the binder call, so a quick reply on a binder thread
        // finds a message to cancel; if execute throws, the timeout is cancelled and
        // ERR_EXECUTE_REMOTE goes back to executeRequest.
        scheduleTimeout(request);
        try {
            // The server knows this client by its key; the request travels as JSON and returns as
            // JSON through the stub callbacks.
            mHybridServer.execute(getClientKey(), request.toJsonString());
        } catch (RemoteException e) {
            VLog.e("SDK.HybridManager", "executeRemote exception: ", e);
            cancelTimeout(request);
            return Hybrid.ERR_EXECUTE_REMOTE;
        }
        return 0;
    }

    /**
     * Registers the stub that receives every reply for this client key; callback goes through
     * handleResponse, while callbacks carries a Bundle and calls dispatchCallback directly.
     */
    private int registerClient() {
        try {
            mHybridServer.registerClient(getClientKey(), new IHybridClient.Stub() {
                @Override
                public void callback(String data, int responseCode, String message) throws RemoteException {
                    // The request is rebuilt from JSON, so the timeout is cancelled by id and
                    // callback lookups match by Request equality.
                    final Request request = Request.fromJsonString(data);
                    if (request == null) {
                        VLog.e("SDK.HybridManager", "callback data exception, requestJson = " + data);
                        return;
                    }
                    cancelTimeout(request);
                    handleResponse(request, responseCode, message);
                }

                @Override
                public void callbacks(final String data, final int responseCode, final Bundle bundle)
                        throws RemoteException {
                    final Request request = Request.fromJsonString(data);
                    if (request == null) {
                        VLog.e("SDK.HybridManager", "callback data exception, requestJson = " + data);
                        return;
                    }
                    cancelTimeout(request);
                    // Bundle replies skip handleResponse, so they always use the ordinary callback
                    // map, whatever their request key.
                    dispatchCallback(request, responseCode, null, bundle);
                }
            }, 102070);
        } catch (RemoteException e) {
            VLog.e("SDK.HybridManager", "executeRemote exception: ", e);
            return Hybrid.ERR_EXECUTE_REMOTE;
        }
        return 0;
    }

    /**
     * Registers a second stub under MESSAGE_CLIENT_PREFIX plus mChannelId; channel messages and
     * the register reply arrive through it. It returns 0 right after the registration call, and
     * the real outcome reaches the pending channel callbacks later. Missing ids and
     * RemoteException both return ERR_EXECUTE_REMOTE.
     */
    private int registerMessageChannel(Request request) {
        scheduleTimeout(request);
        try {
            // The first non-empty id sticks: if the first request carried "a" and a later one "b",
            // the later one still registers under "a".
            if (TextUtils.isEmpty(mChannelId)) {
                mChannelId = request.getString("channelId");
            } else {
                VLog.d("SDK.HybridManager", "using channelId " + mChannelId);
            }
            String targetChannelId = request.getString("targetChannelId");
            if (TextUtils.isEmpty(mChannelId) || TextUtils.isEmpty(targetChannelId)) {
                VLog.e("SDK.HybridManager", "channel id can not be none while register MessageChannel");
            } else {
                mHybridServer.registerClient(Hybrid.MESSAGE_CLIENT_PREFIX + mChannelId, new IHybridClient.Stub() {
                    @Override
                    public void callback(String requestJson, int responseCode, String message)
                            throws RemoteException {
                        final Request request = Request.fromJsonString(requestJson);
                        if (request != null) {
                            // Replies on this stub do not cancel any timeout before being routed.
                            handleResponse(request, responseCode, message);
                        } else {
                            VLog.e("SDK.HybridManager", "callback data exception, requestJson = " + requestJson);
                        }
                    }

                    @Override
                    public void callbacks(String requestJson, int responseCode, Bundle params)
                            throws RemoteException {

                    }
                }, 102070);

                // The timeout is cancelled right after registering, so a register-channel request
                // never times out here.
                cancelTimeout(request);
                return 0;
            }
        } catch (RemoteException e) {
            VLog.e("SDK.HybridManager", "executeRemote exception: ", e);
        }
        cancelTimeout(request);
        return Hybrid.ERR_EXECUTE_REMOTE;
    }

    /**
     * On the main thread, STICKY_UPDATE keeps the callback for later updates; any other code
     * removes both the callback and the pending entry, which ends the request and lets an equal
     * request be sent again. Without a handler the response is dropped.
     */
    private void dispatchCallback(final Request request, final int responseCode, final String message,
          final Bundle bundle) {
        if (mCallbackHandler != null) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    Hybrid.AbsCallback callback = null;
                    if (responseCode == Hybrid.STICKY_UPDATE) {
                        callback = mRequestCallbacks.get(request);
                    } else {
                        callback = mRequestCallbacks.remove(request);
                        mPendingRequests.remove(request);
                    }
                    VLog.i("SDK.HybridManager", "executeCallback, request = "
                            + request + ", responseCode = " + responseCode + ", callback = " + callback);

                    if (callback != null) {
                        invokeCallback(callback, responseCode, message, bundle);
                    }
                }
            });
        } else {
            VLog.i("SDK.HybridManager", "executeCallback fail,mHandler is null");
        }
    }

    /**
     * The callback's subtype decides the arguments: plain callbacks get code and message,
     * single-file ones get response_params and a descriptor from the bundle, and multi-file ones
     * get a descriptor array. The message is not passed to file callbacks, and other AbsCallback
     * subtypes receive nothing.
     */
    private void invokeCallback(Hybrid.AbsCallback callback, int responseCode, String message, Bundle bundle) {
        if (callback != null) {
            if (callback instanceof Hybrid.Callback) {
                ((Hybrid.Callback) callback).callback(responseCode, message);
            } else if (callback instanceof Hybrid.SingleFileCallback) {
                if (bundle != null) {
                    ParcelFileDescriptor parcelFileDescriptor = bundle.getParcelable("parcel_file_desc");
                    String response_params = bundle.getString("response_params");
                    ((Hybrid.SingleFileCallback) callback).callback(responseCode, response_params, parcelFileDescriptor);
                } else {
                    ((Hybrid.SingleFileCallback) callback).callback(responseCode, null, null);
                }
            } else if (callback instanceof Hybrid.MultiFilesCallback) {
                if (bundle != null) {
                    // getParcelableArray returns Parcelable[], so each element is cast into a
                    // typed array; an element that is not a ParcelFileDescriptor throws
                    // ClassCastException.
                    Parcelable[] parcelables = bundle.getParcelableArray("parcel_file_descs");
                    if (parcelables != null) {
                        int length = parcelables.length;
                        ParcelFileDescriptor[] fds = new ParcelFileDescriptor[length];
                        for (int i = 0; i < length; i++) {
                            fds[i] = (ParcelFileDescriptor) parcelables[i];
                        }
                        ((Hybrid.MultiFilesCallback) callback).callback(responseCode, fds);
                    } else {
                        ((Hybrid.MultiFilesCallback) callback).callback(responseCode, null);
                    }
                } else {
                    ((Hybrid.MultiFilesCallback) callback).callback(responseCode, null);
                }
            }
        } else {
            VLog.w("SDK.HybridManager", "Callback is null.");
        }
    }

    /**
     * Send, receive and register-channel keys go to message dispatch; everything else, including
     * unregister, register-client and timeouts, goes to the ordinary callback map.
     */
    private void handleResponse(final Request request, final int responseCode, final String message) {
        VLog.i("SDK.HybridManager", "executeCallback, request = " + request + ", responseCode = " + responseCode);
        if (Request.REQUEST_SEND_MESSAGE.equals(request.getRequestKey()) ||
              Request.REQUEST_RECEIVE_MESSAGE.equals(request.getRequestKey()) ||
              Request.REQUEST_REGISTER_MESSAGE_CHANNEL.equals(request.getRequestKey())) {
            dispatchMessageResponse(request, responseCode, message);
        } else {
            dispatchCallback(request, responseCode, message, null);
        }
    }

    private void dispatchMessageResponse(final Request request, final int responseCode, final String errs) {
        if (Request.REQUEST_SEND_MESSAGE.equals(request.getRequestKey())) {
            if (mCallbackHandler != null) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removed on the first response, so each send callback fires at most once.
                        Hybrid.AbsCallback callback = mMessageCallbacks.remove(request);
                        invokeCallback(callback, responseCode, errs, null);
                    }
                });
            } else {
                VLog.i("SDK.HybridManager", "sendMessage fail,mHandler is null");
            }

        } else if (Request.REQUEST_RECEIVE_MESSAGE.equals(request.getRequestKey())) {
            if (mCallbackHandler != null) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The sender's channel id selects the callback registered for that target
                        // id; the callback stays registered for later messages.
                        final String sourceChannelId = request.getString(Request.REQUEST_PARAM_SOURCE_CHANNEL_ID);
                        if (!TextUtils.isEmpty(sourceChannelId)) {
                            Hybrid.AbsCallback callback = mChannelCallbacks.get(sourceChannelId);
                            if (callback != null) {
                                invokeCallback(callback, responseCode, errs, null);
                            } else {
                                VLog.e("SDK.HybridManager", "no such channel : " + sourceChannelId);
                            }
                        } else {
                            VLog.d("SDK.HybridManager", "request has no source channel id");
                        }
                    }
                });
            } else {
                VLog.i("SDK.HybridManager", "receiveMessage fail,mHandler is null");
            }
        } else if (Request.REQUEST_REGISTER_MESSAGE_CHANNEL.equals(request.getRequestKey())) {
            if (mCallbackHandler != null) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // More than 15 pending registrations are all dropped without being
                        // invoked; otherwise each is removed and notified, and only
                        // SUCCESS_REGISTER_MESSAGE_CHANNEL moves it into mChannelCallbacks. For
                        // example, 16 pending entries are cleared silently, while 3 pending
                        // entries on success become 3 confirmed channels.
                        if (mPendingChannelCallbacks.size() > 15) {
                            mPendingChannelCallbacks.clear();
                        } else {
                            Iterator<String> iterator = mPendingChannelCallbacks.keySet().iterator();
                            while (iterator.hasNext()) {
                                String targetChannelId = iterator.next();
                                Hybrid.AbsCallback callback = mPendingChannelCallbacks.get(targetChannelId);
                                // Removing through the iterator is what allows entries to be
                                // dropped inside this loop without
                                // ConcurrentModificationException.
                                iterator.remove();
                                if (responseCode == Hybrid.SUCCESS_REGISTER_MESSAGE_CHANNEL) {
                                    mChannelCallbacks.put(targetChannelId, callback);
                                    invokeCallback(callback, responseCode, errs, null);
                                } else {
                                    invokeCallback(callback, responseCode, errs, null);
                                }
                            }
                        }
                    }
                });
            } else {
                VLog.i("SDK.HybridManager", "registerMessageChannel fail,mHandler is null");
            }
        } else {
            VLog.e("SDK.HybridManager", "unknown message request");
        }
    }

    /**
     * The message's what is the request id and its obj the request, delayed by the request's
     * timeout in milliseconds; it needs initContext to have created mTimeoutHandler.
     * removeMessages matches on what, so requests sharing an id share cancellation.
     */
    private void scheduleTimeout(final Request request) {
        Message message = mTimeoutHandler.obtainMessage(request.getId());
        message.obj = request;
        mTimeoutHandler.sendMessageDelayed(message, request.getTimeout());
    }

    private void cancelTimeout(Request request) {
        mTimeoutHandler.removeMessages(request.getId());
    }

    /**
     * Does work only while mContext is null: reads an optional server package from this app's
     * manifest meta-data, then creates both handlers on the main looper.
     */
    private void initContext(Context context) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
            if (mContext == null) {
                mContext = context;
            }
            ApplicationInfo appInfo = null;
            try {
                appInfo = mContext.getPackageManager().getApplicationInfo(
                      context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                VLog.e("SDK.HybridManager", "getContext -- NameNotFoundException: ", e);
            }

            if (appInfo != null && appInfo.metaData != null) {
                String serverPackage = appInfo.metaData.getString("com.vivo.hybrid.ServerPackage", null);
                if (!TextUtils.isEmpty(serverPackage)) {
                    sServerPackage = serverPackage;
                }
            }
            mCallbackHandler = new Handler(mContext.getMainLooper());
            mTimeoutHandler = new Handler(mContext.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.obj instanceof Request) {
                        Request request = (Request) msg.obj;
                        // A timeout takes the same route as a server reply but with
                        // ERR_CALLBACK_TIMEOUT; for non-sticky requests that removes the callback,
                        // so a late reply finds nothing to invoke.
                        handleResponse(request, Hybrid.ERR_CALLBACK_TIMEOUT, null);
                    }
                }
            };
        }
    }

    /**
     * Stamps the package and timeout, then files the callback by request kind; with no callback
     * nothing is stored, but the request still runs.
     */
    private void saveRequest(Request request, Hybrid.AbsCallback callback, long timeout) {
        request.setClientPkg(mContext.getPackageName());
        request.setTimeout(timeout);

        if (callback != null) {
            VLog.d("SDK.HybridManager", "saveRequests request key=" + request.getRequestKey());
            // If either id is missing, the callback gets ERR_CHANNEL right away, yet sendRequest
            // still goes on to execute the request.
            if (Request.REQUEST_REGISTER_MESSAGE_CHANNEL.equals(request.getRequestKey())) {
                String channelId = request.getString("channelId");
                String targetChannelId = request.getString("targetChannelId");
                if (!TextUtils.isEmpty(channelId) && !TextUtils.isEmpty(targetChannelId)) {
                    VLog.i("SDK.HybridManager", "put Message Callback " + targetChannelId);

                    // Registering the same target again tells the old callback
                    // ERR_CHANNEL_DEPRECATED before replacing it.
                    Hybrid.AbsCallback oldCallback = mChannelCallbacks.remove(targetChannelId);

                    if (oldCallback != null) {
                        invokeCallback(oldCallback, Hybrid.ERR_CHANNEL_DEPRECATED, "channel died", null);
                    } else {
                        VLog.d("SDK.HybridManager", "no old callback");
                    }

                    // If other channels are already confirmed, the new one counts as registered at
                    // once; otherwise it waits for the server reply. Re-registering "x" when it is
                    // the only channel empties the map first, so it waits again.
                    if (mChannelCallbacks.size() > 0) {
                        mChannelCallbacks.put(targetChannelId, callback);
                        invokeCallback(callback, Hybrid.SUCCESS_REGISTER_MESSAGE_CHANNEL, "", null);
                    } else {
                        mPendingChannelCallbacks.put(targetChannelId, callback);
                    }
                } else {
                    invokeCallback(callback, Hybrid.ERR_CHANNEL,
                          "lack of params channel id or target channel id", null);
                    VLog.e("SDK.HybridManager", "fail for no target channel id");
                }
            } else if (Request.REQUEST_SEND_MESSAGE.equals(request.getRequestKey())) {
                mMessageCallbacks.put(request, callback);
            } else {
                mRequestCallbacks.put(request, callback);
                mPendingRequests.add(request);
            }
        } else {
            VLog.d("SDK.HybridManager", "saveRequests callback is null.");
        }
    }

    /**
     * Creates the connection and death recipient once each, then binds only from status 0.
     */
    private void connectToServer() {
        if (mServiceConnection == null) {
            this.mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    // Registers the client stub before draining the queue, so the server has it
                    // before queued requests run; queued requests run in their original order.
                    mBindStatus = 2;
                    mHybridServer = IHybridServer.Stub.asInterface(iBinder);
                    try {
                        iBinder.linkToDeath(mDeathRecipient, 0);
                    } catch (RemoteException e) {
                        VLog.e("SDK.HybridManager", "linkToDeath exception: ", e);
                    }
                    VLog.i("SDK.HybridManager", "onServiceConnected -- mHybridServer = " + mHybridServer);

                    // This request has no callback, and registerClient schedules no timeout for
                    // it.
                    Request registerRequest = new Request(Request.REQUEST_REGISTER_CLIENT);
                    registerRequest.setClientPkg(mContext.getPackageName());
                    executeRequest(registerRequest);

                    // The status is already 2 here, so executeRequest never adds to the queue
                    // during the loop.
                    for (int i = 0, size = mQueuedRequests.size(); i < size; i++) {
                        Request queuedRequest = mQueuedRequests.get(i);
                        executeRequest(queuedRequest);
                    }
                    mQueuedRequests.clear();
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    VLog.i("SDK.HybridManager", "onServiceDisconnected");
                    // Only the proxy and status are reset; stored callbacks are kept, and the next
                    // sendRequest binds again with the same connection object.
                    mHybridServer = null;
                    mBindStatus = 0;
                }
            };
        }

        if (mDeathRecipient == null) {
            // Runs on a binder thread and posts to the main thread, which fails every confirmed
            // and pending channel callback with ERR_BIND_SERVICE; ordinary callbacks are left to
            // their timeouts.
            mDeathRecipient = new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    VLog.i("SDK.HybridManager", "binderDied--");
                    if (mCallbackHandler != null) {
                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mChannelCallbacks.size() > 0) {
                                    for (Iterator<String> iterator = mChannelCallbacks.keySet().iterator();
                                                    iterator.hasNext(); ) {
                                        final Hybrid.AbsCallback callback = mChannelCallbacks.get(iterator.next());
                                        iterator.remove();
                                        invokeCallback(callback, Hybrid.ERR_BIND_SERVICE, null, null);
                                    }
                                } else {
                                    VLog.d("SDK.HybridManager", "no channel need to be callback.");
                                }

                                if (mPendingChannelCallbacks.size() > 0) {
                                    for (Iterator<String> iterator = mPendingChannelCallbacks.keySet().iterator();
                                                    iterator.hasNext(); ) {
                                        final Hybrid.AbsCallback callback = mPendingChannelCallbacks.get(iterator.next());
                                        iterator.remove();
                                        invokeCallback(callback, Hybrid.ERR_BIND_SERVICE, null, null);
                                    }
                                } else {
                                    VLog.d("SDK.HybridManager", "no pending need to be callback.");
                                }
                            }
                        });
                    } else {
                        VLog.i("SDK.HybridManager", "binderDied callback fail,mHandler is null");
                    }
                    unlinkDeathRecipient();
                }
            };
        }

        VLog.i("SDK.HybridManager", "connectToServer -- mBindStatus = " + mBindStatus);
        if (mBindStatus == 0) {
            mBindStatus = 1;
            Intent intent = new Intent("com.vivo.hybrid.main.BindHybrid");
            intent.setPackage(sServerPackage);
            intent.putExtra("client_key", getClientKey());
            // BIND_AUTO_CREATE starts the service if it is not already running; the client key is
            // passed as an intent extra as well as at registration.
            boolean isSuccess = mContext.bindService(
                  intent, mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            VLog.i("SDK.HybridManager", "connectToServer -- bindService = " + isSuccess);
            if (isSuccess) {
                // Treat the bind as failed if no connection arrives in time
                mCallbackHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // For example, if bindService succeeds but onServiceConnected has not
                        // arrived after 3000 ms, the status is still 1 and the queued requests
                        // fail; a later connection still sets the status to 2.
                        if (mBindStatus == 1) {
                            mBindStatus = 0;
                            onBindFailed();
                        }
                    }
                }, 3 * 1000);
            } else {
                mBindStatus = 0;
                onBindFailed();
            }
        }
    }

    /**
     * The error depends on whether the server package reports a positive version code:
     * ERR_BIND_SERVICE if so, ERR_PLATFORM_NOT_INSTALLED otherwise. Each queued request is
     * answered through handleResponse, then the queue is cleared.
     */
    private void onBindFailed() {
        VLog.e("SDK.HybridManager", "Bind service failed.");
        HybridPlatformInfo platformInfo = getPlatformInfo(mContext);
        int errorCode = platformInfo.getPkgVersionCode() > 0 ? Hybrid.ERR_BIND_SERVICE : Hybrid.ERR_PLATFORM_NOT_INSTALLED;

        for (int i = 0, size = mQueuedRequests.size(); i < size; i++) {
            Request request = mQueuedRequests.get(i);
            handleResponse(request, errorCode, null);
        }
        mQueuedRequests.clear();
    }

    /**
     * Package name plus "@" plus a random UUID, made once; if no context is stored at the first
     * call, the default-name key is kept for good.
     */
    private String getClientKey() {
        if (!TextUtils.isEmpty(mClientKey)) {
            return mClientKey;
        }
        if (mContext != null) {
            mClientKey = mContext.getPackageName() + "@" + UUID.randomUUID().toString();
        } else {
            mClientKey = sDefaultClientName + "@" + UUID.randomUUID().toString();
        }
        VLog.i("SDK.HybridManager", "get ClientKey = " + mClientKey);
        return mClientKey;
    }

    /**
     * True only when the server package lookup yields a positive version code.
     */
    boolean isPlatformInstalled(Context context) {
        initContext(context);
        HybridPlatformInfo platformInfo = getPlatformInfo(context);
        return platformInfo.getPkgVersionCode() > 0;
    }

    /**
     * Case-sensitive prefix match against a fixed set of http, https and hap prefixes; null gives
     * false.
     */
    boolean isHybridUrl(Context context, String url) {
        initContext(context);
        return url != null &&
              (url.startsWith("http://hybrid.example/app/") ||
                    url.startsWith("https://hybrid.example/app/") ||
                    url.startsWith("http://hapjs.org/app/") ||
                    url.startsWith("https://hapjs.org/app/") ||
                    url.startsWith("hap://app/"));
    }

    /**
     * initContext runs first so a manifest override is applied before the package is returned.
     */
    String getServerPackage(Context context) {
        initContext(context);
        return sServerPackage;
    }

    /**
     * Looks up sServerPackage with mContext's package manager; the context argument is only used
     * for initialization. Version name and code come from the package, and platform versions from
     * its meta-data; a non-numeric platformVersion makes Integer.valueOf throw
     * NumberFormatException.
     */
    HybridPlatformInfo getPlatformInfo(Context context) {
        initContext(context);
        HybridPlatformInfo platformInfo = new HybridPlatformInfo();
        PackageInfo pkgInfo = null;
        final PackageManager packageManager = mContext.getPackageManager();
        if (packageManager != null) {
            try {
                pkgInfo = packageManager.getPackageInfo(sServerPackage, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                VLog.e("SDK.HybridManager", "getHybridPlatformInfo"
                      + " -- NameNotFoundException: ", e);
            }
        } else {
            VLog.e("SDK.HybridManager", "Null of PackageManager.");
        }

        if (pkgInfo != null) {
            platformInfo.setPkgVersionName(pkgInfo.versionName);
            platformInfo.setPkgVersionCode(pkgInfo.versionCode);

            Bundle metaData = pkgInfo.applicationInfo.metaData;
            if (metaData != null) {
                Object objVerCode = metaData.get("platformVersion");
                Object objVerName = metaData.get("platformVersionName");

                if (objVerCode != null) {
                    platformInfo.setPlatformVersionCode(Integer.valueOf(objVerCode.toString()));
                }
                if (objVerName != null) {
                    platformInfo.setPlatformVersionName(objVerName.toString());
                }
            }
        } else {
            VLog.e("SDK.HybridManager", "Null of PackageInfo.");
        }
        return platformInfo;
    }

    /**
     * Needs a live proxy to reach the binder; the unlink result is only logged.
     */
    public void unlinkDeathRecipient() {
        if (mHybridServer != null && mDeathRecipient != null) {
            boolean result = mHybridServer.asBinder().unlinkToDeath(mDeathRecipient, 0);
            VLog.i("SDK.HybridManager", "unlinkToDeath result = " + result);
        } else {
            VLog.d("SDK.HybridManager", "unlinkToDeath fail, mHybridServer is null");
        }
    }
}
