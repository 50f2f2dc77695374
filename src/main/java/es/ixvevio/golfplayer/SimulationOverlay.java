/*
 * Tracks the golfer's position, the location mode (simulated or GPS) and a shot "walk" animation
 * on top of a PlannerMapView, and passes taps and GPS fixes to a SimulationSession that stores the
 * state. Up to two sessions can be attached, one simulated and one real. `session` points at the
 * active one, and a per-course "location-mode" preference remembers which one was chosen. Every
 * accepted position goes through session.position, which can return a hole to move to; otherwise
 * replan rebuilds map.plan from the golfer toward the last target or the flag. In simulated mode,
 * hit records the shot and animates a walk to the first target through walkTick, while draw paints
 * the shot trail, the numbered labels and the golfer.
 */
package es.ixvevio.golfplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

// Separa la posición del jugador y la trayectoria del resto del mapa.
final class SimulationOverlay {
    /**
     * The overlay reads and changes the map's plan, fixed, target, selected and teeSet directly,
     * so the map's state and this one must stay in step.
     */
    final PlannerMapView map;
    final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A 5 dp dash with a 3 dp gap, used in draw for provisional legs.
     */
    final DashPathEffect liveDash;
    /**
     * Mirrors the "enabled" flag that enable() writes into the session state.
     */
    boolean enabled;
    /**
     * A two-element coordinate, like the course geo points. It is null until the golfer is placed
     * or a GPS fix arrives.
     */
    double[] position;
    SimulationSession simulatedSession;
    SimulationSession realSession;
    /**
     * The active session, either simulatedSession or realSession. It stays null until attach runs.
     */
    SimulationSession session;
    int sourceEpoch;
    /**
     * The club chosen for the next shot. It is cleared on hole changes, mode changes and after
     * each hit, and hitIssue refuses to hit without it.
     */
    Club preparedClub;
    boolean moving;
    boolean placing;
    /**
     * The offset between the finger and the golfer's screen point when a drag starts, so the
     * marker keeps its distance from the finger instead of jumping under it.
     */
    float dx, dy;
    /**
     * The position when the drag started. It is restored if the drag is cancelled or the save
     * fails.
     */
    double[] before;
    double[] walkStart;
    double[] walkEnd;
    boolean walking;
    /**
     * walkStarted and lastWalkSave use SystemClock.uptimeMillis, not wall time, so they are only
     * compared with each other.
     */
    long walkStarted;
    long lastWalkSave;
    long walkDuration;
    /**
     * The hole on which the walk began. The walk's position is saved under this hole even if the
     * map has moved to another hole since.
     */
    int walkHole;

    SimulationOverlay(PlannerMapView map) {
        this.map = map;
        liveDash = new DashPathEffect(new float[]{map.dp(5), map.dp(3)}, 0f);
    }

    /**
     * Attaches only a simulated session. realSession keeps its old value, so useMode(false) does
     * nothing while it is null.
     */
    void attach(SimulationSession value) { simulatedSession = value; attachCurrent(value); }

    void attach(SimulationSession simulated, SimulationSession real) {
        simulatedSession = simulated; realSession = real;
        // The preference key is the simulated file's base name, so each course remembers its own
        // mode. A missing key defaults to false, which selects the simulated session.
        boolean gps = map.getContext().getSharedPreferences("location-mode", Context.MODE_PRIVATE)
                .getBoolean(simulated.file.getBaseFile().getName(), false);
        attachCurrent(gps ? real : simulated);
    }

    private void attachCurrent(SimulationSession value) {
        session = value;
        session.profileHandicap = map.profileHandicap;
        session.profileCategory = map.profileCategory;
        session.profileTee = map.profileTee;
        session.cardTee = map.teeSet;
        // A load error is shown and attachment stops here, so the tee choice and the enabled state
        // are not restored for a broken session.
        if (!value.loadError.isEmpty()) {
            if (map.detail != null) map.detail.show(value.loadError);
            return;
        }
        restoreTeeChoice();
        if (value.state.optBoolean("enabled")) enable(true);
    }

