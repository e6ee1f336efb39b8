/*
 * Lets a newly signed-up user set a display name, an optional email and a profile picture, then
 * sends them to the server and moves on to BackupInFirstRunActivity. On creation it starts a
 * picture download and a profile-info fetch in parallel behind a progress dialog. Each of their
 * callbacks lowers pendingTicks, and a Timer task dismisses the dialog when it reaches zero or
 * after 40 seconds. Picking a picture goes through a permission request, the camera or gallery,
 * and a square crop handled in onActivityResult, which stores the final image in imageUri. On
 * confirm the inputs are validated, the picture in imageUri is uploaded if one was chosen, and
 * only then is the name and email update posted. First runs also show a brand-specific auto-start
 * prompt, and every creation starts KeepAliveService.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.account.language.LocaleConfigurator;
import com.elvalio.itelmobiledialer.autostart.AutoStartDialogs;
import com.elvalio.itelmobiledialer.autostart.AutoStartHelper;
import com.elvalio.itelmobiledialer.autostart.AutoStartInfo;
import com.elvalio.itelmobiledialer.autostart.AutoStartSettingsClickListener;
import com.elvalio.itelmobiledialer.autostart.KeepAliveService;
import com.elvalio.itelmobiledialer.backup.BackupInFirstRunActivity;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.remote.ImageUploader;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.permissions.PermissionUtil;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CameraUtils;
import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ProfileInfoUpdateActivity extends BaseActivity {
    private int requestState = 1;
    private Uri profileImageUri;
    RoundedImageView profileImage;
    EditText nameInput, emailInput;
    TextView charCounter;
    View photoHint;
    /**
     * Countdown of outstanding start-up loads. The picture download and the profile-info fetch
     * each subtract 30, so 60 reaches 0 once both have reported (60 - 30 - 30 = 0), and the timer
     * task checks for exactly 0.
     */
    int pendingTicks = 60;
    /**
     * Set only from onActivityResult, to the cropped image or, if cropping could not start, to the
     * uncropped one. A null value on confirm means no picture upload and a direct info update.
     */
    Uri imageUri = null;
    DebugLogger facebookLog = new DebugLogger( "facebookAPILog");
    /**
     * Output location handed to the camera app in launchCamera and read back in onActivityResult
     * for request code 50.
     */
    private Uri cameraImageUri = null;
    private SharedPreferences prefs;
    Button confirmButton;
    Handler handler;
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageUploader.start(this);
        LocaleConfigurator.applyLanguage(this.getApplicationContext());
        // Must run before setContentView, because requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.profile_info_update_layout);
        prefs = getSharedPreferences("SalamDialer", MODE_PRIVATE);
        handler = new Handler();

        nameInput = findViewById(R.id.etName);
        emailInput = findViewById(R.id.etEmail);

        confirmButton = findViewById(R.id.bConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling at once stops a second tap from starting a second upload. It is
                // re-enabled only on a validation failure, so after a valid submit it stays off
                // while the activity moves on.
                v.setEnabled(false);
                final String name = nameInput.getText().toString().trim();
                final String email = emailInput.getText().toString().trim();
                // The name was trimmed first, so whitespace-only input counts as empty.
                if(name.length() == 0)
                {
                    showAlert(getString(R.string.pleaseEnterName));
                    confirmButton.setEnabled(true);
                    return;
                }
                // Email is optional, and an empty field passes. matches() accepts the input only if
                // the whole of it matches the address pattern.
                if(email.length() != 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches())
                {
                    showAlert(getString(R.string.please_enter_validEmail));
                    confirmButton.setEnabled(true);
                    return;
                }

                // Without a newly chosen picture the info update runs straight away. Otherwise the
                // picture is uploaded first, and the update is chained through the callback so it
                // runs after the upload finishes or fails to start.
                if(imageUri == null)
                {
                    updateProfileInfo(name, email);
                }else
                {
                    ProfileUpdateCallback callback = new ProfileUpdateCallback() {
                        @Override
                        public void onComplete() {
                            updateProfileInfo(name, email);
                        }
                    };

                    Uri profilePictureUri = imageUri;

                    if (profilePictureUri != null) {
                        try {

                            AppLog.debug(profilePictureUri.toString());
                            String userid = UserSession.getUserId();
                            String authToken = UserSession.getAuthToken();
                            // The upload gets the image view plus the current user id and auth
                            // token, and its onComplete is where the info update continues.
                            new ProfileImageHelper(ProfileInfoUpdateActivity.this).uploadProfilePicture(ProfileImageHelper.uploadUrl, profileImage, userid, authToken, ProfileInfoUpdateActivity.this, profilePictureUri, new ProfileImageHelper.UploadCallback() {
                                @Override
                                public void onComplete() {

                                    // Announces on this local broadcast action that a profile
                                    // picture changed. LocalBroadcastManager delivers it only to
                                    // receivers registered in this app's process.
                                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
                                    intent.putExtra("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE", true);

                                    LocalBroadcastManager.getInstance(ProfileInfoUpdateActivity.this).sendBroadcast(intent);

                                    // Reads the picture back from the same file that the start-up
                                    // download writes to. If decoding yields null, the shown image
                                    // and the hint are left as they are.
                                    Bitmap bm = BitmapFactory.decodeFile(ProfileImageHelper.getProfilePictureFile(ProfileInfoUpdateActivity.this, null).getAbsolutePath());

                                    if(bm != null)
                                    {
                                        profileImage.setImageBitmap(bm);
                                        if(findViewById(R.id.hintPhoto) != null)
                                            findViewById(R.id.hintPhoto).setVisibility(View.GONE);
                                    }
                                    callback.onComplete();
                                }
                            });
                        } catch (Exception e) {
                            callback.onComplete();
                            e.printStackTrace();
                        }
                    } else {
                        callback.onComplete();
                    }
                }

            }
        });

        profileImage = (RoundedImageView) findViewById(R.id.ivProfilePicture);

        View profilePhotoHolder = findViewById(R.id.profilePhotoHolder);
        profilePhotoHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item index maps 0 to camera and 1 to gallery, matching the order in which
                // the strings are added below.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ProfileInfoUpdateActivity.this);
                builder.setTitle(getString(R.string.chooseMethod));
                ArrayList<String> strings = new ArrayList<>();
                strings.add(getString(R.string.takeNewPhoto));
                strings.add(getString(R.string.selectFromGallery));
                builder.setAdapter(new ArrayAdapter<>(ProfileInfoUpdateActivity.this, android.R.layout.simple_list_item_1, strings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            // Before API 23 permissions are granted at install, so the camera
                            // starts directly. From 23 on, missing storage permissions are
                            // requested with code 4, and onRequestPermissionsResult starts the
                            // camera once they are granted.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (PermissionUtil.ungrantedStoragePermissions(ProfileInfoUpdateActivity.this).length > 0) {
                                    Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");
                                    ActivityCompat.requestPermissions(ProfileInfoUpdateActivity.this, PermissionUtil.ungrantedStoragePermissions(ProfileInfoUpdateActivity.this), 4);
                                } else {
                                    launchCamera();
                                }
                            } else {
                                launchCamera();
                            }

                        } else if (item == 1) {
                            // Gallery uses the legacy storage permission set and request code 1,
                            // handled the same way in onRequestPermissionsResult.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtil.ungrantedLegacyStoragePermissions(ProfileInfoUpdateActivity.this).length > 0) {
                                Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");
                                ActivityCompat.requestPermissions(ProfileInfoUpdateActivity.this, PermissionUtil.ungrantedLegacyStoragePermissions(ProfileInfoUpdateActivity.this), 1);
                            } else {
                                pickFromGallery();
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                androidx.appcompat.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });

        charCounter = findViewById(R.id.tvCharacterLeft);
        // The counter starts at 30 for an empty field, and the watcher below keeps it equal to 30
        // minus the current length.
        charCounter.setText("30");

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, typing "Maria" (5 characters) shows 25.
                int remaining = 30 - s.length();
                charCounter.setText(String.valueOf(remaining));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        photoHint = findViewById(R.id.hintPhoto);

        // The first-run flag defaults to true when it was never written, so a fresh install
        // reaches the auto-start prompt.
        if(getSharedPreferences("SalamDialer", MODE_PRIVATE).getBoolean("key_is_first_run_protected", true)) {

            AutoStartDialogs autoStartDialogs = new AutoStartDialogs();

            String deviceName = Build.MODEL;
            String mobileType = Build.BRAND.toUpperCase(Locale.ROOT);

            Log.e("push: ", "device name: " + deviceName + " brand" + mobileType);

            // The dialog is built only when openAutoStartSettings reports true. Its title, message
            // and button text come from the settingsByBrand entry keyed by the upper-cased brand,
            // and the app name fills the message's format placeholder.
            if (AutoStartHelper.openAutoStartSettings(this)) {
                AutoStartInfo manufactureInfo = AutoStartHelper.settingsByBrand.get(mobileType);

                Log.e("push", " mobile type: " + String.valueOf(mobileType));
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                alert.setTitle(manufactureInfo.brand);
                alert.setMessage(String.format(manufactureInfo.message, getString(R.string.app_name)));
                AutoStartInfo finalManufactureInfo = manufactureInfo;
                // Not cancelable, so the user must press the brand-specific button, which hands
                // control to AutoStartSettingsClickListener.
                alert.setPositiveButton(manufactureInfo.title, new AutoStartSettingsClickListener(autoStartDialogs, ProfileInfoUpdateActivity.this, finalManufactureInfo))
                        .setCancelable(false).show();
            }
        }

        startService(new Intent(this, KeepAliveService.class));

        // commit() writes synchronously, so the value is stored before the loads below start.
        prefs.edit().putInt("key_protected_is_destroyed", 200).commit();

        // Non-cancelable progress dialog that blocks input until the timer task below dismisses
        // it.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(getString(R.string.please_wait));
        dialog.setMessage(getString(R.string.fetchingProfileInfo));
        dialog.setCancelable(false);
        dialog.show();

        File profilePictureFile = ProfileImageHelper.getProfilePictureFile(this, null);

        ProfileImageHelper profileImageHelper = new ProfileImageHelper(ProfileInfoUpdateActivity.this);
        // ProfileImageDownloadTask is an inner class of ProfileImageHelper, so it is created
        // through a helper instance. THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks
        // instead of queueing on the default serial executor.
        profileImageHelper.
                new ProfileImageDownloadTask(profilePictureFile,
                profileImage,
                new ProfileImageHelper.ImageLoadCallback() {
                    @Override
                    public void onSuccess() {
                        // Success and failure subtract the same 30, so a failed download still
                        // lets the dialog close before the 40-second limit.
                        pendingTicks -= 30;
                        AppLog.debug("downLoadProfilePicture call back: download success");
                    }

                    @Override
                    public void onFailure() {
                        pendingTicks -= 30;
                        AppLog.debug("downLoadProfilePicture call back: download failed");
                    }
                })
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ProfileImageHelper.uploadUrl, UserSession.getUserId(), UserSession.getAuthToken(), UserSession.getUserId());

        ProfileImageHelper.ProfileInfoListener listener = new ProfileImageHelper.ProfileInfoListener() {
            @Override
            public void onProfileInfoFetched(ProfileImageHelper.ProfileInfo profileInfo) {
                    // This load's share of the countdown, taken even when the reply carries no
                    // usable fields.
                    pendingTicks -= 30;

                    AppLog.debug("got call back " + profileInfo.statusCode +" " + profileInfo.name + " " + profileInfo.email);
                    // A missing field, or the literal text "null" in any case, leaves the input
                    // untouched. A real value is saved to the session, shown, and the caret is
                    // placed at its end.
                    if (profileInfo.name != null && !profileInfo.name.equalsIgnoreCase("null")) {
                        UserSession.setName(profileInfo.name);
                        nameInput.setText(UserSession.getName());
                        nameInput.setSelection(nameInput.getText().length());
                    }

                    if (profileInfo.email != null && !profileInfo.email.equalsIgnoreCase("null")) {
                        UserSession.setEmail(profileInfo.email);
                        emailInput.setText(UserSession.getEmail());
                        emailInput.setSelection(emailInput.getText().length());
                    }
                }
        };

        AppLog.debug("load info");
        ProfileImageHelper helper = new ProfileImageHelper(ProfileInfoUpdateActivity.this);
        helper.fetchProfileInfo(ProfileImageHelper.uploadUrl, UserSession.getUserId(), UserSession.getAuthToken(), listener);

        // Captured once, so every tick measures elapsed time from the same origin.
        final long startTime = System.currentTimeMillis();
        timer = new Timer();
        // Runs on the Timer's own background thread, first 100 ms after scheduling and then every
        // 1000 ms at a fixed rate.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                AppLog.debug("tick : " + (System.currentTimeMillis()-startTime));
                // The dialog closes when both loads have reported, or at the latest 40000 ms after
                // start. With a 1000 ms period that is about 40 checks. timer.cancel() stops the
                // timer and its thread so the task does not run again after dismissing.
                if(pendingTicks == 0 || System.currentTimeMillis() - startTime >= 40000) {
                    if (dialog != null) {
                        dialog.dismiss();
                        timer.cancel();
                    }
                }
            }
        };

        // dismiss the progress dialog once both loads are done or after 40 seconds
        timer.scheduleAtFixedRate(task, 100L, 1000L);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops the timer thread if the activity ends before the dialog was
        // dismissed. Cancelling an already cancelled Timer has no effect.
        if (timer != null) {
            timer.cancel();
        }
        // Written on every destroy, whether or not the profile was submitted.
        PrefsStore.putBoolean("SHOW_NOTIFICATION", true);
    }

    /**
     * Only writes a log entry through facebookLog. The View parameter gives it the signature a
     * layout click handler needs.
     */
    public void getInfoFromFacebook(View view)
    {
        try {
            facebookLog.log("getInfoFromFacebook");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void updateProfileInfo(String name,String email)
    {
        // The update is posted to the main looper 100 ms later, so it and the navigation that
        // follows start on the main thread even when called from an upload callback.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String userid = UserSession.getUserId();
                    String authToken = UserSession.getAuthToken();
                    // On any reply the name is stored, the session cleared and the next screen
                    // opened. The email is sent to the server but is not written to the session
                    // here.
                    new ProfileImageHelper(ProfileInfoUpdateActivity.this).updateProfileInfo(ProfileImageHelper.uploadUrl, userid, authToken, name, email, new ProfileImageHelper.ProfileInfoListener() {
                        @Override
                        public void onProfileInfoFetched(ProfileImageHelper.ProfileInfo profileInfo) {
                            UserSession.setName(name);

                            UserSession.clearSession();

                            Intent intent = new Intent(ProfileInfoUpdateActivity.this, BackupInFirstRunActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP together with finish() means the back stack
                            // does not return to this screen after the submit.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();

                        }
                    },true);
                } catch (Exception e) {
                    AppLog.error(getString(R.string.somethingWentWrong));
                    e.printStackTrace();

                    UserSession.clearSession();

                    Intent intent = new Intent(ProfileInfoUpdateActivity.this, BackupInFirstRunActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        },100);
    }

    @Override
    public void onBackPressed() {

        // Back just closes the activity, submitting nothing.
        finish();

    }
    /**
     * Called from the chooser dialog or after the permissions for code 4 are granted. The capture
     * result comes back in onActivityResult with code 50.
     */
    final void launchCamera() {
        cameraImageUri = CameraUtils.getOutputMediaFileUri(CameraUtils.MediaFileType.IMAGE,this);
        // Installing a VmPolicy built with no options replaces any VM-level StrictMode checks for
        // the process before the output URI is handed to another app.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // resolveActivity returns null when no installed app handles ACTION_IMAGE_CAPTURE. Then
        // only an error is logged and no result will arrive.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(cameraIntent, 50);
        } else {
            AppLog.error("No default camera found");
        }
    }

    final void pickFromGallery() {

        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(i, "Select Picture"), 52);
    }

    /**
     * Returns true once the crop screen has been launched, and false with an alert if building or
     * starting it threw. On false, callers show the uncropped image instead.
     */
    private boolean startCrop(Uri uri) {
        boolean started = false;
        try {
            Uri destinationFileUri = null;
            // If the output file cannot be created, the URI stays null and the crop is still
            // started with it.
            try {
                destinationFileUri = Uri.fromFile(NumberFormatter.createImageFile(this));

            }  catch (IOException e)
            {
                Log.e("ProfileUpdateActivity", "Exception creating Image File in performCrop - "+e);
                e.printStackTrace();
            }

            // Square crop with guidelines: ratio fixed at 1:1, JPEG output, and a requested size
            // of 1024 by 1024 pixels. The result returns with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity(uri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setOutputUri(destinationFileUri)
                    .setFixAspectRatio(true)
                    .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setRequestedSize(1024, 1024)
                    .setAspectRatio(1, 1)
                    .setMultiTouchEnabled(true)
                    .start(this);
            started = true;
        } catch (Exception e) {
            e.printStackTrace();
            showAlert(getString(R.string.error_image_cropping_not_supported));
            started = false;
        }
        return started;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three request codes are handled here: 50 from the camera, 52 from the gallery, and the
        // crop library's code. Any other code goes to the superclass.
        Log.d("ProfileUpdateActivity", "Request Code: " + requestCode + " Result Code: " + resultCode);
        Uri imageUri_ = null;

        if (requestCode == 50) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera writes to the URI chosen in launchCamera, so the saved cameraImageUri
                // is used rather than the returned Intent.
                if (cameraImageUri != null) {
                    profileImageUri = cameraImageUri;
                    imageUri_ = profileImageUri;

                    if (startCrop(imageUri_)) {
                        Log.d("ProfileUpdateActivity", "Crop supported");
                    } else {
                        imageUri = profileImageUri;
                        ImageUtil.loadImage(this, imageUri, profileImage, R.drawable.person);
                    }

                    deleteImageUri(ProfileInfoUpdateActivity.this, cameraImageUri);

                } else {
                    AppLog.error(getString(R.string.error_no_image_selected));
                }
            }
        } else if (requestCode == 52) {

            // Cancelled picks, and picks without a data URI, fall through silently.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {

                Uri selectedImageUri = data.getData();
                if (selectedImageUri != null) {
                    profileImageUri = selectedImageUri;
                    imageUri_ = selectedImageUri;
                    if (startCrop(imageUri_)) {
                        Log.d("ProfileUpdateActivity", "Crop supported");
                    } else {
                        imageUri = profileImageUri;
                        ImageUtil.loadImage(this, imageUri, profileImage, R.drawable.person);
                    }
                } else {
                    AppLog.error(getString(R.string.error_no_image_selected));
                }
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            try {
                // getActivityResult pulls the crop outcome from the returned Intent. Any exception
                // in this branch is only printed.
                final CropImage.ActivityResult result = CropImage.getActivityResult(data);

                if (resultCode == Activity.RESULT_OK) {
                    profileImageUri = result.getUri();
                    if (profileImageUri != null) {

                        // Here, or in the two fallbacks above, imageUri becomes non-null, which
                        // switches the confirm button to the upload path.
                        imageUri = profileImageUri;
                        ImageUtil.loadImage(this, profileImageUri, profileImage, R.drawable.person);

                    } else {
                        showAlert(getString(R.string.error_image_cropping_failed));
                        Log.d("ProfileUpdateActivity", "Cropped profileImageUri  null ");
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d("ProfileUpdateActivity", "Cropping was canceled ");
                    Toast.makeText(this, R.string.error_no_image_selected, Toast.LENGTH_SHORT).show();
                }

                if (resultCode == Activity.RESULT_OK) {
                    deleteImageUri(ProfileInfoUpdateActivity.this, profileImageUri);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * A null listener on the neutral button just closes the dialog.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton(android.R.string.ok, null);
        Log.d("RateFragment", "Showing alert dialog: " + message);
        builder.create().show();
    }

    /**
     * Returns true only when the content resolver reports at least one deleted row. Any exception,
     * such as a provider refusing the delete, returns false.
     */
    private static boolean deleteImageUri(Context ctx, Uri uri) {
        // Delete the image using uri
        try {
            int count = ctx.getContentResolver().delete(uri, null, null);
            return count > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Code 4 comes from the camera choice and code 1 from the gallery choice. A full grant
        // resumes the matching action, and otherwise the settings dialog is offered on API 23 and
        // up.
        if (requestCode == 4) {
            Log.i("StartupPermissions", "Received response for required permissions makeRequest.");
            if (PermissionUtil.allGranted(grantResults)) {
                Log.i("StartupPermissions", "All required permissions have been granted, starting DialerService.");
                launchCamera();

            } else {
                Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    showPermissionDialog();
                }
            }

        } else if(requestCode == 1) {
            Log.i("StartupPermissions", "Received response for required permissions makeRequest.");
            if (PermissionUtil.allGranted(grantResults)) {
                Log.i("StartupPermissions", "All required permissions have been granted, starting DialerService.");
                pickFromGallery();

            } else {
                Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    showPermissionDialog();
                }
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You did not grant required permissions. You can grant them from application settings.");
            builder.setNegativeButton("Cancel", null);
            // Opens this app's details page in system settings, addressed by a package: URI built
            // from the current package name.
            builder.setPositiveButton("App settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            // Only the two buttons close the dialog.
            builder.setCancelable(false);

            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Lets the confirm handler define the follow-up info update once and run it from both the
     * upload's completion and its failure path.
     */
    interface ProfileUpdateCallback
    {
        void onComplete();
    }

}
