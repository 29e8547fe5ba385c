/*
 * Checks when the push token is sent to the server. syncIfNeeded posts it for a server-signed-in
 * account only while the synced flag is off. It sends nothing for a guest or for a pending local
 * account. The absence of a request is proven by pointing the server address at a local listening
 * socket and checking that no POST arrives.
 */
package com.valtezo.app.fcm;

import android.app.Application;

import com.valtezo.app.TestSupport;
import com.valtezo.app.TestValteZoApp;
import com.valtezo.app.data.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FcmTokenSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);

    /** Syncs with the server address at a listening socket: no POST may reach it. */
    private void syncSendsNothing() throws Exception {
        // Listens on a loopback port the system picks, with a backlog of 5. accept waits at most
        // 700 ms, and a timeout means no connection came at all.
        try (ServerSocket trap = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            TestSupport.pointServerAt("http://127.0.0.1:" + trap.getLocalPort());
            FcmTokenSync.syncIfNeeded(app);
            trap.setSoTimeout(700);
            try (Socket s = trap.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                // A connection may still arrive, but its request line must not be a POST.
                assertFalse(line, line.startsWith("POST"));
            } catch (SocketTimeoutException expected) {
                // nothing sent
            }
        }
        // Points the app back at the real test server for the steps that follow.
        TestSupport.pointServerAt(TestValteZoApp.serverUrl());
    }

    @Test
    public void signedInTokenIsSentOnceAndAgainWhenNew() throws Exception {
        TestSupport.signIn("Rose", "9e");
        session.setFcmToken("push-1");
        FcmTokenSync.syncIfNeeded(app);
        TestSupport.idleUntil(session::isFcmTokenSynced);
        // The token is already synced, so a second call must not post it again.
        syncSendsNothing();
        assertTrue(session.isFcmTokenSynced());

        // A new token clears the flag, so the next sync sends it and sets the flag once more.
        session.setFcmToken("push-2");
        assertFalse(session.isFcmTokenSynced());
        FcmTokenSync.syncIfNeeded(app);
        TestSupport.idleUntil(session::isFcmTokenSynced);
    }

    @Test
    public void guestAndPendingAccountSendNothing() throws Exception {
        session.continueAsGuest();
        session.setFcmToken("push-1");
        syncSendsNothing();
        session.saveLocalLogin("local-1", "Rose", "rose@example.ht", "9e");
        syncSendsNothing();
        assertFalse(session.isFcmTokenSynced());
    }
}
