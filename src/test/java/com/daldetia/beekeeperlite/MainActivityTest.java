package com.daldetia.beekeeperlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startClearsSelectionsAndLabelsOpenTheirScreens() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        sp.edit().putInt("site_id", 3).putInt("hive_id", 4).putInt("visit_id", 5).commit();

        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        assertFalse(sp.contains("site_id"));
        assertFalse(sp.contains("hive_id"));
        assertFalse(sp.contains("visit_id"));
        main.findViewById(R.id.intro_label).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
    }
}
