/*
 * Checks under Robolectric how ConfigBuilder turns the FlutterSide test bundles into WireGuard
 * configs: address, listen port and DNS for the device interface, and key, endpoint, routes,
 * keepalive and pre-shared key for the server peer.
 */
package vpn.bridge

import androidx.core.os.bundleOf

import com.wireguard.config.InetNetwork
import com.wireguard.crypto.Key

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigBuilderTest {

    @Test
    fun interfaceTakesTheDeviceAddressPortAndTheDnsListThatAdBlockingPicks() {
        val plain = ConfigBuilder.buildInterfaceConfig(FlutterSide.wireguard(), bundleOf())
        assertEquals(setOf(InetNetwork.parse("127.0.0.2/24")), plain.addresses)
        assertEquals(49358, plain.listenPort.get())
        assertEquals(listOf("127.0.0.53"), plain.dnsServers.map { it.hostAddress })

        // The same device bundle with blockAds set to true swaps the dns list for the dns_noads
        // list.
        val noAds = ConfigBuilder.buildInterfaceConfig(FlutterSide.wireguard(), bundleOf("blockAds" to true))
        assertEquals(listOf("127.0.0.54"), noAds.dnsServers.map { it.hostAddress })
    }

    @Test
    fun peerTakesTheServerEndpointAndTheDeviceFingerprintAsPreSharedKey() {
        val peer = ConfigBuilder.buildPeerConfig(FlutterSide.server(), FlutterSide.wireguard())
        // The peer's public key is the server bundle's public_key, not the device's.
        assertEquals(Key.fromBase64("QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVpbXF1eX2A="), peer.publicKey)
        assertEquals("127.0.0.1:51820", peer.endpoint.get().toString())
        assertEquals(setOf(InetNetwork.parse("0.0.0.0/0")), peer.allowedIps)
        assertEquals(25, peer.persistentKeepalive.get())
        // sha256sum of "7_127.0.0.2_" and the device's public key
        assertEquals("f3cff534e32ef5070867015baccec8154c7a229d16acd5b7fe0d24ce832099c8", peer.preSharedKey.get().toHex())
    }
}
