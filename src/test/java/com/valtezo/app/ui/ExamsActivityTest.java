/*
 * Robolectric tests for the exams screen and the paper viewer it opens. The first test waits for
 * the listing, checks the two class tabs and the rows under each, then taps a paper and builds the
 * viewer from the captured intent to check that its single page image loads. The second test marks
 * the app offline before the screen is created and expects the offline state. The rows helper is
 * shared by both tab checks; it drains the main looper and lays the list out before reading its
 * children.
 */
package com.valtezo.app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.valtezo.app.R;
import com.valtezo.app.TestSupport;
import com.valtezo.app.TestValteZoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExamsActivityTest {

    /**
     * Reads the visible rows in display order, so headers and papers come out interleaved, as in
     * "[Session 2023, Français]". RecyclerView creates child views only during a layout pass, so
     * the looper is idled first to apply pending adapter changes, and the list is then measured
     * and laid out at 1080x1920.
     */
    private static String rows(RecyclerView list) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView t = v.findViewById(R.id.yearTitle);
            // A child with no yearTitle is read as a paper row through examName, so any third kind
            // of row would fail here.
            out.add((t != null ? t : (TextView) v.findViewById(R.id.examName)).getText().toString());
        }
        return out.toString();
    }

    @Test
    public void listingByClasseOpensThePaperInTheViewer() {
        ExamsActivity a = Robolectric.buildActivity(ExamsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.examsList);
        // The adapter starts empty and fills only once the listing arrives, so the test waits for
        // at least one item.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        TabLayout tabs = a.findViewById(R.id.examsTabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("9ème AF", tabs.getTabAt(0).getText().toString());
        assertEquals("NS4", tabs.getTabAt(1).getText().toString());
        assertEquals("[Session 2023, Français]", rows(list));
        tabs.getTabAt(1).select();
        assertEquals("[Session 2022, Mathématiques]", rows(list));
        tabs.getTabAt(0).select();
        // Returning to the first tab and calling rows only to lay the list out again, so that
        // child 1 exists when it is tapped.
        rows(list);

        // Child 0 is the "Session 2023" header and child 1 is the Français paper under it.
        list.getChildAt(1).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ExamViewerActivity.class.getName(), open.getComponent().getClassName());
        // The viewer URL is expected to be the server base followed by the file path, with the
        // title and extension passed as separate extras.
        assertEquals(TestValteZoApp.serverUrl() + "/files/9e_2023_francais.png",
                open.getStringExtra(ExamViewerActivity.EXTRA_URL));
        assertEquals("Français", open.getStringExtra(ExamViewerActivity.EXTRA_TITLE));
        assertEquals("png", open.getStringExtra(ExamViewerActivity.EXTRA_EXT));

        // The viewer is built from the very intent the list started, so the extras it reads are
        // the ones checked above.
        ExamViewerActivity v = Robolectric.buildActivity(ExamViewerActivity.class, open).setup().get();
        RecyclerView pages = v.findViewById(R.id.pagesList);
        TestSupport.idleUntil(() -> pages.getAdapter().getItemCount() == 1);
        pages.measure(1080, 1920);
        pages.layout(0, 0, 1080, 1920);
        // A non-null drawable shows the png was fetched and decoded, and the loading indicator
        // must be hidden by then.
        assertNotNull(((ImageView) pages.getChildAt(0).findViewById(R.id.pageImage)).getDrawable());
        assertEquals(View.GONE, v.findViewById(R.id.viewerLoading).getVisibility());
    }

    @Test
    public void offlineShowsTheOfflineState() {
        // Set before the activity is built, so the screen sees no connection from its first
        // onCreate.
        TestValteZoApp.setOnline(false);
        ExamsActivity a = Robolectric.buildActivity(ExamsActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.offlineState).getVisibility());
        assertEquals("Pas de connexion Internet",
                ((TextView) a.findViewById(R.id.offlineTitle)).getText().toString());
    }
}
