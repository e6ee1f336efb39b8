/*
 * ChatsLoader, as loader 0, reads DataHelper.getCombinedMessageLogs and reloads whenever the
 * message table changes. The callbacks hand each cursor to ChatAdapter.swapCursor. That copies
 * every row into a Row list, so the cursor is not read again. Searching only refilters that list
 * in memory against searchText and never reloads. A tap opens MessageActivity for the row's group
 * or number.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.interfaces.SearchListener;
import com.elvalio.itelmobiledialer.util.DateUtils;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;

import java.util.ArrayList;

/**
 * The dashboard's chats tab: one row per conversation, newest first, with its last message and
 * unread count; a tap opens the chat, "new group" starts one. The dashboard's search box filters
 * the rows by name, number or last message.
 */
public class ChatListFragment extends Fragment implements SearchListener {
    RecyclerView list;
    TextView emptyView;
    /**
     * Created with the fragment, not the view, so setSearchText can refilter before any view
     * exists.
     */
    final ChatAdapter adapter = new ChatAdapter();
    /**
     * Kept non-null by setSearchText; refilter lowercases it directly.
     */
    String searchText = "";

    /** Conversations from the message table, reloaded whenever DataHelper reports a change. */
    static final class ChatsLoader extends AsyncCursorLoader {
        ChatsLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = DataHelper.getInstance(getContext()).getCombinedMessageLogs();
            if (cursor != null) {
                // Watching DataHelper.messagesUri makes the tab update when a message is stored or
                // read.
                registerContentObserver(cursor, DataHelper.messagesUri);
            }
            return cursor;
        }
    }

    private final LoaderManager.LoaderCallbacks<Cursor> callbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new ChatsLoader(getActivity());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            // A null cursor empties the list, just as a reset does.
            adapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            adapter.swapCursor(null);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        list = view.findViewById(R.id.chatList);
        emptyView = view.findViewById(R.id.chatListEmpty);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        view.findViewById(R.id.newGroupButton).setOnClickListener(
                v -> startActivity(new Intent(getActivity(), IMSPeopleSelectionActivity.class)));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started once the activity exists; id 0 identifies this loader within this fragment's
        // LoaderManager.
        LoaderManager.getInstance(this).initLoader(0, null, callbacks);
    }

    @Override
    public void setSearchText(String text) {
        searchText = text == null ? "" : text;
        // Filters the rows already loaded; no query is run for a search.
        adapter.refilter();
    }

    /** Opens the conversation of a row: a group by its id, a person by number. */
    void openChat(Row row) {
        Intent intent = new Intent(getActivity(), MessageActivity.class);
        // A non-empty group id wins: the chat opens as a group even if the row also carries a
        // number.
        if (!TextUtils.isEmpty(row.groupId)) {
            intent.putExtra("group_id", row.groupId);
        } else {
            intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", row.number);
        }
        startActivity(intent);
    }

    /** One conversation of the combined message log. */
    static final class Row {
        String groupId;
        String number;
        String name;
        String lastMessage;
        String mimeType;
        int type;
        int unread;
        long date;

        /**
         * Every value is copied here, so the cursor may close after swapCursor without breaking
         * binds.
         */
        Row(Cursor cursor) {
            groupId = cursor.getString(cursor.getColumnIndex("groupid"));
            number = cursor.getString(cursor.getColumnIndex("number"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            lastMessage = cursor.getString(cursor.getColumnIndex("messagecontent"));
            mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
            type = cursor.getInt(cursor.getColumnIndex("messagetype"));
            unread = cursor.getInt(cursor.getColumnIndex("unread_count"));
            date = cursor.getLong(cursor.getColumnIndex("date"));
        }

        /** The group's name, the contact's name, or the number. */
        String title() {
            // For a name such as "Family_:::*:::_pic" only "Family" is shown; a name without the
            // marker comes back whole.
            if (!TextUtils.isEmpty(name)) {
                // a group name may carry its picture after the "_:::*:::_" marker
                return name.split("_:::\\*:::_")[0];
            }
            // An unnamed group falls back to its id; a person falls back to the cached display
            // name, then to the bare number.
            if (!TextUtils.isEmpty(groupId)) {
                return groupId;
            }
            String cached = DialerCache.displayNames.get(number);
            return TextUtils.isEmpty(cached) ? number : cached;
        }
    }

    final class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatHolder> {
        final ArrayList<Row> all = new ArrayList<>();
        final ArrayList<Row> shown = new ArrayList<>();

        void swapCursor(Cursor cursor) {
            all.clear();
            // A null, closed or empty cursor leaves the list empty, and refilter then shows the
            // empty message.
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                do {
                    all.add(new Row(cursor));
                } while (cursor.moveToNext());
            }
            refilter();
        }

        void refilter() {
            shown.clear();
            // Matching is case-insensitive: the search "ann" finds the title "Anna", a number or a
            // last message containing it.
            String needle = searchText.toLowerCase();
            for (Row row : all) {
                if (needle.isEmpty() || contains(row.title(), needle) || contains(row.number, needle)
                        || contains(row.lastMessage, needle)) {
                    shown.add(row);
                }
            }
            // emptyView is null until onCreateView runs, since refilter can be called before that.
            if (emptyView != null) {
                emptyView.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
            }
            notifyDataSetChanged();
        }

        /**
         * A null column never matches.
         */
        private boolean contains(String value, String needle) {
            return value != null && value.toLowerCase().contains(needle);
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }

        @NonNull
        @Override
        public ChatHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ChatHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_holder, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ChatHolder holder, int position) {
            final Row row = shown.get(position);
            // Unread messages show as a count after the title, for example "Bob (2)".
            holder.nameView.setText(row.unread > 0 ? row.title() + " (" + row.unread + ")" : row.title());
            // Type 0 marks a message this user sent, shown with the "You: " prefix.
            holder.senderView.setText(row.type == 0 ? getString(R.string.you) + ": " : "");
            // An icon value of 0 means the MIME type has no icon, so the text itself is shown. Any
            // other icon replaces the text with the message date.
            int icon = ImsContactChecker.getIconResource(MimeTypeResolver.parse(row.mimeType));
            holder.typeView.setImageResource(icon);
            holder.typeView.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
            holder.lastMessageView.setText(icon == 0 ? row.lastMessage : DateUtils.formatDate(row.date));
            holder.itemView.setOnClickListener(v -> openChat(row));
        }

        final class ChatHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final TextView senderView;
            final ImageView typeView;
            final TextView lastMessageView;

            ChatHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.name);
                senderView = itemView.findViewById(R.id.tvLastMessagePersonName);
                typeView = itemView.findViewById(R.id.ivMessageType);
                lastMessageView = itemView.findViewById(R.id.tvLastMessage);
            }
        }
    }
}