    boolean isSimulated() { return session == null || session.simulated; }

    /**
     * True when a game exists and the map shows a hole other than the one to resume. Placing,
     * drawing, replanning and hitting are all blocked in this state.
     */
    boolean preview() { return session != null && session.hasGame() && map.hole != session.resumeHole(); }

    void playViewedHole() {
        if (session == null) return;
        map.gps.capture.cancel("Registro cancelado al cambiar de hoyo");
        // stopWalking saves the partial walk under its own hole before the session switches to the
        // viewed hole.
        stopWalking();
        session.playHole(map.hole);
        map.locationCamera.resetForHole();
        onHole();
        map.changed.run();
    }

    /**
     * Clears all transient state before switching. The preference stores true when GPS is chosen.
     */
    void useMode(boolean simulated) {
        SimulationSession next = simulated ? simulatedSession : realSession;
        if (next == null) return;
        stopWalking(); map.gps.stop(); preparedClub = null; position = null; placing = false; moving = false; enabled = false;
        session = next;
        session.profileHandicap = map.profileHandicap;
        session.profileCategory = map.profileCategory;
        session.profileTee = map.profileTee;
        session.cardTee = map.teeSet;
        sourceEpoch++;
        map.locationCamera.resetForHole();
        map.getContext().getSharedPreferences("location-mode", Context.MODE_PRIVATE).edit()
                .putBoolean(simulatedSession.file.getBaseFile().getName(), !simulated).apply();
        // The session and the preference are already switched when this check runs, so the
        // exception leaves them pointing at the new mode.
        if (!next.loadError.isEmpty()) throw new IllegalStateException(next.loadError);
        enable(true);
        // With an active round on another hole, the map is asked to go to that round's resume
        // hole.
        if (next.activeRound() != null && next.resumeHole() != map.hole && map.holeRequested != null)
            map.holeRequested.accept(next.resumeHole());
    }

    void restoreTeeChoice() {
        // An empty tee set means no stored choice, and the map's current tee set is left as it is.
        if (session == null || session.selectedTeeSet(map.hole).isEmpty()) return;
        map.teeSet = session.selectedTeeSet(map.hole); map.buildPlan();
    }

    void enable(boolean enabled) {
        if (session == null) return;
        // The flag is saved first. If the commit throws, the error is shown and nothing in memory
        // changes.
        try { JSONObject next = session.copy(); next.put("enabled", enabled); session.commit(next); }
        catch (Exception exception) { error(exception); return; }
        stopWalking(); preparedClub = null; this.enabled = enabled; placing = false; moving = false;
        if (!enabled) map.gps.stop();
        // Disabling rebuilds the plain plan and restores the map without the golfer.
        if (enabled) onHole(); else { map.buildPlan(); map.restore(); map.measurements.refresh(); map.changed.run(); map.invalidate(); }
    }

    /**
     * Picks the golfer's position for the current hole in one of three ways: a preview only fits
     * the hole, GPS mode copies the last accepted fix, and simulated mode uses the stored
     * position.
     */
    void onHole() {
        if (!enabled || session == null) return;
        map.gps.capture.cancel("Registro cancelado al cambiar de hoyo"); stopWalking(); preparedClub = null;
        if (preview()) {
            map.buildPlan(); map.fitHole(map.hole); map.measurements.refresh(); map.changed.run(); map.invalidate(); return;
        }
        if (!isSimulated()) {
            position = map.gps.ready() ? map.gps.accepted.clone() : null;
            if (position != null) replan(); else { map.plan.clear(); map.measurements.refresh(); }
            map.changed.run(); map.invalidate(); return;
        }
        position = session.activeRound() == null ? null : session.position(map.hole);
        // A stored position outside the course counts as missing, and the first point of the
        // starting tee is used instead.
        if (position == null || !map.course.contains(position)) {
            CourseModel.Feature tee = session.startTee(map.hole, map.teeSet);
            position = tee != null ? tee.points.get(0).clone() : null;
        }
        // With no position, the next tap on the map places the golfer.
        if (position == null) { placing = true; map.buildPlan(); map.changed.run(); map.invalidate(); return; }
        replan();
        map.post(() -> map.locationCamera.update(position, true));
    }

