/*
 * Shows one inspection visit as an HTML page in a WebView. The visit id is read from the default
 * shared preferences under visit_id and the visit row is loaded. Its site_id and hive_id columns
 * then select the matching site and hive rows. Empty text fields are replaced by placeholder
 * phrases and flag fields become Yes or No, and everything is joined into one HTML string that is
 * loaded into the WebView. If the visit, site or hive row is missing, a toast is shown and the
 * activity is finished.
 */
package com.daldetia.beekeeperlite;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

public class VisitSummaryActivity extends AppCompatActivity {

    /**
     * Read-only handle opened in onCreate and closed in onDestroy; the cursors taken from it are
     * closed before onCreate ends.
     */
    private SQLiteDatabase db;
    /**
     * Filled only in the branch where both the site and the hive rows are found.
     */
    private String htmlString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_fragment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.visitSummary);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavUtils.navigateUpFromSameTask(VisitSummaryActivity.this);
                }
            });
        }

        // Find the WebView by its id in the XML
        WebView webView = (WebView) findViewById(R.id.web_view_fragment);

        if (webView == null) {
            Toast.makeText(this, "Unable to find Web View for Summary Screen.", Toast.LENGTH_SHORT).show();
            this.finish();
        }

        //read the current visit id from shared pref
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(VisitSummaryActivity.this);
        // If no visit id has been saved, 0 is used.
        Integer visit_id = settings.getInt("visit_id", 0);

        db = new MyDB(this).getReadableDatabase();
        //read details from current visit id
        String sql = "SELECT _id, hive_id, site_id, visitDate, activity, pollen, temper, eggs, brood, sealed, " +
                "honey, frames, queen, origin, marked, color, pests, diseases, disorders, notes, photo FROM visits WHERE _id = "
                + visit_id;
        // The getString indexes below depend on this select list: 1 is hive_id, 2 site_id, 3
        // visitDate, 4 activity, 5 pollen, 6 temper, and so on up to 19 notes.
        Cursor visitCursor = db.rawQuery(sql, null);
        visitCursor.moveToFirst();

        // _id is matched, so one row is expected; zero rows means the saved id names no visit. The
        // cursor is closed before returning because the closing code at the end is skipped.
        if (visitCursor.getCount() != 1) {
            Toast.makeText(this, "Unable to find Visit for Summary Screen.", Toast.LENGTH_SHORT).show();
            this.finish();
            visitCursor.close();
            return;
        }

        //get site and hive id for this visit
        String site_id = visitCursor.getString(2);
        String hive_id = visitCursor.getString(1);
        //get the matching details for the site and hive
        Cursor siteCursor = db.rawQuery("SELECT _id, name, forage, notes, photo FROM sites WHERE _id = " + site_id, null);
        // Site columns are _id, name, forage, notes, photo (indexes 0 to 4); hive columns are _id,
        // identifier, supers, type, notes, photo (0 to 5).
        Cursor hiveCursor = db.rawQuery("SELECT _id, identifier, supers, type, notes, photo FROM hives WHERE _id = " + hive_id, null);
        siteCursor.moveToFirst();
        hiveCursor.moveToFirst();

        // Both related rows must exist; a visit whose site or hive row is missing goes to the else
        // branch.
        if (hiveCursor.getCount() == 1 && siteCursor.getCount() == 1) {
            //get details from visit cursor
            String visitDate = visitCursor.getString(3);
            // The three photo strings stay empty, so the page contains no image markup even though
            // img styling is defined.
            String visitPhoto = "", sitePhoto = "", hivePhoto = "";
            // Text columns: an empty string is replaced by a placeholder phrase, so the page never
            // shows a blank value.
            String visitTemper = visitCursor.getString(6).equals("") ? "No Temper Given": visitCursor.getString(6);
            String visitActivity = visitCursor.getString(4).equals("") ? "No Activity Given" : visitCursor.getString(4);
            // Flag columns store the text "true" for yes; any other value, such as "false", is
            // shown as No.
            String visitPollen = visitCursor.getString(5).equals("true") ? "Yes" : "No";
            String visitEggs = visitCursor.getString(7).equals("true") ? "Yes" : "No";
            String visitStages = visitCursor.getString(8).equals("true") ? "Yes" : "No";
            String visitSealed = visitCursor.getString(9).equals("true") ? "Yes" : "No";
            String visitHoney = visitCursor.getString(10).equals("true") ? "Yes" : "No";
            String visitFrames = visitCursor.getString(11).equals("") ? "No Frames Given" : visitCursor.getString(11);
            String visitSeen = visitCursor.getString(12).equals("true") ? "Yes" : "No";
            String visitQueenStrain = visitCursor.getString(13).equals("") ? "No Queen Strain Given" : visitCursor.getString(13);
            String visitQueenMarked = visitCursor.getString(14).equals("true") ? "Yes" : "No";
            // Column 15 is color in the query, but it is shown on the page as the queen's age;
            // column 12, queen, is shown as Queen Seen.
            String visitQueenAge = visitCursor.getString(15).equals("") ? "No Age Added" : visitCursor.getString(15);
            String visitPests = visitCursor.getString(16).equals("true") ? "Yes" : "No";
            String visitDisease = visitCursor.getString(17).equals("true") ? "Yes" : "No";
            String visitDisorders = visitCursor.getString(18).equals("true") ? "Yes" : "No";
            String visitNotes = visitCursor.getString(19).equals("") ? "No Visit Notes" : visitCursor.getString(19);

            String hiveIdentifier = hiveCursor.getString(1).equals("") ? "Identifier Missing" : hiveCursor.getString(1);
            String hiveSupers = hiveCursor.getString(2).equals("") ? "No Supers" : hiveCursor.getString(2);
            String hiveType = hiveCursor.getString(3).equals("") ? "No Hive Type": hiveCursor.getString(3);
            String hiveNotes = hiveCursor.getString(4).equals("") ? "No Hive Notes": hiveCursor.getString(4);

            // Site notes, column 3, are not stored in a variable; their placeholder is chosen
            // inline while the HTML is built.
            String siteName = siteCursor.getString(1).equals("") ? "Site Name Missing" : siteCursor.getString(1);
            String siteForage = siteCursor.getString(2).equals("") ? "No Site Forage Added" : siteCursor.getString(2);

            //build the summary page from the details above
            htmlString =
                    "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>"
                    + "\n<html xmlns='http://www.w3.org/1999/xhtml'>"
                    + "\n<head>"
                    + "\n<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />"
                    + "\n<meta name='viewport' content='width=320' />"
                    + "\n<style type='text/css'>"
                    + "\nbody, td, th {font-family:Arial, Helvetica, sans-serif; font-size: 15px; color:#795548; }"
                    + "\nimg { -webkit-border-radius: 10px; -webkit-box-shadow: 0px 0px 5px 5px rgba(230, 190, 50, 0.7); }"
                    + "\n</style>"
                    + "<title></title>"
                    + "</head>\n"
                    + "<body style='background-color:transparent;'>"
                    + "\n<table width='100%' border='0' cellspacing='2' cellpadding='2'>"
                    + "\n<tr><td><h2>Site: <b>" + siteName + "</b></h2>" + sitePhoto
                    + "\nForage: <b>" + siteForage + "</b>"
                    + "\n<h3>Site Notes:</h3>" + (siteCursor.getString(3).equals("") ? "No Sites Notes" : siteCursor.getString(3))
                    + "</td></tr>"
                    + "\n<tr><td><h2>Hive: "
                    + hiveIdentifier + "</h2>\n"
                    + hivePhoto
                    + "No Of Supers: <b>" + hiveSupers
                    + "</b><br />\nType of Hive: <b>" + hiveType
                    + "</b>\n<h3>Hive Notes:</h3>" + hiveNotes
                    + "</td></tr>"
                    + "\n<tr><td><h2>" + visitDate + "</h2>"
                    + visitPhoto
                    + "\n<h3>Inspection:</h3>\nActivity Amount: <b>" + visitActivity
                    + "</b><br />\nIs Pollen Going In: <b>" + visitPollen
                    + "</b><br />\nColony Temper: <b>" + visitTemper
                    + "</b><br />\nEggs Present: <b>" + visitEggs
                    + "</b><br />\nAll Stages of Brood: <b>" + visitStages
                    + "</b><br />\nSealed Brood: <b>" + visitSealed
                    + "</b><br />\nHoney In Supers: <b>" + visitHoney
                    + "</b><br />\nFrames of Stores: <b>" + visitFrames
                    + "</b><br />"
                    + "\n<h3>Queen Info:</h3>"
                    + "\n<p>Queen Seen: <b>" + visitSeen
                    + "</b><br />\nOrigin/Strain: <b>" + visitQueenStrain
                    + "</b><br />\nQueen Marked: <b>" + visitQueenMarked
                    + "</b><br />\nQueen Age: <b>" + visitQueenAge
                    + "</b><br />"
                    + "\n<h3>PDD:</h3>\nPests Present: <b>" + visitPests
                    + "</b><br />\nDisease Present: <b>" + visitDisease
                    + "</b><br />\nDisorders Present: <b>" + visitDisorders
                    + "</b><br />"
                    + "\n<h3>Additional Notes:</h3>" + visitNotes + "</td></tr></table>"
                    + "</body></html>";
        } else {
            // Reached when the visit exists but its site or hive row does not.
            Toast.makeText(this, "Unable to find Site or Hive for Summary Screen.", Toast.LENGTH_SHORT).show();
            this.finish();
        }

        // Closed only after every value needed for the page has been copied into strings.
        hiveCursor.close();
        siteCursor.close();
        visitCursor.close();
        // Now we load the HTML into the WebView
        webView.loadDataWithBaseURL("", htmlString, "text/html", "UTF-8", null);
        // The page body is transparent as well, so the layout's own background shows through
        // behind the text.
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursors are already closed, so only the database handle remains to be closed here.
        if (db != null) db.close();
    }
}
