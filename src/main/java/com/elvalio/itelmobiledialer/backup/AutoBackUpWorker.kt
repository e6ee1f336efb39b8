/*
 * Runs as a WorkManager job that builds a Google Drive client limited to the app-data scope, using
 * the last signed-in Google account, and uploads the chat backup through ChatBackupUploader.
 * doWork builds the client and DriveHelper, initializes the helper, then starts the upload and
 * turns a thrown exception into failure. BackupCompletionListener posts a toast when the uploader
 * reports success.
 */
package com.elvalio.itelmobiledialer.backup

import android.content.Context
import android.widget.Toast
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.az.teleport.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.elvalio.itelmobiledialer.backup.drive.BackupCallback
import com.elvalio.itelmobiledialer.backup.drive.ChatBackupUploader
import com.elvalio.itelmobiledialer.backup.drive.DriveHelper
import com.elvalio.itelmobiledialer.ims.ImsManager

class AutoBackUpWorker(private val context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    override fun doWork(): ListenableWorker.Result {
        val credential = GoogleAccountCredential.usingOAuth2(applicationContext, listOf(DriveScopes.DRIVE_APPDATA))
        val acct = GoogleSignIn.getLastSignedInAccount(applicationContext)
        // This needs an account from an earlier Google sign-in; with none, acct!! throws before
        // the try below is reached.
        credential!!.setSelectedAccount(acct!!.account)
        val googleDriveService = Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                GsonFactory(),
                credential)
                .setApplicationName(context.getString(R.string.app_name))
                .setRootUrl(DriveHelper.rootUrl)
                .build()
        val mDriveServiceHelper = DriveHelper(googleDriveService)
        mDriveServiceHelper.initialize()

        return try {
            val uploader = ChatBackupUploader(mDriveServiceHelper)
            uploader.upload(BackupCompletionListener())
            // Success here means only that upload returned without throwing. The isSuccess value
            // later given to BackupCompletionListener does not change this result.
            ListenableWorker.Result.success()
        }catch (e: java.lang.Exception){
            e.printStackTrace()
            ListenableWorker.Result.failure()
        }
    }

    inner class BackupCompletionListener : BackupCallback {
        override fun onComplete(isSuccess: Boolean) {
            // The toast is shown through the IMS manager rather than on the worker thread
            if (isSuccess) ImsManager.getInstance().post(ShowToastRunnable())
        }

        private inner class ShowToastRunnable : Runnable {
            override fun run() {
                // The toast uses the worker's constructor context, reached through both inner
                // classes.
                Toast.makeText(context, "Auto chat backup successful", Toast.LENGTH_SHORT).show()
            }
        }

    }
}