    /**
     * Writes the start into the session with the current time. If the hole differs, the map is
     * asked to change hole; otherwise the plan and position are rebuilt here.
     */
    void prepareStart(int hole, String teeSet, boolean shotgun) {
        stopWalking(); preparedClub = null;
        session.prepareStart(hole, teeSet, shotgun, System.currentTimeMillis()); enabled = true; placing = false; moving = false;
        map.teeSet = session.preferredTeeSet(); map.locationCamera.resetForHole();
        if (hole != map.hole && map.holeRequested != null) map.holeRequested.accept(hole);
        else { map.buildPlan(); onHole(); map.locationCamera.resume(position); }
        map.changed.run(); map.invalidate();
    }

    /**
     * Follows the same path as prepareStart but does not call session.prepareStart.
     */
    void applyPreparation(int hole) {
        stopWalking(); preparedClub = null; enabled = true; placing = false; moving = false;
        map.teeSet = session.preferredTeeSet(); map.locationCamera.resetForHole();
        if (hole != map.hole && map.holeRequested != null) map.holeRequested.accept(hole);
        else { map.buildPlan(); onHole(); map.locationCamera.resume(position); }
        map.changed.run(); map.invalidate();
    }

    void continueRound() {
        if (session == null || !session.hasGame()) return;
        // The resume hole is read before enable(true), and the camera resumes only when no hole
        // change is requested.
        int target = session.resumeHole(); enable(true);
        if (target != map.hole && map.holeRequested != null) map.holeRequested.accept(target);
        else map.locationCamera.resume(position);
        map.changed.run();
    }

    /**
     * Decides whether the route is planned as a tee shot. A preview always counts. Otherwise it
     * needs no recorded shot on this hole and the golfer within 20 of the first point of any tee.
     * For example, 15 away with no shots gives true, and any earlier shot on the hole gives false.
     */
    boolean fromTee() {
        if (preview()) return true;
        if (session == null || position == null) return false;
        for (JSONObject shot : session.shots()) if (shot.optInt("hole") == map.hole) return false;
        for (CourseModel.Feature tee : map.course.tees(map.hole))
            if (CourseMath.distance(position, tee.points.get(0)) <= 20) return true;
        return false;
    }

    void replan() {
        if (!enabled || position == null || preview()) return;
        // The base is the far end of the current plan, or the flag when the plan is empty, so an
        // existing target chain is kept.
        double[] base = !map.plan.isEmpty() ? map.plan.get(map.plan.size() - 1).clone() : map.flagPosition;
        // On the green with no club chosen and the golfer within 2 of the base, the base snaps to
        // the flag. This makes the plan aim at the hole.
        if (base != null && map.flagPosition != null && map.onGreen(position)
                && preparedClub == null && CourseMath.distance(position, base) <= 2) base = map.flagPosition.clone();
        map.target = null; map.fixed.clear(); map.plan.clear();
        // Off the green, with a guide of at least two points, the route follows the guide between
        // golfer and base. On the green it is a straight two-point line.
        if (base != null) { List<double[]> start = map.guide.size() > 1 && !map.onGreen(position)
                ? RoutePlanner.between(map.guide, position, base) : Arrays.asList(position, base);
            map.flight.clearModes(); map.plan.addAll(map.planRoute(start, fromTee())); }
        // Index 1 is the first target after the golfer, which hitIssue requires for a simulated
        // shot.
        map.selected = 1; map.measurements.refresh(); map.changed.run(); map.invalidate();
    }

    void place(double[] geo) {
        // Only a simulated golfer can be placed, outside a preview and inside the course.
        if (!isSimulated() || session == null || preview() || !map.course.contains(geo)) return;
        stopWalking(); try { acceptPosition(geo); } catch (Exception exception) { error(exception); }
    }

