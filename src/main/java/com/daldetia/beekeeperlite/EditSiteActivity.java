package com.daldetia.beekeeperlite;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

@SuppressWarnings("ConstantConditions")
public class EditSiteActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		CompoundButton.OnCheckedChangeListener {

	// Permissions related
	private static final int REQUEST_LOCATION = 4567;

	private EditText name, forage, siteNotes;
	private Integer site_id;
	private GoogleApiClient mGoogleApiClient;
	private Location mLastLocation = null;
	/**
	 * Coordinates loaded from the row; written back unchanged when no new fix is taken, and
	 * cleared when the user confirms unchecking.
	 */
	private String savedLatitude = "", savedLongitude = "";
	/** Photo link loaded from the row; written back unchanged by an update. */
	private String savedPhoto = "";
	private SharedPreferences sp;
	private CheckBox location;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_site_layout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(R.string.editSite);
			toolbar.setNavigationIcon(R.drawable.ic_action_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Method to make Toolbar "Up" button go back to Activity that Called this one
					NavUtils.navigateUpFromSameTask(EditSiteActivity.this);
				}
			});
		}
		
		// Create the GoogleApiClient handler
		buildGoogleApiClient();
		// The client is connected before the site id is checked, so onStop still finds a client
		// when the screen finishes early; it is disconnected there, so onConnected never runs
		// for views that were not looked up.
		if (!mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}

		sp = PreferenceManager.getDefaultSharedPreferences(this);

		// Set up the ID of the Site being edited
		site_id = sp.getInt("site_id", -1);
		// If something is seriously wrong somehow and site_id is STILL -1
		// Set the result to 0 meaning it failed and finish this Activity
		if (site_id.equals(-1)) {
			Toast.makeText(this, "No Site ID found, cannot edit what cannot be found.", Toast.LENGTH_SHORT).show();

			mGoogleApiClient.disconnect();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		MyDB database = new MyDB(this);

		SQLiteDatabase db = database.getWritableDatabase();

		TextView header = (TextView) findViewById(R.id.header);
		if (header != null) {
			header.setText(R.string.editingASite);
		}
		name = (EditText) findViewById(R.id.name);
		forage = (EditText) findViewById(R.id.forage);
		location = (CheckBox) findViewById(R.id.location);
		siteNotes = (EditText) findViewById(R.id.site_notes);

		Button addButton = (Button) findViewById(R.id.saveButton);
		if (addButton != null) {
			addButton.setText(R.string.updateSite);
		}

		Cursor site = db.rawQuery("SELECT _id, name, forage, location, latitude, longitude, notes, photo FROM sites WHERE _id = " + site_id, null);
		// Assumes the id matches a row; an empty cursor makes the getString calls below fail.
		site.moveToFirst();

		// Set all fields to saved values
		name.setText(site.getString(1));
		forage.setText(site.getString(2));
		// Set hidden fields and the Checkbox on if location was saved
		if (site.getString(3).equals("true")) {
			location.setChecked(true);
			savedLatitude = site.getString(4);
			savedLongitude = site.getString(5);
		}
		siteNotes.setText(site.getString(6));
		savedPhoto = site.getString(7);
		site.close();
		db.close();

		// The listener is attached after the saved state is applied, so the setChecked(true) above
		// does not start a location lookup.
		if (location != null) {
			location.setOnCheckedChangeListener(this);
		}
	}

	// Get the plot Location for this Site
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// Check to see if the current permissions allow access, if not ask for them
			// If no permissions, go no further
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

				// Rebuild the GoogleApiClient if it doesn't exist yet
				if (mGoogleApiClient == null) {
					// Create again if not already created
					buildGoogleApiClient();
					if (!mGoogleApiClient.isConnected()) {
						mGoogleApiClient.connect();
					}
				}
				// Check if Google Play Services is available to supply the Location
				if (LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient).isLocationAvailable()) {
					// Getting latest Location from Google Play Services
					mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
				} else { // GPS Services not working
					Toast.makeText(this, "Unable to get a Location, coordinates will not be saved!", Toast.LENGTH_LONG).show();
					location.setEnabled(false);
					// Disabling stops repeated tries; the uncheck happens while the box is still
					// reporting the check, so it does not call this listener again.
					location.setChecked(false);
				}

			} else { // Location permission(s) not granted - ask for them
				// Provide more information about permissions if original dialog was denied once already
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					new AlertDialog.Builder(this)
							.setMessage("Without permission to access Location Services, the function to plot Sites and Hives will not work.")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions(EditSiteActivity.this,
											new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
											REQUEST_LOCATION);
								}
							})
							.setNegativeButton(android.R.string.cancel, null)
							.show();
				} else { // Use the basic Request a Permission Popup
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
							REQUEST_LOCATION);
				}
			}
		} else { // The CheckBox was UnChecked, Warn the user so they know data will be destroyed
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage("Deselecting this CheckBox will remove stored Location Data, click OK to continue.");
			dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Set the CheckBox back to True and abort everything
					location.setChecked(true);
				}
			});
			dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Destroy all location data so it will not be saved to database
					savedLongitude = "";
					savedLatitude = "";
					mLastLocation = null;
				}
			});
			dialog.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		SharedPreferences.Editor editor = sp.edit();

		if (requestCode == REQUEST_LOCATION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // GPS Permission Granted
				// Replays the check with the box's current state so the fix is taken now that
				// permission exists.
				onCheckedChanged(location, location.isChecked()); // Simulate the location being clicked to get the plot
				editor.putBoolean(MainActivity.LOCATION_PERMISSIONS_GIVEN, true);
			} else { // Permission(s) denied, no Location, so no location-based features allowed in app
				Toast.makeText(this, "Permission Denied, Locations for Sites/Hives will not be available.", Toast.LENGTH_LONG).show();
				editor.putBoolean(MainActivity.LOCATION_PERMISSIONS_GIVEN, false);
			}
			editor.apply();
		}
	}

	// Function to add a Site - Read values from all the views
	public void addSite(View view) {
		MyDB database = new MyDB(this);
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues cv = new ContentValues();
		
		// Name is required - all other fields are optional
		if (name.getText().toString().length() < 1) {
			name.requestFocus();
			name.setError("Name Required!");
		} else {
			cv.put("name", name.getText().toString());
			cv.put("forage", forage.getText().toString());

			if (mLastLocation != null) { // Put location-data into database if it exists
				String latitude = String.valueOf(mLastLocation.getLatitude());
				String longitude = String.valueOf(mLastLocation.getLongitude());
				cv.put("location", "true");
				cv.put("latitude", latitude);
				cv.put("longitude", longitude);
			} else { // Update with whatever was saved in case previous set, but the user just updated some other values instead
				// Location stays "true" while saved coordinates remain; a confirmed uncheck has
				// emptied them.
				cv.put("location", String.valueOf(!savedLatitude.equals("")));
				cv.put("latitude", savedLatitude);
				cv.put("longitude", savedLongitude);
			}
			// Put data into database
			cv.put("notes", siteNotes.getText().toString());
			// The photo link is kept as it was loaded.
			cv.put("photo", savedPhoto);

			// Only the row whose _id equals site_id is changed; the database is closed below on
			// either path.
			db.update("sites", cv, "_id = " + site_id, null);
			Toast.makeText(this, "Site Updated, returning to Site Data Table.", Toast.LENGTH_SHORT).show();

			setResult(RESULT_OK); // Set the result to signify that a status change was made
			finish();
		}
		db.close();
	}

    // Function to cancel adding a Site - Do not read any values, just set the result to cancelled and go back
    public void cancelSiteAdd(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

	// Used to create a newGoogleApiClient
	private synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	// Code for ConnectionCallbacks
	@Override
	public void onConnected(Bundle bundle) {
		// Check permissions allow access, if not disable the plotting checkbox
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			location.setEnabled(false);
		} else {
			// Setup Google Play Services
			if (LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient).isLocationAvailable()) {
				location.setEnabled(true);
			}
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Services are suspended, don't allow the plotting option to be selected
		location.setSelected(false);
		location.setEnabled(false);
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// If Google Api Services didn't connect or couldn't complete load, don't allow the plotting option to be selected
		location.setSelected(false);
		location.setEnabled(false);
	}

	// Needed code for GoogleApiClient
	@Override
	protected void onStart() {
		super.onStart();
		// Reconnects the client each time the screen becomes visible, matching the disconnect in
		// onStop.
		if (!mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
	}

	@Override
	protected void onStop() {
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		super.onStop();
	}
}
