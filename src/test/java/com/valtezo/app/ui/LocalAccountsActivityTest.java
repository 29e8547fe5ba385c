/*
 * Robolectric tests for the screen listing accounts created offline on the device. Each row shows
 * a sync status with points. Tapping a pending account opens a password dialog that signs in and
 * opens the main screen only on the right password. A conflicted account opens a message dialog
 * with no input, and synced accounts are not listed.
 */
package com.valtezo.app.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtezo.app.R;
import com.valtezo.app.data.LocalAccountStore;
import com.valtezo.app.data.PasswordHasher;
import com.valtezo.app.data.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalAccountsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);
    private final LocalAccountStore store = new LocalAccountStore(app);

    /**
     * Stores an account for the password "secret1", hashed with PasswordHasher, in class "9e". The
     * email is the name with spaces turned into dots.
     */
    private LocalAccountStore.LocalAccount account(String name) {
        PasswordHasher.Hashed h = PasswordHasher.hash("secret1");
        return store.create(name, name.replace(' ', '.') + "@example.ht", h.hash, h.salt, "9e");
    }

    /**
     * Checks row i's status text before tapping it and returns the dialog the tap opened. Row i is
     * the i-th child the list has laid out.
     */
    private AlertDialog tapRow(RecyclerView list, int i, String status) {
        ViewGroup row = (ViewGroup) list.getChildAt(i);
        assertEquals(status, ((TextView) row.findViewById(R.id.laStatus)).getText().toString());
        row.performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void enter(AlertDialog d, String pass) {
        // The dialog's custom view is expected to hold the password field as its first child.
        EditText input = (EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
        input.setText(pass);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the button handler's posted work, such as the toast or starting the next
        // screen, has run before asserting.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void listsPointsThenUnlocksOnlyWithRightPassword() {
        LocalAccountStore.LocalAccount anne = account("Anne Joseph");
        // Points are added while the local login is active, then the session goes back to guest.
        // The screen therefore opens signed out and shows those 15 points on the row.
        session.saveLocalLogin(anne.localId, anne.name, anne.email, anne.classe);
        session.addPoints(15);
        session.continueAsGuest();

        LocalAccountsActivity screen = Robolectric.buildActivity(LocalAccountsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.localAccountsList);
        enter(tapRow(list, 0, "En attente de synchronisation — 15 points"), "mauvais1");
        assertEquals("Mot de passe incorrect.", ShadowToast.getTextOfLatestToast());
        assertFalse(session.isLoggedIn());
        // A wrong password leaves the session signed out and starts no screen.
        assertNull(shadowOf(screen).getNextStartedActivity());

        enter(tapRow(list, 0, "En attente de synchronisation — 15 points"), "secret1");
        assertEquals(anne.localId, session.getLocalAccountId());
        // A right password restores the account's id, its pending flag and its 15 points.
        assertTrue(session.isLocalAccountPending());
        assertEquals(15, session.getPoints());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void conflictShowsExplanationInsteadOfPassword() {
        account("Anne Joseph");
        // Three accounts are stored: one pending, one synced and one in conflict.
        store.markSynced(account("Rose Dor").localId);
        store.markConflict(account("Luc Remy").localId, "Email pris sur le serveur.");
        LocalAccountsActivity screen = Robolectric.buildActivity(LocalAccountsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.localAccountsList);
        // The synced account is not listed, so two rows remain and the conflicted one is row 1.
        assertEquals(2, list.getAdapter().getItemCount());
        AlertDialog d = tapRow(list, 1, "Action requise — appuie pour voir");
        assertEquals("Email pris sur le serveur.", shadowOf(d).getMessage().toString());
        // A null custom view means no password field is offered.
        assertNull(shadowOf(d).getView());
    }
}
