/*
 * Camera pose of center in course pixel coordinates, zoom and rotation angle. fit derives the pose
 * that shows a set of points inside a screen area. interpolateFrom blends two poses for animation,
 * and apply writes a pose into the view and redraws.
 */
package es.ixvevio.golfplayer;

import android.graphics.RectF;

import java.util.List;

/** Immutable destination for the planner's adaptive camera. */
final class MapFrame {
    final double x, y, zoom, angle;
    MapFrame(double centerX, double centerY, double zoomValue, double angleValue) {
        x = centerX;
        y = centerY;
        zoom = zoomValue;
        angle = angleValue;
    }

    static MapFrame fit(CourseMapView map, List<double[]> points, float top, float bottom) {
        return fit(map, points, top, bottom, map.angle);
    }

    /**
     * Insets the area 40 dp from each side, and 36 dp beyond the given top and bottom margins.
     */
    static MapFrame fit(CourseMapView map, List<double[]> points, float top, float bottom, double angle) {
        return fit(map, points, new RectF(
                map.dp(40), top + map.dp(36),
                map.getWidth() - map.dp(40), map.getHeight() - bottom - map.dp(36)), angle);
    }

    /**
     * Returns null with no points or an unmeasured view. Points are rotated by the angle and
     * boxed. Zoom is the tighter of the area/box ratios, clamped to 0.02..12, with spans floored
     * at 1. Example: a 200x100 box in a 400x400 area gives zoom 2.
     */
    static MapFrame fit(CourseMapView map, List<double[]> points, RectF area, double angle) {
        if (points.isEmpty() || map.getWidth() == 0 || map.getHeight() == 0) return null;
        double sinus = Math.sin(angle), cosinus = Math.cos(angle);
        double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = -minX, maxY = -minX;
        for (double[] geo : points) {
            double[] source = map.course.pixel(geo);
            double rotatedX = source[0] * cosinus - source[1] * sinus;
            double rotatedY = source[0] * sinus + source[1] * cosinus;
            minX = Math.min(minX, rotatedX); maxX = Math.max(maxX, rotatedX);
            minY = Math.min(minY, rotatedY); maxY = Math.max(maxY, rotatedY);
        }
        double width = Math.max(map.dp(40), area.width());
        double height = Math.max(map.dp(40), area.height());
        double zoom = Math.max(0.02, Math.min(12.0,
                Math.min(width / Math.max(1, maxX - minX), height / Math.max(1, maxY - minY))));
        double targetCenterX = (minX + maxX) / 2;
        double targetCenterY = (minY + maxY) / 2;
        double mapCenterX = map.getWidth() / 2d;
        double mapCenterY = map.getHeight() / 2d;
        // Shifts the center so the box lands at the area's center rather than the view's, then
        // rotates back into course space.
        double rotatedMapX = targetCenterX - (area.centerX() - mapCenterX) / zoom;
        double rotatedMapY = targetCenterY - (area.centerY() - mapCenterY) / zoom;
        return new MapFrame(rotatedMapX * cosinus + rotatedMapY * sinus,
                -rotatedMapX * sinus + rotatedMapY * cosinus, zoom, angle);
    }

    MapFrame interpolateFrom(MapFrame start, double progress) {
        // The angle delta is wrapped to (-π, π] so the camera takes the short way round. Zoom
        // moves geometrically, so doubling and halving run at the same pace.
        double deltaAngle = Math.atan2(Math.sin(angle - start.angle), Math.cos(angle - start.angle));
        return new MapFrame(start.x + (x - start.x) * progress,
                start.y + (y - start.y) * progress,
                start.zoom * Math.pow(zoom / start.zoom, progress),
                start.angle + deltaAngle * progress);
    }

    void apply(CourseMapView map) {
        map.cx = x; map.cy = y; map.zoom = zoom; map.angle = angle; map.invalidate();
    }
}
