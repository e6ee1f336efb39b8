package com.elvalio.itelmobiledialer.ims.messages.retry;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.messages.MessageFileHelper;
import com.elvalio.itelmobiledialer.util.Logger;

/**
 * Same flow as SingleFailedTask, but fills bulkFailedCount from the undelivered-messages-safe
 * query.
 */
public final class BulkFailedTask extends AsyncTask
{
	Context c;
	
	BulkFailedTask(Context g) {
		this.c = g;
	}
	
	@Override
	protected final void onPreExecute() {
	}

	@Override
	protected final Object doInBackground(Object... i) {
		return DataHelper.getInstance(c).getUndeliveredLongMessagesSafe();	
	}
	
	@Override
	protected final void onPostExecute(Object i) {
		Cursor j = (Cursor) i;
		
		RetryScheduler retryscheduler = RetryScheduler.getInstance(c);
		retryscheduler.bulkFailedCount.set((j == null) ? 0 : j.getCount());
		Logger.d("MultipartViaFileRetry", "Message Failed updated to: " + retryscheduler.bulkFailedCount);
		
		// Runs after the count is set so the priority sees this result.
		RetryScheduler.getInstance(c).refreshPriority();
		
		MessageFileHelper.handleIncomingFileMessages(c, j);
	}
}
