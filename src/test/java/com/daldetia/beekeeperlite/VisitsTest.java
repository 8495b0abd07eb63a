/*
 * Robolectric tests of the visits screens for the chosen hive: the table, adding, editing,
 * deleting and the summary page. choose() inserts one site and one hive and stores both as the
 * current selection, which these screens read. The site and hive fields keep the ids for later
 * assertions. Visits seeded by Rows.visit carry fixed values, so sliders, stored columns and
 * summary text are compared against those numbers.
 */
package com.daldetia.beekeeperlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The visits table of the chosen hive, adding, editing and deleting visits, and the summary. */
@RunWith(RobolectricTestRunner.class)
public class VisitsTest {

    /**
     * Set by choose(); they stay 0 in a test that never calls it.
     */
    private long site, hive;

    /**
     * Must run before any screen that needs a chosen hive is set up. In an empty database both ids
     * are 1.
     */
    private void choose() {
        site = Rows.site("Orchard", "", "");
        hive = Rows.hive(site, "A1", "", "");
        Rows.select("site_id", site);
        Rows.select("hive_id", hive);
    }

    private static SeekBar slider(Activity activity, int id) {
        return (SeekBar) activity.findViewById(id);
    }

    private static CheckBox box(Activity activity, int id) {
        return (CheckBox) activity.findViewById(id);
    }

    @Test
    public void tableListsTheChosenHivesVisitsAndOpensTheSummary() {
        choose();
        Rows.visit(hive, site, "2 May");
        long first = Rows.visit(hive, site, "1 May");
        // A visit of a second hive on the same site, which the table must leave out, giving 2
        // rows.
        Rows.visit(Rows.hive(site, "B2", "", ""), site, "3 May");

        VisitTablesActivity table = Robolectric.setupActivity(VisitTablesActivity.class);
        ListView list = (ListView) table.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());

        // Position 0 holds the 1 May visit although it was inserted after the 2 May one.
        shadowOf(list).performItemClick(0);
        assertEquals(first, Rows.prefs().getInt("visit_id", -1));
        assertEquals(VisitSummaryActivity.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());

