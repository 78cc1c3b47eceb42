/*
 * Short visibility setters, where INVISIBLE keeps the view's space and GONE frees it, and a click
 * setter that passes each tap through ViewClicks keyed by the clicked view.
 */
package mobi.elrozo.livemit.libs

import android.view.View

// The app's view helpers: visibility and debounced clicks.

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

/**
 * A click listener that drops repeated clicks on this view within [ViewClicks]' interval.
 */
fun View.onClick(block: (View) -> Unit) {
    setOnClickListener { view ->
        ViewClicks.safeOnClickListener(view) { block(view) }
    }
}
