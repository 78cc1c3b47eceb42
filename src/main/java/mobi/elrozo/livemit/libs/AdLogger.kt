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

    fun e(tag: String, method: String, t: Throwable?, msg: String) {
        Log.e(this.tag, "$tag.$method: $msg", t)
    }

    companion object {
        fun of(level: Int): AdLogger = AdLogger(level)
    }
}
