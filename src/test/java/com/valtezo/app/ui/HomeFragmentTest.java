/*
 * Robolectric tests for the home fragment, hosted in a bare AppCompat activity. They cover the
 * greeting and stats for a signed-in user, the online label that flips once the heartbeat reply
 * arrives, a heartbeat reply that lands after the fragment is removed, and a guest whose cards
 * each start a given screen while the update card queues unique sync work. host and text are
 * public static and are reused by other test classes.
 */
package com.valtezo.app.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.work.WorkManager;

import com.valtezo.app.R;
import com.valtezo.app.TestSupport;
import com.valtezo.app.data.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built over the same application as the screens, so values set here are the ones the fragment
     * reads.
     */
    private final SessionManager session = new SessionManager(app);

    /** Shows the fragment in a plain activity with the app's theme; returns its view. */
    public static View host(Fragment f) {
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        c.get().setTheme(R.style.AppTheme);
        c.setup().get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, f).commitNow();
        return f.requireView();
    }

    /**
     * Throws ClassCastException if id is not a TextView.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void signedInUserGoesOnline() {
        TestSupport.signIn("Jean Baptiste", "9e");
        session.setPoints(120);
        View v = host(new HomeFragment());
        // Only the first word of the full name appears in the greeting.
        assertEquals("Bonjou, Jean !", text(v, R.id.homeHello));
        assertEquals("120", text(v, R.id.statPoints));
        assertEquals("9ème AF", text(v, R.id.statClasse));
        assertEquals("1", text(v, R.id.statStreak));
        assertEquals("jamais synchronisé", text(v, R.id.lastSyncText));
        assertEquals(View.VISIBLE, v.findViewById(R.id.cardCartes).getVisibility());
        // The label starts offline and flips to online only after the heartbeat reply, hence the
        // wait that follows.
        assertEquals(app.getString(R.string.offline_label), text(v, R.id.onlineLabel));
        TestSupport.idleUntil(() -> text(v, R.id.onlineLabel).equals(app.getString(R.string.online_label)));
    }

    @Test
    public void heartbeatReplyAfterLeavingIsIgnored() {
        TestSupport.signIn("Jean Baptiste", "9e");
        HomeFragment f = new HomeFragment();
        host(f);
        // One idle pass sends the first heartbeat before the fragment is removed.
        shadowOf(Looper.getMainLooper()).idle(); // the first heartbeat goes out
        f.getParentFragmentManager().beginTransaction().remove(f).commitNow();
        // The reply still marks the session online after removal; the test passes only if that
        // reply does not crash the detached fragment.
        TestSupport.idleUntil(session::isOnline);
    }

    @Test
    public void guestCardsOpenTheirScreens() throws Exception {
        session.continueAsGuest();
        View v = host(new HomeFragment());
        assertEquals("Bonjou, Invité !", text(v, R.id.homeHello));
        assertEquals("Invité", text(v, R.id.onlineLabel));
        assertEquals(View.GONE, v.findViewById(R.id.cardCartes).getVisibility());

        // Parallel to screens: clicking cards[i] must start screens[i]. The first two both open
        // the picker and differ only in their mode extra, "qcm" or "exam".
        int[] cards = {R.id.cardQcm, R.id.cardExam, R.id.cardSimulation, R.id.cardExams,
                R.id.cardCartes, R.id.cardGbAi, R.id.btnHomeGbAi, R.id.btnHomeSearch};
        Class<?>[] screens = {PickerActivity.class, PickerActivity.class, SimulationActivity.class,
                ExamsActivity.class, CartesActivity.class, GbAiActivity.class, GbAiActivity.class,
                SearchActivity.class};
        for (int i = 0; i < cards.length; i++) {
            // performClick still fires on views marked GONE, so the hidden cardCartes is clicked
            // here too.
            v.findViewById(cards[i]).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i < 2) assertEquals(i == 0 ? "qcm" : "exam", next.getStringExtra("mode"));
        }

        v.findViewById(R.id.cardUpdate).performClick();
        assertEquals("Mise à jour lancée. Elle se poursuit en arrière-plan.", ShadowToast.getTextOfLatestToast());
        // get() blocks on the query; exactly one work item must exist under the unique name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("valtezo_sync_now").get().size());
    }
}
