/*
 * Checks the pages that open web content through the server's bridge URL, which carries the
 * session token and a target page. For a server-signed-in account, MatchFragment and
 * SimulationActivity load that URL. They show a login prompt for a guest, a sync notice for a
 * pending local account, and an offline panel when there is no network.
 */
package com.valtezo.app.ui;

import android.view.View;
import android.webkit.WebView;


import com.valtezo.app.R;
import com.valtezo.app.TestSupport;
import com.valtezo.app.TestValteZoApp;
import com.valtezo.app.data.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgePagesTest {

    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    /**
     * Hosts a fresh MatchFragment on each call, so the view reflects the session as it is at that
     * moment.
     */
    private View match() {
        return HomeFragmentTest.host(new MatchFragment());
    }

    @Test
    public void matchTabByAccountKind() {
        String token = TestSupport.signIn("Rose", "9e");
        WebView web = match().findViewById(R.id.matchWebView);
        // Signed in: the web view loads the bridge with the token and to=match.
        assertEquals(TestValteZoApp.serverUrl() + "/app/bridge?token=" + token + "&to=match",
                shadowOf(web).getLastLoadedUrl());

        session.continueAsGuest();
        View guest = match();
        // A guest sees the login invitation with its button visible.
        assertEquals("Connecte-toi pour défier d'autres élèves", HomeFragmentTest.text(guest, R.id.matchGuestTitle));
        assertEquals(View.VISIBLE, guest.findViewById(R.id.btnMatchLogin).getVisibility());

        session.saveLocalLogin("local-1", "Rose", "rose@example.ht", "9e");
        View pending = match();
        // A pending local account gets a sync message and no login button.
        assertEquals("Ton compte se synchronise", HomeFragmentTest.text(pending, R.id.matchGuestTitle));
        assertEquals(View.GONE, pending.findViewById(R.id.btnMatchLogin).getVisibility());
    }

    @Test
    public void simulationLevelsByAccountKind() {
        String token = TestSupport.signIn("Rose", "ns4");
        SimulationActivity a = Robolectric.buildActivity(SimulationActivity.class).setup().get();
        WebView web = a.findViewById(R.id.simWebView);
        // Cards and levels are parallel arrays, so the simCardConcours card opens the prefac
        // simulation.
        int[] cards = {R.id.simCard9e, R.id.simCardNs4, R.id.simCardConcours};
        String[] levels = {"simulation-9e", "simulation-ns4", "simulation-prefac"};
        for (int i = 0; i < 3; i++) {
            a.findViewById(cards[i]).performClick();
            assertEquals(TestValteZoApp.serverUrl() + "/app/bridge?token=" + token + "&to=" + levels[i],
                    shadowOf(web).getLastLoadedUrl());
        }

        session.continueAsGuest();
        a = Robolectric.buildActivity(SimulationActivity.class).setup().get();
        a.findViewById(R.id.simCard9e).performClick();
        // A guest tapping a card is sent to AuthActivity instead of a page.
        assertEquals(AuthActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        session.saveLocalLogin("local-1", "Rose", "rose@example.ht", "9e");
        a = Robolectric.buildActivity(SimulationActivity.class).setup().get();
        a.findViewById(R.id.simCard9e).performClick();
        // A pending local account gets a toast instead of a page.
        assertEquals("Disponible dès que ton compte sera synchronisé avec le serveur (automatique).",
                ShadowToast.getTextOfLatestToast());

        // Signed in again but offline: the offline panel replaces the web view and the page is not
        // shown.
        TestSupport.signIn("Rose", "9e");
        TestValteZoApp.setOnline(false);
        a = Robolectric.buildActivity(SimulationActivity.class).setup().get();
        a.findViewById(R.id.simCard9e).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.offlineState).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.simWebView).getVisibility());
        assertEquals("Pas de connexion Internet", HomeFragmentTest.text(a.findViewById(R.id.offlineState), R.id.offlineTitle));
    }
}
