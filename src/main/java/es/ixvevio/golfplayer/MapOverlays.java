/*
 * Draws an elevation tint and animated wind streaks over the course map. terrain builds a tinted
 * bitmap once, keeps it with the min and max heights, and stretches it over the grid's box. wind
 * moves 65 particles, stored as fractions of the view, by the time elapsed since the previous
 * frame, clipped to the course outline.
 */
package es.ixvevio.golfplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.Random;

/** Interactive layers visually anchored to the fixed course map frame. */
final class MapOverlays {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Positions and fade phases lie in [0, 1); the fixed seed gives the same starting layout every
     * run.
     */
    private final float[] xs = new float[65], ys = new float[65], phase = new float[65];
    private final Random random = new Random(127L);
    private Bitmap terrain;
    private long last;
    /**
     * Height range of the grid; NaN until the first terrain build.
     */
    double min = Double.NaN, max = Double.NaN;

    MapOverlays() {
        for (int index = 0; index < xs.length; index++) {
            xs[index] = random.nextFloat();
            ys[index] = random.nextFloat();
            phase[index] = random.nextFloat();
        }
    }

    void terrain(Canvas canvas, CourseModel course) {
        TerrainGrid grid = course.terrain;
        if (grid == null) return;
        // The bitmap is built on the first call and reused afterwards.
        if (terrain == null) {
            min = Double.POSITIVE_INFINITY;
            max = Double.NEGATIVE_INFINITY;
            for (Double value : grid.values) {
                if (value != null) {
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                }
            }
            // With no non-null values no bitmap is made, so the next call tries again.
            if (!Double.isFinite(min)) return;
            // Width is capped at 256 and height keeps the aspect, at least 2. Each pixel samples
            // the nearest cell at its center; example: a 512x256 grid gives 256x128, and x=0 reads
            // column 1.
            int width = Math.min(256, grid.width);
            int height = Math.max(2, (int)Math.round(width * (double)grid.height / grid.width));
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int gridX = Math.min(grid.width - 1, (int)((x + .5) * grid.width / width));
                    int gridY = Math.min(grid.height - 1, (int)((y + .5) * grid.height / height));
                    Double value = grid.values[gridY * grid.width + gridX];
                    // Null cells stay 0, which is transparent.
                    if (value == null) continue;
                    // Low ground maps to hue 210 and high ground to 30, at alpha 120; the range is
                    // floored at 1, so nearly flat terrain stays near the low hue.
                    float amount = (float)((value - min) / Math.max(1, max - min));
                    pixels[y * width + x] = Color.HSVToColor(120,
                            new float[]{210f - amount * 180f, .80f, .95f});
                }
            }
            terrain = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
        // Places the grid box in course pixels: x grows from bbox[0], and y grows downward from
        // bbox[3], the top edge.
        float left = (float)((grid.bbox[0] - course.bbox[0])
                / (course.bbox[2] - course.bbox[0]) * course.width);
        float right = (float)((grid.bbox[2] - course.bbox[0])
                / (course.bbox[2] - course.bbox[0]) * course.width);
        float top = (float)((course.bbox[3] - grid.bbox[3])
                / (course.bbox[3] - course.bbox[1]) * course.height);
        float bottom = (float)((course.bbox[3] - grid.bbox[1])
                / (course.bbox[3] - course.bbox[1]) * course.height);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(terrain, null, new RectF(left, top, right, bottom), paint);
    }

    /** Returns the projected meteorological wind vector in screen coordinates. */
    static double[] windVector(double fromDegrees, double angle) {
        // Adding 180 turns the from-direction into the heading; north is negated because screen y
        // points down, then the vector is rotated by the camera angle. Example: wind from 0 at
        // angle 0 gives (0, 1), pointing down the screen.
        double blowing = Math.toRadians(fromDegrees + 180d);
        double east = Math.sin(blowing), north = -Math.cos(blowing);
        return new double[]{east * Math.cos(angle) - north * Math.sin(angle),
                east * Math.sin(angle) + north * Math.cos(angle)};
    }

    void wind(Canvas canvas, CourseMapView map, WindData wind, float pulse) {
        // Stale or calm wind draws nothing and clears last, so the next frame starts with dt 0
        // rather than a jump.
        if (wind == null || wind.isOld(System.currentTimeMillis()) || wind.getSpeed() < 0.2) {
            last = 0;
            return;
        }

        long now = SystemClock.uptimeMillis();
        // Elapsed time is capped at 100 ms, so a stalled frame never throws particles far.
        float dt = last == 0 ? 0 : Math.min(100, now - last) / 1000f;
        last = now;
        double[] vector = windVector(wind.getDirection(), map.angle);
        // Drift speed and tail length grow with wind speed, capped at 65 dp/s and 24 dp.
        float particle = map.dp((float)Math.min(65, 7 + wind.getSpeed() * 3));
        float tail = map.dp((float)Math.min(24, 6 + wind.getSpeed()));

        canvas.save();
        Path course = new Path();
        // Clips to the course rectangle's corners projected on screen, so streaks only cover the
        // map.
        double[][] corners = {{0,0},{map.course.width,0},
            {map.course.width,map.course.height},{0,map.course.height}};
        for (int index = 0; index < corners.length; index++) {
            double[] corner = map.screen(map.course.geo(corners[index][0], corners[index][1]));
            if (index == 0) course.moveTo((float)corner[0], (float)corner[1]);
            else course.lineTo((float)corner[0], (float)corner[1]);
        }
        course.close();
        canvas.clipPath(course);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(map.dp(1.3f));
        for (int index = 0; index < xs.length; index++) {
            // Motion is divided by view size to stay in fractions; adding 1 before % 1 wraps
            // negative steps back into [0, 1).
            xs[index] = (xs[index] + (float)vector[0] * particle * dt
                    / Math.max(1, map.getWidth()) + 1f) % 1f;
            ys[index] = (ys[index] + (float)vector[1] * particle * dt
                    / Math.max(1, map.getHeight()) + 1f) % 1f;
            phase[index] = (phase[index] + .25f * dt) % 1f;
            // Alpha swings from 0.25 up to 1 and back as phase cycles every 4 seconds, then is
            // scaled by pulse.
            float alpha = (float)(.25 + .75 * Math.sin(phase[index] * Math.PI)) * pulse;
            paint.setColor(Color.argb((int)(255 * alpha), 255, 255, 255));
            float x = xs[index] * map.getWidth(), y = ys[index] * map.getHeight();
            // The tail trails behind the head, against the wind direction.
            canvas.drawLine(x - (float)vector[0] * tail, y - (float)vector[1] * tail, x, y, paint);
        }
        canvas.restore();
    }
}
