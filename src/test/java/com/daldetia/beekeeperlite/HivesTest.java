/*
 * Covers the hive screens. HiveTablesActivity lists only the hives of the site id stored in
 * preferences, opens the visits or the editor from a row, and refreshes after an add returns
 * RESULT_OK. AddHiveActivity and EditHiveActivity require an identifier and save rows with or
 * without a location. The answer to the location permission request is stored in preferences, and
 * deleting hives also deletes their visits. Device fixes are set up with SitesTest.giveLocation.
 */
package com.daldetia.beekeeperlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The hives table of the chosen site, adding, editing and deleting hives. */
@RunWith(RobolectricTestRunner.class)
public class HivesTest {

    @Test
    public void tableListsTheChosenSitesHivesAndOpensTheChosenHivesVisits() {
        long orchard = Rows.site("Orchard", "", "");
        Rows.hive(orchard, "B2", "", "");
        // B2 is inserted before A1, yet A1 is row 0, so the list is not in insertion order.
        long a1 = Rows.hive(orchard, "A1", "", "");
        // C3 belongs to another site and must not appear, which checks the filter on site_id.
        Rows.hive(Rows.site("Heath", "", ""), "C3", "", "");
        Rows.select("site_id", orchard);
        // A leftover visit_id is stored so the test can check that choosing a hive removes it.
        Rows.select("visit_id", 7);

        HiveTablesActivity table = Robolectric.setupActivity(HiveTablesActivity.class);
        ListView list = (ListView) table.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        // Column 1 of the list's cursor holds the hive identifier.
        assertEquals("A1", ((Cursor) list.getItemAtPosition(0)).getString(1));

        shadowOf(list).performItemClick(0);
        // Clicking stores the hive's id and drops visit_id before opening the visits table.
        assertEquals(a1, Rows.prefs().getInt("hive_id", -1));
        assertFalse(Rows.prefs().contains("visit_id"));
        assertEquals(VisitTablesActivity.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());

        ((Toolbar) table.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add_hive, 0);
        ShadowActivity.IntentForResult add = shadowOf(table).getNextStartedActivityForResult();
        assertEquals(AddHiveActivity.class.getName(), add.intent.getComponent().getClassName());
        // The row is inserted directly, as if the add screen had saved it. Receiving RESULT_OK
        // then makes the table query again, giving a count of 3.
        Rows.hive(orchard, "D4", "", "");
        shadowOf(table).receiveResult(add.intent, Activity.RESULT_OK, null);
        assertEquals(3, list.getCount());
    }

