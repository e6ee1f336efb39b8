/*
 * Holds contact-search state: a contact list, a boolean flag array, a position, an enabled switch,
 * a selected index and a total count, plus a public lock object. Only the scalar fields and the
 * flag array travel through a Parcel; the contact list and the lock do not.
 */
package com.elvalio.itelmobiledialer.processor.contactsearch;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SearchContactUtil implements Parcelable {
    /**
     * Required by Android to rebuild instances from a Parcel; each element of newArray starts as
     * null.
     */
    public static final Parcelable.Creator<SearchContactUtil> CREATOR = new Parcelable.Creator<SearchContactUtil>() {
        @Override
        public SearchContactUtil createFromParcel(Parcel in) {
            return new SearchContactUtil(in);
        }

        @Override
        public SearchContactUtil[] newArray(int size) {
            return new SearchContactUtil[size];
        }
    };
    public final Object lock = new Object();
    public ArrayList<ContactEntry> contacts;
    public boolean[] flags;
    public int position;
    public boolean enabled = false;
    public int selectedIndex = 0;
    public int totalCount = 0;
    public SearchContactUtil() {
        position = 0;
        contacts = new ArrayList<>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Contacts is not parcelled, so
     * an instance rebuilt here has a null contacts list.
     */
    protected SearchContactUtil(Parcel in) {
        position = in.readInt();
        flags = in.createBooleanArray();
        enabled = in.readByte() != 0;
        selectedIndex = in.readInt();
        totalCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeBooleanArray(this.flags);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(selectedIndex);
        dest.writeInt(totalCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
