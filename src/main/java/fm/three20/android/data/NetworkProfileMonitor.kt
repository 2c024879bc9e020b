/*
 * Watches the default network and forwards its NetworkProfile to onChanged on the main thread.
 * start reports the current profile immediately, then registers the callback; stop unregisters it.
 * The registered flag turns repeated start or stop calls into no-ops.
 */
package fm.three20.android.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

/**
 * Observes the default network through [ConnectivityManager] and reports
 * its [NetworkProfile] on the main thread.
 */
class NetworkProfileMonitor(
    context: Context,
    private val onChanged: (NetworkProfile) -> Unit,
) {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(ConnectivityManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var registered = false
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            dispatch(currentNetworkProfile(appContext))
        }

        override fun onLost(network: Network) {
            dispatch(currentNetworkProfile(appContext))
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            // The delivered capabilities are used directly, so changes from any network other than
            // the active one are ignored.
            if (network == manager.activeNetwork) {
                dispatch(networkProfileFromCapabilities(networkCapabilities))
            }
        }
    }

    fun start() {
        if (registered) return
        registered = true
        dispatch(currentNetworkProfile(appContext))
        // Only the default network is tracked.
        manager.registerDefaultNetworkCallback(callback)
    }

    private fun dispatch(profile: NetworkProfile) {
        // Calls onChanged inline when already on the main thread and posts it otherwise, so
        // listeners always run there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onChanged(profile)
        } else {
            mainHandler.post { onChanged(profile) }
        }
    }

    fun stop() {
        if (!registered) return
        registered = false
        // Errors from unregistering are swallowed, and the flag is already cleared, so a later
        // start registers again.
        runCatching { manager.unregisterNetworkCallback(callback) }
    }
}
