/*
 * Robolectric test of the search screen: it saves a question pack, types a query without accents,
 * checks the result count and the first result, then clicks that result and checks the quiz Intent
 * it starts.
 */
package com.valtezo.app.ui;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtezo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void accentlessQueryFindsSubjectAndStartsItsQuiz() throws Exception {
        PickerActivityTest.savePack();
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.searchInput)).setText("Francais 9eme");
        assertEquals("1 résultat", ((TextView) a.findViewById(R.id.searchCount)).getText().toString());
        RecyclerView rv = a.findViewById(R.id.searchResults);
        // The list gets no real size in the test, so it is measured and laid out by hand with room
        // enough for row 0 to get a holder.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(0);
        assertEquals("Français", ((TextView) h.itemView.findViewById(R.id.srcQuestion)).getText().toString());
        h.itemView.performClick();
        PickerActivityTest.assertQuiz(shadowOf(a).getNextStartedActivity(), "9e", "francais", "Français", "qcm");
    }
}
