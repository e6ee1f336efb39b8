/*
 * Counts undelivered long messages through getAllUndeliveredLongMessages for the retry scheduler.
 * It queries off the main thread, stores the row count in singleFailedCount and refreshes the
 * retry priority. The same cursor is then passed to MessageFileHelper.handleGroupFileMessages.
 */
package com.elvalio.itelmobiledialer.ims.messages.retry;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.messages.MessageFileHelper;
import com.elvalio.itelmobiledialer.util.Logger;

public final class SingleFailedTask extends AsyncTask
{
	Context context;
	
	SingleFailedTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected final void onPreExecute() {
	}

	@Override
	protected final Object doInBackground(Object... params) {
		// Runs on a pool thread; the returned cursor is then used on the main thread in
		// onPostExecute.
		return DataHelper.getInstance(context).getAllUndeliveredLongMessages();
	}

	@Override
	protected final void onPostExecute(Object result) {
		Cursor cursor = (Cursor) result;
		
		RetryScheduler scheduler = RetryScheduler.getInstance(context);
		// A null cursor counts as zero failures, so it alone cannot keep the priority high.
		scheduler.singleFailedCount.set((cursor == null) ? 0 : cursor.getCount());
		Logger.d("MultipartViaFileRetry", "Message failed updated to: " + scheduler.singleFailedCount);
		
		RetryScheduler.getInstance(context).refreshPriority();
		
		MessageFileHelper.handleGroupFileMessages(context, cursor);
	}
}
