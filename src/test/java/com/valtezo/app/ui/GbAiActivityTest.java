/*
 * Robolectric tests for the GB AI chat screen. A suggestion tap and a typed question each add the
 * question and then the server's reply to the thread; a down server produces an error message in
 * the thread, and an offline app hides the chat behind the offline state. The field a holds the
 * activity under test and must be set before ask or reply is called.
 */
package com.valtezo.app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtezo.app.R;
import com.valtezo.app.TestSupport;
import com.valtezo.app.TestValteZoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GbAiActivityTest {

    private GbAiActivity a;

    /**
     * Types the question, taps send and returns the message at index. Indexes count questions and
     * replies together: after a suggestion fills 0 and 1, a typed question lands at 2 and its
     * reply at 3.
     */
    private String ask(String question, int index) {
        ((EditText) a.findViewById(R.id.gbaiInput)).setText(question);
        a.findViewById(R.id.gbaiSend).performClick();
        return reply(index);
    }

    /** Waits for the thread's message at index and gives its text. */
    private String reply(int index) {
        RecyclerView thread = a.findViewById(R.id.gbaiThread);
        // Waits until the adapter holds more than index messages, so the reply at index has been
        // added.
        TestSupport.idleUntil(() -> thread.getAdapter().getItemCount() > index);
        thread.measure(1080, 1920);
        thread.layout(0, 0, 1080, 1920);
        // findViewHolderForAdapterPosition returns null for positions not laid out, hence the
        // measure and layout just before.
        return ((TextView) thread.findViewHolderForAdapterPosition(index).itemView
                .findViewById(R.id.msgText)).getText().toString();
    }

    @Test
    public void questionsGetTheServersReply() {
        a = Robolectric.buildActivity(GbAiActivity.class).setup().get();
        a.findViewById(R.id.gbaiSuggestion2).performClick();
        assertEquals("En quelle année Haïti a-t-elle proclamé son indépendance ?", reply(0));
        // The reply itself is the failure message, so a wrong answer shows its full text.
        assertTrue(reply(1), reply(1).contains("Réponse : 1804."));
        String r = ask("Quel organe pompe le sang dans le corps ?", 3);
        assertTrue(r, r.contains("Réponse : le cœur."));
    }

    @Test
    public void serverDownOrOffline() throws Exception {
        TestSupport.serverDown();
        a = Robolectric.buildActivity(GbAiActivity.class).setup().get();
        // With the server down the send still completes, and message 1 is the unavailability text
        // instead of a reply.
        assertEquals("GB AI est momentanément indisponible. Réessaie dans un instant.",
                ask("Quelle est l'unité de la force ?", 1));

        TestValteZoApp.setOnline(false);
        // A second activity is built after going offline, because the offline state is expected on
        // creation.
        a = Robolectric.buildActivity(GbAiActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.gbaiContent).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.offlineState).getVisibility());
        assertEquals("Pas de connexion Internet",
                ((TextView) a.findViewById(R.id.offlineTitle)).getText().toString());
    }
}
