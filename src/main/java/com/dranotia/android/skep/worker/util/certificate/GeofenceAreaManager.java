/*
 * Converts a polygon given as [latitude, longitude] pairs into a few equal-radius circles for
 * geofencing. createCircleRegions projects the points onto a flat metre-based plane around the
 * middle of their bounding box, then tries radii from 100 m to 500 m in 25 m steps. For each
 * radius, coverPolygon greedily picks centres from createCandidates until at most 1 square metre
 * is left uncovered, failing once the circle limit is hit. The first radius that succeeds is
 * returned; otherwise one minimum bounding circle is used. Centres go back to latitude/longitude
 * using the same reference point the projection used.
 */
package com.dranotia.android.skep.worker.util.certificate;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.locationtech.jts.algorithm.MinimumBoundingCircle;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.geom.util.GeometryFixer;

public class GeofenceAreaManager {
    private static final String TAG = "dev_geofence_area";
    /**
     * Radius in metres shared by toLocalCoordinate and toLatitudeLongitude, so all local x and y
     * values, areas and radii are in metres and square metres.
     */
    private static final double EARTH_RADIUS = 6378137.0;
    /**
     * With these three values the search tries 17 radii: 100, 125, ..., 475, 500. The loop
     * includes 500 because adding 25 to a float stays exact.
     */
    private static final float START_RADIUS = 100.0f;
    private static final float MAX_RADIUS = 500.0f;
    private static final float RADIUS_STEP = 25.0f;
    private static final int DEFAULT_MAX_CIRCLE_COUNT = 20;
    /**
     * In square metres. Leftover area at or below this counts as covered, and a candidate that
     * would cover no more than this counts as no useful candidate.
     */
    private static final double AREA_TOLERANCE = 1.0;
    /**
     * Segments per quarter circle for JTS buffer, so each circle is a 64-sided polygon drawn
     * inside the true circle.
     */
    private static final int BUFFER_SEGMENTS = 16;
    // JTS 도형 생성용 팩토리
    private final GeometryFactory geometry_factory = new GeometryFactory();

    /**
     * Same search with at most 20 circles per radius.
     */
    public ArrayList<CircleRegion> createCircleRegions(String site_no, JSONArray json_shape) {
        return createCircleRegions(site_no, json_shape, DEFAULT_MAX_CIRCLE_COUNT);
    }

    /**
     * Never returns null: an empty list means bad input, a polygon that could not be built, or a
     * failed fallback.
     */
    public ArrayList<CircleRegion> createCircleRegions(String site_no, JSONArray json_shape, int max_circle_count) {
        ArrayList<CircleRegion> result = new ArrayList<>();

        // Three points is the minimum because createPolygon closes the ring by repeating the first
        // point, which gives the four coordinates JTS needs for a polygon ring.
        if (json_shape == null || json_shape.length() < 3) {
            Log.d(TAG, "폴리곤 좌표 부족");
            return result;
        }

        PolygonContext polygon_context = createPolygon(json_shape);

        if (polygon_context == null) {
            Log.d(TAG, "JTS Polygon 생성 실패");
            return result;
        }

        Log.d(TAG, "================================");
        Log.d(TAG, "GEOFENCE CIRCLE 계산 시작");
        Log.d(TAG, "site_no : " + site_no);
        Log.d(TAG, "polygon area : " + polygon_context.geometry.getArea());
        Log.d(TAG, "================================");

        // 100 -> 500 방식으로 넓히면서 내부 포함 가능한 조합을 찾는다
        for (float radius = START_RADIUS; radius <= MAX_RADIUS; radius += RADIUS_STEP) {
            // coverPolygon returns null when it fails. It returns an empty list when the polygon's
            // area is already at most 1 square metre. Both count as failure here, so such a tiny
            // polygon falls through to the bounding circle.
            ArrayList<CircleRegion> circle_regions = coverPolygon(site_no, polygon_context, radius, max_circle_count);

            // 동그라미들의 결과가 있다면 반환, 그렇지 않다면 continue
            if (circle_regions != null && !circle_regions.isEmpty()) {
                Log.d(TAG, "================================");
                Log.d(TAG, "GEOFENCE CIRCLE 계산 성공");
                Log.d(TAG, "radius : " + radius);
                Log.d(TAG, "circle count : " + circle_regions.size());
                Log.d(TAG, "================================");
                return circle_regions;
            }

            Log.d(TAG, "반경 " + radius + "m에서 " + max_circle_count + "개 이내 커버 실패");
        }

        // Reached only after all 17 radii fail.
        CircleRegion fallback_circle = createMinimumBoundingCircle(site_no, polygon_context);

        if (fallback_circle != null) {
            result.add(fallback_circle);
            Log.d(TAG, "최소 외접원 fallback");
            Log.d(TAG, "radius : " + fallback_circle.radius);
        }

        return result;
    }