    @Test
    public void addHiveWithAndWithoutALocationFix() {
        long orchard = Rows.site("Orchard", "", "");
        Rows.select("site_id", orchard);
        AddHiveActivity add = Robolectric.setupActivity(AddHiveActivity.class);
        Rows.idle();
        add.findViewById(R.id.saveButton).performClick();
        // An empty identifier shows an error on the field and writes no row.
        assertEquals("Identifier required!", ((EditText) add.findViewById(R.id.identifier)).getError());
        assertEquals(0, Rows.count("hives", null));

        Rows.type(add, R.id.identifier, "A1");
        Rows.type(add, R.id.supers, "3");
        add.findViewById(R.id.saveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Ids 1 and 2 are the first two rows of this test's empty hives table.
        assertEquals(String.valueOf(orchard), Rows.value("hives", 1, "site_id"));
        assertEquals("3", Rows.value("hives", 1, "supers"));
        // With the box left unticked, the row is marked "false".
        assertEquals("false", Rows.value("hives", 1, "location"));

        // The fix is set up before the screen starts, so the box can be enabled once the location
        // client connects.
        SitesTest.giveLocation(52.25, 1.5);
        add = Robolectric.setupActivity(AddHiveActivity.class);
        Rows.idle();
        Rows.type(add, R.id.identifier, "B2");
        add.findViewById(R.id.hive_location).performClick();
        add.findViewById(R.id.saveButton).performClick();
        assertEquals("true", Rows.value("hives", 2, "location"));
        // Coordinates are stored as text. For example, 52.25 becomes "52.25".
        assertEquals("52.25", Rows.value("hives", 2, "latitude"));
        assertEquals("1.5", Rows.value("hives", 2, "longitude"));

        // The fix is lost after the box was enabled.
        add = Robolectric.setupActivity(AddHiveActivity.class);
        Rows.idle();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Removing the last known location after setup leaves the box enabled but with no fix
        // behind it. Clicking then takes the no-fix path, which unticks and disables the box.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        CheckBox box = (CheckBox) add.findViewById(R.id.hive_location);
        box.performClick();
        assertEquals("Unable to get a Location, coordinates will not be saved!", ShadowToast.getTextOfLatestToast());
        assertFalse(box.isChecked() || box.isEnabled());
    }

    @Test
    public void editHiveLoadsTheRowAndSavesChanges() {
        long hive = Rows.hive(Rows.site("Orchard", "", ""), "A1", "", "");
        Rows.select("hive_id", hive);

        EditHiveActivity edit = Robolectric.setupActivity(EditHiveActivity.class);
        assertEquals("A1", ((EditText) edit.findViewById(R.id.identifier)).getText().toString());
        assertEquals("National", ((EditText) edit.findViewById(R.id.hive_type)).getText().toString());

        // A cleared identifier blocks the save and leaves the stored row unchanged.
        Rows.type(edit, R.id.identifier, "");
        edit.findViewById(R.id.saveButton).performClick();
        assertNotNull(((EditText) edit.findViewById(R.id.identifier)).getError());
        assertEquals("A1", Rows.value("hives", hive, "identifier"));

        Rows.type(edit, R.id.identifier, "A1 swarm");
        Rows.type(edit, R.id.supers, "4");
        edit.findViewById(R.id.saveButton).performClick();
        assertEquals("A1 swarm", Rows.value("hives", hive, "identifier"));
        assertEquals("4", Rows.value("hives", hive, "supers"));
        // RESULT_OK is set only by the save that succeeded.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void locationPermissionAnswerIsStored() {
        long hive = Rows.hive(Rows.site("Orchard", "", ""), "A1", "", "");
        Rows.select("hive_id", hive);
        EditHiveActivity edit = Robolectric.setupActivity(EditHiveActivity.class);

        // Without permission, ticking the box asks for permissions instead of reading a fix. Fine
        // location is first in the request.
        edit.findViewById(R.id.hive_location).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(edit).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // Calling the callback directly stands for the user's answer. A denial is written as
        // false.
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The default is true, so the assert fails if the key was never written.
        assertFalse(Rows.prefs().getBoolean(MainActivity.LOCATION_PERMISSIONS_GIVEN, true));

        SitesTest.giveLocation(52.25, 1.5);
        // giveLocation runs before the grant, so a fix is available. The save that follows stores
        // its latitude.
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Rows.prefs().getBoolean(MainActivity.LOCATION_PERMISSIONS_GIVEN, false));
        edit.findViewById(R.id.saveButton).performClick();
        assertEquals("52.25", Rows.value("hives", hive, "latitude"));
    }

    @Test
    public void deletingAHiveTakesItsVisitsAndDeleteAllTakesTheSitesHives() {
        long orchard = Rows.site("Orchard", "", "");
        long heath = Rows.site("Heath", "", "");
        long a1 = Rows.hive(orchard, "A1", "", "");
        long b2 = Rows.hive(orchard, "B2", "", "");
        Rows.visit(a1, orchard, "1 May");
        Rows.visit(b2, orchard, "2 May");
        Rows.visit(Rows.hive(heath, "C3", "", ""), heath, "3 May");
        Rows.select("site_id", orchard);

        HiveTablesActivity table = Robolectric.setupActivity(HiveTablesActivity.class);
        // The third argument picks the long-press option. As the asserts show, 0 opens the editor
        // and 1 leads to a delete confirmation.
        Rows.longPress(table, 0, 0);
        assertEquals(a1, Rows.prefs().getInt("hive_id", -1));
        assertEquals(EditHiveActivity.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());

        // Row 0 is still A1, because the editor was only started and changed nothing.
        Rows.longPress(table, 0, 1);
        Rows.confirm();
        assertEquals("Hive Deleted!", ShadowToast.getTextOfLatestToast());
        // The sum is zero only if both the hive and every visit of that hive are gone.
        assertEquals(0, Rows.count("hives", "_id = " + a1) + Rows.count("visits", "hive_id = " + a1));
        assertEquals(1, Rows.count("visits", "hive_id = " + b2));

        ((Toolbar) table.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.delete_all_hives, 0);
        Rows.confirm();
        assertEquals(0, Rows.count("hives", "site_id = " + orchard) + Rows.count("visits", "site_id = " + orchard));
        assertEquals(1, Rows.count("hives", null));
        assertEquals(1, Rows.count("visits", null));
        assertEquals(0, ((ListView) table.findViewById(android.R.id.list)).getCount());
    }
}
