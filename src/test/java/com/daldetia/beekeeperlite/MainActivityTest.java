/*
 * Robolectric tests of the launcher screen. Each test seeds the default preferences or the
 * database through Rows, builds MainActivity, and then drives its labels, toolbar menu, dialogs
 * and activity results. It checks which screen was started, which toast appeared and what the
 * preferences or rows hold afterwards. The location test needs its steps in order: it reuses one
 * settings intent for several results and a second activity.
 */
package com.daldetia.beekeeperlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each call sees only what
     * was started since the last one. If nothing was started, getComponent on the null intent
     * throws a NullPointerException.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startClearsSelectionsAndLabelsOpenTheirScreens() {
        // Stores three selections so the test can show that setting up the main screen removes all
        // of them.
        Rows.prefs().edit().putInt("site_id", 3).putInt("hive_id", 4).putInt("visit_id", 5).commit();

        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        // The single assertFalse fails if any one of the three keys is still present after setup.
        assertFalse(Rows.prefs().contains("site_id") || Rows.prefs().contains("hive_id") || Rows.prefs().contains("visit_id"));
        assertEquals("Test Advertisement", ((TextView) main.findViewById(R.id.ad_fragment)).getText().toString());
        // Each click is followed by started(), which pops that click's intent, so each assertion
        // sees only the screen opened by the click just before it.
        main.findViewById(R.id.intro_label).performClick();
        assertEquals(IntroActivity.class.getName(), started(main));
        main.findViewById(R.id.data_tables_label).performClick();
        assertEquals(SiteTablesActivity.class.getName(), started(main));
        main.findViewById(R.id.move_hive_label).performClick();
        assertEquals(HiveSwapActivity.class.getName(), started(main));
        main.findViewById(R.id.contact_label).performClick();
        assertEquals(ContactActivity.class.getName(), started(main));
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.backup_data_to_json, 0);
        assertEquals(BackupActivity.class.getName(), started(main));

        // A separate IntroActivity is set up only to check that its toolbar title is the
        // introduction string resource.
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        assertEquals(intro.getString(R.string.introduction), ((Toolbar) intro.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void mapOpensOnlyOnceConnected() {
        // Only create() runs, so the activity has not been started or resumed. At this point a
        // click on the map label must show the toast and start nothing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        main.findViewById(R.id.map_label).performClick();
        assertEquals("Unable to Show Map as Google APIs are still loading or missing.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Starting and resuming, then idling the main looper, runs the queued connection callback.
        // After that the availability flag is true and the same click opens ShowMapActivity.
        controller.start().resume();
        Rows.idle();
        assertTrue(Rows.prefs().getBoolean("GoogleMapsApiAvailable", false));
        main.findViewById(R.id.map_label).performClick();
        assertEquals(ShowMapActivity.class.getName(), started(main));

        // The suspension callback is called directly with cause 1. Reading with a default of true
        // means the assertion passes only if the key was written as false, not merely removed.
        main.onConnectionSuspended(1);
        assertFalse(Rows.prefs().getBoolean("GoogleMapsApiAvailable", true));
    }

    @Test
    public void locationSettingsAreResolvedThroughTheSystemSettings() {
        // With the GPS provider enabled, the first activity's check succeeds once the looper is
        // idled, and the flag is stored as true.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.setupActivity(MainActivity.class);
        Rows.idle();
        assertTrue(Rows.prefs().getBoolean("LocationSettingsActive", false));

        // With location switched off, a second activity starts the system location settings screen
        // for a result.
        shadowOf(lm).setLocationEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Rows.idle();
        ShadowActivity.IntentForResult resolution = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.intent.getAction());

        // A cancelled result gives the toast and writes the flag as false; the default of true
        // makes a missing key fail the check.
        shadowOf(main).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Without Location Services we cannot save location information.", ShadowToast.getTextOfLatestToast());
        assertFalse(Rows.prefs().getBoolean("LocationSettingsActive", true));

        // An OK result sets the flag. Cancelling the dialog shown at that point and then
        // destroying the activity must leave the process alive.
        shadowOf(main).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        assertTrue(Rows.prefs().getBoolean("LocationSettingsActive", false));
        ShadowDialog.getLatestDialog().cancel();
        controller.pause().stop().destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // A new activity that receives OK shows a dialog. Confirming it finishes the activity, and
        // destroying the activity then kills the process.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(main).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Rows.confirm();
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void oldPhotoLinksAreClearedOnceTheUserAgrees() {
        long site = Rows.insert("sites", "name", "Orchard", "notes", "", "photo", "content://media/1");
        Rows.insert("hives", "site_id", "1", "photo", "content://media/2");
        Rows.insert("visits", "hive_id", "1", "site_id", "1", "photo", "content://media/3");

        Robolectric.setupActivity(MainActivity.class);
        // Setting up the main screen shows a dialog about the links; confirm presses its positive
        // button and idles the looper.
        Rows.confirm();

        assertEquals("Photo links were removed.", ShadowToast.getTextOfLatestToast());
        assertEquals("", Rows.value("sites", site, "photo"));
        // Adding the two counts checks both tables at once: a sum of 0 means neither kept a
        // non-empty photo.
        assertEquals(0, Rows.count("hives", "photo != ''") + Rows.count("visits", "photo != ''"));
    }
}