    // JSONArray로 받은 위도-경도를 JTS 폴리곤과 기준 중심점을 감싼 Context 객체로 변환
    private PolygonContext createPolygon(JSONArray json_shape) {
        // 좌하단, 우상단 좌표 변수 초기값 설정
        double min_longitude = Double.MAX_VALUE;
        // Starts at -Double.MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive
        // double and would break the first comparison for negative coordinates.
        double max_longitude = -Double.MAX_VALUE;
        double min_latitude = Double.MAX_VALUE;
        double max_latitude = -Double.MAX_VALUE;

        try {
            // 가능한 모든 좌하단, 우상단 좌표 구하기
            for (int i = 0; i < json_shape.length(); i++) {
                // Each element must be a [latitude, longitude] array. A malformed entry throws,
                // and the catch below turns that into a null result.
                JSONArray coordinate = json_shape.getJSONArray(i);

                double latitude = coordinate.getDouble(0);
                double longitude = coordinate.getDouble(1);

                if (longitude < min_longitude)
                    min_longitude = longitude;

                if (longitude > max_longitude)
                    max_longitude = longitude;

                if (latitude < min_latitude)
                    min_latitude = latitude;

                if (latitude > max_latitude)
                    max_latitude = latitude;
            }

            // 기준이 되는 중심점을 구한다
            double reference_longitude = (min_longitude + max_longitude) / 2.0;
            // The reference is the middle of the bounding box, not the centroid. For example,
            // latitudes 37.0 and 37.2 give 37.1. Distortion from the flat projection grows with
            // distance from this point.
            double reference_latitude = (min_latitude + max_latitude) / 2.0;

            // One extra slot holds the copy of the first point that closes the ring.
            Coordinate[] coordinates = new Coordinate[json_shape.length() + 1];

            // 다각형 좌표를 JTS 좌표로 변환
            for (int i = 0; i < json_shape.length(); i++) {
                JSONArray input = json_shape.getJSONArray(i);

                double latitude = input.getDouble(0);
                double longitude = input.getDouble(1);

                // This second pass is needed because the reference point is only known after the
                // first pass.
                coordinates[i] = toLocalCoordinate(
                        latitude,
                        longitude,
                        reference_latitude,
                        reference_longitude
                );
            }

            coordinates[json_shape.length()] = new Coordinate(
                    coordinates[0].x,
                    coordinates[0].y
            );

            Polygon polygon = geometry_factory.createPolygon(coordinates);
            Geometry geometry = polygon;

            // A self-intersecting ring, such as a bow-tie, is invalid. GeometryFixer may turn it
            // into a MultiPolygon, which the coverage code handles like any other areal geometry.
            if (!geometry.isValid()) {
                Log.d(TAG, "잘못된 Polygon 발견 - GeometryFixer 실행");
                geometry = GeometryFixer.fix(geometry);
            }

            if (geometry == null || geometry.isEmpty()) {
                return null;
            }

            // Fixing can collapse the shape to a line or a point, for example when all input
            // points are collinear. Only a shape with area can be covered, so anything else is
            // rejected.
            if (geometry.getDimension() != 2) {
                Log.d(TAG, "Polygon 보정 후 면 Geometry가 아님");
                return null;
            }

            return new PolygonContext(
                    geometry,
                    reference_latitude,
                    reference_longitude
            );

        } catch (Exception e) {
            // Any failure here, including JSON errors, returns null, which the caller logs before
            // returning an empty list.
            Log.e(TAG, "Polygon 생성 오류", e);
            return null;
        }
    }

