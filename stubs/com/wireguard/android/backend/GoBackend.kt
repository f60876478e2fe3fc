// Stand-in for the WireGuard Go engine and the phone's VPN tun device, which don't run here (test class path only):
// it asks for VPN consent as the engine does, keeps the current tunnel and config, and carries no traffic.
package com.wireguard.android.backend

import android.content.Context
import android.net.VpnService

import com.wireguard.config.Config

class GoBackend(private val context: Context) {

    private var currentTunnel: Tunnel? = null
    private var currentConfig: Config? = null

    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            if (VpnService.prepare(context) != null) {
                throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            }
            currentTunnel = tunnel
            currentConfig = config
        } else {
            currentTunnel = null
            currentConfig = null
        }
        tunnel.onStateChange(state)
        return state
    }

    fun getState(tunnel: Tunnel): Tunnel.State =
        if (tunnel == currentTunnel) Tunnel.State.UP else Tunnel.State.DOWN

    fun getStatistics(tunnel: Tunnel): Statistics {
        val statistics = Statistics()
        // Each peer gets zero received and sent bytes in this stub, unlike the real GoBackend,
        // which reads these counters from the running tunnel.
        currentConfig?.peers?.forEach { peer -> statistics.add(peer.publicKey, 0, 0, 0) }
        return statistics
    }
}
