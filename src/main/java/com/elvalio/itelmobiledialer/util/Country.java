package com.elvalio.itelmobiledialer.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One country of the dial pad's and the rate list's country lists: its name, ISO region code,
 * calling code and flag. Parcelable because the country picker hands the chosen one back in an
 * Intent extra.
 */
public class Country implements Parcelable {
    public final String name;
    /** ISO 3166 region code, e.g. "AZ". */
    public final String code;
    /** Calling code without "+" or "00", e.g. "994". */
    public final String dialCode;
    public final int flagResId;

    public Country(String name, String code, String dialCode, int flagResId) {
        this.name = name;
        this.code = code;
        this.dialCode = dialCode;
        this.flagResId = flagResId;
    }

    protected Country(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(dialCode);
        dest.writeInt(flagResId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
