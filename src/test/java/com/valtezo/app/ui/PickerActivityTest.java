/*
 * Robolectric tests for subject lists in the revise fragment and in the picker activity. The
 * static helpers load the question pack, read and tap rows after a layout pass, and check the quiz
 * intent a tap starts; savePack is also used by the quiz tests. The cases cover the class tab
 * chosen from the session, an empty store, and the exam-only "all subjects" row together with the
 * picker keeping the chosen class between launches.
 */
package com.valtezo.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.valtezo.app.R;
import com.valtezo.app.data.QuestionStore;
import com.valtezo.app.data.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {

    /**
     * Reads the pack from a path relative to the working directory, saves it into the app's
     * QuestionStore and returns the parsed object so callers can walk its questions. It throws if
     * the file is missing.
     */
    static JSONObject savePack() throws Exception {
        JSONObject p = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/questions.json")), UTF_8));
        QuestionStore.get(RuntimeEnvironment.getApplication()).save(p);
        return p;
    }

    /** Label of row n of a list, after a layout pass. */
    static String row(RecyclerView rv, int n) {
        // measure(0, 0) gives an unspecified measure, and the 5000-pixel-tall layout binds every
        // row of these short lists, so the holder at n is not null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        return ((TextView) rv.findViewHolderForAdapterPosition(n).itemView.findViewById(R.id.subjName)).getText().toString();
    }

    /**
     * Calls row first only for its layout pass, so the holder exists before it is clicked.
     */
    static Intent tap(Activity a, RecyclerView rv, int n) {
        row(rv, n);
        rv.findViewHolderForAdapterPosition(n).itemView.performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * The intent must target QuizActivity and carry all four string extras.
     */
    static void assertQuiz(Intent i, String classe, String matiere, String label, String mode) {
        assertEquals(QuizActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(classe, i.getStringExtra("classe"));
        assertEquals(matiere, i.getStringExtra("matiere"));
        assertEquals(label, i.getStringExtra("label"));
        assertEquals(mode, i.getStringExtra("mode"));
    }

    private View revise() {
        return HomeFragmentTest.host(new ReviseFragment());
    }

    @Test
    public void reviseShowsBrowsedClassAndStartsQcm() throws Exception {
        savePack();
        // The browsed class ns4 is expected at tab 1 of the three classes.
        new SessionManager(RuntimeEnvironment.getApplication()).setBrowseClasse("ns4");
        View v = revise();
        TabLayout tabs = v.findViewById(R.id.tabClasses);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Préfac", tabs.getTabAt(2).getText());
        assertEquals(1, tabs.getSelectedTabPosition());
        RecyclerView rv = v.findViewById(R.id.listSubjects);
        assertEquals(4, rv.getAdapter().getItemCount());
        // The fragment view's context is the host activity, which records the started intent.
        assertQuiz(tap((Activity) v.getContext(), rv, 0), "ns4", "mathematiques", "Mathématiques", "qcm");
    }

    @Test
    public void reviseEmptyStoreShowsMessage() {
        // No pack is saved, so the store is empty: the empty message shows and no class tabs are
        // made.
        View v = revise();
        assertEquals(View.VISIBLE, v.findViewById(R.id.emptySubjects).getVisibility());
        assertEquals(0, ((TabLayout) v.findViewById(R.id.tabClasses)).getTabCount());
    }

    @Test
    public void pickerAllEntryInExamOnlyAndClassRemembered() throws Exception {
        savePack();
        PickerActivity exam = Robolectric.buildActivity(PickerActivity.class,
                new Intent().putExtra("mode", "exam")).setup().get();
        RecyclerView rv = exam.findViewById(R.id.pickerList);
        // Exam mode puts a "Toutes les matières" row first, so it holds one row more than the
        // subjects.
        assertEquals(5, rv.getAdapter().getItemCount());
        assertEquals("Toutes les matières", row(rv, 0));
        ((TabLayout) exam.findViewById(R.id.pickerTabs)).getTabAt(2).select();
        // The all-subjects row sends the slug "__all__" with the chosen class, here prefac from
        // tab 2.
        assertQuiz(tap(exam, rv, 0), "prefac", "__all__", "Toutes les matières", "exam");

        PickerActivity qcm = Robolectric.buildActivity(PickerActivity.class,
                new Intent().putExtra("mode", "qcm")).setup().get();
        // A fresh qcm picker opens on tab 2, the class chosen in the exam picker.
        assertEquals(2, ((TabLayout) qcm.findViewById(R.id.pickerTabs)).getSelectedTabPosition());
        rv = qcm.findViewById(R.id.pickerList);
        // Qcm mode has no all-subjects row, so row 0 is already a subject.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Mathématiques", row(rv, 0));
    }
}
