/*
 * Exercises SessionManager against its "valtezo_session" shared preferences, which the tests also
 * edit directly to push stored timestamps into the past. Covered: salted password hashing, when a
 * class choice is still required, what logout clears, the daily streak, the online and reverify
 * windows, and resetting the push-token sync flag.
 */
package com.valtezo.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SessionManager s = new SessionManager(app);
    /**
     * This is the same file the manager writes. Tests rewrite streak_day and verified_at here to
     * simulate earlier days.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("valtezo_session", Context.MODE_PRIVATE);

    @Test
    public void passwordHashVerifies() {
        PasswordHasher.Hashed h = PasswordHasher.hash("secret1");
        assertTrue(PasswordHasher.verify("secret1", h.salt, h.hash));
        assertFalse(PasswordHasher.verify("secret2", h.salt, h.hash));
        // A hash verifies only with its own salt. A fresh salt for the same password fails, so
        // each hash call draws a different salt. Null password or null salt fails instead of
        // throwing.
        assertFalse(PasswordHasher.verify("secret1", PasswordHasher.hash("secret1").salt, h.hash));
        assertFalse(PasswordHasher.verify(null, h.salt, h.hash));
        assertFalse(PasswordHasher.verify("secret1", null, h.hash));
    }

    @Test
    public void classeChoiceNeededOnlyForAccountWithoutKnownClass() {
        assertFalse(s.needsClasseSelection());
        // A server login with an empty class needs a choice, and "7e" still needs one. "prefac"
        // does not, and neither does a local login with "ns4".
        s.saveLogin("t", "Ana", "a@b.ht", "", "");
        assertTrue(s.needsClasseSelection());
        s.setClasse("7e");
        assertTrue(s.needsClasseSelection());
        s.setClasse("prefac");
        assertFalse(s.needsClasseSelection());
        s.saveLocalLogin("id", "Ana", "a@b.ht", "ns4");
        assertFalse(s.needsClasseSelection());
    }

    @Test
    public void logoutForgetsIdentityPointsAndEntry() {
        s.saveLogin("t", "Ana", "a@b.ht", "9e", "");
        s.setPoints(50);
        s.saveProfileDetails("Ana", "Dor", "ana", "509", "bio", "Haïti", "Jacmel");
        s.setFcmToken("f");
        s.markFcmTokenSynced();
        s.logout();
        assertFalse(s.isLoggedIn());
        assertFalse(s.hasEntered());
        assertEquals(0, s.getPoints());
        assertEquals("", s.getName());
        assertEquals("", s.getCity());
        assertFalse(s.isFcmTokenSynced());
    }

    @Test
    public void streakCountsCalendarDays() {
        s.touchStreak();
        s.touchStreak();
        assertEquals(1, s.getStreak());
        // streak_day holds a day count, so subtracting 1 means yesterday. Two touches on the same
        // day keep 1, yesterday extends the streak to 2, and two days back resets it to 1.
        long today = prefs.getLong("streak_day", 0);
        prefs.edit().putLong("streak_day", today - 1).commit();
        s.touchStreak();
        assertEquals(2, s.getStreak());
        prefs.edit().putLong("streak_day", today - 2).commit();
        s.touchStreak();
        assertEquals(1, s.getStreak());
    }

    @Test
    public void presenceAndReverifyWindows() {
        assertFalse(s.isOnline());
        // No heartbeat counts as offline. 80 seconds ago is online and 95 seconds ago is offline,
        // so the window ends between the two.
        s.setLastHeartbeat(System.currentTimeMillis() - 80_000);
        assertTrue(s.isOnline());
        s.setLastHeartbeat(System.currentTimeMillis() - 95_000);
        assertFalse(s.isOnline());

        assertEquals(0, s.daysUntilReverify());
        s.markVerified();
        assertEquals(30, s.daysUntilReverify());
        // 30 days minus 3 days and 1 hour leaves about 26.96 days, reported as 27. The remainder
        // counts as a whole day.
        prefs.edit().putLong("verified_at", System.currentTimeMillis() - 3 * 86_400_000L - 3_600_000L).commit();
        assertEquals(27, s.daysUntilReverify());
    }

    @Test
    public void newPushTokenMustBeSentAgain() {
        s.setFcmToken("a");
        s.markFcmTokenSynced();
        // Setting the same token again keeps the synced flag. A different token clears it and
        // replaces the stored value.
        s.setFcmToken("a");
        assertTrue(s.isFcmTokenSynced());
        s.setFcmToken("b");
        assertFalse(s.isFcmTokenSynced());
        assertEquals("b", s.getFcmToken());
    }
}
