/*
 * A stand-in for the face-scan SDK and its server: no camera or biometric match can be had here.
 * launch() reports a scan's steps on the main thread, ending in what the person at the camera
 * did, which whoever runs it sets in `outcome`.
 */
package facescan

import android.os.Handler
import android.os.Looper

object FaceScan {

    sealed class Outcome {
        object Passed : Outcome()
        class Failed(val reason: String, val message: String) : Outcome()
        object Cancelled : Outcome()
        object Rotated : Outcome()
    }

    interface Listener {
        fun onConnecting()
        fun onConnected()
        fun onProgress(progress: Int, message: String)
        fun onSuccess()
        fun onFailure(reason: String, message: String)
        fun onCancelled()
        fun onRotated()
        fun onError(code: Int, message: String)
    }

    const val INVALID_TOKEN = 401

    var outcome: Outcome = Outcome.Passed

    fun launch(token: String, listener: Listener) {
        val main = Handler(Looper.getMainLooper())
        if (token.isEmpty()) {
            main.post { listener.onError(INVALID_TOKEN, "No token was given for the face scan.") }
            return
        }
        val outcome = outcome
        main.post { listener.onConnecting() }
        main.post { listener.onConnected() }
        main.post { listener.onProgress(100, "Scanned") }
        main.post {
            when (outcome) {
                Outcome.Passed -> listener.onSuccess()
                is Outcome.Failed -> listener.onFailure(outcome.reason, outcome.message)
                Outcome.Cancelled -> listener.onCancelled()
                Outcome.Rotated -> listener.onRotated()
            }
        }
    }
}
