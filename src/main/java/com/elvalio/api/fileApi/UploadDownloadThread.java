/*
 * Runs a consumer loop that takes FileRequest objects from a shared blocking queue and hands them
 * to two separate single-thread executors, one for uploads and one for downloads. One upload and
 * one download can therefore run at once, while requests of the same kind run one after another in
 * queue order. Each handler blocks its executor thread for the whole transfer, retries included.
 * Requests of any other type are taken from the queue and dropped. For compressed uploads, a
 * checksum of the image is added to the form before the upload starts.
 */
package com.elvalio.api.fileApi;

import android.content.Context;
import android.util.Log;

import com.elvalio.api.fileApi.imageProcessors.InternetChecksum;
import com.elvalio.api.fileApi.types.RequestType;
import com.elvalio.itelmobiledialer.util.DebugLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class UploadDownloadThread extends Thread{

    private String threadTag = "CompressorThread";
    Context context;
    ExecutorService downloadExecutor;
    ExecutorService uploadExecutor;
    /**
     * Must be assigned before any upload is handled: handleUpload reads config.enabled to choose
     * between uploadFilesCopy and uploadFiles, and passes it on.
     */
    VideoOptions config;
    /**
     * The loop checks running only after each take returns, so clearing it stops the thread once
     * the next request has been dispatched.
     */
    boolean running;
    private ArrayBlockingQueue<FileRequest> requestQueue;

    UploadDownloadThread(Context context, ArrayBlockingQueue<FileRequest> uploadDownloadQueue) {
        this.context = context;
        this.requestQueue = uploadDownloadQueue;
        downloadExecutor = Executors.newSingleThreadExecutor();
        uploadExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public final void run() {
        running = true;
        while (running) {
            try {
                // Blocks this thread until a request is queued; the actual transfer runs on an
                // executor so the loop can keep taking requests.
                FileRequest request = requestQueue.take(); // block till available
                if (request == null) continue;

                if(FileApi.debugEnabled)
                    Log.i("FileApi", "UploadDownloadThread: going to process upload/download " + request.type);

                if (request.type == RequestType.UPLOAD) {
                    if(FileApi.debugEnabled)
                        Log.i("FileApi", "UploadDownloadThread: makeSynchronizedRequest() UPLOAD");
                    uploadExecutor.execute(() -> handleUpload(request));
                }
                else if (request.type == RequestType.DOWNLOAD) {
                    if(FileApi.debugEnabled)
                        Log.i("FileApi", "UploadDownloadThread: makeSynchronizedRequest() DOWNLOAD");
                    downloadExecutor.execute(() -> handleDownload(request));
                }
            } catch (Exception e) {
                Log.i(threadTag, "Error : ", e);
            }
        }
    }


    /**
     * Starts the first attempt with retryNumber 0. Errors that escape downloadWithRetry are
     * reported through the callback when one exists.
     */
    private void handleDownload(FileRequest requestParam){
        if(FileApi.debugEnabled) {
            Log.i("FileApi", "UploadDownloadThread: makeDownloadRequest() requestParam: \n" + requestParam);
        }
        try {
            IonFileClient.downloadWithRetry(requestParam, 0);
        } catch (Exception e) {
            e.printStackTrace();
            if(requestParam != null && requestParam.callback != null){
                requestParam.callback.onError(e);
            }
        }
    }


    private void handleUpload(FileRequest requestParam){
        try {
            if(FileApi.debugEnabled) {
                Log.i("FileApi", "UploadDownloadThread: makeUploadRequest() requestParam: \n" + requestParam);
            }

            // The checksum covers the same file map that uploadWithRetry will send, because both
            // choices depend on config.enabled.
            if(requestParam.compressed){
                File imageFile;
                if(config != null && config.enabled){
                    imageFile = requestParam.uploadFilesCopy.get("imageFile");
                } else {
                    imageFile = requestParam.uploadFiles.get("imageFile");
                }

                if(imageFile != null) {
                    try {
                        String absolutePath = imageFile.getAbsolutePath();
                        File file = new File(absolutePath);
                        // Reads the whole image into memory in 1024-byte chunks; the stream is
                        // closed even if a read fails.
                        FileInputStream fs = new FileInputStream(file);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] b = new byte[1024];
                        int bytesRead = 0;
                        try {
                            while ((bytesRead = fs.read(b)) != -1) {
                                bos.write(b, 0, bytesRead);
                            }
                        } finally {
                            fs.close();
                        }
                        byte[] bytes = bos.toByteArray();

                        // The checksum is stored as a decimal string under "hash". If reading or
                        // hashing fails, the upload still goes ahead without it.
                        long csum = InternetChecksum.computeChecksum(bytes);

                        String hash = String.valueOf(csum);
                        requestParam.formData.put("hash", hash);
                    } catch (Exception e){
                        Log.e(threadTag, "Cannot generate image hash", e);
                    }
                }
            }

            DebugLogger.logger.log(requestParam.toString());
            // Starts the first attempt at retryNumber 0 on the upload executor's thread.
            IonFileClient.uploadWithRetry(requestParam, config.enabled, 0);
        } catch (Exception e) {
            e.printStackTrace();
            if(requestParam != null && requestParam.callback != null){
                requestParam.callback.onError(e);
            }
        }
    }

}
