/*
 * Runs BackupActivity under Robolectric against rows inserted with the Rows helper. The first test
 * builds a backup from two sites, two hives and two visits. It checks how the JSON is nested, that
 * the two menu items swap visibility, and the share chooser intent. The second test checks that an
 * empty database only produces a toast.
 */
package com.daldetia.beekeeperlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The nested JSON backup and its share chooser. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Test
    public void backupNestsVisitsInHivesInSitesAndIsOfferedAsText() throws Exception {
        // Heath has no hives, so the test can check that a site with no children has no "hives"
        // key at all, rather than an empty array.
        long heath = Rows.site("Heath", "", "");
        long orchard = Rows.site("Orchard", "51.5", "-0.12");
        long a1 = Rows.hive(orchard, "A1", "", "");
        Rows.visit(a1, orchard, "1 May");
        Rows.visit(a1, orchard, "2 May");
        // B2 has no visits, which checks the same rule one level down.
        Rows.hive(orchard, "B2", "", "");

        BackupActivity backup = Robolectric.setupActivity(BackupActivity.class);
        // Lets work queued on the main looper run before the toolbar and menu are read.
        Rows.idle();
        Toolbar toolbar = (Toolbar) backup.findViewById(R.id.backup_toolbar);
        assertEquals("Backup Data for Export", toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        // Send is hidden until a backup has been generated.
        assertFalse(menu.findItem(R.id.send_to_email).isVisible());
        menu.performIdentifierAction(R.id.generate_backup, 0);

        String text = ((TextView) backup.findViewById(R.id.json_view)).getText().toString();
        JSONArray sites = new JSONArray(text);
        assertEquals(2, sites.length());
        assertEquals("Heath", sites.getJSONObject(0).getString("name"));
        assertFalse(sites.getJSONObject(0).has("hives"));
        JSONObject site = sites.getJSONObject(1);
        assertEquals("51.5", site.getString("latitude"));
        JSONArray hives = site.getJSONArray("hives");
        assertEquals(2, hives.length());
        assertEquals("A1", hives.getJSONObject(0).getString("identifier"));
        // The test never passes hive_type or strain, so these check the values the inserted rows
        // carry by default.
        assertEquals("National", hives.getJSONObject(0).getString("hive_type"));
        JSONArray visits = hives.getJSONObject(0).getJSONArray("visits");
        assertEquals("2 May", visits.getJSONObject(1).getString("visitDate"));
        assertEquals("Buckfast", visits.getJSONObject(1).getString("strain"));
        assertFalse(hives.getJSONObject(1).has("visits"));
        // After generating, Send appears and Generate is hidden.
        assertTrue(menu.findItem(R.id.send_to_email).isVisible());
        assertFalse(menu.findItem(R.id.generate_backup).isVisible());

        menu.performIdentifierAction(R.id.send_to_email, 0);
        Intent chooser = shadowOf(backup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Beekeeper Lite Backup "));
        // Both sides are parsed and printed again, so a difference in whitespace in the shared
        // text does not fail the comparison.
        assertEquals(sites.toString(), new JSONArray(send.getStringExtra(Intent.EXTRA_TEXT)).toString());
    }

    @Test
    public void emptyDatabaseHasNothingToBackUp() {
        BackupActivity backup = Robolectric.setupActivity(BackupActivity.class);
        Rows.idle();
        ((Toolbar) backup.findViewById(R.id.backup_toolbar)).getMenu().performIdentifierAction(R.id.generate_backup, 0);

        // Generating with no rows shows this toast instead of building JSON.
        assertEquals("No information found to backup!", ShadowToast.getTextOfLatestToast());
    }
}
