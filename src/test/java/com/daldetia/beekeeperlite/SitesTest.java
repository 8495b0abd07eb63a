/*
 * Robolectric tests of the sites screens: the table, adding, editing and deleting sites, and how a
 * row shows or drops its photo. Each test seeds rows and selections through Rows, sets up an
 * activity, acts on its views, menu or list, and reads the database back. giveLocation prepares
 * the permission and the last GPS fix that the add screen's location box needs. It is called
 * before that screen is set up.
 */
package com.daldetia.beekeeperlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The sites table, adding, editing and deleting sites. */
@RunWith(RobolectricTestRunner.class)
public class SitesTest {

    static void giveLocation(double latitude, double longitude) {
        // Grants fine location and gives the GPS provider a last known fix at the given
        // coordinates, with its time set to 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(1);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Toolbar menu items have no view to click, so they are fired by their id.
     */
    private static void menu(Activity activity, int item) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void tableListsSitesByNameAndOpensTheChosenSitesHives() {
        Rows.site("Orchard", "", "");
        long heath = Rows.site("Heath", "", "");
        // A stale hive selection, which choosing a site must remove.
        Rows.select("hive_id", 9);

        SiteTablesActivity table = Robolectric.setupActivity(SiteTablesActivity.class);
        ListView list = (ListView) table.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        // Heath was inserted second but is at position 0, so the rows are sorted by name. Column 1
        // of the cursor holds the name.
        assertEquals("Heath", ((Cursor) list.getItemAtPosition(0)).getString(1));

        shadowOf(list).performItemClick(0);
        assertEquals(heath, Rows.prefs().getInt("site_id", -1));
        assertFalse(Rows.prefs().contains("hive_id"));
        assertEquals(HiveTablesActivity.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());

        // After the add screen is opened for a result, the test inserts Meadow itself and returns
        // RESULT_OK. The count going from 2 to 3 shows the table re-queries on that result.
        menu(table, R.id.add_site);
        ShadowActivity.IntentForResult add = shadowOf(table).getNextStartedActivityForResult();
        assertEquals(AddSiteActivity.class.getName(), add.intent.getComponent().getClassName());
        Rows.site("Meadow", "", "");
        shadowOf(table).receiveResult(add.intent, Activity.RESULT_OK, null);
        assertEquals(3, list.getCount());
    }

    @Test
    public void addSiteWithAndWithoutALocationFix() {
        // Saving with an empty name sets the field's error and keeps the screen open. The location
        // box is disabled because no permission or fix exists yet.
        AddSiteActivity add = Robolectric.setupActivity(AddSiteActivity.class);
        Rows.idle();
        add.findViewById(R.id.saveButton).performClick();
        assertEquals("Name Required!", ((EditText) add.findViewById(R.id.name)).getError());
        assertFalse(add.isFinishing());
        assertFalse(add.findViewById(R.id.location).isEnabled());

        Rows.type(add, R.id.name, "Orchard");
        Rows.type(add, R.id.site_notes, "South wall");
        add.findViewById(R.id.saveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The first save into the empty table is row 1. The unchecked box is stored as the text
        // "false", and the photo as an empty string.
        assertEquals("false", Rows.value("sites", 1, "location"));
        assertEquals("South wall", Rows.value("sites", 1, "notes"));
        assertEquals("", Rows.value("sites", 1, "photo"));

        // With a fix available, Heath becomes row 2. Ticking the box stores the fix's coordinates
        // as text, and the untouched notes as an empty string.
        giveLocation(51.5, -0.12);
        add = Robolectric.setupActivity(AddSiteActivity.class);
        Rows.idle();
        Rows.type(add, R.id.name, "Heath");
        add.findViewById(R.id.location).performClick();
        add.findViewById(R.id.saveButton).performClick();
        assertEquals("true", Rows.value("sites", 2, "location"));
        assertEquals("51.5", Rows.value("sites", 2, "latitude"));
        assertEquals("-0.12", Rows.value("sites", 2, "longitude"));
        assertEquals("", Rows.value("sites", 2, "notes"));
    }

    @Test
    public void editSiteLoadsTheRowAndSavesChanges() {
        // Only created, with no site_id stored; the edit screen finishes itself.
        EditSiteActivity none = Robolectric.buildActivity(EditSiteActivity.class).create().get();
        Rows.idle();
        assertTrue(none.isFinishing());

        long site = Rows.insert("sites", "name", "Orchard", "forage", "Heather", "location", "false",
                "latitude", "", "longitude", "", "notes", "", "photo", "content://media/1");
        Rows.select("site_id", site);

        EditSiteActivity edit = Robolectric.setupActivity(EditSiteActivity.class);
        assertEquals("Orchard", ((EditText) edit.findViewById(R.id.name)).getText().toString());
        assertEquals("Heather", ((EditText) edit.findViewById(R.id.forage)).getText().toString());
        assertFalse(((CheckBox) edit.findViewById(R.id.location)).isChecked());

        // An empty name shows an error and leaves the stored row unchanged.
        Rows.type(edit, R.id.name, "");
        edit.findViewById(R.id.saveButton).performClick();
        assertNotNull(((EditText) edit.findViewById(R.id.name)).getError());
        assertEquals("Orchard", Rows.value("sites", site, "name"));

        Rows.type(edit, R.id.name, "Old Orchard");
        Rows.type(edit, R.id.forage, "Apple");
        edit.findViewById(R.id.saveButton).performClick();
        assertEquals("Old Orchard", Rows.value("sites", site, "name"));
        assertEquals("Apple", Rows.value("sites", site, "forage"));
        // The photo link, which has no field on the form, survives the save.
        assertEquals("content://media/1", Rows.value("sites", site, "photo"));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void deletingASiteTakesOnlyItsHivesAndVisits() {
        long orchard = Rows.site("Orchard", "", "");
        long heath = Rows.site("Heath", "", "");
        Rows.visit(Rows.hive(orchard, "A1", "", ""), orchard, "1 May");
        Rows.visit(Rows.hive(heath, "B1", "", ""), heath, "2 May");

        SiteTablesActivity table = Robolectric.setupActivity(SiteTablesActivity.class);
        // Position 1 is Orchard because the list is sorted by name (Heath, Orchard). Menu item 0
        // selects the site and opens the edit screen.
        Rows.longPress(table, 1, 0);
        assertEquals(orchard, Rows.prefs().getInt("site_id", -1));
        assertEquals(EditSiteActivity.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());

        // Menu item 1 asks for confirmation. Afterwards only Orchard's hive and visit are gone,
        // and Heath's remain.
        Rows.longPress(table, 1, 1);
        Rows.confirm();
        assertEquals("Site Deleted!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Rows.count("sites", null));
        assertEquals(0, Rows.count("hives", "site_id = " + orchard));
        assertEquals(0, Rows.count("visits", "site_id = " + orchard));
        assertEquals(1, Rows.count("hives", "site_id = " + heath));
        assertEquals(1, Rows.count("visits", "site_id = " + heath));

        // Deleting all sites empties all three tables and the visible list.
        menu(table, R.id.delete_all_sites);
        Rows.confirm();
        assertEquals(0, Rows.count("sites", null) + Rows.count("hives", null) + Rows.count("visits", null));
        assertEquals(0, ((ListView) table.findViewById(android.R.id.list)).getCount());
        // After the tables are emptied, the next site and hive both get id 1 again.
        assertEquals(1, Rows.site("Meadow", "", ""));
        assertEquals(1, Rows.hive(1, "C1", "", ""));
    }

    @Test
    public void aRowShowsItsPhotoAndClosesItsStreamsAndARecycledRowDropsIt() {
        Rows.insert("sites", "name", "Heath", "notes", "", "photo", "content://media/1");
        Rows.insert("sites", "name", "Orchard", "notes", "", "photo", "");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final int[] open = {0};
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.parse("content://media/1"), () -> {
            open[0]++;
            return new ByteArrayInputStream(png.toByteArray()) {
                @Override
                public void close() {
                    open[0]--;
                }
            };
        });

        ListView list = (ListView) Robolectric.setupActivity(SiteTablesActivity.class).findViewById(android.R.id.list);
        // Building row 0 (Heath, first by name) from scratch shows a bitmap. A counter back at 0
        // means every stream opened for it was closed.
        View row = list.getAdapter().getView(0, null, list);
        ImageView image = (ImageView) row.findViewById(R.id.row_image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertEquals(0, open[0]);

        // Reusing that row view for Orchard, which has no photo, must remove the bitmap so the
        // recycled row does not keep Heath's image.
        list.getAdapter().getView(1, row, list);
        assertFalse(image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aRowWhosePhotoCannotBeOpenedHasItsLinkCleared() {
        // A file URI that cannot be opened must produce a toast naming the site and have its link
        // cleared.
        long site = Rows.insert("sites", "name", "Orchard", "notes", "", "photo", "file:///nowhere/hive.jpg");

        Robolectric.setupActivity(SiteTablesActivity.class);

        assertEquals("The Image for Orchard could not be found.", ShadowToast.getTextOfLatestToast());
        assertEquals("", Rows.value("sites", site, "photo"));
    }
}
