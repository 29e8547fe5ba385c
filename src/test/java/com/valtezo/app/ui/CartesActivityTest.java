/*
 * Checks CartesActivity, which loads a bundled asset page in a WebView and exposes a JavaScript
 * interface named "AndroidBridge". Calling its onQuizFinished credits points on the device at once
 * and on the server. 4 of 5 gives 40 and 3 of 5 gives 30, so each correct answer is worth 10. When
 * the server is unreachable, the score is queued in PendingSync.
 */
package com.valtezo.app.ui;

import android.webkit.WebView;

import com.valtezo.app.R;
import com.valtezo.app.TestSupport;
import com.valtezo.app.data.PendingSync;
import com.valtezo.app.data.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CartesActivityTest {

    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    /** Opens the page and finishes its quiz with score/total through the JS bridge. */
    private void finishQuiz(int score, int total) throws Exception {
        CartesActivity a = Robolectric.buildActivity(CartesActivity.class).setup().get();
        WebView web = a.findViewById(R.id.cartesWebView);
        assertEquals("file:///android_asset/cartes/index.html", shadowOf(web).getLastLoadedUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidBridge");
        // Calls the bridge method by reflection, the way page script would. setAccessible lets the
        // call pass even if the bridge class is not public.
        Method m = bridge.getClass().getMethod("onQuizFinished", int.class, int.class);
        m.setAccessible(true);
        m.invoke(bridge, score, total);
        // Runs work posted to the main thread so the credited points are visible before the
        // assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void scoreIsCreditedLocallyAndOnTheServer() throws Exception {
        String token = TestSupport.signIn("Rose", "9e");
        finishQuiz(4, 5);
        assertEquals(40, session.getPoints());
        // The server total is polled because the upload finishes after the local credit.
        TestSupport.idleUntil(() -> TestSupport.serverPoints(token) == 40);
        // Nothing stays queued once the server has the points.
        assertEquals(0, PendingSync.pendingCount(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void unreachableServerQueuesTheScore() throws Exception {
        TestSupport.signIn("Rose", "9e");
        // With the server down, points are still credited on the device, and exactly one pending
        // entry is queued.
        TestSupport.serverDown();
        finishQuiz(3, 5);
        assertEquals(30, session.getPoints());
        TestSupport.idleUntil(() -> PendingSync.pendingCount(RuntimeEnvironment.getApplication()) == 1);
    }
}
