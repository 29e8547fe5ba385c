/*
 * Lists the subjects of each class in tabs and opens QuizActivity for the subject the user taps,
 * in the mode the caller asked for. onCreate reads the mode and builds one tab per class from
 * QuestionStore. It then selects the tab of the class last browsed, as saved in SessionManager.
 * Each selected class goes through loadClasse, which records it as current and in the session and
 * fills the adapter. A row tap reaches launch, which forwards currentClasse, the subject and the
 * mode.
 */
package com.valtezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.valtezo.app.R;
import com.valtezo.app.data.QuestionStore;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.model.Subject;

import java.util.List;

/** Écran de sélection de matière, par classe, pour le mode demandé. */
public class PickerActivity extends AppCompatActivity {

    /**
     * Intent extra key for the mode. An unknown value is kept as is: the title then reads "QCM"
     * but the all-subjects row is still added, because only MODE_QCM skips it.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_QCM = "qcm";
    public static final String MODE_EXAM = "exam";
    public static final String MODE_SIMULATION = "simulation";

    /**
     * Stays QCM when the caller passes no mode extra.
     */
    private String mode = MODE_QCM;
    private QuestionStore store;
    private SessionManager session;
    private SubjectAdapter adapter;
    private List<String> classes;
    private String currentClasse;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_picker);
        store = QuestionStore.get(this);
        session = new SessionManager(this);

        if (getIntent() != null && getIntent().getStringExtra(EXTRA_MODE) != null) {
            mode = getIntent().getStringExtra(EXTRA_MODE);
        }

        ((TextView) findViewById(R.id.topTitle)).setText(title());
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        RecyclerView list = findViewById(R.id.pickerList);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SubjectAdapter(this::launch);
        list.setAdapter(adapter);

        classes = store.getClasses();
        TabLayout tabs = findViewById(R.id.pickerTabs);
        // With no classes, no tabs or listener are created and currentClasse stays null, so only
        // the empty view shows.
        if (classes.isEmpty()) {
            findViewById(R.id.pickerEmpty).setVisibility(View.VISIBLE);
            return;
        }
        // indexOf gives -1 for a null or unknown saved class, and max turns that into the first
        // tab. For example, classes [9e, ns4] with saved "prefac" give -1, then 0.
        int startIndex = Math.max(0, classes.indexOf(session.getBrowseClasse()));
        // Tabs are added in list order, so a tab's position is its index in classes, which the
        // listener relies on.
        for (String cl : classes) tabs.addTab(tabs.newTab().setText(QuestionStore.classeLabel(cl)));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                loadClasse(classes.get(tab.getPosition()));
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) { }
            @Override public void onTabReselected(TabLayout.Tab tab) { }
        });
        // Selecting a tab that is already selected only reports a reselection, which is ignored.
        // The direct load below makes sure the start class is shown in every case.
        TabLayout.Tab first = tabs.getTabAt(startIndex);
        if (first != null) first.select();
        loadClasse(classes.get(startIndex));
    }

    private String title() {
        if (MODE_EXAM.equals(mode)) return "Mode examen";
        if (MODE_SIMULATION.equals(mode)) return "Simulation IA";
        return "QCM";
    }

    private void loadClasse(String classe) {
        currentClasse = classe;
        session.setBrowseClasse(classe);
        List<Subject> subs = store.getSubjects(classe);
        // Hors mode QCM, une entrée « toutes les matières » est ajoutée en tête.
        if (!MODE_QCM.equals(mode)) {
            // Sums the per-subject totals for the synthetic "__all__" row. For example, subjects
            // with totals 12 and 30 give a first row with total 42.
            int total = 0;
            for (Subject s : subs) total += s.total;
            subs.add(0, new Subject("__all__", "Toutes les matières", classe, total));
        }
        adapter.setItems(subs);
        // Outside QCM mode the list always holds the all-subjects row, so the empty view can only
        // appear in QCM mode.
        findViewById(R.id.pickerEmpty).setVisibility(subs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void launch(Subject s) {
        Intent i = new Intent(this, QuizActivity.class);
        i.putExtra("classe", currentClasse);
        i.putExtra("matiere", s.slug);
        i.putExtra("label", s.label);
        i.putExtra("mode", mode);
        startActivity(i);
    }
}
