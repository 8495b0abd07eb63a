/*
 * Records one inspection visit for the hive and site whose ids are read from default
 * SharedPreferences keys "hive_id" and "site_id". onCreate fills the date field with the current
 * date and time in the device locale's format, locks it, and wires three SeekBars to TextViews
 * that show the bar position plus one. addVisit reads those TextViews, not the bars, along with
 * ten checkboxes and three text fields, and inserts one row into "visits". The caller gets
 * RESULT_OK when a row was added and RESULT_CANCELED otherwise.
 */
package com.daldetia.beekeeperlite;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

public class AddVisitActivity extends AppCompatActivity {

    /**
     * Display values that addVisit stores in the temper, color and activity columns. They hold
     * whatever text the layout gives them until the matching bar is moved.
     */
    private TextView temperCount, ageCount, activityCount;
    /**
     * Parent ids from preferences; -1 is getInt's default when a key is absent and means the id
     * was never set.
     */
    private Integer site_id, hive_id;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_visit_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {

            toolbar.setTitle(R.string.addVisit);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavUtils.navigateUpFromSameTask(AddVisitActivity.this);
                }
            });
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        site_id = sp.getInt("site_id", -1);
        hive_id = sp.getInt("hive_id", -1);

        // The two checks are independent, so with both ids missing both toasts show and finish()
        // is called twice. finish() does not end onCreate, so the setup below still runs.
        if (site_id.equals(-1)){
            Toast.makeText(AddVisitActivity.this, "No Site ID found.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }

        if (hive_id.equals(-1)){
            Toast.makeText(AddVisitActivity.this, "No Hive ID found.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }


        // The visit date is saved as this formatted text, not as a timestamp, so its form depends
        // on the device locale.
        final DateFormat visitDate = DateFormat.getDateTimeInstance();
        final Date today = new Date();
        EditText date = (EditText)findViewById(R.id.visit_date);
        if (date != null){
            date.setText(visitDate.format(today));
            // The field is filled and then locked, so the user cannot edit or clear the date.
            date.setEnabled(false);
        }

        temperCount = (TextView) findViewById(R.id.temper_count);
        ageCount = (TextView) findViewById(R.id.age_count);
        activityCount = (TextView) findViewById(R.id.activity_count);

        SeekBar age = (SeekBar) findViewById(R.id.age);
        if (age != null) {
            age.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The bar is zero-based and the shown value one-based: progress 0 shows "1"
                    // and progress 4 shows "5".
                    ageCount.setText(String.valueOf(progress + 1));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        SeekBar temper = (SeekBar) findViewById(R.id.temper);
        if (temper != null) {
            temper.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Same progress+1 mapping as the age bar; the text becomes the temper column.
                    temperCount.setText(String.valueOf(progress + 1));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        SeekBar activity = (SeekBar) findViewById(R.id.activity);
        if (activity != null) {
            activity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Same progress+1 mapping; the text becomes the activity column.
                    activityCount.setText(String.valueOf(progress + 1));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }
    /**
     * Inserts one visit row, or shows a dialog and writes nothing when the date text is empty. All
     * checkbox columns are stored as the strings "true" or "false", and a checkbox view that is
     * not found counts as "false". The database is closed on both paths.
     */
    public void addVisit(View view){
        MyDB db = new MyDB(AddVisitActivity.this);
        SQLiteDatabase SqlDb = db.getWritableDatabase();
        ContentValues cv = new ContentValues();

        EditText date = (EditText)findViewById(R.id.visit_date);
        // The date is locked and pre-filled in onCreate, so this dialog shows only if that fill
        // produced empty text.
        if (date != null &&  date.getText().toString().length() < 1){

            AlertDialog.Builder dialog = new AlertDialog.Builder(AddVisitActivity.this);
            dialog.setMessage("A Visit is required to have a date!");
            dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        } else {


            CheckBox checkbox = (CheckBox) findViewById(R.id.pollen);
            if (checkbox != null && checkbox.isChecked() ) {
                cv.put("pollen", "true");
            } else {
                cv.put("pollen", "false");
            }

            checkbox = (CheckBox) findViewById(R.id.eggs);
            if (checkbox != null && checkbox.isChecked() ) {
                cv.put("eggs", "true");
            } else {
                cv.put("eggs", "false");
            }

            checkbox = (CheckBox) findViewById(R.id.brood);
            if (checkbox != null && checkbox.isChecked() ) {
                cv.put("brood", "true");
            } else {
                cv.put("brood", "false");
            }

            checkbox = (CheckBox) findViewById(R.id.sealed);
            if (checkbox != null && checkbox.isChecked() ) {
                cv.put("sealed", "true");
            } else {
                cv.put("sealed", "false");
            }

            checkbox = (CheckBox) findViewById(R.id.honey);
            if (checkbox != null && checkbox.isChecked()) {
                cv.put("honey", "true");
            } else {
                cv.put("honey", "false");
            }

            // Column names differ from view ids here: queen_seen is saved as "queen" and
            // queen_marked as "marked".
            checkbox = (CheckBox) findViewById(R.id.queen_seen);
            if (checkbox != null && checkbox.isChecked() ) {
                cv.put("queen", "true");
            } else {
                cv.put("queen", "false");
            }

            checkbox = (CheckBox) findViewById(R.id.queen_marked);
            if (checkbox != null && checkbox.isChecked() ) {
                cv.put("marked", "true");
            } else {
                cv.put("marked", "false");
            }

            checkbox = (CheckBox) findViewById(R.id.pests);
            if (checkbox != null && checkbox.isChecked() ) {
                cv.put("pests", "true");
            } else {
                cv.put("pests", "false");
            }


            checkbox = (CheckBox) findViewById(R.id.diseases);
            if (checkbox != null && checkbox.isChecked() ) {
                cv.put("diseases", "true");
            } else {
                cv.put("diseases", "false");
            }

            checkbox = (CheckBox) findViewById(R.id.disorders);
            if (checkbox != null && checkbox.isChecked() ) {
                cv.put("disorders", "true");
            } else {
                cv.put("disorders", "false");
            }

            // The strain field is saved in the "origin" column; BackupActivity exports that column
            // under the name "strain".
            EditText origin = (EditText) findViewById(R.id.strain);
            EditText frames = (EditText) findViewById(R.id.frames);
            EditText visitNotes = (EditText) findViewById(R.id.visit_notes);

            cv.put("hive_id", hive_id);
            cv.put("site_id", site_id);
            cv.put("visitDate", date != null ? date.getText().toString() : "" );
            // These three TextViews are not null-checked, unlike the fields looked up in this
            // method.
            cv.put("temper", temperCount.getText().toString());
            // The age bar's value goes into the "color" column.
            cv.put("color", ageCount.getText().toString());
            cv.put("activity", activityCount.getText().toString());
            cv.put("origin", origin != null ? origin.getText().toString() : "");
            cv.put("frames", frames != null ? frames.getText().toString() : "");
            cv.put("notes", visitNotes != null ? visitNotes.getText().toString() : "");
            cv.put("photo", "");

            // The visit is linked to its parent rows only through the hive_id and site_id values
            // put above.
            SqlDb.insert("visits", null, cv);
            Toast.makeText(AddVisitActivity.this, "Visit Added, returning to Hive Data Table.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();

        }
        SqlDb.close();
    }
    /**
     * Leaves without writing and reports RESULT_CANCELED to the caller.
     */
    public void cancelVisitAdd(View view){
        setResult(RESULT_CANCELED);
        finish();
    }
}
