/*
 * Per-contact notification settings screen: it shows and edits the notification tone, call
 * ringtone, popup choice and the vibration modes for chats and calls. Every setting is stored
 * under a key made by prefixing the CONTACT_NUMBER intent extra to a fixed suffix. onCreate binds
 * the views, then refreshLabels reads each stored value into its label. Each dialog handler writes
 * the chosen value and calls refreshLabels again. Tone and ringtone come from the system ringtone
 * picker, started with request codes 18 and 12, and onActivityResult saves the returned URI
 * through AccountPrefs, while vibration and popup values go through PrefsStore.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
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
import com.elvalio.itelmobiledialer.util.AppSettings;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.RingtoneDefaults;

public class GroupCustomNotificationsActivity extends BaseActivity {

    TextView notificationToneView;
    TextView vibrateForChatView;
    TextView popupNotificationTypeView;
    TextView ringtoneView;
    TextView vibrateForCallView;
    Toolbar toolbar;
    Context context;
    /**
     * Prefix for every preference key in this screen, so a contact "X" gives keys such as
     * "XVIBRATION_IN_IM" and "XRINGTONE_URI".
     */
    private String contactNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_custom_notifications);
        context = this;
        // The launching intent must carry extras holding CONTACT_NUMBER, because getExtras()
        // returns null when an intent has no extras.
        contactNumber = getIntent().getExtras().getString("CONTACT_NUMBER");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.blockedContacts));
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The action bar now wraps the toolbar, so this title replaces the one set on the
            // toolbar a few lines above.
            actionBar.setTitle(getString(R.string.notifications));
        }

        notificationToneView = (TextView) findViewById(R.id.tvNotificationTone);
        vibrateForChatView = (TextView) findViewById(R.id.tvVibrateTypeForChat);
        popupNotificationTypeView = (TextView) findViewById(R.id.tvPopupNotificationType);
        ringtoneView = (TextView) findViewById(R.id.tvRingTone);
        vibrateForCallView = (TextView) findViewById(R.id.tvVibrateTypeForCall);
        refreshLabels();
    }

    /**
     * Rereads every stored value and rewrites all five labels, so each handler can call it after
     * any single change.
     */
    private void refreshLabels() {
        updateNotificationToneLabel();
        updateRingtoneLabel();
        // Placeholder text, overwritten within this same call by the stored vibration labels
        // below.
        vibrateForChatView.setText(getString(R.string.wip));
        vibrateForCallView.setText(getString(R.string.wip));
        // An unset popup key counts as true, so a new contact shows the always-show text.
        popupNotificationTypeView.setText(
                PrefsStore.getBoolean(contactNumber + "POPUP_NOTIFICATION", true) ?
                        getString(R.string.always_show_popup) :
                        getString(R.string.no_popup));

        // An unset vibration value reads as 1, which getVibrationLabel shows as the default label.
        vibrateForChatView.setText(getVibrationLabel(
                PrefsStore.getInt(contactNumber + "VIBRATION_IN_IM", 1))
        );

        vibrateForCallView.setText(getVibrationLabel(
                PrefsStore.getInt(contactNumber + "VIBRATION_IN_CALL", 1))
        );
    }

    private void updateNotificationToneLabel() {

        // Falls back to the app-wide default tone when no per-contact URI has been saved, then
        // shows the title of the sound the URI resolves to.
        String uri = AccountPrefs.getStringPref(contactNumber + "NOTIFICATION_TONE_URI", AppSettings.getDefaultNotificationTone());
        Log.d("ToneDebug", uri);
        Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(uri));
        notificationToneView.setText(ringtone.getTitle(context));
    }

    private void updateRingtoneLabel() {
        // Same lookup as the notification tone, but under RINGTONE_URI with the default ringtone
        // as fallback.
        String uri = AccountPrefs.getStringPref(contactNumber + "RINGTONE_URI", RingtoneDefaults.getDefaultRingtone());
        Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(uri));
        ringtoneView.setText(ringtone.getTitle(context));
    }

    public void handleNotificationTone(View view) {

        // Opens the system picker limited to notification sounds; onActivityResult matches request
        // code 18 to save the result.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Notification Tone");
        // A null existing URI opens the picker with no current sound marked.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        startActivityForResult(intent, 18);
    }

    public void handleVibrateType(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The list order is the stored code: index 0 off, 1 default, 2 short, 3 long, matching
        // getVibrationLabel, and the stored value picks the checked row.
        builder.setSingleChoiceItems(new CharSequence[]{
                        getString(R.string.off_camel),
                        getString(R.string.default_camel),
                        getString(R.string.short_camel),
                        getString(R.string.long_camel)},
                PrefsStore.getInt(contactNumber + "VIBRATION_IN_IM", 1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // which is the tapped row index and is stored as is; tapping "Short" gives
                        // which 2, stores 2, and the label then reads the short text.
                        if (which == 0) {
                                PrefsStore.putInt(contactNumber + "VIBRATION_IN_IM", 0);
                            refreshLabels();
                        }
                        if (which == 1) {
                                PrefsStore.putInt(contactNumber + "VIBRATION_IN_IM", 1);
                            refreshLabels();
                        }
                        if (which == 2) {
                                PrefsStore.putInt(contactNumber + "VIBRATION_IN_IM", 2);
                            refreshLabels();
                        }
                        if (which == 3) {
                                PrefsStore.putInt(contactNumber + "VIBRATION_IN_IM", 3);
                            refreshLabels();
                        }
                        // Dismissing after the store makes one tap both save and close.
                        dialog.dismiss();
                    }
                });
        // Cancel closes the dialog without writing anything, so the stored value stays.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.vibration);
        builder.show();
    }

    /**
     * Turns a stored code 0 to 3 into its label; any other value yields an empty string.
     */
    private String getVibrationLabel(int vibrationType) {
        if (vibrationType == 0) {
            return getString(R.string.off_camel);
        } else if (vibrationType == 1) {
            return getString(R.string.default_camel);
        } else if (vibrationType == 2) {
            return getString(R.string.short_camel);
        } else if (vibrationType == 3) {
            return getString(R.string.long_camel);
        }
        return "";
    }

    public void handlePopupNotification(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Row 0 is no popup and row 1 is always show, so a stored true checks row 1 and false
        // checks row 0.
        builder.setSingleChoiceItems(new CharSequence[]{
                        getString(R.string.no_popup),
                        getString(R.string.always_show_popup)},
                PrefsStore.getBoolean(contactNumber + "POPUP_NOTIFICATION", true) ? 1 : 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Row 0 stores false and any other row stores true.
                        if (which == 0) {
                                PrefsStore.putBoolean(contactNumber + "POPUP_NOTIFICATION", false);
                            refreshLabels();

                        } else {
                                PrefsStore.putBoolean(contactNumber + "POPUP_NOTIFICATION", true);
                            refreshLabels();
                        }
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.popup_notification);
        builder.show();
    }


    /**
     * Opens the picker without a type, title or existing URI; request code 12 routes the result to
     * RINGTONE_URI.
     */
    public void handleRingtone(View view) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        startActivityForResult(intent, 12);
    }

    public void handleVibrateTypeForCall(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Same dialog and code mapping as the chat vibration, but read from and written to
        // VIBRATION_IN_CALL.
        builder.setSingleChoiceItems(new CharSequence[]{
                        getString(R.string.off_camel),
                        getString(R.string.default_camel),
                        getString(R.string.short_camel),
                        getString(R.string.long_camel)},
                PrefsStore.getInt(contactNumber + "VIBRATION_IN_CALL", 1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (which == 0) {
                                PrefsStore.putInt(contactNumber + "VIBRATION_IN_CALL", 0);
                            refreshLabels();
                        }
                        if (which == 1) {
                                PrefsStore.putInt(contactNumber + "VIBRATION_IN_CALL", 1);
                            refreshLabels();
                        }
                        if (which == 2) {
                                PrefsStore.putInt(contactNumber + "VIBRATION_IN_CALL", 2);
                            refreshLabels();
                        }
                        if (which == 3) {
                                PrefsStore.putInt(contactNumber + "VIBRATION_IN_CALL", 3);
                            refreshLabels();
                        }
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.vibration);
        builder.show();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        // Request code 12 saves the call ringtone and 18 the notification tone; other codes are
        // ignored.
        if (reqCode == 12) {
            // A cancelled picker returns a result other than RESULT_OK, so nothing is saved.
            if (resultCode == RESULT_OK) {

                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // The picker returns a null URI when silence is chosen; here that leaves the saved
                // URI unchanged.
                if (uri != null) {
                    String ringtonePath = uri.toString();
                    // Stored as the URI string, which the update label methods parse back with
                    // Uri.parse.
                    AccountPrefs.setString(contactNumber + "RINGTONE_URI", ringtonePath);
                    refreshLabels();
                }
            }
        } else if (reqCode == 18) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    String ringtonePath = uri.toString();
                    AccountPrefs.setString(contactNumber + "NOTIFICATION_TONE_URI", ringtonePath);
                    refreshLabels();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only closes this screen; returning false for other items leaves them
        // unhandled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }
}
