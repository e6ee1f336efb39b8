/*
 * Parcelable holder for a start time plus an hour and a minute. The Parcel layout is one long
 * followed by two ints. createFromParcel must read them back in that same order, because a Parcel
 * stores no field names.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeEntry implements Parcelable
{
	public long startTime;
	public int hour;
	public int minute;
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags)
	{
		dest.writeLong(startTime);
		dest.writeInt(hour);
		dest.writeInt(minute);
	}
	
	public static final Creator<TimeEntry> CREATOR = new Creator<TimeEntry>()
	{

		@Override
		public TimeEntry createFromParcel(Parcel source)
		{
			TimeEntry entry = new TimeEntry();
			entry.startTime = source.readLong();
			entry.hour = source.readInt();
			entry.minute = source.readInt();
			
			return entry;
		}

		@Override
		public TimeEntry[] newArray(int size)
		{
			return new TimeEntry[size];
		}
	};
}
