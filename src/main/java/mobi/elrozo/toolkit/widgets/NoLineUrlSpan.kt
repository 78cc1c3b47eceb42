/*
 * Styles a policy or terms link without an underline. On a tap it starts the target activity with
 * a string resource chosen from the url and with the linked words, read back from the TextView.
 */
package mobi.elrozo.toolkit.widgets

import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import mobi.elrozo.livemit.libs.R

/**
 * A link without underline that opens [target] in the app instead of a browser. It passes the text
 * to show (policy or terms, by the url) and the link's own words as the title.
 */
class NoLineUrlSpan(private val context: Context, url: String, private val target: Class<*>) : URLSpan(url) {

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // Turned off after super, so the link colour that super set stays.
        ds.isUnderlineText = false
    }

    override fun onClick(widget: View) {
        // If the widget is not a TextView holding Spanned text, title stays null and the extra is
        // sent as null.
        val text = (widget as? TextView)?.text as? Spanned
        val title = text?.let { it.subSequence(it.getSpanStart(this), it.getSpanEnd(this)).toString() }
        // A case-sensitive substring test: a url containing privacy or policy picks the policy
        // text, and any other url picks the terms text.
        val info = if (url.contains("privacy") || url.contains("policy")) R.string.app_policy_detail else R.string.app_terms_detail
        context.startActivity(
            Intent(context, target)
                .putExtra("KEY_INFO_TYPE", info)
                .putExtra("KEY_INFO_TITLE", title)
        )
    }
}
