/*
 * Receives content shared from other apps and sends it as a message to recipients picked from
 * recent conversations and contacts. onCreate turns an ACTION_SEND or ACTION_SEND_MULTIPLE intent
 * into either sharedText or a list of absolute file paths in sharedFiles, before any recipient can
 * be tapped. onResume starts loader 1101 for recent conversations. Its result supplies
 * loaderNumbers, and only then is loader 1120 started, so the contact list leaves out numbers that
 * already have a conversation. The adapters and the selected-contact strip share selectionMap,
 * selectedNumbers and selectedContacts as one selection state. Confirming the dialog calls
 * sendToContact for each recipient and then finishShare.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.data.AvatarFiles;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionListener;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.elvalio.itelmobiledialer.util.EventBroadcaster;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.xdatabase.ContactStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the loader callback for both cursors and as the ContactSelectionListener that the
 * selected-contact strip reports to.
 */
public class ShareDataFromExternalAppActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, ContactSelectionListener {
    Toolbar toolbar;
    LinearLayoutManager layoutManager;
    LinearLayoutManager contactLayoutManager;
    LinearLayoutManager recentLayoutManager;
    RecentChatAdapter recentAdapter;
    LinearLayoutManager selectedLayoutManager;
    CursorContactAdapter cursorAdapter;
    RecyclerView selectedPeople;
    RecyclerView recentList;
    RecyclerView salamList;
    ImageView fab;
    TextView recentTag;
    SelectedContactAdapter selectedAdapter;
    /**
     * Recipients to send to, in the order they were picked; getSelectedContacts hands out this
     * same list, and SelectedContactAdapter reads it directly by position.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<>();
    /**
     * Starts true and is not reassigned here, so a row tap goes straight to a one-recipient
     * confirmation, and each send then opens that chat screen.
     */
    boolean openConversation = true;
    boolean isGroupMessage = false;
    ArrayList<String> pendingNumbers = new ArrayList<>();

    Cursor recentCursor = null;
    Cursor contactCursor = null;
    /**
     * Holds one entry per contact cursor row, filled with false when the contact cursor arrives
     * and set by taps on contact rows.
     */
    ArrayList<Boolean> checkedStates = new ArrayList<>();
    /**
     * When this is non-empty, sendToContact sends it and ignores sharedFiles.
     */
    String sharedText;
    /**
     * Absolute paths of the files to send; onCreate creates it empty before parsing the intent.
     */
    ArrayList<String> sharedFiles;
    /**
     * Keyed by normalized number or group id. A non-null value (100) marks the key as selected;
     * deselection stores null instead of removing the key, so every check tests get() != null.
     */
    HashMap<String, Integer> selectionMap = new HashMap<>();
    DebugLogger logger = new DebugLogger("forwardMessageLog");
    /**
     * Numbers taken from the recent-conversation cursor; the contact query excludes them.
     */
    ArrayList<String> loaderNumbers = new ArrayList<>();
    /**
     * Increases on each recent-row bind and is used only in a log line.
     */
    private int renderCount = 0;
    /**
     * Keys of the current selection, kept alongside selectedContacts and selectionMap.
     */
    ArrayList<String> selectedNumbers = new ArrayList<>();
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Cursor cursor = data;

