/*
 * Stand-in for Play services' geofencing client: it keeps the geofences it is given, per
 * PendingIntent, for the life of the process. Adding and removing give completed Tasks.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final GeofencingClient instance = new GeofencingClient();

    private final Map<PendingIntent, List<Geofence>> geofences = new HashMap<>();

    static GeofencingClient getInstance() {
        return instance;
    }

    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        geofences.computeIfAbsent(pendingIntent, key -> new ArrayList<>()).addAll(request.getGeofences());
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(PendingIntent pendingIntent) {
        geofences.remove(pendingIntent);
        return Tasks.forResult(null);
    }
}
