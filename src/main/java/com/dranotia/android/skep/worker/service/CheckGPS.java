/*
 * Gets one GPS fix that is fresh and accurate enough, then either broadcasts its coordinates or
 * tests it against stored geofence polygons and broadcasts the zone result. startGpsService checks
 * permission, builds the location callback, registers it in fast mode, and posts a timeout
 * runnable on the main-thread handler. Each incoming fix is screened by gpsCachingCheck before it
 * is used. The callback, the timeout and stopGpsService all run on the main looper and share
 * isRunning, isFastLocationMode and locationCallback, which stopGpsService resets. In polygon
 * mode, a fix outside every zone keeps updates running at a slower rate instead of stopping them.
 */
package com.dranotia.android.skep.worker.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.geom.util.GeometryFixer;

public class CheckGPS {

    /**
     * Used both as the broadcast action and as its boolean extra key when the timeout fires in
     * my-location mode.
     */
    public static final String GPS_TIME_OUT = "GPS_TIME_OUT";

    /**
     * These are the two values of type the code acts on; with any other value, neither the
     * callback nor the timeout sends a broadcast.
     */
    public static final String GPS_CHECK_TYPE_MY_LOCATION = "GPS_CHECK_TYPE_MY_LOCATION";
    public static final String GPS_CHECK_TYPE_POLYGON = "GPS_CHECK_TYPE_POLYGON";

    /**
     * Extra key that carries either a matched zone name or one of the two marker values below.
     */
    public static final String GPS_POLYGON_RESULT = "GPS_POLYGON_RESULT";
    public static final String GPS_RESULT_FAILED = "GPS_RESULT_FAILED";
    public static final String NOT_CONTROL_SITE = "NOT_CONTROL_SITE";

    /**
     * Slow-mode request settings, used after a fix lands outside every polygon: updates every 20
     * s, no faster than every 10 s, and only after 5 m of movement.
     */
    private static final long LOCATION_INTERVAL = 20 * 1000;
    private static final long LOCATION_FASTEST_INTERVAL = 10 * 1000;
    private static final float LOCATION_MIN_DISTANCE = 5.0f;

    /**
     * Fast-mode interval, used from the first request until the first valid fix arrives.
     */
    private static final long LOCATION_RETRY_INTERVAL = 1000;

    private final Context context;
    private final String type;
    /**
     * Bound to the main looper, which is also where location results are delivered, so the timeout
     * and the callback never run at the same time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final GeometryFactory geometry_factory = new GeometryFactory();

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    /**
     * True from a successful registration until stopGpsService runs; it turns a second start into
     * a no-op and tells requestLocationUpdates to drop the old registration first.
     */
    private boolean isRunning = false;
    private boolean isFastLocationMode = false;

    /**
     * Largest accepted accuracy radius, in metres.
     */
    private float accuracy_num = 30f;

    /**
     * Timeout in ms, counted from startGpsService and cancelled by the first fix that passes the
     * screen.
     */
    private long timeout_interval = 60 * 1000L;

    public CheckGPS(Context context, String type) {
        // Holding the application context means this object does not keep a caller's Activity
        // reachable.
        this.context = context.getApplicationContext();
        this.type = type;
    }

