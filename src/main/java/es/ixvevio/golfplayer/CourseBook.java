/*
 * Holds the shot plan's starting point and intermediate targets for a PlannerMapView. An empty
 * teeId means the origin follows accepted GPS fixes; any other value selects a tee of the current
 * hole. Every change ends in rebuild, which rewrites the map's plan, fixed points and selection,
 * then refreshes measurements and redraws. rememberPlan copies the map's plan back into targets
 * before the origin moves, so the targets survive the rebuild.
 */
package es.ixvevio.golfplayer;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Chooses the shot origin (a tee or the GPS position) and keeps the planned targets of the course map. */
final class CourseBook {
    final PlannerMapView map;
    /**
     * teeSet is kept across holes so onHole can pick the matching tee on the next hole.
     */
    String teeId = "", teeSet = "";
    double[] origin;
    boolean enabled, suggestions;
    final List<double[]> targets = new ArrayList<>();
    boolean manualTargets;
    /**
     * Index into the plan; 0 is the origin, so the first target is 1.
     */
    int selected = 1;

    CourseBook(PlannerMapView map) { this.map = map; }

    static boolean usable(Club club) {
        return !"putter".equals(club.getKind())
                && club.getDistance() != null && Double.isFinite(club.getDistance())
                && club.getDistance() > 0;
    }

    boolean hasDistances() {
        for (Club club : map.clubs) if (usable(club)) return true;
        return false;
    }

    boolean fromGps() { return teeId.isEmpty(); }

    CourseModel.Feature tee() {
        for (CourseModel.Feature tee : map.course.tees(map.hole))
            if (tee.id.equals(teeId)) return tee;
        return null;
    }

    String label() {
        CourseModel.Feature tee = tee();
        return fromGps() ? "Desde tu ubicación"
                : tee == null ? "Barras no disponibles en este hoyo"
                : "Desde barras " + map.course.teeName(tee).toLowerCase(Locale.ROOT);
    }

    void onHole() {
        if (!fromGps()) {
            // Keeps the book in tee mode when the new hole has no tee of the remembered set; tee()
            // then finds nothing unless a tee carries this id, and label reports it unavailable.
            teeId = "unavailable";
            for (CourseModel.Feature tee : map.course.tees(map.hole))
                if (teeSet.equals(tee.set)) { teeId = tee.id; break; }
        }
        reset();
    }

    void reset() {
        targets.clear();
        manualTargets = false;
        selected = 1;
        refreshOrigin();
    }

    void setSuggestions(boolean enabled) {
        rememberPlan();
        suggestions = enabled;
        // Planned routes are dropped so the next rebuild plans again; manual targets are kept.
        if (!manualTargets) { targets.clear(); selected = 1; }
        refreshOrigin();
    }

    void refreshOrigin() {
        CourseModel.Feature tee = tee();
        origin = fromGps()
                ? map.gps.ready() ? map.gps.accepted.clone() : null
                : tee == null ? null : tee.points.get(0).clone();
        rebuild();
    }

    void rebuild() {
        map.plan.clear();
        map.fixed.clear();
        map.selected = 1;
        if (origin != null && map.flagPosition != null) {
            if (targets.isEmpty()) {
                // With no stored targets the route is planned between origin and flag; the flag is
                // passed as true from a tee or when the GPS origin is near a tee.
                map.plan.addAll(map.planRoute(RoutePlanner.between(map.guide, origin, map.flagPosition),
                        !fromGps() || map.nearTee(origin)));
            } else {
                map.plan.add(origin.clone());
                for (double[] target : targets) {
                    double[] point = target.clone();
                    map.plan.add(point);
                    // The same array goes into plan and fixed, so manual targets are kept as fixed
                    // points.
                    if (manualTargets) map.fixed.add(point);
                }
            }
            // Clamps the selection to a target index; e.g. selected 4 with a plan of 3 points
            // gives 2, and a one-point plan gives 1.
            map.selected = Math.max(1, Math.min(selected, map.plan.size() - 1));
        }
        map.measurements.refresh();
        map.changed.run();
        map.invalidate();
    }

