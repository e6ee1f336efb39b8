/*
 * Shows a picker's contacts in a RecyclerView, loaded in the background from either the app's
 * subscribers or the whole phone book, minus the excepted numbers. Options travel in the arguments
 * bundle built by newInstance and are read back in onCreate. onCreateView builds the adapter
 * before it starts the loader, so onLoadFinished can refill the shared contacts list and refresh
 * the rows. Ticks are not stored here: each bind and each tap asks host() for the selected list,
 * and subclasses change what a tap does by returning their own listener.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.interfaces.ContactListRefreshable;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionListener;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.xdatabase.ContactStore;
import com.elvalio.itelmobiledialer.xdatabase.UriConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of a contact picker. The host activity (a ContactSelectionListener) keeps the picked
 * contacts; a tap ticks or unticks a row and tells the host, which shows them in its strip.
 */
public class ContactSelectionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ContactListRefreshable {

    /** APP: only users of the app; ALL: the whole phone book. */
    public enum ContactType implements Serializable {
        APP, ALL
    }

    /**
     * These defaults hold when no arguments were set; onCreate overwrites them from the bundle.
     */
    ContactType contactType = ContactType.APP;
    boolean singleSelection;
    boolean hideCallIcons = true;
    /**
     * Compared with each contact's processedNumber; onCreate keeps this empty list unless the
     * arguments carry one.
     */
    ArrayList<String> exceptionContacts = new ArrayList<>();
    /**
     * The adapter reads this same list by position; onLoadFinished clears and refills it in place.
     */
    final ArrayList<Contact> contacts = new ArrayList<>();
    RecyclerView recyclerView;
    TextView emptyView;
    SelectionAdapter adapter;

    public static ContactSelectionFragment newInstance(ContactType contactType) {
        // A multi-select picker with the call icons hidden and nothing excepted.
        return newInstance(contactType, false, true, null);
    }

    /**
     * @param exceptionContacts processed numbers left out of the list (e.g. members already in a
     *                          group); may be null
     */
    public static ContactSelectionFragment newInstance(ContactType contactType, boolean singleSelection,
                                                       boolean hideCallIcons, List<String> exceptionContacts) {
        ContactSelectionFragment fragment = new ContactSelectionFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_CONTACT_TYPE", contactType);
        args.putBoolean("KEY_SINGLE_SELECTION", singleSelection);
        args.putBoolean("KEY_HIDE_CALL_ICONS", hideCallIcons);
        // A null list leaves the key out, and onCreate then keeps its empty default.
        if (exceptionContacts != null) {
            // Copied into an ArrayList because the bundle stores string lists only as that type.
            args.putStringArrayList("KEY_EXCEPTION_CONTACTS", new ArrayList<>(exceptionContacts));
        }
        fragment.setArguments(args);
        return fragment;
    }

    public static String getFragmentTag() {
        // DialPadFragment looks the list up by this tag, through tag(), to learn whether it sits
        // in the in-call picker.
        return "ContactSelectionFragmentTag";
    }

    /** Same as {@link #getFragmentTag()}; the name the in-call picker calls. */
    public static String tag() {
        return getFragmentTag();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // If the bundle lacks this key the type becomes null, and the loader then takes the
            // subscriber query, since only ALL picks the phone book.
            contactType = (ContactType) args.getSerializable("KEY_CONTACT_TYPE");
            singleSelection = args.getBoolean("KEY_SINGLE_SELECTION");
            // Defaults to true, so a bundle without the key hides the call icons, as the field's
            // default does.
            hideCallIcons = args.getBoolean("KEY_HIDE_CALL_ICONS", true);
            if (args.getStringArrayList("KEY_EXCEPTION_CONTACTS") != null) {
                exceptionContacts = args.getStringArrayList("KEY_EXCEPTION_CONTACTS");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_selection_list, container, false);
        recyclerView = view.findViewById(R.id.rv);
        emptyView = view.findViewById(R.id.tvEmptyListDescription);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SelectionAdapter();
        recyclerView.setAdapter(adapter);
        // The adapter and empty view exist before the loader starts, so onLoadFinished can use
        // them; the data comes back through onCreateLoader and onLoadFinished.
        LoaderManager.getInstance(this).initLoader(70, null, this);
        return view;
    }

