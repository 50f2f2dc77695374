/*
 * Finds one device location from whichever of the GPS and network providers are enabled, and
 * throws if neither is. It first takes the most accurate last-known fix no older than ten minutes.
 * Otherwise it asks every enabled provider for a current location at once. It returns the first
 * non-null result, or null when every provider reports none or 20 seconds pass.
 */
package es.ixvevio.golfplayer

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.util.Consumer
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Device GPS/network fix: a recent cached location, otherwise a fresh one within 20 seconds. */
object GolfLocation {
    suspend fun locate(context: Context): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
        ).filter(manager::isProviderEnabled)
        if (providers.isEmpty()) {
            error("Activa la ubicación del dispositivo para buscar por cercanía.")
        }
        val cached = providers.mapNotNull(manager::getLastKnownLocation)
            .filter {
                val age = SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos
                // Ages are in elapsed-realtime nanoseconds. A negative age, meaning a fix stamped
                // after now, is rejected, and the upper bound equals 600 seconds.
                age in 0L..10L * 60L * 1_000_000_000L
            }
            .minByOrNull(Location::getAccuracy)
        if (cached != null) return cached
        return withTimeoutOrNull(20_000) {
            suspendCancellableCoroutine<Location?> { continuation ->
                val signals = providers.map { CancellationSignal() }
                // Counts providers still to answer, so a null answer resumes with null only when
                // it is the last one outstanding.
                var pending = providers.size
                // A timeout or caller cancellation cancels all outstanding requests.
                continuation.invokeOnCancellation { signals.forEach(CancellationSignal::cancel) }
                providers.forEachIndexed { index, provider ->
                    LocationManagerCompat.getCurrentLocation(
                        manager,
                        provider,
                        signals[index],
                        ContextCompat.getMainExecutor(context),
                        Consumer { location ->
                            pending--
                            if (continuation.isActive && (location != null || pending == 0)) {
                                continuation.resume(location)
                                // Stops the other providers' requests after resuming; the isActive
                                // check keeps a late callback from resuming twice.
                                signals.forEach(CancellationSignal::cancel)
                            }
                        },
                    )
                }
            }
        }
    }
}
