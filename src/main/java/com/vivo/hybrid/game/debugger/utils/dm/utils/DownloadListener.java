/*
 * Receives a download's progress as bytes read against total size, then its success, its failure
 * with a code and message, or its cancellation.
 */
package com.vivo.hybrid.game.debugger.utils.dm.utils;

public interface DownloadListener {
    void onDownloadProgress(DownloadInfo downloadInfo, long hasRead, long totalSize);

    void onDownloadSuccess(DownloadInfo downloadInfo);

    void onDownloadFailed(DownloadInfo downloadInfo, int errorCode, String message);

    void onDownloadCancelled(DownloadInfo downloadInfo);
}
