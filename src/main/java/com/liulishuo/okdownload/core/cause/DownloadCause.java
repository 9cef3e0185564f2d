package com.liulishuo.okdownload.core.cause;

/**
 * The states that a download notification shows.
 */
public enum DownloadCause {
    PREPARE, CONNECTED, RUNNING, PAUSED, FAILED, COMPLETED, RETRY
}
