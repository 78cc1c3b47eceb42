/*
 * Firebase Remote Config backend for the RemoteConfig base class. fetch must run first. It hands
 * the callbacks to the base, assigns firebaseRemoteConfig, sets a three-hour minimum fetch
 * interval and loads defaults from the XML resource. Once the defaults finish loading it reports
 * init, and when that load succeeds it schedules a load. loadConfig fetches and activates the
 * values and passes the outcome to onLoadCallback. On a first launch it also logs an analytics
 * event with the elapsed time and install details. getValue parses a key's string as JSON into the
 * requested class and falls back to the base parser when that string is empty.
 */
package mobi.elrozo.toolkit.usecase.gp

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import mobi.elrozo.livemit.libs.Analytics
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.core.remoteconfig.RemoteConfig

class GoogleRemoteConfig(sAppContext: Context, xmlResId: Int) : RemoteConfig(sAppContext, xmlResId) {

    /**
     * Assigned in fetch, so calling loadConfig or getValue earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var firebaseRemoteConfig: FirebaseRemoteConfig

    override fun loadConfig() {
        val startTime = System.currentTimeMillis()
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The second argument is the Firebase task result, which tells whether fetched
                // values were activated. On failure false is passed instead.
                onLoadCallback.invoke(task.isSuccessful, task.result)
            } else {
                onLoadCallback.invoke(task.isSuccessful, false)
            }

            if (Configs.getOrCreate(appContext).isLaunchFirst) {
                // Integer division truncates, so a fetch of 2900 ms is logged as 2 seconds.
                val elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000
                val param = Bundle().apply {
                    putLong("p_cf_seconds", elapsedSeconds)
                    putString("p_cf_refer", Configs.getOrCreate(appContext).installerRefer)
                    putString("p_cf_refer_raw", Configs.getOrCreate(appContext).installerReferRaw)
                    putString("p_cf_local_iso", Configs.getOrCreate(appContext).launchFirstCountry)
                    putString(
                        "p_cf_from_gp",
                        Analytics.toParamValue(Configs.getOrCreate(appContext).isInstallGoogle)
                    )
                }
                if (task.isSuccessful) {
                    Analytics.logEvent("admit_remote_config_y", param)
                } else {
                    Analytics.logEvent("admit_remote_config_n", param)
                }
            }
        }
    }

    override fun getValue(key: String, clazz: Class<*>): Any? {
        val json = firebaseRemoteConfig.getString(key)
        if (!TextUtils.isEmpty(json)) {
            return Gson().fromJson(json, clazz)
        } else {
            return parseValue(key, clazz)
        }
    }

    override fun fetch(onInitSuccessCallback: (Boolean) -> Unit, onLoadCallback: (Boolean, Boolean) -> Unit) {
        super.fetch(onInitSuccessCallback, onLoadCallback)

        firebaseRemoteConfig = Firebase.remoteConfig

        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = TimeUnit.HOURS.toSeconds(3)
        }
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)

        // Init is reported as true whether or not the defaults loaded. Only scheduling the load
        // waits for success.
        firebaseRemoteConfig.setDefaultsAsync(xmlResId).addOnCompleteListener { task ->
            this.onInitSuccessCallback.invoke(true)
        }.addOnSuccessListener {
            scheduleLoad()
        }
    }
}
