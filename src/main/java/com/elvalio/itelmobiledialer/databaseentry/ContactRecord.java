package com.elvalio.itelmobiledialer.databaseentry;

/**
 * Plain data holder with public fields. The explicit zero and false defaults match Java's own.
 */
public final class ContactRecord
{
	public String label;
	public String description;
	public String text;
	public double score;
	public long timestamp;
	public boolean flagged;
	public short priority = 0;
	public long startTime = 0;
	public long endTime = 0;
	public boolean active = false;
}
