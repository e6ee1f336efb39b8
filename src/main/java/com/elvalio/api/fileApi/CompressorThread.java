package com.elvalio.api.fileApi;

import android.content.Context;
import android.util.Log;

import com.elvalio.api.fileApi.imageProcessors.ImageVideoCompressUtil;
import com.elvalio.api.fileApi.imageProcessors.MimeType;
import com.elvalio.api.fileApi.imageProcessors.MimeTypeDetector;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * First stage of an upload: takes requests from the compress queue, shrinks their images and
 * videos into copies when video options are on, and passes each request on to the upload queue.
 * The originals stay in uploadFiles, the files to send in uploadFilesCopy.
 */
final class CompressorThread extends Thread {

    Context context;
    volatile boolean running;
    VideoOptions videoOptions;
    private final ArrayBlockingQueue<FileRequest> compressQueue;
    private final ArrayBlockingQueue<FileRequest> uploadQueue;

    CompressorThread(Context context, ArrayBlockingQueue<FileRequest> compressQueue,
                     ArrayBlockingQueue<FileRequest> uploadQueue) {
        this.context = context;
        this.compressQueue = compressQueue;
        this.uploadQueue = uploadQueue;
    }

    @Override
    public void run() {
        running = true;
        while (running) {
            FileRequest request = null;
            try {
                request = compressQueue.take();
                if (videoOptions != null && videoOptions.enabled && request.uploadFiles != null) {
                    compress(request);
                }
                uploadQueue.put(request);
            } catch (Exception e) {
                Log.i("CompressorThread", "Error : ", e);
                if (request != null && request.callback != null) {
                    request.callback.onError(e);
                }
            }
        }
    }

    /**
     * Replaces each image or video in the copy map by its compressed file; an image marks the
     * request compressed, so the uploader adds its checksum.
     */
    private void compress(FileRequest request) throws InterruptedException {
        request.copyUploadFiles();
        File tempDir = new File(videoOptions.outputPath != null ? videoOptions.outputPath
                : context.getCacheDir().getAbsolutePath());
        tempDir.mkdirs();
        for (String key : request.uploadFiles.keySet()) {
            File original = request.uploadFiles.get(key);
            if (MimeTypeDetector.getMimeType(original.getName()) == MimeType.Image) {
                request.compressed = true;
            }
            final File[] result = {original};
            CountDownLatch done = new CountDownLatch(1);
            ImageVideoCompressUtil.compress(context, original, tempDir, file -> {
                result[0] = file;
                done.countDown();
            });
            done.await(10, TimeUnit.MINUTES);
            request.uploadFilesCopy.put(key, result[0]);
        }
    }
}
