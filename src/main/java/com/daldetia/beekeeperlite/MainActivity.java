/*
 * Acts as the app's home screen. At creation it checks Google Play services and builds a
 * location-services client only when they are present; onStart connects that client and onStop
 * disconnects it. The connection callbacks and the location-settings check write flags into the
 * default shared preferences, and showMap reads one of them to decide whether the map screen may
 * open. Each label handler highlights its label and starts a screen; onStart clears every
 * highlight, and onActivityResult clears those for screens started for a result. On every resume
 * it counts stored photo links in three tables and offers to blank them, and a nested fragment
 * loads a banner ad.
 */
package com.daldetia.beekeeperlite;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * Registers itself as the connection, connection-failure and toolbar menu listener, so all of
 * those callbacks arrive on this one instance.
 */
public class MainActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
                   Toolbar.OnMenuItemClickListener {

    private static final String TAG = "MainActivity";

    public static final String LOCATION_PERMISSIONS_GIVEN = "LocationPermissionsGiven";

    /**
     * Request codes passed to startActivityForResult, getErrorDialog and startResolutionForResult;
     * onActivityResult tells the returning screens apart only by these values, so they must stay
     * distinct.
     */
    private static final int SHOW_MAP = 1234;
    private static final int SHOW_MOVE = 2345;
    private static final int REQUEST_CHECK_SETTINGS = 5678;
    private static final int SHOW_GOOGLE_ERROR_DIALOG = 3456;
    private static final int SHOW_BACKUP_ACTIVITY = 7890;

    /**
     * Keys into the default shared preferences, so both flags persist across launches; showMap
     * reads the first with a default of false, so the map stays off until onConnected writes true.
     */
    private static final String GOOGLE_MAPS_API_AVAILABLE = "GoogleMapsApiAvailable";
    private static final String LOCATION_SETTINGS_ACTIVE = "LocationSettingsActive";

    private GoogleApiClient mGoogleApiClient;

    private SharedPreferences sp;
    /**
     * One editor is created in onCreate and reused by every write in this class; each apply or
     * commit flushes whatever has been put since the last flush, so a put with no later apply or
     * commit stays pending.
     */
    private SharedPreferences.Editor editor;

    private TextView showMap;
    private TextView showContact;
    private TextView showHiveMove;
    private TextView showDataTables;
    private TextView showIntro;

    private boolean killItGood = false;

    /**
     * The last picture-links dialog shown, or null before the first one; it is only read to call
     * isShowing.
     */
    private AlertDialog pictureDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Only SUCCESS builds the client and the four listed failure codes mark the map
        // unavailable; any other code falls through with neither, leaving mGoogleApiClient null so
        // that onStart and onStop skip it.
        int result = api.isGooglePlayServicesAvailable(this);
        Log.d(TAG, "result: " + result);

        switch (result) {
            case ConnectionResult.SUCCESS:
                buildGoogleApiClient();
                break;

            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                // If user needs to fix issue, display a dialog.
                if (api.isUserResolvableError(result)) {
                    // The dialog's result comes back to onActivityResult under
                    // SHOW_GOOGLE_ERROR_DIALOG; cancelling it goes straight to
                    // updateUserOnGooglePlayFailure instead.
                    Dialog d = api.getErrorDialog(this, result, SHOW_GOOGLE_ERROR_DIALOG);
                    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            updateUserOnGooglePlayFailure();
                        }
                    });
                    d.show();
                } else {
                    Log.i(TAG, "This device is not supported.");
                    Toast.makeText(this, "This device does not seem to support the Google Map APIs, Show Map is disabled.", Toast.LENGTH_LONG).show();
                }
                // Only put here; it is written out by the apply() at the end of onCreate.
                editor.putBoolean(GOOGLE_MAPS_API_AVAILABLE, false);
                break;
        }
           

        if (toolbar != null) {
            toolbar.setTitle(R.string.appName);

            toolbar.inflateMenu(R.menu.main_options_menu);
            toolbar.setOnMenuItemClickListener(this);
        }

        showMap = (TextView)findViewById(R.id.map_label);
        showContact = (TextView)findViewById(R.id.contact_label);
        showHiveMove = (TextView)findViewById(R.id.move_hive_label);
        showDataTables = (TextView)findViewById(R.id.data_tables_label);
        showIntro = (TextView)findViewById(R.id.intro_label);

        // Drops any stored hive, visit and site ids each time this activity is created; the apply
        // below writes these removals together with any flag put above.
        editor.remove("hive_id");
        editor.remove("visit_id");
        editor.remove("site_id");
        editor.apply();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the backup item is handled; returning false for any other id tells the toolbar the
        // click was not consumed.
        if (item.getItemId() == R.id.backup_data_to_json) {
            openBackupActivity();
            return true;
        }

        return false;
    }

    private void openBackupActivity() {
        Intent i = new Intent(this, BackupActivity.class);
        startActivityForResult(i, SHOW_BACKUP_ACTIVITY);
    }

    /**
     * Adds only the location services API and does not connect; onStart calls connect. It runs
     * from onCreate and again after the Play services error dialog returns OK, and each call
     * replaces the previous client.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * The message shows the Play services version code this client library expects; disabling the
     * map label is the lasting effect.
     */
    private void updateUserOnGooglePlayFailure() {
        String msg = "Google Play Version " +
                GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE +
                " required for Location Services.";

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        showMap.setEnabled(false);
    }

    /**
     * Each of these label handlers takes a View, the signature Android needs for a layout onClick
     * attribute; the highlight it sets stays until onStart or onActivityResult clears it.
     */
    public void showIntro(View view) {
        showIntro.setBackgroundColor(ContextCompat.getColor(this, R.color.table_background));

        Intent i = new Intent(this, IntroActivity.class);
        startActivity(i);
    }

    public void showTables(View view) {
        showDataTables.setBackgroundColor(ContextCompat.getColor(this, R.color.table_background));

        Intent i = new Intent(this, SiteTablesActivity.class);
        startActivity(i);
    }

    public void showHiveMove(View view) {
        showHiveMove.setBackgroundColor(ContextCompat.getColor(this, R.color.table_background));

        Intent i = new Intent(this, HiveSwapActivity.class);
        startActivityForResult(i, SHOW_MOVE);
    }

    /**
     * When the flag is false (before onConnected has run, after a suspension or failure, or when
     * Play services are missing), only a toast appears and no screen starts.
     */
    public void showMap(View view) {
        if (sp.getBoolean(GOOGLE_MAPS_API_AVAILABLE, false)) {
            showMap.setBackgroundColor(ContextCompat.getColor(this, R.color.table_background));

            Intent i = new Intent(this, ShowMapActivity.class);
            startActivityForResult(i, SHOW_MAP);
        } else {
            Toast.makeText(this, "Unable to Show Map as Google APIs are still loading or missing.", Toast.LENGTH_LONG).show();
        }
    }

    public void showContact(View view) {
        showContact.setBackgroundColor(ContextCompat.getColor(this, R.color.table_background));

        Intent i = new Intent(this, ContactActivity.class);
        startActivity(i);
    }

    /**
     * Asks the settings API whether the device settings allow high-accuracy location. It needs a
     * connected client, which is why only onConnected calls it. The answer arrives asynchronously
     * in the callback below.
     */
    private void checkLocationSettings(){

        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                        .addLocationRequest(mLocationRequest);

        //this will check the location settings
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        //everything will be decided here
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                final Status status = result.getStatus();

                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        Log.i(TAG, "All location settings are satisfied.");
                        editor.putBoolean(LOCATION_SETTINGS_ACTIVE, true);
                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" + "upgrade location settings ");

                        // The flag is left unchanged in this branch; onActivityResult sets it
                        // under REQUEST_CHECK_SETTINGS from the user's choice in the dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        Log.i(TAG, "Location settings are inadequate, and cannot be " + "fixed here. Dialog not created.");
                        editor.putBoolean(LOCATION_SETTINGS_ACTIVE, false);
                        break;
                }

                // Writes whichever flag the branch put; for a status code not listed, nothing new
                // was put.
                editor.apply();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each known request code is checked by its own if; a code that matches none, such as
        // SHOW_BACKUP_ACTIVITY, only reaches super.
        if (requestCode == SHOW_MAP) {
            showMap.setBackgroundColor(Color.TRANSPARENT);
        }

        if (requestCode == SHOW_MOVE) {
           showHiveMove.setBackgroundColor(Color.TRANSPARENT);
        }

        if (requestCode == SHOW_GOOGLE_ERROR_DIALOG) {
            if (resultCode == Activity.RESULT_OK) {
                // This only builds the new client; connect is called from onStart.
                buildGoogleApiClient();
                Toast.makeText(this, "You may have to restart the App/Device for Services to function properly!", Toast.LENGTH_LONG).show();
            } else {
                updateUserOnGooglePlayFailure();
            }
        }

        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    editor.putBoolean(LOCATION_SETTINGS_ACTIVE, true);
                    // commit writes synchronously, so the flag is stored before the Ok button can
                    // finish the activity and kill the process.
                    editor.commit();
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setMessage("After activating Location Services, it is recommended you restart the App.");
                    b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Read in onDestroy, which runs after this finish(), to end the whole
                            // process rather than just this activity; set only when Ok is pressed.
                            killItGood = true;
                            MainActivity.this.finish();
                        }
                    });
                    b.show();

                    break;

                case Activity.RESULT_CANCELED:
                    //If user chooses not to make required location settings changes
                    Log.i("LOC", "User chose not to make required location settings changes.");
                    // Written whether or not an earlier check had set it true, so a refusal always
                    // leaves the flag false.
                    editor.putBoolean(LOCATION_SETTINGS_ACTIVE, false);
                    editor.commit();
                    Toast.makeText(this, "Without Location Services we cannot save location information.", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /*
    *  Google Api Client Callbacks.
    */

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The settings check needs a connected client, so it starts here. The map flag is set to
        // true at the same time, whatever that check later reports.
        checkLocationSettings();

        editor.putBoolean(GOOGLE_MAPS_API_AVAILABLE, true);
        editor.commit();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Clearing the flag blocks showMap until onConnected runs again after a reconnect.
        editor.putBoolean(GOOGLE_MAPS_API_AVAILABLE, false);
        editor.commit();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        editor.putBoolean(GOOGLE_MAPS_API_AVAILABLE, false);
        editor.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Resets every highlight set by a label handler, because returning from any started screen
        // passes through onStart.
        showMap.setBackgroundColor(Color.TRANSPARENT);
        showHiveMove.setBackgroundColor(Color.TRANSPARENT);
        showDataTables.setBackgroundColor(Color.TRANSPARENT);
        showContact.setBackgroundColor(Color.TRANSPARENT);
        showIntro.setBackgroundColor(Color.TRANSPARENT);

        // The client is only built when Google Play Services is available.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // super runs first, so the process is killed only after the activity's own teardown has
        // finished.
        super.onDestroy();

        if (killItGood) {
            // Set only when the user presses Ok in the restart dialog; killing the process
            // here makes the next launch start fresh, so Play services and location pick up the
            // new settings.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateUserOnPictureIssues();
    }

    private void updateUserOnPictureIssues() {
        // Opens its own helper and database for a quick count, then closes the cursors and
        // database before any dialog is built.
        SQLiteDatabase db = new MyDB(this).getReadableDatabase();

        int count = 0;

        // Counts rows whose photo is neither null nor empty in each table; count is the sum, so 2
        // sites, 0 hives and 3 visits give 5 and the dialog appears.
        Cursor c0 = db.rawQuery("SELECT photo FROM sites WHERE photo IS NOT NULL AND photo != '';", null);
        Cursor c1 = db.rawQuery("SELECT photo FROM hives WHERE photo IS NOT NULL AND photo != '';", null);
        Cursor c2 = db.rawQuery("SELECT photo FROM visits WHERE photo IS NOT NULL AND photo != '';", null);

        count += c0.getCount();
        count += c1.getCount();
        count += c2.getCount();

        c0.close();
        c1.close();
        c2.close();
        db.close();

        // This runs on every onResume, so the dialog reappears each time until the user confirms
        // and the links are cleared; one that is still showing is not shown again.
        if (count > 0 && (pictureDialog == null || !pictureDialog.isShowing())) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle("Picture Function Disabled");
            b.setMessage("A new version of the App is under review, however picture issues are still present. All image links, not the image file will be removed.");

            b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The updates have no where clause, so every row in all three tables gets an
                    // empty photo, not only the rows counted. update returns rows changed, so the
                    // toast appears whenever any table has rows at all.
                    SQLiteDatabase db = new MyDB(MainActivity.this).getWritableDatabase();

                    ContentValues cv = new ContentValues();
                    cv.put("photo", "");

                    int count = 0;

                    count += db.update("sites", cv, null, null);
                    count += db.update("hives", cv, null, null);
                    count += db.update("visits", cv, null, null);

                    db.close();

                    if (count > 0) {
                        Toast.makeText(MainActivity.this, "Photo links were removed.", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // show() returns the dialog; it is kept so the next onResume can test isShowing.
            pictureDialog = b.show();
        }
    }

    /**
     * Banner ad fragment; the view is found in onCreateView, the ad is loaded once the activity
     * exists, and pause, resume and destroy are forwarded to the AdView.
     */
    public static class AdFragment extends Fragment {

        private AdView mAdView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_ad, container, false);
            mAdView = (AdView) v.findViewById(R.id.adView);

            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Requests from the emulator and from the listed device ids are served test ads.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("4CC8EE4225DCF6848AE2EC9582BCCE31")
                    .addTestDevice("D90C03D7E6930652BAEC4CB7C9168FB8")
                    .addTestDevice("D697371B834868A19952EE5899FA4F8F")
                    .build();

            mAdView.loadAd(adRequest);
        }

        /** Called when leaving the activity */
        @Override
        public void onPause() {
            // mAdView is only set in onCreateView, so the null checks cover calls that arrive
            // before a view was made.
            if (mAdView != null) {
                mAdView.pause();
            }

            super.onPause();
        }

        /** Called when returning to the activity */
        @Override
        public void onResume() {
            super.onResume();
            if (mAdView != null) {
                mAdView.resume();
            }
        }

        /** Called before the activity is destroyed */
        @Override
        public void onDestroy() {
            if (mAdView != null) {
                mAdView.destroy();
            }

            super.onDestroy();
        }
    }
}