        if (loader.getId() == 1120) {
            if (cursor != null && !cursor.isClosed()) {
                // A new adapter replaces the one made in onCreate; removeContact and onLoaderReset
                // then reach this instance through the field.
                cursorAdapter = new CursorContactAdapter();
                salamList.setAdapter(cursorAdapter);
                salamList.setLayoutManager(contactLayoutManager);
                cursorAdapter.cursor = cursor;
                salamList.setNestedScrollingEnabled(false);
                contactCursor = cursor;
                // Adds one false entry per row, so index i matches cursor row i; a cursor of 5
                // rows adds 5 entries.
                for (int i = 0; i < contactCursor.getCount(); i++) {
                    checkedStates.add(false);
                }
            }

        } else if (loader.getId() == 1101) {
            if (cursor != null && !cursor.isClosed()) {
                recentCursor = cursor;
                // The recent adapter from onCreate is reused. Only its cursor is swapped, and
                // notifyDataSetChanged rebinds the rows.
                recentList.setAdapter(recentAdapter);
                recentList.setLayoutManager(recentLayoutManager);
                recentAdapter.cursor = cursor;
                recentAdapter.notifyDataSetChanged();
                recentList.setNestedScrollingEnabled(false);
                // Walks every row and keeps each non-null number. moveToFirst only confirms the
                // cursor has a row; moveToPosition(i) then selects row i. Three rows with one null
                // number yield two entries.
                for (int i=0; i<recentCursor.getCount(); i++){
                    if (recentCursor.moveToFirst()){
                        recentCursor.moveToPosition(i);
                        String number = recentCursor.getString(recentCursor.getColumnIndex("number"));
                        if (number!=null){
                            loaderNumbers.add(number);
                            Log.e("for_dana", number);
                        }
                    }
                }
                // initLoader reuses a loader already registered under an id, so a later delivery
                // from 1101 redelivers the existing contact cursor and does not rebuild the query.
                LoaderManager.getInstance(this).initLoader(1120, null, this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_member_selection_layout_chat);

        startService(new Intent(this, DialerService.class));

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        sharedFiles = new ArrayList<>();
        Log.w("ShareExternalData", "handleDataFromOtherApps: Type :" + type);
        // A single item arrives either as EXTRA_TEXT or as one EXTRA_STREAM URI.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // a text file comes as a stream with no text: it is sent as a file, like any other
            if (type.startsWith("text/") && (intent.getStringExtra(Intent.EXTRA_TEXT) != null || intent.getParcelableExtra(Intent.EXTRA_STREAM) == null)) {
                Log.w("ShareExternalData", "handleDataFromOtherApps: Text: " + intent.getStringExtra(Intent.EXTRA_TEXT));
                // This branch is also taken when a text type carries neither text nor stream.
                // sharedText is then null, and sendToContact finds nothing to send.
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            }else {
                // A missing stream or any other failure in this block ends up in the catch below,
                // which shows a toast and finishes the share.
                try {
                    Uri uri =  intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    boolean pathResolved = false;
                    if (!uri.toString().startsWith("content://")){
                        try {
                            Log.w("ShareExternalData", "handleDataFromOtherApps: FileURI:  Received data:  "+uri);
                            String filePath = "";
                            if (uri.toString().startsWith("file://")){
                                filePath = uri.toString().replace("file://", "");
                            }else {
                                filePath = getPathFromUri((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
                            }
                            // A null path, or one that resolves inside the app's own data
                            // directory, is not added, so that share ends with no file to send.
                            if (filePath!=null && !isInAppDataDirectory(filePath)) {
                                sharedFiles.add(filePath);
                            }
                            // This is set even when the path was rejected or null, so the copy
                            // step below is skipped for it.
                            pathResolved = true;
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // content URIs, and other URIs whose path could not be read, are copied into a local file
                    if (!pathResolved) {
                        try {
                            Uri uriContact =  intent.getParcelableExtra(Intent.EXTRA_STREAM);
                            ContentResolver contentResolver = getContentResolver();
                            // The extension comes from MimeTypeMap. If it has none, the subtype
                            // after the slash is used with any parameters cut at ';', so
                            // "application/x-foo; charset=utf-8" gives "x-foo".
                            String ext = MimeTypeMap.getSingleton()
                                    .getExtensionFromMimeType(contentResolver.getType(uriContact));
                            if (ext == null) {
                                if (contentResolver.getType(uriContact).split("/").length == 2) {
                                    ext = contentResolver.getType(uriContact).split("/")[1];
                                }
                                if (ext.contains(";")) {
                                    ext = ext.split(";")[0];
                                }
                            }

                            // The copy is named with the current milliseconds plus the extension,
                            // for example <millis>.pdf, inside the received-media directory.
                            File file = new File(ProfileImageHelper.getReceivedMediaDirectory()
                                    , System.currentTimeMillis() + "." + ext);
                            // try-with-resources closes both streams even when the copy fails.
                            // Data moves in 1 KB chunks until read returns -1.
                            try (InputStream inputStream = getContentResolver().openInputStream(uriContact);
                                 OutputStream outputStream = new FileOutputStream(file)) {
                                byte buffer[] = new byte[1024];
                                int length = 0;
                                while ((length = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, length);
                                }
                            }
                            // The path is added only after the whole stream has been copied.
                            sharedFiles.add(file.getAbsolutePath());
                            Log.w("ShareExternalData", "handleDataFromOtherApps: ContentURI: " + uriContact + " Extension: " + ext + " generated file path: "+file.getAbsolutePath());
                        }catch (Exception e){
                            e.printStackTrace();
                            // finish() does not stop onCreate, so the rest of the method still
                            // runs after a failed copy.
                            Toast.makeText(this, R.string.sorry_file_sending_failed, Toast.LENGTH_SHORT).show();
                            finishShare();
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(this, R.string.sorry_file_sending_failed, Toast.LENGTH_SHORT).show();
                    finishShare();
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            try {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                Log.w("ShareExternalData", "handleDataFromOtherApps: received image array: " + imageUris.size());
                if (imageUris != null) {
                    for (int i=0; i<imageUris.size(); i++){
                        try {
                            String filePath = getPathFromUri(imageUris.get(i));
                            if (filePath!=null && !isInAppDataDirectory(filePath)) {
                                sharedFiles.add(filePath);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        isGroupMessage = getIntent().getBooleanExtra("KEY_IS_GROUP_MESSAGE", false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.send_to);
        }
        selectedPeople = (RecyclerView) findViewById(R.id.rvSelectedPeople);
        recentList = (RecyclerView) findViewById(R.id.recent_chat_list);
        salamList = (RecyclerView) findViewById(R.id.salamNumber);
        recentTag = (TextView) findViewById(R.id.recent_tag);
        fab = (ImageView) findViewById(R.id.fab);

        // The strip and the send button stay hidden until the first recipient is picked.
        hideSelectionBar();

        // horizontal, not reversed
        selectedLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectedPeople.setLayoutManager(selectedLayoutManager);
        selectedAdapter = new SelectedContactAdapter(this);
        selectedPeople.setAdapter(selectedAdapter);
        selectedPeople.setVisibility(View.GONE);

        // The adapters start without cursors; onLoadFinished attaches them.
        recentAdapter = new RecentChatAdapter();
        cursorAdapter = new CursorContactAdapter();
        layoutManager = new LinearLayoutManager(this);
        contactLayoutManager = new LinearLayoutManager(this);
        recentLayoutManager = new LinearLayoutManager(this);

        // The recent list has no layout manager until onLoadFinished, so it shows no rows before
        // the first cursor arrives.
        recentList.setAdapter(recentAdapter);

        // Returning false leaves every touch to the list's own handling.
        recentList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // With recipients picked, one confirmation covers all of them. With none, the share closes
        // without sending anything.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedContacts.size() != 0) {
                    showConfirmDialog(selectedContacts);
                } else {
                    AppLog.info("Sent to nobody");
                    finishShare();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        LoaderManager.getInstance(this).initLoader(1101, null, this);
    }

    /**
     * Builds "Send to A, B, " from each contact's name, or its phoneNumber when the name is null.
     * It then deletes from the last comma and appends "?", giving "Send to A, B?". Callers always
     * pass at least one contact, so a comma is always found. The dialog cannot be dismissed by
     * tapping outside it.
     */
    private void showConfirmDialog(final List<Contact> contacts) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        StringBuilder confirmMessage = new StringBuilder();
        confirmMessage.append(getString(R.string.send_to) + " ");
        for (Contact contact : contacts) {
            confirmMessage.append(contact.name == null ? contact.phoneNumber : contact.name);
            confirmMessage.append(", ");
        }
        int length = confirmMessage.length();
        int lastIndexComma = confirmMessage.lastIndexOf(",");
        confirmMessage.delete(lastIndexComma, length);
        confirmMessage.append("?");
        builder.setMessage(confirmMessage.toString());
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends run one after another on the UI thread. With openConversation true, each
                // send also starts the dashboard and chat screens.
                for (Contact contact : contacts) {
                    sendToContact(ShareDataFromExternalAppActivity.this, contact);
                }
                AppLog.info("Sent  to " + contacts.size() + " persons");
                dialog.dismiss();
                // The share activity closes only after every recipient has been handled.
                finishShare();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancel closes only the dialog; the selection stays as it was.
                AppLog.info("Canceled!");
            }
        });
        builder.create().show();
    }

    /**
     * Hides the strip and the send button. removeContact calls this when the last contact goes,
     * and addContact shows them again on the first one.
     */
    private void hideSelectionBar() {
        selectedPeople.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.standard_48));
        params.setMargins(0, 0, 0, 0); // left, top, right, bottom
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    /**
     * Row taps call this on every selection, so calling it while already shown just keeps both
     * views visible.
     */
    void showSelectionBar() {
        selectedPeople.setVisibility(View.VISIBLE);
        fab.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.standard_48));
        params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.appButtonHeight)); // left, top, right, bottom
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public ArrayList<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    @Override
    public void removeContact(Contact contact) {
        if (selectedContacts.size() == 1) {
            hideSelectionBar();
        }

        // The map entry is set to null, not removed, which matches the get() != null checks in the
        // adapters.
        if (selectedNumbers.contains(contact.phoneNumber)) {
            selectedNumbers.remove(contact.phoneNumber);
            selectionMap.put(contact.phoneNumber,
                    null);
        }

        int selectedIndex = -100;
        // Keeps the last index whose phoneNumber matches, so with duplicate entries the later one
        // is removed.
        for (int index = 0; index < selectedContacts.size(); index++) {
            if (selectedContacts.get(index).phoneNumber.equals(contact.phoneNumber)) {
                selectedIndex = index;
            }
        }
        selectedContacts.remove(selectedIndex);

        // Both lists rebind so their ticks are recomputed from selectionMap.
        recentAdapter.notifyDataSetChanged();
        cursorAdapter.notifyDataSetChanged();
        if (selectedAdapter != null) {
            selectedAdapter.updateContacts(selectedContacts);
        }
    }

    @Override
    public void addContact(Contact contact) {

        if (selectedContacts.size() == 0) {
            showSelectionBar();
        }

        selectedContacts.add(contact);

        if (selectedAdapter != null) {
            selectedAdapter.updateContacts(selectedContacts);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        if (id == 1120) {
            return new AsyncCursorLoader(this) {
                @Override
                public Cursor loadInBackground() {
                    return loadCursor();
                }

                public Cursor loadCursor() {
                    Cursor c = null;
                    try {
                        // Runs on the loader's background thread and reads loaderNumbers, which is
                        // filled on the main thread before this loader starts. Any exception
                        // yields a null cursor, which onLoadFinished skips.
                        c = ContactStore.ContactQuery.searchSubscribersNotIn("", loaderNumbers);
                    } catch (Exception e) {
                        AppLog.error(e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    return c;
                }
            };
        }else if (id == 1101) {
            return new AsyncCursorLoader(this) {
                @Override
                public Cursor loadInBackground() {
                    return loadCursor();
                }

                public Cursor loadCursor() {
                    Cursor cursor = null;
                    try {
                        // A SQLException yields a null cursor, so the recent list stays empty.
                        cursor = DataHelper.getInstance(ShareDataFromExternalAppActivity.this).getCombinedMessageLogs();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return cursor;
                }
            };
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        recentAdapter.cursor = null;
        cursorAdapter.cursor = null;
    }

    /**
     * Wraps one tapped contact in a list so that single taps use the same dialog as the send
     * button.
     */
    static void confirmSingleContact(ShareDataFromExternalAppActivity activity, Contact contact) {
        ArrayList<Contact> contacts = new ArrayList<>();
        contacts.add(contact);
        activity.showConfirmDialog(contacts);
    }

    /**
     * Text takes priority: when sharedText is non-empty, any shared files are ignored. A recipient
     * that is a stored group is sent a group message keyed by its phoneNumber (the group id); any
     * other recipient is sent a one-to-one message to the normalized number.
     */
    static void sendToContact(ShareDataFromExternalAppActivity activity, Contact contact) {
        // Text has priority. Files are considered only when sharedText is null or empty.
        if (!TextUtils.isEmpty(activity.sharedText)) {
            // A non-null result from GroupLookup.lookup for the phoneNumber routes the text as a
            // group message keyed by that id.
            if (GroupLookup.lookup(activity, contact.phoneNumber) != null) {
                String senderName = contact.phoneNumber;
                String messageContent = activity.sharedText;
                int messageType = NumberFormatter.getDefaultMessageType();
                String groupName = senderName;
                // LocalBroadcastManager delivers only to receivers in this process registered for
                // this action. The extra key, "outgoinggroupmessage" here and "outgoingmessage"
                // below, tells group sends apart from one-to-one sends.
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                MessageBag.MessageBuilder bag = MessageBag.builder();
                bag.phoneNumber = messageContent;
                bag.groupName = groupName;
                intent.putExtra("outgoinggroupmessage", bag.setType(messageType).build());
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                // startActivities puts the dashboard under the chat screen, so Back from the chat
                // lands on the dashboard. FLAG_ACTIVITY_CLEAR_TOP drops any activities above an
                // existing dashboard.
                if (activity.openConversation) {
                    Intent dashboardIntent = new Intent(activity, DashboardActivity.class);
                    dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Intent msgIntent = new Intent(activity, MessageActivity.class);
                    msgIntent.putExtra("group_id", contact.phoneNumber);

                    activity.startActivities(new Intent[]{dashboardIntent, msgIntent});
                }
            } else {

                // The message goes to the normalized number, while the chat screen is opened with
                // the number as it was stored on the contact.
                String senderName = NumberFormatter.normalize(contact.phoneNumber);
                String messageContent = activity.sharedText;
                int messageType = NumberFormatter.getDefaultMessageType();
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                MessageBag.MessageBuilder bag = MessageBag.builder();
                bag.phoneNumber = messageContent;
                bag.senderName = senderName;
                intent.putExtra("outgoingmessage", bag.setType(messageType).build());
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                if (activity.openConversation) {
                    Intent dashboardIntent = new Intent(activity, DashboardActivity.class);
                    dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Intent msgIntent = new Intent(activity, MessageActivity.class);
                    msgIntent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", contact.phoneNumber);
                    activity.startActivities(new Intent[]{dashboardIntent, msgIntent});
                }
            }

        } else if (activity.sharedFiles != null && activity.sharedFiles.size() > 0) {
            // Numbers that DataHelper does not report as subscribers get each file stored as a
            // group-message row and then handed off for upload. Subscribers go through
            // MessageFragment.sendFile below.
            if (!DataHelper.getInstance().isSubscriber(contact.phoneNumber)){
                for(int i=0;i<activity.sharedFiles.size();i++){
                    String fileName = activity.sharedFiles.get(i);
                    String subscriberNumber = contact.phoneNumber;

                    /**
                     * send group message to insert in db
                     */
                    String senderNumber = subscriberNumber;
                    MessageEntry val = new MessageEntry();
                    final String messageContent = fileName;
                    // The path is wrapped in fixed markers, so /x/a.jpg gives
                    // senderSendFILESender:{{{/x/a.jpg:::::}}}.
                    val.lookupKey = "senderSendFILESender:{{{" + messageContent + ":::::}}}";
                    val.name = "";
                    val.timeStamp = System.currentTimeMillis();
                    val.mode = 0;
                    val.flags = 0;
                    val.category = -1;
                    // name is "" at this point, so the id is the current milliseconds
                    // followed by NumberFormatter.uniqueSuffix().
                    final String gorupID = System.currentTimeMillis() + val.name + NumberFormatter.uniqueSuffix();
                    val.groupId = gorupID;
                    // The row stores the file path as its groupName and the recipient as its
                    // number.
                    val.groupName = fileName;
                    val.number = senderNumber;
                    val.count = 1;
                    DataHelper.getInstance(activity).insertGroupMessage(val);

                    /**
                     * send filemessage to send to backend
                     */
                    String recipient = senderNumber;
                    String filePath = messageContent;
                    String messageId = gorupID;
                    Log.d("Kemal", "File Transfer"+"sendIntentMessageFileUploadToDialer");

                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    MessageBag.MessageBuilder bag = MessageBag.builder();
                    bag.groupName = recipient;
                    bag.messageText = filePath;
                    // The row's id travels as the bag's call id, the key the upload result is
                    // stored back under.
                    bag.callId = messageId;
                    // The upload bag carries the recipient as groupName, the path as messageText
                    // and type 1, under the "fileupload" extra.
                    intent.putExtra("fileupload", bag.setType(1).build());
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
                // One chat screen is opened after all files are handed off, keyed by the contact's
                // phoneNumber as group_id.
                if (activity.openConversation) {
                    Intent dashboardIntent = new Intent(activity, DashboardActivity.class);
                    dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Intent msgIntent = new Intent(activity, MessageActivity.class);
                    msgIntent.putExtra("group_id", contact.phoneNumber);
                    activity.startActivities(new Intent[]{dashboardIntent, msgIntent});
                }

            }
            else {
                // Subscribers get each file as the chat screen sends it, addressed to the normalized
                // number with an empty last argument.
                for(int i=0;i<activity.sharedFiles.size();i++){
                    MessageFragment.sendFile(activity,
                            NumberFormatter.normalize(contact.phoneNumber),
                            activity.sharedFiles.get(i),
                            "");
                }

                // This opens the one-to-one chat by the number as stored on the contact, after
                // every file has been passed to sendFile.
                if (activity.openConversation) {
                    Intent dashboardIntent = new Intent(activity, DashboardActivity.class);
                    dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Intent msgIntent = new Intent(activity, MessageActivity.class);
                    msgIntent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", contact.phoneNumber);
                    activity.startActivities(new Intent[]{dashboardIntent, msgIntent});
                }
            }
        }




    }
    /**
     * A positive value is appended to the tag, so ("now", 3) logs "now3". Zero or a negative value
     * logs the tag alone.
     */
    public static void logValue(String tag, int value) {
        if (value > 0 ) {
            Log.e("dana", tag+Integer.toString(value));
        } else {
            Log.e("dana", tag);
        }
    }
    /**
     * Canonical paths resolve ".." and symbolic links before comparing, so .../files/../x is
     * judged by where it really points. Requiring dataDir plus a separator keeps a sibling such as
     * /data/data/app2 from matching /data/data/app. An IOException counts as inside, so the path
     * is rejected.
     */
    private boolean isInAppDataDirectory(String filePath) {
        try {
            String canonical = new File(filePath).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Returns the DATA column of the first row of a MediaStore query. managedQuery ties the cursor
     * to the activity's lifecycle. Any failure is thrown to the caller, whose try block drops only
     * that item.
     */
    private String getPathFromUri(Uri uri){

        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * When this is the only activity in its task, the "last_activity_share" event is sent before
     * closing.
     */
    final void finishShare() {
        if (isLastActivity()) {
            EventBroadcaster.send("last_activity_share");
        }
        finish();
    }

    /**
     * Looks at the first task that getRunningTasks returns. It reports true only when that task
     * holds one activity and its top activity is this class.
     */
    private boolean isLastActivity() {
        List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(10);
        if (runningTasks.get(0).numActivities == 1
                && runningTasks.get(0).topActivity.getClassName().equals(getClass().getName())) {
            Log.i("KemalTask", "This is last activity in the stack");
            return true;
        }
        return false;
    }

    /**
     * Copies the fields of the cursor's current row, so the cursor must already be positioned. An
     * empty name becomes the number only for rows without a group id.
     */
    final class MessageRow {
        String number, name, content, callerId;
        int messageType;
        long date;
        int unreadCount;
        int messageCount;
        short deliveryStatus;
        MimeType mimeType = MimeType.Text;
        String groupId;

        public MessageRow(Cursor cursor) {
            groupId = cursor.getString(cursor.getColumnIndex("groupid"));
            number = cursor.getString(cursor.getColumnIndex("number"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            if (TextUtils.isEmpty(name) && TextUtils.isEmpty(groupId)) {
                name = number;
            }
            content = cursor.getString(cursor.getColumnIndex("messagecontent"));
            messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
            date = cursor.getLong(cursor.getColumnIndex("date"));
            unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
            messageCount = cursor.getInt(cursor.getColumnIndex("message_count"));
            deliveryStatus = cursor.getShort(cursor.getColumnIndex("deliverystatus"));
            // The stored mime-type string replaces the Text default through
            // MimeTypeResolver.fromString.
            mimeType = MimeTypeResolver.fromString(cursor.getString(cursor.getColumnIndex("mime_type")));
            callerId = cursor.getString(cursor.getColumnIndex("callerid"));
        }
    }

    /**
     * Binds rows of the recent-conversation cursor. Taps select by group id for group rows and by
     * normalized number for the rest.
     */
    final class RecentChatAdapter extends RecyclerView.Adapter<RecentChatAdapter.RecentChatHolder> {
        Cursor cursor;

        @Override
        public void onBindViewHolder(RecentChatHolder holder, int position) {

            try {
                // The adapter shares one cursor, so it is moved to this row and the row is read at
                // once, before anything else moves it.
                cursor.moveToPosition(position);
                MessageRow row = new MessageRow(cursor);

                String messagePreview = getPreviewText(ShareDataFromExternalAppActivity.this, row);
                int iconId = ImsContactChecker.getIconResource(row.mimeType);

                String prefix = "";
                // Outgoing rows (messageType 0) get the "you" prefix unless the preview already
                // starts with it.
                if (row.messageType == 0 && !messagePreview.startsWith(getString(R.string.you))) {
                    prefix = getString(R.string.you);
                }

                holder.messageTypeView.setImageResource(iconId);
                // Only the first word of the prefix is kept. A word over 20 characters is cut to
                // 15 plus "... :", and any other non-empty word gets " : ", so "You" becomes "You
                // : ".
                String MESSAGE_PREFIX = prefix.split(" ")[0];
                if (MESSAGE_PREFIX.length() > 20) {
                    MESSAGE_PREFIX = MESSAGE_PREFIX.substring(0, 15) + "... :";
                } else if (MESSAGE_PREFIX.length() > 0) {
                    MESSAGE_PREFIX += " : ";
                }
                holder.lastMessageView.setText(messagePreview);
                String contactName = cursor.getString(cursor.getColumnIndex("name"));
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
                // in groups, incoming messages show the sender's display name or number
                String lastMessageSender = groupId != null
                        ? (row.messageType == 0 || row.messageType == 2
                            ? "" : (DialerCache.displayNames.get(row.number) != null
                                ? DialerCache.displayNames.get(row.number) : row.number + " : "))

                        : MESSAGE_PREFIX;

                // Non-group rows show MESSAGE_PREFIX. A cached display name is shown without the "
                // : " that the number fallback gets.
                holder.lastSenderView.setText(lastMessageSender);

                // A row whose number equals the salam string resource has its main content hidden,
                // though the row is still bound.
                if (number != null && number.equals(getString(R.string.salam))) {
                    holder.mainContent.setVisibility(View.GONE);
                } else {
                    holder.mainContent.setVisibility(View.VISIBLE);
                }

                if (contactName == null) {
                    holder.nameView.setText(number);
                } else {
                    holder.nameView.setText(contactName);
                }
                String path = null;

                // Group rows first get a placeholder avatar drawn from the shown name, and it is
                // replaced only when a stored image file is found.
                if (groupId != null) {
                    Log.e("shuffle ", "group name : " + contactName);

                    ImageUtil.loadAvatar(ShareDataFromExternalAppActivity.this, null, holder.avatarView,
                            holder.nameView.getText().toString());
                    // group names may carry an image file name after the separator
                    if (contactName != null && contactName.contains("_:::*:::_")) {
                        // The '*' is escaped because split takes a regex, so
                        // "Team_:::*:::_pic.jpg" gives the name "Team" and the file pic.jpg.
                        String[] splitValue = contactName.split("_:::\\*:::_");
                        holder.nameView.setText(splitValue[0]);
                        if ((splitValue.length == 2) && (!TextUtils.isEmpty(splitValue[1]))) {
                            File imageFile = new File(ProfileImageHelper.getReceivedMediaDirectory(), splitValue[1]);
                            if (imageFile.exists()) {
                                path = imageFile.getAbsolutePath();
                                ImageUtil.loadAvatar(ShareDataFromExternalAppActivity.this,
                                        imageFile.getAbsolutePath(), holder.avatarView, holder.nameView.getText().toString());
                            } else {
                                // Here the path only becomes the tapped contact's imageUri; the
                                // avatar view keeps the placeholder loaded above.
                                path = AvatarFiles.getAvatarPath(ShareDataFromExternalAppActivity.this, number);
                            }
                        } else {
                            path = AvatarFiles.getAvatarPath(ShareDataFromExternalAppActivity.this, number);
                        }
                    } else {
                        ImageUtil.loadAvatar(ShareDataFromExternalAppActivity.this, null, holder.avatarView, holder.nameView.getText().toString());
                    }
                } else {
                    // One-to-one rows use the stored avatar file, and when there is none, the
                    // DialerCache.labels entry for the raw number.
                    if (AvatarFiles.getAvatarPath(ShareDataFromExternalAppActivity.this, number) == null) {
                        path = DialerCache.labels.get(number);
                    } else {
                        path = AvatarFiles.getAvatarPath(ShareDataFromExternalAppActivity.this, number);
                    }
                    ImageUtil.loadAvatar(ShareDataFromExternalAppActivity.this, path,
                            holder.avatarView, holder.nameView.getText().toString());
                }
                Log.e("shuffle", "updating view" + renderCount++ + "name : " + holder.nameView.getText() + " path :" + path);

                final String imageUri = path;
                final String normalized = NumberFormatter.normalize(number);
                // The tick shows when either key is selected. HashMap accepts a null key, so a
                // null groupId is looked up without error.
                if (selectionMap.get(normalized) != null || selectionMap.get(groupId) != null) {
                    holder.tickView.setVisibility(View.VISIBLE);
                } else {
                    holder.tickView.setVisibility(View.GONE);
                }

                // The listener captures this bind's groupId, number and image. In openConversation
                // mode the tap opens the confirmation and returns before the strip refresh.
                holder.parentLayout.setOnClickListener(view -> {
                    if (groupId != null) {
                        // The group id serves as the contact's phoneNumber, which is what
                        // sendToContact passes to GroupLookup.
                        Contact contact = new Contact(groupId);
                        contact.name = holder.nameView.getText().toString();
                        contact.imageUri = imageUri;
                        if (openConversation) {
                            confirmSingleContact(ShareDataFromExternalAppActivity.this, contact);
                            return;
                        } else {

                            if (selectionMap.get(groupId) == null) {
                                holder.tickView.setVisibility(View.VISIBLE);
                                selectionMap.put(groupId, 100);
                                selectedNumbers.add(groupId);
                                selectedContacts.add(contact);
                                showSelectionBar();
                            } else {
                                holder.tickView.setVisibility(View.GONE);
                                selectionMap.put(groupId, null);
                                selectedNumbers.remove(groupId);
                                // Finds the last entry whose phoneNumber matches, ignoring case,
                                // and removes it only if one was found.
                                int index = -100;
                                for (int i = 0; i < selectedContacts.size(); i++) {
                                    if (selectedContacts.get(i).phoneNumber.equalsIgnoreCase(groupId)) {
                                        index = i;
                                    }
                                }
                                if (index >= 0) {
                                    selectedContacts.remove(index);
                                }
                            }
                        }
                    } else {
                        Contact contact = new Contact(normalized);
                        contact.name = contactName;
                        contact.imageUri = imageUri;
                        if (openConversation) {
                            confirmSingleContact(ShareDataFromExternalAppActivity.this, contact);
                            return;
                        } else {

                            if (selectionMap.get(normalized) == null) {
                                holder.tickView.setVisibility(View.VISIBLE);
                                selectionMap.put(normalized, 100);
                                selectedNumbers.add(normalized);
                                selectedContacts.add(contact);
                                showSelectionBar();
                            } else {
                                holder.tickView.setVisibility(View.GONE);
                                selectionMap.put(normalized, null);
                                selectedNumbers.remove(normalized);
                                int index = -100;
                                for (int i = 0; i < selectedContacts.size(); i++) {
                                    if (selectedContacts.get(i).phoneNumber.equalsIgnoreCase(normalized)) {
                                        index = i;
                                    }
                                }
                                if (index >= 0) {
                                    selectedContacts.remove(index);
                                }
                            }
                        }
                    }
                    // Rebinds the strip, whose count and rows are read straight from
                    // selectedContacts.
                    selectedAdapter.notifyDataSetChanged();
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // A missing or empty cursor gives zero rows.
            if (cursor != null && cursor.getCount() > 0) {
                return cursor.getCount();
            } else {
                return 0;
            }

        }

        @Override
        public RecentChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ShareDataFromExternalAppActivity.this).inflate(R.layout.contact_holder, parent, false);
            return new RecentChatHolder(view);
        }

        /**
         * Caches the row's views once so binding does not search the layout again.
         */
        public final class RecentChatHolder extends RecyclerView.ViewHolder {
            LinearLayout parentLayout;
            TextView nameView;
            RelativeLayout mainContent;
            ImageView avatarView, messageTypeView, tickView;
            TextView lastMessageView;
            TextView lastSenderView;

            public RecentChatHolder(View view) {
                super(view);
                parentLayout = (LinearLayout) view.findViewById(R.id.parent);
                nameView = (TextView) view.findViewById(R.id.name);
                avatarView  = (ImageView) view.findViewById(R.id.ivPhoneContactImage);
                tickView = (ImageView)view.findViewById(R.id.tick);
                lastSenderView = (TextView) view.findViewById(R.id.tvLastMessagePersonName);
                messageTypeView = (ImageView) view.findViewById(R.id.ivMessageType);
                lastMessageView = (TextView) view.findViewById(R.id.tvLastMessage);
                mainContent = (RelativeLayout) view.findViewById(R.id.main_content);
            }
        }

    }

    /**
     * Text rows show their content. Call rows have the fixed markers stripped and read as a missed
     * audio call when "audio" remains, otherwise as a missed video call. Other types show the type
     * label plus sent or received, so an outgoing image gives "<image> <send>". An unmatched type
     * shows its own name. Only "Image" is compared ignoring case.
     */
    static String getPreviewText(ShareDataFromExternalAppActivity activity, MessageRow row) {
        String messagePreview = "";
        if (row.mimeType == MimeType.Text) {
            messagePreview = row.content;
        } else if (row.mimeType == MimeType.Call) {
            String content = row.content.replace("<<<{{<<<", "");
            content = content.replace(">>>}}>>>", "");
            if (content.contains("audio")) {
                messagePreview = activity.getString(R.string.missedAudioCall);
            } else {
                messagePreview = activity.getString(R.string.missedVideoCall);
            }
        } else {
            String mimeType = MimeTypeResolver.toName(row.mimeType);
            String strSend;
            if (row.messageType == 0) {
                strSend = activity.getString(R.string.send);
            } else {
                strSend = activity.getString(R.string.received);
            }
            if (mimeType.equalsIgnoreCase("Image")) {
                messagePreview = activity.getString(R.string.image) + " " + strSend;
            } else if (mimeType.equals("Location")) {
                messagePreview = activity.getString(R.string.location) + " " + strSend;
            } else if (mimeType.equals("Contact")) {
                messagePreview = activity.getString(R.string.contact) + " " + strSend;
            } else if (mimeType.equals("Document")) {
                messagePreview = activity.getString(R.string.document) + " " + strSend;
            } else if (mimeType.equals("Audio")) {
                messagePreview = activity.getString(R.string.audio) + " " + strSend;
            } else if (mimeType.equals("Video")) {
                messagePreview = activity.getString(R.string.video) + " " + strSend;
            } else {
                messagePreview = mimeType;
            }
        }

        return messagePreview;
    }

    /**
     * Binds the contact cursor. The number comes from the processed_number column, and each row is
     * selected by its normalized number.
     */
    final class CursorContactAdapter extends RecyclerView.Adapter<CursorContactAdapter.SimpleContactHolder> {

        Cursor cursor;

        @Override
        public int getItemCount() {
            return cursor.getCount();
        }


        @Override
        public void onBindViewHolder(SimpleContactHolder holder, int position) {

            cursor.moveToPosition(position);

            final String name = cursor.getString(cursor.getColumnIndex("name"));
            final String number = cursor.getString(cursor.getColumnIndex("processed_number"));
            Log.e("test_dana", String.valueOf(number));
            if (name == null) {
                holder.nameView.setText(number);
            } else {
                holder.nameView.setText(name);
            }

            holder.numberView.setText(number);

            // The stored avatar file wins. Without one, the DialerCache.labels entry is looked up
            // by the normalized number, unlike the recent list, which uses the raw number.
            final String avatarPath = AvatarFiles.getAvatarPath(ShareDataFromExternalAppActivity.this, number);

            final String normalized = NumberFormatter.normalize(number);
            if (avatarPath != null) {
                ImageUtil.loadAvatar(ShareDataFromExternalAppActivity.this,
                        avatarPath, holder.photoView, holder.nameView.getText().toString());
            } else {
                String path = DialerCache.labels.get(normalized);
                ImageUtil.loadAvatar(ShareDataFromExternalAppActivity.this, path, holder.photoView, holder.nameView.getText().toString());
            }
            if (selectionMap.get(normalized) != null) {
                holder.tickView.setVisibility(View.VISIBLE);
            } else {
                holder.tickView.setVisibility(View.GONE);
            }

            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The name is set only when the row has one, so a nameless contact keeps
                    // whatever the constructor gave it.
                    Contact contact = new Contact(normalized);
                    if (name != null) {
                        contact.name = name;
                    }
                    contact.imageUri = avatarPath;
                    if (openConversation) {
                        confirmSingleContact(ShareDataFromExternalAppActivity.this, contact);
                        return;
                    } else {

                        if (selectionMap.get(normalized) == null) {
                            holder.tickView.setVisibility(View.VISIBLE);
                            // Selection sets three places together (the map, the number list and
                            // the contact list), and deselection below clears the same three.
                            selectionMap.put(normalized, 100);
                            checkedStates.set(cursor.getPosition(), true);
                            selectedNumbers.add(normalized);
                            selectedContacts.add(contact);
                            showSelectionBar();
                        } else {
                            holder.tickView.setVisibility(View.GONE);
                            selectionMap.put(normalized, null);
                            checkedStates.set(cursor.getPosition(), false);
                            selectedNumbers.remove(normalized);
                            int position = -100;
                            for (int i = 0; i < selectedContacts.size(); i++) {
                                if (selectedContacts.get(i).phoneNumber.equalsIgnoreCase(normalized)) {
                                    position = i;
                                }
                            }
                            if (position >= 0) {
                                selectedContacts.remove(position);
                            }
                        }
                    }
                    // Rebinds the strip after either toggle.
                    selectedAdapter.notifyDataSetChanged();
                }
            });
        }

        final class SimpleContactHolder extends RecyclerView.ViewHolder {

            LinearLayout contentLayout;
            final TextView nameView, numberView;
            final ImageView photoView, tickView;

            public SimpleContactHolder(View view) {
                super(view);
                contentLayout = (LinearLayout) view.findViewById(R.id.main_content);
                nameView = (TextView) view.findViewById(R.id.name);
                numberView = (TextView) view.findViewById(R.id.number);
                photoView = (ImageView) view.findViewById(R.id.ivPhoneContactImage);
                tickView = (ImageView) view.findViewById(R.id.tick);
            }
        }

        @Override
        public SimpleContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ShareDataFromExternalAppActivity.this).inflate(R.layout.contact_holder_simple, parent, false);
            return new SimpleContactHolder(view);
        }
    }

    /**
     * updateContacts keeps its own copy of the list, but the count and the bound rows are read
     * from selectedContacts.
     */
    final class SelectedContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;
        ArrayList<Contact> contacts = new ArrayList<>();

        private SelectedContactAdapter(Context context) {
            this.context = context;
        }

        public void updateContacts(ArrayList<Contact> withContacts) {
            contacts.clear();
            contacts.addAll(withContacts);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses view type 5000, the one type onCreateViewHolder inflates.
            return 5000;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 5000) {
                View view = LayoutInflater.from(context).inflate(R.layout.selected_contact_single_item, parent, false);
                return new SelectedContactHolder(view);
            } else {
                return null;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final SelectedContactHolder holder1 = (SelectedContactHolder) holder;
            ImageView remove = (ImageView) holder1.itemView.findViewById(R.id.ivRemoveSelection);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Position 0 logs "now" alone, and any later position is appended to it.
                    logValue("now" , (position));
                    // Removal goes through removeContact, which clears the map entry, the
                    // number list and the contact list together.
                    removeContact(selectedContacts.get(position));
                }
            });
            // The avatar is drawn from the contact's imageUri, with its name used for the
            // placeholder.
            ImageUtil.loadAvatar(ShareDataFromExternalAppActivity.this, selectedContacts.get(holder1.getAdapterPosition()).imageUri,
                    holder1.photoView, selectedContacts.get(holder1.getAdapterPosition()).name);
        }

        @Override
        public int getItemCount() {
            // The row count follows selectedContacts directly, so it changes as soon as that list
            // does.
            return selectedContacts.size();
        }

        final class SelectedContactHolder extends RecyclerView.ViewHolder {
            ImageView photoView;

            private SelectedContactHolder(View view) {
                super(view);
                photoView = (ImageView) view.findViewById(R.id.ivPhoneContactImage);
            }
        }
    }
}
