/*
 * Tracks a shot stored as a JSON object from open to closed. observe stores or clears a
 * provisional arrival while the ball moves, and guidance turns the same distance test into a stage
 * and a prompt. confirm writes the end fields and judges the surface, and confirmFinalPutt closes
 * a putt at the flag, which reopenFinalPutt undoes. trail turns one hole's shots into legs for
 * drawing.
 */
package es.ixvevio.golfplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShotProgress {
    /**
     * One shot segment; end stays null for an open shot until the ball has moved at least 0.05
     * from start.
     */
    static final class Leg {
        final int number;
        final double[] start;
        final double[] end;
        final boolean provisional;
        Leg(int number, double[] start, double[] end, boolean provisional) {
            this.number = number;
            this.start = start;
            this.end = end;
            this.provisional = provisional;
        }
    }

    /**
     * A shot counts as open only while neither "end" nor "closedAt" is present; null is never
     * open.
     */
    static boolean open(JSONObject shot) { return shot != null && !shot.has("end") && !shot.has("closedAt"); }
    static JSONObject provisionalArrival(JSONObject shot) { return open(shot) ? shot.optJSONObject("provisionalArrival") : null; }
    /**
     * Returns 0 for a closed shot or a start that fails to parse, 1 while the ball is invalid or
     * within 0.05 of start, and 2 once it has moved at least 0.05.
     */
    static int guidanceStage(JSONObject s, double[] ball) {
        if (!open(s)) return 0;
        try { return CourseMath.valid(ball) && CourseMath.distance(CourseModel.coord(s.getJSONArray("start")), ball) >= 0.05 ? 2 : 1; } catch (Exception ignored) { return 0; }
    }
    static String guidance(JSONObject s, double[] ball, boolean simulation) {
        int st = guidanceStage(s, ball);
        if (st == 2) return "Elige un palo para registrar el siguiente golpe";
        if (st == 1) return s.optString("clubName", "Palo") + " registrado · " + (simulation ? "mueve el GPS al siguiente golpe" : "camina hasta tu bola");
        return "";
    }

    /**
     * Out-of-bounds wins first, then types are tried in the order water, bunker, green, fairway,
     * so a point inside both a bunker and a fairway polygon reports bunker. A point matching none
     * is estimated as rough on the course, or as unknown off it.
     */
    static JSONObject surface(CourseModel m, double[] p) {
        try {
            JSONObject o = new JSONObject();
            CourseModel.Feature ob = m.outOfBounds(p);
            if (ob != null) return o.put("type", "ob").put("featureId", ob.id).put("featureHole", 0).put("estimated", false);
            for (String type : new String[]{"water", "bunker", "green", "fairway"}) for (CourseModel.Feature f : m.features)
                if (type.equals(f.type) && f.polygon() && GreenInRegulation.covers(p, f.points))
                    return o.put("type", type).put("featureId", f.id).put("featureHole", f.hole).put("estimated", false);
            return o.put("type", m.contains(p) ? "rough" : "unknown").put("estimated", true);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static JSONObject measurement(CourseModel m, String revision, JSONObject s, double[] p, long now) {
        // No arrival for a missing, invalid or off-course point, or one within 0.05 of start.
        if (s == null || p == null || !CourseMath.valid(p) || !m.contains(p)) return null;
        try {
            double d = CourseMath.distance(CourseModel.coord(s.getJSONArray("start")), p);
            if (d < 0.05) return null;
            return new JSONObject().put("end", new JSONArray(p)).put("distanceMeters", d)
                    .put("endSurface", surface(m, p)).put("endRevision", revision).put("observedAt", now);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static void observe(CourseModel m, String revision, JSONObject s, double[] p, long now) {
        if (!open(s)) return;
        JSONObject arrival = measurement(m, revision, s, p, now);
        try {
            // A null measurement removes any old arrival, so one left over from a farther position
            // does not survive when the ball comes back near start or leaves the course.
            if (arrival == null) s.remove("provisionalArrival"); else s.put("provisionalArrival", arrival);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static void confirm(CourseModel m, String revision, JSONObject s, double[] p, long now,
                        String closedBy, String nextShotId) throws Exception {
        s.put("end", new JSONArray(p)).put("endedAt", now).put("endSurface", surface(m, p))
                .put("endRevision", revision)
                .put("distanceMeters", CourseMath.distance(CourseModel.coord(s.getJSONArray("start")), p))
                .put("closedBy", closedBy).put("nextShotId", nextShotId);
        // The shot now has "end", so it is closed and the provisional arrival is no longer read.
        s.remove("provisionalArrival");
        int hole = s.optInt("hole");
        // The surface may be a green of another hole, so the point must also lie in this hole's
        // green area.
        if (m.green(hole) != null) s.put("endOnOwnGreen",
                "green".equals(s.getJSONObject("endSurface").optString("type")) && m.inArea("green", hole, p));
        // Only holes with mapped fairway geometry get an on-fairway judgement.
        boolean hasFairway = false;
        for (CourseModel.Feature feature : m.features)
            if (feature.type.equals("fairway") && feature.hole == hole && feature.polygon()) hasFairway = true;
        if (hasFairway) s.put("endOnOwnFairway",
                "fairway".equals(s.getJSONObject("endSurface").optString("type")) && m.inArea("fairway", hole, p));
    }

    static boolean confirmFinalPutt(
        CourseModel model, String revision, JSONObject shot, double[] flag, long now) throws Exception {
        // Only an open putter shot can finish the hole, and only with a valid flag position on the
        // course.
        if (!open(shot) || !"putter".equals(shot.optString("clubKind")) || !CourseMath.valid(flag) ||
            !model.contains(flag)) return false;
        // A hole-out has no successor shot.
        confirm(model, revision, shot, flag, now, "hole-finish-putt", "");
        shot.put("endReference", "flag").put("holedOut", true);
        return true;
    }

    static void reopenFinalPutt(JSONObject shot) {
        // Removes every key that confirm and confirmFinalPutt add, so the shot is open again
        // unless it also has "closedAt".
        if (!"hole-finish-putt".equals(shot.optString("closedBy"))) return;
        for (String key : new String[]{"end", "endedAt", "endSurface", "endRevision", "distanceMeters",
                "closedBy", "nextShotId", "endReference", "holedOut", "endOnOwnGreen", "endOnOwnFairway"})
            shot.remove(key);
    }

    static List<Leg> trail(List<JSONObject> shots, int hole, double[] ball) {
        List<Leg> legs = new ArrayList<>();
        JSONObject live = null;
        int number = 0;
        // If several shots on the hole are open, the last one in the list becomes the live one.
        for (JSONObject s : shots) if (s.optInt("hole") == hole && open(s)) live = s;
        for (JSONObject s : shots) {
            if (s.optInt("hole") != hole) continue;
            number++;
            try {
                double[] start = CourseModel.coord(s.getJSONArray("start"));
                double[] end = null;
                boolean provisional = false;
                // A closed shot uses its stored end. Only the live shot gets a provisional end,
                // copied from the ball so that later changes to that array do not move the leg.
                if (s.has("end")) end = CourseModel.coord(s.getJSONArray("end"));
                else if (s == live && CourseMath.valid(ball) && CourseMath.distance(start, ball) >= 0.05) {
                    end = ball.clone();
                    provisional = true;
                }
                legs.add(new Leg(number, start, end, provisional));
            } catch (Exception ignored) {}
        }
        return legs;
    }
}
