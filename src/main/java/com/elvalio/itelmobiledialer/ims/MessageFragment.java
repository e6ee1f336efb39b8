/*
 * One-to-one chat screen. It shows the conversation through a cursor loader and sends text,
 * quotes, edits, files, voice recordings, and typing and seen notices as local broadcasts on
 * DIALER_COMMAND_ACTION. On MESSAGE_ACTION it receives picked files and typing notices. The static
 * fields hold the chat on screen and are shared across the package, so the fragment created last
 * sets them. Rows flow from the loader through swapCursor and refilter into a list of cursor
 * positions, and the view holders read them back as MessageItem. The lifecycle order matters:
 * onCreate reads the arguments and registers the receiver, onCreateView builds the views,
 * listeners and timer, onActivityCreated starts the loader, and onDestroy undoes this.
 */
package com.elvalio.itelmobiledialer.ims;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialogues.MessageDialog;
import com.elvalio.itelmobiledialer.ims.emoticons.EmoticonsFragment;
import com.elvalio.itelmobiledialer.ims.emoticons.EmoticonsKeyboardFragment;
import com.elvalio.itelmobiledialer.permissions.PermissionResultListener;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.util.DateUtils;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;

/**
 * One-to-one conversation. The listener classes of this package (CopyClickListener,
 * DeleteClickListener, BackButtonClickListener...) act on the members below, so the members keep
 * the names those pieces use.
 */
public class MessageFragment extends Fragment {

    /** Which bar shows at the top: the normal one, the selection actions, or the search row. */
    public enum ToolBarType {
        /**
         * refreshToolBar shows exactly one bar for the current value: toolbarView, selectionBar or
         * searchBar.
         */
        Normal, Selection, Search
    }

    /** Action of the local broadcasts DialerService's command receiver listens to. */
    static final String DIALER_COMMAND_ACTION = "com.elvalio.itelmobiledialer.dialerguiintent";
    /** Action of the local broadcasts that DialerService and the media screens send to an open chat. */
    static final String MESSAGE_ACTION = "com.elvalio.itelmobiledialer.messageintent";
    /**
     * Request code of the gallery folders and contact-sharing screens started from openAttachment.
     */
    private static final int REQUEST_MEDIA = 31;
    /**
     * Camera results are accepted only under this code, and only when the capture file at
     * cameraPath is non-empty.
     */
    private static final int REQUEST_CAMERA = 32;
    /**
     * The single code for every permission request; onRequestPermissionsResult ignores other
     * codes.
     */
    private static final int REQUEST_PERMISSIONS = 33;
    /**
     * Results under this code are copied into app files by copyToAppFiles and then sent.
     */
    static final int REQUEST_FILE = 34;

    /** True while a one-to-one chat is on screen; the service then skips notifications for it. */
    public static boolean isOpen;
    /** Number of the chat on screen (or last shown). */
    public static String currentNumber = "";
    /** 0 for an IM chat, 1 when the chat was opened as SMS (KEY_SMS_SIGNAL). */
    static int messageType;
    /** A quote is pending for the next message sent. */
    static boolean quoteActive;
    /** Caller id of the quoted message. */
    static String selectedMessage;

    /**
     * Changes to this take effect only once refreshToolBar is called.
     */
    ToolBarType toolBarType = ToolBarType.Normal;
    /**
     * toggleSelection and exitSelectionMode keep this true exactly while selectedMessages has
     * entries; openSearch clears both together.
     */
    boolean selectionMode;
    /**
     * Caller ids in the order they were selected; editSelectedMessage acts on the first one.
     */
    final ArrayList<String> selectedMessages = new ArrayList<>();
    public ArrayList<String> selectedNumbers;
    /**
     * True when the chat was opened from a message or call notification (see onCreate).
     */
    boolean openDashboardOnExit;
    /**
     * True when the activity is not the root of its task, meaning other screens sit below it.
     */
    boolean isDashboardOpen;
    /**
     * An empty value means no filter; refilter lowercases it before matching, and
     * refreshSuggestions shows a count only when it is non-empty.
     */
    String searchQuery = "";

    EditText messageInput;
    EditText searchInput;
    TextView titleView;
    TextView statusView;
    TextView searchCountView;
    TextView counterView;
    View toolbarView;
    View selectionBar;
    View searchBar;
    View emoticonPanel;
    View attachmentPanel;
    View quoteContainer;
    View replyBar;
    View recordPanel;
    View sendPanel;
    View progressOverlay;
    View contentView;
    RecyclerView recyclerView;
    MessageAdapter adapter;
    InputMethodManager inputMethodManager;

    /**
     * Non-null only while a voice file plays; stopPlayback releases it and sets it back to null.
     */
    MediaPlayer mediaPlayer;
    int audioDuration;
    /**
     * Reset to 0 whenever playback stops.
     */
    int audioPosition;
    /**
     * Adapter position of the row that is playing, or -1; rows compare it with their own position
     * to draw the pause button.
     */
    int playingId = -1;

    /**
     * Non-null exactly while recording; startRecording uses it to decide between starting and
     * stop-and-send.
     */
    private MediaRecorder recorder;
    /**
     * Path of the current recording, sent by stopRecordingAndSend or deleted by cancelRecording.
     */
    private String recordingPath;
    private long recordingStart;
    /**
     * Set just before the camera starts; the capture result is read from this file because the
     * result intent carries no path.
     */
    private String cameraPath;
    /**
     * Holds one listener at a time; a second request made before the first result arrives replaces
     * it.
     */
    private PermissionResultListener pendingPermission;
    /**
     * Main-thread handler for the recording counter, the typing-status clear and work posted from
     * recorder and player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Caller ids already reported as seen; each reload of the cursor sends notices only for ids
     * not yet in here.
     */
    private final HashSet<String> seenSent = new HashSet<>();
    /**
     * Time of the last typing notice, 0 until the first one, so the first keystroke sends one.
     */
    private long lastTypingSent;
    /**
     * A daemon timer thread shared by the one-second refresh task and the burn-delete tasks; its
     * tasks run off the main thread, and onDestroy cancels them all.
     */
    final Timer timer = new Timer("chat-timer", true);

