/*
 * Plain holder for one call-log entry; type, duration and callType start at zero, and active
 * starts at false.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public final class ContactRecord
{
	public String recordFilePath;
	public String description;
	public String number;
	public double callRate;
	public long date;
	public boolean isVideoCall;
	public short type = 0;
	public long duration = 0;
	public long callType = 0;
	public boolean active = false;
}
