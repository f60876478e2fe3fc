/*
 * Turns Android Bundles carrying device, server and option values into WireGuard Interface and
 * Peer objects, which the receiver combines into one tunnel Config. The public JvmStatic entry
 * points only delegate to private builders. The peer builder derives its pre-shared key by hashing
 * device values through peerFingerprint and sha256Hex. The object also supplies the request code
 * for the VPN permission prompt and the tick interval for free-quota broadcasts.
 */
package vpn.bridge

import android.os.Bundle

import java.net.Inet4Address
import java.security.MessageDigest

import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer

import com.wireguard.crypto.Key

object ConfigBuilder {

    private const val VPN_REQUEST_CODE = 1000

    /**
     * Counted in ticks of the once-per-second stats runner, so 120 means a free-quota broadcast on
     * every 120th tick, starting at tick 0.
     */
    private const val QUOTA_INTERVAL = 120

    @JvmStatic
    fun getVpnRequestCode(): Int = VPN_REQUEST_CODE

    @JvmStatic
    fun getQuotaInterval(): Int = QUOTA_INTERVAL

    @JvmStatic
    fun buildInterfaceConfig(
        wireguard: Bundle,
        options: Bundle,
    ): Interface {
        return buildInterface(
            wireguard = wireguard,
            options = options,
        )
    }

    @JvmStatic
    fun buildPeerConfig(
        server: Bundle,
        wireguard: Bundle,
    ): Peer {
        return buildPeer(
            server = server,
            wireguard = wireguard,
        )
    }

    private fun buildInterface(
        wireguard: Bundle,
        options: Bundle,
    ): Interface {
        // Only a Boolean true counts; a missing key or a string such as "true" selects the plain
        // DNS list.
        val shouldBlockAds = options.get("blockAds") == true

        val dnsKey = if (shouldBlockAds) {
            "dns_noads"
        } else {
            "dns"
        }

        // String templates turn a missing key into the text "null" rather than a Kotlin null.
        val privateKey = "${wireguard.get("private_key")}"

        // If the chosen list is absent, dnsList is null rather than an empty list.
        val dnsList = wireguard.getStringArrayList(dnsKey)?.map {
            Inet4Address.getByName(it)
        }

        val ipAddress = "${wireguard.get("ip_address")}"
        val address = InetNetwork.parse("$ipAddress/24")

        return Interface.Builder()
            .parsePrivateKey(privateKey)
            .setListenPort(49358)
            .addDnsServers(dnsList)
            .addAddresses(listOf(address))
            .build()
    }

    private fun buildPeer(
        server: Bundle,
        wireguard: Bundle,
    ): Peer {
        val publicKey = "${server.get("public_key")}"

        val serverAddress = "${server.get("address")}"
        val serverPort = "${server.get("port")}"

        val endpoint = InetEndpoint.parse("$serverAddress:$serverPort")

        // The pre-shared key is the SHA-256 of the device's id, address and public key
        val presharedKeyStr = peerFingerprint(wireguard)

        val presharedKey = Key.fromHex(presharedKeyStr)

        return Peer.Builder()
            .parsePublicKey(publicKey)
            .addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
            .setPersistentKeepalive(25)
            .setEndpoint(endpoint)
            .setPreSharedKey(presharedKey)
            .build()
    }

    private fun peerFingerprint(wireguard: Bundle): String {
        val id = wireguard.get("id")
        val ip = wireguard.get("ip_address")
        val pub = wireguard.get("public_key")
        val raw = "${id}_${ip}_${pub}"
        return sha256Hex(raw)
    }

    private fun sha256Hex(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val data = md.digest(s.toByteArray())
        // Each byte becomes two lowercase hex digits, so the 32-byte digest yields the
        // 64-character hex form that Key.fromHex parses.
        return buildString(data.size * 2) {
            data.indices.forEach { i ->
                append("%02x".format(data[i]))
            }
        }
    }
}
