/*
 * Walks the contact form through its checks. A blank email field is reported as a missing field,
 * and a malformed email as invalid. A complete form is sent, after which the screen closes and
 * thanks the user.
 */
package com.valtezo.app.ui;

import android.widget.EditText;

import com.valtezo.app.R;
import com.valtezo.app.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    @Test
    public void formIsCheckedThenSent() {
        ContactActivity a = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.contactName)).setText("Rose");
        ((EditText) a.findViewById(R.id.contactSubject)).setText("Quiz");
        ((EditText) a.findViewById(R.id.contactMessage)).setText("Merci pour l'app.");
        // The email field is left blank, so the all-fields check fails first.
        a.findViewById(R.id.btnSendContact).performClick();
        assertEquals("Remplis tous les champs.", ShadowToast.getTextOfLatestToast());

        EditText email = a.findViewById(R.id.contactEmail);
        email.setText("rose.example.ht");
        a.findViewById(R.id.btnSendContact).performClick();
        assertEquals("Adresse email invalide.", ShadowToast.getTextOfLatestToast());
        // An invalid email keeps the screen open.
        assertFalse(a.isFinishing());

        email.setText("rose@example.ht");
        a.findViewById(R.id.btnSendContact).performClick();
        // Waits for the send to finish the activity. The thank-you toast is then the latest one.
        TestSupport.idleUntil(a::isFinishing);
        assertEquals("Message envoyé. Merci !", ShadowToast.getTextOfLatestToast());
    }
}
