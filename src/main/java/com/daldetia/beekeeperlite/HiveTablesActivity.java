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
 * Lists the hives of the site stored in preferences, with options to add, edit, open and delete
 * them.
 */
public class HiveTablesActivity extends AppCompatActivity {

    private ListView listView;
    private Cursor hiveCursor;
    private TableCursorAdapter hiveCursorAdapter;
    private SQLiteDatabase db;
    private SharedPreferences.Editor editor;
    private Integer site_id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the content of the screen based on the view in tables_list_view.xml
        setContentView(R.layout.tables_list_view);
        // Get references to the default SharedPreferences file and also the editor for it
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();
        // Get site ID since need it for many functions, so grab here and use as global
        site_id = sp.getInt("site_id", -1); // Returns site id, or -1 if the site_id cannot be obtained
        // finish() does not stop onCreate, so setup continues with site_id -1 and shows an empty
        // list.
        if(site_id.equals(-1)){
            Toast.makeText(this, "No Hive ID found, cannot open what cannot be found.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Set the title and navigation icon.
            toolbar.setTitle(R.string.hiveDataTables);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigate to the parent Activity
                    NavUtils.navigateUpFromSameTask(HiveTablesActivity.this); // Finish not needed
                }
            });
            // Inflate a menu to be displayed in the toolbar.
            toolbar.inflateMenu(R.menu.hive_options_menu);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean handled = false;
                    switch (item.getItemId()) {
                        case R.id.add_hive:
                            Intent addHive = new Intent(HiveTablesActivity.this, AddHiveActivity.class);
                            // 3333 marks a return from AddHiveActivity; onActivityResult reloads
                            // the list when it comes back RESULT_OK.
                            startActivityForResult(addHive, 3333);
                            handled = true;
                            break;
                        case R.id.delete_all_hives:
                            AlertDialog.Builder dialog = new AlertDialog.Builder(HiveTablesActivity.this);
                            dialog.setMessage("Do you wish to delete all the Hives and Visits? There is NO undo facility!");
                            dialog.setPositiveButton("Yes, Delete Them Forever.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Every hive and visit of this site is deleted; other
                                            // sites are left as they are.
                                            db.delete("hives", "site_id = "+site_id, null);
                                            db.delete("visits", "site_id = "+site_id, null);
                                            String hiveQuery = "SELECT _id, identifier, notes, photo, site_id FROM hives WHERE site_id = "+site_id + " ORDER BY identifier ASC";
                                            hiveCursor = db.rawQuery(hiveQuery, null);
                                            hiveCursor.moveToFirst();
                                            // changeCursor closes the previous cursor, so the old
                                            // hiveCursor must not be used after this.
                                            hiveCursorAdapter.changeCursor(hiveCursor);
                                            Toast.makeText(HiveTablesActivity.this, "All Data Deleted!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            dialog.setNegativeButton("No, Leave Them!",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                            dialog.show();
                            handled = true;
                            break;
                    }
                    return handled; // True if the menu item has been processed, false else
                }
            });
        }
        // Get a reference to the ListView, and dictate that an empty message should be used
        // in the case of nothing existing
        listView = (ListView) findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // Get an instance of the database
        MyDB standardDB = new MyDB(this);
        db = standardDB.getWritableDatabase();
        // Get a Cursor containing all of the rows in the Hives table for this site
        String query = "SELECT _id, identifier, notes, photo, site_id FROM hives WHERE site_id = "+site_id + " ORDER BY identifier ASC";
        hiveCursor = db.rawQuery(query, null);
        // Move the Cursor to the first row, so there is actual data in it
        hiveCursor.moveToFirst();
        // Create an Adapter to bind the Table to the ListView
        hiveCursorAdapter = new TableCursorAdapter(this, hiveCursor, "hives");
        listView.setAdapter(hiveCursorAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clearing visit_id stops an earlier visit selection from carrying over to this
                // hive.
                editor.remove("visit_id"); // Remove visit id incase active
                // The list item id is the hive _id taken from the cursor.
                editor.putInt("hive_id", (int) id);
                editor.apply(); // Goes to visit table screen, need that info
                Intent hiveSelection = new Intent(HiveTablesActivity.this, VisitTablesActivity.class);
                startActivity(hiveSelection);
            }
        });
        // Now that the list has been set, call registerForContextMenu, to link the ListView to a context menu.
        registerForContextMenu(listView);
    }
    // Create the Edit or Delete context window for the menu selection
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle("Choose a Function");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.hive_context_menu, menu);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refresh cursor after return if a hive was possibly added or changed
        if(resultCode == RESULT_OK){
            // AddHive calls this
            if (requestCode == 3333){
                String query = "SELECT _id, identifier, notes, photo, site_id FROM hives WHERE site_id = "+site_id + " ORDER BY identifier ASC";
                hiveCursor = db.rawQuery(query, null);
                hiveCursor.moveToFirst();
                hiveCursorAdapter.changeCursor(hiveCursor);
                listView.setAdapter(hiveCursorAdapter);
            }
            // EditHive calls this
            if (requestCode == 4444){
                String query = "SELECT _id, identifier, notes, photo, site_id FROM hives WHERE site_id = "+site_id + " ORDER BY identifier ASC";
                hiveCursor = db.rawQuery(query, null);
                hiveCursor.moveToFirst();
                hiveCursorAdapter.changeCursor(hiveCursor);
                listView.setAdapter(hiveCursorAdapter);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Grab reference to position of the appropriate ViewItem
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == R.id.edit_item) {
            // Pass information for the table row to edit and also open the edit activity
            Intent editItem = new Intent(this, EditHiveActivity.class);
            editor.putInt("hive_id", (int) info.id); // Edit activity only needs hive id
            // commit() writes synchronously, so the edit screen is sure to read the new hive_id
            // when it starts.
            editor.commit(); // Commit immediately
            startActivityForResult(editItem, 4444);
        }
        if (item.getItemId() == R.id.delete) {
            // Opens a dialogue asking if you really want to delete
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // Get a reference to the Cursor item that the user intersected with
            Cursor temp = (Cursor) hiveCursorAdapter.getItem(info.position);
            dialog.setMessage("Do you wish to delete the hive "+temp.getString(1)+"? This will also remove associated Visits!");
            dialog.setPositiveButton("Yes, Delete It.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface hiveDialog, int which) {
                    db.delete("hives", "_id = "+info.id, null);
                    // Delete visits associated with hive
                    db.delete("visits", "hive_id = "+info.id, null);
                    // This query leaves out site_id, unlike the other hive queries, so rows shown
                    // after a delete carry one column fewer.
                    String hiveQuery = "SELECT _id, identifier, notes, photo FROM hives WHERE site_id = "+site_id + " ORDER BY identifier ASC";
                    hiveCursor = db.rawQuery(hiveQuery, null);
                    hiveCursor.moveToFirst();
                    hiveCursorAdapter.changeCursor(hiveCursor);
                    Toast.makeText(HiveTablesActivity.this, "Hive Deleted!", Toast.LENGTH_SHORT).show();
                }
            });
            dialog.setNegativeButton("No, Leave It!",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
            dialog.show();
        }
        // Returns the superclass result even when the item was handled here.
        return super.onContextItemSelected(item);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (hiveCursor != null) hiveCursor.close();
        if (db != null)
        {
            db.close();
        }
    }
}
