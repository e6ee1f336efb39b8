/*
 * Shows the call history from DataHelper.searchCallLogs through loader 60, which reloads when the
 * log table changes and restarts when the search text changes. Selection lives in static fields so
 * that the dialog listeners can reach it through clearSelection. shownAdapter points
 * clearSelection at the list currently on screen. Tapping a row opens its details, or in selection
 * mode ticks or unticks it. The options menu shows its delete item only while selecting. onResume
 * and onPause keep isShowing in step with the tab being visible.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import com.elvalio.itelmobiledialer.model.CallLogSingleEntry;
import com.elvalio.itelmobiledialer.util.DateUtils;
import com.elvalio.itelmobiledialer.util.ImageUtil;

import java.util.HashSet;

/**
 * The call history tab: every call, newest first, with call / video / chat buttons per row. A long
 * press starts selecting rows for deletion; the menu deletes the selection or clears the history.
 */
public final class CallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchListener {

    /**
     * True while the tab is on screen; DataHelper then does not raise the missed-call badge for a
     * call the user sees arrive.
     */
    public static boolean isShowing = false;

    /**
     * The "_id"s of the selected rows, which is what DataHelper.deleteCallLogs takes. Static, like
     * clearSelection, because the dialog listeners clear the selection without the fragment.
     */
    static HashSet<String> selectedNumbers = new HashSet<>();
    /**
     * Set by a long press on any row and cleared only by clearSelection. While it is true, rows
     * show checkboxes and taps toggle them.
     */
    static boolean selectionMode = false;
    /**
     * The adapter of the view currently created, so the static clearSelection can redraw it; null
     * while no view exists.
     */
    private static CallLogAdapter shownAdapter;

    RecyclerView recyclerView;
    LinearLayout emptyListHolder;
    CallLogAdapter adapter;
    /**
     * Never null (setSearchText turns null into ""); it is read when a loader is created.
     */
    String searchText = "";

    public static CallLogFragment newInstance() {
        return new CallLogFragment();
    }

    public static String getFragmentTag() {
        return "CallLogFragmentTag";
    }

