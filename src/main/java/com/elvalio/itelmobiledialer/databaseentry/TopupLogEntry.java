/*
 * Plain holder for one top-up record; the amount is kept as text.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public final class TopupLogEntry
{
	public int topupId;
	public String number;
	public String amount;
	public long date;
	public int status;
}
