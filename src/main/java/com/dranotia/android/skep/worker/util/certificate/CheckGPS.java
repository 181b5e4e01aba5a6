/*
 * Obtains one fresh, accurate GPS fix with the fused location client and reports it by broadcasts
 * limited to this app's package. In "my location" mode the first accepted fix is sent as
 * latitude/longitude and tracking stops. In polygon mode each accepted fix is tested against
 * stored geofence JSON with JTS, and the matching polygon name or a sentinel is broadcast.
 * Tracking continues only while the fix lies outside every active polygon. startGpsService arms a
 * main-looper timeout that broadcasts failure, and stopGpsService tears down the callback, timeout
 * and flags, so a later start builds everything anew.
 */
package com.dranotia.android.skep.worker.util.certificate;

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
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.geom.util.GeometryFixer;

public class CheckGPS {
    private final Context context;
    private final String type;

    public static final String GPS_CHECK_TYPE_MY_LOCATION = "GPS_CHECK_TYPE_MY_LOCATION";
    public static final String GPS_CHECK_TYPE_POLYGON = "GPS_CHECK_TYPE_POLYGON";
    public static final String GPS_POLYGON_RESULT = "GPS_POLYGON_RESULT";
    public static final String NOT_CONTROL_SITE = "NOT_CONTROL_SITE";
    public static final String GPS_TIME_OUT = "GPS_TIME_OUT";
    public static final String GPS_RESULT_FAILED = "GPS_RESULT_FAILED";

    /**
     * Timeout posts and location callbacks both use the main looper, so the runnable and
     * onLocationResult are dispatched on the same thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    private final GeometryFactory geometry_factory = new GeometryFactory();

    /**
     * Set only after requestLocationUpdates registers successfully, which makes startGpsService a
     * no-op while tracking and lets it skip arming the timeout when registration failed.
     */
    private boolean isRunning = false;
    private boolean isFastLocationMode = false;

    /**
     * Largest accepted horizontal accuracy in meters; a fix reporting 45 m is discarded and the
     * client keeps waiting.
     */
    private float accuracy_num = 30.0f;

    private long timeout_interval = 1000 * 60 * 1;
    private static final long LOCATION_INTERVAL = 20 * 1000L;
    private static final long LOCATION_FASTEST_INTERVAL = 10 * 1000L;
    private static final float LOCATION_MIN_DISTANCE = 5f;
    private static final long LOCATION_RETRY_INTERVAL = 1000L;

