// Stand-in for Google Maps' GoogleMap. The map renderer needs Play services and is not rebuilt:
// this map keeps its markers and camera and shows them as plain text, a line each.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final TextView view;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLng camera;

    GoogleMap(TextView view) {
        this.view = view;
    }

    /**
     * Returns nothing here; the real addMarker returns the added Marker.
     */
    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
        show();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.target;
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        if (camera != null) {
            text.append("Centred on ").append(camera).append('\n');
        }
        for (MarkerOptions marker : markers) {
            text.append('\n').append(marker.getTitle()).append(": ").append(marker.getPosition());
        }
        view.setText(text);
    }
}
