/*
 * Forwards info-level messages to Android's logcat under the given tag.
 */
package com.ixrerex.commons.log

object Log {
    fun i(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }
}
