/*
 * Keeps app settings and launch statistics in one process-wide object backed by an ISPKV
 * preferences space, and each property reads or writes its own Key name on every access.
 * Construction does the launch bookkeeping. It bumps the total launch counter, and on the very
 * first launch it records first-launch facts and asks the Play install referrer service for the
 * install source. It also keeps a per-day launch counter. Several derived flags are lazy, so they
 * are fixed at their first read. The referrer result arrives asynchronously and feeds
 * isReferAllowed, which gates the comment and upgrade prompts.
 */
package mobi.elrozo.toolkit.config

import android.content.Context
import android.text.TextUtils
import android.text.format.DateUtils
import androidx.appcompat.app.AppCompatDelegate
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import mobi.elrozo.livemit.libs.DebugLog
import mobi.elrozo.livemit.libs.DisplayUtils
import mobi.elrozo.livemit.libs.InstallTime

/**
 * Private constructor: instances come only from getOrCreate, which hands in the application
 * context.
 */
class Configs private constructor(private val appContext: Context) {
    companion object {
        /**
         * Holds the instance once getOrCreate has built it; later calls return it and ignore their
         * context argument.
         */
        private var instance: Configs? = null
        /**
         * Referrer classes that let isReferAllowed pass while no referBox has been stored.
         */
        private val defaultReferBox = setOf("fb4a", "admit")

        fun getOrCreate(context: Context): Configs {
            return instance ?: Configs(context.applicationContext).also {
                instance = it
            }
        }
    }

    /**
     * Each constant's name is used as the preference key, so renaming a constant leaves its
     * earlier stored value unread.
     */
    enum class Key {
        THEME, THEME_COLOR,
        APP_UNIQUE_DEVICE_ID, APP_ENCRYPT_KEY,
        APP_LAUNCH_COUNTER, APP_LAUNCH_COUNTER_DAY, APP_LAUNCH_FIRST_TIME, APP_LAUNCH_FIRST_VERSION, APP_LAUNCH_FIRST_COUNTRY, APP_IS_INSTALL_GOOGLE,
        APP_INSTALLER_REFER, APP_INSTALLER_REFER_RAW, APP_BACK_CTRL,
        APP_REFER_BOX, APP_REFER_MODE, APP_LAUNCH_LAST_DAY, APP_COMMENTED_TIME, APP_COMMENTED_STAR, APP_IS_COMMENT_ABLE,
        APP_IS_AGREE_POLICY, APP_IS_UNDER_AGE_CONSENT, APP_UPGRADE_TIME, APP_IS_AD_USER, APP_IS_VPN_AUTH, APP_UPGRADE_VERSION,
        APP_IS_FINGER_USER
    }

    /**
     * Backed by a SharedPreferences file named after the package plus ".vawoo".
     */
    private val store: ISPKV = ISPKV.create(appContext, ".vawoo")

    /**
     * The runtime type of the default picks the typed getter, so each property's cast holds only
     * while the stored value has that same type.
     */
    private fun getStoredValue(key: Key, defValue: Any): Any? {
        return store.getPref(key.name, defValue)
    }

    var ratios: IntArray = intArrayOf(30, 90, 100, 100, 100, 90)

    var isAgreePolicy: Boolean
        get() = getStoredValue(Key.APP_IS_AGREE_POLICY, false) as Boolean
        set(value) = putValue(Key.APP_IS_AGREE_POLICY, value)
    var isCommentAble: Boolean
        get() = getStoredValue(Key.APP_IS_COMMENT_ABLE, true) as Boolean
        set(value) = putValue(Key.APP_IS_COMMENT_ABLE, value)
    var isInstallGoogle: Boolean
        get() = getStoredValue(Key.APP_IS_INSTALL_GOOGLE, false) as Boolean
        set(value) = putValue(Key.APP_IS_INSTALL_GOOGLE, value)
    var isVpnAuth: Boolean
        get() = getStoredValue(Key.APP_IS_VPN_AUTH, false) as Boolean
        set(value) = putValue(Key.APP_IS_VPN_AUTH, value)
    var upgradeVersion: Int
        get() = getStoredValue(Key.APP_UPGRADE_VERSION, 10101) as Int
        set(value) = putValue(Key.APP_UPGRADE_VERSION, value)
    /**
     * An IntArray is not one of the typed cases in ISPKV, so it is stored and read as JSON; the
     * empty default round-trips through "[]".
     */
    var backCtrl: IntArray
        get() = getStoredValue(Key.APP_BACK_CTRL, intArrayOf()) as IntArray
        set(value) = putValue(Key.APP_BACK_CTRL, value)

