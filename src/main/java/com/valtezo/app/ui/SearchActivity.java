/*
 * Global search over a fixed in-memory index of things to open: quiz modes, each class and its
 * subjects, and a few app pages. buildIndex fills all once at creation; each Hit carries display
 * text, hidden keywords and a Runnable for its target. apply rebuilds shown from all on every text
 * change, keeping index order, and the adapter renders shown. Matching is a substring test on
 * lowercase text with accents removed.
 */
package com.valtezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtezo.app.R;
import com.valtezo.app.data.QuestionStore;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.model.Subject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Barre de recherche globale.
 *
 * La recherche porte sur tout ce qu'on peut naviguer dans l'application —
 * matières, niveaux, modes et anciens examens.
 */
public class SearchActivity extends AppCompatActivity {

    /** Une entrée de la recherche : un libellé affichable + une action. */
    private static class Hit {
        String titre;
        String sous;
        /**
         * Extra search words that are matched but never displayed.
         */
        String motsCles;
        /**
         * Run when the row is tapped; it captures whatever values its target needs.
         */
        Runnable action;

        Hit(String titre, String sous, String motsCles, Runnable action) {
            this.titre = titre;
            this.sous = sous;
            this.motsCles = motsCles;
            this.action = action;
        }
    }

    /**
     * all is filled once and never changes; shown is its filtered subset, in the same order, and
     * is the only list the adapter reads.
     */
    private final List<Hit> all = new ArrayList<>();
    private final List<Hit> shown = new ArrayList<>();
    private Adapter adapter;
    private TextView count;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_search);
        ((TextView) findViewById(R.id.topTitle)).setText("Rechercher");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        count = findViewById(R.id.searchCount);

        RecyclerView list = findViewById(R.id.searchResults);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter();
        list.setAdapter(adapter);

        // buildIndex must come before apply("") so that the first screen lists every entry. apply
        // also needs adapter and count, which are set above.
        buildIndex();
        apply("");

        EditText input = findViewById(R.id.searchInput);
        input.setHint("Matière, mode, ancien examen…");
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {}
            public void afterTextChanged(Editable s) { apply(s.toString()); }
        });
    }

    /** Construit la liste complète de ce qui est trouvable. */
    private void buildIndex() {
        QuestionStore store = QuestionStore.get(this);
        SessionManager session = new SessionManager(this);

        // ── Modes ──
        all.add(new Hit("QCM", "Questions à choix multiples corrigées",
                "qcm quiz questions choix multiple entrainement",
                () -> openPicker("qcm")));
        all.add(new Hit("Mode examen", "Épreuve chronométrée, conditions réelles",
                "examen chrono epreuve test blanc simulation officielle",
                () -> openPicker("exam")));
        all.add(new Hit("Simulation IA", "Entraînement adaptatif sur tes points faibles",
                "simulation ia intelligence adaptatif faible revision personnalisee",
                () -> startActivity(new Intent(this, SimulationActivity.class))));
        all.add(new Hit("Anciens examens", "Annales officielles à consulter",
                "anciens examens annales epreuves passees archives pdf officiel menfp",
                () -> startActivity(new Intent(this, ExamsActivity.class))));

        // ── Matières par classe ──
        for (String classe : store.getClasses()) {
            // A class entry only opens the picker in "qcm" mode; the class itself is not passed
            // on.
            String label = QuestionStore.classeLabel(classe);
            all.add(new Hit(label, "Toutes les matières de cette classe",
                    classe + " " + label + " classe niveau", () -> openPicker("qcm")));
            for (Subject s : store.getSubjects(classe)) {
                all.add(new Hit(s.label, label,
                        s.label + " " + s.slug + " " + label + " matiere",
                        () -> {
                            // The class is saved as the browse class before the quiz starts. The
                            // quiz receives the same extras that ReviseFragment.launch sends.
                            session.setBrowseClasse(classe);
                            Intent i = new Intent(this, QuizActivity.class);
                            i.putExtra("classe", classe);
                            i.putExtra("matiere", s.slug);
                            i.putExtra("label", s.label);
                            i.putExtra("mode", "qcm");
                            startActivity(i);
                        }));
            }
        }

        // ── Pages ──
        all.add(new Hit("Classement", "Ton rang parmi les élèves",
                "classement rang points podium leaderboard score",
                () -> { startActivity(new Intent(this, MainActivity.class)); finish(); }));
        all.add(new Hit("À propos", "L'équipe et la mission de Quiz Ayiti",
                "a propos about mission createur equipe information",
                () -> startActivity(new Intent(this, AboutActivity.class))));
        all.add(new Hit("Nous contacter", "Poser une question, signaler une erreur",
                "contact message email aide support signaler erreur",
                () -> startActivity(new Intent(this, ContactActivity.class))));
    }

    private void openPicker(String mode) {
        Intent i = new Intent(this, PickerActivity.class);
        i.putExtra("mode", mode);
        startActivity(i);
    }

    private void apply(String query) {
        String q = normalize(query);
        shown.clear();
        for (Hit h : all) {
            // An empty query keeps everything. The searched text joins title, subtitle and
            // keywords, so a query can span them: "qcm questions" matches the first entry through
            // its keywords.
            if (q.isEmpty() || normalize(h.titre + " " + h.sous + " " + h.motsCles).contains(q)) {
                shown.add(h);
            }
        }
        adapter.notifyDataSetChanged();
        // The count line says "résultats" with an s for 2 or more matches, "résultat" for 0 or 1,
        // and a general hint when the query is empty.
        count.setText(q.isEmpty()
                ? "Tout ce que tu peux faire dans l'application"
                : shown.size() + " résultat" + (shown.size() > 1 ? "s" : ""));
    }

    /** minuscules + suppression des accents, pour chercher « francais » = « Français ». */
    private static String normalize(String s) {
        // Null becomes "", which apply treats as an empty query that matches everything.
        if (s == null) return "";
        // NFD splits an accented letter into its base letter plus a combining mark, and the regex
        // removes the marks, so "Français" becomes "francais". Trimming leaves inner spaces, so
        // they must match exactly.
        return Normalizer.normalize(s.toLowerCase().trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    private class Adapter extends RecyclerView.Adapter<VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext())
                    .inflate(R.layout.item_search, p, false));
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            Hit hit = shown.get(pos);
            h.title.setText(hit.titre);
            h.sub.setText(hit.sous);
            // The listener is set again on each bind because holders are recycled between rows.
            h.itemView.setOnClickListener(v -> hit.action.run());
        }

        @Override
        public int getItemCount() { return shown.size(); }
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView title, sub;

        VH(View v) {
            super(v);
            // The title and subtitle go into views from the item_search layout with ids
            // srcQuestion and srcAnswer.
            title = v.findViewById(R.id.srcQuestion);
            sub = v.findViewById(R.id.srcAnswer);
        }
    }
}
