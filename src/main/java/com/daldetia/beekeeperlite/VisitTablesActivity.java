package com.daldetia.beekeeperlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Shows the main table display for visits.
 */
public class VisitTablesActivity extends AppCompatActivity{

    private Cursor visitCursor;
    private TableCursorAdapter visitCursorAdapter;
    private SQLiteDatabase db;
    private ListView listView;
    private Integer hive_id;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tables_list_view);

        // assign toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // setup toolbar if not null.
        if (toolbar != null) {
            toolbar.setTitle(R.string.visitsDataTables);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    NavUtils.navigateUpFromSameTask(VisitTablesActivity.this);
                }
            });

            // assign menu resource to toolbar
            toolbar.inflateMenu(R.menu.visit_options_menu);
            toolbar.setOnMenuItemClickListener(
                    new Toolbar.OnMenuItemClickListener() {

                        /**
                         * implements the toolbar menu.
                         */
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // A true result tells the toolbar that the item was handled here.
                            boolean retVal = true;

                            int id = item.getItemId();

                            if (id == R.id.add_visit) {
                                // start the add visit activity
                                final Intent intent = new Intent(VisitTablesActivity.this, AddVisitActivity.class);
                                // The request code 5555 is what onActivityResult checks to know
                                // the add visit screen has returned, so the two values must stay
                                // the same.
                                startActivityForResult(intent, 5555);
                            }
                            else if (id == R.id.delete_all_visits){
                                // opens a dialog to delete all of the visits for
                                // this hive.
                                AlertDialog.Builder dialog = new AlertDialog.Builder(VisitTablesActivity.this);
                                dialog.setMessage("Do you wish to delete all the visits for this Hive? There is NO undo facility!");
                                dialog.setPositiveButton("Yes, Delete Them Forever.", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // delete the visits of this hive
                                        db.delete("visits", "hive_id = " + String.valueOf(hive_id), null);

                                        // requery the cursor
                                        String searchQuery = "SELECT _id, visitDate, notes, photo" +
                                                " FROM visits WHERE hive_id = " +
                                                String.valueOf(hive_id) + " ORDER BY visitDate ASC";
                                        visitCursor = db.rawQuery(searchQuery, null);
                                        visitCursor.moveToFirst();

                                        // changeCursor closes the cursor the adapter held before
                                        // and shows the requeried rows, which is an empty list
                                        // after a delete all.
                                        visitCursorAdapter.changeCursor(visitCursor);
                                        Toast.makeText(VisitTablesActivity.this, "All Visits Deleted!", Toast.LENGTH_SHORT).show();
                                    }});

                                dialog.setNegativeButton("No, Leave Them!", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                dialog.show();
                            }
                            else {
                                // Returning false leaves unhandled menu items to other handlers.
                                retVal = false;
                            }

                            return retVal;
                        }
                    }
            );
        }

        // get an editor for the preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();

        // get the hive ID
        Integer site_id = sp.getInt("site_id", -1);
        // A default of -1 marks a hive that was never chosen, and it is tested just below.
        hive_id = sp.getInt("hive_id", -1);

        // check if we have site id
        if (site_id.equals(-1)){
            Toast.makeText(this, "No Site ID found.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }

        // check if we have hive id
        if (hive_id.equals(-1)){
            Toast.makeText(this, "No Hive ID found.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }

        // get a reference to the list view
        listView = (ListView)findViewById(android.R.id.list);

        // set the empty view to the message we show when the list is empty
        listView.setEmptyView(findViewById(android.R.id.empty));

        // open the database
        db = new MyDB(this).getWritableDatabase();

        // query the visits of this hive
        String searchQuery = "SELECT _id, " +
                "visitDate, notes, photo FROM visits" +
                " WHERE hive_id = " + hive_id + " ORDER BY visitDate ASC";
        // The SELECT must keep _id as a column because the cursor adapter uses it as the row id,
        // and the list click handlers store that id as visit_id.
        visitCursor = db.rawQuery(searchQuery, null);
        // When no visits match, moveToFirst returns false and the list shows the empty view set
        // above.
        visitCursor.moveToFirst();

        // setup an adapter to populate the list
        visitCursorAdapter = new TableCursorAdapter(this, visitCursor, "visits");

        listView.setAdapter(visitCursorAdapter);

        // setup a listener for when the item in the list is clicked
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /**
             * Called when one of the lines in the list is clicked.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // store the id
                editor.putInt("visit_id", (int)id);
                // commit() is synchronous, so VisitSummaryActivity reads this visit_id and not the
                // one stored before it.
                editor.commit();

                // create an intent to launch the VisitSummaryActivity.
                final Intent intent = new Intent(VisitTablesActivity.this, VisitSummaryActivity.class);
                startActivity(intent);
            }
        });

        // setup the context menu which appears when an item is long-clicked.
        registerForContextMenu(listView);

    }

    /**
     * This function gets called when an activity started by this activity
     * returns its result.
     * @param requestCode - the numeric identifier attached to the request when
     *                      starting the child activity, for which a result is
     *                      being received.
     * @param resultCode - the verdict from the child activity, if the user
     *                     cancelled the action or an error means the request
     *                     could not be satisfied.
     * @param data - any data being passed to the parent from the child
     *               activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // check if a child activity has done something
        if (resultCode == RESULT_OK) {

            // Did we just return from the AddVisitActivity to add a new visit?
            if (requestCode == 5555) {

                // requery the cursor
                String searchQuery = "SELECT _id, visitDate, notes, photo" +
                        " FROM visits WHERE hive_id = " +
                        String.valueOf(hive_id) + " ORDER BY visitDate ASC";
                visitCursor = db.rawQuery(searchQuery, null);
                visitCursor.moveToFirst();
                // changeCursor also closes the cursor used before this requery.
                visitCursorAdapter.changeCursor(visitCursor);

                // set the new list view
                listView.setAdapter(visitCursorAdapter);
            }

            // Did we just return from the EditVisitActivity after editing and item?
            if (requestCode == 6666) {

                // requery the database
                String searchQuery = "SELECT _id, " +
                        "visitDate, notes, photo FROM visits" +
                        " WHERE hive_id = " + hive_id + " ORDER BY visitDate ASC";
                visitCursor = db.rawQuery(searchQuery, null);
                visitCursor.moveToFirst();
                // The edited row may have a new visitDate, so the list is requeried to keep the
                // ascending date order.
                visitCursorAdapter.changeCursor(visitCursor);

                // use the cursor adapter to set the list again
                listView.setAdapter(visitCursorAdapter);
            }
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Choose a Function");

        // inflate a context menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.visit_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the menuInfo from the AdapterView is needed to know which row in the
        // ListView should have it's data edited or deleted.
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == R.id.edit_item){

            // create an intent to launch the edit activity
            final Intent intent = new Intent(this, EditVisitActivity.class);
            // The edit activity reads the chosen visit from the shared preferences rather than
            // from the intent, so the row _id is stored before the activity starts.
            editor.putInt("visit_id", (int)menuInfo.id);
            // commit() writes synchronously, so the edit activity sees the new visit_id as soon as
            // it reads the preferences.
            editor.commit();
            // The request code 6666 must match the edit branch in onActivityResult, or the list
            // will not be requeried after an edit.
            startActivityForResult(intent, 6666);
        }

        if (item.getItemId() == R.id.delete){

            // opens a dialog asking if you want to delete the item
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            // get the info about the selected line
            Cursor temp = (Cursor) visitCursorAdapter.getItem(menuInfo.position);
            // Column 1 is visitDate because the query selects _id, visitDate, notes, photo in that
            // order; changing the SELECT list shifts this index.
            dialog.setMessage("Do you wish to delete the visit dated " + temp.getString(1) + "?");

            // here's what happens if the user answers YES to the question
            dialog.setPositiveButton("Yes, Delete It.", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // delete the selected item
                    db.delete("visits", "_id = " + menuInfo.id, null);

                    // requery the cursor
                    String searchQuery = "SELECT _id, visitDate, notes, photo" +
                            " FROM visits WHERE hive_id = " +
                            String.valueOf(hive_id) + " ORDER BY visitDate ASC";
                    visitCursor = db.rawQuery(searchQuery, null);
                    visitCursor.moveToFirst();

                    visitCursorAdapter.changeCursor(visitCursor);
                    Toast.makeText(VisitTablesActivity.this, "Visit Deleted!", Toast.LENGTH_SHORT).show();
                }});

            // here's what happens if you say NO to the dialog question
            dialog.setNegativeButton("No, Leave It!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // show the dialog
            dialog.show();
        }
        // Both edit and delete fall through to the superclass, whose return value is used for
        // either item.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (visitCursor != null) visitCursor.close();

        // we created a new instance of MyDB to open the database
        // connection. That's why we are closing it here.
        if (db != null){
            // This connection was opened in onCreate through a new MyDB, so it is closed when the
            // activity is destroyed.
            db.close();
        }

    }
}
