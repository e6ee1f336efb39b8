/*
 * Runs one group conversation screen. A cursor loader keyed on the static currentGroupId feeds the
 * group's rows to MessageAdapter, which filters them by the search text and binds them into a
 * RecyclerView. Every outgoing action (text, edits, file uploads, retries, seen receipts, typing
 * notices, group creation, clearing notifications) goes out as a local broadcast on
 * MessageFragment.DIALER_COMMAND_ACTION. A receiver on MessageFragment.MESSAGE_ACTION brings back
 * a created group id, picked file paths and typing notices. The static fields are shared by every
 * instance and read by the adapter, and audio polling and burn countdowns run off the main thread
 * until onDestroy.
 */
package com.elvalio.itelmobiledialer.ims;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialogues.MessageDialog;
import com.elvalio.itelmobiledialer.ims.emoticons.EmoticonsFragment;
import com.elvalio.itelmobiledialer.ims.emoticons.EmoticonsKeyboardFragment;
import com.elvalio.itelmobiledialer.model.Message;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.permissions.PermissionResultListener;
import com.elvalio.itelmobiledialer.permissions.PermissionUtil;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.util.AppConstants;
import com.elvalio.itelmobiledialer.util.AppContext;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.DateUtils;
import com.elvalio.itelmobiledialer.util.GenericFileProvider;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageStore.MessageDeleter;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageStore.MessageInserter;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageStore.MessageQueries;
import com.elvalio.itelmobiledialer.xdatabase.MessageHistoryTimeDb.MessageHistoryTimeWriter;
import com.elvalio.itelmobiledialer.xdatabase.MessageStore.MessageQuery;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Group conversation: the twin of MessageFragment for a group id, with edit, burn timer and
 * retry of failed file transfers.
 */
public class MessageFragmentGroup extends Fragment {

    /**
     * Picks which single top bar is visible. refreshToolBar shows exactly one of toolbarView,
     * selectionBar and searchBar from this value, and Normal also brings back the reply bar.
     */
    public enum ToolBarType {
        Normal, Selection, Search
    }

    /**
     * Request code for the gallery and contact screens started in continueWithPermission.
     * onActivityResult acts only on MessageFragment.REQUEST_FILE; files from these screens reach
     * the fragment through messageReceiver's "resultFilePath" extra.
     */
    private static final int REQUEST_MEDIA = 41;
    /**
     * onRequestPermissionsResult ignores any result that does not carry this code.
     */
    private static final int REQUEST_PERMISSIONS = 43;

    /** True while a group chat is on screen; the service then counts its messages as seen. */
    public static boolean isOpen;
    /** Group id of the chat on screen (or last shown). */
    public static String currentGroupId = "";
    /** Members of the group (";"-joined), sent along with edits and retries. */
    static String groupInfo = "";
    /** The number this user's own rows carry. */
    static String selfNumber = "";
    /** A quote is pending for the next message sent. */
    static boolean isQuoting;
    /**
     * Caller id of the message being quoted, taken from the first selected id. cancelQuote sets it
     * back to null, and sendTextMessage and the contact-share screen read it only while isQuoting
     * is true.
     */
    static String quotedMessageId;

    /**
     * Starts at Normal, so the first refreshToolBar call in onCreateView shows the regular toolbar
     * and the reply bar.
     */
    ToolBarType toolBarType = ToolBarType.Normal;
    /**
     * While true, a row tap toggles that row's selection instead of opening it, and a tap on a
     * received file's text does not retry the download.
     */
    boolean selectionMode;
    /**
     * Caller ids of the selected rows, in the order they were picked. The list is only cleared,
     * never replaced, so the listeners that hold this field always see the current selection.
     * Quoting uses element 0, so the first row picked is the one quoted.
     */
    final ArrayList<String> selectedMessageIds = new ArrayList<>();
    /**
     * Numbers passed in for a group that is still being created; set in onCreate only on that
     * path.
     */
    public ArrayList<String> selectedNumbers;
    /**
     * True when the chat was opened from a message or call notification. The back button then
     * opens the dashboard if no other activity lies below.
     */
    boolean openDashboardOnExit;
    /**
     * True when the hosting activity is not the task root, meaning another activity already sits
     * beneath it.
     */
    boolean isDashboardOpen;
    /**
     * While true, the back button closes the members overlay instead of leaving the screen.
     */
    boolean hasOverlayOpen;
    /**
     * Current search text. refilter lowercases it and keeps only the rows whose content contains
     * it; an empty value keeps every row.
     */
    String typedText = "";
    /** Name of a group still being created; null once the group id is known. */
    private String pendingGroupName;

    /**
     * The views below are looked up once in onCreateView. Every handler and helper that touches
     * them assumes they exist, so none of them may run before the view is created.
     */
    EditText messageInput;
    EditText searchInput;
    TextView titleView;
    TextView statusView;
    View toolbarView;
    View selectionBar;
    View searchBar;
    View emoticonPanel;
    View attachmentPanel;
    View quoteContainer;
    View replyBar;
    View overlayContainer;
    View overlayTop;
    View overlayBottom;
    View tooltipBackground;
    View firstTooltip;
    View secondTooltip;
    View progressOverlay;
    View contentView;
    /**
     * Tinted red while this group has a burn time stored in Burner; the tint is removed when the
     * timer is disabled.
     */
    ImageButton burnTimerButton;
    RecyclerView recyclerView;
    MessageAdapter adapter;
    /**
     * Used to hide the keyboard before the emoticon panel opens and to show it when the input is
     * touched.
     */
    InputMethodManager inputMethodManager;
    /**
     * Bound to the main looper, so the runnables posted from callbacks, the delayed status clear
     * and the playback completion all run on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Daemon timer thread shared by the countdown refresh and the burn deletions that rows
     * schedule. onDestroy cancels it, which drops the tasks still waiting.
     */
    final Timer timer = new Timer("group-chat-timer", true);

    /**
     * The one player shared by all rows. Null means nothing is playing, and replacing or clearing
     * it is how a running progress poller learns to stop.
     */
    MediaPlayer mediaPlayer;
    /**
     * Total length of the current clip in milliseconds, written by the progress poller thread.
     */
    int audioDuration;
    /**
     * Last playback position in milliseconds, written by the poller and read by the UI runnable it
     * posts.
     */
    int audioPosition;
    /**
     * Adapter position of the row that is playing, or -1 when none is. bind compares it with each
     * row's position to choose the play or pause icon.
     */
    int playingPosition = -1;

    /**
     * Holds at most one waiting request. A second runWithPermissions call that needs a prompt
     * replaces the first listener, and a result clears the field before calling back.
     */
    private PermissionResultListener pendingPermission;
    /**
     * The attachment kind last chosen: "gallery", "file" or "contact". continueWithPermission
     * reads it once storage access is granted.
     */
    private String pendingAction;
    /**
     * Caller ids already reported as seen during this fragment's life. Each reload walks every row
     * again, and this set keeps a receipt from being sent twice for the same message.
     */
    private final HashSet<String> seenSent = new HashSet<>();

