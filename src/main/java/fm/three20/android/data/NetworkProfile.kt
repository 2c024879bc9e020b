/*
 * Classifies the device's connection as a NetworkProfile. currentNetworkProfile returns OFFLINE
 * when there is no active network and UNKNOWN when its capabilities cannot be read; otherwise the
 * capability checks decide.
 */
package fm.three20.android.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

enum class NetworkProfile {
    UNMETERED,
    METERED,
    OFFLINE,
    UNKNOWN,
}

fun currentNetworkProfile(context: Context): NetworkProfile {
    val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    val active = manager.activeNetwork ?: return NetworkProfile.OFFLINE
    val capabilities = manager.getNetworkCapabilities(active) ?: return NetworkProfile.UNKNOWN
    return networkProfileFromCapabilities(capabilities)
}

fun networkProfileFromCapabilities(capabilities: NetworkCapabilities): NetworkProfile = when {
    // Checks run in order, so a network without internet capability is OFFLINE even if it is also
    // not metered.
    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> NetworkProfile.OFFLINE
    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) -> NetworkProfile.UNMETERED
    // The temporarily-not-metered capability is only consulted on Android R and later; older
    // devices fall through to METERED.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED) -> NetworkProfile.UNMETERED
    else -> NetworkProfile.METERED
}