    var commentedTime: Long
        get() = getStoredValue(Key.APP_COMMENTED_TIME, 0L) as Long
        set(value) = putValue(Key.APP_COMMENTED_TIME, value)

    val theme: Int
        get() = getStoredValue(Key.THEME, AppCompatDelegate.MODE_NIGHT_YES) as Int
    val themeColor: String
        get() = getStoredValue(Key.THEME_COLOR, "green") as String

    var referBox: Set<String>
        get() = getStoredValue(Key.APP_REFER_BOX, defaultReferBox) as Set<String>
        set(value) = putValue(Key.APP_REFER_BOX, value)
    var isReferMode: Boolean
        get() = getStoredValue(Key.APP_REFER_MODE, true) as Boolean
        set(value) = putValue(Key.APP_REFER_MODE, value)
    /**
     * Stays "UN_STRING" until the referrer callback classifies a non-empty referrer; only this
     * class can write it.
     */
    var installerRefer: String
        get() = getStoredValue(Key.APP_INSTALLER_REFER, "UN_STRING") as String
        private set(value) = putValue(Key.APP_INSTALLER_REFER, value)
    /**
     * Holds the referrer text cut to 48 characters, or a status word when the referrer service
     * cannot answer.
     */
    var installerReferRaw: String
        get() = getStoredValue(Key.APP_INSTALLER_REFER_RAW, "UN_STRING") as String
        private set(value) = putValue(Key.APP_INSTALLER_REFER_RAW, value)

    var launchCounter: Int
        get() = getStoredValue(Key.APP_LAUNCH_COUNTER, 0) as Int
        set(value) = putValue(Key.APP_LAUNCH_COUNTER, value)
    /**
     * Launches since the day last changed; init resets it to 1 whenever InstallTime.today()
     * differs from launchLastDay.
     */
    private var launchCounterDay: Int
        get() = getStoredValue(Key.APP_LAUNCH_COUNTER_DAY, 0) as Int
        set(value) = putValue(Key.APP_LAUNCH_COUNTER_DAY, value)
    var launchFirstCountry: String
        get() = getStoredValue(Key.APP_LAUNCH_FIRST_COUNTRY, "UN_STRING") as String
        private set(value) = putValue(Key.APP_LAUNCH_FIRST_COUNTRY, value)
    var launchFirstTime: Long
        get() = getStoredValue(Key.APP_LAUNCH_FIRST_TIME, 0L) as Long
        set(value) = putValue(Key.APP_LAUNCH_FIRST_TIME, value)
    private var launchFirstVersion: Int
        get() = getStoredValue(Key.APP_LAUNCH_FIRST_VERSION, 10101) as Int
        set(value) = putValue(Key.APP_LAUNCH_FIRST_VERSION, value)
    /**
     * The default "UN_STRING" differs from any day string that init compares, so the first launch
     * starts the daily count at 1.
     */
    private var launchLastDay: String
        get() = getStoredValue(Key.APP_LAUNCH_LAST_DAY, "UN_STRING") as String
        set(value) = putValue(Key.APP_LAUNCH_LAST_DAY, value)

    val encryptKey: String
        get() = getStoredValue(Key.APP_ENCRYPT_KEY, "YOUR_16_BYTE_KEY") as String

    var upgradeTime: Long
        get() = getStoredValue(Key.APP_UPGRADE_TIME, 0L) as Long
        set(value) = putValue(Key.APP_UPGRADE_TIME, value)

