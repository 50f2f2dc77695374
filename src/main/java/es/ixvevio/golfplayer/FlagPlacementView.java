/*
 * Lets the user set the flag for the planner's current hole on a map fitted to its green. draft
 * starts as the planner's flag or the hole centre. place moves it only to points the green polygon
 * covers, border included. A tap or a drag of the flag calls place, and other touches go to the
 * base map for panning and zooming.
 */
package es.ixvevio.golfplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

final class FlagPlacementView extends CourseMapView {
    /**
     * Geo coordinates; null when neither a flag nor a hole centre exists, and then nothing is
     * drawn or dragged.
     */
    double[] draft;
    private boolean dragging;
    private float offsetX, offsetY;

    FlagPlacementView(Context context, PlannerMapView planner) {
        // Taps are handled here, so the base listener does nothing.
        super(context, planner.course, point -> {});
        hole = planner.hole;
        angle = planner.angle;
        draft = planner.flagPosition == null ? course.center(hole) : planner.flagPosition.clone();
        setContentDescription("Colocar bandera. Toca dentro del green o arrastra la bandera roja. Pellizca para ampliar.");
    }

    @Override boolean showGreenNumber(int number) { return false; }
    /**
     * Refits on every resize; a hole without a green keeps the current frame.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w,h,oldw,oldh); fitGreen(); }
    void fitGreen() {
        CourseModel.Feature g = course.green(hole); if (g == null) return;
        MapFrame frame = MapFrame.fit(this, g.points, dp(20), dp(20));
        if (frame != null) frame.apply(this);
    }
    boolean place(double[] point) {
        CourseModel.Feature g = course.green(hole);
        if (g == null || !GreenInRegulation.covers(point, g.points)) return false;
        draft = point.clone(); invalidate(); return true;
    }
    void center() { double[] center = course.center(hole); if (center != null) place(center); }
    private void placeScreen(float x, float y) { double[] point = unproject(x,y); place(course.geo(point[0], point[1])); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); if (draft == null) return; double[] point = screen(draft);
        MapSymbols.flag(canvas,(float)point[0],(float)point[1],dp(1.30f));
    }

    @Override public boolean performClick() { return super.performClick(); }

    @Override public boolean onTouchEvent(MotionEvent touch) {
        int action = touch.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && draft != null) {
            double[] point = screen(draft); float touchSlop = dp(30);
            // The grab box around the flag reaches 30 dp to each side, 45 dp above its point and
            // 20 dp below.
            if (Math.abs(touch.getX()-point[0]) <= touchSlop && touch.getY() >= point[1]-dp(45)
                    && touch.getY() <= point[1]+dp(20)) {
                // The offset keeps the grab point under the finger, so the flag does not jump.
                dragging = true; offsetX = touch.getX()-(float)point[0]; offsetY = touch.getY()-(float)point[1];
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); return true;
            }
        }
        if (dragging) {
            if (action == MotionEvent.ACTION_MOVE) placeScreen(touch.getX()-offsetX, touch.getY()-offsetY);
            // A second finger ends the drag and, since there is no early return, lets the base
            // view start a pinch.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
                dragging = false; if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (action == MotionEvent.ACTION_UP) performClick();
            }
            if (action != MotionEvent.ACTION_POINTER_DOWN) return true;
        }
        // moved comes from the base view, so a pan does not place the flag.
        if (action == MotionEvent.ACTION_UP && !moved && touch.getPointerCount() == 1) placeScreen(touch.getX(),touch.getY());
        return super.onTouchEvent(touch);
    }
}
