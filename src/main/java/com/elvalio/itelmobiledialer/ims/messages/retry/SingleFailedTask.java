package com.elvalio.itelmobiledialer.ims.messages.retry;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.messages.MessageFileHelper;
import com.elvalio.itelmobiledialer.util.Logger;

/**
 * Loads undelivered long messages off the main thread, then stores their count in the scheduler,
 * refreshes its priority and passes the cursor on.
 */
public final class SingleFailedTask extends AsyncTask
{
	Context c;
	
	SingleFailedTask(Context g) {
		this.c = g;
	}
	
	@Override
	protected final void onPreExecute() {
	}

	@Override
	protected final Object doInBackground(Object... i) {
		return DataHelper.getInstance(c).getAllUndeliveredLongMessages();
	}

	@Override
	protected final void onPostExecute(Object i) {
		Cursor j = (Cursor) i;
		
		RetryScheduler retryscheduler = RetryScheduler.getInstance(c);
		// A null cursor counts as zero failures, so on its own it lets priority drop to low.
		retryscheduler.singleFailedCount.set((j == null) ? 0 : j.getCount());
		Logger.d("MultipartViaFileRetry", "Message failed updated to: " + retryscheduler.singleFailedCount);
		
		RetryScheduler.getInstance(c).refreshPriority();
		
		MessageFileHelper.handleGroupFileMessages(c, j);
	}
}
