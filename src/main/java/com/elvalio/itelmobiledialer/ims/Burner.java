/*
 * A process-wide singleton that deletes self-destructing ("burn") messages on its own background
 * HandlerThread. scheduleBurnForNumber and scheduleBurnForNumbers write burn timestamps through
 * DataHelper and then call rescheduleCheck. That posts burnTask, which runs processExpired on the
 * handler thread. processExpired either waits for the earliest due row, or deletes that row's
 * messages and posts itself again for the next scheduled burn. getInstance must have run before
 * rescheduleCheck, because it creates the handler. The scheduledTimes map and the static Gate
 * latch are separate shared state that the check loop does not read.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.elvalio.itelmobiledialer.xdatabase.UriConstants;

import java.util.HashMap;
import java.util.List;

public final class Burner {
    private static final DebugLogger animLog = new DebugLogger("animLog");
    private static final DebugLogger logger = new DebugLogger(Burner.class.getSimpleName());
    /**
     * Lives until stopThread sets it to null, after which getInstance builds a fresh burner.
     */
    static Burner instance;
    /**
     * Static, so it outlives stopThread and is shared by every instance; releaseGate is the only
     * shown code that changes it.
     */
    public static Gate gate = new Gate();

    /** A wait for burns still being processed: released once pendingCount reaches nothing. */
    public static final class Gate {
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        int pendingCount;
    }
    BurnType burnType = BurnType.session;
    Context context;
    Handler handler;

    String tag = getClass().getSimpleName();

    /**
     * A single Runnable object, so removeCallbacks in rescheduleCheck can cancel every pending
     * post of it.
     */
    Runnable burnTask = () -> processExpired();


    /**
     * An in-memory key-to-timestamp store with no synchronization, reached only through the four
     * helpers below.
     */
    HashMap<String, Long> scheduledTimes = new HashMap<>();

    final Handler mainHandler;
    HandlerThread handlerThread;

    /**
     * Only starts the thread; the handler bound to its looper is created in getInstance.
     */
    Burner() {
        mainHandler = new Handler();
        handlerThread = new HandlerThread("HandlerThreadBurner");
        handlerThread.start();
    }

    /**
     * Replaces the stored context on every call, so notifyChange in processExpired uses whichever
     * context called most recently. The handler is created once, on the background looper, so
     * processExpired never runs on the main thread.
     */
    public static Burner getInstance(Context context) {
        if (instance == null) {
            instance = new Burner();
        }
        instance.context = context;
        if (instance.handler == null) {
            instance.handler = new Handler(instance.handlerThread.getLooper());
        }
        return instance;
    }

    final void putScheduledTime(String key, long scheduledTime) {
        scheduledTimes.put(key, scheduledTime);
    }

    final void removeScheduledTime(String key) {
        scheduledTimes.remove(key);
    }

    final boolean hasScheduledTime(String key) {
        return scheduledTimes.containsKey(key);
    }

    /**
     * Check hasScheduledTime first, because an absent key unboxes null and throws
     * NullPointerException.
     */
    final long getScheduledTime(String key) {
        return scheduledTimes.get(key);
    }


    /**
     * Removing first keeps at most one check queued; the new one runs after 10 ms.
     */
    public final void rescheduleCheck() {
        handler.removeCallbacks(burnTask);
        postCheck(10L);
    }

    private void postCheck(Long postAfter) {
        handler.postDelayed(burnTask, postAfter);
    }


    enum BurnType {
        single,
        session
    }

    /**
     * Returns early, posting nothing, when DataHelper or the query cursor is null. In that case
     * the loop stays idle until the next rescheduleCheck.
     */
    private void processExpired() {
        long currentTime = System.currentTimeMillis();

        if (DataHelper.getInstance() == null) {
            return;
        }

        // Rows due within the next half-second count as due now. For example, a row scheduled at
        // now+400 is selected, and because 400 < 1000 it is handled in this run rather than
        // reposted.
        long comparatiorTime = currentTime + 500L;

        Cursor cursor = DataHelper.getInstance().getNextBurnMessage(comparatiorTime);
        if (cursor == null) {
            return;
        }

        if (cursor.moveToFirst()) {

            long scheduledTime = cursor.getLong(cursor.getColumnIndex("burn__scheduled_timestamp"));
            String burnGroupId = cursor.getString(cursor.getColumnIndex("groupid"));
            String senderNumber = cursor.getString(cursor.getColumnIndex("number"));

            // messages of an open chat are not deleted
            boolean chatVisible = (MessageFragment.isOpen && MessageFragment.currentNumber.equalsIgnoreCase(senderNumber))
                    || (MessageFragmentGroup.isOpen && MessageFragmentGroup.currentGroupId.equalsIgnoreCase(burnGroupId));

            long nextPostAfter = scheduledTime - currentTime;
            // Only waits when the row is at least one second in the future: scheduledTime =
            // now+3000 gives postCheck(3000). Anything closer, or already past, is handled now.
            if (currentTime < scheduledTime && nextPostAfter >= 1000L) {
                postCheck(nextPostAfter);
            } else if (!chatVisible) {
                animLog.log("deleting from runnable thread");
                // Deletion is by the row's callerid, not by number or group.
                DataHelper.getInstance().deleteMessagesForCaller(cursor.getString(cursor.getColumnIndex("callerid")));
                // Tells observers of the message history URI to reload after the delete.
                context.getContentResolver().notifyChange(UriConstants.messagesHistoryUri, null);

                Cursor next = DataHelper.getInstance().getNextScheduledBurn();
                if (next != null && next.moveToFirst()) {
                    long timeDiff = next.getLong(next.getColumnIndex("burn__scheduled_timestamp")) - System.currentTimeMillis();
                    next.close();
                    // Gaps of 200 ms or less are polled every 100 ms. A gap of 1500 ms waits
                    // exactly 1500 ms.
                    if (timeDiff > 200) {

                        postCheck(timeDiff);
                    } else {

                        postCheck(100L);
                    }
                } else if (next != null) {
                    next.close();
                }

            }

        } else {


            // No row is due, so the check sleeps until the next scheduled burn. If there is none,
            // nothing is posted.
            Cursor next = DataHelper.getInstance().getNextScheduledBurn();
            if (next != null && next.moveToFirst()) {
                long timeDiff = next.getLong(cursor.getColumnIndex("burn__scheduled_timestamp")) - System.currentTimeMillis();
                next.close();
                postCheck(timeDiff);
            } else if (next != null) {
                next.close();
            }
        }
        cursor.close();
    }


    /**
     * Starts a timer only for the number's first outgoing message, and only when it has a positive
     * timer and no timestamp yet. rescheduleCheck runs only if the update changed a row. Needs
     * DataHelper.getInstance() to be non-null.
     */
    public static void scheduleBurnForNumber(String number, Context context) {
        Cursor cursor = DataHelper.getInstance().getFirstOutgoingMessage(number);
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            long burnTimer = cursor.getLong(cursor.getColumnIndex("burn_timer_in_sec"));
            long burnScheduled = cursor.getLong(cursor.getColumnIndex("burn__scheduled_timestamp"));
            if (burnTimer > 0 && burnScheduled <= 0) {
                long burnScheduledTime = System.currentTimeMillis() + burnTimer;
                int updateCount = DataHelper.getInstance().updateBurnTimestamp(cursor.getString(cursor.getColumnIndex("callerid")), burnScheduledTime);
                if (updateCount > 0) {
                    //schedule for rescheduling
                    Burner.getInstance(context).rescheduleCheck();
                }
            }

        }
        cursor.close();
    }


    /**
     * Every returned row gets a timestamp of now plus its timer, whether or not it already had
     * one. A single rescheduleCheck follows the loop; an empty cursor schedules nothing.
     */
    public static void scheduleBurnForNumbers(List<String> numbers, Context context) {
        Cursor cursor = DataHelper.getInstance().getBurnScheduledMessages(numbers);
        if (cursor == null) {
            return;
        }

        if (cursor.moveToFirst()) {

            while (true) {
                DataHelper.getInstance().updateBurnTimestamp(cursor.getString(cursor.getColumnIndex("callerid")), System.currentTimeMillis() + cursor.getLong(cursor.getColumnIndex("burn_timer_in_sec")));
                if (!cursor.moveToNext()) {
                    break;
                }
            }
            //schedule for rescheduling
            Burner.getInstance(context).rescheduleCheck();

        }
        cursor.close();
    }


    /** The next getInstance (a service started again) builds a burner with a live thread. */
    public final void stopThread() {
        // Quitting the looper discards any burnTask still queued on it.
        handlerThread.quit();
        instance = null;
    }

    /**
     * The latch starts at 1, so the first call releases every waiter. A CountDownLatch cannot be
     * reset, so later awaits return immediately. pendingCount is zeroed on every call.
     */
    public static void releaseGate() {
        Gate gate = Burner.gate;
        if (gate.latch.getCount() != 0L) {
            gate.latch.countDown();
        }
        gate.pendingCount = 0;
    }


}
