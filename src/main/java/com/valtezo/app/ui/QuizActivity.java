/*
 * Runs one quiz session. onCreate reads the class, subject, label and mode from the launching
 * intent, and loadQuestions fetches a capped list from QuestionStore. render and answer then
 * alternate for each question, sharing index, correct, answered and chosenAnswers. next either
 * moves to the next question or calls finishQuiz, which the exam CountDownTimer also calls when
 * time runs out. finishQuiz adds the points locally, records the subject result and sends the
 * score through pushScore, which queues it in PendingSync if sending fails. It then hands the
 * questions and the chosen answers to ResultActivity.
 */
package com.valtezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.valtezo.app.Config;
import com.valtezo.app.R;
import com.valtezo.app.SoundManager;
import com.valtezo.app.api.ApiClient;
import com.valtezo.app.data.PendingSync;
import com.valtezo.app.data.QuestionStore;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.model.Question;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * QuizActivity — moteur de quiz.
 *
 * Modes :
 *  • QCM        : 20 questions, feedback, pas de limite de temps
 *  • Examen     : 40 questions, 10 min
 *  • Simulation : 25 questions, sélection adaptative pour toutes les matières
 */
public class QuizActivity extends AppCompatActivity {

    /**
     * Intent keys the caller sets. Only "exam" and "simulation" select special modes; any other
     * mode value, or none, runs as QCM.
     */
    public static final String EXTRA_MODE    = "mode";
    public static final String EXTRA_CLASSE  = "classe";
    public static final String EXTRA_MATIERE = "matiere";
    public static final String EXTRA_LABEL   = "label";

    private static final int LIMIT_QCM  = 20;
    private static final int LIMIT_EXAM = 40;
    private static final int LIMIT_SIMULATION = 25;

    /**
     * 10 × 60 × 1000 = 600000 ms.
     */
    private static final long EXAM_DURATION_MS = 10 * 60 * 1000L; // 10 minutes

    // ── Vues ──────────────────────────────────────────────────────────────────
    private TextView     tvQuestion, tvSubject, tvCounter, tvScore, tvExplain, tvTimer;
    private ProgressBar progress;
    private LinearLayout optionsContainer, explainBox;
    private MaterialButton btnNext;

    // ── État ──────────────────────────────────────────────────────────────────
    private List<Question> questions = new ArrayList<>();
    /**
     * index is the zero-based position in questions, and correct counts right answers so far.
     * answered is reset by render and set by answer, so each question is scored at most once.
     */
    private int    index   = 0;
    private int    correct = 0;
    private boolean answered = false;
    /**
     * Wall-clock start time, used by finishQuiz to compute elapsed seconds.
     */
    private long   startedAt;

    // Réponses choisies
    private int[]  chosenAnswers;

    // ── Params ────────────────────────────────────────────────────────────────
    private String classe, matiere, label, mode;

    // ── Services ──────────────────────────────────────────────────────────────
    private SessionManager session;
    private SoundManager   sound;

    // ─────────────────────────────────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        session = new SessionManager(this);
        sound   = new SoundManager(this);
        // Sound and vibration follow the user's saved preference for the whole session.
        sound.setEnabled(session.isSoundEnabled());

        classe  = getIntent().getStringExtra(EXTRA_CLASSE);
        matiere = getIntent().getStringExtra(EXTRA_MATIERE);
        label   = getIntent().getStringExtra(EXTRA_LABEL);
        mode    = getIntent().getStringExtra(EXTRA_MODE);
        // Defaulting here lets titleForMode and loadQuestions fall through to their QCM branches
        // when the caller gives no mode.
        if (mode == null) mode = "qcm";

        // Bind views
        optionsContainer = findViewById(R.id.optionsContainer);
        explainBox       = findViewById(R.id.explainBox);
        tvQuestion       = findViewById(R.id.quizQuestion);
        tvSubject        = findViewById(R.id.quizSubject);
        tvCounter        = findViewById(R.id.quizCounter);
        tvScore          = findViewById(R.id.quizScore);
        tvExplain        = findViewById(R.id.explainText);
        tvTimer          = findViewById(R.id.quizTimer);
        progress         = findViewById(R.id.quizProgress);
        btnNext          = findViewById(R.id.btnNext);

