/*
 * Drives the sign-in screen end to end against the test server: email sign-in, online and offline
 * registration, guest entry and Google sign-in. Each path fills the form fields and clicks a
 * button. It then waits for a toast, or for the screen to finish and start MainActivity. The
 * session and the server's /api/me answer are checked afterwards. Offline registration is expected
 * to create a pending local account, accepted once per email regardless of letter case.
 */
package com.valtezo.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.valtezo.app.TestSupport;
import com.valtezo.app.TestValteZoApp;
import com.valtezo.app.R;
import com.valtezo.app.data.LocalAccountStore;
import com.valtezo.app.data.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
    /**
     * JUnit creates a new instance per test, so each test gets a freshly set-up screen. The
     * offline test reassigns it to reopen the screen.
     */
    private AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();

    private void submit(String email, String pass) {
        ((EditText) auth.findViewById(R.id.inputEmail)).setText(email);
        ((EditText) auth.findViewById(R.id.inputPassword)).setText(pass);
        auth.findViewById(R.id.btnSubmit).performClick();
    }

    /**
     * Switches the form to registration mode, then clicks the class radio button whose id is
     * passed.
     */
    private void registerForm(String name, int classe) {
        auth.findViewById(R.id.btnToggleMode).performClick();
        ((EditText) auth.findViewById(R.id.inputName)).setText(name);
        auth.findViewById(classe).performClick();
    }

    private void toastIs(String text) {
        // Waits instead of reading at once, because server answers arrive after the click returns.
        TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Consumes the next started intent, so two calls in a row see different intents, or null when
     * none is left.
     */
    private String started() {
        Intent next = shadowOf(auth).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private void opensMain() {
        // The screen must finish first. Only then is the started intent checked for MainActivity.
        TestSupport.idleUntil(() -> auth.isFinishing());
        assertEquals(MainActivity.class.getName(), started());
    }

    @Test
    public void signInRefusesBadEmailThenShowsServerErrorThenOpensMain() {
        JSONObject u = TestSupport.register("Jean Paul", "9e").optJSONObject("user");
        // An address without @ is refused locally. The toast is there at once and the loading
        // indicator stays hidden.
        submit("jean.example.ht", "secret1");
        assertEquals("Entre une adresse email valide.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, auth.findViewById(R.id.authLoading).getVisibility());
        submit(u.optString("email"), "mauvais1");
        toastIs("Email ou mot de passe incorrect.");
        // A wrong password shows the server's error and leaves no session.
        assertFalse(session.isLoggedIn());
        submit(u.optString("email"), "secret1");
        opensMain();
        assertEquals("Jean Paul", session.getName());
        // The stored token is checked against the server: /api/me returns the registered account's
        // email.
        assertEquals(u.optString("email"), TestSupport.call("GET", "/api/me", null, session.getToken())
                .optJSONObject("user").optString("email"));
    }

    @Test
    public void registerOnlineKeepsServerTokenAndClass() {
        // nanoTime makes the email unique, so repeated runs against the same server don't collide.
        String email = "inscrit" + System.nanoTime() + "@example.ht";
        registerForm("Marie Claire", R.id.rbNs4);
        submit(email, "secret1");
        opensMain();
        assertEquals("ns4", session.getClasse());
        JSONObject me = TestSupport.call("GET", "/api/me", null, session.getToken()).optJSONObject("user");
        assertEquals(email, me.optString("email"));
        assertEquals("ns4", me.optString("classe"));
    }

    @Test
    public void registerOfflineMakesPendingLocalAccountOncePerEmail() {
        // With the app offline, registration cannot reach the server. The account is created on
        // the device with pending status and the chosen class.
        TestValteZoApp.setOnline(false);
        String email = "local" + System.nanoTime() + "@example.ht";
        registerForm("Luc Pierre", R.id.rbPrefac);
        submit(email, "secret1");
        opensMain();
        LocalAccountStore.LocalAccount acc = new LocalAccountStore(auth).findByEmail(email);
        assertEquals(LocalAccountStore.STATUS_PENDING, acc.status);
        assertEquals("prefac", acc.classe);
        assertEquals(acc.localId, session.getLocalAccountId());
        assertTrue(session.isLoggedIn());
        assertTrue(session.isLocalAccountPending());

        // Reopening the screen shows the local-accounts entry with its count, and clicking it
        // starts LocalAccountsActivity.
        auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        TextView local = auth.findViewById(R.id.btnLocalAccounts);
        assertEquals("1 compte sur cet appareil", local.getText().toString());
        local.performClick();
        assertEquals(LocalAccountsActivity.class.getName(), started());
        registerForm("Luc Pierre", R.id.rbPrefac);
        // The same email in upper case, with another password, is refused. Emails are therefore
        // compared without case, and the store still lists one unsynced account.
        submit(email.toUpperCase(), "autre12");
        assertEquals("Un compte avec cet email existe déjà sur cet appareil.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new LocalAccountStore(auth).listUnsynced().size());
    }

    @Test
    public void guestEntersWithoutAccount() {
        // With no local account on the device, the local-accounts entry is hidden.
        assertEquals(View.GONE, auth.findViewById(R.id.btnLocalAccounts).getVisibility());
        auth.findViewById(R.id.btnGuest).performClick();
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(session.hasEntered());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void googleAccountIsSentToServer() {
        auth.findViewById(R.id.btnGoogle).performClick();
        // The Google button launches a sign-in activity for result. The test waits until that
        // launch is recorded.
        TestSupport.idleUntil(() -> shadowOf(auth).peekNextStartedActivityForResult() != null);
        Intent launched = shadowOf(auth).getNextStartedActivityForResult().intent;
        // A signed-in account as the sign-in screen returns it (public Parcelable form).
        String email = "g" + System.nanoTime() + "@gmail.com";
        // Writes the account's fields in SafeParcel form; fields 4 and 5 carry the email and the
        // display name. The header must be finished and the position reset to 0 before CREATOR
        // reads the parcel back.
        Parcel p = Parcel.obtain();
        int h = SafeParcelWriter.beginObjectHeader(p);
        SafeParcelWriter.writeInt(p, 1, 3);
        SafeParcelWriter.writeString(p, 3, "jeton-google", false);
        SafeParcelWriter.writeString(p, 4, email, false);
        SafeParcelWriter.writeString(p, 5, "Rose Pierre", false);
        SafeParcelWriter.finishObjectHeader(p, h);
        p.setDataPosition(0);
        // The account goes back with RESULT_OK under the "googleSignInAccount" extra, answering
        // the intent that was launched.
        shadowOf(auth).receiveResult(launched, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.CREATOR.createFromParcel(p)));
        opensMain();
        JSONObject me = TestSupport.call("GET", "/api/me", null, session.getToken()).optJSONObject("user");
        // The session token maps to a server account with the Google email, and the session keeps
        // the display name.
        assertEquals(email, me.optString("email"));
        assertEquals("Rose Pierre", session.getName());
    }
}
