/*
 * Checks, for both EditSiteActivity and EditHiveActivity, that saving other edits keeps the stored
 * coordinates, and that unticking the location box and confirming clears them. keepsThenClears
 * runs both rounds for one screen.
 */
package com.daldetia.beekeeperlite;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Editing a located site or hive keeps its location until the user clears it. */
@RunWith(RobolectricTestRunner.class)
public class EditLocationTest {

    /**
     * notes and box are the view ids of the screen's notes field and location checkbox, which
     * differ between the site and hive layouts.
     */
    private static void keepsThenClears(Class<? extends Activity> screen, String table, long id, int notes, int box) {
        Activity edit = Robolectric.setupActivity(screen);
        Rows.idle();
        Rows.type(edit, notes, "Re-queened");
        edit.findViewById(R.id.saveButton).performClick();
        assertEquals("Re-queened", Rows.value(table, id, "notes"));
        assertEquals("true", Rows.value(table, id, "location"));
        assertEquals("51.5", Rows.value(table, id, "latitude"));
        assertEquals("-0.12", Rows.value(table, id, "longitude"));

        // A fresh activity loads the row again, so the box shows as ticked from the saved
        // location.
        edit = Robolectric.setupActivity(screen);
        Rows.idle();
        CheckBox location = (CheckBox) edit.findViewById(box);
        assertTrue(location.isChecked());
        location.performClick();
        // Clearing a saved location goes through a confirmation that must be accepted before
        // saving.
        Rows.confirm();
        edit.findViewById(R.id.saveButton).performClick();
        assertEquals("false", Rows.value(table, id, "location"));
        assertEquals("", Rows.value(table, id, "latitude"));
        assertEquals("", Rows.value(table, id, "longitude"));
    }

    @Test
    public void siteAndHiveKeepTheirSavedLocationUntilCleared() {
        // The device fix (40, 3) differs from the stored (51.5, -0.12), so the asserts show the
        // saved coordinates are kept and not replaced by a new fix.
        SitesTest.giveLocation(40, 3);
        long site = Rows.site("Orchard", "51.5", "-0.12");
        Rows.select("site_id", site);
        Rows.select("hive_id", Rows.hive(site, "A1", "51.5", "-0.12"));

        keepsThenClears(EditSiteActivity.class, "sites", site, R.id.site_notes, R.id.location);
        // The hive id is read back from preferences, where Rows.select stored it.
        keepsThenClears(EditHiveActivity.class, "hives", Rows.prefs().getInt("hive_id", -1), R.id.hive_notes, R.id.hive_location);
    }
}
