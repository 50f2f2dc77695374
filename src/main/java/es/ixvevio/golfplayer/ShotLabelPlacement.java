package es.ixvevio.golfplayer;

import android.graphics.RectF;

/** Finds where along a segment a shot's distance label fits. */
final class ShotLabelPlacement {
    private ShotLabelPlacement() {}

    /**
     * Tries the segment's middle first, then points further out towards both ends. The label
     * point is the segment point moved by the offset; null when none lies inside the area.
     */
    static double[] place(double[] start, double[] end, double offsetX, double offsetY, RectF area) {
        for (double fraction : new double[] {.5, .4, .6, .3, .7, .2, .8}) {
            double x = start[0] + (end[0] - start[0]) * fraction + offsetX;
            double y = start[1] + (end[1] - start[1]) * fraction + offsetY;
            if (area.contains((float) x, (float) y)) return new double[] {x, y};
        }
        return null;
    }
}
