/*
 * Receives broadcast commands, builds tunnel configs and drives a single GoBackend through
 * connect, disconnect and status requests. Every onReceive creates the backend if needed and
 * refreshes TunnelMonitor's context and backend reference, so TunnelMonitor can broadcast state
 * changes and per-second traffic statistics. Backend state changes run one at a time on
 * AsyncTask's serial executor through runSerially, and their futures are completed on the main
 * thread. If a connect fails because VPN permission is missing, the system prompt is launched, and
 * connect runs again once the user approves.
 */
package vpn.bridge

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.core.os.bundleOf

import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel

import launcher.ActivityResultHelper

import com.wireguard.config.Config

import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

object WireguardBridgeReceiver : BroadcastReceiver() {

    /**
     * Created on the first broadcast and reused afterwards; DisconnectAction, ConnectAction and
     * sendConnectionStatus do nothing while it is null.
     */
    private var backend: GoBackend? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The single Tunnel instance handed to the backend, which reports state changes to it through
     * onStateChange.
     */
    object TunnelMonitor : Tunnel {
        private var backendRef: WeakReference<GoBackend>? = null
        private var context: Context? = null
        private var ticker: PeriodicRunner? = null
        // The no-argument Handler binds to the looper of the thread that first initializes
        // TunnelMonitor; all later ticks are posted to it.
        private val handler = Handler()

        // Invokes the callback once per second with an increasing tick until stopped
        class PeriodicRunner(
            private val handler: Handler,
            private val callback: (Int) -> Unit,
        ) : Runnable {
            private var stopped = false
            private var tick = 0

            // The lock is held across the callback, so stop() waits for a running tick, and a
            // stopped runner posts nothing further, which ends the postDelayed chain.
            override fun run() {
                synchronized(this) {
                    if (this.stopped) {
                        return
                    } else {
                        try {
                            val callback = this.callback
                            val tick = this.tick
                            this.tick = tick + 1
                            callback(tick)
                        } catch (e: Exception) {
                            // An ordinary exception is only logged, and the next tick is still
                            // scheduled below.
                            e.printStackTrace()
                        } catch (th: Throwable) {
                            // Other throwables schedule the next tick before rethrowing, so the
                            // loop keeps running after the error propagates.
                            handler.postDelayed(this, 1000L)
                            throw th
                        }
                        handler.postDelayed(this, 1000L)
                    }
                }
            }

            fun stop() {
                synchronized(this) {
                    this.stopped = true
                }
            }
        }

        // Ticking starts on UP and stops on DOWN, but every state, including any other, is
        // broadcast as its ordinal.
        override fun onStateChange(newState: Tunnel.State) {
            when (newState) {
                Tunnel.State.UP -> startTicking()
                Tunnel.State.DOWN -> stopTicking()
                else -> {}
            }

            val sendIntent = Intent("com.example.wireguard_bridge.CONNECTION_STATUS")
            sendIntent.putExtra("status", newState.ordinal)
            // Until onReceive has set a context, nothing is broadcast.
            context?.sendBroadcast(sendIntent)
        }

        override fun getName(): String {
            return "Example Shield"
        }

        // Tick 0 runs immediately on the calling thread, and later ticks follow every 1000 ms on
        // handler.
        fun startTicking() {
            val tickerRunnable = PeriodicRunner(
                handler = handler,
                callback = { tick ->
                    sendStats(tick)
                },
            )

            ticker = tickerRunnable
            tickerRunnable.run()
        }

        fun stopTicking() {
            ticker?.stop()
            ticker = null
        }

        // Each tick broadcasts the cumulative received and sent totals, and returns silently when
        // the context or backend is gone.
        fun sendStats(tick: Int) {
            val ctx = context ?: return

            val backendReference = backendRef ?: return
            val goBackend = backendReference.get() ?: return

            val tunnelStatistics = goBackend.getStatistics(this)

            val quotaIntent = Intent("com.example.wireguard_bridge.REALTIME_STATS")
            quotaIntent.putExtra("received", tunnelStatistics.totalRx())
            quotaIntent.putExtra("sent", tunnelStatistics.totalTx())
            ctx.sendBroadcast(quotaIntent)

            // With an interval of 120, ticks 0, 120, 240 and so on also send FREE_QUOTA: once
            // right away, then about every two minutes.
            if (tick % ConfigBuilder.getQuotaInterval() == 0) {
                val freeQuotaIntent = Intent("com.example.wireguard_bridge.FREE_QUOTA")
                ctx.sendBroadcast(freeQuotaIntent)
            }
        }

        fun setBackendRef(ref: WeakReference<GoBackend>?) {
            backendRef = ref
        }

        fun setContext(newContext: Context?) {
            context = newContext
        }
    }

    @JvmStatic
    fun getBackend(): GoBackend? = backend

    /**
     * Both actions are Function0 objects so that runSerially can take either; a null backend turns
     * each into a no-op.
     */
    private object DisconnectAction : Function0<Unit> {
        override fun invoke() {
            val goBackend = backend ?: return
            goBackend.setState(TunnelMonitor, Tunnel.State.DOWN, null)
        }
    }

    private class ConnectAction(
        private val config: Config,
    ) : Function0<Unit> {
        override fun invoke() {
            val goBackend = backend ?: return
            goBackend.setState(TunnelMonitor, Tunnel.State.UP, config)
        }
    }

