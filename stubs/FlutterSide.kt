// Stand-in for the app's Flutter side, which can't run here (test class path only): under Robolectric it starts
// the launcher activity, sends the broadcasts that the UI sends and prints each answer of the bridge.
// The README's start command runs it; the tests send their broadcasts through it too.
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper.getMainLooper

import androidx.core.os.bundleOf

import launcher.MainActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FlutterSide {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val answers = IntentFilter()
        listOf("CONNECTION_STATUS", "REALTIME_STATS", "FREE_QUOTA").forEach { answers.addAction(PREFIX + it) }
        RuntimeEnvironment.getApplication().registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = println("${intent.action} ${intent.extras}")
        }, answers)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowVpnService.setPrepareResult(null) // the user has allowed the VPN before

        send("ENGINEREADY")
        send("CONNECT", "device" to bundleOf("wireguard" to wireguard()), "server" to server(), "options" to bundleOf("blockAds" to true))
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        send("REQUEST_CONNECTION_STATUS")
        send("LOG", "log" to bundleOf("message" to "hello from the Flutter side"))
        send("DISCONNECT")

        ShadowToast.getTextOfLatestToast()?.let { println("toast $it") }
    }

    companion object {
        const val PREFIX = "com.example.wireguard_bridge."

        fun wireguard() = bundleOf(
            "id" to 7,
            "ip_address" to "127.0.0.2",
            "private_key" to "AQIDBAUGBwgJCgsMDQ4PEBESExQVFhcYGRobHB0eHyA=",
            "public_key" to "ISIjJCUmJygpKissLS4vMDEyMzQ1Njc4OTo7PD0+P0A=",
            "dns" to arrayListOf("127.0.0.53"),
            "dns_noads" to arrayListOf("127.0.0.54"),
        )

        fun server() = bundleOf(
            "public_key" to "QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVpbXF1eX2A=",
            "address" to "127.0.0.1",
            "port" to 51820,
        )

        // Sends one of the app's broadcasts, then lets the bridge's serial work and its answers run
        fun send(action: String, vararg extras: Pair<String, Bundle>) {
            val intent = Intent(PREFIX + action)
            extras.forEach { (name, bundle) -> intent.putExtra(name, bundle) }
            RuntimeEnvironment.getApplication().sendBroadcast(intent)
            settle()
        }

        fun settle() {
            shadowOf(getMainLooper()).idle()
            val done = CountDownLatch(1)
            AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
            done.await(10, TimeUnit.SECONDS)
            shadowOf(getMainLooper()).idle()
        }
    }
}
