package vpn.bridge

import android.os.Bundle

import java.net.Inet4Address
import java.security.MessageDigest

import o2.d_2
import o2.e_2
import o2.h_2
import o2.o_2

import p2.b_2

object ConfigBuilder {

    private const val VPN_REQUEST_CODE = 1000

    private const val QUOTA_INTERVAL = 120

    @JvmStatic
    fun getVpnRequestCode(): Int = VPN_REQUEST_CODE

    @JvmStatic
    fun getQuotaInterval(): Int = QUOTA_INTERVAL

    @JvmStatic
    fun buildInterfaceConfig(
        wireguard: Bundle,
        options: Bundle,
    ): h_2 {
        return buildInterface(
            wireguard = wireguard,
            options = options,
        )
    }

    @JvmStatic
    fun buildPeerConfig(
        server: Bundle,
        wireguard: Bundle,
    ): o_2 {
        return buildPeer(
            server = server,
            wireguard = wireguard,
        )
    }

    private fun buildInterface(
        wireguard: Bundle,
        options: Bundle,
    ): h_2 {
        val shouldBlockAds = options.get("blockAds") == true

        val dnsKey = if (shouldBlockAds) {
            "dns_noads"
        } else {
            "dns"
        }

        val privateKey = "${wireguard.get("private_key")}"

        val dnsList = wireguard.getStringArrayList(dnsKey)?.map {
            Inet4Address.getByName(it)
        }

        val ipAddress = "${wireguard.get("ip_address")}"
        val address = e_2.c("$ipAddress/24")

        return h_2.b_2()
            .k(privateKey)
            .m(49358)
            .i(dnsList)
            .h(listOf(address))
            .j()
    }

    private fun buildPeer(
        server: Bundle,
        wireguard: Bundle,
    ): o_2 {
        val publicKey = "${server.get("public_key")}"

        val serverAddress = "${server.get("address")}"
        val serverPort = "${server.get("port")}"

        val endpoint = d_2.b("$serverAddress:$serverPort")

        // The pre-shared key is the SHA-256 of the device's id, address and public key
        val presharedKeyStr = peerFingerprint(wireguard)

        val presharedKey = b_2.d(presharedKeyStr)

        return o_2.b_2()
            .h(publicKey)
            .f(e_2.c("0.0.0.0/0"))
            .j(25)
            .i(endpoint)
            .k(presharedKey)
            .g()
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
        return buildString(data.size * 2) {
            data.indices.forEach { i ->
                append("%02x".format(data[i]))
            }
        }
    }
}
