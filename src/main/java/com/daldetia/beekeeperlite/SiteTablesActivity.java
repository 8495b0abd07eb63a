/*
 * Lists every row of the sites table, sorted by name, in a ListView through a TableCursorAdapter,
 * and lets the user open, add, edit or delete sites. The activity keeps one writable database and
 * the cursor currently shown. Each change to the table re-runs the same name-ordered query and
 * swaps the new cursor into the adapter. The chosen site id reaches the hive and edit screens
 * through the default shared preferences under the key site_id, not through the intent. The
 * database and the last cursor are closed in onDestroy.
 */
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

public class SiteTablesActivity extends AppCompatActivity {

    /**
     * Opened once in onCreate and shared by the menu handlers, the dialog callbacks and
     * onActivityResult; it stays open until onDestroy.
     */
    private SQLiteDatabase db;
    /**
     * Always the cursor most recently handed to the adapter, so onDestroy closes the one currently
     * on screen.
     */
    private Cursor siteCursor;
    private TableCursorAdapter siteCursorAdapter;
    private ListView listView;
    /**
     * One editor kept for the activity's life; each write is followed by commit, which saves
     * synchronously, so the next screen can read the id as soon as it starts.
     */
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tables_list_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {

            toolbar.setTitle(R.string.siteDataTables);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavUtils.navigateUpFromSameTask(SiteTablesActivity.this);
                }
            });

            // Items come from site_options_menu; the listener below handles add_site and
            // delete_all_sites and reports any other item as not consumed.
            toolbar.inflateMenu(R.menu.site_options_menu);

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean eventConsumed = false;

                    switch (item.getItemId()) {
                        case R.id.add_site:
                            Intent addSite = new Intent(SiteTablesActivity.this, AddSiteActivity.class);
                            // Request code 1111 tells onActivityResult that the result comes from
                            // the add-site screen, so the list is reloaded.
                            startActivityForResult(addSite, 1111);
                            eventConsumed = true;
                            break;

                        case R.id.delete_all_sites:
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SiteTablesActivity.this);
                            alertDialog.setMessage("Do you wish to delete all the Sites, Hives and Visits? There is NO undo facility!");
                            alertDialog.setPositiveButton("Yes, Delete Them Forever.", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Visits go first, then hives, then sites. After each table is
                                    // emptied, its row in sqlite_sequence is removed too, so the
                                    // AUTOINCREMENT counter for that table starts again and new
                                    // rows get ids from 1.
                                    db.delete("visits", null, null);
                                    db.delete("sqlite_sequence", "name = 'visits'", null);
                                    db.delete("hives", null, null);
                                    db.delete("sqlite_sequence", "name = 'hives'", null);
                                    db.delete("sites", null, null);
                                    db.delete("sqlite_sequence", "name = 'sites'", null);
                                    String requery = "SELECT _id, name, notes, photo FROM sites ORDER BY name ASC";
                                    // The old cursor still holds the deleted rows; changeCursor
                                    // closes it and shows the new empty result, which makes the
                                    // ListView show its empty view.
                                    siteCursor = db.rawQuery(requery, null);
                                    siteCursor.moveToFirst();
                                    siteCursorAdapter.changeCursor(siteCursor);
                                    Toast.makeText(SiteTablesActivity.this, "All Data Deleted!", Toast.LENGTH_SHORT).show();
                                }
                            });
                            alertDialog.setNegativeButton("No, Leave Them!", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                            eventConsumed = true;
                            break;
                    }

                    return eventConsumed;
                }
            });
        }

        // setEmptyView makes the android.R.id.empty view appear whenever the adapter has no rows,
        // such as on first run or after deleting everything.
        listView = (ListView) findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        db = new MyDB(this).getWritableDatabase();
        // Column order matters: TableCursorAdapter reads index 0 as the row id, 1 as the title and
        // 2 as the subtitle, and finds photo by its name.
        String query = "SELECT _id, name, notes, photo FROM sites ORDER BY name ASC";
        siteCursor = db.rawQuery(query, null);
        siteCursor.moveToFirst();

        // editor for the shared preferences that pass the chosen ids on
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        editor = settings.edit();

        //set cursor adapter for ListView
        siteCursorAdapter = new TableCursorAdapter(this, siteCursor, "sites");
        listView.setAdapter(siteCursorAdapter);

        //onItemClickListener for each row
        AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                //remove the hive_id key from settings, set the site_id key and save!
                editor.remove("hive_id");
                // id is the _id of the clicked row, not its position; for example, a site with _id
                // 7 shown first in the list gives 7, not 0. hive_id is removed first so the hive
                // screen does not start with an earlier hive selection.
                editor.putInt("site_id", (int) id);
                editor.commit();
                //start the next activity, one level deeper - Hives
                Intent hiveTable = new Intent(SiteTablesActivity.this, HiveTablesActivity.class);
                startActivity(hiveTable);
            }
        };
        listView.setOnItemClickListener(mMessageClickedHandler);
        // A long press on a row then builds site_context_menu through onCreateContextMenu.
        registerForContextMenu(listView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes lead to the same reload; a result other than RESULT_OK, such as
        // backing out, leaves the list as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1111) { //this is from add site button
                //the user clicked the create site button, need to refresh the list
                String query1 = "SELECT _id, name, notes, photo FROM sites ORDER BY name ASC";
                siteCursor = db.rawQuery(query1, null);
                siteCursor.moveToFirst();
                siteCursorAdapter.changeCursor(siteCursor);
                listView.setAdapter(siteCursorAdapter);
            }
            if(requestCode==2222) { //the user clicked ok from edit site screen, so refresh the list
                String requery = "SELECT _id, name, notes, photo FROM sites ORDER BY name ASC";
                siteCursor = db.rawQuery(requery, null);
                siteCursor.moveToFirst();
                siteCursorAdapter.changeCursor(siteCursor);
                listView.setAdapter(siteCursorAdapter);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                    ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle("Choose a Function");
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.site_context_menu, contextMenu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // menuInfo.id is the _id of the long-pressed row and menuInfo.position is its index in the
        // list; the edit branch uses the id, and the delete branch uses both.
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        //check for edit item
        //pass id and the requestCode so that we know its edit item and to update table when returning back
        if (menuItem.getItemId() == R.id.edit_item) {
            Intent editActivity = new Intent(this, EditSiteActivity.class);
            // The edit screen reads the site id from preferences, so it is committed before the
            // screen starts; code 2222 makes onActivityResult reload the list on return.
            editor.putInt("site_id", (int) menuInfo.id);
            editor.commit();
            startActivityForResult(editActivity, 2222);
        }
        //check for delete item
        if (menuItem.getItemId() == R.id.delete) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            //get name of chosen site
            Cursor temp = (Cursor) siteCursorAdapter.getItem(menuInfo.position);
            alertDialog.setMessage("Do you wish to delete the site named "
                            + temp.getString(1) + "? This will also remove all Hives and Visits " +
                            "for this Site, but not associated pictures."
            );
            alertDialog.setPositiveButton("Yes, Delete It.", new DialogInterface.OnClickListener() {
                // The dialog does not block, so this runs after onContextItemSelected has
                // returned; menuInfo is final so this callback can still read the row id.
                public void onClick(DialogInterface dialog, int which) {
                    //the user clicked on the delete button
                    db.delete("sites", "_id = " + menuInfo.id, null);
                    //the orphan related hives and visits also need to be removed
                    db.delete("hives", "site_id = " + menuInfo.id, null);
                    db.delete("visits", "site_id = " + menuInfo.id, null);
                    //we need to refresh the list view after an delete
                    String requery = "SELECT _id, name, notes, photo FROM sites ORDER BY name ASC";
                    // Re-querying drops the deleted site from the list, and changeCursor closes
                    // the cursor it replaces.
                    siteCursor = db.rawQuery(requery, null);
                    siteCursor.moveToFirst();
                    siteCursorAdapter.changeCursor(siteCursor);
                    //tell the user that the site and the related rows are gone
                    Toast.makeText(SiteTablesActivity.this, "Site Deleted!", Toast.LENGTH_SHORT).show();
                }
            });
            alertDialog.setNegativeButton("No, Leave It!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are closed only here because the adapter reads from the cursor for as long as the
        // list is on screen.
        if (siteCursor != null) siteCursor.close();
        if (db != null) db.close();
    }
}