    // 주어진 반경의 원을 최대 개수 이내로 사용해 다각형을 커버할 수 있는지 확인
    private ArrayList<CircleRegion> coverPolygon(
            String site_no,
            PolygonContext polygon_context,
            float radius,
            int max_circle_count
    ) {
        Geometry geometry = polygon_context.geometry;
        ArrayList<Coordinate> candidates = createCandidates(geometry, radius);

        if (candidates.isEmpty()) {
            return null;
        }

        // Subtraction works on a copy, so polygon_context.geometry stays whole for the next radius
        // and for the bounding-circle fallback.
        Geometry remaining = geometry.copy();
        ArrayList<Coordinate> selected_centers = new ArrayList<>();

        // remaining으로 되어있는 정보는 현재 커버 되지 않은 영역이라는 것
        // AREA_TOLERANCE는 허용 오차범위, 즉, 모든 영역을 커버하지 않고 어느정도 허용할 수 있는 오차 범위
        while (!remaining.isEmpty() && remaining.getArea() > AREA_TOLERANCE) {
            // The check runs before a circle is added, so exactly max_circle_count circles are
            // allowed. With 20, needing a 21st circle fails this radius.
            if (selected_centers.size() >= max_circle_count) {
                return null;
            }

            Coordinate best_center = null;
            Geometry best_circle = null;
            double best_coverage_area = 0.0;

            // 모든 후보 좌표를 중심으로 원형 도형을 만들고
            // 남은 영역과 겹치는 면적이 가장 큰 원을 선택
            for (int i = 0; i < candidates.size(); i++) {
                Coordinate candidate = candidates.get(i);
                Geometry circle = geometry_factory.createPoint(candidate)
                        .buffer(radius, BUFFER_SEGMENTS);

                try {
                    Geometry covered_item = remaining.intersection(circle);
                    double covered_area = covered_item.getArea();

                    if (covered_area > best_coverage_area) {
                        best_coverage_area = covered_area;
                        best_center = candidate;
                        best_circle = circle;
                    }

                } catch (Exception ignored) {
                }
            }

            // 만족된 좌표가 없었다면 remaining 내부의 좌표 하나를 찾기
            if (best_center == null || best_circle == null || best_coverage_area <= AREA_TOLERANCE) {
                // If no candidate would cover more than 1 square metre, a point inside the
                // leftover area is used instead so that every round still removes area. When the
                // leftover is several slivers, this point lies in one of them.
                Point interior_point = remaining.getInteriorPoint();

                if (interior_point == null || interior_point.isEmpty()) {
                    return null;
                }

                best_center = interior_point.getCoordinate();
                best_circle = geometry_factory.createPoint(best_center)
                        .buffer(radius, BUFFER_SEGMENTS);
            }

            selected_centers.add(new Coordinate(best_center.x, best_center.y));

            try {
                // The subtracted circle is the inscribed 64-gon, so the real geofence circle
                // covers slightly more than is counted here.
                remaining = remaining.difference(best_circle);
            } catch (Exception e) {
                Log.e(TAG, "Polygon difference 실패", e);
                return null;
            }
        }

        ArrayList<CircleRegion> result = new ArrayList<>();

        for (int i = 0; i < selected_centers.size(); i++) {
            Coordinate center = selected_centers.get(i);
            double[] latitude_longitude = toLatitudeLongitude(
                    center,
                    polygon_context.reference_latitude,
                    polygon_context.reference_longitude
            );

            // IDs run 0, 1, 2, ... in selection order and depend only on site_no and position, so
            // repeated calls for one site reuse the same IDs.
            String request_id = "GEOFENCE_" + site_no + "_" + i;

            // Every circle in one result shares the radius that succeeded.
            result.add(
                    new CircleRegion(
                            request_id,
                            latitude_longitude[0],
                            latitude_longitude[1],
                            radius
                    )
            );

            Log.d(TAG, "--------------------------------");
            Log.d(TAG, "circle : " + request_id);
            Log.d(TAG, "latitude : " + latitude_longitude[0]);
            Log.d(TAG, "longitude : " + latitude_longitude[1]);
            Log.d(TAG, "radius : " + radius);
            Log.d(TAG, "--------------------------------");
        }

        return result;
    }

