package es.ixvevio.golfplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Distances along a hole's route (tee, the route's bends, flag) and the clubs that cover them.
 * Distances are in metres.
 */
final class RoutePlanner {
    private RoutePlanner() {}

    static double length(List<double[]> route) {
        double total = 0;
        for (int i = 1; i < route.size(); i++) total += CourseMath.distance(route.get(i - 1), route.get(i));
        return total;
    }

    /**
     * The point that lies the given distance along the route, clamped to its ends. Null for an
     * empty route.
     */
    static double[] at(List<double[]> route, double distance) {
        if (route.isEmpty()) return null;
        double done = 0;
        for (int i = 1; i < route.size(); i++) {
            double[] a = route.get(i - 1), b = route.get(i);
            double leg = CourseMath.distance(a, b);
            if (distance <= done + leg && leg > 0) {
                return FlightRollModel.INSTANCE.point(a, b, Math.max(0, distance - done) / leg);
            }
            done += leg;
        }
        return route.get(route.size() - 1).clone();
    }

    /**
     * How far along the route the point's nearest route point lies.
     */
    static double progress(List<double[]> route, double[] point) {
        double best = Double.POSITIVE_INFINITY, result = 0, done = 0;
        for (int i = 1; i < route.size(); i++) {
            double[] a = route.get(i - 1), b = route.get(i);
            double leg = CourseMath.distance(a, b);
            // Metres east and north of a, so the projection is taken on a flat plane.
            double scale = Math.cos(Math.toRadians(a[1]));
            double bx = (b[0] - a[0]) * scale, by = b[1] - a[1];
            double px = (point[0] - a[0]) * scale, py = point[1] - a[1];
            double squared = bx * bx + by * by;
            double t = squared == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / squared));
            double away = CourseMath.distance(point, FlightRollModel.INSTANCE.point(a, b, t));
            if (away < best) {
                best = away;
                result = done + leg * t;
            }
            done += leg;
        }
        return result;
    }

    /**
     * The way from one point to another that follows the route's bends lying between them.
     */
    static List<double[]> between(List<double[]> route, double[] from, double[] to) {
        List<double[]> points = new ArrayList<>();
        points.add(from);
        if (route.size() > 2) {
            double start = progress(route, from), end = progress(route, to), done = 0;
            for (int i = 1; i < route.size() - 1; i++) {
                done += CourseMath.distance(route.get(i - 1), route.get(i));
                if (done > start && done < end) points.add(route.get(i).clone());
            }
        }
        points.add(to);
        return points;
    }

    static boolean allowed(Club club, boolean driver) {
        return CourseBook.usable(club) && (driver || !"driver".equals(club.getId()));
    }

    /**
     * The longest distance in the bag, 0 when no club has one.
     */
    static double reach(List<Club> clubs, boolean driver) {
        double longest = 0;
        for (Club club : clubs) if (allowed(club, driver)) longest = Math.max(longest, club.getDistance());
        return longest;
    }

    /**
     * The club whose distance is nearest to the given one; the driver only where it is allowed.
     */
    static Club suggestion(List<Club> clubs, double distance, boolean driver) {
        List<Club> choice = new ArrayList<>();
        for (Club club : clubs) if (allowed(club, driver)) choice.add(club);
        return Planner.INSTANCE.club(distance, choice);
    }
}