    final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The loader keeps the number it was created with; a later change to currentNumber
            // does not reach it.
            return new ConversationLoader(getActivity(), currentNumber);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            // The adapter only keeps a reference to the cursor; the loader keeps ownership and
            // closes the old one.
            adapter.swapCursor(data);
            if (data != null && data.getCount() > 0) {
                // Each load jumps to the last cursor row, where the newest row is shown.
                recyclerView.scrollToPosition(data.getCount() - 1);
            }
            // Runs after swapCursor on the same cursor; seenSent stops the same message being
            // reported again on later loads.
            sendSeenForIncoming(data);
            // The search count follows the rows that refilter has just built.
            refreshSuggestions();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // Drops the reference before the loader closes the cursor, so the adapter never reads
            // a closed cursor.
            adapter.swapCursor(null);
        }
    };

    /** Rows of the chat, reloaded whenever DataHelper reports a change of the messages. */
    static final class ConversationLoader extends AsyncCursorLoader {
        private final String number;

        ConversationLoader(Context context, String number) {
            super(context);
            this.number = number;
        }

        @Override
        public Cursor loadInBackground() {
            // Queried on the loader's background thread; only a non-null result gets the content
            // observer on messagesUri.
            Cursor cursor = DataHelper.getInstance(getContext()).getConversationMessages(number);
            if (cursor != null) {
                registerContentObserver(cursor, DataHelper.messagesUri);
            }
            return cursor;
        }
    }

    /**
     * Changes that DialerService and the media screens report for the open chat: new file to send,
     * typing notice, status text.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One broadcast can carry several files; captions pair with them by index, and a
            // missing caption sends "". For example, 3 files with 2 captions send the third file
            // with "".
            String[] files = intent.getStringArrayExtra("resultFilePath");
            if (files != null) {
                String[] captions = intent.getStringArrayExtra("caption");
                for (int i = 0; i < files.length; i++) {
                    sendFile(files[i], captions != null && i < captions.length ? captions[i] : "");
                }
            }
            // Only one-to-one notices (empty groupID) for this chat are shown; both numbers are
            // normalized first so that formatting differences still match. handleMessage with id 1
            // clears the text after 3 s.
            String typing = intent.getStringExtra("typing_mesage");
            if (typing != null && TextUtils.isEmpty(intent.getStringExtra("groupID"))
                    && NumberFormatter.normalize(typing).equals(NumberFormatter.normalize(currentNumber))) {
                handleMessage(1, getString(R.string.typing));
            }
        }
    };

    /**
     * The arguments are kept when the fragment is recreated; onCreate reads them back under the
     * same keys.
     */
    public static MessageFragment newInstance(String number, boolean smsSignal, boolean fromNotification,
                                              boolean fromCallNotification) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putString("number", number);
        args.putBoolean("sms", smsSignal);
        args.putBoolean("fromNotification", fromNotification);
        args.putBoolean("fromCallNotification", fromCallNotification);
        fragment.setArguments(args);
        return fragment;
    }

    public static String getEmoticonText(int codePoint) {
        return EmoticonsFragment.codePointToString(codePoint);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Written to a static, so the chat created last decides which number the rest of the
        // package sees.
        currentNumber = args.getString("number", "");
        // The sms flag selects type 1, which routes sends through the SMS command and turns off
        // typing notices.
        messageType = args.getBoolean("sms") ? 1 : 0;
        // Opened from a notification, there may be no dashboard below this screen to go back to.
        openDashboardOnExit = args.getBoolean("fromNotification") || args.getBoolean("fromCallNotification");
        // Drops any quote left from a chat shown earlier, since quote state is static.
        quoteActive = false;
        // Registered while the chat lives, not only while it shows: the media screens that
        // cover it send it the picked files.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter(MESSAGE_ACTION));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // A non-root activity has screens below it, so going back can return to them.
        isDashboardOpen = !getActivity().isTaskRoot();

        toolbarView = view.findViewById(R.id.chatToolbar);
        selectionBar = view.findViewById(R.id.selectionBar);
        searchBar = view.findViewById(R.id.searchBar);
        searchInput = view.findViewById(R.id.searchInput);
        searchCountView = view.findViewById(R.id.searchCount);
        titleView = view.findViewById(R.id.chatTitle);
        statusView = view.findViewById(R.id.chatStatus);
        messageInput = view.findViewById(R.id.messageInput);
        emoticonPanel = view.findViewById(R.id.emoticonPanel);
        attachmentPanel = view.findViewById(R.id.attachmentPanel);
        quoteContainer = view.findViewById(R.id.quoteContainer);
        replyBar = view.findViewById(R.id.replyBar);
        recordPanel = view.findViewById(R.id.recordPanel);
        counterView = view.findViewById(R.id.recordCounter);
        sendPanel = view.findViewById(R.id.sendPanel);
        progressOverlay = view.findViewById(R.id.progressOverlay);
        contentView = view.findViewById(R.id.contentView);
        recyclerView = view.findViewById(R.id.messageList);

        titleView.setText(currentNumber);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new MessageAdapter(this);
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.backButton).setOnClickListener(new BackButtonClickListener(this));
        view.findViewById(R.id.moreButton).setOnClickListener(new MoreMenuClickListener(this));
        view.findViewById(R.id.searchButton).setOnClickListener(new ToggleClickListener(this));
        titleView.setOnClickListener(new ContactOptionsClickListener(this));
        view.findViewById(R.id.attachButton).setOnClickListener(new AttachmentClickListener(this));
        // An empty permission list has nothing missing, so the listener's onGranted runs at once.
        view.findViewById(R.id.emojiButton).setOnClickListener(v -> runWithPermissions(new String[0], new KeyboardPermissionListener(this)));
        view.findViewById(R.id.sendButton).setOnClickListener(v -> sendTextMessage());
        // The same button stops a running recording: startRecording stops and sends when recorder
        // is already set.
        view.findViewById(R.id.recordButton).setOnClickListener(v -> runWithPermissions(
                new String[]{Manifest.permission.RECORD_AUDIO}, new ActionPermissionListener(this, "record")));
        view.findViewById(R.id.recordCancel).setOnClickListener(v -> cancelRecording());
        view.findViewById(R.id.searchClose).setOnClickListener(new DetailsToggleClickListener(this));
        view.findViewById(R.id.quoteClose).setOnClickListener(v -> cancelQuote());

        view.findViewById(R.id.actionExitSelection).setOnClickListener(new ExitSelectionClickListener(this));
        view.findViewById(R.id.actionCopy).setOnClickListener(new CopyClickListener(this));
        view.findViewById(R.id.actionDelete).setOnClickListener(new DeleteClickListener(this));
        view.findViewById(R.id.actionForward).setOnClickListener(new ForwardMessagesClickListener(this));
        view.findViewById(R.id.actionShare).setOnClickListener(new ShareMessageClickListener(this));
        view.findViewById(R.id.actionQuote).setOnClickListener(new QuoteClickListener(this));
        view.findViewById(R.id.actionInfo).setOnClickListener(new MessageInfoClickListener(this));
        view.findViewById(R.id.actionEdit).setOnClickListener(v -> editSelectedMessage());

        view.findViewById(R.id.attachGallery).setOnClickListener(v -> pickAttachment("gallery"));
        view.findViewById(R.id.attachFile).setOnClickListener(v -> pickAttachment("file"));
        view.findViewById(R.id.attachContact).setOnClickListener(v -> pickAttachment("contact"));
        view.findViewById(R.id.attachCamera).setOnClickListener(v -> {
            // The attachment panel closes before the camera permission is checked.
            new HideAttachmentRunnable(this).run();
            runWithPermissions(new String[]{Manifest.permission.CAMERA}, new CameraPermissionListener(this));
        });

        searchInput.addTextChangedListener(new SearchTextWatcher(this));
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send panel shows only while the text has something other than whitespace.
                sendPanel.setVisibility(s.toString().trim().isEmpty() ? View.GONE : View.VISIBLE);
                // Every edit may send a typing notice; sendTypingNotice throttles them.
                sendTypingNotice();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // setText fires the watcher above, so a restored draft also brings back the send panel and
        // may send a typing notice.
        messageInput.setText(DraftStore.getDraft(currentNumber));

        // The emoticon keyboard is placed inside the panel view and stays there;
        // toggleEmoticonPanel only changes its visibility.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.emoticonPanel, EmoticonsKeyboardFragment.getInstance()).commit();
        refreshToolBar();
        // The list stays behind the overlay for a moment while the first rows load.
        progressOverlay.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.INVISIBLE);
        new ToastFadeTimer(this).start();
        // The refresh task first runs after 1 s and then every second on the timer thread.
        timer.schedule(new ImsRefreshTask(adapter), 1000L, 1000L);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 1; if a loader with that id already exists, it is reused instead of created
        // again.
        LoaderManager.getInstance(this).initLoader(1, null, loaderCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service skips notifications for the chat while this is true; onPause and
        // closeConversation set it back to false.
        isOpen = true;
        // Asks the service to remove notifications already shown for this number.
        sendCommand("clear_notifications", currentNumber);
        com.elvalio.itelmobiledialer.account.ChatBackgroundSelectionActivity.showBackground(recyclerView, currentNumber);
    }

    @Override
    public void onPause() {
        super.onPause();
        isOpen = false;
        // Guards against the view never having been created; the text is then saved as the draft
        // for this number.
        if (messageInput != null) {
            DraftStore.saveDraft(currentNumber, messageInput.getText().toString());
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer also drops any burn deletes still waiting.
        timer.cancel();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        // Releases the player and discards an unfinished recording, including its file, so neither
        // outlives the fragment.
        stopPlayback();
        if (recorder != null) {
            cancelRecording();
        }
        super.onDestroy();
    }

    // ---- sending ----

    /** Broadcasts a command with one string value to DialerService's command receiver. */
    void sendCommand(String key, String value) {
        // A local broadcast reaches only receivers registered in this app's process.
        Intent intent = new Intent(DIALER_COMMAND_ACTION);
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    void sendBag(String key, MessageBag bag) {
        Intent intent = new Intent(DIALER_COMMAND_ACTION);
        intent.putExtra(key, bag);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /** Sends what is typed, quoting the pending quote if any, and clears the input and draft. */
    void sendTextMessage() {
        String text = messageInput.getText().toString();
        if (text.trim().isEmpty()) {
            return;
        }
        // The SMS path sends the text under "compose" to a one-number "to1" array; a pending quote
        // is not included in SMS.
        if (messageType == 1) {
            Intent intent = new Intent(DIALER_COMMAND_ACTION);
            intent.putExtra("sendsms", "sendsms");
            intent.putExtra("to1", new String[]{currentNumber});
            intent.putExtra("compose", text);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else {
            // The IM path sends a message bag; senderName holds the normalized number of the other
            // side.
            MessageBag.MessageBuilder bag = MessageBag.builder();
            bag.senderName = NumberFormatter.normalize(currentNumber);
            // The service reads the text from the bag's phoneNumber field.
            bag.phoneNumber = text;
            // A quote is sent only when the flag is set and a caller id is stored; the two cases
            // use different command keys.
            if (quoteActive && selectedMessage != null) {
                addQuote(bag, selectedMessage);
                sendBag("KEY_SINGLE_QUOTED_OUTGOING_MESSAGE", bag.setType(NumberFormatter.getDefaultMessageType()).build());
            } else {
                sendBag("outgoingmessage", bag.setType(NumberFormatter.getDefaultMessageType()).build());
            }
        }
        // The quote, input and draft are all cleared after sending; emptying the input also hides
        // the send panel.
        cancelQuote();
        messageInput.setText("");
        DraftStore.saveDraft(currentNumber, "");
    }

    /** Puts the quoted message's id, sender and text into the bag fields the service reads for a quote. */
    static void addQuote(MessageBag.MessageBuilder bag, String quotedCallerId) {
        // The bag fields carry the quote as follows: filePath holds the quoted caller id, type its
        // sender and fileName its text. If no row is found, only the id is set.
        bag.filePath = quotedCallerId;
        Cursor cursor = com.elvalio.itelmobiledialer.xdatabase.MessageStore.MessageQuery.getMessagesByCaller(quotedCallerId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                com.elvalio.itelmobiledialer.model.Message quoted = new com.elvalio.itelmobiledialer.model.Message(cursor);
                bag.type = quoted.phoneNumber;
                bag.fileName = quoted.content;
            }
            cursor.close();
        }
    }

    /** Sends an edited text under the original caller id; attempt is the new edit count. */
    void sendNewMessage(String number, String text, String callerId, long time, int attempt, int type,
                        long originalTime) {
        MessageBag.MessageBuilder bag = MessageBag.builder();
        bag.senderName = NumberFormatter.normalize(number);
        bag.phoneNumber = text;
        bag.mimeType = callerId;
        // The original time is kept when positive: with originalTime 0 and time 500, the bag
        // carries 500.
        bag.timestamp = originalTime > 0 ? originalTime : time;
        // The size field carries the edit count.
        bag.size = attempt;
        bag.incoming = false;
        sendBag("editoutgoingmessage", bag.setType(type).build());
    }

    /** Edit of a file message's caption: the file travels along with the new text. */
    void sendNewMessageWithFile(String number, String text, String callerId, long time, int attempt, int type,
                                String filePath, String fileExtension, String contentType, long originalTime) {
        MessageBag.MessageBuilder bag = MessageBag.builder();
        bag.senderName = NumberFormatter.normalize(number);
        bag.phoneNumber = text;
        // Same layout as sendNewMessage, plus filePath, the extension in fileName and the content
        // type in type.
        bag.mimeType = callerId;
        bag.timestamp = originalTime > 0 ? originalTime : time;
        bag.size = attempt;
        bag.filePath = filePath;
        bag.fileName = fileExtension;
        bag.type = contentType;
        sendBag("editoutgoingquotemessage", bag.setType(type).build());
    }

    /** Sends a stored message again under its own caller id (delete for everyone). */
    void resendMessage(String number, String content, String callerId, long time, int type) {
        // Attempt 0, and the stored time is used both as time and as original time, so the row
        // keeps its time.
        sendNewMessage(number, content, callerId, time, 0, type, time);
    }

    /** Stores an outgoing file row and asks the service to upload it. */
    void sendFile(String filePath, String caption) {
        sendFile(getActivity(), currentNumber, filePath, caption);
    }

    /** The same for a chat that is not on screen (a file shared from another app). */
    public static void sendFile(Context context, String number, String filePath, String caption) {
        com.elvalio.itelmobiledialer.databaseentry.MessageEntry entry = new com.elvalio.itelmobiledialer.databaseentry.MessageEntry();
        // The path is wrapped in a marker string inside the lookup key.
        entry.lookupKey = "senderSendFILESender:{{{" + filePath + "}}}";
        entry.name = number;
        entry.timeStamp = System.currentTimeMillis();
        entry.flags = 0;
        entry.mode = 0;
        entry.category = -1;
        // A new caller id: time plus number plus a sequence value. The same id goes into the row
        // here and into the upload request below.
        entry.groupId = System.currentTimeMillis() + entry.name + NumberFormatter.getSequence();
        // In this row, groupName holds the file path and mimeType holds the caption.
        entry.groupName = filePath;
        entry.mimeType = caption;
        DataHelper.getInstance(context).insertMessage(entry);
        MessageBag.MessageBuilder bag = MessageBag.builder();
        bag.senderName = number;
        bag.groupName = "";
        // The service gets the path in messageText and the row's caller id in callId.
        bag.messageText = filePath;
        bag.callId = entry.groupId;
        Intent intent = new Intent(DIALER_COMMAND_ACTION);
        intent.putExtra("fileupload", bag.setType(1).build());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Asks the service to retry a failed upload (sent rows) or download (received rows). */
    void retryFile(MessageItem item) {
        Intent intent = new Intent(DIALER_COMMAND_ACTION);
        // Rows of type 1 were received, so they retry a download; any other type retries an
        // upload. The array order is number, empty string, caller id, path, text.
        String key = item.type == 1 ? "filedownloadretry" : "fileuploadretry";
        intent.putExtra(key, new String[]{currentNumber, "", item.callerId, item.filePath, item.text});
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void sendTypingNotice() {
        long now = System.currentTimeMillis();
        // Only IM chats send typing notices, at most one per 3 s: keystrokes at 0 s, 1 s and 3.5 s
        // send notices at 0 s and 3.5 s.
        if (messageType == 0 && now - lastTypingSent > 3000L) {
            lastTypingSent = now;
            Intent intent = new Intent(DIALER_COMMAND_ACTION);
            intent.putExtra("typing", currentNumber);
            intent.putExtra("isGroup", false);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    /** Reports each shown incoming message as seen, once per message. */
    private void sendSeenForIncoming(Cursor cursor) {
        // A load can arrive after the fragment has left its activity, when there is nothing to
        // broadcast with; an empty cursor also returns here.
        if (cursor == null || !cursor.moveToFirst() || getActivity() == null) {
            return;
        }
        do {
            String callerId = cursor.getString(cursor.getColumnIndex("callerid"));
            // Only incoming rows (type 1) are reported; add returns false for ids already
            // reported.
            if (cursor.getInt(cursor.getColumnIndex("type")) == 1 && callerId != null && seenSent.add(callerId)) {
                Intent intent = new Intent(DIALER_COMMAND_ACTION);
                intent.putExtra("seen", currentNumber);
                intent.putExtra("callID", callerId);
                intent.putExtra("isGroup", false);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        } while (cursor.moveToNext());
    }

    // ---- selection and bars ----

    void toggleSelection(String callerId) {
        // remove returns false when the id was not selected, so the same call both selects and
        // deselects.
        if (!selectedMessages.remove(callerId)) {
            selectedMessages.add(callerId);
        }
        // Removing the last selection leaves selection mode and restores the normal bar.
        if (selectedMessages.isEmpty()) {
            exitSelectionMode();
            return;
        }
        // The first selection switches to the selection bar and closes the open overlays.
        if (!selectionMode) {
            selectionMode = true;
            toolBarType = ToolBarType.Selection;
            new HideOverlaysRunnable(this).run();
            refreshToolBar();
        }
        // Rows redraw their activated state from selectedMessages.
        adapter.notifyDataSetChanged();
    }

    void exitSelectionMode() {
        selectedMessages.clear();
        selectionMode = false;
        toolBarType = ToolBarType.Normal;
        // The reply bar is shown again when selection ends.
        replyBar.setVisibility(View.VISIBLE);
        refreshToolBar();
        adapter.notifyDataSetChanged();
    }

    void refreshToolBar() {
        toolbarView.setVisibility(toolBarType == ToolBarType.Normal ? View.VISIBLE : View.GONE);
        selectionBar.setVisibility(toolBarType == ToolBarType.Selection ? View.VISIBLE : View.GONE);
        searchBar.setVisibility(toolBarType == ToolBarType.Search ? View.VISIBLE : View.GONE);
        if (toolBarType == ToolBarType.Normal) {
            replyBar.setVisibility(View.VISIBLE);
            // Leaving search empties the field only when a query is present, so the field is not
            // reset for nothing.
            if (!TextUtils.isEmpty(searchQuery)) {
                searchInput.setText("");
            }
        }
    }

    void toggleSearchBar() {
        if (toolBarType == ToolBarType.Search) {
            // Search closes when it is open; otherwise openSearch opens it and refreshes the bars
            // itself.
            toolBarType = ToolBarType.Normal;
        } else {
            openSearch();
            return;
        }
        refreshToolBar();
    }

    void openSearch() {
        // Opening search drops any selection, so only one of the two modes is ever active.
        selectedMessages.clear();
        selectionMode = false;
        toolBarType = ToolBarType.Search;
        refreshToolBar();
        searchInput.requestFocus();
    }

    /** The search text changed: the list keeps only the matching rows. */
    void refreshInputState() {
        adapter.refilter();
    }

    /** Shows how many rows match the search. */
    void refreshSuggestions() {
        if (searchCountView != null) {
            // The count is adapter.getItemCount, which refilter keeps equal to the number of
            // matching rows.
            searchCountView.setText(TextUtils.isEmpty(searchQuery) ? "" : String.valueOf(adapter.getItemCount()));
        }
    }

    void toggleEmoticonPanel() {
        if (emoticonPanel.getVisibility() == View.VISIBLE) {
            emoticonPanel.setVisibility(View.GONE);
        } else {
            // The emoticon and attachment panels never show together: opening one hides the other.
            attachmentPanel.setVisibility(View.GONE);
            emoticonPanel.setVisibility(View.VISIBLE);
        }
    }

    void showAttachmentMenu() {
        if (attachmentPanel.getVisibility() == View.VISIBLE) {
            new HideAttachmentRunnable(this).run();
        } else {
            // Every other panel closes before the attachment panel opens.
            new HideAllPanelsRunnable(this).run();
            attachmentPanel.setVisibility(View.VISIBLE);
        }
    }

    void hideAttachmentPanel() {
        new HideAttachmentRunnable(this).run();
    }

    void cancelQuote() {
        // Clears the static quote state as well as the view, so the next send goes out without a
        // quote.
        quoteActive = false;
        selectedMessage = null;
        quoteContainer.setVisibility(View.GONE);
    }

    /** Top-bar popup: search, block, call, clear chat, video call, view contact. */
    void showMoreMenu() {
        // The popup is anchored to the more button and needs the fragment's view to exist.
        PopupMenu popupMenu = new PopupMenu(getActivity(), getView().findViewById(R.id.moreButton));
        popupMenu.getMenuInflater().inflate(R.menu.menu_message_top, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new TopBarMenuItemClickListener(this));
        popupMenu.show();
    }

    /** Title tap: the chat's contact choices. */
    void showContactOptions() {
        new AlertDialog.Builder(getActivity())
                .setTitle(currentNumber)
                .setItems(new String[]{getString(R.string.voiceCall), getString(R.string.videoCall), getString(R.string.chatInfo)},
                        (dialog, which) -> {
                            // The indices follow the items array: 0 starts a voice call, 1 a video
                            // call, and anything else opens the chat info.
                            if (which == 0) {
                                startCall("audio");
                            } else if (which == 1) {
                                startCall("video");
                            } else {
                                viewContacts();
                            }
                        })
                .show();
    }

    void viewContacts() {
        Intent intent = new Intent(getActivity(), ChatInfoDetailsActivity.class);
        intent.putExtra("KEY_NUMBER", currentNumber);
        intent.putExtra("username", currentNumber);
        startActivity(intent);
    }

    void startCall(String type) {
        // A video call also needs the camera; a voice call needs only the microphone.
        String[] permissions = "video".equals(type)
                ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}
                : new String[]{Manifest.permission.RECORD_AUDIO};
        runWithPermissions(permissions, new CallPermissionListener(this, type));
    }

    void blockContact() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.block_this_contact)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    com.elvalio.itelmobiledialer.processor.contactblock.BlockContactManager.BlockActions.sendBlockBroadcast(getActivity(), currentNumber);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, new DismissListener(this))
                .show();
    }

    void clearChat() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.are_you_sure_you_want_to_clear_chat)
                .setPositiveButton(R.string.ok, new ClearChatConfirmListener(this))
                .setNegativeButton(R.string.cancel, new DismissListener(this))
                .show();
    }

    /** Edit of the first selected sent message through the message dialog. */
    void editSelectedMessage() {
        if (selectedMessages.isEmpty()) {
            return;
        }
        // Acts on the first caller id in selection order; a missing cursor ends the edit with
        // nothing shown.
        Cursor cursor = com.elvalio.itelmobiledialer.xdatabase.MessageStore.MessageQuery.getMessagesByCaller(selectedMessages.get(0));
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            com.elvalio.itelmobiledialer.model.Message message = new com.elvalio.itelmobiledialer.model.Message(cursor);
            // The edit count comes straight from the row; SendTextClickListener receives it.
            int editCount = cursor.getInt(cursor.getColumnIndex("editcount"));
            // Only sent rows (type 0) can be edited; for any other row a toast shows and selection
            // mode ends.
            if (message.type != 0) {
                com.elvalio.itelmobiledialer.util.AppLog.showToast(getString(R.string.receivedMessageCannotBeEdited));
                exitSelectionMode();
            } else {
                MessageDialog dialog = new MessageDialog(getActivity());
                dialog.title = getString(R.string.edit);
                // A text message edits its content; a file message edits longMessage, which holds
                // its caption.
                dialog.message = TextUtils.isEmpty(message.filePath) ? message.content : message.longMessage;
                // The extension is the text after the last dot, e.g. "/x/voice.m4a" gives "m4a";
                // with no path it is "".
                String extension = message.filePath == null ? "" : message.filePath.substring(message.filePath.lastIndexOf('.') + 1);
                String contentType = TextUtils.isEmpty(message.filePath) ? "" : String.valueOf(message.mimeType);
                // message.time is passed twice, as the send time and as the original time, so the
                // edited message keeps its time.
                dialog.setPositiveButton(getString(R.string.ok), new SendTextClickListener(this, dialog, contentType,
                        message.callId, message.time, editCount, message.time, message.filePath, extension));
                dialog.setNegativeButton(getString(R.string.cancel), new CancelClickListener(this, dialog));
                dialog.show();
            }
        }
        // Closed after either branch, and also when no row matched.
        cursor.close();
    }

    /** Back pressed on the activity: playback and recording stop, the keyboard closes. */
    public void onBackPressedFromActivity() {
        // Playback and any recording (whose file is deleted) end before the activity handles back.
        stopPlayback();
        if (recorder != null) {
            cancelRecording();
        }
        if (messageInput != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        }
    }

    /** Closing the chat: the draft is kept, playback stops and no chat counts as open. */
    void closeConversation() {
        // Unlike onPause, this does not save the draft.
        stopPlayback();
        isOpen = false;
    }

    /** A status text for the chat, from the activity (msgID 1 is a typing notice that fades). */
    public void handleMessage(int msgID, String message) {
        // Before onCreateView there is no status view, and the message is dropped.
        if (statusView == null) {
            return;
        }
        statusView.setText(message);
        if (msgID == 1) {
            // The clear is posted 3 s ahead and blanks whatever text is showing at that moment.
            handler.postDelayed(() -> statusView.setText(""), 3000L);
        }
    }

    /** Refresh from the timer: burn countdowns in the rows move on. */
    void update() {
        Activity activity = getActivity();
        // Called from the timer thread, so the redraw goes to the UI thread, and only while some
        // row has a burn time.
        if (activity != null && adapter.hasTimedRows) {
            activity.runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    // ---- permissions, attachments, camera ----

    /** Runs listener.onGranted at once when all permissions are held, else asks for them. */
    void runWithPermissions(String[] permissions, PermissionResultListener listener) {
        // Only the permissions not yet held are requested.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // With every permission held, the listener runs synchronously, before this method
            // returns.
            listener.onGranted();
        } else {
            pendingPermission = listener;
            // The fragment's own request, so the result comes back to onRequestPermissionsResult
            // here.
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results under other codes, or with no listener waiting, are ignored.
        if (requestCode != REQUEST_PERMISSIONS || pendingPermission == null) {
            return;
        }
        PermissionResultListener listener = pendingPermission;
        // Cleared before the listener runs, so the listener can start a new request and store its
        // own listener.
        pendingPermission = null;
        // An empty result, as when the request is cancelled, counts as denied; otherwise every
        // permission must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.onGranted();
        } else {
            listener.onDenied();
        }
    }

    static String[] storagePermissions() {
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    private void pickAttachment(String kind) {
        // The attachment panel closes before any storage permission is asked for.
        new HideAttachmentRunnable(this).run();
        runWithPermissions(storagePermissions(), new CapturePermissionListener(this, kind));
    }

    /** A permission step done: the camera needs storage next, recording starts, others open. */
    void startPermittedAction(String action) {
        // "camera_capture" chains a storage permission check after the camera one; "record" starts
        // or stops recording; any other value is taken as an attachment kind.
        if ("camera_capture".equals(action)) {
            runWithPermissions(storagePermissions(), new CapturePermissionListener(this, action));
        } else if ("record".equals(action)) {
            startRecording();
        } else {
            openAttachment(action);
        }
    }

    void openAttachment(String kind) {
        Intent intent;
        if ("gallery".equals(kind)) {
            // folders first; a folder's pictures, then the confirmation, follow from there
            intent = new Intent(getActivity(), MediaDirectoryActivity.class);
            intent.putExtra("username", currentNumber);
        } else if ("contact".equals(kind)) {
            intent = new Intent(getActivity(), ShareMultipleContactInChatActivity.class);
            intent.putExtra("KEY_PHONE_NUMBER", currentNumber);
            // While a quote is pending, its caller id goes to the contact-sharing screen.
            if (quoteActive) {
                intent.putExtra("QUOTE_MESSAGE_CALL_ID", selectedMessage);
            }
        } else {
            // The file picker uses its own request code; its result is copied and sent in
            // onActivityResult.
            startActivityForResult(filePicker(), REQUEST_FILE);
            return;
        }
        startActivityForResult(intent, REQUEST_MEDIA);
    }

    /** The system's document picker, for any kind of file. */
    static Intent filePicker() {
        // CATEGORY_OPENABLE limits the picker to items that can be opened as a stream, which
        // copyToAppFiles needs.
        return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
    }

    /**
     * Copies a picked document into the app's own files (uploads read a path), keeping its name
     * (numbered when a file of that name is already there).
     * Returns the copy's path, or null when it could not be read.
     */
    static String copyToAppFiles(Context context, Uri uri) {
        // The fallback name is used when the provider gives no display name.
        String name = "file_" + System.currentTimeMillis();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                // getName keeps only the last segment of the display name, so the copy stays
                // inside dir.
                name = new File(cursor.getString(0)).getName();
            }
            cursor.close();
        }
        File dir = new File(context.getExternalFilesDir(null), "files");
        dir.mkdirs();
        File copy = new File(dir, name);
        // Existing names are numbered: if "a.pdf" exists, the copy becomes "1_a.pdf", then
        // "2_a.pdf", and so on.
        for (int i = 1; copy.exists(); i++) {
            copy = new File(dir, i + "_" + name);
        }
        // Both streams close at the end of the block; any exception while opening or copying
        // returns null.
        try (java.io.InputStream in = context.getContentResolver().openInputStream(uri);
             java.io.OutputStream out = new java.io.FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return copy.getAbsolutePath();
    }

    void openCamera() {
        File dir = new File(getActivity().getExternalFilesDir(null), "camera");
        dir.mkdirs();
        // The timestamped name keeps each capture in its own file.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // Remembered here because the camera returns no path; onActivityResult reads the file
        // back.
        cameraPath = file.getAbsolutePath();
        Uri uri = com.elvalio.itelmobiledialer.util.GenericFileProvider.getUriForFile(getActivity(),
                getActivity().getPackageName() + ".my.package.name.provider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The camera app needs the write grant to save into the provider Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A capture is sent only if the file has content, so a cancelled or empty capture sends
        // nothing.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK && cameraPath != null
                && new File(cameraPath).length() > 0) {
            sendFile(cameraPath, "");
        } else if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // The picked Uri is copied to a real path first, because sendFile sends a file path; a
            // failed copy sends nothing.
            String path = copyToAppFiles(getActivity(), data.getData());
            if (path != null) {
                sendFile(path, "");
            }
        }
    }

    // ---- voice messages ----

    private void startRecording() {
        // A second press while recording stops and sends instead of starting a new recording.
        if (recorder != null) {
            stopRecordingAndSend();
            return;
        }
        File dir = new File(getActivity().getExternalFilesDir(null), "voice");
        dir.mkdirs();
        // Each recording gets its own timestamped m4a file under the app's voice folder.
        recordingPath = new File(dir, "voice_" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordingPath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (recorder != null) {
                recorder.release();
            }
            recorder = null;
            return;
        }
        recordingStart = System.currentTimeMillis();
        recordPanel.setVisibility(View.VISIBLE);
        counterView.setVisibility(View.VISIBLE);
        // The counter starts at once and updates every second until recorder becomes null.
        handler.post(recordTicker);
    }

    private final Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            if (recorder != null) {
                // Elapsed milliseconds since the start, e.g. 65000 after 65 s, passed to
                // formatDuration.
                counterView.setText(DateUtils.formatDuration((int) (System.currentTimeMillis() - recordingStart)));
                handler.postDelayed(this, 1000L);
            }
        }
    };

    private void stopRecordingAndSend() {
        boolean stopped = true;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured; the
            // recording is then not sent.
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
            stopped = false;
        }
        recorder.release();
        recorder = null;
        // The panel hides through a posted runnable, on the next main-loop turn.
        handler.post(new HidePanelRunnable(this));
        // Only a stop that succeeded and a non-empty file is sent.
        if (stopped && new File(recordingPath).length() > 0) {
            sendFile(recordingPath, "");
        }
    }

    void cancelRecording() {
        if (recorder != null) {
            try {
                // A failed stop is ignored here because the file is deleted anyway.
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
            new File(recordingPath).delete();
        }
        // The record panel hides even when nothing was recording.
        handler.post(new HideRecordPanelRunnable(this));
    }

    void setPlaybackPosition(int position) {
        // Marks the row at this adapter position as the one playing and redraws every row.
        playingId = position;
        adapter.notifyDataSetChanged();
    }

    void stopPlayback() {
        if (mediaPlayer != null) {
            // Releasing the player also stops its playback; rows then draw the play button.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        audioPosition = 0;
        playingId = -1;
    }

    /** Play button of an audio row: stops what plays, or plays this row's file. */
    void togglePlayback(MessageAdapter.MessageViewHolder holder) {
        // Playback is tracked by adapter position, the same value bind compares with playingId.
        int position = holder.getAdapterPosition();
        // Pressing the row that is already playing only stops it and redraws that row.
        boolean same = playingId == position && mediaPlayer != null;
        stopPlayback();
        if (same) {
            adapter.notifyItemChanged(position);
            return;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(holder.messageItem.filePath);
            // prepare runs synchronously on the main thread before playback starts.
            mediaPlayer.prepare();
            // The completion callback posts the reset to the main thread.
            mediaPlayer.setOnCompletionListener(mp -> handler.post(new ResetPlaybackRunnable(holder)));
            mediaPlayer.start();
            playingId = position;
            holder.seekBar.setEnabled(true);
            holder.playButton.setImageResource(R.drawable.pause);
            // The holder's playback runnable runs on its own thread.
            new Thread(new AudioPlaybackRunnable(holder)).start();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening the file leaves nothing marked as playing.
            stopPlayback();
        }
    }

    // ---- rows ----

    /** One row of the conversation cursor. */
    static final class MessageItem {
        String text;
        String callerId;
        int type;
        String filePath;
        String mimeType;
        long date;
        int status;
        int editCount;
        String quotePreview;
        /**
         * 0 means no burn timer; a positive value is the time, in milliseconds, at which the row
         * is deleted.
         */
        long burnAt;

        /**
         * Reads the columns by name from the cursor's current row.
         */
        MessageItem(Cursor cursor) {
            text = cursor.getString(cursor.getColumnIndex("content"));
            callerId = cursor.getString(cursor.getColumnIndex("callerid"));
            type = cursor.getInt(cursor.getColumnIndex("type"));
            filePath = cursor.getString(cursor.getColumnIndex("filepath"));
            mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
            date = cursor.getLong(cursor.getColumnIndex("date"));
            status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
            editCount = cursor.getInt(cursor.getColumnIndex("editcount"));
            quotePreview = cursor.getString(cursor.getColumnIndex("quote_preview_content"));
            burnAt = cursor.getLong(cursor.getColumnIndex("burn__scheduled_timestamp"));
        }

        boolean isAudio() {
            // The kind is matched as a string, so "Audio" and "Call" must match exactly.
            return "Audio".equals(mimeType);
        }

        boolean isCall() {
            return "Call".equals(mimeType);
        }
    }

    static final class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final MessageFragment fragment;
        /**
         * Owned by the loader; the adapter never closes it.
         */
        private Cursor cursor;
        /** Cursor positions shown: all rows, or those matching the search. */
        private final ArrayList<Integer> rows = new ArrayList<>();
        /**
         * Set once any bound row has a burn time; update then redraws every row each second.
         */
        boolean hasTimedRows;
        /**
         * Caller ids that already have a delete task, so rebinding a row does not schedule it
         * twice.
         */
        private final HashSet<String> burnScheduled = new HashSet<>();

        MessageAdapter(MessageFragment fragment) {
            this.fragment = fragment;
        }

        /** The loader owns the cursors and closes the old one itself. */
        void swapCursor(Cursor newCursor) {
            cursor = newCursor;
            refilter();
        }

        void refilter() {
            rows.clear();
            // Matching ignores case: "ok" matches "That's OK".
            String needle = fragment.searchQuery.toLowerCase();
            // A closed or empty cursor leaves no rows.
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("content");
                do {
                    String value = cursor.getString(index);
                    if (needle.isEmpty() || (value != null && value.toLowerCase().contains(needle))) {
                        // Stores cursor positions: if only cursor rows 2 and 5 match, rows is [2,
                        // 5], and adapter position 1 reads cursor row 5.
                        rows.add(cursor.getPosition());
                    }
                } while (cursor.moveToNext());
            }
            notifyDataSetChanged();
        }

        MessageItem getItem(int position) {
            // Moves the shared cursor and returns a new item on each call.
            cursor.moveToPosition(rows.get(position));
            return new MessageItem(cursor);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Call rows use view type 1 and their own layout.
            return getItem(position).isCall() ? 1 : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 1) {
                return new CallViewHolder(this, inflater.inflate(R.layout.message_call_row, parent, false));
            }
            return new MessageViewHolder(this, inflater.inflate(R.layout.message_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MessageItem item = getItem(position);
            if (holder instanceof CallViewHolder) {
                ((CallViewHolder) holder).bind(item);
            } else {
                ((MessageViewHolder) holder).bind(item, position);
            }
        }

        final class CallViewHolder extends RecyclerView.ViewHolder {
            final MessageAdapter adapter;
            final TextView textView;
            final ImageButton callButton;

            CallViewHolder(MessageAdapter adapter, View itemView) {
                super(itemView);
                this.adapter = adapter;
                textView = itemView.findViewById(R.id.callText);
                callButton = itemView.findViewById(R.id.callButton);
            }

            void bind(MessageItem item) {
                textView.setText(item.text);
                // A null text gives the call button an empty string.
                callButton.setOnClickListener(new CallButtonClickListener(this, item.text == null ? "" : item.text));
            }
        }

        final class MessageViewHolder extends RecyclerView.ViewHolder {
            final MessageAdapter adapter;
            final TextView textView;
            final TextView infoView;
            final TextView quoteView;
            final View audioRow;
            final ImageButton playButton;
            final SeekBar seekBar;
            final TextView timeView;
            final View retryButton;
            MessageItem messageItem;

            MessageViewHolder(MessageAdapter adapter, View itemView) {
                super(itemView);
                this.adapter = adapter;
                textView = itemView.findViewById(R.id.messageText);
                infoView = itemView.findViewById(R.id.messageInfo);
                quoteView = itemView.findViewById(R.id.messageQuote);
                audioRow = itemView.findViewById(R.id.audioRow);
                playButton = itemView.findViewById(R.id.playButton);
                seekBar = itemView.findViewById(R.id.audioSeekBar);
                timeView = itemView.findViewById(R.id.audioTime);
                retryButton = itemView.findViewById(R.id.retryButton);
                // The listeners are set once here and read messageItem only at click time, so they
                // follow each rebinding.
                seekBar.setOnSeekBarChangeListener(new PlaybackSeekListener(this));
                playButton.setOnClickListener(v -> fragment.togglePlayback(this));
                itemView.setOnLongClickListener(v -> {
                    fragment.toggleSelection(messageItem.callerId);
                    return true;
                });
                itemView.setOnClickListener(v -> onRowClick());
                retryButton.setOnClickListener(v -> fragment.retryFile(messageItem));
            }

            void bind(MessageItem item, int position) {
                messageItem = item;
                // Type 1 rows are incoming and align to the start; every other type aligns to the
                // end.
                boolean outgoing = item.type != 1;
                ((android.widget.LinearLayout) itemView).setGravity(outgoing ? android.view.Gravity.END : android.view.Gravity.START);
                // The activated state marks the row as selected.
                itemView.setActivated(fragment.selectedMessages.contains(item.callerId));
                // Audio rows show only the file name; other rows get their text from
                // ImsContactChecker.
                textView.setText(item.isAudio() ? new File(String.valueOf(item.filePath)).getName()
                        : ImsContactChecker.getRowText(fragment.getActivity(), item.text, item.filePath));
                quoteView.setVisibility(TextUtils.isEmpty(item.quotePreview) ? View.GONE : View.VISIBLE);
                quoteView.setText(item.quotePreview);
                String info = DateUtils.formatTime(item.date);
                if (item.editCount > 0) {
                    info += " · " + fragment.getString(R.string.edited);
                }
                if (item.burnAt > 0) {
                    // Whole seconds left, floored at 0: burnAt 12500 ms ahead shows "12s".
                    long left = Math.max(0, item.burnAt - System.currentTimeMillis()) / 1000;
                    info += " · " + left + "s";
                    adapter.hasTimedRows = true;
                    // A delay already in the past becomes 0, so the delete runs at once on the
                    // timer thread.
                    if (adapter.burnScheduled.add(item.callerId)) {
                        fragment.timer.schedule(new DeleteCallerTask(adapter, item.callerId),
                                Math.max(0, item.burnAt - System.currentTimeMillis()));
                    }
                }
                infoView.setText(info);
                audioRow.setVisibility(item.isAudio() ? View.VISIBLE : View.GONE);
                // Only the row at playingId, with a live player, shows pause and a movable seek
                // bar.
                boolean playing = fragment.playingId == position && fragment.mediaPlayer != null;
                playButton.setImageResource(playing ? R.drawable.pause : R.drawable.play);
                seekBar.setEnabled(playing);
                if (!playing) {
                    seekBar.setProgress(0);
                }
                // A file row that never finished its transfer keeps a retry button.
                boolean failed = !TextUtils.isEmpty(item.filePath) && item.status == -1
                        && (item.type == 1 || !new File(item.filePath).exists() || item.date < System.currentTimeMillis() - 60000L);
                retryButton.setVisibility(failed ? View.VISIBLE : View.GONE);
            }

            private void onRowClick() {
                // In selection mode a tap only toggles the row's selection.
                if (fragment.selectionMode) {
                    fragment.toggleSelection(messageItem.callerId);
                } else if (messageItem.type == 1 && messageItem.text != null && messageItem.text.startsWith("askLocation:{{{")) {
                    new AlertDialog.Builder(fragment.getActivity())
                            .setMessage(R.string.shareLocationQuestion)
                            .setPositiveButton(R.string.ok, new LocationRequestConfirmListener(this))
                            .setNegativeButton(R.string.cancel, new CancelDialogListener(this))
                            .show();
                } else if (!TextUtils.isEmpty(messageItem.filePath) && !new File(messageItem.filePath).exists()) {
                    // A file row whose file is not on disk asks for the storage permission first.
                    fragment.runWithPermissions(storagePermissions(), new StoragePermissionListener(this));
                }
            }
        }
    }
}
