/*
 * Checks the question store through its singleton. A saved JSON pack with one class and one
 * subject is read back as per-subject counts, as per-subject question draws and as a mixed draw.
 * Only well-formed questions are expected to appear in these. The static helpers turn class codes
 * and slugs into display labels.
 */
package com.valtezo.app.data;

import com.valtezo.app.model.Question;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class QuestionStoreTest {

    @Test
    public void onlyPlayableServedAndCountedWithRightAnswerKept() throws Exception {
        QuestionStore s = QuestionStore.get(RuntimeEnvironment.getApplication());
        // The pack holds three questions: one with a single option, one with two options and none
        // marked correct, and one with four options and exactly one correct. Only the last is
        // expected to be counted and served.
        s.save(new JSONObject("{classes:{ns4:{matieres:{chimie:{label:'Chimie',questions:["
                + "{enonce:'seule',options:[{texte:'a',correct:true}]},"
                + "{enonce:'sans',options:[{texte:'a'},{texte:'b'}]},"
                + "{enonce:'ok',options:[{texte:'H2O',correct:true},{texte:'b'},{texte:'c'},{texte:'d'}]}]}}}}}"));
        assertEquals(1, s.getSubjects("ns4").get(0).total);
        // The draw is repeated ten times so that any order-dependent mismatch between correctIndex
        // and the option list would show up. Each time the index must still land on the H2O
        // option.
        for (int n = 0; n < 10; n++) {
            List<Question> qs = s.getQuestions("ns4", "chimie", 20);
            assertEquals(1, qs.size());
            assertEquals("H2O", qs.get(0).options.get(qs.get(0).correctIndex()).texte);
        }
        assertEquals(1, s.getMixed("ns4", 20).size());
    }

    @Test
    public void labels() {
        // Known codes map to fixed labels and an unknown code comes back unchanged. Empty and null
        // both give a dash.
        assertEquals("9ème AF", QuestionStore.classeLabel("9e"));
        assertEquals("NS4", QuestionStore.classeLabel("ns4"));
        assertEquals("Préfac", QuestionStore.classeLabel("prefac"));
        assertEquals("terminale", QuestionStore.classeLabel("terminale"));
        assertEquals("—", QuestionStore.classeLabel(""));
        assertEquals("—", QuestionStore.classeLabel(null));
        assertEquals("Sciences sociales", QuestionStore.prettify("sciences-sociales"));
    }
}
