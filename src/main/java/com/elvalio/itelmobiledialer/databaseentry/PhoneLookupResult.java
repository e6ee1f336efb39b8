/*
 * Carries one phone-number lookup result (contact id, number, display name and photo URI) through
 * a Parcel. writeToParcel and CREATOR must write and read the fields in the same order and with
 * the same types.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneLookupResult implements Parcelable
{
	private long contactId;
	private String phoneNumber;
	private String displayName;
	private String photoUri;
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(contactId);
		dest.writeString(phoneNumber);
		dest.writeString(displayName);
		dest.writeString(photoUri);
	}
	
	public static final Creator<PhoneLookupResult> CREATOR = new Creator<PhoneLookupResult>()
	{

		@Override
		public PhoneLookupResult createFromParcel(Parcel source)
		{
			// Reads in the order writeToParcel wrote: one long, then three strings. Swapping the
			// order on either side would put values into the wrong fields, and a null string
			// written comes back as null.
			PhoneLookupResult entry = new PhoneLookupResult();
			
			entry.contactId = source.readLong();
			entry.phoneNumber = source.readString();
			entry.displayName = source.readString();
			entry.photoUri = source.readString();
			
			return entry;
		}

		@Override
		public PhoneLookupResult[] newArray(int size)
		{
			return new PhoneLookupResult[size];
		}
	};
}
