/*
 * Foreground service that keeps location updates running while the screen is locked. It holds the
 * best recent fix for one session key in static fields shared with the app. begin starts it for a
 * key unless that key is already active, and onStartCommand switches activeKey and clears latest
 * when the key changes. onLocationChanged replaces latest through prefer, and recent hands
 * DeviceGps a copy. onDestroy resets the shared state, so recent returns null once the service
 * stops.
 */
package es.ixvevio.golfplayer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

public final class GolfLocationService extends Service implements LocationListener {
    private static final String CHANNEL="golf-location";
    /**
     * These fields are static, so DeviceGps reads them without binding; an empty activeKey means
     * no session is being kept.
     */
    private static String activeKey=""; private static Location latest;
    private LocationManager manager;
    static boolean active(String key){return !key.isEmpty()&&key.equals(activeKey);}
    static Location recent(String key,long now){return active(key)&&fresh(latest,now,15000)?new Location(latest):null;}
    /**
     * Requires a positive, finite accuracy and a timestamp that is not in the future and at most
     * maxAge ms old.
     */
    static boolean fresh(Location value,long now,long maxAge){return value!=null&&value.hasAccuracy()&&value.getAccuracy()>0&&Float.isFinite(value.getAccuracy())&&value.getElapsedRealtimeNanos()/1_000_000L<=now&&now-value.getElapsedRealtimeNanos()/1_000_000L<=maxAge;}
    /**
     * A newer fix replaces a fresh previous one only if it is within 10 m or the previous was not.
     * A ±25 m fix does not overwrite a fresh ±5 m one, but it does replace a fresh ±40 m one.
     */
    static boolean prefer(Location next,Location previous,long now){if(!fresh(next,now,15000)||!CourseMath.valid(new double[]{next.getLongitude(),next.getLatitude()}))return false;if(!fresh(previous,now,15000))return true;if(next.getElapsedRealtimeNanos()<=previous.getElapsedRealtimeNanos())return false;return next.getAccuracy()<=10||previous.getAccuracy()>10;}
    static void begin(Context context,String generation){if(active(generation))return;ContextCompat.startForegroundService(context.getApplicationContext(),new Intent(context,GolfLocationService.class).putExtra("key",generation));}
    static void end(Context context){context.getApplicationContext().stopService(new Intent(context,GolfLocationService.class));}
    @Override public int onStartCommand(Intent intent,int flags,int start){
        // A null intent or a missing fine-location permission stops the service at once.
        if(intent==null||ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){stopSelf();return START_NOT_STICKY;}
        String generation=intent.getStringExtra("key");if(generation==null||generation.isEmpty()){stopSelf();return START_NOT_STICKY;}
        NotificationManager notifications=getSystemService(NotificationManager.class); notifications.createNotificationChannel(new NotificationChannel(CHANNEL,"GPS durante la partida",NotificationManager.IMPORTANCE_LOW));
        Intent open=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the ongoing notification reuses an existing MainActivity instead of stacking
        // another.
        Notification notification=new Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.ic_gps_notification).setContentTitle("Golf Atlas · GPS activo").setContentText("Ubicación preparada con la pantalla bloqueada. Termina la partida o sal del campo para detenerla.").setStyle(new Notification.BigTextStyle().bigText("Ubicación preparada con la pantalla bloqueada. Termina la partida o sal del campo para detenerla.")).setContentIntent(PendingIntent.getActivity(this,40,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT)).setOngoing(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PUBLIC).build();
        // Listeners are registered only on the first start of an instance, so a later start with a
        // new key reuses them. Any RuntimeException here stops the service.
        try{if(Build.VERSION.SDK_INT>=29)startForeground(40,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);else startForeground(40,notification);if(!active(generation))latest=null;activeKey=generation;if(manager==null){manager=getSystemService(LocationManager.class);for(String provider:new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER})if(manager.getAllProviders().contains(provider))manager.requestLocationUpdates(provider,1000,0,this,Looper.getMainLooper());}}catch(RuntimeException error){stopSelf();}
        return START_NOT_STICKY;
    }
    @Override public void onLocationChanged(Location next){if(prefer(next,latest,SystemClock.elapsedRealtime()))latest=new Location(next);}
    /**
     * Turning GPS off discards the held fix.
     */
    @Override public void onProviderDisabled(String provider){if(LocationManager.GPS_PROVIDER.equals(provider))latest=null;}
    @Override public void onProviderEnabled(String provider){}
    @Override public void onStatusChanged(String provider,int status,Bundle extras){}
    /**
     * Removing the app's task ends the service too.
     */
    @Override public void onTaskRemoved(Intent root){stopSelf();}
    @Override public void onDestroy(){if(manager!=null)try{manager.removeUpdates(this);}catch(SecurityException ignored){}activeKey="";latest=null;stopForeground(STOP_FOREGROUND_REMOVE);super.onDestroy();}
    @Override public IBinder onBind(Intent intent){return null;}
}
