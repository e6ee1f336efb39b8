/*
 * Opens a named SQLite database at schema version 1 and builds its tables by replaying numbered
 * schema steps. For a new file SQLiteOpenHelper calls onCreate, which hands off to onUpgrade from
 * version 0. onUpgrade then advances one version at a time, runs the step for each version it
 * reaches and stores that version with setVersion. clearAllTables is a static helper that empties
 * several data tables on a database the caller already holds open, leaving the tables themselves
 * in place.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class DatabaseOpenHelper extends SQLiteOpenHelper
{
	private String databaseName;
	private int version = 1;
	private String logTag = "DataBaseOpenHelper";

	/**
	 * SQLiteOpenHelper compares the version 1 given here with the version stored in the file to
	 * choose between onCreate and onUpgrade. Raising it needs a matching case in onUpgrade. The
	 * null factory selects the default cursor factory.
	 */
	public DatabaseOpenHelper(Context context, String name)
	{
		super(context, name, null, 1);
		databaseName = name;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.i(logTag, "onCreate: newVersion: " + version);

		// A fresh database reports version 0 here, so the whole schema is built by running
		// onUpgrade from 0 up to version. If a version is already stored, nothing is created.
		if (db.getVersion() == 0)
		{
			Log.i(logTag,
					"onCreate user is using a very old version... he needs to upgrade to the latest version");
			onUpgrade(db, 0, version);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.i(logTag, "onUpgrade oldVersion: " + oldVersion
				+ " newVersion: " + newVersion);
		// If newVersion is not above oldVersion, the loop is skipped and no SQL runs.
		if(newVersion > oldVersion){
			// apply every schema step in turn and record the reached version
			while(oldVersion < newVersion){
				// Incrementing before the switch makes each case label the version being reached.
				// For example, going from 0 to 1 runs case 1 once and then stores 1.
				oldVersion++;

				// Only version 1 has a step. Any higher version number passes through the switch
				// with no SQL but is still recorded by setVersion.
				switch (oldVersion)
				{
					case 1:
						// IF NOT EXISTS lets the step run against a database that already has some
						// of these tables without raising an error, and existing tables keep their
						// rows.
						db.execSQL("CREATE TABLE IF NOT EXISTS block(_id integer default 1, number text primary key not null)");
						db.execSQL("CREATE TABLE IF NOT EXISTS contacts(_id integer primary key autoincrement, "
								+ "number text not null, name text, lookup_key text not null, contact_id text not null, photo_uri text default null, processed_number text , is_favourite integer)");
						db.execSQL("CREATE TABLE IF NOT EXISTS did_table(_id integer default 100," +
								" did_id text primary key not null, didOwner text, didNumber text not null," +
								"forwardedNumber text,expiredDate text)");
						db.execSQL("CREATE TABLE IF NOT EXISTS group_message_eligible_table( callerid text primary key not null," +
								" groupid text not null, eligibleCount integer default 0)");
						// Inserts must supply number, date, messagecontent and received, because
						// these are the only NOT NULL columns in this table that have no default.
						db.execSQL("CREATE TABLE IF NOT EXISTS messages (callerid text primary key,"
								+ " _id integer default 100, filepath text default null, groupid text default null, number text not null,"
								+ " messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null,"
								+ " messagecontent text not null, notification integer, received integer not null, editcount integer default 0,"
								+ " futuresendtime integer default 0, seentime integer default 0, query_id text default null, mime_type text default 'Unknown',"
								+ " is_decrypted integer default 1, is_encrypted integer default 0, ocid text default null,"
								+ " qcid text default null, quote_preview_content text default null, quote_from_user text default null,"
								+ " quote_file_path text default null, is_emo_only integer default 0, display_time integer default 0,"
								+ " long_message text default null, is_im_ready_for_view int default 1,"
								+ " burn_timer_in_sec integer default -1, burn__scheduled_timestamp integer default -1,"
								+ "broadcast_id integer default -1 )");
						db.execSQL("CREATE TABLE IF NOT EXISTS group_table(groupid text primary key, groupname text, number text not null," +
								" creator integer default 0, member integer default 1, creatorNumber text default '', group_type integer default 1," +
								" buddy_public_key text default '', buddy_seed text default '', group_private_key text default '', " +
								"is_encrypted_group integer default 0)");
						db.execSQL("CREATE TABLE IF NOT EXISTS location_request_table( number text primary key not null," +
								"location_request_expire_time integer not null )");
						db.execSQL("CREATE TABLE IF NOT EXISTS message_history_time_table(_id integer, number text primary " +
								"key not null,time integer not null )");
						// The composite key allows exactly one row for each pair of callerid and
						// number.
						db.execSQL("CREATE TABLE IF NOT EXISTS message_status_table( callerid text not null, number " +
								"text not null,delivery_time integer default 0,seen_time integer default 0,PRIMARY KEY " +
								"(callerid, number) )");
						db.execSQL("CREATE TABLE IF NOT EXISTS multipartmessages(callerid text primary key, " +
								"calleridlocal text, _id integer default 100, number text not null, date integer not null," +
								" groupid text, multipart_number int default 1, is_decrypted int default 0, total_parts" +
								" int default 1, is_outgoing int default 0, messagecontent text not null)");
						db.execSQL("CREATE TABLE IF NOT EXISTS rate_table(_id integer default 100, country text not null, " +
								"operator text not null, call_rate text not null)");
						db.execSQL("CREATE TABLE IF NOT EXISTS recharge_table( _id integer primary key autoincrement," +
								" amount text not null, currency_code text not null, transaction_id text not null," +
								" payment_method text not null, status integer not null, refund_text text )");
						db.execSQL("CREATE TABLE IF NOT EXISTS sms_log (_id integer primary key autoincrement,number text " +
								"not null,date integer not null,content text not null,type integer not null)");
						db.execSQL("CREATE TABLE IF NOT EXISTS subscribed_packages(_id integer primary key autoincrement," +
								" package_id text , package_name text , package_value text, package_activation_time text," +
								" package_deactivation_time text, group_id text, thumbnail text, valid_till text, subtitle text ," +
								" unused_balance text , available_minutes text, package_type text, unused_minutes text)");
						db.execSQL("CREATE TABLE IF NOT EXISTS subscriber(_id integer, number text primary key not null," +
								" name text, lookup_key text not null, presencestate integer not null default 4," +
								" presencenote text, subscriberimagehash text, last_online_time integer default 0," +
								" isfavourite integer not null default 0, buddy_public_key text default ''," +
								" buddy_seed text default '')");
						db.execSQL("CREATE TABLE IF NOT EXISTS  subscriber_lookup_table( _id integer primary key autoincrement," +
								" number text not null, lookup_key text unique )");
						db.execSQL("CREATE TABLE IF NOT EXISTS topuplog (_id integer primary key autoincrement,topupid " +
								"integer not null,number text not null,amount text not null default 0,status integer not null," +
								"date integer not null)");
						db.execSQL("CREATE TABLE IF NOT EXISTS log (_id integer primary key autoincrement," +
								" number text not null, type integer not null, call_type integer default 0, " +
								"call_rate real default 0.0, is_video_call integer default 0, date integer not " +
								"null, duration integer not null, "
								+ "processed_number text default '', record_file_path text)");
						break;
				}

				// The version is stored after every step rather than once at the end.
				// SQLiteOpenHelper runs the whole upgrade inside one transaction, so a failure
				// rolls back both the steps and the stored versions.
				db.setVersion(oldVersion);
			}

		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Closes the helper's open database when the object is garbage-collected, then lets the
		// superclass finish.
		close();
		super.finalize();
	}

	@Override
	public String getDatabaseName()
	{
		// Returns the name given to the constructor, as held by SQLiteOpenHelper.
		return super.getDatabaseName();
	}

	/**
	 * Deletes every row from the listed tables but keeps their schemas, so block, contacts,
	 * did_table, rate_table and the other unlisted tables keep their data. The first SQL failure
	 * is caught and printed: deletions before it stay done, the ones after it are skipped, and the
	 * caller gets no exception.
	 */
	public static void clearAllTables(SQLiteDatabase db)
	{
		try {
			db.execSQL("DELETE FROM log where 1=1;");
			db.execSQL("DELETE FROM sms_log where 1=1;");
			db.execSQL("DELETE FROM subscriber where 1=1;");
			db.execSQL("DELETE FROM messages where 1=1;");
			db.execSQL("DELETE FROM messages where 1=1;");
			db.execSQL("DELETE FROM subscriber_lookup_table where 1=1;");
			db.execSQL("DELETE FROM group_table where 1=1;");
			db.execSQL("DELETE FROM topuplog where 1=1;");
			db.execSQL("DELETE FROM recharge_table where 1=1;");
			db.execSQL("DELETE FROM subscribed_packages where 1=1;");
			db.execSQL("DELETE FROM group_message_eligible_table where 1=1;");
			db.execSQL("DELETE FROM message_status_table where 1=1;");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
