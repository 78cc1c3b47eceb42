/*
 * Sends the user to this app's store listing: first through a market-scheme view intent, and when
 * no activity handles that, the same listing as a web page. Both intents carry
 * FLAG_ACTIVITY_NEW_TASK so any context, not only an activity, can start them.
 */
package mobi.elrozo.livemit.libs

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens this app's page in the store, or in the browser when no store app answers. Throws
 * ActivityNotFoundException when neither does.
 */
fun Context.upgradeToPro() {
    val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(market)
    } catch (e: ActivityNotFoundException) {
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
