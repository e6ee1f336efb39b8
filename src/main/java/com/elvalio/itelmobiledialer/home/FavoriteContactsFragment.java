/*
 * Shows the contacts marked is_favourite=1 in the app's contacts table as a searchable list. A
 * loader with id 50 runs the query on a background thread, and onLoadFinished hands the resulting
 * cursor to the adapter. The adapter binds rows, toggles the empty-list view and handles
 * swipe-to-remove. A new search text, leaving the page with a search set, and a contacts-loaded
 * broadcast each restart that loader, which reads the current searchQuery. The loader and the
 * broadcast receiver are set up in onCreateView and released in onDestroyView, so each view
 * lifetime holds one of each.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.data.AvatarFiles;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.data.SubscriberPresence;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.interfaces.SearchListener;
import com.elvalio.itelmobiledialer.testunit.TestRunTracker;
import com.elvalio.itelmobiledialer.testunit.TestType;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.ContactActionHelper;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.RecyclerTouchHelper;
import com.elvalio.itelmobiledialer.xdatabase.ContactStore;

public final class FavoriteContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks, SearchListener {
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    FavoriteContactsAdapter adapter;
    LinearLayout emptyListHolder;
    /**
     * Starts empty, which the query turns into the pattern "%%". The first load therefore lists
     * every favourite whose name or processed_number is non-null.
     */
    String searchQuery = "";
    /**
     * Read by the back-key listeners: while true, back is consumed and the flag is cleared; while
     * false, the press is left to the activity.
     */
    boolean searchActive;
    /**
     * Reloads the favourites when the phone's contacts have been copied into the app's table
     * (ContactManagerService raises TYPE_CONTACT_INFO_LOADED_SIGNAL on the dashboard action).
     */
    BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The activity check skips the reload once the fragment is no longer attached.
            if (intent.hasExtra("TYPE_CONTACT_INFO_LOADED_SIGNAL") && getActivity() != null) {
                getLoaderManager().restartLoader(50, null, FavoriteContactsFragment.this);
            }
        }
    };

    @Override
    public void onLoadFinished(Loader loader, Object dataObject) {
        Cursor data = (Cursor) dataObject;
        // Only loader 50 is created by this fragment. A null cursor (no matches or a SQLite error)
        // makes getItemCount return 0 and show the empty-list holder.
        if (loader.getId() == 50) {
            if (adapter != null) {
                adapter.cursor = data;
                adapter.notifyDataSetChanged();
                // Jumps back to the top so a new search result is seen from its first row.
                recyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dashboardReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorite_contacts_layout, container, false);
        recyclerView = view.findViewById(R.id.rv);
        emptyListHolder = view.findViewById(R.id.llEmptyListHolder);

        TextView emptyListDescription = view.findViewById(R.id.tvEmptyListDescription);
        ImageView emptyListIcon = view.findViewById(R.id.ivEmptyListIcon);
        emptyListDescription.setText(getString(R.string.noFavoriteContact));
        emptyListIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.empty_favorites));
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with a null cursor, so the empty holder shows until the first load
        // finishes.
        adapter = new FavoriteContactsAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // Swipes on rows go to the adapter's RecyclerSwipeCallback, which is onItemSwiped below.
        RecyclerTouchHelper.attachTo(getActivity(), recyclerView, adapter);
        // initLoader reuses a surviving loader 50 or else calls onCreateLoader; either way the
        // cursor arrives in onLoadFinished.
        getLoaderManager().initLoader(50, null, this);


        IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        // Paired with the unregister in onDestroyView, so each view lifetime holds one
        // registration.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dashboardReceiver, filter);

        // The root view must be focusable and focused to receive key events such as back.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back is consumed only while a search is active: the flag is cleared and the rows
                // are rebound. Otherwise false lets the activity handle the press.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (searchActive) {
                        searchActive = false;
                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                return false;
            }
        });


        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle data) {
        if (loaderID == 50) {
            TestRunTracker.recordHit(TestType.FAVORITES_CONTACT_LOADER);
            return new AsyncCursorLoader(getActivity()) {

                @Override
                public Cursor loadInBackground() {
                    Cursor favoriteContactsCursor;
                    try {
                        DataHelper dataHelper = DataHelper.getInstance(getActivity());
                        // For example, query "ann" gives "%ann%", matched against both name and
                        // processed_number. SQLite LIKE ignores ASCII case, so "Anna" matches too.
                        String likePattern = "%" + searchQuery + "%";
                        String selection = " (name like ? OR processed_number like ? )";
                        // The search text is bound as query arguments. The group by contact_id
                        // clause collapses a contact that has several numbers into one row, and
                        // rows are sorted by name with the localized collation.
                        favoriteContactsCursor = dataHelper.readableDatabase.rawQuery("SELECT * FROM contacts where is_favourite=1 AND " + selection
                                + " group by contact_id  ORDER BY contacts.name COLLATE LOCALIZED ASC", new String[]{likePattern, likePattern});
                        // An empty result is closed and replaced by null, so the loader returns
                        // either null or a cursor already at its first row.
                        if (favoriteContactsCursor == null || (!favoriteContactsCursor.moveToFirst())) {
                            if (favoriteContactsCursor != null)
                                favoriteContactsCursor.close();
                            favoriteContactsCursor = null;
                        }
                        if (favoriteContactsCursor != null && favoriteContactsCursor.moveToFirst()) {
                            // Only a non-empty cursor is passed, with DataHelper.contactsUri, to
                            // the loader's registerContentObserver.
                            registerContentObserver(favoriteContactsCursor, DataHelper.contactsUri);
                        }else {
                            return null;
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        return null;
                    }
                    return favoriteContactsCursor;
                }
            };
        }
        // Any other loader id gets no loader from this fragment.
        return null;
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onDestroyView() {
        // Destroying the loader here means the next onCreateView starts a fresh query through
        // initLoader.
        getLoaderManager().destroyLoader(50);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dashboardReceiver);
        super.onDestroyView();
    }

    @Override
    public void setSearchText(String query) {
        // restartLoader discards any query still running for id 50 and starts a new one, which
        // reads this searchQuery in loadInBackground.
        searchQuery = query;
        getLoaderManager().restartLoader(50, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // This replaces the back-key listener set in onCreateView with the same search-mode
            // back handling.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && searchActive) {
                        searchActive = false;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Acts only when the fragment was visible and is now being hidden. A non-empty search such
        // as "bo" is reset to "" and the full list is reloaded; an empty search causes no reload.
        if(isVisible() && !isVisibleToUser)
        {
            if(!searchQuery.equals(""))
            {
                searchQuery = "";
                getLoaderManager().restartLoader(50, null, this);
            }
        }
    }

    /**
     * Binds cursor rows to ContactViewHolder rows and answers swipes through onItemSwiped. It
     * reads the fragment's emptyListHolder and getActivity(), so it relies on the fragment having
     * a view and an activity.
     */
    final class FavoriteContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerTouchHelper.RecyclerSwipeCallback {
        Context context;
        /**
         * Replaced only by onLoadFinished. It is null before the first load and whenever the query
         * finds no rows.
         */
        Cursor cursor = null;

        private FavoriteContactsAdapter(Context context) {
            this.context = context;

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view;
            RecyclerView.ViewHolder viewHolder;
            view = inflater.inflate(R.layout.favorite_contact_single_item, parent, false);
            viewHolder = new ContactViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof EmptyViewHolder) {
                ((EmptyViewHolder) holder).textView.setText(R.string.empty_contact_list);
            } else if (holder instanceof ContactViewHolder) {
                ContactViewHolder viewHolder = (ContactViewHolder) holder;
                // On click, the cursor is moved to this row's bound position, and its lookup_key
                // and number are passed to ContactActionHelper.openContact.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cursor.moveToPosition(position);
                        String lookUpKKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                        String keyNumber = cursor.getString(cursor.getColumnIndex("number"));
                        ContactActionHelper.openContact(getActivity(), lookUpKKey, keyNumber);
                    }
                });
                if (cursor != null) {
                    try {
                        // The holder's adapter position selects the cursor row whose name, number
                        // and photo fill this row.
                        int adapterPosition = holder.getAdapterPosition();
                        cursor.moveToPosition(adapterPosition);
                        FavoriteContactData favoriteContactData = new FavoriteContactData(cursor);
                        ImageUtil.loadImage(getActivity(),favoriteContactData.photoUri,viewHolder.photoView,favoriteContactData.name);
                        viewHolder.nameView.setText(favoriteContactData.name);
                        // Presence dots show only for numbers found in DialerCache.contactNames.
                        // Online gets the online circle, while Busy, Away and Offline share the
                        // offline circle.
                        if (DialerCache.contactNames.containsKey(favoriteContactData.processedNumber)) {
                            viewHolder.onlineStatusView.setVisibility(View.VISIBLE);
                            viewHolder.salamIndicatorView.setVisibility(View.VISIBLE);
                            switch (SubscriberPresence.getStatus(favoriteContactData.processedNumber)) {
                                case Online:
                                    viewHolder.onlineStatusView.setBackgroundResource(R.drawable.online_circle);
                                    break;
                                case Busy:
                                case Away:
                                case Offline:
                                    viewHolder.onlineStatusView.setBackgroundResource(R.drawable.offline_circle);
                                    break;
                            }
                        } else {
                            viewHolder.salamIndicatorView.setVisibility(View.GONE);
                            viewHolder.onlineStatusView.setVisibility(View.GONE);
                        }
                        viewHolder.numberView.setText(favoriteContactData.number);
                        // When AvatarFiles returns an avatar file for the processed number, that
                        // path replaces photo_uri for the second image load. Otherwise the same
                        // photo_uri is loaded again.
                        String path = AvatarFiles.getAvatarPath(getActivity(),favoriteContactData.processedNumber);
                        if(path != null)
                            favoriteContactData.photoUri = path;
                        ImageUtil.loadImage(getActivity(),favoriteContactData.photoUri,viewHolder.photoView,favoriteContactData.name);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        @Override
        public int getItemCount() {
            // Besides counting rows, this call sets the empty-list holder's visibility: it is
            // visible exactly when the cursor is null or has no rows.
            if ((cursor == null || cursor.getCount() == 0)) {
                emptyListHolder.setVisibility(View.VISIBLE);
                return 0;
            } else {
                emptyListHolder.setVisibility(View.GONE);
                return cursor.getCount();
            }
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }


        @Override
        public void onItemSwiped(final int position) {
            // The swiped row's lookup key and name are read now, before the dialog opens, so the
            // buttons act on that contact whatever the cursor does later.
            cursor.moveToPosition(position);
            final String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
            final String name = cursor.getString(cursor.getColumnIndex("name"));

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle("Remove Favorite Contact");
            alertDialogBuilder.setMessage("Are you sure you want to remove " + name + " from favorite?");
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The favourite flag is cleared in two stores: the app's table through
                    // ContactStore, and STARRED=0 on the phone's contact with the same lookup key
                    // through the contacts provider.
                    ContactStore.ContactWriter.removeFavourite(lookupKey);
                    ContentValues cv = new ContentValues();
                    cv.put(ContactsContract.Data.STARRED, 0);
                    getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, cv, ContactsContract.Contacts.LOOKUP_KEY + "= ?", new String[]{lookupKey});
                    AppLog.log(name + " has been removed from favorite");
                    // This rebinds all rows from the current cursor; the adapter's cursor itself
                    // is replaced only when loader 50 delivers a new result.
                    notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel, like the back or outside-tap cancel handled below, only rebinds the
                    // rows, so the swiped contact stays in the list.
                    notifyDataSetChanged();
                    dialog.dismiss();
                }
            });

            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    adapter.notifyDataSetChanged();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        final class ContactViewHolder extends RecyclerView.ViewHolder {

            ImageView photoView;
            TextView nameView;
            TextView numberView;
            ImageView onlineStatusView;
            ImageView salamIndicatorView;

            private ContactViewHolder(View itemView) {
                super(itemView);
                photoView = itemView.findViewById(R.id.ivPhoneContactImage);
                nameView = itemView.findViewById(R.id.tvNameOfQuotee);
                numberView = itemView.findViewById(R.id.tvPhoneNumber);
                onlineStatusView = itemView.findViewById(R.id.onlineStatus);
                salamIndicatorView = (ImageView) itemView.findViewById(R.id.ivSalamUserIndicator);
            }
        }

        final class EmptyViewHolder extends RecyclerView.ViewHolder {

            protected EmptyViewHolder() {
                super(null);
            }

            public TextView textView;
        }
    }

    /**
     * Holds the values of the cursor's current row. A null cursor leaves every field null.
     */
    final class FavoriteContactData {
        String name = null;
        String photoUri = null;
        String processedNumber;
        String lookupKey = null;
        String number = null;

        private FavoriteContactData(Cursor cursor) {
            if (cursor == null)
                return;
            String nameColumn = "name";
            name = cursor.getString(cursor.getColumnIndex(nameColumn));
            String photoUriColumn = "photo_uri";
            photoUri = cursor.getString(cursor.getColumnIndex(photoUriColumn));
            String lookupKeyColumn = "lookup_key";
            lookupKey = cursor.getString(cursor.getColumnIndex(lookupKeyColumn));
            String numberColumn = "number";
            number = cursor.getString(cursor.getColumnIndex(numberColumn));
            processedNumber = cursor.getString(cursor.getColumnIndex("processed_number"));
        }
    }

    /**
     * Returns the same fixed tag string on every call.
     */
    public static String getFragmentTag() {
        return "FavoriteContactsFragmentTag";
    }

}
