/*
 * Keeps one account's shot log for one course as a single JSON document in an app-private file,
 * and applies each change as a whole-document replacement. Mutating methods take a deep copy with
 * copy(), edit it through the RoundData, ScorecardData, ShotProgress and HoleAdvance helpers, and
 * hand it to commit, which writes the file atomically and only then makes the copy the new state.
 * If any step fails, both the file and state stay as they were. The document holds shots, the last
 * position per hole and the rounds, plus either a prepared start with its scorecard setup or an
 * active round. A file that cannot be read sets loadError, which makes every later commit throw so
 * that file is kept.
 */
package es.ixvevio.golfplayer;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SimulationSession {
    final CourseModel course;
    /**
     * Course revision stamped on each new round and shot, and passed to ShotProgress when shots
     * are observed or closed.
     */
    final String revision;
    final boolean simulated;
    /**
     * Stored under the files directory, in "simulations" or "gps-rounds" depending on simulated,
     * so the two modes never share a file for the same account and course.
     */
    final AtomicFile file;
    /**
     * Last committed document. Mutators edit a copy, and commit assigns the new object only after
     * the write finishes.
     */
    JSONObject state;
    /**
     * Raw bytes of a version-1 file as read from disk. The first commit writes them to a
     * ".before-rounds" backup and then resets this to null. It is null for any other file.
     */
    byte[] beforeRounds;
    /**
     * An empty loadError means the file loaded or did not exist; otherwise it holds the message
     * commit throws. The profile and cardTee values start empty and feed initialCard, scorecard
     * and record when a card has to be built.
     */
    String loadError = "", profileHandicap = "", profileCategory = "", profileTee = "", cardTee = "";

    /**
     * Shorthand for a simulated session.
     */
    SimulationSession(Context context, String accountUserId, CourseModel model, String courseRevision) {
        this(context, accountUserId, model, courseRevision, true);
    }

    SimulationSession(Context context, String accountUserId, CourseModel model, String courseRevision,
                      boolean isSimulation) {
        course = model;
        revision = courseRevision;
        simulated = isSimulation;
        try {
            // File name is the hex SHA-256 of owner and course id.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((accountUserId + ":" + model.id).getBytes(StandardCharsets.UTF_8));
            StringBuilder hash = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256 gives a
            // 64-character name whatever characters the ids contain.
            for (byte b : digest) hash.append(String.format(Locale.ROOT, "%02x", b));
            File directory = new File(context.getFilesDir(), simulated ? "simulations" : "gps-rounds");
            // A directory that neither exists nor can be created ends construction through the
            // outer catch, which wraps it in IllegalStateException.
            if (!directory.exists() && !directory.mkdirs()) throw new IOException("No se puede abrir el registro");
            file = new AtomicFile(new File(directory, hash + ".json"));
            // The empty version-2 document the session starts from when no file exists. If reading
            // fails below, state keeps either this or the partly checked parse, and commit refuses
            // to write in both cases.
            state = new JSONObject().put("version", 2).put("source", simulated ? "simulated" : "gps")
                    .put("courseId", model.id).put("courseName", model.name).put("shots", new JSONArray())
                    .put("positions", new JSONObject()).put("rounds", new JSONArray());
            if (file.getBaseFile().exists()) try {
                byte[] bytes = file.readFully();
                state = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // A bare Exception only routes control to the catch below. A missing courseId or
                // version throws there too.
                if (!state.getString("courseId").equals(model.id)) throw new Exception();
                // Captured from the bytes as read, before normalize runs on the parsed object, so
                // the backup holds the file exactly as it was on disk.
                if (state.getInt("version") == 1) beforeRounds = bytes;
                RoundData.normalize(state);
                String source = simulated ? "simulated" : "gps";
                // A missing source counts as "simulated", so a legacy file without the tag is
                // accepted by simulation sessions and rejected by GPS sessions.
                if (!state.optString("source", "simulated").equals(source)) throw new Exception();
            } catch (Exception ignored) {
                loadError = "No se ha podido leer el registro de golpes. Se conserva el archivo; no se sobrescribirá.";
            }
        } catch (Exception e) {
            throw new IllegalStateException("No se puede abrir la simulación", e);
        }
    }

    /**
     * Writes the full document and then adopts it. The version-1 backup is handled first, and if
     * it fails, the main file is not touched.
     */
    void commit(JSONObject next) {
        if (!loadError.isEmpty()) throw new IllegalStateException(loadError);
        FileOutputStream output = null;
        try {
            // When a backup already exists with identical bytes it is accepted. When it exists
            // with different bytes, commit stops with an IOException rather than overwrite either
            // file.
            if (beforeRounds != null) {
                AtomicFile backup = new AtomicFile(new File(file.getBaseFile() + ".before-rounds"));
                if (!backup.getBaseFile().exists()) {
                    FileOutputStream backupOutput = null;
                    try {
                        backupOutput = backup.startWrite();
                        backupOutput.write(beforeRounds);
                        backup.finishWrite(backupOutput);
                    } catch (Exception e) {
                        // Discards the half-written backup. The main output is still null here, so
                        // the outer catch does not call failWrite on it.
                        if (backupOutput != null) backup.failWrite(backupOutput);
                        throw e;
                    }
                } else if (!Arrays.equals(backup.readFully(), beforeRounds)) {
                    throw new IOException("La copia anterior de registros requiere revisión; se conserva el original.");
                }
                // Cleared only after the backup is confirmed, so a failed backup is attempted
                // again on the next commit.
                beforeRounds = null;
            }
            output = file.startWrite();
            output.write(next.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
            // Assigned after finishWrite, so a failed write leaves the in-memory state matching
            // the file.
            state = next;
        } catch (Exception e) {
            if (output != null) file.failWrite(output);
            throw new IllegalStateException("No se pudo guardar. El registro anterior se conserva.", e);
        }
    }

    /**
     * Deep copy made through a text round trip, so changes to the result do not reach state until
     * they are committed.
     */
    JSONObject copy() {
        try { return new JSONObject(state.toString()); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    JSONObject activeRound() {
        return RoundData.active(state);
    }

    /** Whether a round is under way, read by the controls as session.active. */
    boolean getActive() {
        return activeRound() != null;
    }

    /** The round being played, else the prepared start; null when there is neither. */
    JSONObject getCurrentPlay() {
        JSONObject active = activeRound();
        return active != null ? active : preparedStart();
    }

    /**
     * Hidden while a round is active, even if the document still contains a preparedStart object.
     */
    JSONObject preparedStart() {
        return activeRound() == null ? state.optJSONObject("preparedStart") : null;
    }

    /**
     * Source order: with no current play, the setup card's teeSet (or "" when there is no setup).
     * With a current play that has a "scorecard" object, that card's teeSet. Otherwise the current
     * play's own teeSet field. A card without teeSet gives "" from optString.
     */
    String preferredTeeSet() {
        JSONObject committed = getCurrentPlay();
        JSONObject store = committed == null ? state.optJSONObject("scorecardSetup")
                : committed.optJSONObject("scorecard");
        return store != null ? store.optString("teeSet")
                : committed == null ? "" : committed.optString("teeSet", "");
    }

    JSONObject initialCard(String teeSet) {
        // The category is added only when the profile has one, so an empty profileCategory leaves
        // the card as ScorecardData created it.
        JSONObject result = ScorecardData.create(course, profileHandicap, teeSet);
        try { if (!profileCategory.isEmpty()) result.put("category", profileCategory); }
        catch (Exception e) { throw new IllegalStateException(e); }
        return result;
    }

    /**
     * A per-hole override is keyed by the hole number as text. For example, with overrides
     * {"7":"red"}, hole 7 gives "red" and hole 8 falls back to preferredTeeSet().
     */
    String selectedTeeSet(int hole) {
        JSONObject committed = getCurrentPlay();
        JSONObject overrides = committed == null ? null : committed.optJSONObject("teeOverrides");
        return overrides == null ? preferredTeeSet() : overrides.optString(String.valueOf(hole), preferredTeeSet());
    }

    /**
     * Allowed only before the first shot. The hole is used only to check that it has a tee of that
     * set, where a tee with a null set matches "". scorecard(null) may itself commit a freshly
     * built setup before saveScorecard writes the changed one.
     */
    void chooseTee(int hole, String teeSet) {
        if (activeRound() != null) throw new IllegalArgumentException(
                "Las barras quedan fijadas desde el primer golpe. Se elegirán de nuevo en la próxima partida.");
        CourseModel.Feature tee = null;
        for (CourseModel.Feature candidate : course.tees(hole))
            if (Objects.equals(candidate.set == null ? "" : candidate.set, teeSet)) tee = candidate;
        if (tee == null) throw new IllegalArgumentException("No hay una salida de esas barras en este hoyo.");
        try {
            JSONObject next = new JSONObject(scorecard(null).toString());
            // A manual rating belongs to one tee set (prepareStart compares its teeSet too), so it
            // is dropped when the set changes.
            next.put("teeSet", teeSet).remove("manualRating");
            saveScorecard(null, next);
        } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    int resumeHole() {
        JSONObject active = activeRound(), prepared = preparedStart();
        // Falls back to hole 1 when there is neither an active round nor a prepared start, or when
        // the field is missing.
        return active != null ? active.optInt("currentHole", 1) : prepared != null ? prepared.optInt("hole", 1) : 1;
    }

    boolean hasGame() {
        // && binds tighter than ||, so this is true for an active round, or for a prepared start
        // marked confirmed. A start made by prepareStart carries no confirmed flag and does not
        // count.
        return activeRound() != null || preparedStart() != null && preparedStart().optBoolean("confirmed");
    }

    /**
     * With an active round, moving to a completed hole reopens it first. Without one, a confirmed
     * prepared start is moved to the hole and given a new tee.
     */
    void playHole(int hole) {
        if (hole < 1 || hole > 18) throw new IllegalArgumentException("Hoyo no válido");
        try {
            JSONObject next = copy();
            JSONObject active = RoundData.active(next);
            if (active != null) {
                JSONObject current = RoundData.hole(active, hole);
                if (current != null && "completed".equals(current.optString("status")))
                    RoundData.reopen(next, active, hole);
                active.put("currentHole", hole);
            } else {
                JSONObject prepared = next.optJSONObject("preparedStart");
                if (prepared == null || !prepared.optBoolean("confirmed"))
                    throw new IllegalArgumentException("Prepara primero la partida");
                prepared.put("hole", hole);
                // startTee reads the committed preparedStart, whose hole is still the old one, so
                // the stored teeId is reused only when the hole does not change. An empty teeId is
                // stored when no tee is found.
                CourseModel.Feature tee = startTee(hole, prepared.optString("teeSet"));
                prepared.put("teeId", tee == null ? "" : tee.id);
            }
            commit(next);
        } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    /**
     * A tee counts as mapped when it has points and its first point lies inside the course. The
     * prepared tee is kept when hole and set still match.
     */
    CourseModel.Feature startTee(int hole, String teeSet) {
        JSONObject prepared = preparedStart();
        if (prepared != null && prepared.optInt("hole") == hole &&
                prepared.optString("teeSet").equals(teeSet == null ? "" : teeSet)) {
            for (CourseModel.Feature candidate : course.tees(hole))
                if (candidate.id.equals(prepared.optString("teeId")) && !candidate.points.isEmpty() &&
                        course.contains(candidate.points.get(0))) return candidate;
        }
        // Among mapped tees, the first is the fallback. An exact set match returns at once. When
        // no set is asked for, the last tee with set "yellow" or colour #f4d35e replaces the
        // fallback.
        CourseModel.Feature fallback = null;
        for (CourseModel.Feature candidate : course.tees(hole)) {
            if (candidate.points.isEmpty() || !course.contains(candidate.points.get(0))) continue;
            if (fallback == null) fallback = candidate;
            if (teeSet != null && !teeSet.isEmpty() && teeSet.equals(candidate.set)) return candidate;
            if ((teeSet == null || teeSet.isEmpty()) && ("yellow".equals(candidate.set) ||
                    "#f4d35e".equals(candidate.color))) fallback = candidate;
        }
        // With a game under way and a specific set asked for but not found, null is returned
        // instead of another set's tee. For example, with mapped tees [red, yellow]: "" gives
        // yellow, and "blue" gives null with a game or red without one.
        return hasGame() && teeSet != null && !teeSet.isEmpty() ? null : fallback;
    }

    /**
     * Builds an unconfirmed start, which hasGame does not count. The chosen tee must be mapped on
     * that hole.
     */
    void prepareStart(int hole, String teeId, boolean replace, long now) {
        CourseModel.Feature selected = null;
        for (CourseModel.Feature tee : course.tees(hole)) if (tee.id.equals(teeId)) selected = tee;
        if (selected == null || selected.points.isEmpty() || !course.contains(selected.points.get(0)))
            throw new IllegalArgumentException("Elige una salida mapeada para comenzar la simulación.");
        try {
            JSONObject next = copy();
            JSONObject active = RoundData.active(next);
            // With replace set, the running round is closed as completed with reason
            // "new-simulation". Without it, the call is refused.
            if (active != null && !replace) throw new IllegalArgumentException(
                    "Hay una partida en curso. Puedes continuarla o guardarla antes de empezar otra.");
            if (active != null) RoundData.close(next, active, now, "completed", "new-simulation");
            JSONObject setup = next.optJSONObject("scorecardSetup");
            if (setup != null) {
                setup.put("teeSet", selected.set == null ? "" : selected.set);
                JSONObject manual = setup.optJSONObject("manualRating");
                if (manual != null && !manual.optString("teeSet").equals(setup.optString("teeSet")))
                    setup.remove("manualRating");
            }
            // Clears every stored position and overwrites any earlier preparedStart, including a
            // confirmed one.
            next.put("positions", new JSONObject()).put("enabled", true)
                    .put("preparedStart", new JSONObject().put("hole", hole).put("teeId", selected.id)
                            .put("teeSet", selected.set == null ? "" : selected.set).put("preparedAt", now));
            commit(next);
        } catch (IllegalArgumentException e) { throw e; }
        catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    /**
     * Builds a confirmed start with its own card. The tee must be mapped only in simulation, so a
     * GPS game can name any teeId of the chosen set.
     */
    void prepareGame(int hole, String teeId, String teeSet, JSONObject card,
                     boolean replace, long now) {
        if (hole < 1 || hole > 18 || teeSet.isEmpty()) throw new IllegalArgumentException(
                "Elige hoyo y barras de salida.");
        if (simulated) {
            boolean mapped = false;
            for (CourseModel.Feature tee : course.tees(hole))
                if (tee.id.equals(teeId) && teeSet.equals(tee.set) && !tee.points.isEmpty() &&
                        course.contains(tee.points.get(0))) mapped = true;
            if (!mapped) throw new IllegalArgumentException("Elige una salida mapeada para la simulación.");
        }
        try {
            JSONObject next = copy();
            JSONObject active = RoundData.active(next);
            if (active != null && !replace) throw new IllegalArgumentException(
                    "Continúa la partida o guarda la anterior al empezar otra.");
            if (active != null) RoundData.close(next, active, now, "completed", "new-game");
            // The card is copied through text and tagged with the chosen set. The historicalSetup
            // marker is removed because this card is a live setup.
            JSONObject stored = new JSONObject(card.toString()).put("teeSet", teeSet);
            stored.remove("historicalSetup");
            next.put("scorecardSetup", stored).put("enabled", true)
                    .put("preparedStart", new JSONObject().put("confirmed", true).put("hole", hole)
                            .put("teeId", teeId).put("teeSet", teeSet).put("preparedAt", now));
            // GPS games keep the last known positions, while simulations start with none.
            if (simulated) next.put("positions", new JSONObject());
            commit(next);
        } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    List<JSONObject> rounds() {
        return RoundData.rounds(state);
    }

    /** The round the menu shows: the active one, else the latest; an empty object when none. */
    JSONObject getRoundSummary() {
        JSONObject active = activeRound();
        List<JSONObject> all = rounds();
        // The latest round is the last one in RoundData's list order.
        return active != null ? active : all.isEmpty() ? new JSONObject() : all.get(all.size() - 1);
    }

    boolean isLegacyRound() {
        for (JSONObject round : rounds()) if ("legacy".equals(round.optString("status"))) return true;
        return false;
    }

    List<JSONObject> getPenalties() {
        return PenaltyData.all(getRoundSummary());
    }

    /** Leaves the active round interrupted, to be resumed later. */
    void pauseRound() {
        try {
            JSONObject next = copy();
            JSONObject round = RoundData.active(next);
            if (round == null) return;
            // Does nothing without an active round. The round is closed as "interrupted" with the
            // current time.
            RoundData.close(next, round, System.currentTimeMillis(), "interrupted", "paused");
            commit(next);
        } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    /** Makes the round the menu shows active again, when it was interrupted. */
    void resumeSelectedRound() {
        try {
            JSONObject next = copy();
            JSONObject round = null;
            for (JSONObject item : RoundData.rounds(next))
                if (item.optString("id").equals(getRoundSummary().optString("id"))) round = item;
            if (round == null || !"interrupted".equals(round.optString("status")))
                throw new IllegalArgumentException("No hay ninguna partida interrumpida.");
            long now = System.currentTimeMillis();
            // Dated today, so the next shot does not close it again as a round of another day.
            round.put("status", "active").put("lastActivityAt", now)
                    .put("date", RoundData.date(now, round.getString("timeZone")));
            round.remove("endedAt");
            round.remove("finishReason");
            // Holes left unfinished when the round stopped go back to "playing".
            for (JSONObject hole : ScorecardData.INSTANCE.objects(round.getJSONArray("holes")))
                if ("unfinished".equals(hole.optString("status"))) hole.put("status", "playing");
            next.put("activeRoundId", round.getString("id"));
            commit(next);
        } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    JSONObject round(String id) {
        // A null id matches nothing, so round(null) returns null and scorecard(null) uses the
        // setup card.
        for (JSONObject round : rounds()) if (round.optString("id").equals(id)) return round;
        return null;
    }

    /**
     * Returns the stored card resolved against the course. When none exists, it builds one and
     * commits it, so even this read throws IllegalStateException while loadError is set.
     */
    JSONObject scorecard(String roundId) {
        JSONObject round = round(roundId);
        JSONObject stored = round == null ? state.optJSONObject("scorecardSetup")
                : round.optJSONObject("scorecard");
        if (stored != null) return ScorecardRecovery.INSTANCE.resolve(stored, course);
        try {
            JSONObject next = copy();
            if (roundId == null) {
                // Uses the preferred tee set, or cardTee when no set is known yet.
                stored = initialCard(preferredTeeSet().isEmpty() ? cardTee : preferredTeeSet());
                next.put("scorecardSetup", stored);
            } else {
                JSONObject target = null;
                for (JSONObject item : RoundData.rounds(next))
                    if (item.optString("id").equals(roundId)) target = item;
                if (target == null) throw new IllegalArgumentException("No se encuentra la partida.");
                stored = ScorecardData.forRound(target, course, null, profileHandicap, cardTee);
                // Marks a card rebuilt after the fact, which saveScorecard lets change its locked
                // settings.
                stored.put("historicalSetup", true);
            }
            commit(next);
            return stored;
        } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    void saveScorecard(String roundId, JSONObject requested) {
        try {
            JSONObject next = copy();
            // The setup card can change only before the round starts. The prepared start follows
            // the new set and loses its per-hole overrides.
            if (roundId == null) {
                if (activeRound() != null) throw new IllegalArgumentException("La partida ya ha empezado.");
                next.put("scorecardSetup", new JSONObject(requested.toString()));
                JSONObject prepared = next.optJSONObject("preparedStart");
                if (prepared != null) {
                    prepared.put("teeSet", requested.optString("teeSet")).remove("teeOverrides");
                    CourseModel.Feature tee = startTee(prepared.optInt("hole", 1), requested.optString("teeSet"));
                    // The teeId is kept only when startTee finds a tee of exactly the requested
                    // set. Otherwise it is removed rather than left pointing at another set.
                    if (tee != null && requested.optString("teeSet").equals(tee.set))
                        prepared.put("teeId", tee.id);
                    else prepared.remove("teeId");
                }
            } else {
                JSONObject round = null;
                for (JSONObject item : RoundData.rounds(next))
                    if (item.optString("id").equals(roundId)) round = item;
                if (round == null) throw new IllegalArgumentException("No se encuentra la partida.");
                JSONObject old = round.optJSONObject("scorecard");
                // Read back from its text, as the saved card is, so 18.0 compares as the 18 stored.
                JSONObject stored = new JSONObject(requested.toString());
                // Locked settings are compared as text, so two missing values ("null" and "null")
                // count as equal, while a changed allowance or tee set is refused.
                if (old != null && !old.optBoolean("historicalSetup")) {
                    for (String key : new String[] {
                            "teeSet", "category", "scope", "handicapIndex", "allowance", "manualRating"
                    })
                        if (!String.valueOf(old.opt(key)).equals(String.valueOf(stored.opt(key))))
                            throw new IllegalArgumentException("La configuración queda fijada desde el primer golpe.");
                }
                stored.remove("historicalSetup");
                round.put("scorecard", stored);
            }
            commit(next);
        } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    /**
     * The hole must exist in the round and must not be "playing". A reset returns it to pending.
     * Otherwise the review records the total and the fingerprint of the hole's shots at review
     * time.
     */
    void reviewScore(String roundId, int hole, Integer total, boolean pickedUp, boolean reset) {
        try {
            JSONObject next = copy(), round = null;
            for (JSONObject item : RoundData.rounds(next))
                if (item.optString("id").equals(roundId)) round = item;
            JSONObject summary = RoundData.hole(round, hole);
            if (summary == null || "playing".equals(summary.optString("status")))
                throw new IllegalArgumentException("Termina el hoyo antes de revisar el resultado.");
            if (reset) {
                summary.remove("scoreReview");
                summary.put("reviewStatus", "pending");
            } else {
                // A total is required unless the ball was picked up, and it must be 1 to 99. For
                // example, 0 or null is refused unless pickedUp is true.
                if (!pickedUp && (total == null || total < 1 || total > 99))
                    throw new IllegalArgumentException("Indica entre 1 y 99 golpes, incluyendo putts y penalizaciones.");
                JSONObject review = new JSONObject().put("pickedUp", pickedUp)
                        .put("reviewedAt", System.currentTimeMillis())
                        .put("shotIds", ScorecardData.INSTANCE.fingerprint(
                                RoundData.shots(next, roundId), hole));
                if (!pickedUp) review.put("total", total);
                summary.put("scoreReview", review).put("reviewStatus", "reviewed");
                // A new score review drops any earlier statistics review for the hole.
                summary.remove("statReview");
            }
            // Any review change, reset included, sets the whole round back to pending review.
            round.put("reviewStatus", "pending");
            commit(next);
        } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    /**
     * Counts only the active round's shots, so it is 0 when no round is running.
     */
    int count() {
        return shots().size();
    }

    List<JSONObject> shots() {
        JSONObject active = activeRound();
        return active == null ? new ArrayList<>() : RoundData.shots(state, active.optString("id"));
    }

    List<JSONObject> shots(String roundId) {
        return RoundData.shots(state, roundId);
    }

    /**
     * Scans from the end, so it returns the latest shot on that hole that has neither an end nor a
     * closedAt time, or null.
     */
    static JSONObject pending(JSONArray values, int hole) {
        for (int i = values.length() - 1; i >= 0; i--) {
            JSONObject shot = values.optJSONObject(i);
            if (shot.optInt("hole") == hole && !shot.has("end") && !shot.has("closedAt")) return shot;
        }
        return null;
    }

    JSONObject pending(int hole) {
        return pending(new JSONArray(shots()), hole);
    }

    /**
     * Returns null when the hole has no stored position or it cannot be parsed.
     */
    double[] position(int hole) {
        try { return CourseModel.coord(state.getJSONObject("positions").getJSONArray(String.valueOf(hole))); }
        catch (Exception ignored) { return null; }
    }

    int position(int hole, double[] value) {
        return position(hole, value, System.currentTimeMillis());
    }

    /**
     * The point must lie inside the course, and that check throws before the try, so it is not
     * wrapped.
     */
    int position(int hole, double[] value, long now) {
        if (!course.contains(value)) throw new IllegalArgumentException("Coloca el GPS dentro de la ortofoto.");
        try {
            // During a game a position for another hole is ignored. Otherwise the result is the
            // hole the round moved on to (HoleAdvance), or 0.
            if (hasGame() && hole != resumeHole()) return 0;
            JSONObject next = copy();
            // The position is saved for the hole before the active round's open shot is observed
            // against it, and before HoleAdvance decides whether the round moves on.
            next.getJSONObject("positions").put(String.valueOf(hole), new JSONArray(value));
            JSONObject active = RoundData.active(next);
            int advance = 0;
            if (active != null) {
                ShotProgress.observe(course, revision,
                        pending(new JSONArray(RoundData.shots(next, active.getString("id"))), hole),
                        value, now);
                advance = HoleAdvance.observe(next, course, value, now);
            }
            commit(next);
            return advance;
        } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    static JSONObject surface(CourseModel course, double[] point) {
        return ShotProgress.surface(course, point);
    }

    static String surfaceName(JSONObject surface) {
        // A null surface means it is not known yet, shown as "Pendiente". Unknown types are shown
        // as "Sin clasificar".
        if (surface == null) return "Pendiente";
        switch (surface.optString("type")) {
            case "ob": return "Fuera de límites";
            case "water": return "Agua";
            case "bunker": return "Búnker";
            case "green": return "Green";
            case "fairway": return "Calle";
            case "rough": return "Rough*";
            default: return "Sin clasificar";
        }
    }

    /**
     * Closes the shot object in place, so callers pass a shot taken from the copy they are about
     * to commit.
     */
    void finish(JSONObject shot, double[] point, long now, String method, String nextShotId)
            throws Exception {
        ShotProgress.confirm(course, revision, shot, point, now, method, nextShotId);
    }

    void record(
        Club club,
        int hole,
        double[] start,
        long now
    ) {
        // NaN accuracy means none is stored on the shots.
        record(club, hole, start, now, Double.NaN);
    }

    void record(
        Club club,
        int hole,
        double[] start,
        long now,
        double gpsAccuracyMeters
    ) {
        record(club, hole, start, now, gpsAccuracyMeters, null, null);
    }

    /**
     * Guards come first: a valid hole, the current hole while a game is on, and a valid start
     * inside the course. The round is then ensured, the previous open shot closed, and the new
     * shot appended.
     */
    void record(
        Club club,
        int hole,
        double[] start,
        long now,
        double gpsAccuracyMeters,
        double[] aimAtShot,
        double[] flagAtShot
    ) {
        if (hole < 1 || hole > 18) throw new IllegalArgumentException("Selecciona un hoyo válido.");
        if (hasGame() && hole != resumeHole()) throw new IllegalArgumentException(
                "Estás consultando otro hoyo. Pulsa Jugar este hoyo para cambiar.");
        if (start == null || !CourseMath.valid(start) || !course.contains(start))
            throw new IllegalArgumentException("Primero sitúa al jugador en este campo.");
        try {
            JSONObject next = copy();
            JSONObject round = RoundData.ensure(next, course, revision, hole, now);
            JSONArray shots = next.getJSONArray("shots");
            JSONObject active = pending(new JSONArray(
                    RoundData.shots(next, round.getString("id"))), hole);
            // Checked before the new shot is added, so true means this is the round's first shot.
            // The setup card, or a newly built one, then becomes the round's card and the setup is
            // removed.
            boolean firstShot = RoundData.shots(next, round.getString("id")).isEmpty();
            if (firstShot) {
                JSONObject setup = next.has("scorecardSetup") ? next.optJSONObject("scorecardSetup") :
                        initialCard(round.optString("teeSet").isEmpty() ? cardTee : round.optString("teeSet"));
                ScorecardData.forRound(round, course, setup, profileHandicap, cardTee);
                round.put("teeSet", round.getJSONObject("scorecard").optString("teeSet"));
                next.remove("scorecardSetup");
            }
            // A start closer than 0.05 (in CourseMath.distance units) to the open shot's start is
            // taken as a mistaken repeat and refused.
            if (active != null && CourseMath.distance(CourseModel.coord(active.getJSONArray("start")), start) < .05)
                throw new IllegalArgumentException(
                        "Mueve el GPS al lugar del siguiente golpe. Si elegiste mal el palo, usa Deshacer último.");
            // The id is created before the previous shot is closed so that shot can name its
            // successor in nextShotId. undo depends on this link to reopen it.
            String nextId = UUID.randomUUID().toString();
            if (active != null) finish(active, start, now, "next-shot", nextId);
            JSONObject shot = new JSONObject()
                    .put("id", nextId).put("roundId", round.getString("id"))
                    .put("source", simulated ? "simulated" : "gps")
                    .put("courseRevision", revision).put("hole", hole).put("clubId", club.getId())
                    .put("clubName", club.getName()).put("clubKind", club.getKind())
                    .put("startedAt", now).put("start", new JSONArray(start))
                    .put("startSurface", surface(course, start));
            // Accuracy is stored only in GPS mode and when finite. The previous shot ends where
            // this one starts, so it gets the same accuracy as its end.
            if (!simulated && Double.isFinite(gpsAccuracyMeters)) {
                shot.put("startAccuracyMeters", gpsAccuracyMeters);
                if (active != null) active.put("endAccuracyMeters", gpsAccuracyMeters);
            }
            // Computed before the shot is appended, so it is true when the round has no earlier
            // shot on this hole.
            shot.put("statsVersion", 1).put("firstOfHole",
                    RoundData.shots(next, round.getString("id")).stream()
                            .noneMatch(item -> item.optInt("hole") == hole));
            if (shot.optBoolean("firstOfHole")) {
                // Only the first shot of a hole gets the length basis from the tee actually
                // played.
                String actualTee = ScorecardData.INSTANCE.actualTee(
                        round.getJSONObject("scorecard"), round, hole);
                JSONObject basis = ScorecardLengths.basis(
                        course, round.getJSONObject("scorecard"), hole, actualTee);
                if (basis != null) shot.put("lengthBasis", basis);
            }
            if (course.green(hole) != null) {
                JSONObject startSurface = shot.getJSONObject("startSurface");
                shot.put("startOnOwnGreen",
                        "green".equals(startSurface.optString("type")) &&
                                course.inArea("green", hole, start));
            }
            if (CourseMath.valid(aimAtShot)) shot.put("aimAtShot", new JSONArray(aimAtShot));
            if (CourseMath.valid(flagAtShot)) shot.put("flagAtShot", new JSONArray(flagAtShot));
            shots.put(shot);
            // The hole's tee is detected once, as the tee whose first point is nearest the start
            // within 20. Because the test uses <=, a tie goes to the later tee. For example,
            // distances 12 and 12 pick the second, and 25 picks none.
            JSONObject summary = RoundData.hole(round, hole);
            if (!summary.has("teeId")) {
                CourseModel.Feature tee = null;
                double best = 20d;
                for (CourseModel.Feature candidate : course.tees(hole)) {
                    if (candidate.points.isEmpty()) continue;
                    double distance = CourseMath.distance(start, candidate.points.get(0));
                    if (distance <= best) {
                        best = distance;
                        tee = candidate;
                    }
                }
                if (tee != null)
                    summary.put("teeId", tee.id).put("teeSet", tee.set);
            }
            if (course.inArea("green", hole, start)) summary.put("visitedGreen", true);
            // The stored position becomes this shot's start.
            next.getJSONObject("positions").put(String.valueOf(hole), new JSONArray(start));
            commit(next);
        } catch (IllegalArgumentException e) { throw e; }
        catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    /**
     * Closes the open shot on the hole at the given point. With no active round or no open shot it
     * returns without saving.
     */
    void finishHere(int hole, double[] point) {
        if (point == null || !course.contains(point))
            throw new IllegalArgumentException("Coloca el GPS dentro del campo.");
        try {
            JSONObject next = copy();
            JSONObject round = RoundData.active(next);
            if (round == null) return;
            JSONObject active = pending(new JSONArray(RoundData.shots(next, round.getString("id"))),
                    hole);
            if (active == null) return;
            if (CourseMath.distance(CourseModel.coord(active.getJSONArray("start")), point) < .05)
                throw new IllegalArgumentException("Mueve el GPS al lugar donde terminó el golpe.");
            long now = System.currentTimeMillis();
            finish(active, point, now, "manual", "");
            round.put("lastActivityAt", now);
            next.getJSONObject("positions").put(String.valueOf(hole), new JSONArray(point));
            commit(next);
        } catch (IllegalArgumentException e) { throw e; }
        catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    /**
     * Removes the active round's last shot together with its penalties and the hole's reviews. It
     * then reopens the shot that the removed one had closed, and unwinds the hole and the round
     * when they become empty.
     */
    void undo() {
        if (count() == 0) return;
        try {
            JSONObject next = copy();
            JSONObject round = RoundData.active(next);
            if (round == null) return;
            JSONArray shots = next.getJSONArray("shots");
            List<JSONObject> roundShots = RoundData.shots(next, round.getString("id"));
            JSONObject last = roundShots.get(roundShots.size() - 1);
            JSONObject summary = RoundData.hole(round, last.optInt("hole"));
            // A completed hole must be reopened first, so undo never edits a finished hole's
            // score.
            if ("completed".equals(summary.optString("status")))
                throw new IllegalArgumentException(
                        "Reabre ese hoyo desde Partida antes de deshacer un golpe.");
            for (int i = shots.length() - 1; i >= 0; i--)
                if (last.getString("id").equals(shots.getJSONObject(i).getString("id"))) {
                    shots.remove(i);
                    break;
                }
            List<JSONObject> penalties = new ArrayList<>();
            for (JSONObject penalty : PenaltyData.all(round))
                if (!last.getString("id").equals(penalty.optString("shotId")))
                    penalties.add(penalty);
            round.put("penalties", new JSONArray(penalties));
            JSONObject changedHole = RoundData.hole(round, last.optInt("hole"));
            if (changedHole != null) {
                changedHole.remove("scoreReview");
                changedHole.remove("statReview");
            }
            // Reopen the shot that was closed by the removed one.
            for (int i = 0; i < shots.length(); i++) {
                JSONObject shot = shots.getJSONObject(i);
                if (last.getString("id").equals(shot.optString("nextShotId"))) {
                    for (String key : new String[] {
                            "end", "endedAt", "endSurface", "endRevision", "distanceMeters",
                            "closedBy", "nextShotId", "endOnOwnGreen", "endOnOwnFairway"
                    }) shot.remove(key);
                    // A reopened shot that has a penalty incident is marked closed by the penalty
                    // instead of being left open.
                    if (PenaltyData.incident(round, shot.optString("id")) != null)
                        shot.put("closedAt", System.currentTimeMillis()).put("closedBy", "penalty");
                }
            }
            boolean remaining = false;
            for (JSONObject shot : RoundData.shots(next, round.getString("id")))
                if (shot.optInt("hole") == last.optInt("hole")) remaining = true;
            // With no shots left on that hole, its summary and every penalty on it are removed
            // too.
            if (!remaining) {
                JSONArray summaries = round.getJSONArray("holes");
                for (int i = summaries.length() - 1; i >= 0; i--)
                    if (summaries.getJSONObject(i).getInt("number") == last.getInt("hole"))
                        summaries.remove(i);
                List<JSONObject> holePenalties = new ArrayList<>();
                for (JSONObject penalty : PenaltyData.all(round))
                    if (penalty.optInt("hole") != last.optInt("hole")) holePenalties.add(penalty);
                round.put("penalties", new JSONArray(holePenalties));
            }
            // An empty round is deleted and turned back into a confirmed prepared start with its
            // card as the setup, reversing what record does on the first shot.
            if (RoundData.shots(next, round.getString("id")).isEmpty()) {
                JSONArray rounds = next.getJSONArray("rounds");
                for (int i = rounds.length() - 1; i >= 0; i--)
                    if (rounds.getJSONObject(i).getString("id").equals(round.getString("id")))
                        rounds.remove(i);
                next.remove("activeRoundId");
                next.put("preparedStart", new JSONObject()
                        .put("hole", round.optInt("currentHole", last.optInt("hole")))
                        .put("teeSet", round.optString("teeSet")).put("teeId", "")
                        .put("confirmed", true)
                        .put("preparedAt", round.optLong("preparedAt", round.optLong("startedAt"))));
                if (round.optJSONObject("scorecard") != null)
                    next.put("scorecardSetup", new JSONObject(round.getJSONObject("scorecard").toString()));
            }
            JSONObject active = pending(new JSONArray(RoundData.shots(next, round.getString("id"))),
                    last.optInt("hole"));
            // Observes the hole's open shot again at its stored position. undo does not change
            // positions, so the committed value matches the copy.
            ShotProgress.observe(course, revision, active,
                    position(last.optInt("hole")), System.currentTimeMillis());
            commit(next);
        } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    int finishHole(int hole, long now) {
        // Without a point, the hole is finished at the course's centre for that hole.
        return finishHole(hole, course.center(hole), now);
    }

    int finishHole(int hole, double[] point, long now) {
        try {
            JSONObject next = copy();
            JSONObject round = RoundData.active(next);
            if (round == null) throw new IllegalArgumentException(
                    "El recorrido empieza al registrar el primer palo.");
            JSONObject summary = RoundData.hole(round, hole);
            // Unless the hole is already completed, its last shot (or null when it has none) is
            // closed as the final putt at the point.
            if (summary != null && !"completed".equals(summary.optString("status"))) {
                JSONObject active = null;
                for (JSONObject shot : RoundData.shots(next, round.getString("id")))
                    if (shot.optInt("hole") == hole) active = shot;
                ShotProgress.confirmFinalPutt(course, revision, active, point, now);
            }
            RoundData.complete(next, round, hole, now, "manual");
            // 0 means no hole is left, and the round is then closed with reason "all-holes". Any
            // other value becomes the current hole and is returned.
            int nextHole = RoundData.nextHole(round, hole);
            if (nextHole == 0) RoundData.close(next, round, now, "completed", "all-holes");
            else round.put("currentHole", nextHole);
            commit(next);
            return nextHole;
        } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    void finishRound(long now) {
        try {
            JSONObject next = copy();
            JSONObject round = RoundData.active(next);
            // Does nothing without an active round.
            if (round == null) return;
            RoundData.close(next, round, now, "completed", "manual");
            commit(next);
        } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    void reopenHole(int hole) {
        try {
            JSONObject next = copy();
            JSONObject round = RoundData.active(next);
            // Does nothing without an active round.
            if (round == null) return;
            RoundData.reopen(next, round, hole);
            commit(next);
        } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }
}
