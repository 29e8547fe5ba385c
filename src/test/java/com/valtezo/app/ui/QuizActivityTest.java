/*
 * Robolectric tests for the quiz screen in qcm, exam and simulation modes, and for the queue of
 * scores waiting to reach the server. Before each test the question pack is saved and indexed into
 * two maps keyed by question text, so answer can find the right option on screen and the
 * simulation test can count questions per subject. play answers every question up to the result
 * screen and returns its intent. The PendingSync tests check that scores finished offline are
 * queued, that a flush sends them in order and stops at the first refusal, and that a score
 * carried by an account sync is not sent twice.
 */
package com.valtezo.app.ui;

import android.app.Application;
import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtezo.app.R;
import com.valtezo.app.TestSupport;
import com.valtezo.app.TestValteZoApp;
import com.valtezo.app.data.PendingSync;
import com.valtezo.app.data.QuestionStore;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.model.Question;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);
    /** enonce → right option text, enonce → subject slug. */
    private final Map<String, String> right = new HashMap<>(), subject = new HashMap<>();

    @Before
    public void pack() throws Exception {
        JSONObject cs = PickerActivityTest.savePack().getJSONObject("classes");
        for (Iterator<String> c = cs.keys(); c.hasNext(); ) {
            JSONObject ms = cs.getJSONObject(c.next()).getJSONObject("matieres");
            for (Iterator<String> m = ms.keys(); m.hasNext(); ) {
                String slug = m.next();
                JSONArray qs = ms.getJSONObject(slug).getJSONArray("questions");
                for (int i = 0; i < qs.length(); i++) {
                    JSONObject q = qs.getJSONObject(i);
                    subject.put(q.getString("enonce"), slug);
                    JSONArray os = q.getJSONArray("options");
                    for (int j = 0; j < os.length(); j++)
                        if (os.getJSONObject(j).optBoolean("correct")) right.put(q.getString("enonce"), os.getJSONObject(j).getString("texte"));
                }
            }
        }
    }

    private QuizActivity start(String mode, String classe, String matiere) {
        return Robolectric.buildActivity(QuizActivity.class, new Intent().putExtra("mode", mode)
                .putExtra("classe", classe).putExtra("matiere", matiere)).setup().get();
    }

    private static String text(QuizActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the right option, or a wrong one. */
    private void answer(QuizActivity a, boolean ok) {
        ViewGroup opts = a.findViewById(R.id.optionsContainer);
        String want = right.get(text(a, R.id.quizQuestion));
        for (int i = 0; i < opts.getChildCount(); i++) {
            View r = opts.getChildAt(i);
            if (((TextView) r.findViewById(R.id.optText)).getText().toString().equals(want) == ok) { r.performClick(); return; }
        }
    }

    /** Plays to the end, the first `good` answers right; returns the started result screen. */
    private Intent play(QuizActivity a, int good) {
        for (int n = 0; !a.isFinishing(); n++) {
            answer(a, n < good);
            a.findViewById(R.id.btnNext).performClick();
        }
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void qcmPlayedToEndScoresLocallyAndOnServer() {
        String token = TestSupport.signIn("Rose Qcm", "9e");
        QuizActivity a = start("qcm", "9e", "francais");
        assertEquals("Question 1 / 20", text(a, R.id.quizCounter));
        // 15 right answers out of 20 give 150 points, ten per right answer, in the result, the
        // session and on the server.
        Intent r = play(a, 15);
        assertEquals(ResultActivity.class.getName(), r.getComponent().getClassName());
        assertEquals(15, r.getIntExtra("correct", 0));
        assertEquals(20, r.getIntExtra("total", 0));
        assertEquals(150, r.getIntExtra("points", 0));
        assertEquals(150, session.getPoints());
        TestSupport.idleUntil(() -> TestSupport.serverPoints(token) == 150);
    }

    @Test
    public void offlineScoreQueuedThenFlushedStoppingAtRefusal() throws Exception {
        String token = TestSupport.signIn("Jean Horsligne", "ns4");
        TestSupport.serverDown();
        // With the server down, 5 right answers still add 50 points to the session, and the score
        // joins the queue.
        play(start("qcm", "ns4", "physique"), 5);
        TestSupport.idleUntil(() -> PendingSync.pendingCount(app) == 1);
        assertEquals(50, session.getPoints());

        TestSupport.pointServerAt(TestValteZoApp.serverUrl());
        int[] done = {-1, -1};
        PendingSync.flush(app, (s, p) -> { done[0] = s; done[1] = p; });
        // Enqueued while the flush is running, so this flush does not send it and it stays queued.
        PendingSync.enqueue(app, "ns4", "chimie", 1, 5, 10); // finished while the flush runs: stays queued
        TestSupport.idleUntil(() -> done[0] >= 0);
        assertArrayEquals(new int[]{1, 0}, done);
        // Only the queued 50 reached the server; the entry added during the flush is still
        // pending.
        assertEquals(50, TestSupport.serverPoints(token));
        assertEquals(1, PendingSync.pendingCount(app));

        // the server refuses negative points: the flush stops there, keeping it and what follows
        PendingSync.enqueue(app, "ns4", "chimie", 3, 5, 30);
        // The flush sends 10 and 30, making 50 + 10 + 30 = 90 on the server, and stops at -10.
        PendingSync.enqueue(app, "ns4", "chimie", 0, 5, -10);
        PendingSync.enqueue(app, "ns4", "chimie", 2, 5, 20);
        done[0] = -1;
        PendingSync.flush(app, (s, p) -> { done[0] = s; done[1] = p; });
        // Added during the flush, so it goes to the end of the queue behind the refused entry.
        PendingSync.enqueue(app, "ns4", "chimie", 4, 5, 40);
        TestSupport.idleUntil(() -> done[0] >= 0);
        assertArrayEquals(new int[]{2, 3}, done);
        assertEquals(90, TestSupport.serverPoints(token));
        // The raw queue in preferences keeps its order: the refused -10 first, then 20, then the
        // 40 added during the flush.
        JSONArray kept = new JSONArray(app.getSharedPreferences("valtezo_pending_scores", 0).getString("items", ""));
        assertEquals(3, kept.length());
        assertEquals(-10, kept.getJSONObject(0).getInt("points"));
        assertEquals(20, kept.getJSONObject(1).getInt("points"));
        assertEquals(40, kept.getJSONObject(2).getInt("points"));
    }

    @Test
    public void offlineAccountScoreCountsOnceWhenItSyncs() {
        // The nano time makes the email unique, so this sign-up does not clash with accounts made
        // earlier on the same server.
        TestSupport.signUpOffline("quiz" + System.nanoTime() + "@example.ht");
        play(start("qcm", "9e", "francais"), 3);
        assertEquals(30, session.getPoints());
        TestValteZoApp.setOnline(true); // the account syncs, taking its 30 points with it
        TestSupport.idleUntil(() -> !session.isLocalAccountPending() && TestSupport.serverPoints(session.getToken()) == 30);
        int[] done = {-1, -1};
        // The account sync already carried its 30 points, so this flush sends nothing and the
        // server total stays 30, not 60.
        PendingSync.flush(app, (s, p) -> { done[0] = s; done[1] = p; }); // as the next start does
        TestSupport.idleUntil(() -> done[0] >= 0);
        assertArrayEquals(new int[]{0, 0}, done);
        assertEquals(30, TestSupport.serverPoints(session.getToken()));
    }

    @Test
    public void examTimerEndFinishesWithUnansweredWrong() {
        QuizActivity a = start("exam", "9e", "__all__");
        assertEquals("Question 1 / 40", text(a, R.id.quizCounter));
        answer(a, true);
        // Ten minutes of looper time run the exam timer out after one answer.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals("Temps écoulé !", ShadowToast.getTextOfLatestToast());
        Intent r = shadowOf(a).getNextStartedActivity();
        // Unanswered questions are recorded as -1, and the result screen counts them as wrong: 1
        // right, 39 wrong.
        assertEquals(-1, r.getIntArrayExtra("chosenAnswers")[39]);
        ResultActivity res = Robolectric.buildActivity(ResultActivity.class, r).setup().get();
        assertEquals("1", ((TextView) res.findViewById(R.id.resGood)).getText().toString());
        assertEquals("39", ((TextView) res.findViewById(R.id.resBad)).getText().toString());
    }

    @Test
    public void simulationGivesWeakerSubjectsMore() {
        QuizActivity a = start("simulation", "9e", "__all__");
        assertEquals("Question 1 / 25", text(a, R.id.quizCounter));
        assertEquals("SIMULATION ADAPTATIVE", text(a, R.id.quizSubject));
        // French is recorded as all right and mathematics as all wrong, so the adaptive pick must
        // favour mathematics.
        session.recordSubject("9e", "francais", 10, 10);
        session.recordSubject("9e", "mathematiques", 0, 10);
        int fr = 0, ma = 0;
        // Subjects are matched through the statement map built in pack.
        for (Question q : QuestionStore.get(app).getAdaptive("9e", 12, session)) {
            if ("francais".equals(subject.get(q.enonce))) fr++;
            if ("mathematiques".equals(subject.get(q.enonce))) ma++;
        }
        assertTrue(fr + " francais vs " + ma, ma >= 3 && fr < ma);
    }

    /**
     * Reaches the activity's private sound field and its pool by reflection so the shadow
     * SoundPool can report played sounds; renaming either field breaks this helper.
     */
    private static boolean played(QuizActivity a, int res) throws Exception {
        Field s = QuizActivity.class.getDeclaredField("sound"), p = s.getType().getDeclaredField("pool");
        s.setAccessible(true);
        p.setAccessible(true);
        return shadowOf((SoundPool) p.get(s.get(a))).wasResourcePlayed(res);
    }

    @Test
    public void soundSwitchOffSilencesAnswers() throws Exception {
        session.setSoundEnabled(false);
        QuizActivity a = start("qcm", "9e", "francais");
        answer(a, true);
        // With sound off, even a right answer plays nothing.
        assertFalse(played(a, R.raw.correct));
        session.setSoundEnabled(true);
        a = start("qcm", "9e", "francais");
        answer(a, false);
        assertTrue(played(a, R.raw.wrong));
        assertFalse(played(a, R.raw.correct));
    }

    @Test
    public void emptySubjectClosesWithToast() {
        // No questions exist for "latin", so the activity finishes during setup and shows the
        // toast.
        assertTrue(start("qcm", "9e", "latin").isFinishing());
        assertEquals("Aucune question disponible pour cette matière.", ShadowToast.getTextOfLatestToast());
    }
}
