/*
 * Robolectric tests of the ranking screen, hosted through HomeFragmentTest.host, whose list puts a
 * header (own rank, podium and sync status) at adapter position 0 and one row per remaining player
 * after it. The tests sign in and post a score through TestSupport, then swap in a token the
 * server refuses, so that the screen has to fall back to the leaderboard cached in the
 * "valtezo_leaderboard_cache" preferences. They also cover a board too short for the podium, a
 * reply that arrives after the fragment is removed, and a guest who is not signed in.
 */
package com.valtezo.app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valtezo.app.R;
import com.valtezo.app.TestSupport;
import com.valtezo.app.data.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.valtezo.app.ui.HomeFragmentTest.host;
import static com.valtezo.app.ui.HomeFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RankFragmentTest {

    /**
     * Built on the same application the fragment runs in, so the points, logins and guest choice
     * set here are what the hosted fragment reads.
     */
    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    private static View item(View root, int pos) {
        // Draining the main looper binds any pending adapter update first; without it the holder
        // can be missing and the lookup returns null, failing here.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView list = root.findViewById(R.id.listRank);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static void waitStatus(View root, String status) {
        // The load is asynchronous, so this polls the header's status text instead of asserting at
        // once.
        TestSupport.idleUntil(() -> text(item(root, 0), R.id.rankSyncStatus).equals(status));
    }

    @Test
    public void serverRankThenCacheWhenServerFails() throws Exception {
        String token = TestSupport.signIn("Jean Baptiste", "ns4");
        TestSupport.call("POST", "/api/score", new JSONObject().put("points", 40), token);
        session.setPoints(40);
        // The rank is read from the server rather than written out, because it depends on every
        // other score already stored there.
        int myRank = TestSupport.call("GET", "/api/leaderboard", null, token).getInt("my_rank");
        View v = host(new RankFragment());
        // "À jour" is the status shown once the server reply has been applied.
        waitStatus(v, "À jour");
        View header = item(v, 0);
        assertEquals("Ton rang : #" + myRank + " — 40 points", text(header, R.id.myRankText));
        assertEquals("Nadège Pierre", text(header, R.id.podium1Name));
        assertEquals("Wilson Jean-Baptiste", text(header, R.id.podium2Name));
        assertEquals("1310 pts", text(header, R.id.podium3Points));
        // The top three fill the podium, so the first row at position 1 is rank 4.
        assertEquals("4", text(item(v, 1), R.id.rankPos));
        assertEquals("Jameson Louis", text(item(v, 1), R.id.rankName));

        // The server refuses (bad token): the cached board stays, marked offline.
        session.saveLogin("jeton-perime", "Jean Baptiste", "x@example.ht", "ns4", "");
        // A fresh fragment with a refused token still shows the board the first load left in the
        // cache.
        View again = host(new RankFragment());
        waitStatus(again, "Hors-ligne — dernière mise à jour à l'instant");
        assertEquals("Nadège Pierre", text(item(again, 0), R.id.podium1Name));
        assertEquals("Jameson Louis", text(item(again, 1), R.id.rankName));
    }

    @Test
    public void boardShorterThanThePodiumShowsAsRows() throws Exception {
        // Seeds a cache of two players, fewer than the podium's three; commit writes it
        // synchronously so it is present before the fragment loads.
        RuntimeEnvironment.getApplication().getSharedPreferences("valtezo_leaderboard_cache", 0).edit()
                .putString("data", new JSONArray().put(new JSONObject().put("nom", "Nadège Pierre").put("points", 90))
                        .put(new JSONObject().put("nom", "Jameson Louis").put("points", 40)).toString())
                .putLong("updated_at", System.currentTimeMillis()).commit();
        session.saveLogin("jeton-perime", "Jean Baptiste", "x@example.ht", "ns4", "");
        View v = host(new RankFragment());
        waitStatus(v, "Hors-ligne — dernière mise à jour à l'instant");
        // With fewer than three entries the podium is hidden and every entry becomes a row,
        // starting at position 1.
        assertEquals(View.GONE, item(v, 0).findViewById(R.id.podiumInclude).getVisibility());
        assertEquals("Nadège Pierre", text(item(v, 1), R.id.rankName));
        assertEquals("40 pts", text(item(v, 2), R.id.rankPoints));
        // The empty-board message stays hidden because the cache is not empty.
        assertEquals(View.GONE, v.findViewById(R.id.rankMessage).getVisibility());
    }

    @Test
    public void replyAfterLeavingIsIgnored() {
        session.saveLogin("jeton-perime", "Jean Baptiste", "x@example.ht", "ns4", "");
        RankFragment f = new RankFragment();
        host(f);
        // The fragment is removed before the server's refusal can come back; the test passes when
        // handling that late reply throws nothing.
        f.getParentFragmentManager().beginTransaction().remove(f).commitNow();
        long end = System.currentTimeMillis() + 1000; // the server's refusal arrives meanwhile
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void guestIsAskedToSignIn() throws Exception {
        session.continueAsGuest();
        View v = host(new RankFragment());
        // A fixed pause, not waitStatus: only the header text and the message view are checked.
        Thread.sleep(300);
        assertEquals("Gagne des points en réussissant tes quiz", text(item(v, 0), R.id.myRankText));
        assertEquals("Connecte-toi pour voir le classement et y apparaître.", text(v, R.id.rankMessage));
        assertEquals(View.GONE, item(v, 0).findViewById(R.id.podiumInclude).getVisibility());
    }
}
