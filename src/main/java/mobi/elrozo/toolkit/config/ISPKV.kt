/*
 * Stores values in a private SharedPreferences file named after the package plus the space suffix,
 * choosing the getter or setter by runtime type. Values other than String, Int, Float, Long,
 * Boolean and Set go through Gson as JSON strings. Readers must pass a default of the stored type,
 * because that type picks the getter.
 */
package mobi.elrozo.toolkit.config

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * initialize fills INSTANCE with the "_preferences" space, while create builds a separate object
 * on every call.
 */
class ISPKV private constructor(context: Context, space: String) {
    companion object {
        lateinit var INSTANCE: ISPKV

        fun initialize(context: Context) {
            INSTANCE = ISPKV(context, "_preferences")
        }

        fun create(context: Context, space: String): ISPKV = ISPKV(context, space)
    }

    private val gson = lazy { Gson() }
    private val sharedPreferences = lazy {
        context.getSharedPreferences("${context.packageName}${space}", Context.MODE_PRIVATE)
    }

    fun getPref(key: String, defValue: Any?): Any? {
        return when (defValue) {
            is String -> sharedPreferences.value.getString(key, defValue) ?: defValue
            is Int -> sharedPreferences.value.getInt(key, defValue)
            is Float -> sharedPreferences.value.getFloat(key, defValue)
            is Long -> sharedPreferences.value.getLong(key, defValue)
            is Boolean -> sharedPreferences.value.getBoolean(key, defValue)
            is Set<*> -> sharedPreferences.value.getStringSet(key, defValue as Set<String>)
            else -> {
                // The default is serialized so that a missing key still decodes to a value of the
                // default's class; a null default reaches the !! and throws.
                val toLoad = sharedPreferences.value.getString(key, gson.value.toJson(defValue))
                gson.value.fromJson(toLoad, defValue!!::class.java)
            }
        }
    }

    /**
     * A null value falls to the JSON branch and is written as Gson's text for null.
     */
    fun putValue(key: String, value: Any?) {
        when (value) {
            is String -> sharedPreferences.value.edit().putString(key, value).apply()
            is Int -> sharedPreferences.value.edit().putInt(key, value).apply()
            is Float -> sharedPreferences.value.edit().putFloat(key, value).apply()
            is Long -> sharedPreferences.value.edit().putLong(key, value).apply()
            is Boolean -> sharedPreferences.value.edit().putBoolean(key, value).apply()
            is Set<*> -> sharedPreferences.value.edit().putStringSet(key, value as Set<String>).apply()
            else -> sharedPreferences.value.edit().putString(key, gson.value.toJson(value)).apply()
        }
    }
}
