/*
 * Robolectric tests of the quiz result screen, opened from an Intent whose extras carry the
 * percentage, the questions with the chosen answers and the quiz identity. They check the title
 * bands, the collapsible answer review and the "again" button, which starts the same quiz and
 * closes the result screen.
 */
package com.valtezo.app.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtezo.app.R;
import com.valtezo.app.model.Question;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    private static ResultActivity open(Intent i) {
        // setup() takes the activity through create, start and resume, so its views are ready to
        // read.
        return Robolectric.buildActivity(ResultActivity.class, i).setup().get();
    }


    @Test
    public void titleFollowsBands() {
        String[] titles = {"Bravo !", "Bien joué", "Pas mal", "Courage"};
        // 80/79 straddle the top band edge and 40/39 the lowest; the edge between "Bien joué" and
        // "Pas mal" lies somewhere in 41–79 and is not pinned here.
        int[] pcts = {80, 79, 40, 39};
        for (int i = 0; i < 4; i++)
            assertEquals(titles[i], ((TextView) open(new Intent().putExtra("pct", pcts[i]))
                    .findViewById(R.id.resTitle)).getText().toString());
    }

    @Test
    public void reviewShowsEachQuestionAndAgainRestartsSameQuiz() throws Exception {
        ArrayList<Question> qs = new ArrayList<>();
        // Each question has option 0 correct and option 1 wrong.
        for (int n = 1; n <= 2; n++)
            qs.add(Question.fromJson(new JSONObject("{enonce:'Q" + n + "',options:[{texte:'oui',correct:true},{texte:'non'}]}")));
        // Answers {1, -1}: the first question was answered wrongly, the second got no answer.
        ResultActivity a = open(new Intent().putExtra("questions", qs).putExtra("chosenAnswers", new int[]{1, -1})
                .putExtra("classe", "ns4").putExtra("matiere", "chimie").putExtra("label", "Chimie").putExtra("mode", "exam"));
        ViewGroup box = a.findViewById(R.id.reviewContainer);
        assertEquals(View.GONE, box.getVisibility());
        a.findViewById(R.id.btnToggleReview).performClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(2, box.getChildCount());
        ViewGroup wrong = box.getChildAt(0).findViewById(R.id.reviewOptionsContainer);
        // The wrongly chosen option 1 carries the mark.
        assertEquals(View.VISIBLE, wrong.getChildAt(1).findViewById(R.id.optMark).getVisibility());
        ViewGroup none = box.getChildAt(1).findViewById(R.id.reviewOptionsContainer);
        // An unanswered question gets a note as a third child, after its two options, and no mark
        // on option 1.
        assertEquals("Pas de réponse donnée à temps.", ((TextView) none.getChildAt(2)).getText().toString());
        assertEquals(View.GONE, none.getChildAt(1).findViewById(R.id.optMark).getVisibility());

        a.findViewById(R.id.btnAgain).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        // The restart carries the same class, subject, label and mode that were passed in.
        PickerActivityTest.assertQuiz(i, "ns4", "chimie", "Chimie", "exam");
        assertTrue(a.isFinishing());
    }
}
