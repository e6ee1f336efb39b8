package com.elvalio.itelmobiledialer.backup.drive;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvalio.itelmobiledialer.backup.BackupScheduler;
import com.elvalio.itelmobiledialer.util.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Backs up the chats: a copy of the app database (messages, groups, call log) goes to Drive's
 * app folder as one file, replacing the previous backup. Date and size of the last backup are
 * kept in the "SalamDialer" preferences, and the next automatic backup is scheduled.
 */
public class ChatBackupUploader {

    /** The app database and the name of its copy on Drive. */
    public static final String BACKUP_NAME = "elvaLioAppDB";
    static final String MIME_TYPE = "application/x-sqlite3";

    private final DriveHelper driveHelper;

    public ChatBackupUploader(DriveHelper driveHelper) {
        this.driveHelper = driveHelper;
    }

    /** Starts the upload on its own thread; the callback tells whether the backup was stored. */
    public void upload(BackupCallback callback) {
        new Thread(() -> callback.onComplete(uploadNow(AppContext.context)), "ChatBackupUploader").start();
    }

    boolean uploadNow(Context context) {
        File database = context.getDatabasePath(BACKUP_NAME);
        if (!database.exists()) {
            Log.w("ChatBackupUploader", "no database to back up");
            return false;
        }
        File copy = new File(context.getCacheDir(), BACKUP_NAME + ".backup");
        try {
            copy(database, copy);
            com.google.api.services.drive.model.File stored = driveHelper.uploadFile(BACKUP_NAME, MIME_TYPE, copy);
            SharedPreferences prefs = context.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);
            prefs.edit()
                    .putString("google_drive_backup_id", stored.getId())
                    .putLong("last_backup_date", System.currentTimeMillis())
                    .putLong("last_backup_size", copy.length())
                    .apply();
            BackupScheduler.scheduleNextBackup();
            return true;
        } catch (IOException e) {
            Log.e("ChatBackupUploader", "backup failed", e);
            return false;
        } finally {
            copy.delete();
        }
    }

    static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
