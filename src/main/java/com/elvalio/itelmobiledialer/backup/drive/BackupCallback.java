package com.elvalio.itelmobiledialer.backup.drive;

/**
 * Told once a chat backup or restore has ended, on the worker thread that ran it.
 */
public interface BackupCallback {
    void onComplete(Boolean isSuccess);
}
