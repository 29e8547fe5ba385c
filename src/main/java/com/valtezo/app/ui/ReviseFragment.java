/*
 * Revise tab that lists the subjects of one class at a time, with one tab per class from
 * QuestionStore. Each load records the class in SessionManager, so the class browsed last is
 * selected again when the view is rebuilt. Picking a subject starts a QCM quiz in QuizActivity for
 * the class in current, which load sets before the adapter holds any items.
 */
package com.valtezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.valtezo.app.R;
import com.valtezo.app.data.QuestionStore;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.model.Subject;

import java.util.List;

/** Onglet « Réviser » : choisir une matière par classe puis faire un QCM. */
public class ReviseFragment extends Fragment {

    private View root;
    private QuestionStore store;
    private SessionManager session;
    private SubjectAdapter adapter;
    private List<String> classes;
    /**
     * Class whose subjects the adapter shows. launch reads it, so it is valid only after load.
     */
    private String current;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        root = inflater.inflate(R.layout.fragment_revise, parent, false);
        store = QuestionStore.get(requireContext());
        session = new SessionManager(requireContext());

        RecyclerView list = root.findViewById(R.id.listSubjects);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new SubjectAdapter(this::launch);
        list.setAdapter(adapter);

        classes = store.getClasses();
        TabLayout tabs = root.findViewById(R.id.tabClasses);
        // With no classes, no tab or listener is added, the list stays empty and current stays
        // null.
        if (classes.isEmpty()) {
            root.findViewById(R.id.emptySubjects).setVisibility(View.VISIBLE);
            return root;
        }
        for (String c : classes) tabs.addTab(tabs.newTab().setText(QuestionStore.classeLabel(c)));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Tab positions match the order of classes, because the tabs were added in that order.
            public void onTabSelected(TabLayout.Tab t) { load(classes.get(t.getPosition())); }
            public void onTabUnselected(TabLayout.Tab t) {}
            public void onTabReselected(TabLayout.Tab t) {}
        });
        // indexOf gives -1 when the saved class is null or no longer listed, and max clamps that
        // to the first tab.
        int idx = Math.max(0, classes.indexOf(session.getBrowseClasse()));
        TabLayout.Tab t = tabs.getTabAt(idx);
        if (t != null) t.select();
        // This explicit load covers the first tab, which TabLayout already selected when it was
        // added, so select() reports only a reselect there. For other indexes the listener has
        // already loaded the same class.
        load(classes.get(idx));
        return root;
    }

    private void load(String classe) {
        current = classe;
        session.setBrowseClasse(classe);
        List<Subject> subs = store.getSubjects(classe);
        adapter.setItems(subs);
        // The empty message shows when the class has no subjects and hides again as soon as one
        // has some.
        root.findViewById(R.id.emptySubjects)
                .setVisibility(subs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void launch(Subject s) {
        Intent i = new Intent(requireContext(), QuizActivity.class);
        i.putExtra("classe", current);
        i.putExtra("matiere", s.slug);
        i.putExtra("label", s.label);
        // This tab always starts the quiz in "qcm" mode.
        i.putExtra("mode", "qcm");
        startActivity(i);
    }
}
