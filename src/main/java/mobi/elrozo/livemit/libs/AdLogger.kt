/*
 * Wraps android.util.Log under a tag built from a level number, so each instance from of logs
 * under its own tag, e.g. of(2) logs as AdLogger-2. The four-argument forms prefix the caller's
 * tag, the method and the ad record, or an empty slot when the record is null. The one-argument
 * forms log the message alone.
 */
package mobi.elrozo.livemit.libs

import android.util.Log

/**
 * The ad library's logger; the level is part of the tag, so each channel can be filtered apart.
 */
class AdLogger private constructor(private val level: Int) {
    private val tag = "AdLogger-$level"

    fun d(msg: String) {
        Log.d(tag, msg)
    }

    /** Debug entry of one ad call: the caller's tag and method, the ad concerned if any, and a message. */
    fun d(tag: String, method: String, adInfo: AdInfo?, msg: Any?) {
        Log.d(this.tag, "$tag.$method: ${adInfo ?: ""} $msg")
    }

    fun warn(tag: String, method: String, adInfo: AdInfo?, msg: Any?) {
        Log.w(this.tag, "$tag.$method: ${adInfo ?: ""} $msg")
    }

    /**
     * Unlike the other forms, this one takes no AdInfo and passes the throwable to Log.e, which
     * appends its stack trace.
     */
    fun e(tag: String, method: String, e: Throwable?, msg: String) {
        Log.e(this.tag, "$tag.$method: $msg", e)
    }

    /** The ordinary entry of one ad call, at info level. */
    fun log(tag: String, method: String, adInfo: AdInfo?, msg: Any?) {
        Log.i(this.tag, "$tag.$method: ${adInfo ?: ""} $msg")
    }

    fun warn(msg: String) {
        Log.w(tag, msg)
    }

    fun e(msg: String) {
        Log.e(tag, msg)
    }

    companion object {
        fun of(level: Int): AdLogger = AdLogger(level)
    }
}
