/*
 * Counts hits per TestType in one static map shared across the process and logs a summary when a
 * timed run ends. initCounters must run first: it puts a zeroed record for every TestType, and
 * recordHit on a type with no record throws NullPointerException. startTest stamps the start time
 * and schedules a single task 30 s later on the Timer's own thread. That task stamps the end time,
 * logs every count and cancels the timer.
 */
package com.elvalio.itelmobiledialer.testunit;

import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public final class TestRunTracker {
    private static HashMap<TestType, TestHitRecord> hitsByType;
    private static long startTime = 0;
    private static long endTime = Long.MAX_VALUE;
    private static boolean running = false;
    private static int activeHits = 0;
    private static boolean loggingSuppressed = false;

    static {
        hitsByType = new HashMap<TestType, TestHitRecord>();
    }

    public static void startTest(){
        startTime = System.currentTimeMillis();
        running = true;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                running = false;
                endTime = System.currentTimeMillis();
                activeHits = 0;
                logResults();
                // Cancelling after the single run lets the timer's thread end.
                timer.cancel();
            }
        }, 30000);
    }

    public static void recordHit(TestType calledFrom){
        TestHitRecord currentHitRecord = hitsByType.get(calledFrom);
        currentHitRecord.hitCount++;
        if(!loggingSuppressed) {
            Log.i("testyTestLog", "Hit at " + currentHitRecord.label + " : " + currentHitRecord.hitCount);
        }
    }

    public static void initCounters(){
        for(TestType tt: TestType.values()){
            // Replacing the records also resets every count to zero.
            hitsByType.put(tt, new TestHitRecord(tt.toString()));
        }
    }

    public static void suppressLogging(){
        loggingSuppressed = true;
    }

    static void logResults(){
        StringBuilder sb = new StringBuilder();
        sb.append("==============================================").append("\n\n");
        sb.append("==============Test Result=====================").append("\n");
        // Follows HashMap iteration order, not enum declaration order.
        for(TestType tt: hitsByType.keySet()){
           TestHitRecord currentHitRecord = hitsByType.get(tt);
           sb.append(currentHitRecord.label).append(" : ").append(currentHitRecord.hitCount).append("\n");
        }

        // Integer division truncates, so 30000 ms gives 30. Until the timer sets endTime it is
        // still Long.MAX_VALUE.
        sb.append("\n\n").append("Test run for ").append( (endTime-startTime)/1000 ).append(" seconds");
        sb.append("\n\n").append("Total active thread = ").append(Thread.activeCount());

        Log.i("testyTestLog", sb.toString());
    }
}