    /**
     * Fires when no acceptable fix arrived within timeout_interval (60000 ms); it sends the
     * type-specific failure broadcast, then stops updates.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Log.d("dev_gps", "[GPS TIME OUT]");
            if (GPS_CHECK_TYPE_POLYGON.equals(type)) {
                sendPolygonFail();
            } else if (GPS_CHECK_TYPE_MY_LOCATION.equals(type)) {
                Intent i = new Intent(GPS_TIME_OUT);
                i.setPackage(context.getPackageName());
                i.putExtra(GPS_TIME_OUT, true);
                context.sendBroadcast(i);
            }
            stopGpsService();
        }
    };

    public CheckGPS(Context context, String type) {
        // The application context is kept so this object, its handler callbacks and its broadcasts
        // outlive any screen that created it.
        this.context = context.getApplicationContext();
        this.type = type;
    }

    public void startGpsService() {
        // Repeated starts while tracking are ignored, which keeps a second callback and timeout
        // from being registered.
        if (isRunning) return;

        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            doFail();
            return;
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        // Each start builds a new callback because stopGpsService nulls the previous one.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) return;

                for (Location location : locationResult.getLocations()) {
                    // Stale or inaccurate fixes are skipped without touching the timeout, so the
                    // timeout still ends the search if only such fixes keep arriving.
                    if (!gpsCachingCheck(location)) {
                        Log.d("dev_gps", "유효하지 않은 위치 - 새로운 위치 계속 대기");
                        continue;
                    }

                    // Cancelled on the first accepted fix; in the outside-polygon case it is not
                    // reposted, so updates then run until an inside result, a failure or an
                    // external stopGpsService.
                    handler.removeCallbacks(runnable);

                    if (GPS_CHECK_TYPE_POLYGON.equals(type)) {
                        String gps_result = sendPolygonResult(location);
                        if (GPS_RESULT_FAILED.equals(gps_result)) {
                            Log.d("dev_gps", "폴리곤 판정 실패 - 위치 업데이트 종료");
                            stopGpsService();
                        } else if (NOT_CONTROL_SITE.equals(gps_result)) {
                            Log.d("dev_gps", "폴리곤 외부 - 위치 확인 계속");
                            // The first polygon test runs on the 1 s retry request; once a fix is
                            // known to be outside, the request is re-registered at the 20 s / 10 s
                            // / 5 m settings to keep watching more cheaply.
                            if (isFastLocationMode) {
                                requestLocationUpdates(false);
                            }
                        } else {
                            Log.d("dev_gps", "폴리곤 내부 - 위치 업데이트 종료");
                            stopGpsService();
                        }
                        // Only the first accepted location in a batch is processed; the callback
                        // may already be removed and nulled by stopGpsService.
                        break;
                    } else if (GPS_CHECK_TYPE_MY_LOCATION.equals(type)) {
                        sendMyLocation(location);
                        stopGpsService();
                        break;
                    }
                }
            }
        };

        requestLocationUpdates(true);

        // A SecurityException inside requestLocationUpdates leaves isRunning false and has already
        // reported failure, so no timeout is armed.
        if (!isRunning) return;

        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, timeout_interval);
    }

    private void requestLocationUpdates(boolean fastLocationMode) {
        // Guards calls made after stopGpsService has cleared the callback.
        if (fusedLocationClient == null || locationCallback == null) return;

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (fastLocationMode) {
            locationRequest.setInterval(LOCATION_RETRY_INTERVAL);
            locationRequest.setFastestInterval(LOCATION_RETRY_INTERVAL);
            locationRequest.setSmallestDisplacement(0f);
        } else {
            locationRequest.setInterval(LOCATION_INTERVAL);
            locationRequest.setFastestInterval(LOCATION_FASTEST_INTERVAL);
            locationRequest.setSmallestDisplacement(LOCATION_MIN_DISTANCE);
        }

        try {
            // An existing registration is removed first so switching modes never leaves two
            // requests on the same callback.
            if (isRunning) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }

            // Flags are set before requesting so a SecurityException can reset isRunning in the
            // catch.
            isFastLocationMode = fastLocationMode;
            isRunning = true;

            fusedLocationClient.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    Looper.getMainLooper()
            );

            if (fastLocationMode) {
                Log.d("dev_gps", "[GPS 빠른 위치 요청 시작]");
            } else {
                Log.d("dev_gps", "[GPS 폴리곤 대기 위치 요청 시작]");
            }

        } catch (SecurityException e) {
            isRunning = false;
            Log.e("GPS_ERROR", e.getMessage());
            doFail();
        }
    }

    public void stopGpsService() {
        // Safe to call repeatedly or before any start: each step tolerates nulls and the flags end
        // in the idle state.
        handler.removeCallbacks(runnable);

        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        locationCallback = null;
        isRunning = false;
        isFastLocationMode = false;

        Log.d("dev_gps", "[GPS 종료]");
    }

    private String sendPolygonResult(Location location) {
        // The returned string is either a polygon name, NOT_CONTROL_SITE or GPS_RESULT_FAILED; it
        // is broadcast unchanged and also returned so the callback can decide whether to keep
        // tracking.
        String polygon_name = isSecurityZoneByPolygon(location);

        Intent i = new Intent(GPS_CHECK_TYPE_POLYGON);
        i.setPackage(context.getPackageName());
        i.putExtra(GPS_POLYGON_RESULT, polygon_name);
        i.putExtra("CURRENT_LATITUDE", location.getLatitude());
        i.putExtra("CURRENT_LONGITUDE", location.getLongitude());
        context.sendBroadcast(i);

        return polygon_name;
    }

    private void sendPolygonFail() {
        Log.d("dev_gps", "GPS 또는 폴리곤 판정 실패");
        // Carries no coordinates, unlike the success broadcast, so receivers must check the result
        // extra before reading location extras.
        Intent i = new Intent(GPS_CHECK_TYPE_POLYGON);
        i.setPackage(context.getPackageName());
        i.putExtra(GPS_POLYGON_RESULT, GPS_RESULT_FAILED);
        context.sendBroadcast(i);
    }

    private void sendMyLocation(Location location) {
        Intent i = new Intent(GPS_CHECK_TYPE_MY_LOCATION);
        i.setPackage(context.getPackageName());
        i.putExtra("latitude", location.getLatitude());
        i.putExtra("longitude", location.getLongitude());
        context.sendBroadcast(i);
    }

    /**
     * Scans stored geofences in order and returns the name of the first active, buildable polygon
     * covering the point; covers also counts points exactly on the boundary.
     */
    private String isSecurityZoneByPolygon(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        Log.d("dev_gps", "latitude : " + latitude + ", longitude : " + longitude +
                ", 오차범위 : " + location.getAccuracy());
        // JTS expects x as longitude and y as latitude, matching the polygon vertices built in
        // createPolygonGeometry.
        Point myPoint = geometry_factory.createPoint(new Coordinate(longitude, latitude));

        ArrayList<String> arrayList = SharedPreferenceManager.getInstance(context)
                .getArray(SharedPreferenceManager.ARRAY_GEOFENCE);

        if (arrayList == null || arrayList.isEmpty()) {
            Log.e("dev_gps", "지오펜스 데이터 없음");
            return GPS_RESULT_FAILED;
        }

        Log.d("dev_gps", "지오펜스 개수 : " + arrayList.size());
        int validPolygonCount = 0;

        for (int i = 0; i < arrayList.size(); i++) {
            try {
                JSONObject obj = new JSONObject(arrayList.get(i));
                String name = obj.optString("name", "");
                // A geofence without a status counts as active; any value other than "1" is
                // skipped.
                String status = obj.optString("status", "1");
                JSONArray coords = obj.optJSONArray("coords");

                if (!"1".equals(status)) {
                    Log.d("dev_gps", "비활성 폴리곤 제외 : " + name);
                    continue;
                }

                if (coords == null || coords.length() < 3) {
                    Log.e("dev_gps", "폴리곤 좌표 부족 : " + name);
                    continue;
                }

                Geometry polygon = createPolygonGeometry(coords, name);
                // Polygons that fail to build are not counted, so malformed entries alone lead to
                // GPS_RESULT_FAILED instead of NOT_CONTROL_SITE.
                if (polygon == null || polygon.isEmpty()) continue;

                validPolygonCount++;

                PreparedGeometry preparedPolygon = PreparedGeometryFactory.prepare(polygon);
                if (preparedPolygon.covers(myPoint)) {
                    Log.d("dev_gps", "폴리곤 내부 : " + name);
                    return name;
                }

                Log.d("dev_gps", "폴리곤 외부 : " + name);

            } catch (Exception e) {
                Log.e("dev_gps", "지오펜스 파싱 실패 : " + e.getMessage());
            }
        }

        // Distinguishes "no usable geofence at all" (failure) from "usable geofences, none
        // contains the point".
        if (validPolygonCount == 0) {
            Log.e("dev_gps", "유효한 폴리곤 없음");
            return GPS_RESULT_FAILED;
        }

        return NOT_CONTROL_SITE;
    }