    private void acceptPosition(double[] geo) {
        // A positive return value is the hole to advance to. In that case the new hole takes over,
        // and no replan happens here.
        int advance = session.position(map.hole, geo); position = geo.clone(); placing = false;
        if (advance > 0 && map.holeRequested != null) { map.holeRequested.accept(advance); map.changed.run(); return; }
        replan(); map.locationCamera.update(position, false);
    }

    void acceptGps(double[] geo, double accuracy, long acceptedAt) {
        if (!enabled || isSimulated()) return;
        // In a preview, the fix is saved under the resume hole, not the viewed hole, and the plan
        // is left alone.
        if (preview()) { position = geo.clone(); session.position(session.resumeHole(), geo); map.changed.run(); return; }
        boolean initial = position == null;
        // Replanifica solo si el jugador se ha alejado del inicio del plan y nada está fijado ni preparado
        boolean planAhead = preparedClub == null && map.fixed.isEmpty() && map.drag < 0
                && !map.plan.isEmpty() && CourseMath.distance(map.plan.get(0), geo) >= 2;
        position = geo.clone(); int advance = session.position(map.hole, geo);
        if (advance > 0 && map.holeRequested != null) map.holeRequested.accept(advance);
        if (initial || map.plan.size() < 2 || planAhead) replan();
        else { map.plan.set(0, geo.clone()); map.measurements.refresh(); map.changed.run(); map.invalidate(); }
        map.locationCamera.updateGps(geo, accuracy, acceptedAt);
    }

    void finishHole() {
        // Finishing is refused in a preview, so the hole being closed is always the one in play.
        if (preview()) throw new IllegalArgumentException("Vuelve al hoyo en juego para terminarlo");
        map.gps.capture.cancel("Registro cancelado al terminar el hoyo");
        stopWalking(); preparedClub = null; int next = session.finishHole(map.hole, map.flagPosition, System.currentTimeMillis());
        // A non-positive next hole, or no hole listener, resets the overlay on the current hole.
        if (next > 0 && map.holeRequested != null) map.holeRequested.accept(next);
        else resetAfterRound();
        map.changed.run();
    }

    void finishRound() {
        map.gps.capture.cancel("Registro cancelado al terminar la partida");
        map.gps.keepWarm(false);
        // Keeping the GPS warm is turned off before the round closes.
        stopWalking(); preparedClub = null; session.finishRound(System.currentTimeMillis()); resetAfterRound(); map.changed.run();
    }

    /** Organises the records from before rounds existed as one saved round, with its holes. */
    void migrateLegacyHistory() {
        if (session == null) return;
        try {
            JSONObject next = session.copy();
            // Each legacy round gets a hole entry, with status "playing", for every shot's hole it
            // lacks. It is then closed as completed, with endedAt or else startedAt as the end
            // time.
            for (JSONObject round : RoundData.rounds(next)) {
                if (!"legacy".equals(round.optString("status"))) continue;
                for (JSONObject shot : RoundData.shots(next, round.getString("id")))
                    if (RoundData.hole(round, shot.optInt("hole")) == null) round.getJSONArray("holes")
                            .put(new JSONObject().put("number", shot.optInt("hole")).put("status", "playing"));
                RoundData.close(next, round, round.optLong("endedAt", round.optLong("startedAt")), "completed", "legacy");
            }
            // There is one commit for all rounds, so an exception on any round leaves the saved
            // state unchanged.
            session.commit(next);
        } catch (Exception exception) { error(exception); }
    }

    /**
     * Reopens the hole in the session first, then asks the map to show it.
     */
    void reopenHole(int hole) { session.reopenHole(hole); if (map.holeRequested != null) map.holeRequested.accept(hole); map.changed.run(); }

    private void resetAfterRound() { map.buildPlan(); onHole(); map.locationCamera.resume(position); }

    void locate() {
        // When disabled, enabling is the whole action. Otherwise a preview goes back to the resume
        // hole, or the camera returns to the golfer.
        if (!enabled) { enable(true); return; }
        if (preview() && map.holeRequested != null) map.holeRequested.accept(session.resumeHole());
        else if (position != null) map.locationCamera.resume(position);
    }

