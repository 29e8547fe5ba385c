/*
 * Robolectric tests for the main activity and the about screen. They check that the saved night
 * mode is applied when the application is created, that the five-tab bottom bar moves the pager
 * and that back returns to home before finishing, and that an empty class forces the mandatory
 * profile editor. They also check that three reminder alarms are scheduled whether notification
 * permission is granted upfront or denied in the request callback.
 */
package com.valtezo.app.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager2.widget.ViewPager2;

import com.valtezo.app.R;
import com.valtezo.app.TestSupport;
import com.valtezo.app.data.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Counts the alarms the shadow AlarmManager has recorded.
     */
    private int alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void appliesSavedNightMode() {
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        session.setDarkMode(true);
        // Calling onCreate again makes the application read the saved setting, switching the
        // default from NO to YES.
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void tabsAndBack() {
        session.continueAsGuest();
        MainActivity a = open();
        ViewGroup bar = a.findViewById(R.id.bottomNav);
        ViewPager2 pager = a.findViewById(R.id.mainPager);
        // The label order matches the bar's child order, home first.
        int[] labels = {R.string.tab_home, R.string.tab_revise, R.string.tab_match, R.string.tab_rank, R.string.tab_profile};
        assertEquals(5, bar.getChildCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(a.getString(labels[i]),
                    ((TextView) bar.getChildAt(i).findViewById(R.id.tabLabel)).getText().toString());
        }
        assertActive(bar, 0);

        bar.getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertActive(bar, 3);

        // Back from a non-home tab returns the pager to tab 0 without finishing; only a second
        // back on home finishes.
        a.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertActive(bar, 0);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * Exactly the given tab's indicator is VISIBLE; the other four are INVISIBLE, not GONE.
     */
    private static void assertActive(ViewGroup bar, int tab) {
        for (int i = 0; i < 5; i++) {
            assertEquals(i == tab ? View.VISIBLE : View.INVISIBLE,
                    bar.getChildAt(i).findViewById(R.id.tabIndicator).getVisibility());
        }
    }

    @Test
    public void mandatoryClassChoice() {
        TestSupport.signIn("Ana", "ns4");
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // A signed-in user with a class set starts no other screen on open.
        assertNull(shadowOf(open()).getNextStartedActivity());

        session.setClasse("");
        // An empty class sends the user to the profile editor with the mandatory extra set to
        // true.
        Intent next = shadowOf(open()).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("mandatory", false));
    }

    @Test
    public void schedulesReminders() {
        // Exact alarms are allowed so the reminders can be registered.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        session.continueAsGuest();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        open();
        assertEquals(3, alarms());
    }

    @Test
    public void schedulesRemindersWhateverTheAnswer() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        session.continueAsGuest();
        MainActivity a = open();
        // Without the permission granted, nothing is scheduled until the request comes back; even
        // a denial then leads to the three alarms.
        assertEquals(0, alarms());
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, req.requestedPermissions);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(3, alarms());
    }

    @Test
    public void aboutShowsVersionAndGoesBack() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("À propos", ((TextView) a.findViewById(R.id.topTitle)).getText().toString());
        // The version text and the back button finishing the screen are both checked.
        assertEquals("Version 3.0.0", ((TextView) a.findViewById(R.id.aboutVersion)).getText().toString());
        a.findViewById(R.id.btnBack).performClick();
        assertTrue(a.isFinishing());
    }
}