    void rememberPlan() {
        // A plan needs the origin and at least one target; otherwise the stored targets stay as
        // they were.
        if (map.plan.size() < 2) return;
        targets.clear();
        for (int index = 1; index < map.plan.size(); index++)
            targets.add(map.plan.get(index).clone());
        manualTargets = !map.fixed.isEmpty();
        selected = map.selected;
    }

    void chooseTee(String teeId) {
        this.teeId = teeId;
        CourseModel.Feature tee = tee();
        if (tee != null) {
            this.teeSet = tee.set == null ? "" : tee.set;
            map.teeSet = this.teeSet;
            // The guide's first point moves to the chosen tee.
            if (!map.guide.isEmpty()) map.guide.set(0, tee.points.get(0).clone());
        }
        reset();
        map.fitHole(map.hole);
    }

    void useGps() {
        boolean fromTee = !fromGps();
        teeId = "";
        // Switching away from a tee discards targets set from it; already on GPS, only the origin
        // is refreshed.
        if (fromTee) reset();
        else refreshOrigin();
        if (origin != null) map.locationCamera.resume(origin);
    }

    void acceptGps() {
        if (!fromGps()) return;
        boolean firstFix = origin == null;
        // Saved before the origin moves so that rebuild uses the current targets instead of
        // planning the route again.
        rememberPlan();
        refreshOrigin();
        if (firstFix && origin != null) map.locationCamera.resume(origin);
        else if (origin != null) map.locationCamera.updateGps(origin, map.gps.accuracy, map.gps.acceptedAt);
    }

    void expireGps() {
        if (fromGps() && origin != null && !map.gps.ready()) {
            rememberPlan();
            // The plan is stored first, so the targets come back once a fix is accepted again.
            origin = null;
            rebuild();
        }
    }

    List<double[]> referencePlan(List<double[]> route) {
        List<double[]> points = new ArrayList<>();
        if (route.size() < 2) return points;
        double total = RoutePlanner.length(route);
        double holeLength = RoutePlanner.length(map.guide);
        // Par 3, 4 and 5 give 1, 2 and 3 segments; other pars are clamped to that range.
        int segments = Math.max(1, Math.min(3, map.course.par(map.hole) - 2));
        double nominal = holeLength > 1 ? holeLength / segments : total / segments;
        // Subtracting .05 stops a tiny overshoot from adding a stop: with nominal 200, a 400.01
        // route gives ceil(1.99980)=2, not 3, so one stop at half the route.
        int divisions = nominal > 1 ? Math.max(1,
                Math.min(8, (int) Math.ceil((total - .05) / nominal))) : 1;
        points.add(route.get(0).clone());
        for (int division = 1; division < divisions; division++) {
            double distance = total * division / divisions;
            double[] candidate = RoutePlanner.at(route, distance);
            // Step back along the route until the point leaves blocked ground
            for (double move = 2; PlayablePlan.blocked(map.course, candidate) && move < nominal * .35; move += 2)
                candidate = RoutePlanner.at(route, Math.max(0, distance - move));
            // A point still blocked after stepping back, or within 3 of the previous point, is
            // dropped; the route's end is always added.
            if (!PlayablePlan.blocked(map.course, candidate)
                    && CourseMath.distance(points.get(points.size() - 1), candidate) > 3)
                points.add(candidate);
        }
        points.add(route.get(route.size() - 1).clone());
        return points;
    }

    void draw(Canvas canvas) {
        // Draws the origin as a filled dot of 5 dp ringed by a 2 dp stroke at 6 dp.
        if (!enabled || origin == null) return;
        double[] p = map.screen(origin);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff347fa3);
        canvas.drawCircle((float) p[0], (float) p[1], map.dp(5), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(map.dp(2));
        paint.setColor(0xffffffff);
        canvas.drawCircle((float) p[0], (float) p[1], map.dp(6), paint);
    }
}
