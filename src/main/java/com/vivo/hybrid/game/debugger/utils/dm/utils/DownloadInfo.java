/*
 * Holds one download's identity (a task key, or a URL plus target path plus mode), its extra
 * package and its current state, and lets callers compare and copy that record. The
 * DownloadListener callbacks receive this record to say which download an event belongs to.
 */
package com.vivo.hybrid.game.debugger.utils.dm.utils;

import android.text.TextUtils;

import com.vivo.hybrid.game.debugger.utils.dm.Download;

/**
 * Description: holder all info for download，such as url, save absoluteFilePath etc.
 */
public class DownloadInfo implements Cloneable {
    private String taskKey;
    private String url;
    private String absolutePath;
    private String extraPkg;
    private int downloadMode;
    // 状态
    private int downloadState = Download.State.IDLE;

    public String getTaskKey() {
        return taskKey;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public int getDownloadMode() {
        return downloadMode;
    }

    public void setDownloadMode(int downloadMode) {
        this.downloadMode = downloadMode;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public String getExtraPkg() {
        return extraPkg;
    }

    public void setExtraPkg(String extraPkg) {
        this.extraPkg = extraPkg;
    }

    /**
     * Two records match when this one's task key is non-empty and equals the other's. Failing
     * that, they match when URL and path are both non-empty here and URL, path and mode all equal
     * the other's. Example: task keys "a" and "b" with the same URL, path and mode still match
     * through the second test.
     */
    public boolean equals(Object o) {
        if (!(o instanceof DownloadInfo)) {
            return false;
        }
        DownloadInfo d = (DownloadInfo) o;
        if (!TextUtils.isEmpty(taskKey) && taskKey.equals(d.taskKey)) {
            return true;
        } else if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(absolutePath)
                && url.equals(d.url) && absolutePath.equals(d.absolutePath) && downloadMode == d.downloadMode) {
            return true;
        }
        return false;
    }

    @Override
    public DownloadInfo clone() {
        // Builds a new instance and copies each field through the setters, so the copy's state can
        // be changed without touching the original.
        DownloadInfo info = new DownloadInfo();
        info.setTaskKey(taskKey);
        info.setUrl(url);
        info.setAbsolutePath(absolutePath);
        info.setDownloadMode(downloadMode);
        info.setDownloadState(downloadState);
        info.setExtraPkg(extraPkg);
        return info;
    }
}
