/*
 * Holds one contact's name parts, display name, status, type, lookup key and call and retry
 * counters as public fields. The name getters turn a null or empty value into an empty string, so
 * callers can join names without null checks.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.text.TextUtils;

public final class ContactInfo
{
	public String displayName;
	public int status;
	public int type;
	public String lookupKey;
	public long updateTime;
	public int callCount;
	public String firstName;
	public String lastName;
	public String nickname;
	public int retryCount;
	
	public ContactInfo()
	{
		callCount = 0;
		retryCount = 0;
	}

	public final void resetRetryCount()
	{
		retryCount = 0;
	}

	public final void setCallCount(int i)
	{
		callCount = i;
	}

	public final void setStatus(int i)
	{
		status = i;
	}

	public final void setDisplayName(String s)
	{
		displayName = s;
	}

	public final String getFirstName()
	{
		// TextUtils.isEmpty is true for both null and an empty string, so this getter never
		// returns null.
		if (TextUtils.isEmpty(firstName))
			return "";
		else
			return firstName;
	}

	public final String getLastName()
	{
		if (TextUtils.isEmpty(lastName))
			return "";
		else
			return lastName;
	}

	public final void setType(int i)
	{
		type = i;
	}

	public final String getNickname()
	{
		if (TextUtils.isEmpty(nickname))
			return "";
		else
			return nickname;
	}
}
