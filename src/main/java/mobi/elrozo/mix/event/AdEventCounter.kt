/*
 * Keeps a persisted event count and a tag for one key in a shared key-value space. Calling
 * refresh() before increment() or before reading mCount keeps the count scoped to the current tag.
 */
package mobi.elrozo.mix.event

import mobi.elrozo.livemit.libs.longDelegate
import mobi.elrozo.livemit.libs.stringDelegate
import mobi.elrozo.toolkit.config.IMMKV

class AdEventCounter(
    val key: String,
    val supplierTag: () -> String,
) {

    var mCount: Long by mmkv.longDelegate(key)

    /**
     * Stored beside the count under the key plus ".tag", so each counter has its own tag.
     */
    private var mTag: String by mmkv.stringDelegate("$key.tag", supplierTag())

    @Synchronized
    fun increment() {
        mCount++
    }

    // Resets the count whenever the supplied tag (e.g. the current day) changes
    @Synchronized
    fun refresh(): AdEventCounter {
        val currTag = supplierTag()
        if (mTag != currTag) {
            mCount = 0
            mTag = currTag
        } else {
            mTag = currTag
        }
        return this
    }

    companion object {

        /**
         * Held in the companion, so every counter shares one space, opened on first access.
         */
        private val adMmkv = lazy { IMMKV.openSpace("AD_MMKV") }

        private val mmkv
            get() = adMmkv.value
    }
}
