package com.daldetia.beekeeperlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * Moves one hive, together with all of its visits, from one site to another.
 */
public class HiveSwapActivity extends AppCompatActivity {

    private Spinner tooSpinner; // to which Site
    private Spinner hiveSpinner;
    private CheckBox confirmMove;
    /**
     * Kept open for the whole screen because the spinner listener runs queries later; closed in
     * onDestroy.
     */
    private SQLiteDatabase db;
    private Cursor fromCursor;
    private Cursor hiveCursor;
    private Cursor tooCursor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the content of the screen based on the View of hive_swap_layout.xml
        setContentView(R.layout.hive_swap_layout);
        // Get a reference to the Toolbar and enable a back button arrow on the left
        // side of it. Clicking this arrow takes the user back to the parent Activity.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.hiveSwapFunction);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigate to the parent Activity
                    NavUtils.navigateUpFromSameTask(HiveSwapActivity.this);
                }
            });
        }
        // Get a reference to the Spinners and the CheckBox on the screen
        Spinner fromSpinner = (Spinner) findViewById(R.id.from_site_spinner); // from which Site
        tooSpinner = (Spinner) findViewById(R.id.too_site_spinner);
        hiveSpinner = (Spinner) findViewById(R.id.hive_spinner);
        confirmMove = (CheckBox) findViewById(R.id.confirm_box);
        // Get an instance of the database
        MyDB standardDB = new MyDB(this);
        db = standardDB.getWritableDatabase();
        // Get a Cursor containing all of the rows in the Sites table
        fromCursor = db.rawQuery("SELECT _id, name FROM sites", null);
        fromCursor.moveToFirst();
        // A move needs a source site and a different target site, so fewer than two sites ends the
        // screen.
        if(fromCursor.getCount() == 0){
            Toast.makeText(this, "No Sites Found.", Toast.LENGTH_SHORT).show();
            finish();
        }
        else if(fromCursor.getCount() == 1) {
            Toast.makeText(this, "Only One Site Found.", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Create the adapter to bind the Cursor column to the Spinner
            int[] toViews = {android.R.id.text1}; // The default TextView(android) from a spinner ID
            String[] fromColumns = {"name"};
            SimpleCursorAdapter siteAdapter = new SimpleCursorAdapter(this,
                    R.layout.spinner_item_black_text, fromCursor, fromColumns, toViews, 0);
            // Specify the layout for the drop-down list
            siteAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_black_text);
            // Attach the adapter to the Spinner
            if (fromSpinner != null) {
                fromSpinner.setAdapter(siteAdapter);
                fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // id is the site id of the selected item in the spinner menu
                        // Set up the hive spinner based on the from choice
                        String hiveQuery = "SELECT _id, identifier FROM hives WHERE site_id = " + id + "";
                        // Each selection closes the hiveCursor and tooCursor of the one before;
                        // onDestroy closes the last.
                        if (hiveCursor != null) hiveCursor.close();
                        hiveCursor = db.rawQuery(hiveQuery, null);
                        if (hiveCursor.getCount() < 1) {
                            Toast.makeText(HiveSwapActivity.this, "There are no Hives under this Site to Move.", Toast.LENGTH_SHORT).show();
                        }
                        String[] hiveQueryCursor = {"identifier"};
                        int[] addressToThisView = {android.R.id.text1};
                        SimpleCursorAdapter hiveAdapter = new SimpleCursorAdapter(HiveSwapActivity.this,
                                R.layout.spinner_item_black_text, hiveCursor, hiveQueryCursor, addressToThisView, 0);
                        hiveAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_black_text);
                        hiveSpinner.setAdapter(hiveAdapter);
                        // Set up the Too Spinner(where you can put the hive)
                        String tooQuery = "SELECT _id, name FROM sites WHERE _id != " + id + "";
                        if (tooCursor != null) tooCursor.close();
                        tooCursor = db.rawQuery(tooQuery, null);
                        String[] tooQueryCursor = {"name"};
                        SimpleCursorAdapter tooAdapter = new SimpleCursorAdapter(HiveSwapActivity.this,
                                R.layout.spinner_item_black_text, tooCursor, tooQueryCursor, addressToThisView, 0);
                        tooAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_black_text);
                        tooSpinner.setAdapter(tooAdapter);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        }
    }
    public void ApplyMove(View view){
        // The checkbox must be ticked before anything is written.
        if(confirmMove.isChecked()){
            ContentValues cv = new ContentValues();
            // The selected item id is the target site's _id; with no selection it is
            // AdapterView.INVALID_ROW_ID, which is -1.
            cv.put("site_id", tooSpinner.getSelectedItemId());
            db.update("hives", cv, "_id = "+hiveSpinner.getSelectedItemId(), null);
            // Visits store their own site_id, so they are rewritten too to stay matched with their
            // hive's new site. The two updates are separate statements and are not run in one
            // transaction.
            db.update("visits", cv, "hive_id = "+hiveSpinner.getSelectedItemId(), null);
            Toast.makeText(this, "Move Action Completed.", Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            Toast.makeText(this, "Confirm the Move by Checking the Box.", Toast.LENGTH_SHORT).show();
        }
    }
    public void CancelMove(View view){
        Toast.makeText(this, "Move Action Cancelled.", Toast.LENGTH_SHORT).show();
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null)
        {
            db.close();
        }
        if (fromCursor != null && !fromCursor.isClosed()) fromCursor.close();
        if (hiveCursor != null && !hiveCursor.isClosed()) hiveCursor.close();
        if (tooCursor != null && !tooCursor.isClosed()) tooCursor.close();
    }
}
