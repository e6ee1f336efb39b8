/*
 * Starts KeepAliveService under Robolectric and checks that it starts the Firebase messaging
 * service and schedules an elapsed-realtime wake-up alarm 15 minutes ahead. It then fires the
 * alarm's PendingIntent and checks that this starts KeepAliveService again. A second instance,
 * built from that restart intent, starts the messaging service once more. Services are only
 * recorded by the application shadow, not run, so each start is read back from its queue.
 */
package com.elvalio.itelmobiledialer.autostart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.elvalio.itelmobiledialer.service.firebase.ReveFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/** Started as the profile screen starts it, the service sets a wake-up alarm that starts it again. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    @Test
    public void keepAliveAlarmRestartsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // threads left by earlier tests may move the shared clock on while the service starts
        long before = SystemClock.elapsedRealtime();
        ServiceController<KeepAliveService> first = Robolectric.buildService(KeepAliveService.class,
                new Intent(app, KeepAliveService.class)).create().startCommand(0, 1);
        assertEquals(ReveFirebaseMessagingService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Subtracting 15 minutes from the trigger time gives the moment the alarm was set; with
        // before = 1000 and a trigger at 901000, setAt is 1000, which must lie between before and
        // the current clock.
        long setAt = alarm.getTriggerAtMs() - 15 * 60 * 1000;
        assertTrue(setAt >= before && setAt <= SystemClock.elapsedRealtime());

        // Sending the PendingIntent records a service start in the application shadow, which is
        // read next.
        alarm.operation.send();
        Intent restart = shadowApp.getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), restart.getComponent().getClassName());
        // The first instance is destroyed before a second is built from the restart intent, with
        // start id 2.
        first.destroy();

        // The restarted service starts the messaging service again.
        ServiceController<KeepAliveService> second = Robolectric.buildService(KeepAliveService.class, restart).create().startCommand(0, 2);
        assertEquals(ReveFirebaseMessagingService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        second.destroy();
    }
}
