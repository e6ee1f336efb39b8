/*
 * Lists contacts of one kind in a RecyclerView fed by loader 80. The kind comes from the arguments
 * in onCreate and the search text from the host through setSearchText; each search restarts the
 * loader. The background load picks a query by kind and registers an observer on the block or
 * contact URI. onLoadFinished gives the cursor to the adapter and shows the empty text when there
 * are no rows. Each bound row reads the name, lookup key, number and photo columns at its
 * position.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.interfaces.SearchListener;
import com.elvalio.itelmobiledialer.processor.contactblock.BlockContactManager;
import com.elvalio.itelmobiledialer.util.ContactActionHelper;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.xdatabase.BlockContactDb;
import com.elvalio.itelmobiledialer.xdatabase.ContactStore;
import com.elvalio.itelmobiledialer.xdatabase.UriConstants;

/**
 * One contact list of a kind (app users, the whole phone book, favourites, blocked numbers) from the
 * app's contacts table, filtered by the host's search box. A tap opens the contact's card; a
 * blocked row offers Unblock, which asks the switch to lift the block.
 */
public class ContactListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchListener {

    /**
     * The kind selects the query, the observed URI, the empty-list text, the number column and
     * whether Unblock shows.
     */
    public enum ContactType {
        APP, All, FAVORITE, BLOCKED
    }

    /**
     * Stays All when the arguments carry no kind.
     */
    ContactType contactType = ContactType.All;
    /**
     * Never null: setSearchText maps null to "".
     */
    String searchText = "";
    RecyclerView recyclerView;
    TextView emptyView;
    ContactAdapter adapter;

    public static Fragment newInstance(ContactType contactType) {
        ContactListFragment fragment = new ContactListFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_CONTACT_TYPE", contactType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both checks cover a fragment created without newInstance, which then keeps All.
        if (getArguments() != null && getArguments().getSerializable("KEY_CONTACT_TYPE") != null) {
            contactType = (ContactType) getArguments().getSerializable("KEY_CONTACT_TYPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_selection_list, container, false);
        recyclerView = view.findViewById(R.id.rv);
        emptyView = view.findViewById(R.id.tvEmptyListDescription);
        // Favourites and blocked lists have their own empty text; APP and All share
        // noContactFound.
        emptyView.setText(contactType == ContactType.FAVORITE ? R.string.noFavoriteContact
                : contactType == ContactType.BLOCKED ? R.string.no_blocked_contact : R.string.noContactFound);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ContactAdapter();
        recyclerView.setAdapter(adapter);
        // initLoader reuses a loader with id 80 if one still exists, for example after a
        // configuration change; otherwise it builds one through onCreateLoader.
        LoaderManager.getInstance(this).initLoader(80, null, this);
        return view;
    }

    @Override
    public void setSearchText(String text) {
        searchText = text == null ? "" : text;
        // Before the fragment is attached, only the text is stored. The initLoader in onCreateView
        // later builds the loader, and onCreateLoader picks up searchText at that point.
        if (getActivity() != null) {
            LoaderManager.getInstance(this).restartLoader(80, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Copied into finals so the background load uses the values from when this loader was
        // made; a later search restarts the loader with fresh copies.
        final String query = searchText;
        final ContactType type = contactType;
        return new AsyncCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor;
                if (type == ContactType.APP) {
                    cursor = ContactStore.ContactQuery.searchSubscribers(query);
                } else if (type == ContactType.FAVORITE) {
                    cursor = ContactStore.ContactQuery.searchFavourites(query);
                } else if (type == ContactType.BLOCKED) {
                    cursor = BlockContactDb.searchBlocked(query);
                } else {
                    cursor = ContactStore.ContactQuery.searchPhoneBook(query);
                }
                // Only a non-null cursor gets an observer: blocked rows on blockUri, every other
                // kind on contactUri.
                if (cursor != null) {
                    registerContentObserver(cursor, type == ContactType.BLOCKED ? UriConstants.blockUri : UriConstants.contactUri);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swaps in the new cursor and redraws every row; a null or empty cursor leaves zero rows
        // and shows the empty text.
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the reference so the adapter stops reading a cursor the loader no longer provides.
        adapter.cursor = null;
        adapter.notifyDataSetChanged();
    }

    final class ContactAdapter extends RecyclerView.Adapter<ContactViewHolder> {
        Cursor cursor;

        @Override
        public int getItemCount() {
            // A closed cursor counts as empty, so no bind tries to read from it.
            return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ContactViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contact_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            // Adapter positions map one-to-one onto cursor rows.
            cursor.moveToPosition(position);
            String name = cursor.getString(cursor.getColumnIndex("name"));
            final String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
            // Blocked rows come from the block table, whose own number column is always set; the
            // contact columns are empty for a number that is not in the phone book.
            final String number = cursor.getString(cursor.getColumnIndex(contactType == ContactType.BLOCKED ? "number" : "processed_number"));
            // A row without a name shows its number instead, so a blocked number that is not in
            // the phone book shows the same text on both lines.
            String shown = name != null ? name : number;
            holder.nameView.setText(shown);
            holder.numberView.setText(number);
            ImageUtil.loadContactImage(getActivity(), cursor.getString(cursor.getColumnIndex("photo_uri")), holder.photoView, shown);
            // The app-user badge shows only when the number is a key of DialerCache.contactNames.
            holder.appUserView.setVisibility(DialerCache.contactNames.containsKey(number) ? View.VISIBLE : View.GONE);
            holder.unblockButton.setVisibility(contactType == ContactType.BLOCKED ? View.VISIBLE : View.GONE);
            // The listener is reset on every bind, even while the button is hidden, so a recycled
            // holder never keeps an earlier row's number.
            holder.unblockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BlockContactManager.BlockActions.sendUnblockBroadcast(getActivity(), number);
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactActionHelper.openContact(getActivity(), lookupKey, number);
                }
            });
        }
    }

    /**
     * Finds the row's views once per inflated row; every later bind reuses them.
     */
    static final class ContactViewHolder extends RecyclerView.ViewHolder {
        final ImageView photoView, appUserView;
        final TextView nameView, numberView;
        final Button unblockButton;

        ContactViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.ivPhoneContactImage);
            appUserView = itemView.findViewById(R.id.ivAppUserIndicator);
            nameView = itemView.findViewById(R.id.tvNameOfQuotee);
            numberView = itemView.findViewById(R.id.tvPhoneNumber);
            unblockButton = itemView.findViewById(R.id.bUnblock);
        }
    }
}
