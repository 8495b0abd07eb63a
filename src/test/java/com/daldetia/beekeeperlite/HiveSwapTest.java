/*
 * Moves a hive and its visits from one site to another through HiveSwapActivity. The first test
 * shows that pressing Move without ticking the confirm box moves nothing. After ticking, A1 and
 * its visit move to Heath while B2 and its visit stay at Orchard. The second test shows that with
 * only one site the screen finishes during setup.
 */
package com.daldetia.beekeeperlite;

import static org.junit.Assert.*;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Moving a hive and its visits to another site. */
@RunWith(RobolectricTestRunner.class)
public class HiveSwapTest {

    @Test
    public void hiveAndItsVisitsMoveOnlyOnceConfirmed() {
        long orchard = Rows.site("Orchard", "", "");
        long heath = Rows.site("Heath", "", "");
        long a1 = Rows.hive(orchard, "A1", "", "");
        Rows.visit(a1, orchard, "1 May");
        long b2 = Rows.hive(orchard, "B2", "", "");
        Rows.visit(b2, orchard, "2 May");

        HiveSwapActivity swap = Robolectric.setupActivity(HiveSwapActivity.class);
        Rows.idle();
        Rows.press(swap, R.string.move);
        assertEquals("Confirm the Move by Checking the Box.", ShadowToast.getTextOfLatestToast());
        // Both hives are still at Orchard, which proves the unconfirmed press changed nothing.
        assertEquals(2, Rows.count("hives", "site_id = " + orchard));

        ((CheckBox) swap.findViewById(R.id.confirm_box)).performClick();
        Rows.press(swap, R.string.move);
        assertEquals("Move Action Completed.", ShadowToast.getTextOfLatestToast());
        assertTrue(swap.isFinishing());
        // A1 and Heath are the hive and target site the screen selects before the user picks
        // anything.
        assertEquals(String.valueOf(heath), Rows.value("hives", a1, "site_id"));
        assertEquals(1, Rows.count("visits", "hive_id = " + a1 + " AND site_id = " + heath));
        assertEquals(String.valueOf(orchard), Rows.value("hives", b2, "site_id"));
        // Only B2's visit is left at Orchard, so A1's visit moved together with the hive.
        assertEquals(1, Rows.count("visits", "site_id = " + orchard));
    }

    @Test
    public void oneSiteEndsTheScreen() {
        Rows.site("Orchard", "", "");

        HiveSwapActivity swap = Robolectric.setupActivity(HiveSwapActivity.class);

        // With one site there is nowhere to move a hive, so setup alone finishes the screen.
        assertEquals("Only One Site Found.", ShadowToast.getTextOfLatestToast());
        assertTrue(swap.isFinishing());
    }
}