    /**
     * Builds a 2-dimensional JTS geometry from an array of [latitude, longitude] pairs, or returns
     * null when it cannot.
     */
    private Geometry createPolygonGeometry(JSONArray coords, String name) {
        try {
            int count = coords.length();

            // 첫 좌표와 마지막 좌표가 다르면 첫 좌표를 끝에 추가해 폴리곤을 닫음
            JSONArray first = coords.getJSONArray(0);
            JSONArray last = coords.getJSONArray(count - 1);

            double firstLat = first.getDouble(0);
            double firstLng = first.getDouble(1);
            double lastLat = last.getDouble(0);
            double lastLng = last.getDouble(1);

            boolean alreadyClosed = Double.compare(firstLat, lastLat) == 0
                    && Double.compare(firstLng, lastLng) == 0;

            // Example: three distinct vertices A,B,C give four coordinates A,B,C,A; an input
            // already ending on its first point is used as is. A closed input with only three
            // entries (A,B,A) is too short for a JTS ring, so it ends in the catch and yields
            // null.
            int polygonPointCount = alreadyClosed ? count : count + 1;
            Coordinate[] polygonCoords = new Coordinate[polygonPointCount];

            for (int i = 0; i < count; i++) {
                JSONArray coord = coords.getJSONArray(i);

                double lat = coord.getDouble(0);
                double lng = coord.getDouble(1);

                // JTS Coordinate는 x = longitude, y = latitude
                polygonCoords[i] = new Coordinate(lng, lat);
            }

            if (!alreadyClosed) {
                polygonCoords[count] = new Coordinate(
                        polygonCoords[0].x,
                        polygonCoords[0].y
                );
            }

            Polygon polygon = geometry_factory.createPolygon(polygonCoords);
            Geometry geometry = polygon;

            if (!polygon.isValid()) {
                Log.d("dev_gps", "잘못된 폴리곤 보정 : " + name);
                // GeometryFixer may return a MultiPolygon or a lower-dimension result for
                // self-intersecting rings, which is why the dimension is checked next.
                geometry = GeometryFixer.fix(geometry);
            }

            // Rejects anything that has no area, such as a fixed result collapsed to lines or
            // points, since covers against it would not express an area test.
            if (geometry == null || geometry.isEmpty() || geometry.getDimension() != 2) {
                Log.e("dev_gps", "폴리곤 생성 실패 : " + name);
                return null;
            }

            return geometry;

        } catch (Exception e) {
            Log.e("dev_gps", "JTS 폴리곤 생성 실패 : " + name + " / " + e.getMessage());
            return null;
        }
    }

