/*
 * Shows the detail screen for one phone number, which may or may not be a saved contact, and lets
 * the user call, chat, mute, block, report spam, pick a ringtone, view common groups and browse
 * shared media. onCreate binds the views, registers a local broadcast receiver and sends a
 * subscribe request for the number. onResume then reloads the contact row, waiting 700 ms when
 * returning from the contact editor, and calls loadContactData, which fills groups, block label,
 * mute switch, presence and media in that order. The starred flag is shared between the favourite
 * menu item, which only flips it, and onPause, which writes it out. The blocked flag is shared
 * between the receiver, the block click handler and its timers.
 */
package com.elvalio.itelmobiledialer.home;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.account.AccountPrefs;
import com.elvalio.itelmobiledialer.data.AvatarFiles;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.SubscriberPresence;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialogues.MuteDialog;
import com.elvalio.itelmobiledialer.ims.MediaDetails.MediaDetailsActivity;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.model.PhoneNumber;
import com.elvalio.itelmobiledialer.model.PresenceStatus;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.permissions.PermissionResultListener;
import com.elvalio.itelmobiledialer.processor.contactblock.BlockContactManager;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactIntents;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.RingtoneDefaults;
import com.elvalio.itelmobiledialer.xdatabase.BlockContactDb;
import com.elvalio.itelmobiledialer.xdatabase.ContactStore;
import com.elvalio.itelmobiledialer.xdatabase.GroupStore;
import com.elvalio.itelmobiledialer.xdatabase.MessageDb;
import com.elvalio.itelmobiledialer.xdatabase.MessageHistoryTimeDb;
import com.elvalio.itelmobiledialer.xdatabase.SubscriberDb;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One onClick switch handles every view that onCreate registers with this activity as its
 * listener.
 */
public class ContactDetailsActivity extends BaseActivity implements View.OnClickListener {

    ImageView profilePhoto;
    TextView nameView, statusView, noteView, numberView, groupCountView;
    LinearLayout statusBar;
    ImageView videoIcon, callIcon, chatIcon;
    RelativeLayout salamOutLayout;
    LinearLayout notificationLayout, customToneLayout, groupNumberLayout;
    TextView blockContactView, spamReportView;
    SwitchCompat switchButton;
    RecyclerView mediaRecView;
    TextView mediaMessageView;
    RecyclerView recyclerView;
    MediaAdapter mediaAdapter;
    LinearLayoutManager mediaLayoutManager, linearLayoutManager;
    Menu menu;
    Toolbar toolbar;
    /**
     * starred is read from the contact row, flipped by the favourite menu item and persisted only
     * in onPause. fromMessageWindow makes the chat icon close this screen instead of starting a
     * new chat.
     */
    boolean starred, fromMessageWindow;

    /**
     * A null lookupKey means the number has no saved contact. Loading, the favourite item, editing
     * and onPause all branch on it.
     */
    String lookupKey = null;
    Cursor contactCursor;
    /**
     * number is the raw intent extra. normalizedNumber is that number formatted with the user's
     * country code, and it is the form compared against group members, the block list and incoming
     * broadcasts. contactId is set only when the contact row reports a phone number.
     */
    String number, normalizedNumber, displayName, contactId;
    ArrayList<PhoneNumber> phoneNumbers = null, secondaryPhoneNumbers = null;
    ArrayList<String> contactNames = null, contactNameList = null;
    private int counter = 0;
    Cursor mediaCursor;
    /**
     * One player is reused for every in-app ringtone preview. It is reset between previews, and
     * onDestroy releases it and sets it to null.
     */
    MediaPlayer ringtonePlayer = new MediaPlayer();

    /**
     * Maps a row position in the in-app ringtone dialog to a raw resource name. Position 0 is
     * shown as "Ringtone 1", and the map size fixes how many rows the dialog lists.
     */
    final HashMap<Integer, String> ringtoneMap = new HashMap<Integer, String>() {{
        put(0, "ringtone_one");
        put(1, "ringtone_two");
        put(2, "ringtone_three");
        put(3, "ringtone_four");
        put(4, "ringtone_five");
        put(5, "ringtone_six");
        put(6, "ringtone_seven");
        put(7, "ringtone_eight");
    }};

    /**
     * Created together with the activity, so it posts to that thread's looper. onResume uses it to
     * delay the contact reload.
     */
    Handler handler = new Handler();
    /**
     * Set when the edit or add contact screen is opened. The next onResume then waits 700 ms
     * before reloading and clears the flag.
     */
    boolean refreshPending = false;
    /**
     * avatarSizePx holds 60 dp in pixels, computed in onCreate. userCountryCode is read once and
     * used to format numbers for avatar lookup and chat.
     */
    int avatarSizePx, userCountryCode;

