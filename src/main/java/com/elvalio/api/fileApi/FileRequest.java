/*
 * Carries one upload or download request from FileApi through the worker queues: target URL, form
 * fields, the files to send or the file to write, the outcome callback and a compressed flag.
 * Builder fills the same fields, and build() assigns them into a new request by reference, so the
 * maps stay shared with whoever built them.
 */
package com.elvalio.api.fileApi;

import androidx.annotation.NonNull;

import com.elvalio.api.fileApi.types.RequestType;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

final class FileRequest {

    RequestType type;
    String url;
    Map<String, String> formData;
    Map<String, File> uploadFiles;
    /**
     * Stays null until copyUploadFiles runs, since build() never sets it.
     */
    Map<String, File> uploadFilesCopy;
    File downloadFile;
    ResponseCallback callback;
    boolean compressed;

    FileRequest() {
    }

    /**
     * Snapshots the current key-to-file pairs so later changes to uploadFiles don't show here;
     * uploadFiles must be non-null, and because Hashtable rejects null keys and values, any null
     * entry throws NullPointerException.
     */
    final void copyUploadFiles() {
        uploadFilesCopy = new Hashtable<>();
        for (String key : uploadFiles.keySet()) {
            uploadFilesCopy.put(key, uploadFiles.get(key));
        }
    }

    @NonNull
    @Override
    public final String toString() {
        // Sections are added only for non-null parts, so a download shows its form data and
        // destination path but no upload list.
        String helpMessage = "";
        helpMessage += url + "\n" + "requestType=" + type + "\n";
        if (formData != null) {
            helpMessage += "*******************form Data******************************" + "\n";
            for (String s : formData.keySet()) {
                helpMessage += s + "   " + formData.get(s) + "\n";
            }
            helpMessage += "*********************************************************" + "\n";
        }
        if (uploadFiles != null) {
            helpMessage += "********************uploading files*******************************" + "\n";
            for (String s : uploadFiles.keySet()) {
                helpMessage += s + "   " + uploadFiles.get(s) + "\n";
            }
            helpMessage += "**********************************************************" + "\n";
        }
        if (downloadFile != null) {
            helpMessage += "Download dest file :" + downloadFile.getAbsolutePath();
        }
        return helpMessage;
    }

    static final class Builder {

        RequestType type;
        String url;
        Map<String, String> formData;
        Map<String, File> uploadFiles;
        File downloadFile;
        ResponseCallback callback;
        boolean compressed;

        public Builder() {
        }

        final FileRequest build() {
            FileRequest fileRequest = new FileRequest();
            fileRequest.type = this.type;
            fileRequest.formData = this.formData;
            fileRequest.downloadFile = this.downloadFile;
            fileRequest.uploadFiles = this.uploadFiles;
            fileRequest.url = this.url;
            fileRequest.callback = this.callback;
            fileRequest.compressed = this.compressed;
            return fileRequest;
        }
    }
}
