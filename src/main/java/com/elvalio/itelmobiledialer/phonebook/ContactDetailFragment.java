/*
 * Shows one address-book contact. The lookup key is read from the arguments without a null check,
 * so the fragment needs the bundle that newInstance sets. The display name comes from the first
 * row of the contact query, and one row is added under the numbers container for each phone number
 * of that key. Every row passes the same lookup key, plus its own number, to ContactActionHelper,
 * so the card that opens depends on which number was tapped.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.model.PhoneNumber;
import com.elvalio.itelmobiledialer.util.ContactActionHelper;
import com.elvalio.itelmobiledialer.util.ContactLookup;

/**
 * One contact of the phone's address book, found by lookup key: its name and each of its numbers;
 * a tapped number opens that number's card (app user or not).
 */
public class ContactDetailFragment extends Fragment {

    static final String KEY_LOOKUP_KEY = "KEY_LOOKUP_KEY";
    static final String KEY_CONTACT_ID = "KEY_CONTACT_ID";
    static final String KEY_CONTACT_KEY = "KEY_CONTACT_KEY";

    /**
     * Stores the values in the arguments bundle, which the framework keeps when it re-creates the
     * fragment; plain constructor fields would be lost then.
     */
    public static ContactDetailFragment newInstance(String lookupKey, long contactId, int contactKey) {
        ContactDetailFragment fragment = new ContactDetailFragment();
        Bundle args = new Bundle();
        args.putString(KEY_LOOKUP_KEY, lookupKey);
        args.putLong(KEY_CONTACT_ID, contactId);
        args.putInt(KEY_CONTACT_KEY, contactKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_detail, container, false);
        final String lookupKey = getArguments().getString(KEY_LOOKUP_KEY);
        TextView nameView = view.findViewById(R.id.name);
        Cursor cursor = ContactLookup.queryByLookupKey(getActivity(), lookupKey);
        // The query may return null, or a cursor with no rows; in both cases the name view keeps
        // its layout text. A non-null cursor is closed once it has been read.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                nameView.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            }
            cursor.close();
        }
        LinearLayout numbers = view.findViewById(R.id.numbers);
        // Each row is inflated against the container for its layout params but not attached, then
        // added by hand. An empty number list leaves the container empty.
        for (final PhoneNumber number : ContactLookup.getPhoneNumbers(lookupKey)) {
            TextView row = (TextView) inflater.inflate(R.layout.contact_detail_number, numbers, false);
            row.setText(number.phoneNo);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures the final lookupKey and this row's number, so each row
                    // opens its own number.
                    ContactActionHelper.openContact(getActivity(), lookupKey, number.phoneNo);
                }
            });
            numbers.addView(row);
        }
        return view;
    }
}
