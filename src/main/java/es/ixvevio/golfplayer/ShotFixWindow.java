package es.ixvevio.golfplayer;

/**
 * The fixes offered during one GPS shot capture. The most accurate fix is kept; a fix far from
 * the first one means the player walked away from the ball.
 */
final class ShotFixWindow {
    static final class Fix {
        final double[] point;
        final double accuracy;
        final long time;
        Fix(double[] point, double accuracy, long time) {
            this.point = point;
            this.accuracy = accuracy;
            this.time = time;
        }
    }

    final long started;
    Fix first, best;
    boolean moved;

    ShotFixWindow(long started) { this.started = started; }

    void offer(double[] point, double accuracy, long time, long now) {
        if (point == null || !Double.isFinite(accuracy) || time > now) return;
        Fix fix = new Fix(point.clone(), accuracy, time);
        if (first == null) first = fix;
        // Farther than both accuracies plus 5 m cannot be the same spot, e.g. 4 m and 6 m allow 15 m.
        else if (CourseMath.distance(first.point, point) > first.accuracy + accuracy + 5) moved = true;
        if (best == null || accuracy <= best.accuracy) best = fix;
    }

    /** The window lasts 20 s from the tap. */
    boolean expired(long now) { return now - started >= 20000; }

    /** A fix of 5 m or better ends the window early. */
    boolean precise(long now) { return usable(now) != null && best.accuracy <= 5; }

    /** The best fix, while it is at most 15 s old and 10 m or better, as DeviceGps accepts them. */
    Fix usable(long now) {
        return best != null && now - best.time <= 15000 && best.accuracy <= 10 ? best : null;
    }
}
