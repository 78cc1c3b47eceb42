/*
 * Wraps MMKV access: initialize must run before INSTANCE is first read, because INSTANCE lazily
 * opens the "mmkv.vawoo" space once and then caches it.
 */
package mobi.elrozo.toolkit.config

import android.content.Context
import com.tencent.mmkv.MMKV

abstract class IMMKV {
    companion object {
        private val instanceLazy = lazy { openSpace() }
        val INSTANCE: MMKV get() = instanceLazy.value

        fun initialize(context: Context) {
            MMKV.initialize(context)
        }

        fun openSpace(space: String = "mmkv.vawoo"): MMKV {
            return MMKV.mmkvWithID(space)
        }
    }
}
