package com.vivo.hybrid.sdk;

import android.content.Context;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

/**
 * SDK的入口类，所有的功能都集中在这。
 *
 */
public class Hybrid {
    private static final String TAG = "SDK.Hybrid";

    /**
     * 业务调用成功
     */
    public static final int SUCCESS = 0;

    /**
     * 业务回调超时
     */
    public static final int ERR_CALLBACK_TIMEOUT = -1;

    /**
     * 未安装联运平台
     */
    public static final int ERR_PLATFORM_NOT_INSTALLED = -2;

    /**
     * SDK绑定联运绑定服务失败
     */
    public static final int ERR_BIND_SERVICE = -3;

    /**
     * 调起快应用或小游戏的请求参数出错
     */
    public static final int ERR_CHECK_REQUEST = -4;

    /**
     * 联运重复请求
     */
    public static final int ERR_CHECK_REPEAT = -5;

    /**
     * 参数中的Context对象无效
     */
    public static final int ERR_CHECK_CONTEXT = -6;

    /**
     * 联运服务执行出错
     */
    public static final int ERR_EXECUTE = -7;

    /**
     * 联运服务执行出错
     */
    public static final int ERR_EXECUTE_REMOTE = -8;

    /**
     * 远程调用出错
     */
    public static final int ERR_REMOTE_EXECUTE = -500;

    /**
     * 不兼容此操作
     */
    public static final int ERR_REMOTE_COMPATIBLE = -404;

    /**
     * 参数非法
     */
    public static final int ERR_PARAM_ILLEGAL = -501;

    /**
     * 连接异常
     */
    public static final int ERR_CHANNEL = -600;

    /**
     * 通道已弃用
     */
    public static final int ERR_CHANNEL_DEPRECATED = -601;


    /**
     * 消息过大
     */
    public static final int ERR_CHANNEL_MESSAGE_TOO_LARGE = -602;

    /**
     * 消息过多
     */
    public static final int ERR_CHANNEL_TOO_MANY_MESSAGE = -603;

    /**
     * 没有对应的通道
     */
    public static final int ERR_CHANNEL_NO_SUCH_CHANNEL = -604;

    /**
     * 客户端断开连接，例如被kill了
     */
    public static final int ERR_CHANNEL_CLIENT_DIED = -605;

    /**
     * 联运连接异常
     */
    public static final int STICKY_UPDATE = -600;

    /**
     * 最大一次发送消息512KB
     */
    public static final int MAX_MESSAGE_CONTENT_SIZE = 512 * 1024;

    /**
     * 接收到远程消息
     */
    public static final int SUCCESS_RECEIVE_MESSAGE = 200;

    /**
     * 建立消息通道成功
     */
    public static final int SUCCESS_REGISTER_MESSAGE_CHANNEL = 201;


    /**
     * 普通Client
     */
    public static final int CLIENT_TYPE_NORMAL = 0;

    /**
     * 消息Client
     */
    public static final int CLIENT_TYPE_MESSAGE = 1;

    /**
     * 消息client前缀，区别于其他client
     */
    public static final String MESSAGE_CLIENT_PREFIX = "@@@";

    /**
     * Common type for the three callback interfaces below; it declares no methods.
     */
    public interface AbsCallback {
    }

    ;

    /**
     * SDK业务回调
     */
    public interface Callback extends AbsCallback {
        /**
         * 回调执行结果的回调接口
         *
         * @param errCode 错误码
         * @param msg     返回的消息实体，可能为空
         */
        void callback(int errCode, String msg);
    }

    /**
     * 返回当个文件
     */
    public interface SingleFileCallback extends AbsCallback {
        void callback(int errCode, String key, ParcelFileDescriptor pfd);
    }

    /**
     * 返回多个文件
     */
    public interface MultiFilesCallback extends AbsCallback {
        void callback(int errCode, ParcelFileDescriptor[] pfds);
    }

    /**
     * 调用联运服务，默认超时时间为30s，如果超过该时间没有收到成功回调，自动返回错误回调
     *
     * @param context  调用方的context
     * @param request  请求参数的封装
     * @param callback 回调
     */
    public static void execute(Context context, Request request, final Callback callback) {
        // Passes 0 as the timeout. Request.getTimeout maps any value <= 0 to the 30 000 ms
        // default.
        execute(context, request, callback, 0);
    }