        ((Toolbar) table.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add_visit, 0);
        ShadowActivity.IntentForResult add = shadowOf(table).getNextStartedActivityForResult();
        assertEquals(AddVisitActivity.class.getName(), add.intent.getComponent().getClassName());
        // As with sites, the test inserts the row itself and then returns RESULT_OK; the count
        // going from 2 to 3 shows the list re-queries.
        Rows.visit(hive, site, "4 May");
        shadowOf(table).receiveResult(add.intent, Activity.RESULT_OK, null);
        assertEquals(3, list.getCount());
    }

    @Test
    public void addVisitStoresTheSlidersFromTheirLabelsAndTheBoxesAsText() {
        choose();
        AddVisitActivity add = Robolectric.setupActivity(AddVisitActivity.class);
        EditText date = (EditText) add.findViewById(R.id.visit_date);
        // The date field must come filled in and must not be editable.
        assertFalse(date.getText().toString().isEmpty() || date.isEnabled());

        // Each stored value is the slider progress plus one. Age progress 3 is stored in the color
        // column as "4", activity progress 4 as "5", and the untouched temper as "1".
        slider(add, R.id.age).setProgress(3);
        slider(add, R.id.activity).setProgress(4);
        // Clicking an unticked box once stores "true"; the untouched eggs box stores "false". The
        // strain field is saved to the origin column.
        box(add, R.id.pollen).performClick();
        box(add, R.id.queen_marked).performClick();
        Rows.type(add, R.id.strain, "Carniolan");
        add.findViewById(R.id.saveButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(date.getText().toString(), Rows.value("visits", 1, "visitDate"));
        assertEquals("4", Rows.value("visits", 1, "color"));
        assertEquals("1", Rows.value("visits", 1, "temper"));
        assertEquals("5", Rows.value("visits", 1, "activity"));
        assertEquals("true", Rows.value("visits", 1, "pollen"));
        assertEquals("true", Rows.value("visits", 1, "marked"));
        assertEquals("false", Rows.value("visits", 1, "eggs"));
        assertEquals("Carniolan", Rows.value("visits", 1, "origin"));
        // hive_id and site_id come from the stored selections, not from the form.
        assertEquals(String.valueOf(hive), Rows.value("visits", 1, "hive_id"));
        assertEquals(String.valueOf(site), Rows.value("visits", 1, "site_id"));
    }

    @Test
    public void editVisitLoadsTheSlidersAndBoxesAndSavesChanges() {
        choose();
        long visit = Rows.visit(hive, site, "1 May");
        Rows.select("visit_id", visit);

        EditVisitActivity edit = Robolectric.setupActivity(EditVisitActivity.class);
        // Loading subtracts one from each stored value: activity "3" gives 2, temper "2" gives 1,
        // and color "4" gives age 3.
        assertEquals(2, slider(edit, R.id.activity).getProgress());
        assertEquals(1, slider(edit, R.id.temper).getProgress());
        assertEquals(3, slider(edit, R.id.age).getProgress());
        assertTrue(box(edit, R.id.pollen).isChecked());
        assertFalse(box(edit, R.id.eggs).isChecked());
        assertTrue(box(edit, R.id.disorders).isChecked());
        assertEquals("Buckfast", ((EditText) edit.findViewById(R.id.strain)).getText().toString());

        // Temper progress 4 is saved as "5", and the untouched activity keeps "3". Clicking pollen
        // turns its stored "true" into "false", and the date is kept as stored.
        slider(edit, R.id.temper).setProgress(4);
        box(edit, R.id.pollen).performClick();
        Rows.type(edit, R.id.visit_notes, "Calm");
        edit.findViewById(R.id.saveButton).performClick();

        assertEquals("5", Rows.value("visits", visit, "temper"));
        assertEquals("3", Rows.value("visits", visit, "activity"));
        assertEquals("false", Rows.value("visits", visit, "pollen"));
        assertEquals("true", Rows.value("visits", visit, "disorders"));
        assertEquals("Calm", Rows.value("visits", visit, "notes"));
        assertEquals("1 May", Rows.value("visits", visit, "visitDate"));
    }

    @Test
    public void deleteOneVisitThenAllVisitsOfTheHive() {
        choose();
        long first = Rows.visit(hive, site, "1 May");
        Rows.visit(hive, site, "2 May");
        long other = Rows.visit(Rows.hive(site, "B2", "", ""), site, "3 May");

        VisitTablesActivity table = Robolectric.setupActivity(VisitTablesActivity.class);
        // Position 0 is the 1 May visit; menu item 0 selects it and opens the edit screen.
        Rows.longPress(table, 0, 0);
        assertEquals(first, Rows.prefs().getInt("visit_id", -1));
        assertEquals(EditVisitActivity.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());

        // After confirming, only that visit is gone: value returns null for its id, and the hive
        // keeps its 2 May visit.
        Rows.longPress(table, 0, 1);
        Rows.confirm();
        assertEquals("Visit Deleted!", ShadowToast.getTextOfLatestToast());
        assertNull(Rows.value("visits", first, "_id"));
        assertEquals(1, Rows.count("visits", "hive_id = " + hive));

        ((Toolbar) table.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.delete_all_visits, 0);
        Rows.confirm();
        assertEquals(0, Rows.count("visits", "hive_id = " + hive));
        assertNotNull(Rows.value("visits", other, "_id"));
    }

    @Test
    public void summaryShowsTheSiteHiveAndVisit() {
        choose();
        Rows.select("visit_id", Rows.visit(hive, site, "1 May"));

        VisitSummaryActivity summary = Robolectric.setupActivity(VisitSummaryActivity.class);
        // The page is the HTML last passed to loadDataWithBaseURL on the summary's WebView.
        String page = shadowOf((WebView) summary.findViewById(R.id.web_view_fragment)).getLastLoadDataWithBaseURL().data;

        assertTrue(page.contains("Site: <b>Orchard</b>"));
        assertTrue(page.contains("Forage: <b>Heather</b>"));
        assertTrue(page.contains("Hive: A1"));
        assertTrue(page.contains("<h2>1 May</h2>"));
        // Temper is shown as its stored value 2, not as slider progress. The texts "true" and
        // "false" read as Yes and No, and empty frames or notes are replaced by placeholder text.
        assertTrue(page.contains("Colony Temper: <b>2</b>"));
        assertTrue(page.contains("Is Pollen Going In: <b>Yes</b>"));
        assertTrue(page.contains("Eggs Present: <b>No</b>"));
        assertTrue(page.contains("Frames of Stores: <b>No Frames Given</b>"));
        assertTrue(page.contains("Origin/Strain: <b>Buckfast</b>"));
        assertTrue(page.contains("No Hive Notes"));
        assertTrue(page.contains("No Visit Notes"));
    }

    @Test
    public void summaryOfAMissingVisitEnds() {
        // No visit exists, so the stored id 99 matches no row; the summary must show a toast and
        // finish.
        Rows.select("visit_id", 99);

        VisitSummaryActivity summary = Robolectric.setupActivity(VisitSummaryActivity.class);

        assertEquals("Unable to find Visit for Summary Screen.", ShadowToast.getTextOfLatestToast());
        assertTrue(summary.isFinishing());
    }
}
