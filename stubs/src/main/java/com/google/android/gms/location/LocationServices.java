/*
 * Stand-in for Play services location (it needs the Play services app, which Robolectric lacks):
 * the clients the app asks for.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return GeofencingClient.getInstance();
    }
}
