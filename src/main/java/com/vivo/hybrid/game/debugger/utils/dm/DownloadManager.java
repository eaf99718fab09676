/*
 * Keeps process-wide download records in static collections guarded by sLock. These are active
 * tasks by key (queued ones included), a first-in-first-out queue of tasks waiting for a slot, and
 * a bounded history of finished DownloadInfo copies. Tasks register through handleDownloadTask,
 * and every success, failure or cancel report calls removeTaskCache. That call archives the task
 * and starts the oldest queued one.
 */
package com.vivo.hybrid.game.debugger.utils.dm;

import android.text.TextUtils;

import com.vivo.hybrid.game.debugger.utils.dm.utils.DownloadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DownloadManager {

    private static final byte[] sLock = new byte[0];

    /**
     * 记录当前存在的任务
     */
    private static HashMap<String, DownloadImpl> sImplMap = new HashMap<>();
    /**
     * 已完成的任务不会被清除掉，但是会在finish的时候检测数量，剔除更早的下载记录
     */
    private static List<DownloadInfo> sFinishList = new ArrayList<>();

    /**
     * 新增不能立即下载的任务时记录此列表，按先后顺序等待执行
     */
    private static List<DownloadImpl> sPendingList = new ArrayList<>();

    /**
     * 创建一个默认的RequestBuilder，需要开发者自己设置下载参数url和本地路径absolutePath
     *
     * 为了方便开发者使用系统自动生成的taskKey，所以此处不会设置默认的url，absolutePath
     * @return 默认配置的RequestBuilder
     */
    public static RequestBuilder get() {
        return get(null);
    }

    /**
     * 创建一个默认的RequestBuilder，需要开发者自己设置下载参数url和本地路径absolutePath。
     * taskKey也可以指定，实现对当次下载的自定义关联追踪
     *
     * 为了方便开发者使用系统自动生成的taskKey，所以此处不会设置默认的url，absolutePath
     * @return 默认配置的RequestBuilder
     */
    public static RequestBuilder get(String taskKey) {
        // A null or empty key is replaced with a random UUID without dashes, 32 hex characters.
        if (TextUtils.isEmpty(taskKey)) {
            taskKey = generateUUID();
        }
        return new RequestBuilder(taskKey);
    }

    /**
     * Acts only on keys still in the active map, running or queued, and only sets the task's
     * cancel flag.
     */
    public static void cancel(String taskKey) {

        if (TextUtils.isEmpty(taskKey)) {
            return;
        }
        synchronized (sLock) {
            if (sImplMap.containsKey(taskKey)) {
                DownloadImpl impl = sImplMap.get(taskKey);
                impl.cancel();
            }
        }
    }

    /**
     * 根据taskKey查询下载信息，注意此接口有同步等待锁，应在子线程调用
     *
     * @return 下载信息，如果没找到，只能还是返回null
     */
    public static DownloadInfo query(String taskKey) {
        synchronized (sLock) {
            // Active tasks are checked first, then the finished snapshots from newest to oldest.
            if (!sImplMap.containsKey(taskKey)) {
                for (int i = sFinishList.size() - 1; i >= 0; i--) {
                    DownloadInfo info = sFinishList.get(i);
                    if (info.getTaskKey().equals(taskKey)) {
                        return info;
                    }
                }
                return null;
            } else {
                // The live object, which still changes while the download runs, unlike the
                // archived copies.
                return sImplMap.get(taskKey).getDownloadInfo();
            }
        }
    }

    private static String generateUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static int handleDownloadTask(DownloadImpl impl) {

        synchronized (sLock) {
            DownloadInfo curInfo = impl.getDownloadInfo();

            // 检测是否当前任务已经存在
            for (DownloadImpl radarDownloadImpl : sImplMap.values()) {
                if (curInfo.equals(radarDownloadImpl.getDownloadInfo())) {
                    // 当前下载任务已经存在，重复任务将被过滤掉
                    return Download.PRE_STATE_DUPLICATE;
                }
            }

            // 从外部设置中决定立即下载，则之前存在的任务都将被取消
            if (impl.isShouldFirst()) {
                // Evicted tasks only get the cancel flag. Their keys are gone from the map, so
                // their later removeTaskCache calls return early, and they are neither archived
                // nor able to start a queued task.
                for (DownloadImpl pre : sImplMap.values()) {
                    pre.cancel();
                }
                sPendingList.clear();
                sImplMap.clear();
            }

            // Added before the size check, so the count includes this task: with 3 active, the 4th
            // makes 4 > 3 and is queued while still holding a map slot.
            sImplMap.put(curInfo.getTaskKey(), impl);
            if (sImplMap.size() > Download.REQUEST_NUM_LIMIT) {
                // 当前存在的任务已经超过限制，新任务等待其它任务完成后
                // 按照先后顺序执行
                sPendingList.add(impl);
                return Download.PRE_STATE_PENDING;
            } else {
                return Download.PRE_STATE_DOWNLOAD_NOW;
            }
        }
    }

    static void removeTaskCache(String taskKey) {
        synchronized (sLock) {
            if (!sImplMap.containsKey(taskKey)) {
                return;
            }
            DownloadImpl impl = sImplMap.remove(taskKey);
            // 添加当前下载信息到已完成列表中
            if (impl != null) {
                DownloadInfo info = impl.getDownloadInfo().clone();

                sFinishList.add(info);
                // On the 101st entry the oldest one, at index 0, is dropped.
                if (sFinishList.size() > Download.FINISH_LIST_MAX_SIZE) {
                    sFinishList.remove(0);
                }
            }

            // 发起非立即执行的任务
            // 如果有异常，请先找到impl.isShouldFirst()==true的地方，当前进来时，所有impl都会被cancel
            if (sPendingList.size() > 0) {
                DownloadImpl pending = sPendingList.remove(0);
                // Runs under sLock on the thread that finished the previous task. A queued task
                // that was cancelled is reported by execRequest, which re-enters this method (Java
                // locks are reentrant). That call archives it and starts the next queued task.
                pending.execRequest();
            }
        }
    }
}