    void selectClub(Club club) {
        map.gps.capture.cancel("Registro cancelado al cambiar de palo");
        // A walk in progress is cut short and saved where it stands, then the plan is rebuilt from
        // there.
        if (walking) { stopWalking(); replan(); }
        preparedClub = club; map.selected = 1; map.target = null; map.measurements.refresh(); map.changed.run(); map.invalidate();
    }

    /**
     * Checks in order and returns the first blocking message, or an empty string when a hit is
     * possible. The order matters: a preview or a disabled overlay is reported before club or
     * target problems.
     */
    String hitIssue() {
        if (preview()) return "Vista previa · hoyo en juego " + session.resumeHole();
        if (!enabled) return "Activa simulación o GPS real";
        if (walking) return "Caminando hacia la diana…";
        if (map.gps.capture.active()) return "Afinando precisión…";
        if (!isSimulated() && (!map.gps.running || !map.gps.permitted())) return map.gps.label();
        if (isSimulated() && position == null) return "Sitúa al jugador en el campo";
        if (preparedClub == null) return "Elige un palo";
        if (isSimulated() && (map.plan.size() < 2 || map.selected != 1)) return "Selecciona la diana 1 para este golpe";
        // A first target closer than .05 to the golfer counts as being on the golfer.
        if (isSimulated() && CourseMath.distance(position, map.plan.get(1)) < .05) return "Separa la diana del jugador";
        return "";
    }

    void hit() {
        String issue = hitIssue();
        if (!issue.isEmpty()) throw new IllegalArgumentException(issue);
        // In GPS mode, hitting only starts a position capture and records nothing here.
        if (!isSimulated()) { map.gps.capture.begin(); return; }
        double[] destination = isSimulated() ? map.plan.get(1).clone() : null;
        session.profileHandicap = map.profileHandicap;
        session.profileCategory = map.profileCategory;
        session.profileTee = map.profileTee;
        session.cardTee = map.teeSet;
        // The profile and tee fields are copied onto the session just before recording, so the
        // shot uses the map's current values.
        session.record(preparedClub, map.hole, position, System.currentTimeMillis(), isSimulated() ? Double.NaN : map.gps.accuracy,
                map.plan.size() > 1 ? map.plan.get(1) : null, map.flagPosition);
        preparedClub = null;
        if (destination != null) { walkStart = position.clone(); walkEnd = destination; walkHole = map.hole; walkStarted = SystemClock.uptimeMillis(); lastWalkSave = walkStarted;
            // The walk lasts 45 ms per distance unit, clamped to 1800–12000 ms. For example, 100
            // gives 4500 ms, 20 gives 900 and is raised to 1800, and 300 gives 13500 and is capped
            // at 12000.
            walkDuration = (long) Math.max(1800, Math.min(12000, CourseMath.distance(walkStart, walkEnd) * 45));
            walking = true; map.post(walkTick); } else replan();
        map.changed.run(); map.invalidate();
    }

    /**
     * Records a GPS shot at the given start, then moves the golfer there and replans.
     */
    void recordReal(Club club, double[] start, double accuracy, long observedAt, double[] aim, double[] flag) {
        session.profileHandicap = map.profileHandicap;
        session.profileCategory = map.profileCategory;
        session.profileTee = map.profileTee;
        session.cardTee = map.teeSet;
        session.record(club, map.hole, start, observedAt, accuracy, aim, flag);
        position = start.clone(); preparedClub = null; replan(); map.locationCamera.updateGps(start, accuracy, map.gps.acceptedAt); map.changed.run(); map.invalidate();
    }

    void advanceWalk(double fraction) {
        if (!walking) return;
        double progress = Math.max(0, Math.min(1, fraction));
        // Interpolates linearly between start and end, so 0.5 puts the golfer at the midpoint. The
        // plan's first point moves too, so the target lines follow the golfer.
        position = new double[]{walkStart[0] + (walkEnd[0]-walkStart[0])*progress, walkStart[1] + (walkEnd[1]-walkStart[1])*progress};
        if (!map.plan.isEmpty()) map.plan.set(0, position.clone());
        map.measurements.refresh(); map.locationCamera.update(position, false); map.changed.run(); map.invalidate();
    }

