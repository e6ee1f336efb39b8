/*
 * Process-wide scheduler that re-checks failed messages in a loop on a Handler. Each run of
 * retryTask starts one BulkFailedTask and one SingleFailedTask and then reposts itself. Those
 * tasks write their counts back here and call refreshPriority, which picks the fast or slow
 * interval. scheduleRetry starts or restarts the loop, and cancelRetry stops it.
 */
package com.elvalio.itelmobiledialer.ims.messages.retry;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.elvalio.itelmobiledialer.util.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public final class RetryScheduler
{
	static RetryScheduler instance;
	
	public final String logTag = "MultipartViaFileRetry";
	public Handler handler;
	public Runnable retryTask = new Runnable(){
		public final void run() {
			new BulkFailedTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
			new SingleFailedTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
			
			// High priority retries every 10 s, otherwise every 60 s
			RetryScheduler scheduler = RetryScheduler.getInstance(context);
			// The delay comes from the priority as it stands now, before the tasks just started
			// report back, so a change takes effect one round later.
			scheduler.handler.postDelayed(scheduler.retryTask,
											scheduler.priority.get() == 1 ? 10*1000 : 60*1000);
		}
	};
	Context context;
	AtomicInteger priority;
	AtomicInteger singleFailedCount, bulkFailedCount;
	
	public static RetryScheduler getInstance(Context context)
	{
		if (instance == null) instance = new RetryScheduler(context);
		return instance;
	}

	private void setPriority(int level)
	{
		priority.set(level);
		Logger.d(logTag, "Retry priority hase set to: " + (level == 1 ? "High" : "Message"));
	}

	private RetryScheduler(Context context)
	{
		// Holding the application context keeps the singleton from retaining an activity.
		this.context = context.getApplicationContext();
		// Bound to the Looper of the thread that first calls getInstance.
		this.handler = new Handler();
		this.priority = new AtomicInteger(1);
		this.singleFailedCount = new AtomicInteger(0);
		this.bulkFailedCount = new AtomicInteger(0);
	}
	
	public final void scheduleRetry() {
		handler.removeCallbacks(retryTask);
		// Removing first means repeated calls leave a single pending run, 3 s after the latest
		// call.
		handler.postDelayed(retryTask, 3000);
	}
	
	final void refreshPriority()
	{
		int oldPriority = priority.get();
		
		if (singleFailedCount.get() == 0 && bulkFailedCount.get() == 0) {
			setPriority(0);
		} else {
			setPriority(1);
		}
		
		// When failures appear while the loop is on its 60 s interval, the next run is brought
		// forward to 5 s.
		if (oldPriority == 0 && priority.get() == 1) {
			handler.removeCallbacks(retryTask);
			handler.postDelayed(retryTask, 5*1000);
		}
	}
	
	public final void cancelRetry()
	{
		Logger.d(logTag, "Removing all failed retry entry");
		handler.removeCallbacks(retryTask);
	}
}
