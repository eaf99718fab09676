/*
 * Collects the package-wide tuning constants of the download code and the public integer codes it
 * exposes. The PRE_STATE values are what DownloadManager.handleDownloadTask returns to
 * DownloadImpl.download to start, queue or reject a task. State and Error values travel in
 * DownloadInfo and in listener failure callbacks.
 */
package com.vivo.hybrid.game.debugger.utils.dm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * In the code here, DEFAULT_TRY_NUM goes to RetryIntercepter, and OPERATION_TIMEOUT sets the
 * connect, write and read timeouts to 30000 ms each. PROGRESS_DURATION_LIMIT drops intermediate
 * progress callbacks that come within 100 ms of the previous one, and FINISH_LIST_MAX_SIZE caps
 * the finished history. REQUEST_NUM_LIMIT is compared with the active-task count after the new
 * task is added, so with 3 tasks active a fourth is queued.
 */
public final class Download {

    /**
     * 默认重试次数
     */
    static final int DEFAULT_TRY_NUM = 3;

    /**
     * 同时执行的下载任务数量上限，超过后任务进入等待队列
     */
    static final int REQUEST_NUM_LIMIT = 3;

    /**
     * 网络请求超时时间，单位毫秒
     */
    static final int OPERATION_TIMEOUT = 30 * 1000;

    /**
     * 进度回调时长限制，单位毫秒
     */
    static final int PROGRESS_DURATION_LIMIT = 100;

    /**
     * 多线程下载的线程数
     */
    static final int MULTI_DOWNLOAD_CORE = 2;

    /**
     * 多线程下载最小长度，少于此长度，单线程下载
     */
    static final long MULTI_DOWNLOAD_MIN_SIZE = 1024 * 1024 * 2;

    /**
     * 保留最近的100次下载结果，便于查询下载结果
     */
    static final int FINISH_LIST_MAX_SIZE = 100;

    /**
     * 正常流程，没有重复任务，立即下载
     */
    static final int PRE_STATE_DOWNLOAD_NOW = 0;

    /**
     * 发现重复任务
     */
    static final int PRE_STATE_DUPLICATE = 1;

    /**
     * 等待其它下载任务执行
     */
    static final int PRE_STATE_PENDING = 2;

    /**
     * 下载模式
     */
    public static final class Mode {
        /**
         * 单线程下载，不支持断点续传
         */
        public static final int NORMAL = 1;
        /**
         * 支持检测服务器支持断点下载时可以断点下载
         */
        public static final int RESUME = 2;
        /**
         * 直接多线程下载
         */
        public static final int MULTI = 3;
        /**
         * 使用检测器查询后下载
         */
        public static final int NORMAL_INSPECTOR = 4;
    }

    /**
     * 下载状态
     */
    public static final class State {
        /**
         * 闲置
         */
        public static final int IDLE = 0;
        /**
         * 等待
         */
        public static final int PENDING = 1;
        /**
         * 下载中
         */
        public static final int ING = 2;
        /**
         * 下载成功
         */
        public static final int SUCCESS = 3;
        /**
         * 下载失败
         */
        public static final int FAILED = 4;
        /**
         * 下载取消
         */
        public static final int CANCEL = 5;
    }

    /**
     * 错误码
     */
    public static final class Error {
        /**
         * 参数缺失
         */
        public static final int LACK_PARAMS = 1;
        /**
         * url不是标准的
         */
        public static final int URL_NOT_FORMAT = 2;
        /**
         * 文件路径不是合法
         */
        public static final int PATH_NOT_FORMAT = 3;
        /**
         * 请求失败
         */
        public static final int REQUEST_FAILED = 4;
        /**
         * URL 返回结果为空
         */
        public static final int RESPONSE_EMPTY = 5;
        /**
         * URL 请求正常返回，但是把流写入本地失败
         */
        public static final int READ_FAILED = 6;
        /**
         * 当前任务已经执行过，重复执行
         */
        public static final int DUPLICATE = 7;
    }

    /**
     * 下载模式，用于代码中限制传参
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface DownloadMode {}
}
