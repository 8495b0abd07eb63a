/*
 * Sites and hives with both coordinates must appear as markers, rows with empty coordinates must
 * be left off, and with nothing located the screen must show a toast. The map fragment's view is
 * read as a TextView whose text lists each marker and the centre.
 */
package com.daldetia.beekeeperlite;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The map of sites and hives saved with a location. */
@RunWith(RobolectricTestRunner.class)
public class ShowMapTest {

    @Test
    public void locatedSitesAndHivesGetAMarkerEach() {
        long orchard = Rows.site("Orchard", "51.5", "-0.12");
        Rows.site("Heath", "52.5", "0.12");
        // Meadow has location "true" but empty coordinates, so like hive B2 it must not get a
        // marker.
        Rows.insert("sites", "name", "Meadow", "location", "true", "latitude", "", "longitude", "");
        Rows.hive(orchard, "A1", "51.0", "-0.5");
        Rows.hive(orchard, "B2", "", "");

        ShowMapActivity map = Robolectric.setupActivity(ShowMapActivity.class);
        Rows.idle();
        String shown = ((TextView) map.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();

        assertTrue(shown, shown.contains("Orchard: 51.5, -0.12"));
        assertTrue(shown, shown.contains("Heath: 52.5, 0.12"));
        assertTrue(shown, shown.contains("A1: 51.0, -0.5"));
        assertFalse(shown, shown.contains("Meadow") || shown.contains("B2"));
        // 51.666 matches the mean of the three located latitudes, (51.5 + 52.5 + 51.0) / 3 =
        // 51.666....
        assertTrue(shown, shown.startsWith("Centred on 51.666"));
    }

    @Test
    public void noSavedLocationGivesAToast() {
        Rows.site("Meadow", "", "");

        Robolectric.setupActivity(ShowMapActivity.class);
        Rows.idle();

        assertEquals("No Sites or Hives have a saved location to show.", ShadowToast.getTextOfLatestToast());
    }
}
