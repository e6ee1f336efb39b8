package com.elvalio.itelmobiledialer.backup.drive;

import android.util.Log;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * The few Drive REST v3 calls the chat backup needs, all in the app's hidden appDataFolder: find
 * a file by name, upload a file (replacing older copies of the same name), download one. Calls
 * block, so they run off the main thread.
 */
public class DriveHelper {

    /** Root url of the Drive API given to Drive.Builder; a setting, so runs can use a stand-in. */
    public static String rootUrl = Drive.DEFAULT_ROOT_URL;

    static final String APP_DATA_FOLDER = "appDataFolder";

    private final Drive drive;
    /** Id of the newest backup found by initialize(), null when there is none or Drive failed. */
    String lastBackupId;

    public DriveHelper(Drive drive) {
        this.drive = drive;
    }

    /** Looks up the current backup, so a failure to reach Drive shows in the log up front. */
    public void initialize() {
        try {
            lastBackupId = findFile(ChatBackupUploader.BACKUP_NAME);
        } catch (IOException e) {
            Log.e("DriveHelper", "Drive not reachable", e);
        }
    }

    /** Id of the newest file of that name in the app folder, or null. */
    public String findFile(String name) throws IOException {
        List<File> files = listFiles(name);
        return files.isEmpty() ? null : files.get(0).getId();
    }

    private List<File> listFiles(String name) throws IOException {
        FileList list = drive.files().list()
                .setSpaces(APP_DATA_FOLDER)
                .setQ("name = '" + name.replace("'", "\\'") + "' and trashed = false")
                .setOrderBy("modifiedTime desc")
                .setFields("files(id, name, size, modifiedTime)")
                .execute();
        return list.getFiles() == null ? Collections.<File>emptyList() : list.getFiles();
    }

    /** Uploads the file under name; older files of that name are deleted once it is stored. */
    public File uploadFile(String name, String mimeType, java.io.File content) throws IOException {
        List<File> older = listFiles(name);
        File metadata = new File()
                .setName(name)
                .setMimeType(mimeType)
                .setParents(Collections.singletonList(APP_DATA_FOLDER));
        Drive.Files.Create create = drive.files().create(metadata, new FileContent(mimeType, content))
                .setFields("id, name, size, modifiedTime");
        create.getMediaHttpUploader().setDirectUploadEnabled(true);
        File stored = create.execute();
        for (File old : older) {
            drive.files().delete(old.getId()).execute();
        }
        return stored;
    }

    /** Writes the content of the file with that id to target. */
    public void downloadFile(String fileId, java.io.File target) throws IOException {
        try (InputStream in = drive.files().get(fileId).executeMediaAsInputStream();
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
