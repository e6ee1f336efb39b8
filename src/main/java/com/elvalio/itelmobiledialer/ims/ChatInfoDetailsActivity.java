/*
 * Shows one contact's chat info screen, driven by the number, image path and name passed in the
 * launching intent's extras. onCreate fills the profile, block label, media count and presence
 * icon from ContactStore, BlockContactDb and DataHelper. onClick routes every tap on the icons and
 * rows: calls, SMS, media list, chat background, notification settings, blocking through
 * broadcasts, and clearing the chat after a confirmation dialog. The options menu either opens the
 * system contact editor or adds the number as a new contact. Which menu action applies depends on
 * isSavedContact, computed once in onCreate.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.account.ChatBackgroundSelectionActivity;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.MediaDetails.MediaDetailsActivity;
import com.elvalio.itelmobiledialer.processor.contactblock.BlockContactManager;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallLauncher;
import com.elvalio.itelmobiledialer.util.ContactIntents;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.xdatabase.BlockContactDb;
import com.elvalio.itelmobiledialer.xdatabase.ContactStore;
import com.elvalio.itelmobiledialer.xdatabase.MessageDb;
import com.elvalio.itelmobiledialer.xdatabase.MessageHistoryTimeDb;

public class ChatInfoDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The key for every lookup and action on this screen, taken from the "KEY_NUMBER" extra.
     */
    String number;
    /**
     * The text from countMediaByNumber. onClick parses it back as an integer through the mediaSize
     * view.
     */
    String mediaSizeText;
    /**
     * Set once in onCreate and not recalculated, so both the menu icon and the menu action follow
     * the state at launch.
     */
    boolean isSavedContact;
    ImageView profilePhoto, statusImage;
    ImageButton chatIcon, smsIcon, outCallIcon, callIcon, videoIcon;
    TextView clearChatLabel, profileName, profileStatus;
    private String imagePath;
    TextView blockLabel, mediaSize;
    ToggleButton notificationToggle;
    Toolbar toolbar;
    private String contactName;
    RelativeLayout customLabelLayout, backgroundLayout;
    RelativeLayout mediaCountLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras, or getExtras() returns null and this line
        // throws. Missing keys only give null strings.
        number = getIntent().getExtras().getString("KEY_NUMBER");
        imagePath = getIntent().getExtras().getString("CONTACT_IMAGE_PATH");
        contactName = getIntent().getExtras().getString("username");

        // Computed before the menu is built, since onCreateOptionsMenu reads it.
        isSavedContact = ContactStore.ContactQuery.hasContact(number);
        this.setContentView(R.layout.activity_chat_info_detail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        profileName = (TextView) findViewById(R.id.profileName);

        profilePhoto = (ImageView) findViewById(R.id.profilePhoto);
        statusImage = (ImageView) findViewById(R.id.statusImage);
        profileStatus = (TextView) findViewById(R.id.profileStatus);
        mediaCountLayout = (RelativeLayout) findViewById(R.id.mediaCount);
        customLabelLayout = (RelativeLayout) findViewById(R.id.customLabel);
        notificationToggle = (ToggleButton) findViewById(R.id.toggleButton);
        backgroundLayout = (RelativeLayout) findViewById(R.id.backgroundImageLayout);
        clearChatLabel = (TextView) findViewById(R.id.clearChatLabel);
        mediaSize = (TextView) findViewById(R.id.tv_media_size);
        blockLabel = (TextView) findViewById(R.id.blockLabel);


        callIcon = (ImageButton) findViewById(R.id.callIcon);
        callIcon.setOnClickListener(this);
        chatIcon = (ImageButton) findViewById(R.id.chatIcon);
        chatIcon.setOnClickListener(this);
        smsIcon = (ImageButton) findViewById(R.id.smsIcon);
        smsIcon.setOnClickListener(this);
        outCallIcon = (ImageButton) findViewById(R.id.outCall);
        outCallIcon.setOnClickListener(this);
        videoIcon = (ImageButton) findViewById(R.id.videoIcon);
        videoIcon.setOnClickListener(this);

        // The placeholder load comes first. loadContactImage below targets the same view again,
        // with the contact name as well, and its result is what remains.
        ImageUtil.loadImage(this, imagePath, profilePhoto, R.drawable.person);
        profileName.setText(contactName);


        // The up arrow enabled here is handled by the android.R.id.home case in
        // onOptionsItemSelected.
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(this.getString(R.string.chatInfo));
            }

        }

        mediaCountLayout.setOnClickListener(this);
        customLabelLayout.setOnClickListener(this);
        backgroundLayout.setOnClickListener(this);
        clearChatLabel.setOnClickListener(this);
        blockLabel.setOnClickListener(this);
        notificationToggle.setOnClickListener(this);


        ImageUtil.loadContactImage(this, imagePath, profilePhoto, contactName);
        profileName.setText(contactName);


        // Only the label is set here. onClick asks BlockContactDb again instead of trusting this
        // text.
        if (BlockContactDb.isBlocked(number)) {
            blockLabel.setText(R.string.unblock_this_contact);
        } else {
            blockLabel.setText(R.string.block_this_contact);
        }

        profileStatus.setText(number);


        TextView phoneNumber = (TextView) findViewById(R.id.phoneNumber);
        phoneNumber.setText(number);

        TextView salamNumber = (TextView) findViewById(R.id.salamNumber);
        salamNumber.setText(number);

        mediaSizeText = DataHelper.getInstance(this).countMediaByNumber(number);
        mediaSize.setText(mediaSizeText);

        // States 1 to 4 pick the online, offline, busy and caution drawables. Any other value,
        // including unknown ones, hides the icon entirely.
        int presenceState = DataHelper.getInstance(this).getSubscriberPresenceState(number);
        switch (presenceState) {
            case 1:
                statusImage.setImageResource(R.drawable.ic_online);
                break;
            case 2:
                statusImage.setImageResource(R.drawable.offline_icon);
                break;
            case 3:
                statusImage.setImageResource(R.drawable.busy_icon);
                break;
            case 4:
                statusImage.setImageResource(R.drawable.falcon_yellow_caution);
                break;
            default:
                statusImage.setVisibility(View.GONE);
                break;
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_contact_details, menu);
        if (!isSavedContact) {
            // Assumes the edit action is the menu's first item. For an unsaved number its icon
            // becomes an add icon, matching the addContact branch below.
            menu.getItem(0).setIcon(this.getResources().getDrawable(R.drawable.ic_add_white_24dp_clipart));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menuEditProfile:
                // For a saved contact, the number is resolved to a contacts row id and the system
                // editor is opened on that row. An id of -1 means no match, and the failure is
                // only logged.
                if (isSavedContact) {
                    String phoneNumber = this.number;
                    Intent intentEdit = new Intent("android.intent.action.EDIT");
                    long contactId = ContactUtils.getContactId(this, phoneNumber);
                    if (contactId != -1L) {
                        intentEdit = new Intent("android.intent.action.EDIT");
                        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                        intentEdit.setData(uri);
                        this.startActivity(intentEdit);
                    } else {
                        AppLog.info(this.getString(R.string.somethingWentWrong));
                    }
                } else {
                    ContactIntents.addContact(this, this.number);
                }

                return true;
            case android.R.id.home:
                this.finish();
                return true;

        }
        // Returning false leaves unhandled items to the framework.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The outgoing-call icon has a listener but performs no action.
            case R.id.outCall:
                break;
            case R.id.smsIcon:
                IntentUtil.sendStartSms(this, number);
                // The SMS screen is started and this screen closes. The chat icon below also just
                // closes this screen.
                finish();
                break;
            case R.id.videoIcon:
                CallLauncher.startVideoCall(this, number);
                break;
            case R.id.callIcon:
                CallLauncher.startAudioCall(this, number);
                break;
            case R.id.chatIcon:
                finish();
                break;
            case R.id.mediaCount:
                // Parses the label text, so it must be a plain integer: "0" shows the toast, and
                // non-numeric text throws NumberFormatException. Any non-zero count opens the
                // media list.
                if (Integer.valueOf(mediaSize.getText().toString()) == 0) {
                    Toast.makeText(this, "No Media Shared", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(this, MediaDetailsActivity.class);
                    intent.putExtra("CONTACT_NUMBER", number);
                    intent.putExtra("CONTACT_NAME", contactName);
                    startActivity(intent);
                }

                break;

            case R.id.backgroundImageLayout:
                Intent backgroundPick = new Intent(this, ChatBackgroundSelectionActivity.class);
                backgroundPick.putExtra("KEY_CHAT_BACKGROUND_PICK_FOR", number);
                startActivity(backgroundPick);
                break;

            case R.id.blockLabel:
                // Blocking and unblocking are sent as broadcasts. The label flips at once without
                // waiting for them to take effect.
                if (BlockContactDb.isBlocked(number)) {
                    BlockContactManager.BlockActions.sendUnblockBroadcast(this, number);
                    Toast.makeText(this, getString(R.string.contact_is_unblocked), Toast.LENGTH_SHORT).show();
                    blockLabel.setText(R.string.block_this_contact);
                } else {
                    BlockContactManager.BlockActions.sendBlockBroadcast(this, number);
                    Toast.makeText(this, getString(R.string.contact_is_blocked), Toast.LENGTH_SHORT).show();
                    blockLabel.setText(R.string.unblock_this_contact);
                }
                break;

            case R.id.toggleButton:
                // Only swaps the background drawable to match the checked state.
                if (notificationToggle.isChecked()) {
                    notificationToggle.setBackground(getResources().getDrawable(R.drawable.toggle_on));
                } else {
                    notificationToggle.setBackground(getResources().getDrawable(R.drawable.toggle_off));
                }

                break;
            case R.id.customLabel:
                Intent intent = new Intent(this, BuddyNotificationsSettingsActivity.class);
                intent.putExtra("CONTACT_NUMBER", number);
                startActivity(intent);
                break;
            case R.id.clearChatLabel:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                alertDialog.setMessage(R.string.are_you_sure_you_want_to_clear_chat);
                alertDialog.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A last message date of 0 or less means there is nothing to clear, so
                        // only an error is logged. Otherwise all messages for the number are
                        // deleted. If any were removed, an empty message carrying the old last
                        // date is inserted and a history-time entry is written for the number.
                        long lastMessageDate = MessageDb.MessageQuery.getLastMessageDate(number);
                        AppLog.debug(lastMessageDate);
                        if (lastMessageDate > 0) {
                            long deletedCount = MessageDb.MessageDeleter.deleteByNumber(number);
                            if (deletedCount > 0) {
                                MessageDb.MessageWriter.insertEmptyMessage(number, lastMessageDate);
                                AppLog.info(getString(R.string.successful));
                                MessageHistoryTimeDb.MessageHistoryTimeWriter.insertMessageHistoryTime(number);
                            } else {
                                AppLog.error("deletion failed");
                                AppLog.info(getString(R.string.failed));
                            }
                        } else {
                            AppLog.error("clearLock chat failed...");
                        }
                        // Reached on every path, so the dialog closes whether or not the clear
                        // succeeded.
                        dialog.dismiss();
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = alertDialog.create();
                dialog.show();
                break;
        }

    }


}