    /**
     * For example "days.3" when getInstallDays() returns 3.
     */
    val installDaysTag: String get() = "days.${getInstallDays()}"
    /**
     * Dark when the stored theme forces night, or follows the system while the device is in night
     * mode; MODE_NIGHT_NO is never dark.
     */
    val isDarkMode: Boolean get() = theme == AppCompatDelegate.MODE_NIGHT_YES || (theme == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM && DisplayUtils.isNightMode(appContext))
    var isDebug: Boolean = false
        private set
    /**
     * First read happens after init has incremented launchCounter, so this is true only on the
     * launch that stored 1, and it keeps that value for this instance.
     */
    val isLaunchFirst: Boolean get() = _isLaunchFirst.value
    /**
     * Each lazy computes once on first read and keeps that result even if the stored fields it
     * used change later in the process.
     */
    private val _isLaunchFirst = lazy { launchCounter == 1 }
    private val _isLaunchFirstCounter = lazy { launchCounterDay == 1 }
    private val _isLaunchFirstDay = lazy { DateUtils.isToday(launchFirstTime) }//首次启动在今天
    private val _isInstallIn24H = lazy { getInstallHours() < 24L }//安装24小时内
    /**
     * With the default referBox, a referrer classed "fb4a" passes, while "gclid" or the untouched
     * "UN_STRING" fails; it is always false when isReferMode is false.
     */
    val isReferAllowed: Boolean get() = isReferMode && referBox.contains(installerRefer)
    private val _installDays = lazy { InstallTime.days(launchFirstTime) }
    private val _installSmallDays = lazy { InstallTime.smallDays(launchFirstTime) }
    private val _installHours = lazy { InstallTime.hours(launchFirstTime) }
    /**
     * Maps (dark, color) to a style id; it stays null until setThemeStyle is called.
     */
    private var themeStyle: ((Boolean, String) -> Int)? = null

    init {
        // Must run first: DebugLog and the first-launch steps below read isDebug.
        isDebug = isDebug || DisplayUtils.isDebuggable(appContext)
        DebugLog.setup(isDebug, "NimboLog")
        // This is a read followed by a write to the store, so the very first launch turns the
        // default 0 into 1.
        ++launchCounter
        if (launchCounter == 1) {
            recordFirstLaunch(appContext)
            updateInstallSource(appContext)
            // Debug runs skip the referrer request, so installerRefer keeps its default there.
            if (!isDebug) {
                // The result is stored later from the client's callback, so the referrer fields
                // may still hold defaults right after construction.
                requestInstallReferrer(appContext)
            }
        }
        InstallTime.today().let {
            // For example, three launches on one day give counts 1, 2 and 3, and the first launch
            // of the next day resets the count to 1.
            if (launchLastDay != it) {
                launchLastDay = it
                launchCounterDay = 1
            } else {
                ++launchCounterDay
            }
        }
        if (isDebug) DebugLog.log("启动参数 => 调试模式:${isDebug} , 所属国家:${launchFirstCountry}(${DisplayUtils.countryCode(appContext)}) , 版本号:${launchFirstVersion} , 是否来自google商店:${isInstallGoogle} , 启动次数:${launchCounter} , 今日启动次数:${launchCounterDay}")
    }

    /**
     * Backed by a lazy, so the value is fixed at the first call for this instance even if the
     * process runs past a day boundary.
     */
    fun getInstallDays(): Long {
        return _installDays.value
    }

    fun getInstallHours(): Long {
        return _installHours.value
    }

    fun setup() {}

    fun isInstallDaysBelow(days: Int): Boolean {
        return getInstallDays() < days
    }

    /**
     * Returns false unless the referrer check passes and comments are still allowed. A user
     * request then always passes. Otherwise more than one day must have passed since
     * commentedTime, whose default of 0 lets the first automatic check pass.
     */
    fun shouldRemindComment(byUser: Boolean): Boolean {
        if (!isReferAllowed || !isCommentAble) return false
        if (byUser) {
            return true
        }
        return System.currentTimeMillis() - commentedTime > DateUtils.DAY_IN_MILLIS
    }

    fun shouldCheckUpgrade(byUser: Boolean): Boolean {
        if (!isReferAllowed) {
            return false
        }
        val currentVersion = DisplayUtils.versionCode(appContext)
        // No prompt once the installed version code reaches the stored upgradeVersion.
        if (currentVersion >= upgradeVersion) {
            return false
        }
        if (byUser) {
            return true
        }
        // Automatic checks are throttled to at most one per 12 hours after upgradeTime.
        return System.currentTimeMillis() - upgradeTime > 12 * DateUtils.HOUR_IN_MILLIS
    }

