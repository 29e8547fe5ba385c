/*
 * Robolectric tests for the profile fragment and the profile editor. They cover the status line,
 * which comes from the last heartbeat and from how long ago the account was verified, and the
 * banner for an account still waiting to sync. They also cover settings switches saved to the
 * session, logout after confirmation, and edits that are refused or saved both to the server and
 * the session. Finally they cover an avatar sent after a picked image, and mandatory mode, where
 * only the class can change. Server state is read back through TestSupport.call on /api/me with
 * the user's token.
 */
package com.valtezo.app.ui;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.valtezo.app.R;
import com.valtezo.app.TestSupport;
import com.valtezo.app.data.LocalAccountStore;
import com.valtezo.app.data.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static com.valtezo.app.ui.HomeFragmentTest.host;
import static com.valtezo.app.ui.HomeFragmentTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);

    /**
     * Hosts a fresh fragment on each call, so the label reflects the session as it is at that
     * moment.
     */
    private String status() {
        return text(host(new ProfileFragment()), R.id.profOnlineLabel);
    }

    /**
     * Writes verified_at straight into the session preferences, whole days plus one hour in the
     * past; for example, 26 gives 26 days and an hour ago. The L suffix keeps the product in long
     * arithmetic, and commit writes synchronously before the next fragment reads it.
     */
    private void verifiedDaysAgo(int days) {
        app.getSharedPreferences("valtezo_session", 0).edit().putLong("verified_at",
                System.currentTimeMillis() - days * 86_400_000L - 3_600_000).commit();
    }

    @Test
    public void statusLineAndLocalBanner() {
        assertEquals("Invité", status());
        TestSupport.signIn("Jean Baptiste", "9e");
        View home = host(new HomeFragment());
        // A hosted home fragment runs the heartbeat, and the wait ensures the session is online
        // before the profile reads it.
        TestSupport.idleUntil(() -> text(home, R.id.onlineLabel).equals("En ligne"));
        assertEquals("En ligne", status());
        // Clearing the heartbeat makes the label depend on the verification age alone: 26 days old
        // shows 4 days left, 31 days asks for reconnection.
        session.setLastHeartbeat(0);
        verifiedDaysAgo(26);
        View v = host(new ProfileFragment());
        assertEquals("Hors-ligne — reconnexion dans 4 j", text(v, R.id.profOnlineLabel));
        assertEquals(View.GONE, v.findViewById(R.id.localAccountBanner).getVisibility());
        verifiedDaysAgo(31);
        assertEquals("Reconnecte-toi dès que possible", status());

        // The hash and salt are plain strings because no password is checked here; only the banner
        // is.
        String id = new LocalAccountStore(app).create("Rose Paul", "rose@example.ht", "h", "s", "ns4").localId;
        session.saveLocalLogin(id, "Rose Paul", "rose@example.ht", "ns4");
        v = host(new ProfileFragment());
        assertEquals(View.VISIBLE, v.findViewById(R.id.localAccountBanner).getVisibility());
        assertEquals("Compte en attente de synchronisation", text(v, R.id.localAccountTitle));
    }

    @Test
    public void switchesStoreSettings() {
        View v = host(new ProfileFragment());
        // Each click toggles one setting away from its default: sound and auto-sync turn off, dark
        // mode turns on and is applied at once.
        v.findViewById(R.id.switchSound).performClick();
        v.findViewById(R.id.switchAutoSync).performClick();
        v.findViewById(R.id.switchDarkMode).performClick();
        assertFalse(session.isSoundEnabled());
        assertFalse(session.isAutoSync());
        assertTrue(session.isDarkMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void logoutAfterConfirm() {
        TestSupport.signIn("Jean Baptiste", "9e");
        host(new ProfileFragment()).findViewById(R.id.rowLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the confirmed logout finishes; the session then counts as neither logged in nor
        // entered, and the sign-in screen is started.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(session.isLoggedIn());
        assertFalse(session.hasEntered());
        assertEquals(AuthActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private ProfileEditActivity edit(boolean mandatory) {
        Intent i = new Intent(app, ProfileEditActivity.class).putExtra(ProfileEditActivity.EXTRA_MANDATORY, mandatory);
        return Robolectric.buildActivity(ProfileEditActivity.class, i).setup().get();
    }

    /**
     * Taps save and waits for the expected outcome: the activity finishing when done is true,
     * otherwise the error view showing.
     */
    private static void save(ProfileEditActivity a, boolean done) {
        a.findViewById(R.id.btnSaveProfile).performClick();
        TestSupport.idleUntil(() -> done ? a.isFinishing() : a.findViewById(R.id.editError).isShown());
    }

    @Test
    public void editSavesFieldsOrShowsRefusal() throws Exception {
        String token = TestSupport.signIn("Jean Baptiste", "9e");
        ProfileEditActivity a = edit(false);
        type(a, R.id.inputFirstName, "Jean");
        type(a, R.id.inputLastName, "Paul");
        type(a, R.id.inputUsername, "jeanpaul");
        type(a, R.id.inputCity, "Jacmel");
        ((RadioGroup) a.findViewById(R.id.groupClasse)).check(R.id.rbNs4);
        // A malformed email is refused with a message and the editor stays open.
        type(a, R.id.inputEmail, "pas-un-email");
        save(a, false);
        assertEquals("Adresse email invalide.", text(a.findViewById(android.R.id.content), R.id.editError));
        assertFalse(a.isFinishing());

        // Putting back the session's own email lets the second save go through.
        type(a, R.id.inputEmail, session.getEmail());
        save(a, true);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject u = TestSupport.call("GET", "/api/me", null, token).getJSONObject("user");
        // The server joins the first and last name fields with a space into name, and stores the
        // username, city and chosen class as typed.
        assertEquals("Jean Paul|jeanpaul|Jacmel|ns4", u.getString("name") + "|" + u.getString("username")
                + "|" + u.getString("city") + "|" + u.getString("classe"));
        assertEquals("jeanpaul|Jacmel|ns4", session.getUsername() + "|" + session.getCity() + "|" + session.getClasse());
    }

    @Test
    public void avatarIsUploaded() throws Exception {
        String token = TestSupport.signIn("Jean Baptiste", "9e");
        session.saveProfileDetails("Jean", "Baptiste", "jeanb", "", "", "", "");
        ProfileEditActivity a = edit(false);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG is encoded in memory and served by the shadow content resolver for the photo
        // URI.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media.test/photo.png");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo,
                () -> new ByteArrayInputStream(png.toByteArray()));
        a.findViewById(R.id.rowChangeAvatar).performClick();
        // The avatar row starts a picker; the test answers it with RESULT_OK and the URI as data,
        // as a gallery would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(photo));
        save(a, true);
        JSONObject u = TestSupport.call("GET", "/api/me", null, token).getJSONObject("user");
        // The server stores the avatar at a path built from the user's numeric id.
        assertEquals("/avatars/" + u.getInt("id") + ".jpg", u.getString("avatar"));
    }

    @Test
    public void mandatoryModeSendsOnlyTheClass() throws Exception {
        JSONObject auth = TestSupport.register("Jean Baptiste", "9e");
        String token = auth.getString("token");
        // The session is signed in with its last two fields empty, so the editor opens without a
        // class.
        session.saveLogin(token, "Jean Baptiste", auth.getJSONObject("user").getString("email"), "", "");
        ProfileEditActivity a = edit(true);
        // Identity fields are disabled in mandatory mode.
        for (int id : new int[]{R.id.inputFirstName, R.id.inputLastName, R.id.inputUsername, R.id.inputEmail})
            assertFalse(a.findViewById(id).isEnabled());
        a.onBackPressed();
        // Back is ignored in mandatory mode, so the class cannot be skipped.
        assertFalse(a.isFinishing());
        // A username typed anyway must not reach the server; this is checked below.
        type(a, R.id.inputUsername, "autre");
        save(a, false);
        assertEquals("Choisis ton niveau pour continuer.", text(a.findViewById(android.R.id.content), R.id.editError));

        ((RadioGroup) a.findViewById(R.id.groupClasse)).check(R.id.rbPrefac);
        save(a, true);
        JSONObject u = TestSupport.call("GET", "/api/me", null, token).getJSONObject("user");
        assertEquals("prefac", u.getString("classe"));
        // Only the class changed on the server; the username is still the one given at
        // registration.
        assertEquals(auth.getJSONObject("user").getString("username"), u.getString("username"));
        assertEquals("prefac", session.getClasse());
    }
}
