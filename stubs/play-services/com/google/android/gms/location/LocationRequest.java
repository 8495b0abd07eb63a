// Stand-in for Google Play services' LocationRequest. The settings check asks only whether
// location is on, so the priority is not kept.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
