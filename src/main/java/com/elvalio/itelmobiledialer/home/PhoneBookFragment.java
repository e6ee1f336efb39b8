/*
 * Shows the phone book as a scrolling list with an A-Z side index, tabs for all contacts and app
 * contacts, search, and deletion by swipe or multi-selection. A new search text, a tab change or
 * the contacts-loaded broadcast restarts loader 50. Its background query, chosen by contactType
 * and searchText, yields a cursor that onLoadFinished hands to ContactsAdapter after recording
 * each letter's first row for IndexFragment. The shared searchText fixes the row layout: with no
 * search text, row 0 is an invite row and contacts sit one row lower; with search text, contacts
 * keep their cursor rows and a directory-search row follows them. onCreateView must run before any
 * load finishes, since it creates the adapter, index fragment and count view that the loader
 * callbacks use.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.elvalio.itelmobiledialer.account.AccountActivity;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.data.AvatarFiles;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.data.SubscriberPresence;
import com.elvalio.itelmobiledialer.home.blocklist.BlockedContactActivity;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.interfaces.SearchListener;
import com.elvalio.itelmobiledialer.model.PresenceStatus;
import com.elvalio.itelmobiledialer.processor.contactblock.BlockContactManager;
import com.elvalio.itelmobiledialer.testunit.TestRunTracker;
import com.elvalio.itelmobiledialer.testunit.TestType;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.RecyclerTouchHelper;
import com.elvalio.itelmobiledialer.util.TextHighlighter;
import com.elvalio.itelmobiledialer.util.ContactActionHelper;
import com.elvalio.itelmobiledialer.xdatabase.BlockContactDb;
import com.elvalio.itelmobiledialer.xdatabase.ContactStore;
import com.elvalio.itelmobiledialer.xdatabase.UriConstants;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Serves as the loader callback for its own cursor, takes delete and cancel requests through
 * Controllable, and receives search text through SearchListener.
 */
public final class PhoneBookFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, Controllable, SearchListener {