    // 후보지 생성
    private ArrayList<Coordinate> createCandidates(Geometry geometry, float radius) {
        ArrayList<Coordinate> candidates = new ArrayList<>();
        HashSet<String> added = new HashSet<>();

        // Preparing the geometry speeds up the many covers tests against the same shape.
        PreparedGeometry prepared = PreparedGeometryFactory.prepare(geometry);
        Envelope envelope = geometry.getEnvelopeInternal();

        // Grid spacing is 0.6 times the radius, starting from the envelope's lower-left corner. At
        // 100 m this gives a 60 m grid, keeping only points on or inside the shape.
        double step = radius * 0.6;

        for (double x = envelope.getMinX(); x <= envelope.getMaxX(); x += step) {
            for (double y = envelope.getMinY(); y <= envelope.getMaxY(); y += step) {
                Coordinate candidate = new Coordinate(x, y);
                Point candidate_point = geometry_factory.createPoint(candidate);

                if (prepared.covers(candidate_point)) {
                    addCandidate(candidates, added, candidate);
                }
            }
        }

        // For a concave shape the centroid can lie outside it, so it is added only if covered.
        Point centroid = geometry.getCentroid();

        if (centroid != null && !centroid.isEmpty()) {
            Coordinate candidate = centroid.getCoordinate();

            if (prepared.covers(centroid)) {
                addCandidate(candidates, added, candidate);
            }
        }

        Geometry boundary = geometry.getBoundary();
        Coordinate[] boundary_coordinates = boundary.getCoordinates();

        // Points are placed along each pair of consecutive boundary coordinates at most 0.4 times
        // the radius apart, with both ends included. They are added without a covers test.
        double boundary_step = radius * 0.4;

        for (int i = 0; i < boundary_coordinates.length - 1; i++) {
            Coordinate start = boundary_coordinates[i];
            Coordinate end = boundary_coordinates[i + 1];

            double dx = end.x - start.x;
            double dy = end.y - start.y;

            double distance = Math.sqrt(dx * dx + dy * dy);

            // Example at radius 100: a 250 m edge with a 40 m step gives ceil(6.25) = 7 segments,
            // which is 8 points. A zero-length edge gets count 1. Its duplicate points and
            // vertices shared by neighbouring edges are removed by addCandidate.
            int count = Math.max(1, (int) Math.ceil(distance / boundary_step));

            for (int j = 0; j <= count; j++) {
                double rate = (double) j / count;

                Coordinate candidate = new Coordinate(
                        start.x + dx * rate,
                        start.y + dy * rate
                );

                addCandidate(candidates, added, candidate);
            }
        }

        // The interior point always lies inside the area, so the list gets at least one point
        // inside the shape.
        Point interior_point = geometry.getInteriorPoint();

        if (interior_point != null && !interior_point.isEmpty()) {
            addCandidate(candidates, added, interior_point.getCoordinate());
        }

        Log.d(TAG, "candidate count : " + candidates.size());

        return candidates;
    }

    // 좌표 기록 메서드 (0.1m 단위로 중복 제거)
    private void addCandidate(
            ArrayList<Coordinate> candidates,
            HashSet<String> added,
            Coordinate coordinate
    ) {
        // The key rounds to 0.1 m. For example, x = 12.34 and y = -5.06 give "123_-51". The first
        // coordinate seen for a key is kept and later ones are dropped.
        String key = Math.round(coordinate.x * 10.0) + "_" + Math.round(coordinate.y * 10.0);

        if (added.contains(key)) {
            return;
        }

        added.add(key);
        candidates.add(new Coordinate(coordinate.x, coordinate.y));
    }

