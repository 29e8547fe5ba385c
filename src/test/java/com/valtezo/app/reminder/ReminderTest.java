/*
 * Checks daily study reminders. ReminderScheduler arms one exact RTC_WAKEUP alarm per slot at
 * fixed times in the America/Port-au-Prince zone. ReminderReceiver shows a notification for a
 * known slot and re-arms all alarms. The profile switch turns reminders on and off. Alarms and
 * notifications are read back through Robolectric shadows, and exact alarms are allowed before
 * each test.
 */
package com.valtezo.app.reminder;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;


import com.google.android.material.switchmaterial.SwitchMaterial;
import com.valtezo.app.R;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.ui.HomeFragmentTest;
import com.valtezo.app.ui.ProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);

    @Before
    public void grantExact() {
        // Each test starts with exact alarms allowed. schedulesNextHaitiSlots turns this off on
        // purpose for its first check.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private List<Notification> notes() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private void receive(String slot) {
        // Calls the receiver directly with only the slot extra in the intent.
        new ReminderReceiver().onReceive(app, new Intent().putExtra(ReminderReceiver.EXTRA_SLOT, slot));
    }

    @Test
    public void schedulesNextHaitiSlots() {
        // Without exact-alarm permission nothing is armed, not even an inexact fallback.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ReminderScheduler.scheduleAll(app);
        assertTrue(alarms().isEmpty());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long now = System.currentTimeMillis();
        ReminderScheduler.scheduleAll(app);
        ReminderScheduler.scheduleAll(app); // re-arming replaces, never stacks
        Set<String> times = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, a.type);
            assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.getWindowLengthMs());
            // Each alarm is the next occurrence of its slot, so it falls within the coming 24
            // hours.
            assertTrue(a.triggerAtTime > now && a.triggerAtTime <= now + 86_400_000L);
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Port-au-Prince"));
            c.setTimeInMillis(a.triggerAtTime);
            String slot = shadowOf(a.operation).getSavedIntent().getStringExtra(ReminderReceiver.EXTRA_SLOT);
            // Builds one key per alarm from the slot name and the local hour:minute:second,
            // unpadded. For example, an alarm at 8:30 gives "MATIN 8:30:0".
            times.add(slot + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":"
                    + c.get(Calendar.SECOND));
        }
        // The three slots fire at 8:30, 14:00 and 19:30 local time.
        assertEquals(Set.of("MATIN 8:30:0", "APRES_MIDI 14:0:0", "SOIR 19:30:0"), times);
    }

    @Test
    public void receiverNotifiesAndRearms() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // The streak is written straight into the session preferences. With 2 days the evening
        // slot uses the streak title, and its text names the day count.
        app.getSharedPreferences("valtezo_session", 0).edit().putInt("streak", 2).commit();
        receive("SOIR");
        assertEquals(1, notes().size());
        Notification n = notes().get(0);
        assertEquals("Ne casse pas ta série 🔥", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("2 jours"));
        // Handling one slot leaves all three alarms armed.
        assertEquals(3, alarms().size());

        // streak 1: the evening message of the day, not the streak one
        app.getSharedPreferences("valtezo_session", 0).edit().putInt("streak", 1).commit();
        receive("SOIR");
        // Still one notification: the second evening notification replaces the first instead of
        // adding another. With a streak of 1 the title is the ordinary evening one.
        assertEquals(1, notes().size());
        assertNotEquals("Ne casse pas ta série 🔥", notes().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void silentCases() {
        // An unknown slot and a missing slot do nothing: no notification and no alarm.
        receive("NUIT");
        receive(null);
        assertTrue(alarms().isEmpty());

        receive("MATIN"); // no POST_NOTIFICATIONS: nothing shown, still re-armed
        assertTrue(notes().isEmpty());
        assertEquals(3, alarms().size());

        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        session.setRemindersEnabled(false);
        ReminderScheduler.cancelAll(app);
        receive("MATIN");
        assertTrue(notes().isEmpty());
        assertEquals(3, alarms().size());
    }

    @Test
    public void profileSwitch() {
        // A fresh profile screen shows the switch checked. Turning it off cancels every alarm and
        // stores the choice, and turning it on re-arms all three.
        SwitchMaterial sw = HomeFragmentTest.host(new ProfileFragment()).findViewById(R.id.switchReminders);
        ReminderScheduler.scheduleAll(app);
        assertTrue(sw.isChecked());
        sw.setChecked(false);
        assertTrue(alarms().isEmpty());
        assertFalse(session.isRemindersEnabled());
        sw.setChecked(true);
        assertEquals(3, alarms().size());
        assertTrue(session.isRemindersEnabled());
    }
}
