/*
 * Lets the user record a new hive under the site whose id is stored in the default
 * SharedPreferences under "site_id", optionally tagged with the device's last known coordinates.
 * onCreate reads that id, disables the location checkbox and connects a GoogleApiClient for
 * LocationServices. The checkbox is enabled only once onConnected sees a location permission and
 * available location. Ticking it either asks for permission or copies the fused last location into
 * mLastLocation. addHive then writes the form text and any coordinates as one row of the "hives"
 * table.
 */
package com.daldetia.beekeeperlite;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class AddHiveActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Parent site id read in onCreate; getInt returns the default -1 when the key is absent, which
     * onCreate treats as "no site". addHive stores it in the site_id column.
     */
    private Integer site_id;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to pick
     * out this screen's location request.
     */
    static final private int REQUEST_LOCATION = 5678;

    /**
     * Coordinates to save with the hive. Set only by onCheckedChanged, and reset to null when the
     * box is unticked; addHive writes empty latitude/longitude while it is null.
     */
    private Location mLastLocation = null;
    /**
     * Checkbox that opts into saving a location. It stays disabled until onConnected confirms
     * permission and location availability.
     */
    private CheckBox location;
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_hive_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            toolbar.setTitle(R.string.addHive);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavUtils.navigateUpFromSameTask(AddHiveActivity.this);
                }
            });
        }

        // finish() only schedules the activity to close, so the rest of onCreate still runs after
        // the "no site" branch.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        this.site_id = sp.getInt("site_id", -1);
        if (this.site_id.equals(-1)){
            Toast.makeText(AddHiveActivity.this, "Missing Parent Site ID.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }



        // The checkbox starts disabled so the user cannot tick it before the client is connected
        // and permission is known.
        location = (CheckBox) findViewById(R.id.hive_location);
        if (location != null) {
            location.setOnCheckedChangeListener(this);
            location.setEnabled(false);
        }

        // The client must exist before onStart, which runs after onCreate and calls isConnected on
        // it.
        buildGoogleApiClient();
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Either fine or coarse permission is enough to read a location; a request is made only
        // when neither is granted.
        if (isChecked) { // User wants to add this location to the hive...
            if (ActivityCompat.checkSelfPermission(AddHiveActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(AddHiveActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // True when the user has denied the permission before without choosing "never ask
                // again". Cancel in the dialog only closes it, leaving the box ticked with no
                // location.
                if (ActivityCompat.shouldShowRequestPermissionRationale(AddHiveActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddHiveActivity.this);
                    builder.setMessage("Without permission to access Location Services, the function to plot Sites and Hives will not work.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(AddHiveActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                } else { // Either the user was not asked already or checked "Never ask again"
                    ActivityCompat.requestPermissions(AddHiveActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
                }
            } else if (LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient).isLocationAvailable()) {
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            } else {
                Toast.makeText(AddHiveActivity.this, "Unable to get a Location, coordinates will not be saved!", Toast.LENGTH_LONG).show();
                // Unticking re-enters this method with isChecked false, which clears
                // mLastLocation; disabling stops further attempts on this screen.
                location.setEnabled(false);
                location.setChecked(false);
            }
        } else {
            mLastLocation = null;
        }
    }


    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both fine and coarse were requested, in that order, so grantResults[0] is the
        // fine-location answer. An empty result array, as for a cancelled request, is stored as
        // not granted.
        if (requestCode == REQUEST_LOCATION) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Records the outcome in shared preferences under MainActivity's key; this method
                // itself reads no location.
                editor.putBoolean(MainActivity.LOCATION_PERMISSIONS_GIVEN, true);
            } else {
                Toast.makeText(AddHiveActivity.this, "Permission Denied, Locations for Sites/Hives will not be available.", Toast.LENGTH_LONG).show();
                editor.putBoolean(MainActivity.LOCATION_PERMISSIONS_GIVEN, false);
            }
            editor.apply();
        }
    }

    /**
     * Validates the identifier, then builds one ContentValues row and inserts it into "hives". An
     * empty identifier shows an error on the field and leaves the activity open with nothing
     * written. Location fields are stored as strings: with a fix at 51.5, -0.12 the row gets
     * location "true", latitude "51.5", longitude "-0.12"; otherwise "false", "" and "". A missing
     * view gives "", and photo is always "". The database is closed on both paths.
     */
    public void addHive(View view) {
        MyDB db = new MyDB(AddHiveActivity.this);
        SQLiteDatabase SqlDb = db.getWritableDatabase();
        ContentValues cv = new ContentValues();


        EditText identifier = (EditText) findViewById(R.id.identifier);
        if (identifier != null && identifier.getText().toString().length() < 1) {
            identifier.requestFocus();
            identifier.setError("Identifier required!");

        } else {
            EditText hiveType = (EditText) findViewById(R.id.hive_type);
            EditText hiveNotes = (EditText) findViewById(R.id.hive_notes);
            EditText supers = (EditText) findViewById(R.id.supers);

            if (mLastLocation != null) {
                String latitude = String.valueOf(mLastLocation.getLatitude());
                String longitude = String.valueOf(mLastLocation.getLongitude());

                cv.put("location", "true");
                cv.put("latitude", latitude);
                cv.put("longitude", longitude);
            } else {
                cv.put("location", "false");
                cv.put("latitude", "");
                cv.put("longitude", "");
            }

            cv.put("site_id", site_id);
            cv.put("identifier", identifier != null ? identifier.getText().toString() : "" );
            cv.put("type", hiveType != null ? hiveType.getText().toString() : "" );
            cv.put("supers", supers != null ? supers.getText().toString() : "");
            cv.put("notes", hiveNotes != null ? hiveNotes.getText().toString() : "");
            cv.put("photo", "");

            SqlDb.insert("hives", null, cv);
            Toast.makeText(AddHiveActivity.this, "Hive Added, returning to Site Data Table.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }

        SqlDb.close();
    }

    /**
     * Closes without writing and reports RESULT_CANCELED to the caller.
     */
    public void cancelHiveAdd(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
     * The addConnectionCallbacks and addOnConnectionFailedListener methods add the current class to the listeners.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Reconnects after onStop has disconnected, for example when the user returns to this screen.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Releases the location client while the activity is not visible; onStart connects it again.
     */
    @Override
    protected void onStop() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * With no permission the box is disabled. With permission but no available location neither
     * branch runs, so the box keeps the disabled state set in onCreate.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(AddHiveActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(AddHiveActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            location.setEnabled(false);

        } else if (LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient).isLocationAvailable()) {
            location.setEnabled(true);
        }
    }

    /**
     * A suspended connection cannot serve locations, so the checkbox is disabled against new
     * requests.
     */
    @Override
    public void onConnectionSuspended(int i) {
        location.setSelected(false);
        location.setEnabled(false);
    }

    /**
     * Same handling as suspension: without a working client the location option is turned off.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        location.setSelected(false);
        location.setEnabled(false);
    }
}