    // 커버가 불가능한 상태에서 다각형을 모두 감싸는 외접원을 만들 수 있는지 확인
    private CircleRegion createMinimumBoundingCircle(String site_no, PolygonContext polygon_context) {
        try {
            // The circle encloses every vertex and so the whole shape. Its radius is not limited
            // to the 100 to 500 m range or to the 25 m steps.
            MinimumBoundingCircle min_circle = new MinimumBoundingCircle(polygon_context.geometry);
            Coordinate center = min_circle.getCentre();
            double radius = min_circle.getRadius();

            // A null result here makes the caller return an empty list.
            if (center == null || radius <= 0.0) {
                return null;
            }

            double[] latitude_longitude = toLatitudeLongitude(
                    center,
                    polygon_context.reference_latitude,
                    polygon_context.reference_longitude
            );

            // The suffix replaces the numeric index, so fallback IDs never clash with
            // covering-circle IDs for the same site.
            return new CircleRegion(
                    "GEOFENCE_" + site_no + "_FALLBACK",
                    latitude_longitude[0],
                    latitude_longitude[1],
                    (float) radius
            );

        } catch (Exception e) {
            Log.e(TAG, "MinimumBoundingCircle 생성 실패", e);
            return null;
        }
    }

    // 위도-경도 좌표를 JTS x, y 좌표계로 변환
    private Coordinate toLocalCoordinate(
            double latitude,
            double longitude,
            double reference_latitude,
            double reference_longitude
    ) {
        double latitude_radian = Math.toRadians(latitude);
        double longitude_radian = Math.toRadians(longitude);

        double reference_latitude_radian = Math.toRadians(reference_latitude);
        double reference_longitude_radian = Math.toRadians(reference_longitude);

        double delta_latitude = latitude_radian - reference_latitude_radian;
        double delta_longitude = longitude_radian - reference_longitude_radian;

        // Equirectangular projection: x is metres east and y is metres north of the reference. At
        // reference latitude 60 degrees, 0.001 degrees of longitude gives about 111.32 m times
        // 0.5, which is 55.66 m, while 0.001 degrees of latitude gives about 111.32 m.
        double x = delta_longitude * EARTH_RADIUS * Math.cos(reference_latitude_radian);
        double y = delta_latitude * EARTH_RADIUS;

        return new Coordinate(x, y);
    }

    // JTS x, y 좌표계를 다시 위도-경도로 변환
    private double[] toLatitudeLongitude(
            Coordinate coordinate,
            double reference_latitude,
            double reference_longitude
    ) {
        double reference_latitude_radian = Math.toRadians(reference_latitude);
        double reference_longitude_radian = Math.toRadians(reference_longitude);

        // This exactly reverses toLocalCoordinate for the same reference, so a projected point
        // converts back to its input up to rounding. The result is ordered [latitude, longitude]
        // like the input.
        double latitude_radian = reference_latitude_radian + coordinate.y / EARTH_RADIUS;
        double longitude_radian = reference_longitude_radian
                + coordinate.x / (EARTH_RADIUS * Math.cos(reference_latitude_radian));

        return new double[]{
                Math.toDegrees(latitude_radian),
                Math.toDegrees(longitude_radian)
        };
    }

    // 로컬 좌표계로 변환된 다각형과 변환 기준 위도-경도를 가지고 있는 컨테이너
    private static class PolygonContext {
        /**
         * Holds the projected shape in metres, which may be a Polygon or, after fixing, a
         * MultiPolygon.
         */
        private final Geometry geometry;
        /**
         * The reference pair has to travel with the geometry because every local centre is
         * converted back with it.
         */
        private final double reference_latitude;
        private final double reference_longitude;

        private PolygonContext(
                Geometry geometry,
                double reference_latitude,
                double reference_longitude
        ) {
            this.geometry = geometry;
            this.reference_latitude = reference_latitude;
            this.reference_longitude = reference_longitude;
        }
    }

    // 지오펜스 원형 영역 (요청 ID, 중심 위도-경도, 반경)
    public static class CircleRegion {
        /**
         * Either "GEOFENCE_" plus site_no and an index, or the same with "_FALLBACK".
         */
        public final String request_id;
        public final double latitude;
        public final double longitude;
        /**
         * In metres. It is one of the stepped radii, or any size for a fallback circle.
         */
        public final float radius;

        public CircleRegion(String request_id, double latitude, double longitude, float radius) {
            this.request_id = request_id;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }
    }
}