        ((TextView) findViewById(R.id.quizTitle)).setText(titleForMode());
        findViewById(R.id.btnQuit).setOnClickListener(v -> confirmQuit());
        btnNext.setOnClickListener(v -> next());

        // Runs last because it needs the bound views: it may hide tvTimer and it calls render.
        loadQuestions();
    }

    private String titleForMode() {
        if ("exam".equals(mode))       return "Mode examen";
        if ("simulation".equals(mode)) return "Simulation IA";
        // In QCM mode the caller's label is shown, or "QCM" when none was passed.
        return label != null ? label : "QCM";
    }

    // ── Chargement des questions selon le mode ─────────────────────────────────
    private void loadQuestions() {
        QuestionStore store = QuestionStore.get(this);
        // "__all__" as the subject means questions from every subject of the class.
        boolean all = "__all__".equals(matiere);
        if ("simulation".equals(mode)) {
            // Adaptive selection, which takes the session, is used only for simulation across all
            // subjects. A simulation on one subject uses the plain per-subject query.
            questions = all
                ? store.getAdaptive(classe, LIMIT_SIMULATION, session)
                : store.getQuestions(classe, matiere, LIMIT_SIMULATION);
        } else if ("exam".equals(mode)) {
            questions = all ? store.getMixed(classe, LIMIT_EXAM) : store.getQuestions(classe, matiere, LIMIT_EXAM);
        } else {
            questions = all ? store.getMixed(classe, LIMIT_QCM) : store.getQuestions(classe, matiere, LIMIT_QCM);
        }

        // With no questions the activity closes before chosenAnswers is allocated and before
        // render runs, so questions.get(0) is never reached on an empty list.
        if (questions.isEmpty()) {
            Toast.makeText(this, "Aucune question disponible pour cette matière.",
                           Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Initialise storage pour les réponses
        chosenAnswers = new int[questions.size()];
        // -1 marks an unanswered question. If the exam timer ends early, the remaining slots stay
        // -1 in the array sent to ResultActivity.
        Arrays.fill(chosenAnswers, -1);

        // Set after loading, so the time spent fetching questions is not counted in the elapsed
        // seconds.
        startedAt = System.currentTimeMillis();
        if ("exam".equals(mode)) {
            startTimer(EXAM_DURATION_MS);
        } else {
            tvTimer.setVisibility(View.GONE);
        }
        render();
    }

    // ── Timer ──────────────────────────────────────────────────────────────────
    private CountDownTimer timer;

    private void startTimer(long durationMs) {
        // Ticks once per second. The text shows the remaining time, so the display counts down
        // from about ten minutes.
        timer = new CountDownTimer(durationMs, 1000) {
            @Override public void onTick(long ms) {
                // Example: 599500 ms gives 599 s, which displays as 9 and 59, that is "09:59".
                long s = ms / 1000;
                tvTimer.setText(String.format(Locale.FRANCE, "%02d:%02d", s / 60, s % 60));
            }
            @Override public void onFinish() {
                Toast.makeText(QuizActivity.this, "Temps écoulé !", Toast.LENGTH_LONG).show();
                // Fires even in the middle of a question, so the score counts only the questions
                // answered so far.
                finishQuiz();
            }
        }.start();
    }

    // ── Affichage de la question ───────────────────────────────────────────────
    private void render() {
        // Clears the previous question's state: the answer lock, the explanation and the option
        // rows. The Next button stays disabled until an option is picked.
        answered = false;
        explainBox.setVisibility(View.GONE);
        optionsContainer.removeAllViews();
        btnNext.setEnabled(false);
        // On the last question the same button leads to the result instead of the next question.
        btnNext.setText(isLast() ? "Voir mon résultat" : "Question suivante");

        Question q = questions.get(index);

        String subjectLabel;
        if ("simulation".equals(mode)) {
            subjectLabel = "SIMULATION ADAPTATIVE";
        } else {
            subjectLabel = (label != null ? label
                    : QuestionStore.prettify(matiere)).toUpperCase();
        }
        tvSubject.setText(subjectLabel);

        tvQuestion.setText(q.enonce);
        tvCounter.setText("Question " + (index + 1) + " / " + questions.size());
        tvScore.setText(correct + (correct > 1 ? " bonnes" : " bonne"));
        // Before answering, progress counts only finished questions. Example: index 3 of 20 gives
        // 15.
        progress.setProgress((int) ((float) index / questions.size() * 100));

        // Rendre les options
        LayoutInflater inf = LayoutInflater.from(this);
        for (int i = 0; i < q.options.size(); i++) {
            final int pos = i;
            // Inflated without attaching, then added explicitly, so each row is appended in option
            // order.
            View row = inf.inflate(R.layout.item_option, optionsContainer, false);
            ((TextView) row.findViewById(R.id.optKey)).setText(String.valueOf((char) ('A' + i)));
            ((TextView) row.findViewById(R.id.optText)).setText(q.options.get(i).texte);
            // pos is a final copy of i because the lambda cannot capture the changing loop
            // variable.
            row.setOnClickListener(v -> answer(pos));
            optionsContainer.addView(row);
        }
    }

    // ── Réponse ────────────────────────────────────────────────────────────────
    private void answer(int chosen) {
        // Ignores further taps after the first answer. The row listeners are also removed below.
        if (answered) return;
        answered = true;
        chosenAnswers[index] = chosen;

        Question q = questions.get(index);
        // Correctness comes from the option's own flag, so the order of options does not matter.
        boolean isCorrect = q.options.get(chosen).correct;
        if (isCorrect) correct++;

        if (isCorrect) { sound.correct(); sound.vibrate(35); }
        else           { sound.wrong();   sound.vibrate(90); }

        // Child i is option i because render added the rows in option order.
        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            View row = optionsContainer.getChildAt(i);
            // Removes the click listeners so the revealed answer cannot be changed.
            row.setOnClickListener(null);
            TextView key  = row.findViewById(R.id.optKey);
            ImageView mark = row.findViewById(R.id.optMark);
            boolean optionCorrect = q.options.get(i).correct;

            // The correct option is marked even when the user chose another one, so a wrong pick
            // shows both the right answer and the mistake. Every option flagged correct gets the
            // check mark.
            if (optionCorrect) {
                row.setBackgroundResource(R.drawable.bg_option_correct);
                key.setBackgroundResource(R.drawable.bg_circle_gold);
                key.setTextColor(ContextCompat.getColor(this, R.color.white));
                mark.setImageResource(R.drawable.ic_check);
                mark.setColorFilter(ContextCompat.getColor(this, R.color.green));
                mark.setVisibility(View.VISIBLE);
            } else if (i == chosen) {
                row.setBackgroundResource(R.drawable.bg_option_wrong);
                mark.setImageResource(R.drawable.ic_close);
                mark.setColorFilter(ContextCompat.getColor(this, R.color.red));
                mark.setVisibility(View.VISIBLE);
            } else {
                // Options that are neither correct nor chosen are only dimmed.
                row.setAlpha(0.45f);
            }
        }

        // Explication, si la question en a une
        if (q.explication != null && !q.explication.trim().isEmpty()) {
            tvExplain.setText(q.explication);
            explainBox.setVisibility(View.VISIBLE);
        }

        tvScore.setText(correct + (correct > 1 ? " bonnes" : " bonne"));
        // After answering, the current question counts as done. Example: index 3 of 20 now gives
        // 20.
        progress.setProgress((int) ((float)(index + 1) / questions.size() * 100));
        btnNext.setEnabled(true);
    }

    /**
     * True on the final question, and on the only question when the list has one.
     */
    private boolean isLast() { return index >= questions.size() - 1; }

    private void next() {
        sound.tap();
        // Finishing here stops index from ever going past the last question.
        if (isLast()) { finishQuiz(); return; }
        index++;
        render();
    }

    // ── Fin de quiz ────────────────────────────────────────────────────────────
    private void finishQuiz() {
        // A second tap on the last question's button arrives while the activity is finishing.
        if (isFinishing()) return;
        // Cancelling the timer prevents its onFinish from calling finishQuiz a second time.
        if (timer != null) timer.cancel();
        sound.finish();

        int total  = questions.size();
        // Example: 7 right out of 20 gives 0.35 × 100, which rounds to 35. total is never zero
        // here because an empty list closes the activity during loading.
        int pct    = Math.round((float) correct / total * 100);
        // Ten points per correct answer.
        int pts    = correct * 10;
        // Elapsed time in whole seconds, truncated.
        int secs   = (int) ((System.currentTimeMillis() - startedAt) / 1000);

        session.addPoints(pts);
        session.recordSubject(classe, matiere, correct, total);
        // Sent after the local credit, so the local points are kept whether or not the server call
        // succeeds.
        pushScore(pts, correct, total);

        Intent out = new Intent(this, ResultActivity.class);
        out.putExtra("pct",     pct);
        out.putExtra("correct", correct);
        out.putExtra("total",   total);
        out.putExtra("points",  pts);
        out.putExtra("secs",    secs);
        out.putExtra("classe",  classe);
        out.putExtra("matiere", matiere);
        out.putExtra("label",   label);
        out.putExtra("mode",    mode);
        // Passed as a new ArrayList, alongside chosenAnswers, so the result screen can match each
        // question to the answer given.
        out.putExtra("questions", new ArrayList<>(questions));
        out.putExtra("chosenAnswers", chosenAnswers);
        startActivity(out);
        // Closes the quiz so that going back from the results does not reopen a finished quiz.
        finish();
    }

    // ── Envoi score ────────────────────────────────────────────────────────────
    /** Envoie le score au serveur. En cas d'échec, met en file d'attente
     *  (PendingSync) pour un envoi ultérieur. */
    private void pushScore(int points, int good, int total) {
        // Anonymous users and pending local accounts get no server sync and nothing is queued.
        // Only the local points above remain; a pending account's travel with it when it syncs.
        if (!session.isLoggedIn() || session.isLocalAccountPending()) return;
        // JSONObject.put can throw JSONException, and the catch below queues the score just as a
        // network error does.
        try {
            JSONObject b = new JSONObject();
            b.put("points",  points);
            b.put("correct", good);
            b.put("total",   total);
            b.put("classe",  classe);
            b.put("matiere", matiere);
            ApiClient.post(Config.EP_SCORE, b, session.getToken(), new ApiClient.Callback() {
                @Override public void onSuccess(JSONObject data) {
                    // When the server returns a points total, it replaces the locally stored
                    // points.
                    if (data.has("points")) session.setPoints(data.optInt("points"));
                }
                @Override public void onError(String msg) {
                    // Échec de l'envoi → mise en file d'attente
                    PendingSync.enqueue(QuizActivity.this, classe, matiere, good, total, points);
                }
            });
        } catch (Exception e) {
            PendingSync.enqueue(this, classe, matiere, good, total, points);
        }
    }

    // ── Quitter ────────────────────────────────────────────────────────────────
    private void confirmQuit() {
        // Quitting closes the activity without calling finishQuiz, so nothing is scored, recorded
        // or sent.
        new AlertDialog.Builder(this)
                .setTitle("Quitter le quiz ?")
                .setMessage("Ta progression sur ce quiz sera perdue.")
                .setPositiveButton("Quitter", (d, w) -> finish())
                .setNegativeButton("Continuer", null)
                .show();
    }

    /**
     * Back goes through the same confirmation as the quit button.
     */
    @Override public void onBackPressed() { confirmQuit(); }

    @Override protected void onDestroy() {
        // Stops the countdown so onFinish cannot start ResultActivity after the activity is gone,
        // and releases the sound resources.
        if (timer != null) timer.cancel();
        if (sound != null) sound.release();
        super.onDestroy();
    }
}