    private fun setUniqueDeviceId(value: String) {
        putValue(Key.APP_UNIQUE_DEVICE_ID, value)
    }

    private fun putValue(key: Key, value: Any?) {
        store.putValue(key.name, value)
    }

    fun setTheme(mode: String, color: String) {
        // Any mode other than "system" or "dark" is stored as night-off.
        val nightMode = when (mode) {
            "system" -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_NO
        }
        putValue(Key.THEME, nightMode)
        putValue(Key.THEME_COLOR, color)
    }

    fun setThemeStyle(themeStyle: (isDarkMode: Boolean, color: String) -> Int) {
        this.themeStyle = themeStyle
    }

    /**
     * Nothing is called until setThemeStyle has supplied a mapping; the stored theme and color are
     * read fresh on each call.
     */
    fun applyTheme(setTheme: (Int) -> Unit) {
        themeStyle?.let { setTheme(it(isDarkMode, themeColor)) }
    }

    /**
     * 记录第一次启动
     */
    private fun recordFirstLaunch(context: Context) {
        // Reached only when launchCounter has just become 1, so these values are written once for
        // as long as the store keeps its data.
        this.launchFirstTime = System.currentTimeMillis()
        this.launchFirstVersion = DisplayUtils.versionCode(context)
        this.setUniqueDeviceId(DisplayUtils.uniqueDeviceId(context))
        this.launchFirstCountry = DisplayUtils.countryCode(context)
    }

    private fun updateInstallSource(context: Context) {
        // In debug the install is marked as from Google Play; otherwise a stored true is kept and
        // only a false is checked again.
        if (isDebug) {
            isInstallGoogle = true
        } else if (!isInstallGoogle) {
            isInstallGoogle = DisplayUtils.isFromGooglePlay(context)
        }
    }

    private fun requestInstallReferrer(context: Context) {
        InstallReferrerClient.newBuilder(context).build().also { client ->
            client.startConnection(object : InstallReferrerStateListener {

                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            client.installReferrer.also { response ->
                                val installReferrer = response.installReferrer
                                var selected: String? = null
                                if (!TextUtils.isEmpty(installReferrer)) {
                                    // Checks run from narrow to broad markers:
                                    // "business.facebook.com" comes before "facebook", and "fb4a"
                                    // before "fb", because the broader substring also matches the
                                    // narrower one.
                                    if (installReferrer.contains("business.facebook.com")) {
                                        selected = "fb4b"
                                    } else if (installReferrer.contains("fb4a")) {
                                        selected = "fb4a"
                                    } else if (installReferrer.contains("facebook")) {
                                        selected = "facebook"
                                    } else if (installReferrer.contains("fb")) {
                                        selected = "fb"
                                    } else if (installReferrer.contains("gclid")) {
                                        selected = "gclid"
                                    } else if (installReferrer.contains("youtubeads")) {
                                        selected = "youtubeads"
                                    } else if (installReferrer.contains("adsplayload")) {
                                        selected = "adsplayload"
                                    } else if (!(installReferrer.contains("organic") || installReferrer.contains("google-play") || installReferrer.contains("com.android.chrome"))) {
                                        //除 organic、google-play、chrome 外均归类为 admit
                                        selected = "admit"
                                    }
                                }
                                // With no selection, whether from an empty or an organic-style
                                // referrer, the stored installerRefer is left as it was.
                                selected?.let { installerRefer = it }
                                // For example, a 60-character referrer is saved as its first 48
                                // characters, while a blank one, or any exception here, saves
                                // "UN_STRING".
                                installerReferRaw = try {
                                    if (installReferrer.isBlank()) "UN_STRING" else if (installReferrer.length > 48) installReferrer.substring(
                                        0,
                                        48
                                    ) else installReferrer
                                } catch (e: Exception) {
                                    "UN_STRING"
                                }
                                client.endConnection()
                            }
                        }
                        // Only the raw field records why no referrer text was read; installerRefer
                        // keeps its current value.
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            installerReferRaw = "NOT_SUPPORTED"
                            client.endConnection()
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            installerReferRaw = "SERVICE_UNAVAILABLE"
                            client.endConnection()
                        }
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                }

            })
        }
    }

}
