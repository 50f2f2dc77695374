/*
 * Measures a point against a polyline or polygon: bounds finds the farthest vertex and the nearest
 * point on any edge, working in a flat frame whose first coordinate is scaled by the cosine of the
 * point's second, and reports containment only for closed contours.
 */
package es.ixvevio.golfplayer;

import java.util.List;

/** Geometric measurements of a point against a line or polygon contour. */
final class ContourMeasure {
    static Bounds bounds(double[] p, List<double[]> c, boolean closed) {
        if (c.size() < 2) return null;
        double nearest = Double.POSITIVE_INFINITY;
        double farthest = -1;
        double[] nearPoint = null, farPoint = null;
        double cosLat = Math.cos(Math.toRadians(p[1]));
        for (int i = 0; i < c.size(); i++) {
            double[] a = c.get(i);
            double vertex = CourseMath.distance(p, a);
            if (vertex > farthest) { farthest = vertex; farPoint = a; }
            // Open contours stop here and skip the closing edge, after the last vertex was checked
            // as farthest.
            if (!closed && i == c.size() - 1) break;
            double[] b = c.get((i + 1) % c.size());
            double ex = (a[0] - p[0]) * cosLat, ey = a[1] - p[1];
            double dx = (b[0] - a[0]) * cosLat, dy = b[1] - a[1];
            double scale = dx * dx + dy * dy;
            // Clamped projection of p onto the edge; e.g. cosLat 1, p=(1,1), a=(0,0), b=(2,0)
            // gives t=2/4=0.5, so projected is (1,0).
            double t = scale == 0 ? 0 : Math.max(0, Math.min(1, -(ex * dx + ey * dy) / scale));
            double[] projected = new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
            double distance = CourseMath.distance(p, projected);
            if (distance < nearest) { nearest = distance; nearPoint = projected; }
        }
        return new Bounds(nearest, farthest, nearPoint, farPoint, closed && CourseMath.inside(p, c));
    }

    static final class Bounds {
        final double near, far; final double[] nearest, farthest; final boolean inside;
        Bounds(double near, double far, double[] nearest, double[] farthest, boolean inside) {
            this.near = near; this.far = far; this.nearest = nearest; this.farthest = farthest; this.inside = inside;
        }
    }
}
