/*
 * Draws a course bitmap with its mapped features, a shot line, a wind overlay and a temporary
 * scale bar, and lets the user pan, pinch or scroll to zoom, and tap. The view state is cx/cy (the
 * bitmap pixel at the view centre), zoom and angle. onDraw applies them as a canvas transform,
 * while screen() and unproject() apply the same transform to single points. Zoom gestures keep the
 * point under the finger or pointer fixed. A tap without movement inside the bitmap is turned into
 * lon/lat and handed to the Listener. fitHole runs once the view has a size, because fit reads the
 * view's width and height.
 */
package es.ixvevio.golfplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class CourseMapView extends View {
  interface Listener { void tapped(double[] ll); }
  final CourseModel course; final Listener listener;
  final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
  MapSettings layers=new MapSettings(); WindData wind; final MapOverlays overlays=new MapOverlays();
  /**
   * cx/cy are bitmap pixel coordinates, zoom is screen pixels per bitmap pixel, and angle is in
   * radians. ball and aim are lon/lat pairs that go through course.pixel when drawn, and target is
   * the feature drawn with the highlighted stroke.
   */
  CourseModel.Feature target; double[] ball, aim; int hole=1; double zoom=1, cx, cy, angle;
  /**
   * moved separates a drag or multi-touch from a tap, and scaleBottom is how many dp the scale bar
   * is lifted above the bottom edge.
   */
  float lastX, lastY, downX, downY; boolean moved, initialized; float scaleBottom=190f;
  /**
   * scaleUntil is an uptimeMillis deadline; the scale bar is drawn only before it.
   */
  long scaleUntil; final ScaleGestureDetector pinch;
  /**
   * Each pinch step reads the bitmap point under the focus, changes zoom within 0.02..12, reads
   * that point again and shifts the centre by the difference, so the content under the fingers
   * stays put.
   */
  CourseMapView(Context c, CourseModel course, Listener l){ super(c); this.course=course; listener=l; setContentDescription("Mapa del campo. Arrastra para desplazar; usa dos dedos para ampliar. Toca el mapa para medir desde una salida."); setFocusable(true); pinch=new ScaleGestureDetector(c,new ScaleGestureDetector.SimpleOnScaleGestureListener(){ @Override public boolean onScale(ScaleGestureDetector d){ double[] anchor=unproject(d.getFocusX(),d.getFocusY()); zoom=Math.max(.02,Math.min(12,zoom*d.getScaleFactor())); double[] now=unproject(d.getFocusX(),d.getFocusY()); cx+=anchor[0]-now[0]; cy+=anchor[1]-now[1]; showScale(); return true; }});}
  /**
   * showScale queues a redraw 50 ms after its 2 s deadline so the bar still disappears if nothing
   * else redraws the view.
   */
  void setLayers(MapSettings s,WindData w){layers=s;wind=w;invalidate();} void showScale(){scaleUntil=SystemClock.uptimeMillis()+2000;invalidate();postInvalidateDelayed(2050);} float dp(float v){return v*getResources().getDisplayMetrics().density;} boolean showGreenNumber(int hole){return true;}
  /**
   * Fitting needs getWidth and getHeight, so the first hole is fitted here once both are positive.
   */
  @Override protected void onSizeChanged(int w,int h,int ow,int oh){super.onSizeChanged(w,h,ow,oh);if(w>0&&h>0){initialized=true;fitHole(hole);}}
  /**
   * Fits the two bitmap corners with no rotation.
   */
  void fitCourse(){angle=0;fit(Arrays.asList(new double[]{0,0},new double[]{course.width,course.height}));}
  // Rotates the map so the hole runs from tee (bottom) towards the green (top).
  void fitHole(int h){hole=h;List<double[]>p=new ArrayList<>();CourseModel.Feature route=null,tee=null;for(CourseModel.Feature f:course.features){if(f.hole!=hole)continue;for(double[]ll:f.points)p.add(course.pixel(ll));if(f.type.equals("route")&&(route==null||f.id.equals(course.holes.optJSONObject(hole-1).optString("teeRouteId"))))route=f;if(f.type.equals("tee")&&(tee==null||"white".equals(f.set)||"#ffffff".equals(f.color)))tee=f;}if(p.isEmpty()){fitCourse();return;}double[]a=null,b=course.center(hole);if(route!=null){a=route.points.get(0);b=route.points.get(route.points.size()-1);}else if(tee!=null)a=tee.points.get(0);angle=0;if(a!=null&&b!=null){double[]pa=course.pixel(a),pb=course.pixel(b);angle=-Math.PI/2-Math.atan2(pb[1]-pa[1],pb[0]-pa[0]);}fit(p);}
  /**
   * Rotates the points into screen orientation, takes their bounding box, and rotates its centre
   * back to get cx/cy. Zoom is the tighter of the two axis ratios after 48 dp and 64 dp margins,
   * and each extent counts as at least 120 px so a tiny hole is not blown up. Example: width 1080
   * at density 3 leaves 936; a 600 px extent gives zoom 1.56.
   */
  private void fit(List<double[]>p){double nx=Double.POSITIVE_INFINITY,ny=Double.POSITIVE_INFINITY,xx=Double.NEGATIVE_INFINITY,xy=Double.NEGATIVE_INFINITY;for(double[]v:p){double[]r=rotate(v,angle);nx=Math.min(nx,r[0]);xx=Math.max(xx,r[0]);ny=Math.min(ny,r[1]);xy=Math.max(xy,r[1]);}double[]c=rotate(new double[]{(nx+xx)/2,(ny+xy)/2},-angle);cx=c[0];cy=c[1];zoom=Math.max(.02,Math.min(12,Math.min((Math.max(20,getWidth()-dp(48)))/Math.max(120,xx-nx),(Math.max(20,getHeight()-dp(64)))/Math.max(120,xy-ny))));invalidate();}
  /**
   * Standard 2D rotation by a radians, which turns clockwise on screen because y grows downward.
   */
  private static double[]rotate(double[]p,double a){return new double[]{p[0]*Math.cos(a)-p[1]*Math.sin(a),p[0]*Math.sin(a)+p[1]*Math.cos(a)};}
  /**
   * Same order as onDraw's canvas transform: subtract the centre, rotate, scale, then move to the
   * middle of the view.
   */
  double[]screen(double[]ll){double[]p=course.pixel(ll);double[]r=rotate(new double[]{p[0]-cx,p[1]-cy},angle);return new double[]{getWidth()/2.0+r[0]*zoom,getHeight()/2.0+r[1]*zoom};}
  /**
   * Inverse of screen, but it returns bitmap pixels rather than lon/lat.
   */
  double[]unproject(double x,double y){double[]r=rotate(new double[]{(x-getWidth()/2.0)/zoom,(y-getHeight()/2.0)/zoom},-angle);return new double[]{cx+r[0],cy+r[1]};}
  /**
   * Draws on the zoomed canvas, so stroke width and dash lengths are divided by zoom to stay
   * constant on screen.
   */
  private void line(Canvas c,double[]a,double[]b,int color,float w,boolean dash){double[]m=course.pixel(a),n=course.pixel(b);paint.setColor(color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth((float)(dp(w)/zoom));paint.setPathEffect(dash?new DashPathEffect(new float[]{(float)(dp(7)/zoom),(float)(dp(5)/zoom)},0):null);c.drawLine((float)m[0],(float)m[1],(float)n[0],(float)n[1],paint);paint.setPathEffect(null);}
  private void dot(Canvas c,double[]ll,int color,float r){double[]p=course.pixel(ll);paint.setStyle(Paint.Style.FILL);paint.setColor(color);c.drawCircle((float)p[0],(float)p[1],(float)(dp(r)/zoom),paint);}
  /**
   * Positions the label with screen() and draws on the untransformed canvas, so the label stays
   * upright and the same size at any rotation or zoom.
   */
  private void text(Canvas c,double[]ll,String s,int color){double[]p=screen(ll);paint.setStyle(Paint.Style.FILL);paint.setTextSize(dp(11));paint.setTypeface(Typeface.DEFAULT_BOLD);float wd=paint.measureText(s);paint.setColor(0xdd163127);c.drawRoundRect((float)p[0]-wd/2-dp(4),(float)p[1]-dp(20),(float)p[0]+wd/2+dp(4),(float)p[1]-dp(3),dp(3),dp(3),paint);paint.setColor(color);c.drawText(s,(float)p[0]-wd/2,(float)p[1]-dp(7),paint);}
  // Shades everything outside the union of the course's exterior boundaries.
  private void exteriorFill(Canvas c){if(!layers.getVisible().contains("ob")||layers.getFill()<=0)return;Path allowed=new Path();boolean any=false;for(CourseModel.Feature f:course.features){if(!f.exterior())continue;Path part=new Path();for(int i=0;i<f.points.size();i++){double[]p=course.pixel(f.points.get(i));if(i==0)part.moveTo((float)p[0],(float)p[1]);else part.lineTo((float)p[0],(float)p[1]);}part.close();if(!any)allowed.set(part);else allowed.op(part,Path.Op.UNION);any=true;}if(!any)return;c.save();c.clipOutPath(allowed);paint.setStyle(Paint.Style.FILL);paint.setColor(((int)(layers.getFill()*255)<<24)|0xf6f7f2);c.drawRect(0,0,course.width,course.height,paint);c.restore();}
  /**
   * Features are drawn type by type in a fixed order, so later types sit on top, and the exterior
   * shade goes in just before "ob". Single-point features become dots. Polygon fills take their
   * alpha from layers.getFill() (1.0 gives 255) but keep their RGB, and exterior polygons are only
   * outlined. Wind redraws every 40 ms while the view is visible and speed is at least 0.2. Green
   * numbers are drawn after restore, in screen space.
   */
  @Override protected void onDraw(Canvas c){super.onDraw(c);c.drawColor(0xff17251e);if(course.bitmap==null||course.bitmap.isRecycled())return;c.save();c.translate(getWidth()/2f,getHeight()/2f);c.rotate((float)Math.toDegrees(angle));c.scale((float)zoom,(float)zoom);c.translate((float)-cx,(float)-cy);c.clipRect(0,0,course.width,course.height);paint.setStyle(Paint.Style.FILL);paint.setColor(Color.WHITE);c.drawBitmap(course.bitmap,null,new RectF(0,0,course.width,course.height),paint);if(layers.getRelief())overlays.terrain(c,course);String[]order={"fairway","water","bunker","green","ob","tree","route","tee"};for(String type:order){if(type.equals("ob"))exteriorFill(c);for(CourseModel.Feature f:course.features){if(!f.type.equals(type)||!layers.getVisible().contains(type))continue;int color=f.ink();if(f.points.size()==1){dot(c,f.points.get(0),color,f.type.equals("tee")?4:3);continue;}Path p=new Path();for(int i=0;i<f.points.size();i++){double[]v=course.pixel(f.points.get(i));if(i==0)p.moveTo((float)v[0],(float)v[1]);else p.lineTo((float)v[0],(float)v[1]);}if(f.polygon()){p.close();paint.setStyle(Paint.Style.FILL);paint.setColor(color&0xffffff|((int)(layers.getFill()*255)<<24));if(!f.exterior())c.drawPath(p,paint);}paint.setStyle(Paint.Style.STROKE);paint.setColor(f==target?0xffffefb2:color);paint.setStrokeWidth((float)(dp(f==target?2.4f:1.2f)/zoom));paint.setPathEffect(f.type.equals("route")||f.type.equals("ob")?new DashPathEffect(new float[]{(float)(dp(6)/zoom),(float)(dp(5)/zoom)},0):null);c.drawPath(p,paint);paint.setPathEffect(null);}}if(ball!=null&&aim!=null){line(c,ball,aim,0xffffffff,1.5f,true);dot(c,aim,0xffffe39b,4);if(target!=null&&target.polygon()&&!target.exterior()){CourseMath.Range r=CourseMath.range(ball,aim,target.points);if(r!=null){dot(c,r.entry,0xff8affd5,4);dot(c,r.exit,0xff8affd5,4);}}}if(ball!=null){dot(c,ball,0xff122b22,9);dot(c,ball,0xffffffff,6);dot(c,ball,0xff24996b,2);}c.restore();if(layers.getWind()&&wind!=null&&!wind.isOld(System.currentTimeMillis())){overlays.wind(c,this,wind,layers.getWindOpacity());if(isShown()&&getWindowVisibility()==VISIBLE&&wind.getSpeed()>=.2)postInvalidateDelayed(40);}for(CourseModel.Feature f:course.features){if(f.type.equals("green")&&layers.getVisible().contains("green")&&showGreenNumber(f.hole)){double[]p=course.center(f.hole);if(p!=null)text(c,p,Integer.toString(f.hole),Color.WHITE);}}
 // Scale bar: fades out over the last 350 ms, length rounded to 1/2/5 steps.
 if(SystemClock.uptimeMillis()<scaleUntil){double a=Math.min(1.0,Math.max(0.0,(scaleUntil-SystemClock.uptimeMillis())/350.0));c.saveLayerAlpha(0,0,getWidth(),getHeight(),(int)(a*255));c.translate(0,-dp(scaleBottom));double[]p1=unproject(dp(16),getHeight()-dp(26)),p2=unproject(dp(116),getHeight()-dp(26));double meters=CourseMath.distance(course.geo(p1[0],p1[1]),course.geo(p2[0],p2[1])),base=Math.pow(10,Math.floor(Math.log10(Math.max(.01,meters)))),nice=base;for(double factor:new double[]{1,2,5,10})if(Math.abs(factor*base-meters)<Math.abs(nice-meters))nice=factor*base;float width=(float)(dp(100)*nice/Math.max(.001,meters));paint.setColor(0xee142e24);paint.setStyle(Paint.Style.FILL);c.drawRoundRect(dp(8),getHeight()-dp(48),dp(26)+width,getHeight()-dp(10),dp(4),dp(4),paint);paint.setColor(Color.WHITE);paint.setStrokeWidth(dp(2));c.drawLine(dp(16),getHeight()-dp(19),dp(16)+width,getHeight()-dp(19),paint);paint.setTextSize(dp(10));c.drawText(nice<1?String.format(Locale.getDefault(),"%.1f m",nice):(Math.round(nice)+" m"),dp(16),getHeight()-dp(28),paint);c.restore();if(scaleUntil-SystemClock.uptimeMillis()<350)postInvalidateOnAnimation();}
 }
  /**
   * pinch receives every event first. A single finger pans only after passing 6 dp from the down
   * point, and the finger delta is rotated by -angle and divided by zoom to become a bitmap-pixel
   * shift. Any second pointer or cancel marks moved, so the release is not treated as a tap. On
   * pointer-up the remaining pointer's position becomes the reference, which stops the view from
   * jumping. The parent is kept from intercepting events until the gesture ends.
   */
  @Override public boolean onTouchEvent(MotionEvent e){ pinch.onTouchEvent(e); switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:lastX=downX=e.getX();lastY=downY=e.getY();moved=false;getParent().requestDisallowInterceptTouchEvent(true);return true;case MotionEvent.ACTION_MOVE:if(e.getPointerCount()>1||pinch.isInProgress()){moved=true;}else{if(Math.hypot(e.getX()-downX,e.getY()-downY)>dp(6))moved=true;if(moved){double[]d=rotate(new double[]{(e.getX()-lastX)/zoom,(e.getY()-lastY)/zoom},-angle);cx-=d[0];cy-=d[1];invalidate();}}lastX=e.getX();lastY=e.getY();return true;case MotionEvent.ACTION_POINTER_DOWN:moved=true;return true;case MotionEvent.ACTION_POINTER_UP:moved=true;int keep=e.getActionIndex()==0?1:0;lastX=e.getX(keep);lastY=e.getY(keep);return true;case MotionEvent.ACTION_UP:if(!moved){performClick();double[]p=unproject(e.getX(),e.getY());if(p[0]>=0&&p[1]>=0&&p[0]<=course.width&&p[1]<=course.height)tapped(course.geo(p[0],p[1]));}getParent().requestDisallowInterceptTouchEvent(false);return true;case MotionEvent.ACTION_CANCEL:moved=true;getParent().requestDisallowInterceptTouchEvent(false);return true;}return true;}
  /**
   * Each scroll unit scales zoom by 1.18 (+1 multiplies, -1 divides), anchored at the pointer the
   * same way as pinch.
   */
  @Override public boolean onGenericMotionEvent(MotionEvent e){if(e.getActionMasked()==MotionEvent.ACTION_SCROLL){double[]anchor=unproject(e.getX(),e.getY());zoom=Math.max(.02,Math.min(12,zoom*Math.pow(1.18,e.getAxisValue(MotionEvent.AXIS_VSCROLL))));double[]now=unproject(e.getX(),e.getY());cx+=anchor[0]-now[0];cy+=anchor[1]-now[1];showScale();return true;}return super.onGenericMotionEvent(e);} void tapped(double[]p){listener.tapped(p);} @Override public boolean performClick(){super.performClick();return true;} }