    /**
     * Listens for both local actions registered in onCreate. One intent can carry several of the
     * checked extras, so the call_finish test stands apart from the number and block tests.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            // A finished call triggers a status resend, whatever else the intent carries.
            if (null != bundle && bundle.containsKey("call_finish"))
                IntentUtil.sendChangeStatus(ContactDetailsActivity.this);

            if (null != bundle) {
                if (bundle.containsKey("KEY_NUMBER")) {
                    String number = bundle.getString("KEY_NUMBER");

                    // Presence is refreshed only for an update about this contact, compared in
                    // normalized form. An update for any other number is ignored.
                    if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(normalizedNumber) &&
                            number.equals(normalizedNumber))
                        updatePresenceStatus();

                } else {
                    // An intent without KEY_NUMBER may report a block change. Setting blocked here
                    // is what lets the timers started by the block button dismiss their progress
                    // dialog early.
                    if (intent.getBooleanExtra("contact_blocked", false)) {
                        blocked = true;
                        blockContactView.setText(getString(R.string.unblock_this_contact));
                    } else if (intent.getBooleanExtra("contact_unblocked", false)) {
                        blocked = false;
                        blockContactView.setText(getString(R.string.block_this_contact));
                    }
                }
            }

        }
    };

    /**
     * Names of the groups that contain this number. loadContactData clears and rebuilds them
     * together with commonGroupCount and groupNameArray.
     */
    ArrayList<String> groupNames = new ArrayList<String>();
    int commonGroupCount = 0;
    ArrayList<MediaItem> mediaItems = new ArrayList<>();
    CharSequence[] groupNameArray;
    /**
     * Written by the receiver and the block click handler, and read by the Timer tasks on their
     * own thread.
     */
    boolean blocked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.salam_user_account_detail);

        userCountryCode = UserSession.getCountryCode();
        // The lookup key is optional. A number is required, and the flag defaults to false when
        // absent.
        lookupKey = getIntent().getStringExtra("KEY_LOOKUP_KEY");
        number = getIntent().getStringExtra("KEY_NUMBER");
        fromMessageWindow = getIntent().getBooleanExtra("FROM_MESSAGE_WINDOW", false);

        // Without a number there is nothing to show, so the activity closes before any view is
        // bound or any subscribe request is sent.
        if (number == null) {
            finish();
            return;
        }

        if (lookupKey != null) {
            Log.e("lookup", lookupKey);
        }
        Log.e("lookupNumber", number);
        // Computed once here, so every later comparison uses the same country code.
        normalizedNumber = NumberFormatter.formatNumber(number, UserSession.getCountryCode());

        profilePhoto = (ImageView) findViewById(R.id.profilePhoto);
        nameView = (TextView) findViewById(R.id.name);
        statusView = (TextView) findViewById(R.id.status);
        noteView = (TextView) findViewById(R.id.note);
        numberView = (TextView) findViewById(R.id.tvNumber);
        statusBar = (LinearLayout) findViewById(R.id.statusBar);
        videoIcon = (ImageView) findViewById(R.id.videoIcon);
        callIcon = (ImageView) findViewById(R.id.callIcon);
        chatIcon = (ImageView) findViewById(R.id.chatIcon);

        salamOutLayout = (RelativeLayout) findViewById(R.id.salamOutLayout);
        notificationLayout = (LinearLayout) findViewById(R.id.notificationLayout);
        customToneLayout = (LinearLayout) findViewById(R.id.customToneLayout);
        groupNumberLayout = (LinearLayout) findViewById(R.id.groupNumberlayout);
        blockContactView = (TextView) findViewById(R.id.blockContact);
        spamReportView = (TextView) findViewById(R.id.spamReport);
        switchButton = (SwitchCompat) findViewById(R.id.switchButton);
        mediaRecView = (RecyclerView) findViewById(R.id.recView);
        groupCountView = (TextView) findViewById(R.id.groupCount);
        mediaMessageView = (TextView) findViewById(R.id.mediaMessage);
        // The "no media" text is visible by default until loadMediaItems finds at least one file.
        mediaMessageView.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) findViewById(R.id.rv);

        linearLayoutManager = new LinearLayoutManager(this);

        videoIcon.setOnClickListener(this);
        callIcon.setOnClickListener(this);
        chatIcon.setOnClickListener(this);

        salamOutLayout.setOnClickListener(this);
        notificationLayout.setOnClickListener(this);
        customToneLayout.setOnClickListener(this);
        groupNumberLayout.setOnClickListener(this);
        blockContactView.setOnClickListener(this);
        spamReportView.setOnClickListener(this);
        switchButton.setOnClickListener(this);


        // An encryption state of 0 hides the whole encryption details block.
        if (NumberFormatter.getEncryptionState() == 0) {
            findViewById(R.id.encryptionDetailsContainer).setVisibility(View.GONE);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is hidden so the name shows only in nameView, and the up arrow is handled as
        // android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setAlpha((float) 0.8);

        // One receiver covers both actions, and onDestroy unregisters it from the same manager.
        IntentFilter intentFilter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        intentFilter.addAction("com.elvalio.dialer.broadcastfromdialer");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);

        float scale = this.getResources().getDisplayMetrics().density;
        // Converts 60 dp to pixels, with +0.5 rounding to the nearest pixel. At density 2.0 this
        // gives 120. At density 1.5 it gives (int)(90.5) = 90.
        avatarSizePx = (int) (60 * scale + 0.5f);

        // Sent with the raw number rather than the normalized one.
        IntentUtil.sendSubscribeForNumber(this, number);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. Releasing and nulling the player makes the
        // later null checks skip it.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The delay is 0 normally, or 700 ms once after the edit flow. For example, after
        // returning from the contact editor the reload runs 700 ms later and the flag is cleared
        // at once.
        long delay = 0;
        if (refreshPending) {
            delay = 700;
            refreshPending = false;
        }

        // Runs on the handler's thread after the delay. It first tells the message screen to
        // refresh its top bar, then reloads the contact and everything that depends on it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intentForMessageActivity = new Intent("com.elvalio.itelmobiledialer.messageintent");
                    intentForMessageActivity.putExtra("TOP_BAR_INFO_CHANGED", true);
                    LocalBroadcastManager.getInstance(ContactDetailsActivity.this)
                            .sendBroadcast(intentForMessageActivity);

                    if (lookupKey != null) {
                        // Re-queried on every resume, so edits made in the contact editor show up
                        // here.
                        contactCursor = ContactLookup.queryByLookupKey(ContactDetailsActivity.this, lookupKey);

                        // A key that no longer resolves, for example because the contact was
                        // deleted, closes the screen. The cursor is closed first when it exists.
                        if (contactCursor == null || !contactCursor.moveToFirst() || contactCursor.getCount() == 0) {
                            if (contactCursor != null) {
                                contactCursor.close();
                            }
                            finish();
                        } else {
                            String useDefaultPhoto = null;

                            if (contactCursor.moveToFirst()) {
                                displayName = contactCursor.getString(contactCursor.getColumnIndex(
                                        ContactsContract.Contacts.DISPLAY_NAME));
                                // The HAS_PHONE_NUMBER column is read into useDefaultPhoto. The
                                // avatar and contactId are loaded only when it equals "1".
                                useDefaultPhoto = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                                starred = (contactCursor.getInt(contactCursor
                                        .getColumnIndex(ContactsContract.Contacts.STARRED)) == 1);
                            }
                            // This may run before the menu exists, in which case it does nothing
                            // and onCreateOptionsMenu applies the star later.
                            showFavourite();

                            nameView.setText(displayName);

                            if (useDefaultPhoto != null && useDefaultPhoto.equals("1")) {
                                contactId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                                String globalContact = NumberFormatter.formatNumber(number, userCountryCode);
                                // The avatar source is looked up by the formatted number, first
                                // from AvatarFiles and then from DialerCache.labels when that
                                // returns null.
                                String avatarUrl = AvatarFiles.getAvatarPath(ContactDetailsActivity.this, globalContact);

                                if (avatarUrl == null)
                                    avatarUrl = DialerCache.labels.get(globalContact);

                                ImageUtil.loadAvatar(ContactDetailsActivity.this, avatarUrl, profilePhoto, nameView.getText().toString());
                            }
                            numberView.setText(number);
                            // The cursor is closed before loadContactData, which opens and closes
                            // its own media cursor.
                            contactCursor.close();
                            loadContactData();
                        }
                    } else {
                        // For an unsaved number, the number stands in as the name and contactId
                        // stays null.
                        nameView.setText(number);
                        loadContactData();
                    }

                } catch (Exception e) {
                    finish();
                }
            }
        }, delay);
        // Sent straight away on each resume, not after the delay.
        IntentUtil.sendChangeStatus(this);

    }

    @Override
    public void onPause() {
        super.onPause();

        // The star is written on every pause, so a favourite toggle takes effect when the screen
        // leaves the foreground. The provider update matches rows by LOOKUP_KEY, and the app's own
        // store is updated in step. Unsaved numbers write nothing.
        ContentValues contentValues = new ContentValues();
        if (lookupKey != null) {
            if (starred) {
                contentValues.put(ContactsContract.Contacts.STARRED, 1);
                ContactStore.FavouriteWriter.markFavourite(lookupKey);
            } else {
                contentValues.put(ContactsContract.Contacts.STARRED, 0);
                ContactStore.ContactWriter.removeFavourite(lookupKey);
            }

            getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, contentValues,
                    ContactsContract.Contacts.LOOKUP_KEY + "= ?", new String[]{lookupKey});
        }

    }

    /**
     * Scans every group's member list for normalizedNumber, so the cost is groups times members.
     * Then it sets the block label, mute switch, presence and media.
     */
    private void loadContactData() {
        groupNames.clear();
        commonGroupCount = 0;
        ArrayList<String> groupIds = GroupStore.GroupQuery.getGroupIds();

        for (int i = 0; i < groupIds.size(); i++) {
            String[] groupMembers = DataHelper.getInstance(this).getGroupMemberNumbers(groupIds.get(i));
            for (int j = 0; j < groupMembers.length; j++) {
                // Member numbers must be stored in the same normalized form for a match. A group
                // listing the number twice adds its name twice and counts twice.
                if (groupMembers[j].equals(normalizedNumber)) {
                    // The stored group name carries extra data after this separator
                    groupNames.add(DataHelper.getInstance(this)
                            .getGroupName(groupIds.get(i)).split("_:::\\*:::_")[0]);
                    // Kept equal to groupNames.size(), which the array copy below relies on.
                    commonGroupCount++;
                }
            }

        }

        // The array is only rebuilt when there is at least one match. With zero matches the group
        // click shows a toast instead of reading it.
        if (commonGroupCount > 0) {
            groupNameArray = new CharSequence[commonGroupCount];
            for (int i = 0; i < commonGroupCount; i++) {
                Log.e("ccount", Integer.toString(i));
                groupNameArray[i] = groupNames.get(i);
            }
        }


        groupCountView.setText(Integer.toString(commonGroupCount));

        // Looked up by the normalized number. Only the unblocked branch clears the compound
        // drawables on the name.
        if (BlockContactDb.isBlocked(normalizedNumber)) {
            blockContactView.setText(R.string.unblock_this_contact);
        } else {
            nameView.setCompoundDrawables(null, null, null, null);
            blockContactView.setText(R.string.block_this_contact);
        }

        // A stored value of -1 is treated as no mute. Any other value is an end time in
        // milliseconds.
        if (PrefsStore.getLong(number + "RING_MUTE_STATUS") != -1) {
            boolean mute = false;

            String notificationMuteStatus = number + "NOTIFICATION_MUTE_STATUS";
            String ringMuteStatus = number + "RING_MUTE_STATUS";

            // An expired mute is cleared
            if (PrefsStore.getLong(ringMuteStatus) < System.currentTimeMillis()) {
                PrefsStore.remove(notificationMuteStatus);
                PrefsStore.remove(ringMuteStatus);
                mute = false;
            } else {
                mute = true;
            }

            // The switch reads as notifications on, so a muted number leaves it unchecked. For
            // example, a mute ending one hour from now shows unchecked, and one that ended a
            // minute ago is removed and shows checked.
            if (mute) {
                switchButton.setChecked(false);
            } else {
                switchButton.setChecked(true);
            }
        } else {
            switchButton.setChecked(true);
        }

        // Presence and media come last because they do not depend on the group or mute state.
        updatePresenceStatus();
        loadMediaItems();
    }

    /**
     * Also called by the receiver when a presence update for this number arrives. Both reads use
     * the buddy id derived from the raw number.
     */
    private void updatePresenceStatus() {
        String buddy_id = NumberFormatter.toBuddyId(number);

        String presenceNote = SubscriberDb.SubscriberQuery.getPresenceNote(buddy_id);
        // The note row is hidden when the note is null or empty.
        if (presenceNote != null && !TextUtils.isEmpty(presenceNote)) {
            noteView.setVisibility(View.VISIBLE);
            noteView.setText(presenceNote);
        } else {
            noteView.setVisibility(View.GONE);
        }

        PresenceStatus presenceStatus = SubscriberPresence.getStatus(buddy_id);

        // Offline shows the last seen text when known, and "offline" otherwise. Any status outside
        // the four cases leaves the previous text unchanged.
        switch (presenceStatus) {
            case Online:
                statusView.setText(getString(R.string.online));
                break;
            case Busy:
                statusView.setText(getString(R.string.busy));
                break;
            case Away:
                statusView.setText(getString(R.string.away));
                break;
            case Offline:
                String lastSeenTime = SubscriberPresence.getLastSeen(ContactDetailsActivity.this, buddy_id);
                if (lastSeenTime == null) {
                    statusView.setText(getString(R.string.offline));
                } else {
                    statusView.setText(lastSeenTime);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chains three permission requests. Each one is made only after the previous one is granted,
     * and any denial shows the same toast and stops the chain. Only when all three are granted is
     * a call started to normalizedNumber: "video" and "audio" pick their own call, and any other
     * value starts a paid call.
     */
    private void checkPermissionAndOpen(final String callType) {
        PermissionHelper.PermissionManager.with(ContactDetailsActivity.this).request(ContactDetailsActivity.this, new PermissionResultListener() {
            @Override
            public void onGranted() {
                PermissionHelper.DialPermissionChecker.with(ContactDetailsActivity.this).request(ContactDetailsActivity.this, new PermissionResultListener() {
                    @Override
                    public void onGranted() {
                        PermissionHelper.CallPermissionChecker.with(ContactDetailsActivity.this).request(ContactDetailsActivity.this, new PermissionResultListener() {
                            @Override
                            public void onGranted() {
                                if (callType.equals("video")) {
                                    IntentUtil.sendStartVideoCall(ContactDetailsActivity.this, normalizedNumber);
                                } else if (callType.equals("audio")) {
                                    IntentUtil.sendStartCall(ContactDetailsActivity.this, normalizedNumber);
                                } else {
                                    IntentUtil.sendStartPaidCall(ContactDetailsActivity.this, normalizedNumber);
                                }
                            }

                            @Override
                            public void onDenied() {
                                Toast.makeText(ContactDetailsActivity.this, R.string.permission_denied, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onDenied() {
                        Toast.makeText(ContactDetailsActivity.this, R.string.permission_denied, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onDenied() {
                Toast.makeText(ContactDetailsActivity.this, R.string.permission_denied, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so that showFavourite can reach the favourite item later.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_contact_details, menu);
        showFavourite();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The favourite item says what a press does with the star read from the contact; only a saved
     * contact has a star (onPause writes it back by lookup key).
     */
    private void showFavourite() {
        // Nothing happens until the menu has been created.
        MenuItem favourite = menu == null ? null : menu.findItem(R.id.menuFavourite);
        if (favourite != null) {
            favourite.setVisible(lookupKey != null);
            favourite.setTitle(starred ? R.string.remove_from_favourites : R.string.add_to_favourites);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menuFavourite:
                // Changes only the in-memory flag and the menu title. onPause persists it.
                starred = !starred;
                showFavourite();
                return true;
            case R.id.menuEditProfile:
                // Makes the reload on return wait 700 ms.
                refreshPending = true;
                // An unsaved number opens the add-contact flow seeded with the raw number. A saved
                // one opens the editor with its lookup key and contactId, which is null when the
                // contact reported no phone number.
                if (lookupKey == null) {
                    ContactIntents.addContact(ContactDetailsActivity.this, number);
                } else {
                    AppLog.debug(number);
                    ContactIntents.editContact(ContactDetailsActivity.this, lookupKey, contactId);
                }
                return true;
        }
        // Any other item is reported as not handled.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.videoIcon:
                checkPermissionAndOpen("video");
                break;
            case R.id.callIcon:
                checkPermissionAndOpen("audio");
                break;
            case R.id.chatIcon:

                // When opened from the message window, finishing returns to that chat instead of
                // starting another one.
                final String recipient = normalizedNumber;
                if (NumberFormatter.isChatAvailable(this)) {
                    if (fromMessageWindow) {
                        finish();
                    } else {
                        // The recipient is already normalized, but it is formatted again with the
                        // user's country code before the chat starts.
                        IntentUtil.sendStartIms(this, NumberFormatter.formatNumber(recipient, userCountryCode));
                    }
                } else {
                    NumberFormatter.showChatUnavailable(this);
                }
                break;

            case R.id.salamOutLayout:
                checkPermissionAndOpen("paid");
                break;
            case R.id.customToneLayout:
                // Offers two sources. Choice 0 opens the system picker with request code 12,
                // preselecting the number's saved URI or the default. Choice 1 opens the in-app
                // list of raw tones.
                AlertDialog.Builder builder = new AlertDialog.Builder(ContactDetailsActivity.this);
                builder.setItems(new CharSequence[]{getString(R.string.phone_ringtone), getString(R.string.salam_ringtone)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent ringtone = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                            ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(AccountPrefs.getStringPref((number + "RINGTONE_URI"), RingtoneDefaults.getDefaultUri())));
                            Log.e("ringtone picker", Uri.parse(AccountPrefs.getStringPref(number + "RINGTONE_URI", RingtoneDefaults.getDefaultUri())).toString());
                            ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                            ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                            startActivityForResult(ringtone, 12);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ContactDetailsActivity.this);

                            // Builds labels from the map size, for example "Ringtone 1" through
                            // "Ringtone 8" for eight entries.
                            CharSequence[] ringtoneNames = new CharSequence[ringtoneMap.size()];

                            for (int i = 0; i < ringtoneMap.size(); i++) {
                                ringtoneNames[i] = "Ringtone " + Integer.toString(i + 1);
                            }
                            builder.setTitle(getString(R.string.select_salam_Ringtone));
                            // Records every tapped row. A final list is used because the anonymous
                            // listeners cannot reassign a local variable.
                            final ArrayList<Integer> selectedIndex = new ArrayList<>();

                            // -1 starts with no row checked. Each tap stops and resets the player
                            // before setting a new source, since setDataSource needs a player in
                            // its reset state.
                            builder.setSingleChoiceItems(ringtoneNames, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (ringtonePlayer != null) {
                                            if (ringtonePlayer.isPlaying()) ringtonePlayer.stop();
                                            ringtonePlayer.reset();
                                        }
                                        ringtonePlayer.setDataSource(ContactDetailsActivity.this,
                                                Uri.parse("android.resource://" + getPackageName() + "/raw/"
                                                        + ringtoneMap.get(which)));
                                        // The index is recorded before prepare, so it is kept even
                                        // if prepare throws.
                                        selectedIndex.add(which);
                                        ringtonePlayer.prepare();
                                        ringtonePlayer.start();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Saves the last tapped row under the number's ringtone key, the same
                            // key the system picker writes. For example, tapping rows 2 then 5
                            // saves the URI ending in "ringtone_six". With no tap nothing is
                            // saved.
                            builder.setPositiveButton(ContactDetailsActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (ringtonePlayer != null) {
                                        if (ringtonePlayer.isPlaying()) ringtonePlayer.stop();
                                        ringtonePlayer.reset();
                                    }
                                    // The last previewed tone is the one saved
                                    if (selectedIndex.size() > 0) {
                                        AccountPrefs.setString(number + "RINGTONE_URI", "android.resource://" + getPackageName() + "/raw/" + ringtoneMap.get(selectedIndex.get(selectedIndex.size() - 1)));
                                        Log.e("path", "android.resource://" + getPackageName() + "/raw/" + ringtoneMap.get(selectedIndex.get(selectedIndex.size() - 1)));
                                    }
                                }
                            });
                            // Dismiss and cancel both stop and reset the player, so a preview
                            // never keeps playing after the list closes.
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (ringtonePlayer != null) {
                                        if (ringtonePlayer.isPlaying()) ringtonePlayer.stop();
                                        ringtonePlayer.reset();
                                    }
                                }
                            });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (ringtonePlayer != null) {
                                        if (ringtonePlayer.isPlaying()) ringtonePlayer.stop();
                                        ringtonePlayer.reset();
                                    }
                                }
                            });
                            builder.show();
                        }
                    }
                });

                builder.show();
                break;
            case R.id.groupNumberlayout:
                // The names and groupNameArray come from the same loadContactData pass.
                if (groupNames != null && groupNames.size() > 0) {
                    AlertDialog.Builder groupDialog = new AlertDialog.Builder(this);
                    // Selecting a group only reaches onGroupSelected.
                    groupDialog.setItems(groupNameArray, (di, i) -> onGroupSelected(di, i));
                    groupDialog.show();
                } else {
                    Toast.makeText(this, R.string.no_common_groups_found, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.blockContact:
                // A non-cancellable progress dialog blocks the screen while the block change is
                // broadcast.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getResources().getString(R.string.please_wait));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // The progress dialog stays until the block state changes or two seconds pass
                if (BlockContactDb.isBlocked(normalizedNumber)) {
                    // Currently blocked, so an unblock is sent and blocked is set true as the
                    // waiting state. The timer first runs at 100 ms and then every second. It
                    // dismisses the dialog once the receiver reports the unblock (blocked becomes
                    // false) or once more than 2000 ms have passed. With no broadcast, the ticks
                    // at about 100, 1100 and 2100 ms mean it closes at the third.
                    blocked = true;
                    BlockContactManager.BlockActions.sendUnblockBroadcast(this, normalizedNumber);
                    final Timer timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        long currentTimeMillis = System.currentTimeMillis();

                        public void run() {
                            AppLog.debug("tick : " + (System.currentTimeMillis() - currentTimeMillis));
                            if (blocked && (System.currentTimeMillis() - currentTimeMillis) <= 2000) {
                            } else {
                                if (dialog != null) {
                                    dialog.dismiss();
                                    timer.cancel();
                                }
                            }
                        }
                    }, 100, 1000);


                } else {
                    // Not blocked, so a block is sent and blocked is set false. The timer
                    // dismisses the dialog once the receiver reports the block (blocked becomes
                    // true) or once more than 2000 ms have passed, using the same tick schedule as
                    // above.
                    BlockContactManager.BlockActions.sendBlockBroadcast(this, normalizedNumber);
                    blocked = false;
                    final Timer timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        long currentTimeMillis = System.currentTimeMillis();

                        public void run() {
                            AppLog.debug("tick : " + (System.currentTimeMillis() - currentTimeMillis));
                            if (blocked || (System.currentTimeMillis() - currentTimeMillis) > 2000) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                    timer.cancel();
                                }
                            }

                        }
                    }, 100, 1000);
                }

                // After two seconds the label is re-read from BlockContactDb, whether or not a
                // broadcast arrived.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (BlockContactDb.isBlocked(normalizedNumber)) {
                            blockContactView.setText(getString(R.string.unblock_this_contact));
                        } else {
                            blockContactView.setText(getString(R.string.block_this_contact));
                        }

                    }
                }, 2000);
                break;

            case R.id.spamReport:
                // After confirmation, the number is blocked if it is not already. Then, if it has
                // message history, its messages are deleted and the app restarts on the dashboard.
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setMessage(R.string.are_you_sure_you_want_to_report_this_as_spam);
                alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!BlockContactDb.isBlocked(normalizedNumber)) {
                            BlockContactManager.BlockActions.sendBlockBroadcast(ContactDetailsActivity.this,
                                    normalizedNumber);
                        }
                        // The value from getLastMessageDate is kept in lastMessageId. Only a
                        // positive value goes on to deletion, and the same value is passed to
                        // insertEmptyMessage.
                        long lastMessageId = MessageDb.MessageQuery.getLastMessageDate(number);
                        AppLog.debugValue(lastMessageId);
                        if (lastMessageId > 0) {
                            boolean result = MessageDb.MessageDeleter.deleteByNumber(number) > 0;
                            // Only a delete that removed at least one row goes on. It then inserts
                            // the empty message, clears the DataHelper copy, records the history
                            // time and relaunches the dashboard.
                            if (result) {
                                MessageDb.MessageWriter.insertEmptyMessage(number, lastMessageId);
                                DataHelper.getInstance(ContactDetailsActivity.this).deleteMessagesByNumber(number);
                                MessageHistoryTimeDb.MessageHistoryTimeWriter.insertMessageHistoryTime(number);
                                AppLog.showMessage(ContactDetailsActivity.this.getString(R.string.successful));
                                Intent intent = new Intent(ContactDetailsActivity.this, DashboardActivity.class);
                                // NEW_TASK together with CLEAR_TASK empties the back stack, so the
                                // dashboard becomes the only activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                AppLog.debug("deletion failed");
                                AppLog.showMessage(ContactDetailsActivity.this.getString(R.string.failed));
                            }

                        } else {
                            AppLog.debug("clearLock chat failed...");
                        }
                        dialog.dismiss();
                    }
                });

                alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                AlertDialog deleteDialog = alertDialog.create();
                deleteDialog.show();
                break;

            case R.id.switchButton:
                // A stored mute, expired or not, is cleared by a tap and the switch turns on.
                // Otherwise MuteDialog is given both keys, and when it closes the switch reflects
                // whether a ring mute was stored. So closing it without choosing leaves the switch
                // on.
                long muteRingStatus = PrefsStore.getLong(number + "RING_MUTE_STATUS");
                if (muteRingStatus != -1) {
                    PrefsStore.remove(number + "RING_MUTE_STATUS");
                    PrefsStore.remove(number + "NOTIFICATION_MUTE_STATUS");
                    switchButton.setChecked(true);
                } else {
                    MuteDialog dialogue = new MuteDialog(ContactDetailsActivity.this, number + "RING_MUTE_STATUS", number + "NOTIFICATION_MUTE_STATUS");
                    dialogue.show();
                    dialogue.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            long muteRingStatus = PrefsStore.getLong(number + "RING_MUTE_STATUS");
                            if (muteRingStatus != -1) {
                                switchButton.setChecked(false);
                            } else {
                                switchButton.setChecked(true);
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Receives the selected group from the common-groups dialog and only writes a log line.
     */
    private static void onGroupSelected(DialogInterface di, int i) {
        Log.e("ok", "ok");
    }

    /**
     * Reads the activity's mediaItems list directly. loadMediaItems refills that list and then
     * builds a new adapter, so no change notifications are sent.
     */
    public final class MediaAdapter extends RecyclerView.Adapter {

        LayoutInflater inflater;

        public MediaAdapter() {
            inflater = LayoutInflater.from(ContactDetailsActivity.this);
        }

        @Override
        public final int getItemCount() {
            // The count follows mediaItems, which holds only items whose file existed at load
            // time.
            return mediaItems.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.salam_user_media_content, parent, false);
            return new MediaViewHolder(v);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MediaViewHolder mediaViewHolder = (MediaViewHolder) holder;


            // Audio shows a fixed icon. Images and videos are loaded from their file path with
            // centre crop, and the error drawable appears if loading fails.
            if (mediaItems.get(position).mimeType == MimeType.Audio) {
                mediaViewHolder.imageView.setImageResource(R.drawable.music_icon);
            } else {
                com.bumptech.glide.Glide.with(ContactDetailsActivity.this)
                        .load(mediaItems.get(position).filePath)
                        .centerCrop().dontAnimate().error(R.drawable.invalid_image_file)
                        .into(mediaViewHolder.imageView);

                // The play overlay is set both ways because holders are recycled between
                // positions.
                if (mediaItems.get(position).mimeType == MimeType.Video) {
                    mediaViewHolder.videoPlayIcon.setVisibility(View.VISIBLE);
                } else {
                    mediaViewHolder.videoPlayIcon.setVisibility(View.GONE);
                }
            }
        }

        public final class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView imageView, videoPlayIcon;


            public MediaViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.image);
                videoPlayIcon = (ImageView) itemView.findViewById(R.id.video_play);

                // Only the image is clickable, not the whole item view.
                imageView.setOnClickListener(this);
            }

            /**
             * Any thumbnail opens MediaDetailsActivity for the whole contact, passing the number
             * and name but not the tapped position.
             */
            @Override
            public final void onClick(View v) {
                try {
                    Intent i = new Intent(ContactDetailsActivity.this, MediaDetailsActivity.class);
                    i.putExtra("CONTACT_NUMBER", number);
                    i.putExtra("CONTACT_NAME", displayName);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Queries by the raw number. Only image, audio and video rows whose file still exists become
     * items. The cursor is then closed, and either the horizontal list or the "no media" text is
     * shown.
     */
    private void loadMediaItems() {
        mediaCursor = DataHelper.getInstance(this).getPlayableMediaByNumber(number);
        mediaItems.clear();

        if (mediaCursor != null && mediaCursor.moveToFirst()) {
            do {
                MimeType mimeType = MimeTypeResolver.resolve(mediaCursor.getString(mediaCursor.getColumnIndex("mime_type")));

                // Only media whose file is still on disk is listed
                if (mimeType == MimeType.Image || mimeType == MimeType.Audio || mimeType == MimeType.Video) {
                    // The path column is read again here, and MediaItem reads it once more when
                    // the row is kept.
                    File file = new File(mediaCursor.getString(mediaCursor.getColumnIndex("filepath")));
                    if (file.exists()) {
                        mediaItems.add(new MediaItem(mediaCursor));
                    }
                }
            } while (mediaCursor.moveToNext());
        }
        if (mediaCursor != null) {
            mediaCursor.close();
        }

        // For example, three playable rows with one file deleted give two items, so the list is
        // shown and the text hidden.
        if (mediaItems.size() > 0) {
            mediaAdapter = new MediaAdapter();
            mediaLayoutManager = new LinearLayoutManager(this);
            mediaRecView.setAdapter(mediaAdapter);
            mediaRecView.setLayoutManager(mediaLayoutManager);
            // Orientation is set after attaching the manager, so the strip scrolls horizontally.
            mediaLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mediaRecView.setVisibility(View.VISIBLE);
            mediaMessageView.setVisibility(View.GONE);
        } else {
            mediaMessageView.setVisibility(View.VISIBLE);
            mediaRecView.setVisibility(View.GONE);
        }
    }

    /**
     * Copies one cursor row into fields. It must be built before the cursor moves or closes. The
     * adapter reads only filePath and mimeType.
     */
    final class MediaItem {
        String content, filePath, callerId;
        long date;
        int deliveryStatus, type;
        MimeType mimeType;

        /**
         * Column names must match those returned by getPlayableMediaByNumber.
         */
        public MediaItem(Cursor cursor) {
            content = cursor.getString(cursor.getColumnIndex("content"));
            filePath = cursor.getString(cursor.getColumnIndex("filepath"));
            date = cursor.getLong(cursor.getColumnIndex("date"));
            deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
            type = cursor.getInt(cursor.getColumnIndex("type"));
            callerId = cursor.getString(cursor.getColumnIndex("callerid"));
            mimeType = MimeTypeResolver.resolve(cursor.getString(cursor.getColumnIndex("mime_type")));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("ringtone path", "on activity result");
        // Request code 12 is the system ringtone picker opened from the custom tone dialog. Any
        // other code goes to the superclass.
        if (requestCode == 12) {
            Log.e("ringtone path", "on request code");
            if (resultCode == RESULT_OK) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // The picked URI is stored under the same per-number key the in-app list uses, so
                // whichever was chosen last is kept. A null URI leaves the saved value unchanged
                // and shows a message.
                if (uri != null) {
                    String ringtonePath = uri.toString();
                    Log.e("ringtone path", ringtonePath);
                    AccountPrefs.setString(number + "RINGTONE_URI", ringtonePath);
                } else {
                    AppLog.showMessage("null uri");
                }
            } else {
                // Any result other than RESULT_OK, including the user backing out, shows a message
                // and saves nothing.
                AppLog.showMessage("Error");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
