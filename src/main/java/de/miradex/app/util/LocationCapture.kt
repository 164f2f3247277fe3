/*
 * Gets a single latitude and longitude for the device and wraps the outcome in a LocationResult.
 * It returns Denied when neither location permission is granted. Otherwise it asks the fused
 * provider for a fresh high-accuracy fix and falls back to the last known location when that fix
 * is null. The callbacks of the Play services task are bridged into one suspending call.
 */
package de.miradex.app.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Holt einen Standort über die Google Location Services (Fused Location Provider). */
object LocationCapture {

    /**
     * Either permission is enough; with coarse only, the returned fix may be approximate.
     */
    fun hasPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * The lint check is suppressed because capture returns early when hasPermission is false.
     */
    @SuppressLint("MissingPermission")
    suspend fun capture(context: Context): LocationResult {
        if (!hasPermission(context)) return LocationResult.Denied
        val client = LocationServices.getFusedLocationProviderClient(context)
        // Each outcome resumes the continuation exactly once. Because no cancellation token is
        // passed, cancelling the coroutine does not cancel the location request.
        return suspendCancellableCoroutine { cont ->
            client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { loc ->
                    if (loc != null) cont.resume(LocationResult.Success(loc.latitude, loc.longitude))
                    else {
                        // The cached last location can also be null, for example when no fix has
                        // been made yet; that case ends in Failed.
                        client.lastLocation
                            .addOnSuccessListener { last ->
                                if (last != null) cont.resume(LocationResult.Success(last.latitude, last.longitude))
                                else cont.resume(LocationResult.Failed("Kein Standort verfügbar"))
                            }
                            .addOnFailureListener { e -> cont.resume(LocationResult.Failed(e.message ?: "Standortfehler")) }
                    }
                }
                .addOnFailureListener { e -> cont.resume(LocationResult.Failed(e.message ?: "Standortfehler")) }
        }
    }
}
