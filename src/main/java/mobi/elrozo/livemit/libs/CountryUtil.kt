package mobi.elrozo.livemit.libs

import java.util.Locale
import mobi.elrozo.livemit.pro.R

/**
 * A country of the server list, by its ISO code: its display name and its flag.
 */
object CountryUtil {
    /** The flag of each country in servers.conf; any other code gets the plain flag. */
    fun flagOf(country: String): Int = when (country.uppercase(Locale.US)) {
        "US" -> R.drawable.flag_us
        "GB" -> R.drawable.flag_gb
        "DE" -> R.drawable.flag_de
        "JP" -> R.drawable.flag_jp
        else -> R.drawable.flag_unknown
    }

    /** The English name, e.g. "US" gives "United States"; an unknown code comes back as it is. */
    fun countryNameOf(country: String): String = Locale("", country).getDisplayCountry(Locale.US)
}
