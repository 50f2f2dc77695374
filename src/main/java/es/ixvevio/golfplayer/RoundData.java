/*
 * Keeps the round log in one JSON object that every method changes in place: "rounds", "shots",
 * "positions", "activeRoundId" and a pending "preparedStart". normalize brings version 1 data to
 * version 2 and checks the required containers. ensure finds or opens the active round and the
 * hole being played. complete, close and reopen move holes and rounds between states, and use seal
 * to stamp the open shots they leave behind.
 */
package es.ixvevio.golfplayer;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoundData {
    /**
     * Gives the ISO local date (yyyy-MM-dd) of the instant in the given zone; ZoneId.of throws on
     * an unknown zone id.
     */
    static String date(long time, String zoneId) {
        return Instant.ofEpochMilli(time).atZone(ZoneId.of(zoneId)).toLocalDate().toString();
    }

    /**
     * Changes and returns the same object. Version 1 shots are all tagged into one "legacy-" +
     * courseId round. Its start is the earliest positive startedAt, and its end is the latest
     * endedAt, falling back to the shot's startedAt. Shots (100, 150) and (0, none) give start 100
     * and end 150. No shots means no round; versions other than 1 and 2 throw.
     */
    static JSONObject normalize(JSONObject data) throws Exception {
        int version = data.getInt("version");
        if (version == 1) {
            JSONArray rounds = new JSONArray();
            JSONArray shots = data.getJSONArray("shots");
            if (shots.length() > 0) {
                String id = "legacy-" + data.getString("courseId");
                long start = Long.MAX_VALUE, end = 0;
                for (int i = 0; i < shots.length(); i++) {
                    JSONObject shot = shots.getJSONObject(i);
                    shot.put("roundId", id);
                    long at = shot.optLong("startedAt", 0);
                    if (at > 0) start = Math.min(start, at);
                    end = Math.max(end, shot.optLong("endedAt", at));
                }
                JSONObject round = new JSONObject().put("id", id).put("status", "legacy")
                        .put("source", "simulated")
                        .put("courseId", data.getString("courseId"))
                        .put("courseName", data.optString("courseName")).put("holes", new JSONArray())
                        .put("reviewStatus", "unclassified");
                if (start != Long.MAX_VALUE) round.put("startedAt", start);
                if (end > 0) round.put("endedAt", end);
                rounds.put(round);
            }
            data.put("rounds", rounds).put("version", 2);
            data.remove("activeRoundId");
        } else if (version != 2) {
            throw new IllegalArgumentException("Versión de registros no compatible");
        }
        // These getters throw when a key is missing or of the wrong type, so both versions must
        // end up with rounds, shots and positions.
        data.getJSONArray("rounds");
        data.getJSONArray("shots");
        data.getJSONObject("positions");
        return data;
    }

    /**
     * Returns a round only if its id matches activeRoundId and its status is still "active"; a
     * closed round left referenced gives null.
     */
    static JSONObject active(JSONObject data) {
        String id = data.optString("activeRoundId");
        for (JSONObject round : rounds(data)) {
            if (id.equals(round.optString("id")) && "active".equals(round.optString("status")))
                return round;
        }
        return null;
    }

    static List<JSONObject> rounds(JSONObject data) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray rounds = data.optJSONArray("rounds");
        if (rounds != null) {
            for (int i = 0; i < rounds.length(); i++) result.add(rounds.optJSONObject(i));
        }
        return result;
    }

    /**
     * The returned objects are the ones stored in data, so seal and reopen change the log through
     * them; a null roundId or no shots array gives an empty list.
     */
    static List<JSONObject> shots(JSONObject data, String roundId) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray shots = data.optJSONArray("shots");
        if (shots == null || roundId == null) return result;
        for (int i = 0; i < shots.length(); i++) {
            JSONObject shot = shots.optJSONObject(i);
            if (roundId.equals(shot.optString("roundId"))) result.add(shot);
        }
        return result;
    }

    /**
     * Linear search that returns the first hole with that number.
     */
    static JSONObject hole(JSONObject round, int number) {
        if (round == null) return null;
        JSONArray holes = round.optJSONArray("holes");
        if (holes == null) return null;
        for (int i = 0; i < holes.length(); i++) {
            JSONObject hole = holes.optJSONObject(i);
            if (hole.optInt("number") == number) return hole;
        }
        return null;
    }

    static int completed(JSONObject round) {
        int total = 0;
        JSONArray holes = round.optJSONArray("holes");
        if (holes == null) return total;
        for (int i = 0; i < holes.length(); i++) {
            if ("completed".equals(holes.optJSONObject(i).optString("status"))) total++;
        }
        return total;
    }

    /**
     * Searches the holes after current, wrapping from 18 to 1, for one that is missing or not
     * completed; current 18 checks 1 first, since ((18 + 1 - 1) % 18) + 1 = 1. All 18 completed
     * gives 0.
     */
    static int nextHole(JSONObject round, int current) {
        for (int offset = 1; offset <= 18; offset++) {
            int number = ((current + offset - 1) % 18) + 1;
            JSONObject hole = hole(round, number);
            if (hole == null || !"completed".equals(hole.optString("status"))) return number;
        }
        return 0;
    }

    /**
     * Requires data to hold a "rounds" array, as normalize guarantees. Rejects a hole that is
     * already completed, with the error thrown after any new round has been added. Otherwise the
     * hole becomes the current one and lastActivityAt moves to time.
     */
    static JSONObject ensure(JSONObject data, CourseModel course, String hash, int hole,
            long time) throws Exception {
        JSONObject round = active(data);
        if (round != null) {
            String zone = round.getString("timeZone");
            // An active round from an earlier local day, judged in that round's own zone, is
            // closed as interrupted at its last activity, and a fresh round is opened.
            if (!date(time, zone).equals(round.getString("date"))) {
                long activity = round.optLong("lastActivityAt", round.getLong("startedAt"));
                close(data, round, activity, "interrupted", "new-day");
                round = null;
            }
        }
        if (round == null) {
            String zone = ZoneId.systemDefault().getId();
            round = new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("source", data.optString("source", "simulated"))
                    .put("status", "active").put("courseId", course.id)
                    .put("courseName", course.name).put("courseRevision", hash).put("startedAt", time)
                    .put("lastActivityAt", time).put("timeZone", zone)
                    .put("date", date(time, zone)).put("holes", new JSONArray())
                    .put("reviewStatus", "pending");
            JSONObject prepared = data.optJSONObject("preparedStart");
            // The prepared start is used by the round it opens and removed in every case; its tee
            // overrides are copied through text so later edits do not reach back into
            // preparedStart.
            if (prepared != null) round.put("startHole", hole).put("teeSet", prepared.optString("teeSet"))
                    .put("preparedAt", prepared.optLong("preparedAt"));
            if (prepared != null && prepared.has("teeOverrides"))
                round.put("teeOverrides", new JSONObject(prepared.getJSONObject("teeOverrides").toString()));
            data.remove("preparedStart");
            data.getJSONArray("rounds").put(round);
            // A new round starts with empty positions.
            data.put("activeRoundId", round.getString("id")).put("positions", new JSONObject());
        }
        JSONObject current = hole(round, hole);
        if (current != null && "completed".equals(current.optString("status")))
            throw new IllegalArgumentException("Este hoyo está terminado. Puedes reabrirlo desde Partida.");
        if (current == null) {
            current = new JSONObject().put("number", hole).put("status", "playing")
                    .put("startedAt", time).put("reviewStatus", "pending");
            // Par is stored only when the course knows a positive par for the hole.
            if (course.holes != null && course.par(hole) > 0) current.put("par", course.par(hole));
            round.getJSONArray("holes").put(current);
        }
        round.put("currentHole", hole).put("lastActivityAt", time);
        return round;
    }

    /**
     * A hole of 0 seals every hole in the round. Shots that already have an end or a closedAt are
     * left as they are, so the first closing reason stays.
     */
    static void seal(JSONObject data, String roundId, int hole, long time, String reason)
            throws Exception {
        for (JSONObject shot : shots(data, roundId)) {
            if (hole != 0 && shot.optInt("hole") != hole) continue;
            if (!shot.has("end") && !shot.has("closedAt"))
                shot.put("closedAt", time).put("closedBy", reason).put("arrivalStatus", "unmeasured");
        }
    }

    /**
     * Throws when the hole has no record yet and does nothing for an already completed hole. Its
     * open shots are sealed with "hole-finish", which reopen looks for to undo the seal.
     */
    static void complete(JSONObject data, JSONObject round, int number, long time, String reason)
            throws Exception {
        JSONObject hole = hole(round, number);
        if (hole == null) throw new IllegalArgumentException("Todavía no hay golpes registrados en este hoyo.");
        if ("completed".equals(hole.optString("status"))) return;
        hole.put("status", "completed").put("endedAt", time).put("completedBy", reason)
                .put("reviewStatus", "pending");
        hole.remove("teeCandidate");
        seal(data, round.getString("id"), number, time, "hole-finish");
        round.put("lastActivityAt", time);
    }

    /**
     * Holes still being played become unfinished, every hole loses its teeCandidate, and all open
     * shots are sealed as "round-finish". The round then stops being active and positions are
     * reset.
     */
    static void close(JSONObject data, JSONObject round, long time, String status, String reason)
            throws Exception {
        JSONArray holes = round.getJSONArray("holes");
        for (int i = 0; i < holes.length(); i++) {
            JSONObject hole = holes.getJSONObject(i);
            if ("playing".equals(hole.optString("status"))) hole.put("status", "unfinished");
            hole.remove("teeCandidate");
        }
        seal(data, round.getString("id"), 0, time, "round-finish");
        round.put("status", status).put("endedAt", time).put("finishReason", reason)
                .put("reviewStatus", "pending");
        data.remove("activeRoundId");
        data.put("positions", new JSONObject());
    }

    /**
     * Does nothing for a hole with no record; otherwise the hole goes back to playing and its
     * completion and review data are cleared.
     */
    static void reopen(JSONObject data, JSONObject round, int number) throws Exception {
        JSONObject hole = hole(round, number);
        if (hole == null) return;
        hole.put("status", "playing").put("reviewStatus", "pending");
        for (String key : new String[]{"endedAt", "completedBy", "teeCandidate", "visitedGreen"}) {
            hole.remove(key);
        }
        hole.remove("scoreReview");
        hole.remove("statReview");
        for (JSONObject shot : shots(data, round.getString("id"))) {
            if (shot.optInt("hole") != number) continue;
            ShotProgress.reopenFinalPutt(shot);
            // Deshace el cierre automático del hoyo en golpes sin final.
            if (!shot.has("end") && "hole-finish".equals(shot.optString("closedBy"))) {
                for (String key : new String[]{"closedAt", "closedBy", "arrivalStatus"}) {
                    shot.remove(key);
                }
            }
        }
    }
}
