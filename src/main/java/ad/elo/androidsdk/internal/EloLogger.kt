/*
 * Writes the SDK's warnings to the Android log under one tag.
 */
package ad.elo.androidsdk.internal

import android.util.Log

internal object EloLogger {
    private const val TAG = "Elo"

    fun warn(message: String) {
        Log.w(TAG, message)
    }
}