    /**
     * Accepts a fix only if it is recent and accurate; rejections make the callback wait for the
     * next location.
     */
    private boolean gpsCachingCheck(Location location) {
        if (location == null) return false;

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        float accuracy = location.getAccuracy();

        Log.d("dev_gps", "latitude : " + latitude + " / longitude : " + longitude);

        long location_time = location.getTime();
        // Only positive timestamps below the threshold get the fixed offset; a zero time is left
        // as is, so its age becomes the current epoch time and fails the age check.
        if (location_time > 0 && location_time < 1546300800000L) {
            // 2019년 1월 1일 이전 GPS 시각은 GPS Week Rollover 가능성이 있어 보정
            location_time += 619315200000L;
        }

        long gps_after_seconds = System.currentTimeMillis() - location_time;

        Log.d("dev_gps", gps_after_seconds + "ms 전의 데이터");

        // Fixes aged 120000 ms or more are rejected; e.g. a fix 150000 ms old is treated as cached
        // and ignored.
        if (gps_after_seconds >= 1000 * 60 * 2) {
            Log.d("dev_gps", "캐시된 GPS 데이터 무시 - 재요청");
            return false;
        }

        if (accuracy > accuracy_num) {
            Log.d("dev_gps", "GPS 오차범위 초과 : " + accuracy + "m - 재요청");
            return false;
        }

        Log.d("dev_gps", "GPS 정상 데이터");
        return true;
    }

    private double getDistanceToMeter(double lat1, double lon1, double lat2, double lon2) {
        double x = 111205.670 * (lat1 - lat2);
        double y = 85295.232 * (lon1 - lon2);
        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    /**
     * Shows a toast and, in polygon mode, broadcasts GPS_RESULT_FAILED; "my location" mode gets no
     * failure broadcast here, only the stop.
     */
    public void doFail() {
        Toast.makeText(context, "GPS 수신 실패", Toast.LENGTH_LONG).show();
        if (GPS_CHECK_TYPE_POLYGON.equals(type)) {
            sendPolygonFail();
        }
        stopGpsService();
    }
}
