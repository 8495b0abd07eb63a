/*
 * Once the map fragment is ready, reads the located rows from the sites and hives tables, drops a
 * titled marker at each and centres the camera. onCreate only sets up the toolbar and asks for the
 * map asynchronously. All database work happens inside onMapReady, which opens, queries and closes
 * the database within that one callback.
 */
package com.daldetia.beekeeperlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Plots every site and hive saved with a location, one marker each, and moves the camera onto
 * them. MainActivity opens it only once the Play services client has connected.
 */
public class ShowMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_map_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.showMapTitle);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavUtils.navigateUpFromSameTask(ShowMapActivity.this);
                }
            });
        }

        // The layout must contain a SupportMapFragment with id R.id.map. getMapAsync calls
        // onMapReady once the map is usable.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        SQLiteDatabase db = new MyDB(this).getReadableDatabase();
        // Column 0 is the marker's title, 1 and 2 the coordinates stored as text.
        Cursor[] located = {
                db.rawQuery("SELECT name, latitude, longitude FROM sites WHERE location = 'true' AND latitude != '' AND longitude != ''", null),
                db.rawQuery("SELECT identifier, latitude, longitude FROM hives WHERE location = 'true' AND latitude != '' AND longitude != ''", null)
        };

        // Running sums let the centre be the plain mean of all marker positions. For example,
        // markers at (51.5, -0.12) and (52.25, 1.5) give (51.875, 0.69).
        int count = 0;
        double latitudes = 0, longitudes = 0;
        for (Cursor c : located) {
            while (c.moveToNext()) {
                // The stored text must parse as a double. Double.parseDouble throws
                // NumberFormatException on anything that isn't a number.
                LatLng position = new LatLng(Double.parseDouble(c.getString(1)), Double.parseDouble(c.getString(2)));
                map.addMarker(new MarkerOptions().position(position).title(c.getString(0)));
                latitudes += position.latitude;
                longitudes += position.longitude;
                count++;
            }
            // Each cursor is closed once it has been read through, before the database itself is
            // closed.
            c.close();
        }
        db.close();

        if (count > 0) {
            // Centres the camera between the markers.
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitudes / count, longitudes / count)));
        } else {
            // With no located rows the camera is left where it was and only this toast appears.
            Toast.makeText(this, "No Sites or Hives have a saved location to show.", Toast.LENGTH_LONG).show();
        }
    }
}
