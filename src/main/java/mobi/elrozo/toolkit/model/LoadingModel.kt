/*
 * Serializable settings holding an activity class, a text, and a millisecond time that defaults to
 * 4000, plus two string key constants.
 */
package mobi.elrozo.toolkit.model

import androidx.appcompat.app.AppCompatActivity
import java.io.Serializable

data class LoadingModel<T : AppCompatActivity>(
    val targetActivity: Class<T>,
    val text: String = "loading...",
    val timeMillis: Long = 4000
) : Serializable {
    companion object {
        @JvmStatic
        val KEY_FROM_LOAD = "FROM.LOADING"

        @JvmStatic
        val KEY_LOADING = "LOADING"
    }
}
