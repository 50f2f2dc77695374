/*
 * Decides, one position sample at a time, when an active round moves from the current hole to the
 * next. observe only proceeds for a round dated today, a current hole in "playing" status, and a
 * recorded green visit. It then runs in two steps across separate calls. The first call stores a
 * teeCandidate chosen by tee in the current hole's JSON. A later call checks the player against
 * the next hole's path from route. On success it completes the hole, advances currentHole and
 * stores the position.
 */
package es.ixvevio.golfplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Advances only with evidence that a tee was reached and used. */
final class HoleAdvance {
    /**
     * Picks the nearest tee of the hole within distance 15; because of <=, ties go to the later
     * tee. Returns null when none is that close, or when any other hole's tee lies within the best
     * distance plus 3. Example: best tee at 10 and another hole's tee at 12 gives 12 < 13, so
     * null.
     */
    static CourseModel.Feature tee(CourseModel course, int hole, double[] point) {
        CourseModel.Feature best = null;
        double bestDistance = 15.0;
        for (CourseModel.Feature tee : course.tees(hole)) {
            double distance = CourseMath.distance(point, tee.points.get(0));
            if (distance <= bestDistance) {
                best = tee;
                bestDistance = distance;
            }
        }

        // The ambiguity check runs only when a candidate exists, and uses the distance of the
        // winner.
        if (best != null) {
            for (CourseModel.Feature tee : course.features) {
                if (!"tee".equals(tee.type) || tee.hole == hole) {
                    continue;
                }
                if (CourseMath.distance(point, tee.points.get(0)) < bestDistance + 3d) {
                    return null;
                }
            }
        }
        return best;
    }

    /**
     * Returns an empty list when the hole has no green center; otherwise tee point, interior route
     * points, then green center.
     */
    static List<double[]> route(CourseModel course, int hole, CourseModel.Feature selectedTee) {
        List<double[]> points = new ArrayList<>();
        double[] green = course.center(hole);
        if (green == null) return points;

        points.add(selectedTee.points.get(0));
        CourseModel.Feature bestRoute = null;
        // holes is indexed from zero, so hole 1 reads entry 0.
        JSONObject definition = course.holes.optJSONObject(hole - 1);
        String preferredRoute = definition == null ? "" : definition.optString("teeRouteId");
        for (CourseModel.Feature feature : course.features) {
            if ("route".equals(feature.type) && feature.hole == hole
                    && (bestRoute == null || preferredRoute.equals(feature.id))) {
                bestRoute = feature;
            }
        }
        if (bestRoute != null) {
            // Skips the route's own endpoints, which the tee and green replace; routes of two
            // points or fewer add nothing.
            for (int index = 1; index < bestRoute.points.size() - 1; index++) {
                points.add(bestRoute.points.get(index));
            }
        }
        points.add(green);
        return points;
    }

    /**
     * Returns the new hole number after advancing, or 0 in every other case; it may still write
     * visitedGreen or teeCandidate into state.
     */
    static int observe(JSONObject state, CourseModel course, double[] point, long now) throws Exception {
        JSONObject round = RoundData.active(state);
        // The round's date is compared in its own time zone, so a round left over from another day
        // never advances.
        if (round == null || !RoundData.date(now, round.getString("timeZone")).equals(round.getString("date"))) {
            return 0;
        }
        int currentHole = round.optInt("currentHole");
        JSONObject current = RoundData.hole(round, currentHole);
        if (current == null || !"playing".equals(current.optString("status"))) {
            return 0;
        }
        // visitedGreen persists once set, and the same sample may go on to the tee checks.
        if (course.inArea("green", currentHole, point)) {
            current.put("visitedGreen", true);
        }
        if (!current.optBoolean("visitedGreen")) {
            return 0;
        }

        // Wraps after 18: hole 18 leads to 1, hole 9 to 10.
        int nextHole = (currentHole % 18) + 1;
        if (RoundData.hole(round, nextHole) != null || course.center(nextHole) == null) return 0;

        JSONObject candidate = current.optJSONObject("teeCandidate");
        // The first sighting only records the tee id and time; confirmation needs a later sample.
        if (candidate == null) {
            CourseModel.Feature nextTee = tee(course, nextHole, point);
            if (nextTee != null) {
                candidate = new JSONObject().put("id", nextTee.id).put("at", now);
                current.put("teeCandidate", candidate);
            }
            return 0;
        }
        // The candidate is dropped if the clock went backwards or it is older than 1,200,000 ms,
        // twenty minutes.
        if (now < candidate.optLong("at") || now - candidate.optLong("at") > 1200000L) {
            current.remove("teeCandidate");
            return 0;
        }

        CourseModel.Feature tee = null;
        for (CourseModel.Feature possible : course.tees(nextHole)) {
            if (candidate.optString("id").equals(possible.id)) tee = possible;
        }
        if (tee == null) {
            current.remove("teeCandidate");
            return 0;
        }

        List<double[]> path = route(course, nextHole, tee);
        if (path.size() < 2) return 0;
        // progress is how far along the path the nearest point lies; routeDistance is the player's
        // offset from it. Beyond 50 the candidate is dropped; between 25 and 50 it is kept.
        double progress = RoutePlanner.progress(path, point);
        double routeDistance = CourseMath.distance(point, RoutePlanner.at(path, progress));
        if (routeDistance > 50d) {
            current.remove("teeCandidate");
            return 0;
        }

        double greenDistance = CourseMath.distance(point, course.center(nextHole));
        double teeToGreen = CourseMath.distance(tee.points.get(0), course.center(nextHole));
        // Advancing needs all of these: progress at least 30, at least 25 from the tee, within 25
        // of the path, and at least 20 nearer the green than the tee is. Example: a tee 300 from
        // the green needs greenDistance at most 280.
        boolean routeEvidence = !(progress < 30d);
        boolean walkedAway = !(CourseMath.distance(tee.points.get(0), point) < 25d);
        if (!routeEvidence || !walkedAway || routeDistance > 25d || greenDistance > teeToGreen - 20d) return 0;

        // Completion happens before currentHole changes. state must hold a "positions" object,
        // keyed by hole number as a string.
        RoundData.complete(state, round, currentHole, now, "next-tee-and-route");
        round.put("currentHole", nextHole);
        state.getJSONObject("positions").put(String.valueOf(nextHole), new JSONArray(point));
        return nextHole;
    }
}
