/*
 * Counts undelivered long messages for the retry scheduler. It queries them off the main thread,
 * stores the row count in bulkFailedCount and refreshes the retry priority. The same cursor is
 * then passed to MessageFileHelper.handleIncomingFileMessages.
 */
package com.elvalio.itelmobiledialer.ims.messages.retry;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.messages.MessageFileHelper;
import com.elvalio.itelmobiledialer.util.Logger;

public final class BulkFailedTask extends AsyncTask
{
	Context context;
	
	BulkFailedTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected final void onPreExecute() {
	}

	@Override
	protected final Object doInBackground(Object... params) {
		// Runs on a pool thread; the returned cursor is then used on the main thread in
		// onPostExecute.
		return DataHelper.getInstance(context).getUndeliveredLongMessagesSafe();	
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		Cursor cursor = (Cursor) result;
		
		RetryScheduler scheduler = RetryScheduler.getInstance(context);
		// A null cursor counts as zero failures, so it alone cannot keep the priority high.
		scheduler.bulkFailedCount.set((cursor == null) ? 0 : cursor.getCount());
		Logger.d("MultipartViaFileRetry", "Message Failed updated to: " + scheduler.bulkFailedCount);
		
		RetryScheduler.getInstance(context).refreshPriority();
		
		MessageFileHelper.handleIncomingFileMessages(context, cursor);
	}
}