    @Override
    public void refresh() {
        // Before onCreateView there is no adapter, so a refresh then does nothing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor = contactType == ContactType.ALL
                        ? ContactStore.ContactQuery.searchPhoneBook("")
                        : ContactStore.ContactQuery.searchSubscribers("");
                if (cursor != null) {
                    // Ties the cursor to the contacts URI, the URI DashboardActivity notifies when
                    // someone's profile picture changes.
                    registerContentObserver(cursor, UriConstants.contactUri);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each load rebuilds the list from scratch, so rows that have left the source do not
        // linger.
        contacts.clear();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Every row is built as an app-database contact, also when the phone book was
                // queried.
                Contact contact = new Contact(Contact.ContactType.DATABASE_CONTACT_APP, cursor);
                // Exact string match on processedNumber: a number listed in the exceptions, such
                // as a member already in the group, is left out.
                if (!exceptionContacts.contains(contact.processedNumber)) {
                    contacts.add(contact);
                }
            } while (cursor.moveToNext());
        }
        adapter.notifyDataSetChanged();
        // The empty note shows when the source had no rows or when every row was excepted.
        emptyView.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    ContactSelectionListener host() {
        // Null when the activity is not a listener; rows then show no ticks and ignore taps.
        // CallTransferringContactSelectionFragment overrides this with its own listener.
        return getActivity() instanceof ContactSelectionListener ? (ContactSelectionListener) getActivity() : null;
    }

    final class SelectionAdapter extends RecyclerView.Adapter<SelectionViewHolder> {
        @Override
        public int getItemCount() {
            return contacts.size();
        }

        @Override
        public SelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SelectionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contact_selection_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final SelectionViewHolder holder, int position) {
            final Contact contact = contacts.get(position);
            // Taken once per bind; the row's click handler below uses this same listener.
            final ContactSelectionListener host = host();
            holder.nameView.setText(contact.name);
            holder.numberView.setText(contact.phoneNumber);
            ImageUtil.loadContactImage(getActivity(), contact.imageUri, holder.photoView, contact.name);
            // In single selection the box is hidden, but a tap still goes to the host.
            holder.checkBox.setVisibility(singleSelection ? View.GONE : View.VISIBLE);
            // The tick is read from the host's list, so each rebind shows the host's current
            // selection.
            holder.checkBox.setChecked(host != null && host.getSelectedContacts().contains(contact));
            holder.callView.setVisibility(hideCallIcons ? View.GONE : View.VISIBLE);
            // Starts a call to the row's number at once, apart from any selection; the icon shows
            // only when hideCallIcons is false.
            holder.callView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtil.sendStartCall(getActivity(), contact.phoneNumber);
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (host == null) {
                        return;
                    }
                    // A tap toggles: a contact already in the host's list is removed, any other is
                    // added. With a host whose list is always empty, as in the in-call picker,
                    // every tap is an add.
                    if (host.getSelectedContacts().contains(contact)) {
                        host.removeContact(contact);
                    } else {
                        host.addContact(contact);
                    }
                    // Rebinds every row, so each tick is read again from the host's list.
                    notifyDataSetChanged();
                }
            });
        }
    }

    static final class SelectionViewHolder extends RecyclerView.ViewHolder {
        final ImageView photoView, callView;
        final TextView nameView, numberView;
        final CheckBox checkBox;

        SelectionViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.ivPhoneContactImage);
            callView = itemView.findViewById(R.id.ivCall);
            nameView = itemView.findViewById(R.id.tvNameOfQuotee);
            numberView = itemView.findViewById(R.id.tvPhoneNumber);
            checkBox = itemView.findViewById(R.id.cbMarkIt);
        }
    }
}
