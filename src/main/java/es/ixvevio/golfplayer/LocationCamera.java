/*
 * Keeps the map camera on the player, with a paused mode entered by pause and left either by
 * resume or by the player clearly moving. update feeds exact positions and updateGps feeds
 * positions with accuracy and time. Both pass through observe, which records the latest position,
 * applies the resume rules while paused, and calls render. render builds a MapFrame through frame
 * and animates toward it over 450 ms. While backgrounded nothing renders, and onForeground resumes
 * from the best available source.
 */
package es.ixvevio.golfplayer;

import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

/** Follows the player's position with the camera, pausing until the player has clearly moved. */
final class LocationCamera {
    /**
     * Distance the player must move from the pause anchor before following resumes.
     */
    static final double RESUME_METERS = 15d;

    final PlannerMapView map;
    /**
     * Last rendered point; null forces the next render, otherwise moves under 2 are ignored.
     */
    double[] previous;
    boolean following = true;
    private double[] latestPosition;
    private boolean latestExact = true;
    private double latestAccuracy;
    /**
     * Anchor recorded at pause, with its accuracy and whether it came from an exact source.
     */
    private double[] pausedPosition;
    private double pausedAccuracy;
    private boolean pausedExact = true;
    private long lastGpsTime = -1;
    /**
     * Counts consecutive inexact readings past the threshold, with their first and latest times.
     */
    private int movementReadings;
    private long firstMovementTime;
    private long lastMovementTime;
    private boolean backgrounded;
    private ValueAnimator animation;

    LocationCamera(PlannerMapView map) { this.map = map; }

    void cancelAnimation() {
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
    }

    /**
     * map.changed is posted only on a real change, so repeated calls do not notify again.
     */
    private void setFollowing(boolean value) {
        if (following != value) {
            following = value;
            map.post(map.changed);
        }
    }

    private void clearMovement() {
        movementReadings = 0;
        firstMovementTime = lastMovementTime = 0;
    }

    /**
     * Clears all positions, so the next reading renders fresh, and sets lastGpsTime to -1 so any
     * GPS timestamp is accepted.
     */
    void resetForHole() {
        cancelAnimation();
        setFollowing(true);
        previous = latestPosition = pausedPosition = null;
        lastGpsTime = -1;
        clearMovement();
    }

    /**
     * A live simulated position replaces the latest one as an exact, zero-accuracy reading, so the
     * pause anchor matches what the map shows.
     */
    void pause() {
        if (map.simulation.enabled && map.simulation.isSimulated() && map.simulation.position != null) {
            latestPosition = map.simulation.position.clone();
            latestExact = true;
            latestAccuracy = 0;
        }
        pausedPosition = latestPosition == null ? null : latestPosition.clone();
        pausedAccuracy = latestAccuracy;
        pausedExact = latestExact;
        setFollowing(false);
        clearMovement();
        cancelAnimation();
    }

    void resume(double[] position) {
        setFollowing(true);
        pausedPosition = null;
        clearMovement();
        previous = null;
        if (position != null && CourseMath.valid(position)) {
            latestPosition = position.clone();
            render(position, true);
        }
    }

    void onBackground() {
        backgrounded = true;
        cancelAnimation();
    }

    /**
     * Acts only after onBackground. Preview fits the whole hole, and book mode resumes at
     * book.origin. A simulation without a simulated position and without ready GPS resumes with
     * null, which follows without rendering.
     */
    void onForeground() {
        if (!backgrounded) return;
        backgrounded = false;
        if (map.simulation.preview()) {
            map.fitHole(map.hole);
        } else if (map.book.enabled) {
            map.book.expireGps();
            resume(map.book.origin);
        } else {
            double[] current = map.simulation.enabled && !map.simulation.isSimulated() && !map.gps.ready()
                    ? null
                    : (map.simulation.enabled ? map.simulation.position : latestPosition);
            resume(current);
        }
    }

