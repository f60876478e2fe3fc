/*
 * Keeps one activity and a list of waiting callbacks: startForResult queues a callback and
 * launches the intent, and each result that onActivityResult gets is offered to every queued
 * callback.
 */
package launcher

import android.app.Activity
import android.content.Intent

// Starts intents for a result from the launcher activity and hands each result to the callbacks waiting for one
object ActivityResultHelper {

    private var activity: Activity? = null
    private val callbacks = mutableListOf<(Int, Int, Intent?) -> Boolean>()

    @JvmStatic
    fun setActivity(newActivity: Activity?) {
        activity = newActivity
    }

    @JvmStatic
    fun startForResult(intent: Intent?, requestCode: Int, callback: (Int, Int, Intent?) -> Boolean) {
        callbacks.add(callback)
        // With no activity set, the callback is still queued but nothing is started.
        activity?.startActivityForResult(intent, requestCode)
    }

    // A callback that returns true has handled the result and is dropped
    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbacks.removeAll { callback -> callback(requestCode, resultCode, data) }
    }
}
