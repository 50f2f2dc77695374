/*
 * Vets platform location fixes for play. accept keeps observed, the latest readable fix shown to
 * the user, apart from accepted, a fix of 10 m or better that lies on the course and fits the
 * previous one. Only accepted fixes reach map.book, an active GpsShotCapture or the simulation.
 * start registers the listeners and a one-second repaint, and pause and stop undo them. keepWarm
 * asks GolfLocationService to hold a fix across screen lock, which start then reuses.
 */
package es.ixvevio.golfplayer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.util.Locale;

final class DeviceGps implements LocationListener {
    final PlannerMapView map;
    final LocationManager manager;
    final GpsShotCapture capture;
    /**
     * observationNotice marks a status set from an observed-only fix, so labelAt can fall back to
     * the waiting text once that fix is over 15 s old.
     */
    boolean running, observationNotice, warmRequested;
    /**
     * Times are fix timestamps in elapsedRealtime milliseconds, with -1 for none; seenAt rejects
     * repeated or out-of-order fixes.
     */
    double[] accepted, observed; long acceptedAt = -1, seenAt = -1, observedAt = -1;
    String warmWarning = "";
    String status = "Activa GPS real"; double accuracy = Double.NaN, observedAccuracy = Double.NaN;
    /**
     * Repaints each second while running, so ages refresh even without new fixes.
     */
    private final Runnable freshness=new Runnable(){@Override public void run(){if(!running)return;if(map.book.enabled)map.book.expireGps();map.changed.run();map.postDelayed(this,1000);}};
    DeviceGps(PlannerMapView view) { map=view; manager=(LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE); capture=new GpsShotCapture(view); }
    /**
     * Empty when there is no session; the service never treats an empty key as active.
     */
    String sessionKey() { return map.simulation.session == null ? "" : map.simulation.session.file.getBaseFile().getAbsolutePath(); }
    void keepWarm(boolean wanted) {
        // On failure warmRequested stays false, so a later call retries.
        if (wanted && running && !warmRequested) {
            try {
                GolfLocationService.begin(map.getContext(), sessionKey());
                warmRequested = true;
                warmWarning = "";
            } catch (RuntimeException error) {
                warmWarning = "No se pudo mantener GPS al bloquear. Mantén la app abierta para esta prueba";
                map.changed.run();
            }
        } else if (!wanted && warmRequested) {
            GolfLocationService.end(map.getContext());
            warmRequested = false;
        }
    }
    boolean permitted() { return ContextCompat.checkSelfPermission(map.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED; }
    boolean ready() { return running && permitted() && status.isEmpty() && accepted != null && SystemClock.elapsedRealtime() - acceptedAt <= 15000; }
    String label() { return labelAt(SystemClock.elapsedRealtime()); }
    String accuracyLabel() { long now=SystemClock.elapsedRealtime(); if(ready())return "±"+Math.round(accuracy)+" m"; if(running&&observed!=null&&now-observedAt<=15000&&Double.isFinite(observedAccuracy))return "±"+Math.round(observedAccuracy)+" m"; return "Sin señal"; }
    /**
     * A stale observation notice overrides status, and status overrides the accepted-fix text.
     */
    String labelAt(long now) { if(observationNotice&&(observedAt<0||now-observedAt>15000))return "Esperando señal GPS reciente"; if(!status.isEmpty())return status; return ready()?"GPS localizado · ±"+Math.round(accuracy)+" m":"Esperando señal GPS reciente"; }
    /**
     * Off-course fixes add the distance to the map centre, rounded to 10 m below 1 km, so 437 m
     * shows as 440 m.
     */
    String observationDetail(){if(observed==null||SystemClock.elapsedRealtime()-observedAt>15000)return "";String detail="Precisión estimada: ±"+Math.round(observedAccuracy)+" m";if(!map.course.contains(observed)){double distance=CourseMath.distance(observed,map.course.geo(map.course.width/2,map.course.height/2));String shown=distance>=1000?String.format(Locale.forLanguageTag("es"),"%.1f km",distance/1000):(Math.round(distance/10)*10)+" m";detail+=" · A unos "+shown+" del centro del mapa del campo";}return detail;}
    void message(String text) { observationNotice=false; if (!status.equals(text)) { status = text; map.changed.run(); } }
    private void observe(double[] point,double metres,long time){observed=point.clone();observedAccuracy=metres;observedAt=time;}
    /**
     * The flag is set after message because message clears it; the extra repaint covers an
     * unchanged text.
     */
    private void observationMessage(String text){message(text);observationNotice=true;map.changed.run();}
    void start() {
        pause();
        if (map.book.enabled) map.book.expireGps();
        observed=null;observedAt=-1;observationNotice=false;
        if (!permitted()) { message("Permite ubicación precisa para jugar"); return; }
        if (manager == null) { message("GPS no disponible"); return; }
        running = true; seenAt = acceptedAt = -1; accepted = null; message("Buscando señal GPS…");
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.getAllProviders().contains(provider)) {
                    // Updates every second with no distance filter, delivered on the main thread.
                    manager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                }
            }
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) message("Activa la ubicación del teléfono");
            else {
                // A fix the warm service holds for this session still goes through accept.
                Location warmFix = GolfLocationService.recent(sessionKey(), SystemClock.elapsedRealtime());
                if (warmFix != null) onLocationChanged(warmFix);
            }
            map.postDelayed(freshness,1000);
        } catch (SecurityException error) { stop(); message("Permite ubicación precisa para jugar");
        } catch (IllegalArgumentException error) { stop(); message("GPS no disponible"); }
    }
    void pause() { capture.cancel("Registro cancelado al ocultar la pantalla. Vuelve a pulsar junto a la bola"); running = false; map.removeCallbacks(freshness); if (manager != null) try { manager.removeUpdates(this); } catch (SecurityException ignored) {} }
    void stop() { pause(); keepWarm(false); }
    @Override public void onLocationChanged(Location location) {
        // Fixes are ignored unless the book is enabled, or the simulation plays real rather than
        // simulated shots.
        if (!running || (!map.book.enabled && (!map.simulation.enabled || map.simulation.isSimulated()))) return;
        double[] point = new double[]{location.getLongitude(), location.getLatitude()};
        double reportedAccuracy = location.hasAccuracy() ? location.getAccuracy() : Double.NaN;
        long time = location.getElapsedRealtimeNanos() / 1_000_000L;
        if (!accept(point,reportedAccuracy,time,SystemClock.elapsedRealtime())) return;
        if(map.book.enabled){map.book.acceptGps();return;}
        if (capture.active()) capture.offer(point,accuracy,time,SystemClock.elapsedRealtime());
        else try { map.simulation.acceptGps(point,accuracy,time); } catch (Exception error) { message("No se pudo guardar la ubicación"); map.simulation.error(error); }
    }
    boolean accept(double[] point,double reportedAccuracy,long time,long now){
        if(time<=seenAt||time>now||now-time>15000)return false;
        // The wait message appears only when there is no accepted fix under 15 s old, so a brief
        // bad reading keeps a good position shown.
        if(!CourseMath.valid(point)||!Double.isFinite(reportedAccuracy)||reportedAccuracy<=0){if(acceptedAt<0||now-acceptedAt>15000)message("Esperando precisión GPS de 10 m o mejor");return false;}
        // Coarse fixes are never accepted. With a current accepted fix and a clear status they are
        // dropped; otherwise they become the observation. The distance to the nearest point of the
        // map rectangle then picks the message: 80 m outside at ±30 m reports off course, while at
        // ±100 m it reports waiting.
        if(reportedAccuracy>10){if(acceptedAt>=0&&now-acceptedAt<=15000&&status.isEmpty())return false;if(time<=observedAt)return false;observe(point,reportedAccuracy,time);double[] projected=map.course.pixel(point);double[] nearest=map.course.geo(Math.max(0,Math.min(map.course.width,projected[0])),Math.max(0,Math.min(map.course.height,projected[1])));double margin=map.course.contains(point)?0:CourseMath.distance(point,nearest);observationMessage(margin>reportedAccuracy?"Ubicación aproximada · estás fuera de este campo":"Ubicación aproximada · esperando precisión para jugar");return false;}
        // Advanced before the course and jump checks, so a fix they reject is not retried.
        seenAt=time;
        if(!map.book.enabled&&!map.course.contains(point)){observe(point,reportedAccuracy,time);observationMessage("Ubicación encontrada · estás fuera de este campo");return false;}
        // Within 60 s a new fix may move 12 m per elapsed second plus both accuracies: 5 s after a
        // ±4 m fix, a ±6 m fix may be 70 m away. A fix any farther keeps the old one.
        if(accepted!=null&&time>acceptedAt&&time-acceptedAt<60000){double allowed=(time-acceptedAt)*12/1000.0+accuracy+reportedAccuracy;if(CourseMath.distance(accepted,point)>allowed){message("Comprobando señal GPS…");return false;}}
        observe(point,reportedAccuracy,time);accepted=point.clone();accuracy=reportedAccuracy;acceptedAt=time;message("");return true;
    }
    @Override public void onProviderDisabled(String provider) { if (LocationManager.GPS_PROVIDER.equals(provider)) { capture.cancel("Registro cancelado: ubicación desactivada"); message("Activa la ubicación del teléfono"); } }
    @Override public void onProviderEnabled(String provider) { if (LocationManager.GPS_PROVIDER.equals(provider)) message("Buscando señal GPS…"); }
    @Override public void onStatusChanged(String provider,int status,Bundle extras){}
}
