package mobi.elrozo.livemit.libs

import android.view.View

/**
 * What every generated view binding (build/bindings.py) hands out: the root of its inflated layout.
 */
interface ViewBinding {
    val root: View
}
