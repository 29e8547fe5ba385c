/*
 * Shows the result of a finished quiz from the intent's extras: percentage, right and wrong
 * counts, points earned, and a title and message picked by percentage band. Two buttons either
 * restart the same quiz, by passing the original classe, matiere, label and mode extras on to
 * QuizActivity, or go back to MainActivity. A collapsible review section is built from a
 * serialized question list and a matching array of chosen option indexes, with one card per
 * question. The section is hidden when either extra is missing or the list is empty.
 */
package com.valtezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.valtezo.app.R;
import com.valtezo.app.model.Question;

import java.io.Serializable;
import java.util.List;

public class ResultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_result);

        Intent in = getIntent();
        // Missing extras default to 0, so an intent without them shows 0% and falls into the last
        // band.
        int pct = in.getIntExtra("pct", 0);
        int correct = in.getIntExtra("correct", 0);
        int total = in.getIntExtra("total", 0);
        int points = in.getIntExtra("points", 0);

        String title, msg;
        // Bands are tested from the highest down, and each lower bound is inclusive: 80 gives
        // "Bravo !", 79 falls to the 60 band, and 39 or any negative value reaches the final else.
        if (pct >= 80) { title = "Bravo !"; msg = "Excellent travail, continue comme ça !"; }
        else if (pct >= 60) { title = "Bien joué"; msg = "Tu progresses. Encore un effort !"; }
        else if (pct >= 40) { title = "Pas mal"; msg = "Révise les points manqués et réessaie."; }
        else { title = "Courage"; msg = "Relis la leçon puis refais le quiz."; }

        ((TextView) findViewById(R.id.resTitle)).setText(title);
        ((TextView) findViewById(R.id.resMsg)).setText(msg);
        ((TextView) findViewById(R.id.resPct)).setText(pct + "%");
        ((TextView) findViewById(R.id.resGood)).setText(String.valueOf(correct));
        ((TextView) findViewById(R.id.resBad)).setText(String.valueOf(total - correct));
        ((TextView) findViewById(R.id.resPoints)).setText("+" + points);

        // Restart reuses the extras of the intent that opened this screen, so the new quiz keeps
        // the same class, subject, label and mode. finish() removes this screen, so Back from the
        // new quiz skips it.
        findViewById(R.id.btnAgain).setOnClickListener(v -> {
            Intent i = new Intent(this, QuizActivity.class);
            i.putExtra("classe", in.getStringExtra("classe"));
            i.putExtra("matiere", in.getStringExtra("matiere"));
            i.putExtra("label", in.getStringExtra("label"));
            i.putExtra("mode", in.getStringExtra("mode"));
            startActivity(i);
            finish();
        });
        findViewById(R.id.btnHome).setOnClickListener(v -> {
            Intent i = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes the activities
            // above it, instead of stacking a new copy.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();
        });

        setupReview(in);
    }

    /** Met en place la section "Correction détaillée", déroulable en un clic. */
    @SuppressWarnings("unchecked")
    private void setupReview(Intent in) {
        View toggle = findViewById(R.id.btnToggleReview);
        LinearLayout container = findViewById(R.id.reviewContainer);
        Serializable sq = in.getSerializableExtra("questions");
        int[] chosen = in.getIntArrayExtra("chosenAnswers");
        // The section is dropped when the extra is not a List, the answer array is absent, or
        // there are no questions. The unchecked cast below relies on this instanceof test and
        // assumes the elements are Question.
        if (!(sq instanceof List) || chosen == null || ((List<?>) sq).isEmpty()) {
            toggle.setVisibility(View.GONE);
            return;
        }
        List<Question> questions = (List<Question>) sq;

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < questions.size(); i++) {
            Question q = questions.get(i);
            // Answers are indexed in step with questions, and a shorter array pads with -1, which
            // counts as unanswered. With 10 questions and 8 answers, questions 9 and 10 get -1.
            int chosenIdx = i < chosen.length ? chosen[i] : -1;
            container.addView(buildReviewCard(inflater, container, i + 1, q, chosenIdx));
        }

        TextView label = findViewById(R.id.reviewToggleLabel);
        ImageView icon = findViewById(R.id.reviewToggleIcon);
        toggle.setOnClickListener(v -> {
            // Uses the container's current visibility instead of a separate flag, so the label
            // text and the icon rotation (90° open, 0° closed) always match what is shown.
            boolean opening = container.getVisibility() != View.VISIBLE;
            container.setVisibility(opening ? View.VISIBLE : View.GONE);
            label.setText(opening ? "Masquer la correction détaillée" : "Voir la correction détaillée");
            icon.setRotation(opening ? 90f : 0f);
        });
    }

    /** Construit la fiche d'une question : statut, options marquées et explication éventuelle. */
    private View buildReviewCard(LayoutInflater inflater, LinearLayout parent, int num, Question q, int chosenIdx) {
        View card = inflater.inflate(R.layout.item_review_question, parent, false);
        // An answer counts only if its index is within the option list, so -1 or an out-of-range
        // index is treated as unanswered and never reaches get(). isOk short-circuits for the same
        // reason.
        boolean answered = chosenIdx >= 0 && chosenIdx < q.options.size();
        boolean isOk = answered && q.options.get(chosenIdx).correct;

        ImageView statusIcon = card.findViewById(R.id.reviewStatusIcon);
        // A missing answer reuses the close icon tinted muted, so it stays distinct from a wrong
        // answer in red.
        if (!answered) {
            statusIcon.setImageResource(R.drawable.ic_close);
            statusIcon.setColorFilter(ContextCompat.getColor(this, R.color.muted));
        } else if (isOk) {
            statusIcon.setImageResource(R.drawable.ic_check);
            statusIcon.setColorFilter(ContextCompat.getColor(this, R.color.green));
        } else {
            statusIcon.setImageResource(R.drawable.ic_close);
            statusIcon.setColorFilter(ContextCompat.getColor(this, R.color.red));
        }

        ((TextView) card.findViewById(R.id.reviewQuestionText)).setText(num + ". " + q.enonce);

        LinearLayout optionsBox = card.findViewById(R.id.reviewOptionsContainer);
        // Options past the sixth fall back to their 1-based number, so a seventh option shows "7".
        String[] letters = {"A", "B", "C", "D", "E", "F"};
        for (int o = 0; o < q.options.size(); o++) {
            Question.Option opt = q.options.get(o);
            View row = inflater.inflate(R.layout.item_option, optionsBox, false);
            TextView key = row.findViewById(R.id.optKey);
            TextView txt = row.findViewById(R.id.optText);
            ImageView mark = row.findViewById(R.id.optMark);

            key.setText(o < letters.length ? letters[o] : String.valueOf(o + 1));
            txt.setText(opt.texte);
            // Rows are for display only; the layout for a selectable option is reused but its
            // clicks are turned off.
            row.setClickable(false);

            // Every option flagged correct is highlighted, whether or not it was chosen. Because
            // this test comes first, a correct choice gets the green style. Only a chosen wrong
            // option is marked red, and the other options are dimmed to 55% opacity.
            if (opt.correct) {
                row.setBackgroundResource(R.drawable.bg_option_correct);
                key.setBackgroundResource(R.drawable.bg_circle_gold);
                key.setTextColor(ContextCompat.getColor(this, R.color.white));
                mark.setImageResource(R.drawable.ic_check);
                mark.setColorFilter(ContextCompat.getColor(this, R.color.green));
                mark.setVisibility(View.VISIBLE);
            } else if (o == chosenIdx) {
                row.setBackgroundResource(R.drawable.bg_option_wrong);
                mark.setImageResource(R.drawable.ic_close);
                mark.setColorFilter(ContextCompat.getColor(this, R.color.red));
                mark.setVisibility(View.VISIBLE);
            } else {
                row.setAlpha(0.55f);
            }
            optionsBox.addView(row);
        }

        // The no-answer note goes after the options, inside the same box.
        if (!answered) {
            TextView nr = new TextView(this);
            nr.setText("Pas de réponse donnée à temps.");
            nr.setTextSize(12);
            nr.setTextColor(ContextCompat.getColor(this, R.color.muted));
            nr.setPadding(0, 4, 0, 0);
            optionsBox.addView(nr);
        }

        // The explanation appears only when it is non-null and not blank; otherwise the view keeps
        // the visibility set in its layout.
        if (q.explication != null && !q.explication.trim().isEmpty()) {
            TextView expl = card.findViewById(R.id.reviewExplainText);
            expl.setText(q.explication);
            expl.setVisibility(View.VISIBLE);
        }
        return card;
    }
}
