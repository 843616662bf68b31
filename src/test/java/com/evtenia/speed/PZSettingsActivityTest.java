/*
 * Drives the settings screen the way a person would, finding fields, checkboxes and buttons by
 * their visible text or hint, then checks what lands in the "EvteNiaClient" preferences. Two
 * fields carry "port": the first is the dev server port and the second the metrics port. Save
 * writes every field and finishes the activity. Cancel finishes without writing, and a port that
 * isn't a number keeps the screen open with nothing written.
 */
package com.evtenia.speed;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PZSettingsActivityTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("EvteNiaClient", 0);
    private PZSettingsActivity activity;

    /** The fields and buttons showing this text or hint, in screen order, as a person finds them. */
    private static List<TextView> labelled(View view, String label, List<TextView> found) {
        // The walk is depth-first, parent before children, so list order follows the view tree;
        // TextView subclasses such as CheckBox and Button match too.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (label.equals(text.getText().toString()) || label.equals(String.valueOf(text.getHint()))) found.add(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            labelled(((ViewGroup) view).getChildAt(i), label, found);
        }
        return found;
    }

    private TextView find(String label) {
        // Takes the first match and throws if there is none.
        return labelled(activity.getWindow().getDecorView(), label, new ArrayList<TextView>()).get(0);
    }

    private TextView metricsPort() {
        return labelled(activity.getWindow().getDecorView(), "port", new ArrayList<TextView>()).get(1);
    }

    private void open() {
        activity = Robolectric.buildActivity(PZSettingsActivity.class).setup().get();
    }

    @Test
    public void opensWithSavedValuesAndSaveStoresThemAndCloses() {
        prefs.edit().putString("dev_server", "dev.example").putBoolean("use_pz", true).commit();
        open();
        assertEquals("dev.example", find("pz dev server ip").getText().toString());
        // With nothing saved, the ports show 8811 and 56789.
        assertEquals("8811", find("port").getText().toString());
        assertEquals("56789", metricsPort().getText().toString());
        assertTrue(((CheckBox) find("Use PZ")).isChecked());
        assertFalse(((CheckBox) find("Use Dev Server")).isChecked());

        find("port").setText("9000");
        find("metrics server ip").setText("metrics.example");
        // Each click toggles its box, turning the dev server on and PZ off.
        find("Use Dev Server").performClick();
        find("Use PZ").performClick();
        find("Save").performClick();

        assertTrue(activity.isFinishing());
        assertEquals(9000, prefs.getLong("dev_port", 0));
        assertEquals("metrics.example", prefs.getString("dev_collector_ip", null));
        // This value is stored even though the metrics port was never edited.
        assertEquals(56789, prefs.getLong("dev_collector_port", 0));
        assertTrue(prefs.getBoolean("dev_enabled", false));
        // The defaults here and just above are the opposite of the expected values, so each
        // assertion passes only if the value was actually stored.
        assertFalse(prefs.getBoolean("use_pz", true));
    }

    @Test
    public void cancelAndSaveWithABadPortStoreNothing() {
        open();
        find("pz dev server ip").setText("dev.example");
        find("Cancel").performClick();
        assertTrue(activity.isFinishing());
        assertTrue(prefs.getAll().isEmpty());

        open();
        find("pz dev server ip").setText("dev.example");
        find("port").setText("88a");
        find("Use PZ").performClick();
        find("Save").performClick();
        assertFalse(activity.isFinishing());
        // Nothing is stored even though Use PZ was toggled, so Save checks the port before writing
        // any field.
        assertTrue(prefs.getAll().isEmpty());
    }
}
