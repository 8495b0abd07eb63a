/*
 * Every database helper opens its own writable connection through MyDB and closes it before it
 * returns, so tests can call them between activity steps without holding a connection open.
 * Selections are stored as ints in the default preferences with commit, so an activity built on
 * the next line reads them. The view helpers find widgets by id or by button text and click them.
 * idle and confirm run the main looper, so work queued by a click is finished before the caller's
 * next assertion.
 */
package com.daldetia.beekeeperlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** Test rows in the app's own database, the stored selections, and a row's long-press menu. */
final class Rows {

    /**
     * Each call builds a new MyDB on the test application; the caller owns the returned connection
     * and must close it.
     */
    static SQLiteDatabase db() {
        return new MyDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /**
     * Arguments alternate column and value, and every value is stored as a string. An odd count
     * reads past the end and throws ArrayIndexOutOfBoundsException. The returned row id is -1 if
     * SQLite rejects the insert.
     */
    static long insert(String table, String... columnsAndValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            cv.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        SQLiteDatabase db = db();
        long id = db.insert(table, null, cv);
        db.close();
        return id;
    }

    /**
     * The location column is "true" exactly when latitude is non-empty. For example, site("Heath",
     * "", "") stores location "false", forage "Heather", notes "Heath notes" and an empty photo.
     */
    static long site(String name, String latitude, String longitude) {
        return insert("sites", "name", name, "forage", "Heather", "location", String.valueOf(!latitude.isEmpty()),
                "latitude", latitude, "longitude", longitude, "notes", name + " notes", "photo", "");
    }

    /**
     * Uses the same location rule as site, with a fixed type, two supers, empty notes and no
     * photo.
     */
    static long hive(long siteId, String identifier, String latitude, String longitude) {
        return insert("hives", "site_id", String.valueOf(siteId), "identifier", identifier,
                "location", String.valueOf(!latitude.isEmpty()), "latitude", latitude, "longitude", longitude,
                "type", "National", "supers", "2", "notes", "", "photo", "");
    }

    /**
     * Every visit gets the same values: activity 3, temper 2, color 4, frames empty, and yes/no
     * fields stored as the text "true" or "false". VisitsTest checks the edit screen's sliders and
     * the summary page against these values.
     */
    static long visit(long hiveId, long siteId, String date) {
        return insert("visits", "hive_id", String.valueOf(hiveId), "site_id", String.valueOf(siteId), "visitDate", date,
                "activity", "3", "pollen", "true", "temper", "2", "eggs", "false", "brood", "true", "sealed", "false",
                "honey", "true", "frames", "", "queen", "true", "origin", "Buckfast", "marked", "false", "color", "4",
                "pests", "false", "diseases", "false", "disorders", "true", "notes", "", "photo", "");
    }

    /**
     * where is a raw SQL selection with no bound arguments; null counts every row.
     */
    static long count(String table, String where) {
        SQLiteDatabase db = db();
        long n = DatabaseUtils.queryNumEntries(db, table, where);
        db.close();
        return n;
    }

    /**
     * Only the id is bound, and table and column are pasted into the SQL. The result is null when
     * no row has that _id, which the tests use to prove a row was deleted.
     */
    static String value(String table, long id, String column) {
        SQLiteDatabase db = db();
        Cursor c = db.rawQuery("SELECT " + column + " FROM " + table + " WHERE _id = ?", new String[]{String.valueOf(id)});
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return v;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The id is narrowed to int to match how the selections are read back with getInt. commit
     * writes synchronously, so the next activity sees the value.
     */
    static void select(String key, long id) {
        prefs().edit().putInt(key, (int) id).commit();
    }

    /** Long-presses the list's row at position and picks item (0 edit, 1 delete) from its menu. */
    static void longPress(Activity activity, int position, int item) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // populateItems makes the ListView create its child rows; without it getChildAt(position)
        // returns null.
        shadowOf(list).populateItems();
        list.getChildAt(position).performLongClick();
        // The long press opens an alert dialog listing the row's actions, which is the latest
        // dialog at this point.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Clicks the button whose text is the string text, as its android:onClick names. */
    static void press(Activity activity, int text) {
        // findViewsWithText matches case-insensitive substrings, so the loop re-checks for a
        // Button whose text equals the string exactly and clicks the first such button. If there
        // is none, the AssertionError fails the test.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(activity.getString(text))) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("No button " + activity.getString(text));
    }

    /** Runs what waits on the main looper: Play services' answers and dialog button clicks. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button of the latest dialog, a framework or a support one. */
    static void confirm() {
        // Casts to the framework AlertDialog when it is one, and otherwise to the support
        // AlertDialog. Any other dialog type throws ClassCastException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button positive = dialog instanceof AlertDialog
                ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        positive.performClick();
        // Idling after the click lets the listener's queued work, such as a toast or a list
        // refresh, finish before the caller asserts.
        idle();
    }
}
