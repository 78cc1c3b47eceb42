/*
 * Converts HTML text to styled text with HtmlCompat's legacy mode, which separates block elements
 * by blank lines.
 */
package mobi.elrozo.livemit.libs

import androidx.core.text.HtmlCompat

object RichText {

    /**
     * Renders HTML markup (paragraphs, headings, links) as styled text.
     */
    fun parse(source: String): CharSequence = HtmlCompat.fromHtml(source, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