    /**
     * 调用联运服务
     *
     * @param context  调用方的context
     * @param request  请求参数的封装
     * @param callback 回调
     * @param timeout  超时时间
     */
    public static void execute(final Context context, final Request request, final Callback callback, final long timeout) {
        // A call off the main thread throws at once instead of reporting an error code through the
        // callback.
        if (!isUiThread()) {
            throw new RuntimeException("Hybrid.class execute() must be invoked in ui thread!");
        }
        // All three execute variants go through the same sendRequest entry, differing only in
        // callback type.
        HybridManager.getInstance().sendRequest(context, request, callback, timeout);
    }

    /**
     * 调用返回单个文件的联运服务，默认超时时间为30s，如果超过该时间没有收到成功回调，自动返回错误回调
     *
     * @param context  调用方的context
     * @param request  请求参数的封装
     * @param callback 回调
     */
    public static void executeSingleFile(Context context, Request request, final SingleFileCallback callback) {
        // Passes 0 as the timeout, which means the default.
        executeSingleFile(context, request, callback, 0);
    }

    /**
     * 调用返回单个文件的联运服务
     *
     * @param context  调用方的context
     * @param request  请求参数的封装
     * @param callback 回调
     * @param timeout  超时时间
     */
    public static void executeSingleFile(final Context context, final Request request, final SingleFileCallback callback, final long timeout) {
        // Same main-thread rule as execute; the exception message names execute() here as well.
        if (!isUiThread()) {
            throw new RuntimeException("Hybrid.class execute() must be invoked in ui thread!");
        }
        HybridManager.getInstance().sendRequest(context, request, callback, timeout);
    }

    /**
     * 调用返回多个文件的联运服务，默认超时时间为30s，如果超过该时间没有收到成功回调，自动返回错误回调
     *
     * @param context  调用方的context
     * @param request  请求参数的封装
     * @param callback 回调
     */
    public static void executeMultiFiles(Context context, Request request, final MultiFilesCallback callback) {
        // Passes 0 as the timeout, which means the default.
        executeMultiFiles(context, request, callback, 0);
    }

    /**
     * 调用返回多个文件的联运服务
     *
     * @param context  调用方的context
     * @param request  请求参数的封装
     * @param callback 回调
     * @param timeout  超时时间
     */
    public static void executeMultiFiles(final Context context, final Request request, final MultiFilesCallback callback, final long timeout) {
        // Same main-thread rule as execute; the exception message names execute() here as well.
        if (!isUiThread()) {
            throw new RuntimeException("Hybrid.class execute() must be invoked in ui thread!");
        }
        HybridManager.getInstance().sendRequest(context, request, callback, timeout);
    }

    /**
     * 获取联运平台信息
     *
     * @param context 调用方的context
     * @return 平台信息的封装
     */
    public static HybridPlatformInfo getHybridPlatformInfo(final Context context) {
        // Unlike execute and disconnect, these queries make no main-thread check.
        return HybridManager.getInstance().getPlatformInfo(context);
    }

    /**
     * 检查联运是否被安装
     *
     * @param context 调用方的context
     * @return 是否被安装
     */
    public static boolean isHybridPlatformInstalled(final Context context) {
        return HybridManager.getInstance().isPlatformInstalled(context);
    }

    /**
     * 断开连接
     */
    public static void disconnect(final Context context) {
        // disconnect has the same main-thread requirement as execute.
        if (!isUiThread()) {
            throw new RuntimeException("Hybrid.class disconnect() must be invoked in ui thread!");
        }
        HybridManager.getInstance().disconnect(context);
    }

    /**
     * 判断 url 是否为联运服务的 Deeplink
     *
     * @param context 调用方的context
     * @param url     目标 url，uri 字符串形式
     * @return true 代表目标 url 为联运服务的 DeepLink
     */
    @Deprecated
    public static boolean isHybridDeepLink(final Context context, final String url) {
        return HybridManager.getInstance().isHybridUrl(context, url);
    }

    /**
     * 获取联运包名
     *
     * @param context 调用方的context
     * @return 联运包包名
     */
    public static String getHybridPlatformPkgName(final Context context) {
        return HybridManager.getInstance().getServerPackage(context);
    }


    /**
     * 判断是否主线程
     *
     * @return true：主线程
     */
    static boolean isUiThread() {
        // Compares the id of the current thread with the id of the main looper's thread.
        long currentThreadId = Thread.currentThread().getId();
        return currentThreadId == Looper.getMainLooper().getThread().getId();
    }

}
