/*
 * Shrinks a file before upload according to the type detected from its name, and reports the file
 * to upload through CompressionCompleteListener rather than returning it. Images are decoded,
 * turned upright from their EXIF orientation, scaled down to maxWidth and written as a JPEG into
 * the temp directory. Videos are handed to VideoCompressor, and its callbacks report the result.
 * Every failure path reports the original file. The companion values maxWidth, quality and
 * videoQuality are shared mutable settings that each call reads.
 */
package com.elvalio.api.fileApi.imageProcessors

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import com.abedelazizshe.lightcompressorlibrary.VideoQuality
import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class ImageVideoCompressUtil {
    companion object{

        /**
         * Blocking entry for the Java CompressorThread: images are scaled, videos re-encoded,
         * anything else is handed back as it is.
         */
        @JvmStatic
        fun compress(context: Context, uploadingFile: File, tempFileDirectory: File, listener: CompressionCompleteListener) {
            when (MimeTypeDetector.getMimeType(uploadingFile.name)) {
                // runBlocking holds the calling thread until the IO-dispatched image work
                // finishes, so for images the listener has already been called when compress
                // returns.
                MimeType.Image -> runBlocking { compressImage(uploadingFile, listener, tempFileDirectory) }
                MimeType.Video -> {
                    // The Ref carries the source file's absolute path, which compressVideo reads
                    // back as destPath.
                    val sourcePath = Ref.ObjectRef<String>()
                    sourcePath.element = uploadingFile.absolutePath
                    // Example: clip.mov with temp directory T gives T/compressed_clip.mp4.
                    val target = File(tempFileDirectory, "compressed_" + uploadingFile.nameWithoutExtension + ".mp4")
                    compressVideo(context, uploadingFile, sourcePath, target, listener, uploadingFile)
                }
                else -> listener.onCompressionCompleted(uploadingFile)
            }
        }

        /**
         * Target width in pixels for images. Changing it affects every later call.
         */
        var maxWidth = 720

        /**
         * JPEG quality for Bitmap.compress, which accepts 0 to 100.
         */
        var quality = 100

        var videoQuality = VideoQuality.MEDIUM

        private suspend fun compressImage(uploadingFile: File, compressionCompleteListener: CompressionCompleteListener, tempFileDirectory: File) {
            withContext(Dispatchers.IO){
                try {
                    var filePathToDecode = uploadingFile.absolutePath
                    // The cleaned path is used for both decoding and the EXIF read below.
                    if (filePathToDecode.contains("[{#")){
                        filePathToDecode = filePathToDecode.replace("[{#", "")
                    }

                    // A null bitmap, or an exception from the rotation step, ends with the
                    // original file being reported.
                    var bitmap = BitmapFactory.decodeFile(filePathToDecode)

                    val ei = ExifInterface(
                        filePathToDecode
                    )
                    val orientation =
                        ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

                    // Only the three plain rotations are handled. Mirrored and other orientation
                    // values give 0, so the bitmap is kept as decoded.
                    val rotationAngle: Float = when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90F
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180F
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270F
                        else -> 0F
                    }

                    if (rotationAngle != 0F) {
                        val matrix = Matrix()
                        matrix.postRotate(rotationAngle)
                        // The rotated copy replaces bitmap, so a 4000x3000 photo tagged 90 is 3000
                        // wide for the width check and scaling below.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    }
                    Log.d("ImageVideoCompress", "rotation angle $rotationAngle")

                    if (bitmap != null) {
                        Log.d("ImageVideoCompress","${bitmap.height} ${bitmap.width}")
                        val ration = bitmap.height.toFloat()/bitmap.width.toFloat()
                        // Narrower images report the original file, even when a rotated bitmap was
                        // built. An image exactly maxWidth wide is still re-encoded.
                        if (bitmap.width < maxWidth){
                            compressionCompleteListener.onCompressionCompleted(uploadingFile)
                            return@withContext
                        }
                        // The height keeps the aspect ratio: a bitmap 1080 wide and 1920 high
                        // gives ration of about 1.778 and is scaled to 720x1280, with filtering
                        // off.
                        val resized = Bitmap.createScaledBitmap(bitmap, maxWidth, (maxWidth * ration).toInt(), false)
                        val extension = uploadingFile.extension
                        // The scaled copy is written as JPEG into the temp directory
                        val destinationFile = File(tempFileDirectory.absolutePath, uploadingFile.nameWithoutExtension + ".jpg")
                        // FileOutputStream replaces any existing file of the same name, and use
                        // closes it after writing.
                        FileOutputStream(destinationFile).use { out ->
                        resized.compress(Bitmap.CompressFormat.JPEG, quality, out)
                        }

                        compressionCompleteListener.onCompressionCompleted(destinationFile)
                    }else{
                        compressionCompleteListener.onCompressionCompleted(uploadingFile)
                    }
                }catch (e: Exception){
                    // Any exception from decoding, EXIF reading, rotation or writing lands here,
                    // so the upload goes ahead with the uncompressed file.
                    e.printStackTrace()
                    compressionCompleteListener.onCompressionCompleted(uploadingFile)
                }
            }

        }

        /**
         * Starts the compressor and maps its outcome onto the listener: success reports
         * compressedFile, cancellation or failure reports uploadingFile, and start and progress
         * are only logged.
         */
        private fun compressVideo(context: Context, newUploadingFile: File, filePath: Ref.ObjectRef<String>, compressedFile: File, compressionCompleteListener: CompressionCompleteListener, uploadingFile: File) {
            val srcPath = Uri.fromFile(newUploadingFile)
            val destPath = filePath.element
            val outputFilePath = compressedFile!!.absolutePath

            val compressionListener = object : CompressionListener {
                override fun onCancelled() {
                    Log.d("ImageVideoCompress", "Compress cancelled video : ${newUploadingFile.absoluteFile}")
                    compressionCompleteListener.onCompressionCompleted(uploadingFile)
                }

                override fun onFailure(failureMessage: String) {
                    Log.d("ImageVideoCompress", "Compress failed $failureMessage video : ${newUploadingFile.absoluteFile}")
                    compressionCompleteListener.onCompressionCompleted(uploadingFile)
                }

                override fun onProgress(progress: Float) {
                    Log.d("ImageVideoCompress", "Compress progress $progress video : ${newUploadingFile.absoluteFile}")
                }

                override fun onStart() {
                    Log.d("ImageVideoCompress", "Compress stated video : ${newUploadingFile.absoluteFile}")
                }

                override fun onSuccess() {
                    Log.d("ImageVideoCompress", "Compress completed video : ${newUploadingFile.absoluteFile}")
                    // Only on success is the compressed target reported; its path is the
                    // outputFilePath given to start.
                    compressionCompleteListener.onCompressionCompleted(compressedFile!!)
                }
            }
            VideoCompressor.start(context, srcPath, destPath, outputFilePath, compressionListener, videoQuality)
        }
    }
}
