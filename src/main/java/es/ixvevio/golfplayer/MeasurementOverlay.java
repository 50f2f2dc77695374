/*
 * Works out and draws the distance labels over the planner map for the selected leg of the plan,
 * which runs from the previous plan point (origin) to the selected point (aim). refresh() fills
 * selectedBounds and greenBounds, and when no target feature is chosen it also builds up to two
 * hazard hints around the aim. draw() reads that state, so refresh must run first for the labels
 * to match the current plan. Each draw starts by reserving screen boxes around plan points and the
 * drag handle in occupied, and every label it draws adds its own box there. Both steps do nothing
 * unless ready() holds.
 */
package es.ixvevio.golfplayer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class MeasurementOverlay {
    final PlannerMapView map;
    final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Cleared at the start of each draw, then refilled with 36dp boxes around plan points, a 52dp
     * box around the handle and one box for each label drawn.
     */
    final List<RectF> occupied = new ArrayList<>();
    /**
     * After refresh, holds at most two hints: features that contain the aim come first, then the
     * nearest edge, with the id breaking ties.
     */
    final List<Hint> hints = new ArrayList<>();
    /**
     * selectedBounds measures the chosen target from the origin; greenBounds measures the hole's
     * green from the second-to-last plan point.
     */
    ContourMeasure.Bounds selectedBounds, greenBounds;
    long lastRefresh;
    MeasurementOverlay(PlannerMapView owner) { map = owner; pen.setTypeface(Typeface.DEFAULT_BOLD); }
    /**
     * edge is measured from the aim, front is the entry and exit along the shot line, and
     * fromOrigin is measured from the origin only when there is no front and the feature is a
     * non-exterior polygon.
     */
    static final class Hint { final CourseModel.Feature feature; final ContourMeasure.Bounds edge;
        final CourseMath.Range front; final ContourMeasure.Bounds fromOrigin;
        Hint(CourseModel.Feature item, ContourMeasure.Bounds contour, CourseMath.Range range, double[] from) {
            feature = item; edge = contour; front = range;
            fromOrigin = range == null && item.polygon() && !item.exterior()
                    ? ContourMeasure.bounds(from, item.points, true) : null;
        }
    }
    /**
     * Math.max keeps the index at zero when nothing past the first point is selected; ready()
     * rules that case out before drawing.
     */
    double[] origin() { return map.plan.get(Math.max(0, map.selected - 1)); }
    double[] aim() { return map.plan.get(map.selected); }
    /**
     * Needs a point before the selection and a selection inside the plan, so origin() and aim()
     * differ and the plan holds at least two points.
     */
    boolean ready() { return map.selected > 0 && map.selected < map.plan.size(); }
    static Hint hint(CourseModel.Feature item, double[] from, double[] to, double range) {
        return hint(item, from, to, range, item.covers(to));
    }
    /**
     * Decides whether a feature earns a hint; the caller passes inside so that exterior
     * (out-of-bounds) features can use a different containment test.
     */
    static Hint hint(CourseModel.Feature item, double[] from, double[] to, double range, boolean inside) {
        ContourMeasure.Bounds first = ContourMeasure.bounds(to, item.points, item.polygon());
        if (first == null) return null;
        // Rebuilds the bounds only to replace their inside flag with the caller's value.
        ContourMeasure.Bounds edge = new ContourMeasure.Bounds(first.near, first.far, first.nearest,
                first.farthest, inside);
        if (edge.inside) return new Hint(item, edge, null, from);
        double cursor = CourseMath.distance(from, to);
        CourseMath.Range front = item.polygon() && !item.exterior()
                ? CourseMath.range(from, to, item.points) : null;
        // Accepts a crossing whose entry is no more than 50 past the aim distance and whose exit
        // is no more than 35 short of it, and not starting right at the origin. With a cursor of
        // 200, entry 230 and exit 260 pass (230 ≤ 250, 260 ≥ 165); an entry of 260 fails and falls
        // through to the edge test.
        if (front != null && front.front <= cursor + 50 && front.back >= cursor - 35
                && front.front > .05) return new Hint(item, edge, front, from);
        // Without a usable crossing, the hint is kept only when the nearest edge lies within range
        // of the aim.
        return edge.near <= range ? new Hint(item, edge, null, from) : null;
    }

    void refresh() {
        selectedBounds = null; greenBounds = null;
        // Ids of the hints shown before this refresh get a range of 40 instead of 35, so a hint
        // already on screen stays until its edge is past 40, while a new one must come within 35.
        List<String> preserved = new ArrayList<>();
        for (Hint old : hints) preserved.add(old.feature.id);
        hints.clear();
        // When not ready, the hints and both bounds stay empty and lastRefresh keeps its old
        // value.
        if (!ready()) return;
        // A target on a hidden layer is dropped, so the hint path below runs instead.
        if (map.target != null && !map.layers.getVisible().contains(map.target.type)) map.target = null;

        if (map.target != null) {
            selectedBounds = ContourMeasure.bounds(origin(), map.target.points, map.target.polygon());
            // For an exterior target, inside is replaced by whether the origin itself lies out of
            // bounds.
            if (selectedBounds != null && map.target.exterior())
                selectedBounds = new ContourMeasure.Bounds(selectedBounds.near, selectedBounds.far,
                        selectedBounds.nearest, selectedBounds.farthest,
                        map.course.outOfBounds(origin()) != null);
        }
        CourseModel.Feature green = map.course.green(map.hole);
        // ready() guarantees at least two plan points, so size() - 2 is a valid index.
        if (green != null) greenBounds = ContourMeasure.bounds(map.plan.get(map.plan.size() - 2), green.points, true);
        // With a target chosen, only its measurement is drawn, so no hints are built.
        if (map.target != null) return;
        for (CourseModel.Feature item : map.course.features) {
            if (!map.layers.getVisible().contains(item.type)) continue;
            if (!item.type.equals("bunker") && !item.type.equals("water") && !item.type.equals("ob") && !item.type.equals("green")) continue;
            // The green is left out when the final point is selected.
            if (item == green && map.isFinalSelected()) continue;
            Hint found = hint(item, origin(), aim(), preserved.contains(item.id) ? 40 : 35,
                    item.exterior() ? map.course.outOfBounds(aim()) != null : item.covers(aim()));
            if (found != null) hints.add(found);
        }
        hints.sort(Comparator.comparingInt((Hint h) -> h.edge.inside ? 0 : 1).thenComparingDouble(h -> h.edge.near)
                .thenComparing(h -> h.feature.id));
        while (hints.size() > 2) hints.remove(hints.size() - 1);
        lastRefresh = SystemClock.uptimeMillis();
    }
    /**
     * Returns the first visible feature under a tap. Types are checked in a fixed order (ob,
     * bunker, water, green, fairway), so for example a bunker inside out of bounds resolves to ob.
     * A feature counts as hit when it contains the point or when its nearest contour point is
     * within 9dp on screen.
     */
    CourseModel.Feature hit(float x, float y) {
        double[] at = map.unproject(x, y), geo = map.course.geo(at[0], at[1]);
        for (String type : new String[] { "ob", "bunker", "water", "green", "fairway" }) {
            if (!map.layers.getVisible().contains(type)) continue;
            for (CourseModel.Feature item : map.course.features) {
                if (!item.type.equals(type)) continue;
                if (item.exterior() ? map.course.outOfBounds(geo) == item : item.covers(geo)) return item;
                ContourMeasure.Bounds edge = ContourMeasure.bounds(geo, item.points, item.polygon());
                if (edge == null) continue;
                double[] screen = map.screen(edge.nearest);
                if (Math.hypot(screen[0] - x, screen[1] - y) <= map.dp(9)) return item;
            }
        }
        return null;
    }
    /**
     * Both formatters round the value after Planner converts it to the map unit; only meters
     * appends the unit name.
     */
    String meters(double value) { return Math.round(Planner.INSTANCE.shown(value, map.unit)) + " " + map.unit; }
    String automatic(double value) {
        return Long.toString(Math.round(Planner.INSTANCE.shown(value, map.unit)));
    }

    void draw(Canvas canvas) {
        occupied.clear(); if (!ready()) return;
        for (double[] point : map.plan) {
            double[] screen = map.screen(point);
            occupied.add(new RectF((float)screen[0]-map.dp(18),(float)screen[1]-map.dp(18),
                    (float)screen[0]+map.dp(18),(float)screen[1]+map.dp(18)));
        }
        double[] handle = map.handle();
        if (handle != null) occupied.add(new RectF((float)handle[0]-map.dp(26),(float)handle[1]-map.dp(26),
                (float)handle[0]+map.dp(26),(float)handle[1]+map.dp(26)));
        // Target mode draws only the target's measurement and returns before any hints; an
        // exterior target shows only its near distance.
        if (map.target != null && selectedBounds != null) {
            dimension(canvas, origin(), selectedBounds.nearest, false);
            if (map.target.exterior()) label(canvas, selectedBounds.nearest, meters(selectedBounds.near), 19,
                    -8);
            else {
                dimension(canvas, origin(), selectedBounds.farthest, false);
                pair(canvas, selectedBounds.nearest, meters(selectedBounds.near), selectedBounds.farthest,
                        meters(selectedBounds.far), 19);
            }
            return;
        }
        // Walks from the last hint to the first so the top-priority hint is drawn last, on top.
        for (int i = hints.size() - 1; i >= 0; i--) {
            Hint hint = hints.get(i);
            // Containment text sits 30dp above the aim point.
            if (hint.edge.inside) label(canvas, aim(), hint.feature.type.equals("ob") ? "Fuera de límites"
                    : "En " + hint.feature.label().toLowerCase(Locale.ROOT), 11, -30);
            if (hint.front != null) {
                marker(canvas, hint.front.entry); marker(canvas, hint.front.exit);
                pair(canvas, hint.front.entry, automatic(hint.front.front), hint.front.exit,
                        automatic(hint.front.back), 11);
            } else if (hint.fromOrigin != null) {
                marker(canvas, hint.fromOrigin.nearest); marker(canvas, hint.fromOrigin.farthest);
                pair(canvas, hint.fromOrigin.nearest, automatic(hint.fromOrigin.near),
                        hint.fromOrigin.farthest, automatic(hint.fromOrigin.far), 11);
            }
        }
        // Only the first hint gets an edge margin, and only when the aim is outside it, except ob,
        // which shows the margin even from inside.
        if (!hints.isEmpty() && (!hints.get(0).edge.inside || hints.get(0).feature.type.equals("ob")))
            margin(canvas, hints.get(0));
    }

    /**
     * Draws a tick-ended line from the aim to the nearest edge and places its number. When the
     * screen segment is at least max(44dp, text width + 18dp) long, the number sits 7dp above the
     * midpoint. Otherwise it moves out along the segment's normal, with a short leader and
     * arrowhead pointing back at the midpoint.
     */
    void margin(Canvas canvas, Hint hint) {
        dimension(canvas, aim(), hint.edge.nearest, true);
        double[] from = map.screen(aim()), to = map.screen(hint.edge.nearest);
        float cx = (float)((from[0]+to[0])/2), cy = (float)((from[1]+to[1])/2);
        double length = Math.hypot(to[0]-from[0], to[1]-from[1]);
        String value = automatic(hint.edge.near); // la medida automática omite la unidad
        pen.setTextSize(map.dp(map.labelSize(11)));
        if (length >= Math.max(map.dp(44), pen.measureText(value)+map.dp(18))) { text(canvas, cx, cy-map.dp(7), value, 11); return; }
        // (ox, oy) is the unit normal, the segment direction turned 90°; (1, 0) is the fallback
        // for a segment too short to give a direction.
        float ox = length>.01 ? -(float)((to[1]-from[1])/length) : 1;
        float oy = length>.01 ? (float)((to[0]-from[0])/length) : 0;
        double[] handle = map.handle();
        if (handle != null) {
            // Flips the label to the side away from the drag handle; with no handle, the side is
            // chosen by rightHand.
            if ((handle[0]-cx)*ox+(handle[1]-cy)*oy > 0) { ox = -ox; oy = -oy; }
        } else if (map.rightHand ? ox>0 : ox<0) { ox = -ox; oy = -oy; }
        float distance = Math.max(map.dp(36), pen.measureText(value)/2+map.dp(22));
        float tx = cx+ox*distance, ty = cy+oy*distance, pad = pen.measureText(value)/2+map.dp(6);
        // If the offset label would leave the usable band between the header and the panel, it
        // tries the opposite side first; the clamps below then pin it inside the band.
        if (tx < pad || tx > map.getWidth()-pad || ty < map.dp(map.headerBottom()+8)
                || ty > map.getHeight()-map.dp(map.panelBottom()+8)) { tx = cx-ox*distance; ty = cy-oy*distance; }
        tx = Math.max(pad, Math.min(map.getWidth()-pad, tx));
        ty = Math.max(map.dp(map.headerBottom()+8), Math.min(map.getHeight()-map.dp(map.panelBottom()+8), ty));
        // Nothing is drawn when the midpoint is off the visible band, even though the placement
        // above was already computed.
        if (cx < 0 || cx > map.getWidth() || cy < map.dp(map.headerBottom())
                || cy > map.getHeight()-map.dp(map.panelBottom())) return;
        pen.setStyle(Paint.Style.STROKE); pen.setColor(0xE6FFFFFF);
        pen.setStrokeWidth(map.dp(.8f)); pen.setShadowLayer(map.dp(1), 0, 0, 0xFF17352A);
        canvas.drawLine(cx, cy, tx, ty, pen);
        double angle = Math.atan2(ty-cy, tx-cx); float dx = (float)Math.cos(angle), dy = (float)Math.sin(angle);
        // The two 4dp strokes splay 2dp either side of the direction to the label, forming a V
        // whose tip is at the midpoint.
        canvas.drawLine(cx, cy, cx+map.dp(4)*dx-map.dp(2)*dy, cy+map.dp(4)*dy+map.dp(2)*dx, pen);
        canvas.drawLine(cx, cy, cx+map.dp(4)*dx+map.dp(2)*dy, cy+map.dp(4)*dy-map.dp(2)*dx, pen);
        pen.clearShadowLayer(); text(canvas, tx, ty-map.dp(4), value, 11);
    }
    void marker(Canvas canvas, double[] point) {
        double[] screen = map.screen(point);
        pen.setStyle(Paint.Style.FILL); pen.setColor(0xFFFFFFFF);
        canvas.drawCircle((float)screen[0],(float)screen[1],map.dp(2),pen);
    }
    /**
     * With tips, adds 6dp ticks at both ends, perpendicular to the line; the shadow is cleared
     * afterwards so later fills do not pick it up.
     */
    void dimension(Canvas canvas, double[] fromGeo, double[] toGeo, boolean tips) {
        double[] from = map.screen(fromGeo), to = map.screen(toGeo);
        float x = (float)from[0], y = (float)from[1], tx = (float)to[0], ty = (float)to[1];
        pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(map.dp(.8f));
        pen.setColor(0xE6FFFFFF); pen.setShadowLayer(map.dp(1), 0, 0, 0xFF17352A);
        canvas.drawLine(x, y, tx, ty, pen);
        if (tips) {
            double angle = Math.atan2(ty-y, tx-x)+Math.PI/2;
            float dx = (float)Math.cos(angle)*map.dp(3), dy = (float)Math.sin(angle)*map.dp(3);
            canvas.drawLine(x-dx, y-dy, x+dx, y+dy, pen);
            canvas.drawLine(tx-dx, ty-dy, tx+dx, ty+dy, pen);
        }
        pen.clearShadowLayer();
    }
    void label(Canvas canvas, double[] point, String value, float size, float offset) {
        double[] screen = map.screen(point); text(canvas, (float)screen[0], (float)screen[1]+map.dp(offset), value, size);
    }
    /**
     * The point that is higher on screen (ties go to the left one) gets its text above it and the
     * other gets its text below, so the two numbers spread apart instead of crossing. topLine puts
     * the baseline 5dp above the point less the descent; bottomLine subtracts the negative ascent
     * so the text's top sits 5dp below.
     */
    void pair(Canvas canvas, double[] fromGeo, String fromValue, double[] toGeo, String toValue, float size) {
        double[] from = map.screen(fromGeo), to = map.screen(toGeo);
        pen.setTextSize(map.dp(map.labelSize(size))); Paint.FontMetrics metrics = pen.getFontMetrics();
        boolean fromTop = from[1]<to[1] || (from[1]==to[1] && from[0]<=to[0]);
        float topLine = -map.dp(5)-metrics.descent, bottomLine = map.dp(5)-metrics.ascent;
        text(canvas, (float)from[0], (float)from[1]+(fromTop?topLine:bottomLine), fromValue, size);
        text(canvas, (float)to[0], (float)to[1]+(fromTop?bottomLine:topLine), toValue, size);
    }
    /**
     * Returns null and records nothing when the baseline falls outside the header-to-panel band or
     * x is more than 30dp off either side. Otherwise it records the label's box in occupied and
     * draws a dark outline and then a white fill at the same spot, so the text stands out on any
     * background.
     */
    RectF text(Canvas canvas, float x, float y, String value, float size) {
        if (y<map.dp(map.headerBottom()) || y>map.getHeight()-map.dp(map.panelBottom())
                || x<-map.dp(30) || x>map.getWidth()+map.dp(30)) return null;
        float fontSize = map.labelSize(size); pen.setTextSize(map.dp(fontSize)); pen.setTextAlign(Paint.Align.CENTER);
        float width = pen.measureText(value), lift = map.dp(6+fontSize), pad = map.dp(4);
        RectF chosen = new RectF(x-width/2-pad, y-lift, x+width/2+pad, y+pad);
        occupied.add(chosen);
        pen.setStyle(Paint.Style.STROKE); pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStrokeWidth(map.dp(2.5f)); pen.setColor(0xE61B352B); canvas.drawText(value,x,y,pen);
        pen.setStyle(Paint.Style.FILL); pen.setColor(0xFFFFFFFF); canvas.drawText(value,x,y,pen);
        return chosen;
    }
}
