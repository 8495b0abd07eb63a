/*
 * Loads one stored hive visit into the visit form, lets the user change everything except the
 * date, and writes the changes back to the same visits row. onCreate reads the site, hive and
 * visit ids from the default shared preferences and leaves early if any is missing. It then reads
 * the row by column index, fills the checkboxes, text fields and three one-based SeekBar counters,
 * and closes the cursor and database. addVisit, run from the save button, opens its own
 * connection, reads the same views back and updates the row keyed by the visit_id field set in
 * onCreate. Both exit paths set an activity result before finishing.
 */
package com.daldetia.beekeeperlite;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class EditVisitActivity extends AppCompatActivity {

    // Define variables to store references to the views on the screen.
    private EditText visitDate;
    /**
     * Each checkbox mirrors a visits column stored as the text "true" or "false". On load only the
     * exact string "true" checks the box; any other text leaves it unchecked.
     */
    private CheckBox pollen;
    private CheckBox eggs;
    private CheckBox brood;
    private CheckBox sealed;
    private CheckBox honey;
    private CheckBox queen;
    private CheckBox marked;
    private CheckBox pests;
    private CheckBox diseases;
    private CheckBox disorders;
    private EditText origin;
    private EditText frames;
    private EditText notes;
    /**
     * The three count labels hold the one-based values shown for the activity, temper and age
     * SeekBars. addVisit saves these label texts, not the SeekBar progress, so the listeners must
     * keep the labels in step.
     */
    private TextView temperCount;
    private TextView ageCount;
    private TextView activityCount;
    /**
     * Set in onCreate and reused in addVisit's update clause, so addVisit relies on onCreate
     * having passed the -1 checks.
     */
    private Integer visit_id; // From SharedPrefs
    /** Photo link loaded from the row; written back unchanged by an update. */
    private String savedPhoto = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content of the screen based on the View of add_visit_layout.xml
        setContentView(R.layout.add_visit_layout);

        // Get a reference to the Toolbar and enable a back button arrow on the left
        // side of it. Clicking this arrow takes the user back to the parent Activity.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.editVisit);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigate to the parent Activity
                    NavUtils.navigateUpFromSameTask(EditVisitActivity.this);
                }
            });
        }

        // Get the shared preferences file and pull the user's site_id, hive_id and visit_id values.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 is the default returned when a key is absent, and serves as the "not set" marker
        // checked below. site_id and hive_id are only checked; the query below selects by visit_id
        // alone.
        Integer site_id = sp.getInt("site_id", -1);
        Integer hive_id = sp.getInt("hive_id", -1);
        visit_id = sp.getInt("visit_id", -1);
        // finish() does not return from onCreate, so each missing id returns before the database
        // is opened.
        if(site_id.equals(-1)){
            Toast.makeText(this, "No Site ID found.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if(hive_id.equals(-1)){
            Toast.makeText(this, "No Hive ID found.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if(visit_id.equals(-1)){
            Toast.makeText(this, "No Visit ID found.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Get the writable database from the database helper
        MyDB standardDB = new MyDB(this);
        SQLiteDatabase db = standardDB.getWritableDatabase();
        Button saveButton = (Button) findViewById(R.id.saveButton);
        // The layout is shared with adding a visit, so only the button label changes here. The
        // click action is bound in the layout, not in this code.
        if(saveButton != null){
            saveButton.setText(R.string.updateVisit);
        }
        // The column order here fixes the indexes read below: 3 date, 4 activity, 6 temper, 15
        // color (shown on the age SeekBar), 19 notes and 20 photo.
        String query = "SELECT _id, hive_id, site_id, visitDate, activity, pollen, temper, eggs, brood, sealed, honey, frames, queen, origin, marked, color, pests, diseases, disorders, notes, photo FROM visits WHERE _id = "+visit_id;
        Cursor visit = db.rawQuery(query, null);
        // _id matches at most one row, and the reads below assume that row exists and the cursor
        // sits on it.
        visit.moveToFirst();
        visitDate = (EditText) findViewById(R.id.visit_date);
        pollen = (CheckBox) findViewById(R.id.pollen);
        eggs = (CheckBox) findViewById(R.id.eggs);
        brood = (CheckBox) findViewById(R.id.brood);
        sealed = (CheckBox) findViewById(R.id.sealed);
        honey = (CheckBox) findViewById(R.id.honey);
        queen = (CheckBox) findViewById(R.id.queen_seen);
        marked = (CheckBox) findViewById(R.id.queen_marked);
        pests = (CheckBox) findViewById(R.id.pests);
        diseases = (CheckBox) findViewById(R.id.diseases);
        disorders = (CheckBox) findViewById(R.id.disorders);
        origin = (EditText) findViewById(R.id.strain);
        frames = (EditText) findViewById(R.id.frames);
        notes = (EditText) findViewById(R.id.visit_notes);
        temperCount = (TextView) findViewById(R.id.temper_count);
        ageCount = (TextView) findViewById(R.id.age_count);
        activityCount = (TextView) findViewById(R.id.activity_count);
        SeekBar age = (SeekBar) findViewById(R.id.age);
        SeekBar temper = (SeekBar) findViewById(R.id.temper);
        SeekBar activity = (SeekBar) findViewById(R.id.activity);
        // Populate visit data
        visitDate.setText(visit.getString(3));
        // Because the date cannot be edited, the empty-date check in addVisit fails only when the
        // stored date itself is empty.
        visitDate.setEnabled(false); // Disable editing of the date, rest can be modified though
        // The label is filled from the raw column even when the SeekBar is absent, so the saved
        // value still round-trips unchanged.
        activityCount.setText(visit.getString(4));
        if(activity != null) {
            // Stored values are one-based while SeekBar progress starts at 0: a stored "3" gives
            // progress 2, and the listener turns progress 2 back into "3". The column must hold a
            // whole number or parseInt throws NumberFormatException.
            activity.setProgress(Integer.parseInt(visit.getString(4)) - 1); // Set starting position
            // Init SeekBar so can read value
            activity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The listener is registered after setProgress, so the starting position does
                    // not rewrite the label. Only later moves do; for example, dragging to
                    // progress 4 shows 5.
                    activityCount.setText(String.valueOf(progress+1)); // Set display with inc to start at 1
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        if(visit.getString(5).equals("true")) {
            pollen.setChecked(true);
        } else {
            pollen.setChecked(false);
        }
        temperCount.setText(visit.getString(6));
        if(temper != null) {
            temper.setProgress(Integer.parseInt(visit.getString(6)) - 1); // Set starting position
            // Init SeekBar so can read value
            temper.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    temperCount.setText(String.valueOf(progress+1)); // Set display with inc to start at 1
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        if(visit.getString(7).equals("true")) {
            eggs.setChecked(true);
        } else {
            eggs.setChecked(false);
        }
        if(visit.getString(8).equals("true")) {
            brood.setChecked(true);
        } else {
            brood.setChecked(false);
        }
        if(visit.getString(9).equals("true")) {
            sealed.setChecked(true);
        } else {
            sealed.setChecked(false);
        }
        if(visit.getString(10).equals("true")) {
            honey.setChecked(true);
        } else {
            honey.setChecked(false);
        }
        // Frames and origin are free text, shown and saved exactly as typed with no number check.
        frames.setText(visit.getString(11));
        if(visit.getString(12).equals("true")) {
            queen.setChecked(true);
        } else {
            queen.setChecked(false);
        }
        origin.setText(visit.getString(13));
        if(visit.getString(14).equals("true")) {
            marked.setChecked(true);
        } else {
            marked.setChecked(false);
        }
        // The "color" column drives the age SeekBar and its label, and addVisit writes ageCount
        // back to "color", keeping the pairing symmetric.
        ageCount.setText(visit.getString(15));
        if(age != null) {
            age.setProgress(Integer.parseInt(visit.getString(15)) - 1); // Set starting position
            // Init SeekBar so can read value
            age.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    ageCount.setText(String.valueOf(progress+1)); // Set display with inc to start at 1
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        if(visit.getString(16).equals("true")) {
            pests.setChecked(true);
        } else {
            pests.setChecked(false);
        }
        if(visit.getString(17).equals("true")) {
            diseases.setChecked(true);
        } else {
            diseases.setChecked(false);
        }
        if(visit.getString(18).equals("true")) {
            disorders.setChecked(true);
        } else {
            disorders.setChecked(false);
        }
        notes.setText(visit.getString(19));
        // Kept only so the update in addVisit can write the same value back, since no view on this
        // screen shows or edits it.
        savedPhoto = visit.getString(20);
        // Every value has been copied into views, so the cursor and database can close before the
        // user edits. addVisit opens a fresh connection when saving.
        visit.close(); // Close the cursor to release resources
        db.close(); // Close the db
    }

    // Define the action for the Save Button
    public void addVisit(View view) {
        // Get the writable database
        MyDB standardDB = new MyDB(this);
        // Saving overwrites every editable column of the loaded row from the views, so fields the
        // user left alone are written back with their loaded values.
        SQLiteDatabase db = standardDB.getWritableDatabase();
        // Create an empty ContentValues object
        ContentValues cv = new ContentValues();
        // Check to ensure date
        if (visitDate.getText().toString().length() < 1) {
            // With an empty date, only the dialog is shown and nothing is written. The activity
            // stays open so the user can correct or cancel.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("A Date is required for each Hive!");
            dialog.setNegativeButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
            dialog.show();
        } else {
            // Put the reviewed visit data into the ContentValues object
            cv.put("visitDate", visitDate.getText().toString());
            cv.put("origin", origin.getText().toString());
            cv.put("frames", frames.getText().toString());
            cv.put("notes", notes.getText().toString());
            // Temper, age and activity are saved as the label texts, which hold the one-based
            // values, not the zero-based progress.
            cv.put("temper", temperCount.getText().toString());
            cv.put("color", ageCount.getText().toString());
            cv.put("activity", activityCount.getText().toString());
            // Checkboxes are stored as the words true and false, matching how onCreate reads them
            // back with equals("true").
            if (pollen.isChecked()) {
                cv.put("pollen", "true");
            } else {
                cv.put("pollen", "false");
            }
            if (eggs.isChecked()) {
                cv.put("eggs", "true");
            } else {
                cv.put("eggs", "false");
            }
            if (brood.isChecked()) {
                cv.put("brood", "true");
            } else {
                cv.put("brood", "false");
            }
            if (sealed.isChecked()) {
                cv.put("sealed", "true");
            } else {
                cv.put("sealed", "false");
            }
            if (honey.isChecked()) {
                cv.put("honey", "true");
            } else {
                cv.put("honey", "false");
            }
            if (queen.isChecked()) {
                cv.put("queen", "true");
            } else {
                cv.put("queen", "false");
            }
            if (marked.isChecked()) {
                cv.put("marked", "true");
            } else {
                cv.put("marked", "false");
            }
            if (pests.isChecked()) {
                cv.put("pests", "true");
            } else {
                cv.put("pests", "false");
            }
            if (diseases.isChecked()) {
                cv.put("diseases", "true");
            } else {
                cv.put("diseases", "false");
            }
            if (disorders.isChecked()) {
                cv.put("disorders", "true");
            } else {
                cv.put("disorders", "false");
            }
            // The photo link is kept as it was loaded.
            cv.put("photo", savedPhoto);
            // Pass the new data into the database
            db.update("visits", cv, "_id = " + visit_id, null);
            Toast.makeText(this, "Visit Updated, returning to Visit Data Table.", Toast.LENGTH_SHORT).show();
            // RESULT_OK is set before finish so the caller receives it as this screen's result;
            // every other exit path reports RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();
        }
        // This line runs on both branches, so the connection opened at the top of addVisit is
        // closed whether or not the update ran. finish only schedules closing the screen and does
        // not stop this method.
        db.close(); // Close the db
    }
    // Define the action for the Cancel Button
    public void cancelVisitAdd(View view) {
        // Leaves the row untouched and reports RESULT_CANCELED, the same result onCreate sets when
        // an id is missing.
        setResult(RESULT_CANCELED);
        finish();
    }
}
