/*
 * Shows and edits one contact's notification settings: the notification tone, the call ringtone,
 * the popup flag, and vibration modes for chat and for calls. Each value is stored under a key
 * made of the contact number from the launching intent plus a fixed suffix. Popup and vibration
 * values go to PrefsStore, and tone URIs go to AccountPrefs. The View-taking handlers open choice
 * dialogs, which write at once, or the system ringtone picker, whose result returns through
 * onActivityResult under request code 12 or 18. Every write is followed by refreshSettings, which
 * reloads all views; a shared MediaPlayer plays previews of the bundled ringtones.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.account.AccountPrefs;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.AppSettings;
import com.elvalio.itelmobiledialer.util.RingtoneDefaults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BuddyNotificationsSettingsActivity extends BaseActivity {

    /**
     * Each view shows the current value of one setting and is filled only by refreshSettings and
     * the two update helpers it calls.
     */
    TextView notificationToneView, vibrateTypeForChatView, popupNotificationView, ringtoneView, vibrateTypeForCallView;
    Toolbar toolbar;
    Context context;
    /**
     * Prefix of every preference key, so settings are kept per contact; for example "555" gives
     * the key "555VIBRATION_IN_IM". A missing extra yields null, which string concatenation turns
     * into the prefix "null".
     */
    private String contactNumber;
    /**
     * Released and set to null in onPause and onStop, and rebuilt in onStart and onResume, so it
     * can be null between those callbacks.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    // Bundled raw ringtone resources, keyed by their position in the picker list
    final HashMap<Integer,String> ringtoneMap = new HashMap<Integer,String>(){{
        put(0,"ringtone_one");
        put(1,"ringtone_two");
        put(2,"ringtone_three");
        put(3,"ringtone_four");
        put(4,"ringtone_five");
        put(5,"ringtone_six");
        put(6,"ringtone_seven");
        put(7,"ringtone_eight");
    }};

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_notifications_settings_im);
        Log.e("ringtone picker","kuch to bata");

        this.context = this;
        // Read once here; every later read and write of a setting depends on this value.
        this.contactNumber = this.getIntent().getExtras().getString("CONTACT_NUMBER");
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.blockedContacts));
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(this.getString(R.string.notifications));
        }

        notificationToneView = (TextView) this.findViewById(R.id.tvNotificationTone);
        vibrateTypeForChatView = (TextView) this.findViewById(R.id.tvVibrateTypeForChat);
        popupNotificationView = (TextView) this.findViewById(R.id.tvPopupNotificationType);
        ringtoneView = (TextView) this.findViewById(R.id.tvRingTone);
        vibrateTypeForCallView = (TextView) this.findViewById(R.id.tvVibrateTypeForCall);

        // Must run after the findViewById calls above, since it writes into those views.
        this.refreshSettings();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Recreates the player after onStop has released it and set the field to null.
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreates the player after onPause released it; the null check keeps an existing player
        // in place.
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
    }

    /**
     * Reloads every stored setting into its view, so after any write the whole screen matches
     * storage.
     */
    private void refreshSettings() {
        updateNotificationTone();
        updateRingtone();

        // Popup defaults to true when nothing is stored, so a contact with no saved choice shows
        // the always-show label.
        popupNotificationView.setText(getString(PrefsStore.getBoolean(contactNumber+"POPUP_NOTIFICATION", true) ? R.string.always_show_popup
                : R.string.no_popup));


        // Vibration is stored as an index 0 to 3 in the same order as the dialog items, and it
        // defaults to 1 (the Default label).
        vibrateTypeForChatView.setText(getVibrationLabel(PrefsStore.getInt(contactNumber+"VIBRATION_IN_IM", 1)));
        vibrateTypeForCallView.setText(getVibrationLabel(PrefsStore.getInt(contactNumber+"VIBRATION_IN_CALL", 1)));
    }

    private void updateNotificationTone(){
        // Falls back to the app-wide default notification tone URI when this contact has none
        // stored.
        String ringToneUri = AccountPrefs.getStringPref(contactNumber+"NOTIFICATION_TONE_URI",
                AppSettings.getDefaultNotificationToneUri());
        Ringtone notificationTone = RingtoneManager.getRingtone(
                context,
                Uri.parse(ringToneUri));
        // The view shows the tone's display title, not its URI.
        notificationToneView.setText(notificationTone.getTitle(context));
    }

    private void updateRingtone() {
        // Falls back to the default ringtone URI when this contact has none stored.
        String ringUri = AccountPrefs.getStringPref(contactNumber+"RINGTONE_URI",
                RingtoneDefaults.getDefaultRingtoneUri());
        Ringtone ringtone = RingtoneManager.getRingtone(
                context,
                Uri.parse(ringUri));
        String name = ringtone.getTitle(context);
        // A URI under this package's raw folder is a bundled tone and gets a "Ringtone N" label;
        // for example ".../raw/ringtone_three" gives lastWord "ringtone_three", which matches key
        // 2 and shows "Ringtone 3".
        if(ringUri.contains("android.resource://" + context.getPackageName() + "/raw")){
            String lastWord = ringUri.substring(ringUri.lastIndexOf('/') + 1, ringUri.length());
            for (Map.Entry<Integer, String> entry : ringtoneMap.entrySet()) {
                String value = entry.getValue();
                if(value.equals(lastWord)){
                    ringtoneView.setText("Ringtone "+Integer.toString(entry.getKey() + 1));
                }
            }
            // Returns for any raw URI; if no map value matches, the view keeps whatever text it
            // had before.
            return;
        }
        ringtoneView.setText(name);
    }

    public void handleNotificationTone(View view) {
        // Code 18 is what onActivityResult uses to save the picked URI as the notification tone.
        int requestCode = 18;
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Notification Tone");
        // A null existing URI opens the picker with no current tone marked.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The dialog preselects the stored index, and the tapped index is written straight back as the
     * new stored value.
     */
    public void handleVibrateType(View view){
        AlertDialog.Builder dlgBstr = new AlertDialog.Builder(this);
        dlgBstr.setSingleChoiceItems(new CharSequence[]{
                        getString(R.string.off_camel), getString(R.string.default_camel), getString(R.string.short_camel), getString(R.string.long_camel)},

                PrefsStore.getInt(contactNumber+"VIBRATION_IN_IM", 1),


                new DialogInterface.OnClickListener() {


                    @Override public final void onClick( DialogInterface dialog, int which) {

                        // Only indexes 0 to 3 write anything, and each write is followed by a
                        // refresh so the chat vibration label updates at once.
                        if (which == 0) {
                            PrefsStore.putInt(contactNumber+"VIBRATION_IN_IM", 0);
                            refreshSettings();

                        }
                        if (which == 1) {
                            PrefsStore.putInt(contactNumber+"VIBRATION_IN_IM", 1);
                            refreshSettings();
                        }
                        if (which == 2) {
                            PrefsStore.putInt(contactNumber+"VIBRATION_IN_IM", 2);
                            refreshSettings();
                        }
                        if (which == 3) {
                            PrefsStore.putInt(contactNumber+"VIBRATION_IN_IM", 3);
                            refreshSettings();
                        }
                        // Dismissing here closes the dialog on the first tap, with no separate
                        // confirm step.
                        dialog.dismiss();
                    }

                });
        // A null listener means Cancel closes the dialog without writing.
        dlgBstr.setNegativeButton(R.string.cancel, null);
        dlgBstr.setTitle(R.string.vibration);
        dlgBstr.show();
    }

    /**
     * Turns a stored vibration index into its label; any value outside 0 to 3 gives an empty
     * string.
     */
    private String getVibrationLabel(int type) {
        if (type == 0) {
            return getString(R.string.off_camel);
        } else if (type == 1) {
            return getString(R.string.default_camel);
        } else if (type == 2) {
            return getString(R.string.short_camel);
        } else if (type == 3) {
            return getString(R.string.long_camel);
        }
        return "";
    }

    /**
     * Item 0 means no popup and item 1 means always show. The stored boolean preselects the item,
     * with true giving index 1.
     */
    public void handlePopupNotification(View view){
        AlertDialog.Builder dlgBstr =
                new AlertDialog.Builder(this);
        dlgBstr.setSingleChoiceItems(new CharSequence[]{
                        getString(R.string.no_popup), getString(R.string.always_show_popup)},
                PrefsStore.getBoolean(contactNumber+"POPUP_NOTIFICATION", true) ? 1 : 0,
                new DialogInterface.OnClickListener() {


                    @Override public final void onClick( DialogInterface dialog, int which) {

                        // Any index other than 0 stores true.
                        if (which == 0) {
                            PrefsStore.putBoolean(contactNumber+"POPUP_NOTIFICATION", false);
                            refreshSettings();

                        } else {
                            PrefsStore.putBoolean(contactNumber+"POPUP_NOTIFICATION", true);
                            refreshSettings();
                        }
                        dialog.dismiss();
                    }

                }

        );
        dlgBstr.setNegativeButton(R.string.cancel, null);
        dlgBstr.setTitle(R.string.popup_notification);
        dlgBstr.show();

    }

    /**
     * First asks whether to use the system ringtone picker (item 0) or the bundled tone list (item
     * 1).
     */
    public void handleRingtone(View view){
        AlertDialog.Builder dlgBstr =
                new AlertDialog.Builder(this);
        dlgBstr.setItems(new CharSequence[]{
                        getString(R.string.phone_ringtone), getString(R.string.salam_ringtone)},

                new DialogInterface.OnClickListener() {


                    @Override public final void onClick( DialogInterface dialog, int which) {

                        if (which == 0) {
                            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                            // The picker opens with the contact's current ringtone marked, or the
                            // default ringtone if none is stored.
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                    Uri.parse(AccountPrefs.getStringPref(contactNumber+"RINGTONE_URI",
                                            RingtoneDefaults.getDefaultRingtoneUri())));
                            // The silent entry is hidden and the default entry is shown.
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                            // Code 12 makes onActivityResult store the result under the
                            // RINGTONE_URI key.
                            startActivityForResult(intent, 12);
                        }
                        else{
                            AlertDialog.Builder salamRingtone =
                                    new AlertDialog.Builder(BuddyNotificationsSettingsActivity.this);
                            // Labels are built from the map size, so index i is shown as "Ringtone
                            // i+1" and matches map key i.
                            CharSequence[] ringtoneArray = new CharSequence[ringtoneMap.size()];
                            for (int i = 0; i < ringtoneMap.size(); i++) {
                                ringtoneArray[i] = "Ringtone " + Integer.toString(i+1);
                            }
                            salamRingtone.setTitle(BuddyNotificationsSettingsActivity.this.getString(R.string.select_salam_Ringtone));
                            // Records every tapped index and is final so the listeners below can
                            // share it; the last element is the current choice.
                            final ArrayList<Integer> selected = new ArrayList<>();
                            // Passing -1 means no item is checked when the list opens.
                            salamRingtone.setSingleChoiceItems(
                                    ringtoneArray,
                                    -1,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialogInterface,
                                                int itemIndex) {
                                            try {
                                                // stop and reset return the player to its idle
                                                // state, which is needed before setDataSource can
                                                // load the next preview.
                                                if (mediaPlayer != null) {
                                                    mediaPlayer.stop();
                                                    mediaPlayer.reset();
                                                }

                                                mediaPlayer.setDataSource(
                                                        BuddyNotificationsSettingsActivity.this,
                                                        Uri.parse("android.resource://" +
                                                                getPackageName() +
                                                                "/raw/" +
                                                                ringtoneMap.get(itemIndex)));
                                                // The index is recorded before prepare, so a tap is
                                                // kept as the choice even if preparing the preview
                                                // throws.
                                                selected.add(itemIndex);
                                                // prepare is synchronous, so start only runs once
                                                // the resource is loaded.
                                                mediaPlayer.prepare();
                                                mediaPlayer.start();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            );
                            salamRingtone.setPositiveButton(
                                    BuddyNotificationsSettingsActivity.this.getString(R.string.ok),
                                    new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(
                                                DialogInterface dialogInterface,
                                                int i) {
                                            // Stops any preview that is still playing before the
                                            // choice is saved.
                                            if(mediaPlayer != null) {
                                                mediaPlayer.stop();
                                                mediaPlayer.reset();
                                            }
                                            // If nothing was tapped, the stored URI is left as it
                                            // was and only the views are refreshed.
                                            if(selected.size() > 0) {
                                                // The saved URI carries the raw-folder prefix that
                                                // updateRingtone checks for, which is how the label
                                                // comes out as "Ringtone N".
                                                AccountPrefs.setString(contactNumber+"RINGTONE_URI",
                                                        "android.resource://" +
                                                                getPackageName() +
                                                                "/raw/" +
                                                                ringtoneMap.get(selected.get(selected.size() - 1)));
                                                Log.e("path", "android.resource://" +
                                                        getPackageName() +
                                                        "/raw/" +
                                                        ringtoneMap.get(selected.get(selected.size() - 1)));
                                            }
                                            refreshSettings();
                                        }
                                    });
                            // Stops playback however the dialog closes, including after OK.
                            salamRingtone.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    if(mediaPlayer != null) {
                                        mediaPlayer.stop();
                                        mediaPlayer.reset();
                                    }
                                }
                            });
                            // Covers closing by back press or outside tap, which the OK handler
                            // does not see.
                            salamRingtone.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(
                                        DialogInterface dialogInterface) {
                                    if(mediaPlayer != null) {
                                        mediaPlayer.stop();
                                        mediaPlayer.reset();
                                    }
                                }
                            });
                            salamRingtone.show();
                        }
                    }

                }

        );
        dlgBstr.show();


    }



    /**
     * Works the same way as the chat vibration dialog, but reads and writes the VIBRATION_IN_CALL
     * key.
     */
    public void handleVibrateTypeForCall(View view){
        AlertDialog.Builder vibrateForCallDialog =
                new AlertDialog.Builder(this);
        vibrateForCallDialog.setSingleChoiceItems(new CharSequence[]{
                        getString(R.string.off_camel), getString(R.string.default_camel), getString(R.string.short_camel), getString(R.string.long_camel)},

                PrefsStore.getInt(contactNumber+"VIBRATION_IN_CALL", 1),


                new DialogInterface.OnClickListener() {

                    @Override public final void onClick( DialogInterface dialog, int which) {

                        // Each branch stores the tapped index, 0 to 3, and then refreshes the call
                        // vibration label.
                        if (which == 0) {
                            PrefsStore.putInt(contactNumber+"VIBRATION_IN_CALL", 0);
                            refreshSettings();

                        }
                        if (which == 1) {
                            PrefsStore.putInt(contactNumber+"VIBRATION_IN_CALL", 1);
                            refreshSettings();

                        }
                        if (which == 2) {
                            PrefsStore.putInt(contactNumber+"VIBRATION_IN_CALL", 2);
                            refreshSettings();

                        }
                        if (which == 3) {
                            PrefsStore.putInt(contactNumber+"VIBRATION_IN_CALL", 3);
                            refreshSettings();
                        }
                        dialog.dismiss();
                    }

                });
        // A null listener means Cancel closes the dialog without writing.
        vibrateForCallDialog.setNegativeButton(R.string.cancel, null);
        vibrateForCallDialog.setTitle(R.string.vibration);
        vibrateForCallDialog.show();

    }

    /**
     * Sends each picker result to the key for the request that opened it: 12 for the call ringtone
     * and 18 for the notification tone.
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {



        // For the ringtone request, a non-OK result and a null picked URI are both logged, and
        // neither changes what is stored.
        if (requestCode == 12) {

            if (resultCode == RESULT_OK) {
                // The picked URI is stored as its string form and read back later with Uri.parse
                // in updateRingtone.
                Uri uri = data
                        .getParcelableExtra(
                                RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    String ringToneUri = uri.toString();
                    AccountPrefs.setString(contactNumber+"RINGTONE_URI", ringToneUri);
                    refreshSettings();
                } else {
                    AppLog.log("null uri");
                }
            } else {
                AppLog.log("Error");
            }
        }
        else if (requestCode == 18 && resultCode == RESULT_OK) {
            Uri uri = data
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                String ringToneUri = uri.toString();
                AccountPrefs.setString(contactNumber+"NOTIFICATION_TONE_URI", ringToneUri);
                refreshSettings();
            }
        }
    }

    /**
     * The home (up) button closes the screen; any other item returns false, so it is left to other
     * handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * release frees the player's native resources, and setting the field to null lets the null
     * checks elsewhere tell that it is gone.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Because onPause has usually already set the field to null, the check here stops a second
     * release call on the same player.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
