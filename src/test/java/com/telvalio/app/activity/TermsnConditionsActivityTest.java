/*
 * Robolectric check of the terms screen: it builds the activity, reads the title and terms text
 * from their views, and confirms that tapping OK leaves the activity finishing.
 */
package com.telvalio.app.activity;

import android.widget.TextView;

import com.telvalio.app.JobTest;
import com.telvalio.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TermsnConditionsActivityTest extends JobTest {

    /** The terms show; OK closes the screen. */
    @Test
    public void showsTermsAndOkCloses() {
        TermsnConditionsActivity activity = Robolectric.buildActivity(TermsnConditionsActivity.class).setup().get();

        assertEquals("Terms & Privacy", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        String terms = ((TextView) activity.findViewById(R.id.tvTerms)).getText().toString();
        // Passing the terms text as the assertion message prints all of it when the opening or the
        // Disputes section is missing.
        assertTrue(terms, terms.startsWith("Terms and Conditions") && terms.contains("Disputes"));

        activity.findViewById(R.id.okBtn).performClick();
        assertTrue(activity.isFinishing());
    }
}
