/*
 * Runs the setup that follows a successful login behind a full-screen spinner and a progress
 * dialog, then hands off to the dashboard. onCreate prepares the data stores and clears stored
 * presence, call logs and subscribers. It also starts a contact reload, sends registration and
 * directory requests on the local GUI broadcast channel, and fetches the profile name in the
 * background. A timer opens the dashboard 15 seconds later. When the launching intent says a
 * backup was restored, checkPendingFiles runs first and marks outgoing file messages whose local
 * file is gone. Because onPause finishes the activity, leaving the screen ends it instead of
 * keeping it on the back stack.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.account.AccountPrefs;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.ims.DraftStore;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.service.contact.ContactManagerService;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.EventBroadcaster;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.elvalio.itelmobiledialer.xdatabase.CallLogStore;
import com.elvalio.itelmobiledialer.xdatabase.SubscriberDb;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PrepareDialerActivity extends BaseActivity {

    ProgressDialog progressDialog;
    ImageView progressImage;
    /**
     * Set from the KEY_IS_BACK_UP_RESTORED extra; when true, onCreate runs the file-status pass
     * and asks for group info to be reloaded.
     */
    boolean isBackUpRestored;


    public PrepareDialerActivity() {
        isBackUpRestored = false;
    }

    BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public final void onReceive(Context c, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("TYPE_CONTACT_INFO_LOADED_SIGNAL")) {
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().
                setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.time_waste_activity_layout);
        // Stays up until the timer task or onDestroy dismisses it, whichever comes first.
        progressDialog = ProgressDialog.show(this, this.getString(R.string.Initializing), this.getString(R.string.pleaseWaitAMoment));

        // The extra is read only when present, so a launch without it keeps the false set in the
        // constructor.
        if (getIntent().hasExtra("KEY_IS_BACK_UP_RESTORED")) {
            isBackUpRestored = getIntent().getBooleanExtra("KEY_IS_BACK_UP_RESTORED", false);
            AppLog.log("isBackUpRestored = " + isBackUpRestored);
        }

        // Both stores are set up with the application context here, before later calls that use
        // DataHelper.getInstance() with no argument.
        DataHelper.getInstance(getApplicationContext());
        AppDatabase.prepare(getApplicationContext());

        // Holds the UI thread for four 250 ms steps, 1000 ms in all, before the toast and
        // broadcasts; an interruption only prints the stack trace and setup continues.
        try {
            Thread.sleep(250);
            Thread.sleep(250);
            Thread.sleep(250);
            Thread.sleep(250);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Toast.makeText(this, R.string.login_success,
                Toast.LENGTH_LONG).show();

        // Asks the receiver on the dialer GUI channel to start registration; sendStartRegistration
        // sends the same request again 300 ms later.
        Intent broadcastIntent1 = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        broadcastIntent1.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent1);

        // The service runs apart from this activity, so the contact reload can go on after this
        // screen finishes.
        Intent intent = new Intent(getApplicationContext(), ContactManagerService.class);
        intent.putExtra("reload_contacts", true);
        startService(intent);

        AccountPrefs.initialize(getApplicationContext());
        DraftStore.init(getApplicationContext());

        // Empties presence, call-log and subscriber data for the new login; any exception is
        // logged and the rest of startup still runs, though later deletions in this block are then
        // skipped.
        try {
            DataHelper dh = DataHelper.getInstance();
            dh.resetSubscriberPresence();
            CallLogStore.CallLogWriter.deleteAllCallLogs();
            SubscriberDb.SubscriberDeleter.deleteAllSubscribers();
            SubscriberDb.SubscriberDeleter.deleteAllSubscribers();
        } catch (Exception e) {
            Log.e("PrepareDiaelrActivity", "exception", e);
        }
        // The directory anew: presence heard before now was not stored, or was emptied above.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("create_contact_directory", ""));

        UserSession.setStartupComplete(true);

        // The Handler binds to the current thread's looper, so the second registration request
        // runs on the main thread about 300 ms after onCreate.
        new Handler().postDelayed(this::sendStartRegistration, 300);

        ProfileImageHelper profileImageHelper = new ProfileImageHelper(this);
        // The callback stores the name only when it is non-null and not the literal text null in
        // any letter case, so an empty answer leaves the stored name unchanged.
        profileImageHelper.fetchProfileInfo(ProfileImageHelper.uploadUrl, UserSession.getUserId(), UserSession.getAuthToken(),
                profileInfo -> {
                    AppLog.log("got call back " + profileInfo.statusCode + " " + profileInfo.name);
                    if (profileInfo.name != null && !profileInfo.name.equalsIgnoreCase("null")) {
                        UserSession.setProfileName(profileInfo.name);
                    }
                });


        progressImage = (ImageView) findViewById(R.id.progressBar);
        // Turns the image about its own centre at one second per turn; 500 repeats after the first
        // run give about 501 seconds, well beyond the 15-second hand-off.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        anim.setRepeatCount(500);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        anim.setInterpolator(linearInterpolator);
        progressImage.startAnimation(anim);

        // The task runs once on the timer's own thread after 15000 ms: it dismisses the dialog,
        // sets SHOW_NOTIFICATION, opens the dashboard with CLEAR_TOP, then cancels the timer so
        // its thread ends.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                PrefsStore.putBoolean("SHOW_NOTIFICATION", true);
                Intent intent = new Intent(PrepareDialerActivity.this, DashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                timer.cancel();
            }
        }, 15000);

        // Runs synchronously before onCreate returns, so the file statuses are updated well before
        // the dashboard opens.
        if (isBackUpRestored) {
            checkPendingFiles();
            EventBroadcaster.broadcast("TYPE_FORCE_LOAD_GROUP_INFO");
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Any move away, including the dashboard launch, finishes this screen; onDestroy then
        // dismisses the dialog.
        finish();
    }

    /**
     * Left empty so the back key does nothing while setup runs.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Makes two passes of the same shape, group-message files first and single-message files
     * second. For each row with a non-empty filepath whose file no longer exists, the row's
     * callerid gets delivery status 404. Rows with an empty path are only logged. Each cursor is
     * closed after its pass.
     */
    private void checkPendingFiles() {

        Cursor mCursor = DataHelper.getInstance(this).getSendingFilesFallback();

        if (mCursor != null && mCursor.getCount() > 0) {
            Log.e("BackupGooGleDrive", "Cursor total downloaded file: group " + mCursor.getCount());
            // The do-while reads the current row before moving, so the cursor must be placed on
            // the first row; the count check guarantees there is one.
            mCursor.moveToFirst();
            do {
                Log.e("BackupGooGleDrive", "Cursor Pending File  group messages: Download " + mCursor.getString(mCursor.getColumnIndex("callerid")) + " " + mCursor.getString(mCursor.getColumnIndex("filepath")) + " " + mCursor.getString(mCursor.getColumnIndex("deliverystatus")));
                String path = mCursor.getString(mCursor.getColumnIndex("filepath"));
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (!file.exists()) {
                        DataHelper.getInstance(this).updateGroupMessageDeliveryStatus(mCursor.getString(mCursor.getColumnIndex("callerid")), 404);
                    }
                }
            }
            while (mCursor.moveToNext());
        } else {
            Log.e("BackupGooGleDrive", "Null cursor for group file status query");
        }

        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = DataHelper.getInstance(this).getSendingFiles();

        if (mCursor != null && mCursor.getCount() > 0) {
            Log.e("BackupGooGleDrive", "Cursor total downloaded file:  " + mCursor.getCount());
            mCursor.moveToFirst();
            do {
                Log.e("BackupGooGleDrive", "Cursor Pending File messages: Download " + mCursor.getString(mCursor.getColumnIndex("callerid")) + " " + mCursor.getString(mCursor.getColumnIndex("filepath")) + " " + mCursor.getString(mCursor.getColumnIndex("deliverystatus")));
                String path = mCursor.getString(mCursor.getColumnIndex("filepath"));
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (!file.exists()) {
                        DataHelper.getInstance(this).updateDeliveryStatusForFile(mCursor.getString(mCursor.getColumnIndex("callerid")), 404);
                    }
                }
            }
            while (mCursor.moveToNext());

        } else {
            Log.e("BackupGooGleDrive", "Null cursor for single message file status query");
        }
        if (mCursor != null) {
            mCursor.close();
        }
    }

    /**
     * Sends the same start_registration broadcast as onCreate, through the application context.
     */
    private synchronized void sendStartRegistration() {
        AppLog.log("sending startRegistration");
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before super so it is not left attached to a window being
        // destroyed. SHOW_NOTIFICATION is set here as well, so it ends up true whether or not the
        // timer fired.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        PrefsStore.putBoolean("SHOW_NOTIFICATION", true);
    }
}
