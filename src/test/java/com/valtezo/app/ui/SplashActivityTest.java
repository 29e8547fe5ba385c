/*
 * Robolectric tests of the launch screen, which waits before routing: to sign-in on a first start,
 * and to the main screen once the stored session records a guest choice.
 */
package com.valtezo.app.ui;

import android.content.Intent;
import android.os.Looper;

import com.valtezo.app.data.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private String routeAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing is started at once; the route is taken only after a delay.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // 1100 ms of looper time passes that delay, after which exactly the next started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void firstStartOpensSignIn() {
        assertEquals(AuthActivity.class.getName(), routeAfterSplash());
    }

    @Test
    public void laterStartOpensMain() {
        // Choosing guest mode is enough for a later start to skip sign-in.
        new SessionManager(RuntimeEnvironment.getApplication()).continueAsGuest();
        assertEquals(MainActivity.class.getName(), routeAfterSplash());
    }
}