    /**
     * Saves the golfer under walkHole, which may differ from the hole now shown. A save failure is
     * only reported, and the walk still stops.
     */
    void stopWalking() { if (!walking) return; walking = false; map.removeCallbacks(walkTick); try { session.position(walkHole, position); } catch (Exception e) { error(e); } map.changed.run(); map.invalidate(); }

    /**
     * Returns the last shot in session order, from any hole.
     */
    JSONObject latestShot() { if (!enabled || session==null) return null; List<JSONObject> shots = session.shots();
        return shots.isEmpty() ? null : shots.get(shots.size()-1); }

    double lastDistance() {
        JSONObject shot = latestShot(); if (shot == null) return Double.NaN;
        // Shots with a penalty incident show no distance.
        if (PenaltyData.incident(session.activeRound(), shot.optString("id")) != null) return Double.NaN;
        if (shot.has("end")) return shot.optDouble("distanceMeters", Double.NaN);
        // An open shot on this hole is measured live, from its start to the golfer's current
        // position.
        if (ShotProgress.open(shot) && shot.optInt("hole")==map.hole && position != null)
            try { return CourseMath.distance(CourseModel.coord(shot.getJSONArray("start")), position); } catch (Exception ignored) {}
        return Double.NaN;
    }

    void error(Exception exception) { if (map.detail != null)
        map.detail.show(exception.getMessage() == null ? "No se pudo guardar la simulación." : exception.getMessage()); }

