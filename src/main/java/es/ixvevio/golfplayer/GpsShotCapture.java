/*
 * Records where a real shot was played once the player taps beside the ball. begin snapshots the
 * session, club, hole, source epoch, aim and flag, and opens a ShotFixWindow that DeviceGps feeds
 * with accepted fixes through offer. tick, polled at most every 250 ms, waits until the window
 * reports precise or expired, then saves the usable fix with recordReal. Leaving that context,
 * stopping GPS or moving cancels the capture.
 */
package es.ixvevio.golfplayer;

import android.os.SystemClock;

final class GpsShotCapture {
    final PlannerMapView map;
    ShotFixWindow window;
    SimulationSession session;
    Club club; int hole,epoch; long tappedAt; double[] aim,flag; String feedback="";long feedbackUntil;
    final Runnable poll=()->tick(SystemClock.elapsedRealtime());
    GpsShotCapture(PlannerMapView view){map=view;}
    boolean active(){return window!=null;}
    /**
     * Seconds left round up, so 12.3 s remaining shows as 13 s.
     */
    String label(){long now=SystemClock.elapsedRealtime();if(active())return "Afinando precisión · "+Math.max(0,(20000L-(now-window.started)+999)/1000)+" s"+(window.best==null?"":" · ±"+Math.round(window.best.accuracy)+" m")+". Quédate junto a la bola";return now<feedbackUntil?feedback:"";}
    void begin(){
        if(active())return; session=map.simulation.session; club=map.simulation.preparedClub; hole=map.hole; epoch=map.simulation.sourceEpoch; tappedAt=System.currentTimeMillis(); aim=map.plan.size()>1?map.plan.get(1).clone():null; flag=map.flagPosition!=null?map.flagPosition.clone():null; long now=SystemClock.elapsedRealtime(); window=new ShotFixWindow(now); feedback="";
        // Seeds the window with the current accepted fix, so a good signal can finish at once.
        if(map.gps.status.isEmpty()&&map.gps.accepted!=null)window.offer(map.gps.accepted,map.gps.accuracy,map.gps.acceptedAt,now); map.changed.run(); tick(now);
    }
    void offer(double[] point,double accuracy,long time,long now){if(active()){window.offer(point,accuracy,time,now);tick(now);}}
    boolean sameContext(){return session==map.simulation.session&&hole==map.hole&&epoch==map.simulation.sourceEpoch&&map.simulation.enabled&&!map.simulation.isSimulated()&&club!=null&&map.simulation.preparedClub!=null&&club.getId().equals(map.simulation.preparedClub.getId());}
    void tick(long now){
        if(!active())return; if(!sameContext()||!map.gps.running||!map.gps.permitted()){cancel("Registro cancelado. Vuelve a pulsar junto a la bola");return;}
        if(window.moved){cancel("Te has desplazado. Vuelve a pulsar junto a la bola");return;}
        // Waits no longer than the time left in the window.
        if(!window.precise(now)&&!window.expired(now)){map.removeCallbacks(poll);map.postDelayed(poll,Math.min(250,20000L-(now-window.started)));map.changed.run();return;}
        ShotFixWindow.Fix fix=window.usable(now); if(fix==null){cancel("No se pudo registrar: falta una ubicación precisa y reciente. Inténtalo de nuevo");return;}
        // Cleared before recording, so later ticks and offers do nothing.
        window=null;map.removeCallbacks(poll);
        try{map.simulation.recordReal(club,fix.point,fix.accuracy,tappedAt,aim,flag);message("Golpe registrado · ±"+Math.round(fix.accuracy)+" m");}catch(Exception error){message("No se pudo guardar el golpe. Inténtalo de nuevo");map.simulation.error(error);}
    }
    void cancel(String explanation){boolean was=active();window=null;map.removeCallbacks(poll);if(was&&!explanation.isEmpty())message(explanation);}
    /**
     * The second repaint after 5.1 s lets the label drop the expired feedback.
     */
    void message(String text){feedback=text;feedbackUntil=SystemClock.elapsedRealtime()+5000;map.changed.run();map.postDelayed(()->map.changed.run(),5100);}
}