    /**
     * Timeout action that runs only if no valid fix arrived in time: it reports failure in polygon
     * mode or a timeout flag in my-location mode, then stops updates.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Log.d("junho_gps", "[GPS TIME OUT]");

            if (GPS_CHECK_TYPE_POLYGON.equals(type)) {
                sendPolygonFail();
            } else if (GPS_CHECK_TYPE_MY_LOCATION.equals(type)) {
                Intent intent = new Intent(GPS_TIME_OUT);
                intent.setPackage(context.getPackageName());
                intent.putExtra(GPS_TIME_OUT, true);
                context.sendBroadcast(intent);
            }

            stopGpsService();
        }
    };

    public void startGpsService() {

        if (isRunning) {
            return;
        }

        // Checked before any client or callback exists, so doFail here only shows the toast, sends
        // the polygon failure if needed, and resets the flags.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            doFail();
            return;
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        // Each delivery is screened, and a fix that fails gpsCachingCheck is skipped while updates
        // keep coming.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }

                // A batch may hold several fixes. Only the first one that passes gpsCachingCheck
                // is acted on, and the rest of the batch is dropped by the breaks.
                for (Location location : locationResult.getLocations()) {

                    if (!gpsCachingCheck(location)) {
                        Log.d("junho_gps", "유효하지 않은 위치 - 새로운 위치 계속 대기");
                        continue;
                    }

                    // The first usable fix cancels the timeout, and it is never posted again, so
                    // the slow-mode watch that follows in polygon mode has no time limit.
                    handler.removeCallbacks(runnable);

                    if (GPS_CHECK_TYPE_POLYGON.equals(type)) {
                        // Broadcasts the result and also returns it, so the branches below can
                        // decide whether to keep listening.
                        String polygonResult = sendPolygonResult(location);

                        if (GPS_RESULT_FAILED.equals(polygonResult)) {
                            Log.d("junho_gps", "폴리곤 판정 실패 - 위치 업데이트 종료");
                            stopGpsService();
                            break;
                        }

                        if (NOT_CONTROL_SITE.equals(polygonResult)) {
                            Log.d("junho_gps", "폴리곤 외부 - 위치 확인 계속");

                            // Only the first outside result switches to slow mode; later outside
                            // results leave the slow request as it is.
                            if (isFastLocationMode) {
                                requestLocationUpdates(false);
                            }

                            break;
                        }

                        Log.d("junho_gps", "폴리곤 내부 - 위치 업데이트 종료");

                        stopGpsService();
                        break;

                    } else if (GPS_CHECK_TYPE_MY_LOCATION.equals(type)) {
                        sendMyLocation(location);

                        stopGpsService();
                        break;
                    }
                }
            }
        };

        // Starts in fast mode so a fresh fix comes quickly; this sets isRunning unless a
        // SecurityException is thrown.
        requestLocationUpdates(true);

        // If registration failed, doFail has already run and reset state, so no timeout is posted.
        if (!isRunning) {
            return;
        }

        // Removing first ensures at most one timeout is pending.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, timeout_interval);
    }

    /**
     * Registers locationCallback with a high-accuracy request in fast or slow mode; it does
     * nothing after stopGpsService, because the callback is then null.
     */
    private void requestLocationUpdates(boolean getFastLocation) {
        if (fusedLocationClient == null || locationCallback == null) {
            return;
        }

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (getFastLocation) {
            locationRequest.setInterval(LOCATION_RETRY_INTERVAL);
            locationRequest.setFastestInterval(LOCATION_RETRY_INTERVAL);
            locationRequest.setSmallestDisplacement(0f);

        } else {
            locationRequest.setInterval(LOCATION_INTERVAL);
            locationRequest.setFastestInterval(LOCATION_FASTEST_INTERVAL);
            locationRequest.setSmallestDisplacement(LOCATION_MIN_DISTANCE);
        }

        try {

            // The same callback is registered again with the new request, so the old registration
            // is removed first to switch modes instead of running both.
            if (isRunning) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }

            isFastLocationMode = getFastLocation;
            isRunning = true;

            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());