    /**
     * Returns true when the event is consumed. With no golfer, a placing tap sets the position on
     * release. Otherwise a press within 24 dp sideways, 36 dp above or 20 dp below the marker
     * starts a drag.
     */
    boolean touch(MotionEvent event) {
        if (!enabled || !isSimulated() || preview()) return false;
        int action = event.getActionMasked();
        if (position == null) {
            if (!placing) return false;
            if (action == MotionEvent.ACTION_UP) { double[] screen = map.unproject(event.getX(), event.getY());
                place(map.course.geo(screen[0], screen[1])); map.performClick(); }
            else if (action == MotionEvent.ACTION_CANCEL) placing = false;
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) { double[] point = map.screen(position);
            if (placing || (Math.abs(event.getX()-point[0])<=map.dp(24) && event.getY()>=point[1]-map.dp(36) && event.getY()<=point[1]+map.dp(20))) {
                // While placing, the offsets are zero, so the golfer lands under the finger.
                stopWalking(); moving=true; before=position.clone(); dx=placing?0:event.getX()-(float)point[0];
                // Stops parent views from taking the gesture while dragging.
                dy=placing?0:event.getY()-(float)point[1]; map.getParent().requestDisallowInterceptTouchEvent(true); return true; }
        }
        if (!moving) return false;
        // A second finger or a cancel undoes the drag back to before.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) { position=before; moving=false; placing=false; map.getParent().requestDisallowInterceptTouchEvent(false); map.changed.run(); map.invalidate(); return true; }
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) { double[] screen = map.unproject(event.getX()-dx, event.getY()-dy);
            // Points outside the course are ignored, so the marker stays at its last valid spot.
            double[] geo = map.course.geo(screen[0], screen[1]); if (map.course.contains(geo)) position=geo;
            map.changed.run(); map.invalidate();
            if (action == MotionEvent.ACTION_UP) { moving=false; placing=false; map.performClick(); map.getParent().requestDisallowInterceptTouchEvent(false);
                // A failed save puts the golfer back where the drag started.
                try { acceptPosition(position); } catch (Exception exception) { position=before; error(exception); map.invalidate(); } }
        }
        return true;
    }

    void draw(Canvas canvas) {
        if (!enabled || position == null || preview()) return;
        // Clipped above the bottom panel so the trail and golfer do not draw under it.
        canvas.save(); canvas.clipRect(0,0,map.getWidth(),map.getHeight()-map.dp(map.panelBottom()));
        List<JSONObject> shots = RoundStatisticsData.INSTANCE.displayShots(session.activeRound(), session.shots());
        List<ShotProgress.Leg> progress = ShotProgress.trail(shots, map.hole, position);
        pen.setStrokeCap(Paint.Cap.ROUND); pen.setStyle(Paint.Style.STROKE);
        // Each finished leg is drawn twice: a wide translucent stroke, then a thin bright line
        // over it. Provisional legs are dashed.
        for (ShotProgress.Leg leg : progress) { if (leg.end==null) continue; double[] start=map.screen(leg.start), end=map.screen(leg.end);
            pen.setPathEffect(leg.provisional ? liveDash : null); pen.setColor(0x8050839B); pen.setStrokeWidth(map.dp(3));
            canvas.drawLine((float)start[0],(float)start[1],(float)end[0],(float)end[1],pen);
            pen.setColor(0xFF60C7FF); pen.setStrokeWidth(map.dp(1.5f)); canvas.drawLine((float)start[0],(float)start[1],(float)end[0],(float)end[1],pen); }
        pen.setPathEffect(null); pen.setStyle(Paint.Style.FILL); pen.setColor(0xFF60C7FF);
        for (ShotProgress.Leg leg : progress) { double[] start = map.screen(leg.start); canvas.drawCircle((float)start[0],(float)start[1],map.dp(3),pen);
            if (leg.end != null) canvas.drawCircle((float)map.screen(leg.end)[0],(float)map.screen(leg.end)[1],map.dp(3),pen); }
        double[] screen = map.screen(position); float x=(float)screen[0], y=(float)screen[1];
        MapSymbols.golfer(canvas,x,y,map.dp(1)); pen.setTypeface(Typeface.DEFAULT_BOLD); pen.setTextAlign(Paint.Align.LEFT); pen.setTextSize(map.dp(Math.min(12, map.labelSize(10))));
        for (ShotProgress.Leg leg : progress) { if (leg.end == null) continue; double[] end = map.screen(leg.end);
            // Finds the leg's shot by counting this hole's shots up to leg.number. It falls back
            // to leg.number when no shot matches, for example 3 when only two shots are found.
            JSONObject source = null; int seen = 0; for (JSONObject shot : session.shots()) {
                if (shot.optInt("hole") != map.hole) continue; seen++;
                if (seen == leg.number) { source = shot; break; }
            }
            String label = String.valueOf(source == null ? leg.number :
                    PenaltyData.number(session.activeRound(), session.shots(), source));
            float labelX = (float)end[0]+map.dp(6), labelY=(float)end[1]+map.dp(11);
            // A label that would pass 4 dp before the right edge is moved to the left of the
            // point.
            if(labelX+pen.measureText(label)>map.getWidth()-map.dp(4)) labelX=(float)end[0]-map.dp(6)-pen.measureText(label);
            // The outline is drawn first and the fill over it, so the label stays readable on any
            // ground.
            pen.setStyle(Paint.Style.STROKE); pen.setColor(0xFF24566D); pen.setStrokeWidth(map.dp(2.5f));
            canvas.drawText(label,labelX,labelY,pen);
            pen.setStyle(Paint.Style.FILL); pen.setColor(0xFFE2F5FF); canvas.drawText(label,labelX,labelY,pen); }
        canvas.restore();
    }

    /**
     * Runs every 100 ms while walking. The ratio is elapsed time over walkDuration, capped at 1.
     * The position is saved at most once per second, and at 1 the walk stops and the plan is
     * rebuilt.
     */
    final Runnable walkTick = new Runnable() { @Override public void run() { if (!walking) return;
        long now = SystemClock.uptimeMillis(); double ratio = Math.min(1, (double)(now-walkStarted)/walkDuration); advanceWalk(ratio);
        try { if (ratio >= 1) { stopWalking(); replan(); } else { if (now-lastWalkSave>=1000) { session.position(walkHole, position); lastWalkSave=now; }
            // On an error the walk halts without stopWalking, so no final position save is made.
            map.postDelayed(this, 100); } } catch (Exception exception) { walking=false; map.removeCallbacks(this); error(exception); } } };
}
