/*
 * On creation, registers the bridge receiver on the application context for six prefixed actions
 * and hands this activity to ActivityResultHelper; results that reach the activity are passed on
 * to that helper.
 */
package launcher

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle

import vpn.bridge.WireguardBridgeReceiver

// Starts the bridge: registers the receiver for the app's broadcasts and serves it activity results
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val filter = IntentFilter()
        listOf("ENGINEREADY", "CONNECT", "DISCONNECT", "REQUEST_CONNECTION_STATUS", "CONNECTION_ALLOWED", "LOG").forEach {
            filter.addAction("com.example.wireguard_bridge.$it")
        }

        // From Tiramisu the not-exported flag limits delivery to this app's own broadcasts; older
        // releases take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(WireguardBridgeReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            applicationContext.registerReceiver(WireguardBridgeReceiver, filter)
        }

        // Must run before any startForResult, or the intent it starts is dropped.
        ActivityResultHelper.setActivity(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ActivityResultHelper.onActivityResult(requestCode, resultCode, data)
    }
}