            if (getFastLocation) {
                Log.d("junho_gps", "[GPS 빠른 위치 요청 시작]");
            } else {
                Log.d("junho_gps", "[GPS 폴리곤 대기 위치 요청 시작]");
            }

        } catch (SecurityException e) {
            // Clearing the flag before doFail makes startGpsService return without posting the
            // timeout.
            isRunning = false;
            Log.e("GPS_ERROR", e.getMessage());
            doFail();
        }
    }

    /**
     * Nulls the callback so that any later requestLocationUpdates call returns early; the client
     * field is left set.
     */
    public void stopGpsService() {
        handler.removeCallbacks(runnable);

        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        locationCallback = null;
        isRunning = false;
        isFastLocationMode = false;

        Log.d("junho_gps", "[GPS 종료]");
    }

    /**
     * Runs the zone test and broadcasts its outcome, together with the fix's latitude and
     * longitude, under the polygon action.
     */
    private String sendPolygonResult(Location location) {
        String gps_polygon_result = isSecurityZoneByPolygon(location);

        Intent intent = new Intent(GPS_CHECK_TYPE_POLYGON);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GPS_POLYGON_RESULT, gps_polygon_result);
        intent.putExtra("CURRENT_LATITUDE", location.getLatitude());
        intent.putExtra("CURRENT_LONGITUDE", location.getLongitude());

        context.sendBroadcast(intent);

        return gps_polygon_result;
    }

    /**
     * Unlike sendPolygonResult, this failure broadcast carries no coordinates.
     */
    private void sendPolygonFail() {
        Log.d("junho_gps", "GPS 또는 폴리곤 판정 실패");

        Intent intent = new Intent(GPS_CHECK_TYPE_POLYGON);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GPS_POLYGON_RESULT, GPS_RESULT_FAILED);

        context.sendBroadcast(intent);
    }

    private void sendMyLocation(Location location) {
        Intent intent = new Intent(GPS_CHECK_TYPE_MY_LOCATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("latitude", location.getLatitude());
        intent.putExtra("longitude", location.getLongitude());

        context.sendBroadcast(intent);
    }

    /**
     * Tests the fix against each stored geofence in order. Returns the name of the first active,
     * buildable polygon that covers the point; NOT_CONTROL_SITE when polygons were built but none
     * covers it; or GPS_RESULT_FAILED when the list is empty or no polygon could be built.
     */
    private String isSecurityZoneByPolygon(Location location) {

        double currentLatitude = location.getLatitude();
        double currentLongitude = location.getLongitude();

        Log.d("junho_gps", "latitude : " + currentLatitude + ", longitude : " + currentLongitude + ", 오차범위 : " + location.getAccuracy());

        // JTS takes x as longitude and y as latitude, matching the order used when the polygons
        // are built.
        Point testPoint = geometry_factory.createPoint(new Coordinate(currentLongitude, currentLatitude));

        ArrayList<String> geofenceList = SharedPreferenceManager.getInstance(context).getArray(SharedPreferenceManager.ARRAY_GEOFENCE);

        if (geofenceList == null || geofenceList.isEmpty()) {
            Log.e("junho_gps", "지오펜스 데이터 없음");
            return GPS_RESULT_FAILED;
        }

        Log.d("junho_gps", "지오펜스 개수 : " + geofenceList.size());

        int used_zone = 0;

        for (int i = 0; i < geofenceList.size(); i++) {

            try {
                String fence_json_str = geofenceList.get(i);

                JSONObject jsonObject = new JSONObject(fence_json_str);

                String name = jsonObject.optString("name", "");
                // A fence with no status field counts as active; any other value, such as "0", is
                // skipped.
                String status = jsonObject.optString("status", "1");
                JSONArray coords = jsonObject.optJSONArray("coords");

                if (!"1".equals(status)) {
                    Log.d("junho_gps", "비활성 폴리곤 제외 : " + name);
                    continue;
                }

                if (coords == null || coords.length() < 3) {
                    Log.e("junho_gps", "폴리곤 좌표 부족 : " + name);
                    continue;
                }

                Geometry polygon = createPolygonGeometry(coords, name);

                if (polygon == null || polygon.isEmpty()) {
                    continue;
                }

                // Counted only after a polygon is built, so fences that are inactive or fail to
                // parse do not prevent the FAILED result below.
                used_zone++;

                // covers includes the boundary, so a point exactly on an edge counts as inside.
                if (PreparedGeometryFactory.prepare(polygon).covers(testPoint)) {
                    Log.d("junho_gps", "폴리곤 내부 : " + name);
                    return name;
                }

                Log.d("junho_gps", "폴리곤 외부 : " + name);

            } catch (Exception e) {
                Log.e("junho_gps", "지오펜스 파싱 실패 : " + e.getMessage());
            }
        }

        if (used_zone == 0) {
            Log.e("junho_gps", "유효한 폴리곤 없음");
            return GPS_RESULT_FAILED;
        }

        return NOT_CONTROL_SITE;
    }

    /**
     * Builds a JTS polygon from [latitude, longitude] pairs, closing the ring if needed and
     * repairing invalid shapes. Returns null when the result is not a non-empty area or when
     * parsing throws.
     */
    private Geometry createPolygonGeometry(JSONArray coords, String name) {
        try {
            int pointCount = coords.length();
            JSONArray firstPoint = coords.getJSONArray(0);
            JSONArray lastPoint = coords.getJSONArray(pointCount - 1);

            double firstLatitude = firstPoint.getDouble(0);
            double firstLongitude = firstPoint.getDouble(1);
            double lastLatitude = lastPoint.getDouble(0);
            double lastLongitude = lastPoint.getDouble(1);

            // Closure is decided by exact double comparison. For example,
            // [[37.5,127.0],[37.5,127.1],[37.6,127.1]] is open, so a 4-slot array is made and slot
            // 3 copies slot 0.
            boolean isClosed = Double.compare(firstLatitude, lastLatitude) == 0
                    && Double.compare(firstLongitude, lastLongitude) == 0;

            Coordinate[] polygonCoordinate = new Coordinate[isClosed ? pointCount : pointCount + 1];

            for (int i = 0; i < pointCount; i++) {
                JSONArray coordinate = coords.getJSONArray(i);
                double latitude = coordinate.getDouble(0);
                double longitude = coordinate.getDouble(1);

                polygonCoordinate[i] = new Coordinate(longitude, latitude);
            }

            if (!isClosed) {
                polygonCoordinate[pointCount] = new Coordinate(polygonCoordinate[0].x, polygonCoordinate[0].y);
            }

            Geometry polygon = geometry_factory.createPolygon(polygonCoordinate);

            if (!polygon.isValid()) {
                Log.d("junho_gps", "잘못된 폴리곤 보정 : " + name);
                // The fixer may return a multipolygon or a lower-dimension geometry; the dimension
                // check below rejects anything that is not an area.
                polygon = GeometryFixer.fix(polygon);
            }

            if (polygon == null || polygon.isEmpty() || polygon.getDimension() != 2) {
                Log.e("junho_gps", "폴리곤 생성 실패 : " + name);
                return null;
            }

            return polygon;

        } catch (Exception e) {
            Log.e("junho_gps", "JTS 폴리곤 생성 실패 : " + name + " / " + e.getMessage());
            return null;
        }
    }

    /*--------------------GPS 캐싱 체크----------------------*/
    private boolean gpsCachingCheck(Location location) {

        if (location == null) {

            return false;

        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        float accuracy = location.getAccuracy();      // 오차범위

        Log.d("junho_gps", "latitude : " +  latitude + " / " + "longitude : " + longitude);

        long locationTime = location.getTime();

        // Fix times below this cutoff are shifted forward by a fixed offset before the age is
        // computed.
        if(locationTime > 0 && locationTime < 1546300800000L){
            locationTime = locationTime + 619315200000L;
        }

        long currentTime = System.currentTimeMillis();
        long diffTime = currentTime - locationTime;

        Log.d("junho_gps", diffTime+"ms 전의 데이터");

        // Fixes 120 s old or older are rejected; a future timestamp gives a negative age and
        // passes.
        if (diffTime >= 120000) {

            Log.d("junho_gps", "캐시된 GPS 데이터 무시 - 재요청");
            return false;

        }

        /*------------정확도 설정------------*/
        if (accuracy > accuracy_num) {

            // For example, an accuracy of 31 m exceeds the 30 m limit and lands here, while
            // exactly 30 m passes.
            Log.d("junho_gps", "GPS 오차범위 초과 : " + accuracy + "m - 재요청");
            return false;

        }

        Log.d("junho_gps", "GPS 정상 데이터");
        return true;
    }

    private double getDistanceToMeter(double latitude, double longitude, double currentLatitude, double currentLongitude) {

        double latitudeDistance = (latitude - currentLatitude) * 111205.67;
        double longitudeDistance = (longitude - currentLongitude) * 85295.232;

        return Math.sqrt(Math.pow(latitudeDistance, 2) + Math.pow(longitudeDistance, 2));
    }

    /**
     * Shows a toast, sends the polygon failure broadcast in polygon mode only, and stops updates;
     * my-location mode gets no broadcast from here.
     */
    public void doFail() {
        Toast.makeText(context, "GPS 수신 실패", Toast.LENGTH_LONG).show();

        if (GPS_CHECK_TYPE_POLYGON.equals(type)) {
            sendPolygonFail();
        }

        stopGpsService();
    }
}