    /** Leaves selection mode and unticks every row. */
    static void clearSelection() {
        selectedNumbers.clear();
        selectionMode = false;
        // With no view on screen only the static state is reset; the next bind reads it anyway.
        if (shownAdapter != null) {
            shownAdapter.notifyDataSetChanged();
            if (shownAdapter.fragment.getActivity() != null) {
                // Rebuilds the menu so onCreateOptionsMenu hides the delete item again.
                shownAdapter.fragment.getActivity().invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_log_layout, container, false);
        recyclerView = view.findViewById(R.id.rv);
        emptyListHolder = view.findViewById(R.id.llEmptyListHolder);
        ((TextView) view.findViewById(R.id.tvEmptyListDescription)).setText(R.string.no_call_history);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CallLogAdapter(this);
        // Publishes this view's adapter for clearSelection; a later view replaces it.
        shownAdapter = adapter;
        recyclerView.setAdapter(adapter);
        // Loader id 60 must match the ids in onDestroyView and setSearchText, or those calls reach
        // no loader.
        LoaderManager.getInstance(this).initLoader(60, null, this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read by DataHelper to skip the missed-call badge while the user is looking at the list.
        isShowing = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isShowing = false;
    }

    @Override
    public void onDestroyView() {
        LoaderManager.getInstance(this).destroyLoader(60);
        // Cleared only if no newer view has taken over shownAdapter, so a newer list is not cut
        // off.
        if (shownAdapter == adapter) {
            shownAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The text is fixed when the loader is made; a new search needs restartLoader to create a
        // fresh loader with it.
        final String query = searchText == null ? "" : searchText;
        return new AsyncCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                // Runs off the main thread. Registering the cursor on DataHelper.logUri makes the
                // loader reload when the call log changes.
                Cursor cursor = DataHelper.getInstance(getContext()).searchCallLogs(query);
                if (cursor != null) {
                    registerContentObserver(cursor, DataHelper.logUri);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
        // The empty-history message is shown for both a null cursor and a cursor with zero rows.
        emptyListHolder.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The old cursor must not be read after a reset, so the adapter is emptied.
        adapter.cursor = null;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setSearchText(String text) {
        searchText = text == null ? "" : text;
        // When detached, the text is only stored; the loader created in the next onCreateView
        // reads it.
        if (getActivity() != null) {
            LoaderManager.getInstance(this).restartLoader(60, null, this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_call_log, menu);
        // Evaluated again each time the menu is invalidated, for example by toggle and
        // clearSelection.
        menu.findItem(R.id.action_delete_selected).setVisible(selectionMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete_selected) {
            confirmDeleteSelected();
            return true;
        } else if (item.getItemId() == R.id.action_clear_history) {
            // What OK and Cancel do is left to the listener classes, which get this fragment.
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.clear_call_history_question)
                    .setPositiveButton(android.R.string.ok, new ClearHistoryOkListener(this))
                    .setNegativeButton(R.string.cancel, new DismissListener(this))
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void confirmDeleteSelected() {
        // With nothing ticked, no dialog appears; selection mode simply ends.
        if (selectedNumbers.isEmpty()) {
            clearSelection();
            return;
        }
        // The question carries the count: three ticked rows put 3 into the message. Backing out
        // through cancel or dismiss goes to the selection listeners.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.delete_selected_calls_question, selectedNumbers.size()))
                .setPositiveButton(android.R.string.ok, new DeleteSelectedListener(this))
                .setNegativeButton(R.string.cancel, new DismissSelectionListener(this))
                .setOnCancelListener(new CancelSelectionListener(this))
                .show();
    }

    /**
     * One row per call from DataHelper.searchCallLogs (log joined with contacts and subscribers).
     */
    public static final class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder> {
        /**
         * Reached by the row listeners through holder.adapter.fragment to get the activity.
         */
        final CallLogFragment fragment;
        Cursor cursor;

        CallLogAdapter(CallLogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public int getItemCount() {
            // A closed or missing cursor counts as zero rows, so no bind ever reads it.
            return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
        }

        @Override
        public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_log_item, parent, false);
            return new CallLogViewHolder(this, row);
        }

        @Override
        public void onBindViewHolder(final CallLogViewHolder holder, int position) {
            cursor.moveToPosition(position);
            // The row id is the key of the selection set, so the same number called twice can be
            // ticked per call.
            final String rowId = cursor.getString(cursor.getColumnIndex("_id"));
            final CallLogSingleEntry entry = new CallLogSingleEntry();
            entry.number = cursor.getString(cursor.getColumnIndex("number"));
            entry.name = cursor.getString(cursor.getColumnIndex("name"));
            entry.lookUpKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
            String subscriber = cursor.getString(cursor.getColumnIndex("subscribed_number"));
            // App users are known by their subscriber number; others by the number as dialled.
            entry.keyNumber = subscriber != null ? subscriber : entry.number;
            entry.time = cursor.getLong(cursor.getColumnIndex("date"));
            entry.callLogType = cursor.getInt(cursor.getColumnIndex("type"));
            entry.callType = cursor.getInt(cursor.getColumnIndex("call_type"));
            entry.isVideoCall = cursor.getInt(cursor.getColumnIndex("is_video_call")) != 0;

            Context context = holder.itemView.getContext();
            // An app user's picture (kept by path in DialerCache.labels) wins over the phone's.
            String imagePath = DialerCache.labels.get(entry.keyNumber);
            if (imagePath == null) {
                imagePath = cursor.getString(cursor.getColumnIndex("photo_uri"));
            }
            // Unknown callers show their number in place of a name.
            String shownName = entry.name != null ? entry.name : entry.number;
            holder.nameView.setText(shownName);
            holder.timeView.setText(DateUtils.formatDate(entry.time) + " " + DateUtils.formatTime(entry.time));
            // Type 0 is outgoing and 1 incoming; any other value, such as 2, shows the missed-call
            // icon.
            holder.callTypeView.setImageResource(entry.callLogType == 0 ? R.drawable.outgoing
                    : entry.callLogType == 1 ? R.drawable.incoming : R.drawable.ic_call_missed_black_24dp);
            ImageUtil.loadImage(context, imagePath, holder.photoView, shownName);

            // A caller counts as an app user if the join found a subscriber number or
            // DialerCache.contactNames holds the key.
            boolean appUser = subscriber != null || DialerCache.contactNames.containsKey(entry.keyNumber);
            boolean blocked = DialerCache.seenNumbers.contains(entry.keyNumber);
            // Video and chat are offered only to app users who are not in seenNumbers. Rows in
            // seenNumbers show the Unblock button instead.
            holder.videoButton.setVisibility(appUser && !blocked ? View.VISIBLE : View.GONE);
            holder.chatButton.setVisibility(appUser && !blocked ? View.VISIBLE : View.GONE);
            holder.unblockButton.setVisibility(blocked ? View.VISIBLE : View.GONE);
            holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(selectedNumbers.contains(rowId));

            // A plain call dials the number as it was logged. Video, chat and unblock use
            // keyNumber, the subscriber number when there is one.
            holder.callButton.setOnClickListener(new CallButtonListener(holder, entry.number));
            holder.videoButton.setOnClickListener(new VideoCallButtonListener(holder, entry.keyNumber));
            holder.chatButton.setOnClickListener(new ChatButtonListener(holder, entry.keyNumber));
            holder.unblockButton.setOnClickListener(new ProcessorActionListener(holder, entry.keyNumber));
            holder.photoView.setOnClickListener(new ContactActionListener(holder, entry));
            // Built once per bind, so the row click handler below can fall back to opening the
            // details.
            final CallLogItemClickListener openDetail = new CallLogItemClickListener(holder, entry, imagePath);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While selecting, a tap ticks or unticks the row instead of opening it.
                    if (selectionMode) {
                        toggle(rowId);
                    } else {
                        openDetail.onClick(v);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press always enters selection mode, then ticks the row or unticks it
                    // if it was already ticked.
                    selectionMode = true;
                    toggle(rowId);
                    return true;
                }
            });
        }

        void toggle(String rowId) {
            // remove returns false when the id was absent, so one call flips the state: "12" is
            // added the first time and removed the second.
            if (!selectedNumbers.remove(rowId)) {
                selectedNumbers.add(rowId);
            }
            // Redraws every row, not just this one, because checkbox visibility depends on the
            // shared selectionMode.
            notifyDataSetChanged();
            if (fragment.getActivity() != null) {
                // Refreshes the menu so the delete item reflects selection mode.
                fragment.getActivity().invalidateOptionsMenu();
            }
        }

        /**
         * Keeps its adapter so the row listeners can reach the fragment's activity.
         */
        public static final class CallLogViewHolder extends RecyclerView.ViewHolder {
            final CallLogAdapter adapter;
            ImageView photoView, callTypeView, callButton, videoButton, chatButton;
            TextView nameView, timeView;
            CheckBox checkBox;
            Button unblockButton;

            CallLogViewHolder(CallLogAdapter adapter, View itemView) {
                super(itemView);
                this.adapter = adapter;
                photoView = itemView.findViewById(R.id.ivPhoneContactImage);
                callTypeView = itemView.findViewById(R.id.ivCallType);
                nameView = itemView.findViewById(R.id.tvNameOfQuotee);
                timeView = itemView.findViewById(R.id.tvCallTime);
                callButton = itemView.findViewById(R.id.ivCall);
                videoButton = itemView.findViewById(R.id.ivVideoCall);
                chatButton = itemView.findViewById(R.id.ivChat);
                checkBox = itemView.findViewById(R.id.cbMarkIt);
                unblockButton = itemView.findViewById(R.id.bUnblock);
            }
        }
    }
}
