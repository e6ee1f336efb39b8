package com.elvalio.itelmobiledialer.service;

import android.content.ContentValues;
import android.util.Log;

import com.elvalio.api.fileApi.FileApiError;
import com.elvalio.api.fileApi.callbacks.ErrorCallback;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.util.ContactUtils;

/**
 * Callback class for managing profile image data of a subscriber
 */
public final class ProfilePicUploadCallback implements ErrorCallback {

	// number associated with the profile image hash to be uploaded
	final String number;

	// hash of the profile image
	final String imageHash;

	// access DialerService's data fields
	final DialerService service;

	// profile image helper
	final ProfileImageHelper profileHelper;

	/**
	 * Constructor for this class.
	 * @param service DialerService instance
	 * @param profileHelper ProfileImageHelper instance
	 * @param number Number associated with the image hash to be uploaded
	 * @param imageHash Profile image hash
	 */
	public ProfilePicUploadCallback(DialerService service,
			final ProfileImageHelper profileHelper, String number,
			String imageHash) {

		this.service = service;
		this.profileHelper = profileHelper;
		this.number = number;
		this.imageHash = imageHash;
	}

	@Override
	public final void onCode(int code) {

	}

	/**
	 * Stores the image hash of the subscriber and notifies the observers
	 * of the subscriber data.
	 */
	@Override
	public final void onMessage(String message) {

		// Observers are notified before the subscriber row is written, so a listener that reads
		// the row at once may still see the old hash.
		profileHelper.notifyImageUpdated(number);
		
		// The number leaves the pending file list before processPendingFiles runs at the end of
		// this method.
		service.fileList.remove(this.number);

		DataHelper dataHelper = DataHelper.getInstance(service);

		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("number", number);
			contentValues.put("subscriberimagehash", this.imageHash);
			contentValues.put("_id",
					ContactUtils.getContactId(dataHelper.appContext, number));
			// Every update overwrites the presence note with a single space.
			contentValues.put("presencenote", " ");
			contentValues.put("lookup_key", ContactUtils.getLookupKey(
					dataHelper.appContext, this.number));
			String id = number;
			int affectedRows = 0;
			// Only an existing row with this number is updated; if none matches, affectedRows
			// stays 0, nothing is inserted and no change is notified.
			affectedRows = dataHelper.writableDatabase.update(
					"subscriber", contentValues,
					"number = ?", new String[] { id });
			
			if (affectedRows > 0) {
				dataHelper.appContext.getContentResolver().notifyChange(
						DataHelper.messagesUri, null);
				dataHelper.appContext.getContentResolver().notifyChange(
						DataHelper.subscribersUri, null);

			}
			Log.i("Alex", "subscriber updated " + number + " rows affected "
					+ affectedRows);
		} catch (Exception e) {
			// A failure here is only printed; processPendingFiles still runs below.
			e.printStackTrace();
		}

		service.processPendingFiles();
	}

	/**
	 * Keeps the image hash as the own profile picture hash.
	 */
	@Override
	public final void onError(FileApiError error) {

		// On error the entry removed is the one under the account id, and the hash is kept under
		// the mypichash preference.
		service.fileList.remove(DialerService.getUserNumber());

		try {
			service.preferences.edit().putString("mypichash", imageHash).apply();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
