/*
 * Builds a JSON backup of all sites, with each site's hives and each hive's visits nested inside,
 * and shares it as plain text. Picking "generate" from the options menu runs checkForSqlEntries.
 * That fills the sites field, shows the JSON with 4-space indentation, and hides "generate" while
 * showing "send". The "send" item works only once sites is non-null. onPrepareOptionsMenu caches
 * both menu items so checkForSqlEntries can toggle them.
 */
package com.daldetia.beekeeperlite;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupActivity extends AppCompatActivity {

    /**
     * Null until a backup has been generated; onOptionsItemSelected uses this to ignore "send"
     * before then.
     */
    private JSONArray sites;
    /**
     * Cached in onPrepareOptionsMenu. checkForSqlEntries needs them set, which holds because it is
     * only reached from a menu selection.
     */
    private MenuItem generateJSONMenuItem, emailMenuItem;
    private TextView jsonView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.backup_toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.backupDataForExport);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavUtils.navigateUpFromSameTask(BackupActivity.this);
                }
            });
        }

        jsonView = (TextView)findViewById(R.id.json_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.backup_options_menu, menu);
        return true;
    }

    /**
     * Returns true only for an item it handled, so "send" before a backup exists is reported as
     * unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = false;
        int id = item.getItemId();
        if (id == R.id.generate_backup) {
            checkForSqlEntries();
            status = true;
        } else if (id == R.id.send_to_email) {
            if (sites != null){
                sendEmail();
                status = true;
            }
        }
        return status;
    }
    /**
     * Keeps references to the two items so their visibility can be switched once the JSON is
     * ready.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        generateJSONMenuItem = menu.findItem(R.id.generate_backup);
        emailMenuItem = menu.findItem(R.id.send_to_email);
        return true;
    }

    /**
     * The subject is the backup resource string followed by the current Date.toString(). The body
     * is the sites array printed with 4-space indentation. If printing throws JSONException, the
     * intent is still sent with no body.
     */
    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        Calendar calendar = GregorianCalendar.getInstance();
        Date dateNow = calendar.getTime();
        String dateString = dateNow.toString();

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s%s", getResources().getString(R.string.beekeeperliteBackupString), dateString));

        try {
            emailIntent.putExtra(Intent.EXTRA_TEXT, sites.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A chooser lets the user pick any app that accepts text/plain. If none can start, a toast
        // is shown instead.
        try {
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.sendTo)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(BackupActivity.this, "Could not show Chooser Dialog.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts rows across all three tables, and exports only if that total is above zero. The
     * counter named siteCount sums sites, hives and visits. With 0 sites and 2 hives the total is
     * 2, so export runs, and the site loop adds nothing, giving an empty array. Each level is
     * queried per parent: hives by site _id, visits by hive _id and site _id.
     */
    private void checkForSqlEntries() {
        MyDB db = new MyDB(BackupActivity.this);
        SQLiteDatabase SqlDb = db.getReadableDatabase();
        int siteCount = 0;
        Cursor c = SqlDb.rawQuery("SELECT * FROM sites;", null);
        Cursor d = SqlDb.rawQuery("SELECT * FROM hives;", null);
        Cursor e = SqlDb.rawQuery("SELECT * FROM visits;", null);
        siteCount += c.getCount();
        siteCount += d.getCount();
        siteCount += e.getCount();
        c.close();
        d.close();
        e.close();

        if (siteCount > 0){
            sites = new JSONArray();
            JSONArray hives = new JSONArray();
            JSONArray visits = new JSONArray();

            // ifnull turns NULL columns into '' so getString returns text rather than null;
            // org.json's put with a null value removes the key instead of storing it.
            c = SqlDb.rawQuery("SELECT _id, name, ifnull(forage, '') AS forage, ifnull(latitude, '') AS latitude, ifnull(longitude, '') AS longitude, ifnull(notes, '') AS notes FROM sites;", null);
            if (c.moveToFirst()){
                do {
                    JSONObject site = new JSONObject();

                    // Stamp each row with a creation time in milliseconds
                    Calendar calendar = GregorianCalendar.getInstance();
                    long currentTime = calendar.getTimeInMillis();
                    try {
                        site.put("created_at", currentTime);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    // Column 0 is _id, which is skipped in the JSON and used only to find this
                    // site's hives.
                    for (int i = 1; i < c.getColumnCount(); i++){
                        try {
                            site.put(c.getColumnName(i), c.getString(i));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    int oldSiteId = c.getInt(0);
                    // The int id is concatenated straight into the SQL. The type column is
                    // exported under the name hive_type.
                    String dSql = "SELECT _id, identifier, ifnull(latitude, '') AS latitude, ifnull(longitude, '') AS longitude, ifnull(type, '') AS hive_type, ifnull(supers, '') AS supers, ifnull(notes, '') AS notes FROM hives WHERE site_id = " + oldSiteId + ";";
                    d = SqlDb.rawQuery(dSql, null);
                    if (d.moveToFirst()) {
                        do {
                            JSONObject hive = new JSONObject();
                            // Each timestamp is taken at export time, so rows exported in one run
                            // get nearly equal values.
                            currentTime = GregorianCalendar.getInstance().getTimeInMillis();
                            try {
                                hive.put("created_at", currentTime);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                            for (int i = 1; i < d.getColumnCount(); i++) {
                                try {
                                    hive.put(d.getColumnName(i), d.getString(i));
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }

                            int oldHiveId = d.getInt(0);
                            // Boolean-like columns default to 'false' and text columns to ''.
                            // origin is renamed strain. No _id is selected, so the loop below
                            // starts at column 0.
                            String eSql = "SELECT visitDate, ifnull(activity, '') AS activity, ifnull(pollen, 'false') AS pollen, ifnull(temper, '') AS temper,";
                            eSql += " ifnull(eggs, 'false') AS eggs, ifnull(brood, 'false') AS brood, ifnull(sealed, 'false') AS sealed, ifnull(honey, 'false') AS honey,";
                            eSql += " ifnull(frames, '') AS frames, ifnull(queen, 'false') AS queen, ifnull(origin, '') AS strain, ifnull(marked, 'false') AS marked,";
                            eSql += " ifnull(color, '') AS color, ifnull(pests, 'false') AS pests, ifnull(diseases, 'false') AS diseases, ifnull(disorders, 'false') AS disorders,";
                            // A visit is exported only if both its hive_id and site_id match the
                            // current parents.
                            eSql += " ifnull(notes, '') AS notes FROM visits WHERE hive_id = " + oldHiveId + " AND site_id = " + oldSiteId;
                            e = SqlDb.rawQuery(eSql, null);
                            if (e.moveToFirst()) {
                                do {
                                    JSONObject visit = new JSONObject();
                                    currentTime = GregorianCalendar.getInstance().getTimeInMillis();
                                    try {
                                        visit.put("created_at", currentTime);
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }

                                    for (int i = 0; i < e.getColumnCount(); i++) {
                                        try {
                                            visit.put(e.getColumnName(i), e.getString(i));
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    visits.put(visit);
                                } while (e.moveToNext());
                                // The visits array is attached to this hive and then replaced with
                                // a fresh one, so each hive gets only its own visits. A hive with
                                // no visits gets no "visits" key at all.
                                try {
                                    hive.put("visits", visits);
                                    visits = new JSONArray();
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                e.close();
                            } else {
                                e.close();
                            }
                            hives.put(hive);
                        } while (d.moveToNext());
                        // Same pattern for hives: attach to this site, then start a new array. A
                        // site without hives has no "hives" key.
                        try {
                            site.put("hives", hives);
                            hives = new JSONArray();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        d.close();
                    } else {
                        d.close();
                    }
                    sites.put(site);
                } while (c.moveToNext());
                c.close();
            } else {
                c.close();
            }
            // Shows the result and switches the menu from "generate" to "send". If printing
            // throws, the menu is left unchanged even though sites is already set.
            try {
                jsonView.setText(sites.toString(4));
                emailMenuItem.setVisible(true);
                generateJSONMenuItem.setVisible(false);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        } else {
            Toast.makeText(BackupActivity.this, "No information found to backup!", Toast.LENGTH_LONG).show();
        }
        // Each cursor is closed on both its branches, and the database is closed whether or not
        // anything was exported.
        SqlDb.close();
    }

}
