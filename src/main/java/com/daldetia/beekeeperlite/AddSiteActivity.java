/*
 * Lets the user enter a new site's name, forage and notes, and saves them as one row in the sites
 * table, with the device's last known coordinates if the user asks for them. onCreate builds and
 * connects a Play services location client. The connection callbacks then decide whether the
 * location checkbox may be used. Ticking the box runs onCheckedChanged, which either asks for
 * permission or stores a fix in mLastLocation. addSite reads that field later to decide which
 * coordinates it writes. The user's answer to the permission request is kept in default shared
 * preferences under a key that MainActivity defines.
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

/**
 * Screen that adds one site row. The location checkbox stays disabled until the Play services
 * client connects and reports both permission and an available fix.
 */
public class AddSiteActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; answers
     * that arrive with any other code are ignored there.
     */
    static final private int REQUEST_LOCATION = 5678;

    /**
     * Holds the fix read when the box was ticked. Null means addSite writes "false" and empty
     * coordinates.
     */
    private Location mLastLocation = null;
    private CheckBox location;
    /**
     * Created once in onCreate, connected in onCreate and onStart, and disconnected in onStop.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_site_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            toolbar.setTitle(R.string.addSite);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavUtils.navigateUpFromSameTask(AddSiteActivity.this);
                }
            });
        }

        // The box starts disabled so no fix can be read before onConnected has checked permission
        // and availability.
        location = (CheckBox) findViewById(R.id.location);
        if (location != null) {
            location.setOnCheckedChangeListener(this);
            location.setEnabled(false);
        }

        // The client must exist before onStart, because onStart dereferences it without a null
        // check.
        buildGoogleApiClient();
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Checking captures a single last-known location into mLastLocation; unchecking clears it, so
     * addSite saves "false" and empty coordinates.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Permission counts as missing only when neither fine nor coarse location is granted.
            // Either one is enough to go on and read a fix.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // The explanation dialog appears only when the system reports that the user
                // refused before. Pressing cancel leaves the permission unrequested.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    new AlertDialog.Builder(this)
                            .setMessage("Without permission to access Location Services, the function to plot Sites and Hives will not work.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(AddSiteActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else {
                    // Both permissions are requested together. The answer comes back through
                    // onRequestPermissionsResult with REQUEST_LOCATION.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
                }
            } else if (LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient).isLocationAvailable()) {
                // The fix is read once, at the moment of ticking, and is not refreshed before
                // addSite saves it.
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            } else {
                Toast.makeText(this, "Unable to get a Location, coordinates will not be saved!", Toast.LENGTH_LONG).show();
                // setChecked(false) calls this listener again with isChecked false, and that call
                // sets mLastLocation to null.
                location.setEnabled(false);
                location.setChecked(false);
            }
        } else {
            mLastLocation = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the answer to this screen's own request is handled.
        if (requestCode == REQUEST_LOCATION) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

            // Only the first result is looked at, which is fine location given the order of the
            // request. For example, fine denied but coarse granted is stored as false.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                editor.putBoolean(MainActivity.LOCATION_PERMISSIONS_GIVEN, true);
            } else {
                Toast.makeText(this, "Permission Denied, Locations for Sites/Hives will not be available.", Toast.LENGTH_LONG).show();
                editor.putBoolean(MainActivity.LOCATION_PERMISSIONS_GIVEN, false);
            }
            // apply saves the edit in the background without blocking the UI thread.
            editor.apply();
        }
    }

    /**
     * Inserts the site only when the name is non-empty. On success the activity finishes with
     * RESULT_OK; otherwise it stays open with the field showing an error.
     */
    public void addSite(View view) {
        EditText name = (EditText) findViewById(R.id.name);
        // Only an empty name is rejected. A name made of spaces passes this check.
        if (name.getText().toString().length() < 1) {
            name.requestFocus();
            name.setError("Name Required!");
            return;
        }

        // Forage and notes may be left empty; they are then stored as empty strings.
        EditText forage = (EditText) findViewById(R.id.forage);
        EditText siteNotes = (EditText) findViewById(R.id.site_notes);
        ContentValues cv = new ContentValues();
        cv.put("name", name.getText().toString());
        cv.put("forage", forage.getText().toString());
        if (mLastLocation != null) {
            cv.put("location", "true");
            // Coordinates are stored as text. For example, 51.5 becomes "51.5", which
            // ShowMapActivity turns back into a number with Double.parseDouble.
            cv.put("latitude", String.valueOf(mLastLocation.getLatitude()));
            cv.put("longitude", String.valueOf(mLastLocation.getLongitude()));
        } else {
            // Empty strings, not nulls, mark a row without a location. The map query skips rows
            // like this by testing location = 'true' and non-empty coordinates.
            cv.put("location", "false");
            cv.put("latitude", "");
            cv.put("longitude", "");
        }
        cv.put("notes", siteNotes.getText().toString());
        // The photo column always starts empty for a new site.
        cv.put("photo", "");

        // A new helper opens the database for this single insert, and the database is closed right
        // after.
        SQLiteDatabase db = new MyDB(this).getWritableDatabase();
        db.insert("sites", null, cv);
        db.close();
        Toast.makeText(this, "Site Added, returning to Site Data Table.", Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the screen that started this one for a result that a row was added.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Called from the layout's cancel control. RESULT_CANCELED tells the caller that nothing
     * changed.
     */
    public void cancelSiteAdd(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Registers this activity for both connection callbacks and connection failures, and adds only
     * the LocationServices API.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After onStop has disconnected, this reconnects when the screen becomes visible again,
        // and onConnected then checks the box's state once more.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // Disconnects while the screen is hidden. onStart reconnects.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Uses the same permission test as onCheckedChanged. The box is enabled only when a
        // permission is held and a fix is available. If a permission is held but no fix is
        // available, the box stays as it was.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            location.setEnabled(false);
        } else if (LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient).isLocationAvailable()) {
            location.setEnabled(true);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Losing the connection disables the box, but a fix already stored in mLastLocation is
        // kept and will still be saved.
        location.setSelected(false);
        location.setEnabled(false);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        location.setSelected(false);
        location.setEnabled(false);
    }
}