    private class ConnectResultCallback(
        private val context: Context,
        private val server: Bundle,
        private val wireguard: Bundle,
        private val options: Bundle,
    ) : Function2<Void?, Throwable?, Unit> {
        override fun invoke(v: Void?, e: Throwable?) {
            // Only failures are handled; on success the throwable is null and the callback returns
            // here.
            val exception = e as BackendException? ?: return
            handleConnectError(exception, context, server, wireguard, options)
        }
    }


    override fun onReceive(context: Context, intent: Intent?) {
        intent ?: return

        val action = intent.action ?: return

        // The backend is created once, with the context of the first broadcast.
        if (backend == null) {
            backend = GoBackend(context)
        }

        TunnelMonitor.setContext(context)
        // Refreshed on every broadcast, so onStateChange and sendStats use the latest context.
        TunnelMonitor.setBackendRef(backend?.let { WeakReference(it) })

        when (action) {
            "com.example.wireguard_bridge.ENGINEREADY" -> {
            }

            "com.example.wireguard_bridge.CONNECT" -> {
                // Missing bundles become empty ones, so the builders read absent keys instead of
                // receiving null bundles.
                val device = intent.getBundleExtra("device") ?: bundleOf()
                val server = intent.getBundleExtra("server") ?: bundleOf()
                val options = intent.getBundleExtra("options") ?: bundleOf()

                val wireguard = device.getBundle("wireguard") ?: bundleOf()

                connect(
                    context = context,
                    server = server,
                    wireguard = wireguard,
                    options = options,
                )
            }

            "com.example.wireguard_bridge.DISCONNECT" -> disconnect()

            "com.example.wireguard_bridge.REQUEST_CONNECTION_STATUS" -> sendConnectionStatus(context)

            "com.example.wireguard_bridge.CONNECTION_ALLOWED" -> {}

            "com.example.wireguard_bridge.LOG" -> {
                val log = intent.getBundleExtra("log") ?: bundleOf()
                Log.d("LogFlutter", log.toString())
            }

            else -> Log.d("WireguardBroadcastReceiver", "Unknown action: $action")
        }
    }

    private fun connect(
        context: Context,
        server: Bundle,
        wireguard: Bundle,
        options: Bundle,
    ) {
        val interfaceConfig = ConfigBuilder.buildInterfaceConfig(wireguard, options)
        val peerConfig = ConfigBuilder.buildPeerConfig(server, wireguard)

        val tunnelConfig = Config.Builder()
            .addPeer(peerConfig)
            .setInterface(interfaceConfig)
            .build()

        // runAndComplete posts completion to the main thread, so ConnectResultCallback runs there.
        runSerially(ConnectAction(tunnelConfig)).whenComplete(
            ConnectResultCallback(context, server, wireguard, options)::invoke
        )
    }

    private fun handleConnectError(
        exception: BackendException,
        context: Context,
        server: Bundle,
        wireguard: Bundle,
        options: Bundle,
    ) {
        val err = exception.reason
        // Only a missing VPN authorization prompts the user; any other reason is shown as a toast
        // with its enum name.
        if (err == BackendException.Reason.VPN_NOT_AUTHORIZED) {
            val intent = VpnService.prepare(context)
            // The captured server, wireguard and options let the permission result rerun the same
            // connect.
            ActivityResultHelper.startForResult(intent, ConfigBuilder.getVpnRequestCode()) { requestCode, resultCode, data ->
                onVpnPermissionResult(context, server, wireguard, options, exception, requestCode, resultCode, data)
            }
        } else {
            Toast.makeText(context, err.name, Toast.LENGTH_LONG).show()
        }
    }

    private fun onVpnPermissionResult(
        context: Context,
        server: Bundle,
        wireguard: Bundle,
        options: Bundle,
        exception: BackendException,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean {
        // Results for other request codes return false and are left unhandled here.
        if (requestCode != ConfigBuilder.getVpnRequestCode()) return false

        // On approval, connect runs again and rebuilds the config from the same bundles.
        if (resultCode == Activity.RESULT_OK) {
            connect(context, server, wireguard, options)
        } else {
            Toast.makeText(context, exception.reason.name, Toast.LENGTH_LONG).show()
        }
        return true
    }

    private fun disconnect() {
        runSerially(DisconnectAction)
    }

    /**
     * Runs on the serial executor thread; success or failure is posted to mainHandler, so
     * callbacks on the future run on the main thread.
     */
    private fun runAndComplete(run: () -> Unit, future: CompletableFuture<Void>) {
        try {
            run()
            // We're on the serial executor thread; complete on main thread
            mainHandler.post { completeFuture(future) }
        } catch (t: Throwable) {
            mainHandler.post { failFuture(future, t) }
        }
    }

    private fun completeFuture(future: CompletableFuture<Void>) {
        future.complete(null)
    }

    private fun failFuture(future: CompletableFuture<Void>, t: Throwable) {
        future.completeExceptionally(t)
    }

    private fun sendConnectionStatus(context: Context?) {
        val ctx = context ?: return

        // Nothing is broadcast while no backend exists.
        val currentState = backend?.getState(TunnelMonitor) ?: return

        val intent = Intent("com.example.wireguard_bridge.CONNECTION_STATUS")
        intent.putExtra("status", currentState.ordinal)
        ctx.sendBroadcast(intent)
    }

    /**
     * AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in submission order, so a disconnect
     * queued after a connect cannot overtake it. The returned stage completes exceptionally if the
     * action threw.
     */
    fun runSerially(run: Function0<Unit>): CompletionStage<Void> {
        val future = CompletableFuture<Void>()

        AsyncTask.SERIAL_EXECUTOR.execute {
            runAndComplete(run, future)
        }

        return future
    }
}
