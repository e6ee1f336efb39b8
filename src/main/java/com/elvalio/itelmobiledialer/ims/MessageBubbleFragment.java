/*
 * Shows one stored message, looked up by its caller id, as a bubble with the sender, the text or
 * file name, and the time. newInstance puts the caller id into the arguments, and onCreateView
 * reads it back to query MessageStore. Only the first matching row is shown; when there is none,
 * the inflated views keep their layout contents.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.model.Message;
import com.elvalio.itelmobiledialer.util.DateUtils;
import com.elvalio.itelmobiledialer.xdatabase.MessageStore;

import java.io.File;

/**
 * One stored message shown as a bubble: above the input while it is being quoted, and on the
 * delivery-info screens.
 */
public class MessageBubbleFragment extends Fragment {
    /**
     * Arguments key that holds the caller id of the message to show.
     */
    private static final String KEY_CALL_ID = "KEY_CALL_ID";

    /**
     * The id travels in the arguments bundle, which the fragment gets back when it is recreated,
     * so use this factory rather than the bare constructor.
     */
    public static MessageBubbleFragment newInstance(String callId) {
        MessageBubbleFragment fragment = new MessageBubbleFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CALL_ID, callId);
        fragment.setArguments(args);
        return fragment;
    }

    /** Tag under which the bubble is placed, so a new quote replaces the last one. */
    public static String getFragmentTag() {
        // A fixed string, so each bubble added under this tag can be found and replaced by the
        // next one.
        return "MessageBubbleFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_bubble, container, false);
        TextView senderView = view.findViewById(R.id.tvBubbleSender);
        TextView textView = view.findViewById(R.id.tvBubbleText);
        TextView timeView = view.findViewById(R.id.tvBubbleTime);
        // Needs the arguments set by newInstance; a fragment built another way has none, and this
        // line would fail.
        Cursor cursor = MessageStore.MessageQuery.getMessagesByCaller(getArguments().getString(KEY_CALL_ID));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Message message = new Message(cursor);
                // Type 1 rows are from the other side and show that number; any other type is
                // labelled with the "you" string.
                senderView.setText(message.type == 1 ? message.phoneNumber : getString(R.string.you));
                // A file message shows only its file name; a text message shows its content.
                textView.setText(TextUtils.isEmpty(message.filePath) ? message.content : new File(message.filePath).getName());
                timeView.setText(DateUtils.formatTime(message.time));
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
        return view;
    }
}