    /**
     * Frames the route from player to target, both points and the green outline; target is the
     * flag if placed, else the green center. Returns null when either is missing.
     */
    MapFrame frame(double[] point) {
        List<double[]> points = new ArrayList<>();
        double[] target = map.flagPosition != null ? map.flagPosition : map.course.center(map.hole);
        if (point == null || target == null) return null;
        points.addAll(RoutePlanner.between(map.guide, point, target));
        points.add(point);
        points.add(target);
        CourseModel.Feature green = map.course.green(map.hole);
        if (green != null) points.addAll(green.points);
        // Point the view from the player toward the target once they are far enough apart.
        double angle = map.angle;
        if (CourseMath.distance(point, target) >= 2.0) {
            double[] origin = map.course.pixel(point), goal = map.course.pixel(target);
            // Rotating by -π/2 minus the pixel bearing puts the target straight above the player
            // on screen; example: a target due east (bearing 0) gives angle -π/2.
            angle = -Math.PI / 2d
                    - Math.atan2(goal[1] - origin[1], goal[0] - origin[0]);
        }
        return MapFrame.fit(map, points, map.cameraArea(), angle);
    }

    /**
     * Exact readings carry no accuracy or time.
     */
    void update(double[] point, boolean recenter) { observe(point, true, 0, 0, recenter); }

    void reframe(double[] point) {
        if (point != null && CourseMath.valid(point)) render(point, true);
    }

    void updateGps(double[] point, double accuracy, long time) {
        // A timestamp is used once. A reading with bad accuracy, outside (0, 10], still uses up
        // its timestamp and restarts movement counting.
        if (time <= lastGpsTime) return;
        lastGpsTime = time;
        if (!Double.isFinite(accuracy) || accuracy <= 0 || accuracy > 10.0) {
            clearMovement();
            return;
        }
        observe(point, false, accuracy, time, false);
    }

    /**
     * The latest position is stored even while backgrounded, so onForeground can resume there.
     */
    private void observe(double[] point, boolean exact, double accuracy, long time, boolean recenter) {
        if (point == null || !CourseMath.valid(point)) {
            clearMovement();
            return;
        }
        latestPosition = point.clone();
        latestExact = exact;
        latestAccuracy = accuracy;
        if (backgrounded) return;

        if (!following) {
            // The anchor is reset when there is none, or when the source switches between exact
            // and GPS, since their accuracies do not compare.
            if (pausedPosition == null || pausedExact != exact) {
                pausedPosition = point.clone();
                pausedAccuracy = accuracy;
                pausedExact = exact;
                clearMovement();
                return;
            }
            // For GPS both error radii are subtracted, so jitter never counts as movement;
            // example: 30 apart with accuracies 5 and 8 gives 17, enough. The 1e-6 lets exactly 15
            // pass.
            double displacement = CourseMath.distance(pausedPosition, point)
                    - (exact ? 0 : pausedAccuracy + accuracy);
            if (displacement + 1e-6 < RESUME_METERS) {
                clearMovement();
                return;
            }

            // GPS needs at least 3 qualifying readings spanning at least 2000 ms; a gap over 5000
            // ms restarts the count. Example: readings at 0, 1000 and 2000 ms resume on the third.
            if (!exact) {
                if (movementReadings > 0 && time - lastMovementTime > 5000) clearMovement();
                if (movementReadings++ == 0) firstMovementTime = time;
                lastMovementTime = time;
                if (movementReadings < 3 || time - firstMovementTime < 2000) return;
            }
            setFollowing(true);
            pausedPosition = null;
            previous = null;
            clearMovement();
        }
        render(point, recenter);
    }

    /**
     * When the view is not attached, the frame is applied at once; otherwise it animates from the
     * current camera, and any earlier animation is cancelled first so only one runs.
     */
    private void render(double[] point, boolean force) {
        if (backgrounded || !following
                || (!force && previous != null
                        && CourseMath.distance(previous, point) < 2.0))
            return;

        MapFrame target = frame(point);
        if (target == null) return;
        previous = point.clone();
        cancelAnimation();
        if (!map.isAttachedToWindow()) {
            target.apply(map);
            return;
        }

        MapFrame source = new MapFrame(map.cx, map.cy, map.zoom, map.angle);
        animation = ValueAnimator.ofFloat(0f, 1f);
        animation.setDuration(450);
        animation.addUpdateListener(value -> target.interpolateFrom(source,
                (float)value.getAnimatedValue()).apply(map));
        animation.start();
    }
}
