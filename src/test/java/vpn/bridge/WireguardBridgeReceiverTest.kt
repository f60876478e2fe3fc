package vpn.bridge

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper

import androidx.core.os.bundleOf

import com.wireguard.android.backend.Tunnel

import FlutterSide
import FlutterSide.Companion.PREFIX
import FlutterSide.Companion.send
import FlutterSide.Companion.settle

import launcher.MainActivity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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

@RunWith(RobolectricTestRunner::class)
class WireguardBridgeReceiverTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A null prepare result means consent was already given, so connect goes straight to UP
        // unless a test sets an intent.
        ShadowVpnService.setPrepareResult(null)
    }

    // The bridge is an object that outlives each test: leave its tunnel down
    @After
    fun stop() = send("DISCONNECT")

    private fun connect() =
        send("CONNECT", "device" to bundleOf("wireguard" to FlutterSide.wireguard()), "server" to FlutterSide.server())

    /**
     * The recorded list keeps every broadcast since start or the last clear, so answers are picked
     * by their full action.
     */
    private fun sent(action: String) = shadowOf(app).broadcastIntents.filter { it.action == PREFIX + action }

    /**
     * A status broadcast without the extra gives -1; last() throws if no status was sent.
     */
    private fun lastStatus() = sent("CONNECTION_STATUS").last().getIntExtra("status", -1)

    @Test
    fun connectBringsTheTunnelUp() {
        connect()
        assertEquals(Tunnel.State.UP.ordinal, lastStatus())
    }

    @Test
    fun connectAsksForVpnConsentAndFollowsTheAnswer() {
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        connect()
        val refused = shadowOf(activity).nextStartedActivityForResult
        // The bridge starts the consent intent with request code 1000.
        assertEquals(1000, refused.requestCode)
        // The cancelled result goes through MainActivity.onActivityResult to the waiting callback;
        // settle lets the work and the toast that follow run.
        shadowOf(activity).receiveResult(refused.intent, Activity.RESULT_CANCELED, null)
        settle()
        assertEquals("VPN_NOT_AUTHORIZED", ShadowToast.getTextOfLatestToast())
        send("REQUEST_CONNECTION_STATUS")
        assertEquals(Tunnel.State.DOWN.ordinal, lastStatus())

        connect()
        val allowed = shadowOf(activity).nextStartedActivityForResult
        // Reset before the OK result, because the stub backend calls VpnService.prepare again and
        // would throw VPN_NOT_AUTHORIZED.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(allowed.intent, Activity.RESULT_OK, null)
        settle()
        assertEquals(Tunnel.State.UP.ordinal, lastStatus())
    }

    @Test
    fun statsComeEverySecondAndFreeQuotaEvery120thTick() {
        connect()
        shadowOf(app).clearBroadcastIntents()
        // 120 seconds of looper time run 120 one-second ticks: each sends REALTIME_STATS and only
        // the 120th also sends FREE_QUOTA. The zero byte counts come from the stub backend's
        // statistics.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(120))
        val stats = sent("REALTIME_STATS")
        assertEquals(120, stats.size)
        assertEquals(0L, stats.last().getLongExtra("received", -1))
        assertEquals(0L, stats.last().getLongExtra("sent", -1))
        assertEquals(1, sent("FREE_QUOTA").size)
    }

    @Test
    fun disconnectTakesTheTunnelDownAndStopsTheStats() {
        connect()
        send("DISCONNECT")
        assertEquals(Tunnel.State.DOWN.ordinal, lastStatus())
        shadowOf(app).clearBroadcastIntents()
        // Five seconds with no stats shows the ticker stopped with the tunnel.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(sent("REALTIME_STATS").isEmpty())
    }

    @Test
    fun statusRequestAnswersWithTheCurrentState() {
        // Before any connect, and after earlier tests' disconnect in stop, the stub reports DOWN.
        send("REQUEST_CONNECTION_STATUS")
        assertEquals(Tunnel.State.DOWN.ordinal, lastStatus())
        connect()
        shadowOf(app).clearBroadcastIntents()
        send("REQUEST_CONNECTION_STATUS")
        assertEquals(Tunnel.State.UP.ordinal, lastStatus())
    }

    @Test
    fun logWritesTheBundleUnderLogFlutter() {
        send("LOG", "log" to bundleOf("message" to "hello"))
        // single() fails if the tag got no entry or several.
        assertTrue(ShadowLog.getLogsForTag("LogFlutter").single().msg.contains("message=hello"))
    }
}
