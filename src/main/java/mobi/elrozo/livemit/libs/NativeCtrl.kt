/*
 * Extends the base Ctrl with reuseCount; update copies it only from another NativeCtrl, so any
 * other source leaves it unchanged.
 */
package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.config.info.ctrl.Ctrl

/**
 * The native ctrl of one group ("default" for the global one). reuseCount is how many times a
 * reusable native unit may be shown before it is dropped; 0 shows each unit once.
 */
class NativeCtrl(val group: String = "") : Ctrl() {
    var reuseCount = 0

    override fun update(source: Ctrl) {
        super.update(source)
        if (source is NativeCtrl) reuseCount = source.reuseCount
    }
}
