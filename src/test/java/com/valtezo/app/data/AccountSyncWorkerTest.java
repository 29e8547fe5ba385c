/*
 * Checks the upload of accounts made without network: an offline account becomes a server account
 * with its points once connectivity returns, a taken email ends in conflict, and an account whose
 * password is gone stays pending.
 */
package com.valtezo.app.data;

import android.app.Application;

import com.valtezo.app.TestSupport;
import com.valtezo.app.TestValteZoApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);
    private final LocalAccountStore store = new LocalAccountStore(app);

    @Test
    public void networkReturnCreatesServerAccountAndPromotesSession() {
        String email = "sync" + System.nanoTime() + "@example.ht";
        // Signs up with the network off, leaving a local account and no token yet.
        LocalAccountStore.LocalAccount acc = TestSupport.signUpOffline(email);
        session.addPoints(40);
        TestValteZoApp.setOnline(true); // the network returns: the app's callback runs its syncs
        // A non-empty token marks the end of the server sign-up.
        TestSupport.idleUntil(() -> !session.getToken().isEmpty());
        assertEquals(LocalAccountStore.STATUS_SYNCED, store.findByLocalId(acc.localId).status);
        assertFalse(session.isLocalAccountPending());
        assertEquals(40, session.getPoints());
        // The server's total arrives separately, so it is polled rather than read once.
        TestSupport.idleUntil(() -> TestSupport.serverPoints(session.getToken()) == 40);
        JSONObject me = TestSupport.call("GET", "/api/me", null, session.getToken()).optJSONObject("user");
        assertEquals(email, me.optString("email"));
    }

    @Test
    public void takenEmailIsConflictAndMissingPasswordStaysPending() {
        // Registered on the server first, so the offline sign-up below reuses an email the server
        // already holds.
        String taken = TestSupport.register("Autre Eleve", "9e").optJSONObject("user").optString("email");
        LocalAccountStore.LocalAccount clash = TestSupport.signUpOffline(taken);
        // Made in an earlier process: its password is no longer in memory.
        LocalAccountStore.LocalAccount old = store.create("Paul Remy", "old" + System.nanoTime() + "@example.ht",
                "h", "s", "9e");
        // Each report joins name, synced flag and missing-password flag, e.g. Paul Remy, false,
        // true gives Paul Remyfalsetrue.
        List<String> results = new ArrayList<>();
        AccountSyncWorker.syncAll(app, (a, synced, missing) -> results.add(a.name + synced + missing));
        // Only the old account is reported before the looper runs; Anne Joseph's report waits for
        // the server's answer.
        assertEquals(List.of("Paul Remyfalsetrue"), results);
        TestSupport.idleUntil(() -> results.size() == 2);
        assertEquals("Anne Josephfalsefalse", results.get(1));
        LocalAccountStore.LocalAccount c = store.findByLocalId(clash.localId);
        assertEquals(LocalAccountStore.STATUS_CONFLICT, c.status);
        assertTrue(c.conflictMessage.contains("déjà utilisée"));
        assertEquals(LocalAccountStore.STATUS_PENDING, store.findByLocalId(old.localId).status);
        // After the conflict the session still points at the clashing local account, pending.
        assertTrue(session.isLocalAccountPending());
        assertEquals(clash.localId, session.getLocalAccountId());
    }
}
