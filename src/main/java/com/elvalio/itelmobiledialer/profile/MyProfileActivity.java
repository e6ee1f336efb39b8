/*
 * Shows the user's profile screen, with account balance, a registration bulb icon, a profile
 * picture and a tabbed pager, and lets the user replace the picture. Tapping the picture opens a
 * camera-or-gallery dialog, which first requests missing runtime permissions, resuming the chosen
 * path from onRequestPermissionsResult. The camera or gallery result comes back to
 * onActivityResult, which starts a square crop and then uploads the cropped file. A successful
 * upload broadcasts a change and reloads the picture. A local broadcast receiver, registered in
 * onCreate and removed in onDestroy, keeps the bulb and the balance current while the screen is
 * open.
 */
package com.elvalio.itelmobiledialer.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.az.teleport.R;
import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.permissions.PermissionUtil;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CameraUtils;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyProfileActivity extends BaseActivity implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {
    /**
     * Output location handed to the camera app; it is written to the saved instance state so it
     * survives if the activity is recreated while the camera is in front, and it is cleared after
     * the crop result is handled.
     */
    private Uri cameraImageUri = null;
    /**
     * Image currently moving through the pipeline: the camera output, then a gallery content URI,
     * then the crop output, or null after a cancelled crop.
     */
    private Uri imageUri;
    ImageView profilePicture, homeUpButton, bulbIcon;
    public TextView balanceText;
    SharedPreferences preferences;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_profile_activity_layout);
        if (savedInstanceState != null) {
            // Restores the camera URI saved in onSaveInstanceState so a camera result arriving
            // after recreation still finds its file.
            cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
        }
        preferences = getSharedPreferences("SalamDialer", MODE_PRIVATE);
        loginName = UserSession.getLoginName();
        loginPassword = UserSession.getLoginPassword();
        // Tab index requested by the caller; defaults to 0, the tab on which the action button is
        // shown.
        int tabToSelect = getIntent().getIntExtra("go_to_tab", 0);
        // Register to receive messages.
        IntentFilter intentFilter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        // Both actions go to the same receiver, which reacts only to the extras it recognises,
        // whichever action carried them.
        intentFilter.addAction("com.elvalio.dialer.dialpad_intent_filter");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);

        homeUpButton = findViewById(R.id.ivHomeUp);
        profilePicture = findViewById(R.id.ivProfilePicture);
        bulbIcon = findViewById(R.id.ivBulb);
        balanceText = findViewById(R.id.tvAccountBalance);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        actionButton = findViewById(R.id.actionButton);
        homeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The option order matters: position 0 is the camera and position 1 is the gallery,
        // matching the switch below.
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MyProfileActivity.this);
                builder.setTitle("Choose method");
                List<String> menuOptions = new ArrayList<>();
                menuOptions.add("Take new photo");
                menuOptions.add("Select from gallery");

                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        MyProfileActivity.this, android.R.layout.simple_list_item_1, menuOptions);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // On API 23 and later, any ungranted permission aborts this tap;
                                // the request uses code 4, and onRequestPermissionsResult calls
                                // openCamera once every permission is granted.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (PermissionUtil.ungrantedStoragePermissions(MyProfileActivity.this).length > 0) {
                                        Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");
                                        ActivityCompat.requestPermissions(MyProfileActivity.this, PermissionUtil.ungrantedStoragePermissions(MyProfileActivity.this), 4);
                                        return;
                                    }
                                }
                                openCamera();
                                break;
                            case 1:
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // The gallery path checks a different permission set from the
                                    // camera path and uses request code 1, which
                                    // onRequestPermissionsResult maps back to openGallery.
                                    if (PermissionUtil.ungrantedLegacyStoragePermissions(MyProfileActivity.this).length > 0) {
                                        Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");
                                        ActivityCompat.requestPermissions(MyProfileActivity.this, PermissionUtil.ungrantedLegacyStoragePermissions(MyProfileActivity.this), 1);
                                        return;
                                    }
                                }
                                openGallery();
                                break;
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // A null or empty balance hides the balance text instead of showing a bare "$".
        setBalance(UserSession.getBalance());
        // Initial bulb state comes from SIPProvider.registered; later changes arrive through
        // updateReceiver.
        updateBulbIcon(SIPProvider.registered);
        loadProfilePicture();

        // Removing earlier listeners first leaves this activity as the only tab listener, so tab
        // and page stay in step through onTabSelected and onPageSelected.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(this);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(tabToSelect, true);
        // Being offline only shows a message; the screen still loads from cached session values.
        if (!NumberFormatter.isNetworkAvailable(getApplicationContext())) {
            AppLog.showMessage("Your internet connection appear to be offline");
        }
    }

    /**
     * Unregisters the receiver registered in onCreate; without this it would keep a reference to
     * the destroyed activity.
     */
    public void onDestroy() {
        super.onDestroy();
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraImageUri", cameraImageUri);
    }

    /**
     * The registration key is checked first and returns, so an intent carrying both keys updates
     * only the bulb. An empty balance string is ignored here, so a broadcast never hides the
     * balance text.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    boolean image = bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
                    updateBulbIcon(image);
                    return;
                }
                if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    String balanceStr = bundle.getString("com.elvalio.itelmobiledialer.message.update_balance");
                    if (!TextUtils.isEmpty(balanceStr)) {
                        setBalance(balanceStr);
                    }
                }
            }
        }
    };

    /**
     * Prefixes the value with a dollar sign, e.g. "12.50" shows as "$12.50"; null or empty hides
     * the view.
     */
    private void setBalance(String value) {
        if (value != null && value.length() > 0) {
            balanceText.setVisibility(View.VISIBLE);
            balanceText.setText(String.format("$%s", value));
        }
        else
            balanceText.setVisibility(View.GONE);
    }

    private void updateBulbIcon(boolean value) {
        // Guards against a layout without the bulb view.
        if (bulbIcon != null) {
            if (value) {
                bulbIcon.setImageResource(R.drawable.selected_bulb_icon);
            } else {
                bulbIcon.setImageResource(R.drawable.not_selected_bulb_icon);
            }
        }
    }

    /**
     * Decodes the stored picture file scaled to the view's size. When called from onCreate the
     * view has not been laid out yet, so both sizes passed are 0; after an upload they are the
     * measured sizes. A null bitmap leaves the current image untouched.
     */
    private void loadProfilePicture() {
        File saveFile = ProfileImageHelper.getProfilePictureFile(this, null);
        Bitmap myBitmap = ProfileImageHelper.decodeSampledFile(saveFile.getAbsolutePath(), profilePicture.getHeight(), profilePicture.getWidth());
        if (myBitmap != null) {
            profilePicture.setImageBitmap(myBitmap);
        }
    }

    /**
     * The URI is created and stored before the camera app is looked up, so cameraImageUri is set
     * even when no camera app exists. With EXTRA_OUTPUT the photo is written to that URI, so
     * onActivityResult for code 50 reads cameraImageUri rather than the result intent.
     */
    final void openCamera() {
        cameraImageUri = CameraUtils.getOutputMediaFileUri(CameraUtils.MediaFileType.IMAGE, this);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(takePictureIntent, 50);
        } else {
            AppLog.showError("No default camera found");
        }
    }

    /**
     * Request code 52; ACTION_GET_CONTENT returns the chosen image as a URI in the result intent's
     * data.
     */
    final void openGallery() {
        Intent intent = new Intent();
        // Show only images, no videos or anything else
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 52);
    }

    /**
     * Returns true once the crop activity has been launched, not when cropping finishes; the
     * cropped result arrives later in onActivityResult under
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE. False means launching threw, and the caller then
     * uploads the uncropped image. The crop is fixed at 1:1, requested at 500 by 500 and saved as
     * JPEG.
     */
    private boolean performCrop(Uri picUri) {
        boolean cropSucceeded;
        try {
            // Start cropping activity for pre-acquired image saved on the device
            File file = null;
            Uri destinationImageFileUri = null;
            // Create the File where the photo should go
            try {
                // If the file cannot be created the exception is logged and the crop still starts,
                // with a null output URI.
                file = NumberFormatter.createImageFile(this);
                destinationImageFileUri = Uri.fromFile(file);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("MyProfileActivity", "Exception creating Image File in performCrop - " + ex);
                ex.printStackTrace();
            }

            CropImage.activity(picUri).setGuidelines(CropImageView.Guidelines.ON) // enable image guidelines
                    .setOutputUri(destinationImageFileUri)
                    .setFixAspectRatio(true)
                    .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setRequestedSize(500, 500)
                    .setAspectRatio(1, 1)
                    .setMultiTouchEnabled(true)
                    .start(this);
            cropSucceeded = true;
        } catch (Exception e) {
            // respond to users whose devices do not support the crop action
            e.printStackTrace();
            cropSucceeded = false;
            showAlert(getString(R.string.error_image_cropping_not_supported));
        }
        return cropSucceeded;
    }

    /**
     * Reads the credentials from UserSession at call time instead of the loginName and
     * loginPassword fields captured in onCreate. Any exception while starting the upload is
     * printed and otherwise ignored.
     */
    private void uploadProfilePicture(Uri uri) {
        try {
            String username = UserSession.getLoginName();
            String password = UserSession.getLoginPassword();
            ProfileImageHelper imageHelper = new ProfileImageHelper(this);
            imageHelper.uploadProfilePicture(ProfileImageHelper.uploadUrl, profilePicture, username, password,
                    this, uri, new ProfileImageHelper.UploadCallback() {
                        @Override
                        public void onComplete() {
                            // Other screens listening on the dashboard action learn the picture
                            // changed; this activity's own receiver finds neither of its keys in
                            // this intent and ignores it.
                            LocalBroadcastManager.getInstance(MyProfileActivity.this).sendBroadcast(createProfilePictureChangedIntent());
                            loadProfilePicture();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same action this activity listens on, with a flag extra under the key
     * "TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE".
     */
    private static Intent createProfilePictureChangedIntent() {
        Intent i = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        i.putExtra("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE", true);
        return i;
    }

    /**
     * Handles three request codes: 50 (camera), 52 (gallery) and the crop library's code. For
     * example, a camera photo goes 50 → performCrop → crop result OK → upload of the crop output →
     * deletion of the crop output and camera URIs. A non-OK result for 50 or 52 does nothing, and
     * handled codes never reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MyProfileActivity", "Request Code: " + requestCode + " Result Code: " + resultCode);
        if (requestCode == 50) {
            if (resultCode == Activity.RESULT_OK) {
                // Null when openCamera never set it.
                if (cameraImageUri != null) {
                    imageUri = cameraImageUri;
                    boolean cropSucceeded = performCrop(imageUri);
                    if (cropSucceeded) {
                        Log.d("MyProfileActivity", "Crop supported");
                    } else {
                        uploadProfilePicture(imageUri);
                    }
                    return;
                } else {
                    AppLog.showError(getString(R.string.error_no_image_selected));
                    return;
                }
            }
        } else if (requestCode == 52) {
            // The data intent and its URI are both checked, so a picker that returns OK without a
            // selection is treated as no result.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri picUri = data.getData();
                if (picUri != null) {
                    imageUri = picUri;
                    boolean cropSucceeded = performCrop(imageUri);
                    if (cropSucceeded) {
                        Log.d("MyProfileActivity", "Crop supported");
                    } else {
                        uploadProfilePicture(imageUri);
                    }
                    return;
                } else {
                    AppLog.showError(getString(R.string.error_no_image_selected));
                    return;
                }
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)  {
            try {
                // The crop result is read before resultCode is checked; on cancel it is not used.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    // Output of the crop activity, normally the destination file created in
                    // performCrop.
                    imageUri = result.getUri();
                    if (imageUri != null) {
                        uploadProfilePicture(imageUri);
                    } else {
                        showAlert(getString(R.string.error_image_cropping_failed));
                        Log.d("MyProfileActivity", "Cropped uri  null ");
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d("MyProfileActivity", "Cropping was canceled ");
                    imageUri = null;
                    Toast.makeText(this, R.string.error_no_image_selected, Toast.LENGTH_SHORT).show();
                }
                // Cleanup runs directly after the upload call for any crop result code; on cancel
                // imageUri is null, and deleteImageUri catches any resolver exception and returns
                // false.
                deleteImageUri(this, imageUri);
                if (cameraImageUri != null) {
                    // The original camera photo is removed once the crop flow ends, and the field
                    // is reset so a later crop result does not delete it again.
                    deleteImageUri(this, cameraImageUri);
                    cameraImageUri = null;
                }
                return;
            } catch (Exception e) {
                // Any exception, including one from getActivityResult, is printed and the crop
                // result is otherwise dropped.
                e.printStackTrace();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Uses the platform AlertDialog; the OK button has no listener and simply dismisses the
     * dialog.
     */
    private void showAlert(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setNeutralButton(android.R.string.ok, null);
        Log.d("RateFragment", "Showing alert dialog: " + text);
        builder.create().show();
    }

    /**
     * Returns true only when the resolver reports at least one deleted row; an exception leaves
     * the count at 0, so the result is false.
     */
    private static boolean deleteImageUri(Context context, Uri imageUri) {
        int numDeleted = 0;
        try {
            numDeleted = context.getContentResolver().delete(imageUri, null, null);
        } catch (Exception e){
            e.printStackTrace();
        }
        return numDeleted > 0;
    }

    @Override
    public void onPageScrolled(int i, float v, int pixels) {

    }

    @Override
    public void onPageSelected(int i) {
        // Keeps the tab strip in step with swipes; pages without a matching tab are skipped.
        if (tabLayout.getTabAt(i) != null)
            tabLayout.getTabAt(i).select();
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab fVar) {
        // The action button is visible only on the first tab.
        viewPager.setCurrentItem(fVar.getPosition());
        if(fVar.getPosition() == 0)
        {
            actionButton.setVisibility(View.VISIBLE);
        }
        else
        {
            actionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab fVar) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }


    /**
     * Captured from UserSession in onCreate; the upload path reads fresh values instead.
     */
    public String loginName;
    public String loginPassword;
    public TabLayout tabLayout;
    Button actionButton;
    public ViewPager viewPager;

    /**
     * Code 4 resumes the camera path and code 1 the gallery path, matching the requests made in
     * the picture dialog. A denial shows the settings dialog instead of retrying.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 4) {
            // Received permission result for some permissions
            Log.i("StartupPermissions", "Received response for required permissions makeRequest.");
            if (PermissionUtil.allGranted(grantResults)) {
                Log.i("StartupPermissions", "All required permissions have been granted, starting DialerService.");
                openCamera();
            } else {
                Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showPermissionDeniedDialog();
                }
            }
        }
        else if (requestCode == 1) {
            // Received permission result for some permissions
            Log.i("StartupPermissions", "Received response for required permissions makeRequest.");
            if (PermissionUtil.allGranted(grantResults)) {
                Log.i("StartupPermissions", "All required permissions have been granted, starting DialerService.");
                openGallery();
            } else {
                Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showPermissionDeniedDialog();
                }
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Not cancelable, so the user must pick Cancel or App settings. The settings button opens this
     * app's details page using a package URI built from getPackageName(). Any exception while
     * building or showing the dialog is printed and ignored.
     */
    private void showPermissionDeniedDialog() {
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You did not grant required permissions. You can grant them from application settings.");
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("App settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            dialog.show();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
