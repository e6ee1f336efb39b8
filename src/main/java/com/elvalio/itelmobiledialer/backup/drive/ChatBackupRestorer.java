package com.elvalio.itelmobiledialer.backup.drive;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Restores the chats on first run: the backup on Drive replaces the app database before anything
 * opens it. No backup on Drive is not an error, it reports false and the app starts empty. A Drive
 * or network error reports null, so the screen can tell it from no backup.
 */
public class ChatBackupRestorer {

    private final DriveHelper driveHelper;

    public ChatBackupRestorer(DriveHelper driveHelper) {
        this.driveHelper = driveHelper;
    }

    public void restore(Context context, BackupCallback callback) {
        Context app = context.getApplicationContext();
        new Thread(() -> callback.onComplete(restoreNow(app)), "ChatBackupRestorer").start();
    }

    Boolean restoreNow(Context context) {
        File database = context.getDatabasePath(ChatBackupUploader.BACKUP_NAME);
        File download = new File(context.getCacheDir(), ChatBackupUploader.BACKUP_NAME + ".restore");
        try {
            String id = driveHelper.findFile(ChatBackupUploader.BACKUP_NAME);
            if (id == null) {
                return false;
            }
            driveHelper.downloadFile(id, download);
            database.getParentFile().mkdirs();
            ChatBackupUploader.copy(download, database);
            return true;
        } catch (IOException e) {
            Log.e("ChatBackupRestorer", "restore failed", e);
            return null;
        } finally {
            download.delete();
        }
    }
}
