/*
 * Lists every chat from the combined message log and, when one is tapped, forwards the messages
 * whose caller ids arrive in KEY_FORWARDED_MESSAGES to it. onCreate fills the parallel targets and
 * targetIsGroup lists in the same order as the visible labels, so a tapped position indexes all
 * three. forward then rebuilds each message as a MessageBag and broadcasts it on
 * MessageFragment.DIALER_COMMAND_ACTION, one broadcast per message, before MessageActivity opens
 * on the chosen chat and this screen finishes.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.model.Message;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.xdatabase.MessageStore;

import java.util.ArrayList;

/**
 * Picks the chat that the selected messages (KEY_FORWARDED_MESSAGES, their caller ids) are sent on
 * to: each text goes again as a new message, each file as a new upload, then that chat opens.
 */
public class ForwardMessageActivity extends BaseActivity {
    /** Number (one-to-one) or group id of each row, and whether it is a group. */
    final ArrayList<String> targets = new ArrayList<>();
    final ArrayList<Boolean> targetIsGroup = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_message);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.forward);
        setSupportActionBar(toolbar);
        // With nothing to forward no list is built; the screen closes at once.
        final String[] callerIds = getIntent().getStringArrayExtra("KEY_FORWARDED_MESSAGES");
        if (callerIds == null || callerIds.length == 0) {
            finish();
            return;
        }
        ArrayList<String> labels = new ArrayList<>();
        Cursor cursor = DataHelper.getInstance(this).getCombinedMessageLogs();
        if (cursor != null) {
            // getCombinedMessageLogs hands the cursor back on its last row
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                // A row counts as a group when its groupid column is non-empty, otherwise its
                // number is the target; for example groupid "", number "555" and no name give
                // target "555", not a group, with label "555".
                boolean group = !TextUtils.isEmpty(groupId);
                targets.add(group ? groupId : number);
                targetIsGroup.add(group);
                labels.add(TextUtils.isEmpty(name) ? (group ? groupId : number) : name);
            }
            cursor.close();
        }
        ListView list = findViewById(R.id.forwardList);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        // position is the row in labels, which lines up with targets and targetIsGroup because all
        // three are appended in the same loop.
        list.setOnItemClickListener((parent, view, position, id) -> {
            forward(callerIds, targets.get(position), targetIsGroup.get(position));
            Intent chat = new Intent(this, MessageActivity.class);
            // The extra key follows the target kind: group_id for a group, the phone number extra
            // for a one-to-one chat.
            chat.putExtra(targetIsGroup.get(position) ? "group_id" : "com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber",
                    targets.get(position));
            startActivity(chat);
            finish();
        });
    }

    /** Sends each stored message again to the target, in the order given. */
    void forward(String[] callerIds, String target, boolean group) {
        for (String callerId : callerIds) {
            Cursor cursor = MessageStore.MessageQuery.getMessagesByCaller(callerId);
            if (cursor == null) {
                continue;
            }
            // Only the first row found for each caller id is forwarded; a caller id with no rows
            // sends nothing, and its cursor is still closed below.
            if (cursor.moveToFirst()) {
                Message message = new Message(cursor);
                MessageBag.MessageBuilder bag = MessageBag.builder();
                String key;
                // A message with a stored file path is resent as a file upload of that path with
                // type 1, the target going into groupName or senderName by kind; text messages
                // carry their content in phoneNumber and use the default message type.
                if (!TextUtils.isEmpty(message.filePath)) {
                    bag.messageText = message.filePath;
                    bag.incoming = group;
                    if (group) {
                        bag.groupName = target;
                    } else {
                        bag.senderName = target;
                    }
                    key = "fileupload";
                    bag.setType(1);
                } else if (group) {
                    bag.groupName = target;
                    bag.phoneNumber = message.content;
                    key = "outgoinggroupmessage";
                    bag.setType(NumberFormatter.getDefaultMessageType());
                } else {
                    // One-to-one targets pass through NumberFormatter.normalize, while group ids
                    // are sent as they are.
                    bag.senderName = NumberFormatter.normalize(target);
                    bag.phoneNumber = message.content;
                    key = "outgoingmessage";
                    bag.setType(NumberFormatter.getDefaultMessageType());
                }
                // Each message gets its own broadcast, so the receiver sees them in the order of
                // callerIds.
                Intent intent = new Intent(MessageFragment.DIALER_COMMAND_ACTION);
                intent.putExtra(key, bag.build());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            cursor.close();
        }
    }
}