    private static final String[] projection = new String[]{
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI};

    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    LinearLayout emptyListHolder;
    LinearLayoutManager linearLayoutManager;
    ContactsAdapter adapter;
    FrameLayout indexFragmentHolder;
    IndexFragment indexFragment;
    ListView indexListView;
    TextView allContactsTab,appContactsTab,contactCountView;
    /**
     * Keyed by cursor row; true when that row's contact starts a new letter section, written as
     * each row is bound.
     */
    SparseBooleanArray checkedStates = new SparseBooleanArray();
    /**
     * Keyed by cursor row; the section header bound for that row, a letter, "#", or " " for no
     * header.
     */
    SparseArray<String> sectionLetters = new SparseArray<>();
    boolean hasOptionsMenu;
    Controllable controllable;
    int appBlueColor;
    /**
     * Maps the processed number of each app contact in the current cursor to its cursor row plus
     * one; rebuilt on every finished load.
     */
    HashMap<String, Integer> positionByNumber = new HashMap<>();
    /**
     * Empty means browse mode (invite row first, contact rows shifted by one); non-empty means
     * search mode (directory-search row last). The loader and adapter read it on every load, count
     * and bind.
     */
    String searchText = "";
    /**
     * Row checkboxes are shown only while this is true; resetSelection sets it back to false.
     */
    boolean selectionMode;
    /**
     * Lookup keys of the checked rows, added and removed by the row checkboxes and used as the
     * target set of a DELETE_CONTENT request.
     */
    HashSet<String> selectedLookupKeys = new HashSet<>();
    /**
     * Reloads the list when the phone's contacts have been copied into the app's table
     * (ContactManagerService raises TYPE_CONTACT_INFO_LOADED_SIGNAL on the dashboard action).
     */
    BroadcastReceiver contactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The getActivity check means the loader manager is reached only while the fragment is
            // attached.
            if (intent.hasExtra("TYPE_CONTACT_INFO_LOADED_SIGNAL") && getActivity() != null) {
                getLoaderManager().restartLoader(50, null, PhoneBookFragment.this);
            }
        }
    };
    /**
     * Starts as null, which the loader's query choice treats like All, so the first load searches
     * the whole phone book.
     */
    private ContactType contactType;


    /**
     * Picks the query in loadInBackground: All the phone book, SALAM the subscribers, FAVORITE the
     * favourites, BLOCKED the block list.
     */
    enum ContactType {
        All, SALAM, FAVORITE,BLOCKED
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // 50 is the only loader id this fragment creates, restarts and destroys; any other id gets
        // no loader.
        if (id == 50) {
            return new AsyncCursorLoader(getActivity()) {

                @Override public final Cursor loadInBackground() {
                    // Turns a null search text into "" before the query runs, so the loader's view
                    // of "no search" is always the empty string.
                    if (searchText == null) {
                        searchText = "";
                    }

                    Cursor cur = null;
                    try {
                        // Any value other than FAVORITE, SALAM or BLOCKED, null included, falls
                        // through to the full phone-book search.
                        if (contactType == ContactType.FAVORITE) {
                            cur = ContactStore.ContactQuery.searchFavourites(searchText);
                        } else if (contactType == ContactType.SALAM) {
                            cur = ContactStore.ContactQuery.searchSubscribers(searchText);
                        }else if(contactType == ContactType.BLOCKED){
                            cur = BlockContactDb.searchBlocked(searchText);
                        }else {
                            cur = ContactStore.ContactQuery.searchPhoneBook(searchText);
                        }

                        Log.e("PhoneBookFragment", "contactTypeToLoad: " + contactType + " searchtext: " + searchText + " Cursor: " + cur);
                        // A null result skips observer registration and reaches onLoadFinished as
                        // the empty case.
                        if (cur != null) {
                            Log.e("PhoneBookFragment", "Registering cursor: count: " + cur.getCount());
                            registerContentObserver(cur, UriConstants.contactUri);
                        }
                    } catch (Exception e) {
                        AppLog.log(e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    return cur;
                }
            };
        }

        return null;
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Load hits are recorded only for the SALAM and All tabs; favourites, blocked and a null
        // type are not recorded.
        if (loader.getId() == 50) {
            if (contactType == ContactType.SALAM) {
                TestRunTracker.recordHit(TestType.APP_CONTACTS_LOADER);
            }
            if (contactType == ContactType.All) {
                TestRunTracker.recordHit(TestType.ALL_CONTACTS_LOADER);
            }
            String s = "count by view: load finished";

            // Empty result: the adapter drops its cursor, so getItemCount falls back to 0 rows, or
            // to the single directory-search row when searching.
            if (cursor == null || cursor.getCount() == 0) {
                if (adapter != null) {
                    adapter.swapCursor(null);
                }

                updateEmptyView();
                contactCountView.setText(getString(R.string.noContactFound));
            } else {
                showContactList();
                Log.w("Contact??debug", s + cursor.getCount());
                // Each recorder walks the cursor to its end, so the cursor is moved back to the
                // first row before the next pass and before the adapter gets it.
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    recordAppUserPositions(cursor);
                    cursor.moveToFirst();
                    recordLetterPositions(cursor);
                    cursor.moveToFirst();
                    if (adapter != null) {
                        // The label shows the cursor count only; the extra invite or
                        // directory-search row is not counted, so 12 contacts read as "12" plus
                        // the string.
                        contactCountView.setText(cursor.getCount() + " " + getString(R.string.contactsZZZ));
                        adapter.swapCursor(cursor);
                    } else {
                        contactCountView.setText(getString(R.string.noContactFound));
                    }
                }
            }
        }
    }

    /**
     * Gives the side index the adapter row of each letter's first contact (A-Z, other first
     * characters under "#"), counting the invite row that leads the list when there is no search
     * text. Precondition as for recordAppUserPositions.
     */
    private void recordLetterPositions(Cursor cursor) {
        indexFragment.letterPositions.clear();
        // Example with no search text: names Alice, Amy, Bob give offset 1, so A maps to 1 and B
        // to 3; with search text the same names give A at 0 and B at 2.
        int offset = searchText.length() == 0 ? 1 : 0;
        int pos = 0;
        do {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            char c = name == null || name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
            // Any first character outside A-Z after upper-casing, a digit or an accented letter,
            // goes under "#"; only the first row for each letter is kept.
            String letter = c < 'A' || c > 'Z' ? "#" : String.valueOf(c);
            if (!indexFragment.letterPositions.containsKey(letter)) {
                indexFragment.letterPositions.put(letter, pos + offset);
            }
            pos++;
        } while (cursor.moveToNext());
    }

    /**
     * Precondition: the cursor is non-empty and sits on its first row, because the do-while reads
     * the current row before moving; on return it sits after the last row.
     */
    private void recordAppUserPositions(Cursor cursor) {
        positionByNumber.clear();

        int pos = 0;
        String number;
        do {
            number = cursor.getString(cursor.getColumnIndex("processed_number"));
            if (DialerCache.contactNames.containsKey(number)) {
                // Stores the row plus one whether or not search text is set; a number that occurs
                // twice keeps its last row.
                positionByNumber.put(number, pos + 1);
            }
            pos++;
        } while (cursor.moveToNext());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.phone_book_layout, container, false);

        // The host activity, if it implements Controllable, receives the mode-change request sent
        // by resetSelection; otherwise controllable stays null.
        if (getActivity() instanceof Controllable) {
            controllable = (Controllable) getActivity();
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        appContactsTab = view.findViewById(R.id.tvAppContact);
        allContactsTab = view.findViewById(R.id.tvAllContact);
        contactCountView = view.findViewById(R.id.tvContactCount);


        // Each tab recolours both tab labels, accent for the chosen one and gray for the other,
        // then reloads with the matching contact type.
        allContactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allContactsTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.accent));
                appContactsTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
                setContactType(ContactType.All);


            }
        });

        appContactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allContactsTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
                appContactsTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.accent));

                setContactType(ContactType.SALAM);

            }
        });


        contactCountView = (TextView) view.findViewById(R.id.tvContactCount);

        indexListView = (ListView) view.findViewById(R.id.lvIndex);

        indexFragmentHolder = (FrameLayout) view.findViewById(R.id.indexFragmentHolderPhoneBook);
        // The index stays hidden until showContactList runs for a non-empty result.
        indexFragmentHolder.setVisibility(View.GONE);

        emptyListHolder = (LinearLayout) view.findViewById(R.id.llEmptyListHolder);
        TextView emptyListDescription = (TextView) view.findViewById(R.id.tvEmptyListDescription);
        ImageView emptyListIcon = (ImageView) view.findViewById(R.id.ivEmptyListIcon);
        emptyListDescription.setText(getString(R.string.noContactFound));
        emptyListIcon.setImageResource(R.drawable.empty_contacts);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        // The A-Z side index scrolls this list to the first row of the touched letter.
        indexFragment = new IndexFragment();
        // The index fragment scrolls through this layout manager, so it must be set before the
        // fragment is committed.
        indexFragment.layoutManager = linearLayoutManager;
        getChildFragmentManager().beginTransaction().replace(R.id.indexFragmentHolderPhoneBook, indexFragment).commit();

        adapter = new ContactsAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        view.setFocusableInTouchMode(true);
        view.requestFocus();


        // initLoader reuses a live loader 50 if one exists; the later restartLoader calls throw
        // away the old query and run a new one.
        getLoaderManager().initLoader(50, null, this);

        IntentFilter contactsBroadcastIntentFilter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        // Registered here and removed in onDestroyView, so the receiver is active only while the
        // view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactsReceiver, contactsBroadcastIntentFilter);

        return view;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        // Requires arguments; a fragment created without a Bundle fails here on the null
        // getArguments result.
        hasOptionsMenu = arguments.getBoolean("KEY_HAS_OPTION_MENU");
        setHasOptionsMenu(hasOptionsMenu);
        appBlueColor = ContextCompat.getColor(getActivity(), R.color.appBlue);
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
        // onDestroyView has already removed the receiver; LocalBroadcastManager returns without
        // change for a receiver it no longer holds.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactsReceiver);
    }



    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onDestroyView() {
        // Destroying the loader before the view goes stops a finished load from reaching the
        // adapter and views being torn down.
        getLoaderManager().destroyLoader(50);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactsReceiver);
        super.onDestroyView();
    }

    @Override
    public final void onControlRequest(Controllable.ControlRequestType controlRequestType) {
        if (controlRequestType == Controllable.ControlRequestType.DELETE_CONTENT) {
            // With no row checked the request does nothing, and no dialog appears.
            if (selectedLookupKeys.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete Contact");
                builder.setMessage("Are you sure you want to delete " + selectedLookupKeys.size() + " contacts");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Each checked contact is deleted from the system Contacts provider
                        // through its lookup URI and from the app's own ContactStore; the
                        // selection is cleared afterwards.
                        for (String lookupkey : selectedLookupKeys) {
                            Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupkey);
                            getActivity().getContentResolver().delete(lookupUri, null, null);
                            ContactStore.ContactWriter.deleteContact(lookupkey);
                        }
                        resetSelection();
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        resetSelection();
                        dialogInterface.dismiss();
                    }
                });
                // Dismissing the dialog with back or an outside touch also leaves selection mode,
                // the same as pressing cancel.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        resetSelection();
                    }
                });
                builder.create().show();
            }
        } else if (controlRequestType == Controllable.ControlRequestType.CANCEL_SELECTION) {
            resetSelection();
        }
    }

    private void updateEmptyView() {
        // While searching, an empty result is shown by the directory-search row, so the empty
        // placeholder is not shown and the index is not hidden.
        if (searchText.length() != 0) {
            return;
        }
        emptyListHolder.setVisibility(View.VISIBLE);
        indexFragmentHolder.setVisibility(View.GONE);
    }

    private void showContactList() {
        emptyListHolder.setVisibility(View.GONE);
        indexFragmentHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Holds one contact row read from the cursor at its current position, plus the section header
     * that decides whether the row shows a letter heading.
     */
    final class ContactInfo {
        String lookupKey,name,processedNumber,number;
        String sectionHeader = null;
        String photoUri;

        public ContactInfo(Cursor cursor) {
            // A null cursor leaves every field null, including sectionHeader.
            if (cursor == null) {
                return;
            }
            name = cursor.getString(cursor.getColumnIndex("name"));
            lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));

            number = cursor.getString(cursor.getColumnIndex("number"));
            // An app avatar file for the raw number comes first; the cursor's photo_uri column is
            // only a fallback when there is none.
            photoUri = AvatarFiles.getAvatarPath(getActivity(), number);
            processedNumber = cursor.getString(cursor.getColumnIndex("processed_number"));

            if (photoUri == null){
                photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
            }


            boolean found = false;

            // The first row always starts a section; later rows start one only when their first
            // letter, ignoring case, differs from the row above.
            if (cursor.getPosition() != 0) {
                String currName = cursor.getString(cursor.getColumnIndex("name"));
                // Steps back one row to read the previous name, then forward again, so the cursor
                // ends on the row it started on.
                cursor.moveToPrevious();
                String prevName = cursor.getString(cursor.getColumnIndex("name"));


                cursor.moveToNext();

                // A null or empty name on either row throws here; the throw reaches the catch in
                // onBindViewHolder, which logs it and stops binding that row.
                if (!currName.toUpperCase().substring(0, 1).equals(prevName.toUpperCase().substring(0, 1))) {
                    found = true;
                }

            } else {
                found = true;
            }

            if (found) {
                String letter = name.substring(0, 1).toUpperCase();
                char c = letter.charAt(0);
                // Example: "bob" gives header "B", "9 Lives" and "Émile" give "#", and a row whose
                // letter matches the one above gets " ", meaning no heading.
                if (c < 'A' || c > 'Z') {
                    letter = "#";
                }
                sectionHeader = letter;
            } else {
                sectionHeader = " ";
            }

        }
    }


    @Override
    public final void setSearchText(String s) {
        searchText = s;
        // Before attachment only the text is stored; it takes effect with the next load.
        if (getActivity() != null) {
            getLoaderManager().restartLoader(50, null, this);
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
        menuinflater.inflate(R.menu.menu_contacts, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuitem) {
        // The three menu items open the account, blocked-contacts and favourite-contacts screens;
        // any other item returns false so other handlers can take it.
        switch (menuitem.getItemId()) {
            case R.id.menuAccount: {
                Intent intent = new Intent(getActivity(), AccountActivity.class);
                startActivity(intent);
                return true;
            }

            case R.id.menuBlockedContacts: {
                Intent intent = new Intent(getActivity(), BlockedContactActivity.class);
                startActivity(intent);
                return true;
            }

            case R.id.menuFavoritesContacts: {
                Intent intent = new Intent(getActivity(), FavoriteContactsActivity.class);
                startActivity(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * Turns the loaded cursor into three kinds of rows and maps each adapter position back to a
     * cursor row, using searchText for the one-row shift; a swipe deletes a contact after a
     * confirmation dialog.
     */
    public final class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerTouchHelper.RecyclerSwipeCallback {
        Context context;
        Cursor cursor = null;

        public ContactsAdapter(Context context) {
            this.context = context;
        }


        /**
         * Replaces the cursor and redraws every row; a null cursor makes getItemCount fall back to
         * 0 or 1.
         */
        protected final void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        // 7000: invite row, 5000: contact row, 6000: directory search row
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 7000) {
                View row = LayoutInflater.from(context).inflate(R.layout.invite_friend_item, parent, false);
                InviteViewHolder inviteViewHolder = new InviteViewHolder(row);
                return inviteViewHolder;
            } else if (viewType == 5000) {
                View row = LayoutInflater.from(context).inflate(R.layout.single_phonebook_entry, parent, false);
                ContactViewHolder contactsViewHolder = new ContactViewHolder(row);
                return contactsViewHolder;
            } else if (viewType == 6000) {
                View row = LayoutInflater.from(context).inflate(R.layout.directory_search_entry, parent, false);
                DirectorySearchViewHolder directorySearchViewHolder = new DirectorySearchViewHolder(row);
                return directorySearchViewHolder;
            }
            // getItemViewType returns only these three types, so this null is never reached
            // through it.
            return null;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            // The directory-search row shows when there is no cursor, when a closed cursor is seen
            // while searching, or at the last position while searching (position equals the cursor
            // count).
            if (cursor == null || (cursor.isClosed() && searchText.length() != 0)
                    || (searchText.length() != 0 && position == cursor.getCount())) {
                DirectorySearchViewHolder viewHolder = (DirectorySearchViewHolder) holder;
                viewHolder.addToContactIcon.setVisibility(View.GONE);
                viewHolder.searchTextView.setText(getString(R.string.search_for) + " \" " + searchText.trim() + "\" ");
                return;
            } else {
                // In browse mode position 0 is the invite row, which shares the invitation text
                // through whatever app handles ACTION_SEND text.
                if (cursor != null && !cursor.isClosed() && searchText.length() == 0 && position == 0) {

                    InviteViewHolder viewHolder = (InviteViewHolder) holder;
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invitationText));
                            shareIntent.setType("text/plain");
                            startActivity(shareIntent);
                        }
                    });
                } else {
                    final ContactViewHolder viewHolder = (ContactViewHolder) holder;
                    viewHolder.itemView.findViewById(R.id.mainContent).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position captured at bind time is turned into a cursor row: the
                            // same number while searching, one less in browse mode because of the
                            // invite row.
                            if (searchText.length() > 0) {
                                cursor.moveToPosition(position);
                            } else {
                                cursor.moveToPosition(position - 1);
                            }

                            final String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                            final String from = cursor.getString(cursor.getColumnIndex("processed_number"));

                            ContactActionHelper.openContact(getActivity(), lookupKey, from);
                        }
                    });
                    // Keeps selectedLookupKeys in step with the box for the contact bound to this
                    // row.
                    viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                            if (searchText.length() > 0) {
                                cursor.moveToPosition(position);
                            } else {
                                cursor.moveToPosition(position - 1);
                            }

                            final String lookupkey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                            if (isChecked) {
                                selectedLookupKeys.add(lookupkey);
                            } else {
                                selectedLookupKeys.remove(lookupkey);
                            }
                        }
                    });

                    // Long presses are consumed so that they do nothing.
                    viewHolder.itemView.findViewById(R.id.mainContent).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return true;
                        }
                    });


                    if (cursor != null) {
                        try {
                            // Example: in browse mode adapter position 3 is cursor row 2; while
                            // searching it is row 3.
                            int pos = holder.getAdapterPosition() - 1;
                            if (fragment().searchText.length() > 0) {
                                pos = pos + 1;
                            }
                            cursor.moveToPosition(pos);
                            final ContactInfo contactInfo = fragment().new ContactInfo(cursor);
                            // Records per cursor row whether a heading was drawn and which letter,
                            // so both arrays track the rows seen so far.
                            fragment().checkedStates.put(pos, contactInfo.sectionHeader != null && !contactInfo.sectionHeader.equals(" "));
                            fragment().sectionLetters.put(pos, contactInfo.sectionHeader);

                            if (contactInfo.sectionHeader.toUpperCase().equals(" ")) {
                                viewHolder.headerHolder.setVisibility(View.GONE);
                            } else {
                                viewHolder.headerHolder.setVisibility(View.VISIBLE);
                                viewHolder.sectionLetterView.setText(contactInfo.sectionHeader.toUpperCase());
                            }

                            // With whitespace-only search text the plain name and number are shown
                            // without highlighting.
                            if (!TextUtils.isEmpty(fragment().searchText) && fragment().searchText.trim().length() > 0) {
                                SpannableString highlightedName = TextHighlighter.highlight(contactInfo.name, fragment().searchText);
                                viewHolder.nameView.setText(highlightedName);
                                SpannableString highlightedNumber = TextHighlighter.highlight(contactInfo.number, fragment().searchText);
                                viewHolder.numberView.setText(highlightedNumber);
                            } else {
                                viewHolder.nameView.setText(contactInfo.name);
                                viewHolder.numberView.setText(contactInfo.number);
                            }

                            // Only numbers in DialerCache.contactNames get a presence dot here,
                            // coloured by status; a status not listed hides the dot.
                            if (DialerCache.contactNames.containsKey(contactInfo.processedNumber)) {
                                viewHolder.onlineStatusView.setVisibility(View.VISIBLE);

                                PresenceStatus status = SubscriberPresence.getStatus(contactInfo.processedNumber);
                                switch (status) {
                                    case Online: {
                                        viewHolder.onlineStatusView.setBackgroundResource(R.drawable.green_circle);
                                        break;
                                    }

                                    case Away: {
                                        viewHolder.onlineStatusView.setBackgroundResource(R.drawable.orange_circle);
                                        break;
                                    }

                                    case Busy: {
                                        viewHolder.onlineStatusView.setBackgroundResource(R.drawable.magenta_circle);
                                        break;
                                    }

                                    case Offline: {
                                        viewHolder.onlineStatusView.setBackgroundResource(R.drawable.gray_circle);
                                        break;
                                    }

                                    default: {
                                        viewHolder.onlineStatusView.setVisibility(View.GONE);
                                        break;
                                    }
                                }
                            } else {
                                viewHolder.onlineStatusView.setVisibility(View.GONE);
                            }

                            // This replaces the photo chosen in ContactInfo: the avatar file for
                            // the processed number if one exists, otherwise the entry in
                            // DialerCache.labels, which may be null.
                            String filePathIfExist = AvatarFiles.getAvatarPath(fragment().getActivity(), contactInfo.processedNumber);

                            if (filePathIfExist != null) {
                                contactInfo.photoUri = filePathIfExist;
                            } else {
                                contactInfo.photoUri = DialerCache.labels.get(contactInfo.processedNumber);
                            }

                            ImageUtil.loadImage(fragment().getActivity(), contactInfo.photoUri, viewHolder.contactImage, viewHolder.nameView.getText().toString());


                            // A number in DialerCache.seenNumbers gets an unblock button, which
                            // sends the unblock broadcast for that number, and no app-user badge.
                            if(DialerCache.seenNumbers.contains(contactInfo.processedNumber)){
                                viewHolder.appUserIndicator.setVisibility(View.GONE);
                                viewHolder.unblockButton.setVisibility(View.VISIBLE);
                                viewHolder.unblockButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        BlockContactManager.BlockActions.sendUnblockBroadcast(getActivity(),contactInfo.processedNumber);
                                    }
                                });

                            }else {

                                // For an app contact this shows the badge and redraws the dot,
                                // green for Online and one offline image for Away, Busy and
                                // Offline; any other status keeps the background set earlier.
                                if (DialerCache.contactNames.containsKey(contactInfo.processedNumber)) {
                                    viewHolder.appUserIndicator.setVisibility(View.VISIBLE);
                                    viewHolder.onlineStatusView.setVisibility(View.VISIBLE);
                                    PresenceStatus status = SubscriberPresence.getStatus(contactInfo.processedNumber);
                                    switch (status) {
                                        case Online: {
                                            viewHolder.onlineStatusView.setBackgroundResource(R.drawable.online_circle);
                                            break;
                                        }

                                        case Away: {
                                            viewHolder.onlineStatusView.setBackgroundResource(R.drawable.offline_circle);
                                            break;
                                        }

                                        case Busy: {
                                            viewHolder.onlineStatusView.setBackgroundResource(R.drawable.offline_circle);
                                            break;
                                        }

                                        case Offline: {
                                            viewHolder.onlineStatusView.setBackgroundResource(R.drawable.offline_circle);
                                            break;
                                        }
                                    }
                                } else {
                                    viewHolder.appUserIndicator.setVisibility(View.GONE);
                                    viewHolder.onlineStatusView.setVisibility(View.GONE);
                                }
                                // The unblock button is hidden on every row outside that set, so a
                                // recycled row does not keep it.
                                viewHolder.unblockButton.setVisibility(View.GONE);
                            }




                            if (fragment().selectionMode) {
                                viewHolder.checkBox.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.checkBox.setVisibility(View.GONE);
                            }

                            // The row's listener is already in place, so a state change here runs
                            // it for this same row; it only re-adds or removes this row's own key,
                            // and the set stays consistent.
                            if (fragment().selectedLookupKeys.contains(contactInfo.lookupKey)) {
                                viewHolder.checkBox.setChecked(true);
                            } else {
                                viewHolder.checkBox.setChecked(false);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.log(e.getLocalizedMessage());
                        }
                    }
                }
            }
        }

        @Override
        public final int getItemCount() {
            // Counting also toggles the empty placeholder and the list, so the visible state
            // follows every count RecyclerView asks for.
            if (cursor == null || cursor.isClosed()) {
                if (searchText.length() != 0) {
                    return 1;
                }
                updateEmptyView();
                return 0;
            } else {
                showContactList();
                // Both modes add one row to the cursor count: the invite row first in browse mode,
                // the directory-search row last while searching.
                if (searchText.length() != 0) {
                    return cursor.getCount()+1;
                } else {
                    return cursor.getCount() + 1;
                }
            }
        }

        @Override
        public final int getItemViewType(int position) {
            // Must agree with getItemCount and onBindViewHolder about where the invite and
            // directory-search rows sit, or a holder is cast to the wrong type.
            if (cursor != null && !cursor.isClosed() && searchText.length() == 0 && position == 0) {
                return 7000;
            } else if (cursor == null || cursor.isClosed() && searchText.length() != 0) {
                return 6000;
            } else if (searchText.length() != 0 && position == cursor.getCount()) {
                return 6000;
            } else {
                return 5000;
            }
        }


        @Override
        public void onItemSwiped(final int position) {
            // Uses the browse-mode mapping, the swiped position minus one for the invite row, to
            // find the contact to delete.
            cursor.moveToPosition(position-1);
            final String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
            final String contactName = cursor.getString(cursor.getColumnIndex("name"));

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Delete Contact");
            builder.setMessage("Are you sure you want to delete contact information of " + contactName);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes from the app's ContactStore and then from the system Contacts
                    // provider by lookup URI.
                    ContactStore.ContactWriter.deleteContact(lookupKey);
                    Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                    getActivity().getContentResolver().delete(lookupUri, null, null);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling redraws the list so the swiped-away row comes back.
                    getActivity().runOnUiThread(new Runnable() {
                        public final void run() {
                            ContactsAdapter.this.notifyDataSetChanged();
                        }
                    });
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    adapter.notifyDataSetChanged();
                }
            });
            builder.create().show();
        }

        /**
         * Gives the adapter the enclosing fragment, whose search text, selection state and arrays
         * the bind code reads and writes.
         */
        private PhoneBookFragment fragment() {
            return  PhoneBookFragment.this;
        }

        /**
         * Every part of the directory-search row opens directory search with the trimmed search
         * text.
         */
        final class DirectorySearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView searchTextView;
            ImageView addToContactIcon;
            LinearLayout rowLayout;

            private DirectorySearchViewHolder(View itemView) {
                super(itemView);
                searchTextView = (TextView) itemView.findViewById(R.id.tvSearchText);
                addToContactIcon = (ImageView) itemView.findViewById(R.id.ivAddToNewContact);
                rowLayout = (LinearLayout) itemView.findViewById(R.id.ll_row);

                rowLayout.setOnClickListener(this);
                addToContactIcon.setOnClickListener(this);
                searchTextView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DirectorySearchActivity.class);
                intent.putExtra("search_text", searchText.trim());
                // Adds FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY while keeping the intent's other flags.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                getActivity().startActivity(intent);
            }
        }

        /**
         * Holds the views of one contact row that onBindViewHolder fills: heading, photo, name,
         * number, presence dot, app-user badge, checkbox and unblock button.
         */
        final class ContactViewHolder extends RecyclerView.ViewHolder {
            ImageView contactImage, onlineStatusView,appUserIndicator;
            TextView sectionLetterView,nameView,numberView;
            RelativeLayout headerHolder;
            CheckBox checkBox;
            Button unblockButton;

            private ContactViewHolder(View itemView) {
                super(itemView);
                contactImage = (ImageView) itemView.findViewById(R.id.ivPhoneContactImage);
                sectionLetterView = (TextView) itemView.findViewById(R.id.tvSectionLetter);
                nameView = (TextView) itemView.findViewById(R.id.tvNameOfQuotee);
                numberView = (TextView) itemView.findViewById(R.id.tvPhoneNumber);
                headerHolder = (RelativeLayout) itemView.findViewById(R.id.phoneContactHeaderHolder);
                checkBox = (CheckBox) itemView.findViewById(R.id.cbMarkIt);
                onlineStatusView = (ImageView) itemView.findViewById(R.id.onlineStatus);
                appUserIndicator = (ImageView) itemView.findViewById(R.id.ivAppUserIndicator);
                unblockButton = (Button) itemView.findViewById(R.id.bUnblock);
            }
        }

        final class InviteViewHolder extends RecyclerView.ViewHolder {

            public InviteViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs only while the fragment is visible and is being hidden from the user: selection
        // mode ends and any search is cleared and the list reloaded.
        if (isVisible()) {
            if (!isVisibleToUser) {
                if (selectionMode) {
                    resetSelection();
                }
                // Reloading only for non-empty text avoids a needless query when the list is
                // already unfiltered.
                if (!searchText.equals("")) {
                    searchText = "";
                    getLoaderManager().restartLoader(50, null, this);
                }
            }
        }
    }


    /**
     * Any exception from storing the type or restarting the loader is only printed, and the list
     * keeps its old rows.
     */
    private void setContactType(ContactType contactType) {
        try {
            this.contactType = contactType;
            getLoaderManager().restartLoader(50, null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void resetSelection() {
        // Without a Controllable host nothing is reset: selection mode, checked keys and the index
        // width all stay as they were.
        if (controllable != null) {
            controllable.onControlRequest(Controllable.ControlRequestType.CHANGE_GUI_TO_BALANCE_VIEW_MODE);
            // Puts the side-index holder back to the standard_32 width before the list is redrawn
            // with checkboxes hidden and the options menu rebuilt.
            ViewGroup.LayoutParams layoutParams = indexFragmentHolder.getLayoutParams();
            layoutParams.width = getActivity().getResources().getDimensionPixelSize(R.dimen.standard_32);

            indexFragmentHolder.setLayoutParams(layoutParams);
            selectionMode = false;
            selectedLookupKeys.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            getActivity().invalidateOptionsMenu();
        }
    }



}
