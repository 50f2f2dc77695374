/*
 * Draws two icons, a flag and a golfer, in local units with the origin at the base point,
 * translated and scaled. Each call saves and restores the canvas and makes its own Paint. Outlines
 * come from drawing a wider white stroke first and a thinner colored one on top.
 */
package es.ixvevio.golfplayer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/** Vector map accents shared by the course canvases. */
final class MapSymbols {
    private MapSymbols() {}

    /**
     * A ground oval, then a 26-unit pole rising upward (negative y) from the origin, then a
     * pennant 16 units wide at its top.
     */
    static void flag(Canvas canvas, float x, float y, float scale) {
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xff244637);
        canvas.drawOval(-3f, -1f, 3f, 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3.5f);
        canvas.drawLine(0f, 0f, 0f, -26f, paint);
        paint.setColor(0xff345344);
        paint.setStrokeWidth(1.3f);
        canvas.drawLine(0f, 0f, 0f, -26f, paint);
        Path pennant = new Path();
        pennant.moveTo(1f, -26f);
        pennant.lineTo(17f, -20f);
        pennant.lineTo(1f, -14f);
        pennant.close();
        // The white stroke goes first and the fill then covers its inner half, leaving a white
        // edge outside the red.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.WHITE);
        canvas.drawPath(pennant, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffe84c43);
        canvas.drawPath(pennant, paint);
        canvas.restore();
    }

    /**
     * Layers, bottom to top: translucent shadow, body, club, head with cap, and ball.
     */
    static void golfer(Canvas canvas, float x, float y, float scale) {
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0x5531acff);
        canvas.drawOval(-11f, -3f, 11f, 4f, paint);

        // Torso from shoulder to hip, two legs, and arms ending at the hands at (9,-13), where the
        // club starts.
        Path path = new Path();
        path.moveTo(-3f, -19f);
        path.lineTo(0f, -11f);
        path.lineTo(-5f, -1f);
        path.moveTo(0f, -11f);
        path.lineTo(5f, -1f);
        path.moveTo(-2f, -17f);
        path.lineTo(5f, -12f);
        path.lineTo(9f, -13f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        paint.setColor(Color.WHITE);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(3.5f);
        paint.setColor(0xff204d3b);
        canvas.drawPath(path, paint);

        // Club shaft and head, outlined white the same way as the body.
        paint.setStrokeWidth(3f);
        paint.setColor(Color.WHITE);
        canvas.drawLine(9f, -13f, 15f, -1f, paint);
        canvas.drawLine(15f, -1f, 11f, 0f, paint);
        paint.setStrokeWidth(1.3f);
        paint.setColor(0xff496c65);
        canvas.drawLine(9f, -13f, 15f, -1f, paint);
        canvas.drawLine(15f, -1f, 11f, 0f, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(-4f, -25f, 5f, paint);
        paint.setColor(0xfff2c9a5);
        canvas.drawCircle(-4f, -25f, 3.7f, paint);
        paint.setColor(0xff1e705c);
        // A half disc over the top of the head plus a short bar form the cap and brim.
        canvas.drawArc(-8f, -29f, 0f, -22f, 180f, 180f, true, paint);
        canvas.drawRoundRect(-5f, -26f, 3f, -24f, 1f, 1f, paint);

        paint.setColor(Color.WHITE);
        // Ball just below the origin, with a white rim.
        canvas.drawCircle(0f, 1f, 2.8f, paint);
        paint.setColor(0xff158bce);
        canvas.drawCircle(0f, 1f, 1.5f, paint);
        canvas.restore();
    }
}