    /**
     * Callbacks for loader id 1, the only loader this fragment uses. initLoader and restartLoader
     * both pass these callbacks.
     */
    final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The loader captures currentGroupId when it is created. After the id changes the
            // loader has to be restarted, which happens after group creation and after clearing
            // the chat.
            return new GroupLoader(getActivity(), currentGroupId);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            // Hands the new cursor to the adapter, which rebuilds its filtered row list with the
            // current search text before the scroll below reads the count.
            adapter.swapCursor(data);
            // Scrolls to the newest row after each load. With zero rows there is no position to
            // scroll to, so the step is skipped.
            if (adapter.getItemCount() > 0) {
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }
            // Runs after the adapter has the cursor. It moves the cursor itself, but that is
            // harmless because onBindViewHolder always positions the cursor before reading.
            sendSeenForIncoming(data);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // A null cursor leaves refilter with no rows, so the list empties.
            adapter.swapCursor(null);
        }
    };

    /** Rows of the group, reloaded whenever DataHelper reports a change of the messages. */
    static final class GroupLoader extends AsyncCursorLoader {
        /**
         * Group id fixed when the loader is built; see the restart note in onCreateLoader.
         */
        private final String groupId;

        GroupLoader(Context context, String groupId) {
            super(context);
            this.groupId = groupId;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread. A null cursor is returned as is, and the
            // adapter then shows no rows.
            Cursor cursor = DataHelper.getInstance(getContext()).getGroupMessages(groupId);
            if (cursor != null) {
                // Registration happens only for a real cursor, so a failed query gives no change
                // notifications until the loader is restarted.
                registerContentObserver(cursor, DataHelper.messagesUri);
            }
            return cursor;
        }
    }

    /** Group created by the switch, files to send, typing notices. */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A created group id is accepted only while this fragment is still waiting for its own
            // group. Clearing pendingGroupName first means a repeat broadcast is ignored.
            String created = intent.getStringExtra("com.elvalio.itelmobiledialer.message.group_created");
            if (created != null && pendingGroupName != null) {
                pendingGroupName = null;
                setGroup(created);
                // The running loader was built with the empty id, so it is restarted to query the
                // new group.
                LoaderManager.getInstance(MessageFragmentGroup.this).restartLoader(1, null, loaderCallbacks);
            }
            // Each path is uploaded through sendFile in array order. A batch of three picked
            // pictures therefore produces three local rows and three upload broadcasts.
            String[] files = intent.getStringArrayExtra("resultFilePath");
            if (files != null) {
                for (String file : files) {
                    sendFile(file);
                }
            }
            // Typing notices count only for the open group; the group id is compared without
            // regard to case. Message id 1 makes handleMessage clear the status after three
            // seconds.
            String typing = intent.getStringExtra("typing_mesage");
            if (typing != null && currentGroupId.equalsIgnoreCase(intent.getStringExtra("groupID"))) {
                handleMessage(1, typing + " " + getString(R.string.typing));
            }
        }
    };

    /**
     * Everything goes into the arguments Bundle, so the values outlive re-creation; onCreate reads
     * them back.
     */
    public static MessageFragmentGroup newInstance(String groupId, boolean fromNotification, boolean fromCallNotification) {
        MessageFragmentGroup fragment = new MessageFragmentGroup();
        Bundle args = new Bundle();
        args.putString("groupId", groupId);
        args.putBoolean("fromNotification", fromNotification);
        args.putBoolean("fromCallNotification", fromCallNotification);
        fragment.setArguments(args);
        return fragment;
    }

    /** A new group of the given numbers: the switch is asked to create it, then the chat opens on it. */
    public static MessageFragmentGroup newInstanceForNumbers(String groupName, ArrayList<String> numbers,
                                                             boolean fromNotification, boolean fromCallNotification) {
        // An empty group id together with the "numbers" argument is what makes onCreate ask for a
        // new group.
        MessageFragmentGroup fragment = newInstance("", fromNotification, fromCallNotification);
        fragment.getArguments().putString("groupName", groupName);
        fragment.getArguments().putStringArrayList("numbers", numbers);
        return fragment;
    }

    /**
     * Delegates to EmoticonsFragment so callers of this class can turn an emoticon code point into
     * text.
     */
    public static String getEmoticonText(int codePoint) {
        return EmoticonsFragment.codePointToString(codePoint);
    }

    /**
     * Sets the shared group id and rebuilds groupInfo from the member numbers. For members "100"
     * and "200" groupInfo becomes "100;200", and a null member array gives an empty string. The
     * title shows the group name, or the id when the name is empty.
     */
    private void setGroup(String groupId) {
        currentGroupId = groupId;
        String[] members = DataHelper.getInstance(getActivity()).getGroupMemberNumbers(groupId);
        groupInfo = members == null ? "" : TextUtils.join(";", members);
        Cursor group = DataHelper.getInstance(getActivity()).getGroup(groupId);
        if (group != null) {
            String name = group.getString(group.getColumnIndex("groupname"));
            group.close();
            if (titleView != null) {
                titleView.setText(TextUtils.isEmpty(name) ? groupId : name);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Overwrites the static id that the loader, the adapter and every broadcast read, so the
        // last created fragment decides which group all of them use.
        currentGroupId = args.getString("groupId", "");
        // Rows whose type is 0 are this user's own; selfNumber is sent as the sender of new files
        // and leads the member list of a new group.
        selfNumber = UserSession.getUserNumber();
        // Either notification flag makes the back button open the dashboard when the chat sits
        // alone in its task.
        openDashboardOnExit = args.getBoolean("fromNotification") || args.getBoolean("fromCallNotification");
        // Quote state is static, so a quote left by an earlier instance is dropped here.
        isQuoting = false;
        // Registered while the chat lives: the media screens that cover it send it the files.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
                new IntentFilter(MessageFragment.MESSAGE_ACTION));
        // A group is requested only when numbers were passed, no id is known yet, and the fragment
        // is not being restored. Without the last check a rotation would ask for a second group.
        ArrayList<String> numbers = args.getStringArrayList("numbers");
        if (numbers != null && TextUtils.isEmpty(currentGroupId) && savedInstanceState == null) {
            pendingGroupName = args.getString("groupName");
            selectedNumbers = numbers;
            ArrayList<String> members = new ArrayList<>();
            // The member list starts with this user. Self "100" with numbers ["200", "300"] is
            // joined as "100;200;300".
            members.add(selfNumber);
            members.addAll(numbers);
            Intent intent = new Intent(MessageFragment.DIALER_COMMAND_ACTION);
            // The extra is a two-element array: the joined members first, then the group name.
            intent.putExtra("creategroup", new String[]{TextUtils.join(";", members), pendingGroupName});
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_group, container, false);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // isTaskRoot is false when another activity lies below this one in the task, which the
        // back button uses to decide whether to open the dashboard.
        isDashboardOpen = !getActivity().isTaskRoot();

        toolbarView = view.findViewById(R.id.chatToolbar);
        selectionBar = view.findViewById(R.id.selectionBar);
        searchBar = view.findViewById(R.id.searchBar);
        searchInput = view.findViewById(R.id.searchInput);
        titleView = view.findViewById(R.id.chatTitle);
        statusView = view.findViewById(R.id.chatStatus);
        messageInput = view.findViewById(R.id.messageInput);
        emoticonPanel = view.findViewById(R.id.emoticonPanel);
        attachmentPanel = view.findViewById(R.id.attachmentPanel);
        quoteContainer = view.findViewById(R.id.quoteContainer);
        replyBar = view.findViewById(R.id.replyBar);
        overlayContainer = view.findViewById(R.id.overlayContainer);
        overlayTop = view.findViewById(R.id.overlayTop);
        overlayBottom = view.findViewById(R.id.overlayBottom);
        tooltipBackground = view.findViewById(R.id.tooltipBackground);
        firstTooltip = view.findViewById(R.id.firstTooltip);
        secondTooltip = view.findViewById(R.id.secondTooltip);
        progressOverlay = view.findViewById(R.id.progressOverlay);
        contentView = view.findViewById(R.id.contentView);
        burnTimerButton = view.findViewById(R.id.burnTimerButton);
        recyclerView = view.findViewById(R.id.messageList);

        // Until the group exists the title shows the requested name; setGroup replaces it once the
        // id arrives.
        titleView.setText(pendingGroupName != null ? pendingGroupName : currentGroupId);
        // setGroup queries the database, so it runs only when a real group id is known.
        if (pendingGroupName == null) {
            setGroup(currentGroupId);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter keeps this fragment so rows can reach the selection list, the player and the
        // timer.
        adapter = new MessageAdapter(this);
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            /** Back-navigation click handler. */
            @Override
            public final void onClick(View v) {
                Intent intent;
                // Order matters: selection mode is left first, then an open overlay is closed. Only after
                // both does the screen finish.
                if (toolBarType != MessageFragmentGroup.ToolBarType.Normal) {
                    // Leaving selection or search consumes the back tap, so a second tap is needed
                    // to leave the screen.
                    exitSelectionMode();
                    return;
                }
                if (hasOverlayOpen) {
                    closeOverlay();
                    return;
                }
                // The typed text is saved as this group's draft before finishing.
                if (messageInput != null)
                    DraftStore.saveDraft(MessageFragmentGroup.currentGroupId, messageInput.getText().toString());
                prepareToFinish();
                // The dashboard opens when the chat came from a notification and none lies below.
                if (openDashboardOnExit && !isDashboardOpen) {
                    intent = new Intent(getActivity(), DashboardActivity.class);
                    startActivity(intent);
                }
                // Finishes the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
        });
        view.findViewById(R.id.moreButton).setOnClickListener(new View.OnClickListener() {
            /** Click handler for the top bar's more button. */
            @Override
            public final void onClick(View v) {
                Log.d("MessageFragment", "topbar more button clicked");
                // The emoticon panel is closed first if it is visible, and then the click is passed on.
                if (emoticonPanel.getVisibility() == View.VISIBLE)
                    toggleEmoticonPanel();
                // The menu opens even when the emoticon panel was just closed.
                showMoreMenu();
            }
        });
        // Title tap opens the group's details.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                openGroupDetails();
            }
        });
        // A long press on the title opens the members overlay; returning true keeps the tap from
        // also firing.
        titleView.setOnLongClickListener(v -> {
            openOverlay();
            return true;
        });
        view.findViewById(R.id.attachButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showAttachmentMenu();
            }
        });
        view.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                toggleSearchBar();
            }
        });
        // The close button toggles, and since the search bar is showing, toggling returns the
        // toolbar to Normal.
        view.findViewById(R.id.searchClose).setOnClickListener(v -> toggleSearchBar());
        // An empty permission array leaves runWithPermissions with nothing missing, so onGranted
        // runs at once, during the click.
        view.findViewById(R.id.emojiButton).setOnClickListener(v -> runWithPermissions(new String[0], new PermissionResultListener() {
            /** Permission listener for toggling the emoticon panel. */
            @Override
            public final void onGranted() {
                // The search bar and the keyboard are hidden before the emoticon panel is toggled. A
                // denial only shows a toast.
                if (searchBar.getVisibility() == View.VISIBLE) {
                    searchBar.setVisibility(View.GONE);
                }
                inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                toggleEmoticonPanel();
            }

            @Override
            public final void onDenied() {
                Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_LONG).show();
            }
        }));
        // sendTextMessage returns without sending when the text is blank or the group id is still
        // empty.
        view.findViewById(R.id.sendButton).setOnClickListener(v -> sendTextMessage());
        // Dropping a quote also hides its preview container.
        view.findViewById(R.id.quoteClose).setOnClickListener(v -> cancelQuote());
        burnTimerButton.setOnClickListener(v -> showBurnTimerChoices());
        // A tap on the overlay's background closes it in the same way the back button does.
        overlayContainer.setOnClickListener(v -> closeOverlay());
        // Each tap on the tip background advances through the two tips.
        tooltipBackground.setOnClickListener(v -> hideTooltips());

        view.findViewById(R.id.actionExitSelection).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                exitSelectionMode();
            }
        });
        view.findViewById(R.id.actionQuote).setOnClickListener(new View.OnClickListener() {
            /** Starts quoting the first selected message. */
            @Override
            public final void onClick(View v) {
                // An empty selection stops here. The toast reuses the delete-prompt string.
                if (selectedMessageIds.size() == 0) {
                    AppLog.showToast(getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
                    return;
                }
                // The quote state lives in static fields, so every instance of the fragment shares it.
                MessageFragmentGroup.isQuoting = true;
                // Only the first selected id is quoted, even when more are selected.
                MessageFragmentGroup.quotedMessageId = selectedMessageIds.get(0);
                quoteContainer.setVisibility(View.VISIBLE);
                // The preview is placed through the activity's fragment manager rather than the
                // child manager. Using replace means a new quote swaps out the previous preview in
                // the same holder.
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.messageQuoteHolder, MessageBubbleFragment.newInstance(MessageFragmentGroup.quotedMessageId), MessageBubbleFragment.getFragmentTag())
                        .commit();
                // Leaving selection clears the ids but not the static quote fields, so the quote
                // waits for the next send.
                exitSelectionMode();
            }
        });
        view.findViewById(R.id.actionEdit).setOnClickListener(new View.OnClickListener() {
            /** Click handler for the edit action on the current selection in the group chat. */
            @Override
            public final void onClick(View v) {
                // An empty selection stops here with a toast, before any query runs. The toast reuses the
                // delete-prompt string.
                if (selectedMessageIds.size() == 0) {
                    AppLog.showToast(getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
                    return;
                }
                // Only the query's first row is read below, so which message gets edited depends
                // on the order MessageQueries returns.
                Cursor cursor = MessageQueries.getMessagesByCallers(selectedMessageIds);
                // Only the first row of the cursor is examined, so with several messages selected only one
                // is considered for editing.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                    long timeStamp = cursor.getLong(cursor.getColumnIndex("date"));
                    int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
                    String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
                    int editCount = cursor.getInt(cursor.getColumnIndex("editcount"));
                    String from = cursor.getString(cursor.getColumnIndex("callerid"));
                    String longMessage = cursor.getString(cursor.getColumnIndex("long_message"));
                    String qcid = cursor.getString(cursor.getColumnIndex("qcid"));
                    String ocid = cursor.getString(cursor.getColumnIndex("ocid"));
                    String quote_preview_content = cursor.getString(cursor.getColumnIndex("quote_preview_content"));
                    String quote_from_username = cursor.getString(cursor.getColumnIndex("quote_from_user"));
                    // The stored burn value is passed unchanged into the edit, so an edited
                    // message keeps its original timer.
                    long burnTimerTimeStamp = cursor.getLong(cursor.getColumnIndex("burn_timer_in_sec"));
                    // A row with a file path counts as a file unless it also has a long-message body. File
                    // rows are refused.
                    if (filePath != null && TextUtils.isEmpty(longMessage)) {
                        AppLog.showToast(getString(R.string.fileCannotBeEdited));
                        exitSelectionMode();
                    } else if (messageType == 1) {
                        AppLog.showToast(getString(R.string.receivedMessageCannotBeEdited));
                        exitSelectionMode();
                    } else if (MimeTypeResolver.getMimeType(content) == MimeType.Location || MimeTypeResolver.getMimeType(content) == MimeType.LocationRequest) {
                        AppLog.showToast(getString(R.string.locationMessageNotEditable));
                        exitSelectionMode();
                    } else if (messageType == 0) {
                        // The dialog starts with the current text, and getText returns whatever
                        // the user leaves in it.
                        final MessageDialog dialog = new MessageDialog(getActivity());
                        dialog.title = getString(R.string.edit);
                        dialog.message = content;
                        // The OK listener gets the quote fields so that an edited quoted reply keeps its
                        // quote.
                        final String callerId = from;
                        final long date = timeStamp;
                        final int count = editCount;
                        final long burnTimer = burnTimerTimeStamp;
                        dialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                            /** OK handler of the edit dialog. */
                            @Override
                            public final void onClick(View view) {
                                // With no quote id the plain edit path is used. Otherwise the quoted path also passes the
                                // quote fields. Both send the stored edit count plus one, so 2 becomes 3.
                                if (TextUtils.isEmpty(qcid)) {
                                    sendEditedMessage(MessageFragmentGroup.currentGroupId, dialog.getText(),
                                            callerId, date, count + 1, MessageFragmentGroup.groupInfo,
                                            burnTimer);
                                } else {
                                    sendEditedQuotedMessage(MessageFragmentGroup.currentGroupId, dialog.getText(),
                                            callerId, date, count + 1, MessageFragmentGroup.groupInfo,
                                            quote_preview_content, quote_from_username, qcid, burnTimer);
                                }
                                // Selection mode is left before the dialog is dismissed.
                                exitSelectionMode();
                                dialog.dismiss();
                            }
                        });
                        dialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                            /** Cancel handler of the edit dialog. It leaves selection mode, then dismisses the dialog. */
                            @Override
                            public final void onClick(View view) {
                                exitSelectionMode();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
                // The cursor is closed on every path. The dialog listeners use only the values
                // copied into locals, never the cursor.
                if (cursor != null) {
                    cursor.close();
                }
            }
        });
        view.findViewById(R.id.actionDelete).setOnClickListener(new View.OnClickListener() {
            /**
             * Asks whether to delete the selected messages for this user only or for everyone.
             */
            @Override
            public final void onClick(View v) {
                if (selectedMessageIds.size() == 0) {
                    AppLog.showToast(getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
                    return;
                }
                // The dialog's items depend on the selection: a received message among them
                // removes the for-everyone choice.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.deleteFor));
                // If any selected message has type 1, only the delete-for-me item is offered. Index 0
                // therefore always means delete for me.
                builder.setItems(MessageQueries.hasTypeOneMessage(selectedMessageIds) ?
                                new String[]{getString(R.string.deleteForMe)} :
                                new String[]{getString(R.string.deleteForMe), getString(R.string.deleteForEveryone)},
                        new DialogInterface.OnClickListener() {
                            /** Handles the choice from the delete-for dialog. */
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Index 0 is delete-for-me in both item lists. Any other index means delete-for-everyone.
                                if (which == 0) {
                                    // Delete for me only removes the local rows; nothing is
                                    // broadcast.
                                    MessageDeleter.deleteMessagesByCallers(selectedMessageIds);
                                    exitSelectionMode();
                                } else {
                                    // For everyone, each selected row is first passed on with its content, sender and
                                    // date. The local delete comes after.
                                    Cursor cursor = MessageQueries.getMessagesByCallers(selectedMessageIds);
                                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                                        do {
                                            String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                                            long timeStamp = cursor.getLong(cursor.getColumnIndex("date"));
                                            cursor.getInt(cursor.getColumnIndex("messagetype"));
                                            cursor.getInt(cursor.getColumnIndex("editcount"));
                                            String from = cursor.getString(cursor.getColumnIndex("callerid"));
                                            // The row goes out through resendMessage, which sends
                                            // it as an edit with edit count 0 and no burn time
                                            // (-1), using the row's own caller id and date.
                                            resendMessage(MessageFragmentGroup.currentGroupId, content, from, timeStamp,
                                                    MessageFragmentGroup.groupInfo);
                                        } while (cursor.moveToNext());
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }

                                    // The local deletion runs even when the cursor was null or empty.
                                    MessageDeleter.deleteMessagesByCallers(selectedMessageIds);
                                    exitSelectionMode();
                                }
                                // The dialog is dismissed on both paths after the work is done.
                                dialogInterface.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
        view.findViewById(R.id.actionCopy).setOnClickListener(new View.OnClickListener() {
            /**
             * Copies the text of the selected messages to the clipboard as one newline-separated string.
             */
            @Override
            public final void onClick(View v) {
                // An empty selection, a null cursor or zero rows all fall through to the nothing-to-copy
                // toast at the end.
                if (selectedMessageIds.size() != 0) {
                    // The "clipboard" string is the same name as Context.CLIPBOARD_SERVICE.
                    ClipboardManager clipboard = (ClipboardManager)
                            getActivity().getSystemService("clipboard");
                    Cursor cursor = MessageQueries.getMessagesByCallers(selectedMessageIds);
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        StringBuilder builder = new StringBuilder();
                        boolean hasTextMessage = false;
                        do {
                            String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                            String from = cursor.getString(cursor.getColumnIndex("number"));
                            long timeStamp = cursor.getLong(cursor.getColumnIndex("date"));
                            int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
                            // English month abbreviations are used regardless of the device locale.
                            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM.yyyy, HH.mm", Locale.ENGLISH);
                            if (messageType == 0) {
                                String fullName = UserSession.getUserName();
                                if (fullName.equals("")) {
                                    getString(R.string.me);
                                } else {
                                    fullName.split(" ");
                                }
                            } else if (DialerCache.displayNames.containsKey(from)) {
                                DialerCache.displayNames.get(from).split(" ");
                            }

                            // Only plain text rows are copied. Non-text, embedded and system contents are
                            // skipped and add no separator.
                            if (!ImsContactChecker.isFileContent(content) &&
                                    !ImsContactChecker.isLocationContent(content) &&
                                    !ImsContactChecker.isContactContent(content)) {
                                builder.append(content);
                                builder.append("\n");
                                hasTextMessage = true;
                            }
                        } while (cursor.moveToNext());
                        cursor.close();

                        if (hasTextMessage) {
                            // Drops the trailing newline: "a" and "b" build "a\nb\n", which becomes
                            // "a\nb". This relies on hasTextMessage meaning at least one row was appended.
                            builder.deleteCharAt(builder.length() - 1);
                            // The clip is plain text under the app's own label, so only the joined
                            // messages are copied and no names or dates are added.
                            ClipData clip = ClipData.newPlainText(AppConstants.CLIP_LABEL, builder.toString());
                            clipboard.setPrimaryClip(clip);
                            AppLog.showToast(getString(R.string.copiedTexts));
                        } else {
                            AppLog.showToast(getString(R.string.nothingToCopy));
                        }
                        // Selection mode ends whether or not anything was copied.
                        exitSelectionMode();
                        return;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                AppLog.showToast(getString(R.string.nothingToCopy));
            }
        });
        view.findViewById(R.id.actionForward).setOnClickListener(new View.OnClickListener() {
            /**
             * Sends the selected message ids to the forward screen, flagged as group messages.
             */
            @Override
            public final void onClick(View view) {
                if (selectedMessageIds.size() == 0) {
                    AppLog.showToast(getString(R.string.nothingToCopy));
                    return;
                }
                Intent intent = new Intent(getActivity(), ForwardMessageActivity.class);
                // The ids go out as a String array copied from the selection list, so clearing the
                // selection afterwards does not affect them.
                intent.putExtra("KEY_FORWARDED_MESSAGES", selectedMessageIds.toArray(new String[selectedMessageIds.size()]));
                // The flag tells the forward screen that the ids belong to group rows.
                intent.putExtra("KEY_IS_GROUP_MESSAGE", true);
                startActivity(intent);
                exitSelectionMode();
            }
        });
        view.findViewById(R.id.actionShare).setOnClickListener(new View.OnClickListener() {
            /** Shares the selected message through the system share flow. */
            @Override
            public final void onClick(View v) {
                if (selectedMessageIds.size() == 0) {
                    AppLog.showToast(getString(R.string.nothingToCopy));
                } else {
                    // Sharing only happens when exactly one message is selected. With more, the selection
                    // is simply cleared.
                    if (selectedMessageIds.size() == 1) {
                        // The single selected id is looked up with MessageQuery, and a missing row
                        // skips the share without a toast.
                        Cursor cursor = MessageQuery.getMessagesByCaller(selectedMessageIds.get(0));
                        if (cursor != null && cursor.moveToFirst()) {
                            Message message = new Message(cursor);
                            Uri imageUri = null;
                            // A file URI is built only when the message has a file path. Text-only
                            // messages are shared with a null URI.
                            if (!TextUtils.isEmpty(message.filePath)) {
                                // The authority is derived from the package name, so it follows the
                                // application id.
                                String authority = AppContext.context.getPackageName() + ".my.package.name.provider";
                                File file = new File(message.filePath);
                                imageUri = GenericFileProvider.getUriForFile(AppContext.context, authority, file);
                            }
                            // The share uses the stored MIME type and content together with the
                            // file URI, or a null URI for text.
                            ImsContactChecker.shareMessage(getActivity(), message.mimeType, message.content, imageUri);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Reached after a share and also when two or more rows were selected.
                    exitSelectionMode();
                }
            }
        });

        // Delivery details open only for a sent message; showDeliveryInfo leaves selection mode
        // afterwards in every case.
        view.findViewById(R.id.actionInfo).setOnClickListener(v -> showDeliveryInfo());
        // pictures come from the gallery here; the camera button is the one-to-one chat's
        view.findViewById(R.id.attachCamera).setVisibility(View.GONE);
        // Each attachment button stores its kind and then asks for storage permission; the kinds
        // match the strings checked in continueWithPermission.
        view.findViewById(R.id.attachGallery).setOnClickListener(v -> pickAttachment("gallery"));
        view.findViewById(R.id.attachFile).setOnClickListener(v -> pickAttachment("file"));
        view.findViewById(R.id.attachContact).setOnClickListener(v -> pickAttachment("contact"));

        searchInput.addTextChangedListener(new TextWatcher() {
            /** Watches the search input. Only the on-change callback does any work. */
            @Override
            public final void afterTextChanged(Editable editable) {
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // The latest text is stored before the two calls, so both of them see the current
                // text.
                typedText = s.toString();
                refreshInputState();
                refreshSuggestions();
            }
        });
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            /**
             * Touch handler for the message input. It focuses the input, closes the emoticon panel
             * and asks for the keyboard.
             */
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                messageInput.requestFocus();
                scrollToBottom();
                if (emoticonPanel.getVisibility() == View.VISIBLE)
                    toggleEmoticonPanel();
                inputMethodManager.showSoftInput(messageInput, 0, new ResultReceiver(handler) {
                    /** Keyboard result: for any result code the list scrolls down again. */
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        scrollToBottom();
                    }
                });
                // Returning false lets the input also handle the touch normally.
                return false;
            }
        });
        // A typing notice goes out on every change while the input holds text and the group
        // exists. Clearing the input to empty sends nothing.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While a new group is pending the id is empty, so typing is not announced.
                if (s.length() > 0 && !TextUtils.isEmpty(currentGroupId)) {
                    Intent intent = new Intent(MessageFragment.DIALER_COMMAND_ACTION);
                    intent.putExtra("typing", currentGroupId);
                    intent.putExtra("isGroup", true);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The watcher is added before this call, so a non-empty draft also sends one typing notice
        // as it is restored.
        messageInput.setText(DraftStore.getDraft(currentGroupId));

        // The emoticon keyboard is hosted by the child manager, so it lives and dies with this
        // fragment.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.emoticonPanel, EmoticonsKeyboardFragment.getInstance()).commit();
        // Shows the Normal toolbar and the reply bar before the first frame.
        refreshToolBar();
        // Tints the button when this group already has a burn time stored.
        refreshBurnTimerButton();
        showTooltipsOnce();
        // INVISIBLE keeps the content's layout while the progress overlay covers it for the first
        // 1.5 seconds.
        progressOverlay.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.INVISIBLE);
        new CountDownTimer(1500L, 500L) {
            // Runs for 1500 ms with 500 ms ticks. Ticks do nothing, so only the finish matters.
            @Override
            public final void onFinish() {
                // The view swap is posted through the overlay so that it runs on the UI thread.
                progressOverlay.post(new Runnable() {
                    @Override
                    public final void run() {
                        progressOverlay.setVisibility(View.GONE);
                        contentView.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public final void onTick(long millisUntilFinished) {
                // intentionally empty
            }
        }.start();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager.getInstance(this).initLoader(1, null, loaderCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts as open only between onResume and onPause.
        isOpen = true;
        // Asks the service to clear this group's notifications each time the chat comes to the
        // front; with no group yet there is nothing to clear.
        if (!TextUtils.isEmpty(currentGroupId)) {
            Intent intent = new Intent(MessageFragment.DIALER_COMMAND_ACTION);
            intent.putExtra("clear_notifications", currentGroupId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marked closed as soon as the screen leaves the front, which includes when another
        // activity covers it.
        isOpen = false;
        if (messageInput != null) {
            // The draft is stored under the current group id each time the screen pauses, so text
            // typed but not sent survives.
            DraftStore.saveDraft(currentGroupId, messageInput.getText().toString());
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops the countdown refresh and drops any burn deletion that has
        // not run yet. Playback is released after the receiver is removed.
        timer.cancel();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        stopPlayback();
        super.onDestroy();
    }

    // ---- sending ----

    private void sendBag(String key, MessageBag bag) {
        // One broadcast per call, carrying a single bag under the given key; the key tells the
        // receiver what kind of message it is.
        Intent intent = new Intent(MessageFragment.DIALER_COMMAND_ACTION);
        intent.putExtra(key, bag);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    void sendTextMessage() {
        // Text that is only whitespace counts as empty, but text that passes is sent untrimmed.
        // Nothing is sent while the group id is still empty.
        String text = messageInput.getText().toString();
        if (text.trim().isEmpty() || TextUtils.isEmpty(currentGroupId)) {
            return;
        }
        MessageBag.MessageBuilder bag = MessageBag.builder();
        // The builder's fields are used as slots: groupName carries the group id and phoneNumber
        // the message text.
        bag.groupName = currentGroupId;
        bag.phoneNumber = text;
        // Either the group's burn time or -1 when no timer is set.
        bag.expiresAt = burnSeconds();
        // Both conditions must hold; a quote flag with a null id sends a plain message.
        if (isQuoting && quotedMessageId != null) {
            MessageFragment.addQuote(bag, quotedMessageId);
            sendBag("KEY_GROUP_QUOTED_OUTGOING_MESSAGE", bag.setType(NumberFormatter.getDefaultMessageType()).build());
        } else {
            sendBag("outgoinggroupmessage", bag.setType(NumberFormatter.getDefaultMessageType()).build());
        }
        // After sending, the quote, the input and the stored draft are all cleared. setText("")
        // reaches the watcher with an empty text, so no typing notice follows.
        cancelQuote();
        messageInput.setText("");
        DraftStore.saveDraft(currentGroupId, "");
    }

    /**
     * Returns the time stored for the group through the burn timer dialog (5, 30 or 60), or -1
     * when none is stored.
     */
    private long burnSeconds() {
        Burner burner = Burner.getInstance(getActivity());
        return burner.hasScheduledTime(currentGroupId) ? burner.getScheduledTime(currentGroupId) : -1L;
    }

    /**
     * Slot mapping for an edit: mimeType carries the caller id, timestamp the original date, size
     * the new edit count, callId the ";"-joined member list, and expiresAt the burn time.
     */
    void sendEditedMessage(String groupId, String text, String callerId, long date, int editCount, String info,
                           long burnTimer) {
        MessageBag.MessageBuilder bag = MessageBag.builder();
        bag.groupName = groupId;
        bag.phoneNumber = text;
        bag.mimeType = callerId;
        bag.timestamp = date;
        bag.size = editCount;
        bag.callId = info;
        bag.expiresAt = burnTimer;
        sendBag("editoutgoinggroupmessage", bag.setType(NumberFormatter.getDefaultMessageType()).build());
    }

    /**
     * Same slots as sendEditedMessage, plus fileName for the quoted caller id, type for the quoted
     * sender and messageText for the quote preview.
     */
    void sendEditedQuotedMessage(String groupId, String text, String callerId, long date, int editCount, String info,
                                 String quotePreview, String quoteFrom, String qcid, long burnTimer) {
        MessageBag.MessageBuilder bag = MessageBag.builder();
        bag.groupName = groupId;
        bag.phoneNumber = text;
        bag.mimeType = callerId;
        bag.timestamp = date;
        bag.size = editCount;
        bag.callId = info;
        bag.fileName = qcid;
        bag.type = quoteFrom;
        bag.messageText = quotePreview;
        bag.expiresAt = burnTimer;
        sendBag("editoutgoingquotegroupmessage", bag.setType(NumberFormatter.getDefaultMessageType()).build());
    }

    /** Sends a stored message again under its own caller id (delete for everyone). */
    void resendMessage(String groupId, String content, String callerId, long date, String info) {
        // An edit count of 0 and a burn time of -1 are fixed here, whatever the stored row holds.
        sendEditedMessage(groupId, content, callerId, date, 0, info, -1L);
    }

    /**
     * Writes the local row first and then asks the service to upload, so the file appears in the
     * list before the transfer starts.
     */
    void sendFile(String filePath) {
        com.elvalio.itelmobiledialer.databaseentry.MessageEntry entry = new com.elvalio.itelmobiledialer.databaseentry.MessageEntry();
        // The file path is wrapped in this marker string to form the row's content.
        entry.lookupKey = "senderSendFILESender:{{{" + filePath + "}}}";
        entry.name = selfNumber;
        entry.timeStamp = System.currentTimeMillis();
        entry.flags = 0;
        entry.mode = 0;
        entry.count = 1;
        entry.category = -1;
        // Unique id for the row: current millis, then selfNumber, then a sequence value, joined as
        // text. Millis 5000, number "100" and sequence 7 give "50001007".
        entry.groupId = System.currentTimeMillis() + selfNumber + NumberFormatter.getSequence();
        // The entry's fields are slots as well: number holds the group id and groupName the file
        // path.
        entry.number = currentGroupId;
        entry.groupName = filePath;
        // The local row gets the same burn time as the upload below.
        entry.expireTime = burnSeconds();
        DataHelper.getInstance(getActivity()).insertGroupMessage(entry);
        MessageBag.MessageBuilder bag = MessageBag.builder();
        bag.groupName = currentGroupId;
        bag.senderName = "";
        bag.incoming = true;
        bag.messageText = filePath;
        // The upload refers to the row by the id just generated, which ties the service's progress
        // back to this row.
        bag.callId = entry.groupId;
        bag.expiresAt = entry.expireTime;
        // File uploads are sent with type 1 and this key.
        sendBag("fileupload", bag.setType(1).build());
    }

    /** Asks the service to retry a failed transfer; key is "filedownloadretry" or "fileuploadretry". */
    void sendFileRetry(String key, String... data) {
        // The variable arguments are packed into one String array extra under the given key.
        Intent intent = new Intent(MessageFragment.DIALER_COMMAND_ACTION);
        intent.putExtra(key, data);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Walks every loaded row and reports received messages as seen. A null cursor, an empty cursor
     * or a detached fragment stops it before any broadcast.
     */
    private void sendSeenForIncoming(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst() || getActivity() == null) {
            return;
        }
        do {
            String callerId = cursor.getString(cursor.getColumnIndex("callerid"));
            // Only type 1 rows with a caller id are reported. seenSent.add returns false for an id
            // already sent, so each message is reported at most once.
            if (cursor.getInt(cursor.getColumnIndex("messagetype")) == 1 && callerId != null && seenSent.add(callerId)) {
                Intent intent = new Intent(MessageFragment.DIALER_COMMAND_ACTION);
                intent.putExtra("seen", currentGroupId);
                intent.putExtra("callID", callerId);
                intent.putExtra("isGroup", true);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        } while (cursor.moveToNext());
    }

    // ---- bars, panels, overlays ----

    void toggleSelection(String callerId) {
        // remove returns false when the id is absent, and then the id is added. With [a] selected,
        // toggling a empties the list and leaves selection mode; toggling b gives [a, b].
        if (!selectedMessageIds.remove(callerId)) {
            selectedMessageIds.add(callerId);
        }
        if (selectedMessageIds.isEmpty()) {
            exitSelectionMode();
            return;
        }
        selectionMode = true;
        toolBarType = ToolBarType.Selection;
        // The reply bar is hidden during selection; refreshToolBar shows it again only when the
        // type returns to Normal.
        replyBar.setVisibility(View.GONE);
        refreshToolBar();
        // A full rebind updates the activated state of every row.
        adapter.notifyDataSetChanged();
    }

    /** Who has seen and who has only received the first selected message (own messages only). */
    void showDeliveryInfo() {
        // With no selection a toast is shown and selection mode stays on.
        if (selectedMessageIds.isEmpty()) {
            AppLog.showToast(getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
            return;
        }
        Cursor cursor = MessageQueries.getMessagesByCallers(selectedMessageIds);
        if (cursor != null && cursor.moveToFirst()) {
            // The first returned row decides, so a received message gets only a toast.
            if (cursor.getInt(cursor.getColumnIndex("messagetype")) == 1) {
                AppLog.showToast(getString(R.string.infoNotAvailableForReceivedMessage));
            } else {
                Intent intent = new Intent(getActivity(), MessageStatusDetailsActivityGroup.class);
                intent.putExtra("KEY_CALL_ID", cursor.getString(cursor.getColumnIndex("callerid")));
                intent.putExtra("KEY_GROUP_ID", currentGroupId);
                startActivity(intent);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Selection mode ends whatever the outcome, including a null or empty query.
        exitSelectionMode();
    }

    /**
     * Clears the ids, returns the toolbar to Normal and rebinds so no row stays highlighted.
     */
    void exitSelectionMode() {
        selectedMessageIds.clear();
        selectionMode = false;
        toolBarType = ToolBarType.Normal;
        refreshToolBar();
        adapter.notifyDataSetChanged();
    }

    void refreshToolBar() {
        // Only one of the three bars is visible at a time.
        toolbarView.setVisibility(toolBarType == ToolBarType.Normal ? View.VISIBLE : View.GONE);
        selectionBar.setVisibility(toolBarType == ToolBarType.Selection ? View.VISIBLE : View.GONE);
        searchBar.setVisibility(toolBarType == ToolBarType.Search ? View.VISIBLE : View.GONE);
        if (toolBarType == ToolBarType.Normal) {
            replyBar.setVisibility(View.VISIBLE);
            // Clearing a non-empty search box goes through its watcher, which empties typedText
            // and refilters, so leaving search brings back every row.
            if (!TextUtils.isEmpty(typedText)) {
                searchInput.setText("");
            }
        }
    }

    /**
     * A second tap on the search button returns to Normal; from Normal or Selection it opens
     * search.
     */
    void toggleSearchBar() {
        if (toolBarType == ToolBarType.Search) {
            toolBarType = ToolBarType.Normal;
            refreshToolBar();
        } else {
            openSearch();
        }
    }

    void openSearch() {
        // Any selection is dropped when search opens.
        selectedMessageIds.clear();
        selectionMode = false;
        toolBarType = ToolBarType.Search;
        refreshToolBar();
        searchInput.requestFocus();
    }

    /**
     * Called by the search watcher after each change to typedText.
     */
    void refreshInputState() {
        adapter.refilter();
    }

    void refreshSuggestions() {
        if (statusView != null) {
            // While searching, the status line shows the number of matching rows, for example "3";
            // with an empty search it is blank.
            statusView.setText(TextUtils.isEmpty(typedText) ? "" : String.valueOf(adapter.getItemCount()));
        }
    }

    void scrollToBottom() {
        // With no rows there is nothing to scroll to, so the call is skipped.
        if (adapter.getItemCount() > 0) {
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * The emoticon and attachment panels never show together; opening one hides the other.
     */
    void toggleEmoticonPanel() {
        if (emoticonPanel.getVisibility() == View.VISIBLE) {
            emoticonPanel.setVisibility(View.GONE);
        } else {
            attachmentPanel.setVisibility(View.GONE);
            emoticonPanel.setVisibility(View.VISIBLE);
        }
    }

    void showAttachmentMenu() {
        // Whether to show is decided before the emoticon panel is hidden, so a second tap closes
        // the attachment panel.
        boolean show = attachmentPanel.getVisibility() != View.VISIBLE;
        emoticonPanel.setVisibility(View.GONE);
        attachmentPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void hideAttachmentPanel() {
        attachmentPanel.setVisibility(View.GONE);
    }

    void cancelQuote() {
        // The static quote fields are reset and the preview hidden, but the quoted bubble fragment
        // stays in its holder until the next quote replaces it.
        isQuoting = false;
        quotedMessageId = null;
        quoteContainer.setVisibility(View.GONE);
    }

    void openGroupDetails() {
        // Group details open for the current group id.
        Intent intent = new Intent(getActivity(), GroupDetailsActivity.class);
        intent.putExtra("GROUP_ID", currentGroupId);
        startActivity(intent);
    }

    /** Popup of the more button: search and clear chat. */
    void showMoreMenu() {
        // The popup is anchored to the more button in this fragment's view, so the fragment must
        // have a view when it runs.
        PopupMenu popupMenu = new PopupMenu(getActivity(), getView().findViewById(R.id.moreButton));
        popupMenu.getMenuInflater().inflate(R.menu.menu_message_group_top, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            /** Menu item handler for the search and delete actions. */
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.action_Search) {
                    openSearch();
                } else if (itemId == R.id.action_delete) {
                    clearChat();
                }
                // Returns true for every item, including ids it doesn't handle, so each click counts as
                // consumed.
                return true;
            }
        });
        popupMenu.show();
    }

    void clearChat() {
        // The clear is confirmed first, and the deletion and reload run only from the OK handler.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.are_you_sure_you_want_to_clear_chat)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    /** Confirm handler for clearing the group's chat history. */
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        long latest_date = MessageQueries.getLastMessageDate(MessageFragmentGroup.currentGroupId);

                        // A last-message date of 0 or less means there is nothing to clear, so no deletion runs.
                        if (latest_date > 0) {
                            long count_deleted = MessageDeleter.deleteMessagesByGroup(MessageFragmentGroup.currentGroupId);

                            if (count_deleted > 0) {
                                // After a deletion a dummy message with the latest date is inserted and the
                                // history time is recorded. Then loader id 1 is restarted with the fragment's
                                // callbacks.
                                MessageInserter.insertDummyMessage(MessageFragmentGroup.currentGroupId, latest_date);
                                AppLog.showToast(getString(R.string.successful));
                                MessageHistoryTimeWriter.insertMessageHistoryTime(MessageFragmentGroup.currentGroupId);
                                LoaderManager.getInstance(MessageFragmentGroup.this).restartLoader(1, null, loaderCallbacks);
                            } else {
                                AppLog.logError("deletion failed");
                            }
                        } else {
                            AppLog.logError("clearLock chat failed...");
                        }

                        // The dialog is dismissed on every path.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    /** Cancel handler that only dismisses the dialog. */
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** Burn timer choices: messages sent from now on disappear 5, 30 or 60 s after being seen. */
    void showBurnTimerChoices() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.burnTimer)
                .setItems(getResources().getStringArray(R.array.burn_timer_choices), new DialogInterface.OnClickListener() {
                    /** Handles the burn timer choice for this group. */
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Indexes 0, 1 and 2 store 5, 30 and 60 and tint the button red. Index 3 disables the
                        // timer. Any other index only dismisses the dialog.
                        if (which == 0) {
                            burnTimerButton.setImageTintList(getContext().getResources().getColorStateList(R.color.red));
                            Burner.getInstance(getActivity()).putScheduledTime(MessageFragmentGroup.currentGroupId, 5L);
                        } else if (which == 1) {
                            burnTimerButton.setImageTintList(getContext().getResources().getColorStateList(R.color.red));
                            Burner.getInstance(getActivity()).putScheduledTime(MessageFragmentGroup.currentGroupId, 30L);
                        } else if (which == 2) {
                            burnTimerButton.setImageTintList(getContext().getResources().getColorStateList(R.color.red));
                            Burner.getInstance(getActivity()).putScheduledTime(MessageFragmentGroup.currentGroupId, 60L);
                        } else if (which == 3) {
                            disableBurnTimer();
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Removing the stored time makes burnSeconds return -1 for later messages, and a null tint
     * restores the button's default look.
     */
    void disableBurnTimer() {
        Burner.getInstance(getActivity()).removeScheduledTime(currentGroupId);
        burnTimerButton.setImageTintList(null);
    }

    private void refreshBurnTimerButton() {
        // A newly created button has no tint, so only a stored time needs handling here.
        if (Burner.getInstance(getActivity()).hasScheduledTime(currentGroupId)) {
            burnTimerButton.setImageTintList(getResources().getColorStateList(R.color.red));
        }
    }

    /** The first group chat ever opened shows two tips: the burn timer and the title tap. */
    private void showTooltipsOnce() {
        // The flag is written before the tips appear, so they show only once even if they are
        // never tapped.
        SharedPreferences preferences = getActivity().getSharedPreferences("ims_tips", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("group_tips_shown", false)) {
            preferences.edit().putBoolean("group_tips_shown", true).apply();
            tooltipBackground.setVisibility(View.VISIBLE);
            firstTooltip.setVisibility(View.VISIBLE);
            secondTooltip.setVisibility(View.VISIBLE);
        }
    }

    /** A tap on the tips: the first goes, then the second with the background. */
    void hideTooltips() {
        // First tap: the first tip hides and the background returns while the second tip is
        // showing. Next tap: the background and the second tip hide.
        if (firstTooltip.getVisibility() == View.VISIBLE) {
            handler.post(new Runnable() {
                /** Hides the tooltip background and the first tooltip. */
                @Override
                public final void run() {
                    tooltipBackground.setVisibility(View.GONE);
                    firstTooltip.setVisibility(View.GONE);
                    if (secondTooltip.getVisibility() == View.VISIBLE) {
                        tooltipBackground.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            handler.post(new Runnable() {
                /** Hides the tooltip background and the second tooltip. */
                @Override
                public final void run() {
                    tooltipBackground.setVisibility(View.GONE);
                    secondTooltip.setVisibility(View.GONE);
                }
            });
        }
    }

    /** Shows the members overlay: who is in the group. */
    void openOverlay() {
        // The members are shown by turning ";" into ", ", so "100;200" reads "100, 200".
        // overlayTop must be a TextView for the cast to succeed.
        hasOverlayOpen = true;
        ((TextView) overlayTop).setText(groupInfo.replace(";", ", "));
        overlayContainer.setVisibility(View.VISIBLE);
        overlayTop.setVisibility(View.VISIBLE);
        overlayBottom.setVisibility(View.VISIBLE);
    }

    /**
     * The two posts run in order on the main thread, and the second one hides the container as
     * well, so the overlay ends fully hidden.
     */
    void closeOverlay() {
        hasOverlayOpen = false;
        handler.post(new Runnable() {
            /** Hides the top and bottom overlay parts but leaves the container as is. */
            @Override
            public final void run() {
                overlayBottom.setVisibility(View.GONE);
                overlayTop.setVisibility(View.GONE);
            }
        });
        handler.post(new Runnable() {
            /** Hides the whole overlay: its container and both the top and bottom parts. */
            @Override
            public final void run() {
                overlayContainer.setVisibility(View.GONE);
                overlayTop.setVisibility(View.GONE);
                overlayBottom.setVisibility(View.GONE);
            }
        });
    }

    /** Leaving the chat: playback stops and no group chat counts as open. */
    void prepareToFinish() {
        // Called just before the activity finishes from the back button.
        stopPlayback();
        isOpen = false;
    }

    /**
     * Lets the activity's back handling stop audio and hide the keyboard; it does not finish the
     * screen.
     */
    public void onBackPressedFromActivity() {
        stopPlayback();
        if (messageInput != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        }
    }

    /**
     * Shows a status line. Message id 1 is temporary and clears after 3000 ms; any other id stays
     * until replaced. Nothing happens before the view exists.
     */
    public void handleMessage(int msgID, String message) {
        if (statusView == null) {
            return;
        }
        statusView.setText(message);
        if (msgID == 1) {
            handler.postDelayed(() -> statusView.setText(""), 3000L);
        }
    }

    /**
     * Called from the timer's repeating task once per second. It rebinds only when some row has a
     * burn countdown, and does nothing once the fragment is detached.
     */
    void update() {
        Activity activity = getActivity();
        if (activity != null && adapter.hasTimedRows) {
            activity.runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    // ---- permissions and attachments ----

    void runWithPermissions(String[] permissions, PermissionResultListener listener) {
        // Collects the permissions that are not yet granted. With none missing, onGranted runs at
        // once on the calling thread; otherwise the listener is kept and a single request asks for
        // the missing ones.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
        } else {
            pendingPermission = listener;
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Ignores other request codes and results that arrive when no listener is waiting.
        if (requestCode != REQUEST_PERMISSIONS || pendingPermission == null) {
            return;
        }
        PermissionResultListener listener = pendingPermission;
        pendingPermission = null;
        // Granted only if at least one result came back and every result is granted. An empty
        // array, as from a cancelled request, counts as denied, and [GRANTED, DENIED] gives false.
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

    private void pickAttachment(String kind) {
        // The attachment panel closes before the permission check, so it is gone even if access is
        // denied.
        hideAttachmentPanel();
        pendingAction = kind;
        runWithPermissions(MessageFragment.storagePermissions(), new PermissionResultListener() {
            /** A grant continues the pending action, and a denial only shows a long toast. */
            @Override
            public final void onGranted() {
                continueWithPermission();
            }

            @Override
            public final void onDenied() {
                Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /** Storage granted: the attachment screen picked before opens. */
    void continueWithPermission() {
        // Kind "gallery" opens the folder screen and "contact" the contact share; any other kind,
        // including "file", opens the system picker from MessageFragment.
        Intent intent;
        if ("gallery".equals(pendingAction)) {
            // folders first; a folder's pictures, then the confirmation, follow from there
            intent = new Intent(getActivity(), MediaDirectoryActivity.class);
            // The group id is passed under the "username" key.
            intent.putExtra("username", currentGroupId);
        } else if ("contact".equals(pendingAction)) {
            intent = new Intent(getActivity(), ShareMultipleContactInChatActivity.class);
            intent.putExtra("KEY_GROUP_ID", currentGroupId);
            if (isQuoting) {
                // A pending quote is passed on, so shared contacts go out as a quoted reply.
                intent.putExtra("QUOTE_MESSAGE_CALL_ID", quotedMessageId);
            }
        } else {
            startActivityForResult(MessageFragment.filePicker(), MessageFragment.REQUEST_FILE);
            return;
        }
        startActivityForResult(intent, REQUEST_MEDIA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful file pick with a data URI is handled. The file is copied into app
        // storage and sent from there; a null copy path sends nothing.
        if (requestCode == MessageFragment.REQUEST_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            String path = MessageFragment.copyToAppFiles(getActivity(), data.getData());
            if (path != null) {
                sendFile(path);
            }
        }
    }

    // ---- playback ----

    void setPlaybackPosition(int position) {
        // -1 from the completion listener leaves no row matching, so every row goes back to the
        // play icon.
        playingPosition = position;
        adapter.notifyDataSetChanged();
    }

    /**
     * Releasing the player and clearing the field also stops any progress poller, which exits when
     * the field no longer holds its player.
     */
    void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        audioPosition = 0;
        playingPosition = -1;
    }

    /**
     * Tapping the row that is playing stops it and redraws that row. Tapping another row stops the
     * current clip and starts the new one, for example row 2 to row 5; row 2's poller then resets
     * row 2.
     */
    void togglePlayback(final MessageAdapter.MessageViewHolder entry) {
        int position = entry.getAdapterPosition();
        boolean same = playingPosition == position && mediaPlayer != null;
        stopPlayback();
        if (same) {
            adapter.notifyItemChanged(position);
            return;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(entry.item.filePath);
            // prepare blocks until the file is ready. Any failure here or in start falls to the
            // catch, which releases the player.
            mediaPlayer.prepare();
            // Completion is posted to the main thread, where the position resets to -1.
            mediaPlayer.setOnCompletionListener(mp -> handler.post(new Runnable() {
                /** Runnable that passes -1 to the playback position. */
                @Override
                public final void run() {
                    entry.owner.group.setPlaybackPosition(-1);
                }
            }));
            mediaPlayer.start();
            // The position is set only after start succeeds, so a failed start leaves no row
            // marked as playing.
            playingPosition = position;
            entry.seekBar.setEnabled(true);
            entry.playPauseButton.setImageResource(R.drawable.pause);
            // Each start launches a new poller thread tied to the player just created.
            new Thread(entry.progressPoller()).start();
        } catch (Exception e) {
            e.printStackTrace();
            stopPlayback();
        }
    }

    // ---- rows ----

    static final class MessageItem {
        /**
         * A copy of one row's columns, taken at bind time so the listeners never read the shared
         * cursor.
         */
        String content;
        String callerId;
        String sender;
        int messageType;
        String filePath;
        String mimeType;
        long date;
        int status;
        int editCount;
        String quotePreview;
        /**
         * Absolute time in milliseconds when the message burns; it is compared with
         * System.currentTimeMillis, and 0 means no timer.
         */
        long burnAt;

        MessageItem(Cursor cursor) {
            content = cursor.getString(cursor.getColumnIndex("messagecontent"));
            callerId = cursor.getString(cursor.getColumnIndex("callerid"));
            sender = cursor.getString(cursor.getColumnIndex("number"));
            messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
            filePath = cursor.getString(cursor.getColumnIndex("filepath"));
            mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
            date = cursor.getLong(cursor.getColumnIndex("date"));
            status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
            editCount = cursor.getInt(cursor.getColumnIndex("editcount"));
            quotePreview = cursor.getString(cursor.getColumnIndex("quote_preview_content"));
            burnAt = cursor.getLong(cursor.getColumnIndex("burn__scheduled_timestamp"));
        }
    }

    /**
     * Maps adapter positions to cursor positions: rows holds, in order, the cursor position of
     * each row that matches the search text.
     */
    static final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        final MessageFragmentGroup group;
        private Cursor cursor;
        private final ArrayList<Integer> rows = new ArrayList<>();
        /**
         * Caller ids whose deletion task is already scheduled, so rebinding a row does not
         * schedule a second one.
         */
        private final HashSet<String> burnScheduled = new HashSet<>();
        /**
         * Becomes true when the first burning row is bound and stays true; it both starts the
         * single repeating refresh and lets update rebind.
         */
        boolean hasTimedRows;

        MessageAdapter(MessageFragmentGroup group) {
            this.group = group;
        }

        /** The loader owns the cursors and closes the old one itself. */
        void swapCursor(Cursor newCursor) {
            cursor = newCursor;
            refilter();
        }

        /**
         * Rebuilds rows from the start of the cursor. Needle "hi" matches "Hi there" at cursor
         * position 4, so 4 is added. Rows with null content are kept only while the needle is
         * empty. A null or closed cursor leaves no rows.
         */
        void refilter() {
            rows.clear();
            String needle = group.typedText.toLowerCase();
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("messagecontent");
                do {
                    String value = cursor.getString(index);
                    if (needle.isEmpty() || (value != null && value.toLowerCase().contains(needle))) {
                        rows.add(cursor.getPosition());
                    }
                } while (cursor.moveToNext());
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // The count is the filtered row count, not the cursor's count.
            return rows.size();
        }

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MessageViewHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.message_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            // With filtered rows [2, 5], adapter position 1 moves the cursor to row 5.
            cursor.moveToPosition(rows.get(position));
            holder.bind(new MessageItem(cursor), position);
        }

        /**
         * Inner class of the adapter; owner is passed in explicitly, and the listeners reach the
         * fragment through owner.group.
         */
        final class MessageViewHolder extends RecyclerView.ViewHolder {
            final MessageAdapter owner;
            final TextView textView;
            final TextView infoView;
            final TextView quoteView;
            final View audioRow;
            final ImageButton playPauseButton;
            final SeekBar seekBar;
            final TextView durationText;
            final View retryButton;
            MessageItem item;

            MessageViewHolder(MessageAdapter owner, View itemView) {
                super(itemView);
                this.owner = owner;
                textView = itemView.findViewById(R.id.messageText);
                infoView = itemView.findViewById(R.id.messageInfo);
                quoteView = itemView.findViewById(R.id.messageQuote);
                audioRow = itemView.findViewById(R.id.audioRow);
                playPauseButton = itemView.findViewById(R.id.playButton);
                seekBar = itemView.findViewById(R.id.audioSeekBar);
                durationText = itemView.findViewById(R.id.audioTime);
                retryButton = itemView.findViewById(R.id.retryButton);
                // The listener classes below refer to the holder through this alias.
                final MessageViewHolder entry = this;
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    /** Seek bar listener for an audio message row. */
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only changes made by the user act, and only while a player exists.
                        if (fromUser && entry.owner.group.mediaPlayer != null) {
                            // Seeks only when this row is the one playing. Otherwise the bar is reset to 0 and
                            // disabled.
                            if (entry.owner.group.playingPosition == entry.getAdapterPosition()) {
                                entry.owner.group.mediaPlayer.seekTo(progress);
                                return;
                            }
                            entry.seekBar.setProgress(0);
                            entry.seekBar.setEnabled(false);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The holder itself is passed so togglePlayback can read its item and update its
                // seek bar and button.
                playPauseButton.setOnClickListener(v -> owner.group.togglePlayback(this));
                // A long press starts or extends selection with the row's caller id and consumes
                // the press.
                itemView.setOnLongClickListener(v -> {
                    owner.group.toggleSelection(item.callerId);
                    return true;
                });
                itemView.setOnClickListener(v -> onRowClick());
                retryButton.setOnClickListener(new View.OnClickListener() {
                    /** Retry handler for a failed file transfer. */
                    @Override
                    public final void onClick(View view) {
                        // Type 1 messages retry the download and also pass group info. Every other type retries
                        // the upload.
                        if (entry.item.messageType == 1) {
                            // A download retry sends six strings: "", the group id, caller id,
                            // file path, content and member list. The upload retry sends the same
                            // values without the member list.
                            entry.owner.group.sendFileRetry("filedownloadretry", "",
                                    MessageFragmentGroup.currentGroupId, entry.item.callerId, entry.item.filePath, entry.item.content,
                                    MessageFragmentGroup.groupInfo);
                            return;
                        } else {
                            entry.owner.group.sendFileRetry("fileuploadretry", "",
                                    MessageFragmentGroup.currentGroupId, entry.item.callerId, entry.item.filePath, entry.item.content);
                            return;
                        }
                    }
                });
                textView.setOnClickListener(new View.OnClickListener() {
                    /** A received file not yet on the device: tapping its text retries the download. */
                    @Override
                    public final void onClick(View view) {
                        // The tap falls back to the normal row click unless this is a received
                        // file with a path that is not on the device and selection mode is off.
                        if (entry.item.messageType != 1 || TextUtils.isEmpty(entry.item.filePath)
                                || new File(entry.item.filePath).exists() || entry.owner.group.selectionMode) {
                            entry.onRowClick();
                            return;
                        }
                        entry.owner.group.sendFileRetry("filedownloadretry", "",
                                MessageFragmentGroup.currentGroupId, entry.item.callerId, entry.item.filePath, entry.item.content,
                                MessageFragmentGroup.groupInfo);
                    }
                });
            }

            void bind(MessageItem messageItem, int position) {
                item = messageItem;
                // Any type other than 1 counts as outgoing and is aligned to the end. The row root
                // must be a LinearLayout for the gravity cast.
                boolean outgoing = item.messageType != 1;
                ((android.widget.LinearLayout) itemView).setGravity(outgoing ? android.view.Gravity.END : android.view.Gravity.START);
                // Selected rows are drawn activated.
                itemView.setActivated(owner.group.selectedMessageIds.contains(item.callerId));
                // Only a MIME type of exactly "Audio" shows the audio controls and the file name.
                boolean audio = "Audio".equals(item.mimeType);
                // A null path becomes the string "null", so the row then shows "null" as its name.
                String text = audio ? new File(String.valueOf(item.filePath)).getName()
                        : ImsContactChecker.getRowText(owner.group.getActivity(), item.content, item.filePath);
                // Received rows with a sender are prefixed, for example "200: hello"; outgoing
                // rows show the text alone.
                textView.setText(outgoing || TextUtils.isEmpty(item.sender) ? text : item.sender + ": " + text);
                quoteView.setVisibility(TextUtils.isEmpty(item.quotePreview) ? View.GONE : View.VISIBLE);
                quoteView.setText(item.quotePreview);
                String info = DateUtils.formatTime(item.date);
                // Any edit count above 0 adds the edited mark after the time.
                if (item.editCount > 0) {
                    info += " · " + owner.group.getString(R.string.edited);
                }
                if (item.burnAt > 0) {
                    // Remaining whole seconds: 12500 ms left gives "12s", and a time already past
                    // gives "0s".
                    info += " · " + Math.max(0, item.burnAt - System.currentTimeMillis()) / 1000 + "s";
                    // The repeating one-second refresh is scheduled only for the first timed row;
                    // the flag set just after keeps later binds from adding more.
                    if (!owner.hasTimedRows) {
                        owner.group.timer.schedule(new TimerTask() {
                            /** Countdown refresh; posted rather than run on the timer thread. */
                            @Override
                            public final void run() {
                                // The refresh is handed to ImsExecutor, and update then moves the
                                // rebind onto the UI thread.
                                ImsExecutor.execute(() -> owner.group.update());
                            }
                        }, 1000L, 1000L);
                    }
                    owner.hasTimedRows = true;
                    // The deletion is scheduled once per caller id, after the remaining time; a
                    // time already past gives a delay of 0, so it runs at once.
                    if (owner.burnScheduled.add(item.callerId)) {
                        final String number = item.callerId;
                        owner.group.timer.schedule(new TimerTask() {
                            /** Deletes the burnt message's rows on the timer thread. */
                            @Override
                            public final void run() {
                                // Removes the rows by caller id; the loader's content observer
                                // then reloads the list.
                                DataHelper.getInstance().deleteMessagesByCallerId(number);
                            }
                        }, Math.max(0, item.burnAt - System.currentTimeMillis()));
                    }
                }
                infoView.setText(info);
                audioRow.setVisibility(audio ? View.VISIBLE : View.GONE);
                // A row shows as playing only when its position matches and a player exists.
                boolean playing = owner.group.playingPosition == position && owner.group.mediaPlayer != null;
                playPauseButton.setImageResource(playing ? R.drawable.pause : R.drawable.play);
                seekBar.setEnabled(playing);
                // Rows that are not playing reset their bar, since recycled holders may keep an
                // old position.
                if (!playing) {
                    seekBar.setProgress(0);
                }
                // The retry button appears only for rows with a file whose delivery status is -1.
                retryButton.setVisibility(!TextUtils.isEmpty(item.filePath) && item.status == -1 ? View.VISIBLE : View.GONE);
            }

            private void onRowClick() {
                // In selection mode a tap only toggles the row; otherwise, a file that is missing
                // on the device asks for storage access, and a grant sends the storage broadcast.
                // Other taps do nothing.
                if (owner.group.selectionMode) {
                    owner.group.toggleSelection(item.callerId);
                } else if (!TextUtils.isEmpty(item.filePath) && !new File(item.filePath).exists()) {
                    final MessageViewHolder entry = this;
                    owner.group.runWithPermissions(MessageFragment.storagePermissions(), new PermissionResultListener() {
                        /** A grant sends the storage broadcast, and a denial is ignored. */
                        @Override
                        public final void onDenied() {
                        }

                        @Override
                        public final void onGranted() {
                            PermissionUtil.sendStorageBroadcast(entry.owner.group.getActivity());
                        }
                    });
                }
            }

            /** Polls audio playback and pushes the position to this row's seek bar and duration text. */
            Runnable progressPoller() {
                // The player is captured when the poller is created; the loop compares the field
                // with it to see whether this clip is still the current one.
                final MessageViewHolder entry = this;
                final MediaPlayer player = owner.group.mediaPlayer;
                return new Runnable() {
                    @Override
                    public final void run() {
                        // Any exception ends polling, and the reset after the catch still runs.
                        try {
                            // Duration sets the seek bar's maximum, so progress values are in
                            // milliseconds.
                            entry.owner.group.audioDuration = entry.owner.group.mediaPlayer.getDuration();
                            entry.seekBar.setMax(entry.owner.group.mediaPlayer.getDuration());
                            Log.d("audioPlaying", (new StringBuilder("total :")).append(entry.owner.group.audioDuration).append(" currentPosition :").append(entry.owner.group.audioPosition).toString());
                            do {
                                // The loop ends once this row's player is stopped or replaced by another
                                // clip's, or the stored position reaches the duration.
                                if (entry.owner.group.mediaPlayer != player || entry.owner.group.audioPosition >= entry.owner.group.audioDuration) {
                                    break;
                                }
                                // Reports duration and position to PlaybackTracker on each pass,
                                // about every 200 ms.
                                PlaybackTracker.onProgress(entry.owner.group.mediaPlayer.getDuration(), entry.owner.group.mediaPlayer.getCurrentPosition());

                                Log.d("audioPlaying", "not null");
                                // The field may have been cleared between the checks, so it is
                                // tested again before reading the position.
                                if (entry.owner.group.mediaPlayer == null) {
                                    Log.d("audioPlaying", " nulls");
                                    entry.owner.group.audioPosition = 0;
                                    break;
                                }
                                // The position is stored before posting, so the UI runnable reads the stored
                                // value.
                                entry.owner.group.audioPosition = entry.owner.group.mediaPlayer.getCurrentPosition();
                                entry.owner.group.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        entry.seekBar.setProgress(entry.owner.group.audioPosition);
                                        entry.durationText.setText(DateUtils.formatDuration(entry.owner.group.audioPosition));
                                    }
                                });
                                // About five updates per second; the interruption that sleep can
                                // throw ends polling through the catch.
                                Thread.sleep(200L);
                            } while (true);
                        } catch (Exception exception) {
                            AppLog.logError(exception.getLocalizedMessage());
                            exception.printStackTrace();
                        }
                        // Reached after the loop or an exception. Tracking stops, and the row resets to progress
                        // 0, "00:00" and the play icon while the fragment is still attached.
                        PlaybackTracker.onStopped();

                        // After detach there is no activity to post to, so the reset is skipped.
                        final Activity activity = entry.owner.group.getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                entry.seekBar.setProgress(0);
                                entry.durationText.setText("00:00");
                                entry.playPauseButton.setImageResource(R.drawable.play);
                            }
                        });
                    }
                };
            }
        }
    }
}
