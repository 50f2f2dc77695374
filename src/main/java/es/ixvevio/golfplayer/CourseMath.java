/*
 * Static geometry on [lon, lat] pairs: great-circle distance, Web Mercator conversion between
 * lon/lat and bitmap pixels for a bbox in Mercator metres [minX, minY, maxX, maxY],
 * point-in-polygon, point-to-segment distance, and range. range works in a flat metre frame around
 * the ball, finds where the ball-to-aim ray crosses a polygon, and checks each crossing gap with
 * inside.
 */
package es.ixvevio.golfplayer;

import static java.lang.Math.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CourseMath {
  private CourseMath() {}
  private static final double DEG_TO_RAD = Math.PI / 180.0;
  private static final double MEAN_EARTH_RADIUS = 6_371_008.8;
  private static final double MERCATOR_RADIUS = 6_378_137.0;
  /**
   * Equals MEAN_EARTH_RADIUS·π/180, so unlocal inverts local.
   */
  private static final double METERS_PER_DEGREE = 111195.0802335329;

  // Haversine distance in meters between two lon/lat points.
  public static double distance(double[] from, double[] to) {
    double dLat = (to[1] - from[1]) * DEG_TO_RAD;
    double dLon = (to[0] - from[0]) * DEG_TO_RAD;
    double a = pow(sin(dLat / 2), 2) + cos(from[1] * DEG_TO_RAD) * cos(to[1] * DEG_TO_RAD) * pow(sin(dLon / 2), 2);
    // Clamping a to [0,1] keeps rounding error from producing NaN in the square roots.
    return 2 * MEAN_EARTH_RADIUS * atan2(sqrt(min(1, a)), sqrt(max(0, 1 - a)));
  }
  // Web Mercator projection of lon/lat into bitmap pixels within bbox.
  public static double[] pixel(double[] ll, double[] bbox, int width, int height) {
    double x = MERCATOR_RADIUS * ll[0] * DEG_TO_RAD;
    // Grows without bound towards the poles, which is why valid caps latitude at 85.
    double y = MERCATOR_RADIUS * log(tan(PI / 4 + ll[1] * DEG_TO_RAD / 2));
    // Y is flipped because bitmap rows grow downward from the bbox top, bbox[3].
    return new double[]{(x - bbox[0]) / (bbox[2] - bbox[0]) * width, (bbox[3] - y) / (bbox[3] - bbox[1]) * height};
  }
  /**
   * Inverse of pixel: linear back to Mercator metres, then the inverse Mercator formulas.
   */
  public static double[] geo(double x, double y, double[] bbox, int width, int height) {
    double mx = bbox[0] + x / width * (bbox[2] - bbox[0]);
    double my = bbox[3] - y / height * (bbox[3] - bbox[1]);
    return new double[]{mx / MERCATOR_RADIUS / DEG_TO_RAD, (2 * atan(exp(my / MERCATOR_RADIUS)) - PI / 2) / DEG_TO_RAD};
  }
  public static boolean valid(double[] ll) {
    return ll != null && ll.length == 2 && Double.isFinite(ll[0]) && Double.isFinite(ll[1]) && abs(ll[0]) <= 180 && abs(ll[1]) <= 85;
  }
  /**
   * Even-odd ray casting; j starts at the last vertex so the closing edge is included, and the
   * ring may be given with or without a repeated first point.
   */
  public static boolean inside(double[] p, List<double[]> ring) {
    boolean result = false;
    for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
      double[] a = ring.get(i), b = ring.get(j);
      if (a[1] > p[1] != b[1] > p[1] && p[0] < (b[0] - a[0]) * (p[1] - a[1]) / (b[1] - a[1]) + a[0]) result = !result;
    }
    return result;
  }
  public static double segment(double[] p, double[] a, double[] b) {
    double dx = b[0] - a[0], dy = b[1] - a[1];
    // t is the projection of p onto the segment clamped to [0,1]; a zero-length segment uses t=0,
    // giving the distance to a.
    double t = dx * dx + dy * dy == 0 ? 0 : max(0, min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / (dx * dx + dy * dy)));
    return hypot(p[0] - a[0] - dx * t, p[1] - a[1] - dy * t);
  }
  private static double cross(double[] a, double[] b) { return a[0] * b[1] - a[1] * b[0]; }
  // Equirectangular offset in meters from origin.
  private static double[] local(double[] ll, double[] origin) {
    return new double[]{(ll[0] - origin[0]) * DEG_TO_RAD * MEAN_EARTH_RADIUS * cos(origin[1] * DEG_TO_RAD), (ll[1] - origin[1]) * DEG_TO_RAD * MEAN_EARTH_RADIUS};
  }
  private static double[] unlocal(double[] m, double[] origin) {
    return new double[]{origin[0] + m[0] / (cos(origin[1] * DEG_TO_RAD) * METERS_PER_DEGREE), origin[1] + m[1] / METERS_PER_DEGREE};
  }
  public static final class Range { public double front, back; public double[] entry, exit; public int intervals; }
  // Where the line from ball towards aim enters and leaves the polygon.
  public static Range range(double[] from, double[] to, List<double[]> ring) {
    // Returns null when there are fewer than three vertices or the ball and aim are within 2 cm,
    // where the direction would be undefined.
    if (ring.size() < 3 || distance(from, to) < 0.02) return null;
    double[] d = local(to, from);
    double len = hypot(d[0], d[1]);
    d[0] /= len; d[1] /= len;
    List<Double> dist = new ArrayList<>();
    // Adding 0 lets the first gap start at the ball, so a ball already inside the polygon yields
    // entry at the ball.
    dist.add(0.0);
    for (int i = 0; i < ring.size(); i++) {
      double[] a = local(ring.get(i), from), b = local(ring.get((i + 1) % ring.size()), from);
      double[] s = {b[0] - a[0], b[1] - a[1]};
      double denominator = cross(d, s);
      if (abs(denominator) < 1e-9) {
        // For an edge parallel to the ray, only a collinear edge (within 1 mm) adds its endpoints,
        // and only those ahead of the ball.
        if (abs(cross(a, d)) < 1e-3) {
          double da = a[0] * d[0] + a[1] * d[1], db = b[0] * d[0] + b[1] * d[1];
          if (da >= 0) dist.add(da);
          if (db >= 0) dist.add(db);
        }
        continue;
      }
      // t is the metres along the ray and u the fraction along the edge; the small tolerances keep
      // hits at vertices and just behind the ball.
      double t = cross(a, s) / denominator, u = cross(a, d) / denominator;
      if (t >= -1e-3 && u >= -1e-9 && u <= 1.000000001) dist.add(max(0, t));
    }
    Collections.sort(dist);
    List<Double> unique = new ArrayList<>();
    // Merges crossings within 1 mm, such as a vertex shared by two edges.
    for (double each : dist) {
      if (unique.isEmpty() || each - unique.get(unique.size() - 1) > 1e-3) unique.add(each);
    }
    Range result = null;
    // Each gap whose midpoint is inside counts as a stretch over the polygon. entry is the first
    // such near end and exit the last far end, so this runs along the whole ray, past aim as well.
    // Example: crossings at 100 and 130 m give dist [0,100,130]; 50 is outside and 115 is inside,
    // so front≈100, back≈130, intervals=1.
    for (int i = 0; i + 1 < unique.size(); i++) {
      double nearDistance = unique.get(i), farDistance = unique.get(i + 1);
      double mid = (nearDistance + farDistance) / 2;
      double[] middle = {d[0] * mid, d[1] * mid};
      if (!inside(unlocal(middle, from), ring)) continue;
      if (result == null) {
        result = new Range();
        result.entry = unlocal(new double[]{d[0] * nearDistance, d[1] * nearDistance}, from);
        result.front = distance(from, result.entry);
      }
      result.exit = unlocal(new double[]{d[0] * farDistance, d[1] * farDistance}, from);
      result.back = distance(from, result.exit);
      result.intervals++;
    }
    return result;
  }
}
